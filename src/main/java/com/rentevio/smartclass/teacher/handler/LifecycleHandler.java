/*
 * A message handler that can also be attached to and detached from a Context.
 */
package com.rentevio.smartclass.teacher.handler;

import android.content.Context;

import com.remote.core.MsgDispatcher;

public interface LifecycleHandler extends MsgDispatcher.Handler {
    void register(Context context);

    void unregister(Context context);
}
