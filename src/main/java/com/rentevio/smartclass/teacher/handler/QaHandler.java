/*
 * Runs the teacher side of question-and-answer exchanges and sends images into them. sendQuestion
 * stores the content source and sends an action-0 MsgQA. An action-1 reply then either shows its
 * error text or opens QAActivity with that stored source. While registered, the handler is
 * installed as the current session's FileHandler. handleFile sends image URIs as action-2 messages
 * when the client supports QA.
 */
package com.rentevio.smartclass.teacher.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.rentevio.common.util.FileCopier;
import com.rentevio.remote.FileHandler;
import com.rentevio.remote.Session;
import com.rentevio.remote.SessionManager;
import com.rentevio.smartclass.msg.MsgQA;
import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.QAActivity;
import com.rentevio.smartclass.teacher.TeacherClient;
import com.rentevio.smartclass.teacher.util.FileOpener;
import com.remote.core.RemoteService;
import com.remote.core.msg.BaseMsg;

import java.io.File;

public class QaHandler implements FileHandler, LifecycleHandler {
    /**
     * Set by sendQuestion and read when an action-1 reply arrives. If no question was sent first,
     * it is null.
     */
    private QAActivity.ContentSource contentSource;

    @Override
    public void register(Context context) {
        // With no current session, both register and unregister do nothing.
        Session session = SessionManager.getSession();
        if (session != null) {
            session.setFileHandler((FileHandler) this);
        }
    }

    @Override
    public void unregister(Context context) {
        Session session = SessionManager.getSession();
        if (session != null) {
            session.setFileHandler((FileHandler) null);
        }
    }

    @Override
    public boolean onMessage(RemoteService host, String senderId, BaseMsg msg) {
        // Any MsgQA is claimed by returning true, even though only action 1 leads to any work.
        if (msg instanceof MsgQA) {
            final RemoteService context = host;
            final MsgQA msgQA = (MsgQA) msg;
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (msgQA.action == 1) {
                        showResult(context.getContext(), msgQA.err);
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void showResult(Context context, String err) {
        if (err != null) {
            Toast.makeText(context, err, Toast.LENGTH_LONG).show();
        } else {
            Intent content = new Intent(context, QAActivity.class);
            // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP brings an
            // existing QAActivity forward by clearing the activities above it.
            content.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            content.putExtra("content_source", contentSource);
            context.startActivity(content);
        }
    }

    public void sendQuestion(RemoteService host, QAActivity.ContentSource contentSource) {
        this.contentSource = contentSource;

        MsgQA msg = new MsgQA();
        msg.action = 0;
        host.send(null, msg);
    }

    @Override
    public boolean handleFile(Uri filePath) {
        // Only MIME types starting with image/ are accepted, and only with a client that reports
        // QA support. Everything else returns false.
        String mimeType = FileOpener.getMimeType(filePath);
        if (mimeType.startsWith("image/")) {
            TeacherClient client = App.getClient();
            if (client != null && client.isQaSupported()) {
                sendImage(client, filePath);
                return true;
            }
        }
        return false;
    }

    private void sendImage(RemoteService host, Uri filePath) {
        MsgQA msg = new MsgQA();
        msg.action = 2;
        // A file: URI is read from disk into the message data. Any other scheme, such as content,
        // is sent as the URI string in imageUrl.
        if ("file".equals(filePath.getScheme())) {
            // 本地文件直接放在报文中传输
            msg.setData(FileCopier.readBytes(new File(filePath.getPath())));
        } else {
            msg.imageUrl = filePath.toString();
        }
        host.send(null, msg);
    }
}
