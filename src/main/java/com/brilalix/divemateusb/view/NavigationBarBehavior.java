/*
 * A CoordinatorLayout behavior that toggles the system navigation bar as the user scrolls, but
 * only while AppSettings.fullscreen is set. It accepts every nested scroll in onStartNestedScroll,
 * so onNestedPreScroll is called for each scroll step. Scrolling down hides the bar, and scrolling
 * up shows it again. The flags are read from and written back to the main activity's decor view,
 * so every view using this behavior acts on the same window state.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

public class NavigationBarBehavior extends CoordinatorLayout.Behavior<View> {

    public NavigationBarBehavior(Context context, AttributeSet atrs){
        super(context, atrs);
    }
    public NavigationBarBehavior(){
        super();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Every nested scroll is accepted whatever its axis or type, so vertical drags on any
        // scrolling child reach onNestedPreScroll.
        super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
        return true;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // immersive mode is the fullscreen preference (AppSettings.applyFullscreen)
        if(AppSettings.fullscreen) {
            // Flags go on the main activity's window, not the child's, so the bar state is shared
            // across screens.
            View v = AppSettings.mainActivity.getWindow().getDecorView();

            int uiOptions = v.getSystemUiVisibility();
            // The 2 px dead zone ignores jitter; flags are set only if neither is already on, e.g.
            // dy=5 with both flags clear sets HIDE_NAVIGATION and IMMERSIVE_STICKY in one call.
            // The consumed array is left untouched, so the scrolling view still gets the full
            // scroll.
            if (dy > 2 && ((uiOptions & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY))==0)) {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                v.setSystemUiVisibility(uiOptions);
            } else if (dy < -2 && ((uiOptions & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY))!=0)) {
                // Mirror case: dy below -2 clears both flags if either one is on, bringing the
                // navigation bar back.
                uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                v.setSystemUiVisibility(uiOptions);
            }
        }
    }
}
