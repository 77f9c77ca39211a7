/*
 * Robolectric tests of how DropboxEventHandler fans Dropbox events out to UI handlers, and of
 * AppState's state codes. Messages are posted to the main looper, so the test idles it before
 * reading what each recording handler got.
 */
package com.gartevia.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DropboxEventHandlerTest {

	private Handler recorder(final List<Message> got) {
		// Message.obtain keeps a copy, because the dispatched message is recycled after handling.
		return new Handler(Looper.getMainLooper(), msg -> got.add(Message.obtain(msg)));
	}

	@Test
	public void eachRegisteredHandlerGetsOneCopyWithTheKeysReceiversRead() {
		AppState s = AppState.getInstance();
		List<Message> one = new ArrayList<Message>();
		List<Message> two = new ArrayList<Message>();
		List<Message> removed = new ArrayList<Message>();
		Handler h1 = recorder(one);
		Handler h3 = recorder(removed);
		DropboxEventHandler events = new DropboxEventHandler(RuntimeEnvironment.getApplication());
		events.addUiHandler(h1);
		// Adding the same handler twice still delivers one copy of each event to it.
		events.addUiHandler(h1);
		events.addUiHandler(recorder(two));
		events.addUiHandler(h3);
		events.removeHandler(h3);

		events.onLoadFilesSuccess("/Music/");
		events.onLoadFilesError("/Docs/", "boom");
		events.onDownloadSuccess("/Music/");
		// Runs the queued messages; until then no recorder holds anything.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(removed.isEmpty());
		for (List<Message> got : List.of(one, two)) {
			assertEquals(3, got.size());
			assertEquals(s.STATE_LOAD_FILE, got.get(0).what);
			// The keys are ParentPath for load events, ErrorMessage for the error text and PATH
			// for a finished download, which are the keys receivers read.
			assertEquals("/Music/", got.get(0).getData().getString("ParentPath"));
			assertEquals(s.STATE_LOAD_FILE_ERROR, got.get(1).what);
			assertEquals("/Docs/", got.get(1).getData().getString("ParentPath"));
			assertEquals("boom", got.get(1).getData().getString("ErrorMessage"));
			assertEquals(s.STATE_DOWNLOAD_FILE_DONE, got.get(2).what);
			assertEquals("/Music/", got.get(2).getData().getString("PATH"));
		}
	}

	@Test
	public void everyStateHasItsOwnCode() throws Exception {
		Set<Integer> codes = new HashSet<Integer>();
		int states = 0;
		for (Field f : AppState.class.getFields()) {
			if (f.getName().startsWith("STATE_")) {
				codes.add(f.getInt(AppState.getInstance()));
				states++;
			}
		}
		// Equal sizes mean no two STATE_ fields share a value, so comparing msg.what against one
		// state never matches another.
		assertEquals(states, codes.size());
	}
}
