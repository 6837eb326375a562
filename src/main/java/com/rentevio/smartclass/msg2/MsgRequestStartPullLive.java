/*
 * Asks one computer to send live screen or camera video straight to a destination player. It also
 * carries the destination's decoder capability, an optional tag and the target video settings.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg2;

/**
 * 通知一台电脑连接另外一台电脑，不缓存任何数据。
 */
public class MsgRequestStartPullLive extends Msg2 {

    /**
     * Each source code is the previous one plus one, giving screen 0, camera 1 and camera without
     * preview 2.
     */
    public static final int VIDEO_SOURCE_SCREEN = 0;
    public static final int VIDEO_SOURCE_CAMERA = VIDEO_SOURCE_SCREEN + 1;
    public static final int VIDEO_SOURCE_CAMERA_NO_PREVIEW = VIDEO_SOURCE_CAMERA + 1;

    /**
     * 视频源: 0:屏幕; 1:摄像头; 2:摄像头（无预览）
     */
    public int videoSource = VIDEO_SOURCE_SCREEN;

    /**
     * 目标播放器Id
     */
    public DataFlow dest;

    /**
     * 目标端解码能力
     */
    public int destDecoderCapability = Capability.Standard_1080P.ordinal();

    /**
     * 可以选填，音视频流标识。
     */
    public String tag;

    /**
     * 视频配置。
     * 含目标宽、高、帧率、码率
     */
    public VideoConfig cfg;

    /**
     * Adds nothing to VideoInfo, so a new config starts with the h264 codec.
     */
    public static final class VideoConfig extends MsgMediaStart.VideoInfo {
    }

}
