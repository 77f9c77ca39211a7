package com.banana.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the store library's AppSelfLib: opens the store pages, the maker's other apps and
 * this app's page for a rating, as a plain view intent.
 */
public class AppSelfLib {

	public static void openGooglePlayNewApp(Activity activity) {
		// The maker's apps share the package prefix
		openStore(activity, "market://search?q=toh.app.studio");
	}

	public static void showRateActivity(Activity activity) {
		openStore(activity, "market://details?id=" + activity.getPackageName());
	}

	private static void openStore(Activity activity, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
