/*
 * Writes a dive logbook to a UDDF XML file, and reads UDDF back into Dive objects. On export, each
 * XML fragment is built in the shared StringBuilder and then written to the shared
 * FileOutputStream. Because of this, export must run first, and the other write methods must
 * follow in document order to give nested XML: writeSiteStart, writeSite per dive, writeSiteEnd,
 * writeProfileStart, writeDive per dive, writeProfileEnd, and finally close. Import is driven one
 * pull-parser event at a time through parse, which tracks its position with boolean in-element
 * flags and builds the current site, gas mix, dive and waypoint list in fields. At each dive's end
 * tag, buildProfile resamples the collected waypoints into the profile codec before the dive is
 * handed to the caller's collection.
 */
package app.dive;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;

import app.alvezo.GeoPoint;
import app.alvezo.Units;

import java.io.FileOutputStream;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * One instance holds the state of one export, or of one import pass. Import resets its per-dive
 * state at each dive start tag, while export reassigns output and buffer on every export call.
 */
public class UddfConverter {
    {
        new GeoPoint();
    }

    /**
     * Text of the generator's name element in the imported file. At each dive start it is copied
     * to the dive's computer field only if it contains one of two fixed substrings.
     */
    public String computerModel;
    /**
     * Id attribute of the site being parsed. At the site end tag it is zero-padded on the left to
     * eight characters and used as the key into places, and link refs are padded the same way
     * before lookup.
     */
    public String siteId = null;

    /**
     * Samples of the current dive in file order. The list is cleared at each dive start and at
     * each ?divecomputer tag, grows at each waypoint end tag, and is consumed by buildProfile.
     */
    public Vector<Waypoint> waypoints = new Vector<Waypoint>();
    /**
     * currentWaypoint is the sample being filled from text events. previousWaypoint is handed to
     * the copy constructor, so values the new sample omits repeat the previous sample's values.
     */
    public Waypoint previousWaypoint = null, currentWaypoint = null;
    public LogRecordCodec profileBuilder = new LogRecordCodec();
    /**
     * Extremes of waypoint tank pressures after division by 1e5. The values 999 and 0 mean none
     * has been seen; they are reset at each dive start and checked at the dive end tag to fill the
     * first tank's missing start and end pressures.
     */
    public float minPressure = 999, maxPressure = 0;

    /**
     * One gas mix from gasdefinitions, keyed in gasMixes by its id attribute. Each fraction is
     * held as a rounded whole percentage, and index is the map size when the mix tag was seen, so
     * distinct ids are numbered 0, 1, 2 in file order.
     */
    public class GasMix {
        public int index;
        public int oxygen;
        public int nitrogen;
        public int helium;
        public int argon;
        public int hydrogen;
    }
    public HashMap<String, GasMix> gasMixes = new HashMap<String, GasMix>();
    public GasMix currentMix;
    /**
     * Sites read in the current divesite element, keyed by padded id. The map is cleared at each
     * divesite start, so link refs resolve only against the sites of the most recent divesite
     * element.
     */
    public HashMap<String, Place> places = new HashMap<String, Place>();
    public Place currentPlace;
    /**
     * One imported sample. Time is in whole seconds, temperature is the file value minus 273.15,
     * and pressure is the file value divided by 1e5. A temperature of -300 means no reading.
     */
    public class Waypoint {
        public int time;
        public float depth;
        public float temperature = -300;
        public float pressure;
        public int mixIndex;
        /**
         * Copies every value except time from old, so a waypoint giving only divetime and depth
         * keeps the previous temperature, pressure and mix. With null, the defaults apply,
         * including temperature -300.
         */
        public Waypoint(Waypoint old) {
            if (old != null) {
                depth = old.depth;
                temperature = old.temperature;
                pressure = old.pressure;
                mixIndex = old.mixIndex;
            }
        }
    }
    // Export

    public FileOutputStream output;
    /**
     * Reused scratch buffer. Every write method clears it, appends one XML fragment, encodes it as
     * UTF-8 and writes it to output.
     */
    public StringBuilder buffer;

