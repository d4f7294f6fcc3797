/*
 * A RelativeLayout that, before each measure pass, turns special negative child widths into pixel
 * widths taken from the size in its width spec, then measures as usual.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class DiveCardLayout extends RelativeLayout {
    public DiveCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    public DiveCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public DiveCardLayout(Context context) {
        super(context);
        init();
    }
    public final void init() {
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }


    // Special negative child widths: -98 wraps the content, below -9 a percentage, -2..-9 a fraction of the width
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);

        int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            // widths are rewritten in the children's own layout params, so a converted pixel value
            // stays there for later passes.
            int w = v.getLayoutParams().width;

            if (w == -98) {
                v.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            }
            else if (w < -9) {
                // percent codes are -(p + 1): -51 means 50 %, so a 1080 px spec gives 540.
                v.getLayoutParams().width = ((-w - 1) * widthSize / 100);
            }
            else if (w < -1) {
                // -3 means a third, 1080 / 3 = 360; since WRAP_CONTENT is -2, a wrap_content child
                // lands here and gets half the width, and -98 is the code for real wrapping.
                v.getLayoutParams().width = (widthSize / -w);
            }
            else if (w == -1) {
                // MATCH_PARENT (-1) becomes the exact spec size.
                v.getLayoutParams().width = widthSize;
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
