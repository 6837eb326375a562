package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 请求缩略图
 */
public class MsgRequestThumbnail extends Msg2 {

    /**
     * 缩略图宽度
     */
    public int width;

}
