/*
 * Keeps a list of waypoints and a reference centre, picks the waypoint nearest a coordinate and
 * fills a destination waypoint with its position and a label.
 */
package app.dialog;

import app.dive.settings.AppSettings;
import app.alvezo.CoordinateParts;
import app.alvezo.GeoPoint;
import app.alvezo.Units;

import java.util.Vector;

public class WaypointList {

  public Vector<Waypoint> items;
  public GeoPoint center;

  public WaypointList() {
    items = new Vector<Waypoint>();
    center = new GeoPoint();
    // A non-zero longitude lets findNearest scan before any coordinate has been seen.
    center.longitude = 1;
    center.latitude = 1;
    clear();
  }


  public int findNearest(GeoPoint aCoord, Waypoint aDest, String fetchPrefix, boolean forceRead) {
    int res = -1;
    int lastDist = Integer.MAX_VALUE;
    if (items.size() == 0) return -1;
    if (center.longitude != 0 || forceRead) {
      for (int z = 0; z < items.size(); z++) {
        int iDist, iNewDist;
        Waypoint aItem = items.get(z);
        iDist = (int) Units.distance(aItem.position, aCoord);
        iNewDist = (int) Units.distance(aItem.position, center);
        aItem.distance = iDist;
        // Without forceRead, an item must be nearer to aCoord than to center by more than 5 and
        // nearer than the last pick: distances 100 and 110 qualify, 100 and 104 do not. With
        // forceRead every item passes, so the last index wins and aDest ends up with the last
        // item's data.
        if (forceRead || (Math.abs(iDist - iNewDist) > 5 && iDist < iNewDist && iDist < lastDist)) {
          if (aDest != null) aDest.position.copyFrom(aItem.position);
          if (aDest != null && aItem.detail != null) {
            aDest.source = aItem.detail.title;
          }
          if (aDest != null) {
            aDest.label = fetchPrefix;
            if (aItem.label != null) aDest.label += aItem.label;
            else {
              // The label falls back to coordinates: decimal latitude and longitude when
              // tileServer is 0, otherwise zone, band, easting and northing.
              if (AppSettings.tileServer == 0) {
                // decimal
                aDest.label += Units.formatLatitudeFull(aItem.position.latitude, 3, AppSettings.tileServer);
                aDest.label += " ";
                aDest.label += Units.formatLongitudeFull(aItem.position.longitude, 3, AppSettings.tileServer);
              } else {
                CoordinateParts aParts = new CoordinateParts();
                aParts.set(aItem.position.latitude, aItem.position.longitude);
                aDest.label += String.format("%d%s, %d, %d", aParts.getZone(), aParts.getBand(), aParts.getEasting(), aParts.getNorthing());
              }
            }
          }
          lastDist = iDist;
          res = z;
        }
      }
    }
    // The centre follows aCoord only after a jump of more than 160 in either coordinate.
    if (Math.abs(center.longitude - aCoord.longitude) > 160
        || Math.abs(center.latitude - aCoord.latitude) > 160) {
      center.copyFrom(aCoord);
    }
    return res;
  }

  public void clear() {
    if (items != null) {
      items.removeAllElements();
    }
  }
}
