/*
 * Receives Firebase push messages and token refreshes. A message with a data payload supplies its
 * message text, sound name and key. After a one-second delay on the main thread, they are shown as
 * a system notification. When the app is in the foreground, the key is also passed to the page.
 * Tapping the notification opens the main activity with the key as an extra. A refreshed token is
 * only stored, for DeviceTokenService to read later.
 */
package co.jalvenor.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.jalvenor.jsbridge.JSBridge;
import co.jalvenor.plugins.RemoteNotificationPlugin;
import co.jalvenor.storage.PersistantKeyStorage;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bratazo.padelen.R;
import com.bratazo.bratazo.Constants;
import com.bratazo.bratazo.MainActivity;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    /**
     * Only the data payload drives any behaviour. A notification payload is just logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleNotification(remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Any of the three fields may be missing from the map and is then passed on as null. They are
     * read into locals so the delayed runnable captures them.
     */
    private void handleNotification(Map<String, String> data) {
        Log.d(TAG, "Short lived task is done.");
        String pushedMessage = data.get(Constants.PUSH_DATA_KEY_MESSAGE);
        String pushedSound = data.get(Constants.PUSH_DATA_KEY_SOUND);
        String pushedKey = data.get(Constants.PUSH_DATA_KEY_KEY);

        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper because the bridge touches the web view. The notification is
        // shown whether the app is in the foreground or the background.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNotification(pushedMessage, pushedSound, pushedKey);
                if (!MainActivity.isAppInBackground()) {
                    Log.d(TAG, "App in foreground and notification is received.");
                    JSBridge jsBridge = new JSBridge();

                    jsBridge.callFunction(
                            RemoteNotificationPlugin.JSName,
                            RemoteNotificationPlugin.keyReceiverFuncName,
                            new String[]{pushedKey});
                }
            }
        }, 1000);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String customSound, String key) {
        // The intent carries a true pushNotificationReceived flag and the key for the activity to
        // read when the notification is tapped.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("pushNotificationReceived", true);
        intent.putExtra("pushedKey", key);

        // The request code is the current time cast to int, so each notification gets its own
        // PendingIntent instead of matching an earlier one that holds old extras. From Android 12,
        // a PendingIntent must declare its mutability, which FLAG_IMMUTABLE does here.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_IMMUTABLE);

        Uri notificationSound;

        if (customSound != null && !customSound.trim().isEmpty()) {
            try {
                notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        getPackageName() + "/" + getResources().getIdentifier(customSound, "raw", getPackageName()));
            } catch (Exception e) {
                notificationSound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } else {
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26. Creating a channel whose id already exists does not change
        // its sound or vibration. So the sound from the message that first created this channel
        // stays in effect for later messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChan = new NotificationChannel("my_channel_id_01",
                    "PMS Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationChan.setDescription("Channel description");
            notificationChan.enableLights(true);
            notificationChan.setLightColor(Color.RED);
            notificationChan.setVibrationPattern(new long[]{0, 1000, 200, 500});
            notificationChan.enableVibration(true);
            notificationChan.setSound(notificationSound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build());
            notificationManager.createNotificationChannel(notificationChan);
        }


        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "my_channel_id_01")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.tennisball)
                .setContentTitle("BRATAZO")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        // The fixed id 1 means each new notification replaces the previous one if it is still
        // shown.
        notificationManager.notify(1, notification);

    }

    /**
     * Only stores the token under the key that getDeviceToken reads; the page is not told here.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        PersistantKeyStorage persistantKeyStorage = new PersistantKeyStorage();
        persistantKeyStorage.setStringValue(DeviceTokenService.DEVICE_TOKEN_KEY, token);
    }

}
