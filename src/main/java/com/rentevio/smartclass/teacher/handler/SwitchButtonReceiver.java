package com.rentevio.smartclass.teacher.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.rentevio.remote.Session;
import com.rentevio.remote.SessionManager;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.teacher.App;
import com.remote.core.RemoteService;
import com.remote.core.msg.BaseMsg;

import java.lang.ref.WeakReference;

public class SwitchButtonReceiver extends BroadcastReceiver implements LifecycleHandler {
    private final WeakReference<RemoteService> senderRef;
    private final StateListener listener;
    // 课堂集成的功能是否已经开启
    private boolean testActivated, raceActivated, desktopLiveActivated, lockAllActivated, randomActivated, timerActivated;

    public SwitchButtonReceiver(RemoteService sender, StateListener listener) {
        this.senderRef = new WeakReference<>(sender);
        this.listener = listener;
    }

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        // 监听画板活动开启
        filter.addAction("com.rentevio.ik.DrawingBoard.opened");

        context.registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
        testActivated = false;
        raceActivated = false;
        randomActivated = false;
        desktopLiveActivated = false;
        lockAllActivated = false;
        timerActivated = false;

        updateHourglass();
    }

    @Override
    public boolean onMessage(final RemoteService host, String senderId, BaseMsg msg) {
        Runnable r_a;
        if (msg instanceof MsgSwitchButton) {
            final MsgSwitchButton mixMsg = (MsgSwitchButton) msg;
            r_a = new Runnable() {
                @Override
                public void run() {
                    if (mixMsg.action == 2) {
                        if (mixMsg.err != null) {
                            Context context = host.getContext();
                            Toast.makeText(context, mixMsg.err, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
        } else if (msg instanceof MsgSwitchButtonState) {
            final MsgSwitchButtonState state = (MsgSwitchButtonState) msg;
            r_a = new Runnable() {
                @Override
                public void run() {
                    testActivated = state.taskTestActivated;
                    raceActivated = state.taskRaceActivated;
                    randomActivated = state.taskRandomActivated;
                    desktopLiveActivated = state.taskDesktopLiveActivated;
                    lockAllActivated = state.taskLockAllActivated;
                    if (timerActivated != state.hourglassActivated) {
                        timerActivated = state.hourglassActivated;
                        updateHourglass();
                    }

                    if (listener != null) {
                        listener.onStateChanged();
                    }

                    Session session = SessionManager.getSession();
                    if (session != null) {
                        if (testActivated) {
                            session.onTestStarted();
                        } else {
                            session.onTestStopped();
                        }
                        if (testActivated && session.isDrawingBoardOpen()) {
                            session.reloadPen();
                        }
                    }
                }
            };
        } else {
            return false;
        }

        host.runOnUiThread(r_a);
        return true;
    }

    /**
     * 发送开启功能任务的指令
     *
     * @param host 远程服务对象
     */
    public void sendEnable(RemoteService host, ButtonType button) {
        MsgSwitchButton msg = new MsgSwitchButton();
        msg.action = 1;
        msg.taskId = button.getCode();
        host.send(null, msg);
    }

    /**
     * 发送停止功能任务的指令
     *
     * @param host 远程服务对象
     */
    public void sendDisable(RemoteService host, ButtonType button) {
        MsgSwitchButton msg = new MsgSwitchButton();
        msg.action = 0;
        msg.taskId = button.getCode();
        host.send(null, msg);
    }

    public boolean isActivated(ButtonType button) {
        switch (button) {
            case ButtonTest:
                return testActivated;
            case ButtonRace:
                return raceActivated;
            case ButtonDesktopLive:
                return desktopLiveActivated;
            case ButtonLock:
                return lockAllActivated;
            case ButtonRandom:
                return randomActivated;
            case ButtonTimer:
                return timerActivated;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.rentevio.ik.Miracast.opened".equals(action)) {
            if (desktopLiveActivated) {
                return;
            }
            RemoteService host = senderRef.get();
            if (host != null) {
                sendEnable(host, ButtonType.ButtonDesktopLive);
            }
        } else if ("com.rentevio.ik.Miracast.closed".equals(action)) {
            if (desktopLiveActivated) {
                RemoteService host = senderRef.get();
                if (host != null) {
                    sendDisable(host, ButtonType.ButtonDesktopLive);
                }
            }
        } else if ("com.rentevio.ik.DrawingBoard.opened".equals(action)) {
            Session session = SessionManager.getSession();
            if (session != null && session.isDrawingBoardOpen()) {
                RemoteService host = App.getClient();
                if (host != null && testActivated) {
                    sendDisable(host, ButtonType.ButtonTest);
                }
            }
        }
    }

    private void updateHourglass() {
        Session session = SessionManager.getSession();
        if (session != null) {
            session.refreshHourglass();
        }
    }

    public interface StateListener {
        void onStateChanged();
    }

    public enum ButtonType {
        ButtonTest(1),
        ButtonRace(2),
        ButtonDesktopLive(5),
        ButtonLock(9),
        ButtonRandom(11),
        ButtonTimer(13);

        private int code;

        ButtonType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
