/*
 * Keeps the device position, speed, heading and trip statistics current for the rest of the app
 * while the service is bound. GPS fixes arrive in LocationTracker, satellite events in
 * GpsStatusMonitor (or GnssStatusMonitor forwarding to it), and compass readings in a sensor
 * listener. Each source writes into shared static state and into GpsState. A single main-thread
 * Handler then fans that state out to the registered display and nav listeners through messages
 * 10001 (location), 10002 (compass) and 10003 (satellite status). onCreate loads preferences,
 * creates the handler and runnables, then calls startTracking, which starts the roughly 1024 ms
 * onUpdateTick loop. onDestroy stops GPS and sensors and persists settings and trip statistics.
 */
package com.brilalix.mapbase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;

import com.brilalix.divemateusb.R;

import app.dive.settings.AppSettings;
import app.dialog.MarkerRenderer;
import app.dialog.Waypoint;
import app.alvezo.CoordHasher;
import app.alvezo.CoordinateParts;
import app.alvezo.GeoPoint;
import app.alvezo.GpsState;
import app.alvezo.LocationListener2;
import app.alvezo.MovingAverage;
import app.alvezo.NavListener;
import app.alvezo.PathUtil;
import app.alvezo.SessionManager;
import app.alvezo.SmsGateway;
import app.alvezo.TimeUtil;
import app.alvezo.TripStats;
import app.alvezo.Units;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class GeoServiceBase extends Service implements NavListener
{
	/**
	 * Set by loadPreferences when the newest directory time of any map search path differs from
	 * the value stored for that path.
	 */
	public static boolean mapsChanged = false;
	/**
	 * The three GPS listeners are created on the first requestGpsUpdates and set back to null in
	 * stopGpsUpdates, so the next request builds fresh ones.
	 */
	public static LocationTracker locationListener = null;
	public static GpsStatusMonitor gpsStatusListener = null;
	public static GnssStatusMonitor gnssStatusListener = null;
	/** Satellites of the last GnssStatus; -1 while the GpsStatus APIs report them. */
	public static int gnssSatellites = -1;
	public static SensorEventListener sensorListener = null;
	/**
	 * At class initialisation this is the same GeoPoint object as GpsState's lastFix, so writes
	 * through either reference are seen by both.
	 */
	public static GeoPoint currentFix = GpsState.getInstance().lastFix;
	/**
	 * Static, so it survives a service restart; onCreate compares it with the current
	 * configuration orientation to detect a rotation.
	 */
	public static int lastOrientation = -1;
	public static int storedVersionCode = 0;
	public static boolean hasMapFolder = false;
	public static Handler handler = null;
	/**
	 * Zero means no due time is set yet; -1 turns the rate prompt off in checkRatePrompt.
	 */
	public static int nextRateAppTime = 0;

	public static Vector<LocationListener2> displayListeners = null;
	public static Vector<NavListener> navListeners = null;
	public static int poiSequence = 1;
	
	/**
	 * The sensor listener replaces these with clones of each event's values; they start as
	 * zero-filled arrays, so the non-null check in onSensorChanged passes before the first
	 * reading.
	 */
	public static float[] magnetValues = new float[3];
	public static float[] accelValues = new float[3];
	public static float[] rotationMatrix = new float[16];
	public static float[] inclinationMatrix = new float[16];
	public static float[] remappedMatrix = new float[16];
	public static float[] orientationAngles = new float[3];
		
	/**
	 * compassFilter smooths the headings passed to onHeadingChanged, bearingFilter the GPS
	 * bearing, and speedFilter speeds below 30.
	 */
	public static MovingAverage compassFilter = new MovingAverage(15, 0);
	public static MovingAverage bearingFilter = new MovingAverage(5, 0);
	public static MovingAverage speedFilter = new MovingAverage(3, 0);
	
	/**
	 * Mirrors bit 0x400 of the current millisecond clock, so it flips every 1024 ms;
	 * lastBlinkState keeps the previous value to detect the flip.
	 */
	public static boolean blinkState = false;
	public static boolean lastBlinkState = false;
	/**
	 * Counts runs of gpsRetryRunnable, which stops rescheduling itself after five; reset when GPS
	 * reports stopped.
	 */
	public int gpsRetries = 0;
	/**
	 * Timestamp of the previous updateTripTimers call; zero means no interval has been measured
	 * yet.
	 */
	public int lastUpdateTime;
	/**
	 * Compass heading in degrees from the sensor path, already corrected by 90 and by
	 * orientationOffset.
	 */
	public int heading;
	/**
	 * -100000 marks that no altitude has been accepted yet for the ascent and descent totals.
	 */
	public int prevAltitude = -100000;
	/**
	 * GPS speed in tenths of a metre per second, e.g. 2.5 m/s is stored as 25.
	 */
	public int speed;
	public int smoothedHeading;
	public int rawHeading;
	public int rawBearing;
	/**
	 * -1 cannot equal a smoothed heading in 0..359, so the first onHeadingChanged always posts a
	 * 10002 message.
	 */
	public int prevSmoothedHeading = -1;
	
	public LocationManager locationManager = null;

	public boolean gpsRequested = false;
	public Display display;
	public boolean fastSpeed;
	/**
	 * Starts at -1 so the first loadPreferences always sees a mode that differs from any stored
	 * value.
	 */
	public int gpsPowerMode = -1;
	public SensorManager sensorManager;
	public GpsStatus gpsStatus;
	public Runnable updateRunnable, gpsRetryRunnable;
	public int tripDay;
	public double distanceMeters;
	/**
	 * Receives each new latitude and longitude; the four values it derives are kept in currentFix.
	 */
	public CoordinateParts motionFilter = new CoordinateParts();
	public boolean navigating = false;
	public boolean prevNavigating = false;
	/**
	 * 0 while GPS is off or stopped, 1 after the first fix, 2 once the next throttled location
	 * update has posted its start notification.
	 */
	public int navPhase = 0;
	public Waypoint currentTour;
	/**
	 * Cleared in onCreate when the screen orientation changed since the previous instance and
	 * again at the end of onCreate; startTracking and checkAppVersion only run their first-run
	 * steps while it is set.
	 */
	public boolean firstRun = true;
	public boolean running = false;
	/**
	 * Last value received per field through onValueChanged.
	 */
	public HashMap<Integer,Double> navValues = new HashMap<Integer,Double>(); 
	public GeoPoint tempFix = new GeoPoint();
	
	/**
	 * Receives GPS fixes, writes them into GpsState and currentFix, updates the route target,
	 * posts a 10001 display message at most every 800 ms, and updates trip statistics while a trip
	 * is running.
	 */
	public class LocationTracker implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			// Multiplying degrees by π/180 × 10^8 stores the angle as integer radians scaled by
			// 10^8, e.g. 10° gives 17453292.
			GpsState.getInstance().fix.longitudeValue = (int)(location.getLongitude() * 1.7453292519943295E06);
			GpsState.getInstance().fix.latitudeValue = (int)(location.getLatitude() * 1.7453292519943295E06);
			GpsState.getInstance().longitude = (int)(location.getLongitude() * 1.7453292519943295E06);
			GpsState.getInstance().latitude = (int)(location.getLatitude() * 1.7453292519943295E06);
			// The height offset read from pref_corrgpsheight is added before scaling by 100, e.g.
			// 412.3 plus an offset of 5 gives 41730.
			GpsState.getInstance().altitude = (int)((location.getAltitude() + AppSettings.sortOrder) * 100);
			GpsState.getInstance().fix.altitudeValue = GpsState.getInstance().altitude;
			
			// Speed is scaled by 10 so the integer keeps one decimal, e.g. 1.8 m/s becomes 18.
			speed = (int)(location.getSpeed() * 10);
			// The bearing is taken only above 0.3 m/s, so a device that is standing still keeps
			// its last heading.
			if(speed > 3)
				GpsState.getInstance().heading = location.getBearing();
				
			// In the 10 s power mode a near-stationary fix starts the retry runnable, which
			// reschedules itself once per second until gpsRetries reaches five.
			if(AppSettings.unitMode != 0)
			{
				if(speed < 3)
					handler.postDelayed(gpsRetryRunnable, 1);
			}
			
			// Only the position is copied here; speed is written further down, and only in
			// navigation phase 2.
			currentFix.longitude = GpsState.getInstance().longitude;
			currentFix.latitude = GpsState.getInstance().latitude;
			currentFix.altitude = GpsState.getInstance().altitude;
			
			motionFilter.set(currentFix.latitude,currentFix.longitude);
			currentFix.heading = motionFilter.getEasting();
			currentFix.accuracy = motionFilter.getNorthing();
			currentFix.sequence = (short)motionFilter.getZone();
			currentFix.status = (short)motionFilter.getBand();
			currentFix.timestamp = TimeUtil.currentLocalTimestamp();
						
			// Done on every fix, outside the 800 ms throttle, so targetDistance is current when
			// the next 10001 message is handled.
			refreshRouteTarget();
			
			long now = System.currentTimeMillis();
			// lastDisplayTime is shared with onUpdateTick, so fixes and ticks together produce at
			// most one display refresh per 800 ms.
			if(now >= lastDisplayTime + 800)
			{
				speedFilter.add(speed);
				filterBearing((int)GpsState.getInstance().heading);
				if(AppSettings.debugLog)
					onHeadingChanged((int)GpsState.getInstance().heading);

				// Below 30 (3 m/s) the moving average hides jitter; at higher speed the filter is
				// emptied and the raw value is used, so acceleration shows without lag.
				if(speed < 30)
					GpsState.getInstance().speed = speedFilter.average(); 
				else
				{
					speedFilter.reset();
					GpsState.getInstance().speed = speed; 
				}
							
				Message message = new Message();
				message.arg1 = 10001;
				message.arg2 = 0;	// status
				
				// The first throttled update after the first fix moves navigation to phase 2 and
				// marks the message with arg2 = 1.
				if(navigating && navPhase == 1)
				{
					if(speed >= 0)
					{
						navPhase = 2;
						message.arg2 = 1; // navigation start notification
					}
				}
				
				if(navigating && navPhase == 2)
				{
					// Tenths of m/s times 3.6 gives tenths of km/h, e.g. 50 becomes 180, i.e. 18.0
					// km/h.
					currentFix.speed = (short)(GpsState.getInstance().speed * 3.6);
				}
				
				handler.sendMessage(message);
				
				lastDisplayTime = now;
			}
			
			// Trip statistics are updated only while the trip is running and on every fix, without
			// the 800 ms throttle.
			if(tripRunning)	// update trip computer
			{
				if(currentFix.speed > tripStats.maxSpeed)
					tripStats.maxSpeed = (int)(GpsState.getInstance().speed * 3.6);
				// Distance is added only when there is a previous fix; prevFix.valid is set after
				// the first fix of the trip.
				if(prevFix.valid != 0)
				{
					tripStats.distDay += (int)Units.distance(currentFix,prevFix);
					tripStats.distTotal += (int)Units.distance(currentFix,prevFix);
					// The ascent and descent totals take only steps of at most 6 units (altitude
					// divided by 100) against the previous fix, so larger jumps are left out.
					if(Math.abs((currentFix.altitude - prevFix.altitude)/100) <= 6)
					{
						if(prevAltitude != -100000)
						{
							int deltaAltitude = (currentFix.altitude - prevAltitude)/100;
								
							if(deltaAltitude > 0)
								tripStats.heightAscend += deltaAltitude;
							else if(deltaAltitude < 0)
								tripStats.heightDescend += -deltaAltitude;
						}
								
						// prevAltitude moves only when a step is accepted, so the next difference
						// is measured from the last accepted height.
						prevAltitude = currentFix.altitude;
					}					
				}
				prevFix.copyFrom(currentFix);
				prevFix.valid = 1;

				// Minimum and maximum height are kept in whole units, unscaled, unlike the ×100
				// altitudes above.
				int altitude = (int)(location.getAltitude() + AppSettings.sortOrder);
				
				if(altitude > tripStats.maxHeight)
					tripStats.maxHeight = altitude;
				if(altitude < tripStats.minHeight)
					tripStats.minHeight = altitude;
				
				// 36 × distance ÷ time, e.g. 1000 and 360 give 100; each division is done only
				// when its time is non-zero.
				if(tripStats.time != 0)
					tripStats.avgSpeed = 36 * tripStats.distDay / tripStats.time;
				if(tripStats.timeDay != 0)
					tripStats.avgSpeedDay = 36 * tripStats.distDay / tripStats.timeDay;
			}			
		}
		
		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
	
	/**
	 * Creates the system LocationManager on first use and returns the cached one afterwards.
	 */
	private LocationManager getLocationManager()
	{
		if(locationManager == null)
			locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			
		return locationManager;
	}
	
	/**
	 * Counts satellites on status and first-fix events, sets the fix status, and posts a 10003
	 * message with the count; the stopped event resets speed and navigation state, and the
	 * first-fix event starts navigation phase 1.
	 */
	public class GpsStatusMonitor implements GpsStatus.Listener
	{
		@Override
		public void onGpsStatusChanged(int event)
		{
			if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS || event == GpsStatus.GPS_EVENT_FIRST_FIX)
			{
				locationManager = getLocationManager();
				int satellites = 0;
				// When GnssStatusMonitor is active, gnssSatellites is 0 or above and holds the
				// count, so the GpsStatus query is skipped.
				if(gnssSatellites >= 0)
					satellites = gnssSatellites;
				else
				{
					gpsStatus = locationManager.getGpsStatus(null);
					Iterator<GpsSatellite> it = gpsStatus.getSatellites().iterator();
					while (it.hasNext())
					{
						satellites++;
						it.next();
					}
				}
				
				GpsState.getInstance().fix.satellites = satellites;
		    
				// Four or more satellites set fix status 3; navigation starts only if a non-zero
				// position is already known.
				if(satellites >= 4)
				{
					GpsState.getInstance().fix.fixStatus = 3;
					if(GpsState.getInstance().longitude != 0 || GpsState.getInstance().latitude != 0)
						setNavigating(true);
				}
				else
				{
					GpsState.getInstance().fix.fixStatus = 0;
				}
				
				Message message = new Message();
				message.arg1 = 10003;
				message.arg2 = satellites;
				handler.sendMessage(message);
			}
			
			// Altitude -100000 and speed -1 mark that no valid value is present.
			if(event == GpsStatus.GPS_EVENT_STOPPED)
			{
				GpsState.getInstance().speed = 0;
				currentFix.speed = -1;
				currentFix.altitude = -100000;
				gpsRetries = 0;
				navPhase = 0;
				speedFilter.reset();
				
				setNavigating(false);
				
				Message message = new Message();
				message.arg1 = 10003;
				message.arg2 = 0;
				handler.sendMessage(message);
			}
			else if(event == GpsStatus.GPS_EVENT_FIRST_FIX)
			{
				// FIRST_FIX has already gone through the satellite count branch above; here it
				// only sets phase 1 and navigating.
				navPhase = 1;
				setNavigating(true);
			}
		}
	};

	/**
	 * Where the GpsStatus APIs are blocked (Android 12+ for apps targeting above 30), the same
	 * events come from GnssStatus and go through the GpsStatus monitor.
	 */
	public class GnssStatusMonitor extends GnssStatus.Callback
	{
		@Override
		public void onSatelliteStatusChanged(GnssStatus status)
		{
			gnssSatellites = status.getSatelliteCount();
			gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}

		@Override
		public void onFirstFix(int ttffMillis)
		{
			gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		}

		@Override
		public void onStopped()
		{
			gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
		}
	}
	
	/**
	 * Lets a component bound in the same process call this service directly through getService.
	 */
	public class LocalBinder extends Binder
    {
		public GeoServiceBase getService()
		{
			return GeoServiceBase.this;
		}
    }
	
	public final IBinder _binder = new LocalBinder();
	public boolean tripRunning = false;
	public TripStats tripStats = new TripStats();
	public GeoPoint prevFix = new GeoPoint();
	/**
	 * Shared by the LocationTracker and onUpdateTick paths to throttle 10001 messages.
	 */
	public long lastDisplayTime = 0;
	public long lastSensorTime = 0;
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return _binder;
	}
	
	@Override
	public void onRebind(Intent intent)
	{
	}

	/**
	 * Restores the last saved position only when AppSettings.syncCount is 0, so any other value
	 * keeps the current position.
	 */
	public void loadLastPosition()
	{
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
    	
    	// load last position from preferences
		if(AppSettings.syncCount == 0)
		{
			GpsState.getInstance().longitude = settings.getInt("pref_lastlon", 0);
			GpsState.getInstance().latitude = settings.getInt("pref_lastlat", 0);
		}
	}
	
	/**
	 * Reads user settings into AppSettings, detects changed map folders, and applies the GPS power
	 * mode and compass source; it must run after AppSettings.mainActivity is set.
	 */
	public void loadPreferences()
	{
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
            
        AppSettings.localeCode = settings.getBoolean("pref_freeeval", AppSettings.localeCode);
        if(!AppSettings.rotationLock)
            AppSettings.rotationLock = settings.getBoolean("pref_licenseok", AppSettings.rotationLock);

    	// An exception from any of these reads skips the remaining ones, which keep their earlier
    	// values.
    	try
    	{
    		AppSettings.pathRoots[0] = settings.getString("pref_searchpath1", AppSettings.rootPath);
    		AppSettings.pathRoots[1] = settings.getString("pref_searchpath2", AppSettings.rootPath+"Map");
    		AppSettings.pathRoots[2] = settings.getString("pref_searchpath3", "/mnt/external_sd/GPS-Mate");
    		AppSettings.pathRoots[3] = settings.getString("pref_searchpath4", "/mnt/usb_storage/GPS-Mate");
    		AppSettings.pathRoots[4] = settings.getString("pref_searchpath5", "");
    		AppSettings.pathRoots[5] = settings.getString("pref_searchpath6", "");
    		AppSettings.pathRoots[6] = settings.getString("pref_searchpath7", "");
    		AppSettings.pathRoots[7] = settings.getString("pref_searchpath8", "");
    		AppSettings.pathRoots[8] = settings.getString("pref_searchpath9", "");
    	}
    	catch(Exception e)
    	{
    		
    	}
		AppSettings.updateMapPath();
		
    	// Slot i holds the directory time stored under mdate_searchpath(i+1), e.g. index 0 uses
    	// mdate_searchpath1; a missing key reads as 0.
    	long mapDates[] = new long[AppSettings.pathRoots.length];
    
    	for(int i = 0; i < AppSettings.pathRoots.length; i++)
    		mapDates[i] = settings.getLong("mdate_searchpath"+Integer.valueOf(i+1).toString(), 0);
		
    	// store changed modification dates of the search paths
    	SharedPreferences.Editor editor = settings.edit();
    	// Every changed path sets mapsChanged and stores its new time, so the next start compares
    	// against the current state.
    	for(int i = 0; i < AppSettings.pathRoots.length; i++)
    	{
    		long time = getNewestFileTime(AppSettings.pathRoots[i]);
    		if(mapDates[i] != time)
    		{
    			mapsChanged = true;
    			editor.putLong("mdate_searchpath"+Integer.valueOf(i+1).toString(), time);
    		}    			
    	}
		editor.commit();
		
        AppSettings.mapScale = settings.getFloat("pref_mesheightdiff", AppSettings.mapScale);

        // GPS settings
        locationManager = getLocationManager();

        // The GPS status display is on only when the gps provider is enabled and showCompass is
        // set; in every other case, including an exception, it stays off.
        if(locationManager != null)
        {
            AppSettings.showGpsStatus = false;
            try
            {
                if(!locationManager.isProviderEnabled("gps"))
                	AppSettings.showGpsStatus = false;
            	else if(AppSettings.showCompass)
                	AppSettings.showGpsStatus = true;
            }
            catch(Exception ex)
            {
            }
        }
        
        // A new power mode re-registers the location listener with the new interval;
        // setGpsPowerMode returns early if no listener exists yet.
        AppSettings.unitMode = Integer.parseInt(settings.getString("pref_gpspower","0"));
        if(gpsPowerMode != AppSettings.unitMode)
        	setGpsPowerMode(AppSettings.unitMode);

        AppSettings.sortOrder = 0;
        
        try
        {
        	AppSettings.sortOrder = Integer.parseInt(settings.getString("pref_corrgpsheight", "0"));
        }
        catch(Exception ex)
        {
        }
        
        // A non-zero function makes debugLog true, which takes headings from the GPS bearing
        // instead of the sensors; the compass average is reset whenever this source changes, so
        // readings from both sources are not averaged together.
        int func = Integer.parseInt(settings.getString("pref_compassfunc", "0"));
        if((func == 0 && AppSettings.debugLog) || (func != 0 && !AppSettings.debugLog))
            compassFilter.reset();
        
        AppSettings.debugLog = func == 0 ? false : true;
        
        AppSettings.showRoute = settings.getBoolean("pref_scrrotate", AppSettings.showRoute);        
        AppSettings.showLabels = settings.getBoolean("pref_scrcenter", AppSettings.showLabels);        
        AppSettings.useDarkTheme = settings.getBoolean("pref_scrlock", AppSettings.useDarkTheme);        
        AppSettings.autoCenter = settings.getBoolean("pref_mapbuttons", AppSettings.autoCenter);        
        AppSettings.keepScreenOn = settings.getBoolean("pref_scrtimeout", AppSettings.keepScreenOn);        
        AppSettings.tileServer = Integer.parseInt(settings.getString("pref_format", "0"));        
        AppSettings.mapOffset = Integer.parseInt(settings.getString("pref_col_newtour", "0"));
        AppSettings.unitsIndex = Integer.parseInt(settings.getString("pref_col_plantour", "6"));
        AppSettings.dialogCount = Integer.parseInt(settings.getString("pref_posmarker", "0"));
    	AppSettings.showDepthGraph = settings.getBoolean("pref_showPOI", AppSettings.showDepthGraph);
        AppSettings.showTemperature = settings.getBoolean("pref_showPOIName", AppSettings.showTemperature);
        AppSettings.demoMode = settings.getBoolean("pref_acousticsignal", AppSettings.demoMode);
        AppSettings.tourMode = settings.getBoolean("pref_lefthanded", AppSettings.tourMode);
        AppSettings.showCoordinates = AppSettings.showScale = settings.getBoolean("pref_infobartop", AppSettings.showScale);
        AppSettings.fullscreen = settings.getBoolean("pref_fullscreen", AppSettings.fullscreen);
        
        AppSettings.syncNeeded = settings.getBoolean("pref_infobarcompass", AppSettings.syncNeeded);
        
        AppSettings.infobarFormat = Integer.parseInt(settings.getString("pref_infobarformat", "0"));        
        AppSettings.mapRotation = Integer.parseInt(settings.getString("pref_infobarmainvalue", "0"));        
    	
        AppSettings.myNamePlaceholder = settings.getString("pref_myname",AppSettings.myNamePlaceholder);

    	// checkAppVersion, which runs later in onCreate, reloads nextRateAppTime from
    	// data_next_rate_app.
    	if(nextRateAppTime == 0)
    		nextRateAppTime = TimeUtil.currentLocalTimestamp() + 302400;
	}
	
    /**
     * Loads stored data values: the saved version code, the destination marker, tour folder names,
     * limits and the POI sequence number.
     */
    public void loadDataPreferences()
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
    	
    	storedVersionCode = settings.getInt("cur_versioncode",0);
    	AppSettings.fullSyncRequested = settings.getBoolean("pref_navigation",AppSettings.fullSyncRequested);
    	    	    	
    	// load destination coordinates
    	int longitude = settings.getInt("data_destmarker_lon", CoordHasher.combine(190.0f, 0.0f, 0.0f));
    	
    	// The value built from 190 is both the default and the marker for no stored destination;
    	// only a different longitude creates pendingTrackPoint.
    	if(longitude != CoordHasher.combine(190.0f, 0.0f, 0.0f))
    	{
    		SessionManager.getInstance().pendingTrackPoint = new GeoPoint();
    		SessionManager.getInstance().pendingTrackPoint.longitude = longitude;
        	SessionManager.getInstance().pendingTrackPoint.latitude = settings.getInt("data_destmarker_lat", CoordHasher.combine(190.0f, 0.0f, 0.0f));	
        	SessionManager.getInstance().pendingTrackPoint.altitude = settings.getInt("data_destmarker_height", -1000);
    	}

    	// If a folder name was never saved, the default comes from the app's string resources.
    	AppSettings.statusRecorded = settings.getString("data_newtourfolder",getString(R.string.data_newtourfolder));
    	AppSettings.statusPlanned = settings.getString("data_plantourfolder",getString(R.string.data_plantourfolder));
    	
    	AppSettings.minTimeLimit = settings.getInt("data_savemap_num", AppSettings.minTimeLimit);
        AppSettings.maxTimeLimit = settings.getInt("data_import_num", AppSettings.maxTimeLimit);
        
        poiSequence = settings.getInt("data_poiseqnum", 1);        
    	
        Integer.parseInt(settings.getString("pref_filter", "0"));        
    }    
    
    /**
     * Builds the shared sensor listener once, then registers it for the orientation, magnetic
     * field and accelerometer sensors; each registration sits in its own try block, so a missing
     * sensor (an empty list makes get(0) throw) skips only that sensor.
     */
    private void registerSensors()
    {
		if(sensorListener == null)
		{
			sensorListener = new SensorEventListener()
			{
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy)
				{
				}

				@Override
				public void onSensorChanged(SensorEvent event)
				{
					switch(event.sensor.getType())
					{
						case Sensor.TYPE_MAGNETIC_FIELD:
							// Clones are kept because the system may reuse the event's values
							// array.
							magnetValues = event.values.clone();
				
							break;
						case Sensor.TYPE_ACCELEROMETER:
							accelValues = event.values.clone();
				
							break;
					}  
					
					long now = System.currentTimeMillis();
									
					// Any sensor event can trigger a computation, including orientation sensor
					// events that the switch ignores, but only one per 100 ms.
					if(now >= lastSensorTime + 100 && magnetValues != null && accelValues != null)
					{
						SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magnetValues);
						// Swapping the axes to Y and minus X measures the azimuth for a device
						// rotated by 90 degrees.
						SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
						SensorManager.getOrientation(remappedMatrix, orientationAngles);
								
						// The azimuth is converted from radians to degrees, e.g. π/2 gives 90; 90
						// is then subtracted, and the display rotation offset is added.
						heading = (int)((orientationAngles[0]*180.0f)/Math.PI);
				        heading = (heading-90) + orientationOffset;
			        
				        if(!AppSettings.debugLog)
				        	onHeadingChanged(heading);
				        
						lastSensorTime = now;
					}
				}
			};
		}
    	        
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        Sensor orientationSensor;
		try
		{
			// get(0) takes the first sensor of the type.
			orientationSensor = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
	        sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch(Exception ex)
		{
		}
		
		Sensor magSensor;
		try
		{
			magSensor = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
	        sensorManager.registerListener(sensorListener, magSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch(Exception ex)
		{
		}
		
		Sensor accelSensor;
		try
		{
			accelSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
	        sensorManager.registerListener(sensorListener, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch(Exception ex)
		{
		}
    }
    
	/**
	 * Detaches the listener from all sensors; a device without one of the sensors throws at
	 * get(0), and the catch then leaves sensorListener set.
	 */
	public void unregisterSensors()
	{
		try
		{
			if(sensorManager != null)
			{
				Sensor orientationSensor, magSensor, accelSensor;
				sensorManager.unregisterListener(sensorListener);
				orientationSensor = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
				magSensor = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
				accelSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);

				sensorManager.unregisterListener(sensorListener, orientationSensor);
				sensorManager.unregisterListener(sensorListener, magSensor);
				sensorManager.unregisterListener(sensorListener, accelSensor);
				
				// Clearing the static listener makes the next registerSensors create a new one.
				sensorListener = null;
			}
		}
		catch(Exception ex)
		{
		}
	}
    
	/**
	 * Degrees added to the sensor heading for the current display rotation; recomputed by
	 * onUpdateTick every 1024 ms.
	 */
	public int orientationOffset = 0;
	
    /**
     * The order matters: the listener lists exist before loadModeProfile, settings load before the
     * GPS power mode and trip statistics are used, and the handler and runnables exist before
     * startTracking posts to them.
     */
    @Override
	public void onCreate()
	{
   		SessionManager.getInstance();
   	
   		MarkerRenderer.getInstance();
   		int orientation = AppSettings.mainActivity.getResources().getConfiguration().orientation;

   		// A rotation recreates the service; clearing firstRun stops startTracking and
   		// checkAppVersion from repeating their first-run steps.
   		if(lastOrientation != -1  && orientation != lastOrientation)
   			firstRun = false;
   		
   		lastOrientation = orientation;
   		
   		display = AppSettings.mainActivity.getWindowManager().getDefaultDisplay();

    	if(displayListeners == null)
    		displayListeners = new Vector<LocationListener2>();
    	if(navListeners == null)
    		navListeners= new Vector<NavListener>();
    	
    	// The listener lists must exist before loadModeProfile, since subclasses may register listeners
    	// there.
    	loadModeProfile(this);
    	
        loadPreferences();
        loadDataPreferences();
        checkAppVersion();
        loadTripStats();
        
		registerSensors();

		// The handler is static and created once, so a recreated service keeps the existing one
		// and its message handling.
		if(handler == null)
		{
			handler = new Handler()
			{
		    	@Override
		    	public void handleMessage(Message msg)
		    	{
		    		switch(msg.arg1)
		    		{
		    			// 10001 passes currentFix, the GPS heading and the status from arg2 to
		    			// every display listener, then the current targetDistance to every nav
		    			// listener.
		    			case 10001:
		    	    		for(int i = 0; i < displayListeners.size(); i++)
		    	    			displayListeners.get(i).onLocationChanged(currentFix, (int)GpsState.getInstance().heading, msg.arg2);
		    				
		    				for(int i = 0; i < navListeners.size(); i++)
		    					navListeners.get(i).setNavDistance(SessionManager.getInstance().targetDistance);
		    				break;
		    			case 10002:
		    	    		for(int i = 0; i < displayListeners.size(); i++)
		    	    			displayListeners.get(i).setCompass(smoothedHeading);

		    			   	break;
		    			case 10003:
		    	    		for(int i = 0; i < displayListeners.size(); i++)
		    	    			displayListeners.get(i).setStatus(msg.arg2);

		    			   	break;
		    		}
		    	}
			};
		}
		
		// The tick reposts itself every 1024 ms for as long as running is set; stopTracking clears
		// the flag and removes it.
		if(updateRunnable == null)
		{
			updateRunnable = new Runnable()
			{
				public void run()
				{
					onUpdateTick();
					checkRatePrompt();
					if(running)
						handler.postDelayed(this, 1024);
				}
			};
		}
		
		// Reposts itself every 1000 ms while a LocationManager exists, counting gpsRetries up to
		// five.
		if(gpsRetryRunnable == null)
		{
			gpsRetryRunnable = new Runnable()
			{
				public void run()
				{
					if(locationManager != null && gpsRetries < 5)
					{
						handler.postDelayed(this, 1000);
						gpsRetries++;
					}
				}
			};
		}		
		
        // Removing any pending tick before startTracking posts a new one keeps a single update
        // loop.
        handler.removeCallbacks(updateRunnable);
		
		startTracking();
        
        // load bitmap cache for POI icons
        new Thread(new Runnable()
    	{
    		// The POI icon bitmaps load on a separate thread so onCreate does not wait for disk
    		// reads; any failure is ignored.
    		public void run()
    		{
    			try
    			{
    				MarkerRenderer.getInstance().reloadBitmaps(AppSettings.rootPath+"POISymbols", MarkerRenderer.getInstance().bitmaps);
    				MarkerRenderer.getInstance().reloadBitmaps(AppSettings.lastCaption, MarkerRenderer.getInstance().fallbackBitmaps);
    			}
    			catch(Exception ex)
    			{
    			}
    	    }
    	}).start();

    	// Cleared here because every first-run step has already run.
    	firstRun = false;
	}
    
	/**
	 * Writes settings and trip statistics; both go to the default shared preferences of ctx.
	 */
	public void saveState(Context ctx)
	{
    	saveSettings(ctx);
    	saveTripStats(ctx);
	}
	
    /**
     * Tears down in reverse: stops the tick loop, GPS and sensors, saves state, calls the subclass
     * hook, and unpublishes the service.
     */
    @Override
	public void onDestroy()
	{
    	handler.removeCallbacks(updateRunnable);
		try
		{
			stopGpsUpdates();
			unregisterSensors();
		}
		catch(Exception ex)
		{
		}

    	saveState(AppSettings.mainActivity);
		
        onTeardown(AppSettings.mainActivity);
        
        // AppSettings.geoService is set by startTracking and cleared here.
        AppSettings.geoService = null;
	}
    	
   	/**
   	 * Publishes the service, starts the tick loop, starts or stops GPS to match showGpsStatus,
   	 * calls the onStart hook, and restores the last position.
   	 */
   	public void startTracking()
   	{
    	// make service visible to rest of app
    	AppSettings.setGeoService(this);
   		running = true;
    	// A 1 ms delay runs the first tick on the next handler pass instead of inside this call.
    	handler.postDelayed(updateRunnable, 1);
   	 	 	
   		// The creation hook runs only on a first run and only while localeCode is false.
   		if(firstRun)
   		{
   			if(!AppSettings.localeCode)
   			{
   				AppSettings.onCreateHook();
   			}
   		}
   		
   		AppSettings.applyKeepScreenOn(AppSettings.mainActivity);
   	 	 	
   	 	// GPS starts only when its status is shown, showTrack is off and no request is active; it
   	 	// is stopped when its status is not shown.
   	 	if(AppSettings.showGpsStatus && !AppSettings.showTrack && gpsRequested == false)
   	 		startGps();
   	 	else if(!AppSettings.showGpsStatus)
   	 		stopGps();
   	 	
		onStart();
		
		loadLastPosition();

		// Orientation mode 5 computes the route target at once, with visual presence.
		if(AppSettings.orientation == 5)
			updateRouteTarget(true);
		if(currentTour != null)
			SessionManager.sharedState = currentTour;
	}

	/**
	 * Stops the tick loop but leaves GPS and sensors registered.
	 */
	public void stopTracking()
   	{
    	running = false;
    	handler.removeCallbacks(updateRunnable);
	}

   	/**
   	 * Used on each fix; it calls updateRouteTarget without visual presence.
   	 */
   	public void refreshRouteTarget()	
   	{
    	updateRouteTarget(false);
   	}

    /**
     * Called every 1024 ms from onUpdateTick; it adds the elapsed timestamp difference to the trip
     * timers.
     */
    public void updateTripTimers()
    {
    	if(tripRunning)
    	{
    		// The first call only records lastUpdateTime, so time is counted from the second call
    		// on.
    		if(lastUpdateTime != 0)
    		{
    			// Hysteresis: moving time starts counting at 20 (2.0 km/h) and stops only at
    			// 0 or below (no speed), so brief slow readings do not pause it.
    			if(currentFix.speed >= 20)
    				fastSpeed = true;
    			else if(currentFix.speed <= 0)
    				fastSpeed = false;
    			
    			// Moving time grows only while fastSpeed is set; day and total time always grow
    			// while a trip is running.
    			if(fastSpeed)
    				tripStats.time += TimeUtil.currentLocalTimestamp() - lastUpdateTime;
    				
    			tripStats.timeDay += TimeUtil.currentLocalTimestamp() - lastUpdateTime;
    			tripStats.timeTotal += TimeUtil.currentLocalTimestamp() - lastUpdateTime;
    		}
    		
    		lastUpdateTime = TimeUtil.currentLocalTimestamp();
    	}
    }
    
    /**
     * Runs every 1024 ms on the handler: it refreshes the display, feeds the sensor heading, and
     * on each flip of the 1024 ms blink bit recomputes orientationOffset and the trip timers.
     */
    public void onUpdateTick()
    {
		long now = System.currentTimeMillis();
		
		// refresh the display at most every 800 ms
		if(now >= lastDisplayTime + 800)
		{
			// This refresh posts status 2 in arg2, unlike the 0 or 1 posted from a GPS fix.
			speedFilter.add(speed);

			filterBearing((int)GpsState.getInstance().heading);
			
			if(AppSettings.debugLog)
				onHeadingChanged((int)GpsState.getInstance().heading);
			
			Message message = new Message();
			message.arg1 = 10001;
			message.arg2 = 2;					// status
			handler.sendMessage(message);

			lastDisplayTime = now;
		}

		// In sensor mode the last computed heading goes through the compass filter again on each
		// tick, so the display still updates when no sensor events arrive.
		if(!AppSettings.debugLog && now >= lastSensorTime+100)
		{
			onHeadingChanged(heading);
			lastSensorTime = now;
		}
		
		// Bit 0x400 of the millisecond clock is 1024, so the flag changes once every 1024 ms.
		boolean currentBlinkState = (now & 0x00000400) == 0 ? false : true;
		blinkState = currentBlinkState;
		
		if(currentBlinkState != lastBlinkState)
		{
			lastBlinkState = currentBlinkState;
	   		
	   		// re-calculate orientation
	   		int displayOrientation = display.getOrientation();
	
	   		// Rotation value 1 adds 90 degrees, 2 adds 180, 3 adds 270; any other value adds 0.
	   		switch(displayOrientation)
	   		{
		   		case 2:
					   orientationOffset = 180;
					   break;
					case 1:
		   			orientationOffset = 90;
		   			break;
					case 3:
		   			orientationOffset = 270;
		   			break;
					default:
		   			orientationOffset = 0;
	   		}
	   		
			// On SDK levels below 5 a further 180 is subtracted.
			if(Integer.parseInt(Build.VERSION.SDK) < 5)
				orientationOffset -= 180;

			// only update trip timer every 1024 ms
			updateTripTimers();
		}
	}
    
    /**
     * Starts GPS location and status updates through requestGpsUpdates.
     */
    public void startGps()
    {
        requestGpsUpdates();
    }

	/**
	 * Registers the location listener and a satellite status listener; gpsRequested stops a second
	 * registration.
	 */
	private void requestGpsUpdates()
	{
        locationManager = getLocationManager();
        
        if(gpsRequested)
        	return;
        
      	if(locationListener == null)
       	{
       		locationListener = new LocationTracker();       		
       	}
      	if(gpsStatusListener == null)
      	{
       		gpsStatusListener = new GpsStatusMonitor();
       	}

      	gpsRequested = true;
        try
        {
	        // Power mode 0 requests fixes with no minimum interval; any other mode asks for at
	        // most one every 10000 ms; the minimum distance is 0 in both cases.
	        locationManager.requestLocationUpdates("gps", AppSettings.unitMode == 0 ? 0 : 10000, 0, locationListener);
	        // When addGpsStatusListener throws UnsupportedOperationException, satellite events
	        // come from GnssStatus instead.
	        try
	        {
	        	locationManager.addGpsStatusListener(gpsStatusListener);
	        }
	        catch(UnsupportedOperationException blocked)
	        {
	        	// Setting 0 here marks GnssStatus as the satellite count source before its first
	        	// callback.
	        	gnssSatellites = 0;
	        	gnssStatusListener = new GnssStatusMonitor();
	        	locationManager.registerGnssStatusCallback(gnssStatusListener);
	        }
        }
        catch(Exception e)
        {
        	// Clearing the flag on failure lets a later startGps try again.
        	gpsRequested = false;
        }
	}
	
	/**
	 * Re-registers location updates with the interval of the new mode; it does nothing before the
	 * first GPS request has created the listener.
	 */
	public void setGpsPowerMode(int mode)
	{
		if(locationManager == null || locationListener == null)
			return;
			
		if(gpsPowerMode != mode)
		{
			try
			{
				// update recording interval
				locationManager.removeUpdates(locationListener);
		        locationManager.requestLocationUpdates("gps", mode == 0 ? 0 : 10000, 0, locationListener);
			}
			catch(Exception ex)
			{
				
			}			
			// The mode is recorded even if re-registration failed, so an equal mode is not tried
			// again.
			gpsPowerMode = mode;
		}
	}
   	
	public void stopGps()
	{
		stopGpsUpdates();
	}
	
	/**
	 * Resets speed and navigation, removes the location and satellite listeners, and clears them
	 * so the next request starts fresh.
	 */
	public void stopGpsUpdates()
	{
        locationManager = getLocationManager();

        GpsState.getInstance().speed = 0;
        currentFix.speed = 0;
        speedFilter.reset();
        
        setNavigating(false);
        
        if(locationManager != null)
        {
        	if(locationListener != null)
        	{
		        locationManager.removeUpdates(locationListener);
		        // Only one of the two satellite listeners was registered; a non-null GnssStatus
		        // callback shows which one it was.
		        if(gnssStatusListener != null)
		        	locationManager.unregisterGnssStatusCallback(gnssStatusListener);
		        else
		        	locationManager.removeGpsStatusListener(gpsStatusListener);
		        gnssStatusListener = null;
		        gnssSatellites = -1;
		  		locationListener = null;
		  		gpsStatusListener = null;
        	}
        }
        
        // Cleared even without a LocationManager, so startTracking may request GPS again.
        gpsRequested = false;
	}
	
	/**
	 * On an app version change, stores the new version code and install flags and may detect a map
	 * folder on external storage; PathUtil.init runs in every case.
	 */
	public void checkAppVersion()
	{
    	int code = -1;
    	
        try
        {
            // If this lookup fails, code stays -1, which differs from the stored value, so the
            // version-change steps run.
            code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
        }

    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
    	SharedPreferences.Editor editor = settings.edit();
    	nextRateAppTime = settings.getInt("data_next_rate_app", 0);
    	
    	if(storedVersionCode != code)
    	{
    		storedVersionCode = code;
    		
    		// Only the top level of external storage is listed; a null list skips the loop.
    		File sdCard = new File(""+Environment.getExternalStorageDirectory());
    		File[] files = sdCard.listFiles();
    		
    		if(AppSettings.localeCode)
    		{
	    		for(int i = 0; files != null && i < files.length; i++)
	    		{
	    			if(files[i].isDirectory())
	    			{
	    				String name = files[i].getAbsolutePath();
	    				
	    				// The first directory whose path contains both "GPS" and "Ma" sets
	    				// hasMapFolder, and the search stops there.
	    				if(name.contains("GPS") && name.contains("Ma"))
	    				{
		    				hasMapFolder = true;
		    				break;
	    				}
	    			}
	    		}
    		}
    		
    		// data_ZIPinstalled is stored as the inverse of this check.
    		boolean installed = PathUtil.checkPath("");
    		
    		editor.putInt("cur_versioncode", storedVersionCode);
        	editor.putBoolean("data_installed", false);
        	editor.putBoolean("data_ZIPinstalled", !installed);
        	editor.commit();
        	
        	// On a first run after a version change the map layer is set to 45.
        	if(firstRun)
        	{
				AppSettings.mapLayer = 45;
        	}
    	}
    	
    	PathUtil.init(AppSettings.mainActivity);
    }

    /**
     * Static, so it can save with any Context; it writes AppSettings values, the last position,
     * and the destination marker if one exists.
     */
    public static void saveSettings(Context ctx)
    {    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	editor.putBoolean("pref_freeeval", AppSettings.localeCode);
    	editor.putBoolean("pref_licenseok", AppSettings.rotationLock);
    	editor.putBoolean("pref_gps", AppSettings.showGpsStatus);
    	editor.putBoolean("pref_gpsuser", AppSettings.showCompass);
    	editor.putBoolean("pref_fullscreen", AppSettings.fullscreen);
    
    	editor.putString("pref_unit", String.format("%d", AppSettings.gpsMode));
    	editor.putString("pref_format", String.format("%d", AppSettings.tileServer));

    	editor.putBoolean("pref_infobarcompass", AppSettings.syncNeeded);
    	editor.putString("pref_compassfunc", AppSettings.debugLog ? "1" : "0");
    	
    	editor.putInt("pref_lastlon", GpsState.getInstance().longitude);
    	editor.putInt("pref_lastlat", GpsState.getInstance().latitude);
    	
    	// The selected and destination tour entries are always saved as empty strings.
    	editor.putString("data_seltour", "");
    	editor.putString("data_newtourfolder", AppSettings.statusRecorded);
    	
    	editor.putInt("data_poiseqnum", poiSequence);
    	
    	// With no destination the old stored marker stays, and loadDataPreferences will restore it
    	// on the next start.
    	if(SessionManager.getInstance().pendingTrackPoint != null)
    	{
        	editor.putInt("data_destmarker_lon", SessionManager.getInstance().pendingTrackPoint.longitude);
        	editor.putInt("data_destmarker_lat", SessionManager.getInstance().pendingTrackPoint.latitude);
        	editor.putInt("data_destmarker_height", SessionManager.getInstance().pendingTrackPoint.altitude);
    	}
    	
    	editor.putString("data_desttour", "");
    	editor.putBoolean("pref_navigation", AppSettings.fullSyncRequested);

    	// data_installed is set true only when no map folder was found; checkAppVersion writes
    	// false on each version change.
    	if(!hasMapFolder)
    		editor.putBoolean("data_installed", true);

    	editor.commit();
    }
    
    /**
     * Hook for subclasses, called in onCreate after the listener lists exist and before
     * preferences are loaded.
     */
    public void loadModeProfile(Context ctx)
    {
    }

    public void onTeardown(Context ctx)
    {
    }

    public void onStart()
    {
    }
    
    /**
     * Null and duplicate listeners are ignored; the list must exist, which onCreate ensures.
     */
    public void addDisplayListener(LocationListener2 locationListener)
    {
    	if(locationListener != null)
    		if(!displayListeners.contains(locationListener))
    		displayListeners.add(locationListener);
    }
    
    /**
     * Null is ignored, and so is any exception from the removal.
     */
    public void removeDisplayListener(LocationListener2 locationListener)
    {
    	if(locationListener != null)
    		try
    		{
        		displayListeners.remove(locationListener);
    		}
    		catch(Exception ex)
    		{
    		}
    }
    
    /**
     * Stores the navigation state and calls startPicker only when the state changes; an exception
     * there is ignored and the change is still recorded.
     */
    public void setNavigating(boolean state)
    {
    	navigating = state;
    	if(navigating != prevNavigating)
    	{
    		try
    		{
    			SmsGateway.instance.startPicker(AppSettings.secondActivity);
    		}
    		catch(Exception ex)
    		{
    			
    		}
    		
    		prevNavigating = navigating;
    	}    		
    }
    
    /**
     * Smooths a heading in degrees through compassFilter, updates the bearing to the pending
     * destination, and posts 10002 when the smoothed value changes.
     */
    public void onHeadingChanged(int value)
    {
		// A jump of more than 180 degrees is a wrap across north, so the stored samples are
		// shifted by 360 first; e.g. 350 then 5: 5 < 170, so the shift is -360.
		if(value < rawHeading - 180)
			compassFilter.shift(-360);
		if(value > rawHeading + 180)
			compassFilter.shift(360);
		
		// Adding 360 keeps the samples positive, e.g. -10 is stored as 350.
		compassFilter.add(value + 360);
		
		rawHeading = value;
		// The modulo brings the average back into 0..359, e.g. an average of 365 gives 5.
		smoothedHeading = compassFilter.average() % 360;
        
        // The relative bearing is target minus heading and is not wrapped, so it can be negative
        // or above 360.
        if(SessionManager.getInstance().pendingTrackPoint != null)
        {
            SessionManager.getInstance().targetBearing = Units.bearingDegrees(currentFix, SessionManager.getInstance().pendingTrackPoint);
            SessionManager.getInstance().relativeBearing = SessionManager.getInstance().targetBearing - smoothedHeading;
        }

		// The compass message is posted only on a change, which keeps handler traffic low when the
		// heading is steady.
		if(smoothedHeading != prevSmoothedHeading)
		{
			Message message = new Message();
			message.arg1 = 10002;
			handler.sendMessage(message);
		}
		
		prevSmoothedHeading = smoothedHeading;
    }
    
    /**
     * Feeds the GPS bearing through bearingFilter, with the same north-wrap shift and +360 offset
     * as onHeadingChanged.
     */
    private void filterBearing(int value)
    {
		
		if(value < rawBearing - 180)
			bearingFilter.shift(-360);
		if(value > rawBearing + 180)
			bearingFilter.shift(360);
		
		bearingFilter.add(value + 360);
		
		rawBearing = value;
    }

    /**
     * Once the due time passes, it reschedules 302400 timestamp units later before showing the
     * dialog, so the dialog shows once per interval.
     */
    public void checkRatePrompt()
    {
    	// show the 'rate app' dialog when it is due
    	if(nextRateAppTime != -1 && TimeUtil.currentLocalTimestamp() >= nextRateAppTime)
    	{
    		nextRateAppTime = TimeUtil.currentLocalTimestamp() + 302400;

    		AppSettings.secondActivity.showDialog(34);
    	}
    }
	
	/**
	 * Recomputes targetDistance when fullSyncRequested is set: from the nearest buffer item if the
	 * buffer has any, or else from the pending destination.
	 */
	public void updateRouteTarget(boolean visualPresence)
	{

		if(!AppSettings.fullSyncRequested)
			return;
	   	
		if(SessionManager.getInstance().buffer.items.size() != 0)
		{
		    // targetDistance holds the distance to the current target and is passed to nav listeners on
		    // each 10001 message. It is unchanged when there is neither a buffer nor a pending
		    // position.
		    int index = SessionManager.getInstance().buffer.findNearest(currentFix, SessionManager.sharedState, "", visualPresence);
		    
		    // A found index makes the shared tour the current one, selects the index as mode, and
		    // applies its position as the track point.
		    if(index != -1)
		    {
		    	currentTour = SessionManager.sharedState;
		    	SessionManager.getInstance().mode = index;
				SessionManager.getInstance().applyTrackPoint(SessionManager.sharedState.position,true);
				SessionManager.getInstance().targetDistance = (int)Units.distance(currentFix, SessionManager.sharedState.position);
		    }
		    else
		    {
		    	// With no match, the distance is still measured to the shared tour position.
		    	SessionManager.getInstance().targetDistance = (int)Units.distance(currentFix, SessionManager.sharedState.position);
		    }
		}
		else if(SessionManager.getInstance().pendingTrackPoint != null)
		{
	    	// Used when the buffer is empty but a destination marker exists.
	    	SessionManager.getInstance().targetDistance = (int)Units.distance(currentFix, SessionManager.getInstance().pendingTrackPoint);
		}
	}
	
	/**
	 * Returns the newest modification time of a path and all its subdirectories, checked
	 * recursively; plain files are not counted, and a missing path gives 0.
	 */
	private long getNewestFileTime(String path)
	{
		File file = new File(path);
		File[] list;
		
		// load most recent map date
       	long result = 0;
       	
   	    // A directory's own time is counted, so adding or removing a file in it raises the result.
   	    if(file.exists())
   	    	result = file.lastModified();
   	    
   	    list = file.listFiles();
   	    
   	    try
   	    {
	   		for(int i = 0; list != null && i < list.length; i++)
	   		{
	   	        // Only entries that are not files are descended into; an exception stops the scan
	   	        // and returns the newest time found so far.
	   	        if(!list[i].isFile())
	   	        {
	   	        	long value = getNewestFileTime(list[i].getAbsolutePath());
	   	        	if(value > result)
	   	        		result = value;
	   	        }
	   		}
   	    }
   	    catch(Exception ex)
   	    {
   	    }
       	
   		return result;
	}

	/**
	 * Restores the trip state and statistics saved by saveTripStats, with the same keys.
	 */
	public void loadTripStats()
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);   
    	
    	tripRunning = settings.getBoolean("data_bcdayrunning", false);
    	tripDay = settings.getInt("data_bcday", 0);
    	tripStats.maxSpeed = settings.getInt("data_bcmaxspeed", 0);
    	tripStats.avgSpeed = settings.getInt("data_bcavgspeed", 0);
    
    	tripStats.avgSpeedDay = settings.getInt("data_bcavgspeedday", 0);
    	tripStats.distDay = settings.getInt("data_bcdistday", 0);
    	tripStats.distTotal = settings.getInt("data_bcdisttotal", 0);
    	
    	tripStats.maxHeight = settings.getInt("data_bcmaxheight", 0);
    	// The minimum height defaults to its current value rather than 0, so a missing key keeps
    	// the TripStats starting value.
    	tripStats.minHeight = settings.getInt("data_bcminheight", tripStats.minHeight);
    	tripStats.heightAscend = settings.getInt("data_bcheightascend", 0);
    	tripStats.heightDescend = settings.getInt("data_bcheightdescend", 0);
    	
    	tripStats.time = settings.getInt("data_bctime", 0);
    	tripStats.timeDay = settings.getInt("data_bctimeday", 0);
    	tripStats.timeTotal = settings.getInt("data_bctimetotal", 0);
    }
	
	/**
	 * Writes every trip field under the keys that loadTripStats reads.
	 */
	public void saveTripStats(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
    	SharedPreferences.Editor editor = settings.edit();

    	editor.putBoolean("data_bcdayrunning", tripRunning);
    	editor.putInt("data_bcday", tripDay);
    	editor.putInt("data_bcmaxspeed", tripStats.maxSpeed);
    	editor.putInt("data_bcavgspeed", tripStats.avgSpeed);

    	editor.putInt("data_bcavgspeedday", tripStats.avgSpeedDay);
    	editor.putInt("data_bcdistday", tripStats.distDay);
    	editor.putInt("data_bcdisttotal", tripStats.distTotal);

    	editor.putInt("data_bcmaxheight", tripStats.maxHeight);
    	editor.putInt("data_bcminheight", tripStats.minHeight);
    	editor.putInt("data_bcheightascend", tripStats.heightAscend);
    	editor.putInt("data_bcheightdescend", tripStats.heightDescend);

    	editor.putInt("data_bctime", tripStats.time);
    	editor.putInt("data_bctimeday", tripStats.timeDay);
    	editor.putInt("data_bctimetotal", tripStats.timeTotal);
    	
        editor.commit();
    }

    /**
     * Passes the distance on to every registered nav listener.
     */
    @Override
    public void setNavDistance(double distance)
    {
    	for(int i = 0; i < navListeners.size(); i++)
    		navListeners.get(i).setNavDistance(distance);
    }

    /**
     * Keeps the latest value per field in navValues before passing it to every nav listener.
     */
    @Override
    public void onValueChanged(int field, double value)
    {
    	navValues.put(field, value);
    	
       	for(int i = 0; i < navListeners.size(); i++)
   		{
   			navListeners.get(i).onValueChanged(field,value);
   		}
    }
}
