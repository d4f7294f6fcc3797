/*
 * Converts between Gauss-Krueger grid coordinates on the Bessel ellipsoid and WGS84 geographic
 * coordinates in degrees. One chain, gridToLatLon, runs gridToGeodetic (grid to Bessel longitude
 * and latitude) and then latLonToPlanar (Bessel to WGS84). The reverse chain, convertCoords, runs
 * planarToGeodetic (WGS84 to Bessel) and then latLonToGauss (Bessel to grid). Every method is
 * static, shares no state and returns a new Coord with longitude or easting in x and latitude or
 * northing in y.
 */
package app.alvezo;

public class GeoConverter {

    // Gauss-Krueger grid coordinates to WGS84 longitude/latitude in degrees
    public static Coord gridToLatLon(int rechts, int hoch) {
        Coord geo = gridToGeodetic(rechts, hoch);
        return latLonToPlanar(geo.x, geo.y);
    }

    // Gauss-Krueger grid coordinates to Bessel longitude/latitude in degrees
    public static Coord gridToGeodetic(int rechts, int hoch) {
        // Example: rechts 3500000 gives stripe 3 and easting 3500000 - (3000000 + 500000) = 0, so
        // every easting term vanishes and the result is longitude 9 degrees at the footpoint
        // latitude.
        Coord geo = new Coord();

        // extract central meridian
        int meridian = rechts / 1000000;
        // normalize rechts
        double easting = rechts - (1000000 * meridian + 500000);

        // footpoint latitude
        double arc = hoch / 111120.6196;
        // Series correction that turns the first estimate arc, in degrees, into the footpoint
        // latitude using sines of 2, 4 and 6 times the angle; 0.017453292 converts degrees to
        // radians for Math.sin.
        double deltaphi_mal = Math.sin(arc * 2.0 * 0.017453292) * 0.143885358 + arc
                + Math.sin(4.0 * arc * 0.017453292) * 0.00021079
                + Math.sin(arc * 6.0 * 0.017453292) * 4.23e-07;
        double phiRad = 0.017453292 * deltaphi_mal;

        // tangens of footpoint latitude
        double tan = Math.sin(phiRad) / Math.cos(phiRad);
        // eps scales both the easting and the latitude correction and depends only on cos of the
        // footpoint latitude.
        double eps = Math.sqrt(Math.cos(phiRad) * 0.006719219 * Math.cos(phiRad) + 1.0);

        // adjust rechts
        double y = easting * eps / 6.39878685E06;
        double y2 = y * y;

        // Latitude is the footpoint latitude minus a series in y2, so a point on the central
        // meridian (y2 = 0) keeps the footpoint latitude exactly.
        geo.y = deltaphi_mal - y2 * 57.29577 * tan * eps * eps * (0.5 - (4.97 - 3.0 * tan * tan) * y2 / 24.0);

        // 1. term for L
        double M1 = y * 57.29577 / Math.cos(phiRad);
        double t2 = 1.1 * tan * tan + 0.6;
        // Stripe number times 3 gives the central meridian in degrees, the same 3-degree stripes
        // latLonToGauss uses.
        double distortion = meridian * 3;
        // M1 is the scaled easting in degrees divided by cos of the footpoint latitude, so the
        // same easting spans more longitude toward the poles.
        geo.x = distortion + M1 * (1.0 - y2 / 6.0 * (eps * eps + 2.0 * tan * tan - y2 * t2 * t2));
        return geo;
    }

