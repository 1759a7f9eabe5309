/*
 * Lets a parent view pass touches to several enlarged child hit areas, because a View holds only
 * one TouchDelegate. expandClickArea posts its work to the parent's message queue. There it grows
 * the child's hit rectangle by a dp margin and installs a plain delegate, or wraps an existing
 * delegate with the new one in a composite. removeDelegates undoes this by emptying the composite
 * or dropping a plain delegate. The composite forwards each event to its child delegates in the
 * order they were added.
 */
package com.norroto.util.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchDelegateComposite extends TouchDelegate {
    /**
     * Shared empty bounds for the superclass; the base class's own hit test is not used because
     * onTouchEvent is overridden without calling super.
     */
    private static final Rect emptyRect = new Rect();
    private final List<TouchDelegate> delegates = new ArrayList<>();

    public TouchDelegateComposite(View uiElement) {
        super(emptyRect, uiElement);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) {
            delegates.add(delegate);
        }
    }

    public void clearDelegates() {
        if (delegates != null) {
            delegates.clear();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A delegate may rewrite the event location into its child's coordinates, so the original
        // point is saved and restored before each delegate sees it.
        float x = event.getX();
        float y = event.getY();
        boolean res = false;
        for (TouchDelegate delegate : delegates) {
            event.setLocation(x, y);
            // The delegate call sits left of the OR, so every delegate runs even after one returns
            // true; the result is true if any delegate handled the event.
            res = delegate.onTouchEvent(event) || res;
        }
        return res;
    }


    public static void removeDelegates(final View uiView) {
        if (uiView == null) {
            return;
        }
        View parent = (View) uiView.getParent();
        parent.post(() -> {
            if (View.class.isInstance(uiView.getParent())) {
                TouchDelegate touchDelegate = ((View) uiView.getParent()).getTouchDelegate();
                if (touchDelegate != null) {
                    if (TouchDelegateComposite.class.isInstance(touchDelegate)) {
                        ((TouchDelegateComposite) touchDelegate).clearDelegates();
                    } else {
                        ((View) uiView.getParent()).setTouchDelegate(null);
                    }
                }
            }
        });
    }

    public static void expandClickArea(final View uiView, final int bounds) {
        if (uiView == null) {
            return;
        }
        View parent = (View) uiView.getParent();
        parent.post(() -> {
            Rect r = new Rect();
            uiView.setEnabled(true);
            uiView.getHitRect(r);
            // The dp margin is converted to pixels and added on all four sides; for example, 10 dp
            // at density 2.0 moves each edge outward by 20 px.
            r.right += convertToPx(uiView.getContext(), bounds);
            r.bottom += convertToPx(uiView.getContext(), bounds);
            r.top -= convertToPx(uiView.getContext(), bounds);
            r.left -= convertToPx(uiView.getContext(), bounds);
            if (View.class.isInstance(uiView.getParent())) {
                TouchDelegate originalLayerTouchDelegate = ((View) uiView.getParent()).getTouchDelegate();

                TouchDelegate currTouchDelegate = new TouchDelegate(r, uiView);
                if (originalLayerTouchDelegate != null) {
                    if (TouchDelegateComposite.class.isInstance(originalLayerTouchDelegate)) {
                        ((TouchDelegateComposite) originalLayerTouchDelegate).addDelegate(currTouchDelegate);
                    } else {
                        TouchDelegateComposite touchDelegateComposite = new TouchDelegateComposite(uiView);
                        touchDelegateComposite.addDelegate(originalLayerTouchDelegate);
                        touchDelegateComposite.addDelegate(currTouchDelegate);
                        originalLayerTouchDelegate = touchDelegateComposite;
                    }
                } else {
                    // When the parent has no delegate yet, the new plain delegate is installed
                    // directly and no composite is created.
                    originalLayerTouchDelegate = currTouchDelegate;
                }
                ((View) uiView.getParent()).setTouchDelegate(originalLayerTouchDelegate);
            }
        });
    }

    /**
     * Rounds dp times density to the nearest pixel by adding 0.5 before the int cast truncates;
     * for example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int convertToPx(Context context, int dip) {
        Resources r = context.getResources();
        return (int) (dip * r.getDisplayMetrics().density + 0.5f);
    }
}
