/*
 * Asks for the storage, audio and camera permissions not yet granted, then, on API 23 and later,
 * for permission to draw over other apps. A denial shows a toast and restarts the activity as a
 * new instance, so the prompts repeat until everything is granted. Once all checks pass the
 * activity finishes. Request code 999 marks the runtime request and 998 the overlay settings
 * screen.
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
import android.widget.Toast;

import com.rentevio.remote.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求申请权限调用的入口
 */
public class ExternalRequestPermissions extends AppContext {

	/**
	 * Filled while checking and cleared once copied into the request array, so a later call starts
	 * empty.
	 */
	private final List<String> pendingPermissions = new ArrayList<>(4);

	private void requestMissingPermissions() {
		if (android.support.v4.content.c_2.b(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (android.support.v4.content.c_2.b(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if (android.support.v4.content.c_2.b(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			pendingPermissions.add(Manifest.permission.CAMERA);
		}
		// The overlay check runs right away only when nothing is missing; otherwise it waits for
		// onRequestPermissionsResult.
		if (pendingPermissions.size() > 0) {
			String[] permissions = new String[pendingPermissions.size()];
			pendingPermissions.toArray(permissions);
			pendingPermissions.clear();
			ActivityCompat.requestPermissions(this, permissions, 999);
		} else {
			checkOverlayPermission();
		}
	}

	private void checkOverlayPermission() {
		// Below API 23 there is no overlay grant to ask for, so the activity simply finishes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 998);
				return;
			}
		}
		finish();
	}

	/**
	 * Closes this instance and launches a new one of the same class, which runs every check again
	 * from onCreate.
	 */
	private void restartActivity() {
		finish();
		startActivity(new Intent(this, getClass()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the overlay settings screen: if it is still not granted, a toast shows and the
		// activity restarts; any other result finishes.
		if (requestCode == 998) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
				Toast.makeText(this, R.string.toast_alert_permission_denied, Toast.LENGTH_SHORT).show();
				restartActivity();
				return;
			}
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestMissingPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 999) {
			// Stops at the first denied entry: its toast shows, the activity restarts, and later
			// entries are ignored; for [storage granted, camera denied] only the camera toast
			// appears.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					int msgId = 0;
					switch (permissions[i]) {
						case Manifest.permission.WRITE_EXTERNAL_STORAGE:
							msgId = R.string.toast_write_permission_denied;
							break;

						case Manifest.permission.RECORD_AUDIO:
							msgId = R.string.toast_audio_permission_denied;
							break;

						case Manifest.permission.CAMERA:
							msgId = R.string.toast_camera_permission_denied;
							break;
					}
					// A permission outside the three known ones leaves msgId at 0, so no toast
					// shows, but the restart still happens.
					if (msgId != 0) {
						Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
					}
					restartActivity();
					return;
				}
			}
			// Reached only when every returned result is granted.
			checkOverlayPermission();
		}
	}
}
