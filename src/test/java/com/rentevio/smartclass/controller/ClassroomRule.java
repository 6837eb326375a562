package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.Config;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import classroom.ClassServer;
import classroom.MsgServer;
import classroom.PcServer;

/**
 * The stand-in classroom PC in-process on 127.0.0.1 (37373 and 39128, the ports the app uses),
 * recording what the PC side receives. The app's statics outlive a test, so the PC connection and
 * the class service are started afresh for this test's App and stopped afterwards.
 */
public class ClassroomRule extends ExternalResource {

    public PcServer pc;
    public ClassServer classServer;
    public final List<Msg> pcReceived = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Throwable {
        final Application app = RuntimeEnvironment.getApplication();
        final YKController controller = YKController.getInstance();
        controller.stopService(app);
        Config.uninit(app, false);
        controller.startService(app, controller.getWorkingDirectory());
        startPc();
        classServer = (ClassServer) start(new ClassServer(39128));
    }

    public void startPc() throws Exception {
        pc = (PcServer) start(new PcServer(37373) {
            @Override
            protected boolean onMessage(Peer peer, Msg msg) {
                pcReceived.add(msg);
                return super.onMessage(peer, msg);
            }
        });
    }

    /**
     * The ports are fixed: waits while another run on this machine (or a server just stopped)
     * holds them.
     */
    public static MsgServer start(MsgServer server) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return server.start();
            } catch (BindException e) {
                if (i == 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    @Override
    protected void after() {
        YKController.getInstance().stopService(RuntimeEnvironment.getApplication());
        idle();
        Config.uninit(RuntimeEnvironment.getApplication(), false);
        pc.stop();
        classServer.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 5 s; the main looper's clock runs 25 s meanwhile, so that a step the app delays
     * (the class service connects 10 s after its last attempt) comes too.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The floating window (Miracast overlay, global tool bar) that holds the view, or null.
     */
    public static View findWindowView(int id) {
        final WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            final View view = global.getRootView(name).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
