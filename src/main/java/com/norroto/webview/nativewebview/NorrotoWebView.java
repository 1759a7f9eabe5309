package com.norroto.webview.nativewebview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norroto.server.HttpServer;
import com.norroto.webview.NativeApplicationLaunchExtension;
import com.norroto.webview.NativeDeviceExtension;
import com.norroto.webview.NativeDownloadExtension;
import com.norroto.webview.NativeViewExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's WebView: JavaScript and DOM storage on, the four native bridges exposed to the pages
 * under their class names (window.NativeDeviceExtension, ...), and a chrome client that answers
 * file inputs through the hosting activity (whose onActivityResult must hand the result back).
 */
public class NorrotoWebView extends WebView {

    private static final String TAG = "NorrotoWebView";

    /**
     * Request code of the Android permission asked for a page's PermissionRequest; the activity
     * grants getPermissionRequest() in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 4;

    /**
     * The activity's onActivityResult must pass this code on to onActivityResult here; results
     * with any other code are ignored.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 5;

    /**
     * Holds only the most recent page request; a new request replaces the stored one.
     */
    private PermissionRequest permissionRequest;
    /**
     * The page's pending file chooser answer. At most one is pending, and it is null again once
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Lets evaluateJavascript(String) be called from any thread by posting to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NorrotoWebView(Context context) {
        super(context);
        init();
    }

    public NorrotoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        Context context = getContext();
        // The bridges are registered while the view is built, before any page is loaded, so every
        // page of this view sees them.
        addJavascriptInterface(new NativeDeviceExtension(context), "NativeDeviceExtension");
        addJavascriptInterface(new NativeApplicationLaunchExtension(context), "NativeApplicationLaunchExtension");
        addJavascriptInterface(new NativeDownloadExtension(), "NativeDownloadExtension");
        addJavascriptInterface(new NativeViewExtension(context), "NativeViewExtension");

        // Handles file inputs only; addViewerWebChromeClient replaces it with one that also
        // answers permission requests.
        setWebChromeClient(new FileChooserChromeClient());
    }

    /**
     * Client for the local web UI: "on-page-loaded" when a page finishes, and a navigation that
     * leaves the local server is not loaded here but sent as "on-link-clicked" with its "url".
     */
    public void addMainWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Carries no URL: receivers are only told that some page in this view finished.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("on-page-loaded"));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Frames may embed outside content; only top-level navigations are taken away.
                if (!request.isForMainFrame()) {
                    return false;
                }
                // Returning true keeps the WebView from loading the URL; false lets it load.
                return leaveLocalServer(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This overload has no frame information, so frame navigations are checked the
                // same way as top-level ones.
                return leaveLocalServer(Uri.parse(url));
            }
        });
    }

    /**
     * Chrome client for the viewer: keeps the page's PermissionRequest and asks for the matching
     * Android permissions with request code 4, granting at once when they are already held.
     */
    public void addViewerWebChromeClient() {
        setWebChromeClient(new FileChooserChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Stored first so the activity can grant it through getPermissionRequest once the
                // permission dialog is answered.
                permissionRequest = request;
                List<String> missing = new ArrayList<String>();
                for (String resource : request.getResources()) {
                    // Resources other than camera and microphone capture need no Android
                    // permission here and are granted along with the rest.
                    String permission = null;
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        permission = Manifest.permission.CAMERA;
                    } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        permission = Manifest.permission.RECORD_AUDIO;
                    }
                    // Each permission is asked for once, even when two resources map to it.
                    if (permission != null && !missing.contains(permission)
                            && ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    // Grants every resource the page asked for, not only the mapped ones.
                    request.grant(request.getResources());
                    return;
                }
                Activity activity = findActivity();
                // Without an activity no permission dialog can be shown, so the page is refused at
                // once.
                if (activity == null) {
                    request.deny();
                    return;
                }
                // The answer comes later in the activity's onRequestPermissionsResult; until then
                // the page's request stays unanswered.
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        });
    }

    public PermissionRequest getPermissionRequest() {
        return permissionRequest;
    }

    /**
     * Hands a file chooser result to the page that opened it; other request codes are ignored.
     * A cancelled chooser answers the page with null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        // Stays null for a cancelled chooser or one that returned no data, which tells the page
        // nothing was chosen.
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Several picked files arrive as ClipData; a single file may come only through
            // getData.
            if (clipData != null && clipData.getItemCount() > 0) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    result[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                result = new Uri[]{data.getData()};
            }
        }
        // Cleared before the callback runs, so each callback gets exactly one answer.
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        callback.onReceiveValue(result);
    }

    /**
     * Runs the script on the UI thread: at once when called there, otherwise posted to it.
     */
    public void evaluateJavascript(final String script) {
        // WebView calls must run on the UI thread.
        Runnable evaluate = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluate.run();
        } else {
            mainHandler.post(evaluate);
        }
    }

    /**
     * True means the URL was handed on as a broadcast and must not load here. Non-web schemes
     * return false and are left to the WebView.
     */
    private boolean leaveLocalServer(Uri uri) {
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        if (isLocalServer(uri)) {
            return false;
        }
        Intent intent = new Intent("on-link-clicked");
        intent.putExtra("url", uri.toString());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        return true;
    }

    private static boolean isLocalServer(Uri uri) {
        String host = uri.getHost();
        if (!"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host)) {
            return false;
        }
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        return port == HttpServer.getPort();
    }

    /**
     * Unwraps ContextWrapper layers down to an Activity; null when the chain holds none, as for an
     * application context.
     */
    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Opens the system picker for a page's file input; the answer comes back through
     * onActivityResult with FILE_CHOOSER_REQUEST_CODE.
     */
    private class FileChooserChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            Activity activity = findActivity();
            // Returning false tells the WebView this callback will not be used; an earlier pending
            // callback stays in place.
            if (activity == null) {
                return false;
            }
            // A chooser left unanswered is closed first, or the page would wait on it forever.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;

            Intent intent = null;
            if (params != null) {
                // createIntent can throw, so a generic picker is used instead.
                try {
                    intent = params.createIntent();
                } catch (RuntimeException e) {
                    Log.w(TAG, "File chooser intent not available: " + e.getMessage());
                }
            }
            if (intent == null) {
                // Fallback: any openable file of any type.
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
            }
            // Set on the page's intent and on the fallback alike, matching the ClipData branch of
            // onActivityResult.
            if (params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            try {
                activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                // No picker app: returning false means the WebView never hears from this callback,
                // so it is dropped. The earlier pending one was already answered with null above.
                filePathCallback = null;
                return false;
            }
            return true;
        }
    }
}
