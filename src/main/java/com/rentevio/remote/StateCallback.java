/*
 * Callback interface pairing onPause and onResume, each receiving a Session.
 */
package com.rentevio.remote;

public interface StateCallback {

    void onPause(Session session);

    void onResume(Session session);
}
