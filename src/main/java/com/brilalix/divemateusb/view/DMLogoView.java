/*
 * Base logo view holding the shared drawing state (paint, size, unit, phase) and the point and
 * radius tables that the bubbling and circle subclasses reuse. onLayout derives size and unit from
 * the height, onDraw draws six dots whose size pulses with phase, and setProgress stores a new
 * phase and redraws, which is how the animators here and in the subclasses drive the drawing.
 * Until the first layout, size and unit are 0, so the dots draw with zero radius.
 */
package com.brilalix.divemateusb.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.brilalix.divemateusb.R;

public class DMLogoView
        extends View
{
    /**
     * x, y pairs for six dots in units of unit; x is added to the left margin x0 and y to the top
     * offset y0.
     */
    public static final float[] pointPositions = { 0.0F, 0.11F, -0.0824F, 0.375F, -0.0434F, 0.59F, 0.0087F, 0.7549F, -0.0108F, 0.8894F, -0.0846F, 0.9761F };
    /**
     * per-dot diameters in units; drawing halves them to get radii.
     */
    public static final float[] radii = { 0.2234F, 0.1757F, 0.1345F, 0.1063F, 0.0759F, 0.0456F };
    public float innerRatio;
    public float middleRatio;
    public float outerRatio;
    public Paint paint;
    public float progress = 0.0F;
    public float size;
    public float unit;
    public int color = Color.BLACK;
    /**
     * both animators are replaced by new ones each time the matching start method runs.
     */
    public ValueAnimator forwardAnimator = ValueAnimator.ofFloat(new float[] { 0.0F, 7.0F });
    public float phase = 0.0F;
    public ValueAnimator reverseAnimator = ValueAnimator.ofFloat(new float[] { 7.0F, 0.0F });

    public DMLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getResources().getDimension(R.dimen.default_stroke_width);
        getResources().getDimension(R.dimen.default_background_stroke_width);
        initAttributes(context, attrs);
    }

    public int getColor() {
        return this.color;
    }

    public float getProgress() {
        return this.phase;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // the wrap below uses integer division: phase 9.5 gives 9 / 7 * 7 = 7, leaving 2.5.
        int countPoints = 6;
        // phase wrapped to the seven steps of the animation
        float phase = this.phase - (int) this.phase / 7 * 7;

        // x0 is a left margin of 16.7 % of the height; y0 centres the column of dots, which comes
        // to size/12 with unit = size/1.2.
        float x0 = this.size * 0.334F / 2.0F;
        float y0 = (this.size - this.unit) / 2.0F;
        for (int i = 0; i < countPoints; i++) {
            float scale = 1.0F;
            // dot i swells to 1.2× while phase goes from i to i+1 and shrinks back from i+1 to
            // i+2, so the last dot settles at phase 7.
            if ((phase > i) && (phase <= i + 1)) {
                scale = 1.0F + 0.2F * (phase - i);
            }
            else if ((phase > i + 1) && (phase <= i + 2)) {
                scale = 1.0F + 0.2F * (i + 2 - phase);
            }
            float x = pointPositions[(i * 2)] * this.unit + x0;
            float y = pointPositions[(i * 2 + 1)] * this.unit + y0;
            float r = radii[i] * this.unit / 2.0F * scale;
            canvas.drawCircle(x, y, r, this.paint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        this.size = (bottom - top);
        this.unit = (this.size / 1.2F);
    }

    public void setColor(int color)
    {
        this.color = color;
        this.paint.setColor(color);

        invalidate();
        requestLayout();
    }

    public void setProgress(float progress)
    {
        // the value is not clamped; onDraw wraps it, while the subclasses draw with it as given.
        this.phase = progress;
        invalidate();
    }

    public void setProgressWithAnimation(float progress)
    {
        animateProgress(progress, 1500);
    }

    public void initAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScaleInsideLayout);

        this.outerRatio = attributes.getFloat(3, 0.5F);
        this.middleRatio = attributes.getFloat(2, 0.2F);
        this.innerRatio = attributes.getFloat(1, 0.6F);

        attributes.recycle();

        // each call makes a fresh anti-aliased white paint, so calling this again, as the subclass
        // constructors do, resets the paint to white.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.FILL);
    }

    public void startForwardAnimation()
    {
        // each cycle is a new 0 to 7 animator running 2 seconds with deceleration; on its last
        // value it detaches its listener and starts the next cycle, and nothing here stops the
        // loop.
        this.forwardAnimator = ValueAnimator.ofFloat(0.0F, 7.0F);
        this.forwardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float)animation.getAnimatedValue();
                setProgress(animatedValue);
                if (animatedValue == 7.0F) {
                    DMLogoView.getForwardAnimator(DMLogoView.this).removeAllUpdateListeners();
                    startForwardAnimation();
                }
            }
        });
        this.forwardAnimator.setInterpolator(new DecelerateInterpolator());
        this.forwardAnimator.setDuration(2000L);
        this.forwardAnimator.start();
    }

    public void animateProgress(float progress, int duration)
    {
        // ObjectAnimator reaches phase through setProgress and getProgress by the property name;
        // with one target value it starts from the current phase.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", new float[] { progress });
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public void startReverseAnimation()
    {
        // mirrors the forward loop, running 7 to 0 and restarting when the value hits 0.
        this.reverseAnimator = ValueAnimator.ofFloat(new float[] { 7.0F, 0.0F });
        this.reverseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float)animation.getAnimatedValue();
                setProgress(animatedValue);
                if (animatedValue == 0.0F) {
                    DMLogoView.getReverseAnimator(DMLogoView.this).removeAllUpdateListeners();
                    startReverseAnimation();
                }
            }
        });
        this.reverseAnimator.setInterpolator(new DecelerateInterpolator());
        this.reverseAnimator.setDuration(2000L);
        this.reverseAnimator.start();
    }

    /**
     * lets the anonymous listeners reach the current animator field.
     */
    public static ValueAnimator getReverseAnimator(DMLogoView view) {
        return view.reverseAnimator;
    }

    public static ValueAnimator getForwardAnimator(DMLogoView view) {
        return view.forwardAnimator;
    }
}
