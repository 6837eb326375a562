package com.rentevio.common.utils;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * @return true when the file is gone afterwards
     */
    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || file.delete());
    }
}
