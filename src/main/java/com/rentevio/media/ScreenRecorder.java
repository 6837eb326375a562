/*
 * Shares one screen-capture encoding session among any number of stream listeners. start registers
 * a listener and starts capture if none is running, and stop removes one and ends capture once
 * none remain. The size, flip, frame rate, bitrate and orientation settings are accepted only
 * while no listener is registered. startCapture applies them to the encoder and stopCapture resets
 * them to their defaults. Encoder callbacks pass the format, frames and stop signal to every
 * listener while holding lock; start, stop and the setters first hold the class monitor, then
 * lock.
 */
package com.rentevio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏幕录制管理
 */
public final class ScreenRecorder implements CaptureSession.CaptureListener {
    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly
     * constructed instance to another thread.
     */
    private static volatile ScreenRecorder instance;
    /**
     * Guarded by lock; any entry present counts as recording, whether or not the encoder has
     * produced output yet.
     */
    private final List<ListenerEntry> listeners = new ArrayList<>(4);
    /**
     * Non-null from the first startCapture until stopCapture; the getters below dereference it
     * without a check, so they must only be called while capture runs.
     */
    private CaptureSession encoder;
    private final Object lock = new Object();
    /**
     * Kept so that listeners joining later can be started with the same format on their first key
     * frame; cleared when the encoder stops.
     */
    private MediaFormat outputFormat;

    private ScreenRecorder() {
    }

