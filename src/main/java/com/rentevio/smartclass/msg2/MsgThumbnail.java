package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 缩略图
 */
public class MsgThumbnail extends Msg2 {
}
