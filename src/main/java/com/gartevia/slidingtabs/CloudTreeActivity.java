package com.gartevia.slidingtabs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.gartevia.dropbox.AppState;
import com.gartevia.dropbox.DataStore;

import toh.app.studio.mp3player.R;

/**
 * The cloud song picker: the Dropbox tree from the files DataStore holds. A picked file comes back
 * as the result's AudioCloudPath.
 */
public class CloudTreeActivity extends Activity {

	private TreeViewAdapter mAdapter;

	// Redraws the rows when a stream ends
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == AppState.getInstance().STATE_STREAM_FINISH) {
				mAdapter.onStreamFinish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_clound);
		DataStore data = DataStore.getInstance(this);
		mAdapter = new TreeViewAdapter(this, data.getRootTree().getChildList(), null, null);
		((ListView) findViewById(R.id.listview_clound)).setAdapter(mAdapter);
		data.setConnectingHandler(mHandler);
	}

	@Override
	protected void onDestroy() {
		DataStore.getInstance(this).removeConnectingHandler(mHandler);
		super.onDestroy();
	}
}
