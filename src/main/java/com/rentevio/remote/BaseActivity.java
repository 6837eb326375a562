/*
 * Base activity for the remote-control screens. onCreate starts binding the remote service, and
 * send forwards messages to the bound sender. A resumed flag decides whether runWhenResumed runs
 * work at once or queues it until onPostResume. Back-key releases and window-focus changes are
 * passed to each attached BaseFragment through handlesBack and dispatchVisibility.
 */
package com.rentevio.remote;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 大屏控制组件基础 Activity
 */
public abstract class BaseActivity extends android.support.v7.app.c_2 {

    private boolean resumed;

    /**
     * Cached after the first successful lookup. While the service is unbound, send drops the
     * message and retries the lookup on the next call.
     */
    private com.b.a.c_2 sender;

    protected void send(com.b.a.a.a_2 msg) {
        if (sender == null) sender = App2.getSender();
        if (sender != null) sender.a(null, msg);
    }

    private List<Runnable> pendingActions;

    /**
     * If resumed, this runs now, or is posted to the UI thread when called from another thread.
     * Otherwise it is queued on the UI thread and runs once in onPostResume.
     */
    protected void runWhenResumed(final Runnable r) {
        if (isResumed()) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(r);
                return;
            }
            r.run();
            return;
        }
        // 队列只在UI线程上改动，其他线程的调用交给UI线程排队
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runWhenResumed(r);
                }
            });
            return;
        }
        if (pendingActions == null) pendingActions = new ArrayList<>();
        // Equal runnables are queued once, so a runnable requested twice before resuming runs only
        // once.
        if (!pendingActions.contains(r)) pendingActions.add(r);
    }

    protected void removeFragments(String... titles) {
        android.support.v4.app.l fm = f();
        android.support.v4.app.q as = fm.a();
        for (String tag : titles) {
            android.support.v4.app.g f = fm.a(tag);
            if (f != null) as.a(f);
        }
        as.b();
    }

    /**
     * Marks the activity resumed after the superclass c() has run.
     */
    @Override
    protected void c() {
        super.c();
        resumed = true;
    }

    protected boolean isResumed() {
        return resumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before binding, so runWhenResumed calls made during creation run immediately instead
        // of being queued.
        resumed = true;
        // 绑定大屏控制服务
        App2.bindRemoteService();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is consumed by the first attached BaseFragment whose handlesBack returns
        // true; the remaining fragments are not asked.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            List<android.support.v4.app.g> l = f().c();
            if (l != null) {
                for (android.support.v4.app.g f : l) {
                    if (f instanceof BaseFragment && ((BaseFragment) f).handlesBack()) {
                        return true;
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        // Queued actions run in insertion order on the UI thread, and the list is then cleared.
        // Because resumed is already true, any runWhenResumed call made inside an action runs
        // directly instead of adding to the list being iterated.
        if (pendingActions != null && pendingActions.size() > 0) {
            for (Runnable r : pendingActions) {
                r.run();
            }
            pendingActions.clear();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through the user also clears the flag, so work requested from then on waits for
        // the next onPostResume.
        resumed = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        List<android.support.v4.app.g> l = f().c();
        if (l != null && l.size() > 0) {
            for (android.support.v4.app.g f : l) {
                if (f instanceof BaseFragment) {
                    ((BaseFragment) f).dispatchVisibility(hasFocus);
                }
            }
        }
    }
}
