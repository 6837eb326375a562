package com.rentevio.smartclass.controller.basic;

import android.content.Context;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;

/**
 * 在线练习（共享文件）：YKController registers it with the class service. The program gives it no
 * message of its own, so it only takes part in the handlers' setup, online, offline and teardown,
 * and passes every message on to the other handlers.
 */
public class ShareFileImpl extends EventHandler {

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        return false;
    }
}
