/*
 * Draws nine dots on a circle of radius unit (a third of the height) around the view centre and
 * sends a swelling pulse around them: startReverseAnimation drives phase linearly from 0 to 9 in 3
 * seconds and starts a fresh run when the value reaches 9.
 */
package com.brilalix.divemateusb.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class DMCircleLogoView
        extends DMLogoView
{
    public static final int[] angleOffsets = {35, 160, 290};

    public DMCircleLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public void drawCircles(Canvas canvas) {
        this.paint.setStyle(Paint.Style.FILL);

        float radius = this.size / 2.0F;
        int center = (int)radius;
        for (int i = 0; i < 9; i++) {
            float scale = 1.0F;
            // dot i grows to 1.2× as phase climbs from i to i+1 and shrinks back over i+1..i+2;
            // for phase below 1, dot 8 finishes the shrink carried over from the previous run.
            if ((this.phase > i) && (this.phase <= i + 1)) {
                scale = 1.0F + 0.2F * (this.phase - i);
            }
            else if ((this.phase > i + 1) && (this.phase <= i + 2)) {
                scale = 1.0F + 0.2F * (i + 2 - this.phase);
            }
            else if ((this.phase < 1.0F) && (i == 8)) {
                scale = 1.0F + 0.2F * (1.0F - this.phase);
            }
            // three groups of three dots 20° apart, starting 35°, 160° and 290° clockwise from the
            // top; e.g. i = 4 gives 160 + 20 = 180°, angle -90, the bottom point, and y is
            // subtracted because canvas y grows downward.
            float angle = 90.0F - (angleOffsets[(i / 3)] + i % 3 * 20);
            float x = center + this.unit * (float)Math.cos(angle * Math.PI / 180.0D);
            float y = center - this.unit * (float)Math.sin(angle * Math.PI / 180.0D);
            float r = this.unit * 0.16F / 2.0F * scale;
            canvas.drawCircle(x, y, r, this.paint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawCircles(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        this.size = (bottom - top);
        this.unit = (this.size / 2.0F * 2.0F / 3.0F);
    }

    @Override
    public void startReverseAnimation()
    {
        ValueAnimator ani = ValueAnimator.ofFloat(0.0F, 9.0F);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float)animation.getAnimatedValue();
                DMCircleLogoView.this.setProgress(animatedValue);
                // ValueAnimator delivers its end value on the last frame, so this restart fires
                // once per run.
                if (animatedValue == 9.0F) {
                    startReverseAnimation();
                }
            }
        });
        ani.setInterpolator(new LinearInterpolator());
        ani.setDuration(3000L);
        ani.start();
    }
}
