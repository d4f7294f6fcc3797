/*
 * Lists place search results held by GeoService2 and, when one is tapped, moves the map's stored
 * state and camera onto that point, then finishes with result 1. While started, the activity holds
 * a binding to GeoService: onStart binds and onStop unbinds. Tracking starts when the service
 * connects and on each resume, and stops on pause. A child activity returning 11 makes this one
 * finish with 11 as well, passing it on to its own caller. Dialog creation and preparation are
 * handed to the shared DialogManager and MapDialogs.
 */
package com.brilalix.mapoverlay;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.DialogManager;
import app.alvezo.GeoPoint;
import app.map.GeoService2;
import app.map.MapDialogs;
import app.map.MapManager;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;

public class PlainList extends ListActivity{
	/**
	 * Created in onCreate and reused for every bind and unbind, so it exists before onStart first
	 * needs it.
	 */
	public ServiceConnection serviceConnection;
	public GeoService geoService;
	/**
	 * Guards unbindService so that unbinding only follows a bind; unbinding a connection that is
	 * not bound throws IllegalArgumentException.
	 */
	public boolean bound=false;
	
	public void onCreate(Bundle savedInstanceState) {
		AppSettings.setActivity(this);
		super.onCreate(savedInstanceState);
        // Result 1 stands if the user leaves without choosing; onListItemClick sets the same code,
        // and only a child's 11 changes it.
        setResult(1);	        
        ItemAdapter adapter=new ItemAdapter(this); 
        setListAdapter(adapter);
        setContentView(R.layout.plain_list_activity_view);
        registerForContextMenu(getListView());  
        setTitle(R.string.title_results);
        Drawable d = getResources().getDrawable(R.color.solid_grey);
		getListView().setDivider(d);
		getListView().setDividerHeight(1);
		
        serviceConnection=new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder arg1) {
				geoService=(GeoService) ((GeoServiceBase.LocalBinder)arg1).getService();
				// Tracking also starts here because binding is asynchronous, so onResume usually
				// runs while geoService is still null.
				geoService.startTracking();
			}
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				geoService=null;
			}
		};

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==11) {
			setResult(11);
			finish();
		}
	}

	public Dialog onCreateDialog(int id) {
        Dialog dialog=DialogManager.getInstance().createDialog(this, id);
        // DialogManager gets the first chance; an id it returns null for falls through to
        // MapDialogs, and null from both goes back to the framework.
        if (dialog==null) dialog=MapDialogs.getInstance().createDialog(this, id);
        return dialog;			
 
	}
	/**
	 * called just before a dialog is shown to the user
	 */

	public void onPrepareDialog(int id, Dialog dialog) {
		// Both managers receive every id, so each has to ignore ids it did not create.
		DialogManager.getInstance().prepareDialog(this, id, dialog);
		MapDialogs.getInstance().prepareDialog(this, id, dialog);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

 	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int action = event.getAction();
		switch(action) {
		case KeyEvent.ACTION_DOWN:
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
			  // Sets the shared errorCount to 1 before normal back handling, the same value
			  // onListItemClick sets on a selection.
			  AppSettings.errorCount=1;// back
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	  // click on item closes activity, and centers Map on item
		super.onListItemClick(l, v, position, id);
		// position indexes the shared results list directly, matching how ItemAdapter maps rows to
		// results.
		GeoPoint item=GeoService2.getInstance().results.get(position).coordinate;
		MapManager.getInstance().mapStateB.longitude=item.longitude;
		MapManager.getInstance().mapStateB.latitude=item.latitude;
		// Leaves the stored map state, the camera target and the camera centre all on the item,
		// then requests a redraw and centres on mapStateB.
		MapManager.getInstance().layoutCenter.trackingModel.setNavMode(0);
		MapManager.getInstance().layoutCenter.trackingModel.cameraState.targetX=item.longitude;
		MapManager.getInstance().layoutCenter.trackingModel.cameraState.targetY=item.latitude;
		MapManager.getInstance().layoutCenter.trackingModel.cameraState.centerX=item.longitude;
		MapManager.getInstance().layoutCenter.trackingModel.cameraState.centerY=item.latitude;
		MapManager.getInstance().layoutCenter.trackingModel.requestRedraw();
        MapManager.getInstance().layoutCenter.trackingModel.centerOn(MapManager.getInstance().mapStateB);
        AppSettings.errorCount=1;// back
        setResult(1);
        finish();
	}
	@Override
	public void onPause() {
		super.onPause();
		AppSettings.resetTempFlags(this);
		if (geoService!=null)
			geoService.stopTracking();
		// Clears the shared AppSettings.geoService on every pause; CompassView skips drawing while
		// it is null.
		AppSettings.geoService=null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppSettings.applyFullscreen(this);
 		if (geoService!=null)
 			geoService.startTracking();
  		AppSettings.applyKeepScreenOn(this);
	}
	@Override
	public void onStart() {
		super.onStart();
		bindGeoService();
	}
	@Override
	public void onStop() {
		super.onStop();
		unbindGeoService();
	}
	public final void bindGeoService(){
		bindService(new Intent(this, GeoService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		bound=true;
	}
	public final void unbindGeoService(){
		if (bound) {
			unbindService(serviceConnection);
			bound=false;
			// Cleared here because onServiceDisconnected is only called when the connection is
			// lost unexpectedly, not on an explicit unbind.
			geoService=null;
		}
	}
	public static class ItemAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public ItemAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return GeoService2.getInstance().results.size();
		}

		/**
		 * Returns the position itself rather than a result; row data is read from GeoService2
		 * results directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;

			// Recycled rows reuse the ViewHolder kept in the view's tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				view = inflater.inflate(R.layout.list_item_text, null);
				holder = new ViewHolder();
				holder.layoutTop=(LinearLayout) view.findViewById(R.id.layout_top);
				holder.textView = (TextView) view.findViewById(R.id.text);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// Row text is the result's name and country name joined by a comma and a space.
			holder.textView.setText(GeoService2.getInstance().results.get(position).name+", "+GeoService2.getInstance().results.get(position).countryName);
			return view;

		}
		public static class ViewHolder {
			public LinearLayout layoutTop;
			public TextView textView;
		}
	}
}
