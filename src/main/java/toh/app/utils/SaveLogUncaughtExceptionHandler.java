/*
 * Records a crash before the process dies. It renders the stack trace to a string, writes it to a
 * crash log that replaces any earlier one, logs it through log4j and cancels all app
 * notifications. It then hands the exception to the handler that was the default at construction,
 * and exits. getLogFile reads the file back; both static helpers use paths set by the constructor,
 * so an instance must exist first.
 */
package toh.app.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.gartevia.dropbox.DataStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class SaveLogUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private NotificationManager mNotificationManager ;
	private static String sFileDir;
	private static String sFilePath;
	
    public SaveLogUncaughtExceptionHandler(Context context) {
    	// Captured at construction, before this instance is installed, so it holds the previous
    	// default handler.
    	this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
 	    sFileDir = DataStore.LOG_LOCATION;
 	    sFilePath = new File(sFileDir, "crashlog.txt").getAbsolutePath();
 	    this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
   
    @Override
    public void uncaughtException(Thread t, Throwable e) {
    	final StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        final String exceptionAsString = writer.toString();
        
        // Write trace to the log file
        try {
        	writeToFile(exceptionAsString);
            Logger log = Logger.getLogger(SaveLogUncaughtExceptionHandler.class);
            log.error("SaveLogUncaughtExceptionHandler exceptionAsString: " +exceptionAsString);
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
        // Cancelled so the app's notifications do not outlive the process.
        if(mNotificationManager!= null){
        	try {
				mNotificationManager.cancelAll();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
        }
        // re-throw critical exception further to the os (important)
        this.defaultUEH.uncaughtException(t, e);
	    // Exit
	    System.exit(1);  
    }
    
	/**
	 * Keeps only the latest trace: an existing file is deleted and recreated before writing, so
	 * each crash replaces the last. Nothing is written unless the file ends up readable and
	 * writable.
	 */
	public static void writeToFile(String stacktrace){
		File file = new File(sFileDir);
		if(!file.exists()){
			 file.mkdirs();
		}
		File logFile = new File(sFilePath);
		if (logFile.exists() ){
			logFile.delete();
			//recreated
			logFile = new File(sFilePath);
		}
		boolean isCreatedFileOK  = true;
		if (!logFile.exists() ){
			try{
				isCreatedFileOK  = logFile.createNewFile();		
			}catch(Exception e){
				
			}
		}
		boolean availableAccesss = false;
		if(isCreatedFileOK && logFile.canRead() && logFile.canWrite() ){
			availableAccesss  = true;
		}
		BufferedWriter bos = null;
		if(availableAccesss)
		try {
			bos = new BufferedWriter(new FileWriter(sFilePath));
			bos.write(stacktrace);
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed even when writing fails
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the crash log with every line ended by a newline. It returns an empty string when
	 * the file is missing or not both readable and writable.
	 */
	public static String getLogFile() {

		
		String ret = "";
		File file = new File(sFilePath);
		if (file.exists() == false){
			return ret;
		}
		boolean isCreatedFileOK  = true;
		if (!file.exists() ){
			try{
				isCreatedFileOK  = file.createNewFile();		
			}catch(Exception e){
				
			}
		}
		boolean isCanAccess = false;
		if (isCreatedFileOK && file.canRead() && file.canWrite() ){
			isCanAccess = true;
		}
		if (isCanAccess)
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				
				ret += line;
				ret += "\n";
			}
			br.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
