/*
 * Has the same behaviour as MenuRefreshShareTarget: the picker triggers an options-menu rebuild,
 * and the target is always available.
 */
package app.alvezo;

import android.app.Activity;

import app.dive.settings.AppSettings;

public class MenuRefreshShareTargetB extends SmsShareTarget {

    public MenuRefreshShareTargetB() {
        // Reads through AppSettings.mainActivity, so that activity must be set before
        // construction.
        int screenLayout = AppSettings.mainActivity.getResources().getConfiguration().screenLayout;
    }

    @Override
    public void startPicker(Activity activity) {
        try {
            activity.invalidateOptionsMenu();
        } catch (Exception e) {}
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
