/*
 * Single-item RecyclerView adapter that shows one dive's profile graph with controls for scale,
 * overlay and tank series. setDive keeps or replaces the dive, builds its ProfileRenderer on first
 * use and posts a refresh on the UI thread. bindProfile pushes the renderer and the static
 * ProfileViewMain flags into the holder's views. clickListener reads each control's String tag,
 * changes those static flags or the renderer's seriesCounter, and marks the page changed. Until a
 * dive is set, the renderer used is defaultProfile.
 */
package app.dive.profile;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.dive.p1.ProfileRenderer;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.singleprofile.ProfileHorizontalScrollView;
import com.brilalix.divemateusb.singleprofile.ProfileViewGraph;
import com.brilalix.divemateusb.singleprofile.ProfileViewMain;

import java.util.ArrayList;

public class DiveProfileAdapter extends DiveInfoAdapter {
	/**
	 * Shared across instances; each constructor takes the next value as its instanceId, starting
	 * at 1.
	 */
	public static int instanceCounter = 1;
	public Context context2;
	public Dive dive2 = null;
	/**
	 * Set by resetProfileScale and cleared by the next bind, which also rebuilds the frame and
	 * scrolls the graph back to the start.
	 */
	public boolean needsReset = false;
	/**
	 * When true, the next bindProfile skips its graph updates and then clears the flag at its end.
	 */
	public boolean suppressBind = false;
	public int instanceId = 0;
	/**
	 * Counter whose next value each new holder takes as its serial.
	 */
	public int holderSerial = 0;
	/**
	 * Series count plus one, recomputed on every bind; it is the bound that seriesCounter must
	 * stay below.
	 */
	public int tankCount = 0;
	
	/**
	 * Falls back to defaultProfile before a dive is set, so holders created earlier still get a
	 * renderer.
	 */
	public final ProfileRenderer currentProfile() {
		return dive2 != null ? dive2.mTPProfile : defaultProfile;
	}
	public void resetProfileScale()
	{
		// Acts only when the width is not already 100, so repeated calls do not force another
		// reset.
		if (currentProfile()!= null && currentProfile().graphWidth != 100)
		{
			currentProfile().graphWidth = 100;
			currentProfile().selectedIndex = 0;
			needsReset = true;
		}
		
	}
	public ProfileRenderer defaultProfile = new ProfileRenderer(null);
	
	@Override public void setEditable(boolean edit)
	{
	}
	
	@Override public void setSelection(int position)
	{
	}
	
	@Override public int getSectionCount() {return 1;}
	
	public class ProfileViewHolder extends RecyclerView.ViewHolder {
		public ProfileViewMain mainView;
		public ProfileViewGraph graphView;
		public ProfileHorizontalScrollView scrollView;
		public RelativeLayout root;
		public ArrayList<View> otherViews = new ArrayList<View>();
		public ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
		public ArrayList<ImageButton> imageButtons = new ArrayList<ImageButton>();
		public int serial;
		
		public ImageButton getImageButton(int index)
		{
			return imageButtons.get(index);
		}
		public RadioButton getRadioButton(int index)
		{
			return radioButtons.get(index);
		}
		
