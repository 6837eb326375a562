package com.rentevio.smartclass.core;

import android.graphics.Bitmap;

/**
 * 截屏结果
 */
public interface OnScreenshotListener {
    /**
     * @param bitmap 截图，失败为null
     */
    void onScreenshot(Bitmap bitmap);
}
