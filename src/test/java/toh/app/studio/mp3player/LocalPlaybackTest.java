/*
 * Writes z.mp3 under MEDIA_PATH_APP before signIn, so the list treats the song as downloaded. The
 * real MediaPlaybackService is bound through SettingActivityTest.provideService, which also
 * registers two hours of media for the local path. The play button and the player screen then
 * drive that service. The asserts read the service's state directly and check icons in freshly
 * bound rows.
 */
package toh.app.studio.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.gartevia.dropbox.DataStore;
import com.gartevia.dropbox.DropboxTestBase;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays a song of the list that has a local copy, as after a download, through the real playback
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackTest extends DropboxTestBase {

	/**
	 * The stub returned by provideService, wrapping the binder the app gets from bindService, so
	 * the test and the app talk to the same service.
	 */
	private IMediaPlaybackService service;
	private String localPath;

	@Before
	public void bindService() throws Exception {
		File local = new File(DataStore.MEDIA_PATH_APP, "z.mp3");
		Files.write(local.toPath(), "song z".getBytes());
		localPath = local.getPath();
		// Set up before signIn, so any bind made while the screen starts already gets this
		// service.
		service = SettingActivityTest.provideService(localPath);
		signIn();
	}

	@Test
	public void playButtonPlaysTheLocalCopyAndPauses() throws Exception {
		playButton().performClick();
		assertTrue(service.isPlaying());
		assertEquals(localPath, service.getPath());
		assertEquals(R.drawable.pause, shadowOf(playButton().getDrawable()).getCreatedFromResId());

		playButton().performClick();
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.play, shadowOf(playButton().getDrawable()).getCreatedFromResId());
	}

	@Test
	public void rowTapOpensThePlayerScreenWhichPlaysAndPauses() throws Exception {
		row("z.mp3").performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaPlaybackActivity.class.getName(), intent.getComponent().getClassName());
		// For a local copy, the row tap opens MediaPlaybackActivity with a file URI of the local
		// path, not a stream link.
		assertEquals(Uri.fromFile(new File(localPath)), intent.getData());

		MediaPlaybackActivity player = start(MediaPlaybackActivity.class, intent).get();
		// Idling delivers the service connection and runs the play request.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals(localPath, service.getPath());

		player.findViewById(R.id.pause).performClick();
		assertFalse(service.isPlaying());
		ImageButton control = (ImageButton) player.findViewById(R.id.pause);
		assertEquals(R.drawable.play, shadowOf(control.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playStateBroadcastClearsThePlayingRow() throws Exception {
		playButton().performClick();
		assertTrue(DataStore.getInstance(null).getmFileIsPlaying().isPlaying());
		// The service is paused directly, not through the UI; idling delivers the play-state
		// broadcast that clears the row's playing flag.
		service.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(DataStore.getInstance(null).getmFileIsPlaying().isPlaying());
	}

	@Test
	public void positionOfThePlayingSongIsStored() throws Exception {
		playButton().performClick();
		// Three seconds of looper time give the app time to store the playing song's position at
		// least once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		String timing = DataStore.getInstance(null).getDataBase().getSongTiming(localPath);
		assertNotNull(timing);
		// The stored timing is a string that must parse as a long greater than zero.
		assertTrue(Long.parseLong(timing) > 0);
	}

	private ImageButton playButton() {
		View row = row("z.mp3");
		return (ImageButton) row.findViewById(R.id.btn_play);
	}
}
