/*
 * Holds public state for a profile chart: view dimensions, a start and end time, grid and scale
 * values, two Path objects, an int array of color indexes, a selected index, a ProfileProcessor
 * and a primary and secondary ProfileMarker. Other classes read and write these fields directly.
 */
package app.profile;

import android.graphics.Path;
import android.graphics.Point;

import app.dive.p1.ProfileProcessor;
import app.alvezo.GeoPoint;

public class ProfileModel {
    public int width;
    public int height;
    public int padding;
    public int startTime;
    public int endTime;
    public int marginLeft;
    public int maxValue;
    public int columnCount;
    public int rowCount;
    public boolean hasGrid;
    public double pixelsPerUnit;
    public double depthScale;
    public float scaleFactor;
    public Path depthPath;
    public Path ratePath;
    public int[] colorIndexes;
    public int selectedIndex;
    public ProfileProcessor diver;
    public ProfileMarker primaryMarker;
    public ProfileMarker secondaryMarker;

    static {
        new GeoPoint();
        new Point();
    }

    public boolean hasData() {
        throw null;
    }

    public void updateRange(int min, int max, int totalPixels) {
        throw null;
    }
}
