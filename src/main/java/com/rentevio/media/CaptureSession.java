/*
 * Call setSize or setFlippedSize before start. start sets running, starts the dispatch thread and
 * then the encoder. stop stops the encoder, releases the display, joins the thread and then
 * reports the stop. The encoder thread and the session thread share the frame queue and the pool.
 * The encoder thread also writes the volatile width, height and codecHeader, which other threads
 * read.
 */
package com.rentevio.media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One screen capture: the MediaProjection's virtual display draws into the input surface of an
 * {@link HVEncoder}. Encoded frames are copied out of the codec into pooled buffers and handed to
 * the listener on the session's own thread, in order with the format changes, so a slow listener
 * never holds the codec's buffers. The size is kept as a long and a short side; landscape or
 * portrait decides which one is the width, and a change while running restarts the encoder.
 */
final class CaptureSession implements HVEncoder.OutputListener, Runnable {

    /**
     * Every call arrives on the session thread except onEncoderStopped, which runs on the thread
     * that called stop.
     */
    interface CaptureListener {
        // 编码格式改变（如旋转后重新开始编码）
        void onFormatChanged(MediaFormat format);

        // 第一个编码格式，在所有帧之前
        void onFormatReady(MediaFormat format);

        /**
         * data is a pooled array that is reused after the call returns, so the listener must copy
         * whatever it keeps. offset is always 0.
         */
        void onEncodedFrame(byte[] data, int offset, int size, long presentationTimeUs, int flags);

        void onEncoderStopped();
    }

    private static final String TAG = "ScreenRecorder";

    private final Context context;
    private final MediaProjection projection;
    private final int frameRate;
    private int bitrate;
    private final CaptureListener listener;

    /**
     * These sides hold only the requested size; width() and height() decide which side is the
     * width.
     */
    private int longSide, shortSide;
    private boolean flipped;
    /**
     * Starts as landscape, so with flipped false the long side is the width.
     */
    private boolean landscape = true;
    // Size and SPS/PPS of the running encoder's output, 0 and null until its format arrives.
    private volatile int width, height;
    private volatile byte[] codecHeader;

    private HVEncoder encoder;
    private Surface surface;
    private VirtualDisplay display;
    private Thread thread;
    private volatile boolean running;
    /**
     * Touched only on the session thread and never cleared. Only the first format a session object
     * ever sees goes to onFormatReady; any later one goes to onFormatChanged.
     */
    private boolean formatReady;

    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    /**
     * Frames are reused through the pool rather than allocated for each buffer. The session thread
     * recycles each frame once it has been delivered.
     */
    private final ObjectPool<Frame> pool = new ObjectPool<Frame>(32) {
        @Override
        public Frame create() {
            return new Frame();
        }
    };

    private static final class Frame {
        byte[] data = new byte[0];
        int size, flags;
        long pts;
        // Set for a format change, which carries no frame.
        MediaFormat format;
    }

    /**
     * Nothing starts here; start() creates the thread, the encoder and the virtual display.
     */
    CaptureSession(Context context, MediaProjection projection, int frameRate, int bitrate, CaptureListener listener) {
        this.context = context;
        this.projection = projection;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.listener = listener;
    }

    Context getContext() {
        return context;
    }

    /**
     * Takes effect at the next encoder start. Because setSize clears flipped, setFlippedSize has
     * to set the flag after calling it.
     */
    void setSize(int width, int height) {
        longSide = Math.max(width, height);
        shortSide = Math.min(width, height);
        flipped = false;
    }

    // 翻转：横屏输出竖向的大小，竖屏输出横向的大小
    void setFlippedSize(int width, int height) {
        setSize(width, height);
        flipped = true;
    }

    /**
     * bitrate is read only in startEncoder, so a new value applies from the next encoder start,
     * not to a running encoder.
     */
    void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    void setLandscape() {
        setLandscape(true);
    }

    void setPortrait() {
        setLandscape(false);
    }

    /**
     * Synchronized with start and stop. When the orientation changes while running, the encoder is
     * stopped and started again on the same virtual display.
     */
    private synchronized void setLandscape(boolean value) {
        if (landscape != value) {
            landscape = value;
            if (running) {
                stopEncoder();
                startEncoder();
            }
        }
    }

    int width() {
        // Example with setSize(1080, 1920): landscape gives a width of 1920, portrait gives 1080,
        // and flipped landscape gives 1080. Once the encoder's format has arrived, its reported
        // size is returned instead.
        return width > 0 ? width : (landscape != flipped ? longSide : shortSide);
    }

    int height() {
        return height > 0 ? height : (landscape != flipped ? shortSide : longSide);
    }

    int bitrate() {
        return bitrate;
    }

    byte[] codecHeader() {
        return codecHeader;
    }

