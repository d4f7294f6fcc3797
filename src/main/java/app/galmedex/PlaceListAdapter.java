/*
 * Binds places into an expandable list of group rows and child rows, and turns taps on them into
 * selection changes or navigation. A group tap flips the whole group through applyGroupSelection.
 * An avatar tap or a long press flips one place and moves a shared selection count in
 * ActionModeManager. A row tap with nothing selected makes the place current and shows it. Binding
 * records the holders showing the current place and its group, so a later row tap can redraw the
 * old and new highlights. A place whose selection changed is flagged with uiChanged, so its next
 * bind animates the avatar, and the animator listener redraws the avatar face on each repeat.
 */
package app.galmedex;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dive.LogbookState;
import app.dive.PlaceGroup;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dialogs.ActionModeManager;
import app.dialogs.DiveGroupViewHolder;
import app.dialogs.DiveViewHolder;
import app.dialogs.MainScreenController;
import app.dive.profile.DiveInfoAdapter;

import app.ui.expandable.EquipmentSet;

import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.util.Formatter;
import java.util.List;

public class PlaceListAdapter extends SelectableDiveAdapter {

	/**
	 * Cleared when an animation ends. While it is true, every child bind also runs
	 * animateSelection.
	 */
	public boolean animating = false;
	/**
	 * Holder last bound to the current place. rowClickListener uses it to redraw the row that held
	 * the highlight before the tap.
	 */
	public RecyclerView.ViewHolder currentHolder = null;
	/**
	 * Holder of the last bound group whose items contain the current place.
	 */
	public RecyclerView.ViewHolder currentGroupHolder = null;

	/**
	 * String resource for the empty view. Zero or less leaves that view blank.
	 */
	public int headerRes = 0;

	/**
	 * Set as the tag of both the child row and its avatar, so listeners and the animator can reach
	 * the place, its holder and the letter-avatar initial and color computed at bind time.
	 */
	public class PlaceTag {
		public Place place;
		public RecyclerView.ViewHolder holder;
		public String siteName;
		public int color;

		public PlaceTag(Place place, RecyclerView.ViewHolder holder, String siteName, int color) {
			this.place = place;
			this.holder = holder;
			this.siteName = siteName;
			this.color = color;
		}
	}

    public final View.OnClickListener groupClickListener =
	    new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// The clicked view's tag must be a PlaceGroup whose holder was set in
	    		// onBindGroupViewHolder.
	    		PlaceGroup group = (PlaceGroup)v.getTag();
			    int pos = group.holder.getAdapterPosition();

