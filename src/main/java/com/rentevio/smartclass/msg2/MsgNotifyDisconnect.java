package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 通知某设备已断开连接
 */
public class MsgNotifyDisconnect extends Msg2 {

    /**
     * 断开连接的设备id
     */
    public String devId;

}
