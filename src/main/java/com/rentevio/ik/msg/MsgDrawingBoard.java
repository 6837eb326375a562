/*
 * Drawing-board command message. Default construction leaves action at 0, which is the close code
 * in the class comment.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 画板，action：0 关闭，1 开启
 */
public class MsgDrawingBoard extends Msg {

    /**
     * 动作
     */
    public int action;

    public MsgDrawingBoard() {
    }

    public MsgDrawingBoard(int action) {
        this.action = action;
    }
}
