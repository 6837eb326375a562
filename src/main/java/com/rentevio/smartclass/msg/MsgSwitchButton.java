/*
 * Describes a button action for one classroom task: a close or open request, or an error response
 * whose text goes in err. Action codes (0–2) and task codes (0–5, 9, 11–13) reuse the same
 * numbers, so a value means something only in the field it is stored in. For example, 1 is
 * ACTION_REQ_OPEN in action but TASK_TEST in taskId.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 按钮操作消息
 */
public class MsgSwitchButton extends Msg {

    /**
     * 关闭请求
     */
    public static final int ACTION_REQ_CLOSE = 0;

    /**
     * 开启请求
     */
    public static final int ACTION_REQ_OPEN = 1;

    /**
     * 错误响应 ，开启或关闭失败
     */
    public static final int ACTION_RSP_ERROR = 2;

    /**
     * 定时
     */
    public static final int TASK_TIMER = 13;

    /**
     * 关机
     */
    public static final int TASK_SHUTDOWN = 12;

    /**
     * 抢答
     */
    public static final int TASK_RANDOM = 11;

    /**
     * 广播教室
     */
    public static final int TASK_LOCK_ALL = 9;

    /**
     * 桌面直播
     */
    public static final int TASK_DESKTOP_LIVE = 5;

    /**
     * 测验
     */
    public static final int TASK_TEST = 1;

    /**
     * 比赛竞答
     */
    public static final int TASK_RACE = 2;

    /**
     * 静屏
     */
    public static final int TASK_STATIC_SCREEN = 3;

    /**
     * 授课录屏
     */
    public static final int TASK_REVIEW = 4;

    /**
     * 移动批注
     */
    public static final int TASK_MARKER = 0;

    /**
     * 动作
     */
    public int action;

    /**
     * 任务
     */
    public int taskId;

    /**
     * 错误信息
     */
    public String err;

    /**
     * Leaves action and taskId at 0, which reads as ACTION_REQ_CLOSE for TASK_MARKER, and leaves
     * err null.
     */
    public MsgSwitchButton() {
    }

    /**
     * Sets only the two codes; an ACTION_RSP_ERROR reply has to fill err separately.
     */
    public MsgSwitchButton(int action, int taskId) {
        this.action = action;
        this.taskId = taskId;
    }
}
