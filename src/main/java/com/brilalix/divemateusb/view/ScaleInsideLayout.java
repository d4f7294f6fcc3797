/*
 * Lays out children normally, then places logo views on a square whose side is the layout's
 * smaller measured dimension. Each logo's top is the square's vertical centring offset plus
 * middleRatio of the side. Its horizontal centre is outerRatio of the full layout width. Circle
 * logos get a box innerRatio of the side square, and plain logo views the same height but a third
 * of that width.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ScaleInsideLayout extends RelativeLayout {

    public ScaleInsideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    public ScaleInsideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleInsideLayout(Context context) {
        super(context);
    }
    
    @Override 
    public void onLayout(boolean changed, int l, int t, int r, int b) { 
        // The superclass pass runs first; the logo views' positions are then overwritten, while
        // other children keep theirs.
        super.onLayout(changed, l, t, r, b);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i); 
            if(childView instanceof ImageView) {
            	int ih = childView.getMeasuredHeight();
            	int iw = childView.getMeasuredWidth();
            	int adjusting;
            	if(ih<iw) {
            		adjusting = ih;
            	} else {
            		adjusting = iw;
            	}
            } else if(childView instanceof DMCircleLogoView) {
            	// The circle logo is tested before the plain logo type and is read through
            	// DMLogoView to get its ratios.
            	DMLogoView dv = (DMLogoView)childView;
            	int adjusting;
            	if(getMeasuredHeight()<getMeasuredWidth()) {
            		//scale
            		adjusting = getMeasuredHeight();
            	} else {
            		//scale
            		adjusting = getMeasuredWidth();
            	}
            	// Example: a 1000x600 layout gives side 600. With middleRatio 0.1, innerRatio 0.5
            	// and outerRatio 0.8, the top is (600-600)/2+60=60 and the box is 300x300, centred
            	// at x=800.
            	float middle = dv.middleRatio*adjusting; 
            	float right = dv.outerRatio*getMeasuredWidth();
            	float halw = (dv.innerRatio*adjusting)/2;
            	int t2 = (getMeasuredHeight() - adjusting)/2+(int)middle;
                childView.layout( (int)(right-halw),t2,(int)(right+halw),t2+ (int)(dv.innerRatio*adjusting));
            } else if(childView instanceof DMLogoView) {
            	DMLogoView dv = (DMLogoView)childView;
            	int adjusting;
            	if(getMeasuredHeight()<getMeasuredWidth()) {
            		//scale
            		adjusting = getMeasuredHeight();
            	} else {
            		//scale
            		adjusting = getMeasuredWidth();
            	}
            	float middle = dv.middleRatio*adjusting; 
            	float right = dv.outerRatio*getMeasuredWidth();
            	// Same maths as the circle case, but the width is scaled by 0.334, e.g. side 600
            	// and innerRatio 0.5 give halw 50.1 and a box about 100 px wide by 300 px high.
            	float halw = 0.334f*(dv.innerRatio*adjusting)/2;
            	int t2 = (getMeasuredHeight() - adjusting)/2+(int)middle;
                childView.layout( (int)(right-halw),t2,(int)(right+halw),t2+ (int)(dv.innerRatio*adjusting));
            }

        }      	
	}
}
