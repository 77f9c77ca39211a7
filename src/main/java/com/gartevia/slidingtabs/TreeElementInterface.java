package com.gartevia.slidingtabs;

import com.gartevia.dropbox.FileDropBox;

import java.util.ArrayList;

/**
 * A node of the cloud tree: a Dropbox file or folder, its depth in the shown list, and the children
 * loaded for it. Nodes sort as their files do: folders first, then by name.
 */
public interface TreeElementInterface extends Comparable<TreeElementInterface> {

	int getLevel();

	void setLevel(int level);

	boolean isExpanded();

	void setExpanded(boolean expanded);

	boolean isHasLoading();

	void setHasLoading(boolean hasLoading);

	FileDropBox getFileDropBox();

	ArrayList<TreeElementInterface> getChildList();
}