		public View getView(int index)
		{
			return otherViews.get(index);
		}
		public ProfileViewHolder(View view)
		{
			super(view);
			serial = nextHolderSerial(DiveProfileAdapter.this);
			// The layout root has to be a RelativeLayout for this cast to succeed.
			root = (RelativeLayout)view;
			ViewGroup viewGroup = null;
			mainView = (ProfileViewMain)view.findViewById(R.id.profmain);
			scrollView = (ProfileHorizontalScrollView)view.findViewById(R.id.profgraphscroll);
			graphView = (ProfileViewGraph)view.findViewById(R.id.profgraph);
			mainView.profilePaths = profileOf(DiveProfileAdapter.this);
			graphView.setProfilePaths(profileOf(DiveProfileAdapter.this));
			if (view instanceof ViewGroup) viewGroup = (ViewGroup)view;
			// sort the direct children: radio buttons of nested groups, image buttons, other views
			for (int i=0; viewGroup != null && i<viewGroup.getChildCount(); i++)
			{
				View view2 = viewGroup.getChildAt(i);
				// Radio buttons are collected only one level down, and the lists keep layout
				// order, so bindProfile's getRadioButton(0..3), getImageButton(0..1) and
				// getView(0..1) depend on the order of children in the layout.
				if (view2 instanceof ViewGroup)
				{
					ViewGroup childGroup = (ViewGroup)view2;
					for (int j=0; childGroup != null && j<childGroup.getChildCount(); j++)
					{
						View grandchild = childGroup.getChildAt(j);
						if (grandchild instanceof RadioButton)
						{
							radioButtons.add((RadioButton)grandchild);
						}
					}
				}
				else if (view2 instanceof ImageButton)
					imageButtons.add((ImageButton)view2);
				else if (view2 instanceof View)
					otherViews.add(view2);
			}
	
		}
	}
	@Override public Dive getDive()
	{
		return dive2;
	}
	@Override public int getItemViewType(int position)
	{
		// Every position uses the profileinfo layout, and onCreateViewHolder inflates the view
		// type directly as a layout id.
		return R.layout.profileinfo;
	}
	@Override public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position)
	{
		vHolder.itemView.setTag(vHolder);
		System.currentTimeMillis();
		// Binds only once a dive with a renderer is set; before that the inflated views stay as
		// they are.
		if (dive2!= null && dive2.mTPProfile != null) bindProfile((ProfileViewHolder)vHolder);
	}
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		return new ProfileViewHolder(view);
	}
	
	@Override public void setDive(Dive dive)
	{
		// A null argument keeps the previous dive but still triggers a refresh.
		if (dive != null) dive2 = dive;
		if (dive2 != null && dive2.mTPProfile == null)
		{
			dive2.mTPProfile = new ProfileRenderer(null);
			dive2.mTPProfile.loadDive(dive2);
			dive2.mTPProfile.scrollOffset = instanceId;
		}
		((Activity)context2).runOnUiThread(new Runnable()
		{
			@Override
            public void run()
            {
				// Posted through the activity so setDive works from any thread; context2 must be
				// an Activity for the cast.
				notifyDataSetChanged();
			}
		});
	}
	public static int nextHolderSerial(DiveProfileAdapter adapter) {return adapter.holderSerial ++;}
	public static boolean setSuppressBind(DiveProfileAdapter adapter, boolean b) {return adapter.suppressBind = b;}
	public static ProfileRenderer profileOf(DiveProfileAdapter adapter) {
		return adapter.currentProfile();
	}
	public final void bindProfile(ProfileViewHolder holder)
	{
		// The graph updates are skipped when suppressBind is set or no graph view exists, but the
		// radio and tank controls below are still set.
		if (!suppressBind && holder.graphView != null)
		{
			holder.mainView.profilePaths = currentProfile();
			holder.graphView.setProfilePaths(currentProfile());
			holder.mainView.yOffset = holder.graphView.textPadding;
			holder.graphView.markerIndex = instanceId;
			holder.graphView.maxDepth = holder.serial;
			holder.graphView.selectedIndex = currentProfile().seriesCounter;
			holder.graphView.showOverlay = ProfileViewMain.showHeartRate;
			if (holder.mainView.profilePaths.isLiveMode != ProfileViewMain.showMax)
			{
				holder.mainView.profilePaths.hasChanged = false;
				holder.graphView.invalidateProfile();
				holder.mainView.invalidate();
			}
			holder.graphView.requestLayout();
			if (needsReset)
			{
				holder.graphView.prepareFrame((Bitmap) null, 0, holder.graphView.textPadding);
				holder.graphView.requestLayout();
				holder.scrollView.scrollTo(0, 0);
				needsReset = false;
			}
			holder.graphView.invalidateProfile();
			holder.graphView.caption = dive2.getDate() + " " + dive2.getTime();
			holder.mainView.invalidate();
			
			// Example: two series give tankCount 3, so seriesCounter runs 0, 1, 2, and any stale
			// value of 3 or more is put back to 1 below.
			tankCount = holder.graphView.getProfilePaths().seriesList.size() + 1;
			if (currentProfile().seriesCounter==0)
			{
				((TextView)holder.getView(1)).setText("");
				((TextView)holder.getView(1)).setBackgroundResource(R.drawable.ic_profile_tank_ring_double_36dp);
			}
			else
			{
				if (currentProfile().seriesCounter>=tankCount) currentProfile().seriesCounter = 1;
				int aa = 1;
				try
				{
					aa = currentProfile().seriesCounter;
				}
				catch(Exception e)
				{
					Log.i("profA", "ex");
				}
				((TextView)holder.getView(1)).setText(Integer.toString(aa));
				((TextView)holder.getView(1)).setBackgroundResource(R.drawable.ic_profile_tank_ring_36dp);
			}
		}
		// Radio 1 is checked when the static showMax is set, otherwise radio 0.
		if(ProfileViewMain.showMax == true) holder.getRadioButton(1).setChecked(true);
		else holder.getRadioButton(0).setChecked(true);
		// Without a ceiling the group holding radio 2 is hidden and radio 2 is checked; with one,
		// showHeartRate selects radio 3 instead of radio 2.
		boolean hasCeil = currentProfile().hasCeiling;
		((View)holder.getRadioButton(2).getParent()).setVisibility(hasCeil ? View.VISIBLE : View.GONE);
		holder.getRadioButton((hasCeil && ProfileViewMain.showHeartRate ? 1 : 0) + 2).setChecked(true);

		for (int i=0; i<4 ; i++) holder.getRadioButton(i).setOnClickListener(clickListener);
		
		for (int i=0; i<2; i++)
		{
			// The first two plain views and both image buttons appear only for dives with more
			// than one tank; INVISIBLE keeps their space in the layout.
			holder.getView(i+0).setVisibility(dive2.tanks.size() > 1 ? View.VISIBLE : View.INVISIBLE);
			holder.getImageButton(i).setVisibility(dive2.tanks.size() > 1 ? View.VISIBLE : View.INVISIBLE);
			holder.getImageButton(i).setOnClickListener(clickListener);
		}
		
		suppressBind = false;
	}
	
	public final View.OnClickListener clickListener = new View.OnClickListener()
	{

		
		@Override public void onClick(View v)
		{
			// Views without a String tag are ignored, so only tagged controls take part.
			if (v.getTag() == null || !(v.getTag() instanceof String)) return;
			String cmd = (String)v.getTag();
			if (cmd.equals("profile_autoscale"))
				ProfileViewMain.showMax = false;
			else if (cmd.equals("profile_fixscale"))
			{
				profileOf(DiveProfileAdapter.this).saveScale();
				ProfileViewMain.showMax = true;
			}
			else if (cmd.equals("minus"))
			{
				PurchaseManager instance = PurchaseManager.getInstance();

				// Both tank-step commands change seriesCounter only when checkFeature passes for
				// MULTIPLE_TANKS.
				if (instance.checkFeature("MULTIPLE_TANKS",
						R.string.multiple_tanks_title, R.string.multiple_tanks_text, 3))
				{
					profileOf(DiveProfileAdapter.this).seriesCounter --;
					// Stepping down stops at 0 instead of wrapping.
					if (profileOf(DiveProfileAdapter.this).seriesCounter < 0) profileOf(DiveProfileAdapter.this).seriesCounter = 0;
				}
			}
			else if (cmd.equals("plus"))
			{
				PurchaseManager instance = PurchaseManager.getInstance();

				if (instance.checkFeature("MULTIPLE_TANKS",
						R.string.multiple_tanks_title, R.string.multiple_tanks_text, 3))
				{
					profileOf(DiveProfileAdapter.this).seriesCounter ++;
					// Stepping up wraps to 0: with two series, a step from 2 reaches 3, which
					// equals size plus one, so it becomes 0.
					if (profileOf(DiveProfileAdapter.this).seriesCounter >= profileOf(DiveProfileAdapter.this).seriesList.size()+1) profileOf(DiveProfileAdapter.this).seriesCounter = 0;
				}
			}
			else if (cmd.equals("profile_tankdouble") || cmd.equals("profile_tank1") || cmd.equals("profile_tank2"))
			{
				
			}
			else if (cmd.equals("profile_watertemp"))
			{
				ProfileViewMain.showHeartRate = false;
			}
			else if (cmd.equals("profile_heartrate"))
			{
				// Without a ceiling, heart rate stays off and the next bind skips its graph
				// updates instead.
				if (profileOf(DiveProfileAdapter.this).hasCeiling)
					ProfileViewMain.showHeartRate = true;
				else
					setSuppressBind(DiveProfileAdapter.this, true);
			}
			// Every tagged click ends here, including commands that changed nothing.
			ScreenNavigator.getInstance().getScreen().pageController.setChanged(false);
			
		}
	};
	
	@Override public int getItemCount() {return 1;}

	@Override
	public long getItemId(int arg0) {
		// -1 is RecyclerView.NO_ID, which matches the constructor turning stable ids off.
		return -1;
	}
	
	public DiveProfileAdapter(Context context)
	{
		super(context);
		context2 = context;
		
		TypedArray styledAttributes = context.obtainStyledAttributes(new int[] {android.R.attr.editTextBackground});
		styledAttributes.getResourceId(0, 0);
	    styledAttributes.recycle();       
	    setHasStableIds(false);
	    // bindProfile later passes this value to the graph's markerIndex.
	    instanceId = instanceCounter++;
	}
}
