/*
 * The connection calls onSetup on registration and onTeardown on release, online and offline on
 * the main thread, and onHandleMessage on the network thread. Context and connection are held only
 * through weak references, so a handler keeps neither alive; both getters return null once cleared
 * or collected.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.rentevio.net.msg.Msg;

import java.lang.ref.WeakReference;

/**
 * Base of the handlers the PC connection registers. Messages arrive on the network thread; the
 * connection is known only between online and offline, so sendMsg drops messages while offline.
 */
public abstract class EventHandler {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private WeakReference<Context> wContext;
    private WeakReference<IConnectionExt> wConnection;

    protected void onSetup(@NonNull Context context) {
        wContext = new WeakReference<>(context);
    }

    protected void onTeardown() {
        wContext = null;
    }

    public void online(@NonNull Context context, @NonNull IConnection connection) {
        // The connection passed in must also be an IConnectionExt, or the cast throws
        // ClassCastException.
        wConnection = new WeakReference<>((IConnectionExt) connection);
    }

    public void offline(@NonNull Context context, @NonNull IConnection connection) {
        wConnection = null;
    }

    /**
     * @return true when the message was consumed
     */
    public abstract boolean onHandleMessage(@NonNull Context context, @NonNull IConnection connection, @NonNull Msg msg);

    public final Context getContext() {
        // The field is copied to a local because another thread may clear it between the null
        // check and get().
        final WeakReference<Context> wContext = this.wContext;
        return wContext == null ? null : wContext.get();
    }

    protected final IConnectionExt getConnection() {
        final WeakReference<IConnectionExt> wConnection = this.wConnection;
        return wConnection == null ? null : wConnection.get();
    }

    /**
     * Returns false when offline or when the connection has been collected; true means the message
     * was handed to sendMsgAsync, not that it arrived.
     */
    protected final boolean sendMsg(@NonNull Msg msg) {
        final IConnectionExt connection = getConnection();
        if (connection != null && connection.isConnected()) {
            connection.sendMsgAsync(msg);
            return true;
        }
        return false;
    }

    /**
     * All handlers share one static main-thread Handler, so actions run in the order they were
     * posted.
     */
    public final void runOnUiThread(Runnable action) {
        uiHandler.post(action);
    }
}
