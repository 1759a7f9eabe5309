/*
 * Fills in the two views that DownloadActivity declares with @BindView. ButterKnife.bind finds
 * this class by name and constructs it with the activity; the constructor looks the views up in
 * the window's decor view and assigns them to the package-private fields. unbind nulls both fields
 * and throws if it is called a second time.
 */
package com.norroto.activity.download;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norroto.R;
import com.norroto.webview.nativewebview.NorrotoWebView;

public class DownloadActivity_ViewBinding implements Unbinder {
    private DownloadActivity target;

    public DownloadActivity_ViewBinding(DownloadActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public DownloadActivity_ViewBinding(DownloadActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view has another type, and
        // names the field in its message.
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", NorrotoWebView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.loading, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        DownloadActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mWebView = null;
        target.progressBar = null;
    }
}
