/*
 * Declares control of two live streams to the PC, screen and camera. Each stream has the same set
 * of calls: an optional state listener, a query for whether it is active, and start and stop.
 */
package com.rentevio.ik.compat;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.projection.MediaProjection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Live streams to the PC: the screen (Miracast) or the camera, one at a time.
 */
public interface IMediaLive {

    void setMiracastStateListener(@Nullable OnMiracastStateListener listener);

    boolean isMiracastActivated();

    void startMiracast();

    /**
     * Overload that takes a screen capture the caller already holds; the no-argument form takes
     * none.
     */
    void startMiracast(@NonNull MediaProjection mediaProjection);

    void stopMiracast();

    void setCameraLiveStateListener(@Nullable OnCameraLiveStateListener listener);

    boolean isCameraLiveActivated();

    /**
     * May return null, so callers must check the Camera before using it.
     */
    @Nullable
    Camera startCameraLive(@NonNull SurfaceTexture surfaceTexture, int width, int height);

    void stopCameraLive();
}
