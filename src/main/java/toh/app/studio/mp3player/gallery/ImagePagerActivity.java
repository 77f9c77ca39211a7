/*
 * Shows the background gallery by placing one pager fragment in the content view.
 */
package toh.app.studio.mp3player.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Holds the background gallery.
 */
public class ImagePagerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start; after recreation the fragment manager restores the existing
		// fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new ImagePagerFragment()).commit();
		}
	}
}
