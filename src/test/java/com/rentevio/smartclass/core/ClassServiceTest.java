package com.rentevio.smartclass.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import classroom.ClassServer;

/**
 * The class service (Config → RemoteControl → Client) against the stand-in class server on
 * 127.0.0.1, registering as the teacher the way YKController does.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ClassServiceTest {

    private Application app;
    private ClassServer server;
    private IRemoteControl handedOver;
    private Throwable clientError;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = (ClassServer) new ClassServer(0).start();
        Config.init(app, app.getFilesDir(), Config.ClientType.Custom, new Config.ServiceConnection() {
            @Override
            public void onServiceConnected(IRemoteControl rc) {
                handedOver = rc;
                rc.setOnClientExceptionListener(err -> clientError = err);
                rc.setOnClientRegisterListener(new OnClientRegisterListener() {
                    @Override
                    public Msg onEncodeClientInfo() {
                        final MsgHDRegisterInfo info = new MsgHDRegisterInfo();
                        info.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                        info.uniqueId = rc.getClientDeviceId();
                        return info;
                    }

                    @Override
                    public ServerInfo onDecodeServerInfo(Msg respMsg) {
                        if (respMsg instanceof MsgHDSessionInfo) {
                            final MsgHDSessionInfo info = (MsgHDSessionInfo) respMsg;
                            return new ServerInfo(String.valueOf(info.sessionId), info.teacherName);
                        }
                        return null;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(int exitCode) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        Config.uninit(app, false);
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private IRemoteControl connect() throws InterruptedException {
        final IRemoteControl rc = Config.getRemoteControl();
        rc.connectFromUser("127.0.0.1", server.getPort());
        waitFor(rc::isOnline);
        return rc;
    }

    @Test
    public void registersAsTeacherAndGoesOnlineOnTheSessionInfo() throws Exception {
        final IRemoteControl rc = connect();
        assertSame(rc, handedOver);
        assertEquals("1001", rc.getServerDeviceId());
        assertEquals("Teacher", rc.getServerName());
        assertEquals(rc.getClientDeviceId(), server.getPeers().get(0).deviceId);
    }

    @Test
    public void wrongAddressIsRefusedAndTheBoundServerStays() throws Exception {
        final IRemoteControl rc = connect();
        rc.connectFromUser("300.0.0.1", server.getPort());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", rc.getLastServerAddress());
        assertTrue(rc.isOnline());
    }

    @Test
    public void losingTheServerGoesOfflineAndReconnectsAfterTheDelay() throws Exception {
        final IRemoteControl rc = connect();
        final int port = server.getPort();
        server.stop();
        waitFor(() -> !rc.isOnline());

        server = (ClassServer) new ClassServer(port).start();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.getPeers().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(rc::isOnline);
    }

    @Test
    public void heartbeatTimeoutReachesTheExceptionListener() throws Exception {
        server.setHeartbeatEnabled(false);
        ((RemoteControl) Config.getRemoteControl()).client.setHeartbeatTimeout(300);
        connect();
        waitFor(() -> clientError instanceof HeartbeatException);
        waitFor(() -> !Config.getRemoteControl().isOnline());
    }

    @Test
    public void networkSecurityKeepsAnUnlicensedDeviceOffTheServer() throws Exception {
        final IRemoteControl rc = Config.getRemoteControl();
        rc.setNetworkSecurity(true);
        rc.connectFromUser("127.0.0.1", server.getPort());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.getPeers().isEmpty());
        assertFalse(rc.isOnline());

        rc.setNetworkSecurity(false);
        waitFor(rc::isOnline);
    }
}
