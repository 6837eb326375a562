package com.rentevio.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;

public final class Util {
    private static final String TAG = "Util";

    private Util() {
    }

    /**
     * @return the id of the app's resource with that name and type, 0 when there is none
     */
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * @return an android.resource:// Uri of the app's resource, for loaders that take a Uri
     */
    public static Uri resourceIdToUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Checks that the app may open sockets: without the INTERNET permission (or with network
     * access blocked for the app) creating one fails, and that is logged.
     */
    public static boolean testInternetPermission() {
        try {
            new DatagramSocket().close();
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "没有网络权限，无法创建套接字", e);
            return false;
        }
    }
}
