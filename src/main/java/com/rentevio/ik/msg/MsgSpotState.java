package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 聚光灯状态
 */
public class MsgSpotState extends Msg {

    /**
     * 1 已开启，其他值为已关闭
     */
    public int state;

}
