/*
 * Starts both loopback servers in-process and installs them, then drives the launcher page under
 * Robolectric. If the search dialog shows, it types the address and presses Connect, then runs the
 * main looper in 50 ms steps until the time runs out, printing connection and class-service
 * events. A screenshot is written every 5 s and once at the end, after which the app disconnects
 * and both servers stop.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.teaapp.MainControl;
import com.rentevio.smartclass.teaapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import classroom.ClassServer;
import classroom.Main;
import classroom.PcServer;

/**
 * STAND-IN for the Android device: the README's start command. It starts the stand-in classroom
 * PC in-process (127.0.0.1, ports 37373 and 39128), lets Robolectric start App, opens the launcher
 * page MainControl, types the address (-Dpc.address, default 127.0.0.1) into its search dialog and
 * presses Connect, then keeps the app running for -Dpc.seconds (default 20; 0 = until stopped),
 * printing what happens and writing what is on screen to target/screenshot.png every 5 s.
 * Its name keeps it out of the normal test run:
 * {@code mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dpc.address=..] [-Dpc.seconds=..]}
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        final String address = System.getProperty("pc.address", "127.0.0.1");
        final long seconds = Long.parseLong(System.getProperty("pc.seconds", "20"));
        final File screenshot = new File(System.getProperty("basedir", "."), "target/screenshot.png");

        final ClassServer classServer = new ClassServer(39128);
        final PcServer pcServer = new PcServer(37373);
        classServer.start();
        pcServer.start();
        Main.install(classServer, pcServer);

        say("App started: PC connection " + (YK.getConnection() != null ? "ready" : "missing")
                + ", admin user " + YK.isAdmin() + ", class service enabled " + YKController.StudentServiceEnabled
                + ", working directory " + YKController.getInstance().getWorkingDirectory());
        final YKController controller = YKController.getInstance();
        controller.setClientExceptionListener(err -> say("connection error: " + err));
        controller.addClientStateListener(new YKController.ClientStateListener() {
            @Override
            public void onClientConnected(String ip) {
                say("connected to " + controller.getServerName() + " at " + ip
                        + ", class service supported " + controller.isSupportStudentInteract());
            }

            @Override
            public void onClientDisconnected(String ip) {
                say("disconnected from " + ip);
            }
        });
        controller.addStudentServiceStateListener(new YKController.StudentServiceStateListener() {
            @Override
            public void onStudentServiceAvailable(IRemoteControl rc) {
                say("class service started");
            }

            @Override
            public void onStudentServiceNotAvailable() {
                say("class service not running");
            }
        });
        controller.setOnRemoteDisplayVisibilityChangedListener(v -> say("remote display visible: " + v));

        final MainControl page = Robolectric.buildActivity(MainControl.class).setup().get();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            say("search dialog shown; typing " + address + " and pressing Connect");
            ((EditText) dialog.findViewById(R.id.address)).setText(address);
            dialog.findViewById(R.id.connect).performClick();
        }

        boolean online = false;
        final long end = System.currentTimeMillis() + seconds * 1000;
        // the main looper's clock follows real time, as on a device (delayed steps come when due)
        for (long next = 0; seconds == 0 || System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            final IRemoteControl rc = com.rentevio.smartclass.Config.getRemoteControl();
            if (!online && rc != null && rc.isOnline()) {
                online = true;
                say("class service online: session " + rc.getServerDeviceId() + ", teacher " + rc.getServerName());
            }
            // next starts at 0, so the first pass writes a screenshot at once.
            if (System.currentTimeMillis() >= next) {
                next = System.currentTimeMillis() + 5000;
                writeScreenshot(page, screenshot);
            }
        }
        writeScreenshot(page, screenshot);
        say("screenshot: " + screenshot.getAbsolutePath());
        controller.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        classServer.stop();
        pcServer.stop();
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }

    /**
     * Draws every window on screen (the page, dialogs, the floating tool windows) where the
     * window manager would place it.
     */
    private static void writeScreenshot(MainControl page, File file) throws Exception {
        final View decor = page.getWindow().getDecorView();
        final int width = decor.getWidth(), height = decor.getHeight();
        // Before layout the decor has no size, so that round writes no file.
        if (width <= 0 || height <= 0) return;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        final Rect screen = new Rect(0, 0, width, height);
        final WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            final View root = global.getRootView(name);
            if (root == null || root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            final Rect at = new Rect();
            // A gravity of 0 is treated as top-start, so lp.x and lp.y count from the top-left
            // corner.
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity,
                    root.getWidth(), root.getHeight(), screen, lp.x, lp.y, at, root.getLayoutDirection());
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
