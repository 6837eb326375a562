/*
 * Callback interface pairing onOpen and onClose, each receiving a Session.
 */
package com.rentevio.remote;

public interface SessionCallback {

    void onOpen(Session session);

    void onClose(Session session);
}
