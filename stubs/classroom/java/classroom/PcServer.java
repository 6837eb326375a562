package classroom;

import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgDrawingBoard;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgGlass;
import com.rentevio.ik.msg.MsgGlassState;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgSpotState;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.msg2.MsgServerInfo;

/**
 * PLAIN STAND-IN of the classroom PC's remote-control side (port 37373), not the real PC
 * software: each tablet that connects gets the PC's MsgServerInfo (name, class service supported).
 * It keeps the state of the PC's tools (brush, spot, glass, drawing board): action 0 closes, 1
 * opens, other actions (clear, colour, size, spot shape) keep it; each request is answered with
 * the tool's state message. Everything received is printed (MsgServer).
 */
public class PcServer extends MsgServer {

    public volatile String serverName = "Classroom PC";
    public volatile boolean supportStudentInteract = true;

    private volatile int brush, spot, glass, drawingBoard;

    public PcServer(int port) {
        super("pc", port);
    }

    @Override
    protected void onConnected(Peer peer) {
        final MsgServerInfo info = new MsgServerInfo();
        info.devId = deviceId;
        info.name = serverName;
        info.supportStudentInteract = supportStudentInteract;
        peer.send(info);
    }

    @Override
    protected boolean onMessage(Peer peer, Msg msg) {
        if (msg instanceof MsgBrush) {
            final MsgBrushState s = new MsgBrushState();
            s.state = brush = next(brush, ((MsgBrush) msg).action);
            peer.send(s);
        } else if (msg instanceof MsgSpot) {
            final MsgSpotState s = new MsgSpotState();
            s.state = spot = next(spot, ((MsgSpot) msg).action);
            peer.send(s);
        } else if (msg instanceof MsgGlass) {
            final MsgGlassState s = new MsgGlassState();
            s.state = glass = next(glass, ((MsgGlass) msg).action);
            peer.send(s);
        } else if (msg instanceof MsgDrawingBoard) {
            final MsgDrawingBoardState s = new MsgDrawingBoardState();
            s.state = drawingBoard = next(drawingBoard, ((MsgDrawingBoard) msg).action);
            peer.send(s);
        } else {
            return false;
        }
        return true;
    }

    private static int next(int state, int action) {
        return action == 0 || action == 1 ? action : state;
    }
}
