package com.nt.app.ymm.tools;

import android.os.Environment;

import com.nt.app.ymm.MyApp;

import java.io.File;

/**
 * The app's own folder on external storage and a recursive delete for clearing it.
 */
public class AppFileUtil {

    /**
     * The app's external files folder (or "ymm" on external storage before the app is up),
     * created when missing; never null.
     */
    public static File getBasePath() {
        File dir = MyApp.getInstance() == null ? null : MyApp.getInstance().getExternalFilesDir(null);
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), "ymm");
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
