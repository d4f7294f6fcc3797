/*
 * Holds one logged dive as public mutable fields, plus lists of tanks, buddies and equipment and
 * integer codes for water, tank material, dive type, record status and import state. isEqual
 * compares the record field by field against a Dive, using areStringsEqual for text and
 * position-by-position checks for the lists. set copies another record into this one and rebuilds
 * the lists with new element objects. The constructor runs init and then creates both tank lists,
 * which set needs to be non-null before it can refill them.
 */
package app.dive;

import com.brilalix.divemateusb.Dive;

import app.alvezo.GeoPoint;

import java.util.ArrayList;

public class DiveRecord
{
  public static final int WATER_SALT = 1;
  public static final int WATER_FRESH = 2;
  public static final String LARGE_SURFACE_INT = "24h+";
  
  public static final int TANK_UNDEFINED = 0;
  public static final int TANK_ALUMINIUM = 1;
  public static final int TANK_STEEL = 2;
  public static final int TANK_CARBON = 3;

  public static final String EMPTY_HINT = "";

  public static final int FUN = 1;
  public static final int DECO = 1;
  public static final int NON_DECO = 0;
  public static final int FREEDIVE = 14;
  public static final int NIGHTIVE = 3;

  public static final int STATUS_MANUAL = 0;
  public static final int STATUS_DC = 1;
  public static final int STATUS_DELETED = 2;
  public static final int STATUS_MERGED = 3;

  /**
   * HEADER, EXISTS, ASSIGNED_TO and NEW are distinct powers of two (1, 2, 4, 8), so they can be
   * OR-ed together in importFlag; IMPORT_DELETED is zero and so cannot be tested as a bit.
   */
  public static final int IMPORT_DELETED = 0;
  public static final int IMPORT_HEADER = 1;
  public static final int IMPORT_EXISTS = 2;
  public static final int IMPORT_ASSIGNED_TO = 4;
  public static final int IMPORT_NEW = 8;


  public long id;
  public long diverId;
  public int entry;
  public int number;
  public int diveNumInSession;
  public int rating;
  public int diveType;
  /**
   * status and importFlag are neither compared by isEqual nor copied by set. The same goes for
   * selected, uiChanged, the skin temperature, heart rate, profile and track point fields, isNew
   * and tanksDeleted.
   */
  public int status;
  public int importFlag;
  public boolean selected = false;
  public String notes;
  public int year;
  public int month;
  public int day;
  public int hour;
  public int minute;
  public int second;
  public int UTCoffset;
  public long placeID;
  public int uiChanged = 0;
  
  public String date;
  public String time = "";
  public float duration;
  public float surfaceInt;
  public int   ticks;
  public String site;
  public String region;
  public String country;

  public float maxDepth;
  public float avgDepth;
  public float respMinVol;
  public int minSkinTemp;
  public int maxSkinTemp;
  public float weight;
  public float equipmentWeight;

  public float tempBottom;
  public float tempSurface;
  public String altitude;
  public float maxPPO2;
  public float maxPPHE;

  public int water;
  public String visibility;
  public String current;
  public String weather;
  public String waves;
  public String boat;

  public String divesuit;
  public int  deco;
  public String buddy;
  public String diveMaster;
  public String shopBase;
  public String computer;
  public String preferredMap;

  public Entry prefPic = null;

  public int    minHeartRate;
  public int    avgHeartRate;
  public int    maxHeartRate;

  /**
   * Set by setNew and consumed by getNew.
   */
  public boolean isNew;

  public String profile10;
  public String profile;
  public String profile2;
  public String profile3;
  public String profile4;
  public int profileInterval;

  public GeoPoint tpDescent;
  public GeoPoint tpAscent;

  public ArrayList<TankInfo>   tanks;
  public ArrayList<TankInfo>   tanksDeleted;
  public ArrayList<DiveRecord2> buddies = new ArrayList<>();
  public ArrayList<EquipmentItem> equipment = new ArrayList<>();

  /**
   * Treats null and the empty string as equal, so ("", null) gives true, while ("a", null) and
   * ("a", "b") give false.
   */
  public static boolean areStringsEqual(String s1, String s2)
  {
    // Identity also covers the case where both are null.
    if (s1 == s2)
      return true;
    if (s1 != null && s2 != null)
      return s1.equals(s2);
    if (s1 != null && s1.equals("") && s2 == null)
      return true;
    if (s2 != null && s2.equals("") && s1 == null)
      return true;
    return false;
  }

