/*
 * Feeds Bluetooth devices to a list view, adding each device once in the order found and always
 * reporting at least ten rows, with blank rows padding a short list.
 */
package app.dialogs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.divemateusb.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    public List<BluetoothDevice> devices;
    public LayoutInflater inflater;

    public DeviceListAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
        devices = new ArrayList<>();
    }

    /**
     * contains relies on BluetoothDevice.equals, so a repeat discovery adds no row and skips the
     * redraw.
     */
    public void addDevice(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for padding rows past the last device.
     */
    public BluetoothDevice getDevice(int position) {
        if (position < devices.size()) return devices.get(position);
        return null;
    }

    @Override
    public int getCount() {
        // Never fewer than ten rows: with 3 devices this returns 10 and rows 3 to 9 are blank;
        // with 12 it returns 12.
        return devices.size() >= 10 ? devices.size() : 10;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the device; getDevice gives the device.
        return position;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.dc_scan_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.dc_name);
            viewHolder.addressView = (TextView) view.findViewById(R.id.dc_macaddress);
            viewHolder.arrowView = (ImageView) view.findViewById(R.id.dc_arrow);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Blank rows must clear both texts and hide the arrow, because a recycled view may still
        // show an earlier device.
        if (i < devices.size()) {
            BluetoothDevice device = devices.get(i);
            viewHolder.nameView.setText(device.getName());
            viewHolder.addressView.setText("(" + device.getAddress() + ")");
            viewHolder.arrowView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.nameView.setText("");
            viewHolder.addressView.setText("");
            viewHolder.arrowView.setVisibility(View.GONE);
        }
        return view;
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView addressView;
        public ImageView arrowView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public void clear()
    {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Tells a device row from a padding row.
     */
    public boolean hasDevice(int position)
    {
        return position < devices.size();
    }
}
