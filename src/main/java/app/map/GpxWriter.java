/*
 * Exports a TrackOverlay's log as a GPX file named after the log's base name with a .GPX
 * extension. The file goes into the given directory or the log's own. The constructor writes the
 * header, then has the inherited readAll parse the log twice. With mode 1, sizeOfPlainRecord turns
 * plain records into wpt elements; with mode 0, handleSample turns samples into trkpt elements
 * inside a single trk segment. Text gathers in xmlText and goes to out as UTF-8 once it passes
 * 3840 characters or a section ends, and close adds the closing gpx tag. A failure closes the
 * stream, deletes the partial file and shows an error toast.
 */
package app.map;

import app.dialog.MapItem;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;
import android.widget.Toast;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class GpxWriter extends FenveTixParser{
    public int mode;
    public FileOutputStream out;
    public StringBuilder xmlText;
    public GeoPoint lastFix = new GeoPoint();
    public GeoPoint pendingFix = new GeoPoint();

    public GpxWriter(TrackOverlay session, String dest, boolean isKml)
    {
        super(session);
        // With no session, nothing is opened, and out and xmlText stay null.
        if (session==null) return;

        // A null dest falls back to the log's directory; a slash, the log's base name and .GPX
        // follow.
        dest = ((dest==null)?PathUtil.getDirectory(session.filePath):dest)+"/";
        dest = dest + PathUtil.getBaseName(session.filePath);

        String file = dest+".GPX";
        try {
            out = new FileOutputStream(file);
            xmlText = new StringBuilder (4096);
            xmlText.setLength(0);
            xmlText.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            xmlText.append("<gpx version=\"1.");
            // The same AppSettings.decimalSeparator character follows the 1 in the version
            // attribute and in each schema path.
            xmlText.append(AppSettings.decimalSeparator);
            xmlText.append("\" creator=\"Tracklog Studio http://www.tracklog.example\" xmlns=\"http://www.topografix.com/GPX/1/");
            xmlText.append(AppSettings.decimalSeparator);
            xmlText.append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/");
            xmlText.append(AppSettings.decimalSeparator);
            xmlText.append(" http://www.topografix.com/GPX/1/");
            xmlText.append(AppSettings.decimalSeparator);
            xmlText.append("/gpx.xsd\">\r\n");
            out.write(xmlText.toString().getBytes("UTF-8"));
            xmlText.setLength(0);

            // The metadata wrapper around the name is added only when decimalSeparator is '1'.
            if (AppSettings.decimalSeparator=='1')  xmlText.append("\t<metadata>");
            xmlText.append("\t\t<name>");
            xmlText.append("<![CDATA[").append(logFile.name).append("]]>");
            xmlText.append("</name>\r\n");
            if (AppSettings.decimalSeparator=='1') xmlText.append("\t</metadata>\r\n");
            out.write(xmlText.toString().getBytes("UTF-8"));
            xmlText.setLength(0);

            // first pass: waypoints
            mode = 1;
            // A failed readAll throws into the catch, which discards the file. The waypoint pass
            // runs first because GPX puts wpt elements before trk.
            if (!readAll()) throw new IOException();

            out.write(xmlText.toString().getBytes("UTF-8"));
            xmlText.setLength(0);

            // second pass: track points
            mode = 0;
            xmlText.setLength(0);

            xmlText.append("\t<trk>\r\n");
            xmlText.append("\t\t<name>");
            xmlText.append("<![CDATA[").append(logFile.name).append("]]>");
            xmlText.append("</name>\r\n");
            xmlText.append("\t\t<src>Tracklog Studio http://www.tracklog.example</src>\r\n");
            xmlText.append("\t\t<trkseg>\r\n");
            out.write(xmlText.toString().getBytes("UTF-8"));
            xmlText.setLength(0);

            // In this pass, handleSample appends one trkpt per sample. The segment's closing tags
            // stay in xmlText for close to write.
            if (!readAll()) throw new IOException();

            xmlText.append("\t\t</trkseg>\r\n");
            xmlText.append("\t\t</trk>\r\n");

            close();
        }
        catch (Exception ex) {
            // The stream is closed before the partial file is deleted. If the open itself failed,
            // out is null and no file is touched.
            try { if (out != null) out.close(); } catch (Exception e) {}
            if (out != null) new File(file).delete();
            Toast.makeText(AppSettings.mainActivity, R.string.dlg_error_file, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleSample(GeoPoint fix)
    {
        // Coordinates are radians times 1e8, and dividing by π/180 × 1e8 gives degrees. For
        // example, 157079633 becomes about 90.0.
        double x = fix.longitude;
        x /= 1.7453292519943295E06;
        double y = fix.latitude;
        y /= 1.7453292519943295E06;

        DateTime t = TimeUtil.splitTimestamp(fix.timestamp);

        // Samples are written only in the track pass; in the waypoint pass they still update
        // lastFix below.
        if (mode == 0) {

            xmlText.append(String.format(Locale.ENGLISH, "\t\t\t<trkpt lat=\"%.14f\" lon=\"%.14f\">\r\n", y, x));
            // Altitude is in hundredths, and the sign is written on its own so that small
            // negatives keep it: -5 prints as -0.05 and -250 as -2.50.
            xmlText.append(String.format("\t\t\t\t<ele>%s%d.%02d</ele>\r\n", (fix.altitude < 0) ? "-" : "", Math.abs(fix.altitude/100), Math.abs(fix.altitude%100)));
            xmlText.append(String.format("\t\t\t\t<time>%d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n", t.year, t.month, t.dayOfMonth, t.hour, t.minute, t.second));
            // A flagsA value of 2 or more prints as a fix type such as 3d; lower values print as
            // none.
            if (fix.flagsA >= 2)
                xmlText.append(String.format("\t\t\t\t<fix>%dd</fix>\r\n", fix.flagsA));
            else
                xmlText.append("\t\t\t\t<fix>none</fix>\r\n");
            xmlText.append(String.format("\t\t\t\t<sat>%d</sat>\r\n", fix.flagsB));

            if (AppSettings.hasPendingDive) {
                xmlText.append("\t\t\t\t<extensions>\r\n");
                xmlText.append("\t\t\t\t\t<gpxx:TourExtension xmlns:gpxx=\"http://www.tracklog.example/xmlschemas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.tracklog.example/xmlschemas http://www.tracklog.example/xmlschemas/tracklog_gpxx.xsd\">\r\n");
                // Speed is in tenths: 123 prints as 12.3.
                xmlText.append(String.format("\t\t\t\t\t\t<gpxx:speed>%d.%01d</gpxx:speed>\r\n", fix.speed / 10, fix.speed % 10));
                xmlText.append("\t\t\t\t\t</gpxx:TourExtension>\r\n");
                xmlText.append("\t\t\t\t</extensions>\r\n");
            }
            xmlText.append("\t\t\t</trkpt>\r\n");

            // Flushing at 3840 characters keeps the buffer near its 4096 initial capacity. A
            // failed write leaves the text buffered for the next check.
            if (xmlText.length() >= 3840) {
                try {
                    out.write(xmlText.toString().getBytes("UTF-8"));
                    xmlText.setLength(0);
                } catch (Exception ex) {
                }
            }
        }

        // Every sample, in either pass, becomes the position that the next waypoint copies, and
        // its altitude goes to the shared static FenveTixParser.lastDepth.
        lastFix.copyFrom(fix);
        FenveTixParser.lastDepth = fix.altitude;
    }

    /**
     * Appends the closing gpx tag after whatever is still buffered and writes it all. The stream
     * is closed even if that write fails, and the write error reaches the caller.
     */
    public void close() throws IOException
    {
        try {
            xmlText.append("</gpx>\r\n");
            out.write(xmlText.toString().getBytes("UTF-8"));
        }
        finally {
            try { out.close(); } catch (Exception e) {}
        }
    }

    @Override
    public int sizeOfPlainRecord(byte[] src, int ptr) // plain record
    {
        // The low 29 bits hold the record token; bits 31 and 30 flag an attached name and
        // description.
        int token = GeoPoint.readInt(src, ptr)&0x1fffffff;

        if (logVersion >= 6) {
            // In the waypoint pass, each plain record starts from the position of the latest
            // sample seen.
            if (mode == 1) pendingFix.copyFrom(lastFix);
        }

        String oName = null;
        String oDescription = null;
        String oIcon = null;

        // Token 535 carries its own timestamp at offset 12, which replaces the copied one, and
        // takes the TimeStamp symbol.
        if ((token == 535) && (mode == 1)) {
            pendingFix.timestamp = GeoPoint.readInt(src, ptr + 12);
            oIcon = "TimeStamp";
        }

        if (logVersion >= 6) {
            if (mode == 1) {
                if ((GeoPoint.readInt(src, ptr) & 0x80000000) != 0) // has name
                {
                    // The name and description are looked up in PlacemarkStore by this log and the
                    // record's bufferOffset.
                    MapItem item = new MapItem();
                    item.session = logFile;
                    item.flags = bufferOffset;
                    oName = PlacemarkStore.getInstance().readName(item);
                }
                if ((GeoPoint.readInt(src, ptr) & 0x40000000) != 0) // has description
                {
                    MapItem item = new MapItem();
                    item.session = logFile;
                    item.flags = bufferOffset;
                    oDescription = PlacemarkStore.getInstance().readDescription(item);
                }
                // Token 4095 takes its symbol text from the record bytes starting at offset 16.
                if (token == 4095) {
                    // zero-terminated text of at most 32 bytes
                    int nameSize = 0;
                    while ((nameSize < 32) && (src[ptr + 16 + nameSize] != 0)) nameSize++;
                    oIcon = new String(src, ptr + 16, nameSize);
                    try {
                        oIcon = new String(src, ptr + 16, nameSize);
                    } catch (Exception ex) {
                    }

                }
                // Every plain record that reaches this point yields one wpt; a null name,
                // description or symbol is left out.
                writeWaypoint(pendingFix, oName, oDescription, oIcon);
                if (xmlText.length() >= 3840) {
                    try {
                        out.write(xmlText.toString().getBytes("UTF-8"));
                        xmlText.setLength(0);
                    }
                    catch (Exception ex) {}
                }
            }
        }

        // In both passes, the returned record size comes from the base implementation.
        return super.sizeOfPlainRecord(src, ptr);
    }

    /**
     * Header records add nothing to the GPX output.
     */
    @Override
    public void onHeader(byte[] src, int ptr)
    {
    }

    @Override
    public void onSampleHeader(byte[] src, int ptr)
    {
    }

    /**
     * Builds one wpt element in xmlText with degrees, altitude and a time ending in Z, formatted
     * as in handleSample. It writes nothing to the stream itself.
     */
    public void writeWaypoint(GeoPoint fix, String oName, String oDescription, String oIcon) {

        DateTime t = TimeUtil.splitTimestamp(fix.timestamp);
        double x = fix.longitude;
        x /= 1.7453292519943295E06;
        double y = fix.latitude;
        y /= 1.7453292519943295E06;

        xmlText.append(String.format(Locale.ENGLISH, "\t<wpt lat=\"%.14f\" lon=\"%.14f\">\r\n", y, x));
        xmlText.append(String.format("\t\t<ele>%s%d.%02d</ele>\r\n", (fix.altitude < 0) ? "-" : "", Math.abs(fix.altitude/100), Math.abs(fix.altitude%100)));
        xmlText.append(String.format("\t\t<time>%d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n", t.year, t.month, t.dayOfMonth, t.hour, t.minute, t.second));
        if (oName != null) {
            xmlText.append("\t\t<name>");
            xmlText.append("<![CDATA[");
            xmlText.append(oName);
            xmlText.append("]]>");
            xmlText.append("</name>\r\n");
        }
        if (oDescription != null) {
            xmlText.append("\t\t<desc>");
            xmlText.append("<![CDATA[");
            xmlText.append(oDescription);
            xmlText.append("]]>");
            xmlText.append("</desc>\r\n");
        }
        if (oIcon != null) {
            xmlText.append("\t\t<sym>");
            xmlText.append("<![CDATA[");
            xmlText.append(oIcon);
            xmlText.append("]]>");
            xmlText.append("</sym>\r\n");
        }
        xmlText.append("\t</wpt>\r\n");

    }
}
