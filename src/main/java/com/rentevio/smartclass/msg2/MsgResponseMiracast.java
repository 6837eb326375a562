package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 投屏请求的应答
 */
public class MsgResponseMiracast extends Msg2 {

    /**
     * 0 允许，-1 拒绝
     */
    public int errorCode;

    /**
     * 建议使用的分辨率，{@link Capability} 的序号
     */
    public int useCapability;

    /**
     * 是否使用标准分辨率
     */
    public boolean useStandardResolution;

}
