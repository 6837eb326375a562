/*
 * Keeps a socket connection to the server address stored in Prefs alive and reports whether the
 * device is online. Network changes, enable or security toggles and closed sockets all go through
 * reconnectDelayed, which drops the current link and schedules connectAction on the main looper,
 * at most one attempt per ten seconds. When the messager attaches, a registration message is sent;
 * a server info reply marks the client online and a detach marks it offline. Most state changes
 * and every listener call are posted to the main thread through uiHandler.
 */
package com.rentevio.smartclass.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.utils.IPv4Util;
import com.rentevio.net.RentevioClient;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.RegisterManager;
import com.rentevio.smartclass.msg2.MsgHeartbeat;
import com.rentevio.smartclass.msg2.MsgRegister;
import com.rentevio.smartclass.msg2.MsgServerInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

class Client extends RentevioClient {

    private final static String TAG = "客户端";

    /**
     * 重连间隔
     */
    private final static long CONNECT_TIMEOUT = 10_000;

    /**
     * 客户端是否启用
     */
    private boolean enabled;

    /**
     * 网络是否安全
     */
    private boolean security;

    interface OnClientStateListener {
        void onReadyToReconnect();

        void onConnected();

        void onDisconnected();
    }

    public interface OnNetworkStateListener {
        void onLocalIpChanged(String localIp);
    }

    /**
     * 本地配置
     */
    private final Prefs config;
    /**
     * UI线程处理器
     */
    private final Handler uiHandler;

    private OnClientStateListener clientStateListener;
    private OnNetworkStateListener networkStateListener;
    private OnClientExceptionListener clientExceptionListener;
    private OnClientRegisterListener clientRegister;

    /**
     * 上次连接时间
     */
    private long lastConnectTime;

    /**
     * True from the moment server info is decoded until the messager detaches; changed only
     * through notifyOnline and notifyOffline.
     */
    private boolean online;

    private String serverName;
    private String serverDeviceId;

    Client(Context context, Prefs cfg) {
        super(context);
        this.config = cfg;
        this.uiHandler = new Handler(Looper.getMainLooper());
        RegisterManager.getInstance(getContext());
    }

