/*
 * Video parameters sent before a live stream's frames. setData keeps the array reference it is
 * given, so the caller must not change that array afterwards.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 开始视频直播：视频参数，屏幕直播时带 SPS/PPS
 */
public class MsgLiveOpen extends Msg {

    public int width;

    public int height;

    /**
     * 码率
     */
    public int bitrate;

    /**
     * 帧率
     */
    public int frameRate;

    /**
     * 像素格式
     */
    public int pixelFormat;

    /**
     * SPS/PPS
     */
    public byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }
}
