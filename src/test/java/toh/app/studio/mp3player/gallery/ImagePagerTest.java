/*
 * Tests the background picker ImagePagerActivity and how it reaches the player screen. The arrow
 * buttons step the pager one page at a time, hiding the left arrow on the first page and the right
 * arrow on the last, index 9. Setting a page stores its drawable name under imagebackground in
 * MY_PREFS, finishes the picker and repaints the ln_bg view of a running MediaPlaybackActivity. A
 * player that has been destroyed must no longer follow the update broadcast.
 */
package toh.app.studio.mp3player.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import toh.app.studio.mp3player.MediaPlaybackActivity;
import toh.app.studio.mp3player.R;
import toh.app.studio.mp3player.listener.UpdateBackground;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<MediaPlaybackActivity> player() {
		// The player is started on the file /sdcard/a.mp3.
		Intent i = new Intent().setData(Uri.fromFile(new File("/sdcard/a.mp3")));
		return Robolectric.buildActivity(MediaPlaybackActivity.class, i).setup();
	}

	private static int background(Activity a) {
		// Returns the drawable resource the player's background view was created from.
		return shadowOf(a.findViewById(R.id.ln_bg).getBackground()).getCreatedFromResId();
	}

	private static String stored(Activity a) {
		// Returns null when no background has been stored.
		return a.getSharedPreferences("MY_PREFS", 0).getString("imagebackground", null);
	}

	@Test
	public void arrowsWalkThePages() {
		Activity a = Robolectric.setupActivity(ImagePagerActivity.class);
		ViewPager pager = a.findViewById(R.id.pager);
		View left = a.findViewById(R.id.swip_left), right = a.findViewById(R.id.swip_right);
		assertEquals(View.GONE, left.getVisibility());
		right.performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, left.getVisibility());
		// Eight more clicks after the first reach index 1 + 8 = 9, where the right arrow
		// disappears.
		for (int i = 0; i < 8; i++) {
			right.performClick();
			idle();
		}
		assertEquals(9, pager.getCurrentItem());
		assertEquals(View.GONE, right.getVisibility());
		left.performClick();
		idle();
		assertEquals(8, pager.getCurrentItem());
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	@Test
	public void settingAPageStoresItAndRepaintsThePlayer() {
		Activity player = player().get();
		Activity a = Robolectric.setupActivity(ImagePagerActivity.class);
		// Two clicks move to page index 2, whose picture is music_bg3.
		a.findViewById(R.id.swip_right).performClick();
		a.findViewById(R.id.swip_right).performClick();
		idle();
		a.findViewById(R.id.buttonSetWall).performClick();
		idle();
		assertEquals("music_bg3", stored(a));
		assertTrue(a.isFinishing());
		assertEquals(R.drawable.music_bg3, background(player));

		// The set button on a page (here the next, not the current one) stores that page's picture.
		a = Robolectric.setupActivity(ImagePagerActivity.class);
		ViewPager pager = a.findViewById(R.id.pager);
		// ViewPager keeps the neighbours of the current page as children, so the loop can find the
		// music_bg2 page while the first page is current.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			ImageView image = page.findViewById(R.id.image);
			if (shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.music_bg2) {
				page.findViewById(R.id.setwallpaper).performClick();
			}
		}
		idle();
		assertEquals("music_bg2", stored(a));
		assertTrue(a.isFinishing());
		assertEquals(R.drawable.music_bg2, background(player));
	}

	@Test
	public void playerDefaultsToFirstBackgroundAndStopsListeningWhenClosed() {
		ActivityController<MediaPlaybackActivity> c = player();
		Activity player = c.get();
		assertEquals(R.drawable.music_bg1, background(player));
		// After destroy, a stored music_bg4 and an update broadcast must leave the background at
		// music_bg1, showing the player stopped listening.
		c.destroy();
		player.getSharedPreferences("MY_PREFS", 0).edit().putString("imagebackground", "music_bg4").commit();
		UpdateBackground.sendBroadcastUpdateBackground(player);
		idle();
		assertEquals(R.drawable.music_bg1, background(player));
	}
}
