/*
 * Takes the PC's address from the user, either typed into one field or read from a scanned QR
 * code, and hands it to YKController.connect. The dialog listens for client state only between
 * onStart and onStop, and dismisses itself when a connection comes up. The scan is started on the
 * activity, so connectFromQRCode is static and handles the result without the dialog. It accepts
 * three JSON shapes, and only port 37373.
 */
package com.rentevio.smartclass.controller.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.rentevio.common.utils.IPv4Util;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.core.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user give the PC's address: typed (one or more, the first that answers wins; the last
 * server is filled in) or scanned from the PC's QR code. Closes once connected.
 */
public class ServerSearchDialog extends Dialog implements YKController.ClientStateListener {

    private static final String TAG = "ServerSearchDialog";
    /**
     * The only control port accepted from a QR code; a payload naming any other port is refused.
     */
    private static final int PORT = 37373;

    private final Activity activity;
    private EditText addressView;

    public ServerSearchDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tsone__search_server_title);
        setContentView(R.layout.tsone__dialog_server_search);
        addressView = findViewById(R.id.address);
        final String last = YKController.getInstance().getLastServerAddress();
        if (last != null) {
            addressView.setText(last);
        }
        findViewById(R.id.connect).setOnClickListener(v -> connect());
        final View scan = findViewById(R.id.scan);
        // The scan button is hidden when the built-in capture page is absent from the app.
        scan.setVisibility(isSupportDefaultQRCodeScanner() ? View.VISIBLE : View.GONE);
        scan.setOnClickListener(v -> {
            final IntentIntegrator integrator = new IntentIntegrator(activity);
            integrator.setPrompt(activity.getString(R.string.tsone__scan_qrcode_prompt));
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        });
    }

    private void connect() {
        // Splits on runs of spaces, commas or semicolons, so "a, b" gives ["a","b"]. A single bad
        // entry rejects the whole input and nothing is sent.
        final String[] ips = addressView.getText().toString().trim().split("[\\s,;]+");
        for (String ip : ips) {
            if (!IPv4Util.isIPAddress(ip)) {
                Toast.makeText(getContext(), R.string.tsone__toast_invalid_address, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        YKController.getInstance().connect(ips);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the controller's list does not keep a stopped
        // dialog and a later connection does not dismiss it.
        YKController.getInstance().addClientStateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        YKController.getInstance().removeClientStateListener(this);
    }

    @Override
    public void onClientConnected(String address) {
        // The callback thread is not fixed, so dismiss is posted to run on the view's UI thread.
        addressView.post(this::dismiss);
    }

    @Override
    public void onClientDisconnected(String address) {
    }

    /**
     * Connects to the PC named by its QR code, port 37373 in each form:
     * {"action":"connect","host":["ip",...],"port":37373} and {"host":["ip",...],"ctrlPort":37373}
     * (the first host that answers wins), or {"action":"connect","data":"tcp://ip:37373"}. Any
     * other payload is not a server and is refused.
     */
    public static void connectFromQRCode(Context context, String result) {
        String[] ips = null;
        try {
            final JSONObject json = new JSONObject(result);
            if ("connect".equals(json.optString("action"))) {
                // A connect action with host but no port and no data leaves ips null and is
                // refused; it is not retried as the ctrlPort form.
                if (json.has("host") && json.has("port")) {
                    ips = getHosts(json, "port");
                } else if (json.has("data")) {
                    final Uri uri = Uri.parse(json.getString("data"));
                    if ("tcp".equals(uri.getScheme()) && uri.getHost() != null && uri.getPort() == PORT) {
                        ips = new String[]{uri.getHost()};
                    }
                }
            } else if (json.has("host") && json.has("ctrlPort")) {
                ips = getHosts(json, "ctrlPort");
            }
        } catch (JSONException e) {
            // Also reached when getHosts meets a port that is not a number or a host that is not
            // an array.
            Log.w(TAG, "不是服务器二维码：" + result);
        }
        // An empty host array gives a zero-length array, which is refused here just like a missing
        // one.
        if (ips != null && ips.length > 0) {
            YKController.getInstance().connect(ips);
        } else {
            Toast.makeText(context, R.string.tsone__toast_qr_code_error, Toast.LENGTH_SHORT).show();
        }
    }

    private static String[] getHosts(JSONObject json, String portKey) throws JSONException {
        // Any port other than 37373 yields null instead of hosts.
        if (json.getInt(portKey) != PORT) {
            return null;
        }
        final JSONArray hosts = json.getJSONArray("host");
        final String[] ips = new String[hosts.length()];
        for (int i = 0; i < ips.length; i++) {
            ips[i] = hosts.getString(i);
        }
        return ips;
    }

    /**
     * Whether the built-in scanner (zxing's capture page) is there.
     */
    public static boolean isSupportDefaultQRCodeScanner() {
        try {
            // Class.forName only looks the class up; it starts nothing.
            Class.forName("com.journeyapps.barcodescanner.CaptureActivity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
