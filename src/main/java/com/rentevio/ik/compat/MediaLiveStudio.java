/*
 * Streams this device's screen, with system sound where permitted, or its camera, to the peer on
 * the active connection, and probes once whether a 1080P encoder can be opened. Each stream wraps
 * a recorder whose listener turns start, data and stop callbacks into open, data and close
 * messages sent asynchronously over that connection. Screen casting and camera live exclude each
 * other: starting one stops the other first. The fields screenStream, systemAudioStream and
 * cameraRecord double as the running flags, and broadcasts and listener callbacks are posted to
 * the UI thread when a stream starts or stops.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.grafika.CameraRecord;
import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.ik.msg.MsgForceStopAllMedia;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.media.HVEncoder;
import com.rentevio.media.ScreenRecorder;
import com.rentevio.media.SystemAudioRecorder;
import com.rentevio.net.msg.Msg;

final class MediaLiveStudio extends EventHandler implements IMediaLive {

    private static final String TAG = "媒体直播";

    /**
     * Preference key holding the cached result of the 1080P encoder probe; its absence is what
     * triggers the probe in onSetup.
     */
    private static final String KEY_SUPPORT_1080P = "encoder_support_1080p";

    /**
     * Reports false until the background probe has stored a result, so a cast started during the
     * first setup uses 720P.
     */
    private boolean isSupportFHD() {
        if (sp != null) {
            return sp.getBoolean(KEY_SUPPORT_1080P, false);
        }
        return false;
    }

    @Override
    protected void onSetup(@NonNull Context context) {
        super.onSetup(context);
        // sp is assigned only here, so a second setup neither reloads preferences nor starts
        // another probe.
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The probe runs on its own thread because creating and starting a hardware encoder
            // can block.
            if (!sp.contains(KEY_SUPPORT_1080P)) {
                new Thread() {
                    @Override
                    public void run() {
                        // 尝试是否能够打开 1080P 高清模式
                        boolean supportFHD = false;
                        HVEncoder encoder = null;
                        try {
                            // Asks for 1920x1080 AVC at 30 fps with a bitrate of 1920 * 1080 * 2 =
                            // 4,147,200; any exception from construction through start leaves
                            // supportFHD false.
                            encoder = new HVEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080, 30, 1920 * 1080 * 2, null);
                            encoder.configure();
                            encoder.createInputSurface();
                            encoder.start();
                            supportFHD = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (encoder != null) {
                                encoder.stop();
                            }
                            // Storing the result in finally means a failed probe is also recorded
                            // (as false), so the key exists afterwards and the probe is not
                            // repeated on later setups.
                            sp.edit().putBoolean(KEY_SUPPORT_1080P, supportFHD).apply();
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public boolean onHandleMessage(@NonNull Context context, @NonNull IConnection connection, @NonNull Msg msg) {
        // A force-stop message ends both screen casting and camera live on the UI thread.
        if (msg instanceof MsgForceStopAllMedia) {
            runOnUiThread(() -> {
                stopMiracast();
                stopCameraLive();
            });
        }
        // Returns false for every message, including the force-stop one, so it is never reported
        // as handled here.
        return false;
    }

    @Override
    public void offline(@NonNull Context context, @NonNull IConnection connection) {
        // Losing the connection ends both streams, since their messages can no longer be
        // delivered.
        super.offline(context, connection);
        stopCameraLive();
        stopMiracast();
    }

    @Override
    protected void onTeardown() {
        stopCameraLive();
        stopMiracast();
        super.onTeardown();
    }

    // ------------------------- Miracast -----------------------

    private OnMiracastStateListener miracastStateListener;

    @Override
    public void setMiracastStateListener(@Nullable OnMiracastStateListener listener) {
        miracastStateListener = listener;
    }

    @Override
    public boolean isMiracastActivated() {
        // Only the screen stream counts; the system audio stream is not consulted.
        return screenStream != null;
    }

    @Override
    public void startMiracast() {
        // Asks the connection for a MediaProjection and continues in
        // startMiracast(MediaProjection) once one is delivered; without a connection nothing
        // happens.
        IConnectionExt connection = getConnection();
        if (connection != null) {
            connection.requestMediaProjection((ext, mp) -> startMiracast(mp));
        }
    }

    @Override
    public void startMiracast(@NonNull MediaProjection mediaProjection) {
        // The camera stream is stopped first so only one video stream reaches the peer at a time.
        stopCameraLive();

        Context context = getContext();
        IConnectionExt connection = getConnection();

        if (context != null && connection != null) {
            // If a screen stream is already running it is kept, and the new projection is not used
            // for it.
            if (screenStream == null) {
                final ScreenRecorder.VideoSize size;
                if (isSupportFHD()) {
                    // 1080P 高清模式
                    size = ScreenRecorder.VideoSize.Standard_1080P;
                    Log.i(TAG, "投屏（1080P）");
                } else {
                    // 不支持 1080P， 则使用 720P
                    size = ScreenRecorder.VideoSize.Standard_720P;
                    Log.i(TAG, "投屏（720P）");
                }
                screenStream = new ScreenStream(connection);
                screenStream.start(context, mediaProjection, size);
                // The opened broadcast and listener callback are posted only when a new screen
                // stream was created.
                runOnUiThread(() -> {
                    context.sendBroadcast(new Intent("com.rentevio.ik.compat.Action.MiracastOpened"));
                    if (miracastStateListener != null) {
                        miracastStateListener.onMiracastStarted();
                    }
                });
            }

            // 录制系统声音
            {
                final PackageManager manager = context.getPackageManager();
                // System sound is recorded only when this app runs under a shared uid whose name
                // starts with "android.uid.system"; a null name or any other name just logs a
                // warning.
                final String pkgName = manager.getNameForUid(Process.myUid());
                if (pkgName != null && pkgName.startsWith("android.uid.system")) {
                    // A sound stream already running is kept, like the screen stream.
                    if (systemAudioStream == null) {
                        systemAudioStream = new SystemAudioStream(connection);
                        systemAudioStream.start();
                    }
                } else {
                    Log.w(TAG, "没有录制系统声音的权限");
                }
            }
        }
    }

    @Override
    public void stopMiracast() {
        // Audio is stopped before the screen stream; the closed broadcast and listener callback
        // fire only if a screen stream was actually running.
        if (systemAudioStream != null) {
            systemAudioStream.stop();
            systemAudioStream = null;
        }
        if (screenStream != null) {
            screenStream.stop();
            screenStream = null;
            runOnUiThread(() -> {
                Context context = getContext();
                if (context != null) {
                    context.sendBroadcast(new Intent("com.rentevio.ik.compat.Action.MiracastClosed"));
                }
                if (miracastStateListener != null) {
                    miracastStateListener.onMiracastStoped();
                }
            });
        }
    }

    private SystemAudioStream systemAudioStream;
    private ScreenStream screenStream;

    // 录制的音频流
    // 注意：目前仅支持系统级APP
    private static final class SystemAudioStream implements SystemAudioRecorder.OnStreamListener {

        @NonNull
        private final IConnectionExt connection;

        @NonNull
        private final SystemAudioRecorder recorder;

        SystemAudioStream(@NonNull IConnectionExt connection) {
            // The recorder reports back to this object, which forwards each event as a message on
            // the given connection.
            this.connection = connection;
            this.recorder = new SystemAudioRecorder(this);
        }

        public void start() {
            recorder.start();
        }

        public void stop() {
            recorder.stop();
        }

        @Override
        public void onStreamStarted(@NonNull SystemAudioRecorder recorder, @NonNull MediaFormat format) {
            // 发送Msg: 开始播放音频流（音频参数）
            MsgAudioPlayStart msgAudioPlayStart = new MsgAudioPlayStart(recorder.getSampleRate(), recorder.getChannels());
            connection.sendMsgAsync(msgAudioPlayStart);
        }

        private byte[] streamBuffer;

        @Override
        public void onStreamData(
                @NonNull SystemAudioRecorder recorder,
                @NonNull byte[] buffer, int offset, int length,
                long pts, int flags) {
            // Worked example: a 512-byte encoded frame needs 519 bytes. The buffer is reused
            // across callbacks and only ever grows, so a smaller later frame fits in the existing
            // array.
            int capacity = length + 7; // + 7 Byte ADTS Header
            if (streamBuffer == null || streamBuffer.length < capacity) {
                streamBuffer = new byte[capacity];
            }
            // 发送Msg: 音频数据
            MsgAudioPlayData msg = new MsgAudioPlayData();
            // copyWithHeader writes the header plus payload into streamBuffer and returns the
            // total length, which bounds what is sent.
            int len = recorder.copyWithHeader(buffer, offset, length, streamBuffer);
            msg.setBuffer(streamBuffer, 0, len);
            connection.sendMsgAsync(msg);
        }

        @Override
        public void onStreamStoped(@NonNull SystemAudioRecorder recorder) {
            // 发送Msg: 停止播放音频流
            MsgAudioPlayStop msgAudioPlayStop = new MsgAudioPlayStop();
            connection.sendMsgAsync(msgAudioPlayStop);
        }
    }

    // 录制的屏幕图像流
    private static final class ScreenStream implements ScreenRecorder.OnStreamListener {

        @NonNull
        private final IConnectionExt connection;

        ScreenStream(@NonNull IConnectionExt connection) {
            this.connection = connection;
        }

        public void start(@NonNull Context context, MediaProjection mp, ScreenRecorder.VideoSize size) {
            // ScreenRecorder is a shared instance, so it is configured and started only when it is
            // not already running for this listener; orientation and size must be set before
            // start.
            if (!ScreenRecorder.getInstance().isActivated(this)) {
                ScreenRecorder.getInstance().setDisplayOrientation(ScreenRecorder.Orientation.Sensor);
                ScreenRecorder.getInstance().setVideoSize(size);
                ScreenRecorder.getInstance().start(context, mp, this);
            }
        }

        public void stop() {
            // Stops the shared recorder only if it is active for this listener.
            if (ScreenRecorder.getInstance().isActivated(this)) {
                ScreenRecorder.getInstance().stop(this, false);
            }
        }

        @Override
        public void onStreamStarted(@NonNull ScreenRecorder recorder, @NonNull MediaFormat format) {
            // 发送Msg: 开始播放视频流（视频参数, SPS/PPS）
            MsgLiveOpen msgLiveOpen = new MsgLiveOpen();
            msgLiveOpen.width = recorder.getWidth();
            msgLiveOpen.height = recorder.getHeight();
            msgLiveOpen.bitrate = recorder.getBitrate();
            // frameRate and pixelFormat are fixed values here rather than read from the recorder.
            msgLiveOpen.frameRate = 120;
            msgLiveOpen.pixelFormat = 1;
            // The recorder's SPS/PPS are attached so the peer can configure its decoder before
            // data arrives.
            msgLiveOpen.setData(recorder.getSPSPPS());
            connection.sendMsgAsync(msgLiveOpen);
        }

        private byte[] streamBuffer;

        @Override
        public void onStreamData(
                @NonNull ScreenRecorder recorder,
                @NonNull byte[] buffer, int offset, int length,
                long pts, int flags) {
            // 发送Msg: 视频数据
            MsgLiveData msg = new MsgLiveData(null, ScreenRecorder.isKeyFrame(flags));
            // Worked example: a 100,000-byte frame gets a 104,096-byte buffer; the extra 4096
            // bytes leave room for the header written by copyWithHeader. The buffer only grows and
            // is reused.
            int capacity = length + 4 * 1024; // 4KiB
            if (streamBuffer == null || streamBuffer.length < capacity) {
                streamBuffer = new byte[capacity];
            }
            int len = recorder.copyWithHeader(buffer, offset, length, flags, streamBuffer);
            msg.setBuffer(streamBuffer, 0, len);
            connection.sendMsgAsync(msg);
        }

        @Override
        public void onStreamStoped(@NonNull ScreenRecorder recorder) {
            // 发送Msg: 停止播放视频流
            MsgLiveClose msgLiveClose = new MsgLiveClose();
            connection.sendMsgAsync(msgLiveClose);
        }
    }

    // ------------------------- 摄像头直播 ----------------------

    private OnCameraLiveStateListener cameraLiveStateListener;

    @Override
    public void setCameraLiveStateListener(@Nullable OnCameraLiveStateListener listener) {
        cameraLiveStateListener = listener;
    }

    @Override
    public boolean isCameraLiveActivated() {
        // True while a CameraRecord exists; stopCameraLive clears it.
        return cameraRecord != null;
    }

    @Nullable
    @Override
    public Camera startCameraLive(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // Stays null whenever a precondition below fails, including when camera live is already
        // running.
        Camera camera = null;

        // 先关闭 Miracast
        stopMiracast();

        Context context = getContext();
        IConnectionExt connection = getConnection();
        // Requires a context and a connection, and starts nothing if a camera record already
        // exists.
        if (context != null && connection != null && cameraRecord == null) {
            // The Surface is kept in a field so stopCameraLive can release it.
            surface = new Surface(surfaceTexture);
            cameraRecord = new CameraRecord(context, surface, width, height, CameraRecord.Quality.HD, new CameraRecord.OnStreamListener() {

                @Override
                public void onStreamStarted(@NonNull CameraRecord recorder, @NonNull MediaFormat format) {
                    // 发送Msg: 开始播放视频流（视频参数）
                    MsgLiveOpen msgLiveOpen = new MsgLiveOpen();
                    // Unlike the screen stream, the open message takes its size and frame rate
                    // from the codec format and carries no bitrate or SPS/PPS.
                    msgLiveOpen.width = format.getInteger(MediaFormat.KEY_WIDTH);
                    msgLiveOpen.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    msgLiveOpen.frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    msgLiveOpen.pixelFormat = 1;
                    connection.sendMsgAsync(msgLiveOpen);
                }

                private byte[] frameBuffer;

                @Override
                public void onStreamData(@NonNull CameraRecord recorder, @NonNull byte[] buffer, int offset, int length, long pts, int flags) {
                    // 发送Msg: 视频数据
                    MsgLiveData msg = new MsgLiveData();
                    // The key-frame flag is taken from this buffer's codec flags; frameBuffer
                    // grows by the same length + 4096 rule as the screen stream.
                    msg.keyFrame = CameraRecord.isKeyFrame(flags);
                    int capacity = length + 4 * 1024; // 4KiB
                    if (frameBuffer == null || frameBuffer.length < capacity) {
                        frameBuffer = new byte[capacity];
                    }
                    int len = recorder.copyWithHeader(buffer, offset, length, flags, frameBuffer);
                    msg.setBuffer(frameBuffer, 0, len);
                    connection.sendMsgAsync(msg);
                }

                @Override
                public void onStreamStoped(@NonNull CameraRecord recorder) {
                    // 发送Msg: 停止播放视频流
                    MsgLiveClose msgLiveClose = new MsgLiveClose();
                    connection.sendMsgAsync(msgLiveClose);
                }
            });
            // The camera is read after start, so the returned Camera is whatever the record holds
            // once started.
            cameraRecord.start();
            camera = cameraRecord.getCamera();
            runOnUiThread(() -> {
                context.sendBroadcast(new Intent("com.rentevio.ik.compat.Action.CameraLiveOpened"));
                if (cameraLiveStateListener != null) {
                    cameraLiveStateListener.onCameraLiveStarted();
                }
            });
        }
        return camera;
    }

    @Override
    public void stopCameraLive() {
        // The closed broadcast and listener callback fire only if a camera record was running.
        if (cameraRecord != null) {
            cameraRecord.stop();
            cameraRecord = null;
            runOnUiThread(() -> {
                Context context = getContext();
                if (context != null) {
                    context.sendBroadcast(new Intent("com.rentevio.ik.compat.Action.CameraLiveClosed"));
                }
                if (cameraLiveStateListener != null) {
                    cameraLiveStateListener.onCameraLiveStoped();
                }
            });
        }
        // The surface is released even when no camera record existed, so a leftover surface is
        // always cleared.
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Default shared preferences, assigned once in onSetup; null before setup, when isSupportFHD
     * falls back to false.
     */
    private SharedPreferences sp;
    /**
     * Non-null exactly while camera live is running.
     */
    private CameraRecord cameraRecord;
    /**
     * Surface built from the caller's SurfaceTexture for the current camera session.
     */
    private Surface surface;
}
