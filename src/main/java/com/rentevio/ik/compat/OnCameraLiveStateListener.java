/*
 * Callback pair for camera live start and stop, registered through
 * IMediaLive.setCameraLiveStateListener.
 */
package com.rentevio.ik.compat;

public interface OnCameraLiveStateListener {

    void onCameraLiveStarted();

    void onCameraLiveStoped();
}
