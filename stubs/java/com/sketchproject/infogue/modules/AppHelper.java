/*
 * Stand-in for AppHelper of the com.sketchproject.infogue.modules helpers, which no registry here
 * serves: only the member that the app calls.
 */
package com.sketchproject.infogue.modules;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class AppHelper {

    /** The image as JPEG bytes. */
    public static byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
