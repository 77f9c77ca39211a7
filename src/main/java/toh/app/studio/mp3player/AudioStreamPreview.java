package toh.app.studio.mp3player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.dropbox.DataStore;
import com.gartevia.dropbox.FileDropBox;

import toh.app.utils.CustomDialog;

/**
 * Streams a Dropbox file. The player is shared: the list's play buttons stream through the statics,
 * and this screen, started with the stream Uri and the extra DROPBOX_FILE_PATH, shows the file
 * with a play/pause control that follows the stream's end and errors.
 */
public class AudioStreamPreview extends Activity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static MediaPlayer sPlayer;
	private static Handler sHandler = new Handler(Looper.getMainLooper());
	private static Context sContext;

	/**
	 * True while no stream plays.
	 */
	public static boolean isPause = true;
	/**
	 * Set while the playback service is stopped for a stream.
	 */
	public static boolean isStreamEvent = false;
	/**
	 * Deadline of the stream's sleep timer in milliseconds, 0 when none is set.
	 */
	public static long lastestTime = 0;

	private ImageButton mBtnPlay;

	// The control follows the stream when the sleep timer pauses it.
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePlayButton();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stream_audio_player);
		mBtnPlay = (ImageButton) findViewById(R.id.pause);
		mBtnPlay.setOnClickListener(this);
		findViewById(R.id.btn_set_time).setOnClickListener(this);
		sContext = getApplicationContext();
		registerReceiver(mStatusListener, new IntentFilter(MediaPlaybackService.PLAYSTATE_CHANGED));

		String path = getIntent().getStringExtra("DROPBOX_FILE_PATH");
		FileDropBox file = DataStore.getInstance(this).getFileFromPath(path);
		if (file == null) {
			file = new FileDropBox(path.substring(path.lastIndexOf('/') + 1), path, null, false, 0);
		}
		// Without a Uri, openStreamFile asks Dropbox for a new link.
		file.setUri(getIntent().getData());
		((TextView) findViewById(R.id.trackname)).setText(file.getmFileName());
		openStreamFile(this, file);
		updatePlayButton();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mStatusListener);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_set_time) {
			CustomDialog.setStreamTime(true);
			new CustomDialog(this, CustomDialog.SHOW_DIALOG_SETTIME).show();
		} else if (isPause) {
			if (sPlayer != null) {
				sPlayer.start();
				isPause = false;
			}
		} else {
			pauseStreamFile();
		}
		updatePlayButton();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		updatePlayButton();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onReleaseMedia();
		Toast.makeText(this, R.string.mes_stream_fail, Toast.LENGTH_SHORT).show();
		updatePlayButton();
		return true;
	}

	private void updatePlayButton() {
		mBtnPlay.setImageResource(isPause ? R.drawable.play : R.drawable.pause);
	}

	/**
	 * Streams the file's Uri, or a new link for its path when it has none. An activity that
	 * listens for MediaPlayer's completion or errors hears them too.
	 */
	public static void openStreamFile(final Activity activity, final FileDropBox file) {
		onReleaseMedia();
		isPause = false;
		if (file.getUri() == null) {
			new AsyncTask<Void, Void, Uri>() {
				@Override
				protected Uri doInBackground(Void... params) {
					try {
						return Uri.parse(DataStore.getInstance(activity).getDropboxApi().media(file.getmFilePath(), false).url);
					} catch (Exception e) {
						return null;
					}
				}

				@Override
				protected void onPostExecute(Uri uri) {
					file.setUri(uri);
					play(activity, uri);
				}
			}.execute();
		} else {
			play(activity, file.getUri());
		}
	}

	private static void play(final Activity activity, Uri uri) {
		final MediaPlayer player = new MediaPlayer();
		sPlayer = player;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp == sPlayer && !isPause) {
					mp.start();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPause = true;
				DataStore.getInstance(activity).getHandler().onStreamFinish();
				if (activity instanceof MediaPlayer.OnCompletionListener) {
					((MediaPlayer.OnCompletionListener) activity).onCompletion(mp);
				}
			}
		});
		MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (activity instanceof MediaPlayer.OnErrorListener) {
					return ((MediaPlayer.OnErrorListener) activity).onError(mp, what, extra);
				}
				onReleaseMedia();
				return true;
			}
		};
		player.setOnErrorListener(onError);
		try {
			player.setDataSource(activity, uri);
			player.prepareAsync();
		} catch (Exception e) {
			onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public static void pauseStreamFile() {
		if (sPlayer != null && sPlayer.isPlaying()) {
			sPlayer.pause();
		}
		isPause = true;
	}

	public static void onReleaseMedia() {
		if (sPlayer != null) {
			sPlayer.release();
			sPlayer = null;
		}
		isPause = true;
	}

	private static Runnable sSleep = new Runnable() {
		@Override
		public void run() {
			lastestTime = 0;
			pauseStreamFile();
			sContext.sendBroadcast(new Intent(MediaPlaybackService.PLAYSTATE_CHANGED));
		}
	};

	/**
	 * Pauses the stream after the given minutes, replacing any earlier timer.
	 */
	public static void startTimer(int minutes) {
		sHandler.removeCallbacks(sSleep);
		sHandler.postDelayed(sSleep, minutes * 60 * 1000L);
	}

	public static void removeTimer() {
		sHandler.removeCallbacks(sSleep);
	}
}