  public DiveRecord()
  {
    init();
    tanks = new ArrayList<TankInfo>();
    tanksDeleted = new ArrayList<TankInfo>();
  }

  /**
   * The comparison depends on order: the same buddies in a different order count as unequal,
   * because each position is checked with equalsRecord.
   */
  public boolean buddiesAreEqual(Dive dive)
  {
    if (buddies.size() != dive.buddies.size())
      return false;

    for(int i = 0; i < buddies.size(); i++)
    {
      if(!buddies.get(i).equalsRecord(dive.buddies.get(i)))
        return false;
    }
    return true;
  }

  public boolean equipmentIsEqual(Dive dive)
  {
    if (equipment.size() != dive.equipment.size())
      return false;

    for(int i = 0; i < equipment.size(); i++)
    {
      if(!equipment.get(i).equalsContent(dive.equipment.get(i)))
        return false;
    }
    return true;
  }

  public void setNew()
  { isNew = true; }


  /**
   * Reads and clears the flag, so a call after setNew returns true and the next call returns
   * false.
   */
  public boolean getNew()
  {
    boolean ret = isNew;
    isNew = false;
    return ret;
  }


  /**
   * Resets only id, status and the two temperatures; all other fields keep their current values,
   * so calling it on a used record does not clear it.
   */
  public void init()
  {
    id = 0;
    status = STATUS_DC;
    // sentinel value: temperature not set
    tempBottom = -300.0F;
    tempSurface = -300.0F;
  }


  /**
   * Returns false at the first field that differs. Float fields are compared with !=, so a NaN in
   * either record makes them unequal, while the -300 temperature sentinel on both sides compares
   * equal.
   */
  public boolean isEqual(Dive dive)
  {
    if (dive == null)
      return false;
    if (id != dive.id)
      return false;
    if (diverId != dive.diverId)
      return false;
    if (number != dive.number)
      return false;
    if (diveNumInSession != dive.diveNumInSession)
      return false;
    if (rating != dive.rating)
      return false;
    if(!areStringsEqual(notes, dive.notes))
      return false;
    if(year != dive.year)
      return false;
    if(month != dive.month)
      return false;
    if(day != dive.day)
      return false;
    if(hour != dive.hour)
      return false;
    if(minute != dive.minute)
      return false;
    if(second != dive.second)
      return false;
    if(UTCoffset != dive.UTCoffset)
      return false;
    if (!areStringsEqual(date,dive.date))
      return false;
    if (!areStringsEqual(time,dive.time))
      return false;
    if (duration != dive.duration)
      return false;

    if (surfaceInt != dive.surfaceInt)
      return false;

    if (ticks != dive.ticks)
      return false;
    if(!areStringsEqual(site, dive.site))
      return false;
    if(!areStringsEqual(region, dive.region))
      return false;
    if(!areStringsEqual(country, dive.country))
      return false;

    if (placeID != dive.placeID)
      return false;
    if (diveType != dive.diveType)
      return false;
    if (maxDepth != dive.maxDepth)
      return false;
    if (avgDepth != dive.avgDepth)
      return false;
    if (respMinVol != dive.respMinVol)
      return false;
    if (weight != dive.weight)
      return false;
    if (equipmentWeight != dive.equipmentWeight)
      return false;
    if (tempBottom != dive.tempBottom)
      return false;
    if (tempSurface != dive.tempSurface)
      return false;
    if (!areStringsEqual(altitude, dive.altitude))
      return false;
    if (maxPPO2 != dive.maxPPO2)
      return false;
    if (maxPPHE != dive.maxPPHE)
      return false;

    if (water != dive.water)
      return false;
    if(!areStringsEqual(visibility, dive.visibility))
      return false;
    if(!areStringsEqual(current, dive.current))
      return false;
    if(!areStringsEqual(weather, dive.weather))
      return false;
    if(!areStringsEqual(waves, dive.waves))
      return false;
    if(!areStringsEqual(boat, dive.boat))
      return false;

    if (entry != dive.entry)
      return false;
    if (!areStringsEqual(divesuit, dive.divesuit))
      return false;
    if (deco != dive.deco)
      return false;
    if (!areStringsEqual(buddy, dive.buddy))
      return false;
    if (!areStringsEqual(diveMaster, dive.diveMaster))
      return false;
    if (!areStringsEqual(shopBase, dive.shopBase))
      return false;
    if (!areStringsEqual(computer, dive.computer))
      return false;
    if (!areStringsEqual(preferredMap, dive.preferredMap))
      return false;

    if(!buddiesAreEqual(dive))
      return false;

    // Tanks are matched position by position with sameAs, after the sizes are checked.
    if(tanks.size() != dive.tanks.size())
      return false;
    for(int i = 0; i < tanks.size(); i++)
    {
      if (!tanks.get(i).sameAs(dive.tanks.get(i)))
        return false;
    }

    if(!equipmentIsEqual(dive))
      return false;

    // If both pictures are null the block is skipped. If exactly one is null the result is false.
    // Otherwise isSameAs decides.
    if(prefPic != null || dive.prefPic != null) {
      if(prefPic == null && dive.prefPic != null)
        return false;
      if(prefPic != null && dive.prefPic == null)
        return false;
      if(!prefPic.isSameAs(dive.prefPic))
        return false;
    }

    return true;
  }


