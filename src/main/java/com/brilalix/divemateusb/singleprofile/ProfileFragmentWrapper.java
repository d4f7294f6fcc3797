/*
 * Runs the single-profile fragment logic against another fragment: getView and getHostActivity
 * return that fragment's view and activity, so reloadSettings, refreshViews and savePreferences
 * act on its views.
 */
package com.brilalix.divemateusb.singleprofile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class ProfileFragmentWrapper extends ProfileFragment {
    private Fragment wrappedFragment;
    public ProfileFragmentWrapper(Fragment wrappedFragment) {
        this.wrappedFragment = wrappedFragment;
    }
    @Override
    public View getView() {
        return wrappedFragment.getView();
    }
    @Override
    public FragmentActivity getHostActivity() {
        return wrappedFragment.getActivity();
    }
}
