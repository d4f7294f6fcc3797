/*
 * Records a tour from location callbacks: setup clears the shared filter, opens a TrackLogger,
 * registers with an existing GeoService and starts the service, and onLocationChanged passes each
 * fix through the static filter, stores accepted ones and adds their step to totalDistance.
 * Progress reaches AppSettings.geoService through onValueChanged: 0.0 at start, the running total
 * after each stored point, -1.0 after stopRecording. stopRecording reverses the setup and clears
 * the saved current-tour preferences.
 */
package app.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.dialogs.InfoDialogFragment;
import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;
import app.alvezo.LocationListener2;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;

public class TourRecorder implements LocationListener2 {
    public GeoPoint sample;
    public TrackLogger tourStore;
    public double totalDistance = 0.0d;
    /**
     * Static, so every recorder shares one filter and its last accepted point; setFilter swaps it.
     */
    public static TrackSource filter = new DistanceFilter25();

    public TrackLogger getTourStore() {
        return this.tourStore;
    }

    public TourRecorder(TrackOverlay dstTrack) {
        setup(null, dstTrack);
    }

    /**
     * Clears the filter first, so the first fix after a start is not measured against a point from
     * an earlier tour. A given TrackOverlay takes precedence over the file name.
     */
    public final void setup(String filename, TrackOverlay dstSession) {
        filter.clear();
        this.sample = new GeoPoint();
        if (dstSession != null) {
            this.tourStore = new TrackLogger(dstSession);
        } else {
            this.tourStore = new TrackLogger(filename);
        }
        if (AppSettings.geoService != null) {
            GeoService.currentTourRecorder = this;
            AppSettings.geoService.addDisplayListener(this);
        }
        AppSettings.syncCount = 2;
        AppSettings.errorCount = 2;
        AppSettings.mainActivity.startService(new Intent(AppSettings.mainActivity, GeoService.class));
        if (AppSettings.geoService != null) {
            AppSettings.geoService.onValueChanged(-65536, 0.0d);
        }
    }

    /**
     * Hands the old filter's last point to the new one, so the next step is measured from there;
     * lastBin is not carried over.
     */
    public static void setFilter(TrackSource newFilter) {
        GeoPoint pt = null;
        TrackSource baseDriver = filter;
        if (baseDriver != null) {
            pt = baseDriver.getLastPoint();
        }
        filter = newFilter;
        if (pt != null) {
            filter.setLastPoint(pt);
        }
    }

    @Override // app.alvezo.LocationListener2
    public void onLocationChanged(GeoPoint pt, int bin, int level) {
        // Only level 0 reaches the filter, and tryAddPoint runs before isEnabled is checked, so an
        // accepted fix moves the filter's last point even when isEnabled() returns true and
        // nothing is stored.
        if (level != 0 || !filter.tryAddPoint(pt, bin) || this.tourStore.isEnabled()) {
            return;
        }
        // Copies the accepted fix into the sample point created once in setup, instead of
        // allocating a GeoPoint per fix.
        filter.indexOf(this.sample);
        boolean added = this.tourStore.addPoint(1, 1, 0, 0, false, 0, this.sample);
        this.totalDistance += filter.getDistance();
        if (AppSettings.geoService != null) {
            AppSettings.geoService.onValueChanged(-65536, this.totalDistance);
        }
        // When AppSettings.localeCode is set, a false result from addPoint ends the tour and shows
        // the message dialog.
        if (AppSettings.localeCode && !added) {
            stopRecording(true);
        }
    }

    @Override // app.alvezo.LocationListener2
    public void setStatus(int totalCount) {
    }

    @Override // app.alvezo.LocationListener2
    public void setCompass(int angle) {
    }

    public void stopRecording(boolean bShowMsg) {
        AppSettings.syncCount = 0;
        AppSettings.errorCount = 0;
        AppSettings.mainActivity.stopService(new Intent(AppSettings.mainActivity, GeoService.class));
        this.tourStore.setEnabled(false);
        this.tourStore.finish();
        if (AppSettings.geoService != null) {
            AppSettings.geoService.removeDisplayListener(this);
            GeoService.currentTourRecorder = null;
        }
        // commit writes the cleared tour name and point count synchronously, before the dialog may
        // appear.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("data_curtour", "");
        editor.putInt("data_curtour_numpoints", 0);
        editor.commit();
        if (AppSettings.geoService != null) {
            AppSettings.geoService.onValueChanged(-65536, -1.0d);
        }
        if (AppSettings.localeCode && bShowMsg) {
            InfoDialogFragment dlg = InfoDialogFragment.newInstance(R.drawable.icn_dialog_info, R.string.info, R.string.dlg_max_tourpoints);
            dlg.show(((DiveCommonActivity) AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
        }
    }
}
