package com.gartevia.slidingtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.gartevia.dropbox.DataStore;
import com.gartevia.dropbox.DropboxTestBase;
import com.gartevia.dropbox.FileDropBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import toh.app.studio.mp3player.AudioStreamPreview;
import toh.app.studio.mp3player.R;

@RunWith(RobolectricTestRunner.class)
public class CloudTreeActivityTest extends DropboxTestBase {

	private CloudTreeActivity picker;
	private ListView listView;

	@Before
	public void openPicker() {
		// The first test reads the root items with no wait, so the picker takes them from the
		// listing that signIn already finished.
		signIn();
		picker = start(CloudTreeActivity.class, null).get();
		listView = (ListView) picker.findViewById(R.id.listview_clound);
	}

	private TreeElementInterface elem(String name) {
		return (TreeElementInterface) listView.getAdapter().getItem(names().indexOf(name));
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			names.add(((TreeElementInterface) listView.getAdapter().getItem(i)).getFileDropBox().getmFileName());
		}
		return names;
	}

	private View pickerRow(String name) {
		return listView.getAdapter().getView(names().indexOf(name), null, listView);
	}

	private void tap(String name) {
		// The click goes to the ln_row layout inside the row view, not to the row view itself.
		pickerRow(name).findViewById(R.id.ln_row).performClick();
	}

	@Test
	public void folderTapLoadsItsCloudFilesOneLevelDeeperAndSecondTapCollapses() {
		assertEquals(Arrays.asList("Docs", "Music", "z.mp3"), names());
		TreeElementInterface music = elem("Music");
		tap("Music");
		// isHasLoading turns false once the folder's background listing ends, whether it worked or
		// not.
		waitFor(() -> !music.isHasLoading());
		assertEquals(Arrays.asList("Docs", "Music", "Sub", "a.mp3", "b.mp3", "z.mp3"), names());
		// Children of a root folder are at level 1, and their row is indented by a left padding of
		// 100.
		assertEquals(1, elem("a.mp3").getLevel());
		assertEquals(100, pickerRow("a.mp3").findViewById(R.id.ln_row).getPaddingLeft());
		// Collapsing needs no wait: the children leave the list as soon as the tap returns.
		tap("Music");
		assertEquals(Arrays.asList("Docs", "Music", "z.mp3"), names());
	}

	@Test
	public void fileTapReturnsItsPath() {
		tap("z.mp3");
		// The picked file goes back as RESULT_OK, with its Dropbox path in the "AudioCloudPath"
		// extra.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("/z.mp3", shadowOf(picker).getResultIntent().getStringExtra("AudioCloudPath"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void playButtonStreamsTheFileAndSecondTapStops() {
		FileDropBox z = elem("z.mp3").getFileDropBox();
		// ShadowMediaPlayer can only prepare a data source it has info for; here it is 60000 ms
		// long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(z.getUri().toString()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		pickerRow("z.mp3").findViewById(R.id.btn_play).performClick();
		// DataStore keeps the very FileDropBox object that is playing, so the test checks
		// identity, not just equality.
		assertSame(z, DataStore.getInstance(picker).getmFileIsPlaying());
		assertFalse(AudioStreamPreview.isPause);
		assertEquals(R.drawable.pause, playIcon("z.mp3"));

		pickerRow("z.mp3").findViewById(R.id.btn_play).performClick();
		assertTrue(AudioStreamPreview.isPause);
		assertEquals(R.drawable.play, playIcon("z.mp3"));
	}

	@Test
	public void songRowShowsItsNameBesideThePlayButtonAtTheRowsEnd() {
		View row = pickerRow("z.mp3");
		// The row is laid out at an exact width of 480 with free height, so the real positions of
		// its views can be compared.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 480, row.getMeasuredHeight());
		View play = row.findViewById(R.id.btn_play);
		View name = row.findViewById(R.id.tv_file_name);
		// The play button's right edge equals its parent's width, so the button sits at the end of
		// the row.
		assertEquals(((View) play.getParent()).getWidth(), play.getRight());
		assertTrue(name.getWidth() > 0);
		assertTrue(name.getRight() <= play.getLeft());
	}

	private int playIcon(String name) {
		ImageButton b = (ImageButton) pickerRow(name).findViewById(R.id.btn_play);
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void failedFolderListingEndsLoadingWithNoChildren() throws Exception {
		// The children are deleted before the folder because a folder with contents cannot be
		// deleted; assertTrue confirms the folder is gone.
		new File(dropbox, "Music/Sub").delete();
		new File(dropbox, "Music/a.mp3").delete();
		new File(dropbox, "Music/b.mp3").delete();
		assertTrue(new File(dropbox, "Music").delete());
		TreeElementInterface music = elem("Music");
		tap("Music");
		waitFor(() -> !music.isHasLoading());
		// A failed listing still ends loading, adds no children and leaves the visible list as it
		// was.
		assertTrue(music.getChildList().isEmpty());
		assertEquals(Arrays.asList("Docs", "Music", "z.mp3"), names());
	}
}
