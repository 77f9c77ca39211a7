/*
 * Downloads one Dropbox file to local storage on a background thread and reports the outcome on
 * the UI thread. doInBackground builds the local path from the Dropbox path and creates the parent
 * folders and the file. It registers the path with DataStore as downloading and streams the
 * content through the Dropbox API, getting progress every 500 ms. It then sends a media-scanner
 * broadcast, records the local path on the file and unregisters the path. Any failure deletes the
 * local file and keeps the exception text. onPostExecute clears the file's downloading flag and
 * reports success with the parent path, or the error message, through DropboxEventHandler.
 */
package com.gartevia.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DownloadFile extends AsyncTask<Void, Long, Boolean> {
	/**
	 * Debug
	 */
	private static Logger mLog = Logger.getLogger(DownloadFile.class);
	/**
	 * Processing dialog
	 */
	private final ProgressDialog mDialog;
	
	/**
	 * Dropbox API
	 */
	private DropboxAPI<?> mDropboxApi;
	
	/**
	 * Display downloading
	 */
	private long mBytess, mTotalsizeOfFile, mFileLen;

	private String mMessage;

	private Context mContext;
	private FileDropBox mFile;
	private DropboxEventHandler mHandler;
	/**
	 * The API and handler are read from DataStore once, here, so a later setDropboxApi does not
	 * change this task.
	 */
	public DownloadFile(Context activity, FileDropBox file) {
		mDropboxApi = DataStore.getInstance(activity).getDropboxApi();
		mContext = activity;
		mFile = file;
		mHandler = DataStore.getInstance(mContext).getHandler();
		mDialog = new ProgressDialog(activity);
	}
	@Override
	protected Boolean doInBackground(Void... params) {

		// Without an API the task returns false with no message, so the error is reported with a
		// null message.
		if (mDropboxApi == null) {
			return false;
		}

		// The local path follows the file's Dropbox path, so same-named files in other folders
		// keep their own copies.
		String localPath = FileDropBox.convertFilePathDropToLocal(mFile.getmFilePath());
		File file = new File(localPath);

		BufferedOutputStream outputStream = null;
		try {
			file.getParentFile().mkdirs();
			if (!file.exists()) {
				file.createNewFile();
			}
			
			// Registered before the stream opens, so onDeleteAllFileDownloading can also remove a
			// file that is only partly written.
			DataStore.getInstance(mContext).setFilePathDownloading(localPath);
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			
			mDropboxApi.getFile(mFile.getmFilePath(), null, outputStream, new ProgressListener() {
				
				@Override
				public void onProgress(long bytes, long size) {
					mBytess = bytes;
					mTotalsizeOfFile = size;
					publishProgress(bytes);
				}
				
				@Override
				public long progressInterval() {
					return 500L;
				}
			});
			
			// The media-scanner broadcast and the short sleep that follows both run before success
			// is returned.
			Uri uri = Uri.fromFile(file);
			Intent scanFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
			mContext.sendBroadcast(scanFileIntent);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (DropboxException e) {
			Log.e("DbExampleLog", "Something went wrong while downloading.");
			mMessage = e.toString();
			file.delete();
			return false;
		} catch (FileNotFoundException e) {
			Log.e("DbExampleLog", "File not found.");
			mMessage = e.toString();
			file.delete();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			mMessage = e.toString();
			file.delete();
			return false;
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				mMessage = e.toString();
				file.delete();
				// A return in finally replaces the try's outcome, so a failure to close gives
				// false even after a completed transfer.
				return false;
			}
		}

		mFile.setLocalPath(localPath);
		/**
		 * Remove from download list
		 */
		DataStore.getInstance(mContext).onDeleteFileDownloading(localPath);
		
		return true;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		super.onProgressUpdate(progress);
	}
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		try {
			mFile.setDownLoading(false);
			if (result) {
				mHandler.onDownloadSuccess(mFile.getmParentFilePath());
			} else {
				mLog.info(mMessage);
				mHandler.onDownloadError(mMessage);
			}
		} catch (Exception e) {
			
		}
	}
}
