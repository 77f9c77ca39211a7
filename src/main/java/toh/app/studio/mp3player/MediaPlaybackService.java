/*
 * Plays one local file at a time on STREAM_MUSIC and serves bound clients through a binder whose
 * calls forward to the service's own methods. openFile stops the previous player before it builds
 * a new one, and it prepares synchronously, so play can start at once. mPath is set only after a
 * successful prepare and cleared on stop, so a null path means nothing is open; MusicUtils reads
 * it to end its position loop.
 */
package toh.app.studio.mp3player;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;

/**
 * Plays one local file at a time with MediaPlayer. Opening a file sends META_CHANGED; play, pause
 * and stop send PLAYSTATE_CHANGED.
 */
public class MediaPlaybackService extends Service {

	public static final String META_CHANGED = "com.app.studio.mp3player.metachanged";
	public static final String PLAYSTATE_CHANGED = "com.app.studio.mp3player.playstatechanged";

	private MediaPlayer mPlayer;
	private String mPath;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	/**
	 * Loads the file, ready to play. A file that cannot be read leaves nothing open.
	 */
	void openFile(String path) {
		// Also clears mPath and, when a player existed, broadcasts PLAYSTATE_CHANGED before the
		// new file loads.
		stop();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				notifyChange(PLAYSTATE_CHANGED);
			}
		});
		try {
			mPlayer.setDataSource(path);
			// prepare blocks the calling thread until the file is ready.
			mPlayer.prepare();
			mPath = path;
		} catch (Exception e) {
			mPlayer.release();
			mPlayer = null;
		}
		// Also sent when opening fails, so listeners refresh even though nothing opened.
		notifyChange(META_CHANGED);
	}

	void play() {
		if (mPlayer != null) {
			mPlayer.start();
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	void pause() {
		// Pausing a player that is idle or already paused sends no broadcast.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mPath = null;
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	private void notifyChange(String what) {
		sendBroadcast(new Intent(what));
	}

	/**
	 * The MediaStore id of the open file, or -1 when it has none.
	 */
	long getAudioId() {
		// -1 also covers a failed query and a path that MediaStore does not know.
		long id = -1;
		if (mPath == null) {
			return id;
		}
		Cursor c = null;
		try {
			c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
					new String[] { mPath }, null);
			if (c != null && c.moveToFirst()) {
				id = c.getLong(0);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return id;
	}

	private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
		public void openFile(String path) {
			MediaPlaybackService.this.openFile(path);
		}

		public boolean isPlaying() {
			return mPlayer != null && mPlayer.isPlaying();
		}

		public void play() {
			MediaPlaybackService.this.play();
		}

		public void pause() {
			MediaPlaybackService.this.pause();
		}

		public void stop() {
			MediaPlaybackService.this.stop();
		}

		public long getAudioId() {
			return MediaPlaybackService.this.getAudioId();
		}

		public String getPath() {
			return mPath;
		}

		public long position() {
			// Position in milliseconds, or 0 when no file is open.
			return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
		}
	};
}
