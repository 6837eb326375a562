/*
 * Reports that a session's player closed, with optional failure text.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 播放器已关闭。
 */
public class MsgMediaPlayerClosed extends Msg2 {

    public long session;

    /**
     * 失败原因
     */
    public String errorMsg;

}
