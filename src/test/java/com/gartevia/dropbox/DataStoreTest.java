/*
 * Robolectric tests of DataStore's tracking of downloaded files and of its in-memory list of
 * Dropbox entries. Each test resets the singleton before building a new one on the test
 * application.
 */
package com.gartevia.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

	private Application app;
	private DataStore store;

	@Before
	public void setUp() {
		// The downloaded files live in this folder, which must exist before they are created.
		new File(DataStore.MEDIA_PATH_APP).mkdirs();
		DataStore.updateInstance(null);
		app = RuntimeEnvironment.getApplication();
		store = DataStore.getInstance(app);
	}

	@Test
	public void downloadsAreTrackedOnceAndDeletedWithAMediaScan() throws Exception {
		File a = new File(DataStore.MEDIA_PATH_APP, "a.mp3");
		File b = new File(DataStore.MEDIA_PATH_APP, "b.mp3");
		a.createNewFile();
		b.createNewFile();
		store.setFilePathDownloading(a.getPath());
		// A path registered twice is tracked once: the first delete succeeds and the second finds
		// nothing.
		store.setFilePathDownloading(a.getPath());
		assertTrue(store.onDeleteFileDownloading(a.getPath()));
		assertFalse(store.onDeleteFileDownloading(a.getPath()));

		store.setFilePathDownloading(a.getPath());
		store.setFilePathDownloading(b.getPath());
		// A tracked path with no file behind it gets no scan broadcast, so exactly two are sent,
		// in the order the paths were added.
		store.setFilePathDownloading(new File(DataStore.MEDIA_PATH_APP, "gone.mp3").getPath());
		store.onDeleteAllFileDownloading(app);
		assertFalse(a.exists() || b.exists());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(2, sent.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", sent.get(i).getAction());
			assertEquals(Uri.fromFile(i == 0 ? a : b), sent.get(i).getData());
		}
		// Deleting all also empties the tracked list.
		assertFalse(store.onDeleteFileDownloading(b.getPath()));
	}

	/**
	 * Returns the stored instance, which may be an older object with the same path.
	 */
	private FileDropBox put(String name, String path, String parent, boolean folder) {
		return store.putOrEditNewFile(new FileDropBox(name, path, parent, folder, 0));
	}

	private List<String> names(boolean refresh, String parent) {
		List<String> names = new ArrayList<String>();
		for (FileDropBox f : store.getListFileFromParentPath(refresh, parent)) {
			names.add(f.getmFileName());
		}
		return names;
	}

	@Test
	public void listingFindsChildrenSortedAndRefreshKeepsOnlyNewEntries() {
		put("z.mp3", "/z.mp3", "/", false);
		put("Music", "/Music", "/", true);
		FileDropBox b = put("b.mp3", "/Music/b.mp3", "/Music/", false);
		// Parent matching ignores case: A.mp3, filed under /music/, is listed under /Music.
		put("A.mp3", "/Music/A.mp3", "/music/", false);
		put("Sub", "/Music/Sub", "/Music/", true);
		// Folders come before files, and the listing path may omit its trailing slash.
		assertEquals(List.of("Music", "z.mp3"), names(false, "/"));
		assertEquals(List.of("Sub", "A.mp3", "b.mp3"), names(false, "/Music"));
		// A child path resolves to the stored folder's path, with that folder's casing and
		// trailing slash, and falls back to the root when no folder matches.
		assertEquals("/Music/", store.getParentPathFromChildPath("/music/B.mp3"));
		assertEquals("/", store.getParentPathFromChildPath("/Nowhere/c.mp3"));

		assertEquals(List.of("Sub", "A.mp3", "b.mp3"), names(true, "/Music/"));
		// Same path, other name: the stored entry is updated, returned and flagged new again.
		assertSame(b, put("b2.mp3", "/Music/b.mp3", "/Music/", false));
		assertEquals("b2.mp3", b.getmFileName());
		// This second refresh keeps only b2.mp3, the one entry flagged new since the first, and
		// the plain listing after it shows that Sub and A.mp3 are gone from the store.
		assertEquals(List.of("b2.mp3"), names(true, "/Music"));
		assertEquals(List.of("b2.mp3"), names(false, "/Music"));
		// Refreshing /Music leaves the root's entries untouched.
		assertEquals(List.of("Music", "z.mp3"), names(false, "/"));
	}
}
