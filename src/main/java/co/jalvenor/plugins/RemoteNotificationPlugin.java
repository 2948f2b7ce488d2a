/*
 * Holds the page-side function names used for push notifications. On askForPermission, it fetches
 * the device token and forwards each non-null token to the page. getDeviceToken can report a
 * stored token and then a fresh one, so the page may be notified twice.
 */
package co.jalvenor.plugins;

import android.content.Context;
import android.util.Log;

import co.jalvenor.notification.DeviceTokenService;

import com.bratazo.bratazo.MainActivity;

public class RemoteNotificationPlugin {

    public static final String JSName = "RemoteNotificationPlugin";
    public static final String deviceIdReceiverFuncName = "notifyDeviceRegistered";
    public static final String keyReceiverFuncName = "notifyReceivedRemoteNotification";
    private static final String TAG = "RemoteNotfPlugin";

    public Context mainActContext;

    public RemoteNotificationPlugin() {
        mainActContext = MainActivity.getmContext();
    }

    /**
     * Ignores its arguments and returns null at once; tokens arrive later through the callback.
     */
    public String askForPermission(String[] arguments) {
        DeviceTokenService.getDeviceToken(token -> {
            Log.d(TAG, "askForPermission: device token: " + token);

            if (token != null) {
                DeviceTokenService.registerDeviceToken(token);
            }

            return null;
        });

        return null;
    }
}
