package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 强制停止所有媒体（投屏、摄像头直播）
 */
public class MsgForceStopAllMedia extends Msg {
}
