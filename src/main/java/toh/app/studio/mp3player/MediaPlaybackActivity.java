/*
 * Plays a local file, given as the path of the start Uri, through the bound playback service and
 * shows its name with a play/pause control. The service is bound in onCreate. Once it connects, it
 * either keeps the file it already holds or stops and opens this one, and then plays. The button
 * image is redrawn after each click, on connection and on every PLAYSTATE_CHANGED broadcast, and
 * is always read from the service's isPlaying.
 */
package toh.app.studio.mp3player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import toh.app.studio.mp3player.listener.UpdateBackground;
import toh.app.utils.CustomDialog;

/**
 * Plays the local file of the Uri it is started with through the playback service, and shows its
 * name with a play/pause control on the chosen background.
 */
public class MediaPlaybackActivity extends Activity implements View.OnClickListener {

	private MusicUtils.ServiceToken mToken;
	private ImageButton mBtnPlay;
	private UpdateBackground mUpdateBackground;
	private String mPath;

	/**
	 * MusicUtils sets sService before calling this, so sService can be used here; any failure of
	 * the remote calls is swallowed.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			try {
				// A file the service already holds resumes; another one is opened first.
				if (!MusicUtils.isCurrentPlaying(MediaPlaybackActivity.this, mPath)) {
					MusicUtils.sService.stop();
					MusicUtils.sService.openFile(mPath);
					// The position loop is restarted only for a newly opened file; a file the
					// service already held does not restart it.
					MusicUtils.runUpdateTimingHander();
				}
				MusicUtils.sService.play();
			} catch (Exception e) {
			}
			updatePlayButton();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
		}
	};

	// The control follows the service when a song ends or the sleep timer pauses it.
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePlayButton();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_audio_player);
		// A Uri on the start intent is required; its path, not its scheme, is what the service
		// opens.
		mPath = getIntent().getData().getPath();
		((TextView) findViewById(R.id.trackname)).setText(new File(mPath).getName());
		mBtnPlay = (ImageButton) findViewById(R.id.pause);
		mBtnPlay.setOnClickListener(this);
		findViewById(R.id.btn_set_time).setOnClickListener(this);

		mUpdateBackground = new UpdateBackground(this);
		mUpdateBackground.setBackground();
		// mToken is null when binding fails, and unbindFromService accepts null, so onDestroy
		// needs no check.
		mToken = MusicUtils.bindToService(this, osc);
		registerReceiver(mStatusListener, new IntentFilter(MediaPlaybackService.PLAYSTATE_CHANGED));
	}

	@Override
	protected void onDestroy() {
		mUpdateBackground.unRegisterUpdateBackground();
		MusicUtils.unbindFromService(mToken);
		unregisterReceiver(mStatusListener);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_set_time) {
			// false selects the local player's timer in the dialog, while the stream screen passes
			// true.
			CustomDialog.setStreamTime(false);
			new CustomDialog(this, CustomDialog.SHOW_DIALOG_SETTIME).show();
			return;
		}
		try {
			// sService is null before the connection and after the last unbind; the exception that
			// follows is caught, and the click then only redraws.
			if (MusicUtils.sService.isPlaying()) {
				MusicUtils.sService.pause();
			} else {
				MusicUtils.sService.play();
			}
		} catch (Exception e) {
		}
		updatePlayButton();
	}

	private void updatePlayButton() {
		// The play image is the default whenever the service is missing or the call fails.
		boolean playing = false;
		try {
			playing = MusicUtils.sService.isPlaying();
		} catch (Exception e) {
		}
		mBtnPlay.setImageResource(playing ? R.drawable.pause : R.drawable.play);
	}
}
