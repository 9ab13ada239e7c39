package com.nt.app.ymm.image;

import android.content.Context;

import java.io.File;

/**
 * Paths under the app's storage root (set once by MyApp); each kind's folder is made on demand,
 * so clearing the whole root is harmless.
 */
public class StorageUtil {
    private static String root;

    public static void init(Context context, String rootPath) {
        root = rootPath;
        new File(rootPath).mkdirs();
    }

    /**
     * The full path of a file named fileName in the folder for type.
     */
    public static String getWritePath(String fileName, StorageType type) {
        File dir = new File(root, type.getFolder());
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }
}
