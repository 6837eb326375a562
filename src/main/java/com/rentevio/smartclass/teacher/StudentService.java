/*
 * Runs a bound service whose binder keeps a TCP control connection to a classroom server,
 * registers on it as a teacher and mirrors the student roster the server sends back.
 * ConnectionWorker opens the socket on its own thread, attaches it to the binder and sends the
 * registration message. The binder's handleMessage turns session, roster and heartbeat messages
 * into Runnables posted on the channel; these update the shared student list and notify
 * StudentListener objects. A session-info message drives the fixed order sendTeacherInfo,
 * enableControl, notifySessionStarted, startTeaching, and disableControl on detach reverses it.
 * Disconnect and error callbacks stop the worker and may retry after three seconds through
 * connectTask.
 */
package com.rentevio.smartclass.teacher;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.common.util.AppUtils;
import com.rentevio.common.util.FileCopier;
import com.rentevio.remote.App2;
import com.rentevio.remote.ButtonCallback;
import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.remote.FindServerActivity;
import com.rentevio.remote.Session;
import com.rentevio.remote.SettingsActivity;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.smartclass.msg.MsgClearStudentRoster;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDTeacherInfo;
import com.rentevio.smartclass.msg.MsgRemoveStudent;
import com.rentevio.smartclass.msg.MsgStudentRoster;
import com.rentevio.smartclass.msg.MsgUpdateStudentInfo;
import com.rentevio.smartclass.teacher.album.ImagePicker;
import com.rentevio.smartclass.teacher.handler.FileTransferHandler;
import com.rentevio.smartclass.teacher.handler.LifecycleHandler;
import com.rentevio.smartclass.teacher.handler.QaHandler;
import com.rentevio.smartclass.teacher.handler.SwitchButtonReceiver;
import com.rentevio.smartclass.teacher.handler.TransferTask;
import com.rentevio.smartclass.teacher.profile.TeacherProfile;
import com.netlib.client.BaseRemoteService;
import com.netlib.client.Channel;
import com.netlib.client.ConnectionListener;
import com.netlib.client.TcpClient;
import com.netlib.client.msg.BaseMessage;
import com.soundcloud.android.crop.CropImageActivity;
import com.soundcloud.android.crop.ImageProcActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 学生端控制服务
 */
public class StudentService extends BaseRemoteService {

    /**
     * 上课前台服务通知ID
     */
    private static final int NOTIFICATION_ID = (int) System.nanoTime();

