/*
 * Starts the image picker from the current activity. The three arguments are kept in static
 * fields, where the getters let later code read them.
 */
package co.jalvenor.plugins;

import android.app.Activity;

import com.mvc.imagepicker.ImagePicker;
import com.bratazo.bratazo.MainActivity;

public class ImagePickerPlugin {
    private static String domId;
    private static String oldURL;
    private static String requestInfo;

    /**
     * Expects at least three arguments, and each call overwrites the values stored by the previous
     * one. Returns null because the picked image is not delivered through this call.
     */
    public String pick(String[] arguments) {
        domId = arguments[0];
        oldURL = arguments[1];
        requestInfo = arguments[2];
        Activity mainActivity = MainActivity.getCurrentActivity();
        ImagePicker.pickImage(mainActivity, "Select your image:");
        return null;
    }

    public static String getDomId() {
        return domId;
    }

    public static String getOldURL() {
        return oldURL;
    }

    public static String getRequestInfo() {
        return requestInfo;
    }
}
