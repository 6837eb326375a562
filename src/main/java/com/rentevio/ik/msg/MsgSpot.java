/*
 * Spotlight command message. Default construction leaves action at 0, the close code.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 聚光灯，action：0 关闭，1 开启，3 切换形状
 */
public class MsgSpot extends Msg {

    /**
     * 动作
     */
    public int action;

    public MsgSpot() {
    }

    public MsgSpot(int action) {
        this.action = action;
    }
}
