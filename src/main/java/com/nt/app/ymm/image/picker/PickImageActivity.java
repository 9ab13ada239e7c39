/*
 * Runs one pick session from start to end. onCreate reads the option from the intent and offers
 * camera or album, and the chosen branch starts the matching system activity. onActivityResult
 * routes by request code and multiSelectMaxCount to returnFile or returnPhotos, which copy and
 * optionally crop before setting the result and finishing. The option field is the only state and
 * every step reads it. Each error path goes through fail, which finishes without setting a result.
 */
package com.nt.app.ymm.image.picker;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.nt.app.ymm.R;
import com.nt.app.ymm.image.StorageType;
import com.nt.app.ymm.image.StorageUtil;
import com.nt.app.ymm.image.StringUtil;
import com.nt.app.ymm.image.picker.model.PhotoInfo;
import com.nt.app.ymm.image.picker.model.PickerContract;
import com.nt.app.ymm.image.picker.util.ImageUtil;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker: offers 拍照 (the system camera, writing to outputPath through the FileProvider) or
 * 从相册选择 (the system album), copies the picture to outputPath (cut to the asked size for crop)
 * and returns "file_path" + "from_local", or for a multiple album pick the photo list of
 * PickerContract. Back or a failure returns RESULT_CANCELED.
 */
public class PickImageActivity extends AppCompatActivity {
    /**
     * Key under which makeIntent stores the serialized option and onCreate reads it back.
     */
    public static final String EXTRA_OPTION = "option";
    /**
     * FileProvider.getUriForFile looks up a provider with this authority and throws when none is
     * declared; takePhoto's catch turns that into fail.
     */
    private static final String AUTHORITY = "com.nt.app.ymm.fileprovider";
    /**
     * Request codes telling the two launches apart in onActivityResult. Only REQUEST_CAMERA is
     * tested there, so any other code takes the album branches.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;

    private PickImageHelper.PickImageOption option;

    static Intent makeIntent(Context context, PickImageHelper.PickImageOption option) {
        Intent intent = new Intent(context, PickImageActivity.class);
        intent.putExtra(EXTRA_OPTION, option);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every create, before the savedInstanceState check, so option is set again when a
        // recreated activity receives onActivityResult.
        option = (PickImageHelper.PickImageOption) getIntent().getSerializableExtra(EXTRA_OPTION);
        // After a restart the camera or album is already open; only its result is awaited.
        if (savedInstanceState == null) {
            // Item 0 opens the camera; any other index opens the album.
            new AppDialogBuilder(this).setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        takePhoto();
                    } else {
                        pickFromAlbum();
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or a tap outside the dialog ends the activity with no result.
                    finish();
                }
            }).show();
        }
    }

    private void takePhoto() {
        try {
            // A null outputPath makes this constructor throw, which the catch turns into fail.
            File file = new File(option.outputPath);
            // The parent folder is made here because the camera app only gets a content URI for
            // the file.
            file.getParentFile().mkdirs();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, AUTHORITY, file));
            // The URI grants let the camera app write into outputPath through the provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            fail();
        }
    }

    private void pickFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // OPENABLE limits the choice to pictures that can be opened as streams, which copy needs.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (option.multiSelectMaxCount > 1) {
            // This is only a request; the chosen app may still return a single picture, which
            // returnPhotos also accepts.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            // The catch covers devices with no app for the intent.
            startActivityForResult(intent, REQUEST_ALBUM);
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result, such as backing out of the camera, finishes quietly with no error
        // toast.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        try {
            if (requestCode == REQUEST_CAMERA) {
                // The camera returns OK with no data, so the file length is the only check; a
                // missing file also has length 0 and goes to fail.
                if (new File(option.outputPath).length() == 0) {
                    throw new IOException("no photo at " + option.outputPath);
                }
                returnFile(false);
            } else if (option.multiSelectMaxCount > 1) {
                returnPhotos(data);
            } else {
                // A single album pick overwrites whatever is at outputPath.
                copy(data.getData(), option.outputPath);
                returnFile(true);
            }
        } catch (Exception e) {
            fail();
        }
    }

    private void returnFile(boolean fromLocal) throws IOException {
        if (option.crop) {
            // Cropping happens in place, so the returned path holds the cut picture.
            crop(option.outputPath);
        }
        Intent result = new Intent();
        result.putExtra("file_path", option.outputPath);
        result.putExtra("from_local", fromLocal);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Copies each chosen picture, up to multiSelectMaxCount, into temp storage.
     */
    private void returnPhotos(Intent data) throws IOException {
        // A multiple pick arrives as ClipData, a single one as getData; with neither, the list
        // stays empty.
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<PhotoInfo> photos = new ArrayList<>();
        // Only the first multiSelectMaxCount are kept: 5 picked with a maximum of 3 copies the
        // first 3.
        for (Uri uri : uris.subList(0, Math.min(uris.size(), option.multiSelectMaxCount))) {
            // Each copy gets a fresh UUID name in temp storage, so photos never overwrite one
            // another or outputPath.
            String path = StorageUtil.getWritePath(StringUtil.get32UUID() + ".jpg", StorageType.TYPE_TEMP);
            copy(uri, path);
            if (option.crop) {
                crop(path);
            }
            photos.add(new PhotoInfo(path));
        }
        if (photos.isEmpty()) {
            // Thrown so that onActivityResult reports it through fail.
            throw new IOException("nothing picked");
        }
        setResult(RESULT_OK, PickerContract.makeDataIntent(photos));
        finish();
    }

    private void copy(Uri uri, String path) throws IOException {
        new File(path).getParentFile().mkdirs();
        // ImageUtil.copy closes both streams.
        ImageUtil.copy(getContentResolver().openInputStream(uri), new FileOutputStream(path));
    }

    /**
     * Cuts the middle of the picture at path to the crop size's shape and scales it to that size.
     * A file that does not decode stays as it is.
     */
    private void crop(String path) throws IOException {
        int width = option.cropOutputImageWidth;
        int height = option.cropOutputImageHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles while both halved sides still cover the target, so the decoded bitmap is not
        // smaller than the crop size. For a 4000x3000 photo and 720x720, it goes 2 (2000x1500),
        // then 4 (1000x750), and stops there because 500x375 is too small.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        // The larger ratio makes the cut cover the target shape. For 1000x750 to 720x720, scale =
        // max(0.72, 0.96) = 0.96, the cut is 750x750 at x=125, y=0, and it is then scaled to
        // 720x720.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int cutWidth = Math.min(bitmap.getWidth(), Math.round(width / scale));
        int cutHeight = Math.min(bitmap.getHeight(), Math.round(height / scale));
        Bitmap cut = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cutWidth) / 2, (bitmap.getHeight() - cutHeight) / 2, cutWidth, cutHeight);
        // The original file is overwritten as JPEG at quality 90, whatever its format was.
        OutputStream out = new FileOutputStream(path);
        try {
            Bitmap.createScaledBitmap(cut, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    private void fail() {
        // Finishing without setResult leaves the caller's default cancelled result.
        Toast.makeText(this, R.string.picker_image_error, Toast.LENGTH_LONG).show();
        finish();
    }
}
