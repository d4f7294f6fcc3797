package app.alvezo;

/**
 * The live GPS state, one per process, fed by com.brilalix.mapbase.GeoServiceBase
 * (LocationTracker and GpsStatusMonitor). Positions are radians times 1e8, like GeoPoint.
 * The satellite count and the fix type are fix.satellites and fix.fixStatus (3 with four or more
 * satellites, else 0).
 */
public class GpsState {

    public static GpsState instance;

    public static GpsState getInstance() {
        if (instance == null) {
            instance = new GpsState();
        }
        return instance;
    }

    /**
     * The raw values of the latest fix and status event.
     */
    public class Fix {
        public int longitudeValue;
        public int latitudeValue;
        // 1/100 m
        public int altitudeValue;
        public int satellites;
        public int fixStatus;
    }

    public Fix fix = new Fix();

    // radians times 1e8; 0/0 means no position yet
    public int longitude;
    public int latitude;
    // 1/100 m
    public int altitude;
    // degrees, GPS bearing
    public float heading;
    // 1/10 m/s
    public int speed;
    // size of the position marker in percent
    public int scalePercent = 100;

    /**
     * The last fix as a GeoPoint; GeoServiceBase.currentFix is this object.
     */
    public GeoPoint lastFix = new GeoPoint();
}
