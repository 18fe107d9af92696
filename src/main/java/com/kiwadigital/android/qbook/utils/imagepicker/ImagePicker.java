package com.kiwadigital.android.qbook.utils.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/**
 * Lets the user choose a picture from the gallery or another picture source, and reads it back.
 */
public class ImagePicker {
    private static final String TAG = "ImagePicker";

    /**
     * Starts a chooser for any picture source. The result comes to the activity's
     * onActivityResult with requestCode. galleryOnly makes no difference, as there is no camera
     * source.
     */
    public static void pickImage(Activity activity, String chooserTitle, int requestCode, boolean galleryOnly) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
    }

    /**
     * The chosen picture, or null when nothing was chosen or it could not be read.
     */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(data.getData());
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Picture could not be read: " + e.getMessage());
            return null;
        }
    }
}
