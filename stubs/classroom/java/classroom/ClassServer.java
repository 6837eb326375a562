package classroom;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.msg2.MsgRegister;
import com.rentevio.smartclass.msg2.MsgServerInfo;

/**
 * PLAIN STAND-IN of the classroom PC's class service (port 39128). A teacher's MsgHDRegisterInfo
 * gets the session (MsgHDSessionInfo) and the class switch states; a MsgRegister gets a
 * MsgServerInfo. The server keeps one switch state per task; each MsgSwitchButton open/close
 * request sets it and every peer gets the new MsgSwitchButtonState. A request it can't meet (a
 * task with no switch here, or an action that is not open/close) gets MsgSwitchButton
 * (ACTION_RSP_ERROR) with err.
 */
public class ClassServer extends MsgServer {

    public final long sessionId;
    public volatile String teacherName = "Teacher";
    private final MsgSwitchButtonState state = new MsgSwitchButtonState();

    public ClassServer(int port) {
        super("class", port);
        this.sessionId = 1001;
        this.deviceId = String.valueOf(sessionId);
    }

    @Override
    protected boolean onMessage(Peer peer, Msg msg) {
        if (msg instanceof MsgHDRegisterInfo) {
            final MsgHDRegisterInfo info = (MsgHDRegisterInfo) msg;
            peer.deviceId = info.uniqueId;
            if (info.userType == MsgHDRegisterInfo.USER_TYPE_TEACHER) {
                final MsgHDSessionInfo session = new MsgHDSessionInfo();
                session.sessionId = sessionId;
                session.teacherName = teacherName;
                peer.send(session);
                peer.send(copyState());
            }
            return true;
        } else if (msg instanceof MsgRegister) {
            peer.deviceId = ((MsgRegister) msg).devId;
            final MsgServerInfo info = new MsgServerInfo();
            info.devId = deviceId;
            info.name = name;
            peer.send(info);
            return true;
        } else if (msg instanceof MsgSwitchButton) {
            final MsgSwitchButton req = (MsgSwitchButton) msg;
            final String err = setState(req.action, req.taskId);
            if (err != null) {
                final MsgSwitchButton rsp = new MsgSwitchButton(MsgSwitchButton.ACTION_RSP_ERROR, req.taskId);
                rsp.err = err;
                peer.send(rsp);
            } else {
                broadcast(copyState());
            }
            return true;
        }
        return false;
    }

    /**
     * @return null when set, else why not
     */
    public synchronized String setState(int action, int taskId) {
        if (action != MsgSwitchButton.ACTION_REQ_OPEN && action != MsgSwitchButton.ACTION_REQ_CLOSE) {
            return "unknown action " + action;
        }
        final boolean on = action == MsgSwitchButton.ACTION_REQ_OPEN;
        switch (taskId) {
            case MsgSwitchButton.TASK_DESKTOP_LIVE: state.taskDesktopLiveActivated = on; break;
            case MsgSwitchButton.TASK_TEST: state.taskTestActivated = on; break;
            case MsgSwitchButton.TASK_RACE: state.taskRaceActivated = on; break;
            case MsgSwitchButton.TASK_RANDOM: state.taskRandomActivated = on; break;
            case MsgSwitchButton.TASK_LOCK_ALL: state.taskLockAllActivated = on; break;
            case MsgSwitchButton.TASK_REVIEW: state.reviewActivated = on; break;
            case MsgSwitchButton.TASK_TIMER: state.hourglassActivated = on; break;
            default: return "task " + taskId + " is not supported by this class";
        }
        return null;
    }

    public synchronized MsgSwitchButtonState copyState() {
        final MsgSwitchButtonState s = new MsgSwitchButtonState();
        s.taskDesktopLiveActivated = state.taskDesktopLiveActivated;
        s.taskTestActivated = state.taskTestActivated;
        s.taskRaceActivated = state.taskRaceActivated;
        s.taskRandomActivated = state.taskRandomActivated;
        s.taskLockAllActivated = state.taskLockAllActivated;
        s.reviewActivated = state.reviewActivated;
        s.hourglassActivated = state.hourglassActivated;
        return s;
    }

    void addCommands() {
        Commands.add("switch", "switch <taskId> on|off - sets a class switch as the PC would", a -> {
            final String err = setState("on".equals(a[2]) ? MsgSwitchButton.ACTION_REQ_OPEN
                    : MsgSwitchButton.ACTION_REQ_CLOSE, Integer.parseInt(a[1]));
            if (err != null) System.out.println(err);
            else broadcast(copyState());
        });
        Commands.add("heartbeat", "heartbeat on|off - class service heartbeats", a ->
                setHeartbeatEnabled("on".equals(a[1])));
    }
}
