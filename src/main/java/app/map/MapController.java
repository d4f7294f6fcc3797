package app.map;

import app.alvezo.GeoPoint;
import app.alvezo.SmsGateway;
import app.dive.settings.AppSettings;

import com.brilalix.mapengine.TrackingViewLayout;

/**
 * Route-editor listener of a map view (TrackingViewLayout.listener). The touch handling of
 * AndroidTrackingView reports presses, touches, drags of the cursor and moves of the map here; the
 * callback keeps the map and the menus up to date with the route in MapManager.pendingMaps.
 */
public class MapController {

    public static class Callback {
        public MapController owner;

        /** Redraws the map view. */
        public void refresh(boolean all) {
            if (owner.layout != null && owner.layout.trackingView != null) owner.layout.trackingView.postInvalidate();
        }

        /** The route changed: redraw and let the menus show what can be done with it. */
        public void onChanged(MapController controller) {
            refresh(true);
            if (AppSettings.mainActivity != null) SmsGateway.instance.startPicker(AppSettings.mainActivity);
        }

        /** A drag of the cursor starts. */
        public void onDragStarted(int mode) {
            refresh(false);
        }

        /** The cursor was dragged to point. */
        public void onPointMoved(MapController controller, GeoPoint point) {
            refresh(false);
        }

        /** The map was moved so that its centre is point. */
        public void onCenterChanged(MapController controller, GeoPoint point, boolean animate, boolean targetOnly) {
            refresh(false);
        }
    }

    public TrackingViewLayout layout;
    public Callback callback = new Callback();
    /** Last touch reported by notifyTouch: 0 down, 1 up. */
    public int touchState = -1;

    public MapController(TrackingViewLayout layout) {
        this.layout = layout;
        callback.owner = this;
    }

    /** A long press on the map: the route point at the cursor is selected. */
    public void onPress() {
        if (layout != null && layout.trackingView != null) {
            int index = layout.trackingView.drawRouteSegments(null, true);
            if (index != -1) MapManager.getInstance().selectedPoint = index;
        }
        callback.refresh(true);
    }

    /** A touch on the map went down (0) or up (1). */
    public void notifyTouch(int action, int value) {
        touchState = action;
        if (action == 1) callback.onChanged(this);
    }
}
