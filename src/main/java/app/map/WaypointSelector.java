/*
 * Keeps a list of waypoints loaded from a track overlay and finds the one being approached. Each
 * findNearest call updates every waypoint's leg bearing and distance from the previous waypoint,
 * and its distance and bearing from the current position. When AppSettings.fullSyncRequested is
 * set, it also fills the caller's selected waypoint with the position and a label of the nearest
 * waypoint that is getting closer. lastPoint is the earlier reading that "closer" is measured
 * against, and it moves only after the position shifts more than 160 units on an axis.
 */
package app.map;

import app.dialog.Waypoint;
import app.dialog.WaypointList;
import app.dive.settings.AppSettings;
import app.alvezo.CoordinateParts;
import app.alvezo.GeoPoint;
import app.alvezo.Units;

import java.util.Vector;

public class WaypointSelector extends WaypointList {

	public Vector<Waypoint> waypoints;
    /**
     * Reference position for the approach test; findNearest skips the comparison while its
     * longitude is 0, unless forced.
     */
    public GeoPoint lastPoint;
    public int nearestIndex = -1;

    public WaypointSelector() {
    	
        waypoints = new Vector<Waypoint>();
        
        // Starting at 1,1 gives a non-zero longitude, so the first findNearest call runs the loop
        // without force.
        lastPoint = new GeoPoint();
        lastPoint.longitude = 1;
        lastPoint.latitude = 1;
        
        load((TrackOverlay) null);
    }
    
    public void load(final TrackOverlay selected) { loadTrack(selected, true, true); }

    public void load(final TrackOverlay selected, final boolean clear) { loadTrack(selected, clear, true); }

    /**
     * loadItems empties the list first. A decoder is constructed only for a non-null overlay, and
     * onLoadComplete runs in every case.
     */
    public void loadTrack(final TrackOverlay selected, final boolean clear, final boolean loadItems) {

        if (loadItems) {
            
            clear();
        }

        if (selected != null) {
            
            new WaypointDecoder(selected, this, null, clear);
        }
        
        onLoadComplete();
    }
    
    /**
     * Empty hook, called after every load.
     */
    public void onLoadComplete() {
    }

    /**
     * Returns the index of the chosen waypoint, or -1 when the list is empty, the loop is skipped
     * or no waypoint qualifies.
     */
    @Override
    public int findNearest(GeoPoint position, Waypoint selected, String title, boolean force) {
        
        int candidate = -1;

        if (waypoints.size() != 0) {
        
            int marginMinimum = Integer.MAX_VALUE;

            if ((lastPoint.longitude != 0) || force) {

                for (int i = 0; i < waypoints.size(); i++) {

                    Waypoint point = waypoints.get(i);
                    
                    if (i > 0) {
                    
                        // bearing and distance from the previous waypoint
                        point.groupIndex = Units.bearingDegrees(waypoints.get(i - 1).position, point.position);
                        point.radius = (float) (Units.distance(waypoints.get(i - 1).position, point.position));
                    }
                    else {

                        // -1 marks the first waypoint as having no previous leg.
                        point.groupIndex = -1;
                    }

                    // get the distance from the marker to the position
                    int distance = (int) (Units.distance(point.position, position));

                    // get the distance from the marker at last reading
                    int old = (int) (Units.distance(point.position, lastPoint));
                    
                    // calculate the bearing from the current position
                    int angle = Units.bearingDegrees(position, point.position);
                        
                    // update the waypoint data
                    point.distance = distance;
                    point.markerIndex = angle;
                    
                    if (AppSettings.fullSyncRequested) {
                    
                        // we came more than 5 closer, and it is the nearest so far
                        if (force || ((Math.abs(distance - old) > 5) && 
                                        (distance < old) &&
                                      (distance < marginMinimum))) {
                                
                            if (selected != null) {
                                selected.position.copyFrom(point.position);
                            }
                                
                            if (selected != null) {
                                if (point.detail != null) {
                                    selected.source = point.detail.title;
                                }
                                // The label is the title followed by the waypoint's own label or,
                                // when it has none, its coordinates.
                                selected.label = title;
                                
                                // write out a human readable format
                                if (point.label != null) {
                                    selected.label += point.label;
                                }
                                else {
                                    
                                    // append the waypoint's coordinates
                                    if (AppSettings.tileServer == 0) {
                                    
                                        // With tileServer 0, latitude and longitude are formatted
                                        // with 3 as the precision argument. Any other value gives
                                        // the zone, band, easting and northing.
                                        selected.label += Units.formatLatitudeFull(point.position.latitude, 3, AppSettings.tileServer);
                                        selected.label += " ";
                                        selected.label += Units.formatLongitudeFull(point.position.longitude, 3, AppSettings.tileServer);
                                    }
                                    else {
                                      
                                        CoordinateParts parts = new CoordinateParts();
                                        int lat = point.position.latitude;
                                        int lng = point.position.longitude;
                                        parts.set(lat, lng);
                                        selected.label += String.format("%d%s, %d, %d", parts.getZone(), parts.getBand(), parts.getEasting(), parts.getNorthing());
                                    }
                                }
                            }
                            candidate = i;
                            marginMinimum = (int) (distance);
                        }
                    }
                }                
            }

            // remember the position once it moved far enough
            if ((Math.abs(lastPoint.longitude - position.longitude) > 160) ||
                (Math.abs(lastPoint.latitude - position.latitude) > 160)) {

                lastPoint.copyFrom(position);
            }
        } 
        
        return candidate;
    }

    @Override
    public void clear() {
    
        // The null check lets clear() run before the vector has been created.
        if (waypoints != null) {
        
            nearestIndex = -1;
            waypoints.removeAllElements();
        }
    }

}
