/*
 * Stores a dive logbook in an SQLite file, with tables for divers, buddies, brevets, places,
 * equipment, shops, dives, dive types, tanks, pictures and file info, and maps their rows onto
 * model objects. Most entry points open the file through openDatabase2, which creates missing
 * tables and runs pending ALTERs, do their work and close it; helpers take the caller's open
 * database. Writes are UPDATE statements built in shared StringBuilders, with text passed through
 * escapeQuotes, a fresh Updated time and a UUID when missing. queryDives copies rows in from an
 * attached file and remaps their IDs, while runStatement copies selected rows out.
 */
package app.dive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;
import app.alvezo.Units;
import app.dialogs.ActionModeManager;
import app.dive.computers.DiveComputerInterface;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

/**
 * SQLite implementation of `DiveDatabase`: table definitions, schema upgrade
 * statements and queries for the profile columns of a dive.
 */
public class AppInitializer extends DiveDatabase
{
    // A schema upgrade statement and whether it has already been run.
    public class PendingChange
    {
        /**
         * Set once upgradeSchema has tried the statement, whether it succeeded or threw, so each
         * statement runs at most once for the life of this object.
         */
        public boolean executed = false;
        public String  name;
        public PendingChange(String name)
        {
            this.name = name;
        }
    }
    /**
     * Localized dive type names loaded in the constructor; loadDives matches a stored Divetype
     * text against them and uses the matching position as the numeric dive type.
     */
    public String[] diveTypeNames;
    // Import counters shared by queryDives and the file importers: rows read, added, updated, skipped.
    public static int       totalCount         = 0;
    public static int       addedCount         = 0;
    public static int       updatedCount       = 0;
    public static int       skippedCount       = 0;
    /**
     * Divedate and Entrytime are written zero padded, as YYYY-MM-DD and HH:MM:SS, so ordering them
     * as text gives chronological order; countDivesOnDate relies on this order to number the dives
     * of one day.
     */
    public static String    ascOrder           = "Divedate ASC, Entrytime ASC";
    /**
     * Newest first; checkDiver takes the first row of this order as the diver's latest dive.
     */
    public static String    dateOrderDesc      = "Divedate DESC, Entrytime DESC";
    /**
     * Projection for exportDiveTo, which needs both the dive's row ID and its owner's ID.
     */
    public static final String[] diverIdColumns  = { "ID", "DiverID" };
    /**
     * Single-column projection for lookups that only need a row ID, such as rowExists, the dive
     * searches, findShopId and addRecord.
     */
    public static final String[] idColumns       = { "ID" };
    /**
     * Projection for getShopName.
     */
    public static final String[] shopColumns     = { "ID", "ShopName" };
    /**
     * Written into DBInfo when ensureDbInfo creates the row, and again by upgradeSchema on every
     * open.
     */
    public static String         dbVersion       = "5.0.0";

    // Names of the database tables
    public String[] tableNames = { "Pictures", "Personal", "Buddy", "Brevets", "Place",
        "Equipment", "Shop", "Logbook", "Divetype", "Tank", "DBInfo" };
    // Column definitions of the tables, in the order of tableNames
    public String[] tableDefinitions = { "ID INTEGER PRIMARY KEY, LogID INTEGER, Path TEXT, Description TEXT, Graphic BLOB, UUID TEXT, Updated TEXT",
        "ID INTEGER PRIMARY KEY, FirstName TEXT, LastName TEXT, Street TEXT, Zip TEXT, City TEXT, Country TEXT, State TEXT, Phone TEXT, Mobile TEXT, Email TEXT, URL TEXT, Birthdate TEXT, Bloodgroup TEXT, Comments TEXT, EmergContact TEXT, PhotoPath TEXT, UUID TEXT, Updated TEXT",
        "ID INTEGER PRIMARY KEY, FirstName TEXT, LastName TEXT, Street TEXT, Zip TEXT, City TEXT, Country TEXT, State TEXT, Phone TEXT, Mobile TEXT, Email TEXT, URL TEXT, Birthdate TEXT,Comments TEXT, PhotoPath TEXT, UUID TEXT, Updated TEXT",
        "ID INTEGER PRIMARY KEY, Brevet TEXT, Org TEXT, CertDate TEXT, Number TEXT, Instructor TEXT, InstructorNo TEXT, Scan1Path TEXT, Scan1 BLOB, Scan2Path TEXT, Scan2 BLOB, SortOrd INTEGER, UUID TEXT, Updated TEXT",
        "ID INTEGER PRIMARY KEY, Place TEXT, Comments TEXT, Rating INTEGER, Lat TEXT, Lon TEXT, Altitude TEXT, Water INTEGER, WaterName TEXT, MapPath TEXT, Difficulty TEXT, MaxDepth REAL, UUID TEXT, Updated TEXT",
        "ID INTEGER PRIMARY KEY, Object TEXT, Manufacturer TEXT, Serial TEXT, DateP TEXT, DateR TEXT, Warranty TEXT, Shop TEXT, Price REAL, PhotoPath TEXT, Photo BLOB, Comments TEXT, DateRN TEXT, Inactive INTEGER, Weight REAL, UUID TEXT, Updated TEXT",
        "ID INTEGER PRIMARY KEY, ShopName TEXT, UUID TEXT, Updated TEXT",
        "ID INTEGER PRIMARY KEY, Number INTEGER, Divedate TEXT, Entrytime TEXT, Country TEXT, Place TEXT, PlaceID INTEGER, ShopID INTEGER, Divetime REAL, Surfint TEXT, Comments TEXT, Depth REAL, PresS REAL, PresE REAL, PresW REAL, Tanksize REAL, Tanktype INTEGER, DepthAvg REAL, Weight REAL, Airtemp REAL, Watertemp REAL, O2 REAL, MaxPPO2 REAL, ProfileInt INTEGER, Profile TEXT, Profile2 TEXT, Profile3 TEXT, Profile4 TEXT, Rating INTEGER, Computer TEXT, Water INTEGER, VisHor TEXT, UWCurrent TEXT, Weather TEXT, Entry INTEGER, Divesuit TEXT, Deco INTEGER, Buddy TEXT, BuddyIDs TEXT, Boat TEXT, Divetype TEXT, UUID TEXT, Updated TEXT, Divemaster TEXT, UsedEquip TEXT",
        "ID INTEGER PRIMARY KEY, Typename TEXT, SortOrd INTEGER, UUID TEXT, Updated TEXT",
        "ID INTEGER PRIMARY KEY, LogID INTEGER, TankID INTEGER, SortOrd INTEGER, Tanktype INTEGER, Tanksize REAL, PresS REAL, PresE REAL, PresW REAL, O2  REAL, He REAL, SupplyType INTEGER, UUID TEXT, Updated TEXT",
        "PrgName TEXT, DBVersion TEXT, UUID TEXT, Updated TEXT" };
    /**
     * Extra column lists appended to tableDefinitions when openOrCreateDatabase builds its CREATE
     * TABLE statements; position i belongs to tableNames[i], so the first entry adds owner columns
     * to Pictures. An empty string adds nothing and no comma. openDatabase2 always passes this
     * array, and runStatement and queryDives read it as the per-table schema.
     */
    public static final String[] createTableSql = { "DiverID INTEGER, BuddyID INTEGER, PlaceID INTEGER, EquipmentID INTEGER, SortOrd INTEGER",
        "importedFromFile TEXT, USBComputer TEXT, DCSerialNo TEXT, BrevetID TEXT, EmergContactNumber TEXT, EmergMessage TEXT, EmergEmail TEXT, DiveInsurance TEXT, tpMap BLOB, diviacToken TEXT, syncCfg INTEGER",
        "tpMap BLOB",
        "DiverID INTEGER",
        "Country TEXT, Region TEXT, Type INTEGER, tp BLOB, prefPicID INTEGER",
        "DiverID INTEGER, Category TEXT, Name TEXT, Info TEXT, prefPicID INTEGER, TypeID INTEGER, Val1 REAL, Val2 REAL, Val3 INTEGER, RevInt INTEGER",
        "",
        "DiverID INTEGER, UTCoffset INTEGER, Status INTEGER, Waves TEXT, diviacStatus TEXT, DiveNumInSession INTEGER, DiversIDs TEXT, prefPicID INTEGER, Profile10 TEXT, AvgHR INTEGER, MaxHR INTEGER, MinHR INTEGER, MinSkinTemp INTEGER, MaxSkinTemp INTEGER, EquipWeight REAL, TypeOfDive INTEGER, tpDescent BLOB, tpAscent BLOB",
        "",
        "Weight REAL, Name TEXT, DivePhase INTEGER",
        ""
    };
    public static final String[] extraColumns = { "", "", "",
        "",
        "Map BLOB",
        "", "",
        "Surface TEXT, CountryID INTEGER, City TEXT, CityID INTEGER, Signature TEXT, Visibility INTEGER, Decostops TEXT, Rep INTEGER, Altitude TEXT, Gas TEXT, RepNumber INTEGER, DblTank INTEGER, He REAL, CNS TEXT",
        "",
        "",
        "AppVersion TEXT"
    };
    /**
     * Column rename pair for Logbook during import: queryDives adds the first name to the columns
     * it reads and renames it to the second in the destination, so a source Surface column lands
     * in Waves.
     */
    public static final String[] waterTypes = { "Surface", "Waves" };
    // Commands that add missing columns one by one during database migration.
    public ArrayList<PendingChange> alterTableCommands = new ArrayList<PendingChange>();
    /**
     * Scratch builder for the statements of a few methods; each use starts with setLength(0), so
     * the same object is reused across calls.
     */
    public StringBuilder sb           = new StringBuilder();
    /**
     * Holds the Logbook UPDATE that buildDiveUpdate assembles until writeDive executes it.
     * buildDiveUpdate calls findShopId and saveShop, which build in sqlBuilder, so keeping the
     * dive statement in its own builder leaves it intact; writeDive reuses this builder for the
     * UUID statement afterwards.
     */
    public StringBuilder tempBuilder  = new StringBuilder();

    /**
     * alterTableCommands is filled before ensureDbInfo runs, so any upgrade started from there
     * sees the full list. AppSettings.appContext must already be set, or reading the dive type
     * names throws.
     */
    public AppInitializer()
    {
        buildAlterStatements();
        // Opening here makes this the first database that upgradeSchema sees; the executed flags
        // then stay set on this instance, so later opens only refresh the DBInfo version.
        ensureDbInfo();
        diveTypeNames = AppSettings.appContext.getResources().getStringArray(R.array.txt_divetype);
    }

    /** Returns the database engine instance. */
    public static DiveDatabase getInstance()
    {
        // Creates the single instance on the first call; the constructor opens the database file,
        // so that call does disk work. Later calls return the object stored in
        // DiveDatabase.instance.
        if (DiveDatabase.instance == null)
        {
            DiveDatabase.instance = new AppInitializer();
        }
        return DiveDatabase.instance;
    }

    /**
     * queryDives only increments these four counters and never clears them, so they accumulate
     * across imports until this resets all of them to zero.
     */
    public static void resetCounters()
    {
        totalCount  = 0;
        addedCount  = 0;
        updatedCount = 0;
        skippedCount  = 0;
    }

    /**
     * Runs each ALTER not yet marked executed, then stamps DBInfo with dbVersion.
     * openOrCreateDatabase calls this on every open, so after the first successful open the loop
     * finds nothing left and only the version UPDATE runs.
     */
    public final void upgradeSchema(SQLiteDatabase db)
    {
        int i;
        PendingChange item;
        for (i = 0; i < alterTableCommands.size(); i++)
        {
            item = alterTableCommands.get(i);
            if (!item.executed)
            {
                try
                {
                    db.execSQL(item.name);
                    item.executed = true;
                }
                catch (SQLiteException e)
                {
                    item.executed = true;  // column already present
                }
            }
        }
        // The version stamp runs on every call, even when no ALTER ran; a failure here, such as a
        // file without DBInfo, is ignored.
        try
        {
            sb.setLength(0);
            sb.append("UPDATE DBInfo SET DBVersion='");
            sb.append(dbVersion);
            sb.append("';");
            db.execSQL(sb.toString());
        }
        catch (SQLiteException e) { }
    }

    /**
     * Example: O'Brien becomes O''Brien, which reads back as O'Brien inside a single-quoted SQL
     * literal. A null argument is returned as null.
     */
    public final String escapeQuotes(String src)
    {
        if (src != null)
        {
            // Duplicate single quotes for safe SQL string literals.
            src = src.replace("'", "''");
        }
        return src;
    }
    /**
     * Turns a column definition list into a plain column list by deleting type keywords, e.g. "ID
     * INTEGER PRIMARY KEY, Path TEXT" becomes "ID   , Path "; the leftover spaces are legal SQL.
     * The deletion is plain substring replacement over the whole string, so a table or column name
     * containing one of these words would be changed as well.
     */
    public final String stripSqlTypes(String lst)
    {
        lst = lst.replace("PRIMARY KEY", "");
        lst = lst.replace("INTEGER", "");
        lst = lst.replace("TEXT", "");
        lst = lst.replace("REAL", "");
        lst = lst.replace("BLOB", "");
        return lst;
    }
    /**
     * Rebuilds the ordered upgrade list from scratch. Most of these columns are also in
     * tableDefinitions or createTableSql, so on a freshly created file the ALTERs fail as
     * duplicates and are only marked executed; on an older file they add the columns it lacks. The
     * trailing numbers are sequence labels.
     */
    public final void buildAlterStatements()
    {
        alterTableCommands.clear();
        // Order is kept as listed; upgradeSchema runs them first to last.
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Profile2 TEXT;"));           // 01
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN UTCoffset INTEGER;"));       // 02
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Country TEXT;"));              // 03
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Country TEXT;"));              // 04
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Tanksize REAL;"));           // 05
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN DepthAvg REAL;"));           // 06
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Waves TEXT;"));              // 07
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Tanktype INTEGER;"));        // 08
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Boat TEXT;"));               // 09
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Weather TEXT;"));            // 10
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Status INTEGER;"));          // 11
        alterTableCommands.add(new PendingChange("ALTER TABLE Personal ADD COLUMN diviacToken TEXT;"));       // 12
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN diviacStatus INTEGER;"));    // 13
        alterTableCommands.add(new PendingChange("ALTER TABLE Pictures ADD COLUMN PlaceID INTEGER;"));        // 14
        alterTableCommands.add(new PendingChange("ALTER TABLE Personal ADD COLUMN Type INTEGER;"));           // 15
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Divetype TEXT;"));           // 16
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Type INTEGER;"));              // 17
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Rating INTEGER;"));            // 18
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Water INTEGER;"));             // 19
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN MaxDepth REAL;"));             // 20
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Comments TEXT;"));             // 21
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Altitude TEXT;"));             // 22
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN WaterName TEXT;"));            // 23
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Region TEXT;"));               // 24
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN Difficulty TEXT;"));           // 25
        alterTableCommands.add(new PendingChange("ALTER TABLE Pictures ADD COLUMN BuddyID INTEGER;"));        // 26
        alterTableCommands.add(new PendingChange("ALTER TABLE Personal ADD COLUMN State TEXT;"));              // 27
        alterTableCommands.add(new PendingChange("ALTER TABLE Buddy ADD COLUMN State TEXT;"));                 // 28
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN PresW REAL;"));              // 29
        alterTableCommands.add(new PendingChange("ALTER TABLE Personal ADD COLUMN syncCfg INTEGER;"));        // 30
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN DiveNumInSession INTEGER;"));// 31
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Divemaster TEXT;"));         // 32
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN UsedEquip TEXT;"));          // 33
        alterTableCommands.add(new PendingChange("ALTER TABLE Personal ADD COLUMN EmergEmail TEXT;"));        // 34
        alterTableCommands.add(new PendingChange("ALTER TABLE Personal ADD COLUMN DiveInsurance TEXT;"));     // 35
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN DiversIDs TEXT;"));          // 36
        alterTableCommands.add(new PendingChange("ALTER TABLE Pictures ADD COLUMN EquipmentID INTEGER;"));    // 37
        alterTableCommands.add(new PendingChange("ALTER TABLE Pictures ADD COLUMN SortOrd INTEGER;"));        // 38
        alterTableCommands.add(new PendingChange("ALTER TABLE Place ADD COLUMN prefPicID INTEGER;"));         // 39
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN prefPicID INTEGER;"));       // 40
        alterTableCommands.add(new PendingChange("ALTER TABLE Equipment ADD COLUMN prefPicID INTEGER;"));     // 41
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Profile3 TEXT;"));           // 42
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN ShopID INTEGER;"));          // 43
        alterTableCommands.add(new PendingChange("ALTER TABLE Brevets ADD COLUMN SortOrd INTEGER;"));         // 44
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Profile10 TEXT;"));          // 45
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN AvgHR INTEGER;"));           // 46
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN MaxHR INTEGER;"));           // 47
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN MinHR INTEGER;"));           // 48
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN MinSkinTemp INTEGER;"));     // 49
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN MaxSkinTemp INTEGER;"));     // 50
        alterTableCommands.add(new PendingChange("ALTER TABLE Tank ADD COLUMN SupplyType INTEGER;"));         // 51
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN EquipWeight REAL;"));        // 52
        alterTableCommands.add(new PendingChange("ALTER TABLE Tank ADD COLUMN Weight REAL;"));                // 53
        alterTableCommands.add(new PendingChange("ALTER TABLE Equipment ADD COLUMN TypeID INTEGER;"));        // 54
        alterTableCommands.add(new PendingChange("ALTER TABLE Equipment ADD COLUMN Val1 REAL;"));             // 55
        alterTableCommands.add(new PendingChange("ALTER TABLE Equipment ADD COLUMN Val2 REAL;"));             // 56
        alterTableCommands.add(new PendingChange("ALTER TABLE Equipment ADD COLUMN Val3 INTEGER;"));          // 57
        alterTableCommands.add(new PendingChange("ALTER TABLE Tank ADD COLUMN DivePhase INTEGER;"));          // 58
        alterTableCommands.add(new PendingChange("ALTER TABLE Tank ADD COLUMN Name TEXT;"));                  // 59
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN TypeOfDive INTEGER;"));      // 60
        alterTableCommands.add(new PendingChange("ALTER TABLE Equipment ADD COLUMN RevInt INTEGER;"));        // 61
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN tpDescent BLOB;"));          // 62
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN tpAscent BLOB;"));           // 63
        alterTableCommands.add(new PendingChange("ALTER TABLE Logbook ADD COLUMN Profile4 TEXT;"));           // 64
        alterTableCommands.add(new PendingChange("ALTER TABLE Tank ADD COLUMN BreathingTime INTEGER;"));      // 65
    }

    /** Reads the Profile3 column of the given dive and sets its profile interval. */
    @Override
    public String getDiveSite(Dive d)
    {
        // Returns the Profile3 text of the dive's Logbook row, or null when d is null, the file
        // cannot be opened, no row has that ID, the query throws or the column is NULL.
        String ret = null;
        SQLiteDatabase db;
        Cursor X = null;
        if (d == null) return ret;
        // A fresh connection is opened per call and closed below, so callers need not supply a
        // database.
        db = openDatabase2();
        if (db != null)
        {
            try
            {
                sb.setLength(0);
                sb.append("ID=");
                sb.append(d.id);
                // ID is the primary key, so at most one row comes back; ProfileInt is fetched in
                // the same query so the caller gets the sample interval together with the text.
                X = db.query("Logbook", new String[]{ "Profile3", "ProfileInt" }, sb.toString(), null, null, null, null);
                if (X.moveToNext())
                {
                    // profileInterval changes only when the row exists; otherwise the dive keeps
                    // its previous value.
                    d.profileInterval = X.getInt(X.getColumnIndex("ProfileInt"));
                    ret = X.getString(X.getColumnIndex("Profile3"));
                }
                X.close();
            }
            catch (Exception ignore)
            {
                // The cursor is closed on failure too; the connection is closed after the catch in
                // either case.
                if (X != null) X.close();
            }
            // Explicitly close database
            db.close();
        }
        return ret;
    }
    /** Reads the Profile10 column of the given dive and sets its profile interval. */
    @Override
    public String getDiveDate(Dive d)
    {
        // Same single-row lookup as getDiveSite, for the Profile10 column; null covers every
        // failure case as well as a stored NULL.
        String ret = null;
        SQLiteDatabase db;
        Cursor X = null;
        if (d == null) return ret;
        // Each call opens and closes its own connection.
        db = openDatabase2();
        if (db != null)
        {
            try
            {
                sb.setLength(0);
                sb.append("ID=");
                sb.append(d.id);
                X = db.query("Logbook", new String[]{ "Profile10", "ProfileInt" }, sb.toString(), null, null, null, null);
                if (X.moveToNext())
                {
                    d.profileInterval = X.getInt(X.getColumnIndex("ProfileInt"));
                    ret = X.getString(X.getColumnIndex("Profile10"));
                }
                X.close();
            }
            catch (Exception ignore)
            {
                if (X != null) X.close();
            }
            // Explicitly close database
            db.close();
        }
        return ret;
    }

    /** Reads the Profile4 column of the given dive and sets its profile interval. */
    @Override
    public String getDiveCountry(Dive d)
    {
        // Returns the Profile4 text of the dive through the same lookup by ID; profileInterval is
        // refreshed as a side effect only when the row is found.
        String ret = null;
        SQLiteDatabase db;
        Cursor X = null;
        if (d == null) return ret;
        db = openDatabase2();
        if (db != null)
        {
            try
            {
                sb.setLength(0);
                sb.append("ID=");
                sb.append(d.id);
                // The numeric ID is appended directly, so the WHERE clause needs no quoting.
                X = db.query("Logbook", new String[]{ "Profile4", "ProfileInt" }, sb.toString(), null, null, null, null);
                if (X.moveToNext())
                {
                    d.profileInterval = X.getInt(X.getColumnIndex("ProfileInt"));
                    ret = X.getString(X.getColumnIndex("Profile4"));
                }
                X.close();
            }
            catch (Exception ignore)
            {
                if (X != null) X.close();
            }
            // Explicitly close database
            db.close();
        }
        return ret;
    }

    /**
     * Only defers to the inherited finalizer; any Throwable it raises is swallowed here.
     */
    @Override
    public void finalize()
    {
        try { super.finalize(); } catch (Throwable fail) { }
    }

    /**
     * Loads every Personal row into divers. The vector is appended to, not cleared, while the
     * shared diverList is cleared first; tempFlag is raised for the duration. Nothing changes when
     * divers is null or the file cannot be opened.
     */
    @Override
    synchronized public void storeDivers(Vector<DiveRecord2>divers)
    {
        SQLiteDatabase db;
        if (divers == null) return;
        db = openDatabase2();
        if (db != null)
        {
            LogbookState.tempFlag = true;
            LogbookState.getInstance().diverList.clearAll();
            // loadPersonals catches its own failures, so the connection below is closed and
            // tempFlag lowered even when a row fails to load.
            loadPersonals(db, divers);
            db.close();
            LogbookState.tempFlag = false;
        }
    }

    /** Reads the Profile column of the given dive and sets its profile interval. */
    @Override
    public String loadProfile(Dive d)
    {
        // Returns the main Profile column of the dive, or null on a null dive, an open failure, a
        // missing row or a query error; ProfileInt goes into d.profileInterval only when the row
        // exists.
        String ret = null;
        SQLiteDatabase db;
        Cursor X = null;
        if (d == null) return ret;
        db = openDatabase2();
        if (db != null)
        {
            try
            {
                sb.setLength(0);
                sb.append("ID=");
                sb.append(d.id);
                X = db.query("Logbook", new String[]{ "Profile", "ProfileInt" }, sb.toString(), null, null, null, null);
                if (X.moveToNext())
                {
                    d.profileInterval = X.getInt(X.getColumnIndex("ProfileInt"));
                    ret = X.getString(X.getColumnIndex("Profile"));
                }
                X.close();
            }
            catch (Exception ignore)
            {
                if (X != null) X.close();
            }
            // Explicitly close database
            db.close();
        }
        return ret;
    }

	/**
	 * Any of these characters splits a date or time into tokens, so "1985-03-07", "1985/03/07" and
	 * "1985.03.07" all give 1985, 03 and 07, and "10:30:15" gives 10, 30 and 15.
	 */
	public static final char[] delimiters = { ' ', '-', '/', '\\', '=', '.', ':', ',', ';' };
	/**
	 * Main scratch builder for WHERE clauses and UPDATE statements. Many helpers reset it, so a
	 * statement built here must be executed before another helper that uses it is called;
	 * savePictureRecord builds in pictureSqlBuilder and can be called mid-statement.
	 */
	public StringBuilder sqlBuilder = new StringBuilder();


