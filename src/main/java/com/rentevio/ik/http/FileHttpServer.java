package com.rentevio.ik.http;

import android.text.TextUtils;

import com.rentevio.remote.App2;
import com.common.net.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileHttpServer extends SimpleHttpServer {
    private static final File ROOT_DIR = new File(File.separator);

    public FileHttpServer() {
        super(8009, ROOT_DIR);
        if (!ROOT_DIR.exists()) {
            ROOT_DIR.mkdirs();
        }
    }

    public static String buildFileUrl(File file) {
        String address = NetworkUtils.getIpAddress(App2.getDeviceAddress());
        if (address != null) {
            String filePath = file.getAbsolutePath();
            if (!ROOT_DIR.getAbsolutePath().equals(File.separator) && filePath.startsWith(ROOT_DIR.getAbsolutePath())) {
                filePath = filePath.substring(ROOT_DIR.getAbsolutePath().length());
            }
            String baseUrl = String.format("http://%s:%d", address, 8009);
            String[] segments = filePath.split(File.separator);
            StringBuilder sb = new StringBuilder();
            try {
                for (String seg : segments) {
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
