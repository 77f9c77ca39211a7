/*
 * Shows one of several dialog layouts from a single content view, choosing in onCreate which
 * section to reveal from the state string passed to the constructor. Button text and listeners are
 * read only once, when the init methods run, so they must be set before the dialog is first shown;
 * title and message can still change afterwards. The set-time variant reads and writes a
 * sleep-timer deadline held in AudioStreamPreview or MusicUtils, picked by the static isStreamTime
 * flag. It also runs a background thread that refreshes the minute display each second until the
 * shared isRun flag is cleared.
 */
package toh.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.gartevia.dropbox.DataStore;

import java.util.List;

import toh.app.studio.mp3player.AudioStreamPreview;
import toh.app.studio.mp3player.MusicUtils;
import toh.app.studio.mp3player.R;

/**
 * Acts as its own click listener, so any button that has no caller-supplied listener simply
 * dismisses the dialog.
 */
public class CustomDialog extends Dialog implements
		android.view.View.OnClickListener {

	/**
	 * onCreate compares the state with ==, so only these constant references, or string literals
	 * interned to the same instance, select their layouts. LOADING, WARNING and any other value
	 * show the warning layout.
	 */
	public static final String SHOW_DIALOG_LOADING = "SHOW_DIALOG_LOADING";
	public static final String SHOW_DIALOG_WARNING = "SHOW_DIALOG_WARNING";
	public static final String SHOW_DIALOG_DELETING = "SHOW_DIALOG_DELETING";
	public static final String SHOW_DIALOG_CREATE_PLAYLIST = "SHOW_DIALOG_CREATE_PLAYLIST";	
	public static final String SHOW_DIALOG_SETTIME = "SHOW_DIALOG_SETTIME";	

	private String mTxtTitle;
	private String mTxtMessage;
	private Button mYes;
	private Button mNo;
	private String mTextPositive;	
	private String mTextNegative;
	private TextView mTextTitle;
	private TextView mTextMessage;	
	private boolean mPositiveIsVisible;
	private boolean mNegativeIsVisible;
	private View.OnClickListener mOnclickPositive;
	private View.OnClickListener mOnclickNegative;
	
	/**
	 * Name field of the create-playlist layout. It is null until onCreate runs for that state, so
	 * getEditTextCreatePlayList returns null before then and in every other state.
	 */
	private EditText mEditCreate;

	private Context mContext;
	private String mDialogState;
	/**
	 * While true, onBackPressed ignores the back key. The warning, delete and create layouts set
	 * it false.
	 */
	private boolean isLoading;
	

	/**
	 * The set-time layout later casts this context to Activity, so that state needs an Activity
	 * context.
	 */
	public CustomDialog(Context context, String state) {
		super(context);
		mContext = context;
		mDialogState = state;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because a window feature cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom);
		
		if(mDialogState==SHOW_DIALOG_DELETING){
			initDeleteMessage();
		}else if(mDialogState==SHOW_DIALOG_CREATE_PLAYLIST){
			initCreatePlaylist();
		}else
			if(mDialogState==SHOW_DIALOG_SETTIME){
				initSetTime();
			}
			else{
				initWarningMessage();	
		}
		

	}
	
	/**
	 * Static, so it applies to every later set-time dialog until it is changed. True sends timer
	 * reads and writes to AudioStreamPreview, false to MusicUtils.
	 */
	private static boolean isStreamTime = false;
	public static void setStreamTime(boolean isStream){
		isStreamTime = isStream;
	}
	
	/**
	 * Static view and activity references shared with the refresh threads, which post updates
	 * through activity.runOnUiThread. Each new set-time dialog overwrites them.
	 */
	static TextView txtItem2;
	static SeekBar seekBar1;
	static Activity activity;
	/**
	 * Deadline last read or written here, in epoch milliseconds, or 0 once the timer is cleared.
	 */
	static long timeSet= 0;
	/**
	 * Volatile loop flag shared by all refresh threads: clearing it stops whichever thread is
	 * looping, and each new thread sets it true as it starts.
	 */
	public static volatile boolean isRun = false;
	private void initSetTime(){
			// Cleared first so a refresh thread left over from an earlier dialog ends at its next
			// one-second check.
			isRun = false;
			activity = (Activity) mContext;
			final View parent = findViewById(R.id.set_time);
			parent.setVisibility(View.VISIBLE);
			
			txtItem2 = (TextView) findViewById(R.id.txtItem2);
			seekBar1 = (SeekBar) findViewById(R.id.seekBar1);	
			// The range is 0 to 120 minutes, and releasing the bar at 0 cancels the timer.
			seekBar1.setMax(120);

			
			// Remaining whole minutes, truncated by integer division. A deadline 150000 ms ahead
			// gives 2, and a cleared deadline of 0 gives a large negative number.
			int minute = 0;
			long currentTime = System.currentTimeMillis();
			if(isStreamTime)
				minute = (int)((AudioStreamPreview.lastestTime - currentTime)/60000);
			else
				minute = (int)((MusicUtils.lastestTime - currentTime)/60000);
			
			// With no timer, or an expired one, the dialog shows 0 and starts no thread.
			if(minute <= 0){
				txtItem2.setText(" 0 ");
			}
			else 
			{
				txtItem2.setText(" "+minute+" ");				
				seekBar1.setProgress(minute);											
				// Snapshots the deadline, then once a second recomputes the remaining minutes and
				// posts them to the UI.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(isStreamTime)
							timeSet = AudioStreamPreview.lastestTime;
						else
							timeSet = MusicUtils.lastestTime;
						// Snapshot used to notice a new deadline. Once the static value differs, a
						// newer thread owns the display and this one returns.
						final long timetest = timeSet;
				
						isRun = true;
						while (isRun) {
							try {
								// The sleep comes before the check, so a flag cleared during the
								// sleep stops the loop before any further UI update.
								Thread.sleep(1000);
								if(!isRun) return;
								
								long timeCheck = 0;
								if(isStreamTime)
									timeCheck= AudioStreamPreview.lastestTime;
								else timeCheck= MusicUtils.lastestTime;
								if(timetest!=timeCheck ){ 
									return;
								}else{
									long currentTimeCheck = System.currentTimeMillis();
									int minuteCheck = 0;					
									if(isStreamTime)
										minuteCheck = (int)((AudioStreamPreview.lastestTime - currentTimeCheck)/60000);
									else
										minuteCheck = (int)((MusicUtils.lastestTime - currentTimeCheck)/60000);
									try{
										// At zero minutes the loop ends and the display resets.
										// For example, 59999 ms left truncates to 0 and already
										// counts as expired.
										if(minuteCheck <= 0){
											isRun = false;
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													txtItem2.setText(" 0 ");
													seekBar1.setProgress(0);													
												}
											});									
											
										}else{
											final int min = minuteCheck;
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													txtItem2.setText(" "+min+" ");										
													seekBar1.setProgress(min);								
												}
											});
										}
									}catch(Exception e){}
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}					
						}
					}
					
				}).start();
			}
			

			// Acts only when the drag ends, so intermediate positions neither set nor cancel the
			// timer.
			seekBar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = seekBar.getProgress();
					// Progress 0 clears the deadline in the selected holder and cancels its timer.
					if(progress==0){
						if(isStreamTime)
							AudioStreamPreview.lastestTime = 0;
						else MusicUtils.lastestTime = 0;
						if(isStreamTime)
							timeSet = AudioStreamPreview.lastestTime = 0;
						else
							timeSet = MusicUtils.lastestTime = 0;
						if(isStreamTime){
							if(isStreamTime) AudioStreamPreview.removeTimer();
						}
						else
							MusicUtils.removeTimer();
						txtItem2.setText(" "+progress+" ");
					}else{
					
					// New deadline in epoch ms: progress 30 at time T gives T + 1800000. The int
					// product stays small for the 0 to 120 range.
					long currentTime = System.currentTimeMillis();
					if(isStreamTime)
						timeSet = AudioStreamPreview.lastestTime = currentTime+progress*60*1000;
					else timeSet = MusicUtils.lastestTime = currentTime+progress*60*1000;
					if(isStreamTime)
						AudioStreamPreview.startTimer(progress);
					else MusicUtils.startTimer(progress);
					txtItem2.setText(" "+progress+" ");					
						
					
					final long timetest = timeSet;
					
					// Replaces any running refresh thread instead of adding a second one.
					new Thread(new Runnable() {
						
						@Override
						public void run() {							
							// If a loop is running, this clears its flag and waits 3 s, longer
							// than that loop's 1 s sleep, so the old thread sees false and exits
							// before this one sets the flag true again.
							if(isRun){
								isRun = false;
								try {
									Thread.sleep(3*1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							isRun = true;
							while (isRun) {
								try {
									Thread.sleep(1000);										
									if(!isRun) return;
									
									long timeCheck = 0;
									if(isStreamTime)
										 timeCheck = AudioStreamPreview.lastestTime;
									else 	timeCheck = MusicUtils.lastestTime;
									if(timetest!= timeCheck ){ 
										return;
									}else{
										long currentTimeCheck = System.currentTimeMillis();
										int minuteCheck = 0;
										if(isStreamTime)
											minuteCheck = (int)((AudioStreamPreview.lastestTime - currentTimeCheck)/60000);
										else
											minuteCheck = (int)((MusicUtils.lastestTime - currentTimeCheck)/60000);		
										try{
											if(minuteCheck <= 0){
												isRun = false;
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														txtItem2.setText(" 0 ");
														seekBar1.setProgress(0);
													}
												});								
											}else{
												final int min = minuteCheck;
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														txtItem2.setText(" "+min+" ");										
														seekBar1.setProgress(min);
													}
												});
											}
										}catch(Exception e){}
										
									}									
								} catch (InterruptedException e) {
									e.printStackTrace();
								}								
							}
						}
					}).start();
				}
					
					
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});
	}
	
	/**
	 * Stores the text for onCreate and, once the views exist, also updates the title on screen.
	 * Only the warning and delete layouts bind mTextTitle.
	 */
	public void setTitle(String text) {
		mTxtTitle = text;
		if (mTextTitle != null) {
			mTextTitle.setText(text);
		}
	}

	public void setMessage(String text) {
		mTxtMessage = text;
		if (mTextMessage != null) {
			mTextMessage.setText(text);
		}
	}	
	
	/**
	 * Only stored here; it takes effect when onCreate runs, so calls after the dialog is shown
	 * change nothing on screen. The label is applied only by the delete layout.
	 */
	public void setPositiveButton(String text, boolean isVisible,
			View.OnClickListener onclick) {
		mTextPositive = text;
		mOnclickPositive = onclick;
		mPositiveIsVisible = isVisible;
	}

	public void setNegativeButton(String text, boolean isVisible,
			View.OnClickListener onclick) {
		mTextNegative = text;
		mOnclickNegative = onclick;
		mNegativeIsVisible = isVisible;
	}

	/**
	 * Single OK-button layout. The stored title and message replace the layout defaults only when
	 * non-empty.
	 */
	private void initWarningMessage() {
		isLoading = false;

		RelativeLayout layoutWarning = (RelativeLayout) findViewById(R.id.laylout_dialog_message);
		layoutWarning.setVisibility(View.VISIBLE);

		mYes = (Button) findViewById(R.id.btn_ok_message);		

		mTextTitle = (TextView) findViewById(R.id.tv_title_message);
		mTextMessage = (TextView) findViewById(R.id.tv_message);

		if (mTxtTitle != null && !mTxtTitle.isEmpty())
			mTextTitle.setText(mTxtTitle);

		if (mTxtMessage != null && !mTxtMessage.isEmpty())
			mTextMessage.setText(mTxtMessage);

		if (mOnclickPositive != null)
			mYes.setOnClickListener(mOnclickPositive);
		else
			mYes.setOnClickListener(this);

	}
	
	/**
	 * Same message layout with the second button made visible. Each button gets the caller's
	 * listener or falls back to dismissing.
	 */
	private void initDeleteMessage() {
		isLoading = false;

		RelativeLayout layoutWarning = (RelativeLayout) findViewById(R.id.laylout_dialog_message);
		layoutWarning.setVisibility(View.VISIBLE);

		mYes = (Button) findViewById(R.id.btn_ok_message);
		mNo = (Button) findViewById(R.id.btn_no_message);
		mNo.setVisibility(View.VISIBLE);

		mTextTitle = (TextView) findViewById(R.id.tv_title_message);
		mTextMessage = (TextView) findViewById(R.id.tv_message);

		if (mTxtTitle != null && !mTxtTitle.isEmpty())
			mTextTitle.setText(mTxtTitle);

		if (mTxtMessage != null && !mTxtMessage.isEmpty())
			mTextMessage.setText(mTxtMessage);

		if (mOnclickPositive != null)
			mYes.setOnClickListener(mOnclickPositive);
		else
			mYes.setOnClickListener(this);

		if (mOnclickNegative != null)
			mNo.setOnClickListener(mOnclickNegative);
		else
			mNo.setOnClickListener(this);

		if (mTextNegative != null) {
			mNo.setText(mTextNegative);
		}
		if (mTextPositive != null) {
			mYes.setText(mTextPositive);
		}

	}
	
	public EditText getEditTextCreatePlayList(){
		return mEditCreate;
	}
	
	/**
	 * Works before or after onCreate: the listener is stored for init and, if the save button
	 * already exists, attached at once.
	 */
	public void setPositiveButtonCreatePlayList(View.OnClickListener onclick) {
		mOnclickPositive = onclick;
		if(mYes != null)
			mYes.setOnClickListener(mOnclickPositive);
	}
	
	/**
	 * The free playlist name is shown only as a hint, so an untouched field still reads as empty.
	 * The soft keyboard is requested visible when the dialog opens.
	 */
	private void initCreatePlaylist() {
		isLoading = false;

		RelativeLayout layoutWarning = (RelativeLayout) findViewById(R.id.laylout_dialog_create);
		layoutWarning.setVisibility(View.VISIBLE);

		mYes = (Button) findViewById(R.id.btn_save);
		mNo = (Button) findViewById(R.id.btn_cancel);
		mEditCreate = (EditText) findViewById(R.id.edit_create_playlist);
		
		String defaultname = makePlaylistName();
		mEditCreate.setHint(defaultname);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		if (mOnclickPositive != null)
			mYes.setOnClickListener(mOnclickPositive);
		else
			mYes.setOnClickListener(this);
		if (mOnclickNegative != null)
			mNo.setOnClickListener(mOnclickNegative);
		else
			mNo.setOnClickListener(this);

	}
	
	/**
	 * Formats the template with 1, 2, 3 and so on until no local playlist name matches
	 * case-insensitively. After any match the whole list is scanned again, so with the names for 1
	 * and 2 taken it returns the name for 3. A null list returns the name for 1.
	 */
	private String makePlaylistName() {

		String template = mContext.getString(R.string.new_playlist_name_template);
		int num = 1;
		String suggestedname = String.format(template, num++);
		// Keep numbering up until the name is not used by any local playlist
		List<String> listPlayList = DataStore.getInstance(mContext).getDataBase().getAllPlayListLocal();
		if(listPlayList != null){
			boolean done = false;
			while (!done) {				
				done = true;
				for (String playlistname : listPlayList) {
					if (playlistname.compareToIgnoreCase(suggestedname) == 0) {
						suggestedname = String.format(template, num++);
						done = false;
						}
					}
				}
			return suggestedname;
		}
		return suggestedname;
	}

	/**
	 * Fallback for buttons that were given no caller listener.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public void onBackPressed() {
		if (!isLoading) {
			super.onBackPressed();
		}
	}

	@Override
	public void dismiss() {
		// A dismissed set-time dialog ends its refresh loop.
		if (mDialogState == SHOW_DIALOG_SETTIME) {
			isRun = false;
		}
		super.dismiss();
	}
}
