/*
 * Keeps the classroom tool switches in step with the PC. Requests to open or close a tool go out
 * as MsgSwitchButton, carrying the tool's ButtonId code. The on/off flags here change only when a
 * MsgSwitchButtonState arrives from the server. Replies arrive on the network thread and are
 * applied through runOnUiThread, and any change is passed to one OnButtonStateChangedListener.
 * Going offline clears every flag, and between onSetup and onTeardown a broadcast receiver lets
 * screen casting drive desktop live when YKController.BroadcastFollowMiracast is on.
 */
package com.rentevio.smartclass.controller.basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;

/**
 * 课堂集成功能的开关（测验、抢答、桌面直播、锁屏、随机、授课录屏）：发送MsgSwitchButton，
 * 按服务器返回的MsgSwitchButtonState保存各功能状态，错误响应提示给用户。
 * YKController.BroadcastFollowMiracast开启时，桌面直播跟随投屏开关
 */
public class SwitchButtonEventHandler extends EventHandler {
    /**
     * Holds a single listener that each set replaces; it is read only inside Runnables posted to
     * the UI thread.
     */
    private OnButtonStateChangedListener listener;
    // 课堂集成的功能是否已经开启
    private boolean testActivated, raceActivated, desktopLiveActivated, lockAllActivated, randomActivated, timerActivated;
    private boolean reviewActivated;

