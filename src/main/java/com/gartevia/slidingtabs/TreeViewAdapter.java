/*
 * Shows a tree of cloud files as a flat ListView, indenting each row by its depth. Tapping a
 * folder row expands or collapses it by splicing its child elements into or out of fileList.
 * Tapping a file row returns that file's path to the hosting Activity and closes it, and the play
 * button on a file row streams a preview. getView, the row click handler and updateLoadData all
 * edit the one fileList under mLock, and each edit is followed by notifyDataSetChanged so the list
 * redraws.
 */
package com.gartevia.slidingtabs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartevia.dropbox.DataStore;
import com.gartevia.dropbox.FileDropBox;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import toh.app.studio.mp3player.AudioStreamPreview;
import toh.app.studio.mp3player.MusicUtils;
import toh.app.studio.mp3player.R;
import toh.app.utils.CustomDialog;

public class TreeViewAdapter extends BaseAdapter
{
	private static Logger mLog = Logger.getLogger(TreeViewAdapter.class);
	private Context context;
	private Dialog dialog;
	private EditText textLabel;
	private static final int TREE_ELEMENT_PADDING_VAL = 50;
	private Bitmap iconCollapse;
	private Bitmap iconExpand;
	/**
	 * Rows in display order, where an expanded folder is followed directly by its descendants,
	 * each with a greater level; the constructor copies into this new list, so edits here leave
	 * the caller's list alone.
	 */
	private List<TreeElementInterface> fileList = new ArrayList<TreeElementInterface>();
	/**
	 * Guards fileList across getView, the row click handler and updateLoadData.
	 */
	private Object mLock = new Object();

