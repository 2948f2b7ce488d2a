/*
 * Obtains the push registration token and hands it to the page. getDeviceToken first reports any
 * stored token. It then asks Firebase for the current token, stores it under DEVICE_TOKEN_KEY and
 * reports it again, so its callback can run twice. registerDeviceToken forwards a token to the
 * page's remote-notification function after a delay on the main thread.
 */
package co.jalvenor.notification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.jalvenor.jsbridge.JSBridge;
import co.jalvenor.plugins.RemoteNotificationPlugin;
import co.jalvenor.storage.PersistantKeyStorage;

import com.bratazo.bratazo.Constants;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.function.Function;

public class DeviceTokenService {

    private static final String TAG = "DeviceTokenService";
    public static final String DEVICE_TOKEN_KEY = "DEVICE_TOKEN";


    /**
     * The 2000 ms delay is posted to the main looper, where web view calls have to run. A null
     * token is dropped. If the page is still not ready when the delay ends, callFunction returns
     * false and the token is not sent again.
     */
    public static void registerDeviceToken(String token) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    JSBridge jsBridge = new JSBridge();

                    jsBridge.callFunction(
                            RemoteNotificationPlugin.JSName,
                            RemoteNotificationPlugin.deviceIdReceiverFuncName,
                            new String[]{token, Constants.CLOUD_MSG_TYPE_FIREBASE});
                }
            }
        }, 2000);
    }

    /**
     * When the Firebase fetch fails, only a warning is logged. A caller with no stored token then
     * never receives a callback.
     */
    public static void getDeviceToken(Function<String, Void> callback) {
        PersistantKeyStorage persistantKeyStorage = new PersistantKeyStorage();
        String token = persistantKeyStorage.getStringValue(DEVICE_TOKEN_KEY);
        if (token != null) {
            callback.apply(token);
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                return;
            }

            // Get new FCM registration token
            String freshToken = task.getResult();
            persistantKeyStorage.setStringValue(DEVICE_TOKEN_KEY, freshToken);
            callback.apply(freshToken);
        });
    }
}
