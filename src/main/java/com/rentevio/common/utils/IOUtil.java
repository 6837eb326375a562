/*
 * Closes a Closeable, doing nothing for null and swallowing any IOException, so cleanup needs no
 * try block.
 */
package com.rentevio.common.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
