/*
 * Keeps one process-wide model of the Dropbox listing and routes events through it. Every
 * FileDropBox sits in one flat copy-on-write list, and folder views, the root tree and path
 * lookups are derived from it by matching each file's parent path. Paths of files being downloaded
 * are kept in a second list under mLock, so partial files can be removed later. The one
 * DropboxEventHandler built here is handed to download tasks and has UI handlers added and removed
 * through this class. getInstance must first be called with a non-null Context, and
 * destroyInstance releases the database and clears the singleton so the next getInstance builds a
 * fresh one.
 */
package com.gartevia.dropbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.dropbox.client2.DropboxAPI;
import com.gartevia.database.DatabaseHandler;
import com.gartevia.slidingtabs.TreeElement;
import com.gartevia.slidingtabs.TreeElementInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Flow: to give global public access to singleton data model 
 *
 */
public class DataStore {

	/**
	 * Debug
	 */
	private static Logger mLog = Logger.getLogger(DataStore.class);
	
	/**
	 * Computed once, when the class loads, from the external storage root; the log folder sits
	 * inside it.
	 */
	public static final String MEDIA_PATH_APP = Environment.getExternalStorageDirectory() + "/DropBoxMedia";
	public static final String LOG_LOCATION = MEDIA_PATH_APP + "/logs/";
	public static final String DROPBOX_MAIN_FILE_DIR = "/";
	/**
	 * Application singleton
	 */
	private static DataStore mInstance = null;

	/**
	 * DropboxApi set
	 */
	private DropboxAPI<?> mDropboxApi;
	
	
	/**
	 * Song is playing
	 */
	private FileDropBox mFileIsPlaying;

	/**
	 * Display all file/folder
	 */
	public final int DISPLAY_MAIN_LEVEL = 0;

	/**
	 * Current folder display
	 */
	public final int DISPLAY_LOCAL_LEVEL = -2;
	
	/**
	 * Current folder at code level
	 */
	private String mCurrentFolderPath = "/";
	/**
	 * Current level
	 */
	private int mDisplayLevel = 0;
	/**
	 * Root element
	 */
	private TreeElement mRootTree;
	
	/*** Object list file ***/
	private CopyOnWriteArrayList<FileDropBox> mlstFile;
	/**
	 * Created and opened in the constructor, then closed and cleared by destroyInstance.
	 */
	private DatabaseHandler mDataBase;
	private ListFiles mCurrentListFiles;
	
	
	/**
	 * Guarded by mLock. A path is added when a download starts and removed once it succeeds.
	 */
	private List<String> mlstFilePathDownloading;
	
	/**
	 * A lock separate from this object's monitor, so downloading-path updates never wait on the
	 * synchronized getListFileFromParentPath.
	 */
	private Object mLock = new Object();

	/**
	 * Work for multiple threads view
	 */
	private DropboxEventHandler mHandler;
	/**
	 * Creates the empty root tree, both lists, the database, the event handler and the app media
	 * folder. mkdir creates only the last folder level, so its parent directory must already
	 * exist.
	 */
	public DataStore(Context context){
		super();
		mLog.info("DataStore new instanse ");
		/**
		 * For treeview display
		 */
		mRootTree = new TreeElement(null, null);
		/**
		 * List file datastore
		 */
		mlstFile = new CopyOnWriteArrayList<FileDropBox>();
		mlstFilePathDownloading = new ArrayList<String>();
		mDataBase = new DatabaseHandler(context);
		// The writable database is opened here, at construction, rather than on first use.
		mDataBase.getWritableDatabase();
		
		mHandler = new DropboxEventHandler(context);
		
		/*** Create folder APP ****/
		File rootDir = new File(MEDIA_PATH_APP);
		if(!rootDir.exists()){
			rootDir.mkdir();
		}
	}
	
	public synchronized static DataStore getInstance(Context context){
		
		// With a null context and no instance yet, nothing is created and null is returned.
		if(mInstance == null && context != null){
			mInstance = new DataStore(context);
		}
		
		return mInstance;
	}
	
