/*
 * Forces its height to 85% of AppSettings.screenHeight and, after each layout, passes profile
 * graph positions to the ProfileViewMain child. The children are found by id in onLayout. If the
 * profmain or profgraphscroll child is missing, nothing is copied.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.singleprofile.ProfileHorizontalScrollView;
import com.brilalix.divemateusb.singleprofile.ProfileViewGraph;
import com.brilalix.divemateusb.singleprofile.ProfileViewMain;

public class ScreenHeightLayout extends RelativeLayout {

	// ----------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------
    public ScreenHeightLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    	setup();
    }
    
    public ScreenHeightLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    	setup();
    }
    
    public ScreenHeightLayout(Context context) {

        super(context);
    	setup();
    }
    
    public final void setup() {

    }	    
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }     
    @Override 
    public void onLayout(boolean changed, int l, int t, int r, int b) { 
    	// Lookups happen before super.onLayout, but the positions are read afterwards, so they
    	// reflect this layout pass.
    	ProfileViewMain main = (ProfileViewMain) this.findViewById(R.id.profmain);
    	ProfileHorizontalScrollView scrview = (ProfileHorizontalScrollView) this.findViewById(R.id.profgraphscroll); 
        ProfileViewGraph graph = (ProfileViewGraph) this.findViewById(R.id.profgraph);
        super.onLayout(changed, l, t, r, b);
        if (main == null) return;
        if (scrview == null) return;
        // The scroll view's left and right edges are copied into main.graphRight and
        // main.graphBottom respectively.
        main.graphRight = scrview.getLeft();
        main.graphBottom = scrview.getRight();
	}

    @Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The multiplication comes before the division, so no precision is lost early, e.g.
		// screenHeight 1920 gives 1920*85/100 = 1632. The height spec passed in is ignored.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AppSettings.screenHeight*85/100, MeasureSpec.EXACTLY));
	}

}
