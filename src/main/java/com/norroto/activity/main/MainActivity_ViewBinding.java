/*
 * Fills in MainActivity's web view and splash group. ButterKnife.bind finds this class by name and
 * constructs it with the activity, and the constructor finds both views in the window's decor
 * view. unbind nulls both fields and throws IllegalStateException if it is called again.
 */
package com.norroto.activity.main;

import android.view.View;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norroto.R;
import com.norroto.webview.nativewebview.NorrotoWebView;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, and names the
        // field in its message.
        target.mWebview = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebview'", NorrotoWebView.class);
        target.mSplash = Utils.findRequiredViewAsType(source, R.id.splashGroup, "field 'mSplash'", Group.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mWebview = null;
        target.mSplash = null;
    }
}
