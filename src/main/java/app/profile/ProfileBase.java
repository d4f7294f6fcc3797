/*
 * Base class with no fields, extended by ProfileOverlay; only its constructor holds code.
 */
package app.profile;

import app.alvezo.GeoPoint;

public class ProfileBase {

    public ProfileBase() {
        new GeoPoint();
    }

}
