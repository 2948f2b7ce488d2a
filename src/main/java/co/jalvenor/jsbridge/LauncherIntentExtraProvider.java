/*
 * Reads the push key from the start intent's extras and waits five seconds. It then rebroadcasts
 * the key in-process with LocalBroadcastManager under the push-received action. IntentService
 * handles each intent on its own worker thread, one at a time, so the wait does not block the main
 * thread.
 */
package co.jalvenor.jsbridge;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bratazo.bratazo.Constants;

public class LauncherIntentExtraProvider extends IntentService {


    private static final String workerName = "LauncherIntentExtraProvider";



    public LauncherIntentExtraProvider() {
        super(workerName);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Bundle extras = intent.getExtras();
        String key = extras.getString(Constants.PUSH_DATA_KEY_KEY);
        Log.d(Constants.logTag, "LauncherIntentExtraProvider || key= " + key);


        // If the thread is interrupted, the interrupt flag is restored and the broadcast goes out
        // without the full wait.
        try { Thread.sleep(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        Log.d(Constants.logTag, "LauncherIntentExtraProvider || after wait");

        Intent intentActivity = new Intent(Constants.PUSH_MESSAGE_RECEIVED).putExtra(Constants.PUSH_MESSAGE_KEY,key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentActivity);
    }
}
