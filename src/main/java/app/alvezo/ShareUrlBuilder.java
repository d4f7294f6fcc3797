/*
 * Packs a waypoint into an opaque, URL-safe token. The fields are joined into one '&'-separated
 * string and Base64-encoded with the '-' and '_' alphabet. Each adjacent pair of characters is
 * then swapped, and the whole string is reversed and URL-encoded.
 */
package app.alvezo;

import java.net.URLEncoder;
import java.util.Locale;

import app.dialog.Waypoint;

public class ShareUrlBuilder {
    public static String buildShareUrl(final Waypoint waypoint) {
        String s = "";
        if (waypoint.label != null) {
            // An '&' inside label, hint or title becomes "|amp;" so that it cannot be read as a
            // field separator. The extra, category and text fields are appended without this
            // escaping.
            s = s + waypoint.label.replace("&", "|amp;");
        }
        s += "&";
        if (waypoint.hint != null) {
            s = s + waypoint.hint.replace("&", "|amp;");
        }
        s += "&";
        String ds = formatTimestamp(waypoint.position.timestamp);
        // If formatting fails, this field stays empty but its separator is still written, so every
        // later field keeps its position.
        if (ds != null) {
            s += ds;
        }
        s += "&";
        s += String.format(Locale.ENGLISH, "%f", ((double) waypoint.position.latitude / 1.7453292519943295E06));
        s += "&";
        s += String.format(Locale.ENGLISH, "%f", ((double) waypoint.position.longitude / 1.7453292519943295E06));
        s += "&";
        final int altitude = waypoint.position.altitude / 100;
        // The sentinel -100000 divides to -1000, so an unknown altitude leaves this field empty.
        if (altitude != -1000) {
                s += String.format("%d", altitude);
        }
        s += "&";
        if (waypoint.source != null) {
            s = s + PathUtil.encodeField(waypoint.source);
        }
        s += "&";
        if (waypoint.extra != null) {
            s = s + waypoint.extra;
        }
        s += "&";
        if (waypoint.category != null) {
            s = s + waypoint.category;
        }
        s += "&";
        if (waypoint.title != null) {
            s = s + waypoint.title.replace("&", "|amp;");
        }
        // These separators leave the eleventh and twelfth fields empty, and text is the
        // thirteenth.
        s += "&";
        s += "&";
        s += "&";
        if (waypoint.text != null) {
            s = s + waypoint.text;
        }
        char[] buffer = Base64.encodeString(s).toCharArray();
        int i = 0;
        // Base64 output length is a multiple of four, so every character gets swapped. "abcdef"
        // becomes "badcfe", and the reverse below turns that into "efcdab".
        while (i < (buffer.length / 2) * 2) {
            char temp;
            temp = buffer[i];
            buffer[i] = buffer[i+1];
            buffer[i+1] = temp;
            i = i + 2;
        }
        final String b64String = new StringBuffer(new String(buffer)).reverse().toString();
        return URLEncoder.encode(b64String);
    }

    public static String formatTimestamp(final int timestamp) {
        final DateTime dateTime = TimeUtil.splitTimestamp(timestamp);
        try {
            // Produces "yyyyMMdd HHmmss". For example, a count of 60 days gives "19800301 000000".
            return String.format("%04d%02d%02d %02d%02d%02d", dateTime.year, dateTime.month,
                    dateTime.dayOfMonth, dateTime.hour, dateTime.minute, dateTime.second);
        } catch (final Exception e) {}
        return null;
    }
}
