package com.rentevio.smartclass.miracast;

import android.content.Context;

import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.YK;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;

/**
 * This device's own screen cast as the class service sees it. A primary stream (one the server
 * plays on this device, full screen) would otherwise be cast straight back, so it ends the cast.
 */
public class MiracastEventHandler extends EventHandler {

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        return false;
    }

    /**
     * 主媒体流即将开始播放（UI线程）：停止本机投屏
     */
    public void onPrimaryMediaWillStart() {
        final IConnection connection = YK.getConnection();
        final IMediaLive live = connection != null ? connection.getMediaLiveStudio() : null;
        if (live != null && live.isMiracastActivated()) {
            live.stopMiracast();
        }
    }
}
