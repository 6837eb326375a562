package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 关闭播放
 */
public class MsgMediaStop extends Msg2 {

    /**
     * 会话Id
     */
    public long session;

}
