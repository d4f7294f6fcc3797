/*
 * Process-wide session state. getInstance returns one static instance, creating it on first use,
 * and loads the default shared preferences once AppSettings.mainActivity exists. applyTrackPoint
 * copies a point into pendingTrackPoint and sets AppSettings.fullSyncRequested. Unless told not
 * to, it also clears the label of the static Waypoint shared by all instances.
 */
package app.alvezo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.dialog.MapItem;
import app.dialog.Waypoint;
import app.dialog.WaypointList;
import app.dive.settings.AppSettings;
import app.map.TrackOverlay;

public class SessionManager {
    public static SessionManager instance;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        // initPrefs runs on every call, so prefs and prefsEditor stay null until a call made after
        // AppSettings.mainActivity is set.
        instance.initPrefs();
        return instance;
    }
    
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    
    public int mode;
    public int refreshInterval;

    public int relativeBearing;
    
    public String token;
    public String userName;
    public String title;
    public String region;
    
    public int targetBearing = 0;
    
    public MapItem locationFix;
    public GeoPoint pendingTrackPoint = new GeoPoint();
    public boolean changed = false;
        
    public WaypointList buffer = new WaypointList();
    
    public void initPrefs() {
        if (prefs == null) {
            if (AppSettings.mainActivity != null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
                prefsEditor = prefs.edit();
                prefsEditor.commit();
            }
        }
    }
    
    public void onHostChanged(TrackOverlay host) {
    }
    
    public void updateTrackPoint(GeoPoint p) {
        applyTrackPoint(p, false);
    }
    
    public void applyTrackPoint(GeoPoint tp, boolean noHostChange) {
        AppSettings.fullSyncRequested = true;
        
        if  (!noHostChange) {
            onHostChanged((TrackOverlay) null);
            sharedState.label = null;
        }
        // copyFrom copies values, so the caller may keep changing tp; pendingTrackPoint's latLng
        // is rebuilt from them.
        pendingTrackPoint.copyFrom(tp);
        
    }

    
    public int zoomLevel = 0;
    
    public static Waypoint sharedState = new Waypoint();

    public int targetDistance = -1;
    public String lastKey;
    
    public GeoPoint currentPosition = new GeoPoint();
    
    
}
