/*
 * Shows a titled dialog listing GalmeDexAdapter items. Tapping an item dismisses the dialog and
 * passes that item to purchasePack on the static manufacturerListener, so that field needs a value
 * before any tap.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dive.GalmeDexAdapter;

import com.brilalix.divemateusb.R;

public class ManufacturerDialog extends InfoDialogFragment2 {

	public static ManufacturerDialog newInstance() {
		ManufacturerDialog frag = new ManufacturerDialog();
		Bundle args = new Bundle();

		args.putInt("layoutID", -1);
		args.putInt("titleID", R.string.select_manufacturer);
		args.putInt("actionID", -1);

		frag.setArguments(args);
		return frag;
	}

	public static PurchasePacksFragment manufacturerListener;
	
	@Override
	public View createContentView() {

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// Inflated with no parent, so the returned view is the layout's own root.
		View dcListView = inflater.inflate(R.layout.dlg_dcmanufacturer, null);

		ListView lv = (ListView) dcListView.findViewById(R.id.simple_list);

		// The divider drawable comes from a color resource and is drawn 1 px high.
		lv.setDivider(getActivity().getResources().getDrawable(R.color.solid_grey));
		lv.setDividerHeight(1);

		final GalmeDexAdapter adapter = new GalmeDexAdapter(getActivity(), R.layout.dc_spinner_text_medium);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// dismiss runs before purchasePack; the adapter item at the tapped position is
				// passed as it is.
				dismiss();
				manufacturerListener.purchasePack(adapter.getItem(position));
			}

		});

		return dcListView;
	}
}