    /**
     * 常规动作，上课前台通知
     */
    private void showForegroundNotification() {
        // Builds a launcher-style intent for MainActivity, so tapping the ongoing notification
        // brings the app's existing task forward; SINGLE_TOP stops a second copy being stacked
        // when it is already on top.
        Context appContext = getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(App.getInstance().getPackageName(), MainActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
                0, intent, 0);
        String textContent = getString(R.string.teacher_notification_content);
        Notification.Builder builder = new Notification.Builder(appContext)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.teacher_notification_title))
                .setContentText(textContent)
                .setTicker(textContent)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
        // From Android 8.0 a notification must name a channel, and the channel id is taken from
        // App2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(App2.getNotificationChannelId());
        }
        Notification notification = builder.build();
        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the user from swiping the notification away
        // during class; it goes away only through hideForegroundNotification.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // NOTIFICATION_ID is fixed for the life of the process, so calling this again on a new
        // connection replaces the same notification instead of adding one.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * 下课动作，清除前台通知
     */
    private void hideForegroundNotification() {
        // Passing true also removes the notification posted by showForegroundNotification.
        stopForeground(true);
    }

    @Override
    protected BaseBinder createBinder(Context appContext) {
        // All connection, roster and teaching state lives in this binder, not on the service
        // itself.
        return new StudentControlBinder(appContext);
    }

    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "学生端控制服务已连接！");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "学生端控制服务断开！");
    }

    /**
     * Serves three roles at once: ConnectionWorker passes it to the TcpClient as both the data
     * handler and the connection listener, and bound UI uses it as the TeacherClient. The
     * destroyed flag blocks every later connect for good. The connected flag makes enableControl
     * and disableControl run once per session. The teaching flag does the same for startTeaching
     * and stopTeaching.
     */
    private class StudentControlBinder extends BaseRemoteService.BaseBinder implements
            ConnectionListener, TeacherClient {

        /**
         * 所有学生
         */
        private final List<StudentInfo> students = new ArrayList<>();

        /**
         * 课程连接中的sessionId
         */
        private String courseSession;

        /**
         * 会话信息
         */
        private MsgHDSessionInfo sessionInfo;

        /**
         * 控制连接
         */
        private ConnectionWorker connection;

        /**
         * 是否已销毁
         */
        private boolean destroyed;

        /**
         * 是否已连接
         */
        private boolean connected;

        /**
         * 是否正在上课
         */
        private boolean teaching;

        private final List<StudentListener> listeners;
        private final List<LifecycleHandler> modules;
        private final SwitchButtonReceiver buttonController;
        private final QaHandler galleryModule;
        private final FileTransferHandler taskRegistry;
        private final ForegroundGuard kioskController;
        private final BroadcastReceiver systemReceiver;

        /**
         * Builds the QA, file-transfer and switch-button handlers into modules in that order and
         * gives each to the base binder, all before connect can run. It then registers the
         * broadcast receiver that onDestroy unregisters; a second onDestroy would make
         * unregisterReceiver throw IllegalArgumentException.
         */
        StudentControlBinder(Context context) {
            super(context);
            kioskController = new ForegroundGuard(context);
            listeners = new ArrayList<>(4);
            modules = new ArrayList<>(8);
            galleryModule = new QaHandler();
            modules.add(galleryModule);
            taskRegistry = new FileTransferHandler();
            modules.add(taskRegistry);
            // Whenever a switch button changes state, kioskController.update() runs, so the
            // foreground guard follows the current button states.
            buttonController = new SwitchButtonReceiver(this, new SwitchButtonReceiver.StateListener() {
                         @Override
                         public void onStateChanged() {
                             kioskController.update();
                         }
                     }
            );
            modules.add(buttonController);
            // 注册所有模块
            for (LifecycleHandler module : modules) {
                // Each module is handed to the base binder only here. enableControl and
                // disableControl later just call register and unregister on the same list.
                addMessageHandler(module);
            }
            // 注册关机、重启及分享文件广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);
            intentFilter.addAction(Intent.ACTION_REBOOT);
            // This custom action carries two parallel string arrays, "files" and "urls", which are
            // matched by index.
            intentFilter.addAction("com.rentevio.ik.Share.files");
            systemReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 分享文件
                    if ("com.rentevio.ik.Share.files".equals(intent.getAction())) {
                        // Share requests that arrive while no session is active are dropped
                        // without any feedback.
                        if (connected) {
                            String[] filePaths = intent.getStringArrayExtra("files");
                            String[] clients = intent.getStringArrayExtra("urls");
                            // Each target needs exactly one file path at the same index. For
                            // example, 2 urls with 3 files fails the length check and nothing is
                            // sent.
                            if (clients == null || filePaths == null || clients.length != filePaths.length) {
                                return;
                            }
                            // When sendFiles reports success, FileTaskActivity opens with
                            // NEW_TASK, because a receiver's context is not an activity. Otherwise
                            // a toast says the students are offline.
                            boolean delivered = taskRegistry.sendFiles(clients, filePaths);
                            if (delivered) {
                                Intent taskIntent = new Intent(context, FileTaskActivity.class);
                                taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(taskIntent);
                            } else {
                                if (connected) {
                                    Toast.makeText(getApplicationContext(), R.string.toast_students_offline, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        return;
                    }
                    // 系统命令
                    destroyed = true;
                    // Shutdown and reboot land here. Setting destroyed first makes connect refuse
                    // any pending reconnect, and then the current worker is stopped.
                    disconnect();
                }
            };
            // Android 13起只收本应用及系统的广播，其他应用不能让这里发送文件
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                StudentService.this.registerReceiver(systemReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                StudentService.this.registerReceiver(systemReceiver, intentFilter);
            }
        }

        /**
         * Flips a button using the state buttonController holds at call time: an active button
         * gets a disable message, an inactive one gets an enable message.
         */
        private void dispatchButton(SwitchButtonReceiver.ButtonType button) {
            if (buttonController.isActivated(button)) {
                buttonController.sendDisable(this, button);
            } else {
                buttonController.sendEnable(this, button);
            }
        }

        /**
         * 当接收到断开连接信号后，断开控制连接并（可选地）重新连接学生端
         *
         * @param tryReconnect 是否尝试重连
         */
        private void scheduleReconnect(boolean tryReconnect) {
            // ConnectionWorker.stop joins the worker thread, so running disconnect on a fresh
            // thread keeps the caller from blocking on that join.
            new Thread() {
                @Override
                public void run() {
                    disconnect();
                    if (tryReconnect) {
                        // Removing before posting leaves a single pending attempt. For example,
                        // two errors 1 s apart produce one connect, 3000 ms after the second.
                        App2.getHandler().removeCallbacks(connectTask);
                        App2.getHandler().postDelayed(connectTask, 3000);
                    }
                }
            }.start();
        }

        /**
         * 根据学生id查找一个学生
         *
         * @param id 学生id
         * @return 学生对象，如果所有学生中没有找到，返回null
         */
        private StudentInfo findStudent(String id) {
            // Walks the list in insertion order and returns the first student whose id equals the
            // given one.
            for (StudentInfo student : students) {
                if (student.getId().equals(id)) {
                    return student;
                }
            }
            return null;
        }

        /**
         * 发送老师信息，代表上课开始
         */
        private void sendTeacherInfo() {
            MsgHDTeacherInfo teacherInfo = new MsgHDTeacherInfo();
            TeacherProfile teacher = TeacherProfile.getInstance();
            // The session id is reused while courseSession is set, so a reconnect within the same
            // class resends the same id. A new UUID is made only after onClientDisconnected clears
            // the field.
            String sessionId = courseSession;
            if (sessionId == null) {
                sessionId = UUID.randomUUID().toString();
                courseSession = sessionId;
                Log.i(getClass().getSimpleName(), "开始上课...");
            }
            teacherInfo.courseSession = sessionId;
            teacherInfo.schoolId = teacher.getSchoolId();
            teacherInfo.schoolName = teacher.getSchoolName();
            teacherInfo.classId = teacher.getClassId();
            teacherInfo.className = teacher.getClassName();
            teacherInfo.teacherId = teacher.getTeacherId();
            teacherInfo.name = teacher.getName();
            teacherInfo.avatar = teacher.getAvatar();
            // 头像为本地文件时，改为发送文件数据
            if (teacherInfo.avatar != null && teacherInfo.avatar.startsWith("file://")) {
                teacherInfo.setData(FileCopier.toBytes(new File(Uri.parse(teacherInfo.avatar).getPath())));
                teacherInfo.avatar = null;
            }
            sendMessage(null, teacherInfo);
        }

        /**
         * Posted by scheduleReconnect. It reads the server address from App2's session at run
         * time, so a changed address is picked up. It does nothing if already connected, if there
         * is no session, or if the address is empty.
         */
        private final Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                Session session = App2.getSession();
                String serverIp = session != null ? session.getServerAddress() : null;
                if (!connected && !TextUtils.isEmpty(serverIp)) {
                    connect(serverIp);
                }
            }
        };

        /**
         * 启用控制功能
         */
        private void enableControl() {
            // connected becomes true only here, on the server's session info, not when the TCP
            // socket opens. isConnected therefore reports a session that has passed
            // authentication.
            if (!connected) {
                connected = true;
                Session session = App2.getSession();
                if (session != null) {
                    // Routes the session's timer button to buttonController. It is always reported
                    // as enabled, and its active state is whatever buttonController holds for
                    // ButtonTimer.
                    session.setTimerCallback(new ButtonCallback() {

                        private final SwitchButtonReceiver.ButtonType button = SwitchButtonReceiver.ButtonType.ButtonTimer;

                        @Override
                        public boolean isEnabled() {
                            return true;
                        }

                        @Override
                        public boolean isActivated() {
                            return buttonController.isActivated(button);
                        }

                        @Override
                        public void activate() {
                            buttonController.sendEnable(StudentControlBinder.this, button);
                        }

                        @Override
                        public void deactivate() {
                            buttonController.sendDisable(StudentControlBinder.this, button);
                        }
                    });
                }
                Context appContext = StudentService.this.getApplicationContext();
                // 激活所有生命周期模块
                for (LifecycleHandler module : modules) {
                    // Each module is registered with the application context; disableControl
                    // undoes this in the same order.
                    module.register(appContext);
                }
                showForegroundNotification();
            }
        }

        /**
         * 停用控制功能
         */
        private void disableControl() {
            // Tears down in this order: session fields and roster, timer callback, modules,
            // teaching state (which also releases the foreground guard), and finally the
            // foreground notification.
            if (connected) {
                connected = false;
                sessionInfo = null;
                students.clear();
                // 移除计时按钮回调
                Session session = App2.getSession();
                if (session != null) {
                    session.setTimerCallback(null);
                }
                Context appContext = StudentService.this.getApplicationContext();
                //停用所有生命周期模块
                for (LifecycleHandler module : modules) {
                    module.unregister(appContext);
                }
                stopTeaching();
                hideForegroundNotification();
            }
        }

        /**
         * 开始上课，在连接到学生端并且成功验证身份后回调
         * {@link #stopTeaching()}
         */
        private void startTeaching() {
            // Repeated session-info messages start teaching only once, so the listener sees a
            // single onTeachingStarted until stopTeaching runs.
            if (!teaching) {
                teaching = true;
                if (teachingListener != null) {
                    teachingListener.onTeachingStarted();
                }
            }
        }

        /**
         * 结束上课
         * {@link #startTeaching()}
         */
        private void stopTeaching() {
            if (teaching) {
                // The foreground guard is released before the flag drops, so the app is no longer
                // pulled to the front once class ends.
                kioskController.release();
                teaching = false;
                if (teachingListener != null) {
                    teachingListener.onTeachingStopped();
                }
            }
        }

        @Override
        public void onDestroy(Context appContext) {
            // destroyed is set before disconnect, so a connectTask still queued on App2's handler
            // cannot open a new worker afterwards. Listeners are cleared so nothing is called back
            // after destruction.
            destroyed = true;
            students.clear();
            listeners.clear();
            disconnect();
            modules.clear();
            StudentService.this.unregisterReceiver(systemReceiver);
            super.onDestroy(appContext);
        }

        /**
         * Recognised messages are wrapped in a Runnable and posted to the channel rather than run
         * on the thread that received them. All other messages go to the base binder and return
         * before any post.
         */
        @Override
        protected void handleMessage(Channel handler, final String evt, final BaseMessage data) {
            Runnable action;
            if (data instanceof MsgHDHeartbeat) {
                // Heartbeats only drive the foreground check while a class is running; outside
                // teaching they are dropped here.
                if (!teaching) {
                    return;
                }
                // The same foregroundCheckTask instance is posted on every heartbeat, so its
                // lazily built lists are made only once.
                action = foregroundCheckTask;
            } else if (data instanceof MsgHDSessionInfo) {
                Log.d("StudentControlBinder", "验证用户通过");
                // This local shadows the field, and the Runnable copies it into the field when it
                // runs on the channel.
                final MsgHDSessionInfo sessionInfo = (MsgHDSessionInfo) data;
                action = new Runnable() {
                    @Override
                    public void run() {
                        StudentControlBinder.this.sessionInfo = sessionInfo;
                        // 发送老师信息，代表开始上课了
                        sendTeacherInfo();
                        // 激活功能
                        enableControl();
                        Session session = App2.getSession();
                        if (session != null) {
                            session.notifySessionStarted();
                        }
                        // 开始上课
                        startTeaching();
                    }
                };
            } else if (data instanceof MsgStudentRoster) {
                final MsgStudentRoster roster = (MsgStudentRoster) data;
                action = new Runnable() {
                    @Override
                    public void run() {
                        // Roster entries are appended to the current list; only
                        // MsgClearStudentRoster or disableControl empty it. A null array changes
                        // nothing and notifies no one.
                        MsgStudentRoster.Student[] studentArray = roster.students;
                        if (studentArray != null) {
                            for (MsgStudentRoster.Student student : studentArray) {
                                StudentInfo info = new StudentInfo(student.id, student.name);
                                info.online = student.online;
                                // The photo is set only when the server sent one.
                                if (student.photo != null) {
                                    info.setPhoto(student.photo);
                                }
                                students.add(info);
                            }
                            Log.i(StudentService.class.getSimpleName(), "加载学生数据");
                            // Listeners receive the live students list, not a copy.
                            for (StudentListener listener : listeners) {
                                listener.onStudentsChanged(StudentControlBinder.this, students);
                            }
                        }
                    }
                };
            } else if (data instanceof MsgClearStudentRoster) {
                action = new Runnable() {
                    @Override
                    public void run() {
                        students.clear();
                        Log.i(StudentService.class.getSimpleName(), "清空学生数据");
                        for (StudentListener listener : listeners) {
                            listener.onStudentsChanged(StudentControlBinder.this, students);
                        }
                    }
                };
            } else if (data instanceof MsgUpdateStudentInfo) {
                final MsgUpdateStudentInfo update = (MsgUpdateStudentInfo) data;
                action = new Runnable() {
                    @Override
                    public void run() {
                        // Merges an update into a known student. Name and photo are overwritten
                        // only when present. A change in online state fires onStudentOnline or
                        // onStudentOffline; otherwise onStudentUpdated fires, even when nothing
                        // changed. For example, a student stored offline who receives online=true
                        // gets onStudentOnline.
                        StudentInfo student = findStudent(update.id);
                        if (student != null) {
                            if (update.name != null) {
                                student.setName(update.name);
                            }
                            if (update.photo != null) {
                                student.setPhoto(update.photo);
                            }
                            if (student.online != update.online) {
                                student.online = update.online;
                                if (student.online) {
                                    Log.i(StudentService.class.getSimpleName(), update.name + "上线");
                                    for (StudentListener listener : listeners) {
                                        listener.onStudentOnline(StudentControlBinder.this, student);
                                    }
                                } else {
                                    Log.i(StudentService.class.getSimpleName(), update.name + "下线");
                                    for (StudentListener listener : listeners) {
                                        listener.onStudentOffline(StudentControlBinder.this, student);
                                    }
                                }
                            } else {
                                Log.i(StudentService.class.getSimpleName(), update.id + "更新信息");
                                for (StudentListener listener : listeners) {
                                    listener.onStudentUpdated(StudentControlBinder.this, student);
                                }
                            }
                        } else {
                            // An unknown id adds a new student and always fires onStudentOnline,
                            // whatever update.online says.
                            student = new StudentInfo(update.id, update.name);
                            student.online = update.online;
                            if (update.photo != null) {
                                student.setPhoto(update.photo);
                            }
                            students.add(student);
                            Log.i(StudentService.class.getSimpleName(), update.name + "上线");
                            for (StudentListener listener : listeners) {
                                listener.onStudentOnline(StudentControlBinder.this, student);
                            }
                        }
                    }
                };
            } else if (data instanceof MsgRemoveStudent) {
                final MsgRemoveStudent remove = (MsgRemoveStudent) data;
                action = new Runnable() {
                    @Override
                    public void run() {
                        // Removing an unknown id is ignored. For a known id, listeners get the
                        // whole list through onStudentsChanged rather than a removal event.
                        StudentInfo student = findStudent(remove.id);
                        if (student != null) {
                            students.remove(student);
                            Log.i(StudentService.class.getSimpleName(), "删除学生" + student.getName());
                            for (StudentListener listener : listeners) {
                                listener.onStudentsChanged(StudentControlBinder.this, students);
                            }
                        }
                    }
                };
            } else {
                super.handleMessage(handler, evt, data);
                return;
            }
            handler.post(action);
        }

        @Override
        public void addTransferTask(TransferTask task) {
            taskRegistry.deliverTask(task);
        }

        private TeachingListener teachingListener;

        @Override
        public void setTeachingListener(TeachingListener listener) {
            this.teachingListener = listener;
        }

        @Override
        public void addStudentListener(StudentListener listener) {
            // A listener already present is ignored. A new one first receives the current roster
            // through onStudentsChanged and is only then added to the list.
            if (listeners.contains(listener)) {
                return;
            }
            listener.onStudentsChanged(this, students);
            listeners.add(listener);
        }

        /**
         * Synchronized with disconnect so worker replacement and teardown never interleave. After
         * destroy it does nothing.
         */
        @Override
        public synchronized void connect(String addr) {
            if (destroyed) {
                return;
            }
            // The same address with a live worker is a no-op. For example, connect(A) twice keeps
            // one worker, while connect(B) stops A's worker (joining its thread) before starting
            // one for B.
            if (connection == null || !connection.host.equals(addr)) {
                if (connection != null) {
                    connection.stop();
                    connection = null;
                }
                connection = new ConnectionWorker(this, addr, 39128);
                connection.start2();
            }
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        protected void onAttached() {
            super.onAttached();
        }

        /**
         * When the base binder reports the connection detached, all per-session state is torn down
         * through disableControl.
         */
        @Override
        protected void onDetached() {
            super.onDetached();
            disableControl();
        }

        @Override
        public void reconnect() {
            // A manual reconnect always retries, after the same 3000 ms delay.
            scheduleReconnect(true);
        }

        @Override
        public synchronized void disconnect() {
            // Blocks until the worker thread exits, because ConnectionWorker.stop joins it;
            // connection is nulled so the next connect builds a fresh worker.
            if (connection != null) {
                connection.stop();
                connection = null;
            }
        }

        @Override
        public void removeTransferTask(TransferTask task) {
            taskRegistry.cancelTask(task);
        }

        @Override
        public void removeStudentListener(StudentListener listener) {
            listeners.remove(listener);
        }

        /**
         * Runs on each heartbeat while teaching. If this app is in the foreground, the top
         * activity's class must be in the allowed list. Otherwise the top package must be one of
         * two camera packages. needReSwitch starts true, so a failure to read the running task
         * brings the app forward.
         */
        private final Runnable foregroundCheckTask = new Runnable() {

            private List<String> allowedActivities;
            private List<String> cameraPackages;

            @Override
            public void run() {
                boolean needReSwitch = true;
                // 为true时检测当前界面是否为白名单中的界面，否则检测当前是否为相机
                if (AppUtils.isForeground(getContext())) {
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> tasks;
                    if (activityManager != null && (tasks = activityManager.getRunningTasks(1)) != null && tasks.size() == 1) {
                        ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
                        if (allowedActivities == null) {
                            allowedActivities = new ArrayList<>(12);
                            allowedActivities.add(FileViewer.class.getName());
                            allowedActivities.add(SettingsActivity.class.getName());
                            allowedActivities.add(FindServerActivity.class.getName());
                            allowedActivities.add(CameraLiveActivity.class.getName());
                            allowedActivities.add(CaptureActivityAnyOrientation.class.getName());
                            allowedActivities.add(ReviewActivity.class.getName());
                            allowedActivities.add(ImagePicker.class.getName());
                            allowedActivities.add(ImageProcActivity.class.getName());
                            allowedActivities.add(CropImageActivity.class.getName());
                            allowedActivities.add(FileSendDialog.class.getName());
                            allowedActivities.add(FileTaskActivity.class.getName());
                        }
                        String topName = runningTaskInfo.topActivity.getClassName();
                        // The match is on the exact class name. For example, SettingsActivity on
                        // top gives false here and leads to release().
                        needReSwitch = !allowedActivities.contains(topName);
                    }
                } else {
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> tasks;
                    if (activityManager != null && (tasks = activityManager.getRunningTasks(1)) != null && tasks.size() == 1) {
                        ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
                        if (cameraPackages == null) {
                            cameraPackages = new ArrayList<>(4);
                            cameraPackages.add("com.android.camera");
                            cameraPackages.add("com.android.camera2");
                        }
                        String topPackageName = runningTaskInfo.topActivity.getPackageName();
                        // Here only the package is compared, so any activity of those two packages
                        // counts as allowed.
                        needReSwitch = !cameraPackages.contains(topPackageName);
                    }
                }
                // bringToFront is called on every heartbeat while something outside the allowed
                // set is on top; an allowed screen releases the guard instead.
                if (needReSwitch) {
                    kioskController.bringToFront();
                } else {
                    kioskController.release();
                }
            }
        };

        @Override
        public void onClientConnected(String evt) {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
        }

        @Override
        public List<StudentInfo> getOnlineStudents() {
            List<StudentInfo> onlines = new ArrayList<>();
            for (StudentInfo student : students) {
                if (student.online) {
                    onlines.add(student);
                }
            }
            return onlines;
        }

        @Override
        public void onClientDisconnected(String evt, int reason) {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
            // reason 1 keeps courseSession, so the next sendTeacherInfo reuses the id, and any
            // other reason ends the class. Only reason 0 skips the reconnect. So reason 1 keeps
            // the session and retries, reason 0 ends it with no retry, and reason 2 ends it and
            // retries.
            if (reason != 1) {
                courseSession = null;
                Log.i(getClass().getSimpleName(), "结束上课.");
            }
            scheduleReconnect(reason != 0);
        }

        @Override
        public void onClientError(String error) {
            // Errors always retry and leave courseSession untouched.
            scheduleReconnect(true);
        }

        @Override
        public Collection<TransferTask> getTransferTasks() {
            // Returns a new list, so callers can iterate while transfers are added or removed.
            return new ArrayList<>(taskRegistry.getTasks());
        }

        @Override
        public void startGalleryQuestion() {
            galleryModule.sendQuestion(this, QAActivity.ContentSource.Gallery);
        }

        @Override
        public void toggleTest() {
            // Each toggle goes through dispatchButton, which picks enable or disable from the
            // button's current state.
            dispatchButton(SwitchButtonReceiver.ButtonType.ButtonTest);
        }

        @Override
        public void toggleRace() {
            dispatchButton(SwitchButtonReceiver.ButtonType.ButtonRace);
        }

        @Override
        public void toggleRandom() {
            dispatchButton(SwitchButtonReceiver.ButtonType.ButtonRandom);
        }

        @Override
        public void toggleDesktopLive() {
            dispatchButton(SwitchButtonReceiver.ButtonType.ButtonDesktopLive);
        }

        @Override
        public void toggleLock() {
            dispatchButton(SwitchButtonReceiver.ButtonType.ButtonLock);
        }

        @Override
        public boolean isTestActive() {
            return buttonController.isActivated(SwitchButtonReceiver.ButtonType.ButtonTest);
        }

        @Override
        public boolean isRaceActive() {
            return buttonController.isActivated(SwitchButtonReceiver.ButtonType.ButtonRace);
        }

        @Override
        public boolean isRandomActive() {
            return buttonController.isActivated(SwitchButtonReceiver.ButtonType.ButtonRandom);
        }

        @Override
        public boolean isLockActive() {
            return buttonController.isActivated(SwitchButtonReceiver.ButtonType.ButtonLock);
        }

        @Override
        public boolean isDesktopLiveActive() {
            return buttonController.isActivated(SwitchButtonReceiver.ButtonType.ButtonDesktopLive);
        }

        @Override
        public void cancelUnfinishedTasks() {
            taskRegistry.cancelUnfinished();
        }

    }

    /**
     * A one-shot worker. connect calls start2 once right after building it, and after stop its
     * binder is null, so it cannot be reused. The flags are atomic because stop runs on the
     * caller's thread while run reads them on the worker thread.
     */
    private static class ConnectionWorker implements Runnable {

        private StudentControlBinder binder;
        private String host;
        private int port;
        private Thread t;
        private TcpClient client;
        private AtomicBoolean started = new AtomicBoolean(false);
        private AtomicBoolean canceling = new AtomicBoolean(false);
        private AtomicBoolean registered = new AtomicBoolean(false);

        ConnectionWorker(StudentControlBinder binder, String host, int port) {
            this.binder = binder;
            this.host = host;
            this.port = port;
        }

        void start2() {
            if (!started.get()) {
                started.set(true);
                t = new Thread(this);
                t.start();
            }
        }

        void stop() {
            if (started.get()) {
                // canceling ends run's wait loop; join then waits for run to return before the
                // client is closed, so run never uses a client that stop has nulled.
                canceling.set(true);
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                t = null;
                // The client is closed first, and then its handler and listener are cleared, so
                // late callbacks cannot reach the binder.
                if (client != null) {
                    client.close();
                    client.setDataHandler(null);
                    client.setConnectionListener(null);
                    client = null;
                }
                // detachConnection is called only if run got as far as attachConnection.
                if (registered.get()) {
                    binder.detachConnection();
                }
                binder = null;
            }
        }

        @Override
        public void run() {
            // Builds the client on the worker thread, turning on heartbeat and timeout before
            // connecting. The binder is set as both data handler and connection listener.
            client = new TcpClient(host, port);
            client.enableHeartbeat();
            client.enableTimeout();
            client.setDataHandler(this.binder);//设置数据处理器
            client.setConnectionListener(this.binder);//设置事件处理器
            if (!canceling.get()) {
                client.connect();//建立接口连接
            }
            // 等待就绪
            while (!canceling.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (client.isConnected()) {
                    break;
                }
            }
            // Attaches the client first, then sends the registration with the teacher user type
            // and the binder's unique id, so sendMessage has a connection to use. Marking
            // registered tells stop to detach later.
            if (!canceling.get()) {
                // 注册
                binder.attachConnection(client);
                registered.set(true);
                MsgHDRegisterInfo registerInfo = new MsgHDRegisterInfo();
                registerInfo.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                registerInfo.uniqueId = String.valueOf(binder.getUniqueId());
                binder.sendMessage(null, registerInfo);
            }
        }
    }

}
