/*
 * Operations of a track point store: adding points, distance, lookup, clearing and last-point
 * access.
 */
package app.map;

import app.alvezo.GeoPoint;

public interface TrackSource {
	public boolean tryAddPoint(GeoPoint pt,int differential);
	public double getDistance ();
	public int indexOf(GeoPoint pt);
	public void clear();
	public GeoPoint getLastPoint ();
	public void setLastPoint(GeoPoint pt); 
}
