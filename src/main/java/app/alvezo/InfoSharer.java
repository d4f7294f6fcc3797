/*
 * Shares the user's own position or a selected waypoint as plain text through the Android share
 * chooser. requestShare runs first and either rejects the request with a toast or opens a dialog.
 * shareLastPosition and shareLocation build the message from the Settings singleton, the current
 * fix and AppSettings. The body comes from a localized template, and one of its arguments is an
 * encoded link built by ShareUrlBuilder. The purpose and the waypoint fields are read from the
 * Settings singleton, which all of these calls share.
 */
package app.alvezo;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.GeoServiceBase;

import java.net.URLEncoder;
import java.util.Locale;

import app.dialog.DialogManager;
import app.dialog.Waypoint;
import app.dive.settings.AppSettings;

public class InfoSharer {
    public static InfoSharer instance = new InfoSharer();

    public static InfoSharer getInstance() {
        return instance;
    }

    public void requestShare(Activity activity){
        // The low four bits of optionFlags choose the mode: 0 shares the current position, and any
        // other value shares Settings.selectedWaypoint.
        int shareOptionFlag = Settings.getInstance().optionFlags & 0x00F;
        if(AppSettings.localeCode){
            final DialogManager mgr = DialogManager.getInstance();
            mgr.prefix = activity.getText(shareOptionFlag == 0 ? R.string.demo_sendpos : R.string.demo_sendmeeting);
            activity.showDialog(21);
        }else {
            // In position mode, a latitude and longitude that are both zero count as having no GPS
            // fix, so only the toast appears and no dialog opens.
            if ((shareOptionFlag == 0) && (GpsState.getInstance().longitude == 0) && (GpsState.getInstance().latitude == 0)) {
                Toast.makeText(AppSettings.mainActivity, R.string.toast_generalnogps, Toast.LENGTH_LONG).show();
            } else {
                // Clears the previous name and comment before dialog 12 opens.
                Settings.getInstance().placeName = "";
                Settings.getInstance().comment = "";
                activity.showDialog(12);
            }
        }
    }

    public void shareLastPosition(){
        shareLocation(Settings.getInstance().placeName, Settings.getInstance().positionText);
    }

    public void shareLocation(String placeName, String positionText){
        String what;
        String body;
        String link;
        // This defaults to the live fix, and the waypoint branch below replaces it.
        GeoPoint loc = GeoServiceBase.currentFix;

        int shareOptionFlag = Settings.getInstance().optionFlags & 0x00F;
        // Each call overwrites purpose with the session token, which can be null. The defaults
        // below fill it in only when it is null.
        Settings.getInstance().purpose = SessionManager.getInstance().token;
        if (shareOptionFlag > 0) {
            // Requires selectedWaypoint to be non-null in this mode. A purpose from SessionManager is
            // kept. Otherwise a timestamped waypoint defaults to "meet" and one without a
            // timestamp to "information".
            if (Settings.getInstance().selectedWaypoint.timestamp != 0) {
                if (Settings.getInstance().purpose == null) Settings.getInstance().purpose = "meet";
            } else if (Settings.getInstance().purpose == null) {
                Settings.getInstance().purpose = "information";
            }
            loc = Settings.getInstance().selectedWaypoint;
        }

        what = positionText;
        if (what == null) what = "?";

        // Stored coordinates are scaled integers. Dividing by this fixed factor gives the doubles
        // that fill the template and appear in the map query.
        double latitude = loc.latitude / 1.7453292519943295E06;
        double longitude = loc.longitude / 1.7453292519943295E06;

        boolean withBaseUrl = AppSettings.languageCode.equals("de");
        // German uses no path prefix; every other language gets its language code and a slash, for
        // example "en/".
        link = withBaseUrl ? "" : AppSettings.languageCode + "/";

        // The title is empty unless there is a pending message and it has a title.
        String title = (Settings.getInstance().pendingMessage != null && Settings.getInstance().pendingMessage.title != null ? Settings.getInstance().pendingMessage.title : "");
        Waypoint waypoint;
        // With a pending message, the link encodes a copy of that message, retitled as "name:
        // title". Without one, the link encodes a new waypoint at loc.
        if(Settings.getInstance().pendingMessage != null) {
            waypoint = Settings.getInstance().pendingMessage.copy();
            waypoint.title = AppSettings.myNamePlaceholder + ": " + title;
            waypoint.hint = what;
        } else {
            waypoint = new Waypoint();
            waypoint.position.copyFrom(loc);
            waypoint.label = AppSettings.myNamePlaceholder;
            waypoint.hint = what;
            waypoint.source = Settings.getInstance().purpose;
        }
        try {
            // An altitude of -100000 counts as unknown and is left out. Otherwise it is divided by
            // 100, so 12345 becomes ", 123m". A timestamp of 0 is left out as well.
            body = String.format(Locale.ENGLISH,
                    AppSettings.mainActivity.getString(R.string.emailtemplate),
                    latitude,
                    longitude,
                    (loc.altitude == -100000 ? "" : String.format(", %dm", loc.altitude / 100)),
                    AppSettings.myNamePlaceholder + ((Settings.getInstance().pendingMessage != null && Settings.getInstance().pendingMessage.label != null) ? ": " + Settings.getInstance().pendingMessage.label : ""),
                    (loc.timestamp == 0 ? "" : TimeUtil.formatDateTime(loc.timestamp)),
                    title,
                    what,
                    link,
                    ShareUrlBuilder.buildShareUrl(waypoint),
                    latitude, longitude,
                    URLEncoder.encode((Settings.getInstance().pendingMessage != null && Settings.getInstance().pendingMessage.label != null  ? "(" + Settings.getInstance().pendingMessage.label + ")" : "")),
                    ""
            );
        } catch (Exception e) {
            // Any formatting failure, such as a template whose placeholders do not match these
            // arguments, leaves the body empty, and the share still goes ahead.
            body = "";
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String subject = "Spotty-Info: " + AppSettings.myNamePlaceholder;
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        } catch (Exception e) {
        }
        shareIntent.setType("text/plain");

        String title2 = AppSettings.mainActivity.getString(R.string.sendwith);
        Intent chooser = Intent.createChooser(shareIntent, title2);
        // The chooser is started from AppSettings.mainActivity rather than from a passed activity.
        // Its result comes back to that activity with request code 49720.
        AppSettings.mainActivity.startActivityForResult(chooser, 49720);
    }
}
