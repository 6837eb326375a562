package com.rentevio.smartclass.core;

import android.graphics.Rect;

import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;

import java.util.List;

/**
 * 本地环境接口，该接口为EventHandler提供本地能力支持
 *
 */
public interface IRemoteControl {

    /**
     * Action string for when screen capture becomes unavailable.
     */
    String ACTION_MEDIA_PROJECTION_UNAVAILABLE = "com.rentevio.smartclass.core.Action.MediaProjectionUnavailable";
    /**
     * Action string for a display-name change. It is presumably paired with EXTRA_DISPLAY_NAME,
     * judging by the names.
     */
    String ACTION_DISPLAY_NAME_CHANGED = "com.rentevio.smartclass.core.Action.DisplayNameChanged";

    String EXTRA_DISPLAY_NAME = "displayName";

    /**
     * 程序是否已经上线
     *
     * @return 是否已经上线
     */
    boolean isOnline();

    /**
     * 是否是准权限方式连接
     *
     * @return 是否是准权限方式连接
     */
    boolean isProvisionalAuthority();

    /**
     * 服务端channel id
     *
     * @return 服务端channel id
     */
    String getServerDeviceId();

    /**
     * Device id this client identifies itself with; counterpart of setClientDeviceId.
     */
    String getClientDeviceId();

    /**
     * 服务器名称
     *
     * @return 服务器名称
     */
    String getServerName();

    /**
     * 服务器IP
     *
     * @return 服务器IP
     */
    String getServerIp();

    /**
     * 服务器端口号
     *
     * @return 服务器端口号
     */
    int getServerPort();

    /**
     * 显示名称
     *
     * @return 显示名称
     */
    String getDisplayName();

    /**
     * 异步发送消息
     *
     * @param msg 消息包
     */
    void sendMsgAsync(Msg2 msg);

    /**
     * 异步发送发给服务器本身的消息（无路由，例如 MsgSwitchButton）
     *
     * @param msg 消息包
     */
    void sendMsgAsync(Msg msg);

    /**
     * 获取本机IP地址
     *
     * @return 返回本机IP地址
     */
    String getLocalIp();

    /**
     * 设置设备id
     *
     * @param deviceId    设备id
     */
    void setClientDeviceId(String deviceId);

    /**
     * 设置客户端类型
     *
     * @param clientType 客户端类型
     */
    void setClientType(String clientType);

    /**
     * 设置P模式
     *
     * @param value 值
     */
    void setPModel(String value);

    /**
     * 设置网络安全
     *
     * @param security 是否启用安全
     */
    void setNetworkSecurity(boolean security);

    /**
     * 设置显示名称
     *
     * @param displayName 显示名称
     */
    void setDisplayName(String displayName);

    /**
     * 设置准权限方式连接
     *
     * @param state false，标准方式
     */
    void setProvisionalAuthority(boolean state);

    /**
     * 设置客户端注册监听器
     *
     * @param listener 监听器
     */
    void setOnClientRegisterListener(OnClientRegisterListener listener);

    /**
     * 设置客户端异常监听器
     *
     * @param listener 监听器
     */
    void setOnClientExceptionListener(OnClientExceptionListener listener);

    /**
     * Last server address used for a connection.
     */
    String getLastServerAddress();

    void connectFromUser(String ip, int port);

    void connectFromQRCode(String ip, int port);

    void disconnect();

    void clearServerAddressHistory();

    /**
     * State listeners are added and removed by identity through this pair.
     */
    void addOnClientStateListener(OnClientStateListener l);

    void removeOnClientStateListener(OnClientStateListener l);

    /**
     * 获取事件处理器列表
     *
     * @return 事件处理器列表
     */
    List<EventHandler> getEventHandlers();

    /**
     * 获取用户信息
     *
     * @return 用户信息
     */
    @Deprecated
    IUser getUser();

    /**
     * 注册外部命令处理器
     *
     * @param eventHandler 事件处理器
     */
    void registerEventHandler(EventHandler eventHandler);

    /**
     * 查找相应的事件处理器
     *
     * @param clazz       处理器类型
     * @param <T>         类型泛型
     * @return 事件处理器
     */
    <T extends EventHandler> T findEventHandler(Class<T> clazz);

    /**
     * The result arrives through OnMediaProjectionPreparedListener.onMediaProjectionPrepared.
     */
    void requestMediaProjection(OnMediaProjectionPreparedListener l);

    void screenshot(int quality, OnScreenshotListener callback);

    void screenshot(Rect clipRect, OnScreenshotListener callback);

    void screenshotWithoutNavigationBar(int quality, OnScreenshotListener callback);

    /**
     * Counterpart of requestMediaProjection.
     */
    void teardownMediaProjection();
}
