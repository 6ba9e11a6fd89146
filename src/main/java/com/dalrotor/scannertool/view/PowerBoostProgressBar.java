/*
 * Draws one filled rectangle from the left edge, as wide as progress divided by maxProgress of the
 * view width; the setters only store values and redraw.
 */
package com.dalrotor.scannertool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar (the battery level of the toolbar): filled from the left in the progress color
 * to progress / maxProgress of its width.
 */
public class PowerBoostProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxProgress = 100f;
    private int progress;

    public PowerBoostProgressBar(Context context) {
        this(context, null);
    }

    public PowerBoostProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x7A00C858);
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero or negative maximum draws nothing rather than dividing by it.
        if (maxProgress <= 0) {
            return;
        }
        // Clamped to 0..1: progress 30 of 60 on a 300 px view fills 150 px, and 90 of 60 fills all
        // of it.
        float fraction = Math.max(0f, Math.min(1f, progress / maxProgress));
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), paint);
    }
}
