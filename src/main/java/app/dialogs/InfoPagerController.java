/*
 * Coordinates a three-page SegmentedViewPager of DiveInfoFragment pages with six pager modes; the
 * mode held in currentMode supplies what each page shows. showMode installs the pager through
 * setPager, picks a mode from bit flags and rebinds the three pages around that mode's position
 * with refreshPagesWithOffset. Swipes flow through pageListener to selectPage, which either shifts
 * the window by rebinding and jumping back to the middle page, or records the edge page as
 * current. The fragments array, filled by InfoPageAdapter, and currentMode.currentIndex are how
 * many methods reach the visible page. selectPage and hideKeyboard use pager, so setPager needs to
 * have run first.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.dive.BitmapCallback;
import app.dive.GalmeDex;
import app.dive.LogbookState;
import app.dive.PlaceList;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dive.editor.DiveEditor;
import app.dive.editor.DiveInfoFragment;
import app.dive.editor.GalmeDexPager;
import app.dive.editor.DivePager;
import app.dive.editor.DivePagerBase;
import app.dive.editor.LocalDiveEditor;
import app.dive.editor.PlacePager;
import app.dive.editor.PlanPager;
import app.dive.editor.Refreshable;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.SegmentedViewPager;

public class InfoPagerController implements ChangeCallback, BitmapCallback {
	/**
	 * Fixed three-page adapter; each new fragment is stored in fragments and bound at once to the
	 * current mode's view for that position, if there is one.
	 */
	public class InfoPageAdapter extends FragmentPagerAdapter {

		public InfoPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			DiveInfoFragment fragment = null;
			System.currentTimeMillis();
			if (position < 3) {
				fragment = DiveInfoFragment.newInstance();

				// The slot is overwritten each time the fragment manager asks for this position,
				// so later calls reach the newest fragment.
				fragments[position] = fragment;
				if (currentMode != null) {
					if (currentMode.views[position] != null)
						fragments[position].bindPage(currentMode.views[position], false);
				}
			}

			return fragment;
		}
	}

	/**
	 * Page index last settled on; while it is below 0, the idle handler seeds it from the pager's
	 * current item.
	 */
	public int selectedIndex = -1;

	public static SegmentedViewPager getPager(InfoPagerController controlPager) {
		return controlPager.pager;
	}

	public static int getSelectedIndex(InfoPagerController controlPager) {
		return controlPager.selectedIndex;
	}

	public ViewPager.SimpleOnPageChangeListener pageListener;
	public FragmentActivity activity;
	public SegmentedViewPager pager;
	public InfoPageAdapter pageAdapter;
	public DiveEditor basicMode;
	public GalmeDexPager infoMode;
	public DivePager detailMode;
	public LocalDiveEditor graphMode;
	public PlacePager tableMode;
	public PlanPager tankMode;
	public DivePagerBase currentMode;
	/**
	 * One slot per pager page, null until InfoPageAdapter creates that page; every loop over it
	 * skips nulls.
	 */
	public DiveInfoFragment fragments[] = new DiveInfoFragment[] {null, null, null};

	// Keeps the vertical scroll offset of the other pages in line with the scrolled one
	public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(RecyclerView view, int newState) {
			// Runs on scroll state changes, not on each scrolled step, and copies the scrolled
			// list's offset to every other created page.
			int offset = view.computeVerticalScrollOffset();
			for (int pos = 0; pos <= 2; pos++) {
				DiveInfoFragment fragment = fragments[pos];
				if ((fragment != null) && (fragment.getRecyclerView() != view))
					fragment.scrollToOffset(offset);
			}
		}

		@Override
		public void onScrolled(RecyclerView view, int dx, int dy) {
		}
	};

	public MainScreenController callback;
	
	/**
	 * Options menus are switched for every created page; pages not yet made are skipped.
	 */
	public void setMenuOptionsEnabled(boolean enabled) {
		for (int pos = 0; pos < fragments.length; pos++) {
			if (fragments[pos] != null)
				fragments[pos].setHasOptionsMenu(enabled);
		}
	}

	public PlaceList getDataSource() {
		return tableMode.getPlaceList();
	}

	public DiveInfoFragment getBasicFragment() {
		// A negative currentIndex yields null instead of an array read.
		if (basicMode.currentIndex < 0)
			return null;
		
		return fragments[basicMode.currentIndex];
	}
	
	public DiveInfoFragment getTableFragment() {
		if (tableMode.currentIndex < 0)
			return null;
		return fragments[tableMode.currentIndex];
	}

	/**
	 * Builds the page-change listener only once. It tracks the last selected page and acts only
	 * when scrolling settles or goes idle.
	 */
	public final void ensurePageListener() {
		System.currentTimeMillis();

		if (pageListener == null) {
			pageListener = new ViewPager.SimpleOnPageChangeListener() {

				public int lastSelected = -1;

				@Override
				public void onPageScrollStateChanged(int state) {

					// While settling, the last selected page, if it is within 0 to 2, opens its
					// details.
					if (state == ViewPager.SCROLL_STATE_SETTLING) {
						if ((lastSelected >= 0) && (lastSelected <= 2)) {
							getPager(InfoPagerController.this).getCurrentItem();
							fragments[lastSelected].openDetails();
						}

					}

					if (state == ViewPager.SCROLL_STATE_IDLE) {
						// On idle, findSegmentBound gets the newly selected page and the previous
						// selectedIndex. A negative result runs selectPage for the new page and
						// records the pager's current item. Any other result jumps the pager to
						// that page unless it is already there.
						if (lastSelected >= 0) {
							if (getSelectedIndex(InfoPagerController.this) < 0)
								selectedIndex = getPager(InfoPagerController.this).getCurrentItem();

							int bound = getPager(InfoPagerController.this).findSegmentBound(lastSelected, selectedIndex);

							if (bound < 0) {
								isPageValid(InfoPagerController.this, lastSelected);
								selectedIndex = getPager(InfoPagerController.this).getCurrentItem();
							} else {
								if (getPager(InfoPagerController.this).getCurrentItem() != bound) {
									getPager(InfoPagerController.this).setCurrentItem(bound);
								}
							}
						}
					}
				}

				@Override
				public void onPageSelected(int position) {
					lastSelected = position;
				}
			};
		}
	}

	/**
	 * Each mode receives this controller. currentMode starts as basicMode, and basicMode and
	 * tableMode are seeded from LogbookState's galmeDex and siteList.
	 */
	public InfoPagerController(FragmentActivity activity, MainScreenController callback) {
		this.activity = activity;
		this.callback = callback;

		basicMode = new DiveEditor(this);
		infoMode = new GalmeDexPager(this);
		detailMode = new DivePager(this);
		graphMode = new LocalDiveEditor(this);
		tableMode = new PlacePager(this);
		tankMode = new PlanPager(this);

		currentMode = basicMode;
		basicMode.setGalmeDex(LogbookState.getInstance().galmeDex);
		tableMode.setPlaceList(LogbookState.getInstance().siteList);
	}

	public void resetTankView() {
		tankMode.refreshViews(false);
	}


	public void applyCurrentMode() {
		currentMode.restoreState();
	}

	/**
	 * A negative position skips the scroll; otherwise the current page's fragment scrolls smoothly
	 * to it.
	 */
	public void scrollToOffset() {
		int offset = currentMode.currentPosition();

		if (offset >= 0)
			fragments[currentMode.currentIndex].smoothScrollTo(offset);
	}

	/**
	 * Passes this controller as the listener, so onItemChanged receives the mode's page count when
	 * applyFilter returns false.
	 */
	public void registerListener() {
		refreshFor((ChangeCallback) this);
	}

	/**
	 * Acts only during multi-edit: it ends the action mode, clears the flag and the current dive,
	 * then reopens the mode's details.
	 */
	public void dismissPendingDialog() {
		if (ActionModeManager.getInstance().multiEdit) {
			ActionModeManager.getInstance().finishActionMode();
			ActionModeManager.getInstance().multiEdit = false;
			LogbookState.getInstance().currentDive = null;
			currentMode.openDetails();
		}
	}

	public void refreshFragments() {
		for (int pos = 0; pos <= 2; pos++) {
			if (fragments[pos] != null)
				fragments[pos].updatePadding();
		}
	}

	public static int setSelectedIndex(InfoPagerController pc, int index) {
		pc.selectedIndex = index;
		return index;
	}

	public static boolean isPageValid(InfoPagerController controlPager, int selected) {
		return controlPager.selectPage(selected);
	}
	
	/**
	 * The same provider and mask go to every created page; pages not yet made are skipped.
	 */
	public void applyInfoData(Refreshable stringProvider, int mask, boolean animate) {		
		for (int pos=0; pos < 3; pos++) {
			if (fragments[pos] != null)
				fragments[pos].animateIn(stringProvider, mask, 0, animate);
		}
	}
	
	public void clearFragmentFocus() {
		// currentIndex is read when the runnable runs on the UI thread, not when it is posted.
		AppSettings.mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				fragments[currentMode.currentIndex].getRecyclerView().clearFocus();
			}
		});
	}

	public void setChanged(boolean changed) {
		currentMode.refreshViews(changed);
	}

	public void refreshMedia() {
		scrollToOffset();
	}

	public void setEditable(boolean mode) {
		currentMode.refreshViews(mode);
	}

	/**
	 * Saves when the mode reports unsaved changes or removeIfNew(false) returns true; a toast is
	 * posted to the UI thread first, and a pending multi-edit is dismissed afterwards. clearPlace
	 * runs in every case. onPause follows when id is 10 or more, or when a delete or save took
	 * place.
	 */
	@Override
	public void onItemChanged(int id) {

		boolean selected = currentMode.hasUnsavedChanges();
		boolean deleted = currentMode.removeIfNew(false);
		boolean saved = false;
		Log.i("InfoControl", String.format("storeData ind=%d", id));
		if (selected || deleted) {
			AppSettings.mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(AppSettings.mainActivity, R.string.save_info, Toast.LENGTH_SHORT).show();
				}
			});
			saved = currentMode.saveCurrent(deleted);
			dismissPendingDialog();
		}

		currentMode.clearPlace();

		if ((id >= 10) || deleted || saved) {
			currentMode.onPause();
		}
	}

	/**
	 * The flag goes to setSelectedState either way, but the soft keyboard is hidden only when hide
	 * is false.
	 */
	public void hideKeyboard(boolean hide) {
		currentMode.setSelectedState(hide);

		if (!hide) {
			InputMethodManager imm = (InputMethodManager)AppSettings.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null)
				// the pager's window is the pages' one, and it exists before the pager first showed its pages
				imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);
		}
	}

	/**
	 * If applyFilter returns true, the current page loses focus; otherwise the listener is told
	 * the current page count as the changed id.
	 */
	public void refreshFor(ChangeCallback listener) {

		if (currentMode.applyFilter(listener))
			clearFragmentFocus();
		else
			listener.onItemChanged(currentMode.currentPageCount());
	}

	/**
	 * Only the first call installs a pager. The adapter and listener are created once, and they
	 * are attached only when the pager is non-null.
	 */
	public void setPager(SegmentedViewPager p) {
		if (pager == null) {
			pager = p;

			ensurePageListener();

			if (pageAdapter == null) {
				pageAdapter = new InfoPageAdapter(activity.getSupportFragmentManager());

				if (pager != null) {
					pager.setAdapter(pageAdapter);
					pager.addOnPageChangeListener(pageListener);
				}
			}
		}
	}

	public GalmeDex getBasicData() {
		return basicMode.getGalmeDex();
	}

	/**
	 * Returns false for any index outside 0 to 2. For edge page 0 or 2, the mode is asked whether
	 * it can move two steps that way. If so, the pages are rebound and the pager jumps back to the
	 * middle page without animation; otherwise the edge becomes currentIndex and the mode resumes.
	 * changePage then receives -1, 0 or 1.
	 */
	public final boolean selectPage(int selected) {

		currentMode.onPageSelected();

		if (selected == 0) {
			if (currentMode.isPositionValid(-2)) {
				currentMode.refreshPages(-2);

				currentMode.currentIndex = 1;

				if (pager.getCurrentItem() != 1)
					pager.setCurrentItem(1, false);
			} else {
				currentMode.currentIndex = 0;
				currentMode.onResume();
			}

			currentMode.changePage(-1);
		} else if (selected == 2) {
			if (currentMode.isPositionValid(2)) {
				currentMode.refreshPages(0);

				currentMode.currentIndex = 1;

				if (pager.getCurrentItem() != 1)
					pager.setCurrentItem(1, false);
			} else {
				currentMode.currentIndex = 2;
				currentMode.onResume();
			}

			currentMode.changePage(1);
		} else if (selected == 1) {
			currentMode.currentIndex = 1;
			currentMode.changePage(0);
		} else {
			return false;
		}

		return true;		
	}

	/**
	 * Replaces basicMode's data, then rebinds the pages of whichever mode is current and refreshes
	 * basicMode's views; setTableData does the same for tableMode.
	 */
	public void applyDiveFilter(GalmeDex dl) {
		basicMode.setGalmeDex(dl);
		refreshPages(true, true);
		basicMode.refreshViews(false);
	}

	public void setTableData(PlaceList pl) {
		tableMode.setPlaceList(pl);
		refreshPages(true, true);
		tableMode.refreshViews(false);
	}

	public void scrollToItem(Entry diveItem) {
		int offset = currentMode.indexOf(diveItem);

		if (offset >= 0)
			fragments[currentMode.currentIndex].smoothScrollTo(offset);
	}
	
	/**
	 * Returns 1 while the map is shown. Large screens give 2 in landscape and xlarge screens 3,
	 * each plus 1 when there is no main content; larger layout values give 3 in landscape and 2
	 * otherwise. Smaller screens give 2 only in landscape when width*10/height is at least 14:
	 * 1920x1080 gives 17 (2 pages), while 1280x1024 gives 12 (1 page).
	 */
	public final int computePageCount() {

		int pageCount = 1;

		if (!ScreenNavigator.getInstance().isMapShown()) {
			boolean noMain = !ScreenNavigator.getInstance().hasMainContent();

			if (AppSettings.screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				if (AppSettings.screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
					if (AppSettings.screenWidth > AppSettings.screenHeight)
						pageCount = 2;

					if (noMain)
						pageCount++;
				} else if (AppSettings.screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					if (AppSettings.screenWidth > AppSettings.screenHeight)
						pageCount = 3;

					if (noMain)
						pageCount++;
				} else {
					if (AppSettings.screenWidth > AppSettings.screenHeight)
						pageCount = 3;
					else
						pageCount = 2;
				}
			} else {
				if ((AppSettings.screenWidth != 0) && ((AppSettings.screenWidth * 10) / AppSettings.screenHeight >= 14)
						&& (AppSettings.screenWidth > AppSettings.screenHeight)) {
					pageCount = 2;
				}
			}
		}
		return pageCount;
	}
	
	/**
	 * The first matching bit in this fixed order wins; when none matches, currentMode stays as it
	 * was. The pager is installed first, so setPanelState can set its segment bounds and current
	 * item.
	 */
	public void showMode(SegmentedViewPager p, int mode, boolean hightlightSelected, boolean hideActionBar) {
		setPager(p);

		if ((mode & 0x100) != 0)
			currentMode = detailMode;
		else if ((mode & 0x400) != 0)
			currentMode = graphMode;
		else if ((mode & 8) != 0)
			currentMode = infoMode;
		else if ((mode & 0x1000) != 0)
			currentMode = basicMode;
		else if ((mode & 0x200) != 0)
			currentMode = tableMode;
		else if ((mode & 0x800) != 0)
			currentMode = tankMode;

		currentMode.createViews();
		setPanelState(hightlightSelected, hideActionBar);
	}

	public void setPanelState(boolean hightlightSelected, boolean hideActionBar) {
		// The computed page count reaches each bindPage call as forceCount, whereas refreshPages
		// passes 0.
		refreshPagesWithOffset(true, true, computePageCount());
		
		if (hideActionBar)
			ScreenNavigator.getInstance().getScreen().setFullView(true);

		currentMode.refreshViews(false);
		currentMode.setHighlight(hightlightSelected);
	}

	@Override
	public void onBitmapReady(Entry thumbnail, Bitmap bmp, int size, Bitmap miniMap) {
		// A size of -1 skips the refresh.
		if (size != -1)
			currentMode.refreshItem(size);
	}

	public void refreshPages(boolean keepPosition, boolean selectCenter) {

		refreshPagesWithOffset(keepPosition, selectCenter, 0);
	}

	/**
	 * Rebinds the three pages as a window around the mode's offset, clamped to 0, and sets the
	 * pager's segment bounds. At the first or last position, currentIndex becomes 0 or 2 depending
	 * on how absolutePosition(1) compares with that position; elsewhere it is 1. Example: sz 2 at
	 * position 0 with absolutePosition(1) greater than 0 gives currentIndex 0, front bound 0, back
	 * bound 1 and dir 1.
	 */
	public void refreshPagesWithOffset(boolean keepPosition, boolean selectCenter, int forceCount) {

		int currentPosition = currentMode.getOffset();

		if (currentPosition < 0)
			currentPosition = 0;

		currentMode.currentIndex = 1;

		int sz = currentMode.getTotalCount();

		int dir = 0;
		int frontSize = 0, backSize = 2;

		if (currentPosition == 0) {
			if (currentMode.absolutePosition(1) > currentPosition) {
				currentMode.currentIndex = 0;
				frontSize = 0;
				if (sz < 3)
					backSize = sz - 1;

				dir = 1;
			} else {
				currentMode.currentIndex = 2;
				// With fewer than three items the front bound grows, e.g. sz 2 gives 1 and sz 1
				// gives 2.
				frontSize = 2 - ((sz >= 3)?2:((sz - 1)));
				dir = -1;
			}
		} else if (currentPosition == sz - 1) {
			if (currentMode.absolutePosition(1) <= currentPosition) {
				currentMode.currentIndex = 0;
				frontSize = 0;
				if (sz < 3)
					backSize = sz - 1;

				dir = 1;
			} else {
				currentMode.currentIndex = 2;
				frontSize = 2 - ((sz >= 3)?2:((sz - 1)));
				dir = -1;
			}
		} else {
			if (currentMode.absolutePosition(1) > currentPosition) {
				currentMode.currentIndex = 1;
				frontSize = 0;
				backSize = 0 + ((sz >= 3)?2:sz - 1);
			} else {
				currentMode.currentIndex = 1;
				frontSize = 2 - ((sz >= 3)?2:sz - 1);
				backSize = 2;
			}
		}

		SegmentedViewPager pager = this.pager;

		if (pager != null) {
			pager.setSegmentBound(0, frontSize);
			pager.setSegmentBound(1, backSize);
		}

		// Page 1+ind gets absolutePosition(dir+ind); results outside 0 to getTotalCount()-1 are
		// bound as -1 with keepPosition off.
		int[] offsets = new int[] {-1, 0, 1};

		for (int pos=0; pos < offsets.length; pos++) {

			int ind = offsets[pos];

			int offset = currentMode.absolutePosition(dir + ind);

			if ((offset >= 0) && (offset < currentMode.getTotalCount()))
				currentMode.bindPage(1+ind, offset,keepPosition, forceCount);
			else
				currentMode.bindPage(1+ind, -1, false, forceCount);
		}

		// pageOffset records the position mapped to the leftmost page.
		currentMode.pageOffset = currentMode.absolutePosition(dir - 1);	

		// With selectCenter, selectedIndex and the pager follow the new currentIndex; the pager
		// jumps without animation.
		if (selectCenter) {
			selectedIndex = currentMode.currentIndex;

			if (pager != null) {
				if (pager.getCurrentItem() != currentMode.currentIndex)
					pager.setCurrentItem(currentMode.currentIndex, false);
			}
		}
	}

}
