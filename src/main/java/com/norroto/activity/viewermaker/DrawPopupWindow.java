/*
 * Runs a drawing toolbar in a popup. Its tool, color, stroke, text color and opacity controls each
 * report the user's choice as a local broadcast, which the code acting on the drawing listens for.
 * The popup switches between a collapsed bar and an expanded panel that shows one of the stroke,
 * color or text groups at a time. lastShape records the last shape tool chosen so that
 * showAsDropDown can mark it pressed again. Tool buttons change their press state by calling
 * unpress and then posting the new press to the main-looper handler, which also carries delayed
 * accessibility focus events.
 */
package com.norroto.activity.viewermaker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norroto.NorrotoApplication;
import com.norroto.R;

import java.util.concurrent.TimeUnit;

public class DrawPopupWindow extends PopupWindow {

    @BindView(R.id.square)
    ImageButton mSquareButton;

    @BindView(R.id.circle)
    ImageButton mCircleButton;

    @BindView(R.id.line)
    ImageButton mLineButton;

    @BindView(R.id.line_arrow)
    ImageButton mArrowButton;

    @BindView(R.id.brush)
    ImageButton mBrushButton;

    @BindView(R.id.pointer)
    ImageButton mPickButton;

    @BindView(R.id.color_black)
    ImageButton mBlackButton;

    @BindView(R.id.stroke1)
    Button mStroke1Button;

    @BindView(R.id.color)
    ImageButton mBtnColor;

    @BindView(R.id.stroke_group)
    Group mGroupStroke;

    @BindView(R.id.color_group)
    Group mGroupColor;

    @BindView(R.id.text_group)
    Group mGroupText;

    @BindView(R.id.textDraw)
    ImageButton mTextDrawButton;

    @BindView(R.id.opacity)
    SeekBar opacity;

    @BindView(R.id.undo)
    ImageButton mUndoButton;

    @BindView(R.id.opacityText)
    TextView opacityText;

    /**
     * Set only by the shape tool methods. getButtonReference maps it back to a button and falls
     * back to the pointer for any unknown value.
     */
    String lastShape = "pick";
    /**
     * Holds the color last chosen in the text color panel, as the int returned by
     * Color.parseColor. updateTextColor tints the text tool with it while that tool is pressed.
     */
    int textColor = Color.BLACK;

    /**
     * Bound to the application's main looper, so posted press updates and accessibility events run
     * on the UI thread.
     */
    Handler handler;

