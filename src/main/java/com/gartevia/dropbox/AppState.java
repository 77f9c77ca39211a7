package com.gartevia.dropbox;

public class AppState {
	
	private static final AppState instance = new AppState();
	
	/**
	 * Application release
	 */
	public boolean IS_APP_RELEASE = true;
	
	private int STATE_BASE = 0;
	public final int STATE_NULL = STATE_BASE ++;
	public final int STATE_GET_LIST_FILE = STATE_BASE ++;
	/**
	 * Post-increment yields the value before incrementing, so after STATE_NULL's 0 the codes run 1,
	 * 2, 3 and on in field order. Moving or inserting a field renumbers every code after it.
	 */
	public final int STATE_DOWNLOAD_FILE = STATE_BASE ++;
	public final int STATE_DOWNLOAD_FILE_DONE = STATE_BASE++;
	public final int STATE_DOWNLOAD_FILE_ERROR = STATE_BASE++;
	
	public final int STATE_LOAD_FILE = STATE_BASE++;
	public final int STATE_LOAD_FILE_ERROR = STATE_BASE++;
	public final int STATE_LOAD_FILE_REFRESH = STATE_BASE++;
	
	public final int STATE_NOTIFICATION_PLAYING_CHANGE = STATE_BASE++;
	
	public final int STATE_STREAM_FINISH = STATE_BASE++;
	
	public final int STATE_CREATE_NEW_PLAYLIST = STATE_BASE++;
	
	public static AppState getInstance(){
		return instance;
	}
}
