/*
 * Handles an external app: link whose last path segment is scanqrcode. It asks for storage, audio
 * and camera permissions, then on Android 6.0+ the overlay permission, then opens a ZXing QR scan
 * and reads the scanned JSON to find the host to connect to. Request code 2 marks the runtime
 * permission request and 5 the overlay settings screen, and onRequestPermissionsResult and
 * onActivityResult pick the chain up at the next step. An unknown link, a denied permission or an
 * unusable code ends in finish(), while a usable code reaches connectToHost, which hands over to
 * MainActivity.
 */
package com.rentevio.smartclass.teacher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.remote.App2;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.remote.Session;
import com.rentevio.ik.discovery.HostSearcher;
import com.rentevio.ik.discovery.HostScanner.ConnectListener;
import com.rentevio.ik.discovery.HostScanner.ConnectResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GanKaoMainActivity extends BaseActivity {

    /**
     * Scratch list of permissions not yet granted. It is filled and emptied within a single
     * requestPermissions call, so it holds nothing between calls.
     */
    private final List<String> pendingPermissions = new ArrayList<>();

    /**
     * With a session, connects to the host and opens MainActivity in a new task, clearing the old one.
     * Without a session, it only finishes this activity.
     */
    private void connectToHost(final String host) {
        Session session = App2.getSession();
        if (session != null) {
            session.connect(host);
            Intent intent = new Intent(GanKaoMainActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK clears the task MainActivity starts in, so an existing
            // MainActivity stack is replaced rather than reused.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Only app-scheme URIs whose last path segment is scanqrcode go on. For example, a link ending
     * in /scanqrcode schedules the permission chain, while any other link, or an intent with no
     * data, finishes the activity.
     */
    private void handleIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null && data.getScheme().equals("app")) {
            Log.d("\u5916\u90e8\u8c03\u7528app", data.toString());
            String pathSegment = data.getLastPathSegment();
            if ("scanqrcode".equals(pathSegment)) {
                // The permission chain is handed to the base class's runWhenReady instead of
                // running inline, and the return skips the finish() below.
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions();
                    }
                });
                return;
            }
        }
        // 未知请求，结束当前activity
        finish();
    }

    /**
     * Collects each of the three permissions that is not yet granted and requests them together
     * under code 2. If all three are granted already, it goes straight to the overlay check. The
     * list is copied to an array and cleared before the request, so the next call starts empty.
     */
    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.CAMERA);
        }
        if (pendingPermissions.size() > 0) {
            String[] permissions = new String[pendingPermissions.size()];
            pendingPermissions.toArray(permissions);
            pendingPermissions.clear();
            ActivityCompat.requestPermissions(this, permissions, 2);
        } else {
            checkOverlayPermission();
        }
    }

    private void checkOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23, so older versions go straight to the
        // scan. On 6.0+ without the permission, the settings page for this package opens under
        // code 5 and the scan waits for onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android6.0+
            if (!Settings.canDrawOverlays(this)) {
                // 跳转到设置界面
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 5);
                return;
            }
        }

        startQrScan();
    }

    private void startQrScan() {
        // Orientation locking is off, so the capture activity can rotate. The result comes back in
        // onActivityResult under the integrator's own request code.
        IntentIntegrator integrator = new IntentIntegrator(GanKaoMainActivity.this);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.rentevio__scan_qrcode_prompt));
        integrator.initiateScan();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish stays true unless a branch starts a further step. do-while(false) lets each
        // branch break straight to the finish check at the bottom.
        boolean finish = true;
        do {
            // Return from the overlay settings page. If the permission is still denied on 6.0+, a
            // toast shows and the activity finishes. If it was granted, or on an older version,
            // the scan starts and the activity stays open.
            if (requestCode == 5) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Android6.0+
                    if (!Settings.canDrawOverlays(this)) {
                        Toast.makeText(this, R.string.toast_alert_permission_denied, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        startQrScan();
                        finish = false;
                        break;
                    }
                }
                startQrScan();
                finish = false;
                break;
            }

            // parseActivityResult returns null for request codes that are not the scanner's, so
            // unrelated results fall through to finish, and so do scans that returned no contents.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null && result.getContents() != null) {
                String text = String.valueOf(result.getContents());
                try {
                    JSONObject json = new JSONObject(text);
                    if (json.has("action") && "connect".equals(json.getString("action"))) {
                        if (!json.has("host") || !json.has("port")) {
                            if (json.has("data")) {
                                Uri uri = Uri.parse(json.getString("data"));
                                if (uri != null && "tcp".equals(uri.getScheme())) {
                                    String host = uri.getHost();
                                    int port = uri.getPort();
                                    // On a match, connectToHost runs and the activity still
                                    // finishes at the end, since finish stays true. A port
                                    // mismatch or a null host ends the same way, with no toast.
                                    if (host != null && port == App2.port) {
                                        connectToHost(host);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // getInt and getJSONArray throw on a missing or mistyped value, and
                            // the catch below turns that into the QR error toast. Example: host
                            // [a, b] with a port equal to App2.port gives hosts = {a, b}, searched
                            // on that port.
                            int port = json.getInt("port");
                            if (App2.port == port) {
                                JSONArray jsonArray = json.getJSONArray("host");
                                final String[] hosts = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    hosts[i] = jsonArray.getString(i);
                                }
                                // The listener connects to the host in the result it is given,
                                // then stops the searcher and clears the listener so no later
                                // result reaches it.
                                final HostSearcher searcher = new HostSearcher(hosts, port);
                                searcher.setListener(new ConnectListener() {
                                    @Override
                                    public void onResult(ConnectResult connectResult) {
                                        connectToHost(connectResult.host);
                                        searcher.setRunning(false);
                                        searcher.setListener(null);
                                    }
                                });
                                searcher.start();
                                // Returns before the finish check, so the activity stays open
                                // while the search runs.
                                return;
                            }
                        }
                    } else {
                        // Same flow as the array branch above, but the port comes from ctrlPort.
                        // Here a port mismatch shows the QR error toast, unlike the connect
                        // branch.
                        if (!json.has("host") || !json.has("ctrlPort")) {
                            Toast.makeText(this, R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                        } else {
                            int port = json.getInt("ctrlPort");
                            if (App2.port == port) {
                                JSONArray jsonArray = json.getJSONArray("host");
                                final String[] hosts = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    hosts[i] = jsonArray.getString(i);
                                }
                                final HostSearcher searcher = new HostSearcher(hosts, port);
                                searcher.setListener(new ConnectListener() {
                                    @Override
                                    public void onResult(ConnectResult connectResult) {
                                        connectToHost(connectResult.host);
                                        searcher.setRunning(false);
                                        searcher.setListener(null);
                                    }
                                });
                                searcher.start();
                                return;
                            } else {
                                Toast.makeText(this, R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, invalid JSON text included, shows the QR error toast and lets
                    // the activity finish below.
                    e.printStackTrace();
                    Toast.makeText(this, R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                }
            }
        } while (false);

        if (finish) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.init();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent to an existing instance goes through the same link check as the first
        // one in onCreate.
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 comes from requestPermissions. The first denied permission shows its own toast
        // and finishes, so one denial ends the flow. When every permission was granted, the
        // overlay check follows.
        if (requestCode == 2) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    String permission = permissions[i];
                    switch (permission) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                            Toast.makeText(this, R.string.toast_write_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        case Manifest.permission.RECORD_AUDIO: {
                            Toast.makeText(this, R.string.toast_audio_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        case Manifest.permission.CAMERA: {
                            Toast.makeText(this, R.string.toast_camera_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    finish();
                    return;
                }
            }

            checkOverlayPermission();
        }
    }
}
