/*
 * Tests MainControl, the launcher page, against ClassroomRule's servers. It connects by typing
 * into the search dialog and checks that the class service starts and unlocks the drawer. It
 * checks that a PC without class support keeps the drawer locked and that the home item
 * disconnects and removes the floating windows. It also checks the visibility listener.
 * connectFromTheSearchDialog returns only once the controller is connected and the dialog has
 * closed. drawerLockMode reads the lock mode of the customLayer drawer.
 */
package com.rentevio.smartclass.teaapp;

import static com.rentevio.smartclass.controller.ClassroomRule.findWindowView;
import static com.rentevio.smartclass.controller.ClassroomRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.ClassroomRule;
import com.rentevio.smartclass.controller.YKController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher page, the remote display, against the stand-in classroom PC.
 */
@RunWith(RobolectricTestRunner.class)
public class MainControlTest {

    @Rule
    public final ClassroomRule classroom = new ClassroomRule();

    private final YKController controller = YKController.getInstance();

    private MainControl connectFromTheSearchDialog() throws Exception {
        final MainControl main = Robolectric.buildActivity(MainControl.class).setup().get();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A fresh MainControl with no connection must open the search dialog at once.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.address)).setText("127.0.0.1");
        dialog.findViewById(R.id.connect).performClick();
        waitFor(controller::isConnected);
        assertFalse(dialog.isShowing());
        return main;
    }

    private int drawerLockMode(MainControl main) {
        return ((DrawerLayout) main.findViewById(R.id.drawerLayout)).getDrawerLockMode(main.findViewById(R.id.customLayer));
    }

    @Test
    public void typedAddressConnectsStartsTheClassServiceAndUnlocksTheDrawer() throws Exception {
        final MainControl main = connectFromTheSearchDialog();
        // The class service comes online only after the PC link, so it is awaited separately. The
        // server name and interaction support come from the PC server's reply.
        waitFor(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline());
        assertEquals("Classroom PC", controller.getServerName());
        assertTrue(controller.isSupportStudentInteract());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLockMode(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.guideAnim).getVisibility());
    }

    @Test
    public void aPcWithoutTheClassServiceKeepsTheDrawerLocked() throws Exception {
        // The flag is cleared before connecting, so the PC reports no class service. No remote
        // control is created and the drawer stays locked closed.
        classroom.pc.supportStudentInteract = false;
        final MainControl main = connectFromTheSearchDialog();
        ClassroomRule.idle();
        assertNull(Config.getRemoteControl());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLockMode(main));
    }

    @Test
    public void homeItemClosesTheDisplayAndDisconnects() throws Exception {
        final MainControl main = connectFromTheSearchDialog();
        waitFor(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline());
        final List<String> disconnected = new ArrayList<>();
        controller.addClientStateListener(new YKController.ClientStateListener() {
            @Override
            public void onClientConnected(String address) {
            }

            @Override
            public void onClientDisconnected(String address) {
                disconnected.add(address);
            }
        });
        // The tool bar window exists while connected, which gives the null checks below their
        // meaning.
        assertTrue(findWindowView(R.id.toolToggle) != null);

        main.findViewById(R.id.home).performClick();
        // The 50 ms clock advance runs steps the home click delays, and waitFor then covers the
        // disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waitFor(() -> !controller.isConnected());
        ClassroomRule.idle();
        assertTrue(main.isFinishing());
        // Exactly one disconnect, for the PC's address, must reach the listener.
        assertEquals("[127.0.0.1]", disconnected.toString());
        // Leaving through home removes both floating windows, drops the remote control and clears
        // the last address, unlike a failed connect, which keeps it.
        assertNull(findWindowView(R.id.toolToggle));
        assertNull(findWindowView(R.id.anim));
        assertNull(Config.getRemoteControl());
        assertNull(controller.getLastServerAddress());
    }

    @Test
    public void remoteDisplayVisibilityReachesItsListener() {
        final List<Boolean> visible = new ArrayList<>();
        // The listener is set before the page is built. setup resumes it, reporting true, and
        // pause reports false, so exactly two calls arrive.
        controller.setOnRemoteDisplayVisibilityChangedListener(visible::add);
        final ActivityController<MainControl> page = Robolectric.buildActivity(MainControl.class).setup();
        assertTrue(controller.isRemoteDisplayVisible());
        page.pause();
        assertFalse(controller.isRemoteDisplayVisible());
        assertEquals("[true, false]", visible.toString());
        // It is cleared because the controller outlives this test.
        controller.setOnRemoteDisplayVisibilityChangedListener(null);
    }
}
