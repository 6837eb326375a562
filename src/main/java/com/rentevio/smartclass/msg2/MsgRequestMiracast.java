package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 请求投屏到本设备
 */
public class MsgRequestMiracast extends Msg2 {
}
