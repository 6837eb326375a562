package com.rentevio.ik.compat;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;

/**
 * Entry of the PC connection: init creates the one connection with its handlers (tools, media
 * live), uninit ends it.
 */
public final class YK {

    private static volatile Connection connection;
    private static Context sContext;

    private YK() {
    }

    /**
     * @param localDispatcher the connection dispatches messages to its handlers in this process;
     *                        this app has no other dispatcher
     */
    public static synchronized void init(Context context, boolean localDispatcher) {
        if (connection == null) {
            sContext = context.getApplicationContext();
            final Connection conn = new Connection(sContext);
            conn.registerEventHandler(new ToolsImpl());
            conn.registerEventHandler(new MediaLiveStudio());
            connection = conn;
        }
    }

    public static synchronized void uninit(Context context) {
        final Connection conn = connection;
        if (conn != null) {
            connection = null;
            conn.release();
        }
    }

    public static IConnection getConnection() {
        return connection;
    }

    /**
     * Whether the app runs as the device's system (admin) user.
     */
    public static boolean isAdmin() {
        final Context context = sContext;
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return um != null && um.isSystemUser();
        }
        // user id = uid / 100000 (UserHandle.PER_USER_RANGE); the system user is 0
        return Process.myUid() / 100000 == 0;
    }
}
