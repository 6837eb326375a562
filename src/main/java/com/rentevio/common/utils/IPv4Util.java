package com.rentevio.common.utils;

import java.util.regex.Pattern;

public final class IPv4Util {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private IPv4Util() {
    }

    /**
     * @return true for a dotted IPv4 address such as 192.168.1.10 (four numbers 0-255)
     */
    public static boolean isIPAddress(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
