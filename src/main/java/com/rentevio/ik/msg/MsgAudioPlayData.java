package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

import java.util.Arrays;

/**
 * 音频流数据
 */
public class MsgAudioPlayData extends Msg {

    public byte[] data;

    /**
     * Copies the bytes, so the caller may reuse its buffer for the next frame.
     */
    public void setBuffer(byte[] buffer, int offset, int length) {
        this.data = Arrays.copyOfRange(buffer, offset, offset + length);
    }
}
