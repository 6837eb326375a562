/*
 * Two tests run the floating global tool bar and the ITools connection against the PC server that
 * ClassroomRule listens with on 37373. The first test clicks the bar's views, which it finds
 * through the window roots. It then polls with waitFor until each tool reports its activated
 * state. The second test stores the brush colour and size while no PC is connected. It restarts
 * the service, connects, and reads the first two messages the PC server recorded.
 */
package com.rentevio.smartclass.controller;

import static com.rentevio.smartclass.controller.ClassroomRule.findWindowView;
import static com.rentevio.smartclass.controller.ClassroomRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.rentevio.ik.compat.ITools;
import com.rentevio.ik.compat.YK;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.smartclass.core.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The global tool bar and ToolsImpl against the stand-in PC.
 */
@RunWith(RobolectricTestRunner.class)
public class YK5ToolsTest {

    /**
     * For each test the rule stops and restarts the controller's service, clears Config and starts
     * both servers, so the singleton controller begins disconnected.
     */
    @Rule
    public final ClassroomRule classroom = new ClassroomRule();

    private final YKController controller = YKController.getInstance();

    @Test
    public void toolBarTogglesThePcsToolsAndShowsItsReplies() throws Exception {
        // connect returns before the link is up, so waitFor polls isConnected while it advances
        // the main looper.
        controller.connect("127.0.0.1");
        waitFor(controller::isConnected);
        // The toggle sits in a floating window rather than an activity, so it is looked up through
        // WindowManagerGlobal's root views.
        findWindowView(R.id.toolToggle).performClick();
        assertEquals(View.VISIBLE, findWindowView(R.id.toolPanel).getVisibility());
        // Each of the four tools must end up activated. waitFor keeps the looper running so that
        // work arriving from the connection is handled.
        for (int id : new int[]{R.id.toolBrush, R.id.toolSpot, R.id.toolGlass, R.id.toolDrawingBoard}) {
            final View tool = findWindowView(id);
            tool.performClick();
            waitFor(tool::isActivated);
        }
        // A second click on the brush must deactivate it, so a tool toggles rather than only
        // switching on.
        final View brush = findWindowView(R.id.toolBrush);
        brush.performClick();
        waitFor(() -> !brush.isActivated());

        // Collapsing takes effect without waiting and hides the panel as GONE, not INVISIBLE.
        controller.requestGlobalToolsCollapse();
        assertEquals(View.GONE, findWindowView(R.id.toolPanel).getVisibility());
    }

    @Test
    public void brushColourAndSizeAreKeptAndSentOnConnect() throws Exception {
        // The colour and size are set while nothing is connected, so they can only reach the PC
        // later.
        final ITools tools = YK.getConnection().getTools();
        tools.setBrushColor(Color.BLUE);
        tools.setBrushSize(9);
        // Restarting the service between setting and connecting checks that the values survive the
        // restart.
        controller.stopService(RuntimeEnvironment.getApplication());
        controller.startService(RuntimeEnvironment.getApplication(), controller.getWorkingDirectory());

        controller.connect("127.0.0.1");
        // pcReceived is filled from the server's side while the test polls it. Its
        // CopyOnWriteArrayList allows that concurrent reading.
        waitFor(() -> classroom.pcReceived.size() >= 2);
        // The order is fixed: the colour message comes first and the size second. The casts fail
        // if any other message came before them.
        final MsgBrush colour = (MsgBrush) classroom.pcReceived.get(0);
        final MsgBrush size = (MsgBrush) classroom.pcReceived.get(1);
        assertTrue(colour.action == 3 && colour.color == Color.BLUE);
        assertTrue(size.action == 5 && size.size == 9);
    }
}
