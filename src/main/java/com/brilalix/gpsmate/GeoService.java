/*
 * Tracks the distance and bearing to a navigation target, plays distance-triggered sounds and
 * smooths compass readings, passing display updates through a shared handler as numeric message
 * codes. It also saves and restores navigation, tour and map selections in the default
 * SharedPreferences. onCreate builds the handler and a self-reposting tick runnable, creates two
 * sound zones and calls startTracking, which restores state through onStart. If no maps are known,
 * or they changed, a background scan loads them and then sends code 55, which reruns onStart on
 * the handler's thread once maps can be found. savePreferences writes the keys that
 * loadDataPreferences and onStart read back.
 */
package com.brilalix.gpsmate;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import app.dive.settings.AppSettings;
import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;
import app.alvezo.GpsState;
import app.alvezo.PathUtil;
import app.alvezo.SessionManager;
import app.alvezo.Units;
import app.dialog.DialogManager;
import app.map.DistanceFilter;
import app.map.DistanceFilter150;
import app.map.DistanceFilter15;
import app.map.DistanceFilter25;
import app.map.MapManager;
import app.map.PlacemarkStore;
import app.map.RingBuffer;
import app.map.TourRecorder;
import app.map.TrackLogger;
import app.map.TrackOverlay;

import com.brilalix.mapbase.GeoServiceBase;

import java.io.File;

public class GeoService extends GeoServiceBase {

	public TrackLogger pendingTrack = null;
	/**
	 * Checked in array order by checkSoundZones, so when ranges overlap the earlier zone wins;
	 * onCreate fills it with two zones.
	 */
	public SoundZone[] soundZones;
	/**
	 * A distance band with its own playback timing; while playing is true the band cannot trigger
	 * again.
	 */
	public class SoundZone {
		public SoundZone(int u, int l, int r, int p, int t,int sa,boolean _play ) {
			upperBound = u;
			lowerBound = l;
			repeats = r;
			pauseMs = p;
			tailMs = t;		
			playing = _play;
		}
		public boolean playing;
		/**
		 * The bounds are inclusive at both ends in checkSoundZones, so 95 and 105 both fall inside
		 * a 95..105 zone.
		 */
		public int upperBound;
		public int lowerBound;
		public int repeats;
		public int remaining;
		/**
		 * Sleep after each play of the sound, including the last one.
		 */
		public int pauseMs;
		/**
		 * Sleep after the player is released and before playing is cleared, so the zone stays
		 * blocked for this long after its last pause.
		 */
		public int tailMs;
	}

	@Override
	public void refreshRouteTarget() {
		this.updateRouteTarget(false);
	}
	
