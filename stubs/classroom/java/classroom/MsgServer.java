package classroom;

import com.rentevio.net.MsgCodec;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.msg2.MsgHeartbeat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * PLAIN STAND-IN, not the real classroom software: a small message server for the stand-in
 * classroom PC (both ports). It listens on 127.0.0.1, speaks the app's {@link MsgCodec} frames,
 * prints every message it receives (heartbeats aside), sends each peer a heartbeat every 5 s and
 * forwards {@link Msg2}s routed {@code ToTarget} to the peers named in the route, filling in the
 * sender's device id as the source.
 * <p>
 * How to extend (e.g. PcServer on 37373):
 * <pre>
 * public class PcServer extends MsgServer {
 *     public PcServer(int port) { super("pc", port); }
 *     protected void onConnected(Peer peer) { peer.send(...); }       // after accept
 *     protected boolean onMessage(Peer peer, Msg msg) { ...; return true; } // true = answered
 *     protected void onDisconnected(Peer peer) { }
 * }
 * </pre>
 * {@code new PcServer(0).start()} takes a free port ({@link #getPort()}); {@link #stop()} closes
 * it and every peer. {@link Peer#send} answers one peer, {@link #broadcast} all; a {@link Msg2}
 * sent without a route gets one from {@link #deviceId} to that peer. Set {@link Peer#deviceId}
 * when a peer registers so that routes can name it. Stdin commands: see {@link Commands}.
 */
public abstract class MsgServer {

    private static final long HEARTBEAT_INTERVAL = 5_000;

    protected final String name;
    private final int requestedPort;
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;
    private volatile boolean heartbeatEnabled = true;

    /**
     * Also told of every message received, heartbeats aside, after its route is filled in
     * (MediaCommands records the tablet's media with it).
     */
    volatile BiConsumer<Peer, Msg> monitor;

    /**
     * The server's own device id: the source of the Msg2s it sends.
     */
    protected volatile String deviceId;

    protected MsgServer(String name, int port) {
        this.name = name;
        this.requestedPort = port;
        this.deviceId = name;
    }

    public synchronized MsgServer start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        serverSocket = ss;
        running = true;
        log("listening on 127.0.0.1:" + ss.getLocalPort());
        acceptThread = daemon(name + "-accept", () -> {
            while (running) {
                try {
                    final Peer peer = new Peer(ss.accept());
                    peers.add(peer);
                    log("connected " + peer.address);
                    daemon(name + "-" + peer.address, peer::readLoop);
                    onConnected(peer);
                } catch (IOException e) {
                    if (running) log("accept: " + e);
                }
            }
        });
        daemon(name + "-heartbeat", () -> {
            while (running) {
                if (heartbeatEnabled) {
                    for (Peer p : peers) p.send(new MsgHeartbeat());
                }
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        try {
            if (acceptThread != null) acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Peer p : peers) p.close();
        log("stopped");
    }

    /**
     * Off: the server sends no heartbeats, so its peers time out.
     */
    public void setHeartbeatEnabled(boolean enabled) {
        heartbeatEnabled = enabled;
    }

    public List<Peer> getPeers() {
        return new ArrayList<>(peers);
    }

    public void broadcast(Msg msg) {
        for (Peer p : peers) p.send(msg);
    }

    protected void onConnected(Peer peer) {
    }

    /**
     * A message for this server (no route, or routed ToServer).
     *
     * @return whether it was answered; otherwise it is only printed
     */
    protected boolean onMessage(Peer peer, Msg msg) {
        return false;
    }

    protected void onDisconnected(Peer peer) {
    }

    protected void log(String line) {
        System.out.println("[" + name + "] " + line);
    }

    private void received(Peer peer, Msg msg) {
        if (msg instanceof MsgHeartbeat) return;
        log("<- " + peer + " " + describe(msg));
        final DataFlow flow = msg instanceof Msg2 ? ((Msg2) msg).getDataFlow() : null;
        if (flow != null) flow.source = peer.deviceId;
        if (monitor != null) monitor.accept(peer, msg);
        if (flow != null && flow.policy == DataFlow.Policy.ToTarget) {
            final List<String> targets = flow.targets != null ? Arrays.asList(flow.targets) : new ArrayList<>();
            if (targets.contains(deviceId)) {
                onMessage(peer, msg);
            }
            for (Peer p : peers) {
                if (p != peer && p.deviceId != null && targets.contains(p.deviceId)) p.send(msg);
            }
        } else {
            onMessage(peer, msg);
        }
    }

    /**
     * For log lines: the message's type and public fields (byte arrays by length only).
     */
    static String describe(Msg msg) {
        final StringBuilder sb = new StringBuilder(msg.getClass().getSimpleName());
        describe(sb, msg);
        if (msg instanceof Msg2 && ((Msg2) msg).getDataFlow() != null) {
            final DataFlow df = ((Msg2) msg).getDataFlow();
            sb.append(" route=").append(df.source).append("->").append(df.policy)
                    .append(df.targets != null ? Arrays.toString(df.targets) : "");
        }
        return sb.toString();
    }

    private static void describe(StringBuilder sb, Object obj) {
        sb.append('{');
        String sep = "";
        for (Field f : obj.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            sb.append(sep).append(f.getName()).append('=');
            sep = ", ";
            final Object v;
            try {
                v = f.get(obj);
            } catch (IllegalAccessException e) {
                sb.append('?');
                continue;
            }
            final Class<?> t = f.getType();
            if (v == null || t.isPrimitive() || t == String.class || t.isEnum()) sb.append(v);
            else if (t == byte[].class) sb.append(((byte[]) v).length).append(" bytes");
            else if (t.isArray()) sb.append(Arrays.deepToString(new Object[]{v}));
            else describe(sb, v);
        }
        sb.append('}');
    }

    private static Thread daemon(String name, Runnable r) {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public final class Peer {
        public final String address;
        public volatile String deviceId;
        private final Socket socket;
        private final OutputStream out;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.address = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
            this.out = socket.getOutputStream();
        }

        public void send(Msg msg) {
            if (msg instanceof Msg2 && ((Msg2) msg).getDataFlow() == null) {
                ((Msg2) msg).setDataFlow(new DataFlow(deviceId(), DataFlow.Policy.ToTarget, new String[]{deviceId}));
            }
            try {
                final byte[] frame = MsgCodec.encodeFrame(msg);
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
                if (!(msg instanceof MsgHeartbeat)) log("-> " + this + " " + describe(msg));
            } catch (IOException e) {
                close();
            }
        }

        private String deviceId() {
            return MsgServer.this.deviceId;
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void readLoop() {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    final Msg msg = MsgCodec.readFrame(in);
                    if (msg != null) received(this, msg);
                }
            } catch (IOException e) {
                // closed
            }
            close();
            if (peers.remove(this)) {
                log("disconnected " + this);
                onDisconnected(this);
            }
        }

        @Override
        public String toString() {
            return deviceId != null ? deviceId + "@" + address : address;
        }
    }
}
