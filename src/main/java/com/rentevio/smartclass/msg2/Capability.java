/*
 * Ordinal 0 is 720P, rising to 3 for 8K; MsgResponseMiracast.useCapability carries this ordinal.
 */
package com.rentevio.smartclass.msg2;

/**
 * 视频解码能力，从低到高。序号会被保存和发送，不可调整顺序
 */
public enum Capability {
    Standard_720P,
    Standard_1080P,
    Standard_4K,
    Standard_8K
}
