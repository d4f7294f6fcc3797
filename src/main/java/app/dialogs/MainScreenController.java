/*
 * Runs the main logbook screen of an Android activity. It binds the tabbed list pager, the info
 * pager, the collapsing toolbar, the search view, the add button with its action sheet, the bottom
 * bar and an optional map fragment, and keeps them in step with the mode flags held by a
 * ScreenNavigator. attach must run before bindViews (init calls both in that order). Later changes
 * arrive through updatePanels, updateLayoutMode, applyStatusBarLayout and updateScrollFlags, which
 * read the size flags set by updateScreenFlags. List pages are stored by pager position in
 * fragments, and enabledTabs gives the mode of each position, so the two must stay aligned. Header
 * pictures come back through onBitmapReady and cross-fade in the toolbar image, and a static step
 * counter drives a tour of tap-target prompts.
 */
package app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.StandaloneActionMode;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.DMFabButton;
import com.brilalix.divemateusb.view.MyTypefaceSpan;
import com.brilalix.divemateusb.view.SegmentedViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;

import app.dive.BitmapCallback;
import app.dive.DiveRecord2;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.PlaceList;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dive.p1.DiveDetailView;
import app.dive.editor.DiveInfoFragment;
import app.dive.editor.Refreshable;
import app.dive.list.DiveFragmentBase;
import app.dive.list.GalmeDexFragment;
import app.dive.list.GalmeDexFragment2;
import app.dive.list.GalmeDexFragment3;
import app.dive.list.DiverListFragment;
import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;
import app.dive.dialogs.MapFragment;
import app.map.MapManager;
import app.map.MeasureOverlay;

import java.lang.reflect.Field;
import java.util.Vector;

public class MainScreenController implements Refreshable, BitmapCallback {
   /**
    * Both flags are set to true at the end of every applyStatusBarLayout call, and no code in this
    * class sets them back to false.
    */
   public static boolean layoutReadyOnce;
   public static boolean layoutReady;
   /**
    * Tab modes in pager order. The constructor copies them into enabledTabs and drops 524288, the
    * equipment tab in getItem and getPageTitle, unless PurchaseManager.equipmentFlag is set.
    */
   public static final int[] tabModes = new int[]{1048576, 524288, 131072, 262144, 65536};
   /**
    * Default grey text colour; attach replaces this shared static with R.color.text_color for
    * every instance.
    */
   public static int textColor = -8355712;
   /**
    * Twenty-six colours, one for each letter A to Z. getLetterColor picks one from the first
    * character of a name.
    */
   public static int[] colorPalette = new int[]{-957596, -686759, -416706, -1784274, -9977996, -10902850, -14642227, -5414233, -8366207, -1739917, -1023342, -4560696, -6982195, -8812853, -10177034, -11549705, -11677471, -11684180, -8271996, -5319295, -30107, -2825897, -10929, -18611, -6190977, -7297874};
   // steps of the tap target tour on the main screen
   public static int stepNone = 0;
   public static int stepStart = 1;
   public static int stepFirst = 2;
   public static int stepSecond = 3;
   public static int stepThird = 4;
   public static int stepFourth = 5;
   public static int stepFifth = 6;
   public static int stepSixth = 7;
   public static int stepSeventh = 8;
   public static int stepEighth = 9;
   /**
    * stepLast has the same value as stepEighth, so the tour ends when the counter passes 9.
    */
   public static int stepLast = 9;
   /**
    * Static, so all controllers share it. advanceTapTargets only moves it once it has reached
    * stepFirst, and resets it to stepNone after stepLast.
    */
   public static int tapTargetStep = 0;
   public Drawable equipmentDrawable;
   public Bitmap equipmentBitmap;
   public Drawable equipItemDrawable;
   public ColorStateList textColorStateList;
   public Toolbar toolbar;
   public DrawerArrowDrawable navIconDrawable;
   public SearchView searchView;
   public TabLayout tabLayout;
   public View fabAnchor;
   public DMFabButton fabButton;
   public FloatingActionButton fabCloseButton;
   public FabSheet fabSheet;
   /**
    * bindViews points this at the same FabSheet object as fabSheet, so both fields control one
    * sheet.
    */
   public FabSheet confirmQueue;
   public LinearLayout fabSheetLayout;
   public ImageView fullscreenButton;
   public View listView;
   public View infoView;
   public View mapFrame;
   public LinearLayout bottomBar;
   public String diversLabel;
   public String buddiesLabel;
   public String myDivesLabel;
   public String divesitesLabel;
   public String equipmentLabel;
   public SegmentedViewPager listPager;
   public CoordinatorLayout coordinator;
   public SegmentedViewPager infoPager;
   public CollapsingToolbarLayout collapsingToolbar;
   public TabPagerAdapter listAdapter;
   public AppBarLayout appBar;
   public InfoPagerController pageController;
   public ImageView toolbarImage;
   public MapFragment mapFragment;
   public View overlayView;
   public Bitmap diveBitmap;
   public FragmentActivity activity;
   public Drawable divesiteDrawable;
   public Bitmap divesiteBitmap;
   public Drawable diverDrawable;
   public Bitmap diverBitmap;
   /**
    * The pixel sizes from here to fabMarginPx stay 0 until bindViews converts their dp values for
    * the current density.
    */
   public int toolbarWideWidth;
   public int navSizePx;
   public int statusBarHeight;
   public int appBarBaseHeight;
   public int toolbarBaseHeight;
   public int paddingPx;
   public int smallPx;
   public int fabMarginPx;
   /**
    * The last system UI visibility flags applied by applyStatusBarLayout. The initial -1 tells
    * restoreSystemUi that nothing has been applied yet.
    */
   public int systemUiFlags;
   public boolean isNarrow;
   public boolean isMedium;
   public boolean isLarge;
   public boolean isLandscape;
   /**
    * -1 until the first header picture arrives. After that it alternates between 1 and 0, and
    * onBitmapReady uses it to choose which TransitionDrawable layer gets the next picture.
    */
   public int toolbarLayerIndex;
   public Drawable islandDrawable;
   public Drawable brevetFrontDrawable;
   public Drawable brevetBackDrawable;
   public Drawable missingImageDrawable;
   public Drawable pdfDrawable;
   public boolean isDiveModeOn;
   /**
    * -1 means the add button has no icon yet. selectTab and setFabIcon then set the icon directly
    * instead of only animating to it.
    */
   public int fabIconRes;
   public Snackbar snackbar;
   public boolean snackbarActionEnabled;
   /**
    * True while search has the tabs and the list pager locked; setTabsLocked only animates the
    * bottom bar when this value changes.
    */
   public boolean tabsLocked;
   /**
    * pendingTabChange and pendingTab carry a tab selection on wide screens until refresh() pushes
    * its flags.
    */
   public boolean pendingTabChange;
   public int pendingTab;
   public int accentColor;
   /**
    * A one-shot flag. The next narrow-screen tab selection pushes its flags without notifying, and
    * the tab listener then clears the flag.
    */
   public boolean skipTabNotify;
   /**
    * Five slots indexed by list pager position, filled by registerFragment. A slot stays null
    * until its page has been created.
    */
   public DiveFragmentBase[] fragments;
   /**
    * Holds only the 65288 mask of the last flags given to updatePanels. The isXxxInfo checks test
    * single bits of it.
    */
   public int featureFlags;
   public int tabIndexState;
   public boolean mapEnabled;
   public int selectedTabId;
   public MaterialTapTargetPrompt.PromptStateChangeListener tapTargetListener;
   public Animator.AnimatorListener fullscreenIconListener;
   public Animation.AnimationListener fabRotateListener;
   public Animation.AnimationListener fabHideListener;
   public ScreenNavigator appState;
   /**
    * The tab modes actually shown, in pager order. It has four entries or five, depending on
    * PurchaseManager.equipmentFlag when the controller is built.
    */
   public int[] enabledTabs;

   public MainScreenController(ScreenNavigator appState) {
      this.toolbarWideWidth = 0;
      this.navSizePx = 0;
      this.statusBarHeight = 0;
      this.appBarBaseHeight = 0;
      this.toolbarBaseHeight = 0;
      this.paddingPx = 0;
      this.smallPx = 0;
      this.fabMarginPx = 0;
      this.systemUiFlags = -1;
      this.isNarrow = false;
      this.isMedium = false;
      this.isLarge = false;
      this.isLandscape = false;
      this.toolbarLayerIndex = -1;
      this.islandDrawable = null;
      this.brevetFrontDrawable = null;
      this.brevetBackDrawable = null;
      this.missingImageDrawable = null;
      this.pdfDrawable = null;
      this.isDiveModeOn = false;
      this.fabIconRes = -1;
      this.snackbar = null;
      this.snackbarActionEnabled = false;
      this.tabsLocked = false;
      this.pendingTabChange = false;
      this.pendingTab = 0;
      this.accentColor = 0;
      this.skipTabNotify = false;
      this.fragments = new DiveFragmentBase[]{null, null, null, null, null};
      this.featureFlags = 0;
      this.tabIndexState = 0;
      this.mapEnabled = false;
      this.selectedTabId = -1;
      // Shared by every tour prompt except the activate-diver one, which showTapTarget leaves
      // without a listener. Prompt states 6 and 4 move the tour forward one step, and
      // advanceTapTargets decides what the new step shows.
      this.tapTargetListener = new MaterialTapTargetPrompt.PromptStateChangeListener() {
         @Override
         public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
            if (state == 6 || state == 4) {
               advanceTapTargets();
            }
         }
      };
      // Attached by animateFullscreenButton. It reads hasMainContent at the repeat point, so the
      // icon matches the state at the middle of the fade, not at its start.
      this.fullscreenIconListener = new Animator.AnimatorListener() {
         @Override
         public void onAnimationRepeat(Animator animation) {
            ImageView iv = (ImageView)((ObjectAnimator)animation).getTarget();
            iv.setImageResource(ScreenNavigator.getInstance().hasMainContent() ? R.drawable.bottom_bar_fullscreen : R.drawable.bottom_bar_fullscreen_end);
         }

         @Override
         public void onAnimationCancel(Animator animation) {
         }

         @Override
         public void onAnimationEnd(Animator animation) {
         }

         @Override
         public void onAnimationStart(Animator animation) {
         }
      };
      // setFabIcon scales the button to zero and back again. Setting the icon here, at the repeat,
      // swaps it while the button has no size, so the change cannot be seen.
      this.fabRotateListener = new Animation.AnimationListener() {
         @Override
         public void onAnimationRepeat(Animation animation) {
            fabButton.setImageResource(fabIconRes);
         }

         @Override
         public void onAnimationEnd(Animation animation) {
         }

         @Override
         public void onAnimationStart(Animation animation) {
         }
      };
      // Used by animateFab when hiding: the button becomes GONE only after the shrink has
      // finished, so the animation stays visible to its end.
      this.fabHideListener = new Animation.AnimationListener() {
         @Override
         public void onAnimationEnd(Animation animation) {
            fabButton.setVisibility(View.GONE);
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationStart(Animation animation) {
         }
      };
      this.appState = appState;
      // Two passes, one to count and one to fill, because the array size must be known first. With
      // equipmentFlag false, count is 4 and enabledTabs is {1048576, 131072, 262144, 65536}; with
      // the flag set, all five tabModes are copied in order.
      int count = 0;

      for(int index = 0; index < tabModes.length; ++index) {
         if (tabModes[index] != 524288 || PurchaseManager.equipmentFlag) {
            ++count;
         }
      }

      this.enabledTabs = new int[count];
      int tabIndex = 0;

      for(int index = 0; index < tabModes.length; ++index) {
         if (tabModes[index] != 524288 || PurchaseManager.equipmentFlag) {
            this.enabledTabs[tabIndex++] = tabModes[index];
         }
      }

   }

