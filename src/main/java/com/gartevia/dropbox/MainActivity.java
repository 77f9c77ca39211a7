/*
 * Signs the user into Dropbox through the Dropbox Android SDK, then browses Dropbox folders and
 * lets the user stream or download audio files from them. onCreate builds an AndroidAuthSession,
 * restoring a token saved in SharedPreferences if one exists, binds to the media playback service
 * and registers for its broadcasts. onResume keeps calling authenticationDropbox until loggedIn
 * has run, which registers a MyUIHandler with the shared DataStore singleton. ListFiles and
 * DownloadFile tasks report back as messages to that handler, which reads cached entries from
 * DataStore and pushes them into ListFileOrFolderArrayAdapter. DataStore also holds the current
 * folder path, display level, the running ListFiles task and the file being played, and new
 * listings usually cancel the task held there first.
 */
package com.gartevia.dropbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.util.List;

import org.apache.log4j.Logger;

import toh.app.studio.mp3player.AudioStreamPreview;
import toh.app.studio.mp3player.IMediaPlaybackService;
import toh.app.studio.mp3player.MusicUtils;
import toh.app.studio.mp3player.R;
import toh.app.utils.CustomDialog;
import toh.app.utils.Log4jConfiguration;
import toh.app.utils.SaveLogUncaughtExceptionHandler;

