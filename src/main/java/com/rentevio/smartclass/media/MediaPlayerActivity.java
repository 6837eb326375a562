/*
 * Finishes at once unless a MediaEventHandler is found and a source is given. It listens for that
 * source's video only while its surface exists. onVideoConfig builds a MediaCodec decoder bound to
 * the surface and starts a thread that feeds queued frames in and renders the output. stopDecoder
 * is the single teardown path, used on reconfiguration, on surface loss and on destroy.
 */
package com.rentevio.smartclass.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.teaapp.R;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The default player of the primary stream ({@code data_source} extra, e.g. live://device/session).
 * While its surface exists it takes the stream's frames from MediaEventHandler and decodes them
 * onto the surface on its own thread. Closing it by the user tells the stream's source.
 */
public class MediaPlayerActivity extends BaseActivity implements SurfaceHolder.Callback, OnMediaPlayerListener {
    private static final String TAG = "默认播放器";

    private MediaEventHandler handler;
    private String source;
    private Surface surface;
    private MediaCodec decoder;
    private Thread thread;
    /**
     * Hands frames from the listener callbacks to the decoder thread; it is cleared on each stop,
     * so stale frames never reach a new decoder.
     */
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity_player);
        source = getIntent().getStringExtra("data_source");
        final IRemoteControl rc = Config.getRemoteControl();
        handler = rc != null ? rc.findEventHandler(MediaEventHandler.class) : null;
        if (handler == null || source == null) {
            finish();
            return;
        }
        handler.setDefaultPlayer(this);
        handler.setMediaVolume(source, 1f);
        final SurfaceView view = findViewById(R.id.mediaSurface);
        view.getHolder().addCallback(this);
    }

    @Override
    protected void onDestroy() {
        stopDecoder();
        // 用户关闭（返回键）：结束媒体流并通知来源；已被来源关闭时没有媒体流，什么也不做
        if (handler != null && isFinishing()) {
            handler.setOnMediaPlayerListener(source, null);
            handler.clearMediaFromUser(source);
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        // Registers only once the surface exists, because onVideoConfig configures the decoder
        // with this surface.
        handler.setOnMediaPlayerListener(source, this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        handler.setOnMediaPlayerListener(source, null);
        stopDecoder();
        surface = null;
    }

    @Override
    public void onVideoConfig(String mime, int width, int height, int frameRate, List<byte[]> cacheFrames) {
        // A new configuration replaces any running decoder together with its queued frames.
        stopDecoder();
        final MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            final MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            // Allows a compressed frame of width*height bytes; for example, 1920x1080 allows
            // 2,073,600 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "打开解码器失败，" + mime + " " + width + "x" + height, e);
            return;
        }
        decoder = codec;
        // Cached frames go ahead of live ones, so the decoder sees the codec config and the last
        // key frame first.
        frames.addAll(cacheFrames);
        thread = new Thread(() -> decode(codec), TAG);
        thread.start();
    }

    @Override
    public void onVideoFrame(byte[] data) {
        if (decoder != null) {
            frames.offer(data);
        }
    }

    // 解码线程：送入一帧，取出所有已解码的画面并显示
    private void decode(MediaCodec codec) {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                // The short poll lets output be drained even when no input arrives. An interrupt
                // during the wait ends the thread through InterruptedException.
                final byte[] frame = frames.poll(10, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    int in;
                    // Waits up to 10 ms (10000 µs) per try for a free input buffer. The interrupt
                    // flag is checked between tries, since this call does not throw on interrupt.
                    while ((in = codec.dequeueInputBuffer(10000)) < 0) {
                        if (Thread.interrupted()) {
                            return;
                        }
                    }
                    final ByteBuffer buffer = codec.getInputBuffer(in);
                    buffer.clear();
                    buffer.put(frame);
                    // The presentation time is the arrival time in microseconds.
                    codec.queueInputBuffer(in, 0, frame.length, System.nanoTime() / 1000, 0);
                }
                // Drains every ready output buffer and renders each one to the surface. Negative
                // status codes other than try-again are skipped.
                for (int out; (out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                    if (out >= 0) {
                        codec.releaseOutputBuffer(out, true);
                    }
                }
            }
        } catch (InterruptedException ignored) {
            // stopDecoder
        } catch (Exception e) {
            Log.e(TAG, "解码出错", e);
        }
    }

    /**
     * The thread is joined before the codec is stopped, so it never touches a released codec.
     */
    private void stopDecoder() {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        frames.clear();
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
    }
}
