/*
 * Captures camera preview frames into an OpenGL external texture, draws each frame both onto a
 * caller-supplied preview Surface and into a SurfaceEncoder input surface, and relays the
 * encoder's output to an OnStreamListener. start() opens a back camera (or a front one if there is
 * no back camera), then initCore builds a shared EGL context, the display surface, the camera
 * SurfaceTexture and the encoder, and starts preview. Each onFrameAvailable callback runs
 * drawFrame. onCodecConfig caches the codec config bytes from csd-0 and csd-1, onCodecData
 * forwards encoded buffers, and copyWithHeader prepends the cached bytes to key frames. stop()
 * releases the camera and then the GL objects.
 */
package com.android.grafika;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Acts as both the SurfaceTexture frame listener and the encoder callback, so frame drawing and
 * stream forwarding share the fields below.
 */
public class CameraRecord implements SurfaceTexture.OnFrameAvailableListener, SurfaceEncoder.OnCodecListener {
    private static final String TAG = CameraRecord.class.getSimpleName();

    /**
     * Both codes are only passed to handleError, which logs a message for each.
     */
    private static final int ERROR_OPEN_CAMERA = -107;
    private static final int ERROR_CONFIGURE_CODEC = -108;

    private final Context mContext;

    //Preview
    private final Surface mPreviewSurface;
    /**
     * Used as the GL viewport on the display surface and to choose how the frame is letterboxed
     * into the encoder surface.
     */
    private final int mPreviewWidth, mPreviewHeight;
    //Encoder
    private final int mVideoWidth, mVideoHeight;
    private final int mDesiredPreviewFps;
    private final int mBitRate;

    private Camera mCamera;
    /**
     * Stays -1 while no camera is open; releaseCamera resets it.
     */
    private int mCameraId = -1;
    /**
     * Camera frame rate times 1000, e.g. 15000 for 15 fps; integer division by 1000 gives the
     * encoder rate, so 29970 would become 29.
     */
    private int mCameraPreviewThousandFps;

    private EglCore mEglCore;
    private SurfaceEncoder mEncoder;
    private WindowSurface mDisplaySurface;
    private WindowSurface mEncoderSurface;
    private SurfaceTexture mCameraTexture;
    private FullFrameRect mFullFrameBlit;
    private int mTextureId;
    /**
     * Reused for every frame's SurfaceTexture transform, so no matrix is allocated per frame.
     */
    private final float[] mTmpMatrix = new float[16];

    private OnStreamListener mStreamListener;
    /**
     * Null until onCodecConfig runs and again after onCodecClose; while null, copyWithHeader
     * copies frames unchanged.
     */
    private byte[] mSPSPPSChunks;
    /**
     * Only ever grows, so it may be longer than the current encoded buffer.
     */
    private byte[] mTempBuffer;

    public CameraRecord(Context context, Surface surface, int width, int height
            , Quality quality, OnStreamListener listener) {
        // Kept for the WindowManager lookup in getCameraDisplayOrientation.
        mContext = context.getApplicationContext();
        mPreviewSurface = surface;
        mPreviewWidth = width;
        mPreviewHeight = height;
        mStreamListener = listener;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A screen narrower than it is tall swaps the video size; e.g. a 1080x2340 screen with FHD
        // gives 1080x1920.
        boolean portrait = dm.widthPixels < dm.heightPixels;

        if (quality == Quality.FHD) {
            mVideoWidth = portrait ? 1080 : 1920;
            mVideoHeight = portrait ? 1920 : 1080;
            mDesiredPreviewFps = 15;
            // Bit rate uses a 1024 multiplier: 5000 * 1024 = 5,120,000 bit/s, which the log below
            // shows as 5.00 after dividing by 1000 and 1024.
            mBitRate = 5000 * 1024;
        } else if (quality == Quality.HD) {
            mVideoWidth = portrait ? 720 : 1280;
            mVideoHeight = portrait ? 1280 : 720;
            mDesiredPreviewFps = 15;
            mBitRate = 3000 * 1024;
        } else if (quality == Quality.HD_LOW_BITRATE) {
            mVideoWidth = portrait ? 720 : 1280;
            mVideoHeight = portrait ? 1280 : 720;
            mDesiredPreviewFps = 15;
            mBitRate = 1500 * 1024;
        } else {
            mVideoWidth = portrait ? 480 : 640;
            mVideoHeight = portrait ? 640 : 480;
            mDesiredPreviewFps = 30;
            mBitRate = 1000 * 1024;
        }

        Log.i(TAG, mVideoWidth + "x" + mVideoHeight + "，" + mDesiredPreviewFps + "fps，"
                + String.format("%.2f", mBitRate / 1000f / 1024f) + "Mbit/s");
    }

