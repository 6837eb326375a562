/*
 * The server's reply to registration, giving its device id, name and student-interaction support;
 * toString prints only id and name.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 服务器信息，对MsgRegister的应答
 */
public class MsgServerInfo extends Msg2 {

    /**
     * 服务器设备id
     */
    public String devId;

    /**
     * 服务器名称
     */
    public String name;

    /**
     * 是否支持课堂服务（学生端交互），由教室电脑（37373）填写
     */
    public boolean supportStudentInteract;

    @Override
    public String toString() {
        return "MsgServerInfo{devId=" + devId + ", name=" + name + "}";
    }
}
