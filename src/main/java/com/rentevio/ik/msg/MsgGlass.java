/*
 * Magnifying-glass command message. Default construction leaves action at 0, the close code.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 放大镜，action：0 关闭，1 开启
 */
public class MsgGlass extends Msg {

    /**
     * 动作
     */
    public int action;

    public MsgGlass() {
    }

    public MsgGlass(int action) {
        this.action = action;
    }
}
