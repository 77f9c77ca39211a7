/*
 * Stores three kinds of records in one SQLite database: which file paths belong to which cloud
 * playlist id, one saved playing time per song id, and local playlists as rows of name, audio path
 * and audio id. Every public method runs inside the same lock, so calls on one instance never
 * overlap. Most write methods close the database when done, and the next call's
 * getWritableDatabase or getReadableDatabase reopens it. The list readers return null rather than
 * an empty list when nothing matches. The count methods return -1 while isCheckRemember is false.
 */
package com.gartevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	
    // Database Version
	    private static final int DATABASE_VERSION = 1;
	    // Database Name
	    private static final String DATABASE_NAME = "SoundCloudManage";
	    /**
	     * Gates the three count methods, which return -1 while it is false; it is private and
	     * assigned nowhere else in this class.
	     */
	    private boolean isCheckRemember = false;
	    /**
	     * Guards every public method; Java locks are reentrant, so addPlayListSong and
	     * updateSongTiming can call other locked methods of this class while already holding it.
	     */
	    private Object mLock = new Object();
	    // Table names
	    private static final String TABLE_CLOUND_PLAYLIST = "cloundPlaylist";
	    private static final String TABLE_STORE_SONG_PLAYING_TIME = "songPLayingTime";
	    private static final String TABLE_PLAYLIST = "Playlist";
	    // Table column names
	    private static final String CLOUND_PLAYLIST_KEY_PLAYLIST_ID = "playListID";
	    private static final String CLOUND_PLAYLIST_KEY_CLOUND_FILE_PATH = "filePath";
	    private static final String SONG_PLAYING_TIME_KEY_SONG_ID = "songID";
	    private static final String SONG_PLAYING_TIME_KEY_SONG_TIMING = "songTime";
	    private static final String PLAYLIST_NAME = "PlayListName";
	    private static final String PLAYLIST_AUDIO_PATH = "AudioName";
	    private static final String PLAYLIST_AUDIO_ID = "AudioId";
	    /**
	     * The composite primary key lets a file path appear at most once per playlist id; a
	     * duplicate insert fails and SQLiteDatabase.insert returns -1.
	     */
	    private final String CREATE_TABLE_CLOUND_PLAYLIST = "CREATE TABLE " + TABLE_CLOUND_PLAYLIST + "(" + CLOUND_PLAYLIST_KEY_PLAYLIST_ID + " TEXT NOT NULL," 
	            												  + CLOUND_PLAYLIST_KEY_CLOUND_FILE_PATH + " TEXT NOT NULL" + 
	            														  ",PRIMARY KEY (" + CLOUND_PLAYLIST_KEY_PLAYLIST_ID 
	            														  				+ "," + CLOUND_PLAYLIST_KEY_CLOUND_FILE_PATH + "))";
	    /**
	     * songID is the primary key, so each song has at most one stored time; the time is kept as
	     * text.
	     */
	    private final String CREATE_TABLE_STORE_SONG_PLAYING_TIME = "CREATE TABLE " + TABLE_STORE_SONG_PLAYING_TIME + "(" + SONG_PLAYING_TIME_KEY_SONG_ID + " TEXT NOT NULL PRIMARY KEY," 
							  + SONG_PLAYING_TIME_KEY_SONG_TIMING + " TEXT NOT NULL" + ")";
	    /**
	     * This table has no key, so only the check in addPlayListSong keeps one row per name and
	     * path; the readers depend on the column order name, path, id, read as indexes 0, 1 and 2.
	     */
	    private final String CREATE_TABLE_PLAYLIST= "CREATE TABLE " + TABLE_PLAYLIST + "(" + PLAYLIST_NAME + " TEXT NOT NULL," 
								  + PLAYLIST_AUDIO_PATH + " TEXT NOT NULL" + "," + PLAYLIST_AUDIO_ID + " TEXT NOT NULL)";
	    private Context mContext;
	 
	    /**
	     * No database is opened here; SQLiteOpenHelper opens it on the first get call, which runs
	     * onCreate if the file does not exist yet.
	     */
	    public DatabaseHandler(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        mContext = context;
	    }
	 
	    // Creating Tables
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        // Creates all three tables on first open; none references another, so their order does
	        // not matter.
	        db.execSQL(CREATE_TABLE_CLOUND_PLAYLIST);
	        db.execSQL(CREATE_TABLE_STORE_SONG_PLAYING_TIME);
	        db.execSQL(CREATE_TABLE_PLAYLIST);
	    }
	 
	    // Upgrading database
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Drop older table if existed
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLOUND_PLAYLIST);
	        // Stored data is dropped rather than migrated; this runs only if DATABASE_VERSION is
	        // raised above the version on the device.
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STORE_SONG_PLAYING_TIME);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
	        // Create tables again
	        onCreate(db);
	    }
	    
	    /**
	     * All CRUD(Create, Read, Update, Delete) Operations
	     */
	    

	    // Adding a song to a cloud playlist; returns -1 if it is already there
	    public int addSongCloundToPlaylist(String playListID, String songPath) {
	    	// Checks for an existing pair before inserting, so a duplicate returns -1 instead of
	    	// reaching the key conflict; that early return does not close the database.
	    	synchronized (mLock) {
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	String query = "Select * from " + TABLE_CLOUND_PLAYLIST + " Where " 
	    			+ CLOUND_PLAYLIST_KEY_PLAYLIST_ID + " = ? AND "
	    			+ CLOUND_PLAYLIST_KEY_CLOUND_FILE_PATH + " = ?";
	    	Cursor cursor = db.rawQuery(query, new String[]{playListID,songPath});
	    	if (cursor != null && cursor.moveToFirst()) {
	    		cursor.close();
	    		return -1;
	    	}
	    	if (cursor != null)
	    		cursor.close();
	        ContentValues values = new ContentValues();
	        values.put(CLOUND_PLAYLIST_KEY_PLAYLIST_ID, playListID);
	        values.put(CLOUND_PLAYLIST_KEY_CLOUND_FILE_PATH, songPath);
	     
	        // Inserting Row
	        int rowId = (int) db.insert(TABLE_CLOUND_PLAYLIST, null, values);
	        // Closing here means the next call reopens the database through the helper.
	        db.close(); // Closing database connection
	        
	        // On success this is the new row id; -1 means the insert failed.
	        return rowId;
	    	}
	    }
	    
	    // Adding a playing time record; returns -1 if the song already has one
	    private int addSongPlayingTime(String songID, String timing) {
	    	// Only updateSongTiming calls this, and it ignores the result; -1 here just means the
	    	// song already has a row.
	    	synchronized (mLock) {
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	String query = "Select * from " + TABLE_STORE_SONG_PLAYING_TIME + " Where " 
	    			+ SONG_PLAYING_TIME_KEY_SONG_ID + " = ?";
	    	Cursor cursor = db.rawQuery(query, new String[]{songID});
	    	if (cursor != null && cursor.moveToFirst()) {
	    		cursor.close();
	    		return -1;
	    	}
	    	if (cursor != null)
	    		cursor.close();
	    	
	        ContentValues values = new ContentValues();
	        values.put(SONG_PLAYING_TIME_KEY_SONG_ID, songID);
	        values.put(SONG_PLAYING_TIME_KEY_SONG_TIMING, timing);
	     
	        // Inserting Row
	        int rowId = (int) db.insert(TABLE_STORE_SONG_PLAYING_TIME, null, values);
	        db.close(); // Closing database connection
	        
	        return rowId;
	    	}
	    }
	    
	    // Adding a song to a local playlist, replacing an entry for the same path with another audio id
	    public int addPlayListSong(String playList, String songPath, String AudioID) {
	    	synchronized (mLock) {
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	String query = "Select * from " + TABLE_PLAYLIST + " Where " 
	    			+ PLAYLIST_NAME + " = ? AND "
	    			+ PLAYLIST_AUDIO_PATH + " = ?";
	    	Cursor cursor = db.rawQuery(query, new String[]{playList,songPath});
	    	if (cursor != null && cursor.moveToFirst()) {
	    		// Column 2 is AudioId. If the stored id matches the new one, ignoring case,
	    		// nothing changes and the method returns -1.
	    		if (cursor.getString(2) == null || cursor.getString(2).equalsIgnoreCase(AudioID)) {
	    			cursor.close();
	    			db.close();
					return -1;
				}
	    		else {
	    			// Replaces an entry that has a different id. Example: the row (A, p, "5") with
	    			// new id "7" is deleted, then (A, p, "7") is inserted and its row id is
	    			// returned.
	    			deleteSongPlayList(playList, songPath, cursor.getString(2));
	    			// deleteSongPlayList closes the database, so it must be fetched again before
	    			// the insert below.
	    			db = this.getWritableDatabase();
	    		}
	    		cursor.close();
	    	}
	    	else if (cursor != null)
		    	cursor.close();
	    	
	        ContentValues values = new ContentValues();
	        values.put(PLAYLIST_NAME, playList);
	        values.put(PLAYLIST_AUDIO_PATH, songPath);
	        values.put(PLAYLIST_AUDIO_ID, AudioID);
	     
	        // Inserting Row
	        int rowId = (int) db.insert(TABLE_PLAYLIST, null, values);
	        db.close(); // Closing database connection
	        
	        return rowId;
	    	}
	    }
	    
	    /**
	     * Returns the file paths (column 1) stored for a cloud playlist id, in cursor order, or
	     * null when the id has no rows.
	     */
	    public List<String> getAllSongFromPlaylist(String playListID)
	    {
	    	synchronized (mLock) {
	    	List<String> playLists = null;
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT  * FROM " + TABLE_CLOUND_PLAYLIST + " Where " + CLOUND_PLAYLIST_KEY_PLAYLIST_ID + " = ?";
            Cursor cursor = null;
            
            try {
	            cursor = db.rawQuery(selectQuery, new String[]{playListID});
	     
	            // looping through all rows and adding to list
	            if (cursor.moveToFirst()) {
	                do {
	                	if (playLists == null)
	                		playLists = new ArrayList<String>();
	                	playLists.add(cursor.getString(1));
	                } while (cursor.moveToNext());
	                // The finally block also closes the cursor, so it is closed even when rawQuery
	                // or a read throws.
	                cursor.close();
	            }
     
	            // return list
            }
	        finally {
	        	if (cursor != null)
	                cursor.close();
	        }
            
	        return playLists;
	    	}
	    }
	    
	    /**
	     * Returns the stored time for songID, or null when none is saved; the primary key allows
	     * at most one row, so the loop sets result at most once.
	     */
	    public String getSongTiming(String songID) {
	    	synchronized (mLock) {
	    	String result = null;
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT  * FROM " + TABLE_STORE_SONG_PLAYING_TIME + " Where " + SONG_PLAYING_TIME_KEY_SONG_ID + " = ?";
            Cursor cursor = null;
            
            try {
	            cursor = db.rawQuery(selectQuery, new String[]{songID});
	     
	            // the last matching row wins
	            if (cursor.moveToFirst()) {
	                do {
	                	result = cursor.getString(1);
	                } while (cursor.moveToNext());
	                cursor.close();
	            }
            }
	        finally {
	        	if (cursor != null)
	                cursor.close();
	        }
            
	        return result;
	    	}
	    }
	 
	    // Getting all songs of a local playlist as "path;id"
	    public List<String> getAllSongsPlayListLocal(String PlaylistName) {
	    	// Each entry joins path and id with ';'. Example: path "/m/a.mp3" with id "12" gives
	    	// "/m/a.mp3;12". Returns null for a playlist with no rows.
	    	synchronized (mLock) {
	        List<String> songs = null;
	        String selectQuery = "Select * from " + TABLE_PLAYLIST + " Where " + PLAYLIST_NAME + " = ?";
	        Cursor cursor = null;
	        SQLiteDatabase db = this.getReadableDatabase();
	        try {
	        	cursor = db.rawQuery(selectQuery, new String[]{PlaylistName});
		        // looping through all rows and adding to list
		        if (cursor.moveToFirst()) {
		            do {
		        	String songName = cursor.getString(1);
		        	String songID = cursor.getString(2);
		        	
		        	if (songs == null)
						songs = new ArrayList<String>();
		        	songs.add(songName + ";" + songID);
		            } while (cursor.moveToNext());
		            cursor.close();
		        }
	        }
	        finally {
	        	if (cursor !=null)
	        		cursor.close();
	        }
	        
	     
	        // return song list
	        return songs;
	    	}
	    }
	 
	 
	    // Getting the sorted names of all local playlists
	    public List<String> getAllPlayListLocal() {
	    	// Builds the list of distinct playlist names from column 0 of every row. Example: rows
	    	// named "b", "A", "b" give ["A", "b"].
	    	synchronized (mLock) {
	        List<String> songs = null;
	        String selectQuery = "Select * from " + TABLE_PLAYLIST;
	        Cursor cursor = null;
	        SQLiteDatabase db = this.getReadableDatabase();
	        try {
	        	cursor = db.rawQuery(selectQuery, new String[]{});
		        // looping through all rows and adding distinct names to list
		        if (cursor.moveToFirst()) {
		            do {
		        	String playListName = cursor.getString(0);
		        	
		        	if (songs == null)
						songs = new ArrayList<String>();
		        	
		        	// indexOf skips names already added, because each playlist has one row per
		        	// song.
		        	if (songs.indexOf(playListName) < 0)
		        		songs.add(playListName);
		        	
		            } while (cursor.moveToNext());
		            cursor.close();
		        }
	        }
	        finally {
	        	if (cursor != null)
	        		cursor.close();
	        }
	        
	        // Natural String order is case-sensitive, so every uppercase initial sorts before any
	        // lowercase one.
	        if (songs != null)
	        	Collections.sort(songs);
	        
	     
	        // return playlist name list
	        return songs;
	    	}
	    }

	    // Deleting a local playlist
	    public int deletePlayListLocal(String playListName) {
	    	// Removes every song row with this name, which deletes the playlist; it returns the
	    	// number of rows removed, 0 if the name is unknown.
	    	synchronized (mLock) {
	    	SQLiteDatabase db = this.getWritableDatabase();
	        int rowAffect = db.delete(TABLE_PLAYLIST, PLAYLIST_NAME + " = ?", new String[]{playListName});
	        db.close();
	        return rowAffect;
	    	}
	    }
	    
	    // Deleting a song from a cloud playlist
	    public int deleteSongClound(String playListID,String songPath) {
	    	synchronized (mLock) {
	    	SQLiteDatabase db = this.getWritableDatabase();
	        int rowAffect = db.delete(TABLE_CLOUND_PLAYLIST, CLOUND_PLAYLIST_KEY_PLAYLIST_ID + " = ? and " + CLOUND_PLAYLIST_KEY_CLOUND_FILE_PATH + " = ?", new String[]{playListID, songPath});
	        db.close();
	        return rowAffect;
	    	}
	    }
	    
	    // Deleting a song's playing time
	    public int deleteSongTiming(String songID) {
	    	synchronized (mLock) {
	    	SQLiteDatabase db = this.getWritableDatabase();
	        int rowAffect = db.delete(TABLE_STORE_SONG_PLAYING_TIME, SONG_PLAYING_TIME_KEY_SONG_ID + " = ?", new String[]{songID});
	        db.close();
	        return rowAffect;
	    	}
	    }
	    
	    // Deleting a song from a local playlist
	    public int deleteSongPlayList(String playlist, String audioPath, String audioID) {
	    	// All three columns must match, so a row with the same path but another id stays.
	    	synchronized (mLock) {
	    	SQLiteDatabase db = this.getWritableDatabase();
	        int rowAffect = db.delete(TABLE_PLAYLIST, PLAYLIST_NAME + " = ? AND " + PLAYLIST_AUDIO_PATH + " = ? AND " + PLAYLIST_AUDIO_ID + " = ?", new String[]{playlist, audioPath, audioID});
	        db.close();
	        return rowAffect;
	    	}
	    }
	    
	    // Storing a song's playing time, inserting the row first if it does not exist
	    public int updateSongTiming(String songID, String songTiming) {
	    	// Inserts the row if it is missing, then updates it. For a new song the insert already
	    	// stores the time and the update writes the same value again. It returns the rows
	    	// updated, normally 1.
	    	synchronized (mLock) {
	    	addSongPlayingTime(songID, songTiming);
	    	// addSongPlayingTime closes the database after inserting, so it is reopened here.
	    	SQLiteDatabase db = this.getWritableDatabase();
    	
	    	ContentValues values = new ContentValues();
	        values.put(SONG_PLAYING_TIME_KEY_SONG_TIMING, songTiming);
	
	        int rowAffect = db.update(TABLE_STORE_SONG_PLAYING_TIME, values, SONG_PLAYING_TIME_KEY_SONG_ID + " = ?", new String[]{songID});
	        db.close();
	        return rowAffect;
	    	}
	    }
	 
	    // Getting cloud playlist songs count
	    public int getSongPlayListCount() {
	    	// Counts by loading every row and asking the cursor for its size.
	    	synchronized (mLock) {
	    	if (!isCheckRemember)
	    		return -1;
	        String countQuery = "SELECT  * FROM " + TABLE_CLOUND_PLAYLIST;
	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor cursor = db.rawQuery(countQuery, null);
	        int rowCount = cursor.getCount();
	        cursor.close();
	        db.close();

	        // return count
	        return rowCount;
	    	}
	    }
	    
	    // Getting song timings count
	    public int getSongTimingCount() {
	    	synchronized (mLock) {
	    	if (!isCheckRemember)
	    		return -1;
	    	
	        String countQuery = "SELECT  * FROM " + TABLE_STORE_SONG_PLAYING_TIME;
	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor cursor = db.rawQuery(countQuery, null);
	        int rowCount = cursor.getCount();
	        cursor.close();
	        db.close();

	        // return count
	        return rowCount;
	    	}
	    }
	    
	    // Getting local playlist songs count
	    public int getSongsPlayListCount() {
	    	synchronized (mLock) {
	    	if (!isCheckRemember)
	    		return -1;
	    	
	        String countQuery = "SELECT  * FROM " + TABLE_PLAYLIST;
	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor cursor = db.rawQuery(countQuery, null);
	        int rowCount = cursor.getCount();
	        cursor.close();
	        db.close();

	        // return count
	        return rowCount;
	    	}
	    }
	    
	    /**
	     * Turns on foreign-key enforcement for writable connections; none of the tables here
	     * declares a foreign key.
	     */
	    @Override
		public void onOpen(SQLiteDatabase db) {
		    super.onOpen(db);
		    if (!db.isReadOnly()) {
		        db.execSQL("PRAGMA foreign_keys=ON;");
		    }
		}
}