	@Override
	public void updateRouteTarget(boolean manual) {
		if (AppSettings.fullSyncRequested == true) {
			if ((MapManager.getInstance().layerStore.waypoints.size() != 0)&&(MapManager.getInstance().getDestinationMap() != null)) {
				// findNearest returns -1 when it picks no waypoint; only then are the current
				// tour, mode and applied track point left unchanged.
				int cp = MapManager.getInstance().layerStore.findNearest(GeoServiceBase.currentFix, SessionManager.sharedState, "",manual);
				if (cp != -1) {
					currentTour = SessionManager.sharedState;
					MapManager.getInstance().mode = cp;
					MapManager.getInstance().applyTrackPoint(SessionManager.sharedState.position,true);
				}
				// This runs even when cp is -1, measuring to whatever position the shared state
				// already holds.
				MapManager.getInstance().targetDistance = (int)Units.distance(GeoServiceBase.currentFix, SessionManager.sharedState.position);
				checkSoundZones(MapManager.getInstance().targetDistance);
			}
			else
				if (MapManager.getInstance().pendingTrackPoint!=null) {
					MapManager.getInstance().targetDistance = (int)Units.distance(GeoServiceBase.currentFix, MapManager.getInstance().pendingTrackPoint);
					checkSoundZones(MapManager.getInstance().targetDistance);
				}
		}	
	}
	public int lastPos = -1;
	// plays the sound of the first idle zone containing the distance, once the distance moved by at least 3
	public final void checkSoundZones(int currentDistance) {
		// Sounds play only in demo mode, and lastPos moves only past this guard. Example: lastPos
		// 100 and distance 102 differ by 2, so it returns and lastPos stays 100; distance 97
		// differs by 3, falls in the 95..105 zone and sets lastPos to 97.
		if (AppSettings.demoMode==false || Math.abs(lastPos-currentDistance) < 3) return;
		for (int i=0;i<soundZones.length;i++) {
			if (currentDistance <= soundZones[i].upperBound && currentDistance >= soundZones[i].lowerBound && soundZones[i].playing==false) {
				soundZones[i].remaining = soundZones[i].repeats;
				playZoneSound(soundZones[i]);
				break;
			}
		}	
		lastPos = currentDistance;
	}
	/**
	 * Uses the per-language file named after the session's source and label when both are set and
	 * the file exists, otherwise the default sound.
	 */
	public final void playZoneSound(SoundZone soundZone) {
		String soundFile = AppSettings.rootPath+"Sound/Hut.wav";
		if (SessionManager.sharedState.source!=null&&SessionManager.sharedState.label!=null) {
			// No extension is appended, so the stored file name must match source_label exactly.
			soundFile = AppSettings.rootPath+"Sound/"+AppSettings.languageCode+"/"+SessionManager.sharedState.source+"_"+SessionManager.sharedState.label;
			File f = new File(soundFile);
			if (f.exists() == false ) soundFile = AppSettings.rootPath+"Sound/Hut.wav";
		}
		playSound(soundFile,soundZone);
	}
	/**
	 * Marks the zone busy at once, on the calling thread, so a second distance check made before
	 * the thread starts cannot start a second playback of the same zone.
	 */
	public final void playSound(final String file,final SoundZone sz) {
		sz.playing=true;
		new Thread(new Runnable() { 
			@Override
			public void run() {
				MediaPlayer mp = null;
				try {
					mp = new MediaPlayer();
					mp.setDataSource(file);
					mp.prepare();
					// With zone 1 (2 repeats, 1000 ms pause, 9000 ms tail), a distance of 15 plays
					// the sound twice with 1 s after each play, then waits 9 s before the zone can
					// trigger again.
					for (int i=0;i<sz.repeats;i++) {
						mp.start();
						 // Wait for sound to finish playing
						while (mp.isPlaying()==true) {
							Thread.sleep(100);
						}            				
						Thread.sleep(sz.pauseMs);
					}
					mp.release();
					Thread.sleep(sz.tailMs);
					sz.playing=false;
				} catch (Exception e) {
					if (mp != null) mp.release();
				}
			}
		}).start();
	}
	@Override
	public void onHeadingChanged(int h) {
        // A jump of more than 180 degrees from the previous raw reading counts as crossing north:
        // going from 350 to 10 gives 10 < 170, so the filter is shifted by -360 before the new
        // value is added.
        if (h<super.rawHeading-180) {
        	GeoServiceBase.compassFilter.shift(-360);
        }
        if (h>super.rawHeading+180) {
        	GeoServiceBase.compassFilter.shift(360);
        }  
		// Values are stored with 360 added, and the average is reduced modulo 360 to get back into
		// 0..359.
		GeoServiceBase.compassFilter.add(h+360);
		super.rawHeading = h;
		super.smoothedHeading = GeoServiceBase.compassFilter.average()%360;
		
		if (MapManager.getInstance().pendingTrackPoint!=null) {
			MapManager.getInstance().targetBearing = Units.bearingDegrees(GeoServiceBase.currentFix, MapManager.getInstance().pendingTrackPoint);
			// Not normalized, so the result can be negative or above 180, for example 10 - 350 =
			// -340.
			MapManager.getInstance().relativeBearing = MapManager.getInstance().targetBearing - super.smoothedHeading;
		}
		// Code 10002 makes the handler push smoothedHeading to every display listener.
		if (super.smoothedHeading != super.prevSmoothedHeading) {
			Message m = new Message();
			m.arg1 = 10002;
			GeoServiceBase.handler.sendMessage(m);
		}   
        super.prevSmoothedHeading = super.smoothedHeading;
	}

