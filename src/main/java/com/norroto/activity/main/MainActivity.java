/*
 * Hosts the app's main web interface, served by the local HTTP server, behind a splash screen.
 * onCreate checks free space and binds the views; for a deep link carrying an SSO token, it shows
 * a progress dialog and starts SsoAuthenticationService. Every onResume registers the
 * local-broadcast receivers again, and onPause removes them. The first resume starts auto-login
 * unless SSO is running, and both the SSO and auto-login receivers call loadUrl. Later broadcasts
 * fade out the splash, pass the SSO response to the page once, forward download progress, open
 * publications in ViewerActivity and open links in a Custom Tab.
 */
package com.norroto.activity.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norroto.NorrotoContext;
import com.norroto.R;
import com.norroto.activity.viewermaker.ViewerActivity;
import com.norroto.managers.AuthenticationManager;
import com.norroto.managers.PublicationDownloadManager;
import com.norroto.server.HttpServer;
import com.norroto.service.SsoAuthenticationService;
import com.norroto.util.Util;
import com.norroto.webview.nativewebview.NorrotoWebView;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    @BindView(R.id.webview)
    NorrotoWebView mWebview;

    @BindView(R.id.splashGroup)
    Group mSplash;

    /**
     * Created only in onCreate when a token is present, and kept across resumes; its null check
     * also tells onResume that SSO is handling login.
     */
    BroadcastReceiver onSsoAuthenticationResponse;
    BroadcastReceiver triedAutoLogin;
    BroadcastReceiver popToViewer;
    BroadcastReceiver refreshPublication;
    BroadcastReceiver notifyProgress;
    BroadcastReceiver openPublication;
    BroadcastReceiver didFinishLoad;
    BroadcastReceiver onLinkClicked;

    /**
     * Holds the SSO response until the splash fade ends, then it is passed to the page and
     * cleared, so it is delivered once.
     */
    String loadedResponse;

    /**
     * True until the end of the first onResume; it separates the first resume, which may start
     * auto-login, from later ones, which notify the page.
     */
    boolean isActivityStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Runs before the layout is set and only warns, so startup continues even with little
            // space.
            checkAvailableDeviceSpace();

            setContentView(R.layout.activity_webview_main);
            ButterKnife.bind(this);
            mWebview.addMainWebViewClient();

            Intent intent = getIntent();

            Uri uri = intent.getData();
            // A deep link carrying a "token" query parameter starts SSO authentication. Otherwise,
            // with no data Uri or a Uri without a token, auto-login is tried instead (onResume).
            if (null != uri) {
                String token = uri.getQueryParameter("token");

                if (null != token) {
                    final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
                    dialog.setMessage("Autenticando usuário");
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // The dialog cannot be cancelled, so the user waits for the receiver's delayed
                    // dismiss.
                    dialog.setCancelable(false);
                    dialog.show();
                    // Only created here; it is registered in setListeners during onResume.
                    onSsoAuthenticationResponse = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            loadedResponse = intent.getStringExtra("response");
                            // A missing status reads as 0 and is treated like any other non-200
                            // failure.
                            int status = intent.getIntExtra("status", 0);
                            //se não autenticou
                            if (status != 200) {
                                dialog.setMessage("Erro autenticando o usuário");
                            }
                            Runnable runnable = () -> {
                                dialog.dismiss();
                            };
                            Handler handler = new Handler();
                            // The dialog is dismissed 3000 ms later so the message stays readable,
                            // while the page load below starts at once whatever the status.
                            handler.postDelayed(runnable, 3000);
                            loadUrl();
                        }
                    };
                    Intent i = new Intent();
                    i.setClass(this, SsoAuthenticationService.class);
                    // The token goes to the service as an extra, and the receiver above listens
                    // for SsoAuthenticationService.SSO_AUTHENTICATION.
                    i.putExtra("token", token);
                    startService(i);
                }
            }

            // Stores the version literal under "version" on every creation, whether or not a token
            // was given.
            Util.persistStringPreference("version", "4.0.14");
        } catch (Exception e) {
            // Any exception in onCreate, including one from the space check or view binding, is
            // logged and swallowed.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results are passed on to the web view after the superclass has handled them.
        mWebview.onActivityResult(requestCode, resultCode, intent);
    }

    private void openUrlOnInternalBrowser(String url) {
        Uri uri = Uri.parse(url);

        // No CustomTabsSession is supplied, so the tab is not tied to a session.
        CustomTabsIntent intent = new CustomTabsIntent.Builder(null).build();

        intent.launchUrl(this, uri);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Receivers are recreated on every resume because onPause unregisters them all.
        setListeners();
        // Auto-login is tried once its "tried-auto-logging" receiver is registered, when no SSO
        // token started authentication.
        if (isActivityStart && onSsoAuthenticationResponse == null) {
            AuthenticationManager.tryAutoLogin();
        }
        if (!isActivityStart){
            // Later resumes call onResume() in the page instead of trying to log in again.
            mWebview.evaluateJavascript("onResume()");
        }
        super.onResume();
        // Cleared after the checks above, so only the first resume sees true.
        isActivityStart = false;
    }

    private void loadUrl() {
        if (null != NorrotoContext.getCurrentUserLogin()) {
            mWebview.loadUrl("http://127.0.0.1:" + HttpServer.getPort() + "/index.html" + "#!" + "/bookshelf");
        }
        else {
            mWebview.loadUrl("http://127.0.0.1:" + HttpServer.getPort() + "/index.html");
        }
    }

    /**
     * Registers the broadcast listeners that keep the webView informed of publication refreshes,
     * download progress, login and page loads, and that open publications and links.
     **/
    private void setListeners() {
        // Removes the previous set first, so calling this on each resume does not stack duplicate
        // receivers.
        unRegisterListeners();

        refreshPublication = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String publicationId = intent.getExtras().getString("publicationId");
                String publicationDetails = PublicationDownloadManager.getPublicationDetailsByPublicationId(publicationId);
                mWebview.evaluateJavascript("refreshPublication(" + publicationDetails + ")");
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshPublication, new IntentFilter("refresh-publication"));

        notifyProgress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String publicationId = intent.getExtras().getString("publicationId");
                String downloadUnitId = intent.getExtras().getString("downloadUnitId");
                long progress = intent.getExtras().getLong("progress");
                double downloadPerc = intent.getExtras().getDouble("downloadUnitPerc");
                double downloadedPerc = intent.getExtras().getDouble("publicationPerc");
                mWebview.evaluateJavascript("notifyProgress(" + JSONObject.quote(String.valueOf(publicationId)) + ", " + JSONObject.quote(String.valueOf(downloadUnitId)) + ", " + progress + ", " + downloadPerc + ", " + downloadedPerc + ")");
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(notifyProgress, new IntentFilter("notify-progress"));

        triedAutoLogin = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Whatever the auto-login outcome, the page is loaded, and loadUrl picks the route
                // from the current login.
                loadUrl();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(triedAutoLogin, new IntentFilter("tried-auto-logging"));

        if (onSsoAuthenticationResponse != null) {
            // Unlike the other receivers, this instance is reused rather than recreated, because
            // it captures the dialog created in onCreate.
            LocalBroadcastManager.getInstance(this).registerReceiver(onSsoAuthenticationResponse, new IntentFilter(SsoAuthenticationService.SSO_AUTHENTICATION));
        }

        popToViewer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Here the signal only moves the web view back one history entry.
                MainActivity.this.mWebview.goBack();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(popToViewer, new IntentFilter("pop-to-viewer"));

        openPublication = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String friendlyId = intent.getExtras().getString("friendlyId");
                String pageLabel = intent.getExtras().getString("pageLabel");
                String userId = intent.getExtras().getString("userId");
                Intent viewerIntent = new Intent(MainActivity.this, ViewerActivity.class);
                viewerIntent.putExtra("friendlyId", friendlyId);
                // The literal "undefined" means no label, so the extra is left out; any other
                // value, including null, is passed on.
                if (!"undefined".equals(pageLabel)) {
                    viewerIntent.putExtra("pageLabel", pageLabel);
                }
                viewerIntent.putExtra("userId", userId);
                // The viewer opens on top of this activity, which stays in the back stack.
                MainActivity.this.startActivity(viewerIntent);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(openPublication, new IntentFilter("open-maker-publication"));

        didFinishLoad = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Storage permission is requested on every page-loaded broadcast, with request
                // code 1.
                requestPermissions();
                // Fades the splash to transparent over 1000 ms; only when the fade ends does the
                // web view appear and the splash leave the layout.
                mSplash.animate().alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        super.onAnimationEnd(animator);
                        mWebview.setVisibility(View.VISIBLE);
                        mSplash.setVisibility(View.GONE);

                        if (loadedResponse != null) {
                            // setTimeout with 0 defers the call to a new JavaScript task. quote
                            // turns a response such as {"ok":true} into the literal
                            // "{\"ok\":true}", so the page receives text, not an object.
                            mWebview.evaluateJavascript("setTimeout(function(){window.onAuthenticationSuccess(" + JSONObject.quote(loadedResponse) + ")}, 0);");
                            loadedResponse = null;
                        }
                    }
                });
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(didFinishLoad, new IntentFilter("on-page-loaded"));

        onLinkClicked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "url" extra is parsed with Uri.parse and launched in a Custom Tab.
                openUrlOnInternalBrowser(intent.getStringExtra("url"));
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(onLinkClicked, new IntentFilter("on-link-clicked"));
    }

    private void unRegisterListeners() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popToViewer);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshPublication);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyProgress);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openPublication);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didFinishLoad);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(triedAutoLogin);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onLinkClicked);
        // The SSO receiver exists only for token launches, hence the check.
        if(onSsoAuthenticationResponse != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onSsoAuthenticationResponse);
        }
    }

    @Override
    protected void onPause() {
        unRegisterListeners();
        super.onPause();
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private void checkAvailableDeviceSpace(){
        StatFs stat = new StatFs(NorrotoContext.getFileFolder(false));
        // Both factors are widened to long before multiplying so large volumes do not overflow
        // int; 4096-byte blocks times 262144 available blocks give 1073741824 bytes, which divided
        // by 1048576 is 1024 MB.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        long megAvailable = bytesAvailable / 1048576;
        // Below 500 MB a warning dialog is shown, and its OK button only closes it.
        if(megAvailable < 500){
            new AlertDialog.Builder(this)
                    .setTitle("Erro")
                    .setMessage("Espaço em disco insuficiente!!")
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {})
                    .show();
        }
    }
}
