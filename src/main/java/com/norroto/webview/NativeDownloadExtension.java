/*
 * Tells page JavaScript whether a file is reachable on the website. The relative URL is resolved
 * against the site, and the result is true only if the server answers 200 or 206; no body is read.
 */
package com.norroto.webview;

import android.webkit.JavascriptInterface;

import com.norroto.NorrotoContext;

import java.net.HttpURLConnection;
import java.net.URL;

public class NativeDownloadExtension {

    @JavascriptInterface
    public boolean simpleDownloadFile(String fileUrl) {
        boolean exist = true;
        try {
            String absoluteUrl = NorrotoContext.getWebsiteUrl(fileUrl);
            URL url = new URL(absoluteUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.connect();
            if ((urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) && (urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)) {
                exist = false;
            }
            urlConnection.disconnect();
        } catch (final Exception e) {
            exist = false;
        }
        return exist;
    }
}
