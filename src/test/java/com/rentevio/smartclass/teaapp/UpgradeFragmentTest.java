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

import java.io.File;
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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpgradeServer server;
    private ActivityController<MainControl> controller;

    @Before
    public void setUp() throws Exception {
        server = new UpgradeServer(80, folder.getRoot()).start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private void publish(String versionFile) throws Exception {
        final File file = new File(folder.getRoot(), "download/smartclass/android_app_version.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), versionFile.getBytes(StandardCharsets.UTF_8));
    }

    private static String version(int versionCode, String versionName) {
        return "[{\"appId\":\"com.other\",\"versionName\":\"9.9\",\"versionCode\":999,\"url\":\"http://updates.example/x.apk\"},"
                + "{\"appId\":\"com.rentevio.smartclass.teacher\",\"versionName\":\"" + versionName + "\",\"versionCode\":"
                + versionCode + ",\"url\":\"http://updates.example/download/smartclass/teacher.apk\"}]";
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static AlertDialog shownDialog() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void newerVersionOffersUpgradeThatDownloadsAndOpensTheFile() throws Exception {
        publish(version(306, "5.8.0"));
        final byte[] apk = new byte[100_000];
        Files.write(new File(folder.getRoot(), "download/smartclass/teacher.apk").toPath(), apk);
        controller = Robolectric.buildActivity(MainControl.class).setup();

        assertTrue(waitFor(() -> shownDialog() != null));
        AlertDialog dialog = shownDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("5.8.0"));
        // "not now" closes it
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // "upgrade" downloads the file and opens it through the file provider
        UpgradeFragment.checkUpdate(controller.get());
        assertTrue(waitFor(() -> shownDialog() != null && shownDialog() != dialog));
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File downloaded = new File(YKController.getInstance().getWorkingDirectory(), "teacher.apk");
        final Intent[] opened = new Intent[1];
        assertTrue(waitFor(() -> opened[0] != null || (opened[0] = shadowOf(controller.get()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals(controller.get().getPackageName() + ".fileprovider", opened[0].getData().getAuthority());
        assertEquals(apk.length, downloaded.length());
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void equalOrMalformedVersionShowsNothing() throws Exception {
        publish(version(305, "5.7.5"));
        controller = Robolectric.buildActivity(MainControl.class).setup();
        assertFalse(waitFor(() -> shownDialog() != null));

        publish("[{\"appId\":\"com.rentevio.smartclass.teacher\",\"versionCode\":\"new\"");
        UpgradeFragment.checkUpdate(controller.get());
        assertFalse(waitFor(() -> shownDialog() != null));
        assertFalse(controller.get().isFinishing());
    }
}
