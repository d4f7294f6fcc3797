package com.brilalix.divemateusb.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.dive.settings.AppSettings;

/**
 * Determinate circular progress ring (0..100) of the dive transfer dialog: a background ring and a
 * progress arc starting at 12 o'clock.
 */
public class CircularProgressBar extends View {
    public float progress = 0;
    public float progressBarWidth = 4 * AppSettings.dpiFactor;
    public float backgroundProgressBarWidth = 4 * AppSettings.dpiFactor;
    public int color = 0xFF2196F3;
    public int backgroundColor = 0x30000000;
    public RectF rectF = new RectF();
    public Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeWidth(backgroundProgressBarWidth);
        foregroundPaint.setColor(color);
        foregroundPaint.setStrokeWidth(progressBarWidth);
        float inset = Math.max(progressBarWidth, backgroundProgressBarWidth) / 2;
        rectF.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(rectF, backgroundPaint);
        canvas.drawArc(rectF, -90, 360 * progress / 100, false, foregroundPaint);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress <= 100 ? progress : 100;
        invalidate();
    }

    public void setProgressWithAnimation(float progress, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", progress);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    public void setProgressBarWidth(float width) {
        progressBarWidth = width;
        requestLayout();
        invalidate();
    }

    public void setBackgroundProgressBarWidth(float width) {
        backgroundProgressBarWidth = width;
        requestLayout();
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
    }
}
