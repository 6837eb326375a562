package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * The class documents: their root folder under the working directory, named after the e-book bag
 * when the app gives that name.
 */
public final class FileViewer {

    private static final String TAG = "FileViewer";

    /**
     * String resource of the e-book bag's name; 0 when the app has none.
     */
    public static int EBookNameResId = 0;

    private FileViewer() {
    }

    /**
     * Creates the document root: workingDirectory/&lt;e-book bag name&gt;, or the working directory
     * itself without a name. Returns it, or null when it cannot be created.
     */
    public static File createDocumentRootDir(Context context, File workingDirectory) {
        if (workingDirectory == null) {
            return null;
        }
        final File root = EBookNameResId != 0
                ? new File(workingDirectory, context.getString(EBookNameResId)) : workingDirectory;
        if (root.isDirectory() || root.mkdirs()) {
            return root;
        }
        Log.e(TAG, "无法创建文档根目录：" + root);
        return null;
    }

    /**
     * Closes the document being shown. This app shows documents only in outside viewers (through
     * CFileProvider), so it has no page of its own to close.
     */
    public static void closePage() {
    }
}
