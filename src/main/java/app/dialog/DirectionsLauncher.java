/*
 * Opens an external map app with directions from the current fix to the shared session position.
 * tryStartNavigation gathers every blocking condition into one message string. When none applies,
 * it stores the endpoints and names in fields, and buildUrl, fillTemplate and launchIntent then
 * run in that order through those fields and the selected provider template. One shared instance
 * holds this state, so each call overwrites what the previous one left. Providers are looked up by
 * which template's bounds contain a point.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.InfoDialogFragment;
import app.dive.settings.AppSettings;
import app.alvezo.Coord;
import app.alvezo.GeoConverter;
import app.alvezo.GeoPoint;
import app.alvezo.SessionManager;

import com.brilalix.divemateusb.R;

import java.net.URLEncoder;
import java.util.HashMap;

public class DirectionsLauncher {       
    
    public MapTemplate provider = null;
    public String startName;
    public String destinationName;
    public GeoPoint startPoint;
    public GeoPoint destinationPoint;
    public HashMap<String, MapTemplate> providers = new HashMap<>();
    public String url;
    public Waypoint [] destinations;
    
    public static DirectionsLauncher instance = new DirectionsLauncher();
    
    public static DirectionsLauncher getInstance() { 
        return instance; 
    }
    
    /**
     * Returns true only when url is non-null after building. Otherwise it shows a dialog listing
     * every reason collected in s: no fix, the two points lying in different or no provider areas,
     * or no full sync requested.
     */
    public boolean tryStartNavigation(Activity activity, Activity dialog, GeoPoint startPoint, boolean hideMapWhileWaitingForFix) {
        String s = "";
        boolean result = false;
        boolean waiting = true;

        String publisherMap = findProviderName(startPoint);
        String divePublisherMap = null;
        if (SessionManager.sharedState != null) {
            divePublisherMap = findProviderName(SessionManager.sharedState.position);
        }
       
        
        // Check for valid fix
        if (!hideMapWhileWaitingForFix || ((startPoint.longitude == 0) && (startPoint.latitude == 0))) {
            waiting = true;
        } else {
            //Found valid fix
            waiting = false; 
        }
        
        if(waiting) {
            s += "" + activity.getString(R.string.spotty_dlg_nogps);
            s += "\n\n";
        }
        
        // Both points must fall inside bounds whose template names match ignoring case; a null
        // name from either lookup also blocks.
        if (publisherMap == null 
        || divePublisherMap == null 
        || !publisherMap.equalsIgnoreCase(divePublisherMap)) { 
            s += activity.getString(R.string.spotty_dlg_nopubtravailable);
            s += "\n\n";
        }

        boolean firstload = !AppSettings.fullSyncRequested;
        if (firstload) {
            s += activity.getString(R.string.spotty_dlg_nodestination);
        }
        
        if(s.equals("")) {        
            setStartPoint(startPoint);
            startName = activity.getString(R.string.spotty_here);
            // sharedState is non-null here, because a null one leaves divePublisherMap null, which
            // routes to the dialog branch.
            setDestinationPoint(SessionManager.sharedState.position);
            destinationName = SessionManager.sharedState.label;
            buildUrl();
            // fillTemplate assigns url only when both points and provider are set; otherwise url
            // keeps its earlier value.
            result = url != null;
            launchIntent(activity);
        }
        else {
            String msg = "";
            // The provider name for the start point, when found, heads the dialog message.
            if(publisherMap != null) {
                msg += ( publisherMap +  "\n");
            }
            msg += activity.getString(R.string.spotty_dlg_pleasecheck);
            result = false;

            InfoDialogFragment d = InfoDialogFragment.newInstance(R.string.dlg_title, msg, s);
            d.show(((AppCompatActivity)activity).getSupportFragmentManager(), "GenerateDlgFragment");
        }
        return result;
            
    }
    
    /**
     * Counts i down from 2, filling slot 1 then slot 0, so both destinations hold a Waypoint.
     */
    public DirectionsLauncher() {
        int i = 2;
        destinations = new Waypoint[2];
        do {
            i--;
            destinations[i] = new Waypoint();
        }
        while (i > 0);
    }

    public void setStartPoint(GeoPoint startPoint) {
        this.startPoint = startPoint;
    }
    
    
    public void setDestinationPoint(GeoPoint destinationPoint) {
        this.destinationPoint = destinationPoint;        
    }    
       
    
    /**
     * Returns the name of the first template whose bounds contain the point. HashMap order is
     * unspecified, so with overlapping bounds the name that wins isn't fixed. Returns null for a
     * null point or no match.
     */
    public String findProviderName(GeoPoint p) {
        for (int i = 0; p != null && i < providers.size(); i++) {
            MapTemplate m = (MapTemplate)providers.values().toArray()[i];
            if (m.bounds.contains(p.longitude, p.latitude)) {
                return m.name;
            }
        }
        return null;
    }
    
    /**
     * Names are URL-encoded before substitution. Any exception, such as a null name or a provider
     * lacking a format parameter, clears url.
     */
    public void buildUrl() {
        try {
            // Fill template
            fillTemplate(
                    startPoint, destinationPoint,
                    URLEncoder.encode(startName), URLEncoder.encode(destinationName)
            );
        }  catch (Exception ex) {
            url = null;
            ex.printStackTrace();
        }
    }
    
    /**
     * Each placeholder is replaced at every occurrence in prefix plus suffix. Coordinate
     * placeholders use the format stored under the same key in provider.params.
     */
    public void fillTemplate(GeoPoint startPoint, GeoPoint destinationPoint, String startName, String destinationName) {
        if (startPoint != null
        && destinationPoint != null
        && provider != null) {
            // Fill template
            url = ( provider.urlPrefix +  provider.urlSuffix)
            .replace("__lonstart__", formatCoordinate(startPoint, false, provider.params.get("__lonstart__")))
            .replace("__latstart__", formatCoordinate(startPoint, true, provider.params.get("__latstart__")))
            .replace("__londest__", formatCoordinate(destinationPoint, false, provider.params.get("__londest__")))
            .replace("__latdest__", formatCoordinate(destinationPoint, true, provider.params.get("__latdest__")))
            .replace("__namestart__", startName)
            .replace("__namedest__", destinationName);
        }
    }
    
    /**
     * Sends an ACTION_VIEW intent for url, so the system picks whichever app handles that URL.
     */
    public void launchIntent(Context activity) {
        if (url != null && provider != null) {
            Intent i = new Intent().setAction("android.intent.action.VIEW");
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        }
    }
    
    // Formats long/lat to the desired format
    public final String formatCoordinate(GeoPoint p, boolean latorlong, String format) {
        double degrees, scaled;
        String s = "";
        if (latorlong) {
            scaled = p.latitude;
        }
        else {
            scaled = p.longitude;
        }
        // Example: scaled = 1.7453292519943295E08 gives degrees = 100, and DECE8 outputs "100000000".
        degrees = scaled / 1.7453292519943295E06;
        // A format other than DECE8 or GKE0 yields an empty string in the URL.
        if (format.equalsIgnoreCase("DECE8")) {
            s = String.format("%.0f", (degrees * 1e6));
        }
        else if (format.equalsIgnoreCase("GKE0")) {
            // Convert with GeoConverter
            Coord c = GeoConverter.convertCoords(
                    p.longitude / 1.7453292519943295E06,
                    p.latitude / 1.7453292519943295E06);
            if(latorlong) {
                // y is given relative to 6160000
                s = String.format("%.0f",  ( 6160000.0 - c.y) ); 
            } else {
                s = String.format("%.0f",  (c.x )); 
            }
        }
        return s;
    }
}
