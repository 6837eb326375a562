package com.rentevio.smartclass;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;

import java.lang.reflect.Method;

/**
 * Base of the pages that EventHandler.openPage opens. A page opened that way carries the
 * handler's class and attaches itself to that handler, which can then close it.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Class<?> cls = (Class<?>) getIntent().getSerializableExtra("internal_attach_event_handler");
        final IRemoteControl remoteControl = Config.getRemoteControl();
        if (cls != null && remoteControl != null) {
            final EventHandler handler = remoteControl.findEventHandler(cls.asSubclass(EventHandler.class));
            if (handler != null) {
                // attachPage is private to EventHandler: only the page itself attaches
                try {
                    Method attachPage = EventHandler.class.getDeclaredMethod("attachPage", Activity.class);
                    attachPage.setAccessible(true);
                    attachPage.invoke(handler, this);
                } catch (ReflectiveOperationException e) {
                    Log.e("BaseActivity", "关联页面失败", e);
                }
            }
        }
    }
}
