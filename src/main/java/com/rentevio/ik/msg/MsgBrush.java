package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 画笔，action：0 关闭，1 开启，2 清除，3 设置颜色（color），5 设置粗细（size）
 */
public class MsgBrush extends Msg {

    /**
     * 动作
     */
    public int action;

    /**
     * 画笔颜色（ARGB）
     */
    public int color;

    /**
     * 画笔粗细
     */
    public int size;

    public MsgBrush() {
    }

    public MsgBrush(int action) {
        this.action = action;
    }
}
