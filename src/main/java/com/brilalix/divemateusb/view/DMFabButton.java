/*
 * A floating action button that fulfils AnimatedFab by toggling visibility without any animation:
 * show ignores its coordinates, the no-argument show delegates to it, and hide uses INVISIBLE, so
 * the button keeps its layout space while hidden.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gordonwong.materialsheetfab.AnimatedFab;

public class DMFabButton
        extends FloatingActionButton
        implements AnimatedFab
{
    public DMFabButton(Context context) {
        super(context);
    }

    @Override
    public void show(float x, float y) {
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

    public DMFabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DMFabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
