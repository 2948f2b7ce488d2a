/*
 * Hosts the app's WebView. onCreate stores the WebView, progress bar and contexts in static fields
 * that other classes read through static getters. It then loads the bundled start page when
 * online, or shows an offline text. While the activity is resumed, push messages arrive as local
 * broadcasts and are forwarded to the page through JSBridge; a push that launched the activity is
 * forwarded two seconds after onStart. Picked images come back through onActivityResult and are
 * uploaded as a multipart POST; the page then gets the new image URL or a cancel call. onStart and
 * onStop keep a static foreground/background flag.
 */
package com.bratazo.bratazo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.jalvenor.connectivity.NetworkManager;
import co.jalvenor.jsbridge.JSBridge;
import co.jalvenor.jsbridge.LauncherIntentExtraProvider;
import co.jalvenor.plugins.ImagePickerPlugin;
import co.jalvenor.plugins.RemoteNotificationPlugin;
import co.jalvenor.storage.PersistantKeyStorage;
import co.jalvenor.webkit.WebChromeClientImpl;
import co.jalvenor.webkit.WebViewClientImpl;

import com.android.volley.Request;
import com.mvc.imagepicker.ImagePicker;
import com.bratazo.padelen.R;
import com.sketchproject.infogue.modules.AppHelper;
import com.sketchproject.infogue.modules.VolleyMultipartRequest;
import com.sketchproject.infogue.modules.VolleySingleton;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** No Multi Threading environment here, DO NOT USE SHARED THREAD VARIABLES */
public class MainActivity extends AppCompatActivity {
	private Intent mainActIntent;
	private boolean isReceiverRegistered;
	private IntentFilter intentForBroadcast;
	/**
	 * Application context, set in onCreate; getmContext returns null before the first onCreate.
	 */
	private static Context mContext;
	private static WebView web;
	private static ProgressBar progressBar;
	private static TextView textView;
	private static boolean isBackPressed;

	private static final String MIDDLETIER_URL = "https://apps-backend.example/apps";

	@SuppressLint("StaticFieldLeak")
	private static Activity self;

	/**
	 * Updated by onWindowFocusChanged; appDidEnterBackground sets the background flag only while
	 * this is false.
	 */
	private static boolean isWindowFocused = false;
	public static boolean isAppInBackground() {
		return appInBackground;
	}
	/**
	 * Stays true until the first onStart.
	 */
	private static boolean appInBackground = true;

	public static Context getmContext() {
		return mContext;
	}
	public static ProgressBar getProgressBar() {return progressBar;}

	public static WebView getWebView() {
		return web;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before anything that uses PersistantKeyStorage, which reads preferences
		// through this context.
		mContext = getApplicationContext();

		setContentView(R.layout.activity_main);
		web = findViewById(R.id.webView);
		progressBar = findViewById(R.id.progressBar);

		web.getSettings().setJavaScriptEnabled(true);
		// Lets JavaScript on file URLs, such as the asset start page, reach content from any
		// origin.
		web.getSettings().setAllowUniversalAccessFromFileURLs(true);

		web.setWebChromeClient(new WebChromeClientImpl(this));
		web.setWebViewClient(new WebViewClientImpl(this));


		intentForBroadcast = new IntentFilter();
		intentForBroadcast.addAction(Constants.REGISTRATION_COMPLETE);
		intentForBroadcast.addAction(Constants.PUSH_MESSAGE_RECEIVED);

		NetworkManager nwManager = new NetworkManager();
		mainActIntent = getIntent();
		// A launch from a notification carries the push key extra; all extras are handed on to the
		// LauncherIntentExtraProvider service.
		if (mainActIntent.hasExtra(Constants.PUSH_DATA_KEY_KEY)) {
			startService(new Intent(this, LauncherIntentExtraProvider.class).putExtras(mainActIntent.getExtras()));
		}

		if(nwManager.isOnline(getApplicationContext())) {
			web.loadUrl(Constants.MAIN_ANDROID_HTML_FULL_PATH);
		} else {
			// textView is assigned only on this offline path and stays null otherwise.
			textView = findViewById(R.id.textView);
			textView.setVisibility(View.VISIBLE);
		}

		Log.d(Constants.logTag, "Main || Ends");

		// Kept for getCurrentActivity; the annotation silences the lint warning about holding an
		// activity in a static field.
		self = this;

		ImagePicker.setMinQuality(600, 600);
		openSystemNotificationPermissionDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
	}

