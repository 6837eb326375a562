/*
 * Gets an image for a question-and-answer message. The content_source extra chooses the camera
 * (request 126) or the ImagePicker gallery (127), the chosen image is cropped with the Crop
 * library, and the result is compressed with Luban and sent base64-encoded in a MsgQA through the
 * TeacherClient. photoUri carries the image from step to step. Each result either starts the next
 * step and returns, or falls through to finish. fromNewIntent lets one fall-through result after
 * onNewIntent leave the activity open.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.rentevio.common.util.BitmapUtils;
import com.rentevio.common.util.FileCopier;
import com.rentevio.remote.App2;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.smartclass.msg.MsgQA;
import com.rentevio.smartclass.teacher.album.ImagePicker;
import com.rentevio.smartclass.teacher.storage.FileOpener;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 问答Activity
 */
public class QAActivity extends BaseActivity {

    /**
     * Sent as the Serializable extra content_source. Screenshot only finishes the activity here.
     */
    public enum ContentSource {
        Camera,
        Gallery,
        Screenshot
    }

    /**
     * Set from takePhoto's return value, then replaced by a rotated copy or by the gallery
     * result's URI.
     */
    private Uri photoUri;
    /**
     * Set in onNewIntent. The next result that falls through clears it and skips finish.
     */
    private boolean fromNewIntent;

    /**
     * 上传图片
     *
     * @param file 图片文件
     */
    private void uploadPhoto(File file) {
        // If the cache directory neither exists nor can be created, nothing is compressed or sent.
        // ignoreBy(128) sets Luban's size threshold in KB, below which a file is left
        // uncompressed.
        File parentDir = FileOpener.cacheDir;
        if (parentDir.exists() || parentDir.mkdirs()) {
            Luban.with(getApplicationContext())
                    .load(file)
                    .ignoreBy(128)
                    .setTargetDir(parentDir.getAbsolutePath())
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            TeacherClient teacherClient = App.getTeacherClient();
                            if (teacherClient != null) {
                                MsgQA msgQA = new MsgQA();
                                // The message carries action 2, null content and the base64 of the
                                // compressed file. If there is no TeacherClient, nothing is sent,
                                // but the activity still finishes.
                                msgQA.action = 2;
                                msgQA.content = null;
                                msgQA.setData(FileCopier.encodeBase64(file));
                                teacherClient.send(null, msgQA);
                            }
                            finish();
                            // After finishing, MainActivity is started when the top activity of
                            // the front task belongs to another package.
                            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            if (am != null) {
                                List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
                                if (list != null && list.size() == 1) {
                                    ActivityManager.RunningTaskInfo taskInfo = list.get(0);
                                    if (!getApplicationContext().getPackageName().equals(taskInfo.topActivity.getPackageName())) {
                                        startActivity(new Intent(QAActivity.this, MainActivity.class));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            finish();
                        }
                    })
                    .launch();
        }
    }

    /**
     * 裁剪图片
     *
     * @param uri 图片uri
     * @return true已启动裁剪，false目录创建失败
     */
    private boolean cropImage(Uri uri) {
        // Output goes to the Crop folder of the work directory, named after the source URI's last
        // path segment; for example, .../images/42 becomes Crop/42. The cropped result comes back
        // under request code 6709. Returns false only when the folder cannot be created, and the
        // caller then falls through to finish.
        File dir = new File(App2.getWorkDir(), "Crop");
        if (dir.exists() || dir.mkdirs()) {
            File outFile = new File(dir, uri.getLastPathSegment());
            Uri outUri = Uri.fromFile(outFile);
            Crop.of(uri, outUri).start(QAActivity.this);
            return true;
        }
        return false;
    }

    /**
     * 处理内容来源
     *
     * @param intent Intent对象，来源于进入Activity的Intent
     */
    private void handleContentSource(Intent intent) {
        // Without the extra, the activity finishes. Camera and Gallery start another activity and
        // wait for its result.
        ContentSource source = (ContentSource) intent.getSerializableExtra("content_source");
        if (source != null) {
            switch (source) {
                case Camera: {
                    // 拍照
                    photoUri = CaptureActivityAnyOrientation.takePhoto(this, 126);
                    break;
                }

                case Gallery: {
                    // 打开相册
                    Intent imagePickerIntent = new Intent(this, ImagePicker.class);
                    startActivityForResult(imagePickerIntent, 127);
                    break;
                }

                case Screenshot: {
                    // 截屏
                    finish();
                    break;
                }

                default: {
                    break;
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (126 == requestCode) {
            // 拍照
            if (Activity.RESULT_OK == resultCode) {
                // The original photo is copied to the gallery before any rotation. If readRotation
                // reports a nonzero angle, for example 90, the bitmap is decoded, rotated by 90,
                // and saved as a JPEG named by System.nanoTime() under .temp in the work
                // directory. photoUri then points to that copy, and the original is kept if any of
                // these steps fails.
                FileCopier.copyToGallery(this, photoUri);
                File file = new File(photoUri.getPath());
                if (file.exists()) {
                    int angle = BitmapUtils.readRotation(file.getAbsolutePath());
                    if (angle != 0) {
                        Log.e("\u56fe\u7247\u65cb\u8f6c\u4e86", angle + "\u5ea6");
                        Bitmap bitmap = BitmapUtils.decode(App2.getContext(), file);
                        if (bitmap != null) {
                            Bitmap bitmapRotate = BitmapUtils.rotate(bitmap, angle);
                            if (bitmapRotate != null && bitmap != bitmapRotate) {
                                File outFile = new File(App2.getWorkDir(), ".temp");
                                File imageFile = BitmapUtils.saveBitmap(bitmapRotate, outFile, String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                if (imageFile != null && imageFile.exists()) {
                                    photoUri = Uri.fromFile(imageFile);
                                }
                            }
                            BitmapUtils.recycle(bitmapRotate);
                            BitmapUtils.recycle(bitmap);
                        }
                    }
                    // Cropping starts only if the photo file exists. A missing file, or a crop
                    // folder that cannot be created, falls through to finish.
                    if (cropImage(photoUri)) {
                        return;
                    }
                }
            }
        } else if (127 == requestCode) {
            // 相册
            if (Activity.RESULT_OK == resultCode) {
                photoUri = data.getData();
                if (photoUri != null) {
                    if (cropImage(photoUri)) {
                        return;
                    }
                }
            }
        } else if (6709 == requestCode) {
            // 6709 is the Crop library's request code. The cropped file's URI comes in
            // MediaStore.EXTRA_OUTPUT, and the file is saved to the gallery and then uploaded.
            // uploadPhoto's callbacks finish the activity.
            if (Activity.RESULT_OK == resultCode) {
                Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (uri != null) {
                    Log.d("Crop photo", uri.toString());
                    FileCopier.saveToGallery(App2.getContext(), new File(uri.getPath()));
                    uploadPhoto(new File(uri.getPath()));
                    return;
                }
            }
        }

        // Every result that did not start a next step ends here, including a cancelled camera,
        // picker or crop. finish runs through runWhenReady and is skipped once after onNewIntent.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (fromNewIntent) {
                    fromNewIntent = false;
                    return;
                }
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleContentSource(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Set before the new source is handled, so the next result that falls through leaves the
        // activity open for the flow just started.
        fromNewIntent = true;
        handleContentSource(intent);
    }
}
