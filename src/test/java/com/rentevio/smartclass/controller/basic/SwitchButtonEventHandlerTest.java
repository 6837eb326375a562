/*
 * Tests that the broadcast, lock and test tools in MainControl send their toggles to the class
 * server on 39128 and show the state it answers. They also check that the tools are disabled while
 * that service is offline and that an error reply appears as a toast. connectedDisplay opens
 * MainControl, connects to the PC, and waits until Config's remote control is online before any
 * tool is touched.
 */
package com.rentevio.smartclass.controller.basic;

import static com.rentevio.smartclass.controller.ClassroomRule.idle;
import static com.rentevio.smartclass.controller.ClassroomRule.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.ClassroomRule;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.teaapp.MainControl;
import com.rentevio.smartclass.teaapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import classroom.ClassServer;

/**
 * The class tools in MainControl's drawer against the stand-in class service.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchButtonEventHandlerTest {

    @Rule
    public final ClassroomRule classroom = new ClassroomRule();

    private MainControl connectedDisplay() throws Exception {
        final MainControl main = Robolectric.buildActivity(MainControl.class).setup().get();
        YKController.getInstance().connect("127.0.0.1");
        // The remote control only exists once the PC link is up, so null is checked before
        // isOnline.
        waitFor(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline());
        // idle runs whatever work going online posted to the main looper before the test reads the
        // views.
        idle();
        return main;
    }

    @Test
    public void visibleToolsSendTheirRequestAndShowTheServerState() throws Exception {
        final MainControl main = connectedDisplay();
        // Each tool starts enabled and inactive and becomes activated only after the click's round
        // trip, so the test waits instead of asserting at once.
        for (int id : new int[]{R.id.broadcast, R.id.lock, R.id.test}) {
            final View tool = main.findViewById(id);
            assertTrue(tool.isEnabled());
            assertFalse(tool.isActivated());
            tool.performClick();
            waitFor(tool::isActivated);
        }
        // copyState reads the server's own record, which must agree with the buttons: all three
        // tasks are on.
        final MsgSwitchButtonState state = classroom.classServer.copyState();
        assertTrue(state.taskDesktopLiveActivated && state.taskLockAllActivated && state.taskTestActivated);

        // A second click on the test tool turns it off on the screen and on the server.
        final View test = main.findViewById(R.id.test);
        test.performClick();
        waitFor(() -> !test.isActivated());
        assertFalse(classroom.classServer.copyState().taskTestActivated);
    }

    @Test
    public void toolsAreDisabledWhileTheClassServiceIsOffline() throws Exception {
        final MainControl main = connectedDisplay();
        final View lock = main.findViewById(R.id.lock);
        assertTrue(lock.isEnabled());
        // Stopping the class server takes the service offline. That must disable all three tools,
        // not only the one being watched.
        classroom.classServer.stop();
        waitFor(() -> !lock.isEnabled());
        assertFalse(main.findViewById(R.id.broadcast).isEnabled());
        assertFalse(main.findViewById(R.id.test).isEnabled());
    }

    @Test
    public void anErrorReplyIsShown() throws Exception {
        // The default server is swapped before connecting for one whose setState always returns an
        // error text. start waits until the stopped server has freed port 39128, and after() stops
        // this new server.
        classroom.classServer.stop();
        classroom.classServer = new ClassServer(39128) {
            @Override
            public synchronized String setState(int action, int taskId) {
                return "No student has joined the class";
            }
        };
        ClassroomRule.start(classroom.classServer);
        final MainControl main = connectedDisplay();
        main.findViewById(R.id.lock).performClick();
        // The returned text is shown as a toast, and the lock stays inactive because the server
        // refused it.
        waitFor(() -> "No student has joined the class".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.findViewById(R.id.lock).isActivated());
    }
}
