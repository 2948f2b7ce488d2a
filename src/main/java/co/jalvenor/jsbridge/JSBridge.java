/*
 * Sends calls from native code into the page loaded in the main activity's web view. Both public
 * methods first check that the web view exists and has a URL, and do nothing otherwise. Any
 * exception while building or sending the script is logged, not thrown.
 */
package co.jalvenor.jsbridge;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import co.jalvenor.storage.Logger;

import com.bratazo.bratazo.Constants;
import com.bratazo.bratazo.MainActivity;

import java.net.URLEncoder;

public class JSBridge {

    private Context context = MainActivity.getmContext();

    public JSBridge() {
    }

    /**
     * Returns true once the script is handed to the web view, and false if the page is not ready
     * or encoding fails. Each argument is URL-encoded as UTF-8 and the results are joined with
     * "&", so {"a b","x"} becomes "a+b&x", sent as the part after plugin and method.
     */
    public boolean callFunction(String plugin, String method, String[] arguments) {
        if (!isJSReadyForCall()) {
            return false;
        }

        String argString = "";
        try {
            for (int i = 0; i < arguments.length; i++) {
                argString += URLEncoder.encode(arguments[i], "UTF-8").replace("&", ":amp;");
                if (i != arguments.length - 1)
                    argString += "&";
            }

            MainActivity.getWebView().evaluateJavascript("FS.NativeBridge.evaluate('" + plugin + "/" + method + "/" + argString + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d("WebView", "FS.NativeBridge.evaluate('" + plugin + "/" + method + ": " + s);
                }
            });

            Log.d(Constants.logTag, "JS Function called: " + "window.FS.NativeBridge.evaluate('" + plugin + "/" + method + "/" + argString + "')");

            return true;
        } catch (Exception e) {
            Logger.logRuntimeError(e);
            return false;
        }

    }

    public void enableApplication(boolean isEnabled) {
        if (!isJSReadyForCall()) {
            return;
        }
        try {
            // Runs the script through a javascript: URL in loadUrl, with the boolean written into
            // the script as true or false.
            String callJS = "javascript:" + "window.FS.HTTPRequest.setEnabled(" + isEnabled + ")";
            MainActivity.getWebView().loadUrl(callJS);
        } catch (Exception e) {
            Logger.logRuntimeError(e);
        }
    }

    /**
     * A null URL means no page has loaded yet.
     */
    private boolean isJSReadyForCall() {
        return MainActivity.getWebView() != null && MainActivity.getWebView().getUrl() != null;
    }
}
