/*
 * Tests the crash log and the log4j setup. The crash log, crashlog.txt in DataStore.LOG_LOCATION,
 * must keep only the latest trace written. Log4jConfiguration.init must add a file appender
 * writing to soundclound.log while external storage is mounted, and none once it is removed. setUp
 * deletes any earlier crash log, and tearDown resets the log4j configuration, so no appender
 * carries over to another test.
 */
package toh.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.gartevia.dropbox.DataStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogAndLoggingTest {

	@Before
	public void setUp() {
		new File(DataStore.MEDIA_PATH_APP).mkdirs();
		new File(DataStore.LOG_LOCATION, "crashlog.txt").delete();
	}

	@After
	public void tearDown() {
		LogManager.resetConfiguration();
	}

	@Test
	public void crashLogKeepsOnlyTheLatestTrace() {
		new SaveLogUncaughtExceptionHandler(RuntimeEnvironment.getApplication());
		assertEquals("", SaveLogUncaughtExceptionHandler.getLogFile());
		SaveLogUncaughtExceptionHandler.writeToFile("first\n\tat a.B");
		SaveLogUncaughtExceptionHandler.writeToFile("second\n\tat c.D");
		assertTrue(new File(DataStore.LOG_LOCATION, "crashlog.txt").exists());
		// The second write replaces the first instead of adding to it, and the read text ends with
		// a newline.
		assertEquals("second\n\tat c.D\n", SaveLogUncaughtExceptionHandler.getLogFile());
	}

	@Test
	public void initLogsToFileOnlyWithStorageMounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new Log4jConfiguration(RuntimeEnvironment.getApplication()).init();
		File log = new File(DataStore.LOG_LOCATION, "soundclound.log");
		Logger.getLogger("test").info("reaches the file");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("reaches the file"));
		assertTrue(hasFileAppender());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Running init again with storage removed must leave the root logger without any file
		// appender.
		new Log4jConfiguration(RuntimeEnvironment.getApplication()).init();
		assertFalse(hasFileAppender());
	}

	private boolean hasFileAppender() {
		// getAllAppenders returns an Enumeration, which Collections.list turns into a list the
		// loop can walk.
		for (Object a : Collections.list(Logger.getRootLogger().getAllAppenders())) {
			if (a instanceof FileAppender) {
				return true;
			}
		}
		return false;
	}
}
