/*
 * Acts as the single entry point the app uses to start and stop the connection returned by
 * YK.getConnection(), to connect to or disconnect from servers, and to open the remote display
 * activity. startService has to run first: it keeps the application context weakly, stores the
 * working directory and registers the private ClientState as the connection's state listener.
 * Connect and disconnect events then flow through ClientState to every registered
 * ClientStateListener and, when StudentServiceEnabled allows, start or stop the student service
 * through Config. A static Event instance routes crop, image-load and interception calls to
 * handlers the app supplies, falling back to UCrop and Glide.
 */
package com.rentevio.smartclass.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.OnClientExceptionListener;
import com.rentevio.ik.compat.OnClientStateListener;
import com.rentevio.ik.compat.ServerTest;
import com.rentevio.ik.compat.YK;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.basic.ClassEventHandler;
import com.rentevio.smartclass.controller.basic.ShareFileImpl;
import com.rentevio.smartclass.controller.basic.SwitchButtonEventHandler;
import com.rentevio.smartclass.controller.fm.FileViewer;
import com.rentevio.smartclass.controller.utils.ServerSearchDialog;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.OnClientRegisterListener;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The constructor is private, so getInstance is the only way to obtain the shared controller.
 */
public final class YKController {
    private static final String TAG = "YKController";

    public interface ClientExceptionListener extends OnClientExceptionListener {

    }

    /**
     * Kept here so startService can apply it to a connection that did not yet exist when the
     * listener was set.
     */
    private ClientExceptionListener clientExceptionListener;

    private static YKController manager;

    /**
     * The one object registered as the connection's state listener; it owns the tool windows and
     * both listener lists.
     */
    private final ClientState clientState = new ClientState();

    /**
     * Because the controller is a static singleton, a weak reference stops it from keeping the
     * context alive; getContext yields null before startService or once the context is collected.
     */
    private WeakReference<Context> wContext;
    /**
     * Stays null until startService; while null, onClientConnected never starts the student
     * service, and cropping falls back to activity.getFilesDir().
     */
    private File workingDirectory;

    /**
     * Defaults to false; only requestMouseMode changes it and only isForceMouseMode reads it.
     */
    private boolean forceMouseMode;    // 强制鼠标模式(而不是进度条模式)

    // 界面事件及图片裁剪、加载的分发者
    private static final Event EVENT = new Event();

    /**
     * Cached result of getRemoteDisplayCls; it is computed on the first call and never reset.
     */
    private Class<?> displayCls;

    /**
     * startService sets this flag and the next two to false when YK.isAdmin() is false, so values
     * assigned before startService do not survive it for such accounts.
     */
    public static boolean RemoteRecorderEnabled = true;      // 远程屏幕录制功能开启标记
    public static boolean MicroCourseRecorderEnabled = false;  // 微课录制功能开启标记
    public static boolean StudentServiceEnabled = false;
    public static boolean CloseDisplayWhileDisconnect = false;
    public static boolean BroadcastFollowMiracast = false;
    public static boolean isPrimary = false;
    public static int ToolExpandIcon = 0;
    public static int ToolCollapseIcon = 0;

    /**
     * A single slot: each set replaces the previous listener, and
     * notifyRemoteDisplayVisibilityChanged is what calls it.
     */
    private OnRemoteDisplayVisibilityChangedListener remoteDisplayVisibilityChangedListener;

    public interface OnRemoteDisplayVisibilityChangedListener {
        void onRemoteDisplayVisibilityChanged(boolean visible);
    }

    /**
     * Both methods return true to mean the event was handled; Event returns false for both when no
     * listener is set.
     */
    public interface OnEventListener {
        boolean onInterceptSearchServer(Context context, int port);

        boolean onInterceptTakePhotoData(Uri data);
    }

    /**
     * The two crop methods return true once a crop has been started, and onCropImageResult returns
     * the cropped image's Uri, or null if there is none.
     */
    public interface IImageCrop {
        boolean onCropImageFromActivity(Activity activity, Uri picture);

        boolean onCropImageFromFragment(Activity activity, Fragment fragment, Uri picture);

