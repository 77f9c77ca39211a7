/*
 * Tests the sleep-timer dialog opened from a player's set-time button, for local playback through
 * MusicUtils.sService and for the Dropbox stream through AudioStreamPreview's shared player.
 * Dragging the dialog's bar to a number of minutes sets a deadline in that player's lastestTime
 * and leaves the other player's at 0. Advancing the main looper's clock past the deadline must
 * pause playback, clear the deadline and turn the button back to the play icon. Both setUp and
 * tearDown reset the shared statics, so one test's player or deadline cannot reach the next.
 */
package toh.app.studio.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartevia.dropbox.DataStore;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import toh.app.utils.CustomDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerDialogTest {

	@Before
	public void setUp() {
		DataStore.updateInstance(null);
		MusicUtils.sService = null;
		MusicUtils.lastestTime = 0;
		AudioStreamPreview.lastestTime = 0;
		// onReleaseMedia drops any stream player left over and sets isPause back to true.
		AudioStreamPreview.onReleaseMedia();
	}

	@After
	public void tearDown() {
		// CustomDialog.isRun is static too, so it is cleared with the deadlines.
		CustomDialog.isRun = false;
		MusicUtils.lastestTime = 0;
		AudioStreamPreview.lastestTime = 0;
		AudioStreamPreview.onReleaseMedia();
	}

	/** Opens the set-time dialog from the screen and returns it. */
	private static Dialog openDialog(Activity activity) {
		activity.findViewById(R.id.btn_set_time).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Drags the dialog's bar to the minutes and lets go; returns the time before the drag. */
	private static long seek(Dialog dialog, int minutes) {
		// The time is read before the drag so the test can bound the deadline from below: it must
		// be at least now plus minutes times 60000.
		long now = System.currentTimeMillis();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar1);
		bar.setProgress(minutes);
		// setProgress does not act as a finger lifting off the bar, so the listener's
		// onStopTrackingTouch is called by hand.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		return now;
	}

	private static void idleMinutes(int minutes) {
		// idleFor moves the main looper's clock forward and runs every delayed post that falls due
		// in that span, which is how the timers fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	@Test
	public void localTimerPausesPlaybackAtTheDeadlineAndZeroCancelsIt() throws Exception {
		SettingActivityTest.provideService("/sdcard/a.mp3");
		Activity activity = Robolectric.buildActivity(MediaPlaybackActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.mp3"))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Local playback must already be running before a timer is set, or the later checks could
		// not tell a pause from a player that never started.
		assertTrue(MusicUtils.sService.isPlaying());

		Dialog dialog = openDialog(activity);
		long before = seek(dialog, 30);
		long deadline = MusicUtils.lastestTime;
		// 30 minutes is 30 * 60 * 1000 = 1800000 ms, so the deadline must lie between before +
		// 1800000 and the current time + 1800000.
		assertTrue(deadline >= before + 1800000 && deadline <= System.currentTimeMillis() + 1800000);
		assertEquals(0, AudioStreamPreview.lastestTime);
		assertEquals(" 30 ", ((TextView) dialog.findViewById(R.id.txtItem2)).getText().toString());
		// Seeking to 0 cancels the timer: the deadline goes back to 0, and playback is still
		// running 31 minutes later.
		seek(dialog, 0);
		assertEquals(0, MusicUtils.lastestTime);
		idleMinutes(31);
		assertTrue(MusicUtils.sService.isPlaying());

		// Reopened, the dialog shows the whole minutes left.
		seek(openDialog(activity), 30);
		dialog = openDialog(activity);
		assertEquals(" 29 ", ((TextView) dialog.findViewById(R.id.txtItem2)).getText().toString());
		assertEquals(29, ((SeekBar) dialog.findViewById(R.id.seekBar1)).getProgress());
		// The timer posted by the second 30-minute seek has not fired after 29 minutes, but has
		// after one more.
		idleMinutes(29);
		assertTrue(MusicUtils.sService.isPlaying());
		idleMinutes(1);
		assertFalse(MusicUtils.sService.isPlaying());
		assertEquals(0, MusicUtils.lastestTime);
		assertEquals(R.drawable.play, playIcon(activity));
	}

	private static int playIcon(Activity activity) {
		// getCreatedFromResId tells which drawable resource the button shows.
		return shadowOf(((ImageButton) activity.findViewById(R.id.pause)).getDrawable()).getCreatedFromResId();
	}

	private static boolean streamPlaying() throws Exception {
		// sPlayer is private, so it is read by reflection.
		Field player = AudioStreamPreview.class.getDeclaredField("sPlayer");
		player.setAccessible(true);
		return ((MediaPlayer) player.get(null)).isPlaying();
	}

	@Test
	public void streamTimerPausesTheStreamAtItsDeadline() throws Exception {
		String uri = "https://dl.example.com/z.mp3";
		// The shadow player needs media info for the source: 7200000 ms is two hours, longer than
		// the 30-minute timer, and 0 is the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(7200000, 0));
		// Because the intent carries the Uri, openStreamFile plays it directly instead of asking
		// Dropbox for a link.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra("DROPBOX_FILE_PATH", "/z.mp3");
		Activity activity = Robolectric.buildActivity(AudioStreamPreview.class, intent).setup().get();
		// Idling runs onPrepared, which starts the new player while isPause is false.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(streamPlaying());

		long before = seek(openDialog(activity), 30);
		assertTrue(AudioStreamPreview.lastestTime >= before + 1800000);
		assertEquals(0, MusicUtils.lastestTime);
		idleMinutes(29);
		assertTrue(streamPlaying());
		idleMinutes(1);
		// The timer's runnable pauses the stream, sets isPause, clears the deadline and broadcasts
		// the state change that updates the button.
		assertTrue(AudioStreamPreview.isPause);
		assertFalse(streamPlaying());
		assertEquals(0, AudioStreamPreview.lastestTime);
		assertEquals(R.drawable.play, playIcon(activity));
	}
}
