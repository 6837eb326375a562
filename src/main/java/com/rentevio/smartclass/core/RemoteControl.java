/*
 * Owns the Client connection and the list of EventHandlers. It turns the client's connect and
 * disconnect callbacks into online and offline calls on each handler, then on each state listener.
 * Incoming messages are offered to handlers in registration order until one takes them, and the
 * media and Miracast handlers are registered first, in the constructor. handlersOnline lets
 * offline fire only after an online, and stopped blocks client callbacks after stop(). stop() also
 * tears the handlers down and stops the held MediaProjection. Each setting setter saves through
 * Prefs at once, while server binding goes to Client.
 */
package com.rentevio.smartclass.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.rentevio.net.RentevioClient;
import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.media.MediaEventHandler;
import com.rentevio.smartclass.miracast.MiracastEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class service: runs {@link Client}, keeps the registered {@link EventHandler}s, sets them
 * up, tells them online/offline and hands them the messages that arrive. Created and started by
 * {@link com.rentevio.smartclass.Config}.
 */
public final class RemoteControl implements IRemoteControl, IMediaProjection {

    private static final String TAG = "RemoteControl";

    private final Context context;
    private final Prefs prefs;
    /**
     * Package-private for the tests (heartbeat timeout).
     */
    private final Client client;
    /**
     * These are copy-on-write lists, so loops iterate a snapshot and a handler or listener added
     * mid-loop only sees later events.
     */
    private final List<EventHandler> eventHandlers = new CopyOnWriteArrayList<>();
    private final List<OnClientStateListener> stateListeners = new CopyOnWriteArrayList<>();

    /**
     * Whether the handlers were told online; changed on the UI thread only.
     */
    private boolean handlersOnline;
    /**
     * Set by stop(); once true, the client's connect and disconnect callbacks are ignored.
     */
    private boolean stopped;
    /**
     * Holds the projection last granted through requestMediaProjection or set by
     * setupMediaProjection, until teardownMediaProjection stops and clears it.
     */
    private MediaProjection mediaProjection;

    public RemoteControl(Context context) {
        this.context = context;
        this.prefs = new Prefs(context);
        this.client = new Client(context, prefs);
        client.setClientStateListener(new Client.OnClientStateListener() {
            @Override
            public void onReadyToReconnect() {
            }

            @Override
            public void onConnected() {
                if (stopped) {
                    return;
                }
                // Set before the handlers are told, so a handler that registers another one from
                // online() sees it told online too.
                handlersOnline = true;
                for (EventHandler h : eventHandlers) {
                    h.online(RemoteControl.this.context, RemoteControl.this);
                }
                // Listeners hear of the link only after every handler is online.
                for (OnClientStateListener l : stateListeners) {
                    l.onClientConnected(RemoteControl.this);
                }
            }

            @Override
            public void onDisconnected() {
                if (!stopped) {
                    notifyHandlersOffline();
                }
            }
        });
        client.addMessageHandler(this::dispatch);
        // Registered here, these two come first both in dispatch and in online and offline order.
        registerEventHandler(new MediaEventHandler());
        registerEventHandler(new MiracastEventHandler());
    }

    /**
     * Runs on the reader thread: the first handler that takes the message ends it.
     */
    private boolean dispatch(RentevioClient c, String fromDevice, Msg msg) {
        // A handler returning true hides the message from every later one, so registration order
        // decides who gets a message type more than one handler accepts.
        for (EventHandler h : eventHandlers) {
            if (h.onHandleMessage(context, this, msg)) {
                return true;
            }
        }
        return false;
    }

    private void notifyHandlersOffline() {
        // Guards against a second offline, so stop() after a disconnect, or two disconnect
        // callbacks, tells handlers and listeners only once.
        if (handlersOnline) {
            handlersOnline = false;
            for (EventHandler h : eventHandlers) {
                h.offline(context, this);
            }
            for (OnClientStateListener l : stateListeners) {
                l.onClientDisconnected(this);
            }
        }
    }

    /**
     * Starts watching the network and connecting to the bound server.
     */
    public void start() {
        client.setEnabled(true);
        client.create();
    }

    /**
     * Disconnects for good, tells the handlers offline and tears them down.
     */
    public void stop() {
        client.setEnabled(false);
        client.destroy();
        // Offline is told here directly, because once stopped is set the client's onDisconnected
        // no longer does it. If destroy already reported the disconnect, handlersOnline makes this
        // call do nothing.
        notifyHandlersOffline();
        stopped = true;
        // Handlers are torn down only after going offline, and they stay in the list.
        for (EventHandler h : eventHandlers) {
            h.onTeardown();
        }
        teardownMediaProjection();
    }

    @Override
    public boolean isOnline() {
        return client.isOnline();
    }

    @Override
    public boolean isProvisionalAuthority() {
        return prefs.isProvisionalAuthority();
    }

    @Override
    public String getServerDeviceId() {
        return client.getServerDeviceId();
    }

    @Override
    public String getClientDeviceId() {
        return prefs.getDeviceId();
    }

    @Override
    public String getServerName() {
        return client.getServerName();
    }

    @Override
    public String getServerIp() {
        return client.getServerIp();
    }

