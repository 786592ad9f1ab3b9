package app.upnp;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.LogRecord;

import org.fourthline.cling.android.FixedAndroidLogHandler;

/**
 * Writes log messages to a file using the java.util.logging API.
 */
public class FileLogHandler extends FixedAndroidLogHandler {
    /**
     * Buffered, so records reach the file only on flush() or closeFile().
     */
    private OutputStream stream;
    private String filePath;
    private boolean append;
    
    /**
     * @param filePath
     *            the log file path on disk
     * @param append
     *            append to the file if it already exists
     */
    public FileLogHandler(String filePath, boolean append) {
        this.filePath = filePath;
        this.append = append;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Open the log
     * 
     * @throws FileNotFoundException
     */
    public void open() throws FileNotFoundException 
    {
    	 stream = new BufferedOutputStream(new FileOutputStream(filePath, append));
    }
    
    /**
     * Close the log
     * @throws IOException 
     */
    public void closeFile() throws IOException 
    {
    	if (stream != null) {
           stream.close();
    	}
    	// Cleared so that write() and flush() become no-ops and closeFile() can safely run again.
    	stream = null;
    }

    /**
     * Writes "level:tag:msg" plus a newline. Does nothing when the file is not open, and write
     * errors are dropped so logging never throws to the caller.
     */
    public void write(int level, String tag, String msg) {
    	if (stream == null)
    		return;
    	
    	String formatted = level + ":" + tag + ":" + msg + "\n";
        try {
			stream.write(formatted.getBytes());
		} catch (IOException e) {}
    }

    @Override
    public void flush() {
    	if (stream != null) {
    		try {
    			stream.flush();
    		}
    		catch (IOException e) {
    		}
    	}
    }

    /**
     * Logs all records synchronously to the target file.
     * 
     * @param record
     *            java.util.logging.LogRecord
     */
    @Override
    public void publish(LogRecord record) {
        try {
            String tag = record.getLoggerName();

            if (tag == null) {
                tag = "null";
            } else {
                final int length = tag.length();
                // Android tags cannot exceed 23 characters
                if (length > 23) {
                    // Example: "org.fourthline.cling.transport.Router" becomes "Router". With no
                    // period lastPeriod is -1, so the whole tag counts as the last part and only
                    // its final 23 characters are kept.
                    final int lastPeriod = tag.lastIndexOf(".");
                    if (length - lastPeriod - 1 <= 23) {
                        tag = tag.substring(lastPeriod + 1);
                    } else {
                        tag = tag.substring(tag.length() - 23);
                    }
                }
            }
            String message = getFormatter().format(record);
            // The level is written as its java.util.logging integer value.
            write(record.getLevel().intValue(), tag, message);
        } catch (RuntimeException ex) {
            Log.e("AndroidHandler", "Error logging message.", ex);
        }
    }
    
}
