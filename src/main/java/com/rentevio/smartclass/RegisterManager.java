package com.rentevio.smartclass;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.rentevio.reg.Reg;

/**
 * Keeps the licence state ({@link Reg}) for the class service. The client checks it before it
 * connects while network security is on.
 */
public final class RegisterManager {

    private static final String TAG = "RegisterManager";
    private static RegisterManager instance;

    private RegisterManager(Context context) {
        Reg.init(context.getApplicationContext() != null ? context.getApplicationContext() : context, Build.MODEL);
    }

    public static synchronized RegisterManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegisterManager(context);
        }
        return instance;
    }

    /**
     * Checks the licence again (the network changed): on this device, then online when it is
     * registered.
     */
    public void refresh() {
        final int state = Reg.checkEnvironment();
        Log.i(TAG, "注册状态：" + state);
        if (state == Reg.STATE_AUTHORIZED) {
            Reg.checkEnvironmentOnline();
        }
    }
}
