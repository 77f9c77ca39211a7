/*
 * Models one remote Dropbox entry, either a folder or a file, together with the state of its local
 * copy, its playback and its place in the list. The constructor and updateFile copy remote
 * metadata. checkFileLocal maps the remote path under DataStore.MEDIA_PATH_APP and caches the
 * result in mLocalPath, giving null while isDownLoading is set. equals identifies entries by
 * remote path alone, and compareTo sorts folders before files and then by name.
 */
package com.gartevia.dropbox;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class FileDropBox implements Serializable, Comparable<FileDropBox> {
    private String mFileName;
    private String mFilePath;
    private String mParentFilePath;
    private String mLocalPath;
    private Uri mUri;
    private boolean isFolder;
    private boolean isPlaying;
    private boolean isNew;

    /**
     * Starts true, so a new entry counts as visible until something clears it.
     */
    private boolean isTreeViewVisible = true;

    private boolean isDownLoading;
    /**
     * Set from the constructor's pID; ListFiles passes DataStore's current display level here.
     */
    private int mFileID = 0;

    public FileDropBox(String pFileName, String pFilePath, String pParent, boolean pIsFolder, int pID) {
        this.mFileName = pFileName;
        this.mFilePath = pFilePath;
        this.mParentFilePath = pParent;
        this.isFolder = pIsFolder;
        this.mFileID = pID;
        // The entry starts marked new, and its local copy is resolved at once. isDownLoading is
        // still false at this point, so any existing file at the mapped path counts as local.
        this.isNew = true;
        this.checkFileLocal();
    }

    /**
     * Copies remote metadata from a freshly listed entry into this one and keeps the local state:
     * playing, downloading, local path and tree visibility. The stream Uri is replaced only when
     * the incoming one is non-null, so a failed media-link lookup does not erase an earlier link.
     */
    public void updateFile(FileDropBox file) {
        this.mFileName = file.mFileName;
        this.mFilePath = file.mFilePath;
        this.mParentFilePath = file.mParentFilePath;
        this.isFolder = file.isFolder;
        this.mFileID = file.mFileID;
        if (file.mUri != null) {
            this.mUri = file.mUri;
        }
        this.isNew = true;
    }

    /**
     * The local copy is looked up by remote path, so same-named files in different folders map to
     * different local files. The result is null while a download is in progress, even if a
     * partial file exists. The result is also cached in mLocalPath.
     */
    public String checkFileLocal() {
        String localPath = FileDropBox.convertFilePathDropToLocal(this.mFilePath);
        File checkLocalFile = new File(localPath);
        if (checkLocalFile.exists() && !this.isDownLoading) {
            this.mLocalPath = localPath;
        } else {
            this.mLocalPath = null;
        }

        return this.mLocalPath;
    }

    public static String convertFilePathDropToLocal(String path) {
        // For example, "/Music/song.mp3" becomes MEDIA_PATH_APP + "/Music/song.mp3".
        return new File(DataStore.MEDIA_PATH_APP, path).getPath();
    }

    public String getmFileName() {
        return this.mFileName;
    }

    public void setmFileName(String pName) {
        this.mFileName = pName;
    }

    public String getmFilePath() {
        return this.mFilePath;
    }

    public void setmFilePath(String pPath) {
        this.mFilePath = pPath;
    }

    public boolean isFolder() {
        return this.isFolder;
    }

    public void setFolder(boolean pIsFolder) {
        this.isFolder = pIsFolder;
    }

    public int getmFileID() {
        return mFileID;
    }

    public void setmFileID(int pFileID) {
        this.mFileID = pFileID;
    }

    public String getmParentFilePath() {
        return this.mParentFilePath;
    }

    public void setmParentFilePath(String pPath) {
        this.mParentFilePath = pPath;
    }

    public String getLocalPath() {
        return this.mLocalPath;
    }

    public void setLocalPath(String pPath) {
        this.mLocalPath = pPath;
    }

    public boolean isDownLoading() {
        return this.isDownLoading;
    }

    public void setDownLoading(boolean isLoading) {
        this.isDownLoading = isLoading;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isTreeViewVisible() {
        return isTreeViewVisible;
    }

    public void setTreeViewVisible(boolean isVisible) {
        isTreeViewVisible = isVisible;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the remote path only, so entries with different names or flags but the same
        // path are equal; the adapter relies on this to tell whether the recorded playing file is
        // the clicked one.
        FileDropBox f = (FileDropBox) o;
        if (f != null) {
            return mFilePath.equals(f.getmFilePath());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int compareTo(FileDropBox another) {
        // Folders sort before files. Within the same kind, names compare with String.compareTo,
        // which is case-sensitive, so for example "B" sorts before "a".
        if (isFolder && !another.isFolder) {
            return -1;
        } else if (!isFolder && another.isFolder) {
            return 1;
        }
        return this.mFileName.compareTo(another.getmFileName());
    }
}
