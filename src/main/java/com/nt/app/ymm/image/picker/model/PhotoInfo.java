package com.nt.app.ymm.image.picker.model;

import java.io.Serializable;

/**
 * One picked photo, a file the picker wrote.
 */
public class PhotoInfo implements Serializable {
    private String absolutePath;

    public PhotoInfo(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }
}
