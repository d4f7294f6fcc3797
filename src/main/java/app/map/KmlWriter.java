/*
 * Exports a TrackOverlay's log as a KML file named after the log's base name with a .KML
 * extension, in the given directory or the log's own. The constructor writes the document header,
 * shared styles and a Folder holding a track Placemark, then has readAll parse the log twice. In
 * mode 0, handleSample appends one longitude, latitude, altitude line per sample to the track's
 * LineString; in mode 1, sizeOfPlainRecord appends one point Placemark per plain record. Text
 * gathers in xmlText and goes to out as UTF-8 once it passes 3840 characters or a section ends. A
 * failure deletes the partial file and shows an error toast.
 */
package app.map;

import app.dialog.MapItem;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import android.widget.Toast;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class KmlWriter extends FenveTixParser{
    public int mode;
    public FileOutputStream out;
    public StringBuilder xmlText;
    public GeoPoint lastFix = new GeoPoint();
    public GeoPoint pendingFix = new GeoPoint();

    public KmlWriter(TrackOverlay session, String dest, boolean isKml)
    {
        super(session);
        // With no session, the constructor stops before opening anything, leaving out and xmlText
        // null.
        if (session==null) return;

        // A null dest uses the log's directory; a slash, the base name and .KML follow.
        dest = ((dest==null)?PathUtil.getDirectory(session.filePath):dest)+"/";
        dest = dest + PathUtil.getBaseName(session.filePath);

        String file = dest+".KML";
        try {
            out = new FileOutputStream(file);
            xmlText = new StringBuilder (4096);
            xmlText.setLength(0);
            xmlText.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            xmlText.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">\r\n");
            xmlText.append("<Document>\r\n");
            xmlText.append("\t<name>");
            xmlText.append("SeaLog");
            xmlText.append("</name>\r\n");
            xmlText.append("\t<description>http://www.tracklog.example</description>\r\n");

            xmlText.append("\t<Style id=\"khStyle6482009246512\">\r\n");
            xmlText.append("\t\t<IconStyle id=\"khIconStyle650\">\r\n");
            xmlText.append("\t\t\t<Border id=\"khBorder651\">\r\n");
            xmlText.append("\t\t\t</Border>\r\n");
            xmlText.append("\t\t\t<Icon>\r\n");
            xmlText.append("\t\t\t</Icon>\r\n");
            xmlText.append("\t\t</IconStyle>\r\n");
            xmlText.append("\t\t<LineStyle id=\"khLineStyle653\">\r\n");
            xmlText.append("\t\t\t<antialias>0</antialias>\r\n");
            xmlText.append("\t\t</LineStyle>\r\n");
            xmlText.append("\t\t<PolyStyle id=\"khPolyStyle654\">\r\n");
            xmlText.append("\t\t\t<fill>0</fill>\r\n");
            xmlText.append("\t\t\t<outline>0</outline>\r\n");
            xmlText.append("\t\t</PolyStyle>\r\n");
            xmlText.append("\t</Style>\r\n");

            xmlText.append("\t<Style id=\"tour20960457\">\r\n");
            xmlText.append("\t\t<IconStyle>\r\n");
            xmlText.append("\t\t\t<Icon>\r\n");
            xmlText.append("\t\t\t</Icon>\r\n");
            xmlText.append("\t\t</IconStyle>\r\n");
            xmlText.append("\t</Style>\r\n");

            xmlText.append("\t<Style id=\"tutorial20960456\">\r\n");
            xmlText.append("\t\t<IconStyle>\r\n");
            xmlText.append("\t\t\t<Icon>\r\n");
            xmlText.append("\t\t\t</Icon>\r\n");
            xmlText.append("\t\t</IconStyle>\r\n");
            xmlText.append("\t</Style>\r\n");

            xmlText.append("\t<Folder>\r\n");
            xmlText.append("\t\t<name>");
            // The log name is escaped here because, unlike placemark names, it is not wrapped in
            // CDATA.
            xmlText.append(escapeXml(logFile.name));
            xmlText.append("</name>\r\n");
            // Visibility 0 makes the folder start hidden in KML viewers.
            xmlText.append("\t\t<visibility>0</visibility>\r\n");
            out.write(xmlText.toString().getBytes("UTF-8"));
            xmlText.setLength(0);

            xmlText.append("\t\t<Placemark>\r\n");
            xmlText.append("\t\t<name>Track: ");
            xmlText.append(escapeXml(logFile.name));
            xmlText.append("</name>\r\n");
            xmlText.append("\t\t<description>");
            xmlText.append(escapeXml(logFile.label));
            xmlText.append("</description>\r\n");

            xmlText.append("\t\t\t<Style>\r\n");
            xmlText.append("\t\t\t\t<LineStyle>\r\n");
            // The line colour is ff followed by getColor() in hex, padded to six digits. For
            // example, 0x00FF00 gives ff00ff00.
            xmlText.append(String.format("\t\t\t\t\t<color>ff%06x</color>\r\n", logFile.getColor()));
            xmlText.append("\t\t\t\t\t<width>3</width>\r\n");
            xmlText.append("\t\t\t\t</LineStyle>\r\n");
            xmlText.append("\t\t\t</Style>\r\n");

            xmlText.append("\t\t\t<LineString>\r\n");
            xmlText.append("\t\t\t\t<coordinates>\r\n");

            // Everything up to the open coordinates element is written before the first pass, so
            // the sample lines follow it directly.
            out.write(xmlText.toString().getBytes("UTF-8"));
            xmlText.setLength(0);

            // first pass: track coordinates
            mode = 0;
            // A failed readAll throws into the catch, which discards the file.
            if (!readAll()) throw new IOException();

            // The coordinate list and track Placemark are closed before the placemark pass, so the
            // point Placemarks sit beside the track inside the Folder.
            xmlText.append("\t\t\t\t</coordinates>\r\n");
            xmlText.append("\t\t\t</LineString>\r\n");
            xmlText.append("\t\t</Placemark>\r\n");

            out.write(xmlText.toString().getBytes("UTF-8"));
            xmlText.setLength(0);

            // second pass: placemarks
            mode++;
            // mode is now 1, so handleSample writes nothing and sizeOfPlainRecord writes
            // placemarks.
            if (!readAll()) throw new IOException();

            out.write(xmlText.toString().getBytes("UTF-8"));
            xmlText.setLength(0);

            close();
        }
        catch (Exception ex) {
            // The stream is closed before deletion. If opening failed, out is null and no file is
            // removed.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
                new File(file).delete();
            }
            Toast.makeText(AppSettings.mainActivity, R.string.dlg_error_file, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleSample(GeoPoint fix)
    {
        // Dividing radians times 1e8 by π/180 × 1e8 yields degrees.
        double x = fix.longitude;
        x /= 1.7453292519943295E06;
        double y = fix.latitude;
        y /= 1.7453292519943295E06;

        if (mode == 0) {

            // KML lists longitude first, and Locale.ENGLISH forces a dot decimal. A sample at 0.5
            // east, 10 north and altitude -250 gives 0.50000000000000, 10.00000000000000, -2.50.
            xmlText.append(String.format(Locale.ENGLISH, "\t\t\t\t%.14f, %.14f, %s%d.%02d\r\n", x, y, fix.altitude < 0 ? "-" : "", Math.abs(fix.altitude/100), Math.abs(fix.altitude%100)));

            // Flushing at 3840 characters keeps the buffer near its 4096 capacity; a failed write
            // keeps the text buffered for the next try.
            if (xmlText.length() >= 3840) {
                try {
                    out.write(xmlText.toString().getBytes("UTF-8"));
                    xmlText.setLength(0);
                } catch (Exception ex) {
                }
            }
        }

        // Each sample, in either pass, sets the position that the next placemark copies and
        // updates the static FenveTixParser.lastDepth.
        lastFix.copyFrom(fix);
        FenveTixParser.lastDepth = fix.altitude;
    }

    /**
     * Appends the end tags for Folder, Document and kml after whatever is still buffered, then
     * writes and closes the stream. A write error goes to the caller.
     */
    public void close() throws IOException
    {
        try {
            xmlText.append("\t</Folder>\r\n");
            xmlText.append("</Document>\r\n");
            xmlText.append("</kml>\r\n");
            out.write(xmlText.toString().getBytes("UTF-8"));
        }
        finally {
            try {
                out.close();
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public int sizeOfPlainRecord(byte[] src, int ptr) // plain record
    {
        // The low 29 bits are the token; bit 31 marks a stored name and bit 30 a stored
        // description.
        int token = GeoPoint.readInt(src, ptr)&0x1fffffff;

        if (logVersion >= 6) {
            // In the placemark pass, each record starts from the position of the latest sample
            // seen.
            if (mode == 1) pendingFix.copyFrom(lastFix);
        }

        String oName = null;
        String oDescription = null;
        String oIcon = null;

        // Token 535 puts the timestamp from offset 12 into pendingFix and sets the icon text to
        // TimeStamp.
        if ((token == 535) && (mode == 1)) {
            pendingFix.timestamp = GeoPoint.readInt(src, ptr + 12);
            oIcon = "TimeStamp";
        }

        if (logVersion >= 6) {
            if (mode == 1) {
                if ((GeoPoint.readInt(src, ptr) & 0x80000000) != 0) // has name
                {
                    // The name and description come from PlacemarkStore, keyed by this log and the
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
                // Token 4095 reads its icon text from offset 16 of the record.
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
                // Each plain record that gets here yields one Placemark; a null name, description
                // or icon is left out.
                writePlacemark(pendingFix, oName, oDescription, oIcon);
                if (xmlText.length() >= 3840) {
                    try {
                        out.write(xmlText.toString().getBytes("UTF-8"));
                        xmlText.setLength(0);
                    }
                    catch (Exception ex) {}
                }
            }
        }

        // The returned record size comes from the base implementation in both passes.
        return super.sizeOfPlainRecord(src, ptr);
    }


    /**
     * Header records produce no KML output.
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
     * Builds a point Placemark in xmlText. The icon text goes into styleUrl, and the coordinates
     * use the same longitude, latitude, altitude line as the track; nothing is written to the
     * stream here.
     */
    public void writePlacemark(GeoPoint fix, String oName, String oDescription, String oIcon) {

        double x = fix.longitude;
        x /= 1.7453292519943295E06;
        double y = fix.latitude;
        y /= 1.7453292519943295E06;

        xmlText.append("\t\t<Placemark>\r\n");
        if (oName != null) {
            xmlText.append("\t\t<name>");
            xmlText.append("<![CDATA[");
            xmlText.append(oName);
            xmlText.append("]]>");
            xmlText.append("</name>\r\n");
        }
        if (oDescription != null) {
            xmlText.append("\t\t<description>");
            xmlText.append("<![CDATA[");
            xmlText.append(oDescription);
            xmlText.append("]]>");
            xmlText.append("</description>\r\n");
        }
        if (oIcon != null) {
            xmlText.append("\t\t\t<styleUrl>");
            xmlText.append("<![CDATA[");
            xmlText.append(oIcon);
            xmlText.append("]]>");
            xmlText.append("</styleUrl>\r\n");
        }
        xmlText.append("\t\t\t<Point>\r\n");
        xmlText.append("\t\t\t\t<coordinates>\r\n");
        xmlText.append(String.format(Locale.ENGLISH, "\t\t\t\t%.14f, %.14f, %s%d.%02d\r\n", x, y, fix.altitude < 0 ? "-" : "", Math.abs(fix.altitude/100), Math.abs(fix.altitude%100)));
        xmlText.append("\t\t\t\t</coordinates>\r\n");
        xmlText.append("\t\t\t</Point>\r\n");
        xmlText.append("\t\t</Placemark>\r\n");
    }

    /**
     * Escapes & first so that the ampersands of the entities added afterwards are not escaped
     * again: a<b&c becomes a&lt;b&amp;c. Quotes are left as they are, and null comes back as null.
     */
    private static String escapeXml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
