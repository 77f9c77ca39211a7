/*
 * Runs a sleep timer screen for the music player: the user enters a number of minutes and, while
 * playback is active, a background thread counts down one second at a time and then pauses the
 * bound playback service. The minutes and the Start button's enabled state are saved in the
 * "my_data" preferences at start, at cancel and at expiry, and onResume reads them back to decide
 * which buttons and which field are enabled. The service is bound in onStart and unbound in
 * onStop, and the connection callbacks set and clear mService, which both the Start check and the
 * pause depend on. The screen also hosts a now-playing bar, an ad banner and two buttons handed to
 * AppSelfLib helpers.
 */
package toh.app.studio.mp3player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.banana.lib.AppSelfLib;
import com.google.android.gms.ads.AdView;

public class SettingActivity extends Activity implements MusicUtils.Defs {
	TimerAsyn timerAsyn;
	Button btnStart, btnCancel;
	Button btnGift, btnRate_app;
	/**
	 * Countdown length in seconds, taken from the entered minutes at Start.
	 */
	int result = 0;
	/**
	 * Cleared by Cancel to stop the countdown loop and set again by each Start; the thread checks
	 * it once per second.
	 */
	boolean flag = true;
	int minute = 0;
	/**
	 * Minutes read back from preferences; 0 means no running timer was saved.
	 */
	int minutefocus = 0;
	EditText editMinutes;
	// Shared by every instance, so a Cancel or Start on a recreated screen ends the running timer.
	static volatile Thread t;
	private IMediaPlaybackService mService = null;
	AdView adView;
	SharedPreferences share;
	// Handler for thread change button
	Handler handler;
	/**
	 * Preference key holding whether Start was enabled when the state was last saved; a Start
	 * saves false because the button is disabled just before.
	 */
	public static final String STATE_START = "start";
	public static final String STATE_CANCEL = "cancel";
	/**
	 * Preference key for the saved minutes; Cancel and expiry both write 0.
	 */
	public static final String MINUTE = "minute";
	PendingIntent pendingIntent;
	AlarmManager alarmManager;
	boolean startFlag;
	boolean cancelFlag;
	String mArtistId;