    @Override
    public int getServerPort() {
        return prefs.getServerPort();
    }

    @Override
    public String getDisplayName() {
        return prefs.getUserName();
    }

    @Override
    public void sendMsgAsync(Msg2 msg) {
        client.sendMsgAsync(null, msg);
    }

    @Override
    public void sendMsgAsync(Msg msg) {
        client.sendMsgAsync(null, msg);
    }

    @Override
    public String getLocalIp() {
        return client.getMyIp();
    }

    @Override
    public void setClientDeviceId(String deviceId) {
        // Each setter saves at once, so the value is readable through Prefs right after the call.
        prefs.setDeviceId(deviceId).save();
    }

    @Override
    public void setClientType(String clientType) {
        prefs.setClientType(clientType).save();
    }

    @Override
    public void setPModel(String value) {
        prefs.setPModel(value).save();
    }

    @Override
    public void setNetworkSecurity(boolean security) {
        client.setSecurity(security);
    }

    @Override
    public void setDisplayName(String displayName) {
        prefs.setUserName(displayName).save();
        // Broadcast after saving, so a receiver that reads Prefs already sees the new name.
        context.sendBroadcast(new Intent(ACTION_DISPLAY_NAME_CHANGED).putExtra(EXTRA_DISPLAY_NAME, displayName));
    }

    @Override
    public void setProvisionalAuthority(boolean state) {
        prefs.setProvisionalAuthority(state).save();
    }

    @Override
    public void setOnClientRegisterListener(OnClientRegisterListener listener) {
        client.setClientRegisterListener(listener);
    }

    @Override
    public void setOnClientExceptionListener(OnClientExceptionListener listener) {
        client.setClientExceptionListener(listener);
    }

    @Override
    public String getLastServerAddress() {
        return client.getBindingServerIP();
    }

    @Override
    public void connectFromUser(String ip, int port) {
        // User entry and QR code bind the server in the same way.
        client.bindServer(ip, port);
    }

    @Override
    public void connectFromQRCode(String ip, int port) {
        client.bindServer(ip, port);
    }

    /**
     * Forgets the bound server and drops the link, so nothing reconnects.
     */
    @Override
    public void disconnect() {
        client.unbindServer(true);
    }

    /**
     * Forgets the bound server; the current link stays until it ends.
     */
    @Override
    public void clearServerAddressHistory() {
        client.unbindServer(false);
    }

    @Override
    public void addOnClientStateListener(OnClientStateListener l) {
        // Duplicates are ignored, so a listener added twice is called once and a single remove
        // drops it.
        if (!stateListeners.contains(l)) {
            stateListeners.add(l);
        }
    }

    @Override
    public void removeOnClientStateListener(OnClientStateListener l) {
        stateListeners.remove(l);
    }

    @Override
    public List<EventHandler> getEventHandlers() {
        // Returns a copy, so callers cannot change the dispatch list.
        return new ArrayList<>(eventHandlers);
    }

    @Deprecated
    @Override
    public IUser getUser() {
        // Each call builds a new view whose getters read Prefs every time, so it reflects later
        // changes.
        return new IUser() {
            @Override
            public String getUserId() {
                return prefs.getUserId();
            }

            @Override
            public String getUserName() {
                return prefs.getUserName();
            }
        };
    }

    /**
     * Sets the handler up at once, and tells it online when the service already is.
     */
    @Override
    public void registerEventHandler(EventHandler eventHandler) {
        // Registering the same handler again does nothing, so onSetup runs once per handler.
        if (eventHandlers.contains(eventHandler)) {
            return;
        }
        eventHandlers.add(eventHandler);
        eventHandler.onSetup(context);
        if (handlersOnline) {
            // A late handler catches up here; otherwise it would only hear online after the next
            // reconnect.
            eventHandler.online(context, this);
        }
        Log.d(TAG, "注册事件处理" + eventHandler.getClass().getName());
    }

    @Override
    public <T extends EventHandler> T findEventHandler(Class<T> clazz) {
        // Returns the first match in registration order, so an instance of a subclass registered
        // earlier can be returned for its parent class.
        for (EventHandler h : eventHandlers) {
            if (clazz.isInstance(h)) {
                return clazz.cast(h);
            }
        }
        return null;
    }

    @Override
    public void requestMediaProjection(OnMediaProjectionPreparedListener l) {
        MediaProjectionActivity.request(context, mp -> {
            // Stored before the listener runs, so getMediaProjection already returns it inside the
            // callback; a refused grant calls neither.
            setupMediaProjection(mp);
            l.onMediaProjectionPrepared(this, mp);
        });
    }

    @Override
    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    @Override
    public void setupMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    @Override
    public void teardownMediaProjection() {
        // Stops and forgets the held projection; with none held nothing happens, so stop() can
        // call it unconditionally.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public void screenshot(int quality, OnScreenshotListener callback) {
        callback.onScreenshot(null);
    }

    @Override
    public void screenshot(Rect clipRect, OnScreenshotListener callback) {
        callback.onScreenshot(null);
    }

    @Override
    public void screenshotWithoutNavigationBar(int quality, OnScreenshotListener callback) {
        callback.onScreenshot(null);
    }
}
