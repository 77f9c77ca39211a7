/*
 * Holds one node of the cloud tree: its Dropbox file, its depth, its expanded and loading flags,
 * and a child list that starts empty and is cleared and refilled in place by the folder loader
 * after each listing.
 */
package com.gartevia.slidingtabs;

import com.gartevia.dropbox.FileDropBox;

import java.util.ArrayList;

public class TreeElement implements TreeElementInterface {

	private FileDropBox mFile;
	private int mLevel;
	private boolean isExpanded;
	private boolean isHasLoading;
	private ArrayList<TreeElementInterface> mChildList = new ArrayList<TreeElementInterface>();

	/**
	 * A child sits one level below its parent; an element without parent is at level 0.
	 */
	public TreeElement(TreeElementInterface parent, FileDropBox file) {
		mFile = file;
		// Example: a child of a level-0 root gets 1 and its own children get 2; the level is
		// copied once here and does not follow a later setLevel on the parent.
		mLevel = parent == null ? 0 : parent.getLevel() + 1;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		mLevel = level;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean expanded) {
		isExpanded = expanded;
	}

	public boolean isHasLoading() {
		return isHasLoading;
	}

	public void setHasLoading(boolean hasLoading) {
		isHasLoading = hasLoading;
	}

	public FileDropBox getFileDropBox() {
		return mFile;
	}

	public ArrayList<TreeElementInterface> getChildList() {
		return mChildList;
	}

	@Override
	public int compareTo(TreeElementInterface another) {
		return mFile.compareTo(another.getFileDropBox());
	}
}
