package app.alvezo;

/**
 * Trip computer values of the GPS service (GeoServiceBase updates, loads and saves them).
 * Speeds in km/h, distances in m, heights in m, times in s.
 */
public class TripStats {
    public int maxSpeed;
    public int avgSpeed;
    public int avgSpeedDay;
    public int distDay;
    public int distTotal;
    public int maxHeight;
    // Above any real height, so the first fix sets it.
    public int minHeight = 99999;
    public int heightAscend;
    public int heightDescend;
    public int time;
    public int timeDay;
    public int timeTotal;
}
