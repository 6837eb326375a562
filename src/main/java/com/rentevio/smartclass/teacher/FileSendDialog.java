/*
 * Asks whether to forward the URLs from the "urls" extra to all students and finishes after any of
 * the callbacks a, c or d. Only c called with which equal to 1 builds a MsgShareFiles holding
 * those URLs and sends it through the current TeacherClient; with no client nothing is sent.
 */
package com.rentevio.smartclass.teacher;

import android.content.Intent;
import android.os.Bundle;

import com.rentevio.remote.AppContext;
import com.rentevio.smartclass.msg.MsgShareFiles;

public class FileSendDialog extends AppContext
		implements com.avast.android.dialogs.c.a_2, com.avast.android.dialogs.c.c_2, com.avast.android.dialogs.c.d {

	private String[] fileUrls;

	@Override
	public void a(int which) {
		finish();
	}

	@Override
	public void c(int which) {
		if (which == 1) {
			final TeacherClient client = App.getClient();
			if (client != null) {
				MsgShareFiles msg = new MsgShareFiles();
				msg.urls = fileUrls;
				client.send(null, msg);
			}
		}
		finish();
	}

	@Override
	public void d(int which) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		fileUrls = intent.getStringArrayExtra("urls");
		// Without a "urls" array there is nothing to share, so the activity finishes without
		// showing the dialog.
		if (fileUrls != null) {
			com.avast.android.dialogs.b.b_2.a(this, f())
					.a("是否把文件转发给所有学生？")
					.e(android.R.string.no)
					.d(android.R.string.yes)
					.a(1)
					.c();
		} else {
			finish();
		}
	}
}
