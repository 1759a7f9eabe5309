/*
 * Wires a drawing popup's inflated layout into its DrawPopupWindow: the constructor looks up each
 * view by id, stores some in the target's fields and attaches click listeners that call the
 * target's tool methods, and unbind later reverses all of it. Views that carry a listener are also
 * kept in this binding's own fields, because unbind needs them to detach the listeners after the
 * target's fields are cleared. Views bound only as fields (the black colour button, the three
 * groups, the opacity bar and its label) get no listener and are released only through the target.
 * The binding must exist before any click can reach the target, and unbind may run at most once.
 */
package com.norroto.activity.viewermaker;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norroto.R;

/**
 * Binds the drawing popup's tool buttons, panels and opacity controls and their clicks; the colour,
 * text colour and stroke buttons pass the clicked view on, so its tag carries the value.
 * unbind() releases them once.
 */
public class DrawPopupWindow_ViewBinding implements Unbinder {
  /**
   * The popup that receives the views and clicks. The constructor sets it and unbind clears it
   * first, so a null value marks a binding that is already released.
   */
  private DrawPopupWindow target;

  /**
   * Each viewX field holds a view that got a listener. Only unbind reads it, to set that view's
   * listener back to null; the target may have no field for the same view.
   */
  private View viewSquare;

  private View viewCircle;

  private View viewLine;

  private View viewLineArrow;

  private View viewBrush;

  private View viewPointer;

  private View viewStroke1;

  private View viewColor;

  private View viewTextDraw;

  private View viewUndo;

  private View viewRedo;

  private View viewErase;

  /**
   * Twelve palette buttons for the drawing colour, all routed to colorPicked with the clicked view
   * as the argument.
   */
  private View viewColorBtn1;

  private View viewColorBtn2;

  private View viewColorBtn3;

  private View viewColorBtn4;

  private View viewColorBtn5;

  private View viewColorBtn6;

  private View viewColorBtn7;

  private View viewColorBtn8;

  private View viewColorBtn9;

  private View viewColorBtn10;

  private View viewColorBtn11;

  private View viewColorBtn12;

  /**
   * Twelve palette buttons for the text colour, all routed to textColorPicked with the clicked
   * view.
   */
  private View viewTextColorBtn1;

  private View viewTextColorBtn2;

  private View viewTextColorBtn3;

  private View viewTextColorBtn4;

  private View viewTextColorBtn5;

  private View viewTextColorBtn6;

  private View viewTextColorBtn7;

  private View viewTextColorBtn8;

  private View viewTextColorBtn9;

  private View viewTextColorBtn10;

  private View viewTextColorBtn11;

  private View viewTextColorBtn12;

  /**
   * Together with viewStroke1 these are the stroke buttons routed to strokePicked; viewStroke is a
   * separate button that calls stroke().
   */
  private View viewStroke2;

  private View viewStroke3;

  private View viewStroke4;

  private View viewStroke;

  private View viewDelete;

  private View viewCloseDraw;