    /**
     * Compares the cast event with the local flag first, so a cast opened while desktop live is
     * already on sends nothing. The flag itself is left for the server's state reply to change.
     */
    private final BroadcastReceiver miracastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With following switched off the broadcasts are ignored, but the receiver stays
            // registered until onTeardown.
            if (!YKController.BroadcastFollowMiracast) {
                return;
            }
            final String action = intent.getAction();
            if ("com.rentevio.ik.compat.Action.MiracastOpened".equals(action)) {
                if (!desktopLiveActivated) {
                    sendEnable(ButtonId.ButtonDesktopLive);
                }
            } else if ("com.rentevio.ik.compat.Action.MiracastClosed".equals(action)) {
                if (desktopLiveActivated) {
                    closeButton(ButtonId.ButtonDesktopLive);
                }
            }
        }
    };

    /**
     * The receiver is registered on the context handed in here, and onTeardown unregisters it
     * through getContext().
     */
    @Override
    protected void onSetup(Context context) {
        super.onSetup(context);
        // 监听投屏的开启和关闭
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentevio.ik.compat.Action.MiracastOpened");
        filter.addAction("com.rentevio.ik.compat.Action.MiracastClosed");
        context.registerReceiver(miracastReceiver, filter);
    }

    @Override
    protected void onTeardown() {
        final Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(miracastReceiver);
        }
        super.onTeardown();
    }

    public void setOnButtonStateChangedListener(OnButtonStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void online(Context context, IRemoteControl remoteControl) {
        super.online(context, remoteControl);
        // Re-announces the current flags so the UI redraws on reconnect; after an offline they are
        // all false until the server sends its state.
        notifyStateChanged();
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        super.offline(context, remoteControl);
        // Without a link there is no server state to show, so every tool reads as off until the
        // next MsgSwitchButtonState.
        testActivated = false;
        raceActivated = false;
        randomActivated = false;
        desktopLiveActivated = false;
        lockAllActivated = false;
        timerActivated = false;
        reviewActivated = false;
        notifyStateChanged();
    }

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        // Both branches build a Runnable so the fields and the listener are touched on the UI
        // thread, not on the thread delivering the message.
        Runnable r_a;
        if (msg instanceof MsgSwitchButton) {
            final MsgSwitchButton mixMsg = (MsgSwitchButton) msg;
            r_a = new Runnable() {
                @Override
                public void run() {
                    // Every MsgSwitchButton is consumed, but only an error reply with non-null
                    // text and a live context shows anything; other actions are dropped here.
                    if (mixMsg.action == MsgSwitchButton.ACTION_RSP_ERROR) {
                        Context context = getContext();
                        if (mixMsg.err != null && context != null) {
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
                    // Each flag is overwritten from the server's message, so the server's view
                    // replaces whatever a request sent from here expected.
                    testActivated = state.taskTestActivated;
                    raceActivated = state.taskRaceActivated;
                    randomActivated = state.taskRandomActivated;
                    desktopLiveActivated = state.taskDesktopLiveActivated;
                    lockAllActivated = state.taskLockAllActivated;
                    reviewActivated = state.reviewActivated;
                    timerActivated = state.hourglassActivated;

                    // Copied to a local so that a listener cleared between the null check and the
                    // call is not invoked.
                    final OnButtonStateChangedListener listener = SwitchButtonEventHandler.this.listener;
                    if (listener != null) {
                        listener.onButtonStateChanged();
                    }
                }
            };
        } else {
            // Other message types go on to the next handler.
            return false;
        }

        runOnUiThread(r_a);
        return true;
    }

    /**
     * 发送开启功能任务的指令
     */
    private void sendEnable(ButtonId button) {
        MsgSwitchButton msg = new MsgSwitchButton();
        msg.action = MsgSwitchButton.ACTION_REQ_OPEN;
        msg.taskId = button.getCode();
        send(msg);
    }

    /**
     * 发送停止功能任务的指令
     */
    public void closeButton(ButtonId button) {
        MsgSwitchButton msg = new MsgSwitchButton();
        msg.action = MsgSwitchButton.ACTION_REQ_CLOSE;
        msg.taskId = button.getCode();
        send(msg);
    }

    /**
     * Requests made while offline, or with no remote control attached, are dropped without notice
     * and no local flag changes.
     */
    private void send(MsgSwitchButton msg) {
        final IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null && remoteControl.isOnline()) {
            remoteControl.sendMsgAsync(msg);
        }
    }

    /**
     * Chooses by the local flag: with raceActivated false, toggle(ButtonRace) sends
     * ACTION_REQ_OPEN with taskId 2, and the flag turns true only when the server's state says so.
     */
    private void toggle(ButtonId button) {
        if (isButtonActivated(button)) {
            closeButton(button);
        } else {
            sendEnable(button);
        }
    }

    /**
     * Each of the seven constants has a case; a null button makes the switch throw
     * NullPointerException before the final return.
     */
    public boolean isButtonActivated(ButtonId button) {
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
            case ButtonReview:
                return reviewActivated;
        }
        return false;
    }

    public void toggleDesktopLive() {
        toggle(ButtonId.ButtonDesktopLive);
    }

    public void toggleLockScreen() {
        toggle(ButtonId.ButtonLock);
    }

    public void toggleTest() {
        toggle(ButtonId.ButtonTest);
    }

    public void toggleRace() {
        toggle(ButtonId.ButtonRace);
    }

    public void toggleRandom() {
        toggle(ButtonId.ButtonRandom);
    }

    public void toggleReview() {
        toggle(ButtonId.ButtonReview);
    }

    /**
     * The photo tool has no task code in MsgSwitchButton and no flag in MsgSwitchButtonState, so
     * there is no request to send (MainControl keeps the tool hidden).
     */
    public void toggleReviewPhoto() {
    }

    public boolean isDesktopLiveActivated() {
        return desktopLiveActivated;
    }

    public boolean isLockScreenActivated() {
        return lockAllActivated;
    }

    public boolean isTestActivated() {
        return testActivated;
    }

    public boolean isRaceActivated() {
        return raceActivated;
    }

    public boolean isRandomActivated() {
        return randomActivated;
    }

    public boolean isReviewActivated() {
        return reviewActivated;
    }

    // no task code, see toggleReviewPhoto
    public boolean isReviewPhotoActivated() {
        return false;
    }

    /**
     * Posted to the UI thread like message results, so the listener is always called there
     * whatever thread online or offline came from.
     */
    private void notifyStateChanged() {
        runOnUiThread(() -> {
            final OnButtonStateChangedListener listener = this.listener;
            if (listener != null) {
                listener.onButtonStateChanged();
            }
        });
    }

    public interface OnButtonStateChangedListener {
        void onButtonStateChanged();
    }

    /**
     * Each code is the taskId that sendEnable and closeButton put in MsgSwitchButton for that
     * tool.
     */
    public enum ButtonId {
        ButtonTest(1),
        ButtonRace(2),
        ButtonDesktopLive(5),
        ButtonLock(9),
        ButtonRandom(11),
        ButtonTimer(13),
        ButtonReview(MsgSwitchButton.TASK_REVIEW);

        private int code;

        ButtonId(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
