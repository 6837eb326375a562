/*
 * Tests the class service client that Config.getRemoteControl() returns: what it registers, how it
 * refuses a bad address, how it goes offline and reconnects on its delayed retry, its heartbeat
 * timeout, and the network security switch. online() connects the PC first and waits for the
 * client to be online, because the class service starts only after that. Steps that depend on time
 * advance the main looper's clock with idleFor, and short real sleeps let the socket threads run.
 */
package com.rentevio.smartclass.core;

import static com.rentevio.smartclass.controller.ClassroomRule.idle;
import static com.rentevio.smartclass.controller.ClassroomRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.ClassroomRule;
import com.rentevio.smartclass.controller.YKController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import classroom.ClassServer;

/**
 * The class service as the app runs it: YKController starts it once the PC is connected, registers
 * as the teacher and connects it to the PC's address (the stand-in class server on 39128).
 */
@RunWith(RobolectricTestRunner.class)
public class ClassServiceTest {

    @Rule
    public final ClassroomRule classroom = new ClassroomRule();

    private static IRemoteControl online() throws Exception {
        YKController.getInstance().connect("127.0.0.1");
        waitFor(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline());
        return Config.getRemoteControl();
    }

    @Test
    public void registersAsTeacherAndGoesOnlineOnTheSessionInfo() throws Exception {
        final IRemoteControl rc = online();
        // The session info from the class server names device 1001 as Teacher. The server's only
        // peer carries the client's own device id.
        assertEquals("1001", rc.getServerDeviceId());
        assertEquals("Teacher", rc.getServerName());
        assertEquals(rc.getClientDeviceId(), classroom.classServer.getPeers().get(0).deviceId);
    }

    @Test
    public void wrongAddressIsRefusedAndTheBoundServerStays() throws Exception {
        final IRemoteControl rc = online();
        rc.connectFromUser("300.0.0.1", 39128);
        idle();
        assertEquals("127.0.0.1", rc.getLastServerAddress());
        assertTrue(rc.isOnline());
    }

    @Test
    public void losingTheServerGoesOfflineAndReconnectsAfterTheDelay() throws Exception {
        final IRemoteControl rc = online();
        classroom.classServer.stop();
        waitFor(() -> !rc.isOnline());

        // A new server takes the same port. After 300 ms of real time and an idle pass it still
        // has no peer, because the client does not retry at once.
        classroom.classServer = (ClassServer) ClassroomRule.start(new ClassServer(39128));
        Thread.sleep(300);
        idle();
        assertTrue(classroom.classServer.getPeers().isEmpty());

        // Moving the looper clock on by 10 s fires the delayed retry, which then connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(rc::isOnline);
    }

    @Test
    public void heartbeatTimeoutReachesTheExceptionListener() throws Exception {
        // Heartbeats are switched off before connecting, so the client never receives one.
        classroom.classServer.setHeartbeatEnabled(false);
        final Throwable[] error = new Throwable[1];
        final IRemoteControl rc = online();
        rc.setOnClientExceptionListener(err -> error[0] = err);
        // the client gives up 15 s after the last heartbeat
        for (int i = 0; i < 100 && !(error[0] instanceof HeartbeatException); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(250);
        }
        assertTrue(error[0] instanceof HeartbeatException);
    }

    @Test
    public void networkSecurityKeepsAnUnlicensedDeviceOffTheServer() throws Exception {
        final IRemoteControl rc = online();
        // With security on, the 11 s advance covers the next attempt. The device is kept off: the
        // server has no peer and the client is offline.
        rc.setNetworkSecurity(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(300);
        idle();
        assertTrue(classroom.classServer.getPeers().isEmpty());
        assertFalse(rc.isOnline());

        // Switching security off lets the next spaced attempt succeed.
        rc.setNetworkSecurity(false);
        // attempts are spaced 10 s apart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(rc::isOnline);
    }
}
