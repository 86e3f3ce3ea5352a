/*
 * Thin wrappers over android.util.Log, plus a per-day text log in a logs directory that is
 * external when available and internal otherwise. writeToSdLog and deleteSdLogs share the class
 * lock, so appends do not interleave and a delete never runs in the middle of an append within
 * this process. Both do nothing until MoneyTreeApplication.app is set.
 */
package com.solralix.util;

import android.util.Log;

import com.solralix.moneytree.MoneyTreeApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. d/i/e go to android.util.Log; writeToSdLog appends a line to the day's
 * log file (logs/yyyy-MM-dd.txt in the app's dir on external storage), deleteSdLogs deletes those files.
 */
public class dLog {

    private static final String LOG_DIR = "logs";

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", since Log rejects a null message with
        // an exception.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Exception e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    /** Appends "HH:mm:ss.SSS msg" to today's log file. */
    public static synchronized void writeToSdLog(String msg) {
        File dir = logDir();
        if (dir == null) {
            return;
        }
        // One Date serves both the file name and the line's time, so a line written around
        // midnight lands in the file of the day its time shows.
        Date now = new Date();
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".txt");
        OutputStreamWriter writer = null;
        try {
            // true appends; the file is created on the first write of the day.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + msg + "\n");
        } catch (Exception e) {
            Log.e("dLog", "writeToSdLog", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Deletes every log file written by writeToSdLog. */
    public static synchronized void deleteSdLogs() {
        File dir = logDir();
        if (dir == null) {
            return;
        }
        // Every file in the directory is deleted, not only the .txt ones; failed deletes are
        // ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static File logDir() {
        if (MoneyTreeApplication.app == null) {
            return null;
        }
        File dir = MoneyTreeApplication.app.getExternalFilesDir(LOG_DIR);
        if (dir == null) {
            dir = new File(MoneyTreeApplication.app.getFilesDir(), LOG_DIR);
            dir.mkdirs();
        }
        return dir;
    }
}
