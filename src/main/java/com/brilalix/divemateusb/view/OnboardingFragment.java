/*
 * Onboarding dialog with a swipeable ViewPager. As an OnboardingPageSource, it supplies the title,
 * icon, description and text id for each page to OnboardingPagerAdapter. As a Runnable posted on
 * the pager, it advances the pages until the user drags. The activity is told it is in onboarding
 * from onCreate until onDestroy, and the "get started" button saves the tap-target state, notifies
 * the activity and dismisses.
 */
package com.brilalix.divemateusb.view;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class OnboardingFragment extends GeneralLayoutFragment implements OnboardingPageSource,Runnable {
	/**
	 * Shared by all instances; this class only ever sets it to false, in onCreate.
	 */
	public static boolean onboardingActive=false;
	
	/**
	 * Read by page position through getPageTextId.
	 */
	private static final int[] pageTextIds= {
		0,
		R.string.test,
		0,
		0,
		0,
		0
	};	
	
	private static final int[] pageIcons= {
		R.drawable.onboarding_transfer,
		R.drawable.onboarding_sync,
		R.drawable.onboarding_advanced

	};	
	
	/**
	 * The array length sets the page count and the wrap point of the auto-advance; its
	 * placeholders are replaced in onCreate.
	 */
	private CharSequence[] titles={
			"",
			"TEST2",
			"TEST3"
			
	};
	
	private String[] descriptions= {
			"",
			"Desc2",
			"Desc3"
	};
	
	private ViewPager pager;
	
	private int pageIndex=0;
	private boolean autoScroll=true;
	private int largePaddingPx = -1;
	private int smallPaddingPx = -1;
	
	public static OnboardingFragment newInstance() {
		OnboardingFragment f = new OnboardingFragment();

		Bundle args = new Bundle();
		args.putInt("titleID", -1);
		args.putInt("actionID", -1);
		f.setArguments(args);

		return f;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        titles[0]=getActivity().getResources().getText(R.string.title_dive_computer_transfer);
        // Entries 1 and 2 are filled only when the array has at least three slots.
        if (titles.length>=3) {
        	titles[1]=getActivity().getResources().getText(R.string.title_cloud_sync);
        	titles[2]=getActivity().getResources().getText(R.string.title_advanced_diver);    
        }      
        
        // All three description slots are written without a length guard.
        descriptions[0]=getActivity().getResources().getString(R.string.text_dive_computer_transfer);
        descriptions[1]=getActivity().getResources().getString(R.string.text_cloud_sync);
        descriptions[2]=getActivity().getResources().getString(R.string.text_advanced_diver);        
        
        ((DiveCommonActivity)getActivity()).setInOnboarding(true);
        
        onboardingActive=false;
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
    	// createView assigns pager, so it has to run before the callback is posted.
    	View v=createView();
    	
    	// The first auto-advance comes after 2 s and later ones every 4 s, as long as autoScroll
    	// stays true.
    	pager.postDelayed(this, 2000);
    	return v;
    }
    
    // Advances the pager automatically until the user swipes it
    @Override
    public void run() {
    	pager.requestLayout();
    	// The index wraps to 0, so with three titles the pages go 1, 2, 0, 1, …
    	pageIndex++;
    	if(pageIndex>=titles.length) pageIndex=0;
    	// Once a drag clears autoScroll, the callback stops reposting itself and the cycle ends.
    	if(autoScroll) {
    		pager.setCurrentItem(pageIndex,true);
        	pager.postDelayed(this, 4000);
    	}
    }
    
    
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		((DiveCommonActivity)getActivity()).setInOnboarding(false);
    }    
    
	@Override
	protected View createView() {

	    // -1 marks the paddings as not yet computed, so the dp-to-pixel conversion happens once
	    // per instance.
	    if (largePaddingPx < 0) {
	     
	        final Resources res = getActivity().getResources();
	        final DisplayMetrics metrics = res.getDisplayMetrics();
	        largePaddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
	        smallPaddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
	    }	
	    
	    int screenLayoutId;
	    // The landscape flag from AppConfig selects between two layouts that share the same view
	    // ids.
	    if (AppConfig.getInstance().getScreenInfo().isLandscape) {
	    	screenLayoutId=R.layout.dlg_onboarding_landscape;
	    } else {
	    	screenLayoutId=R.layout.dlg_onboarding;
	    }
		View layout=LayoutInflater.from(getActivity()).inflate(screenLayoutId, null);
		
		pager=(ViewPager)layout.findViewById(R.id.viewpager);

		pager.setClipToPadding(false);
		pager.setAdapter(new OnboardingPagerAdapter(getActivity(),this));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// State 1 is ViewPager's dragging state, so only a user's finger stops the
				// auto-advance; programmatic page changes only settle.
				if (state==1) {
					autoScroll=false;
				}
			}
		});
		
		TabLayout indicatorTabLayout=(TabLayout)layout.findViewById(R.id.tabDots);
		// The tab dots follow the pager's pages and cannot be clicked.
		indicatorTabLayout.setupWithViewPager(pager, true); 
		indicatorTabLayout.setClickable(false);
		
		Button get_started=(Button)layout.findViewById(R.id.get_started);
		get_started.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg) {
				// Marks the main tap target as done and stores it under "pref_taptarget_main" with
				// commit, which writes synchronously, before the activity is notified.
				TapTargetState.mainTapTarget=TapTargetState.mainTapTargetDone;

				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				sharedPreferencesEditor.putInt("pref_taptarget_main", TapTargetState.mainTapTarget);
				sharedPreferencesEditor.commit();					
				
				DiveCommonActivity parent=(DiveCommonActivity)getActivity();
			    parent.onOnboardingFinished();
				
				dismiss();
			}
		});
		
	    // The pager starts on page 0, which matches pageIndex's starting value.
	    pager.setCurrentItem(0);
	    
		return layout;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public int getPageIcon(int position) {
		return pageIcons[position];
	}

	@Override
	public int getPageCount() {
		return titles.length;
	}

	@Override
	public void onPageChanged(int position,int scrollY) {
		
	}

	@Override
	public String getPageDescription(int position) {
		return descriptions[position];
	}

	@Override
	public int getPageTextId(int position) {
		return pageTextIds[position];
	}

	/**
	 * No page has an action, subtitle or button text, so these return 0 or an empty string for
	 * every position.
	 */
	@Override
	public int getPageActionId(int p) {
		return 0;
	}

	@Override
	public String getPageSubtitle(int p) {
		return "";
	}

	@Override
	public String getPageButtonText(int p) {
		return "";
	}

}
