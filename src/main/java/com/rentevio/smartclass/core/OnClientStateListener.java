/*
 * Callbacks that each receive the IRemoteControl whose link came up or went down.
 */
package com.rentevio.smartclass.core;

/**
 * 上线/下线通知，在UI线程调用
 */
public interface OnClientStateListener {
    void onClientConnected(IRemoteControl remoteControl);

    void onClientDisconnected(IRemoteControl remoteControl);
}
