/*
 * Configures log4j through LogConfigurator. init maps the external storage state to read and write
 * flags and passes them to handleExternalStorageState, which prepares the log directory and file.
 * That method turns on a rolling file appender only when storage is mounted writable and the file
 * can be read and written. LogCat output is on only when AppState does not mark a release build;
 * the root level is DEBUG, with org.apache loggers limited to ERROR.
 */
package toh.app.utils;

import android.content.Context;
import android.os.Environment;

import com.gartevia.dropbox.AppState;
import com.gartevia.dropbox.DataStore;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jConfiguration {
	
	private static Logger mLogger = Logger.getLogger(Log4jConfiguration.class);
	private LogConfigurator mLogConfigurator;
	int i = 0;
	Context context ;
	public Log4jConfiguration(Context context)
	{
		this.context = context;
	}
	
    /** Check if external storage is available for read and write. */
	public void init()
	{
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		    mLogger.info(" mExternalStorageAvailable = mExternalStorageWriteable = true");
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		    mLogger.info(" mExternalStorageAvailable =  true; mExternalStorageWriteable = false");
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		    mLogger.info(" mExternalStorageAvailable = mExternalStorageWriteable = false");
		}
		handleExternalStorageState(mExternalStorageAvailable, mExternalStorageWriteable);
	}
    /**
     * Each call builds a fresh LogConfigurator and applies the whole setup again through
     * configure.
     */
    public void handleExternalStorageState(boolean mExternalStorageAvailable,  boolean mExternalStorageWriteable)
    {
    	mLogConfigurator = new LogConfigurator();
    	String path = DataStore.LOG_LOCATION;
		File dirFile = new File(path);
		// A failed mkdirs is ignored. A missing directory then makes createNewFile fail, so the
		// file appender stays off.
		if (!dirFile.exists() ){
			try{
				dirFile.mkdirs();		
			}catch(Exception e){
				
			}
		}
    	File logFile = new File(path + File.separator  + "soundclound.log");
		boolean isCreatedFileOK  = true;
		// An existing file counts as created; only a new file depends on createNewFile succeeding.
		if (!logFile.exists() ){
			isCreatedFileOK  = false;
			try{
				isCreatedFileOK  = logFile.createNewFile();		
			}catch(Exception e){
				
			}
		}
		boolean isCanAccess = false;
		if (isCreatedFileOK && logFile.canRead() && logFile.canWrite() ){
			isCanAccess = true;
		}
		if (mExternalStorageWriteable == true && mExternalStorageAvailable == true
				&& isCanAccess == true
				){
	        mLogger.info("Log location: " +  path);
	        mLogConfigurator.setFileName(path  + File.separator + "soundclound"  +  ".log");
	        mLogConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
	        // Rolls over at 3 MiB (3 × 1048576 = 3145728 bytes) and keeps two backups.
	        mLogConfigurator.setMaxFileSize(3145728L);
	        // Each event is flushed at once, so lines already written survive a crash.
	        mLogConfigurator.setImmediateFlush(true);
	        mLogConfigurator.setMaxBackupSize(2);
	        mLogConfigurator.setUseFileAppender(true);
		}
		else
		{	
			mLogConfigurator.setUseFileAppender(false);
		}
        if(AppState.getInstance().IS_APP_RELEASE){
        	mLogConfigurator.setUseLogCatAppender(false);	
        }else{
        	mLogConfigurator.setUseLogCatAppender(true);
        }
        mLogConfigurator.setRootLevel(Level.DEBUG);
        mLogConfigurator.setLevel("org.apache", Level.ERROR);
        mLogConfigurator.configure();
    }

}
