/*
 * Tells the web page whether the network is usable, acting only when the online state differs from
 * the last one recorded. Going online while the web view has no loaded URL restarts the main
 * activity, because there is no page yet to notify.
 */
package co.jalvenor.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.jalvenor.jsbridge.JSBridge;

import com.bratazo.bratazo.MainActivity;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Stays null until the first handled broadcast, so that broadcast always passes the change
     * check. It is static, so every receiver instance shares it.
     */
    private static Boolean currentNetStatus = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the web view exists are dropped without updating the
        // stored state.
        if (MainActivity.getWebView() == null) {
            return;
        }
        NetworkManager networkManager = new NetworkManager();
        boolean isOnline = networkManager.isOnline(context);
        if (currentNetStatus != null && isOnline == currentNetStatus) {
            return;
        }
        currentNetStatus = isOnline;

        JSBridge jsBridge = new JSBridge();
        if (isOnline) {
            if (MainActivity.getWebView().getUrl() == null) {
                Intent restartMainActivityIntent = new Intent(context, MainActivity.class);
                restartMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(restartMainActivityIntent);
            } else {
                jsBridge.enableApplication(true);
            }
        } else {
            jsBridge.enableApplication(false);
        }
    }
}
