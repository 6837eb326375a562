/*
 * A deprecated read-only pair of user id and name; RemoteControl.getUser answers it from Prefs.
 */
package com.rentevio.smartclass.core;

/**
 * 用户信息
 */
@Deprecated
public interface IUser {
    String getUserId();

    String getUserName();
}
