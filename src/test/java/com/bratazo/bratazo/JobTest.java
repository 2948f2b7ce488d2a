package com.bratazo.bratazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the job tests share: MainActivity as the launcher starts it, and the page it loads. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start, resume and visible, as a launcher start does.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView web() {
        return MainActivity.getWebView();
    }

    /** The page navigates to url, as its formspider:// calls and links do. */
    static boolean open(String url) {
        // True when the app handles the URL itself, false when the WebView is left to load it.
        return shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
    }

    /** The last call that Java made into the page. */
    static String pageGot() {
        // Null until any JavaScript has been evaluated.
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    static String call(String pluginMethodArgs) {
        // Must match the app's call string exactly, quotes included.
        return "FS.NativeBridge.evaluate('" + pluginMethodArgs + "')";
    }

    /** Runs the main looper until the page gets the call, as work of other threads arrives. */
    static void awaitCall(String pluginMethodArgs) throws InterruptedException {
        // A 20 s cap; after it the assertion below fails and shows the last call instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!call(pluginMethodArgs).equals(pageGot()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives other threads time to post their work before the next idle.
            Thread.sleep(50);
        }
        assertEquals(call(pluginMethodArgs), pageGot());
    }
}