	public TreeViewAdapter(Context context, List<TreeElementInterface> fileList, 
			Dialog dialog, EditText textLabel)
	{
		this.context = context;
		this.fileList.addAll(fileList);
		this.dialog = dialog;
		this.textLabel = textLabel;
		iconCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down_hide);
		iconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down);
	}
	
	/**
	 * Returns the live list rather than a copy, so IconClickListener edits the very rows the
	 * adapter shows.
	 */
	public List<TreeElementInterface> getListData()
	{
		synchronized (mLock) {
			return fileList;
		}
	}

	@Override
	public int getCount() 
	{
		synchronized (mLock) {
			return fileList.size();
		}
	}

	@Override
	public Object getItem(int position)
	{
		synchronized (mLock) {
			return fileList.get(position);
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		synchronized (mLock) {
			ViewHolder holder;

			if (convertView == null)
			{
				// New rows hide layout_button once; recycled rows keep it hidden because nothing
				// here shows it again.
				convertView = View.inflate(context, R.layout.dropboxrow_list_view, null);
				RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.layout_button);
				rl.setVisibility(View.GONE);
				holder = new ViewHolder();
				holder.setTextView((TextView) convertView.findViewById(R.id.tv_file_name));
				holder.setImageView((ImageView) convertView.findViewById(R.id.img_icon_file));
				holder.setProgressLoad((ProgressBar) convertView.findViewById(R.id.progress_load_clound));
				holder.setImageButton((ImageButton) convertView.findViewById(R.id.btn_play));
				holder.setRlRow((RelativeLayout) convertView.findViewById(R.id.ln_row));
				holder.getRlRow().setBackgroundResource(R.drawable.row_view_seclector);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			convertView.setVisibility(View.VISIBLE);
			// getView itself can shrink fileList, so a position past the end gets a hidden row
			// instead of an index error.
			if (position >= fileList.size()) {
				convertView.setVisibility(View.GONE);
				return convertView;
			}

			TreeElementInterface elem = fileList.get(position);
			int level = elem.getLevel();
			final FileDropBox file = elem.getFileDropBox();
			// A file with a local copy is removed from the list and a redraw queued, but this call
			// still draws the removed row.
			if (file.checkFileLocal() != null) {
				fileList.remove(elem);
				this.notifyDataSetChanged();
			}
			// Indent grows with depth: level 0 gets 50 px of left padding, level 2 gets (2 + 1) *
			// 50 = 150.
			holder.getRlRow().setPadding((level + 1) * TREE_ELEMENT_PADDING_VAL, holder.icon.getPaddingTop(), 
					0, holder.icon.getPaddingBottom());
			holder.getText().setText(file.getmFileName());
			if (file.isFolder()) {
				holder.getIcon().setImageResource(R.drawable.folder);
				holder.getImageButton().setVisibility(View.GONE);
			} else {
				holder.getIcon().setImageResource(R.drawable.handset2);
				holder.getImageButton().setVisibility(View.VISIBLE);
				if (!file.isPlaying()) {
					holder.getImageButton().setImageResource(R.drawable.play);
				} else {
					holder.getImageButton().setImageResource(R.drawable.pause);
				}

				holder.getImageButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any running stream is paused first, and a different file still marked as
						// playing is cleared so its row goes back to the play icon.
						AudioStreamPreview.pauseStreamFile();
						FileDropBox playingFile = DataStore.getInstance(context).getmFileIsPlaying();
						if (playingFile != null && !playingFile.equals(file)) {
							playingFile.setPlaying(false);
						}
						if (!file.isPlaying()) {
							try{
								// The stream flag is raised before the music service is stopped
								// and lowered again if that stop throws.
								AudioStreamPreview.isStreamEvent = true;
								MusicUtils.sService.stop();
							} catch (Exception e) {
								e.printStackTrace();
								AudioStreamPreview.isStreamEvent = false;
							}
							ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
									Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
							// Streaming starts only with a connected active network; otherwise an
							// error dialog appears, and any failure to show it is ignored.
							if (networkInfo != null && networkInfo.isConnected()) {
								file.setPlaying(true);
								DataStore.getInstance(context).setmFileIsPlaying(file);
								// The context is cast to Activity here and in the row handler, so
								// the adapter needs an Activity context.
								AudioStreamPreview.openStreamFile((Activity) context, file);
							} else {
								String mes = context.getResources().getString(R.string.err_network);
								CustomDialog mLoginFailDialog = new CustomDialog(context, null);
								mLoginFailDialog.setTitle("Error!");
								mLoginFailDialog.setMessage(mes);
								try {
									mLoginFailDialog.show();
								} catch (Exception e) {}								
							}
								
						} else {
							file.setPlaying(false);
							try{
								AudioStreamPreview.isStreamEvent = true;
								MusicUtils.sService.stop();
							} catch (Exception e) {
								e.printStackTrace();
								AudioStreamPreview.isStreamEvent = false;
							}
						}
						// Redraws so every row's play or pause icon matches its file's playing
						// flag.
						TreeViewAdapter.this.notifyDataSetChanged();
					}
				});
			}

			if (elem.isHasLoading()) {
				holder.getProgressLoad().setVisibility(View.VISIBLE);
			} else {
				holder.getProgressLoad().setVisibility(View.GONE);
			}

			// Each bind makes a new listener that holds this row's position.
			IconClickListener iconListener = new IconClickListener(this, position);
			holder.getRlRow().setOnClickListener(iconListener);

			return convertView;
		}

	}

	private class TextClickListener implements View.OnClickListener
	{

		private ArrayList<TreeElementInterface> list;
		private int position;

		public TextClickListener(ArrayList<TreeElementInterface> list,int position) 
		{
			this.list = list;
			this.position = position;
		}

		@Override
		public void onClick(View arg0) {
		}
	}


	/**
	 * Row tap: a file sends its path back as AudioCloudPath and finishes the Activity, while a
	 * folder switches between collapsed and expanded.
	 */
	private class IconClickListener implements View.OnClickListener
	{

		private ArrayList<TreeElementInterface> list;
		private int position;
		private TreeViewAdapter adapter;

		public IconClickListener(TreeViewAdapter adapter, int position) {
			this.list = (ArrayList<TreeElementInterface>) adapter.getListData();
			this.adapter = adapter;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			synchronized (mLock) {
				mLog.info("Row onClick");
				TreeElementInterface element = list.get(position);
				FileDropBox file = element.getFileDropBox();
				if (!file.isFolder()) {
					Activity activity = (Activity) context;
					Intent intent = new Intent();
					intent.putExtra("AudioCloudPath", file.getmFilePath());
					activity.setResult(Activity.RESULT_OK, intent);
					file.setTreeViewVisible(false);
					activity.finish();
					return;
				}

				mLog.info("Row onClick isExpanded: " + element.isExpanded());
				if (element.isExpanded()) {
					element.setExpanded(false);
					element.setHasLoading(false);
					ArrayList<TreeElementInterface> temp = new ArrayList<TreeElementInterface>();
					// Descendants are the run of deeper rows after the folder: for a level 1
					// folder at position 3 followed by levels 2, 3, 2, 1, positions 4 to 6 are
					// removed and the scan stops at the level 1 row.
					for (int i = position + 1; i < list.size() && element.getLevel() < list.get(i).getLevel(); i++) {
						temp.add(list.get(i));
					}

					list.removeAll(temp);
					adapter.notifyDataSetChanged();
				} else {
					element.setExpanded(true);
					element.setHasLoading(true);
					int level = element.getLevel();
					int nextLevel = level + 1;
					ArrayList<TreeElementInterface> mChildList = element.getChildList();
					// Children are walked from last to first and each is inserted right after the
					// folder, so A, B, C go in as C, then B, then A, and end up in their original
					// order.
					for(int i = mChildList.size() - 1; i >= 0; i--)
					{
						TreeElementInterface child = mChildList.get(i);
						FileDropBox childFile = child.getFileDropBox();
						if (childFile.isTreeViewVisible()) {
							child.setLevel(nextLevel);
							child.setExpanded(false);
							list.add(position+1, child);

						}
					}
					adapter.notifyDataSetChanged();
					// Known children show at once with the folder's spinner on, and LoadTreeFiles
					// is then started for that folder.
					LoadTreeFiles loadFiles = new LoadTreeFiles(element, adapter, (Activity) context);
					loadFiles.execute();
				}				
			} 
		}
	}

	private class ViewHolder {
		TextView text;
		ImageView icon;
		RelativeLayout rlRow;
		ProgressBar progressLoad;
		ImageButton btnPlay;

		public TextView getText() {
			return text;
		}

		public void setTextView(TextView text) {
			this.text = text;
		}

		public ImageView getIcon() {
			return icon;
		}

		public void setImageView(ImageView icon) {
			this.icon = icon;
		}

		public ProgressBar getProgressLoad() {
			return progressLoad;
		}

		public void setImageButton(ImageButton button) {
			this.btnPlay = button;
		}
		
		public ImageButton getImageButton() {
			return btnPlay;
		}

		public void setProgressLoad(ProgressBar progressLoad) {
			this.progressLoad = progressLoad;
		}

		public RelativeLayout getRlRow() {
			return rlRow;
		}

		public void setRlRow(RelativeLayout rlRow) {
			this.rlRow = rlRow;
		}
	}
	
	/**
	 * Clears the playing flag of the file DataStore records as playing and redraws so its button
	 * shows play again.
	 */
	public void onStreamFinish() {
		FileDropBox file = DataStore.getInstance(context).getmFileIsPlaying();
		if (file != null) {
			file.setPlaying(false);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * After loading, reinserts a folder's children. If the folder has left the list or has been
	 * collapsed meanwhile, only its expanded and loading flags are cleared. Otherwise every deeper
	 * row after it is removed, and the visible children go back in order one level down and
	 * collapsed, so any expanded grandchild closes. This path leaves the loading flag as it is.
	 */
	public synchronized void updateLoadData(TreeElementInterface obj) {
		synchronized (mLock) {
			int position = fileList.indexOf(obj);
			if (position < 0 || !obj.isExpanded()) {
				mLog.info("updateLoadData isExpanded: " + obj.isExpanded());
				obj.setExpanded(false);
				obj.setHasLoading(false);
				return;
			}
			ArrayList<TreeElementInterface> temp = new ArrayList<TreeElementInterface>();
			for (int i = position + 1; i < fileList.size() && obj.getLevel() < fileList.get(i).getLevel(); i++) {
				temp.add(fileList.get(i));
			}

			fileList.removeAll(temp);
			int level = obj.getLevel();
			int nextLevel = level + 1;
			ArrayList<TreeElementInterface> mChildList = obj.getChildList();
			for (int i = mChildList.size() - 1; i >= 0; i--) {
				TreeElementInterface element = mChildList.get(i);
				FileDropBox childFile = element.getFileDropBox();
				if (childFile.isTreeViewVisible()) {
					element.setLevel(nextLevel);
					element.setExpanded(false);
					fileList.add(position + 1, element);
				}
			}
			notifyDataSetChanged();
		}
	}
}
