package com.rentevio.smartclass.core;

import android.media.projection.MediaProjection;

/**
 * 录屏支持
 */
interface IMediaProjection {

    /**
     * 获取录屏对象
     *
     * @return 录屏对象
     */
    MediaProjection getMediaProjection();

    /**
     * 录屏前准备工作
     *
     * @param mediaProjection 录屏对象
     */
    void setupMediaProjection(MediaProjection mediaProjection);
}
