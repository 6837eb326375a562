package com.rentevio.smartclass.core;

import android.media.projection.MediaProjection;

/**
 * Receives the MediaProjection requested through requestMediaProjection, along with the requesting
 * IRemoteControl.
 */
public interface OnMediaProjectionPreparedListener {
    /**
     * 录屏对象创建成功回调，{@link IRemoteControl#requestMediaProjection} 调用后相应的就会得到回调
     *
     * @param remoteControl   本地环境接口
     * @param mediaProjection 录屏对象
     */
    void onMediaProjectionPrepared(IRemoteControl remoteControl, MediaProjection mediaProjection);
}
