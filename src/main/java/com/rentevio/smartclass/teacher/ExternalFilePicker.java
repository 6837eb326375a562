/*
 * Lets another caller pick a file or take a photo and get back its Uri. onCreate reads the "crop"
 * and "capture" extras, then either opens FileViewer with request code 1 or starts a camera
 * capture with request code 2, keeping the returned Uri in pendingUri. onActivityResult either
 * sends an image to cropImage, whose result arrives as code 6709, or calls finishWithResult.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.rentevio.common.util.BitmapUtils;
import com.rentevio.common.util.FileCopier;
import com.rentevio.remote.AppContext;
import com.rentevio.remote.AppEnv;
import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.smartclass.teacher.util.FileOpener;

import java.io.File;

/**
 * 外部获取文件调用的入口：根据 "capture" 参数拍照或选择文件，"crop" 为 true 时对图片进行裁剪，
 * 结果通过 "uri" 返回
 */
public class ExternalFilePicker extends AppContext {

	/**
	 * Set once in onCreate from the "crop" extra; decides whether a captured photo or picked image
	 * goes through cropImage before returning.
	 */
	private boolean cropRequested;
	/**
	 * Uri the capture writes to; replaced by the rotated copy's Uri when a rotation fix is saved.
	 */
	private Uri pendingUri;

	/**
	 * With a null Uri no result is set, so the caller gets the default RESULT_CANCELED, but the
	 * activity still finishes.
	 */
	private void finishWithResult(Uri uri) {
		if (uri != null) {
			Intent result = new Intent();
			result.putExtra("uri", uri);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	private void cropImage(Uri input) {
		File outDir = new File(AppEnv.getWorkDir(), "Crop");
		// If the Crop folder is missing and cannot be created, the picker finishes with no result.
		if (!outDir.exists() && !outDir.mkdirs()) {
			finishWithResult(null);
		} else {
			// The output takes the input's last path segment as its name, so photo.jpg is cropped
			// into Crop/photo.jpg.
			File outFile = new File(outDir, input.getLastPathSegment());
			Uri output = Uri.fromFile(outFile);
			com.soundcloud.android.crop.a_2.a(input, output).a().a(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri chooseUri;
		switch (requestCode) {
			case 6709:
				if (resultCode == Activity.RESULT_OK) {
					// Crop photo -> 图片裁剪
					chooseUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
					if (chooseUri != null) {
						Log.d("Crop photo", chooseUri.toString());
						final File file = new File(chooseUri.getPath());
						FileCopier.scanMedia(AppEnv.getContext(), file);
					}
					finishWithResult(chooseUri);
					return;
				}
				break;

			case 2:
				// Captured photo -> 拍照
				if (resultCode == Activity.RESULT_OK && pendingUri != null) {
					FileCopier.scanMedia(AppEnv.getContext(), pendingUri);
					// 对拍摄的图片再次旋转
					final File file = new File(pendingUri.getPath());
					if (file.exists()) {
						int rotation = BitmapUtils.getRotation(file.getAbsolutePath());
						// For a nonzero rotation the bitmap is decoded, rotated and saved as a
						// JPEG under .temp, named by System.nanoTime(); pendingUri moves to it
						// only if the saved file exists, otherwise the original is returned.
						if (rotation != 0) {
							Log.e("图片旋转了", rotation + "度");
							Bitmap bitmap = BitmapUtils.decode(AppEnv.getContext(), file);
							if (bitmap != null) {
								Bitmap newBitmap = BitmapUtils.rotate(bitmap, rotation);
								// Skips saving when rotate handed back the input bitmap itself.
								if (newBitmap != null && bitmap != newBitmap) {
									File newFile = new File(AppEnv.getWorkDir(), ".temp");
									newFile = BitmapUtils.save(newBitmap, newFile, String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
									if (newFile != null && newFile.exists()) {
										pendingUri = Uri.fromFile(newFile);
									}
								}
								BitmapUtils.recycle(newBitmap);
								BitmapUtils.recycle(bitmap);
							}
						}
					}
					if (cropRequested) {
						cropImage(pendingUri);
					} else {
						finishWithResult(pendingUri);
					}
					return;
				}
				break;

			case 1:
				// Picked file -> 选择文件
				if (resultCode == Activity.RESULT_OK) {
					chooseUri = data.getParcelableExtra("uri");
					// Crop applies only to images: with crop off, or a MIME type not starting with
					// "image/", the Uri is returned as is, so a PDF comes back uncropped even when
					// crop is true.
					if (!cropRequested || !FileOpener.getMimeType(chooseUri).startsWith("image/")) {
						finishWithResult(chooseUri);
					} else {
						cropImage(chooseUri);
					}
					return;
				}
				break;

			default:
				// Unknown request codes return without finishing the activity.
				return;
		}
		finishWithResult(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cropRequested = getIntent().getBooleanExtra("crop", false);
		boolean isCapture = getIntent().getBooleanExtra("capture", false);
		if (!isCapture) {
			Intent fileViewer = new Intent(this, FileViewer.class);
			startActivityForResult(fileViewer, 1);
		} else {
			// The capture result is read from pendingUri, not from the returned Intent, so this
			// Uri must be kept.
			pendingUri = CaptureActivityAnyOrientation.startCapture(this, 2);
		}
	}
}
