/*
 * Wraps one private SharedPreferences file holding the class client's settings. Setters queue
 * changes in a single shared editor and return this for chaining; getters do not see anything they
 * write until save() applies the batch. The device id is the exception, because getDeviceId
 * creates and writes it at once. Reads fall back to null, 0 or false for keys never written.
 */
package com.rentevio.smartclass.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 本地配置，保存在SharedPreferences中。setXxx 可以链式调用，save() 后生效
 */
public class Prefs {

    /**
     * The name of the preferences file; changing it would start from empty settings.
     */
    private static final String NAME = "smartclass_core";

    /**
     * The stored key names; renaming any of them loses the value saved under the old name.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CUSTOMER_ID = "customer_id";
    private static final String KEY_CLIENT_TYPE = "client_type";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PHOTO = "user_photo";
    private static final String KEY_SERVER_IP = "server_ip";
    private static final String KEY_SERVER_PORT = "server_port";
    private static final String KEY_P_MODEL = "p_model";
    private static final String KEY_PROVISIONAL_AUTHORITY = "provisional_authority";

    private final SharedPreferences sp;
    /**
     * The pending batch shared by every setter; it is null when nothing is queued.
     */
    private SharedPreferences.Editor editor;

    public Prefs(Context context) {
        this.sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Opens one editor lazily, so several chained setters end up in a single apply.
     */
    private synchronized SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = sp.edit();
        }
        return editor;
    }

    /**
     * apply() writes in the background, and clearing the editor lets the next setter start a new
     * batch. Calling save with nothing queued does nothing.
     */
    public synchronized void save() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    /**
     * 设备id，第一次读取时生成并保存
     */
    public synchronized String getDeviceId() {
        // Uses its own editor rather than the shared batch, so a new id is stored even if save is
        // never called, and queued setters are not applied along with it.
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * A queued id stays invisible to getDeviceId until save; before that, getDeviceId may still
     * create and store a random one.
     */
    public Prefs setDeviceId(String deviceId) {
        edit().putString(KEY_DEVICE_ID, deviceId);
        return this;
    }

    /**
     * Customer, group, user id and photo are only read here; no method in this class writes them.
     */
    public String getCustomerId() {
        return sp.getString(KEY_CUSTOMER_ID, null);
    }

    public String getClientType() {
        return sp.getString(KEY_CLIENT_TYPE, null);
    }

    public Prefs setClientType(String clientType) {
        edit().putString(KEY_CLIENT_TYPE, clientType);
        return this;
    }

    public String getGroupId() {
        return sp.getString(KEY_GROUP_ID, null);
    }

    public String getUserId() {
        return sp.getString(KEY_USER_ID, null);
    }

    public String getUserName() {
        return sp.getString(KEY_USER_NAME, null);
    }

    public Prefs setUserName(String userName) {
        edit().putString(KEY_USER_NAME, userName);
        return this;
    }

    public String getUserPhoto() {
        return sp.getString(KEY_USER_PHOTO, null);
    }

    public String getServerIp() {
        return sp.getString(KEY_SERVER_IP, null);
    }

    public Prefs setServerIp(String ip) {
        edit().putString(KEY_SERVER_IP, ip);
        return this;
    }

    /**
     * Returns 0 when no port was ever saved.
     */
    public int getServerPort() {
        return sp.getInt(KEY_SERVER_PORT, 0);
    }

    public Prefs setServerPort(int port) {
        edit().putInt(KEY_SERVER_PORT, port);
        return this;
    }

    public Prefs setPModel(String value) {
        edit().putString(KEY_P_MODEL, value);
        return this;
    }

    public boolean isProvisionalAuthority() {
        return sp.getBoolean(KEY_PROVISIONAL_AUTHORITY, false);
    }

    public Prefs setProvisionalAuthority(boolean state) {
        edit().putBoolean(KEY_PROVISIONAL_AUTHORITY, state);
        return this;
    }
}