	public synchronized static void updateInstance(DataStore instance){
		mInstance = instance;
	}
	
	/**
	 * Once the list is null, any method that reads mlstFile without a null check throws until a
	 * new instance replaces this one.
	 */
	public void destroyInstance(){
		mLog.info("DataStore destroyInstance");
		mlstFile = null;
		if (mDataBase != null) {
			mDataBase.close();
		}
		mDataBase = null;
		mDropboxApi = null;
		mHandler = null;
		mInstance = null;
	}
	
	public void setConnectingHandler(Handler handler){
		if(mHandler != null){
			mHandler.addUiHandler(handler);
		}
	}
	
	public void removeConnectingHandler(Handler handler){
		if(mHandler != null){
			mHandler.removeHandler(handler);
		}
	}
	
	public DropboxEventHandler getHandler(){
		return this.mHandler;
	}
	
	/**
	 * indexOf keeps each path at most once, so starting the same download twice still leaves a
	 * single entry.
	 */
	public void setFilePathDownloading(String path){
		synchronized (mLock) {
			if(path != null){
				int count = mlstFilePathDownloading.indexOf(path);
				if(count < 0){
					mlstFilePathDownloading.add(path);
				}
			}
		}
	}
	
	public boolean onDeleteFileDownloading(String path){
		synchronized (mLock) {
			boolean result = false;
			if(path != null && mlstFilePathDownloading != null){
				result = mlstFilePathDownloading.remove(path);
			}
			return result;
		}
	}
	
	/**
	 * For each registered path that still exists on disk, deletes the file and broadcasts a
	 * media-scanner request for its Uri, so the media index is told about the change. Then the
	 * list is emptied.
	 */
	public void onDeleteAllFileDownloading(Context context){
		synchronized (mLock) {
			if(mlstFilePathDownloading != null){
				for (String path : mlstFilePathDownloading) {
					File file = new File(path);
					if(file.exists()){
						file.delete();
						Uri uri = Uri.fromFile(file);
						Intent scanFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
						context.sendBroadcast(scanFileIntent);
					}
				}
				mlstFilePathDownloading.clear();
			}
		}
	}
	
	/**
	 * Get list file from a parent path
	 * @param isRefresh
	 * @param mPathExposedParent
	 * @return
	 */
	public synchronized List<FileDropBox> getListFileFromParentPath(Boolean isRefresh, String mPathExposedParent){
		mLog.info("getListFileFromParentPath");
		
		// Adds a trailing slash so the path matches stored parent paths, e.g. "/Music" becomes
		// "/Music/" while "/" stays as it is. An empty string throws
		// StringIndexOutOfBoundsException from charAt.
		char lastChar = mPathExposedParent.charAt(mPathExposedParent.length() - 1);
		if(!mPathExposedParent.equals("/") && lastChar != '/'){
			mPathExposedParent += "/";
		}
		List<FileDropBox> mResult = new ArrayList<FileDropBox>();
		if(mlstFile != null && mlstFile.size() > 0){
			// In refresh mode the folder is reconciled. Files still flagged new are returned with
			// the flag cleared, and the rest under that parent are removed from the list. The
			// iterator works on a snapshot of the copy-on-write list, so removing during the loop
			// is allowed.
			if(isRefresh){
				for (Iterator<FileDropBox> iterator = mlstFile.iterator(); iterator.hasNext();) {
					FileDropBox mFileSearch = iterator.next();
					if(mFileSearch != null){
						String mPathParent = mFileSearch.getmParentFilePath();
						if(mPathParent != null && mPathParent.equalsIgnoreCase(mPathExposedParent)){
							if(mFileSearch.isNew()){/** Add **/
								mFileSearch.setNew(false);
								mResult.add(mFileSearch);
							} else {/** Remove **/
								mlstFile.remove(mFileSearch);
							}
						}
					}
				}
			} else {
				for (FileDropBox mFileSearch : mlstFile) {
					if(mFileSearch != null){
						String mPathParent = mFileSearch.getmParentFilePath();
						if(mPathParent != null && mPathParent.equalsIgnoreCase(mPathExposedParent)){
							mResult.add(mFileSearch);
						}
					}
					
				}
			}
			// The sort relies on the natural ordering of FileDropBox.
			Collections.sort(mResult);
		} else{
			mLog.info("getListFileFromParentPath mlstFile: " + mlstFile);
		}
		
		
		return mResult;
	}
	