				// NO_POSITION means the holder no longer maps to a row, so the tap is ignored.
				if (pos!=RecyclerView.NO_POSITION) {
					group.setSelected(!group.isSelected());
					setItemSelected(pos, group.isSelected());
					applyGroupSelection(group);
					// Only selecting refreshes the child rows that follow the group row. For
					// example, a group at row 4 with 3 places refreshes rows 5 to 7.
					if (group.selected) {
						notifyItemRangeChanged(pos + 1, group.getItems().size());
					}
				}
			}
		};




	public final View.OnClickListener itemClickListener =
	    new View.OnClickListener() {
	    	
	    	@Override		    	    		    	    	
	    	public void onClick(View v) {

				// The avatar's tag is the PlaceTag created in bindPlace.
				PlaceTag tag = (PlaceTag)v.getTag();
				Place place = tag.place;
				place.selected = !place.selected;
				// Makes the next bind of this place animate the avatar once and reset the flag.
				place.uiChanged = 1;

				// This check runs before addSelection, so it sees the count from before this tap.
				if (place.selected && ActionModeManager.getInstance().hasSelectedCount(0)) {
					LogbookState.getInstance().currentPlace = place;
				}

				if (place.selected) {
					// Each select adds 1 and each deselect subtracts 1 under the same key,
					// matching applyGroupSelection.
					ActionModeManager.getInstance().addSelection(131072, 1);
				} else {
					ActionModeManager.getInstance().addSelection(131072, -1);
				}
				// Runs after the count update, so fixCurrentPlace sees the new count.
				fixCurrentPlace(place);
				ScreenNavigator.getInstance().getScreen().updateSnackbarAction(LogbookState.getInstance().siteList.isPlaceSelected(1));
				setItemSelected(tag.holder.getAdapterPosition(), place.selected);
				setSelectedBackground((ViewGroup)v.getParent(), place.selected, 200);
			}
		};

		public final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        	@Override
			public boolean onLongClick(View v) {
        		// A long press is forwarded to the avatar view, so it acts exactly like tapping
        		// the avatar.
        		TextView avatarNumTick =  v.findViewById(R.id.dive_avatar_num_tick);
	        	itemClickListener.onClick(avatarNumTick);					
        		return true;
        	}
        };

	public final View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {

			// With no selection active, a row tap opens the place; otherwise it toggles selection
			// like an avatar tap.
			if(!ActionModeManager.getInstance().hasSelection()) {
				PlaceTag tag = (PlaceTag)v.getTag();
				Place place = tag.place;

				// The data source's current place is set first, because both show paths read
				// getSelectedPlace back from it.
				ScreenNavigator.getInstance().getScreen().pageController.getDataSource().setCurrent(place);

				if(ScreenNavigator.getInstance().getScreen().isSinglePane()) {
					// In single pane the place is shown 250 ms later, and the runnable reads the
					// selected place again when it runs.
					v.postDelayed(new Runnable(){
						@Override
						public void run(){
							ScreenNavigator.getInstance().showPlace(ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getSelectedPlace());
						}
					}, 250);
				}
				else {
					ScreenNavigator.getInstance().showPlace(ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getSelectedPlace());
				}

				// In two-pane mode the selector indicator has to move, so the tapped row and the
				// previously current row are redrawn.
				if(!ScreenNavigator.getInstance().getScreen().isSinglePane()) {
					int r = tag.holder.getAdapterPosition();
					if(r!=RecyclerView.NO_POSITION){
						notifyItemChanged(r);
					}
					// currentHolder still holds the old holder here, because no rebind has run
					// since the tap.
					if(currentHolder!=null && currentHolder.getAdapterPosition()>=0) { //deselect previous
						notifyItemChanged(currentHolder.getAdapterPosition());
					}
					// The new current group row is compared with the remembered group holder. When
					// they differ, both rows are redrawn.
					r = computeCurrentRow();
					if(currentGroupHolder!=null && r!=currentGroupHolder.getAdapterPosition()) {
						if(currentGroupHolder.getAdapterPosition()>=0){ //deselect previous
							notifyItemChanged(currentGroupHolder.getAdapterPosition());
						}
						notifyItemChanged(r);
					}
				}
			}
            else {
	        	TextView avatarNumTick =  v.findViewById(R.id.dive_avatar_num_tick);
            	itemClickListener.onClick(avatarNumTick);
            }
        }
	};

	/*
	 * Row of the current place's group: group index plus the rows of the expanded groups before it
	 */
	public final int computeCurrentRow() {
		// Walks the sections in order. getSectionPosition(s) is taken as the index of the first
		// place in section s, and each expanded section before the current one adds its place
		// count. Example: sections start at 0, 3 and 7, section 0 is expanded, and the index is 5.
		// Section 0 fails 3 > 5 and adds 3. Section 1 passes 7 > 5, so the method returns 1 + 3 =
		// 4. The loop ends only when some section start exceeds the index.
		int pos = ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getIndex();

		int removed = 0;
		int section = 0;
		while(true){
			if(ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getSectionPosition(section + 1) > pos){
				return section + removed;
			}
			if(ScreenNavigator.getInstance().getScreen().pageController.getDataSource().isSectionExpanded(section)) {
				removed += (ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getSectionPosition(section + 1) - ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getSectionPosition(section));
			}
			section++;
		}
	}

    public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
	    @Override
	    public void onAnimationEnd(Animator anim) {
	    	// Stops later binds from starting animateSelection again.
	    	animating = false;
	    }
	    
	    @Override
	    public void onAnimationCancel(Animator anim) {}
	    
	    @Override
	    public void onAnimationStart(Animator anim) {}
	    
	    @Override
	    public void onAnimationRepeat(Animator anim) {
	        // The target is the animated avatar view, and its tag decides which face to draw.
	        View iv = (View)((ObjectAnimator) anim).getTarget();

	        if(iv.getTag() instanceof PlaceTag) {
				PlaceTag tag = (PlaceTag)iv.getTag();
				Place place = tag.place;
				TextView avatarNumTick = (TextView)iv;

				// A selected place gets the selection mark. Otherwise the place's picture is used,
				// and the letter avatar is the fallback.
				boolean set = false;
		        if(place!=null){
					boolean selected = place.selected;
					if(selected){
						setSelectedVisible((DiveViewHolder)tag.holder, selected);
						set = true;
					}
				}
		        if(!set){
			        // A null place, or bindBitmap returning false, means there is no picture. The
			        // background is then mutated before it is recolored, so the color change does
			        // not spread to other views sharing the drawable.
			        if(place==null || !bindBitmap(place.pictures, place.prefPic, tag.holder, avatarNumTick)){
				        /*
				         * Set up a letter avatar with color
				         */
				        avatarNumTick.setBackgroundResource(R.drawable._shape_round_color56dp);
				        ((GradientDrawable)avatarNumTick.getBackground().mutate()).setColor(tag.color);
				        avatarNumTick.setText(tag.siteName);
			        }
	        	}
		        return;
			}

	        // Group avatars carry the group itself as their tag and show a check or an empty
	        // circle to match the group's selection.
	        if(iv.getTag() instanceof EquipmentSet) {
				EquipmentSet tag = (EquipmentSet)iv.getTag();
				ImageView avatarTick = (ImageView) iv;
				if(tag.isSelected()) {
					avatarTick.setImageResource(R.drawable.outline_check_circle_black_24);
				}
				else {
					avatarTick.setImageResource(R.drawable.outline_panorama_fish_eye_black_24);
				}
			}
	    }
	};

	public LayoutInflater inflater;
    /**
     * Static, so the static getSiteName can use it. Every constructor overwrites it from its own
     * context.
     */
    public static CharSequence noSiteText;
	public StringBuilder textBuilder;
    
    public PlaceListAdapter(Context context, List<EquipmentSet> mList, int headerRes) {
		super(mList);

		inflater = LayoutInflater.from(context);
		this.headerRes = headerRes;
		textBuilder = new StringBuilder();
		new Formatter(textBuilder);
		noSiteText = context.getText(R.string.diveinfo_hint_nf_site);
	}
    
	@Override
	public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The empty view is assumed to be a TextView.
		if(headerRes > 0) {
			((TextView)holder.itemView).setText(headerRes);
		}
		else {
			((TextView)holder.itemView).setText("");
		}
	}

	@Override
    public DiveViewHolder onCreateChildViewHolder(ViewGroup parent) {
		
		// Row click either opens the place or toggles it, long click toggles it, and the avatar
		// listener is handed to the holder.
		View itemViewRef = inflater.inflate(R.layout.dl_list_item_icon_large_text_v4_mat, parent, false);

		itemViewRef.setOnClickListener(rowClickListener);
		itemViewRef.setOnLongClickListener(itemLongClickListener);
    
        return new DiveViewHolder(itemViewRef, itemClickListener);
    }
		 		
    @Override
    public DiveGroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {

		View itemViewRef = inflater.inflate(R.layout.dl_list_group_icon_text_mat, parent, false);

        return new DiveGroupViewHolder(itemViewRef, groupClickListener);
    }

	@Override
	public Animator.AnimatorListener createAnimatorListener() {
		return animatorListener;
	}

	public static String getSiteName(Place place) {
		// A null or empty site falls back to the not-found hint. If no adapter has been built yet,
		// it falls back to an empty string.
		if(place.site!=null && !place.site.equals("")) {
			return place.site;
		}
		if(noSiteText!=null) {
			return noSiteText.toString();
		}
		return "";
	}
	
	public static void appendLocation(Place place, StringBuilder sb) {
		// Clears sb, then joins country, region and water name with ", ", skipping an empty region
		// or water name. For example, country "Malta", an empty region and water "Med" give
		// "Malta, Med".
		boolean regionFlag = (place==null || place.region==null || place.region.equals(""));
		boolean waterFlag = (place==null || place.waterName==null || place.waterName.equals(""));
		sb.setLength(0);
		String s;
		
		s = place.country; 			
		if(s!=null) sb.append(s);
				
		if(!regionFlag) {
			// The separator is added only after text, so an absent country leaves no leading
			// comma.
			if(sb.length()>0) sb.append(", ");
			sb.append(place.region);
		}
		if(!waterFlag) {
			if(sb.length()>0) sb.append(", ");
			sb.append(place.waterName);
		}
	}

	@Override
	public void onBindGroupViewHolder(final DiveGroupViewHolder holder, final int pos, EquipmentSet group) {
		((PlaceGroup)group).holder = holder;
		// The label color is fixed to opaque white.
		holder.groupLabel.setTextColor(0xFFFFFFFF);
		holder.groupLabel.setText(((PlaceGroup)group).name);

		// The icon is not reset while its animation is running, so a rebind does not cut the
		// animation short.
		boolean animated = holder.avatarTick.getAnimation() != null
			&& holder.avatarTick.getAnimation().hasStarted()
			&& !holder.avatarTick.getAnimation().hasEnded();
		if(!animated) {
			if (group.isSelected()) {
				holder.avatarTick.setImageResource(R.drawable.outline_check_circle_black_24);
			} else {
				holder.avatarTick.setImageResource(R.drawable.outline_panorama_fish_eye_black_24);
			}
		}

		// The group selector shows only in two-pane mode, and only when the group holds the
		// current place. That same group's holder is recorded for rowClickListener.
		boolean visible = group.getItems().contains(ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getSelectedPlace());
		holder.diveSelector.setVisibility(!ScreenNavigator.getInstance().getScreen().isTwoPane()||!visible ? View.GONE : View.VISIBLE);

		if (visible) {
			currentGroupHolder = holder;
		}
		holder.avatarTick.setTag(group);
	}

	@Override
	public void onBindChildViewHolder(DiveViewHolder holder, int pos, Object object) {
		bindPlace(holder, pos, object);
	}

	public void bindPlace(DiveViewHolder holder, int pos, Object object){

		Place place = (Place)object;
		// Compares by identity with the data source's selected place.
		boolean current = (place==ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getSelectedPlace()) ;

		if(current) {
			currentHolder = holder;
			holder.itemSelector.setVisibility(!ScreenNavigator.getInstance().getScreen().isTwoPane() ? View.GONE : View.VISIBLE);
		}
		else {
			holder.itemSelector.setVisibility(View.GONE);
		}

		holder.firstLine.setText(getSiteName(place));
		appendLocation(place, textBuilder);
		holder.diveInfo.setText(textBuilder.toString());
		holder.printRating.setImageResource(DiveInfoAdapter.ratingStarsDrawable(place.rating));

		String si = MainScreenController.getInitial(place.site);
		int color = MainScreenController.getLetterColor(si);
		PlaceTag placeTag = new PlaceTag(place, holder, si, color);
		holder.itemView.setTag(placeTag);
		holder.avatarNumTick.setTag(placeTag);

		// A selection change animates once, and the flag is then cleared, so later binds draw the
		// state directly.
		if(place.uiChanged == 1){
            place.uiChanged = 0;
			animateSelection(holder, holder.avatarNumTick, place.selected);
		}
		else {
			setSelectedVisible(holder, place.selected);
		}
		// The last place in a group hides its separator.
		holder.childSeparator.setVisibility(place.lastInGroup ? View.GONE : View.VISIBLE); //adjust separator

		boolean fl = (place==null || !bindBitmap(place.pictures, place.prefPic, holder, holder.avatarNumTick));
		if(fl){
			/*
			 * Set up a letter avatar with color
			 */
			holder.avatarNumTick.setBackgroundResource(R.drawable._shape_round_color56dp);
			((GradientDrawable) holder.avatarNumTick.getBackground().mutate()).setColor(color);
			holder.avatarNumTick.setText(si);
		}

		setSelectedBackground(holder.layoutTop, place.selected, 1);

		// While an animation is marked running, each rebind restarts the avatar animation.
		if(animating) {
			 animateSelection(holder, holder.avatarNumTick, place.selected);
		}
	}

	@Override
	public void onBitmapReady(Entry entry, Bitmap srcBmp, int pos, Bitmap roundedCropped) {
		if(pos!=RecyclerView.NO_POSITION) {
			notifyItemChanged(pos);
		}
	}

	public final void fixCurrentPlace(Place place) {
		// Acts only when the place was just deselected, hasSelectedCount(0) is false, and the
		// place was the current place. It then picks the first selected place in data-source
		// order. If none is found, currentPlace is left unchanged.
		if(!place.selected && !ActionModeManager.getInstance().hasSelectedCount(0) && LogbookState.getInstance().currentPlace ==place){
			//user has deselected the current place
			//the current place should be assigned as one of selected places
			for(int k = 0; k < ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getPlaceCount(); k ++) {
				Place siteInfo = ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getPlace(k);
				if(siteInfo.selected){
					LogbookState.getInstance().currentPlace = siteInfo;
					break;
				}
			}
		}
	}

	/**
	 * Gives every child the group's selection state. Only places whose state actually changed are
	 * flagged and counted, so the shared count stays consistent. The snackbar is updated once, at
	 * the end.
	 */
	public void applyGroupSelection(EquipmentSet group){
		for(int k=0; k < group.getItems().size(); k++){
			Place place = (Place)group.getItems().get(k);
			boolean changed = group.isSelected() != place.selected;
			place.selected = group.isSelected();
			if(changed){
				place.uiChanged = 1;
			}
			if(changed) {
				if (place.selected) {
					if(ActionModeManager.getInstance().hasSelectedCount(0)) {
						LogbookState.getInstance().currentPlace = place;
					}
					ActionModeManager.getInstance().addSelection(131072, 1);
				} else {
					ActionModeManager.getInstance().addSelection(131072, -1);
				}
			}
			fixCurrentPlace(place);
		}
		ScreenNavigator.getInstance().getScreen().updateSnackbarAction(LogbookState.getInstance().siteList.isPlaceSelected(1));
	}
	
}
