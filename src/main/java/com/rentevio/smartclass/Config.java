/*
 * Starts the class service by posting a runnable to the main looper, which creates and starts a
 * RemoteControl and then hands it to the caller's ServiceConnection. uninit either cancels a start
 * that has not run yet or stops the running service and reports exit code 0. The static fields are
 * shared under the Config class lock, and sPendingStart marks a start that has been posted but has
 * not yet run.
 */
package com.rentevio.smartclass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.RemoteControl;

import java.io.File;

/**
 * Starts and stops the class service ({@link IRemoteControl}). init starts it on the main looper
 * and hands it to the {@link ServiceConnection}; uninit stops it and tells that connection.
 */
public final class Config {

    private static final String TAG = "Config";

    public enum ClientType {
        /**
         * The client's registration is encoded by its OnClientRegisterListener.
         */
        Custom
    }

    public interface ServiceConnection {
        void onServiceConnected(IRemoteControl remoteControl);

        /**
         * @param exitCode 0 when stopped by uninit
         */
        void onServiceDisconnected(int exitCode);
    }

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static RemoteControl sRemoteControl;
    private static ServiceConnection sConnection;
    private static Runnable sPendingStart;

    private Config() {
    }

    public static synchronized void init(Context context, File workingDirectory, ClientType type, ServiceConnection conn) {
        // A second init is refused while a start is pending or a service is running, so at most
        // one RemoteControl exists at a time.
        if (sRemoteControl != null || sPendingStart != null) {
            Log.w(TAG, "学生端已经启动");
            return;
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.i(TAG, "启动学生端，" + type + "，" + workingDirectory);
        sPendingStart = new Runnable() {
            @Override
            public void run() {
                final RemoteControl rc;
                synchronized (Config.class) {
                    // uninit may have cancelled this start, or a later init may have replaced it;
                    // this identity check makes a stale runnable do nothing.
                    if (sPendingStart != this) {
                        return;
                    }
                    sPendingStart = null;
                    rc = new RemoteControl(app);
                    sRemoteControl = rc;
                    sConnection = conn;
                }
                // start and the callback run outside the lock, so other threads calling
                // getRemoteControl or uninit are not blocked meanwhile.
                rc.start();
                conn.onServiceConnected(rc);
            }
        };
        uiHandler.post(sPendingStart);
    }

    /**
     * @param clearServerAddress also forget the class server's address
     */
    public static void uninit(Context context, boolean clearServerAddress) {
        final RemoteControl rc;
        final ServiceConnection conn;
        synchronized (Config.class) {
            // Removing the posted runnable stops a start that has not run; the identity check in
            // run covers one already taken off the queue.
            if (sPendingStart != null) {
                uiHandler.removeCallbacks(sPendingStart);
                sPendingStart = null;
            }
            rc = sRemoteControl;
            conn = sConnection;
            sRemoteControl = null;
            sConnection = null;
        }
        // conn is set together with rc, so it is non-null whenever rc is. The address history is
        // cleared before stop.
        if (rc != null) {
            if (clearServerAddress) {
                rc.clearServerAddressHistory();
            }
            rc.stop();
            conn.onServiceDisconnected(0);
        }
    }

    /**
     * The running class service, or null.
     */
    public static synchronized IRemoteControl getRemoteControl() {
        return sRemoteControl;
    }
}
