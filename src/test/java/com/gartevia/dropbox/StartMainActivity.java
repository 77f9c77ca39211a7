package com.gartevia.dropbox;

import android.widget.TextView;

import com.dropbox.standin.LocalDropboxServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import toh.app.studio.mp3player.R;

/**
 * Starts the program here: MainActivity under Robolectric, signed in to the stand-in Dropbox
 * server serving the folder given as -Ddropbox.folder (default: the working directory), and prints
 * what it shows. Not part of the test run: mvn test -Dtest=StartMainActivity -Ddropbox.folder=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity extends DropboxTestBase {

	@Test
	public void start() throws Exception {
		server.stop();
		server = new LocalDropboxServer(new File(System.getProperty("dropbox.folder", ".")), 0);
		server.start();
		System.setProperty("dropbox.server", "127.0.0.1:" + server.getPort());
		signIn();
		System.out.println("MainActivity shows " + ((TextView) activity.findViewById(R.id.bar_title)).getText() + ":");
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			FileDropBox file = (FileDropBox) list().getAdapter().getItem(i);
			System.out.println((file.isFolder() ? "  [folder] " : "  [audio]  ") + file.getmFilePath());
		}
	}
}
