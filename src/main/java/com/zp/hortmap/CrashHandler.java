/*
 * Records every uncaught exception from any thread in an appended log file, then lets the previous
 * default handler run. init installs the one shared instance as the process-wide default and
 * remembers the handler it replaced. uncaughtException writes the report first and delegates
 * afterwards, so the platform's usual crash handling still follows.
 */
package com.zp.hortmap;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes a report of each uncaught exception to hortmap/crash.log on external storage, then hands
 * the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when already installed keeps a repeated init from storing this instance as its
        // own predecessor, which would make uncaughtException call itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/hortmap");
        dir.mkdirs();
        // The true argument opens the log for append, so reports from earlier crashes stay above
        // the new one.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash.log"), true))) {
            out.println("Time: " + new Date());
            out.println("App version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
            out.println("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            ex.printStackTrace(out);
            out.println();
        } catch (Exception e) {
            // A failed write is only printed, so the exception is still passed on below.
            e.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
