/*
 * Shows a first-run tour as a dialog with three swiping pages, each with an image, a title and a
 * description, plus a button that ends the tour. The fragment is the data source for its page
 * adapter and the Runnable that moves the pages along: the first step runs 2 seconds after the
 * view is created and later steps every 4 seconds, wrapping after the last page. Dragging a page
 * stops this for good. The host activity is flagged as in onboarding from onCreate until
 * onDestroy, and the button saves the next tour step to preferences before dismissing.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.google.android.material.tabs.TabLayout;

import app.dive.ScreenNavigator;

public class OnboardingDialogFragment extends InfoDialogFragment2 implements ListDataSource, Runnable {

    public static boolean hasShownTour = false;

    public static OnboardingDialogFragment newInstance() {
        OnboardingDialogFragment frag = new OnboardingDialogFragment();

        Bundle args = new Bundle();
        // -1 is passed for both ids, and the parent dialog class reads them.
        args.putInt("titleID", -1);
        args.putInt("actionID", -1);
        frag.setArguments(args);

        return frag;
    }

    public ViewPager pager;
    /**
     * Three pages; the placeholder texts are replaced in onCreate before any page is built, and
     * the array length is the page count.
     */
    public CharSequence[] titles = new CharSequence[]{"", "TEST2", "TEST3"};
    public String[] descriptions = new String[]{"", "Desc2", "Desc3"};

    public int currentPage = 0;

    public static final int[] pageIcons = { R.drawable.onboarding_transfer, R.drawable.onboarding_sync, R.drawable.onboarding_advanced};
    public static final int[] pageTitleIds = new int[]{0, R.string.test, 0, 0, 0, 0};

    /**
     * The pager adapter uses this value as the page image, so it returns a drawable from
     * pageIcons.
     */
    @Override
    public int getItemColor(int position) {
        return pageIcons[position];
    }

    @Override
    public String getItemTitle(int position) {

        return descriptions[position];
    }

    @Override
    public int getItemIcon(int position) {
        return pageTitleIds[position];
    }

    @Override
    public int getItemFlags(int position) {
        return 0;
    }

    @Override
    public void setItemFlags(int position, int flags) {

    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getItemLabel(int position) {
        return titles[position];
    }

    @Override
    public String getItemText(int position) {
        return "";
    }



    @Override
    public String getItemSubtitle(int position) {
        return "";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenNavigator.getInstance().hasMainContent();

        titles[0] = getActivity().getResources().getText(R.string.title_dive_computer_transfer);

        if (titles.length>=3) {
            titles[1] = getActivity().getResources().getText(R.string.title_cloud_sync);
            titles[2] = getActivity().getResources().getText(R.string.title_advanced_diver);
        }

        descriptions[0] = getActivity().getResources().getString(R.string.text_dive_computer_transfer);
        descriptions[1] = getActivity().getResources().getString(R.string.text_cloud_sync);
        descriptions[2] = getActivity().getResources().getString(R.string.text_advanced_diver);

        ((DiveCommonActivity)getActivity()).setInOnboarding(true);
        // Reset on each creation of the tour.
        hasShownTour = false;
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        View view = createContentView();

        // The first automatic step comes 2 seconds after the view exists, and run posts itself
        // again after that.
        pager.postDelayed(this, 2000);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((DiveCommonActivity)getActivity()).setInOnboarding(false);
        // the main screen's menu is prepared again: with the tour begun, it shows its first tap target
        getActivity().invalidateOptionsMenu();

        ScreenNavigator.getInstance().isPlainView();
    }

    @Override
    public void run() {
        pager.requestLayout();
        // With three pages the index goes 1, 2, then wraps to 0.
        currentPage++;
        if (currentPage>=titles.length) {
            currentPage = 0;
        }

        // Once a drag has cleared the flag, the step is not posted again and paging stays under
        // the user's control.
        if (autoAdvance) {
            pager.setCurrentItem(currentPage,true);
            pager.postDelayed(this, 4000);
        }
    }

    public boolean autoAdvance = true;

    public int pagePadding = -1;

    @Override
     public View createContentView() {

        if (pagePadding<0) {

            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // Computed only on the first call; at a density of 2.0, 24 dp gives 48 pixels.
            pagePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);

        }

        int tabDotLayout = ScreenNavigator.getInstance().getScreen().isLandscape ? R.layout.dlg_onboarding_landscape : R.layout.dlg_onboarding;

        // The dialog layout is picked by the screen's orientation, so each orientation has its own
        // arrangement of pager, dots and button.
        View layout = LayoutInflater.from(getActivity()).inflate(tabDotLayout, null);

        pager = (ViewPager) layout.findViewById(R.id.viewpager);
        // Turning off clipping lets the pager draw into its padding.
        pager.setClipToPadding( false );

        // The adapter reads page contents back through this fragment's ListDataSource methods.
        pager.setAdapter(new OnboardingPagerAdapter(getActivity(), this));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                switch (state) {

                    // Only the start of a drag matters; idle and settling states leave
                    // auto-advance alone.
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        autoAdvance = false;
                        break;

                }

            }
        });

        TabLayout tabDots = (TabLayout) layout.findViewById(R.id.tabDots);
        // Passing true makes the dots refresh when the adapter's data changes; making the tab
        // strip unclickable keeps the dots from acting as navigation.
        tabDots.setupWithViewPager( pager, true);
        tabDots.setClickable(false);

        Button ok = (Button)layout.findViewById(R.id.get_started);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                MainScreenController.tapTargetStep = MainScreenController.stepFirst; //advance to the next part of first-run tour

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                // commit writes at once, so the saved step is on disk before the media setup runs
                // and the dialog closes.
                editor.putInt("pref_taptarget_main", MainScreenController.tapTargetStep);
                editor.commit();

                ((DiveCommonActivity)getActivity()).setupMediaDownload();

                dismiss();
            }
        });

        pager.setCurrentItem(0);

        return layout;



    }

}
