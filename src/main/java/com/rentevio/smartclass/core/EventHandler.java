/*
 * Base for handlers that turn server messages into local actions and pages, holding the context,
 * remote control and open activity only through weak references. onSetup and online supply the
 * context and remote control, and online also records the server device id that createDataFlow
 * uses for routing; offline and onTeardown clear them and close any page. Messages are sent only
 * while the remote control exists and is online. openPage starts an activity carrying this
 * handler's class and marks the page open, attachPage later binds or finishes the started
 * activity, and closePage finishes it and posts onPageClosed once.
 */
package com.rentevio.smartclass.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.BaseActivity;

import java.lang.ref.WeakReference;

public abstract class EventHandler implements IEventHandler {

    /**
     * Set by openPage and cleared by closePage; attachPage uses it to tell whether the page was
     * cancelled before its activity arrived.
     */
    private boolean activityOpened;

    private String sDeviceId; // server device id
    private WeakReference<Activity> wPage;
    private WeakReference<Context> wContext;
    private WeakReference<IRemoteControl> wRemoteControl;

    /**
     * One main-thread handler shared by all handler instances.
     */
    private final static Handler uiHandler = new Handler(Looper.getMainLooper());

    protected void onSetup(Context context) {
        wContext = new WeakReference<>(context);
    }

    protected void onTeardown() {
        wContext = null;
        closePage();
    }

    public final Context getContext() {
        final WeakReference<Context> wContext = this.wContext;
        return wContext == null ? null : wContext.get();
    }

    @Override
    public void online(Context context, IRemoteControl remoteControl) {
        wRemoteControl = new WeakReference<>(remoteControl);
        sDeviceId = remoteControl.getServerDeviceId();
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        wRemoteControl = null;
        sDeviceId = null;
        // Going offline always closes the page, since it cannot talk to the server any more.
        closePage();
    }

    protected final IRemoteControl getRemoteControl() {
        final WeakReference<IRemoteControl> wRemoteControl = this.wRemoteControl;
        return wRemoteControl != null ? wRemoteControl.get() : null;
    }

    protected final DataFlow createDataFlow(String targetDeviceId) {
        // While offline sDeviceId is null and String.valueOf gives "null", so any real device id
        // is sent ToTarget; only the current server id is routed ToServer.
        return targetDeviceId.equals(String.valueOf(sDeviceId)) ?
                new DataFlow(null, DataFlow.Policy.ToServer, null) : new DataFlow(null, DataFlow.Policy.ToTarget, new String[]{targetDeviceId});
    }

    protected final DataFlow createDataFlow() {
        return new DataFlow(null, DataFlow.Policy.ToServer, null);
    }

    final boolean sendMsg2(Msg2 msg) {
        final IRemoteControl remoteControl = getRemoteControl();
        // Returns false instead of queueing when offline, so callers learn the message was
        // dropped.
        if (remoteControl != null && remoteControl.isOnline()) {
            remoteControl.sendMsgAsync(msg);
            return true;
        }
        return false;
    }

    protected final boolean sendMsgToServer(Msg2 msg) {
        msg.setDataFlow(createDataFlow());
        return sendMsg2(msg);
    }

    protected final boolean sendMsgToTarget(Msg2 msg, String... targetDeviceIds) {
        msg.setDataFlow(new DataFlow(null, DataFlow.Policy.ToTarget, targetDeviceIds));
        return sendMsg2(msg);
    }

    private String getServerIp() {
        final IRemoteControl remoteControl = getRemoteControl();
        return remoteControl != null ? remoteControl.getServerIp() : null;
    }

    protected final String getRealUrl(String url) {
        final String serverIp = getServerIp();
        if (serverIp != null && url != null) {
            // Both the percent-encoded and literal forms of the placeholder are replaced; with no
            // server IP or a null url the input comes back unchanged.
            url = url.replace("%24HOST", serverIp);
            url = url.replace("$HOST", serverIp);
        }
        return url;
    }

    protected final String[] getRealUrls(String... urls) {
        final String serverIp = getServerIp();
        if (serverIp != null && urls != null) {
            // A new array is built, leaving the caller's array untouched; without a server IP the
            // same array is returned.
            final String[]  newUrls = new String[urls.length];
            for (int i = 0; i < urls.length; i++) {
                newUrls[i] = urls[i].replace("%24HOST", serverIp).replace("$HOST", serverIp);
            }
            return newUrls;
        }
        return urls;
    }

    protected final Handler getUiHandler() {
        return uiHandler;
    }

    public final void runOnUiThread(Runnable action) {
        uiHandler.post(action);
    }

    public final void runOnUiThreadDelayed(Runnable action, long timeout) {
        uiHandler.postDelayed(action, timeout);
    }

    private void attachPage(Activity activity) {
        if (activityOpened) {
            // The activity is held weakly so a finished page can be collected even if closePage is
            // never called.
            wPage = new WeakReference<>(activity);
            Log.d(getClass().getSimpleName(), "关联页面：" + activity.getClass().getName());
        } else {
            // 页面已被取消
            activity.finish();
        }
    }

    protected final void openPage(Class<? extends BaseActivity> pageClass, Uri data, String type, int flags, Bundle extras) {
        final Context context = getContext();
        // Without a live context nothing opens and activityOpened stays false.
        if (context != null) {
            final Intent intent = new Intent(context, pageClass);
            intent.setDataAndType(data, type);
            intent.setFlags(flags);
            if (extras != null) intent.putExtras(extras);
            // Added after setFlags so the caller's flags cannot remove it; Android needs it to
            // start an activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("internal_attach_event_handler", getClass());
            context.startActivity(intent);
            activityOpened = true;
            Log.d(getClass().getSimpleName(), "打开页面：" + pageClass.getName());
            // Posted so the hook runs after the current main-thread work rather than inside
            // openPage.
            runOnUiThread(this::onPageOpened);
        }
    }

    protected void onPageClosed() {

    }

    protected void onPageOpened() {

    }

    protected final void closePage() {
        final WeakReference<Activity> wPage = this.wPage;
        if (wPage != null) {
            Activity page = wPage.get();
            if (page != null) {
                page.finish();
                Log.d(getClass().getSimpleName(), "关闭页面：" + page.getClass().getName());
            }
            this.wPage = null;
        }
        // The flag is reset even if the activity was already collected, and onPageClosed is posted
        // only if a page had been opened.
        if (activityOpened) {
            activityOpened = false;
            runOnUiThread(this::onPageClosed);
        }
    }

    protected final boolean isPageOpened() {
        return activityOpened;
    }
}
