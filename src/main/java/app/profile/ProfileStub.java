/*
 * Standalone class with only a no-argument constructor and no state.
 */
package app.profile;

import app.alvezo.GeoPoint;

public class ProfileStub {

    public ProfileStub() {
        new GeoPoint();
    }

}
