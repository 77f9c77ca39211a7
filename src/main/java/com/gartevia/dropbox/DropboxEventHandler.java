package com.gartevia.dropbox;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Comitter run as many threads change UI content
 *
 */
public class DropboxEventHandler {
    
    private Context context = null;
    
    /**
     * Copy-on-write, so handlers may be added or removed while a message is being posted.
     */
    protected CopyOnWriteArrayList<Handler> handlerSet = null;

    public DropboxEventHandler(Context context) {
    	this.handlerSet = new CopyOnWriteArrayList<Handler>();
		this.context = context;
    }
    /**
     * Add event check handler to the handler set if it doesn't already exist in
     * that set.
     * 
     * @param newHandler
     */
    public void addUiHandler(Handler newHandler){
		if( newHandler != null ){
			// A handler is registered at most once, and null is ignored.
			if(!handlerSet.contains( newHandler )){
				handlerSet.add( newHandler );
		    }
		}
	}
    /**
     * Remove event check handler from the handler set.
     * 
     * @param worker
     */
    public void removeHandler(Handler worker){
		if(worker != null){
			handlerSet.remove(worker);
		}
	}
    /**
     * Constructs a new empty message with specific message code and posts it to
     * all registered handlers of the handler set.
     * 
     * @param what
     *            Message code identifying the type of the message.
     */
    private void postEmptyMessage( int what ){
    	Message m = new Message();
    	m.what = what;
        postMessage( m );
    }
    /**
     * Posts a copy of a specific message to all registered handlers of the
     * handler set. Posts the handlers a fresh copy of the message created by
     * the calling handler.
     * 
     * @param m
     *            Message to post.
     */
    private void postMessage(Message m){
    	
    	// Each handler gets its own copy because an Android Message can be queued only once, so
    	// sending one instance to several handlers would fail. The iterator walks a snapshot of
    	// the set.
    	Iterator<Handler> iterator = handlerSet.iterator();
    	
    	while (iterator.hasNext()) {
    		Handler handler = iterator.next();
    		final Message msgTem = new Message();
    		msgTem.copyFrom(m);
    		handler.sendMessage(msgTem);
    	}
    }
    /**
     * Files of a parent path have been loaded
     */
    public void onLoadFilesSuccess(String path) {
    	Message m = new Message();
		// Receivers read the folder from "ParentPath"; what is AppState STATE_LOAD_FILE.
		m.what = AppState.getInstance().STATE_LOAD_FILE;
		Bundle bundle = new Bundle();
		bundle.putString("ParentPath", path);
		m.setData(bundle);
		postMessage(m);
    }
    
    public void onLoadFilesError(String path, String mMessage){
		Message m = new Message();
		// Error messages carry both "ParentPath" and "ErrorMessage".
		m.what = AppState.getInstance().STATE_LOAD_FILE_ERROR;
		Bundle bundle = new Bundle();
		bundle.putString("ParentPath", path);
		bundle.putString("ErrorMessage", mMessage);
		m.setData(bundle);
		postMessage(m);
    }
    
    /**
     * Global commit file success
     * @param path
     */
    public void onDownloadSuccess(String path) {
    	Message m = new Message();
		m.what = AppState.getInstance().STATE_DOWNLOAD_FILE_DONE;
		
		
		Bundle bundle = new Bundle();
		// Download success uses the key "PATH", not "ParentPath", for the parent folder.
		bundle.putString("PATH", path);
		m.setData(bundle);
		
		postMessage(m);
    }
    
    /**
     * Global commit file error
     * @param mMessage
     */
    public void onDownloadError(String mMessage) {
    	Message m = new Message();
		m.what = AppState.getInstance().STATE_DOWNLOAD_FILE_ERROR;
		
		Bundle bundle = new Bundle();
		bundle.putString("ErrorMessage", mMessage);
		m.setData(bundle);
		
		postMessage(m);
    }
    
    /**
     * A data lose has happened
     */
    public void onDataLose() {
    	Message m = new Message();
		// Carries no data, so receivers only see the STATE_LOAD_FILE_REFRESH code.
		m.what = AppState.getInstance().STATE_LOAD_FILE_REFRESH;
		
		postMessage(m);
    }
    
    /**
     * On notification playing state change
     */
    public void onNotifiPlayingStateChange() {
    	Message m = new Message();
		m.what = AppState.getInstance().STATE_NOTIFICATION_PLAYING_CHANGE;
		
		postMessage(m);
    }
    
    /**
     * On stream end
     */
    public void onStreamFinish() {
    	Message m = new Message();
		m.what = AppState.getInstance().STATE_STREAM_FINISH;
		
		postMessage(m);
    }
    
    /**
     * On create new play list
     */
    public void onCreateNewPlayList() {
    	Message m = new Message();
		m.what = AppState.getInstance().STATE_CREATE_NEW_PLAYLIST;
		
		postMessage(m);
    }
}
