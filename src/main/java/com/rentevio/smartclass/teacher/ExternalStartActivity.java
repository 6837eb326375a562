/*
 * When a "reply_to" action is given, broadcasts it with a "message" extra and a "package:" data
 * Uri naming this app, then finishes. The same runs for the launch Intent in onCreate and for each
 * later Intent sent to onNewIntent.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rentevio.remote.AppContext;

/**
 * 启动App调用的入口
 * 若传入 "reply_to"，则以其为 action 发送一个广播，告知调用方 App 已在运行。
 */
public class ExternalStartActivity extends AppContext {

	private void sendReplyBroadcast(String replyTo) {
		if (replyTo != null) {
			Context context = getApplicationContext();
			Intent intent = new Intent(replyTo);
			intent.putExtra("message", "App running");
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			context.sendBroadcast(intent);
		}
		// Finishes even without "reply_to", so the activity never stays open.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendReplyBroadcast(getIntent().getStringExtra("reply_to"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		sendReplyBroadcast(intent.getStringExtra("reply_to"));
	}
}
