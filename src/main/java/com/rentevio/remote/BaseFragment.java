/*
 * Base fragment that waits for the bound RemoteControl. When C() runs, the fragment posts itself
 * to its Handler, and run() calls onRemoteReady once App2.getRemote returns a binder, polling
 * every 300 ms until then. D() removes the pending poll. runWhenReady runs work at once when x()
 * and w() both hold, and otherwise queues it until the next C().
 */
package com.rentevio.remote;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 大屏控制组件的基础 Fragment
 */
public abstract class BaseFragment extends android.support.v4.app.g implements Runnable {

    private com.b.a.c_2 sender;

    protected void send(com.b.a.a.a_2 msg) {
        if (sender == null) sender = App2.getSender();
        if (sender != null) sender.a(null, msg);
    }

    private List<Runnable> pendingRunnables;

    protected void onRemoteReady(RemoteControl remote) {

    }

    protected void runWhenReady(Runnable r) {
        if (isReady()) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(r);
                return;
            }
            r.run();
            return;
        }
        // Equal runnables are queued once.
        if (pendingRunnables == null) pendingRunnables = new ArrayList<>();
        if (!pendingRunnables.contains(r)) pendingRunnables.add(r);
    }

    @Override
    public void C() {
        super.C();
        handler.post(this);
        // The poll is only posted here, so queued work runs before onRemoteReady, which comes
        // later from the handler.
        if (pendingRunnables != null && pendingRunnables.size() > 0) {
            for (Runnable r : pendingRunnables) {
                r.run();
            }
            pendingRunnables.clear();
        }
    }

    @Override
    public void D() {
        super.D();
        handler.removeCallbacks(this);
    }

    protected void dispatchVisibility(boolean hasFocus) {
        List<android.support.v4.app.g> l = t().c();
        if (l != null && l.size() > 0) {
            for (android.support.v4.app.g f : l) {
                if (f instanceof BaseFragment) {
                    ((BaseFragment) f).dispatchVisibility(hasFocus);
                }
            }
        }
    }

    public boolean handlesBack() {
        return false;
    }

    protected boolean isReady() {
        return x() && w();
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the fragment.
     */
    private Handler handler = new Handler();

    public Handler getHandler() {
        return handler;
    }

    private float density;

    public float getDensity() {
        // Cached after the first lookup. It stays 0 while r() returns null, so callers can receive
        // 0.
        if (density == 0 && r() != null) {
            density = r().getDisplayMetrics().density;
        }
        return density;
    }

    @Override
    public void run() {
        RemoteControl remote = App2.getRemote();
        if (remote != null) {
            onRemoteReady(remote);
            return;
        }
        // 服务尚未连接，稍后重试
        handler.postDelayed(this, 300);
    }
}
