/*
 * Holds process-wide state for the remote-control component in static fields. init stores the
 * Application, the default preferences, a main-thread Handler, whether the process runs under the
 * system shared user, and the storage folder name; it then creates the document folder and, on
 * Android 8.0 and later, a notification channel. One RemoteConnection binds RemoteControlService,
 * and getRemote and getSender hand out the binder it received. setRemoteListener and
 * bindRemoteService start the bind when no binder is held. init must run before the getters,
 * because getApp, getFolder and isSystemUid read fields that only init sets.
 */
package com.rentevio.remote;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.common.util.FileCopier;
import com.rentevio.ik.msg.MsgStudyoAutoLogin;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public final class App2 {

    public static int port = 37372;

    public static int altPort = 37373;

    /**
     * Set only in init; getApp returns whatever this reference still holds.
     */
    private static SoftReference<Application> appRef;
    private static SharedPreferences prefs;
    private static String channelId;
    private static Handler mainHandler;
    private static Boolean systemUid;
    private static String folderName;
    private static boolean showDebug;
    public static WeakReference<? extends Activity> currentActivity;

    /**
     * Finishes the referenced activity if the weak reference still holds it, and drops the
     * reference even when the activity was already collected, so a second call does nothing.
     */
    public static void finishCurrentActivity() {
        if (currentActivity != null) {
            Activity activity = currentActivity.get();
            if (activity != null) {
                activity.finish();
            }
            currentActivity = null;
        }
    }

    public static boolean enabled = true;

    /**
     * Call before any other member; folderName is the subfolder used by getFolder, and showDebug
     * is only returned by isShowDebug.
     */
    public static void init(Application app, String folderName, boolean showDebug) {
        appRef = new SoftReference<>(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);

        mainHandler = new Handler(Looper.getMainLooper());

        // The package manager returns the shared-user name for this uid, and a name starting with
        // android.uid.system makes systemUid true. A null name, meaning no shared user, makes it
        // false.
        String sharedUserId = app.getPackageManager().getNameForUid(android.os.Process.myUid());
        systemUid = sharedUserId != null && sharedUserId.startsWith("android.uid.system");

        App2.folderName = folderName;
        App2.showDebug = showDebug;

        // Must follow the folderName assignment, because ensureTempDir resolves the folder through
        // getFolder.
        ensureTempDir();

        // 适配安卓 8.0 通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name and its label is the app label. channelId stays
            // null below Android 8.0 or when no NotificationManager is returned, so getChannelId
            // callers must handle null.
            ApplicationInfo info = app.getApplicationInfo();
            NotificationChannel channel = new NotificationChannel(info.packageName,
                    info.loadLabel(app.getPackageManager()), NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            channel.enableLights(false);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                channelId = channel.getId();
            }
        }

        String pkgName = app.getPackageName();
        // Partner builds are recognized only by this substring of the package name.
        isPartnerBuild = pkgName.contains("fxdkj");
    }

    public interface RemoteListener {
        void onReady(RemoteControl remote);
    }

    /**
     * Replaces the single main listener slot, so a later call drops the earlier listener. If a
     * binder is already held, the listener is told at once; otherwise onServiceConnected tells it
     * when binding completes.
     */
    public static void setRemoteListener(RemoteListener l) {
        connection.listener = l;
        RemoteControl remote = getRemote();
        if (remote != null) {
            l.onReady(remote);
        } else {
            bindRemoteService();
        }
    }

    public static Application getApp() {
        return appRef.get();
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isSystemUid() {
        return systemUid;
    }

    public static boolean initialized = true;
    public static boolean ready = false;
    public static boolean screenMirror;
    public static boolean multiScreen;
    public static boolean isPartnerBuild;
    public static boolean hideTitle;
    public static boolean optionalFeature;

    public static MsgStudyoAutoLogin autoLogin;

    public static boolean isShowDebug() {
        return showDebug;
    }

    public static int counter;

    public static String deviceName;

    /**
     * Uses the public Documents directory above API 23 and the storage root on 23 and below. When
     * external storage is not mounted it falls back to the app's internal files directory, and
     * folderName is not appended in that case.
     */
    public static File getFolder() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT > 23) {
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), folderName);
            }
            return new File(Environment.getExternalStorageDirectory(), folderName);
        }
        return getApp().getFilesDir();
    }

    /**
     * Creates <folder>/Document and, only when that directory exists or was just created, passes
     * the parent folder and the name .temp.pdf to FileCopier.copy.
     */
    public static void ensureTempDir() {
        Application app = getApp();
        File documentDir = getFolder();
        File folder = new File(documentDir, "Document");
        if (folder.exists() || folder.mkdirs()) {
            FileCopier.copy(app, documentDir, ".temp.pdf");
        }
    }

    public static String getChannelId() {
        return channelId;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * A single instance serves every bind, so the held binder and the three listener slots are
     * shared by the whole process.
     */
    private static final RemoteConnection connection = new RemoteConnection();

    private static class RemoteConnection implements ServiceConnection {
        private RemoteControl remote;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(getClass().getSimpleName(), "大屏控制服务已连接！");
            remote = (RemoteControl) service;
            if (firstListener != null) {
                firstListener.onReady(remote);
            }
            if (listener != null) {
                listener.onReady(remote);
            }
            if (thirdListener != null) {
                thirdListener.onReady(remote);
            }
        }

        private RemoteListener listener;
        private RemoteListener firstListener;
        private RemoteListener thirdListener;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(getClass().getSimpleName(), "大屏控制服务异常断开！");
            Toast.makeText(getApp(), R.string.rentevio__remote_service_disconnected, Toast.LENGTH_SHORT).show();
            remote = null;
        }
    }

    public static RemoteControl getRemote() {
        return connection.remote;
    }

    /**
     * Returns the same object as getRemote under its c_2 type, or null while unbound.
     */
    public static com.b.a.c_2 getSender() {
        return connection.remote;
    }

    /**
     * Binds only while no binder is held. Calls made before onServiceConnected arrives each call
     * bindService again with the same connection object.
     */
    static void bindRemoteService() {
        RemoteControl remote = getRemote();
        if (remote == null) {
            Application app = getApp();
            Intent intent = new Intent(app, RemoteControlService.class);
            app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
