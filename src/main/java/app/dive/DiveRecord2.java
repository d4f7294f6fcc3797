/*
 * Holds one logbook entry: descriptive text, a GeoPoint location, sample and event lists, gas and
 * tank entries, computed statistics and an EquipmentItem site whose notes and comment carry a
 * manufacturer and model. setName fills that site and looks up the matching DiveComputerInterface,
 * which getSite2 returns only while the site exists. copyFrom rebuilds the location, samples and
 * tanks but shares the gas, photo and interface references, and equalsRecord compares content
 * field by field. compareTo orders records by collated name, then subtitle, and modified is a
 * change flag that markModified sets and takeModified reads and clears.
 */
package app.dive;

import android.graphics.Bitmap;

import app.dive.computers.DiveComputerInterface;
import app.alvezo.GeoPoint;

import com.brilalix.divemateusb.Dive;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A diver or buddy of the logbook. Records sort by name, then subtitle; equalsRecord does the
 * field-by-field content comparison.
 */
public class DiveRecord2 implements Comparable<DiveRecord2> {
    public long   timestamp;
    public int    diveNumber;
    public String name;
    public String subtitle;
    public String code;
    public String region;
    public String country;
    public String area;
    public String buddy;
    /**
     * Location of the entry; the constructor starts it at altitude 0 with latitude and longitude
     * set to Dive.UNKNOWN_GPSPOS, and equalsRecord compares it with sameLocation rather than by
     * reference.
     */
    public GeoPoint profile;
    public String equipment;
    public String suit;
    public String weather;
    public String current;
    public String visibility;
    public String tag;
    public int    startPressure;
    public int    endPressure;
    public int    surfaceTemp;

    // Date of the dive.
    public int    day, month, year;
    public String dateString; // local formatted date

    public String comment;
    public String notes;

    // data
    public ArrayList<DiveInfo> samples;
    public ArrayList<DiveInfo> events;

    // dive site
    public String           location;
    public String           boat;
    public String           guide;
    public String           partner;
    public String           operator;
    /**
     * Set by setName from the logbook cache's parser lookup for the site's manufacturer and model;
     * getSite2 exposes it only while site is non-null.
     */
    public DiveComputerInterface geoPoint;

    // gas
    public Entry gas;
    /**
     * Null and empty count the same in equalsRecord; copyFrom creates the list on demand and fills
     * it with new Entry copies.
     */
    public Vector<Entry> tanks;
    public Vector<Entry> extraTanks;

    public Bitmap photo;
    public int    rating;

    // statistics
    public float maxDepth;
    public float meanDepth;
    public float startTemp;
    public float endTemp;
    public float minTemp;
    public float maxTemp;
    public float ascentRate;
    public float descentRate;
    public float surfaceInterval;
    public int   repetitiveCount;

    public boolean verified;
    // One-shot flag set when the list tick is toggled; the next bind animates the tick once.
    public int tickChanged;

    /**
     * Shared by every record; compareTo creates it on first use for the default locale with
     * TERTIARY strength.
     */
    public static Collator collator=null;

    public int status=0;

    /**
     * Starts with empty sample and event lists and a date of day 1, month 0, year 1970; dateString
     * stays null until setDate or updateDateString runs.
     */
    public DiveRecord2 () {
      this.profile=new GeoPoint ();
      profile.altitude=0;
      profile.longitude = profile.latitude = Dive.UNKNOWN_GPSPOS;
      this.samples=new ArrayList<DiveInfo> ();
      this.events=new ArrayList<DiveInfo> ();
      this.day=1;
      this.month=0;
      this.year=1970;
    }

    /**
     * Read-and-clear change flag: markModified sets it and takeModified returns and resets it, so
     * each change is reported once.
     */
    public boolean modified=false;

    /**
     * A year of 0 means no date: dateString becomes empty while month and day keep their old
     * values; otherwise all three are stored and dateString is rebuilt.
     */
    public void setDate (int year, int month, int day) {
      if (year==0) {
        dateString="";
        this.year=0;
        return;
      }
      this.year=year;
      this.month=month;
      this.day=day;
      updateDateString ();
    }

    /**
     * Joins the site's notes and comment with a space, e.g. notes "X" and comment "Y" give "X Y";
     * null notes drop the prefix, a null comment adds nothing, and no site gives an empty string.
     */
    public String getDisplayName() {
      return (site!=null ? (site.notes!=null ? site.notes+" ":"") + (site.comment!=null ? site.comment:"") : "");
    }

    /**
     * Returns the looked-up interface only when a site is also set, so geoPoint stays hidden while
     * site is null.
     */
    public DiveComputerInterface getSite2() {
      if (site!=null && geoPoint!=null) return geoPoint;
      return null;
    }

