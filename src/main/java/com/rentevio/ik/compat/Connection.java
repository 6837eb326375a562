/*
 * Extends RentevioClient with one message handler that offers each message to the registered
 * EventHandlers in registration order until one consumes it. Messages no handler takes reach
 * onUnhandledMessage, where MsgServerInfo drives the connected state. State changes and exception
 * reports are posted to the main thread, so connected is only flipped there and handlers see
 * online and offline in order. Connecting saves the IP in preferences for getLastServerAddress.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.rentevio.net.RentevioClient;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.HeartbeatException;
import com.rentevio.smartclass.core.MediaProjectionActivity;
import com.rentevio.smartclass.msg2.MsgHeartbeat;
import com.rentevio.smartclass.msg2.MsgServerInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection to the classroom PC on port 37373. It counts as connected once the PC's
 * MsgServerInfo (name, class-service support) has come; then its handlers go online and the state
 * listeners hear of it, all on the main thread. Messages reach the handlers on the network thread.
 */
final class Connection extends RentevioClient implements IConnectionExt {

    private static final String TAG = "PC连接";

    static final int PORT = 37373;

    private static final String KEY_LAST_SERVER_ADDRESS = "last_server_address";

    /**
     * Every change to connected runs on this handler, so the online and offline transitions never
     * overlap.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * Copy-on-write lists are iterated on the network thread while other threads may add to them;
     * each loop walks a snapshot and cannot fail with ConcurrentModificationException.
     */
    private final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<OnClientStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile OnClientExceptionListener exceptionListener;

    /**
     * volatile because these are written on the main thread and read from any thread.
     */
    private volatile boolean connected;
    private volatile String serverName;
    private volatile boolean supportStudentInteract;

    Connection(Context context) {
        super(context);
        prefs = getContext().getSharedPreferences("yk_connection", Context.MODE_PRIVATE);
        addMessageHandler((client, fromDevice, msg) -> {
            for (EventHandler handler : handlers) {
                // The first handler that returns true stops the loop, so later handlers never see
                // that message.
                if (handler.onHandleMessage(getContext(), this, msg)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * online is only called on the transition to connected, so a handler registered while already
     * connected gets no online until the next connection.
     */
    void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
        handler.onSetup(getContext());
    }

    /**
     * Ends the connection and tears the handlers down (YK.uninit).
     */
    void release() {
        // Disconnects before tearing down; the list is emptied so a second release tears nothing
        // down twice.
        disconnectFromUser();
        for (EventHandler handler : handlers) {
            handler.onTeardown();
        }
        handlers.clear();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public boolean isSupportStudentInteract() {
        return supportStudentInteract;
    }

    @Override
    public String getLastServerAddress() {
        // null when no address has been saved or after clearServerAddressHistory.
        return prefs.getString(KEY_LAST_SERVER_ADDRESS, null);
    }

    @Override
    public void clearServerAddressHistory() {
        prefs.edit().remove(KEY_LAST_SERVER_ADDRESS).apply();
    }

    @Override
    public void connectFromUser(String ip) {
        Log.i(TAG, "连接 " + ip + ":" + PORT);
        // The address is saved before connecting, so it is kept even when the attempt fails.
        prefs.edit().putString(KEY_LAST_SERVER_ADDRESS, ip).apply();
        connect(ip, PORT);
    }

    @Override
    public void disconnectFromUser() {
        disconnect();
    }

    @Override
    public void setOnClientExceptionListener(OnClientExceptionListener listener) {
        exceptionListener = listener;
    }

    @Override
    public void addOnClientStateListener(OnClientStateListener listener) {
        // The contains check keeps a listener from being notified twice for one change.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    @Override
    public IMediaLive getMediaLiveStudio() {
        return findHandler(IMediaLive.class);
    }

    @Override
    public ITools getTools() {
        return findHandler(ITools.class);
    }

    /**
     * Returns the first registered handler of that type, or null when none is.
     */
    private <T> T findHandler(Class<T> type) {
        for (EventHandler handler : handlers) {
            if (type.isInstance(handler)) {
                return type.cast(handler);
            }
        }
        return null;
    }

    @Override
    public void sendMsgAsync(@NonNull Msg msg) {
        sendMsgAsync(null, msg);
    }

    @Override
    public IFilePush getFilePush() {
        // no file push to the PC in this app
        return null;
    }

    @Override
    public void requestMediaProjection(@NonNull OnMediaProjectionPreparedListener listener) {
        // The projection is handed to the listener together with this connection.
        MediaProjectionActivity.request(getContext(), mp -> listener.onMediaProjectionPrepared(this, mp));
    }

    @Override
    protected void onUnhandledMessage(RentevioClient client, String fromDevice, Msg msg) {
        // Name and support flag are updated on every MsgServerInfo, but handlers and listeners are
        // told only on the first one after being disconnected.
        if (msg instanceof MsgServerInfo) {
            final MsgServerInfo info = (MsgServerInfo) msg;
            uiHandler.post(() -> {
                Log.i(TAG, info.toString());
                serverName = info.name;
                supportStudentInteract = info.supportStudentInteract;
                if (!connected) {
                    connected = true;
                    for (EventHandler handler : handlers) {
                        handler.online(getContext(), this);
                    }
                    for (OnClientStateListener listener : stateListeners) {
                        listener.onClientConnected(this);
                    }
                }
            });
        } else if (!(msg instanceof MsgHeartbeat)) {
            super.onUnhandledMessage(client, fromDevice, msg);
        }
    }

    @Override
    protected void onDetachMessager() {
        // Only a connection that had reached connected reports offline, so one that never got
        // MsgServerInfo sends no disconnect events.
        uiHandler.post(() -> {
            if (connected) {
                connected = false;
                for (EventHandler handler : handlers) {
                    handler.offline(getContext(), this);
                }
                for (OnClientStateListener listener : stateListeners) {
                    listener.onClientDisconnected(this);
                }
            }
        });
    }

    @Override
    protected void onClientError(Throwable err) {
        notifyException(err);
    }

    @Override
    protected void onClientConnectFail(String serverAddr, Throwable err) {
        Log.e(TAG, "连接" + serverAddr + "失败：" + err);
        notifyException(err);
    }

    @Override
    protected void onClientDisconnected(String serverAddr, int reason) {
        super.onClientDisconnected(serverAddr, reason);
        // A heartbeat timeout is reported to the exception listener as well as going through the
        // base class's disconnect handling.
        if (reason == REASON_HEARTBEAT_TIMEOUT) {
            notifyException(new HeartbeatException("接收心跳包超时"));
        }
    }

    private void notifyException(Throwable err) {
        uiHandler.post(() -> {
            // The listener is read when the post runs on the main thread, so a listener set after
            // the error but before delivery still gets it; with none the error is dropped.
            final OnClientExceptionListener listener = exceptionListener;
            if (listener != null) {
                listener.onClientException(err);
            }
        });
    }
}
