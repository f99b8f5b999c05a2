/*
 * Static logger with the android.util.Log call style that writes each message to a text file in
 * the app's files directory, to logcat, or to both. init must run first: it stores the context,
 * opens the file for appending and moves a file over 200000 bytes aside as the "_previous" file.
 * Every v/d/i/w/e/println call goes through printlnInternal. It writes one tab-separated line
 * (time, priority letter, tag, message) under a lock and flushes it, then passes the message to
 * logcat if enabled.
 */
package com.dalrivio.ccbw3;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Log {
    private static final String LOG_TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String TAG = "ccbw.Log";

    private Log() {}

    /*
     * Priority constant for the println method; use Log.d.
     */
    public static final int DEBUG = android.util.Log.DEBUG;

    /*
     * Priority constant for the println method; use Log.i.
     */
    public static final int INFO = android.util.Log.INFO;

    /*
     * Priority constant for the println method; use Log.w.
     */
    public static final int WARN = android.util.Log.WARN;

    /*
     * Priority constant for the println method; use Log.e.
     */
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * Priority constant for the println method.
     */
    public static final int ASSERT = android.util.Log.ASSERT;

    /*
     * Priority constant for the println method; use Log.v.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;

    /**
     * Current log file, set by init. It stays null before init, and file logging then fails in
     * ensurePathInitialized.
     */
    private static File sLogFile;
    public final static String kExtension = ".txt";

    private static boolean sLogToFile;

    private static boolean sLogToLogcat;

    private static BufferedWriter sBufferedFileWriter;

    /**
     * Indexed directly by the Android priority value: VERBOSE is 2 and gives "V", ASSERT is 7 and
     * gives "A". Values 0 and 1 map to an empty string.
     */
    private static final String[] PRIORITY_DISPLAY_STRINGS = {
            "", "", "V", "D", "I", "W", "E", "A"
    };

    private static Context sContext;

    public static String getLogFilename() {
        String filename = null;
        if (sLogFile != null) {
            filename = sLogFile.getName();
        }
        android.util.Log.d(TAG, "getLogFilename(), filename: "+filename);
        return filename;
    }

    /**
     * Gives only the name, not a path. It needs init to have set sContext first.
     */
    public static String getPreviousLogFilename() {
        String filename = null;
        File path = new File(sContext.getFilesDir(), sContext.getPackageName() + "_previous" + kExtension);
        filename = path.getName();
        android.util.Log.d(TAG, "getPreviousLogFilename(), filename: "+filename);
        return filename;
    }

    /**
     * The flags are stored before anything is written, so the startup lines logged below already
     * go to the file.
     */
    public static void init(Context context, boolean logToFile, boolean logToLogcat) {
        sContext = context;
        sLogToFile = logToFile;
        sLogToLogcat = logToLogcat;

        try {
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            sLogFile = new File(sContext.getFilesDir(), sContext.getPackageName()+ kExtension);

            // Checked only here at startup: a file over 200000 bytes is renamed to the "_previous"
            // name and a fresh file is opened under the usual name.
            if (sLogFile.length() > 200000L) {
                sLogFile.renameTo(new File(sContext.getFilesDir(), sContext.getPackageName() + "_previous" + kExtension));
                sLogFile = new File(sContext.getFilesDir(), sContext.getPackageName() + kExtension);
            }
            if (sLogToFile) {
                sBufferedFileWriter = new BufferedWriter(new FileWriter(sLogFile, true));

                Log.d(TAG, "init() - " + sContext.getPackageName() + " - " + context.getString(R.string.app_name));
                Log.d(TAG, "hostname: "+Preferences.getInstance(context).getHostname() +", username: "+Preferences.getInstance(sContext).getUsername());
                Log.d(TAG, "model: " + Build.MODEL+", version: "+Build.VERSION.RELEASE);

                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    Log.d(TAG, "NetworkCountryIso: " + telephonyManager.getNetworkCountryIso()+", getSimOperator:" + telephonyManager.getSimOperator().trim()+", getSimOperatorName: "+telephonyManager.getSimOperatorName()+", isNetworkRoaming:" + telephonyManager.isNetworkRoaming());
                }
            } else {
                // With file logging off, the current file is removed, so only the previous file,
                // if any, remains.
                sLogFile.delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void ensurePathInitialized() {
        if (sLogFile == null) {
            throw new IllegalStateException("File path not initialized. Have you called Log.init() method?");
        }
    }

    public static void rotate_logfile() {
    }

    public static int v(String tag, String msg) {
        return printlnInternal(VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return printlnInternal(VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int d(String tag, String msg) {
        return printlnInternal(DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return printlnInternal(DEBUG, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int i(String tag, String msg) {
        return printlnInternal(INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return printlnInternal(INFO, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int w(String tag, String msg) {
        return printlnInternal(WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return printlnInternal(WARN, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static int w(String tag, Throwable tr) {
        return printlnInternal(WARN, tag, getStackTraceString(tr));
    }

    public static int e(String tag, String msg) {
        return printlnInternal(ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return printlnInternal(ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }

    /**
     * Returns an empty string for null and also when any cause in the chain is an
     * UnknownHostException. e(tag, "x", tr) then logs just "x" followed by a newline.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        Throwable t = tr;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static int println(int priority, String tag, String msg) {
        return printlnInternal(priority, tag, msg);
    }

    /**
     * Returns the length of the file line, without the newline, when only the file is used. When
     * logcat is on, its return value replaces that length. It returns 0 when neither output is on
     * or the file write failed.
     */
    private static int printlnInternal(int priority, String tag, String msg) {

        int length = 0;
        if (sLogToFile) {
            ensurePathInitialized();

            // Made new on each call; the format is "yyyy-MM-dd HH:mm:ss.SSS".
            SimpleDateFormat dateFormat = new SimpleDateFormat(LOG_TIME_STAMP_FORMAT);
            StringBuilder sb = new StringBuilder(dateFormat.format(new Date()));
            sb.append("\t");
            sb.append(getDisplayForPriority(priority));
            sb.append("\t");
            sb.append(tag);
            sb.append("\t");
            sb.append(msg);
            try {
                if (sBufferedFileWriter != null) {
                    // One thread at a time writes its whole line.
                    synchronized (sBufferedFileWriter) {
                        sBufferedFileWriter.write(sb.toString(), 0, sb.length());
                        sBufferedFileWriter.newLine();
                        sBufferedFileWriter.flush();
                    }
                    length = sb.length();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sLogToLogcat) {
            length = android.util.Log.println(priority, tag, msg);
        }

        return length;
    }

    /**
     * A priority outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    private static String getDisplayForPriority(int priority) {
        return PRIORITY_DISPLAY_STRINGS[priority];
    }
}
