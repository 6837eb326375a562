/*
 * Message that carries the sample rate and channel count of an AAC audio stream. The no-argument
 * constructor leaves both fields at 0, to be filled in later.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 开始播放音频流（AAC，ADTS 头）
 */
public class MsgAudioPlayStart extends Msg {

    /**
     * 采样率
     */
    public int sampleRate;

    /**
     * 通道数
     */
    public int channels;

    public MsgAudioPlayStart() {
    }

    public MsgAudioPlayStart(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
