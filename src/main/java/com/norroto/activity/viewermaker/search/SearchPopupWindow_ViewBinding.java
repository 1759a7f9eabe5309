/*
 * Connects SearchPopupWindow's annotated fields and its next, previous and closeSearch click
 * handlers to the views under the given root, and detaches them in unbind. The root must contain
 * all five ids, or findRequiredView throws. Each handler runs through a DebouncingOnClickListener,
 * so rapid repeat taps on an arrow do not step several rows at once. unbind clears the four
 * fields, removes the three listeners, and throws IllegalStateException if it is called twice.
 */
package com.norroto.activity.viewermaker.search;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norroto.R;

public class SearchPopupWindow_ViewBinding implements Unbinder {
  private SearchPopupWindow target;

  /**
   * These three view fields are held only so that unbind can remove their click listeners.
   */
  private View view7f0700a6;

  private View view7f0700be;

  private View view7f070046;

  @UiThread
  public SearchPopupWindow_ViewBinding(final SearchPopupWindow target, View source) {
    this.target = target;

    View view;
    target.searchView = Utils.findRequiredViewAsType(source, R.id.searchView, "field 'searchView'", SearchView.class);
    target.searchList = Utils.findRequiredViewAsType(source, R.id.searchList, "field 'searchList'", ListView.class);
    // Each arrow button is both a bound field and a click target, so one lookup supplies both the
    // cast field and the listener.
    view = Utils.findRequiredView(source, R.id.nextSearchItem, "field 'nextSearchItem' and method 'next'");
    target.nextSearchItem = Utils.castView(view, R.id.nextSearchItem, "field 'nextSearchItem'", ImageButton.class);
    view7f0700a6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
    view = Utils.findRequiredView(source, R.id.prevSearchItem, "field 'prevSearchItem' and method 'previous'");
    target.prevSearchItem = Utils.castView(view, R.id.prevSearchItem, "field 'prevSearchItem'", ImageButton.class);
    view7f0700be = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previous();
      }
    });
    // closeSearch has no field and is used only as a click target.
    view = Utils.findRequiredView(source, R.id.closeSearch, "method 'closeSearch'");
    view7f070046 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeSearch();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchPopupWindow target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchView = null;
    target.searchList = null;
    target.nextSearchItem = null;
    target.prevSearchItem = null;

    view7f0700a6.setOnClickListener(null);
    view7f0700a6 = null;
    view7f0700be.setOnClickListener(null);
    view7f0700be = null;
    view7f070046.setOnClickListener(null);
    view7f070046 = null;
  }
}
