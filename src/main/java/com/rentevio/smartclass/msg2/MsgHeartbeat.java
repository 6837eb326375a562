package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 心跳包，双向发送
 */
public class MsgHeartbeat extends Msg2 {
}
