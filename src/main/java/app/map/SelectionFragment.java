/*
 * Fragment that shows or hides its eight selector views according to mode, and in nonzero mode
 * gives the forward button a green/red TransitionDrawable that depends on SmsGateway availability.
 * It takes the host activity as its FragmentCallbacks listener on attach and passes
 * isValidPosition to it. Its other FragmentCallbacks methods do nothing, and formatText returns
 * null.
 */
package app.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;
import app.alvezo.SmsGateway;
import com.brilalix.divemateusb.R;

public class SelectionFragment extends Fragment implements FragmentCallbacks {

	public SelectionFragment() {
		mode = 0;
	}

	public int mode = 0;

	public FragmentCallbacks listener;

	public String tag;

	public void hideSelectors() {
		setSelectorsVisible(false);
	}

	/**
	 * Views missing from the layout are skipped, and so is the whole loop while the fragment has
	 * no view yet, so this can be called early.
	 */
	public void setSelectorsVisible(boolean selectorsVisible) {
		int views[] = { R.id.view_fragsel1, R.id.view_fragsel2,
				R.id.view_fragsel3, R.id.view_fragsel4, R.id.view_fragsel5,
				R.id.view_fragsel6, R.id.view_fragsel7, R.id.view_fragsel8 };

		for (int i = 0; i < views.length; i++) {
			View view = null;
			if (this.getView() != null) {
				view = this.getView().findViewById(views[i]);
			}
			if (view != null) {
				view.setVisibility(selectorsVisible ? View.VISIBLE
						: View.INVISIBLE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Without a tag, the tag field keeps its previous value.
		if (this.getTag() != null)
			tag = this.getTag();

		// mode must be set before the activity is created. Mode 0 hides the selectors and leaves
		// the forward button unchanged.
		if (mode == 0) {
			hideSelectors();
		} else {
			ImageButton button = (ImageButton) getView().findViewById(R.id.imgbutforward);
			// The slot indices swap with availability: when available, green is at index 1 and red
			// at index 0, and when unavailable the order is reversed.
			int active = 1;
			int inactive = 0;
			if (!SmsGateway.instance.isAvailable()) {
				active = 0;
				inactive = 1;
			}
			if (button != null) {
				Drawable[] drawables = new Drawable[2];
				drawables[active] = AppSettings.mainActivity.getResources().getDrawable(R.drawable.arrow_right_green);
				drawables[inactive] = AppSettings.mainActivity.getResources().getDrawable(R.drawable.arrow_right_red);
				TransitionDrawable drawable = new TransitionDrawable(drawables);
				button.setImageDrawable(drawable);
				if (inactive == 1) {
					drawable.reverseTransition(0);
				} else {
					drawable.setLevel(1);
				}
			}
		}
	}

	@Override
	public boolean isValidPosition(int x, int y) {
		// Without a listener, every position is rejected.
		if (listener != null) {
			return listener.isValidPosition(x, mode);
		} else {
			return false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// the activity may not implement FragmentCallbacks
		try {
			// If the cast fails, listener stays null and isValidPosition returns false.
			listener = (FragmentCallbacks) activity;
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setLocked(boolean locked) {
	}

	@Override
	public Object formatText(MapContext mapContext, StringBuilder text) {
		return null;
	}

	@Override
	public void setZoom(int step) {
	}

	@Override
	public void showFragment(Fragment fragment) {
	}

	@Override
	public void showFragmentAt(Fragment fragment, int identifier) {
	}

	@Override
	public void showFragmentWithOptions(Fragment fragment, GeoPoint location, boolean center, boolean animate) {
	}

	@Override
	public void showFragmentAtLocation(Fragment fragment, GeoPoint location) {
	}

	@Override
	public void setEnabled2(boolean value) {
	}
}
