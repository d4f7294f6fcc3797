/*
 * Shows a list of marker icons with their names. Tapping one stores the name as the session token
 * in SessionManager and, in some modes, appends a point and that name to a track file before
 * finishing with result 120. Rows come from the nested adapter, which reads MarkerRenderer's
 * bitmap map live by position. GeoService is bound in onStart and unbound in onStop. The
 * connection callback made in onCreate stores the service and starts tracking, while onPause and
 * onResume stop and restart it. The first visible row is saved on pause and restored on create.
 */
package com.brilalix.mapoverlay;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.DialogManager;
import app.dialog.MarkerRenderer;
import app.map.MapManager;
import app.map.PlacemarkStore;
import app.map.TrackLogger;
import app.dive.settings.AppSettings;
import app.alvezo.GpsState;
import app.alvezo.SessionManager;

import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;

public class SelectPOI extends ListActivity {

	/**
	 * Set only through setService from the connection callback, so it is null until the service
	 * connects and again after disconnectService.
	 */
	public GeoServiceBase   service;
	/**
	 * Becomes true as soon as the bind is requested, not when the connection arrives;
	 * disconnectService checks it so unbindService runs once per bind.
	 */
	public boolean bound = false;
	/**
	 * Built in onCreate, so it already exists when onStart calls connectService.
	 */
	public ServiceConnection serviceConnection;
	
    /**
     * Holds no copy of the data: count, labels and icons are read from the MarkerRenderer
     * singleton on each call, so the list follows that map's current contents and iteration order.
     */
    public static class PoiAdapter extends BaseAdapter {
    	
        public LayoutInflater inflater;
    	
        public PoiAdapter(Context context) {
    		inflater = LayoutInflater.from(context);
    	}
    	
        @Override
        public int getCount() {
        	return MarkerRenderer.getInstance().bitmaps.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; item clicks use the position to look the entry up in
            // the map again.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
			ViewHolder holder;  
			  
			// Inflates a row only when there is no recycled view, and keeps the child lookups in a
			// ViewHolder tag so reused rows skip findViewById.
			if (convertView == null) {  
				convertView = inflater.inflate(R.layout.list_tour_icon_text, null);  
				  
				holder = new ViewHolder();  
				holder.label = convertView.findViewById(R.id.text);  
				holder.icon  = convertView.findViewById(R.id.icon);
			
				convertView.setTag(holder);  
			}
			else {  
				holder = (ViewHolder) convertView.getTag();  
			}  
			
			// A focusable button inside a list row takes the click, so the icon is made
			// unfocusable to let the row reach onListItemClick.
			holder.icon.setFocusable(false);
			holder.icon.setFocusableInTouchMode(false);
			// Position n takes the n-th key here and the n-th value on the next line; both come
			// from the same map state, so each label matches its icon.
			holder.label.setText(MarkerRenderer.getInstance().bitmaps.keySet().toArray()[position].toString());
			holder.icon.setImageBitmap((Bitmap)MarkerRenderer.getInstance().bitmaps.values().toArray()[position]);
			return convertView;
		}
        
        public static class ViewHolder {  
				public TextView   label;  
				public ImageButton icon;
		}
    }
    
	/**
	 * BIND_AUTO_CREATE starts the service if it is not running; the service reference arrives
	 * later through the connection callback.
	 */
	public final void connectService() {
    	Intent intent = new Intent(this, GeoService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);    
        bound = true;
    }
	
