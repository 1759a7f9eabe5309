/*
 * Shows one publication's download page in the embedded web view, served by the local HTTP server,
 * and relays native download events to that page. onCreate binds the views, registers the
 * local-broadcast receivers and loads the page for the "friendlyId" extra. onResume registers the
 * receivers again and onPause removes them, so events reach the page only while this screen is in
 * the foreground. Page-load, refresh and progress broadcasts update the view. The pop-to-viewer
 * and open-publication broadcasts close the screen: open-publication always sets result code 3
 * with the publication to open, and pop-to-viewer sets it only when PublicationManager.canOpen is
 * false.
 */
package com.norroto.activity.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norroto.R;
import com.norroto.managers.PublicationDownloadManager;
import com.norroto.managers.PublicationManager;
import com.norroto.server.HttpServer;
import com.norroto.webview.nativewebview.NorrotoWebView;

import org.json.JSONObject;

import java.net.URLEncoder;

public class DownloadActivity extends Activity {

    private static final String TAG = "DownloadActivity";
    @BindView(R.id.webview)
    NorrotoWebView mWebView;
    @BindView(R.id.loading)
    ProgressBar progressBar;
    /**
     * Each receiver field holds the instance currently registered with LocalBroadcastManager;
     * setListeners and onPause unregister by these references, so replacing a field without
     * unregistering it first would leave the old receiver attached.
     */
    BroadcastReceiver popToViewer;
    BroadcastReceiver refreshPublication;
    BroadcastReceiver notifyProgress;
    BroadcastReceiver openPublication;
    private BroadcastReceiver didFinishLoad;
    /**
     * Set by loadUrl from the launch intent and read by the pop-to-viewer receiver; it stays null
     * when the intent carried no "friendlyId" extra.
     */
    String friendlyId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_main);
        ButterKnife.bind(this);
        // The receivers are registered before the page is requested, so broadcasts sent while it
        // loads find them in place.
        setListeners();
        loadUrl(getIntent());
        // The web view is shown at once rather than after the load; the spinner is hidden now, and
        // the on-page-loaded receiver sets it to INVISIBLE again later.
        mWebView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        mWebView.addMainWebViewClient();
    }

    private void loadUrl(Intent intent) {
        try {
            // Nothing is loaded unless the extras exist and hold a non-null "friendlyId".
            if (null != intent.getExtras() && null != intent.getExtras().getString("friendlyId")) {
                friendlyId = intent.getExtras().getString("friendlyId");
                // The id is form-encoded into the hash route, so a value such as "a b/c" becomes
                // "a+b%2Fc" and its slash cannot add a route segment.
                mWebView.loadUrl("http://127.0.0.1:" + HttpServer.getPort()
                        + "/index.html#!/download/" + URLEncoder.encode(friendlyId, "UTF-8"));
            }
        } catch (Exception e) {
            // URLEncoder.encode declares UnsupportedEncodingException; any failure here is only
            // printed, and the web view is left without a page.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // onCreate already registered the receivers and onResume runs right after it, so this
        // creates fresh instances; setListeners unregisters the first set before replacing it.
        setListeners();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregisters the instances held in the fields, the only ones registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popToViewer);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshPublication);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyProgress);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openPublication);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didFinishLoad);
        super.onPause();
    }

    /**
     * Registers the broadcast listeners that keep the webView informed of page loads,
     * publication refreshes and download progress, and that close this screen.
     **/
    private void setListeners() {
        // Unregisters the instances held so far, so repeated calls do not stack duplicate
        // receivers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popToViewer);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshPublication);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyProgress);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openPublication);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didFinishLoad);

        // Fires when the page reports that it has loaded, and only hides the spinner.
        didFinishLoad = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(didFinishLoad, new IntentFilter("on-page-loaded"));

        refreshPublication = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id is read from the broadcast's extras bundle, so a sender must supply one.
                String publicationId = intent.getExtras().getString("publicationId");
                String publicationDetails = PublicationDownloadManager.getPublicationDetailsByPublicationId(publicationId);
                // The details string is spliced in unquoted and evaluated as a JavaScript
                // expression, so it must already be valid script, such as a JSON object literal.
                mWebView.evaluateJavascript("refreshPublication(" + publicationDetails + ")");
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshPublication, new IntentFilter("refresh-publication"));

        notifyProgress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String publicationId = intent.getExtras().getString("publicationId");
                String downloadUnitId = intent.getExtras().getString("downloadUnitId");
                // getLong and getDouble return 0 when a key is missing, so absent values reach the
                // page as 0 and 0.0.
                long progress = intent.getExtras().getLong("progress");
                double downloadPerc = intent.getExtras().getDouble("downloadUnitPerc");
                double downloadedPerc = intent.getExtras().getDouble("publicationPerc");
                Log.i(TAG, "Downloaded percentage: " + downloadPerc);
                // Ids are quoted as JS string literals and numbers are inlined. For ids "p1" and
                // "u2", progress 500 and percentages 0.5 and 0.25, this evaluates
                // notifyProgress("p1", "u2", 500, 0.5, 0.25). A null id becomes the string "null"
                // through String.valueOf.
                mWebView.evaluateJavascript("notifyProgress(" + JSONObject.quote(String.valueOf(publicationId)) + ", " + JSONObject.quote(String.valueOf(downloadUnitId)) + ", " + progress + ", " + downloadPerc + ", " + downloadedPerc + ")");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(notifyProgress, new IntentFilter("notify-progress"));

        popToViewer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Looks up the publication by the friendlyId this screen was opened with, and
                // canOpen decides whether the caller receives a result.
                boolean canOpen = PublicationManager.canOpen(PublicationManager.getPublicationByFriendlyId(friendlyId).getPublicationId());
                if (canOpen) {
                    // No result is set, so the caller gets RESULT_CANCELED, which is the default
                    // when finish runs without setResult.
                    DownloadActivity.this.finish();
                } else {
                    Intent i = new Intent();
                    i.putExtra("finish", true);
                    // Result code 3 with "finish" set is what the caller's onActivityResult
                    // receives; openPublication uses the same code with different extras.
                    DownloadActivity.this.setResult(3, i);
                    DownloadActivity.this.finish();
                }

            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(popToViewer, new IntentFilter("pop-to-viewer"));

        openPublication = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This local friendlyId shadows the field and comes from the broadcast, so it may
                // name a different publication than the one this screen loaded.
                String friendlyId = intent.getExtras().getString("friendlyId");
                String pageLabel = intent.getExtras().getString("pageLabel");
                String userId = intent.getExtras().getString("userId");
                Intent i = new Intent();
                i.putExtra("friendlyId", friendlyId);
                // The literal string "undefined" is dropped, so a label "12" is passed on while
                // "undefined" leaves the extra absent; a null label is passed on as null.
                if (!"undefined".equals(pageLabel)) {
                    i.putExtra("pageLabel", pageLabel);
                }
                i.putExtra("userId", userId);
                // Result code 3 with the publication extras hands the choice of what to open back
                // to the starting activity before this one closes.
                DownloadActivity.this.setResult(3, i);
                DownloadActivity.this.finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(openPublication, new IntentFilter("open-maker-publication"));
    }
}
