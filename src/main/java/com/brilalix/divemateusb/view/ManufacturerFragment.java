/*
 * Shows a dialog listing dive computer manufacturers from ManufacturerAdapter. Tapping a row
 * dismisses the dialog and passes that manufacturer to the static packsFragment's purchasePack, so
 * packsFragment must be assigned before the list is used.
 */
package com.brilalix.divemateusb.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilalix.divemateusb.ManufacturerAdapter;
import com.brilalix.divemateusb.R;

public class ManufacturerFragment extends GeneralLayoutFragment {

    /**
     * Shared by all instances and read on item click; if it is still null at that point, the click
     * throws.
     */
    public static PacksFragment packsFragment;
    public static ManufacturerFragment newInstance() {
        ManufacturerFragment f = new ManufacturerFragment();

        Bundle args = new Bundle();
        args.putInt("layoutID", -1);
        args.putInt("titleID", R.string.select_manufacturer);
        args.putInt("actionID", -1);
        f.setArguments(args);

        return f;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected View createView() {
        final Activity a=getActivity();
        LayoutInflater inflater = LayoutInflater.from(a);
        View layout = inflater.inflate(R.layout.dlg_dcmanufacturer, null);

        ListView main = (ListView)layout.findViewById(R.id.simple_list);
        // The divider is drawn from a colour resource at a height of one pixel.
        main.setDivider(getActivity().getResources().getDrawable(R.color.solid_grey));
        main.setDividerHeight(1);

        final ManufacturerAdapter adapter = new ManufacturerAdapter(getActivity(), R.layout.dc_spinner_text_medium);
        main.setAdapter(adapter);
        main.setOnItemClickListener(
                new ListView.OnItemClickListener(){
                    public void  onItemClick(AdapterView<?>  parent, View  view, int position, long  id){
                        // The dialog is dismissed first, and the purchase flow then starts with
                        // the manufacturer at the tapped position.
                        ManufacturerFragment.this.dismiss();
                        packsFragment.purchasePack(adapter.getManufacturer(position));
                    }
                });
        return layout;

    }

}
