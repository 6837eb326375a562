package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.rentevio.media.HVEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 encoder fed through its input surface, on {@link HVEncoder}: it is running from
 * construction until shutdown(). The listener gets the format with SPS/PPS before the frames, and
 * the close once the encoder has stopped, if the format came.
 */
public class SurfaceEncoder implements HVEncoder.OutputListener {

    private final HVEncoder encoder;
    private final Surface inputSurface;
    private final OnCodecListener listener;
    private volatile boolean configured;

    public SurfaceEncoder(int width, int height, int bitRate, int frameRate, OnCodecListener listener) throws IOException {
        this.listener = listener;
        encoder = new HVEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, width, height, frameRate, bitRate, this);
        encoder.configure();
        inputSurface = encoder.createInputSurface();
        encoder.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * A frame is about to be drawn into the input surface. The encoder's output thread polls the
     * codec all the time, so it needs no signal.
     */
    public void frameAvailableSoon() {
    }

    public void shutdown() {
        encoder.stop();
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (configured) {
            configured = false;
            listener.onCodecClose();
        }
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
        configured = true;
        listener.onCodecConfig(format);
    }

    @Override
    public void onBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {
        listener.onCodecData(data, info);
    }

    public interface OnCodecListener {
        void onCodecConfig(MediaFormat format);

        void onCodecData(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onCodecClose();
    }
}
