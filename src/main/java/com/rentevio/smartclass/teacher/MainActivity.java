/*
 * Main screen after a connection. It requests storage, audio and camera permissions under code
 * 999, then the overlay permission under 998, and swaps the content area between MainFragment and
 * ClassFragment as the remote Session starts and stops. The nested MainHandler polls App2 for a
 * Session while the activity is resumed and registers itself once per Session as its
 * ConnectionCallback. On each start and stop it also starts or stops the TeacherClient. Auto-login
 * extras from each intent go into App2.autoLogin, and a second back press disconnects the session.
 */
package com.rentevio.smartclass.teacher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentevio.common.widget.InterceptTouchEventRelativeLayout;
import com.rentevio.remote.App2;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.ConnectionCallback;
import com.rentevio.remote.MainFragment;
import com.rentevio.remote.SettingsActivity;
import com.rentevio.remote.Session;
import com.rentevio.ik.msg.MsgStudyoAutoLogin;
import com.external.util.DeviceChecker;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 主Activity
 */
public class MainActivity extends BaseActivity implements InterceptTouchEventRelativeLayout.InterceptTouchListener {
    // 按2次返回退出应用
    private boolean backPressedOnce;

    /**
     * Created in onCreate before the permission flow starts, because onPause and onPostResume use
     * it from the first resume onward.
     */
    private MainHandler handler;

    /**
     * Filled and cleared within onCreate only.
     */
    private final List<String> pendingPermissions = new ArrayList<String>(4);

    /**
     * 保存可以用于自动登录的额外数据
     */
    private void saveAutoLoginExtras(Intent intent) {
        // Account and password must both be present. For example, an intent with both but no
        // class_id stores an auto-login with a null teamId. A missing password sets App2.autoLogin
        // to null, so credentials from an earlier intent are not kept.
        String account = intent.getStringExtra("account");
        String password = intent.getStringExtra("password");
        String classId = intent.getStringExtra("class_id");
        String subjectId = intent.getStringExtra("subject_id");
        if (account != null && password != null) {
            MsgStudyoAutoLogin autoLogin = new MsgStudyoAutoLogin();
            autoLogin.username = account;
            autoLogin.password = password;
            autoLogin.teamId = classId;
            autoLogin.subjectId = subjectId;
            App2.autoLogin = autoLogin;
        } else {
            App2.autoLogin = null;
        }
    }

    private void handleIntentData(Intent intent) {
    }

