/*
 * Subclass of ProfileBase that adds no fields or methods of its own.
 */
package app.profile;

import app.alvezo.GeoPoint;

public class ProfileOverlay extends ProfileBase {

    public ProfileOverlay() {
        new GeoPoint();
    }

}