        Uri onCropImageResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * The Glide fallback in Event passes indeterminateSize to placeholder and indeterminateColor
     * to error, so for that path both must be drawable resource ids.
     */
    public interface IImageLoder {
        void onLoadImage(ImageView target, Uri image, int indeterminateSize, int indeterminateColor, long cacheKey);
    }

    // 一些界面拦截事件
    public static final class Event implements OnEventListener, IImageCrop, IImageLoder {
        /**
         * Filled in once by the static block below; it stays false if UCropActivity cannot be
         * loaded.
         */
        private static boolean SupportUCrop;

        static {
            try {
                final Class<?> cls = Class.forName("com.yalantis.ucrop.UCropActivity");
                // Becomes true whenever the class lookup succeeds; a ClassNotFoundException leaves
                // it false and only prints the stack trace.
                SupportUCrop = (cls != null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * These three fields are set through the YKController setters, and because EVENT is
         * static, every caller shares them.
         */
        private OnEventListener eventListener;
        private IImageCrop imageCropper;
        private IImageLoder imageLoder;

        @Override
        public boolean onInterceptSearchServer(Context context, int port) {
            return eventListener != null && eventListener.onInterceptSearchServer(context, port);
        }

        @Override
        public boolean onInterceptTakePhotoData(Uri data) {
            return eventListener != null && eventListener.onInterceptTakePhotoData(data);
        }

        @Override
        public boolean onCropImageFromActivity(Activity activity, Uri picture) {
            // Precedence is an external cropper first, then UCrop if present, otherwise false,
            // which means no crop was started.
            if (imageCropper != null) {
                Log.i(TAG, "调用外部图片裁剪工具, From activity");
                return imageCropper.onCropImageFromActivity(activity, picture);
            }
            if (SupportUCrop) {
                Log.i(TAG, "调用UCrop图片裁剪工具, From activity");
                final YKController manager = YKController.getInstance();
                // Example: with a working directory of /w, the output is
                // /w/.temp/crop_<nanoTime>.jpg; without one it goes under the activity's files
                // directory.
                File folder = manager.getWorkingDirectory();
                if (folder == null) {
                    folder = activity.getFilesDir();
                }
                folder = new File(folder, ".temp");
                // If .temp is neither an existing directory nor creatable, the method falls
                // through and returns false, so no crop starts.
                if (folder.isDirectory() || folder.mkdirs()) {
                    // A nanoTime suffix gives each crop its own file, so a new crop does not
                    // overwrite an earlier output.
                    final File cropFile = new File(folder, "crop_" + System.nanoTime() + ".jpg");
                    final UCrop.Options options = new UCrop.Options();
                    options.setAllowedGestures(1, 1, 1);
                    final Uri cropUri = Uri.fromFile(cropFile);
                    // UCrop returns its result to the activity's onActivityResult under
                    // UCrop.REQUEST_CROP, and onCropImageResult reads it from there.
                    UCrop.of(picture, cropUri)
                            .withOptions(options)
                            .start(activity);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onCropImageFromFragment(Activity activity, Fragment fragment, Uri picture) {
            if (imageCropper != null) {
                Log.i(TAG, "调用外部图片裁剪工具, From fragment");
                return imageCropper.onCropImageFromFragment(activity, fragment, picture);
            }
            if (SupportUCrop) {
                Log.i(TAG, "调用UCrop图片裁剪工具, From fragment");
                final YKController manager = YKController.getInstance();
                File folder = manager.getWorkingDirectory();
                if (folder == null) {
                    folder = activity.getFilesDir();
                }
                folder = new File(folder, ".temp");
                if (folder.isDirectory() || folder.mkdirs()) {
                    final File cropFile = new File(folder, "crop_" + System.nanoTime() + ".jpg");
                    final UCrop.Options options = new UCrop.Options();
                    options.setAllowedGestures(1, 1, 1);
                    final Uri cropUri = Uri.fromFile(cropFile);
                    UCrop.of(picture, cropUri)
                            .withOptions(options)
                            .start(activity, fragment);
                    return true;
                }
            }
            return false;
        }

        @Override
        public Uri onCropImageResult(int requestCode, int resultCode, Intent data) {
            // An external cropper receives every result, whatever its request code, and its answer
            // is returned unchanged.
            if (imageCropper != null) {
                return imageCropper.onCropImageResult(requestCode, resultCode, data);
            }
            // Without an external cropper, only UCrop.REQUEST_CROP is handled; any other request
            // code yields null.
            if (SupportUCrop && requestCode == UCrop.REQUEST_CROP) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        return UCrop.getOutput(data);
                    }
                }
                // On a UCrop error the throwable is only printed and the method still returns
                // null, so null covers cancel, error and unrelated requests alike.
                if (resultCode == UCrop.RESULT_ERROR) {
                    if (data != null) {
                        final Throwable throwable = UCrop.getError(data);
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onLoadImage(ImageView target, Uri image, int indeterminateSize, int indeterminateColor, long cacheKey) {
            // A custom loader replaces Glide completely; nothing below runs.
            if (imageLoder != null) {
                imageLoder.onLoadImage(target, image, indeterminateSize, indeterminateColor, cacheKey);
                return;
            }
            RequestOptions glideOptions = new RequestOptions()
                    .skipMemoryCache(false)
                    .placeholder(indeterminateSize)
                    .error(indeterminateColor);
            // A positive cacheKey becomes the signature's modification time, so a new key makes
            // Glide treat the image as new; a key of 0 or less keeps Glide's default cache key.
            if (cacheKey > 0) {
                glideOptions = glideOptions.signature(new MediaStoreSignature("", cacheKey, 0));
            }
            if (image.getScheme() != null && "android.resource://".startsWith(image.getScheme())) {
                glideOptions = glideOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            // Glide ties the request to the target view's context, and the result is shown in that
            // ImageView.
            Glide.with(target.getContext())
                    .load(image)
                    .apply(glideOptions)
                    .into(target);
        }
    }

    /**
     * Receives the connection callbacks after startService and passes them on to app listeners,
     * the student service and the tool windows.
     */
    private static class ClientState implements OnClientStateListener {
        /**
         * Guarded by a synchronized list; every notification loop iterates over a copy, so a
         * listener may remove itself inside its callback.
         */
        private List<ClientStateListener> clientStateListeners = Collections.synchronizedList(
                new LinkedList<ClientStateListener>()
        );

        /**
         * A plain list that is iterated without a copy, so a listener must not add or remove
         * student listeners from inside its callback, or the loop throws
         * ConcurrentModificationException.
         */
        private final List<StudentServiceStateListener> studentServiceStateListeners = new ArrayList<>(4);

        /**
         * Both tools are created together on the first connect and hidden and dropped on
         * disconnect.
         */
        private MiracastTools miraTools;         // 投屏助手
        private YK5Tools ykTools;             // 老远控

        /**
         * Set true only when onClientConnected's three conditions hold, and reset on every
         * disconnect.
         */
        private boolean supportStudentInteract;       //是否支持发送学生端

        // 服务器IP
        private String serverIp;

        /**
         * Duplicates, as judged by equals, are ignored, so a listener added twice is still
         * notified once per event.
         */
        private void addListener(ClientStateListener listener) {
            if (clientStateListeners.contains(listener)) {
                return;
            }
            clientStateListeners.add(listener);
            // 如果此时是已经连接上的状态，需要通知一下新加进来的监听
            final IConnection connection = YK.getConnection();
            // Replays the connected event to a listener added late, so it gets the same first call
            // as listeners added before the connection.
            if (connection != null && connection.isConnected()) {
                listener.onClientConnected(connection.getServerIp());
            }
        }

        private void removeListener(ClientStateListener listener) {
            clientStateListeners.remove(listener);
        }

        @Override
        public void onClientConnected(IConnection connection) {
            // The address is stored before the context check, so even if the early return below
            // happens, disconnect can still report it; that return skips the tools and listener
            // notification.
            serverIp = connection.getServerIp();

            final Context context = YKController.getInstance().getContext();
            if (context == null) {
                Log.e(TAG, "context为null");
                return;
            }

            final File workingDir = YKController.getInstance().getWorkingDirectory();
            // 如果开启了学生端功能且服务器支持，则启动学生端功能
            if (YKController.StudentServiceEnabled && workingDir != null && connection.isSupportStudentInteract()) {
                // 支持发送学生端
                supportStudentInteract = true;
                // 如果学生端没有启动则启动它
                if (Config.getRemoteControl() == null) {
                    // Config.getRemoteControl() returning non-null means the service already runs,
                    // so a reconnect does not initialise it a second time.
                    startStudentService(context, workingDir, serverIp);
                }
            }
            // 否则关闭学生端功能
            else if (YKController.StudentServiceEnabled) {
                // Reached only when the flag is on but the working directory is missing or the
                // server lacks support.
                stopStudentService(context);
            }

            // The tools are created only while none exist, so a repeated connect event without a
            // disconnect keeps the current instances.
            if (miraTools == null) {
                miraTools = new MiracastTools(context);
                miraTools.show();
                ykTools = new YK5Tools(context);
            }

            // 回调老师端连接状态
            for (ClientStateListener listener : new ArrayList<>(clientStateListeners)) {
                listener.onClientConnected(serverIp);
            }
        }

        @Override
        public void onClientDisconnected(IConnection connection) {
            // The flag is cleared first, so isSupportStudentInteract is already false when the
            // listeners below are called.
            supportStudentInteract = false;
            // 通知老师端连接服务器状态
            for (ClientStateListener listener : new ArrayList<>(clientStateListeners)) {
                // Listeners are told before the tools are hidden and the student service is
                // stopped.
                listener.onClientDisconnected(serverIp);
            }
            // 投屏助手工具
            if (miraTools != null) {
                miraTools.hide();
                miraTools = null;
            }
            // 旧远控工具
            if (ykTools != null) {
                ykTools.hide();
                ykTools = null;
            }
            final Context context = YKController.getInstance().getContext();
            // 关闭学生端功能
            if (YKController.StudentServiceEnabled && context != null) {
                stopStudentService(context);
            }
            // 如果服务器地址恰恰就是刚刚断开连接的那个，则清空最近服务器地址
            final String lastServerAddress = connection.getLastServerAddress();
            // History is cleared only when the stored last address is the server just lost; any
            // other remembered address is left alone.
            if (lastServerAddress != null && lastServerAddress.equals(serverIp)) {
                connection.clearServerAddressHistory();
            }
            // 关闭正在显示的文档
            FileViewer.closePage();
        }

        // 通知所有学生端状态监听
        private void notifyStudentServiceStateChanged() {
            // Returns early when there are no listeners, so Config.getRemoteControl() is not
            // consulted.
            if (studentServiceStateListeners.isEmpty()) {
                return;
            }
            for (StudentServiceStateListener listener : studentServiceStateListeners) {
                notifyStudentServiceStateChanged(listener);
            }
        }

        // 通知某个学生端状态
        private void notifyStudentServiceStateChanged(StudentServiceStateListener listener) {
            if (listener == null) {
                return;
            }
            // 在执行学生端回调之前先检查一下学生端是否存在
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                listener.onStudentServiceAvailable(remoteControl);
            } else {
                listener.onStudentServiceNotAvailable();
            }
        }

        /**
         * A new listener is told the current state at once instead of waiting for the next change.
         */
        private void addStudentServiceStateListener(StudentServiceStateListener listener) {
            if (studentServiceStateListeners.contains(listener)) {
                return;
            }
            studentServiceStateListeners.add(listener);
            notifyStudentServiceStateChanged(listener);
        }

        private void removeStudentServiceStateListener(StudentServiceStateListener listener) {
            studentServiceStateListeners.remove(listener);
        }

        private void startStudentService(Context context, final File mWorkingDirectory, final String serverIp) {
            // Config.init is given a callback; the service's setup happens only once that callback
            // reports a connection.
            Config.init(context, mWorkingDirectory, Config.ClientType.Custom, new Config.ServiceConnection() {
                @Override
                public void onServiceConnected(final IRemoteControl remoteControl) {
                    // 此时后台已经启动成功了，获取学生端实例
                    // 注册教学行为处理
                    remoteControl.registerEventHandler(new ClassEventHandler());
                    remoteControl.registerEventHandler(new SwitchButtonEventHandler());  //开关视频
                    remoteControl.registerEventHandler(new ShareFileImpl()); //在线练习
                    // 设置登录相关信息
                    remoteControl.setOnClientRegisterListener(new OnClientRegisterListener() {
                        // 编码客户机注册信息
                        @Override
                        public Msg onEncodeClientInfo() {
                            // The registration message marks this client as a teacher and carries
                            // the device id that the remote control reports.
                            final MsgHDRegisterInfo registerInfo = new MsgHDRegisterInfo();
                            registerInfo.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                            registerInfo.uniqueId = remoteControl.getClientDeviceId();
                            return registerInfo;
                        }

                        // 解码服务器信息
                        @Override
                        public ServerInfo onDecodeServerInfo(Msg respMsg) {
                            // Only a MsgHDSessionInfo reply is decoded, and its numeric sessionId
                            // is turned into a string; any other message yields null.
                            if (respMsg instanceof MsgHDSessionInfo) {
                                final MsgHDSessionInfo info = (MsgHDSessionInfo) respMsg;
                                return new ServerInfo(String.valueOf(info.sessionId), info.teacherName);
                            }
                            return null;
                        }
                    });
                    // 使用刚刚登录的那个IP尝试连接学生端，看是否能连上学生端
                    remoteControl.connectFromUser(serverIp, 39128);
                    // 刷新工具条状态
                    ClientState.this.updateTools();

                    // 告诉UI学生端已经启动
                    ClientState.this.notifyStudentServiceStateChanged();
                }

                @Override
                public void onServiceDisconnected(int exitCode) {
                    // 刷新工具条状态
                    ClientState.this.updateTools();

                    // 告诉UI学生端已经退出
                    ClientState.this.notifyStudentServiceStateChanged();
                }
            });
        }

        private void stopStudentService(Context context) {
            Config.uninit(context, false);
        }

        /**
         * This method and the two below do nothing when no tools exist, for example before the
         * first connect or after a disconnect.
         */
        private void requestGlobalToolsInvisible(boolean silence) {
            if (ykTools != null) {
                ykTools.requestInvisible(silence);
            }
        }

        private void requestGlobalToolsCollapse() {
            if (ykTools != null) {
                ykTools.collapse();
            }
        }

        private void updateTools() {
            if (ykTools != null) {
                ykTools.updateState();
            }
        }
    }

    /**
     * Creates the instance lazily; the lock is taken only while no instance has been created yet.
     */
    public static YKController getInstance() {
        // 双重校验锁定
        if (manager == null) {
            synchronized (YKController.class) {
                if (manager == null) {
                    manager = new YKController();
                }
            }
        }
        return manager;
    }

    private YKController() {
    }

    /**
     * Context会泄露，所以使用WeakReference进行保持<br/><br/>
     *
     * Context may leak, so use WeakReference to save Context.<br/>
     */
    private Context getContext() {
        return wContext != null ? wContext.get() : null;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    // 服务器IP地址
    public String getServerIp() {
        // Reads the live connection each time, unlike ClientState.serverIp, which keeps the last
        // address after a disconnect.
        final IConnection connection = YK.getConnection();
        return connection != null ? connection.getServerIp() : null;
    }

    // 服务器名称
    public String getServerName() {
        final IConnection connection = YK.getConnection();
        return connection != null ? connection.getServerName() : null;
    }

    // 远控服务是否已经启动
    public boolean isServiceActivated() {
        final IConnection connection = YK.getConnection();
        // True as soon as a connection object exists, whether or not it is connected; isConnected
        // checks the connection state.
        return connection != null;
    }

    // 启动服务
    public void startService(Context context, File workingDirectory) {
        // Uses true for localDispatcher.
        startService(context, workingDirectory, true);
    }

    /**
     * 真正的启动服务<br/><br/>
     * Actually starting service.<br/>
     *
     * @param localDispatcher 本地地址分发 <br/>
     *                        Local address distribution<br/>
     */
    public synchronized void startService(Context context, File workingDirectory, boolean localDispatcher) {
        // Only the application context is kept, so the weak reference points at a long-lived
        // context; a null context throws NullPointerException here.
        context = context.getApplicationContext();

        wContext = new WeakReference<>(context);
        this.workingDirectory = workingDirectory;

        YK.init(context, localDispatcher);
        FileViewer.createDocumentRootDir(context, workingDirectory);    // 创建文档根目录
        final IConnection connection = YK.getConnection();
        // Applies the exception listener stored by an earlier setClientExceptionListener call.
        connection.setOnClientExceptionListener(clientExceptionListener);
        connection.addOnClientStateListener(clientState); // 全局监听老师端服务状态
        // Non-admin accounts override the three feature flags, whatever the app set before.
        if (!YK.isAdmin()) {
            StudentServiceEnabled = false;   // 不是admin账号，不能开启学生端功能
            RemoteRecorderEnabled = false; // 不是admin账号，不能开启远程录制
            MicroCourseRecorderEnabled = false;  // 不是admin账号，不能开启微课录制
        }
    }

    /**
     * 停止服务<br/><br/>
     *
     * Stop service.
     */
    public synchronized void stopService(Context context) {
        // Leaves the stored context, working directory and registered listeners untouched.
        YK.uninit(context.getApplicationContext());
    }

    /**
     * 客户机是否已经连接到了服务器<br/><br/>
     *
     * Whether computers connect to the server.
     */
    public boolean isConnected() {
        final IConnection connection = YK.getConnection();
        return connection != null && connection.isConnected();
    }

    /**
     * 连接服务器<br/><br/>
     *
     * Connect to the server
     *
     * @param ips 服务器地址
     */
    public void connect(String... ips) {
        // Example: connect("a") connects straight to a; connect("a", "b") probes both on 37373 and
        // connects to the first that answers.
        if (ips.length == 1) {
            connect(ips[0], 37373);
        } else {
            // 测试多个地址，连接第一个找到的服务器
            final ServerTest test = new ServerTest(ips, 37373);
            // The callback stops the test and removes itself, so only the first server found gets
            // a connection.
            test.setOnFindServerListener(server -> {
                connect(server.ip, server.port);
                test.forceStop(false);
                test.setOnFindServerListener(null);
            });
            test.start();
        }
    }

    private void connect(String ip, int port) {
        final IConnection connection = YK.getConnection();
        // Does nothing when no connection exists, for example before startService.
        if (connection != null) {
            connection.connectFromUser(ip);
        }
    }

    /**
     * 断开服务器连接，如果没有连接，则什么也不会发生<br/><br/>
     *
     * Disconnect, if not connected, nothing will happen.
     */
    public void disconnect() {
        final IConnection connection = YK.getConnection();
        // Does nothing when no connection exists.
        if (connection != null) {
            connection.disconnectFromUser();
        }
    }

    /**
     * 返回上次连接的服务器地址<br/><br/>
     *
     * Return the last connected server address.
     */
    public String getLastServerAddress() {
        final IConnection connection = YK.getConnection();
        // Returns null when no connection exists.
        if (connection != null) {
            return connection.getLastServerAddress();
        }
        return null;
    }

    /**
     * 清空上次连接的服务器<br/><br/>
     *
     * Empty last connection server
     */
    public void clearServerAddressHistory() {
        final IConnection connection = YK.getConnection();
        // Does nothing when no connection exists.
        if (connection != null) {
            connection.clearServerAddressHistory();
        }
    }

    /**
     * 添加学生端状态监听<br/><br/>
     *
     * Add listener connection state of student
     */
    public void addStudentServiceStateListener(StudentServiceStateListener listener) {
        // The listener is called at once with the current service state.
        clientState.addStudentServiceStateListener(listener);
    }

    /**
     * 移除学生端状态监听<br/><br/>
     *
     * Remove listener connection state of student
     */
    public void removeStudentServiceStateListener(StudentServiceStateListener listener) {
        clientState.removeStudentServiceStateListener(listener);
    }

    /**
     * 通知所有UI实例，学生端状态改变了<br/><br/>
     *
     * Notify all UI changed state of student
     */
    public void notifyStudentServiceStateChanged() {
        // Sends the current state again to every student listener.
        clientState.notifyStudentServiceStateChanged();
    }

    /**
     * 添加服务器连接状态监听<br/><br/>
     *
     * Add listener
     */
    public void addClientStateListener(ClientStateListener listener) {
        // 全局监听老师端服务状态，当Context没绑定到Activity/Dialog时可与此处进行添加监听
        clientState.addListener(listener);
    }

    /**
     * 移除服务器连接状态监听<br/><br/>
     *
     * Remove listener
     */
    public void removeClientStateListener(ClientStateListener listener) {
        // Stops notifications to the given listener.
        clientState.removeListener(listener);
    }

    /**
     * 设置连接服务器出异常监听<br/><br/>
     *
     * Set exception listener
     */
    public void setClientExceptionListener(ClientExceptionListener clientExceptionListener) {
        // The listener is stored for future connections and also applied to a live one, so calling
        // this before or after startService has the same effect.
        this.clientExceptionListener = clientExceptionListener;

        final IConnection connection = YK.getConnection();
        if (connection != null) {
            connection.setOnClientExceptionListener(clientExceptionListener);
        }
    }

    /**
     * 服务器是否支持与学生端进行交互<br/><br/>
     *
     * Whether the server supports interaction with students.
     */
    public final boolean isSupportStudentInteract() {
        // Reflects the most recent connect or disconnect, as decided in ClientState.
        return clientState.supportStudentInteract;
    }

    /**
     * 请求全局工具条不可见<br/><br/>
     *
     * Request global tools invisible.
     */
    public final void requestGlobalToolsInvisible(boolean silence) {
        // Has no effect while the tools do not exist.
        clientState.requestGlobalToolsInvisible(silence);
    }

    /**
     * 收缩全局工具条<br/><br/>
     *
     * Collapse global tools.
     */
    public final void requestGlobalToolsCollapse() {
        clientState.requestGlobalToolsCollapse();
    }

    /**
     * 设置远控页面是否强制为鼠标模式<br/><br/>
     *
     * Set whether the remote display is forced into mouse mode.
     * @param forceMouseMode    true(鼠标模式) ，false(进度条模式)<br/>
     *                          true(mouse mode)，false(progress bar move)
     */
    public final void requestMouseMode(boolean forceMouseMode) {
        // Read through isForceMouseMode; it does not reset on disconnect.
        this.forceMouseMode = forceMouseMode;
    }

    // 是否强制为鼠标模式(而不是进度条模式)
    final boolean isForceMouseMode() {
        return forceMouseMode;
    }

    /**
     * When the remote display is visible, any active Miracast on the connection is stopped, then
     * the tools refresh and the listener gets the current visibility.
     */
    final void notifyRemoteDisplayVisibilityChanged() {
        if (isRemoteDisplayVisible()) {
            final IConnection connection = YK.getConnection();
            if (connection != null) {
                final IMediaLive mediaLive = connection.getMediaLiveStudio();
                if (mediaLive != null && mediaLive.isMiracastActivated()) {
                    mediaLive.stopMiracast();
                }
            }
        }
        clientState.updateTools();
        if (remoteDisplayVisibilityChangedListener != null) {
            // Visibility is read again here, so the listener receives the state at the moment it
            // is called.
            remoteDisplayVisibilityChangedListener.onRemoteDisplayVisibilityChanged(isRemoteDisplayVisible());
        }
    }

    /**
     * 设置远程页面可见状态改变监听
     */
    public void setOnRemoteDisplayVisibilityChangedListener(OnRemoteDisplayVisibilityChangedListener remoteDisplayVisibilityChangedListener) {
        this.remoteDisplayVisibilityChangedListener = remoteDisplayVisibilityChangedListener;
    }

    /**
     * 查找所有Activity类的方式来比较是否继承 MainActivity
     * "查找自定义远程控制页面"，如果没有使用默认的页面
     *
     * @return {@link MainActivity}
     */
    public Class<?> getRemoteDisplayCls(Context context) {
        // Scans the manifest's activities for a subclass of MainActivity; the result, or
        // MainActivity as the default, is cached for later calls.
        if (displayCls == null) {

            final PackageManager pm = context.getPackageManager();
            try {
                final PackageInfo info = pm.getPackageInfo(context.getApplicationContext().getPackageName(),
                        PackageManager.GET_ACTIVITIES);

                // 依次遍历AndroidManifest.xml中的Activity
                for (ActivityInfo actInfo : info.activities) {
                    final Class<?> cls = Class.forName(actInfo.name);

                    // 跳过MainActivity本身
                    if (cls == MainActivity.class) {
                        continue;
                    }

                    // instanceof 比较是否继承{@link MainActivity}
                    if (cls.newInstance() instanceof MainActivity) {
                        // The loop does not stop at a match, so when several subclasses exist, the
                        // last one in manifest order wins.
                        displayCls = cls;
                        Log.i(TAG,"自定义远程控制页面：" + actInfo.name);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Also reached when the scan failed part way, unless a subclass had already been found
            // before the exception.
            if (displayCls == null) {
                displayCls = MainActivity.class;
            }
        }
        return displayCls;
    }

    /**
     * 显示搜索服务器界面,不包含页面跳转逻辑<br/><br/>
     *
     * Does not include the search page of the page jump logic.
     */
    public Dialog showSearchServerDialog(Activity activity) {
        // Returns the dialog that is already showing, so the caller can dismiss it.
        final Dialog dialog = new ServerSearchDialog(activity);
        dialog.show();
        return dialog;
    }

    /**
     * 进行连接服务器操作<br/><br/>
     *
     * Connection operation of server
     */
    public void connectFromQRCode(Context context, String result) {
        ServerSearchDialog.connectFromQRCode(context, result);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that are not scanner codes, and
        // contents are null when the scan was cancelled; both cases are ignored.
        if (ServerSearchDialog.isSupportDefaultQRCodeScanner()) {
            final Context context = getContext();
            final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null && scanResult.getContents() != null) {
                // A context exists only after startService, so a scan that finishes earlier is
                // ignored.
                if (context != null) {
                    connectFromQRCode(context, scanResult.getContents());
                }
            }
        }
    }

    /**
     * 打开远控页面<br/><br/>
     *
     * Open remote display.
     */
    public void openRemoteDisplay(Context context) {
        openRemoteDisplay(context, false);
    }

    /**
     * 打开远控页面
     *
     * Open remote display
     *
     * @param disableMainTools  是否禁用主工具条<br/>
     *                          Whether to disable the main tools.
     */
    public void openRemoteDisplay(Context context, boolean disableMainTools) {
        // The target class comes from getRemoteDisplayCls, so a custom MainActivity subclass is
        // opened when one is declared.
        final Intent intent = new Intent(context, getRemoteDisplayCls(context));
        intent.putExtra("disable_main_tools", disableMainTools);
        if (!(context instanceof Activity)) {
            // A context that is not an Activity cannot start an activity without
            // FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP reuses an existing instance in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    /**
     * 退出远程显示<br/><br/>
     *
     * Exit remote display.
     */
    public void closeRemoteDisplay() {
        MainActivity.finishActivity();
    }

    /**
     * 远控页面是否在前台<br/><br/>
     */
    public boolean isRemoteDisplayVisible() {
        return MainActivity.isActivated();
    }

    public static Event getEvent() {
        // The same Event object is returned to every caller, so handlers set through the setters
        // apply everywhere.
        return EVENT;
    }

    /**
     * 设置远控界面监听器<br/><br/>
     *
     * Set display listener.
     */
    public void setEventListener(OnEventListener eventListener) {
        // Replaces any earlier listener; null makes both intercept methods return false.
        EVENT.eventListener = eventListener;
    }

    /**
     * 设置拍照图片裁剪器<br/><br/>
     *
     * Set crop image interface.
     */
    public void setImageCropper(IImageCrop imageCropper) {
        // Replaces any earlier cropper; null restores the UCrop fallback.
        EVENT.imageCropper = imageCropper;
    }

    public void setImageLoader(IImageLoder imageLoder) {
        // Replaces any earlier loader; null restores the Glide fallback.
        EVENT.imageLoder = imageLoder;
    }

    /**
     * Both methods receive the server address as a string, and a listener added while connected
     * gets onClientConnected immediately.
     */
    public interface ClientStateListener {
        void onClientConnected(String address); // 客户端连接到服务器

        void onClientDisconnected(String address); // 客户端从服务器端断开
    }

    /**
     * Exactly one of these two methods is called on each notification, chosen by whether
     * Config.getRemoteControl() returns an instance.
     */
    public interface StudentServiceStateListener {
        void onStudentServiceAvailable(IRemoteControl remoteControl);

        void onStudentServiceNotAvailable();
    }
}