	/**
	 * Reads every Personal row into a new DiveRecord2 appended to divers, then loads that diver's
	 * brevets, pictures and photo link. updatePersonal writes the same field-to-column mapping
	 * back, so a change to one needs the same change in the other. Any exception ends the whole
	 * loop; records added before it stay in divers.
	 */
	public final void loadPersonals(SQLiteDatabase database, Vector<DiveRecord2> divers) {
		Cursor cursor = null;
		try {
			cursor = database.query("Personal", null, null, null, null, null, null);
			while( cursor.moveToNext() ) {
				DiveRecord2 diver = new DiveRecord2();
				// diveNumber 0 marks a diver from Personal, while 1 marks a buddy;
				// loadDiverPictures, updateDiver and saveDiverRow branch on this value.
				diver.diveNumber = 0;
				// The row ID is kept in timestamp, and every later write for this diver uses it in
				// its WHERE clause.
				diver.timestamp = cursor.getLong(cursor.getColumnIndex("ID"));

				diver.name = cursor.getString(cursor.getColumnIndex("FirstName"));
				// Null names become empty strings so the concatenation below and later string
				// tests never see null.
				if( diver.name==null ) diver.name = "";
				diver.subtitle = cursor.getString(cursor.getColumnIndex("LastName"));
				if( diver.subtitle==null ) diver.subtitle = "";
				// Registers the full name for suggestions: FirstName Ann with an empty LastName
				// gives "Ann", with LastName Lee gives "Ann Lee".
				SuggestionCache.getInstance().addBuddy(diver.subtitle.equals("") ? diver.name : diver.name + " " + diver.subtitle, false);

				diver.visibility = cursor.getString(cursor.getColumnIndex("diviacToken"));

				String serNo = cursor.getString(cursor.getColumnIndex("USBComputer"));
				// Model names are looked up for the stored USBComputer value in modes 0 and 1 and
				// passed together to setName.
				diver.setName(LogbookState.getInstance().cache.findModelNameForMode(serNo,0), LogbookState.getInstance().cache.findModelNameForMode(serNo,1));
				diver.tag = cursor.getString(cursor.getColumnIndex("DCSerialNo"));

				diver.code = cursor.getString(cursor.getColumnIndex("Street"));
				diver.region = cursor.getString(cursor.getColumnIndex("Zip"));
				diver.country = cursor.getString(cursor.getColumnIndex("City"));
				diver.area = cursor.getString(cursor.getColumnIndex("State"));
				diver.buddy = cursor.getString(cursor.getColumnIndex("Country"));
				diver.equipment = cursor.getString(cursor.getColumnIndex("Phone"));
				diver.suit = cursor.getString(cursor.getColumnIndex("Mobile"));
				diver.weather = cursor.getString(cursor.getColumnIndex("Email"));
				diver.current = cursor.getString(cursor.getColumnIndex("URL"));
				// Birthdate is stored as year-month-day; e.g. "1980-05-17" gives year 1980, month
				// 4 (zero based) and day 17.
				diver.dateString = cursor.getString(cursor.getColumnIndex("Birthdate"));
				// If a token fails to parse, the fields already set keep their values,
				// updateDateString is skipped and loading of the row continues.
				try {
					diver.year = Integer.parseInt(PathUtil.getToken(diver.dateString,0, delimiters));
					diver.month = Integer.parseInt(PathUtil.getToken(diver.dateString,1, delimiters))-1;
					diver.day = Integer.parseInt(PathUtil.getToken(diver.dateString,2, delimiters));
					diver.updateDateString();
				}
				catch(Exception ex) { }
				diver.comment = cursor.getString(cursor.getColumnIndex("Bloodgroup"));
				diver.notes = cursor.getString(cursor.getColumnIndex("Comments"));

				try {
					// tpMap holds a serialized GeoPoint. When the column is NULL or the bytes
					// cannot be decoded, the catch leaves profile unset.
					byte[] bb = cursor.getBlob(cursor.getColumnIndex("tpMap"));
					int x = bb.length;
					if( bb!=null ) {
						diver.profile = new GeoPoint(bb, 0, true);
					}
				} catch(Exception ex) {
				}

				diver.boat = cursor.getString(cursor.getColumnIndex("EmergContact"));
				diver.guide = cursor.getString(cursor.getColumnIndex("EmergContactNumber"));
				diver.operator = cursor.getString(cursor.getColumnIndex("EmergMessage"));
				diver.partner = cursor.getString(cursor.getColumnIndex("EmergEmail"));
				diver.location = cursor.getString(cursor.getColumnIndex("DiveInsurance"));
				// syncCfg is an integer column read into repetitiveCount; updatePersonal writes it
				// back on every save.
				diver.repetitiveCount = cursor.getInt(cursor.getColumnIndex("syncCfg"));

				// Demo mode initialization
				if( demoCopied ) {
					// The flag is cleared before anything else, so only the first Personal row
					// read after it was set is renamed.
					demoCopied = false;
					// assignUuid returns a value only when the row had no UUID and it just stored
					// one, so a row that already has a UUID keeps its names.
					String uuid = assignUuid(database, cursor.getString(cursor.getColumnIndex("UUID")),"Personal",diver.timestamp);
					if( uuid!=null && uuid.length()>=4 ) {
						diver.name = "Demo";
						// The last four characters of the new UUID make the name distinct, e.g. a
						// UUID ending in 9f3c gives "Diver (9f3c)".
						diver.subtitle = "Diver ("+uuid.substring(uuid.length()-4)+")";

						// The values are fixed text plus UUID characters, which contain no quotes,
						// so they are appended without escapeQuotes.
						sqlBuilder.setLength(0);
						sqlBuilder.append("UPDATE Personal").append(" SET ");
						sqlBuilder.append("FirstName").append("='").append(diver.name).append("', ");
						sqlBuilder.append("LastName").append("='").append(diver.subtitle).append("'");
						sqlBuilder.append(" WHERE ").append("ID").append("=").append(diver.timestamp);
						try {
							database.execSQL(sqlBuilder.toString());
						} catch(SQLiteException sle) {}
					}
				}

				// The record is added before its children are loaded; the loaders below fill this
				// same object.
				divers.add(diver);

				// onDiverRemoved has an empty body in this class, so this call has no effect here.
				onDiverRemoved(database, diver);
				// Brevets go into diver.samples in SortOrd order; updatePersonal later renumbers
				// them by position and writes them back.
				loadBrevets(database, diver);
				loadDiverPictures(database, diver);

				// PhotoPath names one of the pictures just loaded into diver.tanks, so
				// loadDiverPictures must run before this lookup; the text "null" and an empty
				// string both mean no photo.
				String picturePath = cursor.getString(cursor.getColumnIndex("PhotoPath"));
				if( picturePath!=null && !picturePath.equals("null") && !picturePath.equals("") ) {
					diver.gas = MediaIndex.findByPathSuffix(diver.tanks,picturePath);
				}
			}
			cursor.close();
		} catch(Exception ex) {
			if( cursor!=null ) cursor.close();
		}
	}

	/**
	 * Returns the comma-joined names from a source column list that also appear in destination
	 * definitions, minus excluded ones. admins is the source list, buddy an optional extra name,
	 * buddy1 and buddy2 the destination definitions and extras, buddy3 the excluded names; admins,
	 * buddy1 and buddy2 must be non-null. Example: admins "LogID, Path, Foo", buddy1 "ID INTEGER
	 * PRIMARY KEY, LogID INTEGER, Path TEXT", buddy3 "Path" gives "LogID".
	 */
	public final String matchNames(String admins, String buddy, String buddy1, String buddy2, String buddy3) {
		String[] names;
		// The extra name is not added again when admins already contains it as text.
		if (buddy == null || admins.contains(buddy)) {
			names = admins.split("[, ]+");
		} else {
			names = (admins + "," + buddy).split("[, ]+");
		}

		String result="";
		for (int i=0; i<names.length; i++) {
			// The pattern needs a word boundary on each side of the name, so ID does not match
			// inside LogID or BuddyID.
			if (buddy1.matches(".*\\b" + names[i] + "\\b.*") || buddy2.matches(".*\\b" + names[i] + "\\b.*")){
				if (buddy3 != null && buddy3.matches(".*\\b" + names[i] + "\\b.*")) {
					continue;
				}
				result+=names[i];
				result+=",";
			}
		}
		// Drops the last separator; an empty admins list splits into one empty name and ends up as
		// an empty result.
		if (result.endsWith(","))
			result = result.substring(0, result.length()-1);
		return result;
	}

	/**
	 * Only one of the two calls writes: updatePersonal acts when diveNumber is 0 and updateBuddy
	 * when it is 1.
	 */
	public final void updateDiver(SQLiteDatabase database, DiveRecord2 diver) {
		updatePersonal(database, diver);
		updateBuddy(database, diver);
	}

	/**
	 * Creates the single DBInfo row with dbVersion and a random UUID the first time the file is
	 * opened; when a row exists nothing is written here, since upgradeSchema keeps the version
	 * current.
	 */
	public void ensureDbInfo() {
		SQLiteDatabase sqLiteDatabase = openDatabase2();
		if( sqLiteDatabase==null ) return;
		// Store database version
		Cursor cursor = null;
		try {
			// openDatabase2 has already run CREATE TABLE IF NOT EXISTS for DBInfo, so the table is
			// present when this query runs.
			cursor = sqLiteDatabase.rawQuery("SELECT * from DBInfo",null);
			if( cursor.getCount()==0 ) { // If no rows
				ContentValues values = new ContentValues();
				values.put("PrgName", "DiveMate");
				values.put("DBVersion", dbVersion);
				values.put("UUID", UUID.randomUUID().toString());
				sqLiteDatabase.insert("DBInfo", null, values);
			}
			cursor.close();
		} catch(SQLiteException ex) {
			// The returned message is discarded and only the stack trace is printed; the other
			// catch blocks of this class follow the same pattern.
			ex.getMessage();
			ex.printStackTrace();
			if( cursor!=null ) cursor.close();
		}
		sqLiteDatabase.close();
	}

	/**
	 * Writes a buddy's fields back to its Buddy row. Columns whose field is null keep their stored
	 * value, while PhotoPath is always written, as an empty string when there is no photo. The
	 * UUID and the tpMap blob follow in separate statements after the main UPDATE.
	 */
	public final void updateBuddy(SQLiteDatabase database, DiveRecord2 diver) {
		if( database==null ) return;
		// Only buddy records, diveNumber 1, belong in the Buddy table.
		if( diver.diveNumber!=1 ) return;

		sqlBuilder.setLength(0);
		sqlBuilder.append("UPDATE ").append("Buddy").append(" SET ");
		// Updated comes first so every optional column below can start with a comma.
		sqlBuilder.append("Updated").append("='").append(TimeUtil.formatIsoNow()).append("'");
		if( diver.name!=null )		sqlBuilder.append(", ").append("FirstName").append("='").append(escapeQuotes(diver.name)).append("'");
		if( diver.subtitle!=null )	sqlBuilder.append(", ").append("LastName").append("='").append(escapeQuotes(diver.subtitle)).append("'");
		if( diver.code!=null )		sqlBuilder.append(", ").append("Street").append("='").append(escapeQuotes(diver.code)).append("'");
		if( diver.region!=null )	sqlBuilder.append(", ").append("Zip").append("='").append(escapeQuotes(diver.region)).append("'");
		if( diver.country!=null )	sqlBuilder.append(", ").append("City").append("='").append(escapeQuotes(diver.country)).append("'");
		if( diver.area!=null )		sqlBuilder.append(", ").append("State").append("='").append(escapeQuotes(diver.area)).append("'");
		if( diver.buddy!=null )		sqlBuilder.append(", ").append("Country").append("='").append(escapeQuotes(diver.buddy)).append("'");
		if( diver.equipment!=null )	sqlBuilder.append(", ").append("Phone").append("='").append(escapeQuotes(diver.equipment)).append("'");
		if( diver.suit!=null )		sqlBuilder.append(", ").append("Mobile").append("='").append(escapeQuotes(diver.suit)).append("'");
		if( diver.weather!=null )	sqlBuilder.append(", ").append("Email").append("='").append(escapeQuotes(diver.weather)).append("'");
		if( diver.current!=null )	sqlBuilder.append(", ").append("URL").append("='").append(escapeQuotes(diver.current)).append("'");
		// Year is padded to four digits, and an out-of-range month or day is stored as 01.
		// Example: year 1975, month 11, day 40 gives "1975-12-01".
		if( diver.dateString!=null ) {
			sqlBuilder.append(", ").append("Birthdate").append("='");
			appendPadded(sqlBuilder, diver.year, 4);
			sqlBuilder.append("-");
			appendPadded(sqlBuilder, (diver.month<0 || diver.month>=12) ? 1 : diver.month+1, 2);
			sqlBuilder.append("-");
			appendPadded(sqlBuilder, (diver.day<1 || diver.day>31) ? 1 : diver.day, 2);
			sqlBuilder.append("'");
		}
		if( diver.notes!=null )		sqlBuilder.append(", ").append("Comments").append("='").append(escapeQuotes(diver.notes)).append("'");

		sqlBuilder.append(", ").append("PhotoPath").append("='");
			if( diver.gas!=null )
				sqlBuilder.append(escapeQuotes(diver.gas.path));
		sqlBuilder.append("'");

		// The Buddy row ID kept in timestamp by loadBuddies or saveDiverRow.
		sqlBuilder.append(" WHERE ").append("ID").append("=").append(diver.timestamp);
		try {
			database.execSQL(sqlBuilder.toString());
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}


		sqlBuilder.setLength(0);
		sqlBuilder.append("UPDATE ").append("Buddy").append(" SET ");
		sqlBuilder.append("UUID").append("='");
		sqlBuilder.append(UUID.randomUUID().toString());
		sqlBuilder.append("' WHERE ").append("ID").append("=").append(diver.timestamp);
		// Only fills a missing UUID, so a UUID that imports already match on is never replaced.
		sqlBuilder.append(" AND (").append("UUID").append(" IS NULL OR ").append("UUID").append(" = '');");
		try {
			database.execSQL(sqlBuilder.toString());
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}

		if( diver.profile!=null ) {
			try {
				ContentValues cv = new ContentValues();
				// The GeoPoint is serialized with toBytes and bound as a blob through
				// ContentValues; any failure is ignored.
				cv.put("tpMap", diver.profile.toBytes());
				sqlBuilder.setLength(0);
				sqlBuilder.append("ID").append("=").append(diver.timestamp);
				database.update("Buddy", cv, sqlBuilder.toString(), null);
			} catch(Exception ex) { }
		}
	}

	/**
	 * Looks for a diver's dive on the same date whose entry time lies within timeWindowMinutes of
	 * the record's, at minute precision, and returns its ID or 0. lookForLinked selects rows with
	 * Status 2, otherwise rows with any other status.
	 */
	public final long findDiveId2(SQLiteDatabase database, String table, DiveRecord dive, int timeWindowMinutes, boolean lookForLinked) {
		long result = 0;
		if( database==null ) return result;
		// Seconds since midnight, without the record's seconds. Example: 10:30 with a 15 minute
		// window gives bounds 36900 and 38700 seconds, written as "10:15" and "10:45".
		int tt = 3600* dive.hour + 60* dive.minute;
		int t1 = tt - (timeWindowMinutes*60);
		int t2 = tt + (timeWindowMinutes*60);
		sqlBuilder.setLength(0);
		sqlBuilder.append("DiverID").append("=").append(dive.diverId);
		sqlBuilder.append(" AND ").append("Divedate").append("='");
		appendPadded(sqlBuilder, dive.year, 4);
		sqlBuilder.append("-");
		// The record's zero-based month is written one based here, without the range clamping
		// buildDiveUpdate applies.
		appendPadded(sqlBuilder, dive.month+1, 2);
		sqlBuilder.append("-");
		appendPadded(sqlBuilder, dive.day, 2);
		sqlBuilder.append("'");

		// Bounds are HH:MM text compared with stored HH:MM:SS text, so "10:15:00" passes the lower
		// bound while "10:45:00" sorts after "10:45" and falls outside the upper one.
		sqlBuilder.append(" AND ").append("Entrytime").append(">='");
		appendPadded(sqlBuilder, t1/3600,2);
		sqlBuilder.append(":");
		appendPadded(sqlBuilder, (t1/60)%60,2);
		sqlBuilder.append("'");

		sqlBuilder.append(" AND ").append("Entrytime").append("<='");
		appendPadded(sqlBuilder, t2/3600,2);
		sqlBuilder.append(":");
		appendPadded(sqlBuilder, (t2/60)%60,2);
		sqlBuilder.append("'");

		if( lookForLinked ) sqlBuilder.append(" AND ").append("Status").append("=");
		else				sqlBuilder.append(" AND ").append("Status").append("!=");
		sqlBuilder.append(2);

		Cursor cursor = null;
		try {
			// When several dives fall inside the window, only the first row returned is used.
			cursor = database.query(table, idColumns, sqlBuilder.toString(), null, null, null, null);
			if( cursor.moveToNext() ) {
				result = cursor.getLong(cursor.getColumnIndex("ID"));
			}
			cursor.close();
		} catch(Exception ex) {
			if( cursor!=null ) cursor.close();
		}
		return result;
	}

	/**
	 * Loads every Buddy row into divers, which is appended to, not cleared, after the shared
	 * buddyList is cleared; buddy suggestions are sorted once all names are in.
	 */
	@Override
	public synchronized void saveDivers(Vector<DiveRecord2> divers) {
		if( divers==null ) return;
		SQLiteDatabase sqLiteDatabase = openDatabase2();
		if( sqLiteDatabase==null ) return;
		LogbookState.tempFlag = true;
		LogbookState.getInstance().buddyList.clear();
		loadBuddies(sqLiteDatabase, divers);
		SuggestionCache.getInstance().sortBuddies();
		sqLiteDatabase.close();
		LogbookState.tempFlag = false;
	}

	/**
	 * Same row walk as loadPersonals for the Buddy table, with fewer columns and no brevets; the
	 * mapping mirrors updateBuddy.
	 */
	public final void loadBuddies(SQLiteDatabase database, Vector<DiveRecord2> divers) {
		Cursor cursor = null;
		try {
			cursor = database.query("Buddy", null, null, null, null, null, null);
			while( cursor.moveToNext() ) {

				DiveRecord2 diver = new DiveRecord2();
				// 1 marks a buddy, so loadDiverPictures filters this record's pictures by BuddyID.
				diver.diveNumber = 1;
				diver.timestamp = cursor.getLong(cursor.getColumnIndex("ID"));

				diver.name = cursor.getString(cursor.getColumnIndex("FirstName"));
				if( diver.name==null ) diver.name = "";
				diver.subtitle = cursor.getString(cursor.getColumnIndex("LastName"));
				if( diver.subtitle==null ) diver.subtitle = "";
				SuggestionCache.getInstance().addBuddy(diver.subtitle.equals("") ? diver.name : diver.name + " " + diver.subtitle, false);

				diver.code = cursor.getString(cursor.getColumnIndex("Street"));
				diver.region = cursor.getString(cursor.getColumnIndex("Zip"));
				diver.country = cursor.getString(cursor.getColumnIndex("City"));
				diver.area = cursor.getString(cursor.getColumnIndex("State"));
				diver.buddy = cursor.getString(cursor.getColumnIndex("Country"));
				diver.equipment = cursor.getString(cursor.getColumnIndex("Phone"));
				diver.suit = cursor.getString(cursor.getColumnIndex("Mobile"));
				diver.weather = cursor.getString(cursor.getColumnIndex("Email"));
				diver.current = cursor.getString(cursor.getColumnIndex("URL"));
				diver.dateString = cursor.getString(cursor.getColumnIndex("Birthdate"));
				try {
					diver.year = Integer.parseInt(PathUtil.getToken(diver.dateString,0, delimiters));
					diver.month = Integer.parseInt(PathUtil.getToken(diver.dateString,1, delimiters))-1;
					diver.day = Integer.parseInt(PathUtil.getToken(diver.dateString,2, delimiters));
					diver.updateDateString();
				}
				catch(Exception ex) { }
				diver.notes = cursor.getString(cursor.getColumnIndex("Comments"));

				try {
					byte[] bb = cursor.getBlob(cursor.getColumnIndex("tpMap"));
					int x = bb.length;
					if( bb!=null ) {
						diver.profile = new GeoPoint(bb, 0, true);
					}
				} catch(Exception ex) {
				}

				// Rows without a UUID get one as they are read, so each loaded buddy can be
				// matched on a later import.
				assignUuid(database, cursor.getString(cursor.getColumnIndex("UUID")),"Buddy",diver.timestamp);

				divers.add(diver);
				loadDiverPictures(database, diver);

				String picturePath = cursor.getString(cursor.getColumnIndex("PhotoPath"));
				if( picturePath!=null && !picturePath.equals("null") && !picturePath.equals("") ) {
					diver.gas = MediaIndex.findByPathSuffix(diver.tanks,picturePath);
				}
			}
			cursor.close();
		} catch(Exception ex) {
			if( cursor!=null ) cursor.close();
		}
	}

	/**
	 * Passing false leaves the name unchanged when a new row is inserted.
	 */
	@Override
	public long saveDiver(DiveRecord2 diver) {
		return saveDiverRow(diver, false);
	}

	/**
	 * Inserts the place when no row has its ID, otherwise updates it. Returns the new row ID after
	 * an insert, and 0 after an update, on a null place or on failure.
	 */
	@Override
	public long savePlaceId(Place place) {
		if( place==null ) return 0;
		SQLiteDatabase sqLiteDatabase = openDatabase2();
		if( sqLiteDatabase==null ) return 0;
		long id = 0;
		try {
			// An ID that matches no row, such as 0 on a place never saved, takes the insert
			// branch.
			if( rowExists(sqLiteDatabase,"Place",place.id) ) { // Check if the place exists
				updatePlace(sqLiteDatabase, place);
			} else {
				ContentValues values = new ContentValues();
				// Only the name is inserted; updatePlace then writes every other column by the new
				// ID, so the row is complete once both steps succeed.
				values.put("Place", place.site);
				long inserted = sqLiteDatabase.insert("Place", null, values);
				place.id = inserted;
				id = inserted;
				updatePlace(sqLiteDatabase, place);
			}
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}
		if( sqLiteDatabase!=null ) sqLiteDatabase.close();
		return id;
	}

