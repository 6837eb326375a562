package com.rentevio.smartclass.core;

import android.content.Context;

import com.rentevio.net.msg.Msg;

/**
 * 事件处理器，由 IRemoteControl 注册和调度
 */
public interface IEventHandler {

    /**
     * 上线（收到服务器信息后），在UI线程调用
     */
    void online(Context context, IRemoteControl remoteControl);

    /**
     * 下线，在UI线程调用
     */
    void offline(Context context, IRemoteControl remoteControl);

    /**
     * 处理消息，在网络线程调用
     *
     * @return 是否已处理，已处理的消息不再交给其他处理器
     */
    boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg);
}
