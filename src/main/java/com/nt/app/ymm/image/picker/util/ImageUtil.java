/*
 * Both public producers run through scale, which decodes at a reduced sample size, shrinks to fit
 * a bound and re-encodes to bytes. write then stores those bytes at a path StorageUtil gives under
 * TYPE_TEMP. copy is the stream pump shared by scale, write and the picker activity. Failures come
 * back as null rather than as exceptions.
 */
package com.nt.app.ymm.image.picker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nt.app.ymm.image.StorageType;
import com.nt.app.ymm.image.StorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Scaled copies of picked photos, written to temp storage.
 */
public class ImageUtil {
    /**
     * Bound on the longest side of the scaled copy.
     */
    private static final int MAX_SIZE = 1280;
    /**
     * Bound on the longest side of a thumbnail.
     */
    private static final int THUMB_SIZE = 240;

    /**
     * A copy of src no larger than MAX_SIZE on either side, encoded as mimeType and named by the
     * MD5 of its bytes; null when src can't be read. A file that does not decode is copied as it is.
     */
    public static File getScaledImageFileWithMD5(File src, String mimeType) {
        byte[] bytes = scale(src, MAX_SIZE, mimeType);
        if (bytes == null) {
            return null;
        }
        try {
            // Signum 1 keeps the digest non-negative, and %032x pads it to 32 hex digits. Equal
            // bytes give the same name, so a repeat overwrites the same file.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
            // Any type other than image/png gets .jpg.
            String ext = "image/png".equals(mimeType) ? ".png" : ".jpg";
            return write(bytes, StorageUtil.getWritePath(md5 + ext, StorageType.TYPE_TEMP));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A small JPEG of the image beside the other temp files, named "thumb_" + its name.
     */
    public static File makeThumbnail(Context context, File image) {
        byte[] bytes = scale(image, THUMB_SIZE, "image/jpeg");
        // The name comes only from the image's file name, so two images with the same name share
        // one thumbnail path.
        return bytes == null ? null : write(bytes, StorageUtil.getWritePath("thumb_" + image.getName(), StorageType.TYPE_TEMP));
    }

    private static byte[] scale(File src, int maxSize, String mimeType) {
        if (src == null || !src.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), options);
        options.inSampleSize = 1;
        // Unlike crop's condition, either side is enough to keep doubling. For 4000x3000 with
        // 1280, it reaches 2 and stops because 1000x750 is below the bound.
        while (options.outWidth / (options.inSampleSize * 2) >= maxSize || options.outHeight / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Bytes that do not decode are returned unchanged.
            if (bitmap == null) {
                copy(new FileInputStream(src), out);
                return out.toByteArray();
            }
            // Capped at 1 so small images are never enlarged. A 2000x1500 decode gives 0.64 and
            // becomes 1280x960, and Math.max(1, ...) keeps each side at least 1 pixel.
            float ratio = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (ratio < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            }
            // PNG is lossless, so the quality of 85 applies to JPEG output.
            bitmap.compress("image/png".equals(mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static File write(byte[] bytes, String path) {
        File file = new File(path);
        try {
            // Returns null instead of the file when the copy fails.
            copy(new ByteArrayInputStream(bytes), new FileOutputStream(file));
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
