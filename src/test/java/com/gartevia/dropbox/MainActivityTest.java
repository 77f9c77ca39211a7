package com.gartevia.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import toh.app.studio.mp3player.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DropboxTestBase {

	@Test
	public void signInShowsTheLoggedInPanelAndStoresTheToken() {
		// Uses start rather than signIn, so the screen can be checked before the pause and resume
		// that bring it back from sign-in.
		controller = start(MainActivity.class, null);
		activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());

		// Back from the sign-in that onResume started
		controller.pause().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_success_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.login_layout).getVisibility());
		// The test only checks that something is stored under this key in "dropbox_prefs"; it does
		// not check the value.
		assertNotNull(activity.getSharedPreferences("dropbox_prefs", 0).getString("YOUR_DROPBOX_APP_KEY", null));
	}

	@Test
	public void aSavedTokenShowsTheFoldersWithoutSigningInAgain() {
		// commit writes both entries at once, before the activity starts and reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("dropbox_prefs", 0).edit()
				.putString("YOUR_DROPBOX_APP_KEY", "key").putString("YOUR_DROPBOX_APP_SECRET", "secret").commit();
		controller = start(MainActivity.class, null);
		activity = controller.get();
		// There is no pause and resume here: the saved key and secret alone are enough to reach
		// the logged-in panel.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_success_layout).getVisibility());
		waitForListing();
		// readme.txt is on the server but is left out because it is not audio; the folders come
		// before the song.
		assertEquals(Arrays.asList("Docs", "Music", "z.mp3"), rowNames());
	}

	@Test
	public void signInFromAnotherScreenReturnsOk() {
		// With the LOGIN extra, the activity serves as a sign-in step for another screen: once
		// sign-in returns, it finishes with RESULT_OK.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("LOGIN", true);
		controller = start(MainActivity.class, intent);
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
	}

	@Test
	public void browseListsFoldersThenAudioFiles() {
		signIn();
		assertEquals("Dropbox", title());
		assertEquals(Arrays.asList("Docs", "Music", "z.mp3"), rowNames());
	}

	@Test
	public void openAFolderAndGoBackUp() {
		signIn();
		// A folder click starts a background listing, so the rows are read only after
		// waitForListing.
		row("Music").performClick();
		waitForListing();
		assertEquals("Music", title());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_bar_back).getVisibility());
		// The empty Sub folder is still listed, and it comes before the folder's songs.
		assertEquals(Arrays.asList("Sub", "a.mp3", "b.mp3"), rowNames());

		// The root rows are checked with no wait after going back, so they are shown without a new
		// listing having to finish.
		activity.findViewById(R.id.btn_bar_back).performClick();
		assertEquals("Dropbox", title());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_bar_back).getVisibility());
		assertEquals(Arrays.asList("Docs", "Music", "z.mp3"), rowNames());

		row("Music").performClick();
		waitForListing();
		// Inside a folder, the system back key does the same as the bar's back button.
		activity.onBackPressed();
		assertEquals("Dropbox", title());
		assertEquals(Arrays.asList("Docs", "Music", "z.mp3"), rowNames());
	}

	@Test
	public void refreshListsAgainOnlineAndWarnsOffline() throws Exception {
		signIn();
		// The file is written to the server's disk after the first listing, so it can only show up
		// through the refresh.
		write("new.mp3", "new song");
		activity.findViewById(R.id.btn_bar_refresh).performClick();
		waitFor(() -> rowNames().contains("new.mp3"));
		assertEquals(Arrays.asList("Docs", "Music", "new.mp3", "z.mp3"), rowNames());

		// Once the network is gone, the refresh shows err_network straight away, with no listing
		// to wait for.
		goOffline();
		activity.findViewById(R.id.btn_bar_refresh).performClick();
		assertEquals(activity.getString(R.string.err_network), dialogMessage());
	}

	@Test
	public void listingErrorShowsTheListError() {
		signIn();
		// The file is deleted before its folder because File.delete fails on a folder that is not
		// empty. The Docs row survives from the earlier listing, so clicking it asks the server
		// for a folder that no longer exists.
		new File(dropbox, "Docs/x.txt").delete();
		new File(dropbox, "Docs").delete();
		row("Docs").performClick();
		waitForListing();
		assertEquals(activity.getString(R.string.list_file_error), dialogMessage());
	}

	@Test
	public void downloadWritesTheFileAndTheRowTurnsLocal() throws Exception {
		signIn();
		// Deleting any old local copy first makes sure the download in this test is what creates
		// the file.
		File local = new File(DataStore.MEDIA_PATH_APP, "z.mp3");
		local.delete();
		row("z.mp3").findViewById(R.id.btn_download).performClick();
		// getInstance(null) returns the shared store the activity already filled; files are looked
		// up by their Dropbox path, which starts with "/".
		FileDropBox file = DataStore.getInstance(null).getFileFromPath("/z.mp3");
		// Both checks are needed: the download has ended, and checkFileLocal now finds the copy on
		// disk.
		waitFor(() -> !file.isDownLoading() && file.checkFileLocal() != null);
		assertEquals("song z", new String(Files.readAllBytes(local.toPath())));
		ImageButton button = (ImageButton) row("z.mp3").findViewById(R.id.btn_download);
		// row binds a new view, so the button's icon reflects the file's state after the download.
		assertEquals(R.drawable.cloud, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sameNamedFilesInTwoFoldersKeepTheirOwnCopies() throws Exception {
		// Written before signIn, so the root listing has an a.mp3 with the same name as
		// Music/a.mp3.
		write("a.mp3", "root a");
		new File(DataStore.MEDIA_PATH_APP, "a.mp3").delete();
		new File(DataStore.MEDIA_PATH_APP, "Music/a.mp3").delete();
		signIn();
		row("a.mp3").findViewById(R.id.btn_download).performClick();
		FileDropBox root = DataStore.getInstance(null).getFileFromPath("/a.mp3");
		waitFor(() -> !root.isDownLoading() && root.checkFileLocal() != null);

		row("Music").performClick();
		waitForListing();
		FileDropBox music = DataStore.getInstance(null).getFileFromPath("/Music/a.mp3");
		// Downloading the root copy must not make the copy in Music count as local.
		assertNull(music.checkFileLocal());
		row("a.mp3").findViewById(R.id.btn_download).performClick();
		waitFor(() -> !music.isDownLoading() && music.checkFileLocal() != null);
		// The paths come from getLocalPath, and each holds its own server content: "root a" for
		// the root copy and "song a" for the copy in Music.
		assertEquals("root a", new String(Files.readAllBytes(new File(root.getLocalPath()).toPath())));
		assertEquals("song a", new String(Files.readAllBytes(new File(music.getLocalPath()).toPath())));
		// These copies are removed so that later tests do not find them on disk.
		new File(root.getLocalPath()).delete();
		new File(music.getLocalPath()).delete();
	}

	@Test
	public void refusedDownloadShowsTheDownloadError() {
		signIn();
		new File(DataStore.MEDIA_PATH_APP, "z.mp3").delete();
		// The file is removed only from the server: its row stays in the list, but the download
		// request fails.
		new File(dropbox, "z.mp3").delete();
		row("z.mp3").findViewById(R.id.btn_download).performClick();
		// The download runs in the background, so the test waits until the error dialog exists
		// before reading it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(activity.getString(R.string.download_file_error), dialogMessage());
		// A failed download leaves no file behind under MEDIA_PATH_APP.
		assertFalse(new File(DataStore.MEDIA_PATH_APP, "z.mp3").exists());
	}

	@Test
	public void signOutShowsTheLogoutPanelAndLogoutUnlinks() {
		signIn();
		// Sign-out first opens a confirmation panel; back closes only the panel and does not
		// finish the activity.
		activity.findViewById(R.id.btn_bar_signout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.logout_layout).getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.logout_layout).getVisibility());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.btn_bar_signout).performClick();
		activity.findViewById(R.id.logoutBtn).performClick();
		// logoutBtn unlinks the session held in DataStore and then finishes the activity.
		assertFalse(DataStore.getInstance(null).getDropboxApi().getSession().isLinked());
		assertTrue(activity.isFinishing());
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.bar_title)).getText().toString();
	}

	/**
	 * getLatestDialog returns the last dialog shown, and its layout holds the message in
	 * tv_message.
	 */
	private String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
	}

	private void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting the active network info to null makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
