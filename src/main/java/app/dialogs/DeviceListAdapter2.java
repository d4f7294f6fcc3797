/*
 * Builds an expandable list of dive computer models grouped by brand, with all rows read from one
 * shared list in the logbook cache. Entries in that list serve as groups, and each group's rank is
 * the list index where its children start, so the number of children is the gap to the next
 * entry's rank. Each child row shows the model name and its connection type. Only rows that
 * support serial carry a clickable underlined label, and tapping one opens a web page through the
 * main activity.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalix.divemateusb.R;

import app.dive.ItemHolder;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.computers.DiveComputerInterface;
import app.dive.settings.AppSettings;

public class DeviceListAdapter2 extends BaseExpandableListAdapter  implements View.OnClickListener {

	public LayoutInflater layoutInflater;
	/**
	 * One shared label for every row; the constructor underlines it from the fifth character
	 * onward, so each new adapter sets the span again on the same object.
	 */
	public final static SpannableString fusionLabel;
	static {
		Color.rgb(140,140,255);
		fusionLabel = new SpannableString( "via FusionIR" );
	}


	public DeviceListAdapter2(Context context){
		layoutInflater = LayoutInflater.from(context);
		fusionLabel.setSpan( new UnderlineSpan(), 4, fusionLabel.length(), 0);
	}



	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder childHolder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.dc_sellist_item, parent,
					false);
			childHolder = new ChildHolder();
			childHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_top);
			childHolder.title = (TextView) convertView.findViewById(R.id.tvGroup);
			childHolder.status = (TextView) convertView.findViewById(R.id.dc_iftype);
			childHolder.status.setOnClickListener(this);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}

		// Child rows are read from the same list as the groups, offset by the group's rank: if
		// group 0 has rank 4, its child 2 is entry 6.
		int no = childPosition+LogbookState.getInstance().cache.models.get(groupPosition).rank;

		final ItemHolder item = LogbookState.getInstance().cache.models.get(no);

		final DiveComputerInterface dc = item.entry;
		boolean fusionSupp = dc.supportsSerial();
		// The tag tells onClick whether this row's label should react, and clickability is turned
		// off for the other rows.
		childHolder.status.setTag(fusionSupp ? 1 : 0);
		childHolder.status.setClickable(fusionSupp);

		childHolder.title.setText(item.name);
		// Serial support wins over the other two labels; otherwise the choice between USB OTG and
		// Bluetooth follows needsPreparation.
		childHolder.status.setText(fusionSupp ? fusionLabel : (dc.needsPreparation() ? "via USB OTG" : "via Bluetooth" ));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int no = 0;
		// a group's children lie between its rank and the next group's rank
		try {
			// With group ranks 4 and 7, group 0 has 3 children.
			no = LogbookState.getInstance().cache.models.get(groupPosition+1).rank
					- LogbookState.getInstance().cache.models.get(groupPosition).rank;
		} catch (Exception e)
		{
			// A missing next entry, or any other failure, makes the group look empty instead of
			// throwing.
			no = 0;
		}
		return no;
	}

	@Override
	public Object getGroup(int groupPosition) {
		int id = groupPosition;
		String name = LogbookState.getInstance().cache.models.get(id).name;
		return name==null ? "----" : name;
	}

	@Override
	public int getGroupCount() {
		// The group count is read from the rank of the last list element, not from the list size.
		return (LogbookState.getInstance().cache.models!=null) ?
				LogbookState.getInstance().cache.models.lastElement().rank : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder groupHolder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.dc_list_group, parent, false);
			groupHolder = new GroupHolder();
			groupHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_top);
			groupHolder.title = (TextView) convertView.findViewById(R.id.tvGroup);
			groupHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
			groupHolder.layout.setBackgroundResource(R.drawable.list_parent_drawable);
			groupHolder.layout.setEnabled(false);

			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}

		// Unlike getChildrenCount, this lookup is not guarded, so the entry after this group must
		// exist.
		int no = LogbookState.getInstance().cache.models.get(groupPosition+1).rank - LogbookState.getInstance().cache.models.get(groupPosition).rank;

		final ItemHolder item =  LogbookState.getInstance().cache.models.get(groupPosition);

		groupHolder.title.setText(String.format( "%s (%d)", item.name, no));
		groupHolder.title.setTextColor(Color.WHITE);

		// The logo is shown only when the purchase manager reports the feature named after this
		// brand as enabled.
		boolean feature_enabled = PurchaseManager.getInstance().checkFeature( item.name, 0, 0, 0);

	    groupHolder.logo.setVisibility(feature_enabled ? View.VISIBLE : View.GONE);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public class GroupHolder {
		public RelativeLayout layout;
		public TextView title;
		public ImageView logo;
	}

	public class ChildHolder {
		public RelativeLayout layout;
		public TextView title;
		public TextView status;
	}

	@Override
	public void onClick(View v) {
		// The tag was stored as an Integer in getChildView and is unboxed here; 1 marks a
		// serial-capable row and 0 any other row.
		int i = (int)v.getTag();
		if (i>0) {
			Intent launchNewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.vendor.example"));
			AppSettings.mainActivity.startActivity(launchNewIntent);
		}


	}
}
