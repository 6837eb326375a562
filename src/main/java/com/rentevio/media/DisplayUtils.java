/*
 * Reads the default display's rotation and full pixel size, and the context's orientation. Each
 * call queries the system again, so the values are current at the time of the call.
 */
package com.rentevio.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * The default display's rotation, real size and orientation, as the screen recorder needs them.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The context must be able to supply WINDOW_SERVICE.
     */
    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    // Surface.ROTATION_0 .. ROTATION_270
    static int getRotation(Context context) {
        return getDisplay(context).getRotation();
    }

    // 屏幕物理分辨率（含导航栏）
    static Point getScreenSize(Context context) {
        Point size = new Point();
        // getRealSize fills the Point with the full display size, system bars included.
        getDisplay(context).getRealSize(size);
        return size;
    }

    /**
     * Based on the resource configuration of the given context, not on the display's rotation.
     */
    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