	/**
	 * Returns only non-folder files in the current folder whose checkFileLocal returns null.
	 * Parent paths are compared without regard to case, and the result is sorted.
	 */
	public List<FileDropBox> getListFileStreamCurrentFolder(){
		String mCurrentFolder = mCurrentFolderPath;
		char lastChar = mCurrentFolder.charAt(mCurrentFolder.length() - 1);
		if(!mCurrentFolder.equals("/") && lastChar != '/'){
			mCurrentFolder += "/";
		}
		List<FileDropBox> mResult = new ArrayList<FileDropBox>();
		if(mlstFile != null && mlstFile.size() > 0){
			for (FileDropBox mFileSearch : mlstFile) {
				if(mFileSearch != null){
					if(!mFileSearch.isFolder()){
						String mPathParent = mFileSearch.getmParentFilePath();
						if(mPathParent != null && mPathParent.equalsIgnoreCase(mCurrentFolder)){
							if(mFileSearch.checkFileLocal() == null){
								mResult.add(mFileSearch);
							}
						}
					}
				}
				
			}
			Collections.sort(mResult);
		} else{
			mLog.info("getListFileStreamCurrentFolder mlstFile: " + mlstFile);
		}
		
		
		return mResult;
	}
	
	/**
	 * Remove list file in parent path
	 * @param mPathExposedParent
	 */
	public void removeListFileFromParentPath(String mPathExposedParent){
		mLog.info("removeListFileFromParentPath: parentPath" + mPathExposedParent);
		
		char lastChar = mPathExposedParent.charAt(mPathExposedParent.length() - 1);
		if(!mPathExposedParent.equals("/") && lastChar != '/'){
			mPathExposedParent += "/";
		}
		List<FileDropBox> mResult = new ArrayList<FileDropBox>();
		for (FileDropBox file : mlstFile) {
			// A stored file with a null parent path makes this throw a NullPointerException.
			if(file.getmParentFilePath().equalsIgnoreCase(mPathExposedParent)){
				mResult.add(file);
			}
		}
		// The matches are collected first and then removed in one call.
		mlstFile.removeAll(mResult);
	}
	
	public FileDropBox getFileFromPath(String mPathExposedFull){
		if(mlstFile != null && mlstFile.size() > 0){
			for (FileDropBox mFileSearch : mlstFile) {
				// Compares full paths without regard to case and returns the first match.
				if(mFileSearch.getmFilePath().equalsIgnoreCase(mPathExposedFull)){
					return mFileSearch;
				}
			}
		} else{
			mLog.info("getFileFromPath mlstFile: " + mlstFile + ", size: " + (mlstFile != null ? mlstFile.size() : 0));
		}
		
		return null;
	}
	
	/**
	 * Get parent path from child path
	 * @param mPathExposedFull: child path
	 * @return
	 */
	public String getParentPathFromChildPath(String mPathExposedFull){
		if(mlstFile != null && mlstFile.size() > 0){
			for (FileDropBox mFileSearch : mlstFile) {
				if(mFileSearch.getmFilePath().equalsIgnoreCase(mPathExposedFull)){
					return mFileSearch.getmParentFilePath();
				}
			}
		} else{
			mLog.info("getParentPathFromChildPath mlstFile: " + mlstFile);
		}
		
		// When no file matches, or the list is empty, the root "/" is returned.
		return "/";
	}
	
