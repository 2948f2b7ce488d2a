/*
 * Run on its own rather than with the test suite, this class sends the app's log to standard
 * output and gives the main looper three seconds. It then prints one line: the text view's message
 * when that view is visible, otherwise the URL the WebView last loaded.
 */
package com.bratazo.bratazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bratazo.padelen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The host's part of the README's start command (not one of the tests): starts the manifest's
 * launcher activity in Robolectric as the launcher does, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up from the manifest's launch intent rather than named,
        // so the start follows whatever activity the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        TextView textView = activity.findViewById(R.id.textView);
        WebView webView = activity.findViewById(R.id.webView);
        // The text view is the one that shows when nothing loads offline, so its visibility
        // decides which of the two lines is printed.
        System.out.println(textView.getVisibility() == View.VISIBLE
                ? "Screen: " + textView.getText()
                : "Screen: the page " + shadowOf(webView).getLastLoadedUrl());
    }
}
