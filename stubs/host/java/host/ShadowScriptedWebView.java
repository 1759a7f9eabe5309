package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the device stand-in: Robolectric's web view keeps only the last script it was given and
 * never answers; this one keeps each, in order, so that Device can report them all, and answers a
 * script's callback with "null", as a web view does when the script gives no value (the pages'
 * scripts run in Chromium, not here). robolectric.properties names it.
 */
@Implements(WebView.class)
public class ShadowScriptedWebView extends ShadowWebView {

    private final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            // Always "null", even for a script whose result a real web view would pass on.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }

    /** Every script evaluated so far, oldest first. */
    public List<String> getEvaluatedScripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }
}
