package app.map;

import app.alvezo.GeoPoint;

/*
 * Filters GPS fixes: a fix is accepted once it is far enough from the
 * last accepted one for its speed, or enough indices have passed.
 */

public class DistanceFilter implements TrackSource {

    /**
     * Length of the last accepted step; stays 0 until a second fix is accepted.
     */
    public double distance = 0;
    public double pendingDistance = 0;
    public GeoPoint lastPoint = new GeoPoint();
    public int lastIndex;

    @Override
    public GeoPoint getLastPoint() {

        return lastPoint;
    }
	
    @Override
    public int indexOf(GeoPoint point) {
	
        if (point != null) {
            point.copyFrom(lastPoint);
        }
        return lastIndex;
    }
	
    public DistanceFilter() { clear(); }

    @Override
    public void clear() { lastPoint.timestamp = -1; }
    
    @Override
    public void setLastPoint(GeoPoint location) {
        lastPoint.copyFrom(location);
    }
    
    @Override
    public boolean tryAddPoint(GeoPoint location, int index) {

        // get the elapsed time
        int tick = location.timestamp - lastPoint.timestamp;

        // The longitude difference is scaled by the cosine of the latitude before squaring.
        double x = location.longitude - lastPoint.longitude;
        double y = location.latitude - lastPoint.latitude;
        x = x * Math.cos((double)location.latitude / 100000000);

        // squared distance using the Pythagorean theorem
        double dist = (x * x) + (y * y);

        // scale the squared distance
        dist = dist * 0.0040680631590769;

        // determine if the point is far enough for the speed
        if ( ((location.speed > 0) && (dist >= (location.speed * 3))) ||

                // if the point represents enough progress
                (location.speed >= 3) && (Math.abs(lastIndex - index) >= 18) ) {

            // The test above compares the squared, scaled value; the root is taken only here. &&
            // binds tighter than ||, so a fix passes with speed > 0 and enough distance, or with
            // speed >= 3 and 18 or more indices apart.
            if (lastPoint.timestamp != -1) {

                pendingDistance = Math.sqrt(dist);
            } else {
                pendingDistance = 0;
            }

            // A fix with the same timestamp as the last one is not accepted, although
            // pendingDistance has already changed.
            if ((lastPoint.timestamp == -1) || (tick != 0)) {

                distance = pendingDistance;
                lastPoint.copyFrom(location);
                lastIndex = index;
                return true;
            }
        }
        
        return false;
    }

    @Override
    public double getDistance() {
        return distance;
    }
}