    private void handleError(int errCode) {
        if (errCode == ERROR_OPEN_CAMERA) {
            Log.e(TAG, "无法连接到相机");
        } else if (errCode == ERROR_CONFIGURE_CODEC) {
            Log.e(TAG, "视频编码器出错");
        }
    }

    public void start() {
        // Runs only when no camera is open, so repeated start() calls do nothing; if opening fails
        // it logs and returns before any GL setup.
        if (mCamera == null && CameraUtils.hasCamera()) {
            try {
                openCamera(mVideoWidth, mVideoHeight, mDesiredPreviewFps);
            } catch (RuntimeException e) {
                e.printStackTrace();
                handleError(ERROR_OPEN_CAMERA);
                return;
            }

            // initCore needs mCamera and mCameraPreviewThousandFps, which openCamera has just set.
            initCore();
        }
    }

    public void stop() {
        // Keyed on mCamera, so calling stop() before start() or twice does nothing; releaseCamera
        // stops preview before the GL objects are torn down.
        if (mCamera != null) {
            releaseCamera();
            uninitCore();
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Opens the first camera index that faces back, and tries the front only when there is no back
     * camera. Camera.open may itself throw RuntimeException, which start() catches.
     */
    private void openCamera(int width, int height, int desiredFps) throws RuntimeException {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        if (CameraUtils.hasBackCamera()) {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCamera = Camera.open(i);
                    mCameraId = i;
                    break;
                }
            }
        } else if (CameraUtils.hasFrontCamera()) {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    mCameraId = i;
                    break;
                }
            }
        }
        // Still null if no camera index matched the facing that was looked for.
        if (mCamera == null) {
            throw new RuntimeException("No available camera");
        }

        Camera.Parameters params = mCamera.getParameters();
        // The requested video size is only a target; the size actually chosen is read back and
        // logged below.
        CameraUtils.choosePreviewSize(params, width, height);

        //设置录制帧率
        mCameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(params, desiredFps * 1000);

        //Set up continuous focus, if supported.
        params.setRecordingHint(true);
        // Prefers continuous video focus, falls back to auto, and otherwise leaves the focus mode
        // unchanged.
        if (CameraUtils.isSupportFocusMode(params, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (CameraUtils.isSupportFocusMode(params, Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        mCamera.setParameters(params);

        Camera.Size size = params.getPreviewSize();
        // E.g. 15000 becomes "15.0fps".
        String recordFpsParam = mCameraPreviewThousandFps / 1000.0f + "fps";
        String msg = size.width + "x" + size.height + " @" + recordFpsParam;
        Log.i(TAG, "Camera config: " + msg);
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mCameraId = -1;
        }
    }

    private void initCore() {
        // Returns with the camera open but no preview running; stop() still releases the camera.
        if (mPreviewSurface == null || !mPreviewSurface.isValid()) {
            Log.e(TAG, "无效的Surface");
            return;
        }

        // One EGL context backs both window surfaces, so the single camera texture can be drawn
        // into the display and the encoder.
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

        mDisplaySurface = new WindowSurface(mEglCore, mPreviewSurface, false);
        // The context must be current before the shader program and texture object are created.
        mDisplaySurface.makeCurrent();
        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureId = mFullFrameBlit.createTextureObject();

        // Bound to the external texture just created; the camera fills it and onFrameAvailable
        // reports each new frame.
        mCameraTexture = new SurfaceTexture(mTextureId);
        mCameraTexture.setOnFrameAvailableListener(this);

        try {
            mEncoder = new SurfaceEncoder(mVideoWidth, mVideoHeight, mBitRate, mCameraPreviewThousandFps / 1000, this);
        } catch (Exception e) {
            e.printStackTrace();
            handleError(ERROR_CONFIGURE_CODEC);
            // Returns with the display surface built but no encoder surface, so drawFrame skips
            // every frame.
            return;
        }

        mEncoderSurface = new WindowSurface(mEglCore, mEncoder.getInputSurface(), true);

        try {
            // A failure to attach the texture or start preview is only printed; no error code is
            // raised.
            mCamera.setPreviewTexture(mCameraTexture);
            //必须在startPreview之前，否则认为启动预览之后就不允许改旋转
            mCamera.setDisplayOrientation(getCameraDisplayOrientation(mContext, mCameraId));
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each object is null-checked, so a partial init can be undone; the EGL core goes last because
     * the surfaces and blit were made with it.
     */
    private void uninitCore() {
        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }

        if (mEncoder != null) {
            mEncoder.shutdown();
            mEncoder = null;
        }

        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }

        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }

        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }


    /**
     * Returns the degrees for setDisplayOrientation. Example: a front camera with orientation 270
     * at rotation 90 gives (270+90)%360 = 0, then (360-0)%360 = 0; a back camera with orientation
     * 90 at rotation 0 gives 90.
     */
    static int getCameraDisplayOrientation(Context context, int cameraId) {
        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // With no WindowManager the display is treated as unrotated.
        int rotation = 0;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            rotation = display.getRotation();
        }

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        int result;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;

            // One specific device model forces 0 for its back camera.
            if (Build.MODEL.equals("tb8788p1_64_bsp")) {
                //该设备不需要反向旋转
                result = 0;
            }
        }

        Log.i(Build.MODEL, "相机预览旋转" + result + "度");
        return result;
    }


    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        drawFrame();
    }

    /**
     * Draws the latched frame twice: full size to the preview, then letterboxed to the encoder
     * with the camera timestamp.
     */
    private void drawFrame() {
        // Frames that arrive after uninitCore, or after a failed encoder setup, are dropped here.
        if (mEglCore == null || mEncoderSurface == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        // Latch the next frame from the camera.
        mDisplaySurface.makeCurrent();
        // updateTexImage needs the context that owns the texture to be current, which is why
        // makeCurrent comes first.
        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTmpMatrix);

        // Fill the SurfaceView with it.
        int viewWidth = mPreviewWidth;
        int viewHeight = mPreviewHeight;
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
        mDisplaySurface.swapBuffers();

        // Fill the MediaCodec's input surface with the same thing.
        mEncoderSurface.makeCurrent();
        // A landscape preview fills the whole encoder frame. A portrait one keeps its aspect at
        // full video height, centred and clamped to the video width; e.g. preview 1080x2160 into
        // 720x1280 gives width 1080*1280/2160 = 640 and x offset (720-640)/2 = 40.
        if (viewWidth > viewHeight) {
            GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
        } else {
            int targetHeight = mVideoHeight;
            int targetWidth = viewWidth * targetHeight / viewHeight;
            targetWidth = targetWidth > mVideoWidth ? mVideoWidth : targetWidth;
            GLES20.glViewport((mVideoWidth - targetWidth) / 2, (mVideoHeight - targetHeight) / 2, targetWidth, targetHeight);
        }
        // glClear ignores the viewport, so any bars beside a narrowed viewport are cleared rather
        // than left with stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
        mEncoder.frameAvailableSoon();
        // The presentation time comes from the camera frame's own timestamp, not from when this
        // frame is drawn.
        mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());
        mEncoderSurface.swapBuffers();
    }

    /**
     * Extracts mSPSPPSChunks from mime format header
     */
    @Override
    public void onCodecConfig(MediaFormat format) {
        // Joins csd-0 and then csd-1 into one array; either key may be absent.
        ByteBuffer sps = null;
        ByteBuffer pps = null;
        int totalSize = 0;

        if (format.containsKey("csd-0")) {
            sps = format.getByteBuffer("csd-0");
            totalSize += sps.remaining();
        }

        if (format.containsKey("csd-1")) {
            pps = format.getByteBuffer("csd-1");
            totalSize += pps.remaining();
        }

        byte[] chunks = null;
        // With neither key present, chunks stays null and key frames get no header.
        if (totalSize > 0) {
            chunks = new byte[totalSize];
            int position = 0;
            if (sps != null) {
                int remaining = sps.remaining();
                // Copies from the backing array starting at the buffer's position, so the buffer's
                // position does not move.
                System.arraycopy(sps.array(), sps.position(), chunks, position, remaining);
                position += remaining;
            }
            if (pps != null) {
                int remaining = pps.remaining();
                System.arraycopy(pps.array(), pps.position(), chunks, position, remaining);
            }

        }
        mSPSPPSChunks = chunks;

        // The frame rate is set to the integer camera fps before the format reaches the listener.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mCameraPreviewThousandFps / 1000);
        if (mStreamListener != null) {
            mStreamListener.onStreamStarted(this, format);
        }
    }

    @Override
    public void onCodecData(ByteBuffer bb, MediaCodec.BufferInfo ebi) {
        if (mStreamListener != null) {
            int remaining = bb.remaining();
            // The array is reused, so the listener gets the length separately and its data is
            // overwritten on the next call.
            if (mTempBuffer == null || mTempBuffer.length < remaining) {
                mTempBuffer = new byte[remaining];
            }
            // Advances bb's position up to its limit.
            bb.get(mTempBuffer, 0, bb.remaining());
            mStreamListener.onStreamData(this, mTempBuffer, 0, remaining, ebi.presentationTimeUs, ebi.flags);
        }
    }

    @Override
    public void onCodecClose() {
        if (mStreamListener != null) {
            mStreamListener.onStreamStoped(this);
        }
        // Clearing the cache stops copyWithHeader from adding headers after the codec closes.
        mSPSPPSChunks = null;
    }

    /**
     * target must hold size plus the header length; returns the bytes written, e.g. a 30-byte
     * header and a 1000-byte key frame give 1030. The field is read once, so both copies use the
     * same array even if onCodecClose clears it in the meantime.
     */
    public int copyWithHeader(byte[] source, int offset, int size, int flags, byte[] target) {
        byte[] chunks = mSPSPPSChunks;
        if (chunks != null && isKeyFrame(flags)) {
            //把SPS/PPS数据拷贝到帧头
            System.arraycopy(chunks, 0, target, 0, chunks.length);
            System.arraycopy(source, offset, target, chunks.length, size);
            size += chunks.length;
        } else {
            System.arraycopy(source, offset, target, 0, size);
        }
        return size;
    }

    /**
     * True only when the key frame bit of the flags is set.
     */
    public static boolean isKeyFrame(int flags) {
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
    }

    /**
     * Receives the output format once, then each encoded buffer with its timestamp and flags, then
     * the close notice.
     */
    public interface OnStreamListener {
        void onStreamStarted(CameraRecord record, MediaFormat format);

        void onStreamData(CameraRecord record, byte[] data, int offset, int length, long ptsUsec, int flags);

        void onStreamStoped(CameraRecord record);
    }

    public enum Quality {
        HD,
        FHD,
        HD_LOW_BITRATE,
    }
}
