/*
 * Tests SettingActivity's sleep timer: a minutes field, Start and Cancel buttons, and a "minute"
 * entry in the "my_data" preferences. provideService does the host's part of binding, so once the
 * main looper idles, MusicUtils.sService points at the real service. Every assertState call checks
 * the buttons and the stored minute together: while the timer runs, Start and the field are off
 * and Cancel is on; once stopped, the reverse. A timer only starts when the service is connected,
 * music is playing and the minutes are more than zero.
 */
package toh.app.studio.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	ActivityController<SettingActivity> controller;
	SettingActivity activity;

	/** Does the host's part: the real service answers bindService; the file lasts two hours. */
	static IMediaPlaybackService provideService(String path) {
		Application app = RuntimeEnvironment.getApplication();
		MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
		// The binder from the service's onBind is registered for the MediaPlaybackService
		// component, so a bindService call for it connects to this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaPlaybackService.class), service.onBind(null));
		// 7200000 ms is two hours, long enough that no test reaches the end of the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(7200000, 0));
		return IMediaPlaybackService.Stub.asInterface(service.onBind(null));
	}

	@Before
	public void setUp() throws Exception {
		// Clearing the static first means only the bind made by this setup's screen sets it.
		MusicUtils.sService = null;
		// The file is opened before the screen starts, so nowplaying shows "a.mp3", the name taken
		// from its path.
		provideService("/sdcard/a.mp3").openFile("/sdcard/a.mp3");
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
		activity = controller.get();
		// Idling delivers the service connection to the new screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start(String minutes) {
		((EditText) activity.findViewById(R.id.editMinutes)).setText(minutes);
		activity.findViewById(R.id.btnStart).performClick();
	}

	private void assertState(boolean running, int storedMinute) {
		assertEquals(!running, activity.findViewById(R.id.btnStart).isEnabled());
		assertEquals(!running, activity.findViewById(R.id.editMinutes).isEnabled());
		assertEquals(running, activity.findViewById(R.id.btnCancel).isEnabled());
		assertEquals(storedMinute, activity.getSharedPreferences("my_data", 0).getInt("minute", 0));
	}

	@Test
	public void startAndCancelStoreTheTimerAndResumeRestoresIt() throws Exception {
		assertEquals("a.mp3", ((TextView) activity.findViewById(R.id.nowplaying)).getText().toString());
		MusicUtils.sService.play();
		start("1");
		assertState(true, 1);
		// After pause and resume, the running state and the minutes in the field are restored from
		// what Start stored.
		controller.pause().resume();
		assertState(true, 1);
		assertEquals("1", ((EditText) activity.findViewById(R.id.editMinutes)).getText().toString());

		activity.findViewById(R.id.btnCancel).performClick();
		assertState(false, 0);
		controller.pause().resume();
		assertState(false, 0);
		// Cancelling the timer leaves the music playing.
		assertTrue(MusicUtils.sService.isPlaying());
	}

	@Test
	public void cancelOnARecreatedScreenEndsTheRunningTimer() throws Exception {
		MusicUtils.sService.play();
		start("1");
		Thread timer = activity.t;
		// A second screen is built while the first one's timer thread runs; it reads the stored
		// state, and its Cancel must end that same thread.
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertState(true, 1);
		activity.findViewById(R.id.btnCancel).performClick();
		// The join waits at most 3000 ms, then the test checks that the thread has really ended.
		timer.join(3000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void startBeforeTheServiceConnectsDoesNothing() {
		Application app = RuntimeEnvironment.getApplication();
		// The new screen's bind never connects, so its Start has no connected service to work
		// with.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlaybackService.class));
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		start("1");
		assertState(false, 0);
	}

	@Test
	public void startIgnoresEmptyOrZeroInputAndStoppedMusic() throws Exception {
		// No music is playing yet in this test, so this Start is ignored as well.
		start("1");
		assertState(false, 0);
		MusicUtils.sService.play();
		start("");
		start("0");
		assertState(false, 0);
		SharedPreferences prefs = activity.getSharedPreferences("my_data", 0);
		// Ignored starts never write "minute" at all, not even as 0.
		assertFalse(prefs.contains("minute"));
	}

	@Test
	public void giftAndRateOpenTheStorePages() {
		activity.findViewById(R.id.btnGift).performClick();
		Intent gift = shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.btnRate_app).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, gift.getAction());
		// Gift opens a store search page, and Rate opens the store's details page for the app's
		// own package.
		assertEquals("market://search?q=toh.app.studio", gift.getDataString());
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
	}
}
