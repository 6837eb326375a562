package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 硬件激活注册信息
 */
public class MsgHDRegisterInfo extends Msg {

    /**
     * 学生类型
     */
    public static int USER_TYPE_STUDENT = 0;

    /**
     * 老师类型
     */
    public static int USER_TYPE_TEACHER = 1;

    /**
     * 唯一ID
     */
    public String uniqueId;

    /**
     * 设备类型
     */
    public int userType;

}