    /**
     * 检查悬浮窗权限
     */
    private void checkPermissions() {
        // Only the overlay permission is checked here. On 6.0+ without it, the settings page opens
        // under 998, and the remaining steps move to onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android6.0+
            if (!Settings.canDrawOverlays(this)) {
                // 跳转到设置界面
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 998);
                return;
            }
        }

        startServiceIfEnabled();
        handleIntentData(getIntent());
    }

    private void startServiceIfEnabled() {
        // The upgrade dialog shows only when the auto-start setting is on and DeviceChecker
        // accepts this device.
        if (SettingsActivity.isAutoStart() && DeviceChecker.isSupported(this)) {
            UpgradeDialog.showUpgradeDialog(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch on the content layout disarms a pending first back press, so exiting needs two
        // presses with no touch between them. Returning false leaves the touch to the child views.
        backPressedOnce = false;
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Return from the overlay settings page. If the permission is still denied on 6.0+, a
        // toast shows and the activity finishes. Otherwise the same two steps as in
        // checkPermissions run, in the opposite order.
        if (requestCode == 998) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android6.0+
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, R.string.toast_alert_permission_denied, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }

            handleIntentData(getIntent());
            startServiceIfEnabled();
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the flag and shows the exit prompt. A second press, unless a
        // touch reset the flag in between, runs the normal back handling and then disconnects any
        // current session.
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
            Session session = App2.getSession();
            if (session != null) {
                session.disconnect();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.init();
        setContentView(R.layout.activity_main);
        InterceptTouchEventRelativeLayout layout = (InterceptTouchEventRelativeLayout) findViewById(R.id.content);
        layout.setOnInterceptTouchEvent(this);

        handler = new MainHandler(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.CAMERA);
        }
        // Missing permissions are requested together under 999, and the answer arrives later in
        // onRequestPermissionsResult. If none are missing, the overlay check runs at once.
        if (pendingPermissions.size() > 0) {
            String[] permissions = new String[pendingPermissions.size()];
            pendingPermissions.toArray(permissions);
            pendingPermissions.clear();
            ActivityCompat.requestPermissions(this, permissions, 999);
        } else {
            checkPermissions();
        }
        // These lines run right after the permission request is sent, because the request does not
        // block until the user answers.
        App2.init();
        App2.activity = new WeakReference<>(this);
        saveAutoLoginExtras(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A relaunch replaces the stored auto-login with the new extras, or clears it when account
        // or password is missing.
        saveAutoLoginExtras(intent);
        handleIntentData(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes only queued poll messages. A callback already added to a Session stays there.
        handler.stopPolling();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Polling restarts on every resume. handleMessage adds the callback only when the Session
        // differs from the last one registered.
        handler.startPolling();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same rule as in the first permission request: the first denied permission shows its
        // toast and finishes, and all granted moves on to the overlay check.
        if (requestCode == 999) {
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

            checkPermissions();
        }
    }

    /**
     * Message 1 polls for a Session every 100 ms until one exists, then registers this handler as
     * its callback. Message 2 shows ClassFragment after a delay. connected records whether the
     * last started session was a teacher session. shownOnce makes only the first stop switch
     * fragments at once.
     */
    private static class MainHandler extends Handler implements ConnectionCallback {
        private boolean connected;
        private boolean shownOnce;

        /**
         * Soft reference, so the handler does not keep the activity strongly reachable. Each use
         * checks for null and for isActive.
         */
        private SoftReference<MainActivity> activityRef;
        // 已添加回调的会话，每次恢复都会轮询，但回调只添加一次
        private Session registeredSession;

        MainHandler(MainActivity activity) {
            this.activityRef = new SoftReference<MainActivity>(activity);
        }

        private void showMainFragment() {
            // Cancels a pending message 2, so a delayed switch to ClassFragment cannot replace
            // MainFragment after the session has started again. The lookup by class-name tag
            // leaves an existing MainFragment in place, and the keep-screen-on flag is set only
            // when the fragment is added.
            removeMessages(2);
            MainActivity activity = activityRef.get();
            if (activity != null && activity.isActive()) {
                String tag = MainFragment.class.getName();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new MainFragment();
                    fragmentManager.beginTransaction().replace(R.id.content, fragment, tag).commit();
                    Window window = activity.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        private void showQaFragment() {
            // Cancels a pending message 2, so a direct call and a queued one do not both run.
            // ClassFragment is added only if it is not present, and adding it clears the
            // keep-screen-on flag.
            removeMessages(2);
            MainActivity activity = activityRef.get();
            if (activity != null && activity.isActive()) {
                String tag = ClassFragment.class.getName();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new ClassFragment();
                    fragmentManager.beginTransaction().replace(R.id.content, fragment, tag).commit();
                    Window window = activity.getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        void startPolling() {
            // Sends message 1 at once. If no Session exists yet, handleMessage sends it again
            // every 100 ms.
            sendEmptyMessage(1);
        }

        @Override
        public void onStart(Session session) {
            App.getInstance().onSessionStart();
            // connected is true only for a teacher session. In that case the TeacherClient starts
            // against the session's host; otherwise any TeacherClient is stopped. MainFragment is
            // shown in both cases.
            connected = session.isTeacher();
            if (connected) {
                TeacherClient teacherClient = App.getTeacherClient();
                if (teacherClient != null) {
                    teacherClient.start(session.getHost());
                }
            } else {
                TeacherClient teacherClient = App.getTeacherClient();
                if (teacherClient != null) {
                    teacherClient.stop();
                }
            }
            showMainFragment();
        }

        void stopPolling() {
            // Removes queued poll messages only. A pending message 2 still runs.
            removeMessages(1);
        }

        @Override
        public void onStop(Session session) {
            App.getInstance().onSessionStop();
            // The TeacherClient is stopped and its listener cleared only when the last start was a
            // teacher session. The first stop shows ClassFragment at once. Later stops wait 800
            // ms, and an onStart within that window cancels the switch through showMainFragment.
            if (connected) {
                TeacherClient teacherClient = App.getTeacherClient();
                if (teacherClient != null) {
                    teacherClient.stop();
                    teacherClient.setListener(null);
                }
            }
            if (shownOnce) {
                scheduleShowQa();
            } else {
                showQaFragment();
                shownOnce = true;
            }
        }

        private void scheduleShowQa() {
            sendEmptyMessageDelayed(2, 800L);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (1 == what) {
                Session session = App2.getSession();
                if (session != null) {
                    // Each Session instance gets the callback once. A later poll that finds the
                    // same instance does nothing, while a new instance gets the callback and
                    // becomes registeredSession.
                    if (session != registeredSession) {
                        session.addConnectionCallback(this);
                        registeredSession = session;
                    }
                } else {
                    sendEmptyMessageDelayed(what, 100L);
                }
            } else if (2 == what) {
                showQaFragment();
            }
        }
    }
}
