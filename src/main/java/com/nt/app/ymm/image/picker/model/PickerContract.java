package com.nt.app.ymm.image.picker.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * How the picker's result carries several photos.
 */
public class PickerContract {
    public static final String EXTRA_PHOTO_LIST = "photo_list";

    public static Intent makeDataIntent(ArrayList<PhotoInfo> photos) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PHOTO_LIST, photos);
        return intent;
    }

    /**
     * The photos of a multiple pick, or null when the result holds none.
     */
    @SuppressWarnings("unchecked")
    public static List<PhotoInfo> getPhotos(Intent data) {
        return data == null ? null : (List<PhotoInfo>) data.getSerializableExtra(EXTRA_PHOTO_LIST);
    }
}
