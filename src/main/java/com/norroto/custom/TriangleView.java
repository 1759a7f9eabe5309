/*
 * Draws a filled triangle across the view's bounds, with its base on the left edge and its tip at
 * the middle of the right edge. The path is built on the first draw and reused for every later
 * draw.
 */
package com.norroto.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {

    private static final int DEFAULT_COLOR = 0xFFFEC30A;
    private Paint mPaint;
    private Path mTrianglePath;

    /**
     * The shorter constructors chain to the three-argument one, so the paint is set up in one
     * place however the view is created.
     */
    public TriangleView(Context context) {
        this(context, null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(getTrianglePath(), mPaint);
    }

    /**
     * The path is cached after the first call, so it keeps the size seen then. A 100 by 60 view
     * gives corners (0,0), (0,60) and (100,30).
     */
    private Path getTrianglePath() {
        if (null == mTrianglePath) {
            mTrianglePath = new Path();
            int width = getWidth();
            int height = getHeight();
            Point p1 = new Point(0, 0);
            Point p2 = new Point(0, height);
            Point p3 = new Point(width, height / 2);

            mTrianglePath.moveTo(p1.x, p1.y);
            mTrianglePath.lineTo(p2.x, p2.y);
            mTrianglePath.lineTo(p3.x, p3.y);
            //Path is automatically closed when we start drawing it
        }
        return mTrianglePath;
    }


}
