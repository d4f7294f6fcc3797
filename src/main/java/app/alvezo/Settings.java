/*
 * Process-wide singleton holding the sharing state that InfoSharer reads and writes. Its date
 * fields start from today's local date.
 */
package app.alvezo;

import android.os.Handler;

import app.dialog.Waypoint;

public class Settings {
    public static Settings instance = new Settings();
    public static Handler handler = null;
    public boolean sendInProgress = false;
    public Waypoint pendingMessage;
    /**
     * InfoSharer reads only the low four bits, where zero means the own position is shared.
     */
    public int optionFlags = 0;
    public int listLimit = 20;
    public int selectedIndex = 0;
    public String placeName;
    public String comment;
    public String purpose;
    public String positionText;
    /**
     * This must be non-null whenever the mode bits are non-zero, because shareLocation
     * dereferences it.
     */
    public GeoPoint selectedWaypoint;
    public int dayOfMonth = 1;
    public int month = 1;
    public int year = 2010;

    public static Settings getInstance() {
        return instance;
    }

    public Settings() {
        // Uses the local-time count, so the stored date follows the device's zone offset.
        final DateTime date = TimeUtil.splitTimestamp(TimeUtil.currentLocalTimestamp());
        dayOfMonth = date.dayOfMonth;
        month = date.month;
        year = date.year;
    }
}
