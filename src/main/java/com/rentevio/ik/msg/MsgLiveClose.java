package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 结束视频直播
 */
public class MsgLiveClose extends Msg {
}
