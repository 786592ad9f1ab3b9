/* Stand-in for org.fourthline.cling.android.FixedAndroidLogHandler: written for this app from its calls. */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/** Writes java.util.logging records to the Android log, tagged with the logger's last name part. */
public class FixedAndroidLogHandler extends Handler {
    public FixedAndroidLogHandler() {
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record))
            return;
        String name = record.getLoggerName() == null ? "" : record.getLoggerName();
        String tag = name.substring(name.lastIndexOf('.') + 1);
        if (tag.length() > 23)
            tag = tag.substring(0, 23);
        String message = getFormatter().formatMessage(record);
        if (record.getThrown() != null)
            message += "\n" + Log.getStackTraceString(record.getThrown());
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR : level >= Level.WARNING.intValue() ? Log.WARN
            : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
