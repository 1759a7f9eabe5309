/*
 * Lets page JavaScript open the ReportError screen, started from the stored context with an
 * explicit intent.
 */
package com.norroto.webview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.norroto.util.ReportError;

public class NativeViewExtension {
    Context context;
    public NativeViewExtension(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void openSendReport() {
        Intent intent = new Intent(this.context, ReportError.class);
        context.startActivity(intent);
    }
}