    /**
     * Uses "---" for a missing name and appends a space and the subtitle when one is set, e.g. a
     * null name with subtitle "B" gives "--- B".
     */
    public String getLabel() {
      String result = name!=null ? name : "---";
      if (subtitle!=null) result += " "+subtitle;
      return result;
    }

    public boolean takeModified () {
      boolean result = modified;
      modified=false;
      return result;
    }

    public void markModified() {
      modified=true;
    }

    /**
     * Created by setName; holds the manufacturer in notes, the model in comment and the remark
     * used by setNotes and getNotes2.
     */
    public EquipmentItem site;

    /**
     * Needed after year, month or day are assigned directly; setDate calls it itself.
     */
    public void updateDateString() {
      dateString=DateFormatter.getInstance().formatDate(year, month, day);
    }

    /**
     * A null source leaves this record unchanged. Strings, gas, photo and geoPoint are shared by
     * reference, while the location, each sample and each tank are rebuilt from the source.
     */
    public void copyFrom (DiveRecord2 dr) {
      if (dr==null) return;

      this.timestamp=dr.timestamp;
      this.diveNumber=dr.diveNumber;
      this.name=dr.name;
      this.subtitle=dr.subtitle;
      this.code=dr.code;
      this.region=dr.region;
      this.country=dr.country;
      this.area=dr.area;
      this.buddy=dr.buddy;

      this.profile=new GeoPoint(dr.profile);

      this.equipment=dr.equipment;
      this.suit=dr.suit;
      this.weather=dr.weather;
      this.current=dr.current;
      this.visibility=dr.visibility;
      this.tag=dr.tag;
      this.startPressure=dr.startPressure;
      this.endPressure=dr.endPressure;
      this.surfaceTemp=dr.surfaceTemp;
      this.year=dr.year;
      this.month=dr.month;
      this.day=dr.day;
      this.dateString=dr.dateString;
      this.comment=dr.comment;
      this.notes=dr.notes;

      // data
      samples.clear();
      // Samples are cleared first so this record ends with exactly the source's samples, each
      // wrapped in a new DiveInfo.
      for (int i=0; i<dr.samples.size(); i++) {
        samples.add(new DiveInfo (dr.samples.get(i)));
      }

      // dive site
      this.location=dr.location;
      this.boat=dr.boat;
      this.guide=dr.guide;
      this.partner=dr.partner;
      this.operator=dr.operator;
      this.gas=dr.gas;
      this.photo=dr.photo;
      this.rating=dr.rating;

      // statistics
      this.maxDepth=dr.maxDepth;
      this.meanDepth=dr.meanDepth;
      this.startTemp=dr.startTemp;
      this.endTemp=dr.endTemp;
      this.minTemp=dr.minTemp;
      this.maxTemp=dr.maxTemp;
      this.ascentRate=dr.ascentRate;
      this.descentRate=dr.descentRate;
      this.surfaceInterval=dr.surfaceInterval;
      this.geoPoint =dr.geoPoint;
      this.repetitiveCount=dr.repetitiveCount;
      // With source tanks, this list is created if needed and refilled with entries filled by
      // Entry.copyFrom; without them the existing list is emptied but kept non-null.
      if (dr.tanks!=null) {
        if (tanks==null) tanks = new Vector<Entry> ();
        tanks.clear();
        for (int i=0; i<dr.tanks.size(); i++) {
          Entry entry = new Entry();
          entry.copyFrom(dr.tanks.get(i));
          tanks.add(entry);
        }
      } else if (tanks!=null) tanks.clear();
    }

