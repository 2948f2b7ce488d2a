/*
 * Drives MainActivity's WebView jobs through the clients the activity installs. The jobs covered
 * are settings kept by the SettingsPersistancePlugin, links that leave the app, the back key,
 * network changes, the pinned server certificate and the progress bar. Page calls are fed in
 * through the WebViewClient's shouldOverrideUrlLoading by means of open, and replies are read back
 * as the last JavaScript evaluated in the page. Each test launches MainActivity first so that
 * web() returns its WebView.
 */
package com.bratazo.bratazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import com.bratazo.padelen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class WebViewJobsTest extends JobTest {

    private static final String SETTINGS = "formspider://SettingsPersistancePlugin/";

    @Test
    public void settingsAreKeptAndReadBackThroughThePlugin() {
        launch(launcherIntent());

        // True means the app handled the formspider URL itself; the value is stored decoded as
        // "Center Court" and is re-encoded on return, so the space comes back as '+'.
        assertTrue(open(SETTINGS + "setValueForKey/court&Center%20Court"));
        open(SETTINGS + "requestValueForKey/court");
        assertEquals(call("SettingsPersistancePlugin/setReturnValue/Center+Court"), pageGot());

        // Setting a key with no value makes the read-back give the encoded {NULL_VALUE} marker.
        open(SETTINGS + "setValueForKey/surface");
        open(SETTINGS + "requestValueForKey/surface");
        assertEquals(call("SettingsPersistancePlugin/setReturnValue/%7BNULL_VALUE%7D"), pageGot());

        // A '%' that starts no escape stays as it came.
        open(SETTINGS + "setValueForKey/score&100%");
        open(SETTINGS + "requestValueForKey/score");
        // On return, the '%' that was kept is encoded as %25.
        assertEquals(call("SettingsPersistancePlugin/setReturnValue/100%25"), pageGot());
    }

    @Test
    public void linksLeaveTheWebViewUnlessTheyAreTheAppsOwnFiles() {
        MainActivity activity = launch(launcherIntent()).get();

        // An outside link is consumed, returning true, and handed to Android as an ACTION_VIEW
        // intent with the same URL.
        assertTrue(open("https://example.org/rules"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/rules", view.getDataString());

        // The app's own asset page returns false, so the WebView loads it itself.
        assertFalse(open("file:///android_asset/www/mobile/main.android.html"));
    }

    @Test
    public void theBackKeyGoesBackUntilThePageLeavesItToAndroid() {
        MainActivity activity = launch(launcherIntent()).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Three history entries give the WebView pages to go back to.
        for (String page : new String[]{"#a", "#b", "#c"}) {
            shadowOf(web()).pushEntryToHistory("file:///android_asset/www/mobile/main.android.html" + page);
        }

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());

        // Once the page sets activateAndroidGoBack, the back key no longer calls goBack, so the
        // count stays at 1.
        open(SETTINGS + "setValueForKey/activateAndroidGoBack&true");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
    }

    @Test
    public void connectivityChangesReachThePageOrRestartTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept before any change so the test can later go back online with the same NetworkInfo.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        launch(launcherIntent());

        changeNetwork(connectivity, null);
        // Going offline makes the app load a javascript: URL that turns off the page's HTTP
        // requests; coming back online turns them on again.
        assertEquals("javascript:window.FS.HTTPRequest.setEnabled(false)", shadowOf(web()).getLastLoadedUrl());
        changeNetwork(connectivity, online);
        assertEquals("javascript:window.FS.HTTPRequest.setEnabled(true)", shadowOf(web()).getLastLoadedUrl());

        // Started offline, no page was ever loaded: back online, the app starts again.
        changeNetwork(connectivity, null);
        launch(launcherIntent());
        changeNetwork(connectivity, online);
        // The restart shows up among the activities started on the application.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * Changes the active network, sends CONNECTIVITY_ACTION and idles the main looper, so that any
     * receiver has run before the caller checks the result.
     */
    private static void changeNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyThePinnedCertificateProceeds() throws Exception {
        launch(launcherIntent());
        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        // The certificate bundled in the app's assets is the pinned one, so presenting it must
        // lead to proceed.
        try (InputStream pinned = new FileInputStream("src/main/assets/bratazo.cloud.cer")) {
            assertEquals("proceed", sslErrorWith((X509Certificate) certificates.generateCertificate(pinned)));
        }

        KeyStore javaTrust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            javaTrust.load(in, null);
        }
        // Any other certificate, here the first entry of the JDK's default trust store, must lead
        // to cancel.
        X509Certificate other = (X509Certificate) javaTrust.getCertificate(javaTrust.aliases().nextElement());
        assertEquals("cancel", sslErrorWith(other));
    }

    /** What onReceivedSslError does with a server certificate: its handler calls, in order. */
    private static String sslErrorWith(X509Certificate serverCertificate) {
        // Both calls append to the same builder, so the result shows which call was made and
        // whether more than one was.
        StringBuilder calls = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.append("proceed");
            }

            @Override
            public void cancel() {
                calls.append("cancel");
            }
        };
        // Only the certificate differs between the two runs; the error type and URL stay the same.
        shadowOf(web()).getWebViewClient().onReceivedSslError(web(), handler, new SslError(
                SslError.SSL_UNTRUSTED, new SslCertificate(serverCertificate), "https://apps-backend.example/apps"));
        return calls.toString();
    }

    @Test
    public void theProgressBarShowsWhileThePageLoads() {
        MainActivity activity = launch(launcherIntent()).get();
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();

        // At 40 the bar is visible and shows that progress; at 100 it is hidden.
        chrome.onProgressChanged(web(), 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());

        chrome.onProgressChanged(web(), 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }
}
