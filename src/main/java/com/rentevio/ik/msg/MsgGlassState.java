package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 放大镜状态
 */
public class MsgGlassState extends Msg {

    /**
     * 1 已开启，其他值为已关闭
     */
    public int state;

}
