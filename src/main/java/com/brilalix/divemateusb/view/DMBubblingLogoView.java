/*
 * Animates the six logo bubbles as a rising, fading loop. onLayout sets size and unit from the
 * height, and drawBubbles places each circle from the inherited pointPositions and radii plus the
 * per-bubble shifts below. startReverseAnimation feeds phase from 1.15 down to 0 over 5 seconds,
 * then calls itself again 2 seconds after each run ends.
 */
package com.brilalix.divemateusb.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.brilalix.divemateusb.R;

public class DMBubblingLogoView
        extends DMLogoView
{
    /**
     * x, y pairs per bubble in units: the x value is a sideways swing scaled by sin(2π·alpha), the
     * y value a downward drift scaled by alpha.
     */
    public static final float[] bubbleOffsets = {-0.15F, 2.6F, 0.15F, 2.8F, -0.07F, 2.6F, 0.15F, 2.4F, -0.18F, 2.6F, 0.15F, 2.8F};
    public Paint bubblePaint = new Paint();

    public DMBubblingLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getResources().getDimension(R.dimen.default_stroke_width);
        getResources().getDimension(R.dimen.default_background_stroke_width);
        initAttributes(context, attrs);
    }

    public void drawBubbles(Canvas canvas) {
        int x0 = (int)(this.size * 0.334F / 2.0F);
        this.bubblePaint.setColor(this.paint.getColor());
        this.bubblePaint.setStyle(Paint.Style.FILL);
        float offsetY = 0;
        float scale = 1.0F;
        for (int i = 0; i < 6; i++) {
            float alpha = 0.0F;
            // shrinking of the bubble, taken before the easing of the first two bubbles
            float fade = 0.0F;
            // below 0.15 every bubble sits at rest, shrunk to phase + 0.85 and pushed down; with
            // unit 100 and phase 0.05 the scale is 0.9 and offsetY is (int)10 / 2 = 5 px, using
            // integer division.
            if (this.phase < 0.15F) {
                scale = this.phase + 0.85F;
                offsetY = (int)((0.15F - this.phase) * this.unit) / 2;
            } else {
                // alpha runs 0..1 as phase goes 0.15..1.15; bubble 1 follows the ease-in-out curve
                // (1 - cos πa)/2, bubble 0 a stretched cosine that also reaches 1 when a is 1, and
                // the other bubbles move linearly.
                alpha = this.phase - 0.15F;
                fade = alpha;
                if (i == 0) {
                    alpha = 1.0F - (float)(0.5D + Math.cos((1.0D + (1.0F - alpha) * 1.11D) * Math.PI) / 2.0D) * 1.03F;
                } else if (i == 1) {
                    alpha = (float)(0.5D + Math.sin(Math.PI * alpha - 1.5707963267948966D) / 2.0D);
                }
            }
            double xx = pointPositions[(i * 2)] + bubbleOffsets[(i * 2)] * Math.sin(Math.PI * (alpha * 2.0F));
            float yy = pointPositions[(i * 2 + 1)] + bubbleOffsets[(i * 2 + 1)] * alpha;

            float x = (float)(this.unit * xx * scale) + x0;
            float y = this.unit * yy * scale + offsetY;

            // the radius is multiplied by 1 - fade, so at phase 1.15, where each run starts, every
            // bubble has radius 0 and grows as phase falls.
            canvas.drawCircle(x, y, radii[i] * this.unit * scale / 2.0f * (1.0F - fade), this.bubblePaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBubbles(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        this.size = (bottom - top);
        // unit is height / 2.4, e.g. 240 px tall gives 100.
        this.unit = (this.size / 2.0F / 1.2F);
    }

    @Override
    public void startReverseAnimation()
    {
        ValueAnimator ani = ValueAnimator.ofFloat(1.15F, 0.0F);
        Animator.AnimatorListener l = new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // each restart builds a new animator, and nothing here cancels the pending
                // restart.
                DMBubblingLogoView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startReverseAnimation();
                    }
                }, 2000L);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        };
        ani.addListener(l);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = ((Float)animation.getAnimatedValue());
                DMBubblingLogoView.this.setProgress(animatedValue);
            }
        });
        ani.setInterpolator(new LinearInterpolator());
        ani.setDuration(5000L);
        ani.start();
    }
}
