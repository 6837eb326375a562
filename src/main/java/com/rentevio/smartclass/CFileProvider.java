package com.rentevio.smartclass;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * The app's FileProvider (authority: package name + ".fileprovider", folders in
 * res/xml/file_paths.xml): hands the app's files to other apps.
 */
public class CFileProvider extends FileProvider {

    /**
     * Opens the file in the app the system picks for its type (an .apk goes to the installer).
     */
    public static void openFile(Context context, File file) {
        final Uri uri = getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        final String name = file.getName();
        final String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            type = "*/*";
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("CFileProvider", "没有可打开此文件的应用：" + file, e);
        }
    }
}