	BroadcastReceiver mReceiver;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.setting_activity);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnGift = (Button) findViewById(R.id.btnGift);
		btnRate_app = (Button) findViewById(R.id.btnRate_app);
		editMinutes = (EditText) findViewById(R.id.editMinutes);
		// Mode 0 is private mode; every handler below reads and writes this same "my_data" file.
		share = getSharedPreferences("my_data", 0);
		minutefocus = share.getInt(MINUTE, 0);
		startFlag = share.getBoolean(STATE_START, false);
		if (minutefocus == 0) {
			btnStart.setEnabled(true);
			editMinutes.setEnabled(true);
			btnCancel.setEnabled(false);
		}

		// Update music controller and cover art after created
		MusicUtils.updateButtonBarAndTopBar(this, R.id.settingbar);
		// Cancel starts disabled whatever was saved; onResume then sets the final state of all
		// three controls from the preferences.
		btnCancel.setEnabled(false);

		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The timer starts only while music is playing. mService stays null until the
					// binding made in onStart connects, and then nothing starts.
					if (mService != null && mService.isPlaying()) {
						// Start sleep timer
						flag = true;

						// Empty input, a value below 1 or one too long for an int leaves everything
						// unchanged.
						if (editMinutes.getText().toString() == null
								|| editMinutes.getText().toString().equals("")
								|| Integer.parseInt(editMinutes.getText()
										.toString()) < 1) {
						} else {

							btnStart.setEnabled(false);
							btnCancel.setEnabled(true);
							// The field is made non-editable and the keyboard hidden; the numeric
							// input type is restored at once so the field takes digits again when
							// re-enabled.
							editMinutes.setInputType(InputType.TYPE_NULL);
							editMinutes.setEnabled(false);
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									editMinutes.getWindowToken(), 0);
							editMinutes
									.setInputType(InputType.TYPE_CLASS_NUMBER);

							minute = Integer.parseInt(editMinutes.getText()
									.toString());
							share = getSharedPreferences("my_data", 0);
							SharedPreferences.Editor edit = share.edit();
							edit.putInt(MINUTE, minute);
							// Start was just disabled, so this stores false; onResume treats
							// minutes above 0 with false as a running timer and enables Cancel.
							edit.putBoolean(STATE_START, btnStart.isEnabled());
							edit.commit();
							// For example, 5 minutes gives 300 seconds.
							result = minute * 60;

							// Counts down the seconds, then pauses playback
							t = new Thread(new Runnable() {

								@Override
								public void run() {
									int i = 0;
									// Each pass sleeps one second, so the pause fires after about
									// result seconds. Cancel clears t and a newer Start replaces
									// it; either way this loop stops at the next check, up to one
									// second later.
									while (i <= result && flag == true && t == Thread.currentThread()) {
										i++;
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
										// Fires once, on the pass where i reaches result; the loop
										// then makes one more one-second pass before i exceeds
										// result. The UI reset goes through handler because this
										// runs off the main thread, and the saved minutes are set
										// to 0 so the next onResume shows an idle screen.
										if (i == result) {
											doPausePlay();
											Message msg = new Message();
											handler.sendMessage(msg);

											share = getSharedPreferences(
													"my_data", 0);
											SharedPreferences.Editor edit = share
													.edit();
											edit.putInt(MINUTE, 0);
											edit.putBoolean(STATE_START,
													btnStart.isEnabled());
											edit.commit();

										}
									}
								}
							});
							t.start();
						}
					}
				} catch (RemoteException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});
		// Runs on the main thread that created it; the countdown thread sends it an empty message
		// after pausing so the field is cleared and Start is enabled again.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				editMinutes.setText(null);
				btnStart.setEnabled(true);
				btnCancel.setEnabled(false);
				editMinutes.setEnabled(true);
			}
		};
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only while flag is set, so a second Cancel does nothing until the next
				// Start.
				if (flag == true) {
					flag = false;
					t = null;
					btnStart.setEnabled(true);
					btnCancel.setEnabled(false);
					editMinutes.setEnabled(true);
					editMinutes.setEnabled(true);
					editMinutes.setText(null);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editMinutes,
							InputMethodManager.SHOW_IMPLICIT);

					share = getSharedPreferences("my_data", 0);
					SharedPreferences.Editor edit = share.edit();
					// With 0 minutes saved, onResume shows the idle state whatever flag is stored
					// with it.
					edit.putInt(MINUTE, 0);
					edit.putBoolean(STATE_START, btnStart.isEnabled());
					edit.commit();
				}
			}
		});
		btnGift.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppSelfLib.openGooglePlayNewApp(SettingActivity.this);
			}
		});
		btnRate_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppSelfLib.showRateActivity(SettingActivity.this);
			}
		});
		adView = MusicUtils.callAds(this);
		Log.d("inside SettingActivity", "OK");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Registered here and unregistered in onPause, so track and queue broadcasts update this
		// screen only while it is in front.
		IntentFilter f = new IntentFilter();
		f.addAction("com.app.studio.mp3player.metachanged");
		f.addAction("com.app.studio.mp3player.queuechanged");
		registerReceiver(mTrackListListener, f);
		// The listener ignores its arguments; calling it directly with nulls refreshes the
		// now-playing view once without waiting for a broadcast.
		mTrackListListener.onReceive(null, null);
		MusicUtils.setSpinnerState(this);

		share = getSharedPreferences("my_data", 0);
		minutefocus = share.getInt(MINUTE, 0);
		startFlag = share.getBoolean(STATE_START, false);
		// A positive saved value restores the timer display: the saved Start flag chooses between
		// idle and running controls, and the minutes are shown again either way.
		if (minutefocus > 0) {
			if (startFlag) {
				btnStart.setEnabled(true);
				btnCancel.setEnabled(false);
				editMinutes.setEnabled(true);
			} else {
				btnStart.setEnabled(false);
				btnCancel.setEnabled(true);
				editMinutes.setEnabled(false);
			}

			editMinutes.setText(Integer.toString(minutefocus));
		} else {
			editMinutes.setText(null);

			btnStart.setEnabled(true);
			btnCancel.setEnabled(false);
			editMinutes.setEnabled(true);
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// Must stay paired with the registration in onResume, since unregistering a receiver that
		// is not registered throws.
		unregisterReceiver(mTrackListListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outcicle) {
		super.onSaveInstanceState(outcicle);
	}

	private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MusicUtils.updateNowPlaying(SettingActivity.this);
		}
	};
	private ServiceConnection osc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			// mService becomes usable here once the bind made in onStart connects; Start and
			// doPausePlay both check it for null.
			mService = IMediaPlaybackService.Stub.asInterface(obj);
			SettingActivity.this.onServiceConnected(classname, obj);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
			SettingActivity.this.onServiceDisconnected(classname);
		}
	};

	private MusicUtils.ServiceToken mToken;

	public void onServiceConnected(ComponentName name, IBinder service) {
		MusicUtils.updateNowPlaying(this);
	}

	public void onServiceDisconnected(ComponentName name) {
		// Losing the playback service closes this screen.
		finish();
	}

	/*
	 * Try to pause a song with delay time by minute
	 */
	private void doPausePlay() {
		try {
			// Pausing only while playing leaves an already paused player untouched; a failed
			// remote call is dropped.
			if (mService != null && mService.isPlaying()) {
				mService.pause();
			}
		} catch (RemoteException ex) {
		}
	}

	public class TimerAsyn extends AsyncTask<Integer, Void, Void> {
		Activity activity;

		public TimerAsyn(Activity ctx) {
			activity = ctx;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			int seconds = params[0];
			for (int i = 0; i <= seconds; i++) {
				SystemClock.sleep(1000);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			doPausePlay();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The returned token is what onStop passes back to unbind.
		mToken = MusicUtils.bindToService(this, osc);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MusicUtils.unbindFromService(mToken);
	}
}
