/*
 * Checks, without ClassroomRule, what App.onCreate sets up: the working directory, the crash
 * handler, the primary, admin and student service flags, a folder under the working directory, and
 * a YK connection that exists but is not connected. A second test marks the user as not the system
 * user, restarts the service, and expects the class features off. tearDown stops the service the
 * App started.
 */
package com.rentevio.smartclass.teaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.UserManager;

import com.rentevio.common.utils.CrashHandler;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.controller.YKController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    // what App.onCreate started, stopped as ClassroomRule does
    @After
    public void tearDown() {
        YKController.getInstance().stopService(RuntimeEnvironment.getApplication());
    }

    @Test
    public void appStartsTheControllerAndThePcConnection() {
        final App app = (App) RuntimeEnvironment.getApplication();
        final YKController controller = YKController.getInstance();
        // started by this test's App, in its own documents folder
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), controller.getWorkingDirectory());
        // The CrashHandler singleton must be the default handler for uncaught exceptions on every
        // thread.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // Robolectric's user counts as the system user unless a test changes it, so the admin and
        // student flags come out true here.
        assertTrue(YKController.isPrimary);
        assertTrue(YK.isAdmin());
        assertTrue(YKController.StudentServiceEnabled);
        // The folder's name comes from a string resource, and it must exist as a directory.
        assertTrue(new File(controller.getWorkingDirectory(), app.getString(R.string.exuekongjian)).isDirectory());
        assertNotNull(YK.getConnection());
        // Nothing calls connect in this test, so the connection exists but is down.
        assertFalse(YK.getConnection().isConnected());
    }

    @Test
    public void withoutTheAdminUserTheClassFeaturesStayOff() {
        final App app = (App) RuntimeEnvironment.getApplication();
        // The user is marked as non-system before startService runs again, which recomputes the
        // three class feature flags, and all must be false.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setIsSystemUser(false);
        final YKController controller = YKController.getInstance();
        controller.startService(app, controller.getWorkingDirectory());
        assertFalse(YKController.StudentServiceEnabled);
        assertFalse(YKController.RemoteRecorderEnabled);
        assertFalse(YKController.MicroCourseRecorderEnabled);
    }
}