    public DrawPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);

        handler = new Handler(NorrotoApplication.getContext().getMainLooper());

        // A color drawable of 0 is fully transparent, so only the content view's own background
        // shows.
        this.setBackgroundDrawable(new ColorDrawable(0));

        // Binding must come before the listener setup below, which uses the bound opacity and
        // opacityText views.
        ButterKnife.bind(this, contentView);

        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                opacityText.setText(Integer.toString(progress));
                Intent intent = new Intent("on-text-opacity-change-event");
                intent.putExtra("opacity", Integer.toString(progress));
                LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The label is set once here because the listener fires only on later changes.
        opacityText.setText(Integer.toString(opacity.getProgress()));
    }

    /**
     * Clears the pressed state of the tool buttons and then refreshes the text tool's colors,
     * which now take the unpressed white-on-black look.
     */
    private void unpress() {
        mArrowButton.setPressed(false);
        mLineButton.setPressed(false);
        mBrushButton.setPressed(false);
        mCircleButton.setPressed(false);
        mLineButton.setPressed(false);
        mSquareButton.setPressed(false);
        mPickButton.setPressed(false);
        mTextDrawButton.setPressed(false);
        updateTextColor();
    }

    /**
     * Returns the button for lastShape; the final return covers strings that match no case.
     */
    ImageButton getButtonReference() {
        switch (lastShape) {
            case "pick":
                return mPickButton;
            case "arrow":
                return mArrowButton;
            case "brush":
                return mBrushButton;
            case "circle":
                return mCircleButton;
            case "line":
                return mLineButton;
            case "square":
                return mSquareButton;
            case "textDraw":
                return mTextDrawButton;
        }
        return mPickButton;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        AccessibilityManager accessibilityManager = (AccessibilityManager )
                NorrotoApplication.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When accessibility is on, the popup is made focusable so that its buttons can take
        // focus.
        if (accessibilityManager.isEnabled()) {
            this.setFocusable(true);
        }
        super.showAsDropDown(anchor, xoff, yoff);
        // Pressing the button after the popup is shown restores the highlight of the last shape
        // tool.
        getButtonReference().setPressed(true);
        getButtonReference().setFocusable(true);
        // The focus event is sent one second later, through the popup's main-looper handler, so
        // the popup is on screen when the selected tool is announced.
        Runnable runnable = () -> getButtonReference().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        handler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(1));
    }

    @OnClick(R.id.undo)
    void undo() {
        fireDrawEvent("undo");
    }

    @OnClick(R.id.redo)
    void redo() {
        fireDrawEvent("redo");
    }

    @OnClick(R.id.pointer)
    void pick() {
        unpress();
        lastShape = "pick";
        Runnable pressTask = new Runnable() {
            @Override
            public void run() { mPickButton.setPressed(true); }
        };
        handler.post(pressTask);
        fireDrawEvent("pick");
    }

    @OnClick(R.id.erase)
    void erase() {
        fireDrawEvent("erase");
    }

    @OnClick(R.id.square)
    void square() {
        unpress();
        lastShape = "square";
        Runnable pressTask = new Runnable() {
            @Override
            public void run() { mSquareButton.setPressed(true); }
        };
        handler.post(pressTask);
        mGroupText.setVisibility(View.GONE);
        fireDrawEvent("square");
    }

    @OnClick(R.id.textDraw)
    void textDraw() {
        // Unlike the shape tools, the text tool expands the popup to 190 dp high, shows the text
        // group and hides stroke and color. It leaves lastShape unchanged and sends "text" rather
        // than its method name.
        update(getPixelsByDensity(650), getPixelsByDensity(190));
        mGroupText.setVisibility(View.VISIBLE);
        mGroupStroke.setVisibility(View.GONE);
        mGroupColor.setVisibility(View.GONE);
        mGroupText.setFocusable(true);
        fireDrawEvent("text");
        unpress();
        Runnable pressTask = new Runnable() {
            @Override
            public void run() {
                mTextDrawButton.setPressed(true);
                // updateTextColor runs again inside the posted task because the tint depends on
                // the button already being pressed.
                updateTextColor();
            }
        };
        handler.post(pressTask);
    }

    @OnClick(R.id.circle)
    void circle() {
        unpress();
        lastShape = "circle";
        Runnable pressTask = new Runnable() {
            @Override
            public void run() { mCircleButton.setPressed(true); }
        };
        handler.post(pressTask);
        mGroupText.setVisibility(View.GONE);
        fireDrawEvent("circle");
    }

    @OnClick(R.id.line)
    void line() {
        unpress();
        lastShape = "line";
        Runnable pressTask = new Runnable() {
            @Override
            public void run() { mLineButton.setPressed(true); }
        };
        handler.post(pressTask);
        fireDrawEvent("line");
        mGroupText.setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating: 190 dp at
     * density 2.0 gives 380 px, and 650 dp at 1.5 gives 975 px.
     */
    private int getPixelsByDensity(int dp) {
        Resources r = NorrotoApplication.getContext().getResources();
        return (int) (dp * r.getDisplayMetrics().density);
    }

    @OnClick(R.id.brush)
    void brush() {
        unpress();
        lastShape = "brush";
        Runnable pressTask = new Runnable() {
            @Override
            public void run() { mBrushButton.setPressed(true); }
        };
        handler.post(pressTask);
        fireDrawEvent("brush");
        mGroupText.setVisibility(View.GONE);
    }

    @OnClick(R.id.line_arrow)
    void arrow() {
        unpress();
        lastShape = "arrow";
        Runnable pressTask = new Runnable() {
            @Override
            public void run() { mArrowButton.setPressed(true); }
        };
        handler.post(pressTask);
        fireDrawEvent("arrow");
        mGroupText.setVisibility(View.GONE);
    }

    @OnClick(R.id.color)
    void color() {
        // Toggles the color group. If it is visible, the popup collapses to the 60 dp bar;
        // otherwise the popup expands to 190 dp and the other two groups are hidden, so only one
        // panel shows.
        if (mGroupColor.getVisibility() == View.VISIBLE){
            mGroupColor.setVisibility(View.GONE);
            update(getPixelsByDensity(650), getPixelsByDensity(60));
        }else {
            update(getPixelsByDensity(650), getPixelsByDensity(190));
            mGroupColor.setVisibility(View.VISIBLE);
            mGroupStroke.setVisibility(View.GONE);
            mGroupText.setVisibility(View.GONE);
            mGroupColor.setFocusable(true);
        }
    }

    @OnClick({R.id.color_btn_1,
            R.id.color_btn_2,
            R.id.color_btn_3,
            R.id.color_btn_4,
            R.id.color_btn_5,
            R.id.color_btn_6,
            R.id.color_btn_7,
            R.id.color_btn_8,
            R.id.color_btn_9,
            R.id.color_btn_10,
            R.id.color_btn_11,
            R.id.color_btn_12})
    void colorPicked(View v) {
        // Each color button's tag holds a color string. Color.parseColor throws
        // IllegalArgumentException for a tag it cannot parse, before any broadcast is sent;
        // otherwise the same tag string is broadcast unchanged.
        mBtnColor.setBackgroundColor(Color.parseColor(v.getTag().toString()));
        Intent intent = new Intent("on-color-picked-event");
        intent.putExtra("color", v.getTag().toString());
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
        update(getPixelsByDensity(650), getPixelsByDensity(60));
        mGroupColor.setVisibility(View.GONE);
    }

    @OnClick({R.id.text_color_btn_1,
            R.id.text_color_btn_2,
            R.id.text_color_btn_3,
            R.id.text_color_btn_4,
            R.id.text_color_btn_5,
            R.id.text_color_btn_6,
            R.id.text_color_btn_7,
            R.id.text_color_btn_8,
            R.id.text_color_btn_9,
            R.id.text_color_btn_10,
            R.id.text_color_btn_11,
            R.id.text_color_btn_12})
    void textColorPicked(View v) {
        // A text color updates textColor and the text tool tint at once, but unlike the shape
        // color and stroke pickers it leaves its panel open and the size unchanged.
        textColor = Color.parseColor(v.getTag().toString());
        updateTextColor();
        Intent intent = new Intent("on-text-color-picked-event");
        intent.putExtra("color", v.getTag().toString());
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
    }

    void updateTextColor() {
        // While the text tool is pressed, its icon is tinted with textColor over a black
        // background, except that black text gets a white background so the icon stays visible.
        // When it is not pressed, the icon is white on black.
        if (mTextDrawButton.isPressed()) {
            mTextDrawButton.setColorFilter(textColor);
            if (textColor == Color.BLACK) {
                mTextDrawButton.setBackgroundColor(Color.WHITE);
            } else {
                mTextDrawButton.setBackgroundColor(Color.BLACK);
            }
        } else {
            mTextDrawButton.setColorFilter(Color.WHITE);
            mTextDrawButton.setBackgroundColor(Color.BLACK);
        }
    }

    @OnClick({R.id.stroke1,
            R.id.stroke2,
            R.id.stroke3,
            R.id.stroke4
    })
    void strokePicked(View v) {
        // The stroke tag is sent as a string, and the panel then collapses back to the 60 dp bar.
        Intent intent = new Intent("on-stroke-picked-event");
        intent.putExtra("stroke", v.getTag().toString());
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
        update(getPixelsByDensity(650), getPixelsByDensity(60));
        mGroupStroke.setVisibility(View.GONE);
    }

    @OnClick(R.id.stroke)
    void stroke() {
        if (mGroupStroke.getVisibility() == View.VISIBLE) {
            mGroupStroke.setVisibility(View.GONE);
            update(getPixelsByDensity(650), getPixelsByDensity(60));
        }else {
            update(getPixelsByDensity(650), getPixelsByDensity(190));
            mGroupColor.setVisibility(View.GONE);
            mGroupText.setVisibility(View.GONE);
            mGroupStroke.setVisibility(View.VISIBLE);
            mGroupStroke.setFocusable(true);
            // The first stroke button's focus event is delayed one second, as in showAsDropDown,
            // so the panel is on screen before it is announced.
            Runnable runnable = () -> mStroke1Button.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            handler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(1));
        }
    }

    @OnClick(R.id.delete)
    void deleteAll() {
        Intent intent = new Intent("on-delete-all-event");
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
    }

    @OnClick(R.id.closeDraw)
    void closeDraw(){
        // Listeners are told that drawing has ended, and then the popup dismisses itself.
        Intent intent = new Intent("on-close-drawing");
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
        this.dismiss();
    }

    /**
     * The tool, undo, redo and erase actions share the one action "on-select-drawing-event". The
     * "script" extra names the choice, such as "undo" or "circle".
     */
    private void fireDrawEvent(String script) {
        Intent intent = new Intent("on-select-drawing-event");
        intent.putExtra("script", script);
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
    }

}
