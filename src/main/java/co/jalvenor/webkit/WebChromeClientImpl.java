package co.jalvenor.webkit;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bratazo.bratazo.MainActivity;

public class WebChromeClientImpl extends WebChromeClient {

    MainActivity mainActivity;

    public WebChromeClientImpl(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Progress runs from 0 to 100. Any value below 100 shows the bar, and exactly 100 hides it
     * after the bar is set to full.
     */
    @Override
    public void onProgressChanged(WebView view, final int newProgress) {
        // Show the progressBar if the current progress is less than 100 and the
        // progressBar is hidden
        if (newProgress < 100 && MainActivity.getProgressBar().getVisibility() == ProgressBar.GONE) {
            MainActivity.getProgressBar().setVisibility(View.VISIBLE);
        }

        // Update the progress and hide the progressBar once the page is fully loaded
        MainActivity.getProgressBar().setProgress(newProgress);
        if (newProgress == 100) {
            MainActivity.getProgressBar().setVisibility(View.GONE);
        }
    }
}
