/*
 * Checks streaming of z.mp3, whose local copy the setup deletes, both from the list's play button
 * and through the AudioStreamPreview screen. ShadowMediaPlayer needs media info or an exception
 * registered for a data source before it is used, so each test first registers one for link. link
 * is built from z's URI. A create listener keeps the last MediaPlayer made, so the test can read
 * its data source and playing state. Preparation, playback and completion are driven by idling the
 * main looper, with idleFor moving time past a song's end.
 */
package toh.app.studio.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;

import com.gartevia.dropbox.DataStore;
import com.gartevia.dropbox.DropboxTestBase;
import com.gartevia.dropbox.FileDropBox;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Streams a song of the list that has no local copy from the link the server gave for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamPreviewTest extends DropboxTestBase {

	/**
	 * Set by the create listener to the most recently created MediaPlayer.
	 */
	private MediaPlayer player;
	private FileDropBox z;
	private DataSource link;

	@Before
	public void listTheRoot() {
		new File(DataStore.MEDIA_PATH_APP, "z.mp3").delete();
		// The listener is installed before signIn, so any player created afterwards is captured.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		signIn();
		z = DataStore.getInstance(null).getFileFromPath("/z.mp3");
		link = DataSource.toDataSource(z.getUri().toString());
	}

	@Test
	public void playButtonStreamsTheLinkAndSecondTapStops() {
		// The song is 60000 ms long and has no preparation delay.
		ShadowMediaPlayer.addMediaInfo(link, new ShadowMediaPlayer.MediaInfo(60000, 0));
		playButton().performClick();
		// Idling runs the prepare callback that actually starts playback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(link, shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.pause, shadowOf(playButton().getDrawable()).getCreatedFromResId());

		playButton().performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.play, shadowOf(playButton().getDrawable()).getCreatedFromResId());
	}

	@Test
	public void rowTapOpensTheStreamScreenWithTheLinkOrGetsANewOne() {
		ShadowMediaPlayer.addMediaInfo(link, new ShadowMediaPlayer.MediaInfo(60000, 0));
		row("z.mp3").performClick();
		// A row tap on a song with no local copy starts AudioStreamPreview, with the link as data
		// and the Dropbox path in DROPBOX_FILE_PATH.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AudioStreamPreview.class.getName(), intent.getComponent().getClassName());
		assertEquals(z.getUri(), intent.getData());
		assertEquals("/z.mp3", intent.getStringExtra("DROPBOX_FILE_PATH"));

		start(AudioStreamPreview.class, intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(link, shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());

		// player is cleared so that waitFor can only succeed on a newly created player.
		player = null;
		// With no data, the screen has to get a link again from the path extra. That request goes
		// to the server in the background, hence the waitFor, and it yields the same link.
		intent.setData(null);
		start(AudioStreamPreview.class, intent);
		waitFor(() -> player != null && player.isPlaying());
		assertEquals(link, shadowOf(player).getDataSource());
	}

	@Test
	public void streamErrorShowsTheToastAndPutsTheRowBackToPlay() {
		// With this exception registered, setting link as the data source fails with an
		// IOException.
		ShadowMediaPlayer.addException(link, new IOException("no stream"));
		playButton().performClick();
		assertEquals(activity.getString(R.string.mes_stream_fail), ShadowToast.getTextOfLatestToast());
		// A failed stream clears the playing file, so the row is bound back to the play icon.
		assertNull(DataStore.getInstance(null).getmFileIsPlaying());
		assertEquals(R.drawable.play, shadowOf(playButton().getDrawable()).getCreatedFromResId());
	}

	@Test
	public void streamScreenShowsTheErrorAndTheEnd() {
		ShadowMediaPlayer.addException(link, new IOException("no stream"));
		Intent intent = new Intent().setData(z.getUri()).putExtra("DROPBOX_FILE_PATH", "/z.mp3");
		AudioStreamPreview screen = start(AudioStreamPreview.class, intent).get();
		assertEquals(screen.getString(R.string.mes_stream_fail), ShadowToast.getTextOfLatestToast());
		ImageButton control = (ImageButton) screen.findViewById(R.id.pause);
		assertEquals(R.drawable.play, shadowOf(control.getDrawable()).getCreatedFromResId());

		// This song is only 1000 ms long, so idling for 2 s carries playback past its end and
		// fires completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream/end.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		intent.setData(Uri.parse("http://stream/end.mp3"));
		screen = start(AudioStreamPreview.class, intent).get();
		control = (ImageButton) screen.findViewById(R.id.pause);
		assertEquals(R.drawable.pause, shadowOf(control.getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.play, shadowOf(control.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void streamEndRedrawsTheRows() {
		ShadowMediaPlayer.addMediaInfo(link, new ShadowMediaPlayer.MediaInfo(1000, 0));
		playButton().performClick();
		// An array is used so the anonymous observer can change the count.
		int[] redraws = { 0 };
		// The observer is registered after the play click, so it counts only the redraws that come
		// later, such as the one at the song's end.
		list().getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(AudioStreamPreview.isPause);
		assertTrue(redraws[0] > 0);
		assertEquals(R.drawable.play, shadowOf(playButton().getDrawable()).getCreatedFromResId());
	}

	private ImageButton playButton() {
		return (ImageButton) row("z.mp3").findViewById(R.id.btn_play);
	}
}
