/*
 * Connects CommentHighlightActivity's annotated fields and click methods to the views under a
 * given root view, and later undoes that link. The constructor fills each field with a required
 * view and attaches a debouncing listener that calls openLink, saveComment or close. unbind clears
 * those fields and listeners and may be called only once per instance.
 */
package com.norroto.activity.viewermaker;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norroto.R;

public class CommentHighlightActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind sets it to null, which marks the binding as cleared.
   */
  private CommentHighlightActivity target;

  /**
   * The three clickable views are kept so that unbind can detach their listeners.
   */
  private View view7f0700b5;

  private View view7f0700cd;

  private View view7f070032;

  public CommentHighlightActivity_ViewBinding(CommentHighlightActivity target) {
    // Uses the activity window's decor view as the root, so the layout must already be set, as
    // onCreate does before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  public CommentHighlightActivity_ViewBinding(final CommentHighlightActivity target,
      View source) {
    this.target = target;

    View view;
    // Each lookup is required: a missing id or a view of another type makes the call throw, with
    // the field named in the message.
    target.commentTypeGroup = Utils.findRequiredViewAsType(source, R.id.radio_group, "field 'commentTypeGroup'", RadioGroup.class);
    target.comment = Utils.findRequiredViewAsType(source, R.id.comment, "field 'comment'", EditText.class);
    target.link = Utils.findRequiredViewAsType(source, R.id.link, "field 'link'", EditText.class);
    target.doubt = Utils.findRequiredViewAsType(source, R.id.doubt, "field 'doubt'", RadioButton.class);
    target.note = Utils.findRequiredViewAsType(source, R.id.note, "field 'note'", RadioButton.class);
    target.explanation = Utils.findRequiredViewAsType(source, R.id.explanation, "field 'explanation'", RadioButton.class);
    view = Utils.findRequiredView(source, R.id.openLink, "method 'openLink'");
    view7f0700b5 = view;
    // The debouncing listener ignores further clicks until the current one has been dispatched, so
    // a quick double tap calls the target method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openLink();
      }
    });
    view = Utils.findRequiredView(source, R.id.save_comment, "method 'saveComment'");
    view7f0700cd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveComment();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_close_highlight, "method 'close'");
    view7f070032 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    CommentHighlightActivity target = this.target;
    // A second unbind throws, because the target reference is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commentTypeGroup = null;
    target.comment = null;
    target.link = null;
    target.doubt = null;
    target.note = null;
    target.explanation = null;

    view7f0700b5.setOnClickListener(null);
    view7f0700b5 = null;
    view7f0700cd.setOnClickListener(null);
    view7f0700cd = null;
    view7f070032.setOnClickListener(null);
    view7f070032 = null;
  }
}