    /**
     * Opens the file and writes the XML declaration, the uddf start tag and the generator block,
     * then the diver element with the owner, tanks and buddies. The uddf element is left open for
     * the other write methods and is closed by close. Any failure here, including failure to open
     * the file, is rethrown as a RuntimeException, whereas the later write methods ignore write
     * errors.
     */
    public void export(DiveRecord2 userInfo, GalmeDex dives, EquipmentList equipment, String filePath) {
        // A path such as logbook becomes logbook.uddf, and a path already ending in .uddf is kept.
        // The test is case sensitive, so a path ending in .UDDF still gets the suffix added.
        if (!filePath.endsWith(".uddf"))
            filePath = filePath + ".uddf";
        try {
            output = new FileOutputStream(filePath);
            buffer = new StringBuilder(4096);
            buffer.setLength(0);
            // File header
            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            buffer.append("<uddf version=\"3.2.0\">\r\n");
            buffer.append("<generator>\r\n");
            buffer.append("  <name>DiveMate</name>\r\n");
            buffer.append("  <type>Android smartphone and tablet app</type>\r\n");
            buffer.append("  <manufacturer>\r\n");
            buffer.append("    <name>Example Software</name>\r\n");
            buffer.append("    <contact>\r\n");
            buffer.append("      <email>contact@example-software.example</email>\r\n");
            buffer.append("      <homepage>https://www.example-software.example</homepage>\r\n");
            buffer.append("    </contact>\r\n");
            buffer.append("  </manufacturer>\r\n");
            buffer.append("</generator>\r\n");
            output.write(buffer.toString().getBytes("UTF-8"));
            // List dive buddies
            LinkedHashMap<String, DiveRecord2> buddies = new LinkedHashMap<String, DiveRecord2>();
            // Buddies are keyed by name, a space and subtitle, so a person listed on several dives
            // is written once. The LinkedHashMap keeps the position of the first listing, while a
            // later duplicate replaces the stored record.
            for (int i = 0; i < dives.getDiveCount(); i++) {
                Dive d = dives.getDive(i);
                for (DiveRecord2 buddy : d.buddies)
                    buddies.put(buddy.name + " " + buddy.subtitle, buddy);
            }
            // Write data
            writeOwner(userInfo, buddies, equipment);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces only ampersand, less-than and greater-than. Ampersand is replaced first so that the
     * entities inserted afterwards are not escaped a second time. Quotes are left as they are, and
     * null is returned unchanged.
     */
    private static String escapeXml(String s) {
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Writes a site element only for a dive whose placeID is positive. Its id is site_ followed by
     * that number, matching the link ref that writeDive writes for the same dive. Coordinates are
     * written only when both differ from Dive.UNKNOWN_GPSPOS; each stored value is divided by the
     * fixed constant and printed with seven decimals in English locale, so the separator is a
     * point. Since this runs once per dive, a place shared by several dives appears once per dive.
     */
    public void writeSite(Dive dive) {
        if (dive.placeID > 0) {
            buffer.setLength(0);
            buffer.append(String.format("  <site id=\"site_%d\">\r\n", dive.placeID));
            buffer.append("    <name>" + escapeXml(dive.site) + "</name>\r\n");
            buffer.append("    <geography>\r\n");
            buffer.append("      <address>\r\n");
            buffer.append("        <country>" + escapeXml(dive.country) + "</country>\r\n");
            buffer.append("      </address>\r\n");
            buffer.append("      <location>" + escapeXml(dive.site) + "</location>\r\n");
            if (dive.tp != null) {
                GeoPoint pos = dive.cachedPlace.tp;
                if (pos != null && pos.latitude != Dive.UNKNOWN_GPSPOS && pos.longitude != Dive.UNKNOWN_GPSPOS) {
                    buffer.append(String.format(Locale.ENGLISH, "      <latitude>%.7f</latitude>\r\n",
                            pos.latitude / 1.7453292519943295E6));
                    buffer.append(String.format(Locale.ENGLISH, "      <longitude>%.7f</longitude>\r\n",
                            dive.cachedPlace.tp.longitude / 1.7453292519943295E6));
                }
            }
            buffer.append("    </geography>\r\n");
            buffer.append("  </site>\r\n");
            try {
                output.write(buffer.toString().getBytes("UTF-8"));
            } catch (Exception e) {
            }
        }
    }

    public void writeProfileEnd() {
        buffer.setLength(0);
        buffer.append("  </repetitiongroup>\r\n");
        buffer.append("</profiledata>\r\n");
        try {
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Turns the collected waypoints into the codec's profile at one fixed step, stored in
     * currentDive.profileInterval. The step is the smallest positive gap between consecutive
     * waypoint times. If all gaps are equal, the waypoints are copied sample for sample; otherwise
     * values are interpolated along each segment.
     */
    public final void buildProfile() {
        int interval = -1;
        boolean equalIntervals = true;
        // Determine profile interval
        for (int i = 0; i < waypoints.size(); i++) {
            Waypoint waypoint = waypoints.get(i);
            if (i > 0) {
                int delta = waypoint.time - waypoints.get(i - 1).time;
                if (interval == -1)
                    interval = delta;
                else {
                    if (delta > 0 && interval != delta) {
                        equalIntervals = false;
                        if (delta < interval || interval == 0)
                            interval = delta;
                    }
                }
            }
        }
        // The cap of 30 applies only to unequal gaps, so equal gaps longer than 30 are kept. A
        // step of -1 or 0 makes the extraction loop run zero times, leaving the profile empty.
        if (!equalIntervals && interval > 30)
            currentDive.profileInterval = 30;
        else
            currentDive.profileInterval = interval;
        // Extract profile data
        for (int i = 0; currentDive.profileInterval > 0 && i < waypoints.size(); i++) {
            Waypoint waypoint = waypoints.get(i);
            float depth, pressure, temperature;
            if (equalIntervals) {
                // A sample at time 0 with depth 0 is dropped, and so is a last sample at depth 0.
                // Depth, temperature and pressure are passed scaled by ten, so 12.3 m becomes 123
                // and a missing temperature of -300 becomes -3000.
                if ((waypoint.time != 0 || waypoint.depth != 0) && (i != waypoints.size() - 1 || waypoint.depth != 0)) {
                    profileBuilder.appendValue(waypoint.depth * 10d, 0);
                    profileBuilder.appendDepthRecord(waypoint.temperature * 10, waypoint.pressure * 10, waypoint.mixIndex);
                }
            } else { // Unequal intervals: interpolate values at the profile interval
                int delta;
                float changePerSec, temperatureChange, pressureChange;
                // In this mode the last waypoint only ends the previous segment and is never
                // written itself.
                if (i >= waypoints.size() - 1)
                    continue;
                // Slope of this segment
                delta = waypoints.get(i + 1).time - waypoint.time;
                changePerSec = (waypoints.get(i + 1).depth - waypoint.depth) / delta;
                temperatureChange = (waypoints.get(i + 1).temperature - waypoint.temperature) / delta;
                pressureChange = (waypoints.get(i + 1).pressure - waypoint.pressure) / delta;
                depth = waypoint.depth;
                temperature = waypoint.temperature;
                pressure = waypoint.pressure;
                // Steps start at the segment's own time and stop before the next waypoint's time.
                // A segment shorter than the step therefore yields just its starting point, and
                // segment starts that are not multiples of the step keep their own offsets.
                for (int elapsed = waypoint.time; elapsed < waypoints.get(i + 1).time; elapsed += currentDive.profileInterval) {
                    // Mirrors the equal-gap rule on interpolated values: a surface point at time 0
                    // is skipped, and so are surface points on the final segment. A final ascent
                    // therefore stops being written once it reaches 0.
                    if ((elapsed != 0 || !(depth <= 0)) && (i != waypoints.size() - 2 || !(depth <= 0))) {
                        profileBuilder.appendValue(depth * 10d, 0);
                        profileBuilder.appendDepthRecord(temperature * 10, pressure * 10, waypoint.mixIndex);
                    }
                    // Values accumulate by step times slope from the segment start rather than
                    // being recomputed for each step. The mix index stays that of the segment's
                    // first waypoint.
                    depth += currentDive.profileInterval * changePerSec;
                    temperature += currentDive.profileInterval * temperatureChange;
                    pressure += currentDive.profileInterval * pressureChange;
                }
            }
        }
    }

    /**
     * Opens the divesite element; the writeSite calls fill it and writeSiteEnd closes it.
     */
    public void writeSiteStart() {
        buffer.setLength(0);
        buffer.append("<divesite>\r\n");
        try {
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Writes the gas definitions first, then opens profiledata and a single repetition group with
     * id 1, both of which writeProfileEnd closes after the dives.
     */
    public void writeProfileStart() {
        writeGasDefinitions();
        buffer.setLength(0);
        buffer.append("<profiledata>\r\n");
        buffer.append("  <repetitiongroup id=\"1\">\r\n");
        try {
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Always writes the same three mixes. Their ids are the only refs that writeDive links tanks
     * to, and in each mix n2 is one minus o2.
     */
    public final void writeGasDefinitions() {
        buffer.setLength(0);
        buffer.append("<gasdefinitions>\r\n");
        buffer.append("  <mix id=\"air\">\r\n");
        buffer.append("    <name>Air</name>\r\n");
        buffer.append("    <o2>0.21</o2>\r\n");
        buffer.append("    <n2>0.79</n2>\r\n");
        buffer.append("  </mix>\r\n");
        buffer.append("  <mix id=\"ean32\">\r\n");
        buffer.append("    <name>EAN32</name>\r\n");
        buffer.append("    <o2>0.32</o2>\r\n");
        buffer.append("    <n2>0.68</n2>\r\n");
        buffer.append("  </mix>\r\n");
        buffer.append("  <mix id=\"ean40\">\r\n");
        buffer.append("    <name>EAN40</name>\r\n");
        buffer.append("    <o2>0.40</o2>\r\n");
        buffer.append("    <n2>0.60</n2>\r\n");
        buffer.append("  </mix>\r\n");
        buffer.append("</gasdefinitions>\r\n");
        try {
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    public void writeSiteEnd() {
        buffer.setLength(0);
        buffer.append("</divesite>\r\n");
        try {
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Buffers the whole diver element (the owner, then one buddy per map entry) and writes it once
     * at the end. Only the country elements pass through escapeXml. Birth dates go through
     * AppInitializer.appendPadded with widths 4, 2 and 2. Month is held zero-based and written
     * plus one, and an out-of-range month or day is written as 1; for example, month 11 with day 0
     * becomes 12 and 01.
     */
    public final void writeOwner(DiveRecord2 userInfo, LinkedHashMap<String, DiveRecord2> buddyList, EquipmentList equipment) {
        buffer.setLength(0);
        buffer.append("<diver>\r\n");
        buffer.append("  <owner>\r\n");
        buffer.append("    <personal>\r\n");
        buffer.append("      <firstname>" + userInfo.name + "</firstname>\r\n");
        buffer.append("      <lastname>" + userInfo.subtitle + "</lastname>\r\n");
        buffer.append("      <birthdate><datetime>");
        AppInitializer.appendPadded(buffer, userInfo.year, 4);
        buffer.append("-");
        AppInitializer.appendPadded(buffer, userInfo.month >= 0 && userInfo.month < 12 ? userInfo.month + 1 : 1, 2);
        buffer.append("-");
        AppInitializer.appendPadded(buffer, userInfo.day >= 1 && userInfo.day <= 31 ? userInfo.day : 1, 2);
        buffer.append("</datetime></birthdate>\r\n");
        buffer.append("      <bloodgroup>" + userInfo.comment + "</bloodgroup>\r\n");
        buffer.append(String.format("      <numberofdives>%d</numberofdives>\r\n", userInfo.startPressure));
        buffer.append("    </personal>\r\n");
        buffer.append("    <address>\r\n");
        buffer.append("      <street>" + userInfo.code + "</street>\r\n");
        buffer.append("      <city>" + userInfo.country + "</city>\r\n");
        buffer.append("      <postcode>" + userInfo.region + "</postcode>\r\n");
        buffer.append("      <country>" + escapeXml(userInfo.buddy) + "</country>\r\n");
        buffer.append("    </address>\r\n");
        buffer.append("    <contact>\r\n");
        buffer.append("      <phone>" + userInfo.equipment + "</phone>\r\n");
        buffer.append("      <mobilephone>" + userInfo.suit + "</mobilephone>\r\n");
        buffer.append("      <email>" + userInfo.weather + "</email>\r\n");
        buffer.append("      <homepage>" + userInfo.current + "</homepage>\r\n");
        buffer.append("    </contact>\r\n");
        buffer.append("    <equipment>\r\n");
        buffer.append("      <divecomputer>\r\n");
        buffer.append("        <model>" + userInfo.getDisplayName() + "</model>\r\n");
        buffer.append("        <serialnumber>" + userInfo.tag + "</serialnumber>\r\n");
        buffer.append("      </divecomputer>\r\n");
        // Items whose typeCode is 11 become tank elements, with serverId as the id attribute. All
        // other items are skipped.
        for (int i = 0; i < equipment.count(); i++) {
            EquipmentItem item = equipment.getAt(i);
            if (item.typeCode == 11) { // Tank
                buffer.append("      <tank id=\"");
                buffer.append(item.serverId);
                buffer.append("\">\r\n");
                buffer.append("        <name>" + item.displayName + "</name>\r\n");
                buffer.append("        <manufacturer>\r\n");
                buffer.append("        <name>" + item.notes + "</name>\r\n");
                buffer.append("        </manufacturer>\r\n");
                buffer.append("        <model>" + item.comment + "</model>\r\n");
                buffer.append("        <serialnumber>" + item.code + "</serialnumber>\r\n");
                buffer.append("        <purchase>\r\n");
                buffer.append("          <datetime>");
                // Dates are spread across three arrays: purchaseDates gives the year, expiryDates
                // the zero-based month, and serviceDates the day. Slot 0 holds the purchase date
                // and slot 2 the next service date, and the same fallback to 1 applies as for
                // birth dates.
                AppInitializer.appendPadded(buffer, item.purchaseDates[0], 4);
                buffer.append("-");
                AppInitializer.appendPadded(buffer, item.expiryDates[0] >= 0 && item.expiryDates[0] < 12 ? item.expiryDates[0] + 1 : 1, 2);
                buffer.append("-");
                AppInitializer.appendPadded(buffer, item.serviceDates[0] >= 1 && item.serviceDates[0] <= 31 ? item.serviceDates[0] : 1, 2);
                buffer.append("</datetime>\r\n");
                buffer.append("          <shop>" + item.manufacturer + "</shop>\r\n");
                buffer.append("        </purchase>\r\n");
                buffer.append("        <nextservicedate>");
                AppInitializer.appendPadded(buffer, item.purchaseDates[2], 4);
                buffer.append("-");
                AppInitializer.appendPadded(buffer, item.expiryDates[2] >= 0 && item.expiryDates[2] < 12 ? item.expiryDates[2] + 1 : 1, 2);
                buffer.append("-");
                AppInitializer.appendPadded(buffer, item.serviceDates[2] >= 1 && item.serviceDates[2] <= 31 ? item.serviceDates[2] : 1, 2);
                buffer.append("</nextservicedate>\r\n");
                buffer.append("        <notes>" + item.title + "</notes>\r\n");
                buffer.append("      </tank>\r\n");
            }
        }
        buffer.append("    </equipment>\r\n");
        buffer.append("  </owner>\r\n");
        // Write dive buddy data
        if (buddyList.size() > 0) {
            for (Map.Entry<String, DiveRecord2> entry : buddyList.entrySet()) {
                DiveRecord2 buddy = entry.getValue();
                buffer.append("  <buddy>\r\n");
                buffer.append("    <personal>\r\n");
                buffer.append("      <firstname>" + buddy.name + "</firstname>\r\n");
                buffer.append("      <lastname>" + buddy.subtitle + "</lastname>\r\n");
                buffer.append("      <birthdate><datetime>");
                AppInitializer.appendPadded(buffer, buddy.year, 4);
                buffer.append("-");
                AppInitializer.appendPadded(buffer, buddy.month >= 0 && buddy.month < 12 ? buddy.month + 1 : 1, 2);
                buffer.append("-");
                AppInitializer.appendPadded(buffer, buddy.day >= 1 && buddy.day <= 31 ? buddy.day : 1, 2);
                buffer.append("</datetime></birthdate>\r\n");
                buffer.append("    </personal>\r\n");
                buffer.append("    <address>\r\n");
                buffer.append("      <street>" + buddy.code + "</street>\r\n");
                buffer.append("      <city>" + buddy.country + "</city>\r\n");
                buffer.append("      <postcode>" + buddy.region + "</postcode>\r\n");
                buffer.append("      <country>" + escapeXml(buddy.buddy) + "</country>\r\n");
                buffer.append("    </address>\r\n");
                buffer.append("    <contact>\r\n");
                buffer.append("      <phone>" + buddy.equipment + "</phone>\r\n");
                buffer.append("      <mobilephone>" + buddy.suit + "</mobilephone>\r\n");
                buffer.append("      <email>" + buddy.weather + "</email>\r\n");
                buffer.append("      <homepage>" + buddy.current + "</homepage>\r\n");
                buffer.append("    </contact>\r\n");
                buffer.append("  </buddy>\r\n");
            }
        }
        buffer.append("</diver>\r\n");
        try {
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Writes one dive element: the before and after information, one tankdata per tank, then the
     * stored profile as samples. A link to site_ plus placeID is added only when placeID is
     * positive, matching writeSite. Stored temperatures use -300 for unknown; known ones are
     * written converted to kelvin by adding 273.15. Durations stored in minutes are multiplied by
     * 60, so 45.5 becomes 2730.
     */
    public void writeDive(Dive dive) {
        buffer.setLength(0);
        buffer.append(String.format("    <dive id=\"dive_%d\">\r\n", dive.id));
        buffer.append("      <informationbeforedive>\r\n");
        if (dive.placeID > 0)
            buffer.append(String.format("        <link ref=\"site_%d\"/>\r\n", dive.placeID));
        buffer.append(String.format("        <divenumber>%d</divenumber>\r\n", dive.number));
        // No seconds are written, so on re-import the seconds field fails to parse and the dive's
        // second is left unchanged.
        buffer.append(String.format("        <datetime>%04d-%02d-%02dT%02d:%02d</datetime>\r\n",
                dive.year, dive.month + 1, dive.day, dive.hour, dive.minute));
        if (dive.tempSurface != -300) {
            buffer.append(String.format(Locale.ENGLISH, "        <airtemperature>%.1f</airtemperature>\r\n", dive.tempSurface + 273.15f));
        }
        // Written only for a positive interval, converted from minutes to seconds the same way as
        // the duration.
        if (dive.surfaceInt > 0)
            buffer.append(String.format(Locale.ENGLISH, "        <surfaceintervalbeforedive><passedtime>%.0f</passedtime></surfaceintervalbeforedive>\r\n", dive.surfaceInt * 60));
        buffer.append("      </informationbeforedive>\r\n");
        buffer.append("      <informationafterdive>\r\n");
        buffer.append(String.format(Locale.ENGLISH, "        <greatestdepth>%.2f</greatestdepth>\r\n", dive.maxDepth));
        buffer.append(String.format(Locale.ENGLISH, "        <diveduration>%.0f</diveduration>\r\n", dive.duration * 60));
        if (dive.tempBottom != -300) {
            buffer.append(String.format(Locale.ENGLISH, "        <lowesttemperature>%.1f</lowesttemperature>\r\n", dive.tempBottom + 273.15f));
        }
        // Pressure drop uses only the first tank. Start minus end is multiplied by 1e5, so 200 and
        // 50 give 15000000.0.
        if (dive.tanks.size() > 0)
            buffer.append(String.format(Locale.ENGLISH, "        <pressuredrop>%.1f</pressuredrop>\r\n", (dive.tanks.get(0).startPressure - dive.tanks.get(0).endPressure) * 1e5f));
        buffer.append(String.format("        <rating><ratingvalue>%d</ratingvalue></rating>\r\n",
                dive.rating));
        buffer.append("        <equipmentused>\r\n");
        buffer.append(String.format(Locale.ENGLISH, "          <leadquantity>%.2f</leadquantity>\r\n", dive.weight));
        buffer.append("        </equipmentused>\r\n");
        buffer.append("        <notes>\r\n");
        buffer.append(String.format(Locale.ENGLISH, "          <para>%s</para>\r\n", escapeXml(dive.notes)));
        buffer.append("        </notes>\r\n");
        buffer.append("      </informationafterdive>\r\n");
        // Write tank data
        for (int i = 0; i < dive.tanks.size(); i++) {
            buffer.append("      <tankdata id=\"");
            buffer.append(dive.tanks.get(i).tankNumber);
            buffer.append("\">\r\n");
            // Maps the tank's oxygen percentage to one of the three fixed mixes: above 36 gives
            // ean40, above 28 up to 36 gives ean32, and anything lower, including 0, gives air.
            // For example, 32 links ean32 and 37 links ean40.
            if (dive.tanks.get(i).oxygenPercent2 > 36)
                buffer.append("        <link ref=\"ean40\"/>\r\n");
            else if (dive.tanks.get(i).oxygenPercent2 > 28)
                buffer.append("        <link ref=\"ean32\"/>\r\n");
            else
                buffer.append("        <link ref=\"air\"/>\r\n");
            // Tank pressures use the same factor of 1e5 as the pressure drop, so 200 becomes
            // 20000000.0.
            buffer.append(String.format(Locale.ENGLISH, "        <tankpressurebegin>%.1f</tankpressurebegin>\r\n", dive.tanks.get(i).startPressure * 1e5f));
            buffer.append(String.format(Locale.ENGLISH, "        <tankpressureend>%.1f</tankpressureend>\r\n", dive.tanks.get(i).endPressure * 1e5f));
            buffer.append("      </tankdata>\r\n");
        }
        // Write profile data
        buffer.append("      <samples>\r\n");
        try {
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
        // The stored profile is a string of 12-character records, one per profileInterval. The
        // first four characters of each record are read as the depth in tenths, and the character
        // at offset 7 is the flag tested below.
        String profileStr = DiveDatabase.getInstance().loadProfile(dive);
        // i advances in steps of 12 and goes one step past the end. Two records with interval 10
        // therefore give samples at times 0, 10, 20 and 30: a zero-depth point first, record k at
        // time (k + 1) times the interval, and a zero-depth point after the last record. A null
        // profile writes no samples.
        for (int i = 0; profileStr != null && i <= profileStr.length() + 12; i+=12) {
            int unit;
            float depth;
            buffer.setLength(0);
            buffer.append("        <waypoint>\r\n");
            buffer.append(String.format(Locale.ENGLISH, "          <divetime>%d</divetime>\r\n", dive.profileInterval * i / 12));
            if (i > 0 && i <= profileStr.length()) {
                // Each digit character minus '0' is weighted 1000, 100, 10 and 1, so a record
                // starting 0123 gives 123, which is written as depth 12.30.
                unit = (profileStr.charAt(i - 12) - '0') * 1000 + (profileStr.charAt(i - 11) - '0') * 100 +
                        (profileStr.charAt(i - 10) - '0') * 10 + (profileStr.charAt(i - 9) - '0');
                depth = unit / 10f;
                if (profileStr.charAt(i - 5) != '0') { // Ascent rate warning flag
                    buffer.append("          <alarm>ascent</alarm>\r\n");
                }
            } else
                depth = 0;
            buffer.append(String.format(Locale.ENGLISH, "          <depth>%.2f</depth>\r\n", depth));
            buffer.append("        </waypoint>\r\n");
            try {
                output.write(buffer.toString().getBytes("UTF-8"));
            } catch (Exception e) {
            }
        }
        buffer.setLength(0);
        buffer.append("      </samples>\r\n");
        buffer.append("    </dive>\r\n");
        try {
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Ends the uddf element that export opened and closes the stream. The close runs even if the
     * final write fails, and both failures are ignored.
     */
    public void close() {
        try {
            buffer.setLength(0);
            buffer.append("</uddf>\r\n");
            output.write(buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        } finally {
            try {
                output.close();
            } catch (Exception e) {
            }
        }
    }
    // Import

    public Dive currentDive;
    /**
     * One flag for each element the parser is inside. A start tag sets a flag, sometimes only when
     * a parent flag is set; the matching end tag clears it; and text events go to the first set
     * flag in a fixed order.
     */
    public boolean inUddf, inDivesite, inSiteName, inCountry, inLocation, inLatitude, inLongitude,
            inGeneratorName, inManufacturer, inGenerator, inDive, inProfileData, inSite, inDiveNumber,
            inPara, inDateTime, inDiveDuration, inGreatestDepth, inAirTemperature, inLowestTemperature,
            inWaypoint, inDiveTime, inDepth, inTemperature, inTankPressure,
            inInformationBeforeDive, inPassedTime, inMix, inO2, inN2, inHe, inAr, inH2;

    /**
     * Handles only the parser's current event and never advances it, so the caller advances the
     * parser between calls and passes the same collection each time. Each completed dive is added
     * to dives at its end tag. Element names match case-insensitively, and failures on single
     * values are swallowed, leaving the rest of the dive intact. Switchmix and link refs resolve
     * only against gas definitions and sites already read, so those must come before the dives
     * that use them.
     */
    public void parse(XmlPullParser xml, AbstractCollection<Dive> dives) {
        int eventType = 0;
        try {
            eventType = xml.getEventType();
        } catch (Exception e1) {
        }
        if (eventType == XmlPullParser.START_TAG) {
            String tagName = xml.getName();
            if (tagName.equalsIgnoreCase("uddf")) {
                inUddf = true;
            } else if (tagName.equalsIgnoreCase("divesite")) {
                // A new divesite element discards the sites read before it.
                inDivesite = true;
                places.clear();
            } else if (tagName.equalsIgnoreCase("site") && inDivesite) {
                inSite = true;
                // Each site starts with no names, notes taken from the notes attribute, and
                // coordinates set to Dive.UNKNOWN_GPSPOS until latitude or longitude text arrives.
                currentPlace = new Place();
                currentPlace.id = 0;
                currentPlace.site = null;
                currentPlace.country = null;
                currentPlace.region = null;
                currentPlace.tp.latitude = currentPlace.tp.longitude = Dive.UNKNOWN_GPSPOS;
                currentPlace.notes = null;
                siteId = null;
                try {
                    siteId = xml.getAttributeValue(null, "id");
                } catch (Exception ignored) {
                }
                try {
                    currentPlace.notes = xml.getAttributeValue(null, "notes");
                } catch (Exception e) {
                }
            } else if (tagName.equalsIgnoreCase("name") && inSite) {
                inSiteName = true;
            } else if (tagName.equalsIgnoreCase("country") && inSite) {
                inCountry = true;
            } else if (tagName.equalsIgnoreCase("location") && inSite) {
                inLocation = true;
            } else if (tagName.equalsIgnoreCase("latitude") && inSite) {
                inLatitude = true;
            } else if (tagName.equalsIgnoreCase("longitude") && inSite) {
                inLongitude = true;
            } else if (tagName.equalsIgnoreCase("generator")) {
                inGenerator = true;
            } else if (inGenerator && tagName.equalsIgnoreCase("name")) {
                inGeneratorName = true;
            } else if (tagName.equalsIgnoreCase("manufacturer")) {
                inManufacturer = true;
            } else if (tagName.equalsIgnoreCase("profiledata")) {
                inProfileData = true;
            } else if (tagName.equalsIgnoreCase("informationbeforedive") && inDive) {
                inInformationBeforeDive = true;
            } else if (tagName.equalsIgnoreCase("link") && inInformationBeforeDive) {
                // The ref is padded with zeros on the left to eight characters, the same way as
                // the site id at its end tag, so ref site_5 looks up key 00site_5. A ref with no
                // matching site leaves the dive's place unset.
                String id = xml.getAttributeValue(null, "ref");
                Place place = null;
                if (id != null) {
                    id = String.format("%8s", id).replace(' ', '0');
                    place = places.get(id);
                }
                if (place != null)
                    currentDive.setPlace(place);
            } else if (tagName.equalsIgnoreCase("dive") && inProfileData) {
                // A dive tag counts only inside profiledata. Each dive resets the waypoints, the
                // codec and the pressure extremes, and creates the dive for the logbook's selected
                // diver. It gets one tank at index 0, which later mix, cylinder and pressure data
                // write to, and empty notes so that para text can be appended.
                inDive = true;
                currentWaypoint = null;
                previousWaypoint = null;
                waypoints.removeAllElements();
                profileBuilder.clearAll();
                currentDive = new Dive(LogbookState.getInstance().selectedDiver, false, false);
                currentDive.tanks.add(new TankLabelFormatter());
                // The generator name becomes the dive computer only if, lowercased, it contains
                // one of the two fixed substrings. Otherwise computer keeps the value the Dive
                // constructor gave it.
                if (computerModel != null && (computerModel.toLowerCase().contains("genz") || computerModel.toLowerCase().contains("xdeep")))
                    currentDive.computer = computerModel;
                currentDive.notes = "";
                minPressure = 999;
                maxPressure = 0;
            } else if (tagName.equalsIgnoreCase("para") && inDive) {
                inPara = true;
            } else if (tagName.equalsIgnoreCase("divenumber") && inDive) {
                inDiveNumber = true;
            } else if (tagName.equalsIgnoreCase("datetime") && inDive) {
                inDateTime = true;
            } else if (tagName.equalsIgnoreCase("diveduration") && inDive) {
                inDiveDuration = true;
            } else if (tagName.equalsIgnoreCase("passedtime") && inDive) {
                inPassedTime = true;
            } else if (tagName.equalsIgnoreCase("greatestdepth") && inDive) {
                inGreatestDepth = true;
            } else if (tagName.equalsIgnoreCase("airtemperature") && inDive) {
                inAirTemperature = true;
            } else if (tagName.equalsIgnoreCase("lowesttemperature") && inDive) {
                inLowestTemperature = true;
            } else if (tagName.equalsIgnoreCase("waypoint") && inDive) {
                inWaypoint = true;
                previousWaypoint = currentWaypoint;
                currentWaypoint = new Waypoint(previousWaypoint);
            } else if (tagName.equalsIgnoreCase("divetime") && inWaypoint) {
                inDiveTime = true;
            } else if (tagName.equalsIgnoreCase("depth") && inWaypoint) {
                inDepth = true;
            } else if (tagName.equalsIgnoreCase("temperature") && inWaypoint) {
                inTemperature = true;
            } else if (tagName.equalsIgnoreCase("tankpressure") && inWaypoint) {
                inTankPressure = true;
            } else if (tagName.equalsIgnoreCase("switchmix") && inWaypoint) {
                // Sets the current waypoint's mix index to the referenced mix and the first tank's
                // oxygen to that mix's percentage, so the tank ends up with the last mix switched
                // to. An unknown ref leaves mix null, the exception is swallowed, and the waypoint
                // keeps its inherited mix.
                try {
                    GasMix mix = gasMixes.get(xml.getAttributeValue(null, "ref"));
                    currentWaypoint.mixIndex = mix.index;
                    currentDive.tanks.get(0).oxygenPercent2 = mix.oxygen;
                } catch (Exception ignored) {
                }
            } else if (tagName.equalsIgnoreCase("gasdefinitions")) {
                // Starting a gas definitions block drops earlier mixes, so indexes restart at 0.
                gasMixes.clear();
            } else if (tagName.equalsIgnoreCase("mix")) {
                inMix = true;
                try {
                    currentMix = new GasMix();
                    // index is the map size before insertion. The mix is registered before its
                    // fractions arrive, and the text handlers fill it through currentMix. Mix tags
                    // are recognised anywhere, not only inside gasdefinitions.
                    currentMix.index = gasMixes.size();
                    gasMixes.put(xml.getAttributeValue(null, "id"), currentMix);
                } catch (Exception e) {
                }
            } else if (tagName.equalsIgnoreCase("o2") && inMix) {
                inO2 = true;
            } else if (tagName.equalsIgnoreCase("n2") && inMix) {
                inN2 = true;
            } else if (tagName.equalsIgnoreCase("he") && inMix) {
                inHe = true;
            } else if (tagName.equalsIgnoreCase("ar") && inMix) {
                inAr = true;
            } else if (tagName.equalsIgnoreCase("h2") && inMix) {
                inH2 = true;
            } else if (tagName.equalsIgnoreCase("?location") && inDive) {
                currentDive.site = "";
                try {
                    xml.getAttributeValue(null, "gps"); // GPS attribute is not evaluated
                } catch (Exception e) {
                }
            } else if (tagName.equalsIgnoreCase("?cylinder") && inDive) {
                // Each attribute is parsed in its own try, so a missing or unreadable one leaves
                // only that tank value as it was.
                try {
                    currentDive.tanks.get(0).volume = Units.parseNumber(xml.getAttributeValue(null, "size"));
                } catch (Exception ignored) {
                }
                try {
                    currentDive.tanks.get(0).startPressure = Units.parseNumber(xml.getAttributeValue(null, "start"));
                } catch (Exception ignored) {
                }
                try {
                    currentDive.tanks.get(0).endPressure = Units.parseNumber(xml.getAttributeValue(null, "end"));
                } catch (Exception ignored) {
                }
                try {
                    currentDive.tanks.get(0).oxygenPercent2 = Units.parseNumber(xml.getAttributeValue(null, "o2"));
                } catch (Exception ignored) {
                }
                try {
                    // The lowercased description picks gasMixIndex by substring, tested in order:
                    // al gives 1, then ca or ka gives 3, then st, hp or lp gives 2. A text
                    // matching several takes the first, so one containing both al and st gives 1.
                    // No match, or a missing description, leaves the index unchanged.
                    String buffer = xml.getAttributeValue(null, "description").toLowerCase();
                    if (buffer.contains("al"))
                        currentDive.tanks.get(0).gasMixIndex = 1;
                    else if (buffer.contains("ca") || buffer.contains("ka"))
                        currentDive.tanks.get(0).gasMixIndex = 3;
                    else if (buffer.contains("st") || buffer.contains("hp") || buffer.contains("lp"))
                        currentDive.tanks.get(0).gasMixIndex = 2;
                } catch (Exception e) {
                }
            } else if (tagName.equalsIgnoreCase("?weightsystem") && inDive) {
                try {
                    // Weights add up across several weightsystem tags in the same dive.
                    currentDive.weight += Units.parseNumber(xml.getAttributeValue(null, "weight"));
                } catch (Exception e) {
                }
            } else if (tagName.equalsIgnoreCase("?divecomputer") && inDive) {
                // Discards the waypoints and profile gathered so far in this dive, so only
                // waypoints after the last such tag reach buildProfile.
                currentDive.computer = xml.getAttributeValue(null, "model");
                waypoints.removeAllElements();
                profileBuilder.clearAll();
                currentDive.profileInterval = 0;
            }
        } else if (eventType == XmlPullParser.END_TAG && inUddf) {
            String tagName = xml.getName();
            // At the end of a site, the padded id is looked up through findDiverId. The place is
            // stored in places under the padded id held in key, so links still resolve even after
            // siteId is extended below.
            if (inDivesite && tagName.equalsIgnoreCase("site")) {
                inSite = false;
                if (siteId != null) {
                    siteId = String.format("%8s", siteId).replace(' ', '0');
                    currentPlace.id = DiveDatabase.getInstance().findDiverId(siteId);
                }
                String key = siteId;
                // When no stored place matches, a new place is saved and its UUID becomes the id
                // followed by the stored UUID past its first eight characters.
                if (currentPlace.id == 0) {
                    currentPlace.id = DiveDatabase.getInstance().savePlaceId(currentPlace);
                    siteId += DiveDatabase.getInstance().getPlaceName(currentPlace).substring(8);
                    DiveDatabase.getInstance().savePlaceNamed(currentPlace, siteId);
                }
                // Saved again after any renaming above, then registered for link lookups.
                DiveDatabase.getInstance().savePlaceId(currentPlace);
                places.put(key, currentPlace);
            } else if (tagName.equalsIgnoreCase("name") && inSite) {
                inSiteName = false;
            } else if (tagName.equalsIgnoreCase("country") && inSite) {
                inCountry = false;
            } else if (tagName.equalsIgnoreCase("location") && inSite) {
                inLocation = false;
            } else if (tagName.equalsIgnoreCase("latitude") && inSite) {
                inLatitude = false;
            } else if (tagName.equalsIgnoreCase("longitude") && inSite) {
                inLongitude = false;
            }
            // A second, independent chain, so an end tag already handled above is tested again
            // here. A name end tag clears inGeneratorName only while inside the generator.
            if (tagName.equalsIgnoreCase("divesite")) {
                inDivesite = false;
            } else if (tagName.equalsIgnoreCase("generator")) {
                inGenerator = false;
            } else if (inGenerator && tagName.equalsIgnoreCase("name")) {
                inGeneratorName = false;
            } else if (tagName.equalsIgnoreCase("manufacturer")) {
                inManufacturer = false;
            } else if (tagName.equalsIgnoreCase("profiledata")) {
                inProfileData = false;
            } else if (tagName.equalsIgnoreCase("dive")) {
                // At the dive's end, a first tank with no start or end pressure takes the highest
                // or lowest positive waypoint pressure; readings of 200, 120 and 50 give start 200
                // and end 50. The waypoints are then resampled, and the codec's two text outputs
                // become profile and profile2 before the dive is added.
                inDive = false;
                // Post-process dive data
                if (currentDive.tanks.get(0).startPressure == 0 && maxPressure != 0)
                    currentDive.tanks.get(0).startPressure = maxPressure;
                if (currentDive.tanks.get(0).endPressure == 0 && minPressure != 999)
                    currentDive.tanks.get(0).endPressure = minPressure;
                buildProfile();
                currentDive.profile = profileBuilder.getTimeText();
                currentDive.profile2 = profileBuilder.getDepthText();
                dives.add(currentDive);
            } else if (tagName.equalsIgnoreCase("para") && inDive) {
                inPara = false;
            } else if (tagName.equalsIgnoreCase("divenumber")) {
                inDiveNumber = false;
            } else if (tagName.equalsIgnoreCase("datetime")) {
                inDateTime = false;
            } else if (tagName.equalsIgnoreCase("diveduration")) {
                inDiveDuration = false;
            } else if (tagName.equalsIgnoreCase("passedtime") && inDive) {
                inPassedTime = false;
            } else if (tagName.equalsIgnoreCase("greatestdepth")) {
                inGreatestDepth = false;
            } else if (tagName.equalsIgnoreCase("airtemperature") && inDive) {
                inAirTemperature = false;
            } else if (tagName.equalsIgnoreCase("lowesttemperature") && inDive) {
                inLowestTemperature = false;
            } else if (tagName.equalsIgnoreCase("waypoint") && inDive) {
                inWaypoint = false;
                // The waypoint is added only at its end tag, after all its child values have been
                // read.
                waypoints.add(currentWaypoint);
            } else if (tagName.equalsIgnoreCase("divetime") && inWaypoint) {
                inDiveTime = false;
            } else if (tagName.equalsIgnoreCase("depth") && inWaypoint) {
                inDepth = false;
            } else if (tagName.equalsIgnoreCase("temperature") && inWaypoint) {
                inTemperature = false;
            } else if (tagName.equalsIgnoreCase("tankpressure") && inWaypoint) {
                inTankPressure = false;
            } else if (tagName.equalsIgnoreCase("mix")) {
                inMix = false;
            } else if (tagName.equalsIgnoreCase("o2") && inMix) {
                inO2 = false;
            } else if (tagName.equalsIgnoreCase("n2") && inMix) {
                inN2 = false;
            } else if (tagName.equalsIgnoreCase("he") && inMix) {
                inHe = false;
            } else if (tagName.equalsIgnoreCase("ar") && inMix) {
                inAr = false;
            } else if (tagName.equalsIgnoreCase("h2") && inMix) {
                inH2 = false;
            } else if (tagName.equalsIgnoreCase("uddf")) {
                inUddf = false;
            }
        } else if (eventType == XmlPullParser.TEXT) {
            // Text goes to the first set flag in this order. The generator's own name, not its
            // manufacturer's name, becomes computerModel.
            if (inGeneratorName && !inManufacturer) {
                try {
                    computerModel = xml.getText();
                } catch (Exception e) {
                }
            } else if (inDiveNumber) {
                try {
                    currentDive.number = Integer.parseInt(xml.getText());
                } catch (Exception e) {
                }
            } else if (inPara) {
                try {
                    currentDive.notes += xml.getText();
                } catch (Exception e) {
                }
            } else if (inDateTime) {
                // Splits on runs of dash, T, colon, dot and Z, so a full timestamp gives six
                // fields, with month converted to zero-based. A value without seconds, as
                // writeDive produces, fails at the sixth field; the fields already parsed are kept
                // and updateDateTime still runs.
                String buffer[] = xml.getText().split("[-T:.Z]+");
                try {
                    currentDive.year = Integer.parseInt(buffer[0]);
                    currentDive.month = Integer.parseInt(buffer[1]) - 1;
                    currentDive.day = Integer.parseInt(buffer[2]);
                    currentDive.hour = Integer.parseInt(buffer[3]);
                    currentDive.minute = Integer.parseInt(buffer[4]);
                    currentDive.second = Integer.parseInt(buffer[5]);
                } catch (Exception e) {
                }
                currentDive.updateDateTime();
            } else if (inDiveDuration) {
                try {
                    // Seconds in the file become minutes, so 2730 becomes 45.5. The passed time
                    // below is converted the same way.
                    currentDive.duration = Float.parseFloat(xml.getText());
                    currentDive.duration /= 60f;
                } catch (Exception e) {
                }
            } else if (inPassedTime) {
                try {
                    currentDive.surfaceInt = Float.parseFloat(xml.getText());
                    currentDive.surfaceInt /= 60f;
                } catch (Exception e) {
                }
            } else if (inGreatestDepth) {
                try {
                    currentDive.maxDepth = Float.parseFloat(xml.getText());
                } catch (Exception e) {
                }
            } else if (inAirTemperature) {
                try {
                    currentDive.tempSurface = Float.parseFloat(xml.getText());
                    // Kelvin in the file is converted by subtracting 273.15. The lowest and
                    // waypoint temperatures below are converted the same way.
                    currentDive.tempSurface -= 273.15f;
                } catch (Exception e) {
                }
            } else if (inLowestTemperature) {
                try {
                    currentDive.tempBottom = Float.parseFloat(xml.getText());
                    currentDive.tempBottom -= 273.15f;
                } catch (Exception e) {
                }
            } else if (inDiveTime) {
                try {
                    // Dive time is truncated to whole seconds, so 12.9 becomes 12.
                    currentWaypoint.time = (int) Float.parseFloat(xml.getText());
                } catch (Exception e) {
                }
            } else if (inDepth) {
                try {
                    currentWaypoint.depth = Float.parseFloat(xml.getText());
                } catch (Exception e) {
                }
            } else if (inTemperature) {
                try {
                    currentWaypoint.temperature = Float.parseFloat(xml.getText());
                    currentWaypoint.temperature -= 273.15f;
                } catch (Exception e) {
                }
            } else if (inTankPressure) {
                try {
                    // Pressure is divided by 1e5, so 20000000 becomes 200, before the dive's
                    // extremes are updated. Only positive values can lower the minimum.
                    currentWaypoint.pressure = Float.parseFloat(xml.getText());
                    currentWaypoint.pressure /= 1e5f;
                    if (currentWaypoint.pressure > 0 && currentWaypoint.pressure < minPressure)
                        minPressure = currentWaypoint.pressure;
                    if (currentWaypoint.pressure > maxPressure)
                        maxPressure = currentWaypoint.pressure;
                } catch (Exception e) {
                }
            } else if (inO2) {
                try {
                    // Fractions become rounded percentages: 0.32 gives 32 and 0.209 gives 21. The
                    // other gases below use the same rounding.
                    currentMix.oxygen = (int) (Float.parseFloat(xml.getText()) * 100.0 + 0.5);
                } catch (Exception e) {
                }
            } else if (inN2) {
                try {
                    currentMix.nitrogen = (int) (Float.parseFloat(xml.getText()) * 100.0 + 0.5);
                } catch (Exception e) {
                }
            } else if (inHe) {
                try {
                    currentMix.helium = (int) (Float.parseFloat(xml.getText()) * 100.0 + 0.5);
                } catch (Exception e) {
                }
            } else if (inAr) {
                try {
                    currentMix.argon = (int) (Float.parseFloat(xml.getText()) * 100.0 + 0.5);
                } catch (Exception e) {
                }
            } else if (inH2) {
                try {
                    currentMix.hydrogen = (int) (Float.parseFloat(xml.getText()) * 100.0 + 0.5);
                } catch (Exception e) {
                }
            } else if (inSiteName) {
                currentPlace.site = xml.getText();
            } else if (inCountry) {
                currentPlace.country = xml.getText();
            } else if (inLocation) {
                currentPlace.region = xml.getText();
            } else if (inLatitude) {
                try {
                    // Unparsable text leaves Dive.UNKNOWN_GPSPOS in place, so writeSite later
                    // omits the coordinates.
                    currentPlace.tp.latitude = Units.parseCoordinate(xml.getText());
                } catch (Exception e) {
                }
            } else if (inLongitude) {
                try {
                    currentPlace.tp.longitude = Units.parseCoordinate(xml.getText());
                } catch (Exception e) {
                }
            }
        }
    }
}
