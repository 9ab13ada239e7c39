package com.nt.app.ymm.image;

/**
 * Kinds of files the app writes, each in its own folder under the storage root.
 */
public enum StorageType {
    TYPE_TEMP("temp");

    private final String folder;

    StorageType(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }
}