  /**
   * Must run on the UI thread, as the annotation requires. Source is the popup's content view and
   * every lookup searches below it by id, so each id must sit under source.
   */
  @UiThread
  public DrawPopupWindow_ViewBinding(final DrawPopupWindow target, View source) {
    this.target = target;

    View view;
    // Every id is required: a draw layout missing one throws here instead of leaving a null field.
    view = Utils.findRequiredView(source, R.id.square, "field 'mSquareButton' and method 'square'");
    // castView throws if the view under this id is not an ImageButton, so changing the widget type
    // in the layout means changing the field type with it.
    target.mSquareButton = Utils.castView(view, R.id.square, "field 'mSquareButton'", ImageButton.class);
    viewSquare = view;
    // Debounced like the other bindings, so a double tap fires the tool or panel toggle only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Takes no argument: each shape and tool button maps to its own method, unlike the palette
        // and stroke buttons, which share one method.
        target.square();
      }
    });
    view = Utils.findRequiredView(source, R.id.circle, "field 'mCircleButton' and method 'circle'");
    target.mCircleButton = Utils.castView(view, R.id.circle, "field 'mCircleButton'", ImageButton.class);
    viewCircle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.circle();
      }
    });
    view = Utils.findRequiredView(source, R.id.line, "field 'mLineButton' and method 'line'");
    target.mLineButton = Utils.castView(view, R.id.line, "field 'mLineButton'", ImageButton.class);
    viewLine = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.line();
      }
    });
    view = Utils.findRequiredView(source, R.id.line_arrow, "field 'mArrowButton' and method 'arrow'");
    target.mArrowButton = Utils.castView(view, R.id.line_arrow, "field 'mArrowButton'", ImageButton.class);
    viewLineArrow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.arrow();
      }
    });
    view = Utils.findRequiredView(source, R.id.brush, "field 'mBrushButton' and method 'brush'");
    target.mBrushButton = Utils.castView(view, R.id.brush, "field 'mBrushButton'", ImageButton.class);
    viewBrush = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.brush();
      }
    });
    // The view with id pointer drives mPickButton and pick(). The id and the names differ, so
    // search by the id when tracing this button.
    view = Utils.findRequiredView(source, R.id.pointer, "field 'mPickButton' and method 'pick'");
    target.mPickButton = Utils.castView(view, R.id.pointer, "field 'mPickButton'", ImageButton.class);
    viewPointer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pick();
      }
    });
    // Only looked up and typed, with no listener, so this binding does not handle its clicks;
    // unbind clears just the target field.
    target.mBlackButton = Utils.findRequiredViewAsType(source, R.id.color_black, "field 'mBlackButton'", ImageButton.class);
    // Stroke1 is the only stroke button also exposed as a field, and it is typed as Button rather
    // than ImageButton; stroke2 to stroke4 below get only the click.
    view = Utils.findRequiredView(source, R.id.stroke1, "field 'mStroke1Button' and method 'strokePicked'");
    target.mStroke1Button = Utils.castView(view, R.id.stroke1, "field 'mStroke1Button'", Button.class);
    viewStroke1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Passes p0, the clicked view, so the single strokePicked method can tell the four stroke
        // buttons apart.
        target.strokePicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color, "field 'mBtnColor' and method 'color'");
    target.mBtnColor = Utils.castView(view, R.id.color, "field 'mBtnColor'", ImageButton.class);
    viewColor = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.color();
      }
    });
    // A ConstraintLayout Group sets the visibility of all the views it references at once, so the
    // target can show or hide the stroke, colour and text panels through these three fields.
    target.mGroupStroke = Utils.findRequiredViewAsType(source, R.id.stroke_group, "field 'mGroupStroke'", Group.class);
    target.mGroupColor = Utils.findRequiredViewAsType(source, R.id.color_group, "field 'mGroupColor'", Group.class);
    target.mGroupText = Utils.findRequiredViewAsType(source, R.id.text_group, "field 'mGroupText'", Group.class);
    view = Utils.findRequiredView(source, R.id.textDraw, "field 'mTextDrawButton' and method 'textDraw'");
    target.mTextDrawButton = Utils.castView(view, R.id.textDraw, "field 'mTextDrawButton'", ImageButton.class);
    viewTextDraw = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textDraw();
      }
    });
    // This binding gives the opacity SeekBar no change listener; any listener on it has to be set
    // by the target after binding.
    target.opacity = Utils.findRequiredViewAsType(source, R.id.opacity, "field 'opacity'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.undo, "field 'mUndoButton' and method 'undo'");
    target.mUndoButton = Utils.castView(view, R.id.undo, "field 'mUndoButton'", ImageButton.class);
    viewUndo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.undo();
      }
    });
    target.opacityText = Utils.findRequiredViewAsType(source, R.id.opacityText, "field 'opacityText'", TextView.class);
    // Redo, erase and the palette, stroke, delete and close buttons have no target field: the
    // description names only the method, and the view is held only by this binding.
    view = Utils.findRequiredView(source, R.id.redo, "method 'redo'");
    viewRedo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redo();
      }
    });
    view = Utils.findRequiredView(source, R.id.erase, "method 'erase'");
    viewErase = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.erase();
      }
    });
    // The same listener shape repeats for colour buttons 1 to 12, each with its own
    // DebouncingOnClickListener. ButterKnife keeps the debounce in one static flag, so a tap on
    // any bound view briefly blocks taps on all the others.
    view = Utils.findRequiredView(source, R.id.color_btn_1, "method 'colorPicked'");
    viewColorBtn1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_2, "method 'colorPicked'");
    viewColorBtn2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_3, "method 'colorPicked'");
    viewColorBtn3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_4, "method 'colorPicked'");
    viewColorBtn4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_5, "method 'colorPicked'");
    viewColorBtn5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_6, "method 'colorPicked'");
    viewColorBtn6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_7, "method 'colorPicked'");
    viewColorBtn7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_8, "method 'colorPicked'");
    viewColorBtn8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_9, "method 'colorPicked'");
    viewColorBtn9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_10, "method 'colorPicked'");
    viewColorBtn10 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_11, "method 'colorPicked'");
    viewColorBtn11 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.color_btn_12, "method 'colorPicked'");
    viewColorBtn12 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.colorPicked(p0);
      }
    });
    // Text colour buttons 1 to 12 mirror the colour buttons but call textColorPicked, so the text
    // colour and the drawing colour are picked separately.
    view = Utils.findRequiredView(source, R.id.text_color_btn_1, "method 'textColorPicked'");
    viewTextColorBtn1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_2, "method 'textColorPicked'");
    viewTextColorBtn2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_3, "method 'textColorPicked'");
    viewTextColorBtn3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_4, "method 'textColorPicked'");
    viewTextColorBtn4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_5, "method 'textColorPicked'");
    viewTextColorBtn5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_6, "method 'textColorPicked'");
    viewTextColorBtn6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_7, "method 'textColorPicked'");
    viewTextColorBtn7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_8, "method 'textColorPicked'");
    viewTextColorBtn8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_9, "method 'textColorPicked'");
    viewTextColorBtn9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_10, "method 'textColorPicked'");
    viewTextColorBtn10 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_11, "method 'textColorPicked'");
    viewTextColorBtn11 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_btn_12, "method 'textColorPicked'");
    viewTextColorBtn12 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textColorPicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.stroke2, "method 'strokePicked'");
    viewStroke2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.strokePicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.stroke3, "method 'strokePicked'");
    viewStroke3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.strokePicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.stroke4, "method 'strokePicked'");
    viewStroke4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.strokePicked(p0);
      }
    });
    // Bound to stroke(), which takes no view, unlike the stroke1 to stroke4 buttons routed to
    // strokePicked.
    view = Utils.findRequiredView(source, R.id.stroke, "method 'stroke'");
    viewStroke = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stroke();
      }
    });
    // The id delete maps to deleteAll(), another case where the id and the method name differ.
    view = Utils.findRequiredView(source, R.id.delete, "method 'deleteAll'");
    viewDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteAll();
      }
    });
    // Bound last. If any earlier lookup threw, none of the later listeners exists, and the target
    // keeps the fields already assigned, with no binding object to unbind them.
    view = Utils.findRequiredView(source, R.id.closeDraw, "method 'closeDraw'");
    viewCloseDraw = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeDraw();
      }
    });
  }

  /**
   * A subclass that overrides unbind must call super, as CallSuper marks; otherwise the target's
   * fields and these listeners stay attached.
   */
  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local and checked before anything is cleared, so a second call
    // throws IllegalStateException without touching any view.
    DrawPopupWindow target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the views, so any later call finds null and reports that the bindings are
    // already cleared instead of running twice.
    this.target = null;

    // Nulls every field the constructor set on the target, so the popup drops its view references;
    // the target must not use these fields after unbind.
    target.mSquareButton = null;
    target.mCircleButton = null;
    target.mLineButton = null;
    target.mArrowButton = null;
    target.mBrushButton = null;
    target.mPickButton = null;
    target.mBlackButton = null;
    target.mStroke1Button = null;
    target.mBtnColor = null;
    target.mGroupStroke = null;
    target.mGroupColor = null;
    target.mGroupText = null;
    target.mTextDrawButton = null;
    target.opacity = null;
    target.mUndoButton = null;
    target.opacityText = null;

    // Each listener captures target, so removing it ends that hold on the popup; the field is then
    // nulled.
    viewSquare.setOnClickListener(null);
    viewSquare = null;
    viewCircle.setOnClickListener(null);
    viewCircle = null;
    viewLine.setOnClickListener(null);
    viewLine = null;
    viewLineArrow.setOnClickListener(null);
    viewLineArrow = null;
    viewBrush.setOnClickListener(null);
    viewBrush = null;
    viewPointer.setOnClickListener(null);
    viewPointer = null;
    viewStroke1.setOnClickListener(null);
    viewStroke1 = null;
    viewColor.setOnClickListener(null);
    viewColor = null;
    viewTextDraw.setOnClickListener(null);
    viewTextDraw = null;
    viewUndo.setOnClickListener(null);
    viewUndo = null;
    viewRedo.setOnClickListener(null);
    viewRedo = null;
    viewErase.setOnClickListener(null);
    viewErase = null;
    viewColorBtn1.setOnClickListener(null);
    viewColorBtn1 = null;
    viewColorBtn2.setOnClickListener(null);
    viewColorBtn2 = null;
    viewColorBtn3.setOnClickListener(null);
    viewColorBtn3 = null;
    viewColorBtn4.setOnClickListener(null);
    viewColorBtn4 = null;
    viewColorBtn5.setOnClickListener(null);
    viewColorBtn5 = null;
    viewColorBtn6.setOnClickListener(null);
    viewColorBtn6 = null;
    viewColorBtn7.setOnClickListener(null);
    viewColorBtn7 = null;
    viewColorBtn8.setOnClickListener(null);
    viewColorBtn8 = null;
    viewColorBtn9.setOnClickListener(null);
    viewColorBtn9 = null;
    viewColorBtn10.setOnClickListener(null);
    viewColorBtn10 = null;
    viewColorBtn11.setOnClickListener(null);
    viewColorBtn11 = null;
    viewColorBtn12.setOnClickListener(null);
    viewColorBtn12 = null;
    viewTextColorBtn1.setOnClickListener(null);
    viewTextColorBtn1 = null;
    viewTextColorBtn2.setOnClickListener(null);
    viewTextColorBtn2 = null;
    viewTextColorBtn3.setOnClickListener(null);
    viewTextColorBtn3 = null;
    viewTextColorBtn4.setOnClickListener(null);
    viewTextColorBtn4 = null;
    viewTextColorBtn5.setOnClickListener(null);
    viewTextColorBtn5 = null;
    viewTextColorBtn6.setOnClickListener(null);
    viewTextColorBtn6 = null;
    viewTextColorBtn7.setOnClickListener(null);
    viewTextColorBtn7 = null;
    viewTextColorBtn8.setOnClickListener(null);
    viewTextColorBtn8 = null;
    viewTextColorBtn9.setOnClickListener(null);
    viewTextColorBtn9 = null;
    viewTextColorBtn10.setOnClickListener(null);
    viewTextColorBtn10 = null;
    viewTextColorBtn11.setOnClickListener(null);
    viewTextColorBtn11 = null;
    viewTextColorBtn12.setOnClickListener(null);
    viewTextColorBtn12 = null;
    viewStroke2.setOnClickListener(null);
    viewStroke2 = null;
    viewStroke3.setOnClickListener(null);
    viewStroke3 = null;
    viewStroke4.setOnClickListener(null);
    viewStroke4 = null;
    viewStroke.setOnClickListener(null);
    viewStroke = null;
    viewDelete.setOnClickListener(null);
    viewDelete = null;
    // This list releases every viewX field set in the constructor. A new listener-bound view needs
    // a field, a constructor entry and a pair of lines here.
    viewCloseDraw.setOnClickListener(null);
    viewCloseDraw = null;
  }
}
