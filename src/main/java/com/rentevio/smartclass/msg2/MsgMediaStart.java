/*
 * Announces a media stream to start under a session id, with a display name, an identifying tag
 * and separate video and audio settings. The settings are held in two nested classes.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

public class MsgMediaStart extends Msg2 {

    public long session;

    /**
     * 视频名称
     */
    public String name;

    /**
     * 视频标识，可以理解为视频Id
     */
    public String tag;

    /**
     * 视频配置
     */
    public VideoInfo video;

    /**
     * 音频配置
     */
    public AudioInfo audio;

    /**
     * Carries the video settings; MsgRequestStartPullLive.VideoConfig extends it, so that class
     * gets the same fields and default.
     */
    public static class VideoInfo {
        public static final String CODEC_H264 = "h264";
        /**
         * codec below defaults to CODEC_H264, so a sender that never sets it announces H.264.
         */
        public static final String CODEC_H265 = "h265";
        /**
         * 编解码器
         */
        public String codec = CODEC_H264;

        /**
         * 码率
         */
        public int bitRate;

        /**
         * 帧率
         */
        public int frameRate;

        /**
         * 宽
         */
        public int width;

        /**
         * 高
         */
        public int height;
    }

    /**
     * Unlike VideoInfo, codec has no default and stays null unless set.
     */
    public static class AudioInfo {
        /**
         * 编解码器
         */
        public String codec;

        /**
         * 通道数
         */
        public int channels;

        /**
         * 采样率
         */
        public int sampleRate;
    }

}
