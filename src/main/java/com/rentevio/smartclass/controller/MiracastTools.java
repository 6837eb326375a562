/*
 * Shows a floating overlay that blinks: show() adds the inflated view to the WindowManager at the
 * top-left corner and starts a loop on the main looper, and run() flips the animated child's
 * activated state once a second. hide() removes the view and stops the loop. The attached flag
 * pairs the two calls, so repeated show() or hide() calls do nothing.
 */
package com.rentevio.smartclass.controller;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.rentevio.smartclass.core.R;

/**
 * Miracast动画浮窗
 */
public final class MiracastTools implements Runnable {

    private final WindowManager.LayoutParams params;

    private final View overlayView;

    private final View animView;

    /**
     * Set only after addView succeeds. Both show and hide check it, so the view is added and
     * removed at most once per cycle.
     */
    private boolean attached;

    private Handler handler;

    public MiracastTools(Context context) {
        params = new WindowManager.LayoutParams();
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_FOCUSABLE leaves key input with the window beneath the overlay.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        overlayView = LayoutInflater.from(context).inflate(R.layout.rentevio__view_miracast_anim, null);
        animView = overlayView.findViewById(R.id.anim);
    }

    /**
     * 显示浮窗
     */
    public void show() {
        if (!attached) {
            final WindowManager wm = (WindowManager) overlayView.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                try {
                    // If addView throws (for example without overlay permission), the exception is
                    // swallowed, attached stays false and no loop starts.
                    wm.addView(overlayView, params);
                    attached = true;
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(this);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * 隐藏浮窗
     */
    public void hide() {
        if (attached) {
            final WindowManager wm = (WindowManager) overlayView.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(overlayView);
            }
            attached = false;
            // Cancelling the pending post ends the blink loop. The next show() creates a new
            // handler.
            handler.removeCallbacks(this);
            handler = null;
        }
    }


    @Override
    public void run() {
        // Each run flips the state and reposts itself after 1000 ms. The view is active at 0 s,
        // inactive at 1 s, active at 2 s, and so on, until hide() removes the callback.
        animView.setActivated(!animView.isActivated());
        handler.postDelayed(this, 1000L);
    }
}
