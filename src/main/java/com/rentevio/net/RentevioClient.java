package com.rentevio.net;

import android.content.Context;
import android.util.Log;

import com.rentevio.common.utils.IOUtil;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.msg2.MsgHeartbeat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A TCP client speaking {@link MsgCodec} frames: one connection at a time, an async sender thread
 * that also sends a {@link MsgHeartbeat} every few seconds, a reader thread that decodes and
 * dispatches (handlers first, then {@link #onUnhandledMessage}), and a monitor of the local IP.
 * <p>
 * Lifecycle: {@link #create()} starts the IP monitor (its first report comes at once), {@link
 * #connect} opens a connection, {@link #disconnect()} closes it, {@link #destroy()} ends all.
 * Callbacks come on the client's threads (or on the caller's for {@link #disconnect()}):
 * a connection that opens calls {@link #onAttachMessager()}; one that ends calls {@link
 * #onDetachMessager()} and {@link #onClientDisconnected}; a connect that fails calls {@link
 * #onClientConnectFail} (or {@link #onClientError} when no socket could be set up); and every
 * connection that ends without being asked to calls {@link #onClientClosed()} last.
 */
public class RentevioClient {

    private static final String TAG = "RentevioClient";

    /**
     * {@link #onClientDisconnected} reasons.
     */
    public static final int REASON_CLOSED = 0;
    public static final int REASON_HEARTBEAT_TIMEOUT = 1;
    public static final int REASON_CONNECTION_LOST = 2;

    private static final int CONNECT_TIMEOUT = 5_000;
    private static final long HEARTBEAT_INTERVAL = 5_000;
    private static final long HEARTBEAT_TIMEOUT = 15_000;
    private static final long LOCAL_IP_POLL_INTERVAL = 3_000;

    /**
     * Takes a message that arrived, or leaves it to the next handler by returning false.
     */
    public interface MessageHandler {
        boolean onHandleMessage(RentevioClient client, String fromDevice, Msg msg);
    }

    private final Context context;
    private final List<MessageHandler> handlers = new CopyOnWriteArrayList<>();

    private volatile boolean created;
    private volatile String myIp;
    private Thread ipMonitor;
    private Connection connection;

    public RentevioClient(Context context) {
        final Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public final Context getContext() {
        return context;
    }

    public final boolean isCreated() {
        return created;
    }

    /**
     * Starts watching the local IP; {@link #onLocalIpChanged} reports the first value at once.
     */
    public synchronized void create() {
        if (created) {
            return;
        }
        created = true;
        ipMonitor = new Thread("local-ip-monitor") {
            @Override
            public void run() {
                boolean first = true;
                while (created && !isInterrupted()) {
                    final String ip = findLocalIp();
                    if (first || !Objects.equals(ip, myIp)) {
                        first = false;
                        myIp = ip;
                        onLocalIpChanged(ip);
                    }
                    try {
                        Thread.sleep(LOCAL_IP_POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        ipMonitor.setDaemon(true);
        ipMonitor.start();
    }

    public void destroy() {
        synchronized (this) {
            created = false;
            if (ipMonitor != null) {
                ipMonitor.interrupt();
                ipMonitor = null;
            }
        }
        disconnect();
    }

    /**
     * The first IPv4 address of an interface that is up, a site or global address before the
     * loopback one (so a machine whose only network is the loopback still counts as online).
     */
    static String findLocalIp() {
        String loopback = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address)) {
                        continue;
                    }
                    if (!a.isLoopbackAddress()) {
                        return a.getHostAddress();
                    }
                    loopback = a.getHostAddress();
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "获取本机IP失败：" + e);
        }
        return loopback;
    }

    public final String getMyIp() {
        return myIp;
    }

    /**
     * The address of the current connection (also while it connects), or null.
     */
    public final synchronized String getServerIp() {
        return connection != null ? connection.ip : null;
    }

    public final void addMessageHandler(MessageHandler handler) {
        handlers.add(handler);
    }

    /**
     * Closes any current connection and opens one to ip:port in the background.
     */
    public void connect(String ip, int port) {
        final Connection old;
        final Connection c = new Connection(ip, port);
        synchronized (this) {
            old = connection;
            connection = c;
        }
        if (old != null) {
            old.close(REASON_CLOSED, true);
        }
        c.start();
    }

    /**
     * Closes the current connection, if any; it does not count as closed by itself.
     */
    public void disconnect() {
        final Connection old;
        synchronized (this) {
            old = connection;
            connection = null;
        }
        if (old != null) {
            old.close(REASON_CLOSED, true);
        }
    }

    /**
     * Queues a message on the current connection; dropped when there is none.
     *
     * @param toDevice a target device id for a {@link Msg2} without a route, or null
     */
    public void sendMsgAsync(String toDevice, Msg msg) {
        if (toDevice != null && msg instanceof Msg2 && ((Msg2) msg).getDataFlow() == null) {
            ((Msg2) msg).setDataFlow(new DataFlow(null, DataFlow.Policy.ToTarget, new String[]{toDevice}));
        }
        final Connection c;
        synchronized (this) {
            c = connection;
        }
        if (c == null) {
            Log.w(TAG, "未连接，丢弃消息" + msg.getClass().getSimpleName());
            return;
        }
        try {
            c.queue.offer(MsgCodec.encodeFrame(msg));
        } catch (IOException e) {
            Log.e(TAG, "消息编码失败：" + msg.getClass().getName(), e);
        }
    }

    // ------------------------------------------------------------------ callbacks

    protected void onLocalIpChanged(String ip) {
        Log.i(TAG, "本机IP：" + ip);
    }

    protected void onAttachMessager() {
    }

    protected void onDetachMessager() {
    }

    /**
     * Hands a message that arrived to the handlers, then to {@link #onUnhandledMessage}. Runs on
     * the reader thread.
     */
    protected void onReceiveMessage(RentevioClient client, String fromDevice, Msg msg) {
        for (MessageHandler h : handlers) {
            if (h.onHandleMessage(client, fromDevice, msg)) {
                return;
            }
        }
        onUnhandledMessage(client, fromDevice, msg);
    }

    protected void onUnhandledMessage(RentevioClient client, String fromDevice, Msg msg) {
        Log.d(TAG, "未处理的消息" + msg.getClass().getName() + "，来自" + fromDevice);
    }

    protected void onClientClosed() {
    }

    protected void onClientError(Throwable err) {
    }

    protected void onClientConnectFail(String serverAddr, Throwable err) {
    }

    protected void onClientDisconnected(String serverAddr, int reason) {
        Log.i(TAG, "与" + serverAddr + "断开连接，原因" + reason);
    }

    // ------------------------------------------------------------------ connection

    private final class Connection extends Thread {
        final String ip;
        final int port;
        final String address;
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        private Socket socket;
        private Thread sender;
        private boolean closed, attached;
        private volatile long lastHeartbeat;

        Connection(String ip, int port) {
            super("client-" + ip + ":" + port);
            this.ip = ip;
            this.port = port;
            this.address = ip + ":" + port;
            setDaemon(true);
        }

        @Override
        public void run() {
            final Socket s = new Socket();
            final InetSocketAddress target;
            try {
                target = new InetSocketAddress(ip, port);
                s.setTcpNoDelay(true);
            } catch (IOException | RuntimeException e) {
                if (!isClosed()) {
                    onClientError(e);
                }
                close(REASON_CLOSED, false);
                return;
            }
            synchronized (this) {
                if (closed) {
                    return;
                }
                socket = s;
            }
            try {
                s.connect(target, CONNECT_TIMEOUT);
            } catch (IOException e) {
                if (!isClosed()) {
                    onClientConnectFail(address, e);
                }
                IOUtil.close(s);
                close(REASON_CLOSED, false);
                return;
            }
            synchronized (this) {
                if (closed) {
                    return;
                }
                attached = true;
            }
            lastHeartbeat = System.nanoTime();
            onAttachMessager();
            sender = new Thread(this::sendLoop, getName() + "-send");
            sender.setDaemon(true);
            sender.start();
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (!isClosed()) {
                    final Msg msg = MsgCodec.readFrame(in);
                    if (msg == null) {
                        continue;
                    }
                    if (msg instanceof MsgHeartbeat) {
                        lastHeartbeat = System.nanoTime();
                    }
                    final DataFlow flow = msg instanceof Msg2 ? ((Msg2) msg).getDataFlow() : null;
                    onReceiveMessage(RentevioClient.this, flow != null ? flow.getSource() : null, msg);
                }
            } catch (IOException e) {
                if (!isClosed()) {
                    Log.w(TAG, "连接" + address + "出错：" + e);
                }
            }
            close(REASON_CONNECTION_LOST, false);
        }

        private void sendLoop() {
            long lastSent = 0;
            try {
                final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                final byte[] heartbeat = MsgCodec.encodeFrame(new MsgHeartbeat());
                while (!isClosed()) {
                    final byte[] frame = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        out.write(frame);
                    }
                    final long now = System.nanoTime();
                    if (now - lastSent >= TimeUnit.MILLISECONDS.toNanos(HEARTBEAT_INTERVAL)) {
                        out.write(heartbeat);
                        lastSent = now;
                    }
                    if (queue.isEmpty()) {
                        out.flush();
                    }
                    if (now - lastHeartbeat > TimeUnit.MILLISECONDS.toNanos(HEARTBEAT_TIMEOUT)) {
                        Log.w(TAG, "连接" + address + "心跳超时");
                        close(REASON_HEARTBEAT_TIMEOUT, false);
                        return;
                    }
                }
            } catch (IOException e) {
                if (!isClosed()) {
                    Log.w(TAG, "连接" + address + "出错：" + e);
                }
                close(REASON_CONNECTION_LOST, false);
            } catch (InterruptedException ignored) {
                // closed
            }
        }

        synchronized boolean isClosed() {
            return closed;
        }

        /**
         * Ends the connection once: detaches, reports the reason, and, when not asked to,
         * reports the client closed.
         */
        void close(int reason, boolean requested) {
            final boolean wasAttached;
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                wasAttached = attached;
                if (socket != null) {
                    IOUtil.close(socket);
                }
                if (sender != null && sender != Thread.currentThread()) {
                    sender.interrupt();
                }
            }
            if (!requested) {
                synchronized (RentevioClient.this) {
                    if (connection == this) {
                        connection = null;
                    }
                }
            }
            if (wasAttached) {
                onDetachMessager();
                onClientDisconnected(address, reason);
            }
            if (!requested) {
                onClientClosed();
            }
        }
    }
}
