package toh.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartevia.dropbox.DataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import toh.app.studio.mp3player.R;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

	private Activity activity;

	@Before
	public void setUp() {
		DataStore.updateInstance(null);
		new File(DataStore.MEDIA_PATH_APP).mkdirs();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String text(CustomDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void warningShowsTitleAndMessageAndOkDismisses() {
		CustomDialog d = new CustomDialog(activity, null);
		d.setTitle("Oops");
		d.setMessage("No connection");
		d.show();
		assertEquals(View.VISIBLE, d.findViewById(R.id.laylout_dialog_message).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.btn_no_message).getVisibility());
		assertEquals("Oops", text(d, R.id.tv_title_message));
		assertEquals("No connection", text(d, R.id.tv_message));
		d.findViewById(R.id.btn_ok_message).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void deleteConfirmationShowsBothButtonsAndRunsTheirListeners() {
		final List<String> clicks = new ArrayList<String>();
		CustomDialog d = new CustomDialog(activity, CustomDialog.SHOW_DIALOG_DELETING);
		d.setPositiveButton("Delete", true, v -> clicks.add("yes"));
		d.setNegativeButton("Keep", true, v -> clicks.add("no"));
		d.show();
		Button no = (Button) d.findViewById(R.id.btn_no_message);
		assertEquals(View.VISIBLE, no.getVisibility());
		assertEquals("Delete", text(d, R.id.btn_ok_message));
		assertEquals("Keep", no.getText().toString());
		d.findViewById(R.id.btn_ok_message).performClick();
		no.performClick();
		assertEquals(List.of("yes", "no"), clicks);
	}

	@Test
	public void createPlaylistHintsTheFirstFreeNameIgnoringCase() {
		assertEquals("New playlist 1", hint());
		// Sorted, "New playlist 2" comes before "new PLAYLIST 1", so taking 1 needs a second pass for 2.
		DataStore.getInstance(activity).getDataBase().addPlayListSong("new PLAYLIST 1", "/a.mp3", "1");
		DataStore.getInstance(activity).getDataBase().addPlayListSong("New playlist 2", "/a.mp3", "1");
		assertEquals("New playlist 3", hint());
	}

	private String hint() {
		CustomDialog d = new CustomDialog(activity, CustomDialog.SHOW_DIALOG_CREATE_PLAYLIST);
		d.show();
		EditText edit = (EditText) d.findViewById(R.id.edit_create_playlist);
		assertTrue(d.findViewById(R.id.laylout_dialog_create).isShown());
		assertEquals("", edit.getText().toString());
		String hint = edit.getHint().toString();
		d.dismiss();
		return hint;
	}
}
