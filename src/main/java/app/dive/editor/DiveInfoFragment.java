/*
 * Shows one page of a three-page swiping info view as a RecyclerView whose adapter and
 * staggered-grid layout come from the page controller on the current screen. In onActivityCreated
 * the fragment puts itself into the controller's fragments array at the slot parsed from its tag,
 * then binds the adapter at the same index of currentMode.views; pagers call bindPage again later
 * to swap adapters. needsRefresh lets loadPage run once per view and is set again when the view is
 * destroyed. A shared preference drives a tap-target hint for the activate-diver toolbar button.
 * animateIn fades the list and then calls back a Refreshable.
 */
package app.dive.editor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.dialogs.DiveMenuHandler;
import app.dialogs.MainScreenController;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.profile.DiveInfoAdapter;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class DiveInfoFragment extends Fragment {
    /**
     * Static, so it is shared by every instance: once any page has shown the hint, layout passes
     * in the other pages stop calling showActivateTarget.
     */
    public static boolean tapTargetEnabled = false;
    public RecyclerView recycler;

    /**
     * Stays true until loadPage runs with a view on a dive-info screen; onDestroyView sets it back
     * so that a recreated view loads again.
     */
    public boolean needsRefresh = true;

    /**
     * Set by animateIn and called from fadeListener when a fade ends, so it is null until
     * animateIn has run.
     */
    public Refreshable listener;
    public Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Runs after both fade directions, so the stored listener refreshes once the 200 ms
            // alpha animation has finished.
            listener.refresh();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of DiveInfoFragment.
     */
    public static DiveInfoFragment newInstance() {

        DiveInfoFragment fragment = new DiveInfoFragment();
        return fragment;
    }

    /**
     * Acts only when the page becomes visible and a view exists; hiding does nothing here, and
     * loadPage still checks needsRefresh.
     */
    public void onUserVisibleChanged(boolean visible) {
        if(getView() != null) {
            if (visible) {
                loadPage();
            }
        }
    }

    public void updatePadding()
    {
        // Bottom padding is applied only on a wide landscape screen that has main content beside
        // the pager; every other case clears all padding.
        if(!ScreenNavigator.getInstance().getScreen().isNarrow && ScreenNavigator.getInstance().getScreen().isLandscape && ScreenNavigator.getInstance().hasMainContent()) {
            recycler.setPadding(0, 0, 0, ScreenNavigator.getInstance().getScreen().paddingPx);
        }
        else
            recycler.setPadding(0,0,0,0);
    }

    /**
     * Turns an absolute vertical offset into a relative scroll: at offset 300 with pos 500, dy is
     * 200 and the list moves down 200 px. Exceptions are ignored.
     */
    public void scrollToOffset(int pos)
    {
        try {
            int dy = pos-recycler.computeVerticalScrollOffset();
            recycler.scrollBy(0, dy);
        }
        catch(Exception e)
        {}
    }

    /**
     * pos here is an adapter position, unlike scrollToOffset, which takes pixels; failures are
     * ignored.
     */
    public void smoothScrollTo(int pos)
    {
        try {
            recycler.smoothScrollToPosition(pos);
        }
        catch(Exception e)
        {}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
        // Defaults to true, so the hint appears on first use until showActivateTarget stores
        // false.
        tapTargetEnabled = prefs.getBoolean("pref_taptarget_activate_diver", true);
        // The pager tag ends in ":" and the page number, which is this fragment's slot.
        ScreenNavigator.getInstance().getScreen().pageController.fragments[Integer.parseInt(getTag().substring(getTag().lastIndexOf(':') + 1))] = this;

        // The options menu is turned on only when the screen has sub content; with it off, the
        // menu callbacks below are not called for this fragment.
        setHasOptionsMenu(ScreenNavigator.getInstance().hasSubContent());
        recycler = (RecyclerView) getView().findViewById(R.id.diveinfo_recycler_view);
        recycler.setHasFixedSize(false);
        // Runs on every layout pass. The static layoutReadyOnce flag makes the first-item refresh
        // happen once and is then cleared, and the try block covers a recycler that has no adapter
        // yet.
        recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if(MainScreenController.layoutReadyOnce) {
                        recycler.getAdapter().notifyItemChanged(0);
                        MainScreenController.layoutReadyOnce = false;
                    }
                }
                catch(Exception e)
                {}

                if(tapTargetEnabled)
                    showActivateTarget();
            }
        });
        // All pages share one scroll listener owned by the page controller.
        recycler.setOnScrollListener(ScreenNavigator.getInstance().getScreen().pageController.scrollListener);
        // Looks through the three slots for this fragment, which was registered just above, and
        // binds the adapter at the same index without forcing.
        for(int i = 0; i < 3; i++)
        {
            if(ScreenNavigator.getInstance().getScreen().pageController.fragments[i] == this)
            {
                bindPage(ScreenNavigator.getInstance().getScreen().pageController.currentMode.views[i], false);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The title is updated as soon as the fragment joins the activity, before any view exists.
        LogbookState.getInstance().updateTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as listener and
        // needsRefresh survive while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        DiveMenuHandler.MenuEntry[] menuSet;
        // Screen layout values below SCREENLAYOUT_SIZE_LARGE get the alternate entry group; large
        // and bigger screens get activeDiverGroup.
        if(AppSettings.screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE)
            menuSet = DiveMenuHandler.activeDiverGroupAlt;
        else
            menuSet = DiveMenuHandler.activeDiverGroup;
        DiveMenuHandler.getInstance().addEntries(menu, menuSet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.diveinfo_recyc, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained instance keeps its fields, so this flag makes the next view start with a
        // fresh load.
        needsRefresh = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return DiveMenuHandler.getInstance().onActionSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Only items from activeDiverGroup are changed; any other menu entry keeps its
                // visibility.
                if(DiveMenuHandler.getInstance().containsEntry(item, DiveMenuHandler.activeDiverGroup))
                {
                    // Activate is shown in list mode when not locked; save is shown only while
                    // locked; share and edit-dives hide on the map, in split mode or when locked;
                    // any other entry of the group hides in split or locked mode.
                    if(item.getItemId() == R.string.menu_activate_diver) {
                        item.setVisible(ScreenNavigator.getInstance().isListShown() && !ScreenNavigator.getInstance().isModeLocked());
                    }
                    else if(item.getItemId() == R.string.save_info) {
                        item.setVisible(ScreenNavigator.getInstance().isModeLocked());
                    }
                    else if(item.getItemId() == R.string.menu_share) {
                        item.setVisible(!ScreenNavigator.getInstance().isMapShown() && !ScreenNavigator.getInstance().isSplitMode() && !ScreenNavigator.getInstance().isModeLocked());
                    }
                    else if(item.getItemId() == R.string.menu_edit_dives) {
                        item.setVisible(!ScreenNavigator.getInstance().isMapShown() && !ScreenNavigator.getInstance().isModeLocked() && ! ScreenNavigator.getInstance().isSplitMode());
                    }
                    else
                    item.setVisible(!ScreenNavigator.getInstance().isSplitMode() && !ScreenNavigator.getInstance().isModeLocked());
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Does nothing when the view is not created yet or the adapter is null; onActivityCreated
     * binds later. Each call attaches the touch helper and installs a new layout manager with
     * data.nextMode() columns, but setAdapter runs only when the adapter differs or force is set.
     */
    public void bindPage(DiveInfoAdapter data, boolean force)
    {
        if(recycler != null && data != null) {
            data.getItemTouchHelper().attachToRecyclerView(recycler);
            configureLayout(data, data.nextMode(), true);
            if (recycler.getAdapter() != data || force)
                recycler.setAdapter(data);
        }
    }

    /**
     * Needs the view: before onActivityCreated, recycler is still null.
     */
    public int getScrollOffset()
    {
        return recycler.computeVerticalScrollOffset();
    }

    public RecyclerView getRecyclerView()
    {
        return recycler;
    }

    /**
     * Loads the page before showing it, and uses GONE so that a hidden list takes no layout space.
     */
    public void setContentVisible(final boolean visible)
    {
        if(getView() != null) {
            if (visible)
                loadPage();

            recycler.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The hint is shown and the preference cleared only when the toolbar button is found;
     * otherwise tapTargetEnabled stays true and the next layout pass tries again. commit writes
     * the preference synchronously.
     */
    public final void showActivateTarget() {
        if(ScreenNavigator.getInstance().getScreen() != null) {
            View v = ScreenNavigator.getInstance().getScreen().findToolbarButton(R.string.menu_activate_diver);
            if (v != null) {
                ScreenNavigator.getInstance().getScreen().showTapTarget(v, R.drawable.ic_check_white_48dp, R.string.taptarget_activatediver, R.string.taptarget_activatediver_text);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_taptarget_activate_diver", false);
                editor.commit();
                tapTargetEnabled = false;
            }
        }
    }

    /**
     * With forceLayout false nothing is reconfigured. Otherwise a vertical
     * StaggeredGridLayoutManager with the given column count replaces the current one, with
     * prefetch off and gaps filled by moving items between spans; a failure to set it is ignored.
     */
    public final void configureLayout(DiveInfoAdapter adapter, int columns, boolean forceLayout) {
        if(forceLayout) {
            RecyclerView.LayoutManager layoutManager = null;
            layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
            ((StaggeredGridLayoutManager)layoutManager).setItemPrefetchEnabled(false);
            ((StaggeredGridLayoutManager)layoutManager).setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            layoutManager.setAutoMeasureEnabled(true);
            try {
                recycler.setLayoutManager(layoutManager);

            } catch (Exception e) {
            }
        }
        recycler.getWidth();
    }

    /** A swipe settles: the page that was shown opens its details (loads once while shown). */
    public void openDetails() {
        loadPage();
    }

    public final void loadPage()
    {
        // Runs at most once per view, because the flag is cleared first, and only when a view
        // exists on a dive-info or dive-detail screen.
        if(needsRefresh && getView() != null && (ScreenNavigator.getInstance().getScreen().isDiveInfo() || ScreenNavigator.getInstance().getScreen().isDiveDetailInfo())) {
            needsRefresh = false;
            int index = ScreenNavigator.getInstance().getScreen().tabIndexState;
            String tag = getTag();
            int page = Integer.parseInt(tag.substring(getTag().lastIndexOf(':') + 1));
        }
    }

    /**
     * divider sets the direction: true fades from transparent to opaque, and false fades from
     * opaque to transparent.
     */
    public void animateIn(Refreshable listener, int slideDir, int slideOffset, boolean divider) {
        this.listener = listener;
        ObjectAnimator anim = null;
        if(divider) {
            anim = ObjectAnimator.ofFloat(recycler, "alpha", 0f, 1f);
        }
        else
        {
            anim = ObjectAnimator.ofFloat(recycler, "alpha", 1f, 0f);
        }
        anim.setRepeatCount(0);
        anim.setDuration(200);
        // The same fadeListener object is added on each call; when the fade ends it calls the
        // listener stored above.
        anim.addListener(fadeListener);
        anim.start();
    }
}