    /**
     * 启用或禁用客户端
     *
     * @param enabled 是否启用
     */
    public void setEnabled(boolean enabled) {
        // Only a real change reconnects, and only once the underlying client reports it is
        // created; repeated calls with the same value do nothing.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (isCreated()) {
                reconnectDelayed();
            }
        }
    }

    /**
     * 设置是否启用安全功能
     *
     * @param security 是否启用安全功能
     */
    public void setSecurity(boolean security) {
        if (this.security != security) {
            this.security = security;
            if (isCreated()) {
                reconnectDelayed();
            }
        }
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    private void runOnUiThread(Runnable action) {
        uiHandler.post(action);
    }

    public void setNetworkStateListener(OnNetworkStateListener l) {
        this.networkStateListener = l;
    }

    @Override
    public void onLocalIpChanged(String ip) {
        super.onLocalIpChanged(ip);
        // A null ip means no network; the reconnect below then disconnects and schedules nothing.
        if (ip != null) {
            RegisterManager.getInstance(getContext()).refresh();
            Log.i(TAG, "已连接网络：" + ip);
        } else {
            Log.e(TAG, "无网络");
        }
        // The listener receives getMyIp() read on the main thread at run time rather than the ip
        // argument.
        runOnUiThread(() -> {
            reconnectDelayed();
            final OnNetworkStateListener networkStateListener = this.networkStateListener;
            if (networkStateListener != null) {
                networkStateListener.onLocalIpChanged(getMyIp());
            }
        });
    }

    @Override
    public void onAttachMessager() {
        runOnUiThread(() -> {
            final OnClientRegisterListener clientRegister = this.clientRegister;
            if (clientRegister != null) {
                Log.d(TAG, "编码客户端信息...");
                // A registered listener replaces the default registration message completely;
                // whatever it encodes is sent as is.
                sendMsgAsync(null, clientRegister.onEncodeClientInfo());
                Log.d(TAG, "向服务器提交客户端信息成功");
            } else {
                final MsgRegister clientInfo = new MsgRegister();
                clientInfo.setDataFlow(new DataFlow(null, DataFlow.Policy.ToServer, null));
                clientInfo.devId = config.getDeviceId();
                clientInfo.secret = config.getCustomerId();
                clientInfo.classType = config.getClientType();
                clientInfo.groupId = config.getGroupId();
                clientInfo.userId = config.getUserId();
                // 提供真实姓名信息
                clientInfo.name = config.getUserName();
                clientInfo.photo = config.getUserPhoto();
                clientInfo.platform = "android " + Build.VERSION.RELEASE;
                // Any photo value that is not an http or https URL is dropped, so the server only
                // receives absolute web addresses.
                if (clientInfo.photo != null) {
                    final String photo = clientInfo.photo;
                    // 路径错误
                    if (!photo.startsWith("http://") && !photo.startsWith("https://")) {
                        clientInfo.photo = null;
                    }
                }
                sendMsgAsync(null, clientInfo);
                Log.i(TAG, "我的设备ID：" + clientInfo.devId);
            }
        });
    }

    @Override
    protected void onReceiveMessage(RentevioClient client, String fromDevice, Msg msg) {
        super.onReceiveMessage(client, fromDevice, msg);
    }

    @Override
    public void onUnhandledMessage(RentevioClient client, String fromDevice, Msg msg) {
        // Heartbeats are consumed here and never reach the superclass handler.
        if (msg instanceof MsgHeartbeat) {
            return;
        } else if (msg instanceof MsgServerInfo) {
            final MsgServerInfo info = (MsgServerInfo) msg;
            // Fields are set at once on the network thread and again on the main thread before
            // notifyOnline, so getters see them early.
            this.serverDeviceId = info.devId;
            this.serverName = info.name;
            runOnUiThread(() -> {
                Log.i(TAG, info.toString());
                this.serverDeviceId = info.devId;
                this.serverName = info.name;
                notifyOnline();
            });
            return;
        } else {
            // Other messages first go to the register listener; if it is absent or returns null,
            // the superclass handler gets the message.
            runOnUiThread(() -> {
                final OnClientRegisterListener clientRegister = this.clientRegister;
                if (clientRegister != null) {
                    final OnClientRegisterListener.ServerInfo serverInfo = clientRegister.onDecodeServerInfo(msg);
                    if (serverInfo != null) {
                        serverDeviceId = serverInfo.getServerId();
                        serverName = serverInfo.getServerName();
                        Log.d(TAG, "解码服务器信息成功\nserverId=" + serverDeviceId + "\nserverName=" + serverName);
                        notifyOnline();
                        return;
                    }
                }
                super.onUnhandledMessage(client, fromDevice, msg);
            });
        }
    }

    @Override
    public void onDetachMessager() {
        runOnUiThread(this::notifyOffline);
    }

    @Override
    public void onClientClosed() {
        super.onClientClosed();
        // Every closed socket leads to another scheduled attempt, subject to the enabled, network
        // and security checks.
        runOnUiThread(this::reconnectDelayed);
    }

    @Override
    public void onClientError(Throwable err) {
        super.onClientError(err);
        Log.e(TAG, "Socket初始化失败，异常信息：" + throwableToString(err));
        runOnUiThread(() -> {
            final OnClientExceptionListener clientExceptionListener = this.clientExceptionListener;
            if (clientExceptionListener != null) {
                clientExceptionListener.onClientException(err);
            }
        });
    }

    @Override
    public void onClientConnectFail(String serverAddr, Throwable err) {
        super.onClientConnectFail(serverAddr, err);
        Log.e(TAG, "Socket连接" + serverAddr + "失败，异常信息：" + throwableToString(err));
        runOnUiThread(() -> {
            final OnClientExceptionListener clientExceptionListener = this.clientExceptionListener;
            if (clientExceptionListener != null) {
                clientExceptionListener.onClientException(err);
            }
        });
    }

    @Override
    public void onClientDisconnected(String serverAddr, int reason) {
        super.onClientDisconnected(serverAddr, reason);
        // Only a heartbeat timeout is reported to the exception listener; other disconnect reasons
        // are just logged.
        if (reason == REASON_HEARTBEAT_TIMEOUT) {  // 心跳超时
            Log.e(TAG, "Socket断开连接，心跳包超时");
            runOnUiThread(() -> {
                final OnClientExceptionListener clientExceptionListener = this.clientExceptionListener;
                if (clientExceptionListener != null) {
                    clientExceptionListener.onClientException(new HeartbeatException("接收心跳包超时"));
                }
            });
        } else {
            Log.i(TAG, "Socket断开连接");
        }
    }

    public boolean isOnline() {
        return online;
    }

    private void notifyOnline() {
        // The guard makes onConnected fire once per offline-to-online transition, even if several
        // server info messages arrive.
        if (!online) {
            online = true;
            Log.i(TAG, "---------------------上线---------------------");
            final OnClientStateListener clientStateListener = this.clientStateListener;
            if (clientStateListener != null) {
                clientStateListener.onConnected();
            }
        }
    }

    private void notifyOffline() {
        // Mirrors notifyOnline: onDisconnected fires only when the state actually changes.
        if (online) {
            online = false;
            Log.i(TAG, "---------------------下线---------------------");
            final OnClientStateListener clientStateListener = this.clientStateListener;
            if (clientStateListener != null) {
                clientStateListener.onDisconnected();
            }
        }
    }

    String getServerDeviceId() {
        return serverDeviceId;
    }

    String getServerName() {
        return serverName;
    }

    /**
     * 断开当前连接，并延迟重连服务器
     */
    private void reconnectDelayed() {
        // 从队列中移除
        uiHandler.removeCallbacks(connectAction);

        // The link is dropped even when no new attempt follows, so disabling or losing the network
        // always ends up disconnected.
        disconnect();

        // 未启用或无网络
        if (!enabled || getMyIp() == null) return;

        // 安全限制
        if (security && Reg.checkEnvironment() != 0) return;

        // Example: a connect 3000 ms ago gives 10000 - 3000 = 7000 ms, logged as 7.0 seconds; one
        // 15000 ms ago gives -5000, clamped to 0 for an immediate try.
        long delay = (lastConnectTime + CONNECT_TIMEOUT) - System.currentTimeMillis();
        delay = Math.max(0, delay);
        uiHandler.postDelayed(connectAction, delay);
        Log.i(TAG, String.format("------%.1f秒后再次尝试连接-----", delay / 1000f));
    }

    private void connectTo(String ip) {
        if (!enabled) {
            Log.i(TAG, "当前设置为禁用连接");
            return;
        }
        // The attempt is logged unless already online to this same address.
        if (!online || !ip.equals(getServerIp())) {
            Log.i(TAG, String.format("尝试连接%s，本机已绑定%s", ip, getBindingServerIP()));
        }
        // Clearing the queue stops a pending delayed attempt from repeating this connect.
        uiHandler.removeCallbacks(connectAction);
        connect(ip, config.getServerPort());
        // Recorded after connect so the ten-second spacing in reconnectDelayed counts from this
        // attempt.
        lastConnectTime = System.currentTimeMillis();
    }

    private final Runnable connectAction = new Runnable() {
        @Override
        public void run() {
            final String myIp = getMyIp();
            final String bindingIP = getBindingServerIP();
            // Without a local network address or a stored server address the action does nothing
            // and schedules no retry.
            if (!TextUtils.isEmpty(myIp) && !TextUtils.isEmpty(bindingIP)) {
                final OnClientStateListener clientStateListener = Client.this.clientStateListener;
                if (clientStateListener != null) {
                    clientStateListener.onReadyToReconnect();
                }
                Client.this.connectTo(bindingIP);
            }
        }
    };

    public final String getBindingServerIP() {
        return config.getServerIp();
    }

    public final void bindServer(String ip, int port) {
        // Invalid addresses are rejected before anything is saved, leaving the previous binding
        // intact.
        if (!IPv4Util.isIPAddress(ip)) {
            Log.e(TAG, "请输入有效的ip");
            return;
        }

        // 保存配置
        config.setServerIp(ip).setServerPort(port).save();

        // 连接服务器
        lastConnectTime = 0;
        // With lastConnectTime reset to 0, the computed delay is negative and clamps to 0, so the
        // new server is tried at once.
        reconnectDelayed();
    }

    /**
     * Once the stored address is cleared, connectAction finds it empty and no further connection
     * is started.
     */
    public final void unbindServer(boolean disconnect) {
        // 保存配置
        config.setServerIp(null).save();
        // 断开连接
        if (disconnect) {
            disconnect();
        }
    }

    public void setClientStateListener(OnClientStateListener l) {
        this.clientStateListener = l;
    }

    final OnClientExceptionListener getClientExceptionListener() {
        return clientExceptionListener;
    }

    public void setClientExceptionListener(OnClientExceptionListener l) {
        this.clientExceptionListener = l;
    }

    public void setClientRegisterListener(OnClientRegisterListener l) {
        this.clientRegister = l;
    }

    private static String throwableToString(Throwable err) {
        // Returns the literal "null" so log concatenation always has text.
        if (err == null) return "null";
        final StringWriter buffer = new StringWriter();
        err.printStackTrace(new PrintWriter(buffer));
        return buffer.toString();
    }
}
