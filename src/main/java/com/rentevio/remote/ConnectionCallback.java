/*
 * Callback interface pairing onStart and onStop, each receiving a Session.
 */
package com.rentevio.remote;

public interface ConnectionCallback {

    void onStart(Session session);

    void onStop(Session session);
}
