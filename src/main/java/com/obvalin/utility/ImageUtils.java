/*
 * Gets a picture for upload from either a camera app or a content picker, keeps it as a file in
 * the app's cache and re-encodes it smaller. pickImage records the two request codes and shows a
 * chooser. startCamera and openGallery launch the other app, whose answer reaches the activity's
 * onActivityResult. A camera shot is written straight into imageFile, while a gallery pick must be
 * passed to copyFileFromUri to become imageFile. compressImage then reads imageFile, writes a new
 * JPEG beside it and returns that path.
 */
package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the camera or picks one from the gallery, and makes the small JPEG that is
 * uploaded. The picture comes back to the activity under the request codes given.
 */
public class ImageUtils {
    private static final String AUTHORITY = "co.drivingenjoy.driver.provider";
    /**
     * Longest side, in pixels, that compressImage allows.
     */
    private static final int MAX_SIZE = 1280;
    private final Activity activity;
    private int cameraRequestCode;
    private int galleryRequestCode;
    /**
     * The picture being worked on. It is held only by this instance, so the object that launched
     * the camera or copied the pick must be the one asked to compress.
     */
    private File imageFile;

    public ImageUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Lets the user choose the camera or the gallery.
     */
    public void pickImage(int cameraRequestCode, int galleryRequestCode, int attribute) {
        // Stored before the dialog because the chosen item launches later, and startCamera and
        // openGallery read these fields rather than parameters.
        this.cameraRequestCode = cameraRequestCode;
        this.galleryRequestCode = galleryRequestCode;
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setItems(new String[]{Restring.getString(activity, R.string.camera_text), Restring.getString(activity, R.string.gallery_text)},
                        (dialog, which) -> {
                            // Item 0 is the camera text and item 1 the gallery text, in the order
                            // of the array above.
                            if (which == 0) startCamera();
                            else openGallery();
                        })
                .show();
    }

    public int getCameraRequestCode() {
        return cameraRequestCode;
    }

    public void setCameraRequestCode(int cameraRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
    }

    public void setGalleryRequestCode(int galleryRequestCode) {
        this.galleryRequestCode = galleryRequestCode;
    }

    public void startCamera() {
        // A fresh file is made for each shot, and the camera app writes into it through the
        // content URI that FileProvider builds from AUTHORITY below.
        imageFile = newImageFile();
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the receiving camera app write to this one URI without a storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, cameraRequestCode);
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, galleryRequestCode);
    }

    /**
     * Copies the picked picture into the app's storage as the picture being worked on.
     */
    public void copyFileFromUri(Uri uri) throws IOException {
        imageFile = newImageFile();
        // The output file is opened as a resource alongside the input, so if the input cannot be
        // opened the new file already exists empty and stays as imageFile; compressImage then has
        // nothing to decode and returns null.
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(imageFile)) {
            if (in == null)
                throw new IOException("Can't read " + uri);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
    }

    /**
     * The picture scaled to at most 1280 px a side as a JPEG; null when there is none to read.
     */
    public String compressImage() {
        if (imageFile == null || !imageFile.exists())
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap == null)
            return null;
        // Only ever shrinks. A 4000x3000 picture gives 1280/4000 = 0.32 and becomes 1280x960,
        // while 800x600 keeps scale 1 and is only re-encoded.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, ...) keeps a very thin picture from rounding a side down to zero pixels.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // Written to a new file, so imageFile keeps the full picture and can be compressed again.
        File compressed = newImageFile();
        try (OutputStream out = new FileOutputStream(compressed)) {
            // JPEG quality 70 out of 100.
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (IOException e) {
            return null;
        }
        return compressed.getAbsolutePath();
    }

    public String compressAndSaveImageBitmap() {
        return compressImage();
    }

    private File newImageFile() {
        File directory = new File(activity.getCacheDir(), "images");
        directory.mkdirs();
        // The time in milliseconds plus the first eight characters of a random UUID keeps apart
        // two files made in the same millisecond.
        return new File(directory, "IMG_" + System.currentTimeMillis() + "_" + Utils.getUniqueId().substring(0, 8) + ".jpg");
    }
}
