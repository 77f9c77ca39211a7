package toh.app.studio.mp3player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.gartevia.dropbox.DataStore;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;

/**
 * Binds activities to MediaPlaybackService and holds the shared state of local playback: the bound
 * service, the sleep timer and the handler that stores the playing song's position.
 */
public class MusicUtils {

	/**
	 * Implemented by the screens of the player.
	 */
	public interface Defs {
	}

	public static IMediaPlaybackService sService = null;
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
	private static Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Deadline of the sleep timer in milliseconds, 0 when none is set.
	 */
	public static long lastestTime = 0;

	public static class ServiceToken {
		Context mWrappedContext;

		ServiceToken(Context context) {
			mWrappedContext = context;
		}
	}

	/**
	 * Starts the playback service, so that music outlives the screens, and binds the activity to
	 * it. The callback hears the connection after sService is set. Returns null when the service
	 * cannot be bound.
	 */
	public static ServiceToken bindToService(Activity context, ServiceConnection callback) {
		Intent intent = new Intent(context, MediaPlaybackService.class);
		context.startService(intent);
		ServiceBinder sb = new ServiceBinder(callback);
		if (context.bindService(intent, sb, Context.BIND_AUTO_CREATE)) {
			sConnectionMap.put(context, sb);
			return new ServiceToken(context);
		}
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		ServiceBinder sb = sConnectionMap.remove(token.mWrappedContext);
		if (sb != null) {
			token.mWrappedContext.unbindService(sb);
		}
		// The service stays known while any activity is still bound.
		if (sConnectionMap.isEmpty()) {
			sService = null;
		}
	}

	private static class ServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			sService = IMediaPlaybackService.Stub.asInterface(service);
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			sService = null;
		}
	}

	/**
	 * True when the service holds the file at this path, playing or paused.
	 */
	public static boolean isCurrentPlaying(Context context, String path) {
		try {
			return sService != null && path != null && path.equals(sService.getPath());
		} catch (Exception e) {
			return false;
		}
	}

	private static Runnable sUpdateTiming = new Runnable() {
		@Override
		public void run() {
			try {
				String path = sService != null ? sService.getPath() : null;
				// The loop ends once the service holds no file.
				if (path == null) {
					return;
				}
				DataStore data = DataStore.getInstance(null);
				if (sService.isPlaying() && data != null) {
					data.getDataBase().updateSongTiming(path, String.valueOf(sService.position()));
				}
			} catch (Exception e) {
				return;
			}
			sHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * (Re)starts storing the playing song's position once a second, keyed by its path.
	 */
	public static void runUpdateTimingHander() {
		sHandler.removeCallbacks(sUpdateTiming);
		sHandler.post(sUpdateTiming);
	}

	private static Runnable sSleep = new Runnable() {
		@Override
		public void run() {
			lastestTime = 0;
			try {
				if (sService != null && sService.isPlaying()) {
					sService.pause();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Pauses local playback after the given minutes, replacing any earlier timer.
	 */
	public static void startTimer(int minutes) {
		sHandler.removeCallbacks(sSleep);
		sHandler.postDelayed(sSleep, minutes * 60 * 1000L);
	}

	public static void removeTimer() {
		sHandler.removeCallbacks(sSleep);
	}

	/**
	 * Stores whether the user logged out of or into Dropbox.
	 */
	public static void setLoginDropboxPref(Context context, boolean logout, boolean login) {
		context.getSharedPreferences("dropbox_login", 0).edit().putBoolean("logout", logout)
				.putBoolean("login", login).commit();
	}

	/**
	 * Marks the screen's button in the button bar as the selected one.
	 */
	public static void updateButtonBarAndTopBar(Activity a, int highlight) {
		View v = a.findViewById(highlight);
		if (v != null) {
			v.setSelected(true);
		}
	}

	/**
	 * Shows the name of the file the service holds in the now-playing view, or hides the view.
	 */
	public static void updateNowPlaying(Activity a) {
		TextView nowPlaying = (TextView) a.findViewById(R.id.nowplaying);
		if (nowPlaying == null) {
			return;
		}
		String path = null;
		try {
			path = sService != null ? sService.getPath() : null;
		} catch (Exception e) {
		}
		if (path == null) {
			nowPlaying.setVisibility(View.GONE);
		} else {
			nowPlaying.setText(new File(path).getName());
			nowPlaying.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the title bar spinner while the media scanner runs.
	 */
	public static void setSpinnerState(Activity a) {
		boolean scanning = false;
		Cursor c = null;
		try {
			c = a.getContentResolver().query(MediaStore.getMediaScannerUri(),
					new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
			scanning = c != null && c.getCount() == 1;
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		a.setProgressBarIndeterminateVisibility(scanning);
	}

	/**
	 * Finds the screen's ad view and keeps it hidden until an ad has loaded.
	 */
	public static AdView callAds(Activity a) {
		final AdView adView = (AdView) a.findViewById(R.id.adView);
		if (adView != null) {
			adView.setVisibility(View.GONE);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}
			});
			adView.loadAd(new AdRequest.Builder().build());
		}
		return adView;
	}
}
