/*
 * A checked exception that carries only a message and adds no state of its own.
 */
package com.rentevio.smartclass.core;

/**
 * 接收心跳包超时
 */
public class HeartbeatException extends Exception {
    public HeartbeatException(String message) {
        super(message);
    }
}
