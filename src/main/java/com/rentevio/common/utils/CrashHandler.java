/*
 * A process-wide singleton: init installs it as the default uncaught-exception handler and
 * remembers the earlier one, and setLogDir picks where files go. On a crash it writes one
 * timestamped file holding the time, app version, device, thread name and stack trace, and only
 * then calls the earlier handler.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception into a log file in the log directory, then hands it on to the
 * handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created eagerly, so getInstance always returns the same object.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private File logDir;
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is kept, so no Activity is held for the life of the process.
        this.context = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // a second init must not make the handler hand on to itself
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLogDir(File logDir) {
        this.logDir = logDir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The log is written before the earlier handler runs, so the file exists whatever that
        // handler does next.
        writeLog(thread, throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private void writeLog(Thread thread, Throwable throwable) {
        // The field is read once, so a concurrent setLogDir cannot change the directory between
        // the check and the write.
        final File dir = logDir;
        // mkdirs creates missing parent directories; with no directory the crash goes only to
        // logcat.
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            Log.e(TAG, "日志目录不可用：" + dir, throwable);
            return;
        }
        final Date now = new Date();
        // Milliseconds in the name keep two crashes in the same second in separate files.
        final String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now);
        // try-with-resources closes the writer; any failure, including a failed package lookup,
        // ends in the catch and only logs.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash_" + name + ".log")))) {
            out.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            if (context != null) {
                final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                out.println("app: " + info.packageName + " " + info.versionName + " (" + info.versionCode + ")");
            }
            out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (API " + Build.VERSION.SDK_INT + ")");
            out.println("thread: " + thread.getName());
            throwable.printStackTrace(out);
        } catch (Exception e) {
            Log.e(TAG, "写入崩溃日志失败", e);
        }
    }
}
