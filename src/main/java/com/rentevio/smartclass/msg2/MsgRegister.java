/*
 * Carries a device's registration: device and user ids, group, name, photo, platform, a signature
 * secret and a class type.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 登记信息
 */
public class MsgRegister extends Msg2 {

	public static final String CLASS_TYPE_LEAF = "leaf";
	public static final String CLASS_TYPE_BRANCH = "branch";
	public static final String CLASS_TYPE_ROOT = "root";
	public static final String CLASS_TYPE_FRUIT = "fruit";

    /**
     * 设备id，每台机器对应唯一一个id
     */
    public String devId;

    /**
     * 云课堂用户id，用来查询班级、教师权限等信息
     */
    public String userId;

    public String groupId;

    public String name;

    public String photo;

    public String platform;

    /**
     * 帐号id和设备id生成的签名
     */
    public String secret;

    /**
     * Meant to hold one of the four CLASS_TYPE strings, although any text is accepted.
     */
    public String classType;
}
