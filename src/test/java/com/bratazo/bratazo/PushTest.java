/*
 * Checks how push messages reach the user and the page. MessagingService shows a notification for
 * each message, and it passes the message key to the page only while MainActivity is in the
 * foreground. A tapped notification, or a launcher intent with a key, hands the key over later
 * instead. A new token is also checked to reach the page once the page asks for notification
 * permission. Each test launches MainActivity first, because every result is read from its
 * WebView.
 */
package com.bratazo.bratazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.jalvenor.jsbridge.LauncherIntentExtraProvider;
import co.jalvenor.notification.MessagingService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class PushTest extends JobTest {

    /**
     * Prefix of the page call that hands over a message key; each test appends the key it expects.
     */
    private static final String NOTIFIED = "RemoteNotificationPlugin/notifyReceivedRemoteNotification/";

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void push(MessagingService service, String message, String key) {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", message).addData("key", key).build());
        // A second of main-looper time lets any work the message scheduled on the main thread run
        // before the checks.
        idleFor(1000);
    }

    @Test
    public void aNewTokenReachesThePageWhenItAsks() {
        launch(launcherIntent());
        // The token arrives before the page asks for it, so it has to be kept until
        // askForPermission is opened below.
        Robolectric.setupService(MessagingService.class).onNewToken("token-1");

        open("formspider://RemoteNotificationPlugin/askForPermission");
        idleFor(2000);

        // The registration call carries the token and the service name, separated by '&'.
        assertEquals(call("RemoteNotificationPlugin/notifyDeviceRegistered/token-1&FIREBASE"), pageGot());
    }

    @Test
    public void aPushShowsANotificationAndReachesThePageOnlyInTheForeground() {
        ActivityController<MainActivity> activity = launch(launcherIntent());
        MessagingService service = Robolectric.setupService(MessagingService.class);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        push(service, "Match at 6", "match-6");

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Match at 6", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent targets MainActivity and carries the same two extras that the
        // tapped-notification test launches with.
        assertTrue(tap.getBooleanExtra("pushNotificationReceived", false));
        assertEquals("match-6", tap.getStringExtra("pushedKey"));
        assertEquals(call(NOTIFIED + "match-6"), pageGot());

        // Losing focus, then pausing and stopping, moves the activity into the background before
        // the second push.
        activity.windowFocusChanged(false).pause().stop();
        push(service, "Match at 7", "match-7");

        notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Match at 7", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The second message still produced a notification, but the page's last call is still the
        // one for match-6, so match-7 never reached it.
        assertEquals(call(NOTIFIED + "match-6"), pageGot());
    }

    @Test
    public void aTappedNotificationReachesThePageAfterTwoSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        launch(new Intent(app, MainActivity.class).putExtra("pushNotificationReceived", true).putExtra("pushedKey", "match-6"));

        // At 1900 ms, just short of two seconds, nothing has been evaluated in the page; the next
        // 100 ms crosses the two-second mark and the key arrives.
        idleFor(1900);
        assertNull(pageGot());
        idleFor(100);
        assertEquals(call(NOTIFIED + "match-6"), pageGot());
    }

    @Test
    public void aLauncherKeyReachesThePageThroughTheProvidersBroadcast() throws Exception {
        launch(launcherIntent().putExtra("key", "match-8"));

        // A launch intent with a key starts LauncherIntentExtraProvider as a service; Robolectric
        // only records started services, so the test runs the recorded intent itself.
        Intent provider = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LauncherIntentExtraProvider.class.getName(), provider.getComponent().getClassName());
        // create and then startCommand run the intent service's work; its result reaches the page
        // later through a broadcast, so awaitCall waits for it.
        Robolectric.buildIntentService(LauncherIntentExtraProvider.class, provider).create().startCommand(0, 1);

        awaitCall(NOTIFIED + "match-8");
    }
}
