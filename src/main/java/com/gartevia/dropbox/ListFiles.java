/*
 * Loads one Dropbox folder's listing in the background and writes each audio file and subfolder
 * into DataStore, then reports success or failure to DataStore's handler from onPostExecute. Each
 * audio entry also gets a streaming Uri from a separate media-link call. A cancelled task skips
 * the report.
 */
package com.gartevia.dropbox;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import org.apache.log4j.Logger;

public class ListFiles extends AsyncTask<Void, Void, Boolean> {

    private static Logger mLog = Logger.getLogger(ListFiles.class);
    private DropboxAPI<?> mDropboxApi;
    private String mPath;
    private String mMessage;
    private DataStore mData;
    private Context mContext;
    private boolean isCancel;

    public ListFiles(DropboxAPI<?> dropboxApi, String path, Context pContext) {
        this.mDropboxApi = dropboxApi;
        this.mPath = path;
        this.mContext = pContext;
        this.mData = DataStore.getInstance(mContext);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Requests at most 1000 entries with their children listed. Entries that are neither
            // audio nor folders are not stored.
            DropboxAPI.Entry directory = mDropboxApi.metadata(mPath, 1000, null, true, null);
            for (DropboxAPI.Entry entry : directory.contents) {

                FileDropBox file = null;
                String mimeType = entry.mimeType;
                // DataStore's current display level is stored as each entry's ID.
                int id = mData.getDisplayLevel();

                String parentPath = entry.parentPath();
                if (mimeType != null && mimeType.contains("audio")) {
                    file = new FileDropBox(entry.fileName(), entry.path, parentPath, false, id);
                    try {
                        // A failed media-link call leaves the Uri null, but the entry is still
                        // stored.
                        DropboxAPI.DropboxLink stream = mDropboxApi.media(entry.path, false);
                        Uri uri = Uri.parse(stream.url);
                        file.setUri(uri);
                    } catch (Exception e) {}
                } else if (entry.isDir) {
                    file = new FileDropBox(entry.fileName(), entry.path, parentPath, true, id);
                }

                try {
                    // file stays null for entries that are neither audio nor folders. Any
                    // exception from storing is ignored, so one bad entry does not end the
                    // listing.
                    mData.putOrEditNewFile(file);
                } catch (Exception e) {}
            }
        } catch (DropboxException e) {
            e.printStackTrace();
            // The exception text is kept for the onLoadFilesError report.
            mMessage = e.toString();
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            mMessage = e.toString();
            return false;
        }

        return true;
    }

    @Override
    protected void onCancelled() {
        // Flag checked in onPostExecute to skip reporting.
        isCancel = true;
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!isCancel) {
            try {
                // The folder path is passed back with either result, so the handler knows which
                // listing finished.
                if (result) {
                    mLog.info("onLoadFilesSuccess");
                    mData.getHandler().onLoadFilesSuccess(mPath);
                } else {
                    mLog.info(mMessage);
                    mData.getHandler().onLoadFilesError(mPath, mMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
