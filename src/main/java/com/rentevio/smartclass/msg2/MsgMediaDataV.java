package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 视频数据
 */
public class MsgMediaDataV extends Msg2 {

    /**
     * 会话ID
     */
    public long session;

    /**
     * 时间戳
     */
	public long timeStamp;

    /**
     * 关键帧
     */
    public boolean keyFrame;

}
