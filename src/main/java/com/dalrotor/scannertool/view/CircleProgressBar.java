/*
 * Draws a ring in the largest centered square that fits the view: first a full background circle,
 * then a progress arc, both with one reused Paint whose color and stroke width are set on each
 * draw. setProgress clamps the value and redraws. startCustomAnimation drives setProgress through
 * a ValueAnimator from the current value to the target stored by setProgressAnim, so that setter
 * must be called first.
 */
package com.dalrotor.scannertool.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing a progress of 0..100: the full ring in the background color and, from the top,
 * clockwise, an arc in the progress color. The progress can be set at once or animated.
 */
public class CircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int circleColor = 0xFF00C8C3;
    private int circleBgColor = 0x3D56B2BA;
    private int circleWidth;
    private int progress;
    private int animTargetProgress;
    private long animationDuration = 1000;
    private ValueAnimator animator;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default stroke is 4 dp in pixels; at density 2 (xhdpi) that is 8 px.
        circleWidth = Math.round(4 * context.getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setCirclePaintColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setCircleProgressBgColor(int color) {
        circleBgColor = color;
        invalidate();
    }

    public void setCircleWidth(int widthPx) {
        circleWidth = widthPx;
        invalidate();
    }

    public void setProgress(int progress) {
        // Every value, each animated frame included, is clamped: for example, 130 becomes 100 and
        // -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * The progress startCustomAnimation() animates to.
     */
    public void setProgressAnim(int targetProgress) {
        animTargetProgress = targetProgress;
    }

    public void setAnimationDuration(long durationMs) {
        animationDuration = durationMs;
    }

    /**
     * Animates the progress from its current value to the one given to setProgressAnim.
     */
    public void startCustomAnimation() {
        if (animator != null) {
            // A running animation is cancelled so that two animators never write the progress at
            // once.
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(progress, animTargetProgress);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke so the stroke stays inside the square; for example,
        // a 200x100 view with an 8 px stroke gives size 100, left 50, top 0 and oval (54, 4, 146,
        // 96).
        float half = circleWidth / 2f;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        paint.setStrokeWidth(circleWidth);

        paint.setColor(circleBgColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(circleColor);
        // The arc starts at -90 degrees (the top) and sweeps clockwise; progress 25 sweeps 90
        // degrees.
        canvas.drawArc(oval, -90, 360f * progress / 100f, false, paint);
    }
}
