/*
 * A single callback that receives the Throwable describing a client failure.
 */
package com.rentevio.smartclass.core;

/**
 * 客户端异常（连接失败、心跳超时等），在UI线程调用
 */
public interface OnClientExceptionListener {
    void onClientException(Throwable err);
}
