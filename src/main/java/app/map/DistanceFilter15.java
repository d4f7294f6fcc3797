/*
 * Thins a stream of location fixes: tryAddPoint accepts a fix lying at least 15 units from the
 * last accepted one (squared distance 225), or one with speed 3 or more whose bin differs from
 * lastBin by 18 or more, provided step length divided by time delta stays at most 250. Acceptance
 * overwrites lastPoint, lastBin and distance, which indexOf and getDistance hand back. A lastPoint
 * timestamp of -1, set by clear, means nothing has been accepted yet.
 */
package app.map;

import app.alvezo.GeoPoint;

public class DistanceFilter15 implements TrackSource {
    public double distance;
    public GeoPoint lastPoint;
    public int lastBin;
    public double segmentLength = 0.0d;

    @Override // app.map.TrackSource
    public GeoPoint getLastPoint() {
        return this.lastPoint;
    }

    @Override // app.map.TrackSource
    public int indexOf(GeoPoint pt) {
        if (pt != null) {
            pt.copyFrom(this.lastPoint);
        }
        return this.lastBin;
    }

    @Override // app.map.TrackSource
    public void clear() {
        this.lastPoint.timestamp = -1;
    }

    @Override // app.map.TrackSource
    public void setLastPoint(GeoPoint pt) {
        this.lastPoint.copyFrom(pt);
    }

    @Override // app.map.TrackSource
    public boolean tryAddPoint(GeoPoint pt, int bin) {
        int timeDelta = pt.timestamp - this.lastPoint.timestamp;
        double cx = (pt.longitude - this.lastPoint.longitude) * Math.cos(pt.latitude / 1.0E8d);
        double cy = pt.latitude - this.lastPoint.latitude;
        double dxSquared = cx * cx;
        double dySquared = cy * cy;
        // Example: same longitude, latitude 300 higher gives 90000 × 0.0040680631590769 ≈ 366.1,
        // which passes 225, for a step of about 19.13.
        double squaredDistance = (dxSquared + dySquared) * 0.0040680631590769d;
        if (squaredDistance >= 225.0d || (pt.speed >= 3 && Math.abs(this.lastBin - bin) >= 18)) {
            // With no previous point (a new track), the step is 0.
            if (this.lastPoint.timestamp != -1) {
                this.segmentLength = Math.sqrt(squaredDistance);
            } else {
                this.segmentLength = 0.0d;
            }
            // This reduces to timeDelta != 0, so a fix with the same timestamp as the last one is
            // never accepted.
            if ((this.lastPoint.timestamp == -1 || timeDelta != 0) && timeDelta != 0) {
                if (this.segmentLength / timeDelta <= 250.0d) {
                    this.lastPoint.copyFrom(pt);
                    this.lastBin = bin;
                    this.distance = this.segmentLength;
                    return true;
                }
            }
        }
        return false;
    }

    @Override // app.map.TrackSource
    public double getDistance() {
        return this.distance;
    }

    public DistanceFilter15() {
        GeoPoint geoPoint = new GeoPoint();
        this.lastPoint = geoPoint;
        this.distance = 0.0d;
        clear();
    }
}