	public void setTreeVisibleAll(boolean isVisible){
		if(mlstFile != null && mlstFile.size() > 0){
			for (FileDropBox fileDropBox : mlstFile) {
				fileDropBox.setTreeViewVisible(isVisible);
			}
		} else{
			mLog.info("setTreeVisibleAll mlstFile: " + mlstFile);
		}
		
	}
	/**
	 * Put new file to global value or edit new value
	 * @param file
	 * @return
	 */
	public FileDropBox putOrEditNewFile(FileDropBox file){
		// A null argument is returned unchanged and nothing is stored.
		FileDropBox fileNew = file;
		if(file == null){
			fileNew = file;
		} else {
			// Whether a file is already present depends on FileDropBox.equals, through indexOf.
			FileDropBox fileExits = isExistFile(file);
			if(fileExits == null){
				mlstFile.add(file);
				
				/*Add to tree view if file is DROP_ROOT*/
				String parentPath = file.getmParentFilePath();
				// Only top-level files whose checkFileLocal returns null also get a node in the
				// root tree.
				if(parentPath != null && parentPath.equals("/")){
					if(file.checkFileLocal() == null){
						TreeElement itemTreeFile = new TreeElement(null, file);
						mRootTree.getChildList().add(itemTreeFile);
					}
				}
			} else {
				fileExits.updateFile(file);
				// Callers get back the instance held in the list, not their argument, so later
				// edits change the stored copy.
				fileNew = fileExits;
			}
		}
		
		return fileNew;
	}
	
	/**
	 * Get root tree
	 * @return
	 */
	public TreeElement getRootTree(){
		// Each call rebuilds the children of the same root object from the list. Clearing first
		// removes earlier nodes, including those added by putOrEditNewFile, so nothing is listed
		// twice. With an empty list, the root is returned with no children.
		String parentPath = "/";
		List<TreeElementInterface> items = mRootTree.getChildList();
		items.clear();
		if(mlstFile != null && mlstFile.size() > 0){
			for (FileDropBox mFileSearch : mlstFile) {
				if(mFileSearch != null){
					String mPathParent = mFileSearch.getmParentFilePath();
					if(mPathParent != null && mPathParent.equalsIgnoreCase(parentPath)){
						if(mFileSearch.checkFileLocal() == null){
							TreeElement itemTreeFile = new TreeElement(null, mFileSearch);
							items.add(itemTreeFile);
							
						}
					}
				}
			}
			Collections.sort(items);
			
			return mRootTree;
		} else{
			return mRootTree;
		}
		
	}
	
	/**
	 * Checking file is exist or no
	 * @param file
	 * @return
	 */
	public FileDropBox isExistFile(FileDropBox file){
		// Looks the file up with equals and returns the stored element, not the argument.
		int index = mlstFile.indexOf(file);
		if(index >= 0){
			return mlstFile.get(index);
		} else {
			return null;
		}
	}
	

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// GETTER-SETTER
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public DropboxAPI<?> getDropboxApi() {
		return mDropboxApi;
	}

	public void setDropboxApi(DropboxAPI<?> mDropboxApi) {
		this.mDropboxApi = mDropboxApi;
	}
	
	/**
	 * Replaces the contents but keeps the same list object, so holders of the reference see the
	 * new files.
	 */
	public void setListFile(List<FileDropBox> list) {
		this.mlstFile.clear();
		this.mlstFile.addAll(list);
	}

	public int getDisplayLevel() {
		return mDisplayLevel;
	}

	public String getCurrentFolderPath() {
		return mCurrentFolderPath;
	}
	/**
	 * The path set here is the folder used by getListFileStreamCurrentFolder.
	 */
	public void setDisplayLevelAndPath(int level, String folderPath){
		this.mDisplayLevel = level;
		this.mCurrentFolderPath = folderPath;
	}
	public DatabaseHandler getDataBase() {
		return mDataBase;
	}

	public ListFiles getmCurrentListFiles() {
		return mCurrentListFiles;
	}

	public void setmCurrentListFiles(ListFiles mCurrentListFiles) {
		this.mCurrentListFiles = mCurrentListFiles;
	}

	public FileDropBox getmFileIsPlaying() {
		return mFileIsPlaying;
	}

	public void setmFileIsPlaying(FileDropBox mFilePlaying) {
		this.mFileIsPlaying = mFilePlaying;
	}

}
