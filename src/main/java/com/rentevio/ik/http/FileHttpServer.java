/*
 * Serves files from shared external storage over HTTP on port 8009. It also builds the matching
 * URL for a local file, using the device's IP address and URL-encoded path segments.
 */
package com.rentevio.ik.http;

import android.os.Environment;
import android.text.TextUtils;

import com.rentevio.remote.App2;
import com.common.net.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileHttpServer extends SimpleHttpServer {
    // 只提供共享存储中的文件，不提供整个文件系统（包括应用的私有数据）
    private static final File ROOT_DIR = Environment.getExternalStorageDirectory();

    public FileHttpServer() {
        super(8009, ROOT_DIR);
        // Creates the root folder if it is missing; the result of mkdirs is not checked.
        if (!ROOT_DIR.exists()) {
            ROOT_DIR.mkdirs();
        }
    }

    public static String buildFileUrl(File file) {
        String address = NetworkUtils.getIpAddress(App2.getDeviceAddress());
        if (address != null) {
            String filePath = file.getAbsolutePath();
            // The root prefix is stripped unless the root is the filesystem root itself.
            if (!ROOT_DIR.getAbsolutePath().equals(File.separator) && filePath.startsWith(ROOT_DIR.getAbsolutePath())) {
                filePath = filePath.substring(ROOT_DIR.getAbsolutePath().length());
            }
            String baseUrl = String.format("http://%s:%d", address, 8009);
            String[] segments = filePath.split(File.separator);
            StringBuilder sb = new StringBuilder();
            try {
                for (String seg : segments) {
                    // Empty pieces, such as the one before the leading separator, are skipped.
                    if (!TextUtils.isEmpty(seg)) {
                        sb.append(File.separator);
                        sb.append(URLEncoder.encode(seg, "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return baseUrl + sb.toString();
        }
        return null;
    }
}
