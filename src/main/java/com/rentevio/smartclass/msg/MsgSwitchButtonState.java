package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 按钮状态
 */
public class MsgSwitchButtonState extends Msg {

    /**
     * 桌面直播
     */
    public boolean taskDesktopLiveActivated;

    /**
     * 测验
     */
    public boolean taskTestActivated;

    /**
     * 比赛竞答
     */
    public boolean taskRaceActivated;

    /**
     * 随机选人
     */
    public boolean taskRandomActivated;

    /**
     * 广播
     */
    public boolean taskLockAllActivated;

    /**
     * 授课录屏
     */
    public boolean reviewActivated;

    /**
     * 小黑板
     */
    public boolean hourglassActivated;

}