   /**
    * featureFlags is written only by updatePanels. Bit 8 survives its 65288 mask, as do bits 256
    * to 4096, which the other isXxxInfo methods test.
    */
   public boolean isDiveDetailInfo() {
      return (this.featureFlags & 8) != 0;
   }

   public void resetFragment() {
      this.pageController.applyCurrentMode();
   }

   /**
    * Runs when the toolbar picture is tapped. It scrolls the info pager to the picture entry of
    * the record selected for the current content type. Only the site case checks that something is
    * selected, so the other four need a selection to exist; any other content type does nothing.
    */
   public void loadHeaderImage() {
      int contentType = this.appState.getContentBits();
      switch(contentType) {
         case 256:
            this.pageController.scrollToItem(LogbookState.getInstance().diverList.getSelected().gas);
            break;
         case 512:
            if (LogbookState.getInstance().getActiveSiteList().getSelectedPlace() != null) {
               this.pageController.scrollToItem(LogbookState.getInstance().getActiveSiteList().getSelectedPlace().prefPic);
            }
            break;
         case 1024:
            this.pageController.scrollToItem(LogbookState.getInstance().buddyList.getCurrent().gas);
            break;
         case 2048:
            this.pageController.scrollToItem(LogbookState.getInstance().equipmentList.getSelected().detail);
            break;
         case 4096:
            this.pageController.scrollToItem(LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().prefPic);
      }

   }

   public void clearSearchFocus() {
      this.searchView.clearFocus();
   }

   public void readActiveDiver() {
      DiveRecord2 activeDiver = LogbookState.getInstance().selectedDiver;
   }

   /**
    * Picks the collapsing-toolbar scroll flags. With no mode and either no open panel or no main
    * content, there are three cases. Narrow portrait with sub content gets flags 23 and collapse
    * mode 1 on the toolbar. Narrow screens otherwise, and medium landscape, get 21 with the bar
    * expanded. Large screens and medium portrait get 16 with the bar expanded. Every other state
    * collapses the bar and uses 16. The params object is changed in place, and the setLayoutParams
    * call at the end applies it.
    */
   public void updateScrollFlags() {
      AppBarLayout.LayoutParams appBarLayoutParams = (AppBarLayout.LayoutParams)this.collapsingToolbar.getLayoutParams();
      CollapsingToolbarLayout.LayoutParams toolbarParams = (CollapsingToolbarLayout.LayoutParams)this.toolbar.getLayoutParams();
      if (this.appState.isModeNone() && (!this.appState.isPanelOpen() || !this.appState.hasMainContent())) {
         if (this.appState.hasSubContent() && this.isNarrow && !this.isLandscape) {
            appBarLayoutParams.setScrollFlags(23);
            toolbarParams.setCollapseMode(1);
         } else if (!this.isLarge && (!this.isMedium || this.isLandscape)) {
            appBarLayoutParams.setScrollFlags(21);
            this.appBar.setExpanded(true, true);
         } else {
            appBarLayoutParams.setScrollFlags(16);
            this.appBar.setExpanded(true, true);
         }
      } else {
         this.appBar.setExpanded(false, true);
         appBarLayoutParams.setScrollFlags(16);
      }

      this.collapsingToolbar.setLayoutParams(appBarLayoutParams);
   }

   /**
    * Unconditionally applies the same flags and expansion as the narrow or medium-landscape branch
    * of updateScrollFlags.
    */
   public void expandAppBar() {
      AppBarLayout.LayoutParams appBarLayoutParams = (AppBarLayout.LayoutParams)this.collapsingToolbar.getLayoutParams();
      CollapsingToolbarLayout.LayoutParams toolbarParams = (CollapsingToolbarLayout.LayoutParams)this.toolbar.getLayoutParams();
      appBarLayoutParams.setScrollFlags(21);
      this.appBar.setExpanded(true, true);
      this.collapsingToolbar.setLayoutParams(appBarLayoutParams);
   }

   public void markSkipTabNotify() {
      this.skipTabNotify = true;
   }

   /**
    * Sets the adapter only when a different one is attached, so repeated calls keep the existing
    * pages. releaseFragments clears the adapter first to force a fresh attach. The options menu is
    * rebuilt on every call, and any exception from that is ignored.
    */
   public void attachListAdapter() {
      FragmentPagerAdapter currentAdapter = (FragmentPagerAdapter)this.listPager.getAdapter();
      TabPagerAdapter adapter = this.listAdapter;
      if (this.listPager.getAdapter() != adapter) {
         this.listPager.setAdapter(adapter);
      }

      try {
         ActivityCompat.invalidateOptionsMenu(this.activity);
      } catch (Exception ex) {
      }

   }

   /**
    * Passes a null fragment and a null location to the map fragment, but only while the map is
    * enabled; otherwise mapFragment may be null.
    */
   public void resetMap() {
      if (this.mapEnabled) {
         this.getMapFragment().showFragmentAtLocation((Fragment)null, (GeoPoint)null);
      }

   }

