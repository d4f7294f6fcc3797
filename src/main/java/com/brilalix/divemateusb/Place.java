/*
 * Holds one dive site's text fields, location, rating and attached pictures, and provides copying,
 * field-by-field comparison, search keywords and sorting for it. set and the copy constructor give
 * the copy its own point and its own picture entries, while isEqual walks every stored field, then
 * the picture list, then the preferred picture. compareTo reads the static sortMode, sortOrder and
 * a lazily created shared Collator, so changing those statics changes the order of every Place
 * collection sorted afterwards. destroy drops the Collator, so the next comparison builds a new
 * one for the default locale.
 */
package com.brilalix.divemateusb;

import app.dive.DiveRecord;
import app.dive.Entry;
import app.dive.settings.AppSettings;
import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;
import app.alvezo.Units;

import com.google.firebase.appindexing.builders.IndexableBuilder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Vector;

public class Place implements Comparable<Place>
	{
    public static final int       SORT_COUNTRY_PLACE = 0;
    public static final int       SORT_PLACE         = 1;
    public static final int       SORT_REGION_PLACE  = 2;
    public static final int       SORT_WATER_PLACE   = 3;
    public static final int       SORT_RATING        = 4;
    /**
     * Sentinel for an unknown latitude or longitude; the no-argument constructor writes it into
     * both coordinates.
     */
    public static final int       UNKNOWN_GPSPOS     = CoordHasher.combine( 190, 0, 0 );

    public long                   id;
    public int                    type;
    public int                    rating;
    public String                 notes;
    public String                 site;
    public String                 region;
    public String                 waterName;
    public String                 country;
    public float                  maxDepth;
    public int                    water;
    public String                 difficulty;
    public String                 preferredMap;
    public GeoPoint               tp;
    public String                 dummyGClat;
    public String                 dummyGClon;
    public String                 dummyGCalt;

    /**
     * Scratch buffer shared by getLat and getLon; each returns a toString snapshot, so later
     * formatting into the buffer does not change a String already returned.
     */
    public StringBuilder          mStrB              = new StringBuilder();

    public Entry              prefPic;
    public Vector<Entry>      pictures;
    public Vector<Entry>      picturesToDelete;

    /**
     * Sort key read by every compareTo call; a value that matches none of the SORT_ constants
     * falls back to country then site.
     */
    public static int             sortMode;
    /**
     * Multiplier applied to each comparison result: 1 keeps ascending order, -1 reverses it.
     */
    public static int             sortOrder          = 1;
    /**
     * Created on the first compareTo and shared by all Place instances until destroy clears it.
     */
    public static Collator        collator           = null;

    public boolean                isNew;
    public boolean                selected;
    public int                    uiChanged          = 0;

    public boolean                lastInGroup        = false;

    /**
     * When from is null every field keeps its Java default, so tp stays null, unlike with the
     * no-argument constructor.
     */
    public Place( Place from )
	{
		set( from );
	}

    public Place()
	{
		id = 0;
		tp = new GeoPoint();
		tp.altitude = 0;
		tp.longitude = tp.latitude = UNKNOWN_GPSPOS;
	}

    public static void destroy()
	{
		collator = null;
	}

    private boolean hasPics( Vector<Entry> v )
	{
		return v != null && v.size() > 0;
	}

    public String getDivesiteUrl()
	{
		return String.format( "https://www.sitelog.example/divesites/%d", id );
	}

    /**
     * Returns the latitude formatted with precision argument 4 and the current tile server
     * setting, or an empty string when there is no point or the latitude equals Dive's
     * unknown-position sentinel.
     */
    public String getLat()
	{
		if ( tp != null && tp.latitude != Dive.UNKNOWN_GPSPOS )
		{
			Units.formatLatitudeInto( mStrB, tp.latitude, 4, AppSettings.tileServer );
			return mStrB.toString();
		}
		return "";
	}

    public String getLon()
	{
		if ( tp != null && tp.longitude != Dive.UNKNOWN_GPSPOS )
		{
			Units.formatLongitudeInto( mStrB, tp.longitude, 4, AppSettings.tileServer );
			return mStrB.toString();
		}
		return "";
	}

    /**
     * Read-once flag: returns whether setNew was called since the last read and clears it, so a
     * second call in a row returns false.
     */
    public boolean getNew()
	{
		boolean b = isNew;
		isNew = false;
		return b;
	}

    /**
     * Compares stored content only; selected, isNew, uiChanged, lastInGroup, picturesToDelete and
     * the dummy coordinate strings play no part.
     */
    public boolean isEqual( Place other )
	{
		if ( other == null ) { return false; }
		if ( this.id != other.id ) { return false; }
		if ( this.type != other.type ) { return false; }
		if ( this.rating != other.rating ) { return false; }
		if ( !DiveRecord.areStringsEqual( this.notes, other.notes ) ) { return false; }
		if ( !DiveRecord.areStringsEqual( this.site, other.site ) ) { return false; }
		if ( !DiveRecord.areStringsEqual( this.region, other.region ) ) { return false; }
		if ( !DiveRecord.areStringsEqual( this.waterName, other.waterName ) ) { return false; }
		if ( !DiveRecord.areStringsEqual( this.country, other.country ) ) { return false; }
		if ( Float.compare( this.maxDepth, other.maxDepth ) != 0 ) { return false; }
		if ( this.water != other.water ) { return false; }
		if ( !DiveRecord.areStringsEqual( this.difficulty, other.difficulty ) ) { return false; }
		if ( !DiveRecord.areStringsEqual( this.preferredMap, other.preferredMap ) ) { return false; }
		// this.tp must be non-null here; the no-argument constructor and set with a non-null
		// source both provide one.
		if ( !this.tp.sameLocation( other.tp ) ) { return false; }

		// check attachments
		if ( hasPics( pictures ) || hasPics( other.pictures ) )
		{
			// Null and empty lists count the same: one null and one empty list skip this block,
			// and after these two checks both lists are known to be non-empty.
			if ( hasPics( pictures ) && !hasPics( other.pictures ) ) { return false; }
			if ( !hasPics( pictures ) && hasPics( other.pictures ) ) { return false; }
			if ( pictures.size() != other.pictures.size() ) { return false; }
			// Pictures are compared by position, so the same pictures in a different order make
			// the places unequal.
			for ( int i = 0; i < pictures.size(); ++i )
			{
				Entry thisPic = pictures.get( i );
				Entry otherPic = other.pictures.get( i );
				if ( !thisPic.isSameAs( otherPic ) ) { return false; }
			}
		}

		// check prefered picture
		if ( prefPic != null || other.prefPic != null )
		{
			if ( prefPic == null && other.prefPic != null ) { return false; }
			if ( prefPic != null && other.prefPic == null ) { return false; }
			// Reaching here means both preferred pictures are non-null, because the two checks
			// above return on a one-sided null.
			if ( !prefPic.isSameAs( other.prefPic ) ) { return false; }
		}

		return true;
	}

    /**
     * A null source leaves this object unchanged. Strings and prefPic are shared by reference, the
     * point is copied, and each picture is copied into a new Entry. UI state and
     * picturesToDelete are not touched.
     */
    public void set( Place from )
	{
		if ( from == null )
		{
			return;
		}

		id = from.id;
		type = from.type;
		rating = from.rating;
		notes = from.notes;
		site = from.site;
		region = from.region;
		waterName = from.waterName;
		country = from.country;
		maxDepth = from.maxDepth;
		water = from.water;
		difficulty = from.difficulty;

		tp = new GeoPoint( from.tp );
		prefPic = from.prefPic;
		preferredMap = from.preferredMap;

		if ( from.pictures != null )
		{
			if ( pictures == null )
			{
				pictures = new Vector<Entry>();
			}
			pictures.clear();
			for ( int n = 0; n < from.pictures.size(); ++n )
			{
				Entry fromTM = from.pictures.get( n );
				Entry toTM = new Entry();
				toTM.copyFrom( fromTM );
				pictures.add( toTM );
			}
		}
		else if ( pictures != null )
		{
			pictures.clear();
		}
	}

    /**
     * Collects the text fields and each picture's user comment into the builder's keywords; null
     * text fields are passed on as null array elements, while null pictures and null comments are
     * skipped.
     */
    public void setKeywords( IndexableBuilder indexableBuilder )
	{
		ArrayList<String> arr = new ArrayList<String>();
		arr.add( notes );
		arr.add( site );
		arr.add( region );
		arr.add( country );
		arr.add( waterName );

		// Add attachments notes to keywords so that a search could find all pictures by their comments
		for ( int n = 0; pictures != null && n < pictures.size(); ++n )
		{
			Entry tm = pictures.get( n );
			if ( tm != null && tm.userComment != null )
			{
				arr.add( tm.userComment );
			}
		}

		indexableBuilder.setKeywords( arr.toArray( new String[0] ) );
	}

    public void setNew()
	{
		isNew = true;
	}

	@Override
    public String toString()
	{
		// Example: site "A" and country "B" give "A,B"; site "A" with a null country gives "A"; a
		// null site gives an empty string whatever the country is.
		String loc = site;
		if ( loc == null )
		{
			loc = "";
		}
		else
		{
			if ( country != null )
			{
				loc = site + "," + country;
			}
		}

		return loc;
	}

	/*
	 * Sort places
	 */
	@Override
    public int compareTo( Place anotherPlace )
	{
		int result = 0;

		if ( collator == null )
		{
			collator = Collator.getInstance();
			collator.setStrength( Collator.TERTIARY ); // case and accent sensitive
		}

		// Null text fields on both places are replaced with empty strings in the objects
		// themselves, so comparing permanently turns null into empty on both sides.
		if ( country == null )
		{
			country = "";
		}
		if ( anotherPlace.country == null )
		{
			anotherPlace.country = "";
		}

		if ( site == null )
		{
			site = "";
		}
		if ( anotherPlace.site == null )
		{
			anotherPlace.site = "";
		}

		if ( region == null )
		{
			region = "";
		}
		if ( anotherPlace.region == null )
		{
			anotherPlace.region = "";
		}

		if ( waterName == null )
		{
			waterName = "";
		}
		if ( anotherPlace.waterName == null )
		{
			anotherPlace.waterName = "";
		}

		switch (sortMode)
		{

		default:
		case SORT_COUNTRY_PLACE:
			result = collator.compare( country, anotherPlace.country );
			if ( result == 0 )
			{
				result = collator.compare( site, anotherPlace.site );
			}
			break;

		case SORT_PLACE:
			result = collator.compare( site, anotherPlace.site );
			break;

		case SORT_REGION_PLACE:
			result = collator.compare( region, anotherPlace.region );
			if ( result == 0 )
			{
				result = collator.compare( site, anotherPlace.site );
			}
			break;

		case SORT_WATER_PLACE:
			result = collator.compare( waterName, anotherPlace.waterName );
			if ( result == 0 )
			{
				result = collator.compare( site, anotherPlace.site );
			}
			break;

		// Example: ratings 3 and 5 give -1; with sortOrder -1 that becomes 1, so the higher rating
		// sorts first. Equal ratings fall back to site, then country.
		case SORT_RATING:
			if ( rating > anotherPlace.rating )
			{
				result = 1;
			}
			else if ( rating < anotherPlace.rating )
			{
				result = -1;
			}
			else
			{
				result = collator.compare( site, anotherPlace.site );
				if ( result == 0 )
				{
					result = collator.compare( country, anotherPlace.country );
				}
			}
			break;
		}
		return ( result * sortOrder );
	}
}
