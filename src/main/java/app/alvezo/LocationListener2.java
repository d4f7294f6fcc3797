/*
 * Callback contract for status codes, compass headings and new GeoPoint fixes with accuracy and
 * flags.
 */
package app.alvezo;

public interface LocationListener2 {
    public void setStatus(int status);
    public void setCompass(int compassHeading);
    public void onLocationChanged(GeoPoint location, int accuracy, int flags);
}
