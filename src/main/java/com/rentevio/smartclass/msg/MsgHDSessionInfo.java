package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 课堂会话信息，服务器对老师注册信息的应答
 */
public class MsgHDSessionInfo extends Msg {

    /**
     * 会话ID
     */
    public long sessionId;

    /**
     * 老师名称
     */
    public String teacherName;

}
