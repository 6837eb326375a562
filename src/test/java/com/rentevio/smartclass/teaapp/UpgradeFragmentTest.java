/*
 * Robolectric tests for the app's upgrade check. Each test writes a version list and files under a
 * temporary folder that the local UpgradeServer serves over port 443, then starts MainControl or
 * calls UpgradeFragment.checkUpdate. Between steps, waitFor runs the main looper until the dialogs
 * or the download appear. The tests then check the offered dialog, where the download goes and how
 * it is opened, and that plain http links, equal versions and broken version files lead to
 * nothing.
 */
package com.rentevio.smartclass.teaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.rentevio.smartclass.controller.YKController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import upgrade.UpgradeServer;

/**
 * The upgrade check that MainControl runs when it opens with storage permission, against the
 * stand-in upgrade server (updates.example is 127.0.0.1 through the JVM hosts file).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeFragmentTest {
    /**
     * Its root is the content that the server answers from, so a URL path such as
     * /download/smartclass/teacher.apk maps to the same relative path under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpgradeServer server;
    /**
     * Only set once a test builds the activity; it stays null if a test fails earlier, which
     * tearDown checks for.
     */
    private ActivityController<MainControl> controller;

    @Before
    public void setUp() throws Exception {
        server = new UpgradeServer(443, folder.getRoot()).start();
        // The class comment says the check runs only with storage permission, so without this
        // grant setup() would never show a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the rest of the lifecycle after setup() has resumed the activity, before the
            // server goes down.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private void publish(String versionFile) throws Exception {
        final File file = new File(folder.getRoot(), "download/smartclass/android_app_version.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), versionFile.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first entry has a different appId and a higher code (999), so a check that took the
     * first or highest entry instead of the one for this app would fail the tests; the tests treat
     * 305 as no newer and 306 as newer.
     */
    private static String version(int versionCode, String versionName) {
        return "[{\"appId\":\"com.other\",\"versionName\":\"9.9\",\"versionCode\":999,\"url\":\"https://updates.example/x.apk\"},"
                + "{\"appId\":\"com.rentevio.smartclass.teacher\",\"versionName\":\"" + versionName + "\",\"versionCode\":"
                + versionCode + ",\"url\":\"https://updates.example/download/smartclass/teacher.apk\"}]";
    }

    /**
     * Tries at most 100 rounds of idling the main looper, which runs UI work posted from
     * background threads, plus 20 ms of sleep, so about 2 s. It returns a final evaluation, so a
     * caller can assert false; that always takes the full wait.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * The latest AlertDialog may already be dismissed, so it counts only while showing.
     */
    private static AlertDialog shownDialog() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void newerVersionOffersUpgradeThatDownloadsAndOpensTheFile() throws Exception {
        publish(version(306, "5.8.0"));
        final byte[] apk = new byte[100_000];
        Files.write(new File(folder.getRoot(), "download/smartclass/teacher.apk").toPath(), apk);
        // setup() takes the activity through create, start and resume, which starts the check
        // without any explicit call.
        controller = Robolectric.buildActivity(MainControl.class).setup();

        assertTrue(waitFor(() -> shownDialog() != null));
        AlertDialog dialog = shownDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("5.8.0"));
        // "not now" closes it
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismiss that the click posts before checking the dialog is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // "upgrade" downloads the file and opens it through the file provider
        UpgradeFragment.checkUpdate(controller.get());
        // The dismissed dialog stays the latest one until a new one is built, so the wait requires
        // a different object.
        assertTrue(waitFor(() -> shownDialog() != null && shownDialog() != dialog));
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File downloaded = new File(YKController.getInstance().getWorkingDirectory(), "teacher.apk");
        final Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it once in
        // opened[0] for the asserts below.
        assertTrue(waitFor(() -> opened[0] != null || (opened[0] = shadowOf(controller.get()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The file is handed over as a content URI from this package's file provider.
        assertEquals(controller.get().getPackageName() + ".fileprovider", opened[0].getData().getAuthority());
        assertEquals(apk.length, downloaded.length());
        // The latest dialog is now the download's progress dialog, which must have reached 100 and
        // closed.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        // a last segment that decodes to a path: the file still goes into the working directory
        Files.write(new File(folder.getRoot(), "teacher.apk").toPath(), new byte[1000]);
        publish(version(306, "5.8.0").replace("/download/smartclass/teacher.apk", "/download/smartclass/..%2F..%2Fteacher.apk"));
        UpgradeFragment.checkUpdate(controller.get());
        assertTrue(waitFor(() -> shownDialog() != null && shownDialog() != dialog && shownDialog() != progress));
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> downloaded.length() == 1000));
    }

    @Test
    public void aDownloadLinkThatIsNotHttpsDownloadsNothing() throws Exception {
        final File wd = YKController.getInstance().getWorkingDirectory();
        // Answers every path on port 80 with 1000 bytes, so an http download would succeed here if
        // the app attempted one.
        final HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        plain.start();
        try {
            publish(version(306, "5.8.0").replace("https://updates.example/download/smartclass/teacher.apk", "http://updates.example/teacher.apk"));
            controller = Robolectric.buildActivity(MainControl.class).setup();
            assertTrue(waitFor(() -> shownDialog() != null));
            shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits the full time; the file must never appear.
            assertFalse(waitFor(() -> new File(wd, "teacher.apk").exists()));
        } finally {
            // Frees port 80 even when an assertion fails.
            plain.stop(0);
        }
    }

    @Test
    public void equalOrMalformedVersionShowsNothing() throws Exception {
        publish(version(305, "5.7.5"));
        controller = Robolectric.buildActivity(MainControl.class).setup();
        // Waits the full time; a version code that is not newer must show no dialog.
        assertFalse(waitFor(() -> shownDialog() != null));

        // The JSON is cut off and versionCode is a string.
        publish("[{\"appId\":\"com.rentevio.smartclass.teacher\",\"versionCode\":\"new\"");
        UpgradeFragment.checkUpdate(controller.get());
        assertFalse(waitFor(() -> shownDialog() != null));
        // The broken file must not close the activity either.
        assertFalse(controller.get().isFinishing());
    }
}
