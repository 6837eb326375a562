package com.rentevio.smartclass.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen-capture grant behind requestMediaProjection (the class service's and the PC
 * connection's): shows the system's consent dialog
 * ({@link MediaProjectionManager#createScreenCaptureIntent()}) and hands the MediaProjection to
 * every caller waiting for it; refusing drops them. The user is asked for each request, as
 * Android 14 requires (the system stops the projection a new grant replaces). A callback is
 * registered on each projection, as Android 14 requires before capturing: when the user or the
 * system stops the projection, ACTION_MEDIA_PROJECTION_UNAVAILABLE is broadcast.
 */
public class MediaProjectionActivity extends Activity {
    private static final String TAG = "录屏授权";
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    public interface Callback {
        void onMediaProjectionPrepared(MediaProjection mediaProjection);
    }

    private static final List<Callback> waiting = new ArrayList<>();
    private static Context appContext;

    private static final MediaProjection.Callback onStop = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            appContext.sendBroadcast(new Intent(IRemoteControl.ACTION_MEDIA_PROJECTION_UNAVAILABLE));
        }
    };

    public static void request(Context context, Callback callback) {
        appContext = context.getApplicationContext();
        synchronized (waiting) {
            waiting.add(callback);
            if (waiting.size() > 1) {
                // 授权对话框已经打开
                return;
            }
        }
        context.startActivity(new Intent(context, MediaProjectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            final MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            final List<Callback> callbacks;
            synchronized (waiting) {
                callbacks = new ArrayList<>(waiting);
                waiting.clear();
            }
            MediaProjection projection = null;
            try {
                final MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                projection = manager.getMediaProjection(resultCode, data);
            } catch (SecurityException e) {
                // Android 10+ 的普通应用需要 mediaProjection 类型的前台服务
                Log.e(TAG, "无法创建录屏对象", e);
            }
            if (projection == null) {
                Log.w(TAG, "用户拒绝录屏");
            } else {
                projection.registerCallback(onStop, new Handler(Looper.getMainLooper()));
                for (Callback callback : callbacks) {
                    callback.onMediaProjectionPrepared(projection);
                }
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // 没有结果就关闭：不再等待
            synchronized (waiting) {
                waiting.clear();
            }
        }
    }
}
