package com.nt.app.ymm.image.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * Opens the picker (camera or album). A single photo comes back as the "file_path" extra
 * ("from_local" false for a camera shot), several as PickerContract.getPhotos.
 */
public class PickImageHelper {

    public static class PickImageOption implements Serializable {
        /** More than 1 lets the album return up to this many photos. */
        public int multiSelectMaxCount = 1;
        /** Cut the photo to cropOutputImageWidth x cropOutputImageHeight. */
        public boolean crop = false;
        public int cropOutputImageWidth = 720;
        public int cropOutputImageHeight = 720;
        /** Where a single photo is written. */
        public String outputPath;
    }

    /**
     * The result comes back to fragment.onActivityResult.
     */
    public static void pickImage(Fragment fragment, int requestCode, PickImageOption option) {
        fragment.startActivityForResult(PickImageActivity.makeIntent(fragment.getContext(), option), requestCode);
    }

    /**
     * The result comes back to the activity that context is.
     */
    public static void pickImage(Context context, int requestCode, PickImageOption option) {
        ((Activity) context).startActivityForResult(PickImageActivity.makeIntent(context, option), requestCode);
    }
}
