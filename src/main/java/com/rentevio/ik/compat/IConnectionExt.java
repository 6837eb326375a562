package com.rentevio.ik.compat;

import android.media.projection.MediaProjection;

import androidx.annotation.NonNull;

import com.rentevio.net.msg.Msg;

/**
 * What the connection offers its own event handlers besides {@link IConnection}.
 */
public interface IConnectionExt extends IConnection {

    /**
     * Receives the screen capture that {@link #requestMediaProjection} asked for.
     */
    interface OnMediaProjectionPreparedListener {
        void onMediaProjectionPrepared(IConnectionExt connection, MediaProjection mediaProjection);
    }

    void sendMsgAsync(@NonNull Msg msg);

    /**
     * Null when the connection has no file push.
     */
    IFilePush getFilePush();

    void requestMediaProjection(@NonNull OnMediaProjectionPreparedListener listener);
}
