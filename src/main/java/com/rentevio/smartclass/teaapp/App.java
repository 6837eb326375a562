/*
 * Runs at application start. It sets up crash logging under a resolved working directory, sets
 * YKController feature flags from BuildConfig and registers UCrop-based image crop callbacks. It
 * then starts the controller service in that same directory and sets AutoSize screen density. The
 * crash log folder and the service both rely on getWorkingDirectory, which works the path out
 * again on each call. On orientation changes, density is converted again with the design height in
 * portrait or the design width in landscape.
 */
package com.rentevio.smartclass.teaapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.rentevio.common.utils.CrashHandler;
import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.controller.fm.FileViewer;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.AutoSizeConfig;

public class App extends Application {

    /**
     * Picks the Documents folder under app-specific external storage on Android 10 and later. On
     * older versions it uses a WORKING_DIRECTORY folder inside public Documents, but only while
     * external storage is mounted. Nothing here creates the directory.
     */
    private File getWorkingDirectory() {
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                dir = new File(parent, BuildConfig.WORKING_DIRECTORY);
            }
        }
        // Reached when getExternalFilesDir returned null or storage was not mounted; falls back to
        // Documents under the internal files directory.
        if(dir == null){
            dir = new File(getFilesDir(), Environment.DIRECTORY_DOCUMENTS);
        }
        // Logs on every call, and onCreate and each crop request call this again.
        Log.i("文件根目录", dir.getAbsolutePath());
        return dir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash handling is set up before the controller settings and the service start.
        CrashHandler instance = CrashHandler.getInstance();
        instance.init(this);
        // Only names the Logs subfolder; this line does not create it.
        instance.setLogDir(new File(getWorkingDirectory(), "Logs"));

        // set some properties

        // 作为主机
        YKController.isPrimary = true;
        // 作为云资源服务器
        YKController.StudentServiceEnabled = true;
        // 开启微课录制
        YKController.MicroCourseRecorderEnabled = BuildConfig.ENABLE_MICRO_COURSE;
        // 开启远程录播
        YKController.RemoteRecorderEnabled = BuildConfig.ENABLE_RECORDER;
        // 广播跟随投屏
        YKController.BroadcastFollowMiracast = BuildConfig.ENABLE_BROADCAST_FOLLOW_MIRACAST;

        // 电子书包
        FileViewer.EBookNameResId = Util.getIdentifier(this, BuildConfig.ESCHOOLBAG_NAME, "string");

        // 裁剪
        YKController.getInstance().setImageCropper(new YKController.IImageCrop() {
            @Override
            public boolean onCropImageFromActivity(Activity activity, Uri uri) {
                File dir = new File(getWorkingDirectory(), ".temp");
                // Reuses an existing .temp folder or creates it; if neither works, returns false
                // and no crop screen opens.
                if (dir.isDirectory() || dir.mkdirs()) {
                    // The nanoTime suffix gives each crop its own output file rather than
                    // overwriting the last one.
                    File imageFile = new File(dir, "crop_" + System.nanoTime() + ".jpg");
                    UCrop.Options options = new UCrop.Options();
                    options.setAllowedGestures(1, 1, 1);
                    UCrop.of(uri, Uri.fromFile(imageFile))
                            .withOptions(options)
                            .start(activity);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCropImageFromFragment(Activity activity, Fragment fragment, Uri uri) {
                File dir = new File(getWorkingDirectory(), ".temp");
                if (dir.isDirectory() || dir.mkdirs()) {
                    File imageFile = new File(dir, "crop_" + System.nanoTime() + ".jpg");
                    UCrop.Options options = new UCrop.Options();
                    options.setAllowedGestures(1, 1, 1);
                    UCrop.of(uri, Uri.fromFile(imageFile))
                            .withOptions(options)
                            .start(activity, fragment);
                    return true;
                }
                return false;
            }

            @Override
            public Uri onCropImageResult(int requestCode, int resultCode, Intent data) {
                Uri resUri = null;
                // Other request codes are not UCrop's and yield null.
                if (requestCode == UCrop.REQUEST_CROP) {
                    // Success returns the output Uri; an error prints its stack trace, and both
                    // error and cancel return null.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        resUri = UCrop.getOutput(data);
                    } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
                        Throwable t = UCrop.getError(data);
                        if (t != null) {
                            t.printStackTrace();
                        }
                    }
                }
                return resUri;
            }
        });

        // 启动服务
        YKController.getInstance().startService(this, getWorkingDirectory(), true);

        // Scales from the design width and ignores the full device size, with custom fragment
        // adaptation on and logging off.
        AutoSizeConfig.getInstance()
                .setBaseOnWidth(true)
                .setUseDeviceSize(false)
                .setCustomFragment(true)
                .setLog(false);
        // Applies the width-based density to the application resources once at startup.
        AutoSizeCompat.autoConvertDensityBaseOnWidth(getResources(),
                AutoSizeConfig.getInstance().getDesignWidthInDp());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait feeds the design height into the width-based conversion, and landscape feeds
        // the design width.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AutoSizeCompat.autoConvertDensityBaseOnWidth(getResources(),
                    AutoSizeConfig.getInstance().getDesignHeightInDp());
        } else {
            AutoSizeCompat.autoConvertDensityBaseOnWidth(getResources(),
                    AutoSizeConfig.getInstance().getDesignWidthInDp());
        }
    }

}