	public final void disconnectService() {
		if (bound) {
			unbindService(serviceConnection);	
			bound = false;
			service = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // Any child result of 11 is passed on as this activity's own result before it closes, so
	   // that result travels further up the stack.
	   if(resultCode == 11) {
	      this.setResult(11);
		  finish(); // pass on exit result
	   }
	}
	
	@Override
	public void onCreate(Bundle icicle) {
        // Registers this activity with AppSettings before the framework's onCreate runs.
        AppSettings.setActivity(this);
		super.onCreate(icicle);
		this.setListAdapter(new PoiAdapter(this));

		this.setContentView(R.layout.custom_list_activity_view);
		this.setTitle(R.string.title_selpoi);
		
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the row that onPause saved under the same key, with 0 (the top) on first use.
        int toprow  = settings.getInt("data_selpoi_toprow", 0);
	    this.getListView().setSelection(toprow);
	    
		getListView().setDivider(null);
	    getListView().setDividerHeight(0);
		// Tracking starts here as well as in onResume, because onResume can run before the binder
		// arrives while the service is still null.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder _service) {
				setService(SelectPOI.this, ((GeoServiceBase.LocalBinder) _service).getService());
	    		getService(SelectPOI.this).startTracking();
	        }

			@Override
	        public void onServiceDisconnected(ComponentName arg0) {
	        	setService(SelectPOI.this, null);
	        }
	    }; 
	}

	public static GeoServiceBase getService(SelectPOI poi) {
		return poi.service;
	}

	/**
	 * Static accessors used by the anonymous connection and the lifecycle methods; setService
	 * returns the value it stored.
	 */
	public static GeoServiceBase setService(SelectPOI poi, GeoServiceBase _service) {
		poi.service = _service;
		return _service;
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		DialogManager dlg = DialogManager.getInstance();
		return dlg.createDialog(this,id);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
      	// The back key sets errorCount to 1, as every exit path in onListItemClick does, and then
      	// leaves the default handling to close the activity.
      	if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
      		AppSettings.errorCount = 1;
      	}
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * zoomLevel selects the branch. Levels 2 and 3 only update the session, level 0 writes to the
	 * recording tour, and level 1 writes to the pending track. Any other case closes without
	 * setting a result.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if ((SessionManager.getInstance().zoomLevel == 2) || (SessionManager.getInstance().zoomLevel == 3)) {
			SessionManager.getInstance().userName = "";
			SessionManager.getInstance().token = MarkerRenderer.getInstance().bitmaps.keySet().toArray()[position].toString();
			SessionManager.getInstance().region = "";
			SessionManager.getInstance().lastKey = "";
			// The position is copied from the current fix only when the session's changed flag is
			// set; otherwise a zero timestamp is left in currentPosition.
			if (!SessionManager.getInstance().changed) SessionManager.getInstance().currentPosition.timestamp = 0;
			else {
				SessionManager.getInstance().currentPosition.copyFrom(GeoServiceBase.currentFix);
			}
			AppSettings.errorCount = 1;
			this.setResult(120);
			finish(); // pass on exit result
		} 
		else 
		if ((SessionManager.getInstance().zoomLevel == 0) && (GeoService.currentTourRecorder != null) && ((GpsState.getInstance().latitude != 0) || (GpsState.getInstance().longitude != 0))) { 
			SessionManager.getInstance().userName = GeoService.currentTourRecorder.getTourStore().getRecord().name;
			SessionManager.getInstance().token = MarkerRenderer.getInstance().bitmaps.keySet().toArray()[position].toString(); 
			SessionManager.getInstance().region = "";
			SessionManager.getInstance().lastKey = "";
			SessionManager.getInstance().currentPosition.copyFrom(GeoServiceBase.currentFix);
			TrackLogger t = GeoService.currentTourRecorder.getTourStore();
			// The file is reopened for append, gets one point at the current fix and the chosen
			// name, and is then measured and closed.
			t.reopenForAppend();
			t.addPoint(1, 1, 0, 0, true, 0, GeoServiceBase.currentFix);
			t.writeName(t.getRecord(), SessionManager.getInstance().token);
			// -1 stays as the value if reading the file length throws; otherwise the file's byte
			// length after the write is stored.
			SessionManager.getInstance().refreshInterval = -1;
			try {
				SessionManager.getInstance().refreshInterval = (int) t.getRecord().file.length();
			}
			catch (Exception ex) {
			}
			t.close();
			AppSettings.errorCount = 1;
			this.setResult(120);
			finish(); // pass on exit result
		} 
		else 
			if ((SessionManager.getInstance().zoomLevel == 1) && (AppSettings.geoService.pendingTrack != null)) { 
				SessionManager.getInstance().userName = AppSettings.geoService.pendingTrack.getRecord().name;
				SessionManager.getInstance().token = MarkerRenderer.getInstance().bitmaps.keySet().toArray()[position].toString();
				SessionManager.getInstance().region = "";
				SessionManager.getInstance().lastKey = "";
				// Uses the map's center point rather than a GPS fix and clears the timestamp,
				// since the position was not measured.
				SessionManager.getInstance().currentPosition.copyFrom(MapManager.getInstance().layoutCenter.trackingModel.getCenterPoint());
				SessionManager.getInstance().currentPosition.timestamp = 0;
				TrackLogger t = AppSettings.geoService.pendingTrack;
				t.reopenForAppend();
				t.addPoint(1, 1, 0, 0, true, 0, SessionManager.getInstance().currentPosition);
				t.writeName(t.getRecord(), SessionManager.getInstance().token);
				SessionManager.getInstance().refreshInterval = -1;
				try {
					SessionManager.getInstance().refreshInterval = (int) t.getRecord().file.length();
				}
				catch (Exception ex) {
				}
				t.close();
				AppSettings.errorCount = 1;
				this.setResult(120);
				finish(); // pass on exit result
			} else {
			// With no matching mode the activity closes without setResult, so the caller does not
			// receive 120.
			AppSettings.errorCount = 1;
			finish(); 
		}
	}

    @Override
	public void onPause() {
		super.onPause();
        // Pausing stops tracking, clears the global service reference and the session's changed
        // flag, and saves the first visible row for onCreate to restore.
        AppSettings.resetTempFlags(this);
        if(getService(this) != null) {
        	getService(this).stopTracking();
		}
        AppSettings.geoService = null;
        SessionManager.getInstance().changed = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("data_selpoi_toprow", this.getListView().getFirstVisiblePosition());
        // commit() writes synchronously, so the row is saved before the pause completes.
        editor.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        AppSettings.applyFullscreen(this);
        // The service is null on the first resume if the bind has not completed; the connection
        // callback then starts tracking.
        if(getService(this) != null) {
	        getService(this).startTracking();
		}
        AppSettings.applyKeepScreenOn(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		connectService();
	}
	
	@Override
	public void onStop() {
        super.onStop();
        disconnectService();
	}
	
}
