/*
 * Holds the views of one expandable group row and turns its expand arrow as the group opens or
 * closes. The constructor looks up the row's child views and sends clicks on the avatar tick to
 * the listener supplied by the caller. setExpanded sets the arrow angle directly, while
 * onExpansionToggled plays a short rotation.
 */
package app.dialogs;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.GroupViewHolder;
import com.brilalix.divemateusb.R;

@TargetApi(11)
public class DiveGroupViewHolder extends GroupViewHolder implements CompoundButton.OnCheckedChangeListener
{
	public ImageView expandArrow;
	public TextView groupLabel;
	public View diveSelector;
	public RelativeLayout topLayout;
	public ImageView avatarTick;
	public ObjectAnimator arrowAnimator = null;
	/**
	 * Both arrow methods check this flag, which is true on API 11 and above.
	 */
	public static final boolean animSupported =  (Build.VERSION.SDK_INT >= 11);
	
	static
	{
		Color.rgb(140, 140, 255);
	}

	public DiveGroupViewHolder(View itemView, View.OnClickListener listener) 
	{
		super(itemView);
		topLayout  = (RelativeLayout) itemView.findViewById(R.id.layout_top);
		diveSelector = (View) itemView.findViewById(R.id.dive_selector);
		groupLabel = (TextView) itemView.findViewById(R.id.tvGroup);
		expandArrow = (ImageView) itemView.findViewById(R.id.parent_list_item_expand_arrow);
		avatarTick = (ImageView) itemView.findViewById(R.id.avatar_num_tick);
		avatarTick.setOnClickListener(listener);
	}

	// rotates the expand arrow with an animation
	@Override
	public void onExpansionToggled(boolean isExpanded)
	{
		super.onExpansionToggled(isExpanded);
		RotateAnimation anim;
        if(animSupported)
        {
    		// Rotates from 180 or -180 degrees back to 0 around the arrow's centre, so expanding
    		// and collapsing turn in opposite directions; fillAfter keeps the final frame after
    		// the 200 ms run.
    		if (isExpanded) 
    			anim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    		else 
    			anim = new RotateAnimation(-180f, 0f,
    					Animation.RELATIVE_TO_SELF, 0.5f,
    					Animation.RELATIVE_TO_SELF, 0.5f);
    
    		anim.setDuration(200);
    		anim.setFillAfter(true);
			expandArrow.startAnimation(anim);
        }
	}

	// sets the expand arrow rotation without animation
	@Override
	public void setExpanded(boolean isExpanded)
	{
		super.setExpanded(isExpanded);
		if(!animSupported)
			return;
        // Expanded rows show the arrow turned 180 degrees, and collapsed rows show it at 0.
        if (isExpanded)
			expandArrow.setRotation(180.0f);
        else
			expandArrow.setRotation(0.0f);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		CheckBox chk = (CheckBox) buttonView;
	}
}