    // Bessel longitude/latitude to WGS84 longitude/latitude via a geocentric datum shift
    public static Coord latLonToPlanar(double lng, double lat) {
        Coord erg = new Coord();
        // erg holds radians as scratch until both fields are overwritten with degrees before
        // return.
        erg.x = lng * 0.0174532925199433;
        erg.y = lat * 0.0174532925199433;
        double sin = Math.sin(erg.y);
        double cos = Math.cos(erg.y);

        // Bessel radius of curvature
        double R = 6.377397155E06 / Math.sqrt(1.0 - 0.00667437222746707 * sin * sin);
        double r = cos * R;
        // Geocentric x and y at zero ellipsoidal height plus fixed shifts; the z shift of 393 is
        // folded into the latitude formula below.
        double x = Math.cos(erg.x) * r + 587.0;
        double y = r * Math.sin(erg.x) + 16.0;

        double p = Math.sqrt(x * x + y * y);
        // 0.993325627772533 equals 1 minus the constant in R's denominator and 0.9933056200098597
        // equals 1 minus the one in planarToGeodetic's N; latitude is solved in one step here,
        // without the height iteration planarToGeodetic uses.
        erg.y = Math.atan((R * 0.993325627772533 * sin + 393.0) / p / 0.9933056200098597) * 57.2957795130823;

        // atan covers only -90 to 90 degrees, so points with negative x are moved into the left
        // half-plane: y > 0 adds 180, y < 0 subtracts 180.
        double lambda = Math.atan(y / x) * 57.2957795130823;
        erg.x = lambda;
        if (x < 0.0 && y > 0.0) {
            erg.x = lambda + 180.0;
        } else if (x < 0.0 && y < 0.0) {
            erg.x -= 180.0;
        }
        return erg;
    }

    // WGS84 longitude/latitude to Bessel longitude/latitude, iterating over the ellipsoidal height
    public static Coord planarToGeodetic(double x, double y) {
        Coord coord = new Coord();
        // Input x is longitude and y latitude, both in degrees.
        coord.x = x * 0.0174532925199433;
        coord.y = 0.0174532925199433 * y;
        double sin = Math.sin(coord.y);
        double cos = Math.cos(coord.y);

        // WGS84 radius of curvature
        double N = 6.378137E06 / Math.sqrt(1.0 - 0.00669437999014036 * sin * sin);
        // Starting height guess; the same value is also added to N when building r and z1.
        double h = 1389.592;
        double r = (N + 1389.592) * cos;

        // shifted geocentric coordinates
        double x1 = Math.cos(coord.x) * r + -587.0;
        double y1 = r * Math.sin(coord.x) + -16.0;
        double z1 = (N * 0.9933056200098597 + 1389.592) * sin + -393.0;

        // Bessel radius of curvature
        double NBessel = 6.377397155E06 / Math.sqrt(1.0 - sin * 0.00667437222746707 * sin);

        // atan2 handles every quadrant, so longitude needs no correction here, unlike
        // latLonToPlanar.
        coord.x = Math.atan2(y1, x1) * 57.2957795130823;

        // Seeded away from h so the loop runs at least once; it stops when the height changes by
        // at most 0.0001 between passes, or after 100 passes.
        double ht = 2779.184;
        int cnt = 0;
        while (Math.abs(ht - h) > 0.0001 && cnt < 100) {
            double p2 = x1 * x1 + y1 * y1;
            // NBessel comes from the input latitude and is not recomputed per pass; only h feeds
            // back between iterations.
            coord.y = Math.atan(z1 / Math.sqrt(p2) / (1.0 - NBessel * 0.00667437222746707 / (NBessel + h)));
            double hNew = Math.sqrt(p2) / Math.cos(coord.y) - NBessel;
            cnt++;
            ht = h;
            h = hNew;
        }

        // Latitude stays in radians during the loop and is converted to degrees once, after it
        // ends.
        coord.y *= 57.2957795130823;
        return coord;
    }

    // WGS84 longitude/latitude to Gauss-Krueger grid coordinates
    public static Coord convertCoords(double x, double y) {
        Coord latlon = planarToGeodetic(x, y);

        return latLonToGauss(latlon.x, latlon.y);
    }

