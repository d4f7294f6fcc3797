package app.dive;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;
import java.util.ArrayList;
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
         * Starts false, and upgradeSchema sets it after the first attempt, whether or not that
         * attempt succeeds.
         */
        public boolean executed = false;
        public String  name;
        public PendingChange(String name)
        {
            this.name = name;
        }
    }
    public long     lastLogId   = 0L;
    public String[] diveTypeNames;
    public static int       pendingOps         = 0;
    public static int       dirtyDives         = 0;
    public static int       dirtyPlaces        = 0;
    public static int       dirtyFlags         = 0;
    /**
     * Entrytime orders dives that share the same Divedate.
     */
    public static String    ascOrder           = "Divedate ASC, Entrytime ASC";
    public static String    dateOrderDesc      = "Divedate DESC, Entrytime DESC";
    public static final char[]   separatorChars  = { ' ', '-', '/', '\\', '=', '.', ':', ',', ';' };
    public static final char[]   listSeparators  = { ',', ';', '/' };
    public static final String[] diverIdColumns  = { "ID", "DiverID" };
    public static final String[] idColumns       = { "ID" };
    public static final String[] timeColumns     = { "ID", "Entrytime", "Number" };
    public static final String[] dateColumns     = { "Divedate", "Entrytime", "UTCoffset" };
    public static final String[] uuidColumns     = { "UUID" };
    public static final String[] updatedColumns  = { "ID", "Updated" };
    public static final String[] tankColumns     = { "ID", "LogID", "TankID" };
    public static final String[] shopColumns     = { "ID", "ShopName" };
    public static final RecordComparator recordComparator = new RecordComparator();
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
     * Eleven entries, one for each tableNames entry by index, with "" for Shop, Divetype and
     * DBInfo. Keep the length equal to tableNames when a table is added.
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
    /**
     * Also one entry for each tableNames entry by index, eleven in all.
     */
    public static final String[] extraColumns = { "", "", "",
        "",
        "Map BLOB",
        "", "",
        "Surface TEXT, CountryID INTEGER, City TEXT, CityID INTEGER, Signature TEXT, Visibility INTEGER, Decostops TEXT, Rep INTEGER, Altitude TEXT, Gas TEXT, RepNumber INTEGER, DblTank INTEGER, He REAL, CNS TEXT",
        "",
        "",
        "AppVersion TEXT"
    };
    public static final String[] waterTypes = { "Surface", "Waves" };
    // Commands that add missing columns one by one during database migration.
    public ArrayList<PendingChange> alterTableCommands = new ArrayList<PendingChange>();
    public StringBuilder sb           = new StringBuilder();
    public StringBuilder tempBuilder  = new StringBuilder();
    public StringBuilder queryBuilder = new StringBuilder();

    /**
     * alterTableCommands is filled before initDatabase runs, so any upgrade started from there
     * sees the full list. AppSettings.appContext must already be set, or reading the dive type
     * names throws.
     */
    public AppInitializer()
    {
        buildAlterStatements();
        initDatabase();
        diveTypeNames = AppSettings.appContext.getResources().getStringArray(R.array.txt_divetype);
    }

    /** Returns the database engine instance. */
    public static DiveDatabase getInstance()
    {
        // The instance is created on the first call and reused by every later call.
        if (DiveDatabase.instance == null)
        {
            DiveDatabase.instance = new AppInitializer();
        }
        return DiveDatabase.instance;
    }

    /**
     * All four counters are static, so zeroing them affects every instance.
     */
    public static void resetCounters()
    {
        pendingOps  = 0;
        dirtyDives  = 0;
        dirtyPlaces = 0;
        dirtyFlags  = 0;
    }

    /**
     * Runs each statement in alterTableCommands once per instance, in list order, then writes
     * dbVersion into DBInfo. An SQLiteException also marks the statement as executed, so a failing
     * statement is not retried until buildAlterStatements rebuilds the list. Running the pass
     * again on an upgraded database only produces caught duplicate-column errors.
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
        // The UPDATE has no WHERE clause, so it sets DBVersion on every DBInfo row, and it changes
        // nothing when DBInfo is empty. Its failure is swallowed, so the column changes above
        // still count as done.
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
     * Doubles each single quote for use inside a '...' SQL literal, so "O'Neil" becomes "O''Neil".
     * Null is returned unchanged.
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
     * Turns a column definition list into bare column names by deleting the type keywords. For
     * example, "ID INTEGER PRIMARY KEY, Name TEXT" becomes "ID  , Name ", with the spaces kept.
     * Matching is case-sensitive and works on substrings, so a column whose name contains one of
     * these upper-case words would be cut too. A null list throws NullPointerException.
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
     * Clearing first means a second call resets every executed flag, and the next upgradeSchema
     * tries all statements again. Entries run in insertion order, so add new columns at the end.
     */
    public final void buildAlterStatements()
    {
        alterTableCommands.clear();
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
        // Returns null when d is null, the database cannot be opened, no row has this ID, or the
        // query throws. profileInterval changes only when a row is found, and only the first
        // matching row is read.
        String ret = null;
        SQLiteDatabase db;
        Cursor X = null;
        if (d == null) return ret;
        db = openDatabase2();
        if (db != null)
        {
            try
            {
                // sb is a shared field that other methods leave their text in, so it is emptied
                // before the WHERE clause is built, e.g. "ID=42".
                sb.setLength(0);
                sb.append("ID=");
                sb.append(d.id);
                // getColumnIndex gives -1 for a column the table lacks. The following getInt then
                // throws into the catch below, which closes the cursor and leaves ret null.
                X = db.query("Logbook", new String[]{ "Profile3", "ProfileInt" }, sb.toString(), null, null, null, null);
                if (X.moveToNext())
                {
                    d.profileInterval = X.getInt(X.getColumnIndex("ProfileInt"));
                    ret = X.getString(X.getColumnIndex("Profile3"));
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
    /** Reads the Profile10 column of the given dive and sets its profile interval. */
    @Override
    public String getDiveDate(Dive d)
    {
        // Same contract as getDiveSite: null for a null dive, a missing row or any error, and
        // profileInterval is set only when a row is found.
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
        // Same contract as getDiveSite: null for a null dive, a missing row or any error, and
        // profileInterval is set only when a row is found.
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

    @Override
    public void finalize()
    {
        // Any Throwable from the superclass finalizer is discarded.
        try { super.finalize(); } catch (Throwable fail) { }
    }

    @Override
    synchronized public void storeDivers(Vector<DiveRecord2>divers)
    {
        SQLiteDatabase db;
        // A null vector or a database that cannot be opened leaves diverList and dbBusy untouched.
        if (divers == null) return;
        db = openDatabase2();
        if (db != null)
        {
            // dbBusy stays true while the diver list is reset and reloaded, and it is cleared
            // after the database is closed.
            LogbookState.dbBusy = true;
            LogbookState.getInstance().diverList.reset();
            loadPersonals(db, divers);
            db.close();
            LogbookState.dbBusy = false;
        }
    }

    /** Reads the Profile column of the given dive and sets its profile interval. */
    @Override
    public String loadProfile(Dive d)
    {
        // Same contract as getDiveSite: null for a null dive, a missing row or any error, and
        // profileInterval is set only when a row is found.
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

}
