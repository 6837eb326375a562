/*
 * Callback interface pairing onShow and onHide, each receiving a Session.
 */
package com.rentevio.remote;

public interface ControlCallback {

    void onShow(Session session);

    void onHide(Session session);
}
