/*
 * Checks for a newer app build and downloads it, from a headless fragment that
 * checkUpdate(activity) attaches. Once the host activity exists, it fetches a JSON list from
 * BuildConfig.UPGRADE_URL and shows a dialog if the matching entry has a higher versionCode.
 * Accepting starts a worker thread that streams the https file into the working directory behind a
 * progress dialog. requestLock and downloadCancelled coordinate that thread with stopDownload,
 * which runs on dialog cancel and in onDestroyView and joins the thread. One lazily built
 * OkHttpClient serves both requests.
 */
package com.rentevio.smartclass.teaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.IOUtil;
import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.controller.YKController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeFragment extends BaseFragment {
    private static String TAG = UpgradeFragment.class.getSimpleName();
    @Nullable
    private AlertDialog dialog;
    @Nullable
    private Uri uri;
    /**
     * Guards downloadCancelled and downloadCall between the worker thread and stopDownload on the
     * calling thread.
     */
    private final Object requestLock = new Object();
    /**
     * Set by stopDownload; the worker checks it before creating the call and, after a failed save,
     * to pick the log message.
     */
    private boolean downloadCancelled = false;
    @Nullable
    private Call downloadCall;
    @Nullable
    private Thread downloadTask;

    /**
     * 检测版本升级
     *
     * @param activity FragmentActivity
     */
    public static void checkUpdate(FragmentActivity activity) {
        // Removes any instance under the same tag and adds a new one in the same transaction, so
        // at most one check fragment is attached and each call starts a fresh check.
        final String tag = UpgradeFragment.class.getName();
        final FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment);
        }
        fragment = new UpgradeFragment();
        ft.add(fragment, tag);
        ft.commit();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The check starts only once the host activity exists, because a newer version ends in a
        // dialog that needs getActivity().
        checkUpdate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels and joins any download thread before dismissing the dialog, so the worker has
        // finished by the time the view is torn down.
        stopDownload();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showUpdateDialog(UpgradeInfo upgradeInfo) {
        final Activity activity = getActivity();
        // Responses can arrive after the fragment is detached, and then no dialog is shown.
        if (activity == null || !isAdded()) {
            return;
        }
        // Kept in the field so the positive button reads the same URI.
        uri = Uri.parse(upgradeInfo.url);
        // The format string receives the version name; String.valueOf turns a null name into the
        // text "null".
        String msg = String.format(activity.getString(R.string.tsone__upgrade_message), String.valueOf(upgradeInfo.versionName));
        dialog = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(R.string.tsone__action_upgrade, (dialog, which) -> {
                    toBrowser(activity, uri);
                })
                .setNegativeButton(R.string.tsone__action_not_upgrade, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void toBrowser(Context context, Uri uri) {
        // 只从https下载，文件名只取最后一段的名称，保存在工作目录之内
        if ("https".equals(uri.getScheme())) {
            File wd = YKController.getInstance().getWorkingDirectory();
            // Only https URLs download; any other scheme does nothing. The file name is the last
            // path segment with directories stripped by File.getName, so a path ending in
            // /dl/app.apk saves as app.apk in the working directory; with no segment, the
            // concatenation yields the name "null".
            startDownload(context, uri.toString(), new File(wd, new File("" + uri.getLastPathSegment()).getName()));
        }
    }

    private void startDownload(Context context, final String url, final File file) {
        // A second request is ignored while a thread exists.
        if (downloadTask != null) {
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(R.string.tsone__file_download);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling with back stops the download, while touches outside the dialog do not cancel
        // it.
        dialog.setOnCancelListener(di -> {
            stopDownload();
        });
        dialog.show();
        downloadTask = new Thread() {
            @Override
            public void run() {
                final Request request = new Request.Builder().url(url).get().build();
                try {
                    // Creating the call under the lock means stopDownload either sees the call and
                    // cancels it, or sets the flag first so that no call is made.
                    synchronized (requestLock) {
                        if (downloadCancelled) {
                            Log.i(TAG, "已取消下载");
                        } else {
                            OkHttpClient http = getHttpClient();
                            downloadCall = http.newCall(request);
                        }
                    }
                    if (downloadCall != null && !downloadCall.isCanceled()) {
                        // execute blocks this worker thread; a cancel from stopDownload makes it
                        // or the later reads throw, which ends in the catch block or in a failed
                        // save.
                        final Response response = downloadCall.execute();
                        final int code = response.code();
                        if (code == 200) {
                            final ResponseBody body = response.body();
                            if (body == null) {
                                Log.e(TAG, "获取网络资源：" + uri + "\n返回body为null");
                            } else {
                                boolean success = saveToFile(body, file, new OnProgressListener() {
                                    @Override
                                    public void onProgressChanged(final int progress) {
                                        // Progress goes to the dialog through
                                        // handleTaskInForeground, since this callback runs on the
                                        // worker thread.
                                        handleTaskInForeground(() -> {
                                            dialog.setProgress(progress);
                                        });
                                    }
                                });
                                if (success) {
                                    handleTaskInForeground(() -> {
                                        // Only a complete, renamed file is handed to
                                        // CFileProvider.openFile.
                                        CFileProvider.openFile(context, file);
                                    });
                                } else {
                                    if (downloadCancelled) {
                                        Log.e(TAG, "已取消下载");
                                    } else {
                                        Log.e(TAG, "获取网络资源：" + uri + "\n出错");
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "获取网络资源：" + uri + "\n返回错误响应码：" + code);
                        }
                        response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This dismissal is posted on every path (success, error response or exception)
                // after the try block.
                handleTaskInForeground(() -> {
                    dialog.dismiss();
                });
            }
        };
        downloadTask.start();
    }

    private void stopDownload() {
        // Does nothing without a thread; otherwise it sets the cancel flag and cancels the call
        // under the lock, then join blocks the caller until the worker exits.
        if (downloadTask != null) {
            synchronized (requestLock) {
                downloadCancelled = true;
                if (downloadCall != null) {
                    try {
                        downloadCall.cancel();
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                downloadTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            downloadTask = null;
        }
    }

    private static boolean saveToFile(ResponseBody body, File destFile, OnProgressListener listener) {
        // Returns false without touching any file when there is no parent directory or it cannot
        // be created.
        File dir = destFile.getParentFile();
        if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
            // Writes to a sibling named with .cache appended, such as app.apk.cache, and renames
            // it to the target only after every byte is written, so the target name never holds a
            // partial file.
            File sourceFile = new File(dir, destFile.getName() + ".cache");
            FileOutputStream out = null;
            InputStream in = null;
            try {
                out = new FileOutputStream(sourceFile);
                in = body.byteStream();
                long totalSize = body.contentLength();
                long sentSize = 0;
                int bufferSize = 2048;
                int len;
                byte[] buf = new byte[bufferSize];
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    sentSize += len;
                    // Percent of bytes written; 1024 of 4096 gives 1024 / 4096 * 100 = 25.
                    int progress = (int) (sentSize * 1.0f / totalSize * 100);
                    // 没有Content-Length时totalSize为-1，不报告进度
                    if (listener != null && totalSize > 0) {
                        listener.onProgressChanged(progress);
                    }
                }
                out.flush();
                IOUtil.close(in);
                IOUtil.close(out);
                // Both streams are closed before the rename; a failed rename falls through to the
                // same cleanup as an exception.
                if (sourceFile.renameTo(destFile)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                IOUtil.close(in);
                IOUtil.close(out);
            }
            // 下载失败，删除文件
            FileUtil.deleteFile(sourceFile);
            // Failure also removes any file already at the target name.
            FileUtil.deleteFile(destFile);
        }
        return false;
    }

    /**
     * 检查版本升级
     */
    private void checkUpdate() {
        final String checkVersionUrl = BuildConfig.UPGRADE_URL;
        // An empty upgrade URL in the build config turns the check off.
        if (TextUtils.isEmpty(checkVersionUrl)) {
            return;
        }
        Request request = new Request.Builder().url(checkVersionUrl).build();
        // Asynchronous call; a network failure is ignored and no dialog appears.
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        String responseText = body.string();
                        Log.d(TAG, responseText);
                        // Expects a JSON array of app entries; the first entry with the teacher
                        // app id decides, and the loop stops there whether or not that entry is
                        // newer. Parse errors are swallowed.
                        JSONArray appConfigArray = new JSONArray(responseText);
                        for (int i = 0, count = appConfigArray.length(); i < count; ++i) {
                            JSONObject configJson = appConfigArray.getJSONObject(i);
                            if ("com.rentevio.smartclass.teacher".equals(configJson.getString("appId"))) {
                                UpgradeInfo info = new UpgradeInfo();
                                info.versionName = configJson.getString("versionName");
                                info.versionCode = configJson.getInt("versionCode");
                                info.url = configJson.getString("url");
                                // Only a strictly higher versionCode than this build prompts the
                                // user.
                                if (info.versionCode > BuildConfig.VERSION_CODE) {
                                    handleTaskInForeground(() -> {
                                        showUpdateDialog(info);
                                    });
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Nullable
    private OkHttpClient okHttpClient;

    /**
     * Synchronized because the worker thread and the update check both fetch the client; it is
     * built once with 30 s connect and read timeouts and then reused.
     */
    private synchronized OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    private interface OnProgressListener {
        void onProgressChanged(int progress);
    }

    private static class UpgradeInfo {
        String versionName;
        int versionCode;
        String url;
    }
}
