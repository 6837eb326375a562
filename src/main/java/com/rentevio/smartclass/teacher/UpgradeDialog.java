/*
 * Checks a remote JSON list for a newer build of this teacher app and, if one is listed, offers it
 * in a confirm dialog that can open the download link. show adds the fragment by tag with no
 * container. d calls super.d and then checkUpgrade, which fetches the list asynchronously through
 * the shared HTTP client. The network callback hands the matching entry to the UI thread, where
 * showUpgradeDialog stores its URL in downloadUri. c later reads that field, so it depends on the
 * dialog having been built first.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.remote.BaseFragment;
import com.rentevio.smartclass.teacher.util.FileOpener;
import com.rentevio.smartclass.teacher.util.NetManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeDialog extends BaseFragment implements com.avast.android.dialogs.c.c_2 {

    /**
     * Set in showUpgradeDialog from the entry's url field and read by c, which opens it only for
     * request code 101.
     */
    private Uri downloadUri;

    /**
     * Tries an ACTION_VIEW intent in the browsable and default categories first. If starting it
     * throws, for example when no activity can handle the URI, the same URI goes to FileOpener
     * instead.
     */
    private void openLink(Context context, Uri url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(url);

        try {
            startActivity(intent);
        } catch (Exception e) {
            FileOpener.open(context, url);
        }
    }

    /**
     * The class name serves as the fragment tag, so each call looks up any instance added under
     * that tag by an earlier call before adding a new one.
     */
    public static void show(FragmentActivity activity) {
        final String TAG = UpgradeDialog.class.getName();

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.a(prev);
        }

        ft.add(new UpgradeDialog(), TAG);
        ft.b();
    }

    /**
     * Holds the first entry of the server's array whose appId matches. It is filled on the network
     * callback thread and then passed to the UI thread.
     */
    private static class UpgradeInfo {
        int versionCode;
        String versionName;
        String url;
    }

    private void showUpgradeDialog(UpgradeInfo versionInfo) {
        // When q() returns null no dialog is built and downloadUri keeps its previous value.
        Activity context = q();
        if (context != null) {
            downloadUri = Uri.parse(versionInfo.url);
            // upgrade_message is used as a format string with versionName as its only argument.
            String message = String.format(context.getString(R.string.upgrade_message), String.valueOf(versionInfo.versionName));
            // Request code 101 is registered with this fragment on the builder, and c acts only on
            // that same code.
            com.avast.android.dialogs.b.b_2.a_2 builder = (com.avast.android.dialogs.b.b_2.a_2) com.avast.android.dialogs.b.b_2
                    .a(context, s())
                    .a(message)
                    .d(android.R.string.ok)
                    .e(android.R.string.cancel);
            ((com.avast.android.dialogs.b.b_2.a_2) builder.a(this, 101)).c();
        }
    }

    /**
     * Returns early when App.isUpgradeDisabled() is true. Otherwise the request is enqueued, so
     * this returns at once and the answer arrives later on OkHttp's callback thread.
     */
    private void checkUpgrade() {
        String url = "https://updates.example/download/smartclass/android_app_version.json";
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (App.isUpgradeDisabled()) {
            return;
        }

        Request request = new Request.Builder().a(url).build();
        NetManager.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // With no body nothing further happens.
                if (body != null) {
                    try {
                        String str = body.string();
                        Log.d("Upgrade info", str);

                        // The payload must be a JSON array of objects. A parse error, or a missing
                        // appId, versionName, versionCode or url key, throws and ends the check in
                        // the catch with no dialog.
                        JSONArray array = new JSONArray(str);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String appId = obj.getString("appId");
                            // Only the first entry with this package's appId is considered,
                            // because the break ends the loop whether or not that entry is newer.
                            if ("com.rentevio.smartclass.teacher".equals(appId)) {
                                final UpgradeInfo info = new UpgradeInfo();
                                info.versionName = obj.getString("versionName");
                                info.versionCode = obj.getInt("versionCode");
                                info.url = obj.getString("url");

                                // The dialog appears only when versionCode is strictly greater
                                // than 285: 286 shows it and 285 does not. It is posted with
                                // runOnUiThread because this callback runs off the main thread.
                                if (info.versionCode > 285) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showUpgradeDialog(info);
                                        }
                                    });
                                }
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    @Override
    public void c(int requestCode) {
        // 只打开https的下载链接
        if (requestCode == 101 && "https".equals(downloadUri.getScheme())) {
            Context ctx = o();
            openLink(ctx, downloadUri);
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // Each call of d starts a fresh request after super.d has run.
        checkUpgrade();
    }
}