   /**
    * Runs only on large and xlarge layouts. In landscape the list gets toolbarWideWidth and the
    * add-button anchor gets that width minus navSizePx; in portrait both fill the parent. At
    * density 2.0 that is 640 px and 552 px. Both sizes are 0 until bindViews sets them.
    */
   public final void updateLayoutWidths() {
      int screenLayout = AppSettings.screenLayout;
      if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
         if (this.listPager != null) {
            if (AppSettings.screenWidth > AppSettings.screenHeight) {
               this.listPager.getLayoutParams().width = this.toolbarWideWidth;
            } else {
               this.listPager.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
         }

         if (this.fabAnchor != null) {
            if (AppSettings.screenWidth > AppSettings.screenHeight) {
               this.fabAnchor.getLayoutParams().width = this.toolbarWideWidth - this.navSizePx;
            } else {
               this.fabAnchor.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
         }
      }

   }

   /**
    * Header pictures are only reloaded in narrow portrait, the only layout where
    * applyStatusBarLayout shows the toolbar image.
    */
   public void refreshContent() {
      this.pageController.registerListener();
      if (this.isNarrow && !this.isLandscape) {
         this.loadHeaderImageForMode(this.appState.getContentBits());
      }

   }

   public void notifyDataChanged() {
      DiveDetailView.setup();
   }

   /**
    * Steps before stepFirst do nothing, so the tour only moves once something has set the counter
    * to 2 or higher. Each call adds one and acts on the new value. For example, from 3 it becomes
    * 4 (stepThird) and a group expands. From 5 it becomes 6 (stepFifth) and the add button gets
    * its prompt. From 9 it becomes 10, which is past stepLast, and the tour is finished.
    */
   public final void advanceTapTargets() {
      int step = tapTargetStep;
      if (step < stepFirst) {
         return;
      }

      ++step;
      tapTargetStep = step;
      if (step == stepSixth) {
         // Rebinding the rows lets row 1 show its hint.
         this.getGalmeDexFragment().getDiveAdapter().notifyItemRangeChanged(0, this.getGalmeDexFragment().getDiveAdapter().getItemCount());
      } else if (step == stepThird) {
         // Group 0 is opened so its first dive is row 1 for the later hints.
         this.getGalmeDexFragment().getDiveAdapter().expandGroup(0);
         this.getGalmeDexFragment().getDiveAdapter().notifyItemChanged(0);
      } else if (step == stepFifth) {
         this.showTapTarget(ScreenNavigator.getInstance().getScreen().fabButton, R.drawable.ic_add_white_48dp, R.string.taptarget_fab, R.string.taptarget_fab_text);
      } else if (step > stepLast) {
         tapTargetStep = stepNone;
         AppSettings.showHints = false;
         // Stores the finished state: stepNone under pref_taptarget_main and the hints flag off
         // under AppSettings.userHints. commit writes to storage synchronously.
         SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
         editor.putInt("pref_taptarget_main", tapTargetStep);
         editor.putBoolean(AppSettings.userHints, AppSettings.showHints);
         editor.commit();
      }

   }

   /**
    * Reapplies the flags last set by applyStatusBarLayout, for example after something else has
    * changed the decor view. It does nothing before the first call to applyStatusBarLayout.
    */
   public void restoreSystemUi() {
      View decorView = this.activity.getWindow().getDecorView();
      if (this.systemUiFlags >= 0) {
         decorView.setSystemUiVisibility(this.systemUiFlags);
      }

   }

   public DiveInfoFragment getPrimaryFragment() {
      return this.pageController.getBasicFragment();
   }

   /**
    * Finds and wires the screen's views. It needs pageController and listAdapter from attach, and
    * it runs findViewById on collapsingToolbar, toolbar, toolbarImage, fabButton, fullscreenButton
    * and bottomBar without a null check, so those must be in the layout. The pagers are optional.
    * At the end it converts dp to pixels: at density 3, 320 dp is 960 px and 44 dp is 132 px.
    * updateLayoutWidths then uses those values.
    */
   public void bindViews() {
      // Reloads the hints preference, keeping the current value as the default when nothing has
      // been stored.
      AppSettings.showHints = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity).getBoolean(AppSettings.userHints, AppSettings.showHints);
      this.listPager = (SegmentedViewPager)this.activity.findViewById(R.id.pager_list);
      if (this.listPager != null) {
         // Pages change only through the tabs. Swiping is off, and the pager does not save its own
         // state.
         this.listPager.setSwipeEnabled(false);
         // The offscreen limit equals the number of tabs, so once a list page is built it stays
         // alive, and its fragments slot keeps pointing at a live page.
         this.listPager.setOffscreenPageLimit(this.enabledTabs.length);
         this.listPager.setSaveEnabled(false);
         this.configurePager(this.listPager);
         this.attachListAdapter();
         this.tabLayout = (TabLayout)this.activity.findViewById(R.id.tabs);
         this.tabLayout.setupWithViewPager(this.listPager);
         this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
               // The tab position indexes enabledTabs, so pendingTab is the tab mode, for example
               // 65536 for divers.
               selectedTabId = tab.getPosition();
               pendingTab = enabledTabs[selectedTabId];
               // On wide screens the flag change is deferred. applyInfoData receives this
               // controller as its Refreshable, and refresh() later pushes the flags for
               // pendingTab. Narrow screens push the flags at once.
               if (!isNarrow) {
                  pendingTabChange = true;
                  pageController.applyInfoData(MainScreenController.this, 0, false);
               } else {
                  int pendingTabMode;
                  switch(pendingTab) {
                  case 65536:
                     pendingTabMode = ScreenNavigator.getInstance().adjustFlags(-2147483647);
                     break;
                  case 131072:
                     pendingTabMode = ScreenNavigator.getInstance().adjustFlags(-2147483643);
                     break;
                  case 262144:
                     pendingTabMode = ScreenNavigator.getInstance().adjustFlags(-2147483641);
                     break;
                  case 524288:
                     pendingTabMode = ScreenNavigator.getInstance().adjustFlags(-2147483639);
                     break;
                  case 1048576:
                     pendingTabMode = ScreenNavigator.getInstance().adjustFlags(-2147483645);
                     break;
                  default:
                     pendingTabMode = 0;
                     break;
                  }

                  // The notify argument is false only right after markSkipTabNotify, and the flag
                  // is cleared here so that it covers a single selection.
                  appState.pushFlags(pendingTabMode, !skipTabNotify);
                  skipTabNotify = false;
               }

               // Runs for both screen widths, so the add-button icon always follows the selected
               // tab.
               setFabIcon(getFabIconForMode(enabledTabs[selectedTabId]));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
         });
      }

      this.infoPager = (SegmentedViewPager)this.activity.findViewById(R.id.pager_info);
      if (this.infoPager != null) {
         this.pageController.setPager(this.infoPager);
         this.infoPager.setOffscreenPageLimit(3);
         this.infoPager.setSaveEnabled(false);
         // The info pager opens on page 1 without a scroll animation, and keeps three pages on
         // each side alive.
         if (this.infoPager.getCurrentItem() != 1) {
            this.infoPager.setCurrentItem(1, false);
         }

         this.configurePager(this.infoPager);
      }

      this.coordinator = (CoordinatorLayout)this.activity.findViewById(R.id.coordinator);
      this.collapsingToolbar = (CollapsingToolbarLayout)this.activity.findViewById(R.id.collapsing_toolbar);
      this.collapsingToolbar.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);
      this.collapsingToolbar.setExpandedTitleTextAppearance(R.style.ExpandedAppBar);
      this.collapsingToolbar.setCollapsedTitleTypeface(AppSettings.font);
      this.collapsingToolbar.setExpandedTitleTypeface(AppSettings.font);
      this.appBar = (AppBarLayout)this.activity.findViewById(R.id.appbar);
      this.toolbarImage = (ImageView)this.activity.findViewById(R.id.toolbar_image);
      this.toolbarImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            loadHeaderImage();
         }
      });
      // onBitmapReady casts this drawable to TransitionDrawable and fills its layers layer_idx0
      // and layer_idx1. The resource must stay a two-layer transition with those ids.
      this.toolbarImage.setImageResource(R.drawable._transition_toolbar);
      this.toolbar = (Toolbar)this.activity.findViewById(R.id.toolbar);
      this.toolbar.setVisibility(View.VISIBLE);
      Context context = this.toolbar.getContext();
      this.navIconDrawable = new DrawerArrowDrawable(context);
      this.toolbar.setNavigationIcon(this.navIconDrawable);
      this.searchView = (SearchView)this.activity.findViewById(R.id.search_view);
      SearchManager searchManager = (SearchManager)this.activity.getSystemService(Context.SEARCH_SERVICE);
      if (this.searchView != null) {
         SearchableInfo info = searchManager.getSearchableInfo(AppSettings.mainActivity.getComponentName());
         this.searchView.setSearchableInfo(info);
         this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
               // Only an emptied query does work here. It clears the filtered alternate list of
               // the shown tab (dives for 1048576, sites for 131072) and refreshes that tab's
               // panel; in two-pane it also pushes the flags for that list. Both callbacks return
               // false, so SearchView keeps its default handling.
               if (query.equals("")) {
                  if (appState.isContentMode(1048576)) {
                     LogbookState.getInstance().galmeDexAlt.clearAll();
                     // null while a recreated activity restores the search text before its list is built
                     if (ScreenNavigator.getInstance().getDataPanel() != null) ScreenNavigator.getInstance().getDataPanel().refreshSummary();
                  } else if (appState.isContentMode(131072)) {
                     LogbookState.getInstance().siteListAlt.clearAll();
                     if (ScreenNavigator.getInstance().getSidePanel() != null) ScreenNavigator.getInstance().getSidePanel().refreshDiveAdapter();
                  }

                  if (isTwoPane()) {
                     if (appState.isContentMode(131072)) {
                        ScreenNavigator.getInstance().pushFlags(-2147483642, true);
                     } else {
                        ScreenNavigator.getInstance().pushFlags(-2147483644, true);
                     }
                  }
               }

               return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
               return false;
            }
         });
         this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
               // Returning true stops SearchView from clearing and collapsing itself when its
               // close button is pressed.
               return true;
            }
         });
         this.searchView.setInputType(524432);
      }

      this.fabAnchor = this.activity.findViewById(R.id.fab_anchor_list);
      this.fabSheetLayout = (LinearLayout)this.activity.findViewById(R.id.fab_sheet_layout);
      this.fabButton = (DMFabButton)this.activity.findViewById(R.id.fab);
      this.fabButton.setVisibility(View.VISIBLE);
      View sheetView = this.activity.findViewById(R.id.fab_sheet);
      View dimOverlay = this.activity.findViewById(R.id.dim_overlay);
      TypedValue typedValue = new TypedValue();
      // The theme accent colour is used for both colour arguments of the sheet, and showTapTarget
      // reuses it for the prompt background.
      this.activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
      this.accentColor = typedValue.data;
      this.fabSheet = new FabSheet(this.fabButton, sheetView, dimOverlay, this.accentColor, this.accentColor);
      this.confirmQueue = this.fabSheet;
      // There are three paths. In dive mode on the map view, the sheet opens with its button list
      // hidden. Otherwise, if populateFabSheet found actions for the current list, the sheet opens
      // with them. If it found none, the list's onAddDive(0) runs directly.
      this.fabButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (isDiveModeOn && appState.isMapView()) {
               fabSheetLayout.setVisibility(View.GONE);
               fabSheet.showSheet();
            } else if (populateFabSheet(getCurrentFragment())) {
               fabSheetLayout.setVisibility(View.VISIBLE);
               fabSheet.showSheet();
            } else {
               getCurrentFragment().onAddDive(0);
            }

         }
      });
      this.fabCloseButton = (FloatingActionButton)this.activity.findViewById(R.id.fab_close);
      this.fullscreenButton = (ImageView)this.activity.findViewById(R.id.but_fullscr_diveinfo_new);
      // dive info <-> the dive's profile graph (bit 8)
      this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ScreenNavigator.getInstance().enterFullscreen();
         }
      });
      this.bottomBar = (LinearLayout)this.activity.findViewById(R.id.layout_bottom_bar);
      // The first three bottom-bar children start hidden; updatePanels shows child 1 and the bar
      // itself in two-pane.
      this.bottomBar.getChildAt(0).setVisibility(View.GONE);
      this.bottomBar.getChildAt(1).setVisibility(View.GONE);
      this.bottomBar.getChildAt(2).setVisibility(View.GONE);
      this.bottomBar.setVisibility(View.VISIBLE);
      DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, displayMetrics);
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0F, displayMetrics);
      // toolbarWideWidth and navSizePx must be set before the updateLayoutWidths call below, which
      // reads them.
      this.toolbarWideWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F, displayMetrics);
      this.navSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F, displayMetrics);
      this.statusBarHeight = this.getStatusBarHeight();
      this.paddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, displayMetrics);
      this.smallPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, displayMetrics);
      this.fabMarginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0F, displayMetrics);
      this.updateLayoutWidths();
   }

   /**
    * The size buckets exclude each other. Below LARGE (small, normal or undefined) gives isNarrow,
    * LARGE gives isMedium, and XLARGE gives isLarge. Landscape means the screen is wider than it
    * is tall, and a square screen counts as portrait.
    */
   public final void updateScreenFlags() {
      this.isNarrow = AppSettings.screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE;
      this.isMedium = AppSettings.screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE;
      this.isLarge = AppSettings.screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE;
      this.isLandscape = AppSettings.screenHeight < AppSettings.screenWidth;
   }

   public boolean hasFabButton() {
      return this.fabButton != null;
   }

   /**
    * The exact negation of isTwoPane: one pane unless the screen is both wider than narrow and in
    * landscape.
    */
   public boolean isSinglePane() {
      return this.isNarrow || !this.isLandscape;
   }

   /**
    * Before any views are bound, collapsingToolbar is null and this does nothing.
    */
   public void resetToolbar() {
      if (this.collapsingToolbar != null) {
         this.expandAppBar();
         this.applyStatusBarLayout(false);
         this.onTitleShown(false);
         this.onLayoutReset();
      }

   }

   /**
    * The non-short-circuit | evaluates both navigator queries before the info layout is picked.
    */
   public void applyUiState() {
      this.restoreSystemUi();
      this.updateLayoutMode(ScreenNavigator.getInstance().hasSubContent() | ScreenNavigator.getInstance().isMapShown());
   }

   public boolean isSiteInfo() {
      return (this.featureFlags & 512) != 0;
   }

   /**
    * The navigation icon is dark only while a panel is open and uiModeType is not 32; otherwise it
    * is white. It animates to state 2 in dive mode, to 0 with main content, and to 1 otherwise.
    * The info pager's swipe lock follows the dive mode.
    */
   public void setDiveMode(boolean enabled) {
      this.isDiveModeOn = enabled;
      this.pageController.hideKeyboard(enabled);
      this.setInfoPagerLocked(enabled);
      this.navIconDrawable.setIconColor(this.appState.isPanelOpen() && DiveCommonActivity.uiModeType != 32 ? -14671840 : -1);
      if (enabled) {
         this.navIconDrawable.animateToState(2);
      } else if (this.appState.hasMainContent()) {
         this.navIconDrawable.animateToState(0);
      } else {
         this.navIconDrawable.animateToState(1);
      }

   }

   public final void setInfoVisible(boolean visible) {
      this.pageController.setMenuOptionsEnabled(visible);
   }

   /**
    * Slots whose page has not registered yet are skipped.
    */
   public final void setFragmentMenus(boolean menu) {
      for(int index = 0; index < this.fragments.length; ++index) {
         if (this.fragments[index] != null) {
            this.fragments[index].setHasOptionsMenu(menu);
         }
      }

   }

   public boolean isEquipmentInfo() {
      return (this.featureFlags & 2048) != 0;
   }

   public DiverListFragment getBuddyFragment() {
      return (DiverListFragment)this.getFragmentForMode(262144);
   }

   /**
    * Returns null while the current page has not registered; the add-button click handler passes
    * this straight on without checking.
    */
   public DiveFragmentBase getCurrentFragment() {
      return this.fragments[this.listPager.getCurrentItem()];
   }

   public GalmeDexFragment2 getGalmeDexFragment() {
      return (GalmeDexFragment2)this.getFragmentForMode(1048576);
   }

   public DiverListFragment getDiverFragment() {
      return (DiverListFragment)this.getFragmentForMode(65536);
   }

   public GalmeDexFragment getEquipmentFragment() {
      return (GalmeDexFragment)this.getFragmentForMode(524288);
   }

   /**
    * Switches the header between two layouts. The expanded layout is a tall image under a
    * see-through status bar. The plain layout is a toolbar-height bar. On the first call it
    * records the coordinator and toolbar heights as base values, with 0 meaning not yet recorded.
    * At the end it measures and relayouts the views and marks the layout ready.
    */
   public void applyStatusBarLayout(boolean expandedAppbar) {
      Window window = this.activity.getWindow();
      ViewGroup.MarginLayoutParams coordParams = (DrawerLayout.LayoutParams)this.coordinator.getLayoutParams();
      FrameLayout.LayoutParams toolbarParams = (CollapsingToolbarLayout.LayoutParams)this.toolbar.getLayoutParams();
      LinearLayout.LayoutParams appBarLayoutParams = (AppBarLayout.LayoutParams)this.collapsingToolbar.getLayoutParams();
      int appBarHeight = appBarLayoutParams.height;
      if (this.appBarBaseHeight == 0) {
         this.appBarBaseHeight = coordParams.height;
      }

      if (this.toolbarBaseHeight == 0) {
         this.toolbarBaseHeight = toolbarParams.height;
      }

      View decorView = window.getDecorView();
      this.toolbarImage.setVisibility(expandedAppbar ? View.VISIBLE : View.GONE);
      // Only narrow portrait gets the expanded header. The toolbar is padded down by the status
      // bar height and made taller by the same amount, so 168 px plus a 72 px status bar gives 240
      // px.
      if (expandedAppbar && this.isNarrow && !this.isLandscape) {
         appBarLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
         this.toolbar.setMinimumHeight(0);
         this.toolbar.setPadding(0, this.statusBarHeight, 0, 0);
         toolbarParams.height = this.toolbarBaseHeight + this.statusBarHeight;
         this.toolbar.setMinimumHeight(0);
         if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         }

         if (Build.VERSION.SDK_INT >= 19) {
            // Stored so that restoreSystemUi can reapply the same flags later.
            this.systemUiFlags = 5378;
            decorView.setSystemUiVisibility(5378);
         }

         if (Build.VERSION.SDK_INT >= 21) {
            window.setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(536870912);
         }

         this.collapsingToolbar.setTitleEnabled(true);
      } else {
         if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            window.setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         }

         if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(-14325574);
            window.setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         }

         if (Build.VERSION.SDK_INT >= 19) {
            // The nav-hiding flags (4098) apply only in narrow portrait, and not while editing or
            // while the activity has transfer fragments; every other case clears the flags to 0.
            boolean hideNavigation = this.isNarrow && !this.isLandscape && !ScreenNavigator.getInstance().isEditing() && !((DiveCommonActivity)this.activity).hasTransferFragments();
            this.systemUiFlags = hideNavigation ? 4098 : 0;
            decorView.setSystemUiVisibility(this.systemUiFlags);
         }

         this.toolbar.setMinimumHeight(0);
         this.toolbar.setPadding(0, 0, 0, 0);
         // The app bar and the toolbar both go back to the base height recorded on the first call.
         appBarLayoutParams.height = toolbarParams.height = this.toolbarBaseHeight;
         this.collapsingToolbar.setTitleEnabled(false);
      }

      // measure(0, 0) measures with unspecified sizes, so the bar uses its new heights before the
      // layout requests that follow.
      this.collapsingToolbar.measure(0, 0);
      ((DiveCommonActivity)this.activity).rootView.requestLayout();
      ((DiveCommonActivity)this.activity).rootView.invalidate();
      this.toolbar.invalidate();
      this.toolbar.requestLayout();
      this.appBar.requestLayout();
      layoutReady = true;
      layoutReadyOnce = true;
   }

   public GalmeDexFragment3 getSiteListFragment() {
      return (GalmeDexFragment3)this.getFragmentForMode(131072);
   }

   /**
    * Reads the platform's status_bar_height dimension; returns 0 when the resource is not found.
    */
   public int getStatusBarHeight() {
      int resourceId = this.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
      return resourceId > 0 ? this.activity.getResources().getDimensionPixelSize(resourceId) : 0;
   }

   public DiveInfoFragment getDetailFragment() {
      return this.pageController.getTableFragment();
   }

   /**
    * Id 1 returns the first ImageButton that comes before the action menu. Any other id walks the
    * toolbar children until the ActionMenuView, then returns the menu item view with that id.
    * Returns null when the toolbar is null, has no ActionMenuView, or no item matches.
    */
   public View findToolbarButton(int id) {
      int index = 0;

      while(true) {
         if (this.toolbar == null || index >= this.toolbar.getChildCount()) {
            return null;
         }

         if (id == 1 && this.toolbar.getChildAt(index) instanceof ImageButton) {
            return this.toolbar.getChildAt(index);
         }

         if (this.toolbar.getChildAt(index) instanceof ActionMenuView) {
            break;
         }

         ++index;
      }

      ActionMenuView menuView = (ActionMenuView)this.toolbar.getChildAt(index);

      for(int itemIndex = 0; itemIndex < menuView.getChildCount(); ++itemIndex) {
         if (menuView.getChildAt(itemIndex) instanceof ActionMenuItemView) {
            TextView item = (ActionMenuItemView)menuView.getChildAt(itemIndex);
            if (item.getId() == id) {
               return item;
            }
         }
      }

      return null;
   }

   public void releaseRefs() {
      this.listAdapter = null;
      this.pageController = null;
      this.mapFragment = null;
   }

   public boolean isDiveInfo() {
      return (this.featureFlags & 4096) != 0;
   }

   /**
    * INVISIBLE, not GONE, so the search view keeps its place in the toolbar while hidden.
    */
   public final void setSearchVisible(boolean show) {
      int targetVis = show ? View.VISIBLE : View.INVISIBLE;
      if (this.searchView.getVisibility() != targetVis) {
         this.searchView.setVisibility(targetVis);
      }

   }

   /**
    * The frame view is looked up once and cached. The map fragment is created on first use and
    * reused, added under tag "map" when shown and removed when hidden. Any exception from the
    * transaction, such as a commit after the activity has saved its state, is ignored, so the
    * frame visibility can change while the fragment does not.
    */
   public void showMapFragment(boolean show) {
      if (this.mapFrame == null) {
         this.mapFrame = this.activity.findViewById(R.id.map_frag);
      }

      if (this.mapFrame != null) {
         this.mapFrame.setVisibility(show ? View.VISIBLE : View.GONE);
      }

      try {
         FragmentTransaction transaction = ((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager().beginTransaction();
         if (this.mapFragment == null) {
            this.mapFragment = MapFragment.newInstance();
         }

         ((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager().findFragmentByTag("map");
         if (show) {
            transaction.replace(R.id.map_frag, this.mapFragment, "map");
         } else {
            transaction.remove(this.mapFragment);
         }

         transaction.commit();
      } catch (Exception ex) {
      }

   }

   /**
    * Info mode in narrow portrait gets a transparent toolbar with empty titles, and the collapsing
    * title carries the text. The header is expanded only when there is no mode and no map. Every
    * other case uses the plain header, with the toolbar coloured like the window background while
    * any panel is open and in the primary colour otherwise.
    */
   public void updateLayoutMode(boolean infoMode) {
      if (this.infoView == null) {
         this.infoView = this.activity.findViewById(R.id.pager_info);
      }

      if (infoMode && this.isNarrow && !this.isLandscape) {
         this.toolbar.setBackgroundResource(R.color.transparent);
         boolean expandedAppbar = this.appState.isModeNone() && !this.appState.isMapShown();
         this.toolbar.setTitle("");
         this.toolbar.setSubtitle("");
         this.applyStatusBarLayout(expandedAppbar);
         this.onTitleShown(expandedAppbar);
         this.collapsingToolbar.setExpandedTitleColor(-328966);
         this.collapsingToolbar.setCollapsedTitleTextColor(-328966);
         this.updateScrollFlags();
         this.appBar.setExpanded(true);
      } else {
         this.updateScrollFlags();
         this.applyStatusBarLayout(false);
         this.onTitleShown(false);
         boolean anyPanelOpen = this.appState.isAnyPanelOpen();
         this.toolbar.setBackgroundColor(resolveThemeColor(this.activity, anyPanelOpen ? android.R.attr.colorBackground : R.attr.colorPrimary));
      }

      // The search view's visibility changes only when the data panel is open on the map view, or
      // when the navigator is in landscape with info shown. Even then it does not change in
      // two-pane while the dive or site list is showing. When it does change, it is shown outside
      // info mode.
      if ((this.isNarrow || !this.isLandscape || !this.appState.isContentMode(1048576) && !this.appState.isContentMode(131072)) && (this.appState.isDataPanelOpen() && this.appState.isMapView() || this.appState.landscape && this.appState.isInfoShown())) {
         this.setSearchVisible(!infoMode);
      }

      LogbookState.getInstance().updateTitle();
      this.setInfoVisible(infoMode);
      if (this.infoView != null) {
         this.infoView.setVisibility(infoMode ? View.VISIBLE : View.GONE);
      }

   }

   /**
    * Shows or hides the list, the add button and the tabs together. An open panel also switches
    * the toolbar into search look, and the list pages keep an options menu only while the list is
    * visible.
    */
   public void setListVisible(boolean show) {
      if (this.listView == null) {
         this.listView = this.activity.findViewById(R.id.pager_list);
      }

      if (this.listView != null) {
         this.listView.setVisibility(show ? View.VISIBLE : View.GONE);
      }

      if (this.fabButton != null) {
         if (show) {
            this.fabButton.show();
         } else {
            this.fabButton.hide();
         }
      }

      if (this.tabLayout != null) {
         this.tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
      }

      if (this.appState.isAnyPanelOpen()) {
         this.setToolbarMode(true);
      }

      this.setFragmentMenus(show);
   }

   public final void applyMediumLayout(boolean visible) {
      boolean medium = this.isMedium;
   }

   public void setMapMode(boolean enabled) {
      this.showMapFragment(enabled);
      this.mapEnabled = enabled;
      this.applyMediumLayout(enabled);
   }

   /**
    * The item must not be empty, because charAt(0) is read unchecked. For "Coral", 'C' minus 65
    * gives 2, so colorPalette[2]. Lowercase "coral" gives 34 % 26 = 8. A character before 'A',
    * such as '1', gives -16, which becomes 0. The result is always 0 to 25.
    */
   public static int getLetterColor(String item) {
      int colorIndex = (item.charAt(0) - 65) % 26;
      int index = colorIndex >= 0 ? colorIndex : 0;
      return colorPalette[index];
   }

   public boolean isTwoPane() {
      return !this.isNarrow && this.isLandscape;
   }

   /**
    * Any exception, such as a ClassCastException if the navigation icon is another kind of
    * drawable, is swallowed, and the tint stays unchanged.
    */
   public void tintNavIcon(int color) {
      try {
         ((androidx.appcompat.graphics.drawable.DrawerArrowDrawable)this.toolbar.getNavigationIcon()).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      } catch (Exception ex) {
      }

   }

   /**
    * A 200 ms alpha fade in either direction. Afterwards the map's forward button is updated,
    * whichever way the fade goes.
    */
   public void fadeFullscreenButton(boolean hide) {
      if (this.fullscreenButton != null) {
         ObjectAnimator animation;
         if (hide) {
            animation = ObjectAnimator.ofFloat(this.fullscreenButton, "alpha", new float[]{1.0F, 0.0F});
         } else {
            animation = ObjectAnimator.ofFloat(this.fullscreenButton, "alpha", new float[]{0.0F, 1.0F});
         }

         animation.setRepeatCount(0);
         animation.setDuration(200L);
         animation.start();
      }

      if (this.getMapFragment() != null) {
         this.getMapFragment().updateForwardButton();
      }

   }

   // returns the first letter or digit of the text in upper case, "?" if there is none
   public static String getFirstSymbol(String item) {
      String symbol = "?";
      if (item.length() > 0) {
         int index = 0;
         boolean found = false;

         // Scans one character at a time. For "(x", '(' fails and 'X' passes, giving "X". For "--"
         // nothing passes and "?" remains. Digits, A to Z after upper-casing, and any character
         // from U+00C0 upward are accepted.
         while(true) {
            int next = index + 1;
            String sign = item.substring(index, next).toUpperCase();
            if (sign.compareTo("0") >= 0 && sign.compareTo("9") <= 0 || sign.compareTo("A") >= 0 && sign.compareTo("Z") <= 0 || sign.compareTo("\u00c0") >= 0) {
               found = true;
               symbol = sign;
            }

            if (found || next >= item.length()) {
               return symbol;
            }

            index = next;
         }
      }

      return symbol;
   }

   public boolean isDiverInfo() {
      return (this.featureFlags & 256) != 0;
   }

   /**
    * The pager only moves, and the icon only animates, when the pager is not already on that
    * mode's index. A mode missing from enabledTabs maps to index 0 through getIndexForMode.
    */
   public void selectTab(int mode) {
      if (this.listPager != null) {
         if (mode == 65536 && this.listPager.getCurrentItem() != this.getIndexForMode(65536)) {
            this.listPager.setCurrentItem(this.getIndexForMode(65536));
            this.setFabIcon(this.getFabIconForMode(mode));
         } else if (mode == 262144 && this.listPager.getCurrentItem() != this.getIndexForMode(262144)) {
            this.listPager.setCurrentItem(this.getIndexForMode(262144));
            this.setFabIcon(this.getFabIconForMode(mode));
         } else if (mode == 524288 && this.listPager.getCurrentItem() != this.getIndexForMode(524288)) {
            this.listPager.setCurrentItem(this.getIndexForMode(524288));
            this.setFabIcon(this.getFabIconForMode(mode));
         } else if (mode == 1048576 && this.listPager.getCurrentItem() != this.getIndexForMode(1048576)) {
            this.listPager.setCurrentItem(this.getIndexForMode(1048576));
            this.setFabIcon(this.getFabIconForMode(mode));
         } else if (mode == 131072 && this.listPager.getCurrentItem() != this.getIndexForMode(131072)) {
            this.listPager.setCurrentItem(this.getIndexForMode(131072));
            this.setFabIcon(this.getFabIconForMode(mode));
         }
      }

      // The first time, with no icon yet, the icon is set directly, so the button never starts
      // blank.
      if (this.fabIconRes == -1) {
         this.fabIconRes = this.getFabIconForMode(mode);
         this.fabButton.setImageResource(this.fabIconRes);
      }

   }

   public boolean isBuddyInfo() {
      return (this.featureFlags & 1024) != 0;
   }

   /**
    * The action stays enabled whenever the navigator has sub content, whatever the argument says.
    * Inside the snackbar view's first child, the first AppCompatButton is enabled or disabled and
    * the loop then stops. Nothing happens while no snackbar exists.
    */
   public void updateSnackbarAction(boolean actionEnabled) {
      if (this.snackbar != null) {
         boolean enabled = actionEnabled || this.appState.hasSubContent();
         this.snackbarActionEnabled = enabled;
         this.snackbar.setActionTextColor(enabled ? -16777216 : -3355444);
         ViewGroup content = (ViewGroup)((ViewGroup)this.snackbar.getView()).getChildAt(0);

         for(int index = 0; index < content.getChildCount(); ++index) {
            if (content.getChildAt(index) instanceof AppCompatButton) {
               content.getChildAt(index).setEnabled(enabled);
               return;
            }
         }
      }

   }

   /**
    * With a picture, it is requested asynchronously with this as callback; otherwise the default
    * goes straight to onBitmapReady as kind 0. Divers and buddies share diverBitmap. Sites,
    * equipment and dives also need a non-empty pictures list.
    */
   public void loadHeaderImageForMode(int mode) {
      // A mode other than these five leaves the header unchanged.
      switch(mode) {
         case 256: {
            DiveRecord2 diver = LogbookState.getInstance().diverList.getSelected();
            if (diver != null && diver.gas != null) {
               diver.gas.loadAtPositionWithFlag(this, true, 0, this.diverBitmap, true);
               return;
            }

            this.onBitmapReady(null, null, 0, this.diverBitmap);
            break;
         }
         case 512: {
            Place place = LogbookState.getInstance().getActiveSiteList().getSelectedPlace();
            if (place != null) {
               Vector<Entry> pictures = place.pictures;
               if (pictures != null && pictures.size() > 0 && place.prefPic != null) {
                  place.prefPic.loadAtPositionWithFlag(this, true, 0, this.divesiteBitmap, true);
                  return;
               }
            }

            this.onBitmapReady(null, null, 0, this.divesiteBitmap);
            break;
         }
         case 1024: {
            DiveRecord2 buddy = LogbookState.getInstance().buddyList.getCurrent();
            if (buddy != null && buddy.gas != null) {
               buddy.gas.loadAtPositionWithFlag(this, true, 0, this.diverBitmap, true);
               return;
            }

            this.onBitmapReady(null, null, 0, this.diverBitmap);
            break;
         }
         case 2048: {
            EquipmentItem item = LogbookState.getInstance().equipmentList.getSelected();
            if (item != null) {
               Vector<Entry> pictures = item.entries;
               if (pictures != null && pictures.size() > 0 && item.detail != null) {
                  item.detail.loadAtPositionWithFlag(this, true, 0, this.equipmentBitmap, true);
                  return;
               }
            }

            this.onBitmapReady(null, null, 0, this.equipmentBitmap);
            break;
         }
         case 4096: {
            Dive dive = LogbookState.getInstance().getActiveGalmeDex().getSelectedDive();
            if (dive != null) {
               Vector<Entry> pictures = dive.pictures;
               if (pictures != null && pictures.size() > 0 && dive.prefPic != null) {
                  dive.prefPic.loadAtPositionWithFlag(this, true, 0, this.diveBitmap, true);
                  return;
               }
            }

            this.onBitmapReady(null, null, 0, this.diveBitmap);
         }
      }

   }

   /**
    * Same as resolveThemeColor; both names are used in this class.
    */
   public static int getThemeColorAttr(Context context, int index) {
      return resolveThemeColor(context, index);
   }

   /**
    * Outside the site list and the info view, the dive filter changes. Search (slideIn true) shows
    * the alternate dive list. Leaving search restores the full list and clears the alternate one.
    * The site list works the same way with siteList and siteListAlt. In either case, leaving
    * search on a wide screen pushes no flags, and the tabs end up locked exactly while search is
    * active.
    */
   public void switchToMode(int tabType, boolean slideIn, boolean animate) {
      if (!this.appState.isContentMode(131072) && !this.appState.isInfoShown()) {
         if (slideIn) {
            this.pageController.applyDiveFilter(LogbookState.getInstance().galmeDexAlt);
            if (!this.isNarrow) {
               ScreenNavigator.getInstance().pushFlags(-2147483644, true);
            }
         } else {
            this.pageController.applyDiveFilter(LogbookState.getInstance().galmeDex);
            LogbookState.getInstance().galmeDexAlt.clearAll();
         }

         this.searchView.setQueryHint(this.activity.getText(R.string.search_hint));
         if (ScreenNavigator.getInstance().getDataPanel() != null) {
            ScreenNavigator.getInstance().getDataPanel().setSummaryShown(slideIn);
         }
      } else {
         if (slideIn) {
            this.pageController.setTableData(LogbookState.getInstance().siteListAlt);
            if (!this.isNarrow) {
               ScreenNavigator.getInstance().pushFlags(-2147483642, true);
            }
         } else {
            this.pageController.setTableData(LogbookState.getInstance().siteList);
            LogbookState.getInstance().siteListAlt.clearAll();
         }

         this.searchView.setQueryHint(this.activity.getText(R.string.divesite_search_hint));
         if (ScreenNavigator.getInstance().getSidePanel() != null) {
            ScreenNavigator.getInstance().getSidePanel().switchAdapter(slideIn);
         } else {
            Log.i(">>", "no place list!");
         }
      }

      // Passes three action buttons and an overflow menu, which set where the circular reveal is
      // centred.
      this.updateSearchUi(3, true, tabType, slideIn, animate);
      this.setTabsLocked(slideIn);
   }

   /**
    * A null or empty name goes through getFirstSymbol as "?" and comes back as "?".
    */
   public static String getInitial(String item) {
      return getFirstSymbol(item == null || item.length() <= 0 ? "?" : item);
   }

   /**
    * The tag's text after the last ':' (char 58) is the pager position. FragmentPagerAdapter names
    * pages "android:switcher:<viewId>:<position>", so a tag ending in ":3" fills fragments[3]. A
    * tag with no number after the colon makes parseInt throw.
    */
   public void registerFragment(DiveFragmentBase fragment, String tag) {
      int mode = Integer.parseInt(tag.substring(tag.lastIndexOf(58) + 1));
      this.fragments[mode] = fragment;
   }

   /**
    * Creates, configures and shows a snackbar only while none exists. It stays until
    * dismissSnackbar, so later calls with another label do nothing.
    */
   public void showSelectionSnackbar(int labelId) {
      if (this.snackbar == null) {
         this.snackbar = Snackbar.make(((DiveCommonActivity)AppSettings.mainActivity).coordinatorLayout, "", Snackbar.LENGTH_INDEFINITE);
         this.snackbar.setAction(labelId, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if (snackbarActionEnabled) {
                  // The low ten bits of modeFlags pick the pick mode, so modeFlags 0x10201 gives
                  // 513. There are four cases. 513 gives the dive a site, 515 adds buddies, 516
                  // adds divers as buddies, and 514 adds equipment. Any other value does nothing.
                  if ((appState.modeFlags & 1023) == 513) {
                     PlaceList sites = pageController.getDataSource();
                     Place place = sites.getSelectedPlace();
                     boolean found;
                     // With sub content, the current place wins. Otherwise, when there is main
                     // content, the first place marked selected is used. Each place taken has its
                     // mark cleared.
                     if (appState.hasSubContent() && place != null) {
                        place.selected = false;
                        found = true;
                     } else {
                        found = false;
                     }

                     if (!found && appState.hasMainContent()) {
                        for(int index = 0; index < sites.getPlaceCount(); ++index) {
                           Place candidate = sites.getPlace(index);
                           if (candidate.selected) {
                              candidate.selected = false;
                              place = candidate;
                              break;
                           }
                        }
                     }

                     ActionModeManager.getInstance().finishActionMode();
                     if (appState.landscape) {
                        switchTo(2048, false);
                     }

                     appState.goBackTo(4096);
                     // place stays null when nothing was picked, and null is then passed to
                     // setPlace.
                     LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().setPlace(place);
                  } else if ((appState.modeFlags & 1023) == 515) {
                     DiveRecord2 buddy = LogbookState.getInstance().buddyList.getCurrent();
                     // The current buddy is added first and its verified flag cleared, so the loop
                     // below does not add it a second time.
                     if (appState.hasSubContent() && buddy != null) {
                        LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().addBuddy(buddy);
                        buddy.verified = false;
                     }

                     for(int index = 0; index < LogbookState.getInstance().buddyList.count(); ++index) {
                        DiveRecord2 candidate = LogbookState.getInstance().buddyList.getBuddy(index);
                        if (candidate.verified) {
                           LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().addBuddy(candidate);
                           candidate.verified = false;
                        }
                     }

                     ActionModeManager.getInstance().finishActionMode();
                     appState.goBackTo(4096);
                  } else if ((appState.modeFlags & 1023) == 516) {
                     DiveRecord2 diver = LogbookState.getInstance().diverList.getSelected();
                     if (appState.hasSubContent() && diver != null) {
                        // Only this step checks for a selected dive; the loop below adds to it
                        // without checking.
                        if (LogbookState.getInstance().getActiveGalmeDex().getSelectedDive() != null) {
                           LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().addBuddy(diver);
                        }

                        diver.verified = false;
                     }

                     for(int index = 0; index < LogbookState.getInstance().diverList.count(); ++index) {
                        DiveRecord2 candidate = LogbookState.getInstance().diverList.getAt(index);
                        if (candidate.verified) {
                           LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().addBuddy(candidate);
                           candidate.verified = false;
                        }
                     }

                     ActionModeManager.getInstance().finishActionMode();
                     appState.goBackTo(4096);
                  } else if ((appState.modeFlags & 1023) == 514) {
                     if (appState.hasSubContent()) {
                        EquipmentItem selectedItem = LogbookState.getInstance().equipmentList.getSelected();
                        // An item with children adds its children instead of itself. Items with
                        // typeCode 11 are never added, including as children.
                        if (selectedItem != null && selectedItem.children != null) {
                           for(int index = 0; index < selectedItem.children.size(); ++index) {
                              EquipmentItem item = selectedItem.children.get(index);
                              if (item.typeCode != 11) {
                                 LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().equipment.add(item);
                              }
                           }
                        } else if (selectedItem != null && selectedItem.typeCode != 11) {
                           LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().equipment.add(selectedItem);
                        }

                        if (selectedItem != null) {
                           selectedItem.selected = false;
                        }
                     }

                     // Each selected entry is added and its mark cleared, so the same entry cannot
                     // be added twice by one tap.
                     for(int index = 0; index < LogbookState.getInstance().equipmentList.count(); ++index) {
                        EquipmentItem candidate = LogbookState.getInstance().equipmentList.getAt(index);
                        if (candidate.selected) {
                           if (candidate.children != null) {
                              for(int subIndex = 0; subIndex < candidate.children.size(); ++subIndex) {
                                 EquipmentItem item = candidate.children.get(subIndex);
                                 if (item.typeCode != 11) {
                                    LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().equipment.add(item);
                                 }
                              }
                           } else if (candidate.typeCode != 11) {
                              LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().equipment.add(candidate);
                           }

                           candidate.selected = false;
                        }
                     }

                     // After all additions, the dive's weight is recalculated from its new
                     // equipment.
                     LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().updateWeightFromEquipment();
                     ActionModeManager.getInstance().finishActionMode();
                     appState.goBackTo(4096);
                  }
               }

            }
         });
         this.snackbar.getView().setBackgroundResource(R.color.confirm_bkgrnd);
         this.snackbar.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
         // The action starts disabled unless the navigator has sub content; callers enable it
         // through updateSnackbarAction.
         this.updateSnackbarAction(false);
         this.snackbar.show();
      }

   }

   /**
    * Returns null for a mode that is not enabled, such as 524288 without the equipment flag, or
    * whose page has not registered yet.
    */
   public DiveFragmentBase getFragmentForMode(int mode) {
      for(int index = 0; index < this.enabledTabs.length; ++index) {
         if (this.enabledTabs[index] == mode) {
            return this.fragments[index];
         }
      }

      return null;
   }

   public void onFragmentRemoved(Fragment fragment, String tag) {
      if (tag != null) {
         Integer.parseInt(tag.substring(tag.lastIndexOf(58) + 1));
      }

   }

   /**
    * Search look gives a background-coloured toolbar with the search view showing and the tabs and
    * add button gone. The other look restores them. In both cases the scroll flags are recomputed
    * for the new state.
    */
   public final void setToolbarMode(boolean searchMode) {
      if (searchMode) {
         this.toolbar.setBackgroundColor(resolveThemeColor(this.activity, android.R.attr.colorBackground));
      } else {
         this.toolbar.setBackgroundColor(resolveThemeColor(this.activity, R.attr.colorPrimary));
      }

      this.setSearchVisible(searchMode);
      this.tabLayout.setVisibility(!searchMode ? View.VISIBLE : View.GONE);
      this.updateScrollFlags();
      this.fabButton.setVisibility(searchMode ? View.GONE : View.VISIBLE);
   }

   /**
    * Over 500 ms it blends the status bar and the action-mode bar between two pairs of colours;
    * expandBar sets which pair is the start. The bar view is found once and kept in overlayView
    * for later runs.
    */
   public void animateToolbarColors(ActionMode actionMode, boolean expandBar) {
      int fromColor1 = expandBar ? -14325574 : -12214554;
      int fromColor2 = expandBar ? -14060852 : -11884042;
      int toColor1 = expandBar ? -12214554 : -14325574;
      int toColor2 = expandBar ? -11884042 : -14060852;
      ValueAnimator animColor = ValueAnimator.ofFloat(0.0F, 1.0F);
      animColor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            if (overlayView == null) {
               // the action mode keeps its bar view in a private field
               try {
                  StandaloneActionMode standaloneMode = (StandaloneActionMode)actionMode;
                  Field declaredField = StandaloneActionMode.class.getDeclaredField("mContextView");
                  declaredField.setAccessible(true);
                  overlayView = (View)declaredField.get(standaloneMode);
               } catch (Throwable ex) {
               }
            }

            // The same fraction drives both blends, so the status bar and the mode bar change
            // together.
            float ratio = animation.getAnimatedFraction();
            int statusColor = blendColor(fromColor1, toColor1, ratio);
            if (Build.VERSION.SDK_INT >= 21) {
               activity.getWindow().setStatusBarColor(statusColor);
            }

            int barColor = blendColor(fromColor2, toColor2, ratio);
            ColorDrawable colorDrawable = new ColorDrawable(barColor);
            overlayView.setBackground(colorDrawable);
         }
      });
      animColor.setDuration(500L).start();
   }

   /**
    * Runs only when the lock state changes. It disables the tab strip, sets every tab's
    * clickability to the opposite of locked, locks swiping, and fades the bottom bar over 200 ms.
    * The field is updated on every call.
    */
   public void setTabsLocked(boolean locked) {
      if (locked != this.tabsLocked) {
         LinearLayout tabStrip = (LinearLayout)this.tabLayout.getChildAt(0);
         tabStrip.setEnabled(false);

         for(int index = 0; index < tabStrip.getChildCount(); ++index) {
            tabStrip.getChildAt(index).setClickable(!locked);
         }

         this.listPager.setSwipeLocked(locked);
         ObjectAnimator animation;
         if (locked) {
            animation = ObjectAnimator.ofFloat(this.bottomBar, "alpha", new float[]{1.0F, 0.0F});
         } else {
            animation = ObjectAnimator.ofFloat(this.bottomBar, "alpha", new float[]{0.0F, 1.0F});
         }

         animation.setRepeatCount(0);
         animation.setDuration(200L);
         animation.start();
      }

      this.tabsLocked = locked;
   }

   /**
    * With the equipment tab disabled, 65536 maps to 3; with it enabled, to 4. An unknown mode
    * gives 0.
    */
   public final int getIndexForMode(int mode) {
      for(int index = 0; index < this.enabledTabs.length; ++index) {
         if (this.enabledTabs[index] == mode) {
            return index;
         }
      }

      return 0;
   }

   /**
    * Blends each channel linearly. With red 0 in color1, red 200 in color2 and ratio 0.25, the red
    * channel is 200 × 0.25 + 0 × 0.75 = 50. Color.rgb makes the result fully opaque whatever the
    * inputs' alpha.
    */
   public final int blendColor(int color1, int color2, float ratio) {
      float inverseRatio = 1.0F - ratio;
      return Color.rgb((int)((float)Color.red(color2) * ratio + (float)Color.red(color1) * inverseRatio), (int)((float)Color.green(color2) * ratio + (float)Color.green(color1) * inverseRatio), (int)((float)Color.blue(color2) * ratio + (float)Color.blue(color1) * inverseRatio));
   }

   /**
    * Does nothing unless the site bit is in featureFlags. In narrow portrait it also reloads the
    * site header picture and updates the title.
    */
   public void setSitePanelState(boolean show, boolean slide) {
      if (this.isSiteInfo()) {
         this.pageController.setPanelState(show, slide);
         if (this.isNarrow && !this.isLandscape) {
            this.loadHeaderImageForMode(512);
            LogbookState.getInstance().updateTitle();
         }
      }

   }

   /**
    * The field is set to null even when there was no snackbar, so the next showSelectionSnackbar
    * builds a new one.
    */
   public void dismissSnackbar() {
      ((DiveCommonActivity)this.activity).writeLog("dismiss snkb\n");
      if (this.snackbar != null) {
         this.snackbar.dismiss();
      }

      this.snackbar = null;
   }

   /**
    * Called after the screen changes size. It closes an open sheet, recomputes the size flags and
    * widths, reapplies the layout mode (ignoring any exception), and reloads the header picture in
    * narrow portrait.
    */
   public void refreshLayout() {
      if (this.fabSheet != null && this.fabSheet.isSheetVisible()) {
         this.fabSheet.hideSheet();
      }

      this.updateScreenFlags();
      this.updateLayoutWidths();

      try {
         this.updateLayoutMode(this.appState.hasSubContent() | this.appState.isMapShown());
      } catch (Exception ex) {
      }

      if (this.isNarrow && !this.isLandscape) {
         this.loadHeaderImageForMode(this.appState.getContentBits());
      }

   }

   public void init(FragmentActivity activity) {
      this.attach(activity);
      this.bindViews();
   }

   public void onHistoryRestore() {
      // The selection snackbar belongs to the pick modes (bit 0x200); any other restored mode drops it.
      if ((this.appState.modeFlags & 512) == 0) {
         this.dismissSnackbar();
      }

   }

   public void releaseFragments() {
      // The list pages register again when the pager attaches them anew.
      for(int index = 0; index < this.fragments.length; ++index) {
         this.fragments[index] = null;
      }

      if (this.listPager != null) {
         this.listPager.setAdapter(null);
         this.attachListAdapter();
      }

   }

   public void saveInfo() {
      // The info pager saves the edited record through its onItemChanged.
      this.pageController.registerListener();
   }

   /**
    * Full view collapses the app bar with animation; otherwise it expands it.
    */
   public void setFullView(boolean full) {
      if (this.appBar != null) {
         this.appBar.setExpanded(!full, true);
      }

   }

   public void refreshPrefs() {
      AppSettings.showHints = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean(AppSettings.userHints, AppSettings.showHints);
   }

   /**
    * The fade runs 200 ms each way, out and back, so 400 ms in total. Without animation the icon
    * is set at once by the same hasMainContent rule.
    */
   public void animateFullscreenButton(boolean animate) {
      if (this.fullscreenButton != null) {
         if (animate) {
            // fullscreenIconListener swaps the icon at the repeat, while the button is faded out.
            ObjectAnimator animation = ObjectAnimator.ofFloat(this.fullscreenButton, "alpha", new float[]{1.0F, 0.0F});
            animation.setRepeatCount(1);
            animation.setRepeatMode(ValueAnimator.REVERSE);
            animation.setDuration(200L);
            animation.addListener(this.fullscreenIconListener);
            animation.start();
         } else {
            this.fullscreenButton.setImageResource(this.appState.hasMainContent() ? R.drawable.bottom_bar_fullscreen : R.drawable.bottom_bar_fullscreen_end);
         }
      }

   }

   public void attach(FragmentActivity activity) {
      this.activity = activity;
      // attach must run before bindViews, which uses pageController and listAdapter. The decoded
      // bitmaps are the fallbacks for onBitmapReady.
      this.pageController = new InfoPagerController(activity, this);
      this.diveBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.toolbar_default_dive);
      this.divesiteDrawable = activity.getResources().getDrawable(R.drawable.toolbar_default_divesite);
      this.divesiteBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.toolbar_default_divesite);
      this.diverDrawable = activity.getResources().getDrawable(R.drawable.toolbar_default_diver_mat);
      this.diverBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.toolbar_default_diver_mat);
      this.equipmentDrawable = activity.getResources().getDrawable(R.drawable.toolbar_default_equipment);
      this.equipmentBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.toolbar_default_equipment);
      this.equipItemDrawable = activity.getResources().getDrawable(R.drawable.toolbar_default_equip_item);
      this.islandDrawable = activity.getResources().getDrawable(R.drawable.island_flat_mat);
      this.brevetFrontDrawable = activity.getResources().getDrawable(R.drawable.default_brevet_front);
      this.brevetBackDrawable = activity.getResources().getDrawable(R.drawable.default_brevet_back);
      this.missingImageDrawable = activity.getResources().getDrawable(R.drawable.image_missing);
      this.pdfDrawable = activity.getResources().getDrawable(R.drawable.pdf_document);
      int color = ContextCompat.getColor(activity, R.color.text_color);
      textColor = color;
      // All four states map to the same colour, so text looks the same whether enabled, disabled,
      // unchecked or pressed.
      int[][] states = new int[][]{{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}, {-android.R.attr.state_checked}, {android.R.attr.state_pressed}};
      int[] colors = new int[]{color, color, color, color};
      this.textColorStateList = new ColorStateList(states, colors);
      System.currentTimeMillis();
      activity.getString(R.string.diver);
      this.diversLabel = activity.getString(R.string.divers);
      this.buddiesLabel = activity.getString(R.string.buddies);
      activity.getString(R.string.dive);
      this.myDivesLabel = activity.getString(R.string.my_dives);
      activity.getString(R.string.tab_divesite);
      this.divesitesLabel = activity.getString(R.string.tab_divesites);
      this.equipmentLabel = activity.getString(R.string.my_equipment);
      this.updateScreenFlags();
      // The adapter is created here but attached to the pager only in bindViews, through
      // attachListAdapter.
      this.listAdapter = new TabPagerAdapter(activity.getSupportFragmentManager());

      // A NoSuchMethodError while setting up the action bar is caught; the remaining settings are
      // then skipped.
      try {
         ActionBar bar = ((DiveCommonActivity)activity).getSupportActionBar();
         if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
            bar.setIcon(android.R.color.transparent);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setDisplayUseLogoEnabled(false);
         }
      } catch (NoSuchMethodError ex) {
      }

   }

   public void setEquipmentPanelState(boolean show, boolean slide) {
      if (this.isEquipmentInfo()) {
         this.pageController.setPanelState(show, slide);
         if (this.isNarrow && !this.isLandscape) {
            this.loadHeaderImageForMode(2048);
            LogbookState.getInstance().updateTitle();
         }
      }

   }

   public void setDiverPanelState(boolean show, boolean slide) {
      if (this.isDiverInfo()) {
         this.pageController.setPanelState(show, slide);
         if (this.isNarrow && !this.isLandscape) {
            this.loadHeaderImageForMode(256);
            LogbookState.getInstance().updateTitle();
         }
      }

   }

   /**
    * Returns 0 when the theme does not define the attribute. The TypedArray is recycled before
    * returning, as Android requires.
    */
   public static int resolveThemeColor(Context context, int index) {
      TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{index});
      int color = array.getColor(0, 0);
      array.recycle();
      return color;
   }

   public void setInfoPagerLocked(boolean locked) {
      this.infoPager.setSwipeLocked(locked);
   }

   public void setDivePanelState(boolean show, boolean slide) {
      if (this.isDiveInfo() || this.isDiveDetailInfo()) {
         this.pageController.setPanelState(show, slide);
         if (this.isNarrow && !this.isLandscape) {
            this.loadHeaderImageForMode(4096);
            LogbookState.getInstance().updateTitle();
         }
      }

   }

   public MapFragment getMapFragment() {
      return this.mapFragment;
   }

   /**
    * Does nothing for a null target. Title and text are set in AppSettings.font. The prompt
    * dismisses itself on taps inside or outside and takes the outside touch events.
    */
   public void showTapTarget(View targetView, int iconRes, int titleRes, int textRes) {
      if (targetView != null) {
         SpannableStringBuilder title = new SpannableStringBuilder(this.activity.getText(titleRes));
         title.setSpan(new MyTypefaceSpan(AppSettings.font), 0, title.length(), 33);
         SpannableStringBuilder text = new SpannableStringBuilder(this.activity.getText(textRes));
         text.setSpan(new MyTypefaceSpan(AppSettings.font), 0, text.length(), 33);
         PromptOptions<MaterialTapTargetPrompt.Builder> tapTarget = new MaterialTapTargetPrompt.Builder((DiveCommonActivity)this.activity);
         tapTarget.setPrimaryText(title);
         tapTarget.setSecondaryText(text);
         tapTarget.setAutoDismiss(true);
         tapTarget.setAutoFinish(true);
         tapTarget.setCaptureTouchEventOutsidePrompt(true);
         tapTarget.setAnimationInterpolator(new FastOutSlowInInterpolator());
         tapTarget.setIconDrawableColourFilter(-14060852);
         // Keeps the accent colour's RGB and replaces its alpha with 0xE8 (232 of 255), so the
         // background is slightly see-through.
         tapTarget.setBackgroundColour(ScreenNavigator.getInstance().getScreen().accentColor & 16777215 | 0xe8000000);
         tapTarget.setFocalColour(Color.WHITE);
         tapTarget.setIcon(iconRes);
         // The activate-diver prompt gets no state listener, so closing it does not move the tour
         // on.
         if (titleRes != R.string.taptarget_activatediver) {
            tapTarget.setPromptStateChangeListener(this.tapTargetListener);
         }

         tapTarget.setTarget(targetView);
         tapTarget.show();
      }

   }

   /**
    * Page margin is six times AppSettings.dpiFactor pixels, so 12 px at a factor of 2, and it is
    * drawn with a transparent drawable.
    */
   public final void configurePager(ViewPager pager) {
      pager.setPageMargin((int)(AppSettings.dpiFactor * 6.0F));
      pager.setPageMarginDrawable(R.drawable.transparent_background);
   }

   // fills the FAB sheet with the actions of the given list, returns false if it has none
   public final boolean populateFabSheet(DiveFragmentBase fragment) {
      // Each table holds pairs of icon and label: five for dives, five for equipment, two for
      // divers and buddies. Other lists get none and the method returns false. The button list is
      // rebuilt on every call.
      this.fabSheetLayout.removeAllViews();
      int[] drawableStrings = new int[]{R.drawable.ic_file_download_white_36dp, R.string.menu_import, R.drawable.ic_dropbox_white2, R.string.fab_dropbox, R.drawable.ic_google_drive_36dp, R.string.fab_gdrive, R.drawable.ic_edit_white_36dp, R.string.fab_manual, R.drawable.ic_watch_white_36dp, R.string.menu_usbdownload};
      int[] equipmentLabels = new int[]{R.drawable.ic_view_list_white_36dp, R.string.equipment_set, R.drawable.icon_weight_white_36dp, R.string.stat_weight, R.drawable.ic_tank_white_36dp, R.string.tank, R.drawable.ic_watch_white_36dp, R.string.diveinfo_hint_computer, R.drawable.info_suit_dark3, R.string.equipment_item};
      int[] diverLabels = new int[]{R.drawable.ic_edit_white_36dp, R.string.fab_create_manual, R.drawable.ic_person_add_white_36dp, R.string.from_address_book};
      if (fragment != this.getGalmeDexFragment()) {
         if (fragment == this.getEquipmentFragment()) {
            drawableStrings = equipmentLabels;
         } else if (fragment == this.getBuddyFragment() || fragment == this.getDiverFragment()) {
            drawableStrings = diverLabels;
         } else {
            drawableStrings = null;
         }
      }

      int buttonIndex = 0;

      for(int index = 0; drawableStrings != null && index < drawableStrings.length; index += 2) {
         // Entries whose icon id is not positive are skipped. inflate appends to the sheet layout,
         // so buttonIndex counts the inflated buttons and finds the new one.
         if (drawableStrings[index] > 0) {
            LayoutInflater.from(this.activity).inflate(R.layout.sheet_fab_button, this.fabSheetLayout);
            Button button = (Button)this.fabSheetLayout.getChildAt(buttonIndex);
            ++buttonIndex;
            button.setCompoundDrawablesWithIntrinsicBounds(drawableStrings[index], 0, 0, 0);
            button.setText(drawableStrings[index + 1]);
            // The label's resource id is also the action code passed to the list's onAddDive.
            final int label = drawableStrings[index + 1];
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Taps while the sheet is still animating are ignored.
                  if (!fabSheet.isAnimating()) {
                     fragment.onAddDive(label);
                  }

               }
            });
         }
      }

      return drawableStrings != null;
   }

   public void switchTo(int tabType, boolean slideIn) {
      this.switchToMode(tabType, slideIn, true);
   }

   /**
    * The navigator's mode flags are updated first, so isPanelOpen below already reflects the new
    * search state. An open panel clears the query; a closed panel hides the search view. With
    * animate, opening plays a reveal and the search view becomes visible when it ends. Closing
    * plays the reverse and the primary colour returns when it ends.
    */
   public final void updateSearchUi(int buttonCount, boolean hasOverflow, int mode, boolean searchActive, boolean animate) {
      this.appState.updateModeFlags(mode, searchActive);
      boolean panelOpen = this.appState.isPanelOpen();
      if (panelOpen) {
         this.searchView.setQuery("", false);
      } else {
         this.setSearchVisible(false);
      }

      if (animate) {
         this.searchView.setIconified(false);
         this.tintNavIcon(this.appState.isPanelOpen() && DiveCommonActivity.uiModeType != 32 ? -14671840 : -1);
         this.navIconDrawable.animateToState(searchActive ? 1 : 0);
         this.tabLayout.setVisibility(!searchActive ? View.VISIBLE : View.GONE);
         this.fabButton.setVisibility(!searchActive ? View.VISIBLE : View.GONE);
         this.updateScrollFlags();
         if (this.appState.isPanelOpen()) {
            this.toolbar.setBackgroundColor(resolveThemeColor(this.activity, android.R.attr.colorBackground));
            if (Build.VERSION.SDK_INT >= 21) {
               if (animate) {
                  // The reveal centre sits left of the action buttons. With a 1080 px toolbar, a
                  // 108 px overflow button, a 144 px button width and three buttons, the radius is
                  // 1080 − 108 − 216 = 756. In right-to-left layouts the centre is mirrored to x =
                  // 324.
                  int radius = this.toolbar.getWidth() - (hasOverflow ? this.activity.getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material) : 0) - this.activity.getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) * buttonCount / 2;
                  Animator reveal = ViewAnimationUtils.createCircularReveal(this.toolbar, this.isRtlLayout(this.activity.getResources()) ? this.toolbar.getWidth() - radius : radius, this.toolbar.getHeight() / 2, 0.0F, (float)radius);
                  reveal.setDuration(250L);
                  reveal.addListener(new AnimatorListenerAdapter() {
                     @Override
                     public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setSearchVisible(true);
                     }
                  });
                  reveal.start();
               } else {
                  this.setSearchVisible(true);
               }
            } else if (animate) {
               // Before API 21 there is no circular reveal, so the toolbar slides down from one
               // toolbar height above in 220 ms.
               TranslateAnimation slideDown = new TranslateAnimation(0.0F, 0.0F, (float)(-this.toolbar.getHeight()), 0.0F);
               slideDown.setDuration(220L);
               this.toolbar.clearAnimation();
               slideDown.setAnimationListener(new Animation.AnimationListener() {
                  @Override
                  public void onAnimationEnd(Animation animation) {
                     setSearchVisible(true);
                  }

                  @Override
                  public void onAnimationRepeat(Animation animation) {
                  }

                  @Override
                  public void onAnimationStart(Animation animation) {
                  }
               });
               this.toolbar.startAnimation(slideDown);
            } else {
               this.setSearchVisible(true);
            }
         } else if (Build.VERSION.SDK_INT >= 21) {
            if (animate) {
               int radius = this.toolbar.getWidth() - (hasOverflow ? this.activity.getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material) : 0) - this.activity.getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) * buttonCount / 2;
               Animator reveal = ViewAnimationUtils.createCircularReveal(this.toolbar, this.isRtlLayout(this.activity.getResources()) ? this.toolbar.getWidth() - radius : radius, this.toolbar.getHeight() / 2, (float)radius, 0.0F);
               reveal.setDuration(250L);
               reveal.addListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                     super.onAnimationEnd(animation);
                     toolbar.setBackgroundColor(getThemeColorAttr(activity, R.attr.colorPrimary));
                  }
               });
               reveal.start();
            } else {
               this.toolbar.setBackgroundColor(resolveThemeColor(this.activity, R.attr.colorPrimary));
            }
         } else if (animate) {
            // Before API 21, closing fades the toolbar out while sliding it up by its height, then
            // sets the primary colour again.
            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
            TranslateAnimation slideUp = new TranslateAnimation(0.0F, 0.0F, 0.0F, (float)(-this.toolbar.getHeight()));
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(fadeOut);
            set.addAnimation(slideUp);
            set.setDuration(220L);
            set.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationEnd(Animation animation) {
                  toolbar.setBackgroundColor(getThemeColorAttr(activity, R.attr.colorPrimary));
               }

               @Override
               public void onAnimationRepeat(Animation animation) {
               }

               @Override
               public void onAnimationStart(Animation animation) {
               }
            });
            this.toolbar.startAnimation(set);
         } else {
            this.toolbar.setBackgroundColor(resolveThemeColor(this.activity, R.attr.colorPrimary));
         }
      }

   }

   /**
    * Layout direction 1 is View.LAYOUT_DIRECTION_RTL.
    */
   public final boolean isRtlLayout(Resources res) {
      return res.getConfiguration().getLayoutDirection() == 1;
   }

   /**
    * Completes the wide-screen tab change that onTabSelected deferred. It pushes the flags for
    * pendingTab without notifying, then reapplies the info data. pendingTabChange is cleared on
    * every call.
    */
   @Override
   public void refresh() {
      if (this.pendingTabChange) {
         int tab = this.pendingTab;
         if (tab == 65536) {
            this.appState.pushFlags(-2147483647, false);
         } else if (tab == 131072) {
            this.appState.pushFlags(-2147483643, false);
         } else if (tab == 262144) {
            this.appState.pushFlags(-2147483641, false);
         } else if (tab == 524288) {
            this.appState.pushFlags(-2147483639, false);
         } else if (tab == 1048576) {
            this.appState.pushFlags(-2147483645, false);
         }

         this.pageController.applyInfoData(this, 0, true);
      }

      this.pendingTabChange = false;
   }

   /**
    * Only the first matching bit group sends the flags to the info pager, checked in this order:
    * 256, 1024, 4104, 512, 2048. Flags without any of those bits leave the pager alone. The
    * options menu is rebuilt at the end, and any exception from that is ignored.
    */
   public void updatePanels(int flags, boolean show, boolean slide) {
      if ((flags & 256) != 0) {
         this.pageController.showMode(this.infoPager, flags, show, slide);
      } else if ((flags & 1024) != 0) {
         this.pageController.showMode(this.infoPager, flags, show, slide);
      } else if ((flags & 4104) != 0) {
         this.pageController.showMode(this.infoPager, flags, show, slide);
      } else if ((flags & 512) != 0) {
         this.pageController.showMode(this.infoPager, flags, show, slide);
      } else if ((flags & 2048) != 0) {
         this.pageController.showMode(this.infoPager, flags, show, slide);
      }

      // 65288 keeps bit 8 and bits 256 to 32768, so for example flags 0x10108 store 0x0108.
      this.featureFlags = 65288 & flags;
      // 16711680 covers bits 65536 to 8388608, which include every tab mode. The bottom bar shows
      // only in two-pane while the flags carry one of them.
      boolean showBottomBar = !this.isNarrow && this.isLandscape && (16711680 & flags) != 0;
      if (this.bottomBar != null) {
         this.bottomBar.setAlpha(showBottomBar ? 1.0F : 0.0F);
         this.bottomBar.setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
         this.bottomBar.getChildAt(1).setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
      }

      if (!this.isNarrow) {
         int unDockFlag = flags & 134217736;
      }

      try {
         ActivityCompat.invalidateOptionsMenu(this.activity);
      } catch (Exception ex) {
      }

   }

   @Override
   public void onBitmapReady(Entry thumbnail, Bitmap bitmap, int kind, Bitmap fallback) {
      if (kind != 0) {
         if (kind == 1) {
            ImageView background = (ImageView)this.activity.findViewById(R.id.nd_bkgrnd);
            ImageView diverImage = (ImageView)this.activity.findViewById(R.id.nd_diver_image);
            if (bitmap != null) {
               diverImage.setVisibility(View.GONE);
               background.setImageBitmap(bitmap);
            } else {
               diverImage.setVisibility(View.VISIBLE);
               background.setImageResource(R.drawable.navigationdrawer_header);
               diverImage.setImageResource(R.drawable.ic_person_white_48dp);
            }
         }
      } else if (this.toolbarImage != null) {
         TransitionDrawable transition = (TransitionDrawable)this.toolbarImage.getDrawable();
         transition.setCrossFadeEnabled(true);
         Rect rect = new Rect();
         this.toolbarImage.getDrawingRect(rect);
         Drawable picture = new CenterCropDrawable(this.activity.getResources(), kind < 0 || bitmap == null ? fallback : bitmap, this.toolbarImage);
         this.collapsingToolbar.setExpandedTitleColor(Color.WHITE);
         // cross-fade between the two layers of the toolbar header
         this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // The first picture goes into layer 0 and resets the transition, with the index set
               // to 1. Later pictures alternate. With index 1 the picture goes into layer 1 and
               // the transition runs forward for 300 ms, then the index becomes 0. With index 0 it
               // goes into layer 0 and the transition runs back, then the index returns to 1.
               int layerIndex = toolbarLayerIndex;
               int firstLayer = R.id.layer_idx0;
               if (layerIndex < 0) {
                  transition.setDrawableByLayerId(R.id.layer_idx0, picture);
                  transition.resetTransition();
                  toolbarLayerIndex = 1;
               } else {
                  transition.setDrawableByLayerId(toolbarLayerIndex != 0 ? R.id.layer_idx1 : firstLayer, picture);
                  if (toolbarLayerIndex == 1) {
                     transition.startTransition(300);
                     toolbarLayerIndex = 0;
                  } else {
                     transition.reverseTransition(300);
                     toolbarLayerIndex = 1;
                  }
               }

            }
         });
      }

   }

   /**
    * The collapsing title is set only in narrow portrait with sub content or a map, the cases
    * where the expanded header can show. The toolbar title and subtitle are posted to the UI
    * thread, so this can be called from a background thread.
    */
   public void setTitle(Spannable title, String subtitle) {
      if (this.isNarrow && !this.isLandscape && (this.appState.hasSubContent() || this.appState.isMapShown()) && this.collapsingToolbar != null) {
         this.collapsingToolbar.setTitle(title);
      }

      if (this.toolbar != null) {
         this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               toolbar.setTitle(title);
               toolbar.setSubtitle(subtitle);
            }
         });
      }

   }

   /**
    * Does nothing when the icon is unchanged. Otherwise the button scales to zero in 200 ms and
    * back, and fabRotateListener applies the new icon at the turn.
    */
   public final void setFabIcon(int icon) {
      if (this.fabIconRes != icon) {
         if (this.fabIconRes == -1) {
            this.fabButton.setImageResource(icon);
         }

         this.fabIconRes = icon;
         Animation anim = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, (float)(this.fabButton.getWidth() / 2), (float)(this.fabButton.getHeight() / 2));
         anim.setDuration(200L);
         anim.setRepeatCount(1);
         anim.setRepeatMode(2);
         this.fabButton.clearAnimation();
         anim.setAnimationListener(this.fabRotateListener);
         this.fabButton.startAnimation(anim);
      }

   }

   /**
    * Skips the call while an animation on the button has already started. Showing makes the button
    * visible before it grows; hiding lets fabHideListener remove it once it has shrunk.
    */
   public void animateFab(boolean show) {
      if (this.fabButton != null && (this.fabButton.getAnimation() == null || !this.fabButton.getAnimation().hasStarted())) {
         Animation anim = new ScaleAnimation(show ? 0.0F : 1.0F, show ? 1.0F : 0.0F, show ? 0.0F : 1.0F, show ? 1.0F : 0.0F, (float)(this.fabButton.getWidth() / 2), (float)(this.fabButton.getHeight() / 2));
         anim.setDuration(200L);
         anim.setRepeatCount(0);
         this.fabButton.clearAnimation();
         if (!show) {
            anim.setAnimationListener(this.fabHideListener);
         }

         this.fabButton.startAnimation(anim);
         if (show) {
            this.fabButton.setVisibility(View.VISIBLE);
         }
      }

   }

   /**
    * Finds the dive's site in the full site list by placeID; no map appears when the map is
    * disabled or the site is unknown.
    */
   public void showMapForDive(Dive dive) {
      if (this.mapEnabled && dive != null) {
         Place place = LogbookState.getInstance().siteList.findById(dive.placeID);
         if (place != null) {
            this.showMap(place.preferredMap, place.tp);
         }
      }

   }

   public void showMapForPerson(DiveRecord2 diver) {
      if (diver != null) {
         this.showMap(null, diver.profile);
      }

   }

   /**
    * A non-empty map group first shows its overlay layer. A marker is placed only when both
    * coordinates differ from Dive.UNKNOWN_GPSPOS. The map state is then cleared and a location
    * requested whenever the map is enabled.
    */
   public void showMap(String mapGroup, GeoPoint marker) {
      if (this.mapEnabled) {
         if (mapGroup != null && !mapGroup.equals("")) {
            this.getMapFragment().showLayer((MeasureOverlay)MapManager.getInstance().findMapByGroup(0, mapGroup));
         }

         if (marker != null) {
            int latitude = marker.latitude;
            int unknown = Dive.UNKNOWN_GPSPOS;
            if (latitude != unknown && marker.longitude != unknown) {
               this.getMapFragment().showFragmentWithOptions(null, marker, false, false);
            }
         }

         this.getMapFragment().clearState();
         this.getMapFragment().requestLocation();
      }

   }

   /**
    * showMap runs only while the map is enabled, but the selected place is always passed on, so
    * mapFragment must already exist.
    */
   public void showMapForPlace(String mapGroup, Place place) {
      this.showMap(mapGroup, place.tp);
      this.getMapFragment().setSelectedPlace(place);
   }

   public void setBuddyPanelState(boolean show, boolean slide) {
      if (this.isBuddyInfo()) {
         this.pageController.setPanelState(show, slide);
         if (this.isNarrow && !this.isLandscape) {
            this.loadHeaderImageForMode(1024);
            LogbookState.getInstance().updateTitle();
         }
      }

   }

   public void onLayoutReset() {
   }

   public void onPauseHook() {
   }

   /**
    * The dives tab (1048576) and any unknown mode both get the add-dive icon.
    */
   public final int getFabIconForMode(int mode) {
      switch(mode) {
         case 65536:
            return R.drawable.ab_add_diver;
         case 131072:
            return R.drawable.ab_add_divesite;
         case 262144:
            return R.drawable.ab_add_person;
         case 524288:
            return R.drawable.ab_add_equipment;
         default:
            return R.drawable.ab_add_dive;
      }
   }

   public void updateForBottomNav(boolean useBottomBar) {
   }

   public void onTitleShown(boolean shown) {
   }

   /**
    * Maps pager positions to tabs through enabledTabs, so its page count and order follow the
    * equipment flag read when the controller was built.
    */
   public class TabPagerAdapter extends FragmentPagerAdapter {
      public StringBuilder titleBuilder = new StringBuilder();

      public TabPagerAdapter(FragmentManager fragmentManager) {
         super(fragmentManager);
      }

      @Override
      public CharSequence getPageTitle(int position) {
         // One StringBuilder is reused for every title, and each call returns its own copy of the
         // text. Any position not matching divers, buddies,
         // equipment or dives gets the sites label.
         if (enabledTabs[position] == 65536) {
            this.titleBuilder.setLength(0);
            this.titleBuilder.append(diversLabel);
         } else if (enabledTabs[position] == 262144) {
            this.titleBuilder.setLength(0);
            this.titleBuilder.append(buddiesLabel);
         } else if (enabledTabs[position] == 524288) {
            this.titleBuilder.setLength(0);
            this.titleBuilder.append(equipmentLabel);
         } else if (enabledTabs[position] == 1048576) {
            this.titleBuilder.setLength(0);
            this.titleBuilder.append(myDivesLabel);
         } else {
            this.titleBuilder.setLength(0);
            this.titleBuilder.append(divesitesLabel);
         }

         return this.titleBuilder.toString();
      }

      @Override
      public Fragment getItem(int position) {
         if (enabledTabs[position] == 65536) {
            return DiverListFragment.newInstance(65536);
         } else if (enabledTabs[position] == 262144) {
            return DiverListFragment.newInstance(262144);
         } else if (enabledTabs[position] == 524288) {
            return GalmeDexFragment.newInstance();
         } else if (enabledTabs[position] == 1048576) {
            return GalmeDexFragment2.newInstance();
         } else {
            return GalmeDexFragment3.newInstance();
         }
      }

      @Override
      public int getCount() {
         return enabledTabs.length;
      }
   }
}
