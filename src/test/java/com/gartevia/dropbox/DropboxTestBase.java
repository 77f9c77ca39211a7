package com.gartevia.dropbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dropbox.standin.LocalDropboxServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import toh.app.studio.mp3player.AudioStreamPreview;
import toh.app.studio.mp3player.MusicUtils;
import toh.app.studio.mp3player.R;

/**
 * Serves a test Dropbox (/Music with two songs and a subfolder, /Docs with a text file, a song and
 * a text file at the root) from the stand-in server and signs MainActivity in to it.
 */
public abstract class DropboxTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File dropbox;
	protected LocalDropboxServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		DataStore.updateInstance(null);
		MusicUtils.sService = null;
		AudioStreamPreview.onReleaseMedia();
		dropbox = tmp.newFolder("dropbox");
		write("Music/a.mp3", "song a");
		write("Music/b.mp3", "song b");
		new File(dropbox, "Music/Sub").mkdirs();
		write("Docs/x.txt", "text");
		write("z.mp3", "song z");
		write("readme.txt", "not audio");
		server = new LocalDropboxServer(dropbox, 0);
		server.start();
		System.setProperty("dropbox.server", "127.0.0.1:" + server.getPort());
		new File(DataStore.MEDIA_PATH_APP).mkdirs();
	}

	/**
	 * Lets the listings and downloads that the test started finish while its screens still run,
	 * then ends those screens, so that nothing of this test reaches the next.
	 */
	@After
	public void stopServer() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		for (ActivityController<?> c : started) {
			c.close();
		}
		server.stop();
	}

	/** Starts a screen that the test ends when it is over. */
	protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c;
	}

	protected void write(String path, String text) throws Exception {
		File f = new File(dropbox, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	/** Starts MainActivity, comes back from sign-in and waits for the root's listing. */
	protected MainActivity signIn() {
		controller = start(MainActivity.class, null);
		activity = controller.get();
		controller.pause().resume();
		waitForListing();
		return activity;
	}

	protected void waitForListing() {
		waitFor(() -> activity.findViewById(R.id.progress_load).getVisibility() == View.GONE);
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	protected ListView list() {
		return (ListView) activity.findViewById(R.id.listView_File);
	}

	protected List<String> rowNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(((FileDropBox) list().getAdapter().getItem(i)).getmFileName());
		}
		return names;
	}

	/** A row view of the named file, bound by the list's adapter. */
	protected View row(String name) {
		return list().getAdapter().getView(rowNames().indexOf(name), null, list());
	}
}
