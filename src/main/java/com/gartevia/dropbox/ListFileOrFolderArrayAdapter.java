/*
 * Binds the list of Dropbox entries to rows and drives playback from them. Local copies play
 * through the IMediaPlaybackService, remote files stream through AudioStreamPreview, and folder
 * clicks or download requests go back to the owner as Handler messages. Each getView recomputes
 * the row's local path, checks its playing flag against the service, and installs click listeners
 * that capture that row's file and local path. DataStore's recorded playing file is the shared
 * state: play actions clear the previous file's flag, record the new one, and call
 * notifyDataSetChanged so every row redraws. isStartActivity suspends the flag checks while a
 * player activity started from here is in front, and onResume clears it.
 */
package com.gartevia.dropbox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import toh.app.studio.mp3player.AudioStreamPreview;
import toh.app.studio.mp3player.IMediaPlaybackService;
import toh.app.studio.mp3player.MediaPlaybackActivity;
import toh.app.studio.mp3player.MusicUtils;
import toh.app.studio.mp3player.R;
import toh.app.utils.CustomDialog;

public class ListFileOrFolderArrayAdapter extends BaseAdapter {
    private List<FileDropBox> mLstFile;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Set when a row click starts a player activity. While it is true, getView and
     * onNotificationPlayingChange leave the playing flags alone; onResume resets it.
     */
    private boolean isStartActivity;
    private RelativeLayout mRlRow;

    private View mView;
    private Handler mHandler;
    private IMediaPlaybackService mService = null;
    private int mPosSelect = -1;
    private boolean isNotification;

    /**
     * A null service falls back to the shared MusicUtils.sService; updateService can replace it
     * later.
     */
    public ListFileOrFolderArrayAdapter(List<FileDropBox> pList, Context pContext, Handler pHandler, IMediaPlaybackService service) {
        this.mInflater = LayoutInflater.from(pContext);
        this.mLstFile = pList;
        this.mContext = pContext;
        this.mHandler = pHandler;
        this.mService = service;
        if (service == null) {
            this.mService = MusicUtils.sService;
        }
    }

    public void updateService(IMediaPlaybackService service) {
        this.mService = service;
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows.
        return this.mLstFile != null ? this.mLstFile.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.mLstFile.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an entry's ID changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows reuse the ViewHolder stored in their tag, so the child lookups run once
        // per inflated row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dropboxrow_list_view, null);

            holder = new ViewHolder();
            holder.rlRow = (RelativeLayout) convertView.findViewById(R.id.ln_row_file);
            holder.tvFileName = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon_file);
            holder.imgButton = (ImageButton) convertView.findViewById(R.id.btn_download);
            holder.imgButtonPlay = (ImageButton) convertView.findViewById(R.id.btn_play);
            holder.progressDownload = (ProgressBar) convertView.findViewById(R.id.progress_download);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final FileDropBox file = mLstFile.get(position);
        holder.tvFileName.setText(file.getmFileName());

        RelativeLayout layoutButton = (RelativeLayout) holder.rlRow.findViewById(R.id.layout_button);

