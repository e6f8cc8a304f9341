/*
 * Circular progress ring. setProgress stores the target at once and animates shownProgress toward
 * it. Each frame invalidates the view, so onDraw redraws the grey track and a blue arc sized by
 * shownProgress.
 */
package com.jx.sleepxy.view.bar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度条（0～100），进度变化时以动画过渡
 */
public class AnimatedProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;
    private float shownProgress = 0;

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp, converted to pixels with the screen density.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0xFFE0E0E0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xFF3F51B5);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Starts from the value currently drawn, not the old target, so a call made during an
        // animation continues from where the arc is; ValueAnimator's default 300 ms duration
        // applies.
        ValueAnimator animator = ValueAnimator.ofFloat(shownProgress, progress);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = trackPaint.getStrokeWidth() / 2;
        // The circle is inset by half the stroke so the stroke stays inside the view; for example,
        // a 200×100 px view with a 16 px stroke gives size 84 and the oval (58, 8, 142, 92).
        float size = Math.min(getWidth(), getHeight()) - 2 * half;
        oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawOval(oval, trackPaint);
        // Starts at -90°, the top, and sweeps clockwise; progress 25 sweeps 90°.
        canvas.drawArc(oval, -90, 360 * shownProgress / 100, false, progressPaint);
    }
}
