/*
 * Callback interface pairing onConnected and onDisconnected, each receiving a Session.
 */
package com.rentevio.remote;

public interface DeviceCallback {

	void onConnected(Session session);

	void onDisconnected(Session session);
}