        // Resolved once per bind and captured by the listeners below, so a download that finishes
        // later has no effect on them until the row is bound again.
        final String localPath = file.checkFileLocal();
        holder.rlRow.setBackgroundResource(R.drawable.row_view_seclector);
        if (file.isFolder()) {
            layoutButton.setVisibility(View.GONE);
            holder.imgIcon.setImageResource(R.drawable.folder);
            holder.imgButtonPlay.setVisibility(View.GONE);
        } else {
            layoutButton.setVisibility(View.VISIBLE);
            holder.imgButtonPlay.setVisibility(View.VISIBLE);
            holder.imgIcon.setImageResource(R.drawable.handset2);

            // Check if file local.
            if (localPath == null) {
                // The selector icon marks a file not yet downloaded. The plain cloud marks a local
                // copy, whose download listener then does nothing.
                holder.imgButton.setImageResource(R.drawable.btn_cloud_seclector);
            } else {
                holder.imgButton.setImageResource(R.drawable.cloud);
            }

            boolean isDownLoading = file.isDownLoading();
            if (isDownLoading) {
                holder.progressDownload.setVisibility(View.VISIBLE);
            } else {
                holder.progressDownload.setVisibility(View.INVISIBLE);
            }

            // Acts only when no local copy existed at bind time. With a connected network it asks
            // the owner to download by sending STATE_DOWNLOAD_FILE with the remote path under
            // DROPBOX_FILE_PATH; otherwise it shows the network error dialog.
            holder.imgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If file not local -> request a download.
                    if (localPath == null) {
                        ConnectivityManager connMgr = (ConnectivityManager) mContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            Message message = mHandler.obtainMessage();
                            message.what = AppState.getInstance().STATE_DOWNLOAD_FILE;
                            Bundle bundle = new Bundle();
                            bundle.putString("DROPBOX_FILE_PATH", file.getmFilePath());
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                        } else {
                            String str = mContext.getResources().getString(R.string.err_network);
                            CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
                            mLoginFailDialog.setTitle("Error!");
                            mLoginFailDialog.setMessage(str);
                            try {
                                // Any exception from show is ignored, so a failed dialog never
                                // breaks the click.
                                mLoginFailDialog.show();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });


            // If the service reports this row's local file as its current track and is playing,
            // that file becomes the recorded playing file and the previously recorded one loses
            // its flag. Any exception, including one from a null mService, leaves the flags as
            // they were. The redraw lets other rows drop their pause icon.
            try {
                // Check if file playing.
                FileDropBox fileIsPlaying = DataStore.getInstance(mContext).getmFileIsPlaying();
                if (localPath != null && !file.isDownLoading() && MusicUtils.isCurrentPlaying(mContext, localPath)
                        && mService.isPlaying()) {
                    if (fileIsPlaying != null) {
                        fileIsPlaying.setPlaying(false);
                    }
                    file.setPlaying(true);
                    DataStore.getInstance(mContext).setmFileIsPlaying(file);
                    ListFileOrFolderArrayAdapter.this.notifyDataSetChanged();
                }
            } catch (Exception e) {}

            ProgressBar bar = (ProgressBar) holder.rlRow.findViewById(R.id.progress_load_clound);

            if (!file.isPlaying()) {
                // Set play button when file not playing.
                holder.imgButtonPlay.setImageResource(R.drawable.play);
            } else {
                // Set pause button when file playing.
                holder.imgButtonPlay.setImageResource(R.drawable.pause);

                // While no player activity started from here is in front, a row shown as playing
                // is checked against what is really playing. Local files are checked against the
                // service's current track and state, streamed ones against
                // AudioStreamPreview.isPause. If it is not actually playing, the flag is cleared
                // and the play icon is shown.
                if (!isStartActivity) {
                    // Starts true, so an exception from the service keeps the row in its playing
                    // state.
                    boolean isPlay = true;
                    if (localPath != null && !file.isDownLoading()) {
                        try {
                            isPlay = MusicUtils.isCurrentPlaying(mContext, localPath);
                            if (isPlay) {
                                isPlay = mService.isPlaying();
                            }

                        } catch (Exception e) {
                        }

                        if (!isPlay) {
                            file.setPlaying(false);
                            holder.imgButtonPlay.setImageResource(R.drawable.play);
                        }

                    } else {
                        if (AudioStreamPreview.isPause) {
                            isPlay = false;
                        } else {
                            isPlay = true;
                        }

                        if (!isPlay) {
                            file.setPlaying(false);
                            holder.imgButtonPlay.setImageResource(R.drawable.play);
                        }
                    }
                }
            }

            // Toggles playback without leaving the list. A file that is not playing starts, either
            // locally through the service or by streaming in place; a playing file pauses (local)
            // or stops the service (remote). Any streaming preview is paused first, and the
            // recorded file loses its flag if its path differs from this one.
            holder.imgButtonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioStreamPreview.pauseStreamFile();
                    FileDropBox file_ = DataStore.getInstance(mContext).getmFileIsPlaying();
                    if (file_ != null && !file_.equals(file)) {
                        file_.setPlaying(false);
                    }

                    // Local path != null -> offline music.
                    if (!file.isPlaying()) {
                        if (localPath != null && !file.isDownLoading()) {
                            try {
                                // The service is paused before startMusicLocal, which then either
                                // resumes the same track or replaces it.
                                mService.pause();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            startMusicLocal(localPath);
                            file.setPlaying(true);
                            DataStore.getInstance(mContext).setmFileIsPlaying(file);

                        } else {

                            // Stop MediaPlaybackService
                            try {
                                // isStreamEvent is set before stopping the service and reset only
                                // if stop throws, so after a successful stop it stays set for the
                                // stream that follows.
                                AudioStreamPreview.isStreamEvent = true;
                                mService.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AudioStreamPreview.isStreamEvent = false;
                            }

                            // Stream the online music from its URL with AudioStreamPreview.
                            ConnectivityManager connMgr = (ConnectivityManager) mContext
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                            if (networkInfo != null && networkInfo.isConnected()) {
                                // The flag and recorded file are set before openStreamFile. The
                                // cast requires mContext to be an Activity.
                                file.setPlaying(true);
                                DataStore.getInstance(mContext).setmFileIsPlaying(file);
                                AudioStreamPreview.openStreamFile((Activity) ListFileOrFolderArrayAdapter.this.mContext,
                                        file);

                            } else {
                                String str = mContext.getResources()
                                        .getString(R.string.err_network);
                                CustomDialog mLoginFailDialog = new CustomDialog(
                                        mContext, null);
                                mLoginFailDialog.setTitle("Error!");
                                mLoginFailDialog.setMessage(str);
                                try {
                                    mLoginFailDialog.show();
                                } catch (Exception e) {}
                            }
                        }

                    } else {
                        // Pause playing.
                        file.setPlaying(false);

                        // Local path != null -> offline music.
                        if (localPath != null && !file.isDownLoading()) {
                            try {
                                mService.pause();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Stop MediaPlaybackService
                            try {
                                AudioStreamPreview.isStreamEvent = true;
                                mService.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AudioStreamPreview.isStreamEvent = false;
                            }
                        }
                    }

                    // Redraws every row, so the previous file's icon and this one both follow the
                    // new flags.
                    ListFileOrFolderArrayAdapter.this.notifyDataSetChanged();
                }
            });
        }


        // Folder rows ask the owner to list that folder by sending STATE_GET_LIST_FILE with the
        // remote path. File rows open a full player activity instead of playing in place:
        // MediaPlaybackActivity with a file Uri for a local copy, or AudioStreamPreview with the
        // stream Uri otherwise. isStartActivity is set in both cases, so the flag checks stop
        // until onResume.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Folder do display list file.
                if (file.isFolder()) {
                    Message message = mHandler.obtainMessage();
                    message.what = AppState.getInstance().STATE_GET_LIST_FILE;
                    Bundle bundle = new Bundle();
                    bundle.putString("DROPBOX_FILE_PATH", file.getmFilePath());
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                } else {
                    // If File
                    AudioStreamPreview.pauseStreamFile();
                    FileDropBox file_ = DataStore.getInstance(mContext).getmFileIsPlaying();
                    if (file_ != null && !file_.equals(file)) {
                        file_.setPlaying(false);
                    }

                    // Local path != null -> offline music.
                    if (localPath != null && !file.isDownLoading()) {
                        try {
                            mService.pause();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        file.setPlaying(true);

                        DataStore.getInstance(mContext).setmFileIsPlaying(file);
                        isStartActivity = true;
                        Intent intent = new Intent(mContext, MediaPlaybackActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The service is only paused here; the local file reaches
                        // MediaPlaybackActivity as the intent's file Uri data.
                        Uri uri = Uri.fromFile(new File(localPath));
                        intent.setData(uri);
                        ListFileOrFolderArrayAdapter.this.mContext.startActivity(intent);

                    } else {
                        // Stop MediaPlaybackService
                        try {
                            AudioStreamPreview.isStreamEvent = true;
                            mService.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AudioStreamPreview.isStreamEvent = false;
                        }

                        // Start activity play online music with URL -> AudioStreamPreview preview.
                        ConnectivityManager connMgr = (ConnectivityManager) mContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            file.setPlaying(true);
                            DataStore.getInstance(mContext).setmFileIsPlaying(file);
                            isStartActivity = true;
                            Intent intent = new Intent(mContext, AudioStreamPreview.class);
                            // The Uri is null when the media-link lookup in ListFiles failed; the
                            // remote path also goes along as an extra.
                            intent.setData(file.getUri());
                            intent.putExtra("DROPBOX_FILE_PATH", file.getmFilePath());
                            mContext.startActivity(intent);
                        } else {
                            String str = mContext.getResources().getString(R.string.err_network);
                            CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
                            mLoginFailDialog.setTitle("Error!");
                            mLoginFailDialog.setMessage(str);
                            try {
                                mLoginFailDialog.show();
                            } catch (Exception e) {}
                        }
                    }

                    ListFileOrFolderArrayAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // Returning false leaves the long press unconsumed.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                return false;
            }
        });

        return convertView;
    }

    /**
     * Play the local file through the playback service,
     * resuming it if it is already the current track.
     */
    private void startMusicLocal(String path) {
        // If is the same music playing
        if (MusicUtils.isCurrentPlaying(mContext, path)) {
            try {
                mService.play();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // For a different track, stops the current one, opens the file, starts playback
                // and restarts the timing updates. Any failure is only logged.
                mService.stop();
                mService.openFile(path);
                mService.play();
                MusicUtils.runUpdateTimingHander();
            } catch (Exception ex) {
                Log.d("MediaPlaybackActivity","couldn't start playback: " + ex);
            }
        }
    }

    /**
     * Linear search by exact remote path that returns the first match or null. Iterating a null
     * mLstFile throws.
     */
    public FileDropBox getFileFromPath(String path) {
        for (FileDropBox file : mLstFile) {
            if (file.getmFilePath().equals(path)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Caches a row's child views; getView stores it as the row view's tag.
     */
    static class ViewHolder {
        protected TextView tvFileName;
        protected RelativeLayout rlRow;
        protected ImageView imgIcon;
        protected ImageButton imgButton;
        protected ImageButton imgButtonPlay;
        protected ProgressBar progressDownload;
    }

    /**
     * Swaps in the new list by reference and clears any remembered selection highlight by setting
     * both views to the transfer color and resetting the selection index. It then redraws.
     */
    public void notifyDataSetChangedUpdateFile(List<FileDropBox> files) {
        this.mLstFile = files;
        if (mRlRow != null && mView != null) {
            mView.setBackgroundResource(com.banana.lib.R.color.transfer);
            mRlRow.setBackgroundResource(com.banana.lib.R.color.transfer);
            mRlRow = null;
            mView = null;
            mPosSelect = -1;
        }
        super.notifyDataSetChanged();
    }

    /**
     * Unless a player activity started from here is in front, the recorded playing file, if it has
     * a local copy, gets its flag set from the service. It is marked playing only when the
     * service's current audio ID maps to this file's path and the service is playing; for example,
     * a different current track sets it to false. Streamed files keep their flag, and any
     * exception leaves it unchanged. The redraw runs in every case.
     */
    public void onNotificationPlayingChange() {
        isNotification = true;

        FileDropBox file = DataStore.getInstance(mContext).getmFileIsPlaying();
        if (file != null && !isStartActivity) {
            String localPath = file.checkFileLocal();
            boolean isPlay = false;
            // If the file is local, sync its playing state with the service.
            if (localPath != null && !file.isDownLoading()) {
                try {
                    String path = getPathFromID(mService.getAudioId());
                    if (path != null && path.equals(localPath)) {
                        isPlay = mService.isPlaying();
                    }

                    file.setPlaying(isPlay);
                } catch (Exception ex) {}
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Only redraws; each row's state is checked again in getView.
     */
    public void onStreamFinish() {
        notifyDataSetChanged();
    }

    /**
     * Clearing isStartActivity turns the playing-state checks in getView and
     * onNotificationPlayingChange back on before the redraw.
     */
    public void onResume() {
        isStartActivity = false;
        notifyDataSetChanged();
    }

    /**
     * Reads the DATA column of the external MediaStore audio row with this ID. If several rows
     * match, the last one wins; no match or any exception gives null. The cursor is closed in
     * every case.
     */
    private String getPathFromID(long id) {
        String audioName = null;
        Cursor cursor = null;

        try {
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The ID is a long appended straight into the selection, so no selection arguments are
            // needed.
            String selection = MediaStore.Audio.Media._ID + "=" + id;
            String[] filedCursor = new String[]{MediaStore.Audio.Media.DATA};
            cursor = cr.query(uri, filedCursor, selection, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    audioName = cursor.getString(idIndex);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return audioName;
    }
}