    /**
     * Returns false at the first differing field. dateString and the statistics fields are not
     * compared, and null and empty tank lists count as equal.
     */
    public boolean equalsRecord(DiveRecord2 dr) {
      if (dr==null) return false;

      if (timestamp!=dr.timestamp) return false;
      if (diveNumber!=dr.diveNumber) return false;
      if (!DiveRecord.areStringsEqual(name,dr.name)) return false;
      if (!DiveRecord.areStringsEqual(subtitle,dr.subtitle)) return false;
      if (!DiveRecord.areStringsEqual(code,dr.code)) return false;
      if (!DiveRecord.areStringsEqual(region,dr.region)) return false;
      if (!DiveRecord.areStringsEqual(country,dr.country)) return false;
      if (!DiveRecord.areStringsEqual(area,dr.area)) return false;
      if (!DiveRecord.areStringsEqual(buddy,dr.buddy)) return false;

      if (!profile.sameLocation(dr.profile)) return false;

      if (!DiveRecord.areStringsEqual(equipment,dr.equipment)) return false;
      if (!DiveRecord.areStringsEqual(suit,dr.suit)) return false;
      if (!DiveRecord.areStringsEqual(weather,dr.weather)) return false;
      if (!DiveRecord.areStringsEqual(current,dr.current)) return false;
      if (!DiveRecord.areStringsEqual(visibility,dr.visibility)) return false;
      if (!DiveRecord.areStringsEqual(tag,dr.tag)) return false;
      if (startPressure!=dr.startPressure) return false;
      if (endPressure!=dr.endPressure) return false;
      if (surfaceTemp!=dr.surfaceTemp) return false;

      if (year!=dr.year) return false;
      if (month!=dr.month) return false;
      if (day!=dr.day) return false;
      if (!DiveRecord.areStringsEqual(comment,dr.comment)) return false;
      if (!DiveRecord.areStringsEqual(notes,dr.notes)) return false;

      // data
      if (samples.size()!=dr.samples.size()) return false;
      // Samples must match in count and order; each pair is checked with DiveInfo.sameAs.
      for (int i=0; i<samples.size(); i++) {
        if (!samples.get(i).sameAs(dr.samples.get(i))) return false;
      }

      // gas
      if (hasGas(gas) || hasGas(dr.gas)) {
        // Only reached when at least one side has gas: a one-sided gas fails, and when both have
        // it their paths must be equal.
        if (hasGas(gas) && !hasGas(dr.gas)) return false;
        if (!hasGas(gas) && hasGas(dr.gas)) return false;
        if (!gas.path.equals(dr.gas.path)) return false;
      }
      // tanks
      if (hasTanks(tanks) || hasTanks(dr.tanks)) {
        // Same rule as gas: both absent passes, one-sided fails, otherwise the lists need equal
        // size and pairwise isSameAs entries.
        if (hasTanks(tanks) && !hasTanks(dr.tanks)) return false;
        if (!hasTanks(tanks) && hasTanks(dr.tanks)) return false;
        if (tanks.size()!=dr.tanks.size()) return false;
        for (int i=0; i<tanks.size(); i++) {
          if (!tanks.get(i).isSameAs(dr.tanks.get(i))) return false;
        }
      }
      // dive site
      if (!DiveRecord.areStringsEqual(location,dr.location)) return false;
      if (!DiveRecord.areStringsEqual(boat,dr.boat)) return false;
      if (!DiveRecord.areStringsEqual(guide,dr.guide)) return false;
      if (!DiveRecord.areStringsEqual(partner,dr.partner)) return false;
      if (!DiveRecord.areStringsEqual(operator,dr.operator)) return false;

      if (rating!=dr.rating) return false;

      return true;
    }

    /**
     * Does not force the display name, so a name already set on the site is kept.
     */
    public void setName(String manufacturer, String model) {
      setName(manufacturer, model, false);
    }

    /**
     * Creates the site on first call and marks it as a computer. displayName is rewritten as
     * manufacturer, space, model only when forceInternal is set or it is null or empty, e.g. "M"
     * and "X" give "M X". The parser lookup runs on every call and replaces geoPoint with its
     * result.
     */
    public void setName(String manufacturer, String model, boolean forceInternal) {
      if (site==null) site = new EquipmentItem(this, true);
      site.setTypeComputer();
      site.notes=manufacturer;
      site.comment=model;
      if (forceInternal || site.displayName==null || site.displayName.equals("")) {
        site.displayName = site.notes+" "+site.comment;
      }
      geoPoint = LogbookState.getInstance().cache.findParser(site.notes, site.comment);
    }

    /**
     * Ignored until setName has created a site.
     */
    public void setNotes(String remark) {
      if (site!=null) site.remark=remark;
    }

    /**
     * Returns an empty string without a site; with one, returns its remark as stored.
     */
    public String getNotes2() {
      return site!=null ? site.remark : "";
    }

    /**
     * Side effect: a null name or subtitle on either record is replaced with an empty string
     * before comparing. At TERTIARY strength case and accent differences still order names, and
     * subtitle decides only when names compare equal.
     */
    @Override
    public int compareTo(DiveRecord2 rec) {
      if (collator==null) {
        collator = Collator.getInstance();
        collator.setStrength(Collator.TERTIARY);
      }
      if (name==null) name="";
      if (rec.name==null) rec.name="";
      if (subtitle==null) subtitle="";
      if (rec.subtitle==null) rec.subtitle="";
      int result = collator.compare(name, rec.name);
      if (result==0) result = collator.compare(subtitle, rec.subtitle);
      return result;
    }

    /**
     * A gas entry counts only when it exists and has a path.
     */
    public final boolean hasGas(Entry gasEntry) {
      return gasEntry!=null && gasEntry.path!=null;
    }

    /**
     * Null and empty lists both count as no tanks.
     */
    public final boolean hasTanks(Vector<Entry> tankEntries) {
      return tankEntries!=null && tankEntries.size()>0;
    }
}
