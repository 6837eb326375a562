/*
 * Tracks files distributed from the teacher to all current students and mirrors each student's
 * reported progress. sendFiles sends an action-1 MsgFiles naming every student. Once a connected
 * client takes it, sendFiles adds one TransferTask per URL at the front of tasks. Incoming
 * action-2 MsgFiles are handled on the UI thread and routed by URL to those tasks, which recompute
 * their averages. The cancel and deliver methods send actions 3, 4 and 0 through the same
 * connected-client check.
 */
package com.rentevio.smartclass.teacher.handler;

import android.content.Context;
import android.util.Log;

import com.rentevio.smartclass.msg.MsgFiles;
import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.Student;
import com.rentevio.smartclass.teacher.TeacherClient;
import com.remote.core.RemoteService;
import com.remote.core.msg.BaseMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class FileTransferHandler implements LifecycleHandler {
    /**
     * Newest tasks come first, because sendFiles inserts at index 0. Progress updates from
     * messages reach the list only on the UI thread.
     */
    private final List<TransferTask> tasks;

    public FileTransferHandler() {
        this.tasks = new LinkedList<>();
    }

    /**
     * register and unregister do nothing. All work goes through onMessage and the public send
     * methods.
     */
    @Override
    public void register(Context context) {
    }

    @Override
    public void unregister(Context context) {
    }

    @Override
    public boolean onMessage(final RemoteService host, String senderId, final BaseMsg msg) {
        // Work for a MsgFiles is posted to the UI thread. The method returns false at once for
        // every message, including this one.
        if (msg instanceof MsgFiles) {
            final MsgFiles filesMsg = (MsgFiles) msg;
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only action 2 is handled. urls and progress must both be present and equally
                    // long, because updateProgress pairs them by index, and studentId says whose
                    // progress they are.
                    if (filesMsg.action == 2) {
                        if (filesMsg.urls != null && filesMsg.progress != null) {
                            if (filesMsg.urls.length == filesMsg.progress.length) {
                                if (filesMsg.studentId != null) {
                                    updateProgress(filesMsg.studentId, filesMsg.urls, filesMsg.progress);
                                } else {
                                    Log.e("FilesEventHandler", "学生ID为null");
                                }
                            } else {
                                Log.e("FilesEventHandler", "内部错误");
                            }
                        } else {
                            Log.e("FilesEventHandler", "内部错误");
                        }
                    }
                }
            });
        }
        return false;
    }

    /**
     * Returns the live list itself, so callers see later additions and progress changes.
     */
    public Collection<TransferTask> getTasks() {
        return tasks;
    }

    /**
     * Linear search that returns the first task with an equal URL, or null. When URLs repeat, only
     * the newest task, nearest the front, is found.
     */
    private TransferTask findTask(String url) {
        for (TransferTask task : tasks) {
            if (task.getUrl().equals(url)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Example: urls {a, b} with progress {40, 100} set this student's share to 40 in task a and to
     * 100 in task b. URLs with no matching task are skipped.
     */
    private void updateProgress(String senderId, String[] urls, int[] progresses) {
        for (int i = 0; i < urls.length; i++) {
            int progress = progresses[i];
            TransferTask task = findTask(urls[i]);
            if (task != null) {
                task.updateProgress(senderId, progress);
            }
        }
    }

    // 发送分发文件指令
    public boolean sendFiles(String[] urls, String[] filePaths) {
        String[] studentIds = getStudentIds();
        // Returns false when there is no client, no students, no URLs, or when the two arrays
        // differ in length.
        if (studentIds == null || studentIds.length <= 0
                || urls.length <= 0 || urls.length != filePaths.length) {
            return false;
        }

        // Only the URLs and receivers go into the message. filePaths are used locally for each
        // task's file name and size.
        MsgFiles msg = new MsgFiles();
        msg.action = 1;
        msg.urls = urls;
        msg.receivers = studentIds;

        boolean sent = send(msg);
        // Tasks are recorded only when send found a connected client, and every new task shares
        // the same studentIds array.
        if (sent) {
            // 同时记录上传进程
            for (int i = 0; i < urls.length; i++) {
                tasks.add(0, new TransferTask(studentIds, urls[i], new File(filePaths[i])));
                Log.i("FilesEventHandler", "发送文件" + urls[i]);
            }
        }
        return sent;
    }

    // 向课堂管理发送取消分发文件的指令
    public void cancelUnfinished() {
        List<String> unfinished = new ArrayList<>();
        for (TransferTask task : tasks) {
            // A task counts as unfinished while its averaged progress is not exactly 100,
            // regardless of its done flag.
            if (task.getProgress() != 100) {
                unfinished.add(task.getUrl());
            }
        }

        // Nothing is sent when tasks is empty or every task is at 100. The result of send is not
        // checked, and the cancelled tasks stay in the list.
        if (unfinished.size() > 0) {
            // 取消全部
            String[] urls = new String[unfinished.size()];
            unfinished.toArray(urls);

            MsgFiles cancel = new MsgFiles();
            cancel.action = 3;
            cancel.urls = urls;
            send(cancel);
        }
    }

    // 发送单个取消文件分发的指令
    public void cancelTask(TransferTask task) {
        // The task stays in tasks, and its progress and done flag are left as they are.
        MsgFiles cancel = new MsgFiles();
        cancel.action = 4;
        cancel.urls = new String[]{task.getUrl()};
        send(cancel);
    }

    public void deliverTask(TransferTask task) {
        MsgFiles msg = new MsgFiles();
        msg.action = 0;
        msg.urls = new String[]{task.getUrl()};

        boolean sent = send(msg);
        // done is set only when send found a connected client for the action-0 message.
        if (sent) {
            task.setDone(true);
        }
    }

    /**
     * Returns null when there is no client and an empty array when there are no students, and
     * sendFiles rejects both.
     */
    private String[] getStudentIds() {
        TeacherClient client = App.getClient();
        if (client != null) {
            List<Student> students = client.getStudents();
            String[] ids = new String[students.size()];
            for (int i = 0; i < students.size(); i++) {
                ids[i] = students.get(i).getId();
            }
            return ids;
        }
        return null;
    }

    /**
     * The result reflects only the isConnected check at the time of the call, not whether the
     * message arrived.
     */
    private boolean send(BaseMsg msg) {
        TeacherClient client = App.getClient();
        if (client != null && client.isConnected()) {
            client.send(null, msg);
            return true;
        }
        return false;
    }
}