	/**
	 * Created as a field initializer because registerForActivityResult must be called before the
	 * activity reaches the STARTED state.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
				if (isGranted) {
					// The app can post notifications.
					Log.d("PUSH", "Push notification permission is granted.");
				} else {
					Log.d("PUSH", "Push notification permission is denied.");
				}
			});

	public void openSystemNotificationPermissionDialog() {
		// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
		// skip the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
		}
	}


	@Override
	protected void onPause() {
		// Unregistered here and registered again in onResume, so pushes broadcast while paused do
		// not reach this receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushMessageReceiver);
		isReceiverRegistered = false;
		super.onPause();
	}

	private final BroadcastReceiver pushMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter also lists REGISTRATION_COMPLETE, but only PUSH_MESSAGE_RECEIVED is
			// forwarded.
			if (Constants.PUSH_MESSAGE_RECEIVED.equals(intent.getAction())) {
				new JSBridge().callFunction(RemoteNotificationPlugin.JSName, RemoteNotificationPlugin.keyReceiverFuncName,
						new String[]{intent.getStringExtra(Constants.PUSH_MESSAGE_KEY)});
			}
		}
	};

	private void registerReceiver() {
		// The flag keeps repeated onResume calls from registering the receiver twice.
		if (!isReceiverRegistered) {
			LocalBroadcastManager.getInstance(this).registerReceiver(pushMessageReceiver, intentForBroadcast);
			isReceiverRegistered = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		PersistantKeyStorage persistantKeyStorage = new PersistantKeyStorage();
		// Read on every key press; a missing key reads false, so Back uses WebView history by
		// default.
		boolean isGoBackToAndroid = persistantKeyStorage.getBooleanValue(Constants.KEY_GO_BACK_TO_ANDROID);

		// Back walks page history while there is history and the flag is off; otherwise the
		// default key handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack() && !isGoBackToAndroid) {
			web.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		appWillEnterForeground();
		super.onStart();
	}

	private void appWillEnterForeground() {
		Log.d(Constants.logTag,"MainActivity.appWillEnterForeground");

		appInBackground = false;

		// Clearing the extra on the stored intent keeps a later onStart from sending the same push
		// again.
		if(mainActIntent != null && mainActIntent.getBooleanExtra("pushNotificationReceived", false)) {
			mainActIntent.putExtra("pushNotificationReceived", false);
			final String pushedKey = mainActIntent.getStringExtra("pushedKey");

			Handler handler = new Handler(Looper.getMainLooper());
			// The call runs on the main thread 2000 ms after onStart, so it reaches the page only
			// if the page has loaded by then.
			handler.postDelayed(new Runnable() {
				public void run() {
					new JSBridge().callFunction(RemoteNotificationPlugin.JSName, RemoteNotificationPlugin.keyReceiverFuncName, new String[]{pushedKey});
				}
			}, 2000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		appDidEnterBackground();
	}

	public void appDidEnterBackground() {
		Log.d(Constants.logTag,"MainActivity.appDidEnterBackground");

		// If the window still has focus at onStop, the app stays marked as foreground.
		if(!isWindowFocused) {
			appInBackground = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		isWindowFocused = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	private void uploadImage(final Bitmap bitmap) {
		// The current time in the query gives each upload a distinct URL.
		String rqPostURL =  MIDDLETIER_URL + "/bdfservlet?timestamp="+ System.currentTimeMillis();

		VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, rqPostURL,
				response -> {
					try {
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp = factory.newPullParser();

						xpp.setInput( new StringReader ( response ) );
						int eventType = xpp.getEventType();

						String readText = null;

						// Scans text nodes for the first one starting with "/ImageServlet"; that
						// path is appended to the backend base URL and sent to the page with the
						// DOM id.
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if(eventType == XmlPullParser.TEXT){
								readText = xpp.getText();
								if(readText != null && readText.startsWith("/ImageServlet")) {
									new JSBridge().callFunction("ImagePickerPlugin", "pickSuccessful", new String[]{ImagePickerPlugin.getDomId(), MIDDLETIER_URL + readText});
									break;
								}

								// Resetting means readText is non-null after the loop only when
								// the break ran, so a final unrelated text node does not count as
								// success.
								readText = null; // must reset that
							}

							eventType = xpp.next();
						}

						// With no matching path, pickCancel gets the old URL so the page can
						// restore its previous image.
						if(readText == null) {
							// cancel the operation
							new JSBridge().callFunction("ImagePickerPlugin", "pickCancel", new String[]{ImagePickerPlugin.getDomId(), ImagePickerPlugin.getOldURL()});
						}
					} catch (XmlPullParserException | IOException e) {
						e.printStackTrace();
						new JSBridge().callFunction("ImagePickerPlugin", "pickCancel", new String[]{ImagePickerPlugin.getDomId(), ImagePickerPlugin.getOldURL()});
					}}, error -> {
					// cancel the operation
					new JSBridge().callFunction("ImagePickerPlugin", "pickCancel", new String[]{ImagePickerPlugin.getDomId(), ImagePickerPlugin.getOldURL()});
				}) {
			//getByteData method is overridden here which return the data
			@Override
			protected Map<String, DataPart> getByteData() {
				Map<String, DataPart> params = new HashMap<>();
				// The bitmap is encoded through AppHelper into one part named uploaded_file.
				params.put("uploaded_file", new DataPart("image.jpg", AppHelper.getFileDataFromDrawable(bitmap), "image/jpeg" ));
				return params;
			}


			// the request info is a ';'-separated list of name=value pairs;
			// the in_delta_xml value is taken whole since it may contain '='

			@Override
			protected Map<String, String> getParams() {
				String strParams = ImagePickerPlugin.getRequestInfo();

				Map<String, String> params = new HashMap<>();
				// Every ';' splits, so "id=7;flag;in_delta_xml=<r k=\"v\"/>" gives id=7, flag with
				// an empty value, and in_delta_xml=<r k="v"/>; a ';' inside a value would cut it
				// short.
				String[] entries = strParams.split(";");

				for(String entry:entries)
				{
					// Limit 2 splits only at the first '=', so later '=' signs stay in the value,
					// and an entry without '=' maps to an empty string.
					String[] pair = entry.split("=", 2);
					if("in_delta_xml".equals(pair[0])) {
						params.put(pair[0], entry.substring("in_delta_xml=".length()));
					} else {
						params.put(pair[0], pair.length > 1 ? pair[1] : "");
					}
				}

				return params;
			}
		};

		// add the request object to the request queue
		VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(multipartRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns null when the result is not a picked image, including a cancelled pick, which
		// leads to the pickCancel branch.
		Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, intent);

		if (bitmap != null) {
			Log.d("ImagePicker", "Bitmap");
			uploadImage(bitmap);
		} else {
			// cancel the operation
			new JSBridge().callFunction("ImagePickerPlugin", "pickCancel", new String[]{ImagePickerPlugin.getDomId(), ImagePickerPlugin.getOldURL()});
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Returns the most recently created instance; null before the first onCreate.
	 */
	public static Activity getCurrentActivity(){
		return self;
	}
}