    public static ScreenRecorder getInstance() {
        if (instance == null) {
            synchronized (ScreenRecorder.class) {
                if (instance == null) {
                    instance = new ScreenRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * 开始录屏
     */
    private void startCapture(Context context, MediaProjection mp) {
        // Only the first listener creates the session; later calls leave the running encoder and
        // its settings untouched.
        if (encoder == null) {
            rotation = DisplayUtils.getRotation(context);
            // Unregistered in stopCapture through the encoder's context.
            context.registerReceiver(rotationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            // The constructor bitrate of 2 * 1024 * 1000 = 2,048,000 is followed by a setBitrate
            // call in both branches below.
            encoder = new CaptureSession(context, mp, frameRate, 2 * 1024 * 1000, this);// 2M码率
            // flipped selects setFlippedSize over setSize; each preset passes width first, e.g.
            // 1920 then 1080.
            if (resolution == VideoSize.Standard_4K) {
                if (!flipped)
                    encoder.setSize(3840, 2160);
                else
                    encoder.setFlippedSize(3840, 2160);
            } else if (resolution == VideoSize.Standard_1080P) {
                if (!flipped)
                    encoder.setSize(1920, 1080);
                else
                    encoder.setFlippedSize(1920, 1080);
            } else if (resolution == VideoSize.Standard_720P) {
                if (!flipped)
                    encoder.setSize(1280, 720);
                else
                    encoder.setFlippedSize(1280, 720);
            } else if (resolution == VideoSize.Standard_480P) {
                if (!flipped)
                    encoder.setSize(854, 480);
                else
                    encoder.setFlippedSize(854, 480);
            } else {
                // Original uses the current screen size and ignores flipped.
                Point screenSize = DisplayUtils.getScreenSize(context);
                encoder.setSize(screenSize.x, screenSize.y);
            }
            if (bitrate > 0) {
                encoder.setBitrate(bitrate);
            } else {
                // With no bitrate set, it is 2048 per pixel of the shorter side as read back from
                // the encoder, e.g. 1920x1080 gives 1080 * 2048 = 2,211,840.
                int bitratePerPixel = 2 * 1024;
                int pixels = Math.min(getWidth(), getHeight());
                pixels *= bitratePerPixel;
                encoder.setBitrate(pixels);
            }
            if (orientation == Orientation.Landscape)
                encoder.setLandscape();
            else if (orientation == Orientation.Portrait)
                encoder.setPortrait();
            else if (orientation == Orientation.Auto) {
                if (DisplayUtils.isLandscape(context))
                    encoder.setLandscape();
                else
                    encoder.setPortrait();
            } else {
                // Sensor falls through to here and takes its initial direction from the display
                // metrics.
                updateOrientation();
            }
            // Started only after size, bitrate and orientation are all set.
            encoder.start();
        }
    }

    /**
     * 停止录屏
     */
    private void stopCapture(boolean clearCache) {
        if (encoder != null) {
            Context context = encoder.getContext();
            // Unregistered before stopping so no rotation update reaches a stopped encoder.
            context.unregisterReceiver(rotationReceiver);
            encoder.stop(clearCache);
            encoder = null;
            // Defaults are restored so the next session does not inherit this session's settings.
            resolution = VideoSize.Original;
            orientation = Orientation.Auto;
            flipped = false;
            frameRate = 30;
            bitrate = 0;
        }
    }

    /**
     * Masks out the key-frame bit; other flag bits set alongside it do not affect the result.
     */
    public static boolean isKeyFrame(int flags) {
        // 判断当前帧是否为关键帧
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
    }

    private Orientation orientation = Orientation.Auto;
    /**
     * Last seen rotation, so configuration changes that leave rotation as it was are ignored.
     */
    private int rotation;
    private final BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Configuration changes include more than rotation, hence the comparison below.
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                int newRotation = DisplayUtils.getRotation(context);
                if (newRotation != rotation) {
                    rotation = newRotation;
                    // Same monitor as start and stop, so encoder cannot be set to null mid-update.
                    synchronized (ScreenRecorder.class) {
                        updateOrientation();
                    }
                }
            }
        }
    };

    /**
     * 当前的录屏方向是否为传感器方向，如果是则对这个方向进行更新
     */
    private void updateOrientation() {
        Log.i("ScreenRecorder", "当前屏幕旋转角度：" + (rotation * 90));
        // Only Sensor mode follows rotation; a square display (width equal to height) is treated
        // as portrait.
        if (encoder != null && orientation == Orientation.Sensor) {
            Context context = encoder.getContext();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm.widthPixels > dm.heightPixels)
                encoder.setLandscape();
            else
                encoder.setPortrait();
        }
    }

    /**
     * 录屏输出格式改变，如视频长宽调整、码率调整等
     */
    @Override
    public void onFormatChanged(MediaFormat format) {
        Log.i("ScreenRecorder", "录屏配置信息改变，视频分辨率" + format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /**
     * 录屏开始
     */
    @Override
    public void onFormatReady(MediaFormat format) {
        Log.i("ScreenRecorder", "------录屏开始------");
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Falls back to the configured rate if the format lacks the key, since getInteger throws
        // on a missing key and the catch keeps the defaults.
        int fps = getFrameRate();
        int kbps = 0;
        try {
            fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            kbps = format.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception ignored) {
        }
        Log.i("ScreenRecorder", "视频分辨率" + width + "x" + height + ", " + fps + " fps, " + kbps + " kbps");

        // Every listener registered before the format arrived is started here at once.
        synchronized (lock) {
            outputFormat = format;
            // 通知所有监听者开始录屏
            for (ListenerEntry le : listeners) {
                OnStreamListener l = le.listener;
                l.onStreamStarted(this, format);
                le.started = true;
            }
        }
    }

    @Override
    public void onEncodedFrame(byte[] data, int offset, int size, long presentationTimeUs, int flags) {
        synchronized (lock) {
            for (ListenerEntry le : listeners) {
                OnStreamListener l = le.listener;
                // A listener added mid-recording is started only on a key frame, getting onStreamStarted
                // before that frame. Its stream therefore never begins with a frame that depends
                // on earlier ones.
                if (le.started) {
                    l.onStreamData(this, data, offset, size, presentationTimeUs, flags);
                } else if (isKeyFrame(flags)) {
                    // 第一帧
                    l.onStreamStarted(this, outputFormat);
                    // 第一帧必须为关键帧
                    l.onStreamData(this, data, offset, size, presentationTimeUs, flags);
                    le.started = true;
                }
            }
        }
    }

    /**
     * 停止录屏
     */
    @Override
    public void onEncoderStopped() {
        Log.i("ScreenRecorder", "------录屏结束------");
        synchronized (lock) {
            // A listener registered after this point waits for the next session's format.
            outputFormat = null;
            // 通知所有监听者停止录屏
            for (ListenerEntry le : listeners) {
                // Only started listeners get onStreamStoped. started is cleared so that a following
                // session starts them again.
                if (le.started) {
                    OnStreamListener l = le.listener;
                    l.onStreamStoped(this);
                    le.started = false;
                }
            }
        }
    }

    /**
     * Returns the encoder's codec header, which copyWithHeader prepends to key frames.
     */
    public byte[] getSPSPPS() {
        return encoder.codecHeader();
    }

    public int getWidth() {
        return encoder.width();
    }

    public int getHeight() {
        return encoder.height();
    }

    public int getBitrate() {
        return encoder.bitrate();
    }

    public int getPendingFrames() {
        return encoder.pendingFrames();
    }

    public int getFrameRate() {
        return frameRate;
    }

    public interface OnStreamListener {
        // 开始录屏
        void onStreamStarted(ScreenRecorder sr, MediaFormat format);

        // 有数据
        void onStreamData(ScreenRecorder sr, byte[] data, int offset, int size, long presentationTimeUs, int flags);

        // 停止录屏
        void onStreamStoped(ScreenRecorder sr);
    }

    private boolean flipped = false;
    private VideoSize resolution = VideoSize.Original;
    private int frameRate = 30;
    private int bitrate = 0;

    public enum Orientation {
        Auto, Sensor, Landscape, Portrait
    }

    public enum VideoSize {
        Standard_480P, Standard_720P, Standard_1080P, Standard_4K, Original
    }

    /**
     * For a key frame with a 30-byte header and a 1000-byte frame, outputBuffer gets header then
     * frame and 1030 is returned; outputBuffer must have room for header plus frame.
     */
    public int copyWithHeader(byte[] buffer, int offset, int size, int flags, byte[] outputBuffer) {
        byte[] csd = getSPSPPS();
        if (csd != null && isKeyFrame(flags)) {
            System.arraycopy(csd, 0, outputBuffer, 0, csd.length);
            System.arraycopy(buffer, offset, outputBuffer, csd.length, size);
            return csd.length + size;
        } else {
            System.arraycopy(buffer, offset, outputBuffer, 0, size);
            return size;
        }
    }

    /**
     * 屏幕录制是否开始
     */
    public boolean isRecording() {
        // True as soon as start registers a listener, even before the encoder reports its format.
        synchronized (lock) {
            return listeners.size() > 0;
        }
    }

    public void setFrameRate(int frameRate) {
        synchronized (ScreenRecorder.class) {
            // Settings are refused with a log while any listener exists and take effect at the
            // next startCapture.
            if (isRecording()) {
                Log.e("ScreenRecorder", "只能在录屏服务运行之前设置参数");
            } else {
                this.frameRate = frameRate;
            }
        }
    }

    public void setBitrate(int bitrate) {
        synchronized (ScreenRecorder.class) {
            if (isRecording()) {
                Log.e("ScreenRecorder", "只能在录屏服务运行之前设置参数");
            } else {
                this.bitrate = bitrate;
            }
        }
    }

    public void setDisplayOrientation(Orientation orientation) {
        synchronized (ScreenRecorder.class) {
            if (isRecording()) {
                Log.e("ScreenRecorder", "只能在录屏服务运行之前设置输出的视频方向");
            } else {
                this.orientation = orientation;
            }
        }
    }

    public void setVideoSize(VideoSize resolution) {
        synchronized (ScreenRecorder.class) {
            if (isRecording()) {
                Log.e("ScreenRecorder", "只能在录屏服务运行之前设置输出的视频大小");
            } else {
                this.resolution = resolution;
            }
        }
    }

    public void setFlipped(boolean flipped) {
        synchronized (ScreenRecorder.class) {
            if (isRecording()) {
                Log.e("ScreenRecorder", "只能在录屏服务运行之前设置参数");
            } else {
                this.flipped = flipped;
            }
        }
    }

    /**
     * 移除录屏监听器
     */
    public void stop(OnStreamListener listener, boolean clearCache) {
        // Only checked when assertions are enabled.
        assert listener != null;
        synchronized (ScreenRecorder.class) {
            synchronized (lock) {
                // The break right after removal keeps the loop from advancing the iterator of the
                // modified list, which would throw ConcurrentModificationException.
                for (ListenerEntry le : listeners) {
                    if (le.listener == listener) {
                        listeners.remove(le);
                        if (le.started) {
                            // The listener is told the stream stopped only if it had been started.
                            le.listener.onStreamStoped(this);
                            le.started = false;
                        }
                        break;
                    }
                }
            }
            // Runs under the class monitor, so no start can add a listener between this check and
            // stopCapture.
            if (listeners.size() == 0) {
                // Capture ends only when the last listener is removed.
                stopCapture(clearCache);
            }
        }
    }

    /**
     * 是否有该监听器
     */
    public boolean isActivated(OnStreamListener listener) {
        assert listener != null;
        boolean valid = false;
        synchronized (lock) {
            for (ListenerEntry le : listeners) {
                // Matches by identity, not equals, as start and stop do.
                if (le.listener == listener) {
                    valid = true;
                    break;
                }
            }
        }
        return valid;
    }

    /**
     * 添加录屏监听器，添加成功后回立即开始录屏
     */
    public void start(Context context, MediaProjection mediaProjection, OnStreamListener listener) {
        assert listener != null;
        synchronized (ScreenRecorder.class) {
            synchronized (lock) {
                // 没有该监听器才加入
                for (ListenerEntry le : listeners) {
                    if (le.listener == listener) {
                        // A listener already present means capture is already running, so nothing
                        // more is needed.
                        return;
                    }
                }
                // New entries begin not started and get onStreamStarted either from onFormatReady
                // or with the first key frame.
                listeners.add(new ListenerEntry(listener));
            }
            // 开始录屏
            startCapture(context, mediaProjection);
        }
    }

    /**
     * started records whether onStreamStarted has been delivered to this listener in the current
     * session.
     */
    private static class ListenerEntry {
        private OnStreamListener listener;
        /**
         * Set in onFormatReady or on the first key frame; cleared when the stream stops for this
         * listener.
         */
        private boolean started;

        ListenerEntry(OnStreamListener listener) {
            this.listener = listener;
        }
    }
}
