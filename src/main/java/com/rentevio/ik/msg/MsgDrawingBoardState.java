package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 画板状态
 */
public class MsgDrawingBoardState extends Msg {

    /**
     * 1 已开启，其他值为已关闭
     */
    public int state;

}
