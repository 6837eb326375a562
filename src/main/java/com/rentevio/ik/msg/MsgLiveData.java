package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

import java.util.Arrays;

/**
 * 视频直播数据，一帧
 */
public class MsgLiveData extends Msg {

    public byte[] data;

    /**
     * 关键帧
     */
    public boolean keyFrame;

    public MsgLiveData() {
    }

    public MsgLiveData(byte[] data, boolean keyFrame) {
        this.data = data;
        this.keyFrame = keyFrame;
    }

    /**
     * Copies the bytes, so the caller may reuse its buffer for the next frame.
     */
    public void setBuffer(byte[] buffer, int offset, int length) {
        this.data = Arrays.copyOfRange(buffer, offset, offset + length);
    }
}