  /**
   * A null source leaves this record unchanged. Scalars and strings are assigned directly, and
   * prefPic ends up as the same object as in the source. Buddies, tanks and equipment are rebuilt
   * as new element objects.
   */
  public void set(DiveRecord j)
  {
    if (j == null)
      return;
    
    id 					= j.id;
    diverId = j.diverId;
    number 				= j.number;
    diveNumInSession		= j.diveNumInSession;
    rating 				= j.rating;
    notes 				= j.notes;
    year 					= j.year;
    month 				= j.month;
    day						= j.day;
    hour					= j.hour;
    minute				= j.minute;
    second				= j.second;
    UTCoffset			= j.UTCoffset;

    date 					= j.date;
    time 					= j.time;
    duration 				= j.duration;

    surfaceInt 				= j.surfaceInt;

    ticks					= j.ticks;
    site					= j.site;
    region      = j.region;
    country			= j.country;

    placeID			= j.placeID;
    diveType		= j.diveType;
    maxDepth		= j.maxDepth;
    avgDepth		= j.avgDepth;
    respMinVol	= j.respMinVol;

    weight			= j.weight;
    equipmentWeight			= j.equipmentWeight;
    tempBottom  	= j.tempBottom;
    tempSurface		= j.tempSurface;
    altitude		= j.altitude;
    maxPPO2			= j.maxPPO2;
    maxPPHE			= j.maxPPHE;

    water				= j.water;
    visibility  = j.visibility;
    current		  = j.current;
    weather			= j.weather;
    waves				= j.waves;
    boat				= j.boat;

    entry				= j.entry;
    divesuit		= j.divesuit;
    deco				= j.deco;
    buddy			  = j.buddy;
    diveMaster	= j.diveMaster;
    shopBase 		= j.shopBase;
    computer		= j.computer;
    preferredMap    = j.preferredMap;

    prefPic			= j.prefPic;

    setBuddies(j);

    // Clearing first keeps earlier tanks from staying in the list. Each source tank is then
    // wrapped in a new TankLabelFormatter.
    tanks.clear();
    for (int i = 0; i < j.tanks.size(); i++)
    {
      tanks.add(new TankLabelFormatter(j.tanks.get(i)));
    }
    setEquipment(j);
  }

  /**
   * Each source buddy is copied into a fresh DiveRecord2 through copyFrom, so this list does not
   * hold the source's buddy objects.
   */
  public void setBuddies(DiveRecord j) {
    buddies.clear();
    for(int i = 0; i < j.buddies.size(); i++) {
      DiveRecord2 b = new DiveRecord2();
      b.copyFrom(j.buddies.get(i));
      buddies.add(b);
    }
  }

  /**
   * Checks for duplicates by identity only: a different object with the same content is still
   * added. Returns false when that exact instance is already in the list.
   */
  public boolean addBuddy(DiveRecord2 b) {
    for(int i = 0; i < buddies.size(); i++) {
      if(buddies.get(i) == b)
        return false;
    }
    buddies.add(b);
    return true;
  }

  /**
   * Clears, then adds a new EquipmentItem built from each source item, keeping the source order.
   */
  public void setEquipment(DiveRecord j) {
    equipment.clear();
    for(int i = 0; i < j.equipment.size(); i++)
      equipment.add(new EquipmentItem(j.equipment.get(i)));
  }
}
