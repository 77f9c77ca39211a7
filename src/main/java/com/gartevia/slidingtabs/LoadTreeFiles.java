package com.gartevia.slidingtabs;

import android.app.Activity;

import com.gartevia.dropbox.DataStore;
import com.gartevia.dropbox.FileDropBox;
import com.gartevia.dropbox.ListFiles;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists an expanded folder of the tree through Dropbox, as ListFiles does, makes its cloud files
 * and subfolders the element's children and hands the element back to the adapter.
 */
public class LoadTreeFiles extends ListFiles {

	private TreeElementInterface mElement;
	private TreeViewAdapter mAdapter;
	private DataStore mData;

	public LoadTreeFiles(TreeElementInterface element, TreeViewAdapter adapter, Activity activity) {
		super(DataStore.getInstance(activity).getDropboxApi(), element.getFileDropBox().getmFilePath(), activity);
		mElement = element;
		mAdapter = adapter;
		mData = DataStore.getInstance(activity);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			// Refresh mode keeps only the entries of this listing in DataStore.
			ArrayList<TreeElementInterface> children = new ArrayList<TreeElementInterface>();
			for (FileDropBox file : mData.getListFileFromParentPath(true, mElement.getFileDropBox().getmFilePath())) {
				if (file.checkFileLocal() == null) {
					children.add(new TreeElement(mElement, file));
				}
			}
			Collections.sort(children);
			mElement.getChildList().clear();
			mElement.getChildList().addAll(children);
			mElement.setHasLoading(false);
			mAdapter.updateLoadData(mElement);
		} else {
			mElement.setHasLoading(false);
			mAdapter.notifyDataSetChanged();
		}
	}
}