	@Override
	public void loadModeProfile(Context co) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(co);
		MapManager.getInstance().mapHeight = prefs.getInt("pref_modeprofile",0);
	}

	@Override
	public void onTeardown(Context co) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(co);
    	SharedPreferences.Editor editor = prefs.edit();
   		editor.putInt("pref_modeprofile",MapManager.getInstance().mapHeight);
    	editor.commit();
	}

	@Override
	public void saveState(Context co) {
		savePreferences(co);
		saveTripStats(co);
	}

	@Override
	public void updateTripTimers() {
	}


	public RingBuffer recorder ;
	
	/**
	 * One-shot receiver: startScan sends it code 55 after a scan and then sets it to null.
	 */
	public static Handler scanDoneHandler;
 	/**
 	 * Static, so only one scan runs at a time across instances; startScan sets it and the scan
 	 * thread clears it.
 	 */
 	public static boolean scanning;

    @Override
    public void loadDataPreferences() {
 		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
 	    GeoServiceBase.storedVersionCode = prefs.getInt("cur_versioncode",0);   
 		AppSettings.fullSyncRequested = prefs.getBoolean("pref_navigation", AppSettings.fullSyncRequested);    	
        // The default longitude doubles as a "no marker stored" value: only a stored longitude
        // that differs from it creates pendingTrackPoint, with latitude and height (default -1000)
        // read alongside.
        int dmlon = prefs.getInt("data_destmarker_lon",CoordHasher.combine(190.0F, 0.0F, 0.0F));
        if (dmlon != CoordHasher.combine(190.0F, 0.0F, 0.0F)) {
        	MapManager.getInstance().pendingTrackPoint = new GeoPoint();
        	MapManager.getInstance().pendingTrackPoint.longitude=dmlon;
        	MapManager.getInstance().pendingTrackPoint.latitude=prefs.getInt("data_destmarker_lat",CoordHasher.combine(190.0F, 0.0F, 0.0F));
        	MapManager.getInstance().pendingTrackPoint.altitude=prefs.getInt("data_destmarker_height",-1000);
        }  
		
		AppSettings.statusRecorded = prefs.getString("data_newtourfolder",getString(com.brilalix.divemateusb.R.string.data_newtourfolder));
		AppSettings.statusPlanned = prefs.getString("data_plantourfolder",getString(com.brilalix.divemateusb.R.string.data_plantourfolder));
        AppSettings.minTimeLimit = prefs.getInt("data_savemap_num",AppSettings.minTimeLimit);
        AppSettings.maxTimeLimit = prefs.getInt("data_import_num",AppSettings.maxTimeLimit);
        GeoServiceBase.poiSequence = prefs.getInt("data_poiseqnum",1);
			
	    // pref_filter is stored as a string; 0..3 select a filter, any other number leaves the
	    // current filter in place, and a non-numeric string makes parseInt throw
	    // NumberFormatException.
	    int filt = Integer.parseInt(prefs.getString("pref_filter", "0"));	
	    if (filt == 0) TourRecorder.setFilter(new DistanceFilter15());
	    else
	    if (filt == 1) TourRecorder.setFilter(new DistanceFilter25());
	    else
	    if (filt == 2) TourRecorder.setFilter(new DistanceFilter150());
	    else
	    if (filt == 3) TourRecorder.setFilter(new DistanceFilter());
    }
    
    /**
     * Static wrappers called by the tick runnable built in onCreate.
     */
    public static void tickSensors(GeoService service) {
        service.checkRatePrompt();
    }

    public static void tickLocation(GeoService service) {
        service.onUpdateTick();
    }

    public static boolean isActive(GeoService service) {
        return service.running;
    }

	@Override
	public void startTracking() {
        AppSettings.geoService= this;
        running=true;
        GeoServiceBase.handler.postDelayed(updateRunnable,1);
        // firstRun is cleared at the end of onCreate, so later calls skip this hook.
        if (firstRun == true && AppSettings.localeCode==false ) AppSettings.onCreateHook(); 
        AppSettings.applyKeepScreenOn(AppSettings.mainActivity);
		// GPS is started only when status display is on, track display is off and GPS was not yet
		// requested; with status display on in any other case GPS is left as it is.
		if (AppSettings.showGpsStatus == true && AppSettings.showTrack==false && gpsRequested==false) startGps();
		else if (AppSettings.showGpsStatus == false) stopGps();
       onStart();
       loadLastPosition();
       // Runs after onStart, so a tour restored there or kept from earlier becomes the shared
       // session state.
       if (currentTour != null) SessionManager.sharedState = currentTour;
	}
	
	@Override
	public void onStart() { 
		// restore last selections
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
	    String qp = prefs.getString("data_curtour", "");
	    if (qp != null && qp.equals("")==false) {
			// Tours are looked up in map group 1; if the saved path is no longer found, the
			// recording tour is not restored.
			TrackOverlay map = (TrackOverlay) MapManager.getInstance().findMapByGroup(1, PathUtil.resolve(qp));		
			if (map != null) {	
				TourRecorder tour = null;
				try { tour = currentTourRecorder ;
				} catch (Exception e) {
				}
				// Reuses an existing currentTourRecorder. Only a new recorder takes the saved distance
				// (default 2.0) and point count.
				if (tour == null) {
					tour =  new TourRecorder(map);
					tour.totalDistance = prefs.getFloat("data_curtour_dist", 2.f);
					tour.getTourStore().recordCount = prefs.getInt("data_curtour_numpoints", 0);
				}
				currentTourRecorder = tour;
				setTour(tour);
				
				onValueChanged(0xffff0000,currentTourRecorder.totalDistance);		
				// A record with no open file is reopened for appending.
				if (tour.getTourStore().getRecord().file==null) {
					resumeTour(tour);
				}
			}			
	    }
	    
		String ts = prefs.getString("data_seltour", AppSettings.tourPath+"Tour Innenstadt.TUR");
	    if (ts != null && ts.equals("")==false) {
			TrackOverlay map = (TrackOverlay) MapManager.getInstance().findMapByGroup(1, PathUtil.resolve(ts));			
			// Called even when the lookup returned null, so a saved path that no longer resolves
			// clears the selection.
			MapManager.getInstance().setSelectedMap(map);

	    }
	    
	    String tm = prefs.getString("data_desttour", AppSettings.tourPath+"Tour Innenstadt.TUR");
	    if (tm != null && tm.equals("")==false) {
			TrackOverlay map = (TrackOverlay) MapManager.getInstance().findMapByGroup(1, PathUtil.resolve(tm));			
			// The destination may also be in map group 2, which is tried when group 1 has no
			// match.
			if (map == null) map = (TrackOverlay) MapManager.getInstance().findMapByGroup(2,PathUtil.resolve(tm));
			MapManager.getInstance().onHostChanged(map);
			MapManager.getInstance().layerStore.load(MapManager.getInstance().getDestinationMap(),false);
	    }
	}

	@Override
	public void onCreate()
	{
		// Both singletons are created before any callback that uses them can run.
		MapManager.getInstance();
		PlacemarkStore.getInstance();
		
		if (GeoServiceBase.handler == null) {
			GeoServiceBase.handler = new Handler() {
				@Override
				public void handleMessage(Message m) {
			    	// 10001 sends the fix, GPS heading and arg2 to display listeners and the
			    	// session target distance to nav listeners; 10002 sends the compass; 10003
			    	// sends status arg2; 10004 shows dialog 24 with arg2 as its message resource.
			    	if (m.arg1 == 10001) {
			        	for (int i=0;i<GeoServiceBase.displayListeners.size();i++) GeoServiceBase.displayListeners.get(i).onLocationChanged(GeoServiceBase.currentFix,(int)GpsState.getInstance().heading,m.arg2);
			        	for (int i=0;i<GeoServiceBase.navListeners.size();i++) GeoServiceBase.navListeners.get(i).setNavDistance(SessionManager.getInstance().targetDistance);
			        	
			    	} else
			    	if (m.arg1 == 10002) {
			        	for (int i=0;i<GeoServiceBase.displayListeners.size();i++) GeoServiceBase.displayListeners.get(i).setCompass(smoothedHeading);		    		
			    	} else
			    	if (m.arg1 == 10003) {
			        	for (int i=0;i<GeoServiceBase.displayListeners.size();i++) GeoServiceBase.displayListeners.get(i).setStatus(m.arg2);		    		
			    	} else
			    	if (m.arg1 == 10004) {
			    		DialogManager.getInstance().titleResId  = com.brilalix.divemateusb.R.string.menu_savemap;
			    		DialogManager.getInstance().messageResId  = m.arg2;
			   			AppSettings.secondActivity.showDialog(24);			    		
			    	}  
			    	else
			    	if (m.arg1 == 55) {  
			    		// map scan finished
			    		try {
			    			// Dismisses the scan dialog shown by startScan; the exception from
			    			// dismissing a dialog that is not shown is ignored.
			    			AppSettings.secondActivity.dismissDialog(17);
			    		} catch (Exception e) {};
			    		GeoService.this.onStart();			    		
			    	}
			    }
			};
		}
		
		if (updateRunnable == null) {
		    updateRunnable = new Runnable() {
				@Override
			    public void run() {
			        tickLocation(GeoService.this);
			        tickSensors(GeoService.this);
			        if (isActive(GeoService.this)) {
			            // Reposts itself every 1024 ms only while running is true, so clearing
			            // running ends the ticks after the current one.
			            GeoServiceBase.handler.postDelayed(this, 1024);
			        }
			    }
			};
		}
		super.onCreate();
		// checkSoundZones iterates this array without a null check, so it must exist before the
		// first route update reaches it.
		soundZones = new SoundZone[2];
		soundZones[0] =new  SoundZone(105,95, 1,10000,10000,0,false);
		soundZones[1] =new  SoundZone(20,10,2,1000,9000,0,false);

		startTracking();	
	   
	    GeoServiceBase.handler.removeCallbacks(updateRunnable);
	    
	    // A scan starts when group 0 holds no maps or when a change was flagged.
	    if (MapManager.getInstance().getAllMaps(0).size() == 0||GeoServiceBase.mapsChanged==true) {
			 startScan();
		 }


		recorder = new RingBuffer(1);
		firstRun = false;
	}

	/**
	 * Shows dialog 17 and loads the default maps on a worker thread, then reports completion with
	 * code 55 to the main handler and to scanDoneHandler.
	 */
	public void startScan() {
		if (AppSettings.localeCode == false) AppSettings.onCreateHook();	 
		if (scanning == false) {
			scanning = true;
			GeoServiceBase.mapsChanged = false;
			try {
				// Dismissing first keeps a second instance of dialog 17 from appearing if one is
				// already showing.
				AppSettings.secondActivity.dismissDialog(17);
			} catch (Exception e) {};
			AppSettings.secondActivity.showDialog(17);
			Thread scanThread = new Thread(new Runnable() {
				@Override
				public void run() {
		    		try {
		    		MapManager.getInstance().loadDefaultMaps();
		    		} catch (Exception e) {
		    			try {
		    			Log.i("scanerr", e.getMessage());
		    			} catch (Exception ee) {
		    				return;
		    			}
		    		}
		    		
		    		try {
		    			// Cleared before the messages go out, so the onStart triggered by code 55
		    			// can start a new scan.
		    			scanning = false;
		                Message msg = new Message();
		                msg.arg1=55;
		                GeoServiceBase.handler.sendMessage(msg);
		                if (scanDoneHandler != null) {
		                	Message msg2 = new Message();
		                	msg2.arg1=55;
		        			scanDoneHandler.sendMessage(msg2);
		        			scanDoneHandler = null;
		                }
			
		    		} catch (Exception e) {};
				}
			});
			scanThread.start();
		}
	}	
		
	/**
	 * Static so savePreferences, which is static, can persist its file path, distance and point
	 * count.
	 */
	public static TourRecorder currentTourRecorder;

	// The recorder receives the fixes as a display listener.
	public void setTour(TourRecorder tour) {
		addDisplayListener(tour);
	}

	// Reopens the tour file for appending, so recording goes on where it stopped.
	public void resumeTour(TourRecorder tour) {
		tour.getTourStore().reopenForAppend();
	}
	
			
	/**
	 * Writes the UI settings, last GPS position, tour selections and destination marker, and
	 * commit writes them synchronously.
	 */
	public static void savePreferences(Context activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_gps",AppSettings.showGpsStatus);                         
		editor.putBoolean("pref_gpsuser",AppSettings.showCompass);
		editor.putBoolean("pref_fullscreen",AppSettings.fullscreen);		
		editor.putString("pref_unit",String.format("%d",AppSettings.gpsMode));               
		editor.putString("pref_format", String.format("%d",AppSettings.tileServer));
		editor.putBoolean("pref_infobarcompass",AppSettings.syncNeeded);
		editor.putString("pref_compassfunc", AppSettings.debugLog?"1":"0");
		editor.putInt("pref_lastlon", GpsState.getInstance().longitude);
		editor.putInt("pref_lastlat", GpsState.getInstance().latitude);
		// When no recorder exists the data_curtour keys keep their earlier values.
		if (currentTourRecorder != null) {
			editor.putString("data_curtour",currentTourRecorder.getTourStore().getRecord().filePath);
			editor.putFloat("data_curtour_dist",(float) currentTourRecorder.totalDistance);
			editor.putInt("data_curtour_numpoints", currentTourRecorder.getTourStore().recordCount);
		}
		if (MapManager.getInstance().getSelectedMap() != null) editor.putString("data_seltour", MapManager.getInstance().getSelectedMap().filePath);
		else editor.putString("data_seltour","");
	   	editor.putString("data_newtourfolder",AppSettings.statusRecorded);
	   	editor.putInt("data_poiseqnum", GeoServiceBase.poiSequence);
        // Without a pending point the stored marker keys are kept, so loadDataPreferences
        // recreates the old marker.
        if (MapManager.getInstance().pendingTrackPoint!=null) {
        	editor.putInt("data_destmarker_lon",MapManager.getInstance().pendingTrackPoint.longitude);
        	editor.putInt("data_destmarker_lat",MapManager.getInstance().pendingTrackPoint.latitude);
        	editor.putInt("data_destmarker_height",MapManager.getInstance().pendingTrackPoint.altitude);
        }
        if (MapManager.getInstance().getDestinationMap() != null) editor.putString("data_desttour", MapManager.getInstance().getDestinationMap().filePath);
		else editor.putString("data_desttour","");
		editor.putBoolean("pref_navigation", AppSettings.fullSyncRequested);
        editor.putInt("data_next_rate_app", GeoServiceBase.nextRateAppTime);
        if (GeoServiceBase.hasMapFolder == false) {
        	editor.putBoolean("data_installed", true);   
        }
		editor.commit();                                                 
	}  
	

	
}
