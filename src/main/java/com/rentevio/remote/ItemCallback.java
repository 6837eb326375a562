/*
 * Callback interface reporting onProgress with an int, plus onError and onFinish, all receiving a
 * Session.
 */
package com.rentevio.remote;

public interface ItemCallback {

    void onProgress(Session session, int progress);

    void onError(Session session);

    void onFinish(Session session);
}