	/**
	 * Writes the place's columns by ID, fills a missing UUID, stores its track point as a blob and
	 * as text, and finally copies country and name into the Logbook rows that use this place.
	 * Type, Rating, MaxDepth and Water are always written; text columns only when non-null.
	 */
	public final void updatePlace(SQLiteDatabase database, Place place) {
		if( database==null ) return;

		sqlBuilder.setLength(0);
		sqlBuilder.append("UPDATE ").append("Place").append(" SET ");
		sqlBuilder.append("Updated").append("='").append(TimeUtil.formatIsoNow()).append("'");
		if( place.country!=null )	sqlBuilder.append(", ").append("Country").append("='").append(escapeQuotes(place.country)).append("'");
		if( place.site!=null )		sqlBuilder.append(", ").append("Place").append("='").append(escapeQuotes(place.site)).append("'");
		if( place.preferredMap!=null )	sqlBuilder.append(", ").append("MapPath").append("='").append(escapeQuotes(place.preferredMap)).append("'");

		sqlBuilder.append(", ").append("Type").append("=").append(place.type);
		if( place.notes!=null )		sqlBuilder.append(", ").append("Comments").append("='").append(escapeQuotes(place.notes)).append("'");
		sqlBuilder.append(", ").append("Rating").append("=").append(place.rating);
		sqlBuilder.append(", ").append("MaxDepth").append("=").append(place.maxDepth);
		sqlBuilder.append(", ").append("Water").append("=").append(place.water);
		if( place.waterName!=null )	sqlBuilder.append(", ").append("WaterName").append("='").append(escapeQuotes(place.waterName)).append("'");
		if( place.region!=null )	sqlBuilder.append(", ").append("Region").append("='").append(escapeQuotes(place.region)).append("'");
		if( place.difficulty!=null ) sqlBuilder.append(", ").append("Difficulty").append("='").append(escapeQuotes(place.difficulty)).append("'");

		sqlBuilder.append(", ").append("prefPicID").append("=");
		if( place.prefPic!=null ) {
			// A preferred picture without a Pictures row yet (ID 0) is inserted first, linked to
			// this place; savePictureRecord stores the new ID in lastModified, which is then
			// written as prefPicID.
			if( place.prefPic.lastModified==0 ) {
				savePictureRecord(database, 0, 0, place.id, 0, 0, place.prefPic, place.prefPic.path);
			}
			// savePictureRecord builds in pictureSqlBuilder, so the statement half-built in
			// sqlBuilder is still intact here.
			sqlBuilder.append( place.prefPic.lastModified );
		} else {
			sqlBuilder.append( 0 );
		}

		sqlBuilder.append(" WHERE ").append("ID").append("=").append(place.id);

		try {
			database.execSQL(sqlBuilder.toString());
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}


		sqlBuilder.setLength(0);
		sqlBuilder.append("UPDATE ").append("Place").append(" SET ");
		sqlBuilder.append("UUID").append("='");
		sqlBuilder.append(UUID.randomUUID().toString());
		sqlBuilder.append("' WHERE ").append("ID").append("=").append(place.id);
		sqlBuilder.append(" AND (").append("UUID").append(" IS NULL OR ").append("UUID").append(" = '');");
		try {
			database.execSQL(sqlBuilder.toString());
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}

		// tp is stored twice: as a blob, which importPlaces uses when present, and as latitude,
		// longitude and altitude text, which importPlaces parses first.
		if( place.tp!=null ) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("tp", place.tp.toBytes());
				sqlBuilder.setLength(0);
				sqlBuilder.append("ID").append("=").append(place.id);
				database.update("Place", cv, sqlBuilder.toString(), null);
			} catch(Exception ex) {

			}
			sqlBuilder.setLength(0);
			sqlBuilder.append("UPDATE ").append("Place").append(" SET ");
			sqlBuilder.append("Lat").append("='").append(escapeQuotes(Units.formatLatitudeFull(place.tp.latitude, 10, 2))).append("'");
			sqlBuilder.append(", ").append("Lon").append("='").append(escapeQuotes(Units.formatLongitudeFull(place.tp.longitude, 10, 2))).append("'");
			// Altitude is kept in hundredths; e.g. 1250 is written as "12.5", and importPlaces
			// multiplies the parsed text by 100 to get 1250 back.
			sqlBuilder.append(", ").append("Altitude").append("='").append(place.tp.altitude/100.F).append("'");
			sqlBuilder.append(" WHERE ").append("ID").append("=").append(place.id);
			try {
				database.execSQL(sqlBuilder.toString());
			} catch(SQLiteException ex) {
				ex.getMessage();
				ex.printStackTrace();
			}
		}

		// Last step: the Country and Place text copied into Logbook rows is refreshed for dives
		// linked to this place.
		updateLogbookPlace(database, place);
	}

    /**
     * Separators for a dive's buddy text; "Ann, Bob; Cy/Dee" yields four names once each token is
     * trimmed.
     */
    public static final char[] listDelimiters = {',',';','/'};

    /**
     * Returns the Profile2 text of the dive with the same single-row lookup as the other profile
     * readers, building its WHERE clause in sqlBuilder instead of sb.
     */
    @Override
    public String getDiveTime(Dive dive) {
        Cursor cursor = null;
        String str = null;

        if (dive != null) {
            SQLiteDatabase db = openDatabase2();
            if (db != null) {
                try {
                    sqlBuilder.setLength(0);
                    sqlBuilder.append("ID=");
                    sqlBuilder.append(dive.id);

                    cursor = db.query("Logbook", new String[]{"Profile2", "ProfileInt"}, sqlBuilder.toString(), null, null, null, null);
                    if (cursor.moveToNext()) {
                        dive.profileInterval = cursor.getInt(cursor.getColumnIndex("ProfileInt"));
                        str = cursor.getString(cursor.getColumnIndex("Profile2"));
                    }
                    cursor.close();
                } catch (Exception ex) {
                    if (cursor != null)
                        cursor.close();
                }
                db.close();
            }
        }

        return str;
    }

    // Looks up the cursor's column index for each logbook column
    public int[] columnIndices(Cursor cursor) {
        // The order fixes the indices loadDives uses, e.g. index 31 is Status, 43 prefPicID and 51
        // TypeOfDive. A new name must go at the end, with the array size below raised to match, or
        // the existing indices shift.
        String[] divesColumnNames = {
            "ID", "Rating", "Comments", "Number", "Divedate", "UTCoffset",
            "Entrytime", "Divetime", "ProfileInt", "Surfint", "Depth",
            "PresS", "PresE", "Weight", "Watertemp", "Airtemp", "O2",
            "MaxPPO2", "Water", "VisHor", "UWCurrent", "Entry",
            "Divesuit", "Deco", "Buddy", "Computer", "PlaceID",
            "Country", "Place", "Tanksize", "DepthAvg", "Status",
            "Tanktype", "Weather", "Waves", "Boat", "Divetype",
            "PresW", "DiveNumInSession", "Divemaster", "UsedEquip",
            "BuddyIDs", "DiversIDs", "prefPicID", "ShopID",
            "AvgHR", "MaxHR", "MinHR", "MinSkinTemp", "MaxSkinTemp",
            "EquipWeight", "TypeOfDive"
        };
        // Must equal the number of names above, 52; a name missing from the cursor gets -1.
        int[] indices = new int[52];
        for (int index = 0; index < indices.length; index++) {
            indices[index] = cursor.getColumnIndex(divesColumnNames[index]);
        }
        return indices;
    }

    /**
     * Builds a text search over ten Logbook columns of one diver. %% in the format yields a
     * literal percent sign, so "Reef" becomes Place LIKE '%Reef%'. Percent and underscore typed by
     * the user are passed on and act as LIKE wildcards.
     */
    public final String buildSearchQuery(DiveRecord2 record, String searchText) {
        // Quotes are doubled so the text stays inside the SQL string literals
        String escaped = searchText == null ? null : searchText.replace("'", "''");
        return String.format(
            "SELECT * FROM Logbook WHERE DiverID=%d AND (Divedate LIKE '%%%s%%' OR Entrytime LIKE '%%%s%%' OR Comments LIKE '%%%s%%' OR Country LIKE '%%%s%%' OR Place LIKE '%%%s%%' OR Weather LIKE '%%%s%%' OR Divesuit LIKE '%%%s%%' OR Number LIKE '%%%s%%' OR Depth LIKE '%%%s%%' OR Divetime LIKE '%%%s%%')",
            Long.valueOf(record.timestamp), escaped, escaped, escaped, escaped, escaped, escaped, escaped, escaped, escaped, escaped);
    }

    /**
     * Loads one diver's dives into dives in one of three modes chosen by searchText and sql,
     * resetting and refilling several fields of record and the suggestion cache on the way.
     * Deleted rows are skipped, each kept dive gets its tanks, pictures, equipment and buddy
     * links, and missing UUIDs are assigned. Nothing happens when dives or record is null.
     */
    @Override
    public synchronized void loadDives(DiveRecord2 record, Vector<Dive> dives, String sql, String searchText) {
        if (dives != null && record != null) {
            DateTime dateTime = new DateTime();
            SQLiteDatabase db = openDatabase2();
            if (db != null) {
                // Raised for the whole load and lowered at the end, after the connection is
                // closed.
                LogbookState.tempFlag = true;
                Cursor cursor = null;
                float weight = 0.0f;
                String visibility = null;
                String divesuit = null;
                String weather = null;
                String waves = null;
                String current = null;
                try {
                    // If searchText is set, this is a text search. If not, a sql without "SELECT" is
                    // used as the ORDER BY clause. Otherwise sql is run as raw SQL with [DIVER_ID]
                    // replaced by the diver id. When searchText is null, sql must not be null, or the
                    // load ends in the catch with no dives.
                    if (searchText != null) {
                        // Search rows carry every column, but the search branch below reads only
                        // the ID.
                        cursor = db.rawQuery(buildSearchQuery(record, searchText), null);
                    } else if (!sql.contains("SELECT")) {
                        sqlBuilder.setLength(0);
                        sqlBuilder.append("DiverID=");
                        sqlBuilder.append(record.timestamp);

                        cursor = db.query("Logbook", null, sqlBuilder.toString(), null, null, null, sql);
                    } else {
                        cursor = db.rawQuery(sql.replace("[DIVER_ID]", Long.toString(record.timestamp)), null);
                    }

                    // Fields of record are reused as accumulators for this load: startPressure
                    // ends as the highest dive number, endPressure as the latest start time and
                    // surfaceTemp as that dive's end time.
                    record.startPressure = 0;
                    record.endPressure = 0;
                    record.surfaceTemp = 0;
                    record.maxDepth = 0.0f;
                    record.meanDepth = 0.0f;
                    record.startTemp = -1.0f;
                    record.endTemp = 0.0f;
                    record.minTemp = 0.0f;
                    record.maxTemp = -1.0f;
                    record.ascentRate = 0.0f;
                    record.descentRate = 0.0f;
                    record.surfaceInterval = -1.0f;
                    StringBuilder builder = new StringBuilder();
                    int[] cols = null;
                    while (cursor.moveToNext()) {
                        // Column indices are resolved once, on the first row, since every row of a
                        // cursor has the same columns.
                        if (cols == null)
                            cols = columnIndices(cursor);
                        // Search mode reuses Dive objects already in galmeDex and reads only the
                        // id. The diver fields reset below and the suggestion values therefore
                        // stay at their initial zero and null.
                        if (searchText == null) {
                            Dive dive = new Dive(record, false, false);

                            dive.id = cursor.getLong(cols[0]);

                            dive.status = cursor.getInt(cols[31]);
                            // Rows with status 2 get only their id and status read. They are never
                            // added to dives.
                            if (dive.status != DiveRecord.STATUS_DELETED) {

                                dive.rating = cursor.getInt(cols[1]);

                                //Comments
                                dive.notes = cursor.getString(cols[2]);
                                dive.number = cursor.getInt(cols[3]);

                                dive.diveNumInSession = cursor.getInt(cols[38]);

                                //Weights
                                dive.weight = cursor.getFloat(cols[13]);

                                //Equipment Weights
                                dive.equipmentWeight = cursor.getFloat(cols[50]);

                                dive.date = cursor.getString(cols[4]);
                                if (dive.date != null) {
                                    try {
                                        dive.year = Integer.parseInt(PathUtil.getToken(dive.date, 0, delimiters));
                                        dive.month = Integer.parseInt(PathUtil.getToken(dive.date, 1, delimiters)) - 1;
                                        dive.day = Integer.parseInt(PathUtil.getToken(dive.date, 2, delimiters));
                                    } catch (Exception e2) {
                                    }
                                }

                                dive.UTCoffset = cursor.getInt(cols[5]);
                                dive.time = cursor.getString(cols[6]);
                                if (dive.time != null) {
                                    try {
                                        dive.hour = Integer.parseInt(PathUtil.getToken(dive.time, 0, delimiters));
                                        dive.minute = Integer.parseInt(PathUtil.getToken(dive.time, 1, delimiters));
                                        dive.second = Integer.parseInt(PathUtil.getToken(dive.time, 2, delimiters));
                                    } catch (Exception e3) {
                                    }
                                }

                                dive.duration = cursor.getFloat(cols[7]);

                                // packDate turns the parsed date and time into a timestamp, and
                                // the latest start wins. Example: a start of 1,000,000 and a
                                // Divetime of 45.5 minutes gives an end of 1,000,000 + 2,730 =
                                // 1,002,730.
                                int diveStart = packDate(dateTime, dive);
                                if (diveStart > record.endPressure) {
                                    record.endPressure = diveStart;
                                    record.surfaceTemp = diveStart + ((int) (dive.duration * 60.0f));
                                }

                                dive.profileInterval = cursor.getInt(cols[8]);
                                String surfInt = cursor.getString(cols[9]);
                                if (surfInt != null) {
                                    // surfaceInt is kept in minutes: buildDiveUpdate writes 90
                                    // back as "1:30".
                                    dive.surfaceInt = Math.round(Units.parseHoursMinutes(surfInt) * 60);
                                }

                                dive.maxDepth = cursor.getFloat(cols[10]);
                                dive.avgDepth = cursor.getFloat(cols[30]);

                                // A first tank is built from the Logbook row's own tank columns;
                                // loadTanks below replaces it only when the Tank table has rows
                                // for this dive.
                                TankInfo tank = new TankLabelFormatter();
                                tank.startPressure = cursor.getFloat(cols[11]);
                                tank.endPressure = cursor.getFloat(cols[12]);

                                // Default working pressure when none is stored
                                tank.setWorkingPressure(cursor.getFloat(cols[37]), false);
                                if (tank.getWorkingPressure() == 0.0f) tank.setWorkingPressure(206.844f, false);

                                tank.volume = cursor.getFloat(cols[29]);

                                // Tanktype outside 0 to 3 falls back to 0; e.g. a stored 7 becomes
                                // 0.
                                tank.gasMixIndex = cursor.getInt(cols[32]);
                                if (tank.gasMixIndex < 0 || tank.gasMixIndex > 3) tank.gasMixIndex = 0;
                                tank.oxygenPercent2 = cursor.getFloat(cols[16]);
                                tank.writeLabel(builder);

                                // buildDiveUpdate stores PresW=-1 for a dive with no tanks; when
                                // getWorkingPressure reads that back, it is not 0, so the default
                                // above does not apply, and this test keeps such a dive without a
                                // tank.
                                if (tank.getWorkingPressure() >= 0f) dive.tanks.add(tank);

                                dive.tempBottom = cursor.getFloat(cols[14]);
                                dive.tempSurface = cursor.getFloat(cols[15]);

                                dive.maxPPO2 = cursor.getFloat(cols[17]);
                                // Values above 100 are taken as thousandths; e.g. 1400 becomes
                                // 1.4.
                                if (dive.maxPPO2 > 100) dive.maxPPO2 /= 1000;

                                dive.avgHeartRate = cursor.getInt(cols[45]);
                                dive.maxHeartRate = cursor.getInt(cols[46]);
                                dive.minHeartRate = cursor.getInt(cols[47]);
                                dive.minSkinTemp = cursor.getInt(cols[48]);
                                dive.maxSkinTemp = cursor.getInt(cols[49]);

                                dive.water = cursor.getInt(cols[18]);

                                dive.visibility = cursor.getString(cols[19]);
                                dive.current = cursor.getString(cols[20]);
                                dive.entry = cursor.getInt(cols[21]);
                                dive.divesuit = cursor.getString(cols[22]);
                                dive.deco = cursor.getInt(cols[23]);

                                dive.buddy = cursor.getString(cols[24]);

                                dive.weather = cursor.getString(cols[33]);
                                dive.waves = cursor.getString(cols[34]);
                                dive.boat = cursor.getString(cols[35]);

                                // The numeric TypeOfDive wins; only when it is 0 is the Divetype
                                // text matched against diveTypeNames, and no match leaves 0.
                                dive.diveType = cursor.getInt(cols[51]);
                                if (dive.diveType == 0) {
                                    String type = cursor.getString(cols[36]);
                                    int typeIndex = 0;
                                    while (true) {
                                        if (type == null) break;
                                        if (diveTypeNames == null) break;
                                        if (typeIndex >= diveTypeNames.length) break;

                                        if (type.equals(diveTypeNames[typeIndex])) {
                                            dive.diveType = typeIndex;
                                            break;
                                        }

                                        typeIndex += 1;
                                    }
                                }

                                dive.diveMaster = cursor.getString(cols[39]);

                                dive.usedEquip = cursor.getString(cols[40]);
                                // A list longer than 250 characters is cut at the last comma of
                                // the whole string, which drops the final entry; with no comma,
                                // lastIndexOf gives -1, substring throws and the first 250
                                // characters are kept instead.
                                if (dive.usedEquip != null) {
                                    if (dive.usedEquip.length() > 250) {
                                        try {
                                            dive.usedEquip = dive.usedEquip.substring(0, dive.usedEquip.lastIndexOf(","));
                                        } catch (Exception e5) {
                                            dive.usedEquip = dive.usedEquip.substring(0, 250);
                                        }
                                    }
                                }

                                // Add buddy names to the suggestion cache
                                if (dive.buddy != null) {
                                    // Adds each trimmed name from the buddy text until getToken
                                    // returns null.
                                    int buddyIdx = 0;
                                    String buddyName;
                                    do {
                                        buddyName = PathUtil.getToken(dive.buddy, buddyIdx, listDelimiters);
                                        if (buddyName != null) {
                                            SuggestionCache.getInstance().addBuddy(buddyName.trim());
                                            buddyIdx++;
                                        }
                                    } while (buddyName != null);
                                }

                                dive.computer = cursor.getString(cols[25]);

                                // The place comes from the in-memory site list, so places must be
                                // loaded before dives for the link to resolve.
                                dive.placeID = cursor.getLong(cols[26]);
                                dive.setPlace(LogbookState.getInstance().siteList.findById(dive.placeID));

                                try {
                                    // These blob columns are not in columnIndices, so their
                                    // indices are looked up again for each row.
                                    byte[] descentData = cursor.getBlob(cursor.getColumnIndex("tpDescent"));
                                    if (descentData != null) {
                                        dive.tpDescent = new GeoPoint(descentData, 0, true);
                                    }
                                } catch (Exception ex) {
                                    // ignored
                                }
                                try {
                                    byte[] ascentData = cursor.getBlob(cursor.getColumnIndex("tpAscent"));
                                    if (ascentData != null) {
                                        dive.tpAscent = new GeoPoint(ascentData, 0, true);
                                    }
                                } catch (Exception ex) {
                                    // ignored
                                }

                                // Both ID lists feed the same dive.buddies collection, buddies
                                // from BuddyIDs and divers from DiversIDs; buildDiveUpdate splits
                                // them again by diveNumber.
                                LogbookState.getInstance().buddyList.parseBuddyIds(cursor.getString(cols[41]), dive.buddies);
                                LogbookState.getInstance().diverList.loadIds(cursor.getString(cols[42]), dive.buddies);

                                dives.add(dive);
                                // The dive with the highest number supplies the suggestion texts,
                                // and its weight only when non-zero. Dives numbered 0 never
                                // qualify, since startPressure starts at 0.
                                if (dive.number > record.startPressure) {
                                    record.startPressure = dive.number;
                                    if (dive.weight != 0.0f) weight = dive.weight;
                                    visibility = dive.visibility;
                                    divesuit = dive.divesuit;
                                    weather = dive.weather;
                                    waves = dive.waves;
                                    current = dive.current;
                                }

                                //Shopbase
                                dive.shopBase = getShopName(db, cursor.getLong(cols[44]));

                                // Pictures whose path contains Signature go to dive.signatures, so
                                // findByIdentifier below never picks one of them as the preferred
                                // picture.
                                loadDivePictures(db, dive);
                                long picId = cursor.getLong(cols[43]);
                                // findByIdentifier searches dive.pictures, so the pictures must be
                                // loaded first.
                                dive.prefPic = MediaIndex.findByIdentifier(dive.pictures, picId);

                                // Runs after the Logbook tank was added, so a dive with Tank rows
                                // has that tank replaced by its rows, sorted by tankComparator.
                                loadTanks(db, dive);

                                // usedEquip, possibly trimmed above, is resolved to equipment
                                // objects in dive.equipment.
                                LogbookState.getInstance().equipmentList.loadIds(dive.usedEquip, dive.equipment);
                                // May create a suit equipment item, prefix the suit text with a
                                // space and save the whole dive back while this cursor is still
                                // open.
                                linkEquipmentToDive(db, record, dive);
                            }
                            // Sits outside the status test, so deleted rows get a UUID too.
                            assignUuid(db, cursor.getString(cursor.getColumnIndex("UUID")), "Logbook", dive.id);
                        } else {
                            // Rows whose ID is not already in galmeDex are left out of the result.
                            long diveId = cursor.getLong(cols[0]);
                            Dive dive = LogbookState.getInstance().galmeDex.findById(diveId);
                            if (dive != null) {
                                dives.add(dive);
                            }
                        }
                    }
                    cursor.close();
                } catch (Exception ex) {
                    // On failure the dives added so far stay in the vector, and the suggestion
                    // cache below is still filled from what was read.
                    Log.i(">>>> ex", String.format("ex: %s", ex.getMessage()));
                    if (cursor != null) cursor.close();
                }

                // Fill the cache for suggestions from the dive with the highest number
                SuggestionCache.getInstance().setWeightText(weight);
                // Each suggestion is set from the dive with the highest number, or left at its
                // initial value when no dive qualified.
                SuggestionCache.getInstance().setVisibilityText(visibility);
                SuggestionCache.getInstance().setDivesuitText(divesuit);
                SuggestionCache.getInstance().setTankPressure(0.0f);
                SuggestionCache.getInstance().setWeatherText(weather);
                SuggestionCache.getInstance().setWavesText(waves);
                SuggestionCache.getInstance().setCurrentText(current);
                SuggestionCache.getInstance().sortBuddies();

                record.ascentRate = 0.0f;
                db.close();
                LogbookState.tempFlag = false;
            }
        }
    }

    /**
     * Projection for the UUID lookups in getDiveSummary and getPlaceName.
     */
    public static final String [] uuidColumn={"UUID"};
    /**
     * Shared comparator used by loadTanks to order a dive's tanks after they are read.
     */
    public static final TankComparator tankComparator=new TankComparator();

    /**
     * Loads one diver's equipment items into dives: a text search when selecer is set, raw SQL
     * when where contains SELECT, otherwise where as the ORDER BY of a DiverID filter. Each item
     * gets its pictures and preferred picture, and rows without a UUID get one.
     */
    @Override
    public synchronized void exportDives( DiveRecord2 record, Vector<EquipmentItem>dives,String where,String selecer) {
	 
   // Returns without loading when the vector or the record is missing.
   if((dives==null)||(record==null))
		   return;
     SQLiteDatabase  db= openDatabase2();
	if(db == null)
		return;

	LogbookState.tempFlag=true;
    Cursor cursor = null;
    try {
    if(selecer!=null) {
    // The search text is bound as a parameter, so quotes in it need no escaping, while percent
    // signs and underscores in it still act as wildcards.
    String pattern = "%" + selecer + "%";
    // The diver ID is formatted into the SQL, and the seven LIKE patterns are bound in order.
    cursor=    db.rawQuery(String.format("SELECT * FROM Equipment WHERE DiverID=%d AND (" +
            "Object LIKE ? OR Manufacturer LIKE ? OR Comments LIKE ? " +
            "OR Serial LIKE ? OR Name LIKE ? OR Category LIKE ? OR Shop LIKE ?)",record.timestamp),
            new String[]{pattern,pattern,pattern,pattern,pattern,pattern,pattern});
    }else {
        // [DIVER_ID] in a raw statement is replaced by the diver's row ID; e.g. WHERE
        // DiverID=[DIVER_ID] becomes WHERE DiverID=3.
        if ((where != null) && where.contains("SELECT")) {
            where = where.replace("[DIVER_ID]", Long.toString(record.timestamp));
            cursor = db.rawQuery(where, null);
        } else {
            sqlBuilder.setLength(0);
            sqlBuilder.append("DiverID=");
            sqlBuilder.append(record.timestamp);
            // where may be null here, which means no ordering.
            cursor = db.query("Equipment", null, sqlBuilder.toString(), null, null, null, where);
        }
    }

  	while (cursor.moveToNext()) {

  		EquipmentItem dive = new EquipmentItem( record,false);
  		// serverId holds the Equipment row ID that updateEquipment, loadPictures and picture links
  		// use.
  		dive.serverId = cursor.getLong(cursor.getColumnIndex("ID"));
		// parentId is written back as DiverID by updateEquipment.
		dive.parentId = record.timestamp;

		dive.type = cursor.getString(cursor.getColumnIndex("Category"));

  		if((dive.type!=null)&&(dive.type.equals(EquipmentItem.SET_MARKER))){
  			dive.setTypeSet();
		}

  		String date;
        // Name, Manufacturer, Object and Serial go into displayName, notes, comment and code;
        // updateEquipment writes the same mapping back.
        dive.displayName=cursor.getString(cursor.getColumnIndex("Name"));
		dive.notes=cursor.getString(cursor.getColumnIndex("Manufacturer"));
		dive.comment=cursor.getString(cursor.getColumnIndex("Object"));
		dive.code=cursor.getString(cursor.getColumnIndex("Serial"));

		// dates are stored as year-month-day; the month is kept zero-based
		date=cursor.getString(cursor.getColumnIndex("DateP"));
		try{
		// Each stored date is split across three arrays at the same index: year into
		// purchaseDates, zero-based month into expiryDates, day into serviceDates. Example: DateP
		// "2021-06-15" gives 2021, 5 and 15 at index 0; DateR uses index 1 and DateRN index 2.
		dive.purchaseDates[0] = Integer.parseInt( PathUtil.getToken(date,0,delimiters));
		dive.expiryDates[0] = Integer.parseInt( PathUtil.getToken(date,1,delimiters))-1;
		dive.serviceDates[0] = Integer.parseInt( PathUtil.getToken(date,2,delimiters));
		dive.updateTankText(0);
		}catch (Exception e){

		}
		date=cursor.getString(cursor.getColumnIndex("DateR"));
		try{
		dive.purchaseDates[1] = Integer.parseInt( PathUtil.getToken(date,0,delimiters));
		dive.expiryDates[1] = Integer.parseInt( PathUtil.getToken(date,1,delimiters))-1;
		dive.serviceDates[1] = Integer.parseInt( PathUtil.getToken(date,2,delimiters));
		dive.updateTankText(1);
		}catch (Exception e){
 		}

		date=cursor.getString(cursor.getColumnIndex("DateRN"));
		try{
		dive.purchaseDates[2] = Integer.parseInt( PathUtil.getToken(date,0,delimiters));
		dive.expiryDates[2] = Integer.parseInt( PathUtil.getToken(date,1,delimiters))-1;
		dive.serviceDates[2] = Integer.parseInt( PathUtil.getToken(date,2,delimiters));
		dive.updateTankText(2);
		}catch (Exception e){

 		}

		dive.manufacturer = cursor.getString(cursor.getColumnIndex("Shop"));

		// Price is read as text into model, and updateEquipment writes model back as a quoted
		// string.
		dive.model = cursor.getString(cursor.getColumnIndex("Price"));
		dive.remark = cursor.getString(cursor.getColumnIndex("Info"));
		// Inactive, Weight, RevInt, TypeID and Val1 to Val3 map to flags, weight, count, typeCode,
		// volume, pressure and gasType.
		dive.flags = cursor.getInt(cursor.getColumnIndex("Inactive"));
dive.weight = cursor.getFloat(cursor.getColumnIndex("Weight"));
dive.count = cursor.getInt(cursor.getColumnIndex("RevInt"));
		dive.typeCode = cursor.getInt(cursor.getColumnIndex("TypeID"));
		dive.volume = cursor.getFloat(cursor.getColumnIndex("Val1"));
		dive.pressure = cursor.getFloat(cursor.getColumnIndex("Val2"));
		dive.gasType = cursor.getInt(cursor.getColumnIndex("Val3"));
		dive.title = cursor.getString(cursor.getColumnIndex("Comments"));

		assignUuid( db, cursor.getString(cursor.getColumnIndex("UUID")),"Equipment",dive.serverId);

  		dives.add(dive);
		// An item with type code 17 becomes the diver's site record and sets the diver's name pair
		// from the item's notes and comment fields.
		if(dive.typeCode == 17) {
			record.site = dive;
			record.setName(dive.notes, dive.comment);
		}


		loadPictures(db,dive);
		long thumbId=cursor.getLong(cursor.getColumnIndex("prefPicID"));
		// prefPicID is looked up among the pictures loaded just above, so that load must come
		// first.
		dive.detail=MediaIndex.findByIdentifier(dive.entries,thumbId);

	  }
  		
	} catch (Exception e) {

	} finally {
		if (cursor != null) {
			cursor.close();
		}	
	}
	
	db.close();
	LogbookState.tempFlag=false;
	}

    /**
     * Saves a diver record (diveNumber 0): first its brevets, then the Personal row, its UUID and
     * its tpMap blob. Columns whose field is null keep their stored value, while PhotoPath and
     * syncCfg are always written.
     */
    public final void updatePersonal(SQLiteDatabase db, DiveRecord2 pe) {
    	if(db==null)
    		return;
    // The whole body only runs for a diver record; buddy records pass through unchanged.
    if(pe.diveNumber==0) {
        for(int i=0;i < pe.samples.size();i++){
            DiveInfo upd = pe.samples.get(i);
			// Position in the list becomes the 1-based sort order that updateBrevet stores in
			// SortOrd.
			upd.diveNumber=i+1;
            // A brevet without a row gets one holding only Updated; updateBrevet then fills the
            // rest by the new ID. tableNames[3] is Brevets.
            if(upd.timestamp==0){
                ContentValues cv = new ContentValues();
                cv.put("Updated",TimeUtil.formatIsoNow());
                upd.timestamp = db.insert(tableNames[3],null,cv);
            }
            updateBrevet(db,pe,upd);
        }
        // events holds removed brevets; their rows are deleted by ID and the list is cleared
        // afterwards, so a second save does not repeat the deletes.
        for(int i=0;i < pe.events.size();i++){
            DiveInfo upd = pe.events.get(i);
            try {
                db.execSQL(String.format("DELETE FROM Brevets WHERE ID=%d", upd.timestamp));
            }catch (SQLiteException e){
                e.getMessage();
                e.printStackTrace();
            }
        }
		pe.events.clear();

		sqlBuilder.setLength(0);
        sqlBuilder.append("UPDATE Personal SET ");
        sqlBuilder.append("Updated='").append(TimeUtil.formatIsoNow()).append("'");

        if(pe.name!=null){
            sqlBuilder.append( ", FirstName='").append(escapeQuotes(pe.name)).append("'");
        }
        if(pe.subtitle!=null){
            sqlBuilder.append( ", LastName='").append(escapeQuotes(pe.subtitle)).append("'");
        }
        if(pe.visibility!=null){
            sqlBuilder.append( ", diviacToken='").append(escapeQuotes(pe.visibility)).append("'");
        }
        if(pe.tag!=null){
            sqlBuilder.append( ", DCSerialNo='").append(escapeQuotes(pe.tag)).append("'");
        }
        if(pe.code!=null){
            sqlBuilder.append(", Street='").append(escapeQuotes(pe.code)).append("'");
        }
        if(pe.region!=null){
            sqlBuilder.append(", Zip='").append(escapeQuotes(pe.region)).append("'");
        }
        if(pe.country!=null){
            sqlBuilder.append(", City='").append(escapeQuotes(pe.country)).append("'");
        }
        if(pe.area!=null){
            sqlBuilder.append( ", State='").append(escapeQuotes(pe.area)).append("'");
        }
        if(pe.buddy!=null){
            sqlBuilder.append( ", Country='").append(escapeQuotes(pe.buddy)).append("'");
        }

        if(pe.equipment!=null){
            sqlBuilder.append( ", Phone='").append(escapeQuotes(pe.equipment)).append("'");
        }

        if(pe.suit!=null){
            sqlBuilder.append( ", Mobile='").append(escapeQuotes(pe.suit)).append("'");
        }
        if(pe.weather!=null){
            sqlBuilder.append( ", Email='").append(escapeQuotes(pe.weather)).append("'");
        }
        if(pe.current!=null){
            sqlBuilder.append( ", URL='").append(escapeQuotes(pe.current)).append("'");
        }

        if(pe.dateString!=null){
            sqlBuilder.append( ", Birthdate='");
            appendPadded(sqlBuilder,pe.year,4);
            sqlBuilder.append("-");
            int m=pe.month;
            // An out-of-range month is replaced by 0 before the +1, so it is stored as 01; a day
            // outside 1 to 31 is stored as 01.
            if((m<0)||(m>11))
            	m=0;
            m++;
            appendPadded(sqlBuilder,m,2);
            sqlBuilder.append("-");
            int d=pe.day;
            if((d<1)||(d>31))
                d=1;
            appendPadded(sqlBuilder,d,2);
            sqlBuilder.append("'");
        }
        if(pe.comment!=null){
            sqlBuilder.append( ", Bloodgroup='").append(escapeQuotes(pe.comment)).append("'");
        }
        if(pe.notes!=null){
            sqlBuilder.append( ", Comments='").append(escapeQuotes(pe.notes)).append("'");
        }
        if(pe.boat!=null){
            sqlBuilder.append( ", EmergContact='").append(escapeQuotes(pe.boat)).append("'");
        }
        if(pe.guide!=null){
            sqlBuilder.append( ", EmergContactNumber='").append(escapeQuotes(pe.guide)).append("'");
        }

        if(pe.operator!=null){
            sqlBuilder.append( ", EmergMessage='").append(escapeQuotes(pe.operator)).append("'");
        }

        if(pe.partner!=null){
            sqlBuilder.append( ", EmergEmail='").append(escapeQuotes(pe.partner)).append("'");
        }
        if(pe.location!=null){
            sqlBuilder.append(", DiveInsurance='").append(escapeQuotes(pe.location)).append("'");
        }
        // PhotoPath is always written; with no photo it becomes an empty string, clearing the
        // stored one.
        sqlBuilder.append(", PhotoPath='");
        Entry photo = pe.gas;
		if(photo!=null)
            sqlBuilder.append(escapeQuotes(photo.path));
		sqlBuilder.append("'");
        sqlBuilder.append(", syncCfg=").append(pe.repetitiveCount);

		sqlBuilder.append(" WHERE ID=").append(pe.timestamp);
        try {
            db.execSQL(sqlBuilder.toString());
        }catch (SQLiteException e){
            e.getMessage();
            e.printStackTrace();
        }
        sqlBuilder.setLength(0);
        // Only fills a missing UUID; an existing one is kept.
        sqlBuilder.append("UPDATE Personal SET UUID='").append(UUID.randomUUID().toString()).append("'");
        sqlBuilder.append(" WHERE ID=").append(pe.timestamp).append(" AND (UUID IS NULL OR UUID = '');");

        try {
            db.execSQL(sqlBuilder.toString());
        }catch (SQLiteException e){
            e.getMessage();
            e.printStackTrace();
        }

		// The blob is written through ContentValues after the text UPDATE, with any failure
		// ignored.
		if(pe.profile!=null){
			try{
			ContentValues cv = new ContentValues();
			cv.put("tpMap",pe.profile.toBytes());
	sqlBuilder.setLength(0);
	sqlBuilder.append("ID=").append(pe.timestamp);
				db.update("Personal",cv,sqlBuilder.toString(),null);
			}catch (Exception e){
			}
		}
 
		}
	}

    /**
     * Replaces the dive's tanks with its Tank rows, if there are any, and sorts them. With no rows
     * the tanks already on the record, such as the one loadDives built from Logbook columns, are
     * kept.
     */
    public final void loadTanks(SQLiteDatabase db, Dive record) {
      if((record==null)||(db==null))
    		  return;
		Cursor cursor = null;
		
		try {
    sqlBuilder.setLength(0);
    sqlBuilder.append("LogID=").append(record.id);
    cursor=  db.query("Tank", null, sqlBuilder.toString(), null, null, null, null);
    if(cursor.moveToNext()) {
        record.tanks.clear();
      do {
          TankInfo tank = new TankLabelFormatter();
          // startTime holds the Tank row ID that findTankId, saveTank and deleteTank use, while
          // count holds TankID, the tank's number within the dive.
          tank.startTime =  cursor.getLong(cursor.getColumnIndex("ID"));
          tank.note =  cursor.getString(cursor.getColumnIndex("Name"));
          tank.count =  cursor.getInt(cursor.getColumnIndex("TankID"));
          tank.startPressure =  cursor.getFloat(cursor.getColumnIndex("PresS"));
          tank.endPressure =  cursor.getFloat(cursor.getColumnIndex("PresE"));
          tank.setWorkingPressure(cursor.getFloat(cursor.getColumnIndex("PresW")),false);
          tank.oxygenPercent2 =  cursor.getFloat(cursor.getColumnIndex("O2"));
          tank.heliumPercent =  cursor.getFloat(cursor.getColumnIndex("He"));
          tank.gasMixIndex =  cursor.getInt(cursor.getColumnIndex("Tanktype"));
          tank.volume =  cursor.getFloat(cursor.getColumnIndex("Tanksize"));
          tank.tankConfig =  cursor.getInt(cursor.getColumnIndex("SupplyType"));
          // SupplyType values of 10 or more are folded into 4.
          if(tank.tankConfig>=10){
			  tank.tankConfig=4;
		  }
        tank.tankApplication =  cursor.getInt(cursor.getColumnIndex("DivePhase"));
        tank.tankStatus =  cursor.getInt(cursor.getColumnIndex("BreathingTime"));
        // heliumStart receives the Weight column, and updateTank writes the same field back to
        // Weight.
        tank.heliumStart =  cursor.getFloat(cursor.getColumnIndex("Weight"));
        record.tanks.add(tank);
        // a missing working pressure falls back to 206.844
        if(tank.getWorkingPressure()==0){
            tank.setWorkingPressure(206.844f,false);
        }
        if((tank.gasMixIndex<0)||(tank.gasMixIndex>3))
            tank.gasMixIndex=0;

        tank.writeLabel(sqlBuilder);

		  assignUuid( db, cursor.getString(cursor.getColumnIndex("UUID")),"Tank",tank.startTime);
      }while (cursor.moveToNext());

    }
		cursor.close();

 		// Sorting happens after the cursor is closed; when the query throws, the catch skips it.
 		Collections.sort(record.tanks, tankComparator);
 
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			
		}
		
	}

	/**
	 * Marks each place in the site list that no Logbook row refers to as selected and adds it to
	 * the action-mode selection count, which is reset first. The connection opened here is the one
	 * closed at the end.
	 */
	@Override
	public void close() {

		final SQLiteDatabase db = openDatabase2();
		if(db == null)
			return;

		final String columns[] = {"ID",  "PlaceID"};

		ActionModeManager.getInstance().resetCount();
		for(int i=0;i<LogbookState.getInstance().siteList.getPlaceCount();i++) {
			Place shop = LogbookState.getInstance().siteList.getPlace(i);
			Cursor cursor = null;
			try {
				// One query per place; only whether a row exists matters.
				cursor = db.query("Logbook", columns, String.format("PlaceID=%d", shop.id), null, null, null, null);
				// a place no logbook entry refers to is marked as selected
				shop.selected = !cursor.moveToNext();
				if(shop.selected )
					ActionModeManager.getInstance().addSelection(0x20000,1);
				cursor.close();
			} catch (SQLiteException e) {
					if (cursor != null) {
						cursor.close();
					}
			}

			}
		
		if(db!=null)
		db.close();
	}

	/**
	 * Returns the UUID of the dive's Logbook row, or null when the row, the file or the value is
	 * missing; a null dive also ends in the catch and yields null.
	 */
	@Override
	public String getDiveSummary(Dive dive) {

		SQLiteDatabase db = openDatabase2();
		String uuid=null;
	if(db!=null) {

		Cursor cursor = null;

		try {

			sqlBuilder.setLength(0);
			sqlBuilder.append("ID=").append(dive.id);
			cursor = db.query("Logbook", uuidColumn, sqlBuilder.toString(), null, null, null, null);

			if (cursor.moveToNext()) {

				uuid = cursor.getString(cursor.getColumnIndex("UUID"));

			}

			cursor.close();

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			
		}
		db.close();
	}
		return uuid;
	}




	/**
	 * last_insert_rowid() belongs to the connection, and selecting it FROM a table returns one
	 * identical row per table row, of which the first is read. The value is the ID of the last row
	 * this connection inserted into any table, and 0 when the named table has no rows.
	 */
	public final long lastInsertRowId(SQLiteDatabase db,String tableName){

		Cursor c=db.rawQuery("SELECT last_insert_rowid() FROM " + tableName, null);
		long value=0;
		c.moveToFirst();
		if(c.moveToFirst()){
			value=c.getLong(0);
		}
		c.close();

		return value;
	}

	/**
	 * Appends the place's pictures in SortOrd order, then re-sorts them with the activity's
	 * picture comparator. pictures stays null when no rows match; the sort then throws and the
	 * catch swallows it.
	 */
	public final void loadPlacePictures(SQLiteDatabase db, Place shop) {
		if((shop==null)||(db==null))
			return;
	Cursor cursor = null;

		try {
	sqlBuilder.setLength(0);
	sqlBuilder.append("PlaceID=").append(shop.id);
	cursor = db.query("Pictures", null, sqlBuilder.toString(), null, null, null, "SortOrd ASC");
	while(cursor.moveToNext()) {
		if(shop.pictures==null) {
			shop.pictures=new  Vector<Entry>();
		}
		Entry su=new Entry();
		// lastModified holds the Pictures row ID; savePictureRecord treats 0 there as a picture
		// without a row.
		su.lastModified = cursor.getLong(cursor.getColumnIndex("ID"));
		su.path = cursor.getString(cursor.getColumnIndex("Path"));
		su.userComment =cursor.getString(cursor.getColumnIndex("Description"));
		shop.pictures.add(su);

assignUuid( db, cursor.getString(cursor.getColumnIndex("UUID")),"Pictures", su.lastModified);
	
	}

		cursor.close();
  		Collections.sort(shop.pictures, DiveCommonActivity.pictureComparator);
		} catch (Exception e) {
						if (cursor != null) {
				cursor.close();
			}
			
		}
		
	}
	
	/**
	 * Loads the pictures of a diver or buddy into diver.tanks, filtering by DiverID or BuddyID
	 * according to diveNumber; the list is created on the first row, so it stays null when there
	 * are none.
	 */
	public final void loadDiverPictures(SQLiteDatabase db, DiveRecord2 diver) {
		if((diver==null)||(db==null))
			return;
	Cursor cursor = null;

		try {
	sqlBuilder.setLength(0);
	sqlBuilder.append((diver.diveNumber==0)?"DiverID=":"BuddyID=").append(diver.timestamp);
	cursor = db.query("Pictures", null, sqlBuilder.toString(), null, null, null, "SortOrd ASC");
	while(cursor.moveToNext()) {
		if(diver.tanks==null) {
			diver.tanks=new  Vector<Entry>();
		}
		Entry su=new Entry();
		su.lastModified = cursor.getLong(cursor.getColumnIndex("ID"));
		su.path = cursor.getString(cursor.getColumnIndex("Path"));
		su.userComment =cursor.getString(cursor.getColumnIndex("Description"));
		diver.tanks.add(su);

	assignUuid( db, cursor.getString(cursor.getColumnIndex("UUID")),"Pictures", su.lastModified);

	}

		cursor.close();

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}

		}

	}

	/**
	 * Projection shared by checkUpdateStatus and findBuddyId; Updated lets checkUpdateStatus
	 * compare change times.
	 */
	public static final String[] buddyColumns = {"ID", "Updated"};

	/**
	 * Output of checkUpdateStatus and findBuddyId: the local row ID of their last match.
	 * queryDives reads it right after those calls, so it only describes the current row when they
	 * returned non-zero.
	 */
	public long buddyId = 0L;
	/**
	 * Second scratch builder, used by the place, dive lookup, picture, equipment and brevet
	 * helpers.
	 */
	public StringBuilder stringBuilder = new StringBuilder();

	/**
	 * Returns the UUID of the place's row, or null when it is missing or on error; a null place
	 * also ends in the catch and yields null.
	 */
	@Override
	public String getPlaceName(Place place) {
		Cursor plcCur = null;
		SQLiteDatabase db = openDatabase2();
		String uuid = null;
		if (db != null) {
	    	try {
				stringBuilder.setLength(0);
				stringBuilder.append("ID=");
				stringBuilder.append(place.id);
		    	plcCur = db.query("Place", uuidColumn, stringBuilder.toString(), null, null, null, null);
		    	if (plcCur.moveToNext()) {
		    		uuid = plcCur.getString(plcCur.getColumnIndex("UUID"));
		    	}
		    	plcCur.close();
		    	plcCur = null;
			}
	        catch (Exception e) {
                if (plcCur != null) {
                    plcCur.close();
                    plcCur = null;
                }
	        }
			db.close();
		}
		return uuid;
	}
	/**
	 * Fills the caller's DateTime from the record, converting the zero-based month to one based,
	 * and returns TimeUtil's timestamp for it. The DateTime is overwritten, so one instance can be
	 * reused for every row.
	 */
	public static int packDate(DateTime dateTime, DiveRecord diveRecord)
	{
		dateTime.year = diveRecord.year;
	    dateTime.month = diveRecord.month + 1;
	    dateTime.dayOfMonth = diveRecord.day;
	    dateTime.hour = diveRecord.hour;
	    dateTime.minute = diveRecord.minute;
	    dateTime.second = diveRecord.second;
		return TimeUtil.toTimestamp(dateTime);
	}

    /**
     * Like findDiveId2, but the window bounds include seconds. Example: 10:30:00 with minutes 5
     * gives Entrytime from "10:25:00" to "10:35:00", both ends included. checkFinalized selects
     * rows with Status 2, otherwise any other status; the first matching ID or 0 is returned.
     */
    public final long findDiveId(SQLiteDatabase db, String tableName, DiveRecord diveRecord, int minutes, boolean checkFinalized)
    {
    	long result = 0;
    	Cursor diveCur = null;

    	if (db != null) {
        	int divetime = (diveRecord.hour * 60 + diveRecord.minute) * 60 + diveRecord.second;
        	// minutes is reused to hold the window width in seconds.
        	minutes *= 60;
        	int fromTime = divetime - minutes;
        	int upToTime = divetime + minutes;

    		stringBuilder.setLength(0);
    		stringBuilder.append("DiverID=");
    		stringBuilder.append(diveRecord.diverId);
    		stringBuilder.append(" AND Divedate='");
    		appendPadded(stringBuilder, diveRecord.year, 4);
    		stringBuilder.append("-");
    		appendPadded(stringBuilder, diveRecord.month + 1, 2);
    		stringBuilder.append("-");
    		appendPadded(stringBuilder, diveRecord.day, 2);
    		stringBuilder.append("' AND Entrytime>='");
    		appendPadded(stringBuilder, fromTime / 3600, 2);
    		stringBuilder.append(":");
    		appendPadded(stringBuilder, (fromTime / 60) % 60, 2);
    		stringBuilder.append(":");
    		appendPadded(stringBuilder, fromTime % 60, 2);
    		stringBuilder.append("' AND Entrytime<='");
    		appendPadded(stringBuilder, upToTime / 3600, 2);
    		stringBuilder.append(":");
    		appendPadded(stringBuilder, (upToTime / 60) % 60, 2);
    		stringBuilder.append(":");
    		appendPadded(stringBuilder, upToTime % 60, 2);
    		stringBuilder.append("'");
    		if (checkFinalized)
    			stringBuilder.append(" AND Status=");
    		else
    			stringBuilder.append(" AND Status!=");
			stringBuilder.append(2);

        	try {
            	diveCur = db.query(tableName, idColumns, stringBuilder.toString(), null, null, null, null);
            	if (diveCur.moveToNext()) {
            		result = diveCur.getLong(diveCur.getColumnIndex("ID"));
            	}
            	diveCur.close();
            	diveCur = null;
    		}
            catch (Exception e) {
                if (diveCur != null) {
                    diveCur.close();
                    diveCur = null;
                }
            }
    	}
    	return result;
    }
	/**
	 * Loads Place rows, optionally filtered and ordered, into places; clearSet empties the list
	 * and the suggestion cache first. Each place registers its texts as suggestions, gets its
	 * coordinates, pictures and preferred picture, and becomes the current site when its ID equals
	 * LogbookState's stamp.
	 */
	@Override
	synchronized public void importPlaces(ArrayList<Place> places, String sqlWhereClause, String orderBy, boolean clearSet)
	{
		if (places != null) {
	    	Place place;
	    	Cursor cursor = null;
	    	DateTime timeStamp = new DateTime();
	    	SQLiteDatabase db = openDatabase2();
            if (db != null) {
                LogbookState.tempFlag = true;

				if (clearSet) {
					// Clear the list
	                places.clear();
					SuggestionCache.getInstance().reset();
				}
		    	try {
	            	cursor = db.query("Place", null, sqlWhereClause, null, null, null, orderBy);
	            	while (cursor.moveToNext()) {
	            		place = new Place();
	            		place.id = cursor.getLong(cursor.getColumnIndex("ID"));
	            		place.type = cursor.getInt(cursor.getColumnIndex("Type"));
	            		place.rating = cursor.getInt(cursor.getColumnIndex("Rating"));
	            		place.water = cursor.getInt(cursor.getColumnIndex("Water"));
	            		place.maxDepth = cursor.getFloat(cursor.getColumnIndex("MaxDepth"));
	            		place.country = cursor.getString(cursor.getColumnIndex("Country"));
	            		place.site = cursor.getString(cursor.getColumnIndex("Place"));
	            		place.region = cursor.getString(cursor.getColumnIndex("Region"));
	            		place.waterName = cursor.getString(cursor.getColumnIndex("WaterName"));
	            		place.notes = cursor.getString(cursor.getColumnIndex("Comments"));
	            		place.difficulty = cursor.getString(cursor.getColumnIndex("Difficulty"));
						SuggestionCache.getInstance().setSelectedSite(place, false);
						SuggestionCache.getInstance().addCountry(place.country, false);
						SuggestionCache.getInstance().addSite(place.site, false);
						SuggestionCache.getInstance().addArchipelago(place.region, false);
						SuggestionCache.getInstance().addStretchWater(place.waterName, false);

            			// Lat, Lon and Altitude text are parsed first; a tp blob read next
            			// replaces the whole point.
            			place.dummyGClat = cursor.getString(cursor.getColumnIndex("Lat"));
            			place.dummyGClon = cursor.getString(cursor.getColumnIndex("Lon"));
            			place.dummyGCalt = cursor.getString(cursor.getColumnIndex("Altitude"));
            			if (place.dummyGClat != null)
            				place.tp.latitude = Units.parseCoordinate(place.dummyGClat);
            			if (place.dummyGClon != null)
            				place.tp.longitude = Units.parseCoordinate(place.dummyGClon);
            			if (place.dummyGCalt != null)
            				place.tp.altitude = (int)(Units.parseLengthInUnits(place.dummyGCalt, 0) * 100.0F);
	            		try {
		            		byte[] tpx = cursor.getBlob(cursor.getColumnIndex("tp"));
		            		if (tpx != null)
								place.tp = new GeoPoint(tpx, 0, true);
	            		}
	            		catch (Exception e) {

	            		}
	            		place.preferredMap = cursor.getString(cursor.getColumnIndex("MapPath"));
						// Missing UUIDs are filled while reading, so checkUpdateStatus can match
						// the place on a later import.
						assignUuid(db, cursor.getString(cursor.getColumnIndex("UUID")), "Place", place.id);
						places.add(place);
						// Keep the currently selected place in the site list
						if (place.id == LogbookState.getInstance().stamp) {
							LogbookState.getInstance().siteList.setCurrent(place);
						}

	            		loadPlacePictures(db, place);
	        			long picId = cursor.getLong(cursor.getColumnIndex("prefPicID"));
	        			place.prefPic = MediaIndex.findByIdentifier(place.pictures, picId);
	            	}
	    			cursor.close();
	    			cursor = null;
	    		} catch (Exception e)
	    		{
	                if (cursor != null) {
	                    cursor.close();
	                    cursor = null;
	                }
	    		}
		    	// Suggestion lists are sorted once after all places are added, not after each one.
		    	SuggestionCache.getInstance().sortAll();
	            db.close();
    			LogbookState.tempFlag = false;
            }
		}
	}
	// Looks up the row with the given UUID and keeps its ID in buddyId.
	// Returns 0 if no row matches,
	//         1 if the local row was updated before remoteUpdated,
	//         2 otherwise
	public final int checkUpdateStatus(SQLiteDatabase db, String table, String remoteUUID, String remoteUpdated)
	{
		int result = 0;

	   	Cursor cursor = null;

	   	if (db != null && remoteUUID != null && !remoteUUID.equals("")) {
			stringBuilder.setLength(0);
			// UUIDs are matched case-insensitively, and the value is bound, so no escaping is
			// needed.
			stringBuilder.append("UUID=? COLLATE NOCASE");
    		try {
            	cursor = db.query(table, buddyColumns, stringBuilder.toString(), new String[] { remoteUUID }, null, null, null);
            	if (cursor.moveToNext()) {
            		buddyId = cursor.getLong(cursor.getColumnIndex("ID"));
            		try {
            			String updated = cursor.getString(cursor.getColumnIndex("Updated"));
            			// Updated values are compared as text, which follows time order as long as
            			// both sides use the same zero-padded date-time layout. Example: a local
            			// value from 2020 against a remote one from 2021 gives 1, so the imported
            			// row replaces the local one.
            			result = updated.compareTo(remoteUpdated) < 0 ? 1 : 2;
            		}
            		catch (Exception e) {
            			// A NULL local Updated, or a null remoteUpdated, makes the comparison
            			// throw and counts as 2, keeping the local row.
            			result = 2;
            		}
				}
    			cursor.close();
    			cursor = null;
    		} catch (Exception e)
    		{
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
    		}
	   	}
		return result;
	}

    /**
     * Updates an existing Logbook row; passing false means Surfint is written only when surfaceInt
     * is not negative.
     */
    public final void saveDive(SQLiteDatabase db, DiveRecord diveRecord, DiveComputerInterface dc)
    {
    	writeDive(db, diveRecord, dc, false);
    }
    /**
     * Runs the dive UPDATE built by buildDiveUpdate, then stores the descent and ascent points as
     * blobs and fills a missing UUID. The row must already exist; the callers that add a dive
     * insert a bare row first.
     */
    public final void writeDive(SQLiteDatabase dataBase, DiveRecord diveRecord, DiveComputerInterface dc, boolean fromBucket)
    {

		if (dataBase == null)
			return;

		// fromBucket is passed on as forceSurfint.
		buildDiveUpdate(dataBase, diveRecord, dc, fromBucket);
	    try {
	            dataBase.execSQL(tempBuilder.toString());
	    } catch (SQLiteException ex) {
	    	ex.getMessage();
	    	ex.printStackTrace();
	    }

		// Binary track data is written through ContentValues

		if(diveRecord.tpDescent != null)
		{
			try {
	    		ContentValues args = new ContentValues();
	    		args.put("tpDescent", diveRecord.tpDescent.toBytes());
				stringBuilder.setLength(0);
				stringBuilder.append("ID=");
				stringBuilder.append(diveRecord.id);
				dataBase.update("Logbook", args, stringBuilder.toString(), null);
			}
			catch (Exception e) {}
		}
		if(diveRecord.tpAscent != null)
		{
			try {
	    		ContentValues args = new ContentValues();
	    		args.put("tpAscent", diveRecord.tpAscent.toBytes());
				stringBuilder.setLength(0);
				stringBuilder.append("ID=");
				stringBuilder.append(diveRecord.id);
				dataBase.update("Logbook", args, stringBuilder.toString(), null);
			}
			catch (Exception e) {}
		}
		// tempBuilder is free again once the dive UPDATE has run, so it is reused for the UUID
		// statement.
		tempBuilder.setLength(0);
		tempBuilder.append("UPDATE Logbook SET UUID='");
		tempBuilder.append(UUID.randomUUID().toString());
		tempBuilder.append("' WHERE ID=");
		tempBuilder.append(diveRecord.id);
		tempBuilder.append(" AND (UUID IS NULL OR UUID = '');");
	    try {
	            dataBase.execSQL(tempBuilder.toString());
	    } catch (SQLiteException ex) {
	    	ex.getMessage();
	    	ex.printStackTrace();
	    }
    }

	/**
	 * Loads the dive's pictures in SortOrd order, sending entries whose path contains Signature to
	 * dive.signatures and the rest to dive.pictures. Path must be non-null; a null makes the
	 * contains test throw and the catch ends the load.
	 */
	public final void loadDivePictures(SQLiteDatabase db, Dive dive)
	{
		if (dive != null && db != null)
		{
	    	Cursor cursor = null;
	    	try {
	    		stringBuilder.setLength(0);
	    		stringBuilder.append("LogID=");
	    		stringBuilder.append(dive.id);
	        	cursor = db.query("Pictures", null, stringBuilder.toString(), null, null, null, "SortOrd ASC");
	        	while (cursor.moveToNext()) {
	        		if (dive.pictures == null)
	        			dive.pictures = new Vector<Entry>();
					Entry thumbnail = new Entry();
					thumbnail.lastModified = cursor.getLong(cursor.getColumnIndex("ID"));
	        		thumbnail.path = cursor.getString(cursor.getColumnIndex("Path"));
					thumbnail.userComment = cursor.getString(cursor.getColumnIndex("Description"));
					if (thumbnail.path.contains("Signature"))
					{
	        			if (dive.signatures == null)
	        				dive.signatures = new Vector<Entry>();
	        			dive.signatures.add(thumbnail);
					}
					else
	        			dive.pictures.add(thumbnail);
					assignUuid(db, cursor.getString(cursor.getColumnIndex("UUID")), "Pictures", thumbnail.lastModified);
	        	}
	    		cursor.close();
	    		cursor = null;
	    	} catch (Exception e)
	    	{
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
	    	}
		}
	}
	/**
	 * Writes every column of an equipment item by its ID, then fills a missing UUID. Each of the
	 * three dates is written empty when its year is 0 or less, with an out-of-range month or day
	 * stored as 01.
	 */
	public final void updateEquipment(SQLiteDatabase db, EquipmentItem equipment)
	{
		if (db == null)
			return;

		stringBuilder.setLength(0);
		stringBuilder.append("UPDATE Equipment SET ");

		stringBuilder.append("Updated='");
		stringBuilder.append(TimeUtil.formatIsoNow());
		stringBuilder.append("'");

		stringBuilder.append(", DiverID=");
		stringBuilder.append(equipment.parentId);

		if (equipment.type != null) {
			stringBuilder.append(", Category='");
			stringBuilder.append(escapeQuotes(equipment.type));
			stringBuilder.append("'");
		}
		if (equipment.displayName != null) {
			stringBuilder.append(", Name='");
			stringBuilder.append(escapeQuotes(equipment.displayName));
			stringBuilder.append("'");
		}
		if (equipment.notes != null) {
			stringBuilder.append(", Manufacturer='");
			stringBuilder.append(escapeQuotes(equipment.notes));
			stringBuilder.append("'");
		}
		if (equipment.comment != null) {
			stringBuilder.append(", Object='");
			stringBuilder.append(escapeQuotes(equipment.comment));
			stringBuilder.append("'");
		}
		stringBuilder.append(", DateP='");
		// Example: year 2021, month index 5, day 15 gives "2021-06-15"; year 0 gives an empty
		// DateP.
		if (equipment.purchaseDates[0] > 0)
		{
			appendPadded(stringBuilder, equipment.purchaseDates[0], 4);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.expiryDates[0] >= 0 && equipment.expiryDates[0] < 12 ? equipment.expiryDates[0] + 1 : 1, 2);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.serviceDates[0] >= 1 && equipment.serviceDates[0] <= 31 ? equipment.serviceDates[0] : 1, 2);
		}
		stringBuilder.append("'");

		stringBuilder.append(", DateR='");
		if (equipment.purchaseDates[1] > 0)
		{
			appendPadded(stringBuilder, equipment.purchaseDates[1], 4);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.expiryDates[1] >= 0 && equipment.expiryDates[1] < 12 ? equipment.expiryDates[1] + 1 : 1, 2);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.serviceDates[1] >= 1 && equipment.serviceDates[1] <= 31 ? equipment.serviceDates[1] : 1, 2);
		}
		stringBuilder.append("'");

		stringBuilder.append(", DateRN='");
		if (equipment.purchaseDates[2] > 0)
		{
			appendPadded(stringBuilder, equipment.purchaseDates[2], 4);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.expiryDates[2] >= 0 && equipment.expiryDates[2] < 12 ? equipment.expiryDates[2] + 1 : 1, 2);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.serviceDates[2] >= 1 && equipment.serviceDates[2] <= 31 ? equipment.serviceDates[2] : 1, 2);
		}
		stringBuilder.append("'");

		if (equipment.code != null) {
			stringBuilder.append(", Serial='");
			stringBuilder.append(escapeQuotes(equipment.code));
			stringBuilder.append("'");
		}

		if (equipment.manufacturer != null) {
			stringBuilder.append(", Shop='");
			stringBuilder.append(escapeQuotes(equipment.manufacturer));
			stringBuilder.append("'");
		}
		if (equipment.model != null) {
			stringBuilder.append(", Price='");
			stringBuilder.append(escapeQuotes(equipment.model));
			stringBuilder.append("'");
		}
		if (equipment.title != null) {
			stringBuilder.append(", Comments='");
			stringBuilder.append(escapeQuotes(equipment.title));
			stringBuilder.append("'");
		}
		if (equipment.children != null) {
			// Info holds the comma-separated IDs of the child items
			stringBuilder.append(", Info='");
			// Example: children with IDs 4 and 9 give Info '4,9'; IDs are numbers, so no escaping
			// is needed. Without a children list, remark is written instead.
			for (int i = 0; i < equipment.children.size(); i++)
			{
				if (i > 0)
					stringBuilder.append(",");
				stringBuilder.append(equipment.children.get(i).serverId);
			}
			stringBuilder.append("'");
		}
		else if (equipment.remark != null) {
			stringBuilder.append(", Info='");
			stringBuilder.append(escapeQuotes(equipment.remark));
			stringBuilder.append("'");
		}
		stringBuilder.append(", prefPicID=");
		if (equipment.detail != null)
		{
			// Store a picture that has no record yet
			if (equipment.detail.lastModified == 0)
			{
				// Inserts the picture linked by EquipmentID; the new ID lands in lastModified
				// before it is appended, and pictureSqlBuilder leaves this statement intact.
				savePictureRecord(db, 0, 0, 0, 0, equipment.serverId, equipment.detail, equipment.detail.path);
			}
			stringBuilder.append(equipment.detail.lastModified);
		}
		else
			stringBuilder.append(0);
		stringBuilder.append(", RevInt=");
		stringBuilder.append(equipment.count);
		stringBuilder.append(", Inactive=");
		stringBuilder.append(equipment.flags);
		stringBuilder.append(", Weight=");
		stringBuilder.append(equipment.weight);
		stringBuilder.append(", TypeID=");
		stringBuilder.append(equipment.typeCode);
		stringBuilder.append(", Val1=");
		stringBuilder.append(equipment.volume);
		stringBuilder.append(", Val2=");
		stringBuilder.append(equipment.pressure);
		stringBuilder.append(", Val3=");
		stringBuilder.append(equipment.gasType);
		stringBuilder.append(" WHERE ID=");
		stringBuilder.append(equipment.serverId);

	    try {
	            db.execSQL(stringBuilder.toString());
	    } catch (SQLiteException ex) {
	    	ex.getMessage();
	    	ex.printStackTrace();
	    }
		stringBuilder.setLength(0);
		stringBuilder.append("UPDATE Equipment SET UUID='");
		stringBuilder.append(UUID.randomUUID().toString());
		stringBuilder.append("' WHERE ID=");
		stringBuilder.append(equipment.serverId);
		stringBuilder.append(" AND (UUID IS NULL OR UUID = '');");
	    try {
	            db.execSQL(stringBuilder.toString());
	    } catch (SQLiteException ex) {
	    	ex.getMessage();
	    	ex.printStackTrace();
	    }
	}
	/**
	 * When equipment management is enabled and the dive's suit text is not yet linked, links the
	 * dive to the suit item of that name, creating and storing one when none exists, marks the
	 * suit text as linked and saves the whole dive. Any exception is swallowed.
	 */
	public final void linkEquipmentToDive(SQLiteDatabase db, DiveRecord2 diverRecord, Dive dive)
	{
		try {
			// A suit text starting with a space has already been linked, so later loads neither
			// create nor link it again.
			if (PurchaseManager.getInstance().checkFeature("EQUIPMENT_MANAGEMENT", 0, 0, 0) &&
					diverRecord != null && dive != null && dive.divesuit != null &&
					dive.divesuit.length() > 0 && !dive.divesuit.startsWith(" ")) {
				boolean found = false;
				for (int j = 0; j < LogbookState.getInstance().equipmentList.count(); j++) {
					EquipmentItem equipment = LogbookState.getInstance().equipmentList.getAt(j);
					// Matched by exact suit name within the suit category; the first match is
					// used.
					if (equipment.type != null && equipment.type.equals(EquipmentItem.divesuitsLabel) &&
						equipment.displayName != null && equipment.displayName.equals(dive.divesuit)) {
						// Found equipment item --> link to dive
						dive.equipment.add(equipment);
						found = true;
						break;
					}
				}
				if (!found) {
					// Not found --> create item
					EquipmentItem equipment = new EquipmentItem(diverRecord, false);
					equipment.type = EquipmentItem.divesuitsLabel;
					equipment.displayName = dive.divesuit;
					LogbookState.getInstance().equipmentList.add(equipment);
					dive.equipment.add(equipment);
					if (db != null) {
		        		ContentValues args = new ContentValues();
		        		args.put("Category", equipment.type);
		            	// The bare row takes its ID from insert, and updateEquipment then writes
		            	// the other columns by that ID.
		            	equipment.serverId = db.insert("Equipment", null, args);
						updateEquipment(db, equipment);
					}
				}
				// A leading space marks the suit as linked to an equipment item
				dive.divesuit = " " + dive.divesuit;
				// Example: a suit text "7mm" is saved as " 7mm".
				if (db != null) {
					// saveDive with no computer writes every column, so the prefixed suit text and
					// the new equipment list are stored.
					saveDive(db, dive, null);
				}
			}
		}
		catch (Exception e) {
		}
	}
	/**
	 * Appends the diver's brevets to divers.samples and fills missing UUIDs; CertDate is parsed
	 * like other dates, with the month made zero based.
	 */
	public final void loadBrevets(SQLiteDatabase db, DiveRecord2 divers)
	{
		if (divers != null && db != null)
		{
	    	Cursor cursor = null;
	    	try {
	    		stringBuilder.setLength(0);
	    		stringBuilder.append("DiverID=");
	    		stringBuilder.append(divers.timestamp);
	        	// tableNames[3] is Brevets; rows come in SortOrd order, which updatePersonal
	        	// writes as list position.
	        	cursor = db.query(tableNames[3], null, stringBuilder.toString(), null, null, null, "SortOrd ASC");
	        	while (cursor.moveToNext()) {
					DiveInfo brevet = new DiveInfo(false);
					brevet.timestamp = cursor.getLong(cursor.getColumnIndex("ID"));
					brevet.title = cursor.getString(cursor.getColumnIndex("Brevet"));
					brevet.subtitle = cursor.getString(cursor.getColumnIndex("Org"));
					brevet.location = cursor.getString(cursor.getColumnIndex("Number"));
					brevet.dateText = cursor.getString(cursor.getColumnIndex("CertDate"));
					try {
						brevet.year = Integer.parseInt(PathUtil.getToken(brevet.dateText, 0, delimiters));
						brevet.month = Integer.parseInt(PathUtil.getToken(brevet.dateText, 1, delimiters)) - 1;
						brevet.day = Integer.parseInt(PathUtil.getToken(brevet.dateText, 2, delimiters));
						brevet.updateDateText();
					}
					catch (Exception e) { }
					brevet.remarks = cursor.getString(cursor.getColumnIndex("Instructor"));
					brevet.extraInfo = cursor.getString(cursor.getColumnIndex("InstructorNo"));

					// Scan paths become entries with lastModified set to 1; the text "null" counts
					// as no scan.
					String path = cursor.getString(cursor.getColumnIndex("Scan1Path"));
					if (path != null && !path.equals("null")) {
						brevet.startPoint = new Entry();
						brevet.startPoint.path = path;
						brevet.startPoint.lastModified = 1;
					}
					path = cursor.getString(cursor.getColumnIndex("Scan2Path"));
					if (path != null && !path.equals("null")) {
						brevet.endPoint = new Entry();
						brevet.endPoint.path = path;
						brevet.endPoint.lastModified = 1;
					}

					divers.samples.add(brevet);
					assignUuid(db, cursor.getString(cursor.getColumnIndex("UUID")), tableNames[3], brevet.timestamp);
	        	}
	    		cursor.close();
	    		cursor = null;
	    	} catch (Exception e)
	    	{
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
	    	}
		}
	}

    /**
     * Columns read by countDivesOnDate for the dive at a given position.
     */
    public static final String[] diveColumns = new String[] { "ID", "Entrytime", "Number" };
    /**
     * Columns checkDiver needs to rebuild the latest dive's UTC time.
     */
    public static final String[] timeColumns = new String[] { "Divedate", "Entrytime", "UTCoffset" };
    /**
     * Projection for findTankId and tankExists.
     */
    public static final String[] tankIdColumns = new String[] { "ID", "LogID", "TankID" };

    /**
     * Appends an equipment item's pictures, ordered by SortOrd, to its entries list, created on
     * the first row, and fills missing UUIDs.
     */
    public final void loadPictures(final SQLiteDatabase db, final EquipmentItem equipmentItem) {
        if (equipmentItem == null || db == null) {
            return;
        }
        Cursor cursor = null;
        try {
            this.sqlBuilder.setLength(0);
            this.sqlBuilder.append("EquipmentID=");
            this.sqlBuilder.append(equipmentItem.serverId);
            cursor = db.query("Pictures", null, this.sqlBuilder.toString(), null, null, null, "SortOrd ASC");
            while (cursor.moveToNext()) {
                if (equipmentItem.entries == null) {
                    equipmentItem.entries = new Vector<Entry>();
                }
                final Entry entry = new Entry();
                entry.lastModified = cursor.getLong(cursor.getColumnIndex("ID"));
                entry.path = cursor.getString(cursor.getColumnIndex("Path"));
                entry.userComment = cursor.getString(cursor.getColumnIndex("Description"));
                equipmentItem.entries.add(entry);
                this.assignUuid(db, cursor.getString(cursor.getColumnIndex("UUID")), "Pictures", entry.lastModified);
            }
            cursor.close();
        }
        catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the Logbook row with this UUID, ignoring case, copies its ID and DiverID into the dive
     * and returns whether a row was found.
     */
    @Override
    public boolean exportDiveTo(final String uuid, final Dive dive) {
        final SQLiteDatabase database = this.openDatabase2();
        boolean found = false;
        if (database != null) {
            Cursor cursor = null;
            try {
                this.sqlBuilder.setLength(0);
                this.sqlBuilder.append("UUID=? COLLATE NOCASE");
                cursor = database.query("Logbook", AppInitializer.diverIdColumns, this.sqlBuilder.toString(), new String[] { uuid }, null, null, null);
                if (cursor.moveToNext()) {
                    dive.id = cursor.getLong(cursor.getColumnIndex("ID"));
                    dive.diverId = cursor.getLong(cursor.getColumnIndex("DiverID"));
                    found = true;
                }
                cursor.close();
            }
            catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            database.close();
        }
        return found;
    }

    /**
     * Returns the ID of the first Place whose UUID contains uuidPart followed by a hyphen, or 0.
     * Example: "abcd1234" matches a UUID starting "abcd1234-". The part is bound, but percent and
     * underscore in it still act as wildcards.
     */
    @Override
    public long findDiverId(final String uuidPart) {
        final SQLiteDatabase database = this.openDatabase2();
        long id = 0L;
        if (database != null && uuidPart != null) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT ID FROM Place WHERE UUID LIKE '%' || ? || '-%'", new String[] { uuidPart });
                if (cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex("ID"));
                }
                cursor.close();
            }
            catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            database.close();
        }
        return id;
    }

    /**
     * True when table has a row with this ID; false on a null database or any error.
     */
    private boolean rowExists(final SQLiteDatabase sqLiteDatabase, final String table, final long id) {
        boolean exists = false;
        if (sqLiteDatabase == null) {
            return false;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("ID=");
        this.sqlBuilder.append(id);
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query(table, AppInitializer.idColumns, this.sqlBuilder.toString(), null, null, null, null);
            exists = cursor.moveToNext();
            cursor.close();
            return exists;
        }
        catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return exists;
        }
    }

    // Uses the second lookup only when the first one finds no dive.
    public final long resolveDiveId(final SQLiteDatabase sqLiteDatabase, final String table, final DiveRecord dive, final int minutes, final boolean flag) {
        // findDiveId builds its window to the second, while findDiveId2 drops the seconds and
        // compares HH:MM bounds, so a dive just outside one window can fall inside the other.
        final long diveId = this.findDiveId(sqLiteDatabase, table, dive, minutes, flag);
        if (diveId != 0L) {
            return diveId;
        }
        return this.findDiveId2(sqLiteDatabase, table, dive, minutes, flag);
    }

    // Counts the diver's dives on the given date and fills in the one at the given 1-based position.
    public final int countDivesOnDate(final SQLiteDatabase sqLiteDatabase, final String table, final int index, final DiveRecord deviceInfo) {
        // Example: with three Status 0 dives on the date and index 2, the second by entry time
        // fills id, region (its Entrytime text) and number, and 3 is returned. An index past the
        // count leaves deviceInfo untouched.
        int count = 0;
        if (sqLiteDatabase == null) {
            return 0;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("DiverID=");
        this.sqlBuilder.append(deviceInfo.diverId);
        this.sqlBuilder.append(" AND Divedate='");
        appendPadded(this.sqlBuilder, deviceInfo.year, 4);
        this.sqlBuilder.append("-");
        appendPadded(this.sqlBuilder, deviceInfo.month + 1, 2);
        this.sqlBuilder.append("-");
        appendPadded(this.sqlBuilder, deviceInfo.day, 2);
        this.sqlBuilder.append("'");
        this.sqlBuilder.append(" AND Status=");
        this.sqlBuilder.append(0);
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query(table, AppInitializer.diveColumns, this.sqlBuilder.toString(), null, null, null, AppInitializer.ascOrder);
            while (cursor.moveToNext()) {
                ++count;
                if (count == index) {
                    deviceInfo.id = cursor.getLong(cursor.getColumnIndex("ID"));
                    deviceInfo.region = cursor.getString(cursor.getColumnIndex("Entrytime"));
                    deviceInfo.number = cursor.getInt(cursor.getColumnIndex("Number"));
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public int getDiveStatus(DiveRecord deviceInfo) {
        final SQLiteDatabase sqLiteDatabase = this.openDatabase2();
        if (sqLiteDatabase == null) {
            return 0;
        }
        try {
            this.sqlBuilder.setLength(0);
            this.sqlBuilder.append("UPDATE Logbook SET ");
            this.sqlBuilder.append("Profile='");
            this.sqlBuilder.append(deviceInfo.profile);
            this.sqlBuilder.append("'");
            this.sqlBuilder.append(", Profile2='");
            if (deviceInfo.profile2 != null) {
                this.sqlBuilder.append(deviceInfo.profile2);
            }
            this.sqlBuilder.append("'");
            this.sqlBuilder.append(", Profile3='");
            if (deviceInfo.profile3 != null) {
                this.sqlBuilder.append(deviceInfo.profile3);
            }
            this.sqlBuilder.append("'");
            this.sqlBuilder.append(", Profile4='");
            if (deviceInfo.profile4 != null) {
                this.sqlBuilder.append(deviceInfo.profile4);
            }
            this.sqlBuilder.append("'");
            this.sqlBuilder.append(", Profile10='");
            if (deviceInfo.profile10 != null) {
                this.sqlBuilder.append(deviceInfo.profile10);
            }
            this.sqlBuilder.append("'");
            this.sqlBuilder.append(", ProfileInt=");
            this.sqlBuilder.append(deviceInfo.profileInterval);
            this.sqlBuilder.append(", Updated='");
            this.sqlBuilder.append(TimeUtil.formatIsoNow());
            this.sqlBuilder.append("'");
            this.sqlBuilder.append(" WHERE ID=");
            this.sqlBuilder.append(deviceInfo.id);
            sqLiteDatabase.execSQL(this.sqlBuilder.toString());
        }
        catch (SQLiteException ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
        return 0;
    }

    @Override
    public int checkDiver(final DiveRecord2 diver, final DateTime dateTime) {
        if (diver == null) {
            return 0;
        }
        final SQLiteDatabase database = this.openDatabase2();
        int timestamp = 0;
        if (database != null) {
            this.sqlBuilder.setLength(0);
            this.sqlBuilder.append("DiverID=");
            this.sqlBuilder.append(diver.timestamp);
            this.sqlBuilder.append(" AND Status=");
            this.sqlBuilder.append(1);
            Cursor cursor = null;
            try {
                cursor = database.query("Logbook", AppInitializer.timeColumns, this.sqlBuilder.toString(), null, null, null, AppInitializer.dateOrderDesc);
                if (cursor.moveToNext()) {
                    final String date = cursor.getString(cursor.getColumnIndex("Divedate"));
                    if (date != null) {
                        try {
                            dateTime.year = Integer.parseInt(PathUtil.getToken(date, 0, AppInitializer.delimiters));
                            dateTime.month = Integer.parseInt(PathUtil.getToken(date, 1, AppInitializer.delimiters));
                            dateTime.dayOfMonth = Integer.parseInt(PathUtil.getToken(date, 2, AppInitializer.delimiters));
                        }
                        catch (Exception ex) {}
                    }
                    final String time = cursor.getString(cursor.getColumnIndex("Entrytime"));
                    if (time != null) {
                        try {
                            dateTime.hour = Integer.parseInt(PathUtil.getToken(time, 0, AppInitializer.delimiters));
                            dateTime.minute = Integer.parseInt(PathUtil.getToken(time, 1, AppInitializer.delimiters));
                            dateTime.second = Integer.parseInt(PathUtil.getToken(time, 2, AppInitializer.delimiters));
                        }
                        catch (Exception ex2) {}
                    }
                    // UTC offset is stored in minutes
                    final int offsetSeconds = cursor.getInt(cursor.getColumnIndex("UTCoffset")) * 60;
                    // Example: a local time with UTCoffset 120 gives the local timestamp minus
                    // 7200 seconds.
                    timestamp = TimeUtil.toTimestamp(dateTime) - offsetSeconds;
                }
                cursor.close();
            }
            catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            database.close();
        }
        return timestamp;
    }

    /**
     * Looks up, without inserting, the first Place whose columns equal every non-null argument;
     * returns 0 when none match or all four are null. Uses the caller's connection when given,
     * otherwise opens and closes its own.
     */
    @Override
    public long addRecord(final SQLiteDatabase sqLiteDatabase, final String place, final String region, final String country, final String waterName) {
        SQLiteDatabase database = sqLiteDatabase;
        if (database == null) {
            database = this.openDatabase2();
        }
        long id = 0L;
        if (database == null) {
            return 0L;
        }
        this.sqlBuilder.setLength(0);
        // Tracks whether a condition was appended, so the next one is joined with AND and a query
        // with no condition is skipped.
        boolean hasCondition = false;
        if (place != null) {
            this.sqlBuilder.append("Place='");
            this.sqlBuilder.append(this.escapeQuotes(place));
            this.sqlBuilder.append("'");
            hasCondition = true;
        }
        if (region != null) {
            if (hasCondition) {
                this.sqlBuilder.append(" AND ");
            }
            this.sqlBuilder.append("Region='");
            this.sqlBuilder.append(this.escapeQuotes(region));
            this.sqlBuilder.append("'");
            hasCondition = true;
        }
        if (country != null) {
            if (hasCondition) {
                this.sqlBuilder.append(" AND ");
            }
            this.sqlBuilder.append("Country='");
            this.sqlBuilder.append(this.escapeQuotes(country));
            this.sqlBuilder.append("'");
            hasCondition = true;
        }
        if (waterName != null) {
            if (hasCondition) {
                this.sqlBuilder.append(" AND ");
            }
            this.sqlBuilder.append("WaterName='");
            this.sqlBuilder.append(this.escapeQuotes(waterName));
            this.sqlBuilder.append("'");
            hasCondition = true;
        }
        Cursor cursor = null;
        if (hasCondition) {
            try {
                cursor = database.query("Place", AppInitializer.idColumns, this.sqlBuilder.toString(), null, null, null, null);
                if (cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex("ID"));
                }
                cursor.close();
            }
            catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Only close a database that was opened here
        if (sqLiteDatabase == null) {
            database.close();
        }
        return id;
    }

    /**
     * Writes a tank's row by its ID, then fills a missing UUID. Without a dive computer every
     * column is written; with one, its capability answers decide which groups of columns are
     * overwritten, and Tanktype and BreathingTime keep their stored values.
     */
    public final void updateTank(final SQLiteDatabase sqLiteDatabase, final DiveRecord deviceInfo, final TankInfo tank, DiveComputerInterface diveComputerInterface) {
        if (sqLiteDatabase == null) {
            return;
        }
        boolean writeSupplyType = true;
        final boolean fromComputer = diveComputerInterface != null;
        // Each capability answer gates one group: pressures, tank size, O2 and supply type; a null
        // computer lets every group through.
        final boolean writePressure = diveComputerInterface == null || diveComputerInterface.isAborted();
        final boolean writeTankSize = diveComputerInterface == null || diveComputerInterface.isBusy();
        final boolean writeO2 = diveComputerInterface == null || diveComputerInterface.hasProfile();
        if (diveComputerInterface != null && !diveComputerInterface.hasTankData()) {
            writeSupplyType = false;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Tank SET ");
        this.sqlBuilder.append("LogID=");
        this.sqlBuilder.append(deviceInfo.id);
        // TankID and SortOrd both take the tank's number, so tanks sort in numbering order.
        this.sqlBuilder.append(", TankID=");
        this.sqlBuilder.append(tank.count);
        this.sqlBuilder.append(", SortOrd=");
        this.sqlBuilder.append(tank.count);
        if (tank.note != null) {
            this.sqlBuilder.append(", Name='");
            this.sqlBuilder.append(this.escapeQuotes(tank.note));
            this.sqlBuilder.append("'");
        }
        if (writePressure) {
            this.sqlBuilder.append(", PresS=");
            this.sqlBuilder.append(tank.startPressure);
            this.sqlBuilder.append(", PresE=");
            this.sqlBuilder.append(tank.endPressure);
            this.sqlBuilder.append(", PresW=");
            this.sqlBuilder.append(tank.getWorkingPressure());
        }
        if (writeO2) {
            this.sqlBuilder.append(", O2=");
            this.sqlBuilder.append(tank.oxygenPercent2);
        }
        this.sqlBuilder.append(", He=");
        this.sqlBuilder.append(tank.heliumPercent);
        if (!fromComputer) {
            this.sqlBuilder.append(", Tanktype=");
            this.sqlBuilder.append(tank.gasMixIndex);
        }
        if (writeTankSize) {
            this.sqlBuilder.append(", Tanksize=");
            this.sqlBuilder.append(tank.volume);
        }
        if (writeSupplyType) {
            this.sqlBuilder.append(", SupplyType=");
            this.sqlBuilder.append(tank.tankConfig);
        }
        // With a computer, DivePhase and the weight are written only when the phase is above 0.
        if (!fromComputer || tank.tankApplication > 0) {
            this.sqlBuilder.append(", DivePhase=");
            this.sqlBuilder.append(tank.tankApplication);
            this.sqlBuilder.append(", Weight=");
            this.sqlBuilder.append(tank.heliumStart);
        }
        if (!fromComputer) {
            this.sqlBuilder.append(", BreathingTime=");
            this.sqlBuilder.append(tank.tankStatus);
        }
        this.sqlBuilder.append(", Updated='");
        this.sqlBuilder.append(TimeUtil.formatIsoNow());
        this.sqlBuilder.append("'");
        this.sqlBuilder.append(" WHERE ID=");
        // startTime holds the Tank row ID set by loadTanks, findTankId or saveTank.
        this.sqlBuilder.append(tank.startTime);
        try {
            sqLiteDatabase.execSQL(this.sqlBuilder.toString());
        }
        catch (SQLiteException ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
        // Give the tank row a UUID if it has none yet
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Tank SET UUID='");
        this.sqlBuilder.append(UUID.randomUUID().toString());
        this.sqlBuilder.append("' WHERE ID=");
        this.sqlBuilder.append(tank.startTime);
        this.sqlBuilder.append(" AND (UUID IS NULL OR UUID = '');");
        try {
            sqLiteDatabase.execSQL(this.sqlBuilder.toString());
        }
        catch (SQLiteException ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }

    /**
     * Returns a Tank row ID for the dive and tank: by the known row ID when startTime is set, else
     * by TankID. Example: LogID 55 and a tank with startTime 0 and count 2 give LogID=55 AND
     * TankID=2. With both arguments null nothing is queried and 0 is returned.
     */
    public final long findTankId(final SQLiteDatabase sqLiteDatabase, final DiveRecord deviceInfo, final TankInfo tank) {
        long id = 0L;
        if (sqLiteDatabase == null) {
            return 0L;
        }
        this.sqlBuilder.setLength(0);
        boolean hasCondition = false;
        if (deviceInfo != null) {
            this.sqlBuilder.append("LogID=");
            this.sqlBuilder.append(deviceInfo.id);
            hasCondition = true;
        }
        if (tank != null) {
            if (hasCondition) {
                this.sqlBuilder.append(" AND ");
            }
            if (tank.startTime != 0L) {
                this.sqlBuilder.append("ID=");
                this.sqlBuilder.append(tank.startTime);
            }
            else {
                this.sqlBuilder.append("TankID=");
                this.sqlBuilder.append(tank.count);
            }
            hasCondition = true;
        }
        Cursor cursor = null;
        if (hasCondition) {
            try {
                cursor = sqLiteDatabase.query("Tank", AppInitializer.tankIdColumns, this.sqlBuilder.toString(), null, null, null, null);
                if (cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex("ID"));
                }
                cursor.close();
            }
            catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    // The schema name refers to an attached database; a negative tank id matches any tank of the dive.
    public final boolean tankExists(final SQLiteDatabase sqLiteDatabase, final String schemaName, final long logId, final int tankId) {
        boolean exists = false;
        if (sqLiteDatabase == null) {
            return false;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("LogID=");
        this.sqlBuilder.append(logId);
        if (tankId >= 0) {
            this.sqlBuilder.append(" AND TankID=");
            this.sqlBuilder.append(tankId);
        }
        Cursor cursor = null;
        try {
            // queryDives passes main or import here, so the same check runs against either
            // attached database.
            cursor = sqLiteDatabase.query(schemaName + ".Tank", AppInitializer.tankIdColumns, this.sqlBuilder.toString(), null, null, null, null);
            exists = cursor.moveToNext();
            cursor.close();
        }
        catch (Exception ex) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Returns the ID of the first Shop with exactly this name, or 0; the name is bound, so quotes
     * need no escaping.
     */
    public final long findShopId(final SQLiteDatabase sqLiteDatabase, final String shopName) {
        long id = 0L;
        if (sqLiteDatabase == null) {
            return 0L;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("ShopName=?");
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query("Shop", AppInitializer.idColumns, this.sqlBuilder.toString(), new String[] { shopName }, null, null, null);
            if (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("ID"));
            }
            cursor.close();
            return id;
        }
        catch (Exception ex) {
            if (cursor != null) {
                cursor.close();
            }
            return id;
        }
    }

    public final String getShopName(final SQLiteDatabase sqLiteDatabase, final long id) {
        // An empty string, not null, is returned when no row matches, so a dive whose ShopID has
        // no row gets an empty shop name.
        String shopName = "";
        if (sqLiteDatabase == null) {
            return "";
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("ID=");
        this.sqlBuilder.append(id);
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query("Shop", AppInitializer.shopColumns, this.sqlBuilder.toString(), null, null, null, null);
            if (cursor.moveToNext()) {
                shopName = cursor.getString(cursor.getColumnIndex("ShopName"));
            }
            cursor.close();
            return shopName;
        }
        catch (Exception ex) {
            if (cursor != null) {
                cursor.close();
            }
            return shopName;
        }
    }

    /**
     * Sets the shop name, bound rather than escaped, and Updated by ID, then fills a missing UUID.
     */
    public final void updateShopName(final SQLiteDatabase sqLiteDatabase, final long id, final String shopName) {
        if (sqLiteDatabase == null) {
            return;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Shop SET ");
        this.sqlBuilder.append("ShopName=?");
        this.sqlBuilder.append(", Updated='");
        this.sqlBuilder.append(TimeUtil.formatIsoNow());
        this.sqlBuilder.append("'");
        this.sqlBuilder.append(" WHERE ID=");
        this.sqlBuilder.append(id);
        try {
            sqLiteDatabase.execSQL(this.sqlBuilder.toString(), new Object[] { shopName });
        }
        catch (SQLiteException ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
        // Give the shop row a UUID if it has none yet
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Shop SET UUID='");
        this.sqlBuilder.append(UUID.randomUUID().toString());
        this.sqlBuilder.append("' WHERE ID=");
        this.sqlBuilder.append(id);
        this.sqlBuilder.append(" AND (UUID IS NULL OR UUID = '');");
        try {
            sqLiteDatabase.execSQL(this.sqlBuilder.toString());
        }
        catch (SQLiteException ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }

    // Returns the new UUID when the row had none, otherwise null.
    public final String assignUuid(final SQLiteDatabase sqLiteDatabase, final String currentUuid, final String table, final long id) {
        // A non-empty UUID is left alone and nothing is written.
        if (currentUuid != null && !currentUuid.equals("")) {
            return null;
        }
        // Builds in sqlBuilder, so a caller must not be in the middle of a sqlBuilder statement
        // when calling this.
        final String uuid = UUID.randomUUID().toString();
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE ");
        this.sqlBuilder.append(table);
        this.sqlBuilder.append(" SET UUID='");
        this.sqlBuilder.append(uuid);
        this.sqlBuilder.append("' WHERE ID=");
        this.sqlBuilder.append(id);
        try {
            sqLiteDatabase.execSQL(this.sqlBuilder.toString());
            return uuid;
        }
        catch (SQLiteException ex) {
            return uuid;
        }
    }

    // Returns 2 and stores the buddy's ID when a buddy with these names exists, otherwise 0.
    public final int findBuddyId(final SQLiteDatabase sqLiteDatabase, final String firstName, final String lastName) {
        Cursor cursor = null;
        if (sqLiteDatabase == null) {
            return 0;
        }
        int result = 0;
        this.sqlBuilder.setLength(0);
        // Names are compared exactly, including case; a null name makes the bind throw and the
        // method return 0.
        this.sqlBuilder.append("FirstName=? AND LastName=?");
        try {
            cursor = sqLiteDatabase.query("Buddy", AppInitializer.buddyColumns, this.sqlBuilder.toString(), new String[] { firstName, lastName }, null, null, null);
            if (cursor.moveToNext()) {
                this.buddyId = cursor.getLong(cursor.getColumnIndex("ID"));
                // 2 is the same code checkUpdateStatus uses for keep the local row, which is how
                // queryDives treats it.
                result = 2;
            }
            cursor.close();
        }
        catch (Exception ex) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Opens the logbook file at DiveDatabase.path with every table created and pending upgrades
     * applied; each caller closes what it gets.
     */
    private SQLiteDatabase openDatabase2() {
        return this.openOrCreateDatabase(DiveDatabase.path, null, AppInitializer.createTableSql);
    }

    @Override
    public String getDiverName(final DiveRecord2 diver) {
        String string = null;
        if (diver != null) {
            final SQLiteDatabase database = this.openDatabase2();
            if (database != null) {
                Cursor cursor = null;
                try {
                    cursor = database.query("Personal", null, String.format("ID=%d", Long.valueOf(diver.timestamp)), null, null, null, null);
                    if (cursor.moveToNext()) {
                        string = cursor.getString(cursor.getColumnIndex("importedFromFile"));
                    }
                    cursor.close();
                }
                catch (Exception ex) {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                database.close();
            }
        }
        return string;
    }


	@Override
	public long saveDiverRow(DiveRecord2 record, boolean unused)
	{
		if (record == null)
		{
			return 0;
		}

		SQLiteDatabase database = openDatabase2();

		if (database == null)
		{
			return 0;
		}

		long result = 0;

		try
		{
			// A record whose row exists, or with any other diveNumber, takes the update branch,
			// where updateDiver writes nothing for values other than 0 and 1.
			if (record.diveNumber == 0 && 
				!rowExists(database, "Personal", record.timestamp))
			{
				ContentValues values = new ContentValues();
				values.put("FirstName", record.name);				
				long timestamp = database.insert("Personal", null, values);
				record.timestamp = timestamp;
				result = timestamp;
				sqlBuilder.setLength(0);
				sqlBuilder.append(record.name);

				if (unused)
				{
					sqlBuilder.append(record.timestamp);
				}

				record.name = sqlBuilder.toString();
				updateDiver(database, record);
			}
			else if (record.diveNumber == 1 &&
					!rowExists(database, "Buddy", record.timestamp))
			{
				ContentValues values = new ContentValues();
				values.put("FirstName", record.name);
				long timestamp = database.insert("Buddy", null, values);
				record.timestamp = timestamp;
				result = timestamp;
				sqlBuilder.setLength(0);
				sqlBuilder.append(record.name);

				if (unused)
				{
					sqlBuilder.append(record.timestamp);
				}

				record.name = sqlBuilder.toString();
				updateDiver(database, record);
			}
			else
			{
				updateDiver(database, record);
			}
		}
		catch (SQLiteException exception)
		{
			exception.getMessage();
			exception.printStackTrace();
		}

		if (database != null)
		{
			database.close();
		}

		// After the connection is closed, an attached site item is saved through getSegmentCount,
		// which opens its own connection.
		if (record.site != null)
		{
			getSegmentCount(record.site);
		}

		return result;
	}

	public final String getColumnNames(SQLiteDatabase database, String table)
	{
		String format = String.format("PRAGMA table_info(%s)", table);
		Cursor cursor = database.rawQuery(format, null);
		String result = "";		

		if (cursor.moveToFirst())
		{
			do
			{
				if (!cursor.getString(1).equals("ID"))
				{
					result += cursor.getString(1);
					result += ", ";
				}
			}
			while (cursor.moveToNext());

			// Trim trailing ", "
			try
			{
				result = result.substring(0, result.length() - 2);
			}
			catch (Exception error) {}
		}

		cursor.close();
		return result;
	}

	@Override
	public void deleteDiverById(long id)
	{
		SQLiteDatabase database = openDatabase2();

		if (database != null)
		{
			try
			{
				String query = String.format("DELETE FROM Pictures WHERE ID=%d", id);
				database.execSQL(query);
			}
			catch (SQLiteException exception)
			{
				exception.getMessage();
				exception.printStackTrace();
			}

			database.close();
		}
	}

	@Override
	public int saveDive(DiveRecord record)
	{
		return upsertDive(record, false, null, false);
	}

	@Override
	public int upsertDive(DiveRecord record, 
		boolean saveIfNew, 
		DiveComputerInterface computer,
		boolean forceInsert)
	{
		if (record == null)
		{
			return 0;
		}

		SQLiteDatabase database = openDatabase2();

		if (database == null)
		{
			return 0;
		}

		int result = 0;

		try
		{
			if (saveIfNew)
			{
				// A Status 2 dive within the computer's retry window ends the call at once, tanks
				// included.
				if (!forceInsert && 
					computer != null && 
					resolveDiveId(database, "Logbook", record, computer.getRetries(), true) != 0)
				{
					database.close();
					return 0;
				}

				// getRetries is used as the window width in minutes for the time lookups.
				int retries = computer == null ? 0 : computer.getRetries();
				long id = resolveDiveId(database, "Logbook", record, retries, false);

				if (id != 0)
				{
					// A dive already present is overwritten only when forced or when no computer
					// is given; otherwise result stays 0.
					if (forceInsert || computer == null)
					{
						result = 2;
						record.id = id;
						saveDive(database, record, computer);
					}
				}
				else
				{
					// New dives are inserted with only Number, then writeDive fills every column
					// with Surfint forced and no computer filter.
					result = 1;
					ContentValues values = new ContentValues();
					values.put("Number", record.number);
					long timestamp = database.insert("Logbook", null, values);
					record.id = timestamp;
					writeDive(database, record, null, true);
				}
			}
			else
			{
				// Without saveIfNew, the record's own ID decides between update and insert.
				if (rowExists(database, "Logbook", record.id))
				{
					result = 2;
					saveDive(database, record, computer);
				}
				else
				{
					result = 1;
					ContentValues values = new ContentValues();
					values.put("Number", record.number);
					record.id = database.insert("Logbook", null, values);
					writeDive(database, record, null, true);
				}
			}

			// Reached by every branch that does not return early, and uses the record's current
			// ID.
			saveTanks(database, record, computer);
		}
		catch (SQLiteException exception)
		{
			exception.getMessage();
			exception.printStackTrace();
		}

		database.close();		
		return result;
	}

	/**
	 * Resolves each tank's row ID, then inserts or updates it, and finally deletes the tanks the
	 * user removed and clears that list.
	 */
	public final void saveTanks(
		SQLiteDatabase database,
		DiveRecord dive,
		DiveComputerInterface computer)
	{
		for (int i = 0; i < dive.tanks.size(); i++)
		{
			TankInfo tank = dive.tanks.get(i);
			// findTankId returns 0 when no row matches, which makes saveTank insert a new one.
			tank.startTime = findTankId(database, dive, tank);
			saveTank(database, dive, tank, computer);
		}

		for (int i = 0; i < dive.tanksDeleted.size(); i++)
		{
			TankInfo tank = dive.tanksDeleted.get(i);
			deleteTank(database, tank);
		}

		dive.tanksDeleted.clear();
	}

	@Override
	public int getSegmentCount(EquipmentItem item)
	{
		if (item == null)
		{
			return 0;
		}

		SQLiteDatabase database = openDatabase2();

		if (database == null)
		{
			return 0;
		}

		int count = 0;

		try
		{
			if (!rowExists(database, "Equipment", item.serverId))
			{
				count = 1;
				ContentValues values = new ContentValues();
				values.put("Category", item.type);
				long timestamp = database.insert("Equipment", null, values);
				item.serverId = timestamp;
			}
			else
			{
				count = 2;
			}

			updateEquipment(database, item);
		}
		catch (SQLiteException exception)
		{
			exception.getMessage();
			exception.printStackTrace();
		}

		database.close();
		return count;
	}

	@Override
	public void exportSelected(
		TreeSet<DiveRecord> selectedItems,
		DiveComputerInterface computer,
		ProgressListener listener)
	{
		Iterator<DiveRecord> iterator = selectedItems.iterator();
		SQLiteDatabase database = openDatabase2();
		long id = 0;

		if (database == null)
		{
			return;
		}

		int day = -1;
		// diveNum is the 1-based position among the day's stored dives, advanced only when a dive
		// matched by position.
		int diveNum = 1;

		for (int i = 0; iterator.hasNext(); i++)
		{
			DiveRecord dive = iterator.next();

			if (day == -1)
			{
				day = dive.day;
			}
			else if (day != dive.day)
			{
				// Only the day of month is compared, so consecutive dives on the 3rd of two
				// different months keep the same count.
				day = dive.day;
				diveNum = 1;
			}

			// Every dive is assigned to the currently selected diver before any lookup.
			dive.diverId = LogbookState.getInstance().selectedDiver.timestamp;

			int retries = computer == null ? 0 : computer.getRetries();
			id = resolveDiveId(database, "Logbook", dive, retries, false);

			if (id > 0) // Dive already in database
			{
				dive.importFlag = 2;
				dive.selected = false;
			}
			else
			{
				// Fills dive.id, Entrytime text and number from the stored dive at position
				// diveNum on that date, if there is one.
				countDivesOnDate(database, "Logbook", diveNum, dive);

				if (dive.id > 0)
				{
					dive.importFlag = 4;
					dive.selected = true;
					diveNum++;
				}
				else
				{
					retries = computer == null ? 0 : computer.getRetries();

					if (resolveDiveId(database, "Logbook", dive, retries, true) != 0)
					{
						dive.importFlag = 0;
						dive.selected = false;
					}
					else
					{
						dive.importFlag = 8;
						dive.selected = true;
					}
				}
			}

			if (listener != null)
			{
				// Example: with four dives the listener gets 25, 50, 75 and 100.
				listener.onProgress((i + 1) * 100 / selectedItems.size());
			}
		}

		database.close();	
	}

	// Appends the value left-padded with zeros to the given number of digits.
	public static void appendPadded(StringBuilder builder, int value, int digits)
	{
		// Counts the decimal digits of value, then pads. Examples: (7, 2) gives "07", (2024, 4)
		// gives "2024", (12345, 4) gives "12345" with no truncation.
		int valueDigits = 1;
		int threshold = 10;

		while (value >= threshold)
		{
			threshold *= 10;
			valueDigits++;
		}

		for (int i = 0; i < digits - valueDigits; i++)
		{
			builder.append('0');
		}

		builder.append(value);
	}

	// Builds the UPDATE statement for the dive into tempBuilder; with a computer
	// given, only the columns it supports are written.
	public void buildDiveUpdate(
		SQLiteDatabase database,
		DiveRecord dive, 
		DiveComputerInterface computer,
		boolean forceSurfint)
	{
		// A computer being given means only device-reported columns are written; user-entered
		// columns such as place, rating, comments and buddies keep their stored values.
		boolean criteriaExist = computer != null;
		// Each flag comes from one capability answer of the computer and is true when there is
		// none.
		boolean pressureExists = computer == null ? true : computer.isAborted();
		// Reads the first tank, so with a busy computer the dive must have at least one tank.
		boolean tanksizeExists = computer == null ? true : (computer.isBusy() && dive.tanks.get(0).volume > 0);
		boolean tempExists = computer == null ? true : computer.isSupported();
		boolean o2Exists = computer == null ? true : computer.hasProfile();
		boolean waterExists = computer == null ? true : computer.isRealTime();
		boolean decoExists = computer == null ? true : computer.isValid();

		tempBuilder.setLength(0);

		tempBuilder.append("UPDATE Logbook SET ");
		tempBuilder.append("DiverID=");
		tempBuilder.append(dive.diverId);
		tempBuilder.append(", Status=");
		tempBuilder.append(dive.status);

		if (!criteriaExist)
		{
			tempBuilder.append(", PlaceID=");
			tempBuilder.append(dive.placeID);
		}

		if (!criteriaExist)
		{
			tempBuilder.append(", Number=");
			tempBuilder.append(dive.number);
		}

		// DiveNumInSession, date, time, UTC offset, duration and depths are written in every case.
		tempBuilder.append(", DiveNumInSession=");
		tempBuilder.append(dive.diveNumInSession);

		tempBuilder.append(", Divedate='");
		appendPadded(tempBuilder, dive.year, 4);
		tempBuilder.append("-");
		// Out-of-range date and time parts get defaults: month or day 01, hour, minute or second
		// 00. Example: hour 25 is stored as "00".
		appendPadded(tempBuilder, dive.month >= 0 && dive.month < 12 ? dive.month + 1 : 1, 2);
		tempBuilder.append("-");
		appendPadded(tempBuilder, (dive.day >= 1 && dive.day <= 31) ? dive.day : 1, 2);
		tempBuilder.append("'");

		tempBuilder.append(", Entrytime='");
		appendPadded(tempBuilder, (dive.hour >= 0 && dive.hour < 24) ? dive.hour : 0, 2);
		tempBuilder.append(":");
		appendPadded(tempBuilder, (dive.minute >= 0 && dive.minute < 60) ? dive.minute : 0, 2);
		tempBuilder.append(":");
		appendPadded(tempBuilder, (dive.second >= 0 && dive.second < 60) ? dive.second : 0, 2);
		tempBuilder.append("'");

		tempBuilder.append(", UTCoffset=");
		tempBuilder.append(dive.UTCoffset);
		tempBuilder.append(", Divetime=");
		tempBuilder.append(dive.duration);

		// Surfint is written as hours:minutes from minutes; e.g. 90 gives "1:30" and 605 gives
		// "10:05". A negative value skips the column unless forced.
		if (forceSurfint || dive.surfaceInt >= 0)
		{
			int mins = (int)dive.surfaceInt;

			tempBuilder.append(", Surfint='");
			tempBuilder.append(mins / 60);
			tempBuilder.append(":");
			appendPadded(tempBuilder, mins % 60, 2);
			tempBuilder.append("'");
		}

		if (dive.country != null && !criteriaExist)
		{
			tempBuilder.append(", Country='");
			tempBuilder.append(escapeQuotes(dive.country));
			tempBuilder.append("'");
		}
		
		if (dive.site != null && !criteriaExist)
		{
			tempBuilder.append(", Place='");
			tempBuilder.append(escapeQuotes(dive.site));
			tempBuilder.append("'");
		}

		if (dive.notes != null && !criteriaExist)
		{
			tempBuilder.append(", Comments='");
			tempBuilder.append(escapeQuotes(dive.notes));
			tempBuilder.append("'");
		}

		if (!criteriaExist)
		{
			tempBuilder.append(", Rating=");
			tempBuilder.append(dive.rating);
		}

		tempBuilder.append(", Depth=");
		tempBuilder.append(dive.maxDepth);

		tempBuilder.append(", DepthAvg=");
		tempBuilder.append(dive.avgDepth);

		// Only the first tank is mirrored into the Logbook tank columns; further tanks live in the
		// Tank table.
		if (pressureExists && dive.tanks.size() > 0)
		{
			tempBuilder.append(", PresS=");
			tempBuilder.append(dive.tanks.get(0).startPressure);
			tempBuilder.append(", PresE=");
			tempBuilder.append(dive.tanks.get(0).endPressure);
			tempBuilder.append(", PresW=");
			tempBuilder.append(dive.tanks.get(0).getWorkingPressure());			
		}
		else if (dive.tanks.size() == 0)
		{
			// PresW=-1 marks a dive without tanks, and loadDives then adds no tank from the
			// Logbook columns.
			tempBuilder.append(", PresW=-1");
		}

		if (tanksizeExists && dive.tanks.size() > 0)
		{
			tempBuilder.append(", Tanksize=");
			tempBuilder.append(dive.tanks.get(0).volume);
		}
			
		if (!criteriaExist && dive.tanks.size() > 0)
		{
			tempBuilder.append(", Tanktype=");
			tempBuilder.append(dive.tanks.get(0).gasMixIndex);
		}	

		if (!criteriaExist)
		{
			tempBuilder.append(", Weight=");
			tempBuilder.append(dive.weight);
		}

		if (!criteriaExist)
		{
			tempBuilder.append(", EquipWeight=");
			tempBuilder.append(dive.equipmentWeight);
		}

		// Watertemp takes tempBottom and Airtemp tempSurface, the same pairing loadDives reads
		// back.
		tempBuilder.append(", Watertemp=");
		tempBuilder.append(dive.tempBottom);

		if (tempExists)
		{
			tempBuilder.append(", Airtemp=");
			tempBuilder.append(dive.tempSurface);
		}

		// Heart rate and skin temperature values are written in every case, computer or not.
		tempBuilder.append(", AvgHR=");
		tempBuilder.append(dive.avgHeartRate);
		tempBuilder.append(", MaxHR=");
		tempBuilder.append(dive.maxHeartRate);
		tempBuilder.append(", MinHR=");
		tempBuilder.append(dive.minHeartRate);
		tempBuilder.append(", MinSkinTemp=");
		tempBuilder.append(dive.minSkinTemp);
		tempBuilder.append(", MaxSkinTemp=");
		tempBuilder.append(dive.maxSkinTemp);

		// O2 and MaxPPO2 need both the capability and at least one tank, since O2 comes from the
		// first tank.
		if (o2Exists && dive.tanks.size() > 0)
		{
			tempBuilder.append(", O2=");
			tempBuilder.append(dive.tanks.get(0).oxygenPercent2);
			tempBuilder.append(", MaxPPO2=");
			tempBuilder.append(dive.maxPPO2);
		}

		if (waterExists)
		{
			tempBuilder.append(", Water=");
			tempBuilder.append(dive.water);
		}

		if (dive.visibility != null && !criteriaExist)
		{
			tempBuilder.append(", VisHor='");
			tempBuilder.append(escapeQuotes(dive.visibility));
			tempBuilder.append("'");
		}

		if (dive.current != null && !criteriaExist)
		{
			tempBuilder.append(", UWCurrent='");
			tempBuilder.append(escapeQuotes(dive.current));
			tempBuilder.append("'");
		}

		if (dive.weather != null && !criteriaExist)
		{
			tempBuilder.append(", Weather='");
			tempBuilder.append(escapeQuotes(dive.weather));
			tempBuilder.append("'");
		}

		if (dive.waves != null && !criteriaExist)
		{
			tempBuilder.append(", Waves='");
			tempBuilder.append(escapeQuotes(dive.waves));
			tempBuilder.append("'");
		}

		if (dive.boat != null && !criteriaExist)
		{
			tempBuilder.append(", Boat='");
			tempBuilder.append(escapeQuotes(dive.boat));
			tempBuilder.append("'");
		}

		if (!criteriaExist)
		{
			tempBuilder.append(", Entry=");
			tempBuilder.append(dive.entry);
		}

		if (dive.divesuit != null && !criteriaExist)
		{
			tempBuilder.append(", Divesuit='");
			tempBuilder.append(escapeQuotes(dive.divesuit));
			tempBuilder.append("'");
		}

		// TypeOfDive is written as a number; loadDives falls back to the Divetype text only when
		// it is 0.
		tempBuilder.append(", TypeOfDive=");
		tempBuilder.append(dive.diveType);

		if (decoExists)
		{
			tempBuilder.append(", Deco=");
			tempBuilder.append(dive.deco);
		}

		if (dive.buddy != null && !criteriaExist)			
		{
			tempBuilder.append(", Buddy='");
			tempBuilder.append(escapeQuotes(dive.buddy));
			tempBuilder.append("'");
		}
			
		// Computer is always written, as an empty string when null.
		tempBuilder.append(", Computer='");

		if (dive.computer != null)
		{
			tempBuilder.append(escapeQuotes(dive.computer));
		}

		tempBuilder.append("'");

		// The rest are links and texts written only when no computer is given.
		if (!criteriaExist)
		{
			tempBuilder.append(", Divemaster='");

			if (dive.diveMaster != null)
			{
				tempBuilder.append(escapeQuotes(dive.diveMaster));
			}

			tempBuilder.append("'");

			long shopId = 0;

			// Add or modify dive shop

			if (dive.shopBase != null && !dive.shopBase.equals(""))
			{
				// Reuses a shop with the same name or creates one; both helpers build in
				// sqlBuilder, which leaves this statement in tempBuilder intact. An empty or null
				// shop name stores ShopID 0.
				shopId = findShopId(database, dive.shopBase);

				if (shopId == 0)
				{
					shopId = saveShop(database, 0, dive.shopBase);
				}
			}

			tempBuilder.append(", ShopID=");
			tempBuilder.append(shopId);

			// Fill in buddy IDs

			int buddyCount = 0;

			tempBuilder.append(", BuddyIDs='");

			for (int i = 0; i < dive.buddies.size(); i++)
			{
				if (dive.buddies.get(i).diveNumber == 1)
				{
					if (buddyCount > 0)
					{
						tempBuilder.append(",");
					}

					tempBuilder.append(dive.buddies.get(i).timestamp);
					buddyCount++;
				}
			}		

			tempBuilder.append("'");

			// Fill in diver IDs

			buddyCount = 0;

			tempBuilder.append(", DiversIDs='");

			for (int i = 0; i < dive.buddies.size(); i++)
			{
				if (dive.buddies.get(i).diveNumber == 0)
				{
					if (buddyCount > 0)
					{
						tempBuilder.append(",");
					}

					tempBuilder.append(dive.buddies.get(i).timestamp);
					buddyCount++;
				}
			}		

			tempBuilder.append("'");

			// Add equipment used on dive

			tempBuilder.append(", UsedEquip='");

			for (int i = 0; i < dive.equipment.size(); i++)
			{
				if (i > 0)
				{
					tempBuilder.append(",");
				}

				tempBuilder.append(dive.equipment.get(i).serverId);
			}		

			tempBuilder.append("'");

			tempBuilder.append(", prefPicID=");
						
			if (dive.prefPic != null)
			{
				if (dive.prefPic.lastModified == 0)
				{
					savePictureRecord(
						database, 
						dive.id, 
						0, 0, 0, 0,
						dive.prefPic, dive.prefPic.path);
				}

				tempBuilder.append(dive.prefPic.lastModified);
			}
			else
			{
				tempBuilder.append(0);
			}
		}

		tempBuilder.append(", Updated='");
		tempBuilder.append(TimeUtil.formatIsoNow());
		tempBuilder.append("'");

		tempBuilder.append(" WHERE ID=");
		tempBuilder.append(dive.id);
	}

    public StringBuilder pictureSqlBuilder = new StringBuilder();

    public final void updateBrevet(SQLiteDatabase database, DiveRecord2 diver, DiveInfo brevet) {
        if (database == null) {
            return;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Brevets SET ");
        this.sqlBuilder.append("Updated='");
        this.sqlBuilder.append(TimeUtil.formatIsoNow());
        this.sqlBuilder.append("'");
        this.sqlBuilder.append(", DiverID=");
        this.sqlBuilder.append(diver.timestamp);
        if (brevet.title != null) {
            this.sqlBuilder.append(", Brevet='");
            this.sqlBuilder.append(escapeQuotes(brevet.title));
            this.sqlBuilder.append("'");
        }
        if (brevet.subtitle != null) {
            this.sqlBuilder.append(", Org='");
            this.sqlBuilder.append(escapeQuotes(brevet.subtitle));
            this.sqlBuilder.append("'");
        }
        if (brevet.location != null) {
            this.sqlBuilder.append(", Number='");
            this.sqlBuilder.append(escapeQuotes(brevet.location));
            this.sqlBuilder.append("'");
        }
        if (brevet.dateText != null) {
            this.sqlBuilder.append(", CertDate='");
            appendPadded(this.sqlBuilder, brevet.year, 4);
            this.sqlBuilder.append("-");
            // Out-of-range month or day falls back to 1
            appendPadded(this.sqlBuilder, (brevet.month >= 0 && brevet.month < 12) ? brevet.month + 1 : 1, 2);
            this.sqlBuilder.append("-");
            appendPadded(this.sqlBuilder, (brevet.day >= 1 && brevet.day <= 31) ? brevet.day : 1, 2);
            this.sqlBuilder.append("'");
        }
        if (brevet.remarks != null) {
            this.sqlBuilder.append(", Instructor='");
            this.sqlBuilder.append(escapeQuotes(brevet.remarks));
            this.sqlBuilder.append("'");
        }
        if (brevet.extraInfo != null) {
            this.sqlBuilder.append(", InstructorNo='");
            this.sqlBuilder.append(escapeQuotes(brevet.extraInfo));
            this.sqlBuilder.append("'");
        }
        this.sqlBuilder.append(", Scan1Path='");
        if (brevet.startPoint != null && brevet.startPoint.path != null) {
            this.sqlBuilder.append(escapeQuotes(brevet.startPoint.path));
        }
        this.sqlBuilder.append("'");
        this.sqlBuilder.append(", Scan2Path='");
        if (brevet.endPoint != null && brevet.endPoint.path != null) {
            this.sqlBuilder.append(escapeQuotes(brevet.endPoint.path));
        }
        this.sqlBuilder.append("'");
        this.sqlBuilder.append(", SortOrd=");
        this.sqlBuilder.append(brevet.diveNumber);
        this.sqlBuilder.append(" WHERE ID=");
        this.sqlBuilder.append(brevet.timestamp);
        try {
            database.execSQL(this.sqlBuilder.toString());
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
        // Give the row a UUID if it has none yet
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Brevets SET UUID='");
        this.sqlBuilder.append(UUID.randomUUID().toString());
        this.sqlBuilder.append("' WHERE ID=");
        this.sqlBuilder.append(brevet.timestamp);
        this.sqlBuilder.append(" AND (UUID IS NULL OR UUID = '');");
        try {
            database.execSQL(this.sqlBuilder.toString());
        } catch (SQLiteException e2) {
            e2.getMessage();
            e2.printStackTrace();
        }
    }

    @Override
    public void savePlaceNamed(Place place, String newName) {
        SQLiteDatabase database = openDatabase2();
        if (database == null) {
            return;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Place SET ");
        this.sqlBuilder.append("UUID=?");
        this.sqlBuilder.append(" WHERE ID=");
        this.sqlBuilder.append(place.id);
        try {
            database.execSQL(this.sqlBuilder.toString(), new Object[]{newName});
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (database != null) {
            database.close();
        }
    }

    public final void updateLogbookPlace(SQLiteDatabase database, Place place) {
        if (database == null) {
            return;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Logbook SET ");
        this.sqlBuilder.append("Updated='");
        this.sqlBuilder.append(TimeUtil.formatIsoNow());
        this.sqlBuilder.append("'");
        if (place.country != null) {
            this.sqlBuilder.append(", Country='");
            this.sqlBuilder.append(escapeQuotes(place.country));
            this.sqlBuilder.append("'");
        }
        if (place.site != null) {
            this.sqlBuilder.append(", Place='");
            this.sqlBuilder.append(escapeQuotes(place.site));
            this.sqlBuilder.append("'");
        }
        this.sqlBuilder.append(" WHERE PlaceID=");
        this.sqlBuilder.append(place.id);
        try {
            database.execSQL(this.sqlBuilder.toString());
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    @Override
    public long getLastDiveId(long oldPlaceId, long newPlaceId) {
        SQLiteDatabase database = openDatabase2();
        if (database == null) {
            return -1L;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Logbook SET ");
        this.sqlBuilder.append("PlaceID=");
        this.sqlBuilder.append(newPlaceId);
        this.sqlBuilder.append(", Updated='");
        this.sqlBuilder.append(TimeUtil.formatIsoNow());
        this.sqlBuilder.append("'");
        this.sqlBuilder.append(" WHERE PlaceID=");
        this.sqlBuilder.append(oldPlaceId);
        try {
            database.execSQL(this.sqlBuilder.toString());
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (database != null) {
            database.close();
        }
        return 0L;
    }

    @Override
    public long addDiveSummary(long logId, long diverId, long placeId, long buddyId, long equipmentId, Entry pictureInfo, String filePath) {
        return this.savePictureRecord(null, logId, diverId, placeId, buddyId, equipmentId, pictureInfo, filePath);
    }

    // Updates the picture row if it already has an ID, else inserts it; returns the new row ID or 0
    public long savePictureRecord(SQLiteDatabase database, long logId, long diverId, long placeId, long buddyId, long equipmentId, Entry pictureInfo, String filePath) {
        long rowId = 0L;
        SQLiteDatabase db = (database == null) ? this.openDatabase2() : database;
        if (db == null) {
            return 0L;
        }
        try {
            ContentValues cv = new ContentValues();
            if (logId != 0L) {
                cv.put("LogID", logId);
            }
            if (diverId != 0L) {
                cv.put("DiverID", diverId);
            }
            if (placeId != 0L) {
                cv.put("PlaceID", placeId);
            }
            if (buddyId != 0L) {
                cv.put("BuddyID", buddyId);
            }
            if (equipmentId != 0L) {
                cv.put("EquipmentID", equipmentId);
            }
            pictureInfo.path = filePath;
            cv.put("Path", filePath);
            cv.put("Description", pictureInfo.userComment);
            cv.put("SortOrd", pictureInfo.cacheSize);
            cv.put("Updated", TimeUtil.formatIsoNow());
            if (pictureInfo.lastModified != 0L) {
                this.pictureSqlBuilder.setLength(0);
                this.pictureSqlBuilder.append("ID=");
                this.pictureSqlBuilder.append(pictureInfo.lastModified);
                db.update("Pictures", cv, this.pictureSqlBuilder.toString(), null);
            } else {
                try {
                    long newId = db.insert("Pictures", null, cv);
                    pictureInfo.lastModified = newId;
                    rowId = newId;
                } catch (Exception ignored) {
                }
            }
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
        this.pictureSqlBuilder.setLength(0);
        this.pictureSqlBuilder.append("UPDATE Pictures SET UUID='");
        this.pictureSqlBuilder.append(UUID.randomUUID().toString());
        this.pictureSqlBuilder.append("' WHERE ID=");
        this.pictureSqlBuilder.append(rowId);
        this.pictureSqlBuilder.append(" AND (UUID IS NULL OR UUID = '');");
        try {
            db.execSQL(this.pictureSqlBuilder.toString());
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (database == null && db != null) {
            db.close();
        }
        return rowId;
    }

    public long saveTank(SQLiteDatabase database, DiveRecord dive, TankInfo tank, DiveComputerInterface computer) {
        boolean closeDatabase = false;
        long rowId = 0L;
        SQLiteDatabase db = database;
        TankInfo tankInfo = tank;
        if (tankInfo == null) {
            return 0L;
        }
        if (database == null) {
            closeDatabase = true;
            db = this.openDatabase2();
        }
        if (db == null) {
            return 0L;
        }
        try {
            boolean exists = this.rowExists(db, "Tank", tankInfo.startTime);
            if (!exists) {
                ContentValues cv = new ContentValues();
                cv.put("TankID", tankInfo.count);
                rowId = db.insert("Tank", null, cv);
                tankInfo.startTime = rowId;
            }
            this.updateTank(db, dive, tank, computer);
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (db != null && closeDatabase) {
            db.close();
        }
        return rowId;
    }

    public final long saveShop(SQLiteDatabase database, long shopId, String shopName) {
        boolean closeDatabase = false;
        SQLiteDatabase db = database;
        if (database == null) {
            closeDatabase = true;
            db = this.openDatabase2();
        }
        if (db == null) {
            return 0L;
        }
        try {
            if (shopId == 0L || !this.rowExists(db, "Shop", shopId)) {
                ContentValues cv = new ContentValues();
                cv.put("ShopName", shopName);
                shopId = db.insert("Shop", null, cv);
            }
            this.updateShopName(db, shopId, shopName);
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (db != null && closeDatabase) {
            db.close();
        }
        return shopId;
    }

    // Opens the database file, creating it if needed, and creates the tables whose names appear in
    // tableFilter (all tables if it is null)
    public final SQLiteDatabase openOrCreateDatabase(String filePath, String tableFilter, String[] columns) {
        SQLiteDatabase database = null;
        File file = new File(PathUtil.getDirectory(filePath));
        file.mkdirs();
        try {
            database = SQLiteDatabase.openDatabase(filePath, null, 268435472);
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        }
        if (database == null) {
            return database;
        }
        try {
            for (int i = 0; i < this.tableNames.length; ++i) {
                if (tableFilter == null || tableFilter.contains(this.tableNames[i])) {
                    this.sqlBuilder.setLength(0);
                    this.sqlBuilder.append("CREATE TABLE IF NOT EXISTS ");
                    this.sqlBuilder.append(this.tableNames[i]);
                    this.sqlBuilder.append(" (");
                    this.sqlBuilder.append(this.tableDefinitions[i]);
                    if (!columns[i].equals("")) {
                        this.sqlBuilder.append(", ");
                    }
                    this.sqlBuilder.append(columns[i]);
                    this.sqlBuilder.append(");");
                    database.execSQL(this.sqlBuilder.toString());
                }
            }
            this.upgradeSchema(database);
        } catch (SQLiteException e) {
            // ignored
        }
        return database;
    }

    @Override
    public boolean executeSql(String filePath, String[] selectColumns) {
        File file = new File(PathUtil.getDirectory(filePath));
        file.mkdirs();
        File file2 = new File(filePath);
        file2.delete();
        SQLiteDatabase database = this.openOrCreateDatabase(filePath, null, selectColumns);
        boolean success = database != null;
        if (success) {
            database.close();
        }
        return success;
    }

    // Attaches the file at dbPath and copies into it the rows of one table that belong to the current selection
    @Override
    public boolean runStatement(String dbPath, int tableIndex, String[] columns) {
        boolean result = false;
        SQLiteDatabase db = this.openDatabase2();
        if (db == null) {
            return false;
        }
        DiveRecord2 selectedDiver = LogbookState.getInstance().selectedDiver;
        String sql = "";
        boolean executed = false;
        boolean readyToDetach = false;
        try {
            String escapedPath = this.escapeQuotes(dbPath);
            sql = String.format("ATTACH '%s' AS export;", escapedPath);
            db.execSQL(sql);
            String columnList = this.tableDefinitions[tableIndex];
            if (columns != null && !columns[tableIndex].equals("")) {
                columnList = columnList + ", " + columns[tableIndex];
            }
            if (tableIndex == 0) {
                sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s WHERE DiverID=%d;",
                        this.tableNames[tableIndex], columnList, columnList,
                        this.tableNames[tableIndex], selectedDiver.timestamp);
                sql = this.stripSqlTypes(sql);
                try {
                    db.execSQL(sql);
                } catch (SQLiteException e) {
                    // ignored
                }
                for (int index = 0; index < LogbookState.getInstance().galmeDex.getDiveCount(); index++) {
                    DiveRecord dive = LogbookState.getInstance().galmeDex.getDive(index);
                    if (dive != null && dive.selected) {
                        sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s WHERE LogID=%d;",
                                this.tableNames[tableIndex], columnList, columnList,
                                this.tableNames[tableIndex], dive.id);
                        sql = this.stripSqlTypes(sql);
                        try {
                            db.execSQL(sql);
                        } catch (SQLiteException e) {
                            // ignored
                        }
                    }
                }
                sql = "";
            } else if (tableIndex != 1) {
                if (tableIndex == 2) {
                    for (int index = 0; index < LogbookState.getInstance().buddyList.count(); index++) {
                        DiveRecord2 buddy = LogbookState.getInstance().buddyList.getBuddy(index);
                        if (buddy != null && buddy.verified) {
                            sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s WHERE ID=%d;",
                                    this.tableNames[tableIndex], columnList, columnList,
                                    this.tableNames[tableIndex], buddy.timestamp);
                            sql = this.stripSqlTypes(sql);
                            try {
                                db.execSQL(sql);
                            } catch (SQLiteException e) {
                                // ignored
                            }
                        }
                    }
                    sql = "";
                } else if (tableIndex != 3) {
                    if (tableIndex == 4) {
                        for (int index = 0; index < LogbookState.getInstance().getActiveSiteList().getPlaceCount(); index++) {
                            Place place = LogbookState.getInstance().getActiveSiteList().getPlace(index);
                            if (place != null && place.selected) {
                                sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s WHERE ID=%d;",
                                        this.tableNames[tableIndex], columnList, columnList,
                                        this.tableNames[tableIndex], place.id);
                                sql = this.stripSqlTypes(sql);
                                try {
                                    db.execSQL(sql);
                                } catch (SQLiteException e) {
                                    // ignored
                                }
                            }
                        }
                        sql = "";
                    } else if (tableIndex == 7) {
                        for (int index = 0; index < LogbookState.getInstance().galmeDex.getDiveCount(); index++) {
                            DiveRecord dive = LogbookState.getInstance().galmeDex.getDive(index);
                            if (dive != null && dive.selected) {
                                sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s WHERE DiverID=%d AND ID=%d;",
                                        this.tableNames[tableIndex], columnList, columnList,
                                        this.tableNames[tableIndex], selectedDiver.timestamp, dive.id);
                                sql = this.stripSqlTypes(sql);
                                try {
                                    db.execSQL(sql);
                                } catch (SQLiteException e) {
                                    // ignored
                                }
                            }
                        }
                        sql = "";
                    } else if (tableIndex == 10) {
                        sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s;",
                                this.tableNames[tableIndex], columnList, columnList,
                                this.tableNames[tableIndex]);
                    }
                } else {
                    sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s;",
                            this.tableNames[tableIndex], columnList, columnList,
                            this.tableNames[tableIndex]);
                }
            } else {
                sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s WHERE ID=%d;",
                        this.tableNames[tableIndex], columnList, columnList,
                        this.tableNames[tableIndex], selectedDiver.timestamp);
            }
            sql = this.stripSqlTypes(sql);
            try {
                db.execSQL(sql);
                executed = true;
            } catch (SQLiteException e) {
                e.getMessage();
                executed = false;
            }
            readyToDetach = true;
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            result = true;
        }
        if (readyToDetach) {
            try {
                db.execSQL("DETACH export;");
                result = executed;
            } catch (SQLiteException e) {
                e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                result = executed;
            }
        }
        if (db != null) {
            db.close();
        }
        return result;
    }

    @Override
    public boolean executeSqlFlagged(String path, String[] columns, boolean flagA) {
        return this.queryDives(path, DiveDatabase.path, null, createTableSql, null, columns, null, true, flagA);
    }

	
	/**
	 * Imports the tables of a database file into the destination database. Records that are already
	 * present are inserted, replaced or skipped by their update status, and the IDs of records that
	 * got new IDs are remapped in the tables read after them.
	 * 
	 * @param file Absolute path to the database file to import.
	 * @param tableFilter Names of the tables to import, or null for all tables.
	 * @return false when an SQLite error interrupted the import.
	 */
	@Override
	public boolean queryDives(String file, String destFile, String tableFilter,
			String[] schema, String destName, String[] dives, DiveRecord2 diver,
			boolean forImport, boolean showProgress) {
		// Set for imports from files other than the app's own database format.
		boolean validateIndex = false;
		if(forImport && !file.endsWith(DiveDatabase.dbExtension))
			validateIndex = true;
		final String[] idAndCheckIndex = new String[] {
				"ID",
				"PlaceID"
		};
		final String[] uuidAndCheckIndex = new String[] {
				"UUID",
				"PlaceID"
		};
		
		SQLiteDatabase db = openOrCreateDatabase(destFile,tableFilter,schema);
		
		// Old ID to new ID per table, used to remap references in the tables read later.
		HashMap<Long,Long> matchedDivers = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedBuddies = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedDives = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedSites = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedEquipment = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedPics = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedShops = new HashMap<Long,Long>();

		if(db==null)
			return false;
		if(showProgress)
			AppSettings.mainActivity.runOnUiThread(new Runnable() { @Override public void run() { AppSettings.secondActivity.showDialog(149); } });
		SQLiteDatabase importer = null;
		boolean ret = true;
		try {
			try{
				importer = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.CREATE_IF_NECESSARY);
			} catch(SQLiteException e) {
				e.getMessage();
				e.printStackTrace();
				importer = null;
			}
			
			importer.query("Logbook", idColumns, null, null, null, null, null).close();
			
			String sql = String.format("ATTACH '%s' AS import;", escapeQuotes(file));
			db.execSQL(sql);
			int i = 0;
			int retries = 0;
			long theirDiver=0;
			String extraColumn = null;

			while(i < tableNames.length + 2 - (forImport?1:0)) {
				int currentI = forImport?i%(tableNames.length-1):i%tableNames.length;
				if(i > 5 && currentI == 1)
					currentI = 5;
				if(tableFilter==null || tableFilter.contains(tableNames[currentI])) {
					try {
						if(validateIndex && currentI == 2 && theirDiver == 0) {
							if(LogbookState.getInstance().selectedDiver!=null)
								theirDiver = LogbookState.getInstance().selectedDiver.timestamp;
						}
						String names = getColumnNames(importer,tableNames[currentI]);
						boolean upgradeComment = false;
						if(names.contains("City") && forImport && file.endsWith(DiveDatabase.sqlExtension)
								&& currentI==7)
							upgradeComment = true;
						
						String columns = schema[currentI];
						if(dives!=null && currentI==7)
							columns+=","+dives[forImport?0:1];

						// fields is selected from the import, targetFields names the destination columns.
						String fields = matchNames(names, null, tableDefinitions[currentI], columns, extraColumn);
						String targetFields;
						if(forImport&&currentI==1&&!fields.contains("importedFromFile")) {
							targetFields = fields + ", importedFromFile";
						} else if(forImport&&(currentI==7||currentI==3)&&!fields.contains("DiverID")) {
							targetFields = fields + ", DiverID";
						} else {
							targetFields = fields;
						}
						
						if(forImport&&(currentI==7||currentI==3) && !fields.contains("DiverID"))
							fields += String.format(", %d", theirDiver);
					
						if(dives!=null&&currentI==7) {
							if(forImport)
								targetFields = targetFields.replace(dives[0], dives[1]);
							else
								targetFields = targetFields.replace(dives[1], dives[0]);
						}
						
						String filter = null;
						if(diver!=null) {
							if(currentI==1) {
								filter =String.format("ID=%d",diver.timestamp);
							} else if(currentI==3||currentI==7) {
								filter = String.format("DiverID=%d",diver.timestamp);
							}
						}
						
						String comment=upgradeComment?",City":""; 
						String queryFields;
						
						//Add ID for all tables but DBInfo
						if(currentI!=10) {
							queryFields = "ID,"+fields+comment;
						} else { 
							queryFields=fields+comment;
						}
						
						//Split temp string to column names for query.
						String[] queryBy = queryFields.split("[, ]+");
						
						int startIndex = 0;
						int rowCount = 1;
				
						//Read the rows in pages of 50.
						while(rowCount>0) { 
							Cursor c = importer.query(tableNames[currentI],queryBy, filter, null, null, null, null, String.format("%d, %d", startIndex,50));
							rowCount = 0;
							while(c.moveToNext()) {
								++rowCount;
								try {
									long rowid = 0;
									if(currentI!=10) {
										rowid = c.getLong(c.getColumnIndex("ID"));
									}
									
									String uuid = c.getString(c.getColumnIndex("UUID"));
									String updated = c.getString(c.getColumnIndex("Updated"));
									
									int status = checkUpdateStatus(db, "main."+tableNames[currentI], uuid, updated);
									if(currentI==2 && status ==0) {
										String buddyFirst=c.getString(c.getColumnIndex("FirstName"));
										String buddyLast=c.getString(c.getColumnIndex("LastName"));
										status = findBuddyId(db,buddyFirst,buddyLast);
									}
									
									String command;
									if(!forImport||currentI!=1) {
										command = fields;
									} else if(fields.contains("importedFromFile")) {
										fields.replace("importedFromFile", file);
										command = fields;
									} else {
										command = fields + String.format(", '%s'",escapeQuotes(file));
									}
										
									if(command.contains("UUID")) {
										String value = c.getString(c.getColumnIndex("UUID"));
										if (value==null||value.equals("")) {
											String uuidit = UUID.randomUUID().toString();
											command = command.replace("UUID", "'"+uuidit+"'");
										}
									}
									
									if(command.contains("DiverID")) {
										Long newDiver = matchedDivers.get(c.getLong(c.getColumnIndex("DiverID")));
										if(newDiver!=null) {
											command = command.replace("DiverID", newDiver.toString());
											if(status==2) status =1;
										}
									}
									
									if(command.contains("DiversIDs")) {
										String some = c.getString(c.getColumnIndex("DiversIDs"));
										if(some!=null) {
											String[] arr = some.split("[, ]+");
											String newList = "'";
											for(int x=0;x<arr.length;x++) {
												if(arr[x].length()>0) {
													if(x>0)
														newList += ",";
													Long added = matchedDivers.get(Long.valueOf(arr[x]));
													if(added!=null)
														newList += added.toString();
													else
														newList += arr[x];
												} else
													break;
											}
											command = command.replace("DiversIDs", newList + "'");
											if(status==2) status =1;
										}
									}
									
									if(command.contains("BuddyIDs")) {
										String some = c.getString(c.getColumnIndex("BuddyIDs"));
										if(some!=null) {
											String[] arr = some.split("[, ]+");
											String newList = "'";
											for(int x=0;x<arr.length;x++) {
												if(arr[x].length()>0) {
													if(x>0)
														newList += ",";
													Long alias = Long.valueOf(arr[x]);
													Long added = matchedBuddies.get(alias);
													if(added!=null)
														newList += added.toString();
													else
														newList += arr[x];
												} else
													break;
											}
											command = command.replace("BuddyIDs", newList + "'");
											if(status==2) status =1;
										}
									}

									if(command.contains("UsedEquip")) {
										String some = c.getString(c.getColumnIndex("UsedEquip"));
										if(some!=null) {
											String[] arr = some.split("[, ]+");
											String newList = "'";
											for(int x=0;x<arr.length;x++) {
												if(arr[x].length()>0) {
													if(x>0)
														newList += ",";
													Long alias = Long.valueOf(arr[x]);
													Long added = matchedEquipment.get(alias);
													if(added!=null)
														newList += added.toString();
													else
														newList += arr[x];
												} else
													break;
											}
											command = command.replace("UsedEquip", newList + "'");
											if(status==2) status =1;
										}
									}
										
									// Equipment read on the later passes: Info holds a comma separated list of equipment IDs.
									if(i>5 && currentI==5) {
										if(command.contains("Info")) {
											String some = c.getString(c.getColumnIndex("Info"));
											if(some!=null) {
												String[] arr = some.split("[, ]+");
												String newList = "'";
												for(int x=0;x<arr.length;x++) {
													if(arr[x].length()>0) {
														if(x>0)
															newList += ",";
														Long added = matchedEquipment.get(Long.valueOf(arr[x]));
														if(added!=null)
															newList += added.toString();
														else
															newList += arr[x];
													} else
														break;
												}
												command = command.replace("Info", newList + "'");
												if(status==2) status =1;
											}
										}
									}
									if(command.contains("LogID")) {
										Long logalias = c.getLong(c.getColumnIndex("LogID"));
										Long loggedFix = matchedDives.get(logalias);
										if (loggedFix != null) {
											command = command.replace("LogID",
													loggedFix.toString());
											if(status==2) status =1;
										}
									}
									if (command.contains("BuddyID,")) {
										Long buddymatch = matchedBuddies.get(c.getLong(c
												.getColumnIndex("BuddyID")));
										if (buddymatch != null) {
											command = command.replace("BuddyID,",
													buddymatch.toString()+",");
											if(status==2) status =1;
										}
									}
									if (command.contains("EquipmentID")) {
										Long equipmatch = matchedEquipment.get(c
												.getLong(c.getColumnIndex("EquipmentID")));
										if (equipmatch != null) {
											command = command.replace("EquipmentID",
													equipmatch.toString());
											if(status==2) status =1;
										}
									}
									if (command.contains("prefPicID")) {
										Long picmatch = matchedPics.get(c.getLong(c
												.getColumnIndex("prefPicID")));
										if (picmatch != null) {
											command = command.replace("prefPicID",
													picmatch.toString());
											if(status==2) status =1;
										}
									}
									if(command.contains("ShopID")) {
										Long shopiness = c.getLong(c.getColumnIndex("ShopID"));
										Long compliment = matchedShops.get(shopiness);
										if(compliment!=null) {
											command = command.replace("ShopID", compliment.toString());
											if(status==2) status =1;
										}
									}
									if(command.contains("PlaceID")) {
										long theirPlace = c.getLong(c.getColumnIndex("PlaceID"));
										Long replace = matchedSites.get(theirPlace);
										if(replace != null) {
											command = command.replace("PlaceID", replace.toString());
											if(status==2) status =1;
										}

										// Fill in an empty Country or Region of the place from the imported log.
										if(forImport && file.endsWith(DiveDatabase.sqlExtension) && currentI==7) {
											String country = c.getString(c.getColumnIndex("Country"));
											String city = null;
											if(upgradeComment)
												city = c.getString(c.getColumnIndex("City"));
											if (country != null && !country.equals("")) {
												try {
													db.execSQL("UPDATE main.Place SET Country=?, Updated=? WHERE ID=? AND Country IS NULL",
															new Object[] {
																	country,
																	TimeUtil.formatIsoNow(),
																	(replace != null) ? replace
																			: theirPlace });
												} catch (SQLiteException e) {
												}
											}
											if (city != null && !city.equals("")) {
												try {
													db.execSQL("UPDATE main.Place SET Region=?, Updated=? WHERE ID=? AND Region IS NULL",
															new Object[] {
																	city,
																	TimeUtil.formatIsoNow(),
																	(replace != null) ? replace
																			: theirPlace });
												} catch(SQLiteException e) {
												}
											}
										}
									}
									
									if(currentI==9) {
										if(command.contains("TankID")) {
											if(forImport && file.endsWith(DiveDatabase.sqlExtension)) {
												command=command.replace("TankID", Integer.toString(c.getInt(c.getColumnIndex("TankID"))+1));
												if(status==2) status =1;
											} else if(!forImport && destFile.endsWith(DiveDatabase.sqlExtension)) {
												command=command.replace("TankID", Integer.toString(c.getInt(c.getColumnIndex("TankID"))-1));
											}
										}
									}
									//Dates starting with 0000 are written as empty strings.
									if(currentI==5 && !forImport) {
										if(destFile.endsWith(DiveDatabase.sqlExtension)) {
											if(c.getString(c.getColumnIndex("DateP")).startsWith("0000"))
												command=command.replace("DateP", "''");
											if(c.getString(c.getColumnIndex("DateR")).startsWith("0000"))
												command=command.replace("DateR", "''");
											if(c.getString(c.getColumnIndex("DateRN")).startsWith("0000"))
												command=command.replace("DateRN", "''");
										}
									}
									
									++totalCount;
									long placeRef = -1;
									if(validateIndex&&currentI==7) {
										placeRef = c.getLong(c.getColumnIndex("PlaceID"));
									}
									
									long childRow;
									if(status==0) {
										Object[] bindArgs = new Object[0];
										sql = String.format("INSERT INTO main.%s (%s) SELECT %s FROM import.%s", 
												tableNames[currentI], targetFields, command, tableNames[currentI]);
										
										if(currentI!=10) {
											if(!forImport&&currentI==4&&diver!=null) {
												//Only places used by the diver's logs.
												sql = sql + String.format(" WHERE ID IN (SELECT Place.ID FROM import.Place, import.Logbook WHERE Logbook.DiverID=%d AND Logbook.PlaceID=Place.ID AND Place.ID=%d)", diver.timestamp, rowid);
											} else if(!forImport&&currentI==7) {
												if(schema[currentI].contains("diviacWeather")) {
													int wid = DiviacUploader.getInstance().hintToValue("diviacWeather", c.getString(c.getColumnIndex("Weather")));
													int uwc = DiviacUploader.getInstance().hintToValue("diviacCurrent", c.getString(c.getColumnIndex("UWCurrent")));
													int vhor = DiviacUploader.getInstance().hintToValue("diviacVisibility", c.getString(c.getColumnIndex("VisHor")));
													int divesuit = DiviacUploader.getInstance().hintToValue("diviacDivesuit", c.getString(c.getColumnIndex("Divesuit")));
													String column=targetFields.replace("Entrytime,", "");
													String tempList = command.replace("Entrytime,", "");
													String dtTime=c.getString(c.getColumnIndex("Entrytime"));
													//Drop the seconds.
													if(dtTime.length()>5)
														dtTime = dtTime.substring(0, dtTime.lastIndexOf(':'));
													sql = String.format("INSERT INTO main.%s (%s,Entrytime,diviacWeather,diviacCurrent,diviacVisibility,diviacDivesuit) SELECT %s,?,%d,%d,%d,%d FROM import.%s", tableNames[currentI], column, tempList, wid,uwc,vhor,divesuit, tableNames[currentI]);
													bindArgs = new Object[] { dtTime };
												}
												sql += String.format(" WHERE ID=%d AND (Status IS NULL OR Status!=%d);", rowid, 2);
											} else {
												sql += String.format(" WHERE ID=%d;", rowid);
											}
										}
										db.execSQL(sql, bindArgs);
										childRow = lastInsertRowId(db,"main."+tableNames[currentI]);
										++addedCount;
									} else if(status==1 && currentI!=10) {
										sql = String.format("INSERT OR REPLACE INTO main.%s (ID, %s) SELECT %d, %s FROM import.%s", 
												tableNames[currentI],
												targetFields, buddyId,command,tableNames[currentI]);
										
										//Take the PlaceID of the local record with the same UUID.
										if (placeRef == 0) {
											Cursor place = db.query("main."
													+ tableNames[currentI],
													uuidAndCheckIndex, "UUID=? COLLATE NOCASE",
													new String[] { String.valueOf(uuid) }, null, null, null);
											long placeID = 0;
											if (place.moveToNext()) {
												placeID = place.getLong(place
														.getColumnIndex("PlaceID"));
											}
											place.close();
											String firstHalf = sql.substring(0,sql.lastIndexOf("PlaceID"));
											String secondHalf = sql.substring(sql.lastIndexOf("PlaceID"));
											secondHalf = secondHalf.replace("PlaceID", Long.valueOf(placeID).toString());
											sql = firstHalf + secondHalf;
										}	
										if(currentI!=10)
											sql = sql + String.format(" WHERE ID=%d;",rowid);
										db.execSQL(sql);
										childRow = buddyId;
										++updatedCount; 
									} else {
										++skippedCount;
										childRow = buddyId;
									}
									
									//Copy the tank data of the imported log into the Tank table when the log has none yet.
									if(currentI==7&&forImport) {
										if(file.endsWith(DiveDatabase.sqlExtension)) {
											long compliment = rowid;
											if(childRow>0)
												compliment = childRow;
											if(tankExists(db, "import", rowid, -1)&&!tankExists(db, "main", compliment, 1)) {
												sql = String.format("INSERT INTO main.Tank (LogID,TankID,SortOrd,Tanktype,Tanksize,PresS,PresE,PresW,O2,He,SupplyType,UUID,Updated) SELECT %d,1,1,Tanktype,Tanksize,PresS,PresE,PresW,O2,He,SupplyType,'%s','%s' FROM import.Logbook WHERE ID=%d", compliment,UUID.randomUUID().toString(),TimeUtil.formatIsoNow(), rowid);
												try {
													db.execSQL(sql);
												} catch(SQLiteException e) {
												}
											}
										}
									}
									
									//A log without a place gets one from its country and place name:
									//the linked place is updated, or a new place is added and linked.
									if(validateIndex && currentI==7) {
										String maybe = c.getString(c.getColumnIndex("Country"));
										String site = c.getString(c.getColumnIndex("Place"));
										if(placeRef==0 && (maybe!=null&&!maybe.equals("")||
												site!=null&&!site.equals(""))) {
											try {
												Cursor pase = db.query("main."+tableNames[currentI], idAndCheckIndex, String.format("ID=%d",childRow), null, null, null, null);
												long match = 0;
												if(pase.moveToNext()) {
													match=pase.getLong(pase.getColumnIndex("PlaceID"));
												}
												pase.close();
												if(match!=0) {
													if(status==1) {
														String query = "UPDATE main.Place SET Updated='"+TimeUtil.formatIsoNow()+"'";
														ArrayList<Object> args = new ArrayList<Object>();
														if(site!=null) {
															query +=", Place=?";
															args.add(site);
														}
														if(maybe!=null) {
															query += ", Country=?";
															args.add(maybe);
														}
														query+=String.format(" WHERE ID=%d",match);
														db.execSQL(query, args.toArray());
													}
												} else {
													ContentValues value = new ContentValues();
													if(site!=null)
														value.put("Place", site);
													if(maybe!=null)
														value.put("Country", maybe);
													value.put("UUID", UUID.randomUUID().toString());
													value.put("Updated", TimeUtil.formatIsoNow());
													long ok = db.insert("main.Place", null, value);
													db.execSQL(String.format("UPDATE main.Logbook SET PlaceID=%d, Updated='%s' WHERE ID=%d", ok, TimeUtil.formatIsoNow(),childRow));
												}
											} catch(SQLiteException e) {
											}
										}
									}
									//Remember new record conversion for next table
									if(currentI==1) {
										if(!validateIndex || theirDiver==0)
											theirDiver = childRow;
										if(childRow!=rowid)
											matchedDivers.put(rowid,childRow);
									} else if(currentI==2) {
										if(childRow!=rowid)
											matchedBuddies.put(rowid,childRow);
									} else if(currentI==4) {
										if(childRow!=rowid)
											matchedSites.put(rowid,childRow);
									} else if(currentI==7) {
										if(childRow!=rowid)
											matchedDives.put(rowid,childRow);
									} else if(currentI==5) {
										if(childRow!=rowid)
											matchedEquipment.put(rowid,childRow);
									} else if(currentI==0) {
										if(childRow!=rowid) 
											matchedPics.put(rowid,childRow);
									} else if(currentI==6) {
										if(childRow!=rowid)
											matchedShops.put(rowid,childRow);
									}
									if(currentI==10)
										break;
								} catch(Exception ee) {
									//A failed row ends this page; later tables also ask for the Graphic column.
									if(retries<3)
										currentI--;
									retries++;
									extraColumn = "Graphic";
									break;
								}
							}
							c.close();
							startIndex+=rowCount;
							if(currentI==8&&startIndex>=200)
								break;
						}
						
					} catch (SQLiteException e) {
						e.getMessage();
						ret = false;
					}
				}
				i++;
			}
			db.execSQL("DETACH import;");
		} catch (SQLiteException e) {
			e.getMessage();
			e.printStackTrace();
			ret = false;
		} catch( Exception ee ) {
			// Other failures end the import and report it as failed.
			ret = false;
		}
		if(db!=null)
			db.close();
		if(importer!=null)
			importer.close();
		if(showProgress)
			AppSettings.mainActivity.runOnUiThread(new Runnable() { @Override public void run() { AppSettings.secondActivity.removeDialog(149); } });
		return ret;
	}


    @Override
    public boolean exportDiverTo(String fileName, String diverName, DiveRecord2 diverRecord) {
        boolean result = true;
        SQLiteDatabase database = null;
        SQLiteDatabase exportDatabase = openOrCreateDatabase(diverName, "Place", createTableSql);

        if (exportDatabase == null) return false;
        try {
            database = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
        }
        // fails if the source has no Logbook table
        try {
            Cursor c = database.query("Logbook", idColumns, null, null, null, null, null);
            c.close();

            exportDatabase.execSQL(String.format("ATTACH '%s' AS import;", escapeQuotes(fileName)));

            // select all places from this diver
            String s = "ID," + getColumnNames(database, tableNames[4]);

            String sql = String.format("INSERT INTO main.%s (%s) SELECT %s FROM import.%s", tableNames[4], s, s, tableNames[4]) +
                    String.format(" WHERE ID IN (SELECT Place.ID FROM import.Place, import.Logbook WHERE Logbook.DiverID=%d AND Logbook.PlaceID=Place.ID)", diverRecord.timestamp);
            exportDatabase.execSQL(sql);

            exportDatabase.execSQL("DETACH import;");
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            result = false;
        }

        if (exportDatabase != null) exportDatabase.close();
        if (database != null) database.close();
        return result;
    }

    public final void onDiverRemoved(SQLiteDatabase database, DiveRecord2 diver) {

    }


    @Override
    public void importDives(String fileName, String ext, boolean isMenuCall) {
        File file = new File(fileName);
        File[] fileList = file.listFiles();

        try {
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++)
                    if (fileList[i].isFile()) {
                        try {
                            if (fileList[i].getName().endsWith(ext) || fileList[i].getName().endsWith(ext.toUpperCase()))
                                executeSqlFlagged(fileList[i].getAbsolutePath(), ext.equals(sqlExtension) ? waterTypes : null, isMenuCall);
                        } catch (Exception e) {
                        }
                    } else importDives(fileList[i].getAbsolutePath(), ext, true);
            }
        } catch (Exception e) {
            Log.i("db", "importDB " + e.getMessage());
        }
    }


    // import from fenveTix and sql db
    @Override
    public void reset() {
        final PurchaseManager puma = PurchaseManager.getInstance();

        if (puma.checkFeature("EXPORT_SYNC", R.string.feature_sync_title, R.string.feature_sync_text, 2)) {
            importDives(AppSettings.importPath, dbExtension, false);
        }
        importDives(AppSettings.divingLogPath, sqlExtension, false);
    }

    @Override
    public void deleteDiver(DiveRecord2 diver) {
        SQLiteDatabase database = openDatabase2();

        if (database != null) {
            try {
                if (diver.diveNumber == 0) {
                    database.execSQL(String.format("DELETE FROM Pictures WHERE ID IN (SELECT Pictures.ID FROM Pictures, Logbook WHERE Logbook.DiverID=%d AND Logbook.ID=Pictures.LogID)", diver.timestamp));
                    database.execSQL(String.format("DELETE FROM Pictures WHERE DiverID=%d", diver.timestamp));
                    database.execSQL(String.format("DELETE FROM Brevets WHERE DiverID=%d", diver.timestamp));
                    database.execSQL(String.format("DELETE FROM Equipment WHERE DiverID=%d", diver.timestamp));
                    database.execSQL(String.format("DELETE FROM Tank WHERE LogID IN (SELECT Logbook.ID FROM Logbook WHERE Logbook.DiverID=%d)", diver.timestamp));
                    database.execSQL(String.format("DELETE FROM Logbook WHERE DiverID=%d", diver.timestamp));
                    database.execSQL(String.format("DELETE FROM Personal WHERE ID=%d", diver.timestamp));
                } else {
                    database.execSQL(String.format("DELETE FROM Pictures WHERE BuddyID=%d", diver.timestamp));
                    database.execSQL(String.format("DELETE FROM Buddy WHERE ID=%d", diver.timestamp));
                }
            } catch (SQLiteException e) {
                e.getMessage();
                e.printStackTrace();
            }
            database.close();
        }
    }

    @Override
    public void deleteDive(Dive dive) {
        SQLiteDatabase database = openDatabase2();

        if (database != null) {
            try {
                database.execSQL(String.format("DELETE FROM Pictures WHERE LogID=%d", dive.id));
                database.execSQL(String.format("DELETE FROM Tank WHERE LogID=%d", dive.id));
                if (dive.status == DiveRecord.STATUS_DC) {
                    dive.country = "";
                    dive.site = "";
                    dive.notes = "";
                    dive.profile = "";
                    dive.profile2 = "";
                    dive.profile3 = "";
                    dive.profile4 = "";
                    dive.computer = "";
                    dive.visibility = "";
                    dive.current = "";
                    dive.divesuit = "";
                    dive.buddy = "";
                    dive.placeID = 0L;
                    dive.tanks.clear();
                    dive.status = DiveRecord.STATUS_DELETED;
                    saveDive(dive);
                } else database.execSQL(String.format("DELETE FROM Logbook WHERE ID=%d", dive.id));
            } catch (SQLiteException e) {
                e.getMessage();
                e.printStackTrace();
            }
            database.close();
        }
    }

    @Override
    public void savePlace(Place place) {
        SQLiteDatabase database = openDatabase2();

        if (database != null) {
            try {
                sb.setLength(0);
                sb.append("DELETE FROM Place WHERE ID=");
                sb.append(place.id);
                database.execSQL(sb.toString());

                sb.setLength(0);
                sb.append("UPDATE Logbook SET ");
                sb.append("PlaceID=0");
                sb.append(" WHERE PlaceID=");
                sb.append(place.id);
                database.execSQL(sb.toString());
            } catch (SQLiteException e) {
                e.getMessage();
                e.printStackTrace();
            }
            database.close();
        }
    }

    public void deleteTank(SQLiteDatabase database, TankInfo tank) {
        boolean isOwnDatabase = (database == null);
        if (isOwnDatabase) {
            database = openDatabase2();
        }
        if (database != null) {
            try {
                database.execSQL(String.format("DELETE FROM Tank WHERE ID=%d", tank.startTime));
            } catch (SQLiteException e) {
                e.getMessage();
                e.printStackTrace();
            }
            if (isOwnDatabase) database.close();
        }
    }

    @Override
    public void selectDive(long diveId) {
        SQLiteDatabase database = openDatabase2();

        if (database != null) {
            try {
                database.execSQL(String.format("DELETE FROM Equipment WHERE ID=%d", diveId));
            } catch (SQLiteException e) {
                e.getMessage();
                e.printStackTrace();
            }
            database.close();
        }
    }
}
