/*
 * Checks the two ways MainActivity can start: online it loads the bundled page, hides the text
 * view and requests only POST_NOTIFICATIONS; offline it loads no URL and shows the text view
 * instead.
 */
package com.bratazo.bratazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.bratazo.padelen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends JobTest {

    @Test
    public void onlineTheWebViewLoadsThePageAndTheAppAsksToNotify() {
        MainActivity activity = launch(launcherIntent()).get();

        assertEquals("file:///android_asset/www/mobile/main.android.html", shadowOf(web()).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.textView).getVisibility());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void offlineNothingLoadsAndTheTextShows() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the shadow's active network set to null, getActiveNetworkInfo returns null, which
        // is the case NetworkManager.isOnline reports as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = launch(launcherIntent()).get();

        assertNull(shadowOf(web()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
    }
}
