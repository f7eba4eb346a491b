/*
 * Draws a grey full ring with an accent arc growing clockwise from the top, filling in 30 seconds
 * and then starting over; frames keep coming while the view is visible, and each reappearance
 * resets the start time.
 */
package com.obroro.baolun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.obroro.baolun.R;

/**
 * 开锁等待的圆环：灰色底环上的彩色弧从显示起随时间增长，DURATION毫秒转满一圈后重新开始
 */
public class RingView extends View {
    private static final long DURATION = 30000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private long start = SystemClock.uptimeMillis();

    public RingView(Context context) {
        this(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE)
            start = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side, so 240px gives 20px, and the oval is inset
        // by it within the padding.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        oval.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
                getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
        paint.setColor(0xFFE0E0E0);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(getResources().getColor(R.color.app_style));
        // Elapsed time mod DURATION gives a fraction from 0 to 1: 45 s elapsed leaves 15000/30000
        // = 0.5, a half circle.
        float progress = (SystemClock.uptimeMillis() - start) % DURATION / (float) DURATION;
        canvas.drawArc(oval, -90, 360 * progress, false, paint);
        // Redrawing only while visible stops the frame loop when the view is hidden.
        if (getVisibility() == VISIBLE)
            postInvalidateOnAnimation();
    }
}
