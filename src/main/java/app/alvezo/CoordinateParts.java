package app.alvezo;

/**
 * A position split into its UTM parts (zone number, latitude band letter, easting and northing in
 * metres) on the WGS84 ellipsoid. Latitude and longitude are radians times 1e8, as in GeoPoint.
 * GeoPoint.heading/accuracy/sequence/status carry easting/northing/zone/band of a point.
 * Bands below 'N' are the southern hemisphere, whose northings carry the 10,000,000 m false northing.
 */
public class CoordinateParts {

    static final double K0 = 0.9996;
    static final Ellipsoid ELLIPSOID = new WGS84Ellipsoid();
    static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

    int zone;
    char band;
    int easting;
    int northing;
    int latitude;
    int longitude;

    public CoordinateParts() {
    }

    public CoordinateParts(int lat, int lon) {
        set(lat, lon);
    }

    /** Projects into the zone the longitude lies in. */
    public void set(int lat, int lon) {
        set(lat, lon, (byte)0);
    }

    /**
     * Projects into the given zone (1..60), so that points near a zone border share one grid;
     * zone 0 picks the zone of the longitude.
     */
    public void set(int lat, int lon, byte forcedZone) {
        latitude = lat;
        longitude = lon;
        double latDeg = lat / 1.7453292519943295E06;
        double lonDeg = lon / 1.7453292519943295E06;
        while (lonDeg < -180) lonDeg += 360;
        while (lonDeg >= 180) lonDeg -= 360;
        zone = forcedZone > 0 ? forcedZone : (int)Math.floor((lonDeg + 180) / 6) + 1;
        if (zone > 60) zone = 60;
        int bandIndex = (int)Math.floor((latDeg + 80) / 8);
        if (bandIndex < 0) bandIndex = 0;
        if (bandIndex > 20) bandIndex = 20;
        band = BANDS.charAt(bandIndex);

        double a = ELLIPSOID.semiMajorAxis();
        double e2 = ELLIPSOID.eccentricitySquared();
        double ep2 = ELLIPSOID.secondEccentricitySquared();
        double phi = Math.toRadians(latDeg);
        double lambda0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double n = a / Math.sqrt(1 - e2 * sin * sin);
        double t = tan * tan;
        double c = ep2 * cos * cos;
        double dl = Math.toRadians(lonDeg) - lambda0;
        if (dl > Math.PI) dl -= 2 * Math.PI;
        if (dl < -Math.PI) dl += 2 * Math.PI;
        double aa = cos * dl;
        double m = meridianArc(phi);
        double x = K0 * n * (aa + (1 - t + c) * aa * aa * aa / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120) + 500000.0;
        double y = K0 * (m + n * tan * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
        if (latDeg < 0) y += 10000000.0;
        easting = (int)Math.round(x);
        northing = (int)Math.round(y);
    }

    /**
     * Sets the grid parts and computes latitude and longitude from them. A band below 'N' means the
     * southern hemisphere.
     */
    public void fromGrid(int east, byte gridZone, int north, char gridBand) {
        easting = east;
        northing = north;
        zone = gridZone;
        band = gridBand;
        double a = ELLIPSOID.semiMajorAxis();
        double e2 = ELLIPSOID.eccentricitySquared();
        double ep2 = ELLIPSOID.secondEccentricitySquared();
        double x = east - 500000.0;
        double y = north;
        if (gridBand < 'N') y -= 10000000.0;
        double m = y / K0;
        double mu = m / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
        double n1 = a / Math.sqrt(1 - e2 * sin * sin);
        double t1 = tan * tan;
        double c1 = ep2 * cos * cos;
        double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double d = x / (n1 * K0);
        double phi = phi1 - (n1 * tan / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lambda = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
        double lonDeg = (gridZone - 1) * 6 - 180 + 3 + Math.toDegrees(lambda);
        latitude = (int)(Math.toDegrees(phi) * 1.7453292519943295E06);
        longitude = (int)(lonDeg * 1.7453292519943295E06);
    }

    static double meridianArc(double phi) {
        double a = ELLIPSOID.semiMajorAxis();
        double e2 = ELLIPSOID.eccentricitySquared();
        double e4 = e2 * e2, e6 = e4 * e2;
        return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    public int getZone() {
        return zone;
    }

    public char getBand() {
        return band;
    }

    public int getEasting() {
        return easting;
    }

    public int getNorthing() {
        return northing;
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }
}
