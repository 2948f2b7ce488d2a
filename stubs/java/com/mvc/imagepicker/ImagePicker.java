/*
 * Stand-in for the image-picker library com.mvc.imagepicker, which no registry here serves:
 * a small working replacement with just the members that the app calls.
 */
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImagePicker {

    private static final int PICK_IMAGE_ID = 234;

    private static int minWidth = 0;
    private static int minHeight = 0;

    /** Picked images are scaled down on decoding, but never below this size. */
    public static void setMinQuality(int minWidthQuality, int minHeightQuality) {
        minWidth = minWidthQuality;
        minHeight = minHeightQuality;
    }

    /** Opens a chooser for an image; the result comes to the activity's onActivityResult. */
    public static void pickImage(Activity activity, String chooserTitle) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pickIntent, chooserTitle), PICK_IMAGE_ID);
    }

    /** The picked image, or null when the result is not a picked image of pickImage. */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent intent) {
        if (requestCode != PICK_IMAGE_ID || resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, intent, options);

            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= Math.max(minWidth, 1)
                    && options.outHeight / (sampleSize * 2) >= Math.max(minHeight, 1)) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return decode(context, intent, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Intent intent, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(intent.getData())) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
