/*
 * Callback pair for screen-live start and stop, registered through
 * IMediaLive.setMiracastStateListener.
 */
package com.rentevio.ik.compat;

public interface OnMiracastStateListener {

    void onMiracastStarted();

    void onMiracastStoped();
}
