/*
 * Binds ReportError's progress bar from a view hierarchy and clears it on unbind. The one-argument
 * constructor searches the activity's decor view. unbind nulls the field and throws if it is
 * called a second time.
 */
package com.norroto.util;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norroto.R;

public class ReportError_ViewBinding implements Unbinder {
  private ReportError target;

  public ReportError_ViewBinding(ReportError target) {
    this(target, target.getWindow().getDecorView());
  }

  public ReportError_ViewBinding(ReportError target, View source) {
    this.target = target;

    target.artifactProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBarArtifact, "field 'artifactProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ReportError target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.artifactProgressBar = null;
  }
}
