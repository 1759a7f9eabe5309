/*
 * Connects SearchActivity's annotated fields and its closeSearch click handler to the views under
 * a given root, and undoes this in unbind. The one-argument constructor uses the activity window's
 * decor view as the root. unbind clears both fields and the listener, and throws
 * IllegalStateException if it is called a second time.
 */
package com.norroto.activity.viewermaker.search;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norroto.R;

public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  /**
   * Held only so that unbind can remove the click listener from the closeSearch view.
   */
  private View view7f070046;

  @UiThread
  public SearchActivity_ViewBinding(SearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchActivity_ViewBinding(final SearchActivity target, View source) {
    this.target = target;

    View view;
    target.searchView = Utils.findRequiredViewAsType(source, R.id.searchView, "field 'searchView'", SearchView.class);
    target.searchList = Utils.findRequiredViewAsType(source, R.id.searchList, "field 'searchList'", ListView.class);
    view = Utils.findRequiredView(source, R.id.closeSearch, "method 'closeSearch'");
    view7f070046 = view;
    // DebouncingOnClickListener ignores rapid repeat clicks before it calls closeSearch.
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
    SearchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchView = null;
    target.searchList = null;

    view7f070046.setOnClickListener(null);
    view7f070046 = null;
  }
}
