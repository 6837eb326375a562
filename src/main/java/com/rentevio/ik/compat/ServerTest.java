package com.rentevio.ik.compat;

import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Probes the given addresses, and only those, for a server on the port: each address gets one TCP
 * connect attempt on its own thread. The listener hears, on the main thread, of each address that
 * answers, in the order they answer, until {@link #forceStop} is called.
 */
public final class ServerTest {

    private static final int TIMEOUT = 3000;

    public static final class Server {
        public final String ip;
        public final int port;

        Server(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
    }

    public interface OnFindServerListener {
        void onFindServer(Server server);
    }

    private final String[] ips;
    private final int port;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<Thread> probes = new ArrayList<>();
    private volatile boolean stopped;
    private volatile OnFindServerListener listener;

    public ServerTest(String[] ips, int port) {
        this.ips = ips;
        this.port = port;
    }

    public void setOnFindServerListener(OnFindServerListener listener) {
        this.listener = listener;
    }

    public void start() {
        for (final String ip : ips) {
            final Thread probe = new Thread(() -> {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
                } catch (Exception e) {
                    return;
                }
                uiHandler.post(() -> {
                    final OnFindServerListener listener = this.listener;
                    if (!stopped && listener != null) {
                        listener.onFindServer(new Server(ip, port));
                    }
                });
            }, "ServerTest-" + ip);
            probes.add(probe);
            probe.start();
        }
    }

    /**
     * Stops reporting. With wait, also waits until every probe has ended.
     */
    public void forceStop(boolean wait) {
        stopped = true;
        if (wait) {
            for (Thread probe : probes) {
                try {
                    probe.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
