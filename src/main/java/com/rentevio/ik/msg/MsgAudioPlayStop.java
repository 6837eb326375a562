package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 停止播放音频流
 */
public class MsgAudioPlayStop extends Msg {
}
