package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 音频数据
 */
public class MsgMediaDataA extends Msg2 {

    /**
     * 会话ID
     */
    public long session;

    /**
     * 时间戳
     */
    public long timeStamp;

}