    // Bessel longitude/latitude in degrees to Gauss-Krueger grid coordinates
    public static Coord latLonToGauss(double x, double y) {

        // second eccentricity squared of the Bessel ellipsoid
        final double E2 = 0.006719218741581;

        // degrees per radian
        final double PLANCK = 57.2957795130823;
        final double TO_RAD = 0.0174532925199433;

        double phi = TO_RAD * y;

        // meridian arc coefficients
        double c0 = (Math.pow(E2, 2.0) * 0.703125 + 0.9949605859438142
                - Math.pow(E2, 3.0) * 0.68359375 + Math.pow(E2, 4.0) * 0.67291259765625)
                * 6.398786847891161E06;
        // c0 to c6 are series coefficients built from powers of E2 and scaled by the same constant
        // that N uses below.
        double c2 = (Math.pow(E2, 2.0) * 0.46875 + -0.0025197070280928748
                - Math.pow(E2, 3.0) * 0.5126953125 + Math.pow(E2, 4.0) * 0.538330078125)
                * 6.398786847891161E06;
        double c4 = (Math.pow(E2, 2.0) * 0.05859375 - Math.pow(E2, 3.0) * 0.1025390625
                + Math.pow(E2, 4.0) * 0.13458251953125) * 6.398786847891161E06;
        double c6 = (Math.pow(E2, 3.0) * -0.011393229166666666
                + Math.pow(E2, 4.0) * 0.025634765625) * 6.398786847891161E06;

        // meridian arc length
        double M = c0 * phi + c2 * Math.sin(phi * 2.0) + c4 * Math.sin(phi * 4.0) + c6 * Math.sin(phi * 6.0);

        // NI2 = E2 cos^2 phi and N = constant / sqrt(1 + NI2) feed every a-coefficient below.
        double tan = Math.tan(phi);
        double NI2 = Math.pow(Math.cos(phi), 2.0) * E2;
        double N = 6.398786847891161E06 / Math.sqrt(NI2 + 1.0);

        // central meridian of the 3 degree stripe
        double L = (int) ((x + 1.5) / 3.0) * 3;
        // L rounds longitude to the nearest multiple of 3: x = 10 gives (int)3.83 * 3 = 9 and
        // deltaL = 1; x = 7.4 gives (int)2.97 * 3 = 6 and deltaL = 1.4.
        double deltaL = x - L;

        // Even powers of deltaL build the northing; deltaL is in degrees, so the PLANCK powers
        // turn degree powers into radian powers.
        double a2 = 1.0 / (Math.pow(PLANCK, 2.0) * 2.0) * N * Math.pow(Math.cos(phi), 2.0) * tan;
        double a4 = 1.0 / (Math.pow(PLANCK, 4.0) * 24.0) * N * Math.pow(Math.cos(phi), 4.0) * tan
                * (5.0 - Math.pow(tan, 2.0) + 9.0 * NI2);

        // hoch
        double erg = M + a2 * Math.pow(deltaL, 2.0) + a4 * Math.pow(deltaL, 4.0);

        // Odd powers of deltaL build the easting relative to the central meridian;
        // 0.017453292519943302 converts the first-order term from degrees to radians.
        double a1 = N * 0.017453292519943302 * Math.cos(phi);
        double a3 = 1.0 / (Math.pow(PLANCK, 3.0) * 6.0) * N * Math.pow(Math.cos(phi), 3.0)
                * (1.0 - Math.pow(tan, 2.0) + NI2);
        double a5 = 1.0 / (Math.pow(PLANCK, 5.0) * 120.0) * N * Math.pow(Math.cos(phi), 5.0)
                * (5.0 - Math.pow(tan, 2.0) * 18.0 + Math.pow(tan, 4.0));

        // rechts without stripe offset
        double erg2 = a1 * deltaL + a3 * Math.pow(deltaL, 3.0) + a5 * Math.pow(deltaL, 5.0);

        Coord coord = new Coord();
        // Stripe number L / 3 becomes the millions digit plus 500000, undoing the split in
        // gridToGeodetic: x = 10 gives 3000000 + 500000 + erg2.
        coord.x = L / 3.0 * 1E06 + 500000.0 + erg2;
        coord.y = erg;
        return coord;
    }

}
