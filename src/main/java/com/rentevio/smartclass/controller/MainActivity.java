package com.rentevio.smartclass.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.core.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote display. Apps subclass it (YKController opens the manifest's subclass). It tells
 * YKController when it shows or hides, and offers the server search when opened unconnected.
 */
public class MainActivity extends BaseActivity {

    private static WeakReference<MainActivity> sActivity;
    private static boolean activated;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> foregroundTasks = new ArrayList<>();
    private boolean resumed;
    private boolean disableMainTools;
    private Dialog searchDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = new WeakReference<>(this);
        disableMainTools = getIntent().getBooleanExtra("disable_main_tools", false);
        setContentView(getLayoutRes());
        final YKController controller = YKController.getInstance();
        if (!controller.isConnected() && !YKController.getEvent().onInterceptSearchServer(this, 37373)) {
            searchDialog = controller.showSearchServerDialog(this);
        }
    }

    protected int getLayoutRes() {
        return R.layout.tsone__activity_main;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        activated = true;
        YKController.getInstance().notifyRemoteDisplayVisibilityChanged();
        final List<Runnable> tasks = new ArrayList<>(foregroundTasks);
        foregroundTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        activated = false;
        YKController.getInstance().notifyRemoteDisplayVisibilityChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        foregroundTasks.clear();
        if (searchDialog != null) {
            searchDialog.dismiss();
        }
        if (sActivity != null && sActivity.get() == this) {
            sActivity = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the search dialog's QR scan answers here
        YKController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the page may still touch its views.
     */
    protected final boolean canUpdateUI() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Runs the task now while the page is in the foreground, else when it next comes back.
     */
    protected final void handleTaskInForeground(Runnable task) {
        if (resumed) {
            task.run();
        } else if (canUpdateUI()) {
            foregroundTasks.add(task);
        }
    }

    protected final void runOnUiThreadDelayed(Runnable action, long delayMillis) {
        handler.postDelayed(action, delayMillis);
    }

    /**
     * Whether the page was opened with its main tools (the global tool bar) disabled.
     */
    static boolean isMainToolsDisabled() {
        final MainActivity activity = sActivity != null ? sActivity.get() : null;
        return activity != null && activity.disableMainTools;
    }

    public static void finishActivity() {
        final MainActivity activity = sActivity != null ? sActivity.get() : null;
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Whether the remote display is in the foreground.
     */
    public static boolean isActivated() {
        return activated;
    }
}