public class MainActivity extends Activity implements View.OnClickListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	/**
	 * Log4j logger; it is configured in onCreate through Log4jConfiguration.
	 */
	private static Logger			mLog					= Logger.getLogger(MainActivity.class);

	/**
	 * The app key and secret build the AppKeyPair, and the same strings serve as the
	 * SharedPreferences key names under which the access token key and secret are saved.
	 */
	private static final String		ACCESS_KEY				= "YOUR_DROPBOX_APP_KEY";
	private static final String		ACCESS_SECRET			= "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Name of the private SharedPreferences file that holds the saved access token.
	 */
	private static final String		DROPBOX_NAME			= "dropbox_prefs";

	private ListView				mListView;
	/**
	 * Created lazily by the first non-empty listing or back navigation, so most paths check it for
	 * null before use.
	 */
	private ListFileOrFolderArrayAdapter mAdapter;

	private TextView				mTvTitle;
	private RelativeLayout			mLayoutLogin;
	private ImageButton				mLoginBtn;
	private RelativeLayout			mLayoutLogOut;
	private ImageButton				mLogOutBtn;
	private RelativeLayout			mLayoutLoginSuccess;
	private ProgressBar				mProgresLoad;
	private ImageButton				mBtnBack;
	private ImageButton				mBtnPlayer;
	private ImageButton				mBtnBarSignOut;
	private ImageButton				mBtnRefresh;

	/**
	 * Built once in onCreate and handed to DataStore after login, so other classes work on the
	 * same session.
	 */
	private DropboxAPI<AndroidAuthSession> mDropboxApi;

	/**
	 * AppState supplies the message codes that MyUIHandler dispatches on.
	 */
	private AppState				mAppState				= AppState.getInstance();
	/**
	 * Stays null until loggedIn fetches the singleton, so code that can run before login must
	 * check it.
	 */
	private DataStore				mDataStore;
	/**
	 * Created in loggedIn and registered with DataStore; onDestroy removes it again.
	 */
	private MyUIHandler				mMyHandler;

	private Context					mContext;
	/**
	 * True only between onResume and onPause; error dialogs check it so they are not shown while
	 * the activity is in the background.
	 */
	private boolean					mIsRunning;

	// Flag to see if user is successfully log in
	private boolean					isUserLoggedIn;
	// Flag to check when use press Cancel Button
	private boolean					isBtnLoginClick;

	/**
	 * Full Dropbox access rather than an app folder.
	 */
	private static final Session.AccessType	ACCESS_TYPE		= Session.AccessType.DROPBOX;

	/**
	 * Taken from the "LOGIN" extra; when true the activity only logs in and returns a result to
	 * its caller instead of browsing.
	 */
	private boolean					isOtherActivityCall;

	/**
	 * Token for the playback service binding, released in onDestroy.
	 */
	private MusicUtils.ServiceToken	mToken;
	private IMediaPlaybackService	mService				= null;
	/**
	 * Receives the playback service once the asynchronous bind in onCreate completes.
	 */
	private ServiceConnection		osc						= new ServiceConnection() {

																@Override
																public void onServiceConnected(ComponentName classname, IBinder obj) {
																	
																	// Wraps the raw binder in the AIDL interface.
																	mService = IMediaPlaybackService.Stub.asInterface(obj);
																	// The adapter may have been built while mService was
																	// still null, so it is handed the live service here.
																	if (mAdapter != null)
																		mAdapter.updateService(mService);
																}

																@Override
																public void onServiceDisconnected(ComponentName classname) {
																	// Cleared so the adapter code is not given a dead
																	// service on later creation.
																	mService = null;
																}
															};
															
	// Set when the activity is recreated from a saved state
	private boolean isSaveInstanceState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		mLog.info("onCreate");
		
		// Records a recreation so authenticationDropbox shows cached files instead of always
		// reloading the folder.
		if (savedInstanceState != null){
			isSaveInstanceState = true;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_activity_main);
		mContext = this;
		
		
		try {
			// getExtras is null when the activity starts without extras; the resulting exception
			// is swallowed and the flag stays false.
			isOtherActivityCall = getIntent().getExtras().getBoolean("LOGIN");
		} catch (Exception ex) {
		}

		// Start log for app
		Thread.setDefaultUncaughtExceptionHandler(new SaveLogUncaughtExceptionHandler(this));
		// Sets up Log4j after the crash handler is installed, so later failures are logged.
		Log4jConfiguration log4jConfiguration = new Log4jConfiguration(this);
		log4jConfiguration.init();

		
		mTvTitle = (TextView) findViewById(R.id.bar_title);

		mBtnBack = (ImageButton) findViewById(R.id.btn_bar_back);
		mBtnPlayer = (ImageButton) findViewById(R.id.btn_bar_player);
		mBtnRefresh = (ImageButton) findViewById(R.id.btn_bar_refresh);
		mBtnBarSignOut = (ImageButton) findViewById(R.id.btn_bar_signout);
		mBtnBack.setOnClickListener(this);
		mBtnBarSignOut.setOnClickListener(this);
		mBtnPlayer.setOnClickListener(this);
		mBtnRefresh.setOnClickListener(this);
		
		
		mLayoutLogin = (RelativeLayout) findViewById(R.id.login_layout);
		// Initial state: only the login layout is visible; loggedIn swaps it for the success
		// layout.
		mLayoutLogin.setVisibility(View.VISIBLE);

		mLoginBtn = (ImageButton) findViewById(R.id.loginBtn);
		mLoginBtn.setOnClickListener(this);

		mLayoutLogOut = (RelativeLayout) findViewById(R.id.logout_layout);
		mLayoutLogOut.setVisibility(View.GONE);

		mLogOutBtn = (ImageButton) findViewById(R.id.logoutBtn);
		mLogOutBtn.setOnClickListener(this);

		mLayoutLoginSuccess = (RelativeLayout) findViewById(R.id.login_success_layout);
		mLayoutLoginSuccess.setVisibility(View.GONE);

		mProgresLoad = (ProgressBar) findViewById(R.id.progress_load);
		
		
		mListView = (ListView) findViewById(R.id.listView_File);
		// The list grows from the top.
		mListView.setStackFromBottom(false);

		// We create a new AuthSession so that we can use the Dropbox API.
		AppKeyPair appKeys = new AppKeyPair(ACCESS_KEY, ACCESS_SECRET);
		AndroidAuthSession session = null;

		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences(DROPBOX_NAME, 0);
		String key = prefs.getString(ACCESS_KEY, null);
		String secret = prefs.getString(ACCESS_SECRET, null);
		// Both parts must be present to restore the token; a session built with a token reports
		// isLinked, so authenticationDropbox skips the sign-in screen.
		if (key != null && secret != null) {
			AccessTokenPair token = new AccessTokenPair(key, secret);
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE, token);
		} else {
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		}

		mDropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		
		// Binding is asynchronous; mService stays null until osc.onServiceConnected runs.
		mToken = MusicUtils.bindToService(this, osc);
		
		IntentFilter f = new IntentFilter();
		f.addAction("com.app.studio.mp3player.playstatechanged");
		f.addAction("com.app.studio.mp3player.metachanged");
		// Unregistered in onDestroy.
		registerReceiver(mStatusListener, f);
	}
	
	
	/**
	 * Both playback actions trigger the same adapter refresh, so track changes and play/pause
	 * changes update the playing indicator.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			
			String action = intent.getAction();
			
			if (action.equals("com.app.studio.mp3player.metachanged")) {
				if (mAdapter != null)
					mAdapter.onNotificationPlayingChange();
				
				
			} else if (action.equals("com.app.studio.mp3player.playstatechanged")) {
				if (mAdapter != null)
					mAdapter.onNotificationPlayingChange();
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {

		mLog.info("onResume");
		// Set before anything else in onResume so dialogs raised during authentication may show.
		mIsRunning = true;
		super.onResume();
		
		// Lets the adapter resync with playback state that may have changed while paused.
		if (mAdapter != null)
			mAdapter.onResume();
		
		// authenticationDropbox runs on every resume until login succeeds. With a saved token the
		// first pass logs in at once; otherwise it starts the Dropbox auth screen. The resume after
		// returning from it either finishes authentication or, because isBtnLoginClick is now
		// true, closes this activity.
		if (!isUserLoggedIn) {
			authenticationDropbox();
		}

	}

	@Override
	protected void onPause() {
		mLog.info("onPause");
		mIsRunning = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detach the UI handler and stop any file being streamed
		if (mDataStore != null){
			// Removes this activity's handler from DataStore before its views go away.
			mDataStore.removeConnectingHandler(mMyHandler);
				
			// A file still streaming is marked stopped, paused and cleared from DataStore, so no
			// stale playing entry outlives the screen.
			FileDropBox file = mDataStore.getmFileIsPlaying();
			if (file != null){
				file.setPlaying(false);
				AudioStreamPreview.pauseStreamFile();
				mDataStore.setmFileIsPlaying(null);
				
			}
		}
			
		// Matches the registration in onCreate; the service bind token is released too.
		unregisterReceiver(mStatusListener);
		if (mToken != null)
			MusicUtils.unbindFromService(mToken);
		
		mLog.info("Alex test onDestroy");
	}

	/**
	 * Check the authentication of dropbox, if user not login before, we allow to
	 * login Normal
	 */
	private void authenticationDropbox() {

		// authenticationSuccessful is true only after returning from the Dropbox auth screen,
		// while isLinked is true for a session restored from a saved token.
		AndroidAuthSession session = mDropboxApi.getSession();

		// A session built from the saved token is already linked and needs no sign-in.
		if (session.authenticationSuccessful() || session.isLinked()) {
			// MANDATORY call to complete auth.
			// Sets the access token on the session

			try {
				// Only a fresh sign-in has a pending authentication to finish; a restored session
				// is linked already.
				if (!session.isLinked()) {
					session.finishAuthentication();
				}

				// The token is saved every time, so the next onCreate restores the session without
				// signing in.
				TokenPair tokens = session.getAccessTokenPair();

				SharedPreferences prefs = getSharedPreferences(DROPBOX_NAME, 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(ACCESS_KEY, tokens.key);
				edit.putString(ACCESS_SECRET, tokens.secret);
				// commit writes synchronously, before browsing starts.
				edit.commit();

				// Must run before the browsing branch, because it sets mDataStore and mMyHandler,
				// which the code below uses.
				loggedIn(true);

				// Add logic for Login from other Activity
				if (isOtherActivityCall) {
					// A caller that launched this activity only to log in gets RESULT_OK with the
					// original intent.
					Intent localIntent = getIntent();
					setResult(Activity.RESULT_OK, localIntent);
					finish();
				}
				else {
					// The title is the last path segment: "/Music/Rock" splits to ["", "Music",
					// "Rock"], so the title is "Rock" and the back button shows, while "/" splits
					// to an empty array and the title is "Dropbox".
					String path = mDataStore.getCurrentFolderPath();
					
					if (path != null) {
						String[] pathArr = path.split("/");
						if (pathArr.length == 0) {
							mTvTitle.setText("Dropbox");
						} else {
							mTvTitle.setText(pathArr[pathArr.length - 1]);
							mBtnBack.setVisibility(View.VISIBLE);	
						}
					}
					
					
					// Any listing task still running is cancelled before a new one starts;
					// exceptions from cancel are ignored.
					ListFiles curentList = mDataStore.getmCurrentListFiles();
					if (curentList != null && !curentList.isCancelled()) {
						try{
							curentList.cancel(true);
						}catch(Exception ig){
							
						}
					}
					
					// After recreation, cached files are shown without a network fetch; a fetch
					// runs only when the cache for this path is empty.
					if (this.isSaveInstanceState) {

						mProgresLoad.setVisibility(View.GONE);
						
						mDataStore.getDisplayLevel();
						List<FileDropBox> listFile = mDataStore.getListFileFromParentPath(false, path);						
						if (listFile.size() > 0) {
							if (mAdapter == null) {
								mAdapter = new ListFileOrFolderArrayAdapter(listFile, mContext, mMyHandler, this.mService);
								mListView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyDataSetChangedUpdateFile(listFile);
							}
						} else {
							// Nothing cached, so show progress until the ListFiles result arrives
							// as a handler message.
							mProgresLoad.setVisibility(View.VISIBLE);
							ListFiles list = new ListFiles(mDropboxApi, path, mContext);
							list.execute();
							mDataStore.setmCurrentListFiles(list);
						}						
					} else {

						// Show cached files at once, then reload the current folder
						List<FileDropBox> listFile = mDataStore.getListFileFromParentPath(false, path);						
						if (listFile.size() > 0) {
							if (mAdapter == null) {
								mAdapter = new ListFileOrFolderArrayAdapter(listFile, mContext, mMyHandler, mService);
								mListView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyDataSetChangedUpdateFile(listFile);
							}
						} 						

						// On a normal start the folder is always reloaded from Dropbox, even when
						// cached files are already on screen.
						ListFiles list = new ListFiles(mDropboxApi, path, mContext);
						list.execute();
						mDataStore.setmCurrentListFiles(list);
					}
				}

			} catch (IllegalStateException e) {
				// Raised by the session calls above; when it comes before loggedIn, isUserLoggedIn
				// stays false and the next onResume tries again.
				CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
				mLoginFailDialog.setTitle("Error!");
				mLoginFailDialog.setMessage("Error during Dropbox authentication");
				mLoginFailDialog.show();
			}
		} else {
			// Check if user press Cancel Button
			if (isBtnLoginClick) {
				if (mDataStore != null) {
					mDataStore.setDropboxApi(null);
				}
				finish();
			} else {
				// First pass without a saved token: the flag is set before launching the auth
				// screen, so the resume on return takes the cancel branch if sign-in did not
				// succeed.
				isBtnLoginClick = true;
				mDropboxApi.getSession().startAuthentication(this);
			}

		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		int ViewId = v.getId();
		
		// Manual login; the flag makes a later failed return close the activity.
		if (ViewId == R.id.loginBtn) {
			isBtnLoginClick = true;
			mDropboxApi.getSession().startAuthentication(this);

		} else if (ViewId == R.id.btn_bar_signout) {
			// Sign-out in the bar only opens the logout confirmation layout; logoutBtn does the
			// actual logout.
			if (isUserLoggedIn) {
				mLayoutLogOut.setVisibility(View.VISIBLE);
				mLayoutLoginSuccess.setVisibility(View.GONE);
				mLogOutBtn.setClickable(true);
			}

		} else if (ViewId == R.id.logoutBtn) {
			if (isUserLoggedIn) {

				// Sets the login preference with the flag pair reversed from the one loggedIn
				// sets.
				MusicUtils.setLoginDropboxPref(mContext, true, false);
					
				// Playback of a streamed file is stopped before the session is dropped.
				FileDropBox file = mDataStore.getmFileIsPlaying();
					if (file != null){
						file.setPlaying(false);
						AudioStreamPreview.pauseStreamFile();
						mDataStore.setmFileIsPlaying(null);
					}
				
				// Unlinking clears the session's token; removing the saved prefs keeps onCreate
				// from restoring it.
				mDropboxApi.getSession().unlink();
				// The saved token goes too, so the next start signs in again.
				getSharedPreferences(DROPBOX_NAME, 0).edit().remove(ACCESS_KEY).remove(ACCESS_SECRET).commit();
				// DataStore keeps the same client object, now unlinked.
				mDataStore.setDropboxApi(mDropboxApi);
				
				if (mAdapter != null) {
					mAdapter.notifyDataSetChangedUpdateFile(null);
				}
				finish();
			}
		} else if (ViewId == R.id.btn_bar_refresh) {			
			// where user can lose connection, user can refresh screen
			ListFiles curentList = mDataStore.getmCurrentListFiles();
			// A refresh first stops the running listing.
			if (curentList != null && !curentList.isCancelled()) {
				try{
					curentList.cancel(true);
				}catch(Exception ig){
					
				}
			}
			
			// A fetch starts only with an active network; offline, an err_network dialog is shown
			// if the activity is running.
			ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				mProgresLoad.setVisibility(View.VISIBLE);

				String currentFolderPath = mDataStore.getCurrentFolderPath();
				ListFiles list = new ListFiles(mDropboxApi, currentFolderPath, mContext);
				list.execute();
				mDataStore.setmCurrentListFiles(list);
			}
			else {
				String mes = this.getResources().getString(R.string.err_network);
				CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
				mLoginFailDialog.setTitle("Error!");
				mLoginFailDialog.setMessage(mes);					
				if (mIsRunning) {
					mLoginFailDialog.show();
				}
			}

		}
		else if (ViewId == R.id.btn_bar_player) {
			// The player button is a plain back: it calls the base class directly, bypassing this
			// class's folder navigation in onBackPressed.
			super.onBackPressed();
		} else if (ViewId == R.id.btn_bar_back) {
			// The bar back button goes up one folder from the current display level.
			int currentLevel = mDataStore.getDisplayLevel();
			backFolder(currentLevel);
		}

	}

	private void loggedIn(boolean userLoggedIn) {
		// authenticationDropbox and onResume test this flag, and MyUIHandler ignores every message
		// while it is false.
		isUserLoggedIn = userLoggedIn;
		if (userLoggedIn) {

			// Sets the login preference with the flag pair reversed from the one logout sets.
			MusicUtils.setLoginDropboxPref(mContext, false, true);
			
			mLog.info("userLoggedIn: " + userLoggedIn);
			mDataStore = DataStore.getInstance(this);
			mTvTitle.setText("Dropbox");
			
			// The handler is created here on the main thread, so its messages run on the UI
			// thread.
			mMyHandler = new MyUIHandler();
			mDataStore.setConnectingHandler(mMyHandler);
			mDataStore.setDropboxApi(mDropboxApi);
			mLayoutLogin.setVisibility(View.GONE);
			mLayoutLoginSuccess.setVisibility(View.VISIBLE);
			// Progress stays visible until the first listing message arrives.
			mProgresLoad.setVisibility(View.VISIBLE);
			if (mAdapter != null) {
				// Empties a list left from an earlier session.
				mAdapter.notifyDataSetChangedUpdateFile(null);
			}
		} else {
			mLayoutLogOut.setVisibility(View.GONE);
			mLayoutLogin.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Receives results from listing and download tasks and clicks relayed by the adapter,
	 * dispatching on the AppState code in msg.what.
	 */
	private class MyUIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			if (MainActivity.this.isUserLoggedIn) {
				// A finished listing is shown only if its ParentPath is still the current folder:
				// if the user opened "/A" and then "/B", a late result for "/A" is not shown.
				if (msg.what == mAppState.STATE_LOAD_FILE) {
					String refreshPath = msg.getData().getString("ParentPath");
					String currentFolderPath = mDataStore.getCurrentFolderPath();
					List<FileDropBox> files = mDataStore.getListFileFromParentPath(true, refreshPath);
					if (refreshPath.equals(currentFolderPath)) {
						mLog.info("Alex test files.size: " + files.size());
						mLog.info("Alex test mAdapter: " + String.valueOf(mAdapter));
						mProgresLoad.setVisibility(View.GONE);
						if (mAdapter == null){
							mAdapter = new ListFileOrFolderArrayAdapter(files, mContext, mMyHandler, mService);
							mListView.setAdapter(mAdapter);
						}else {
							mAdapter.notifyDataSetChangedUpdateFile(files);
						}
						
					}
				} else if (msg.what == mAppState.STATE_LOAD_FILE_ERROR) {
					// Load errors are reported only in the foreground and only for the current
					// folder; the text depends on whether a network is active.
					if (mIsRunning) {
						String refreshPaht = msg.getData().getString("ParentPath");
						String currentFolderPath = mDataStore.getCurrentFolderPath();
						if (refreshPaht.equals(currentFolderPath)) {
							
							ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
							String mes = null;
							if (networkInfo != null && networkInfo.isConnected()) {
								mes = MainActivity.this.getResources().getString(R.string.list_file_error);
							} else {
								mes = MainActivity.this.getResources().getString(R.string.err_network);
							}
							mProgresLoad.setVisibility(View.GONE);
							CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
							mLoginFailDialog.setTitle("Error!");
							mLoginFailDialog.setMessage(mes);
							mLoginFailDialog.show();
							
						}
					}

				} else if (msg.what == mAppState.STATE_GET_LIST_FILE) {
					// The user opened a folder; the message carries its Dropbox path.
					String filePath = msg.getData().getString("DROPBOX_FILE_PATH");
					FileDropBox file = mDataStore.getFileFromPath(filePath);
					mLog.info("list file mfile: " + file);
					
					ListFiles curentList = mDataStore.getmCurrentListFiles();
					if (curentList != null && !curentList.isCancelled()) {
						try{
							curentList.cancel(true);
						}catch(Exception ig){
							
						}
					}
					
					
					if (file != null) {
						mProgresLoad.setVisibility(View.VISIBLE);

						if (mAdapter != null) {
							mAdapter.notifyDataSetChangedUpdateFile(null);
						}

						mTvTitle.setText(file.getmFileName());
						mBtnBack.setVisibility(View.VISIBLE);
						
						String currentFolderPath = file.getmFilePath();
						
						// The new display level is the opened entry's getmFileID() plus one,
						// stored together with its path.
						mDataStore.setDisplayLevelAndPath(file.getmFileID() + 1, currentFolderPath);
						
						// Cached entries for the folder are shown at once, then a fetch refreshes
						// them.
						List<FileDropBox> listFile = mDataStore.getListFileFromParentPath(false, currentFolderPath);
						
						if (listFile.size() > 0) {
							if (mAdapter == null) {
								mAdapter = new ListFileOrFolderArrayAdapter(listFile, mContext, mMyHandler, mService);
								mListView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyDataSetChangedUpdateFile(listFile);
							}
						}

						ListFiles list = new ListFiles(mDropboxApi, currentFolderPath, mContext);
						list.execute();
						mDataStore.setmCurrentListFiles(list);
					} else {
						// where user can lose connection, user can refresh screen
						ConnectivityManager connMgr2 = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo2 = connMgr2.getActiveNetworkInfo();
						if (networkInfo2 != null && networkInfo2.isConnected()) {
							mAdapter.notifyDataSetChangedUpdateFile(null);
							mProgresLoad.setVisibility(View.VISIBLE);

							String currentFolderPath = mDataStore.getCurrentFolderPath();
							ListFiles list = new ListFiles(mDropboxApi, currentFolderPath, mContext);
							list.execute();
							mDataStore.setmCurrentListFiles(list);
							mLog.info("list file data lose load again currentFolderPath: " + currentFolderPath);
						} else {
							String mes = MainActivity.this.getResources().getString(R.string.err_network);
							CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
							mLoginFailDialog.setTitle("Error!");
							mLoginFailDialog.setMessage(mes);
							
							if (mIsRunning) {
								mLoginFailDialog.show();
							}
						}
					}

				} 				
				else if (msg.what == mAppState.STATE_DOWNLOAD_FILE) {					
					
					// The user asked to download a file; it is marked downloading so the adapter
					// can show that before the task starts.
					String filePath = msg.getData().getString("DROPBOX_FILE_PATH");					
					FileDropBox file = mDataStore.getFileFromPath(filePath);
					if (file != null){
						file.setDownLoading(true);
					
						if (mAdapter != null) {						
							mAdapter.notifyDataSetChanged();							
						}
					
						// DownloadFile reports back with STATE_DOWNLOAD_FILE_DONE or
						// STATE_DOWNLOAD_FILE_ERROR.
						DownloadFile downLoFile = new DownloadFile(MainActivity.this.mContext, file);
						downLoFile.execute();
					}else {						
						// where user can lose connection, user can refresh screen
						ListFiles curentList = mDataStore.getmCurrentListFiles();
						if (curentList != null && !curentList.isCancelled()) {
							try{
								curentList.cancel(true);
							}catch(Exception ig){
								
							}
						}
						
						ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
						if (networkInfo != null && networkInfo.isConnected()) {
							mAdapter.notifyDataSetChangedUpdateFile(null);
							mProgresLoad.setVisibility(View.VISIBLE);

							String currentFolderPath = mDataStore.getCurrentFolderPath();
							ListFiles list = new ListFiles(mDropboxApi, currentFolderPath, mContext);
							list.execute();
							mDataStore.setmCurrentListFiles(list);
							mLog.info("download data lose load again currentFolderPath: " + currentFolderPath);
						}
						else {							
							String mes = MainActivity.this.getResources().getString(R.string.err_network);
							CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
							mLoginFailDialog.setTitle("Error!");
							mLoginFailDialog.setMessage(mes);					
							if (mIsRunning) {
								mLoginFailDialog.show();
							}
						}
					}
					
				} 
				else if (msg.what == mAppState.STATE_DOWNLOAD_FILE_DONE) {					
					// Redraws the list so the finished download's state shows.
					if (mAdapter != null) {							
						mAdapter.notifyDataSetChanged();
					}					
				} 
				else if (msg.what == mAppState.STATE_DOWNLOAD_FILE_ERROR) {
					// The list is redrawn to clear the downloading state, then a dialog names a
					// download or network error.
					if (mIsRunning) {
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						
						ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
						String mes = null;
						if (networkInfo != null && networkInfo.isConnected()) {
							mes = MainActivity.this.getResources().getString(R.string.download_file_error);
						} else {
							mes = MainActivity.this.getResources().getString(R.string.err_network);
						}
						
						CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
						mLoginFailDialog.setTitle("Error!");
						mLoginFailDialog.setMessage(mes);
						mLoginFailDialog.show();

					}
				} else if (msg.what == mAppState.STATE_LOAD_FILE_REFRESH) {
					// A refresh request from elsewhere reloads the current folder, with the same
					// connectivity check as the refresh button.
					ListFiles curentList = mDataStore.getmCurrentListFiles();
					if (curentList != null && !curentList.isCancelled()) {
						try{
							curentList.cancel(true);
						}catch(Exception ig){
							
						}
					}
					
					ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected()) {
						mAdapter.notifyDataSetChangedUpdateFile(null);
						mProgresLoad.setVisibility(View.VISIBLE);

						String currentFolderPath = mDataStore.getCurrentFolderPath();
						ListFiles list = new ListFiles(mDropboxApi, currentFolderPath, mContext);
						list.execute();
						mDataStore.setmCurrentListFiles(list);
						mLog.info("data lose load again currentFolderPath: " + currentFolderPath);
					} else {
						String mes = MainActivity.this.getResources().getString(R.string.err_network);
						CustomDialog mLoginFailDialog = new CustomDialog(mContext, null);
						mLoginFailDialog.setTitle("Error!");
						mLoginFailDialog.setMessage(mes);
						if (mIsRunning) {
							mLoginFailDialog.show();
						}
					}
				}
				else if (msg.what == mAppState.STATE_NOTIFICATION_PLAYING_CHANGE){
					// Same handling as the playback broadcasts in mStatusListener.
					if (mAdapter != null)
						mAdapter.onNotificationPlayingChange();
				}
				else if (msg.what == mAppState.STATE_STREAM_FINISH){
					// Same handling as onCompletion.
					if (mAdapter != null)
						mAdapter.onStreamFinish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A non-null client in DataStore means browsing after login; otherwise the activity is
		// still at the login stage.
		if (mDataStore != null && mDataStore.getDropboxApi() != null) {
			int currentLevel = mDataStore.getDisplayLevel();
			// Level 0 is the Dropbox root folder
			if (currentLevel == 0 && mLayoutLogOut.getVisibility() != View.VISIBLE) {
				super.onBackPressed();
			} 
			else if (mLayoutLogOut.getVisibility() == View.VISIBLE) {
				// An open logout confirmation is dismissed first.
				mLayoutLoginSuccess.setVisibility(View.VISIBLE);
				mLayoutLogOut.setVisibility(View.GONE);
			} 
			else if (mLoginBtn.isClickable()) {
				// Otherwise back moves up one folder.
				backFolder(currentLevel);
			}

		} 
		else if (isOtherActivityCall) {
			// A caller that launched this activity only to log in gets RESULT_CANCELED when the
			// user backs out before login.
			Intent localIntent = getIntent();
			setResult(RESULT_CANCELED, localIntent);
			finish();
		} 
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Goes up one folder and shows its cached files.
	 * 
	 * @param currentLevel
	 *            display level of the folder being left
	 */
	private void backFolder(int currentLevel) {
		// No fetch runs here; the parent folder is filled from cache only.
		mProgresLoad.setVisibility(View.GONE);

		currentLevel -= 1;

		String currentPath = mDataStore.getCurrentFolderPath();
		// If the parent of "/Music/Rock" comes back as "/Music/", it splits to ["", "Music"], the
		// title becomes "Music" and the trailing slash is cut to give "/Music"; a parent of "/"
		// splits to an empty array, keeps its slash and titles "Dropbox".
		currentPath = mDataStore.getParentPathFromChildPath(currentPath);
		String[] pathArr = currentPath.split("/");
		if (pathArr.length == 0) {
			mTvTitle.setText("Dropbox");
		} else {
			mTvTitle.setText(pathArr[pathArr.length - 1]);
			if (currentPath.charAt(currentPath.length() - 1) == '/') {
				currentPath = currentPath.substring(0, currentPath.length() - 1);
			}
		}
		// Level and path are stored together so later listings and back presses agree.
		mDataStore.setDisplayLevelAndPath(currentLevel, currentPath);
		List<FileDropBox> listFile = mDataStore.getListFileFromParentPath(false, currentPath);

		// With no adapter yet, one is built from the cached parent list even when that list is
		// empty.
		if (mAdapter == null) {
			mAdapter = new ListFileOrFolderArrayAdapter(listFile, mContext, mMyHandler, mService);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChangedUpdateFile(listFile);
		}
		
		// Back at the root folder
		if (currentLevel == 0) {
			mBtnBack.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {		
		// Called when the media player finishes a stream; the adapter resets its playing state.
		if (mAdapter != null)
			mAdapter.onStreamFinish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		// Releases the streaming player, clears the playing file and shows a short failure toast.
		AudioStreamPreview.onReleaseMedia();
		
		FileDropBox file = mDataStore.getmFileIsPlaying();			
		if (file != null){
			mDataStore.setmFileIsPlaying(null);
			file.setPlaying(false);
			mAdapter.notifyDataSetChanged();				
		}
		
		Toast.makeText(this, R.string.mes_stream_fail, Toast.LENGTH_SHORT).show();
		
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	
}
