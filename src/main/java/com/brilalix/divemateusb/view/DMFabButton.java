package com.brilalix.divemateusb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * hide and show switch visibility at once. hide uses INVISIBLE, so the button keeps its place in
 * the layout.
 */
public class DMFabButton
        extends FloatingActionButton
        implements AnimatedFab
{
    public DMFabButton(Context paramContext) {
        super(paramContext);
    }

    /**
     * Both coordinates are ignored.
     */
    @Override
    public void show(float paramFloat1, float paramFloat2) {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        show(0, 0);
    }

    public DMFabButton(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public DMFabButton(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }
}