    /**
     * The number of frames and format changes still waiting for the listener.
     */
    int pendingFrames() {
        return frames.size();
    }

    /**
     * running is set before the thread starts; otherwise run()'s loop would see it false with an
     * empty queue and exit at once. The thread starts before the encoder so it is already polling
     * when the first frames arrive.
     */
    synchronized void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this, TAG);
            thread.start();
            startEncoder();
        }
    }

    /**
     * Frames still queued are delivered before the listener hears of the stop, unless clearCache
     * drops them.
     */
    void stop(boolean clearCache) {
        // Stopping the encoder joins its drain thread, so no more frames are queued after this.
        // Clearing running then lets run() exit once the queue is empty.
        synchronized (this) {
            if (thread == null) {
                return;
            }
            stopEncoder();
            running = false;
            if (display != null) {
                display.release();
                display = null;
            }
        }
        // Dropped frames are not recycled, but the pool is cleared below anyway.
        if (clearCache) {
            frames.clear();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        pool.clear();
        // Once the thread has joined, no further listener calls follow this one.
        listener.onEncoderStopped();
    }

    private void startEncoder() {
        final int w = width(), h = height();
        // Cleared so that width(), height() and codecHeader() do not report the previous encoder's
        // values until the new format arrives.
        width = height = 0;
        codecHeader = null;
        final int dpi = context.getResources().getDisplayMetrics().densityDpi;
        try {
            encoder = new HVEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, w, h, frameRate, bitrate, this);
            encoder.configure();
            surface = encoder.createInputSurface();
            // The first start creates the virtual display. Later starts resize it and point it at
            // the new input surface, so one display lasts across encoder restarts.
            if (display == null) {
                display = projection.createVirtualDisplay(TAG, w, h, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            } else {
                display.resize(w, h, dpi);
                display.setSurface(surface);
            }
            encoder.start();
        } catch (Exception e) {
            // 没有可用的编码器或不能录屏：不会有任何帧
            Log.e(TAG, "无法开始录屏", e);
            // Releases whatever was built before the failure. The session thread keeps running,
            // and stop() still works.
            stopEncoder();
        }
    }

    private void stopEncoder() {
        if (display != null) {
            // Detaching the surface first stops the display from drawing into a surface that is
            // about to be released.
            display.setSurface(null);
        }
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void run() {
        // Keeps going after running turns false until the queue is empty. The 10 ms poll makes
        // running get checked again regularly.
        while (running || !frames.isEmpty()) {
            final Frame frame;
            try {
                frame = frames.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop even if frames are still queued.
                break;
            }
            if (frame == null) {
                continue;
            }
            if (frame.format == null) {
                listener.onEncodedFrame(frame.data, 0, frame.size, frame.pts, frame.flags);
            } else if (formatReady) {
                listener.onFormatChanged(frame.format);
            } else {
                formatReady = true;
                listener.onFormatReady(frame.format);
            }
            // onBuffer never resets format, so without this clear a reused frame would be
            // delivered as a format change.
            frame.format = null;
            pool.recycle(frame);
        }
    }

    // 编码线程
    @Override
    public void onFormatChanged(MediaFormat format) {
        // Runs on the encoder thread. The volatile fields make the new size visible to width() and
        // height() callers on other threads.
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        codecHeader = join(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"));
        final Frame frame = pool.acquire();
        frame.format = format;
        // The queue is unbounded, so the encoder thread never waits on a slow listener.
        frames.offer(frame);
    }

    // 编码线程：数据在返回后即还给编码器，所以先复制
    @Override
    public void onBuffer(ByteBuffer data, MediaCodec.BufferInfo info) {
        final Frame frame = pool.acquire();
        // HVEncoder has already set position and limit to the buffer's valid range, so remaining()
        // equals info.size.
        final int size = data.remaining();
        if (frame.data.length < size) {
            frame.data = new byte[size];
        }
        data.get(frame.data, 0, size);
        frame.size = size;
        frame.pts = info.presentationTimeUs;
        frame.flags = info.flags;
        frames.offer(frame);
    }

    // SPS then PPS, each with its start code as the encoder gives them
    private static byte[] join(ByteBuffer sps, ByteBuffer pps) {
        // Without an SPS there is no header; a missing PPS just leaves the header as the SPS
        // alone.
        if (sps == null) {
            return null;
        }
        final int spsSize = sps.remaining(), ppsSize = pps != null ? pps.remaining() : 0;
        final byte[] header = new byte[spsSize + ppsSize];
        // duplicate() leaves the format's buffer positions untouched, so the csd buffers can be
        // read again. Example: a 14-byte SPS and an 8-byte PPS give a 22-byte header, with the PPS
        // starting at offset 14.
        sps.duplicate().get(header, 0, spsSize);
        if (pps != null) {
            pps.duplicate().get(header, spsSize, ppsSize);
        }
        return header;
    }
}
