package com.gartevia.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import toh.app.studio.mp3player.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DropboxTestBase {

	@Test
	public void signInStoresTokenAndShowsTheFiles() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());

		controller.pause().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_success_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.login_layout).getVisibility());
		SharedPreferences prefs = activity.getSharedPreferences("dropbox_prefs", 0);
		assertNotNull(prefs.getString("YOUR_DROPBOX_APP_KEY", null));
		waitForListing();
		assertEquals(Arrays.asList("Docs", "Music", "z.mp3"), rowNames());
	}
}
