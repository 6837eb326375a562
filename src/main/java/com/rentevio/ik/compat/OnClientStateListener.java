package com.rentevio.ik.compat;

/**
 * Called on the main thread.
 */
public interface OnClientStateListener {

    void onClientConnected(IConnection connection);

    void onClientDisconnected(IConnection connection);
}
