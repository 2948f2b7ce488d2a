/*
 * Routes the activity's WebView navigation and answers its TLS errors. A URL of the custom plugin
 * scheme is split into a class name, a method name and parameters. That method is called by
 * reflection on a new instance of a class in the plugins package, and any string result goes back
 * to the page through JSBridge. Bundled asset URLs load in the WebView and other URLs are passed
 * to the system. On a TLS error the server certificate is compared field by field with a
 * certificate read once from the app's assets and cached, and the load proceeds or is cancelled
 * accordingly.
 */
package co.jalvenor.webkit;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.jalvenor.jsbridge.JSBridge;
import co.jalvenor.plugins.SettingsPersistancePlugin;
import co.jalvenor.storage.Logger;

import com.bratazo.bratazo.Constants;
import com.bratazo.bratazo.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class WebViewClientImpl extends WebViewClient {

    /**
     * Used to start external viewers and to open the bundled certificate asset.
     */
    MainActivity mainActivity;

    public WebViewClientImpl(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Uri.decode is only for the log line; the checks below use the URL as received.
        Log.d(Constants.logTag, "shouldOverride || URL: "+ Uri.decode(url));

        if(url.startsWith("formspider://")) {
            // Runs of '/' and '&' are separators, so a plugin-scheme URL ending in //P/m/a&b
            // yields the scheme, P, m, a and b: index 1 is the class, index 2 the method, and from
            // index 3 on the parameters.
            String[] tokenizedURL = url.split("[/&]+");

            // With exactly three tokens the parameter array is empty. With fewer, nothing is
            // called, but the method still returns true, so the WebView does not load the URL.
            if(tokenizedURL.length >= 3) {
                /** assign plugin params */
                String[] pluginParams = Arrays.copyOfRange(tokenizedURL, 3, tokenizedURL.length);
                for (int iParam = 0; iParam < pluginParams.length; iParam++) {
                    try {
                        // Decoding each token after splitting lets an encoded '/' or '&' (%2F,
                        // %26) stay inside one parameter.
                        pluginParams[iParam] = URLDecoder.decode(pluginParams[iParam], "utf-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // keep the parameter as it came
                    }
                }

                try {
                    // call method of plugin classes
                    final Class[] paramTypes = {String[].class};

                    // The package of a known plugin class is the prefix, so the class name from
                    // the URL is resolved inside that package.
                    Package pkg = SettingsPersistancePlugin.class.getPackage();
                    Log.d(Constants.logTag, "shouldOverride || dynamically called="+(pkg.getName() + "."+ tokenizedURL[1]));

                    Class<?> pluginRef = Class.forName(pkg.getName() + "."+ tokenizedURL[1]);
                    // Needs an accessible no-argument constructor; each call builds a fresh
                    // instance, so no plugin state carries between calls made here.
                    Object pluginInst = pluginRef.newInstance();

                    // getDeclaredMethod finds only a method declared on that class itself that
                    // takes one String[]; inherited methods are not found.
                    Method method = pluginRef.getDeclaredMethod(tokenizedURL[2], paramTypes);
                    // Wrapping in Object[] passes the array as the single argument instead of
                    // spreading it; a non-String result makes the cast throw, which is caught
                    // below.
                    String returnValue = (String)method.invoke(pluginInst, new Object[] {pluginParams});

                    if (returnValue != null) {
                        // The result goes to the page-side object with the same plugin name,
                        // through its setReturnValue function.
                        new JSBridge().callFunction(tokenizedURL[1], "setReturnValue", new String[]{returnValue});
                    }
                }
                catch(Exception e)
                {
                    // An unknown class or method, or an exception inside the plugin, ends here;
                    // Logger does nothing, so the page gets no reply.
                    Logger.logRuntimeError(e);
                }
            }
        } else if(url.startsWith("file:///android_asset/")) {
            // Don't handle htm file urls
            return false;
        }
        else
        {
            // Otherwise allow the OS to handle it like browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // Returning true after this keeps the WebView from loading the URL itself.
            mainActivity.startActivity(intent);
        }

        return true;
    }

    /**
     * Filled on the first successful load; it stays null after a failure, so the next call tries
     * again.
     */
    private X509Certificate cloudCertificate = null;

    private X509Certificate getCloudCertificate() {
        if (cloudCertificate == null)
        {
            InputStream inStream = null;
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // If opening or parsing fails, the stack trace is printed and null is returned.
                inStream    = mainActivity.getBaseContext().getAssets().open("bratazo.cloud.cer");
                cloudCertificate = (X509Certificate)cf.generateCertificate(inStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ignored) { }
                }
            }
        }

        return cloudCertificate;
    }

    private X509Certificate toX509Certificate(SslCertificate sslCertificate) {
        // The saved Bundle holds the certificate's encoded bytes under "x509-certificate"; this
        // path serves API levels below Q, where SslCertificate has no getX509Certificate.
        Bundle state = SslCertificate.saveState(sslCertificate);
        byte[] encoded = state == null ? null : state.getByteArray("x509-certificate");
        if (encoded == null) {
            return null;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            // A parse failure returns null, which onReceivedSslError treats as grounds to cancel.
            return null;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        X509Certificate appCertificate = getCloudCertificate();
        SslCertificate serverCertificateWrapper =  error.getCertificate();

        // From Q on, the X509Certificate is read directly. Before Q, the names are compared as
        // strings first, and the certificate is then decoded through toX509Certificate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            X509Certificate serverCertificate = serverCertificateWrapper.getX509Certificate();

            // security check
            BigInteger cloudCertificateSerial =  appCertificate.getSerialNumber();
            Principal cloudCertificateIssuer = appCertificate.getIssuerDN();
            PublicKey cloudCertificatePublicKey = appCertificate.getPublicKey();

            // Checks run in order and the first differing field cancels; a null guard skips a
            // check only when the bundled certificate lacks that value.
            if (cloudCertificateSerial != null && cloudCertificateSerial.compareTo(serverCertificate.getSerialNumber()) != 0) {
                handler.cancel();
                return;
            } else if (cloudCertificateIssuer != null && !cloudCertificateIssuer.equals(serverCertificate.getIssuerDN())) {
                handler.cancel();
                return;
            } else if (cloudCertificatePublicKey != null && !cloudCertificatePublicKey.equals(serverCertificate.getPublicKey())) {
                handler.cancel();
                return;
            } else if (error.getPrimaryError() == SslError.SSL_INVALID && serverCertificateWrapper.getIssuedTo().equals(appCertificate.getSubjectDN())) {
                handler.cancel();
                return;
            } else {
                // certificate matches the bundled one
                handler.proceed();
            }
        } else {
            // security check
            if (!serverCertificateWrapper.getIssuedTo().getDName().equals(appCertificate.getSubjectDN().getName())) {
                // Subject and issuer are compared as distinguished-name strings before any
                // decoding.
                handler.cancel();
                return;
            } else if (!serverCertificateWrapper.getIssuedBy().getDName().equals(appCertificate.getIssuerDN().getName())) {
                handler.cancel();
                return;
            }

            // Decoding allows the same serial-number and public-key comparisons as the Q branch.
            X509Certificate serverCertificate = toX509Certificate(serverCertificateWrapper);
            if (serverCertificate == null) {
                handler.cancel();
                return;
            } else if (appCertificate.getSerialNumber().compareTo(serverCertificate.getSerialNumber()) != 0) {
                handler.cancel();
                return;
            } else if (!appCertificate.getPublicKey().equals(serverCertificate.getPublicKey())) {
                handler.cancel();
                return;
            } else {
                // certificate matches the bundled one
                handler.proceed();
            }
        }
    }
}
