/*
 * An image view that keeps the width from the normal measure pass and sets the height from the
 * drawable's intrinsic aspect ratio, e.g. width 600 with a 400×300 drawable gives 600 × 300 / 400
 * = 450.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class KeepRatioImageView
        extends AppCompatImageView
{
    public KeepRatioImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int dWidth;
        int dHeight;
        if (getDrawable() != null)
        {
            dWidth = getDrawable().getIntrinsicWidth();
            dHeight = getDrawable().getIntrinsicHeight();
            // a zero intrinsic width would divide by zero, so the measured size is kept as is; the
            // integer math truncates the height.
            if (dWidth != 0) {
                setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * dHeight / dWidth);
            } else {
                setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
            }
        } else {
            // without a drawable, the size from the inherited measure is kept.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    public KeepRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
