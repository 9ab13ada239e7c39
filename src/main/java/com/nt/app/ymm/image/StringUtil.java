package com.nt.app.ymm.image;

import java.util.UUID;

public class StringUtil {

    /**
     * A random UUID as 32 hex digits, used as a file name stem.
     */
    public static String get32UUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
