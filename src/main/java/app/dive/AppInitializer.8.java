package app.dive;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import com.brilalix.divemateusb.Place;

import app.dive.DiveComputerInterface;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

// Writers and updaters for brevets, places, logbook entries, pictures, tanks and shops, together with
// the helpers that create database files and export tables into them.
public class AppInitializer extends DiveDatabase {

    /**
     * sqlBuilder is shared by every method here and reset at the start of each statement, so these
     * calls must not run at the same time.
     */
    public StringBuilder sqlBuilder = new StringBuilder();
    public String[] tableNames = {"Pictures", "Personal", "Buddy", "Brevets", "Place", "Equipment", "Shop", "Logbook",
            "Divetype", "Tank", "DBInfo"};
    public static final String[] waterTypes = {"Surface", "Waves"};
    public StringBuilder pictureSqlBuilder = new StringBuilder();
    public ArrayList<PendingChange> pendingItems = new ArrayList<>();

    /**
     * Rewrites the Brevets row whose ID is brevet.timestamp. A null text field keeps its stored
     * value, but both scan paths are always written, so a missing path clears that column. The
     * caller keeps ownership of database.
     */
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
            // brevet.month is zero-based, so 0 is stored as month 1 and 11 as month 12. The date
            // columns are written whenever dateText is non-null, though dateText itself is not
            // stored.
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
        // Only an empty UUID is filled, so repeated updates keep the identifier the row already
        // has.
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
        // newName is bound as a parameter, so unlike the other string values built in this class
        // it needs no quote escaping.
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

    /**
     * Copies the place's country and site into every logbook entry linked to it. A null field
     * leaves that column unchanged. The caller keeps ownership of database.
     */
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
    public long addDiveSummary(long logId, long diverId, long placeId, long buddyId, long equipmentId, Thumbnail pictureInfo, String filePath) {
        // Passing null makes savePictureRecord open and close its own connection.
        return this.savePictureRecord(null, logId, diverId, placeId, buddyId, equipmentId, pictureInfo, filePath);
    }

    // Updates the picture row if it already has an ID, else inserts it; returns the new row ID or 0
    public long savePictureRecord(SQLiteDatabase database, long logId, long diverId, long placeId, long buddyId, long equipmentId, Thumbnail pictureInfo, String filePath) {
        long rowId = 0L;
        // A connection passed in stays open for the caller; one opened here is closed before
        // returning.
        SQLiteDatabase db = (database == null) ? this.openDatabase2() : database;
        if (db == null) {
            return 0L;
        }
        try {
            ContentValues cv = new ContentValues();
            // Zero IDs are left out, so an update never replaces an existing link with 0 and an
            // insert leaves those columns unset.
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
            // filePath is also copied into pictureInfo, so the caller's object matches the stored
            // row.
            pictureInfo.path = filePath;
            cv.put("Path", filePath);
            cv.put("Description", pictureInfo.userComment);
            cv.put("SortOrd", pictureInfo.cacheSize);
            cv.put("Updated", TimeUtil.formatIsoNow());
            // lastModified holds the row ID. A nonzero value updates that row; zero inserts a row
            // and stores the new ID back into lastModified.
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

    /**
     * Inserts a Tank row only when none exists with ID tankInfo.startTime and stores the new ID
     * back into startTime. It then always calls updateTank for the remaining fields. Returns 0
     * when the row already existed. A connection passed in stays open.
     */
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

    /**
     * A shopId of 0, or one with no matching row, gets a new Shop row. The name is then written
     * through updateShopName either way, and the ID actually used is returned. A connection passed
     * in stays open.
     */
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
        // The parent folder must exist before SQLite can create the file in it.
        File file = new File(PathUtil.parentDir(filePath));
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
        // A failing CREATE stops the remaining tables and skips upgradeSchema, yet the open
        // database is still returned.
        try {
            // columns is indexed in parallel with tableNames and tableSchemas, so it needs an
            // entry for every table that passes the filter. An empty entry adds no extra columns
            // and no comma.
            for (int i = 0; i < this.tableNames.length; ++i) {
                // The filter is a substring test, so one string such as "Logbook,Tank" selects
                // several tables.
                if (tableFilter == null || tableFilter.contains(this.tableNames[i])) {
                    this.sqlBuilder.setLength(0);
                    this.sqlBuilder.append("CREATE TABLE IF NOT EXISTS ");
                    this.sqlBuilder.append(this.tableNames[i]);
                    this.sqlBuilder.append(" (");
                    this.sqlBuilder.append(this.tableSchemas[i]);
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
        File file = new File(PathUtil.parentDir(filePath));
        file.mkdirs();
        File file2 = new File(filePath);
        // Deleting first means the export always starts from a fresh file with newly created
        // tables rather than adding to old rows.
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
        // tableIndex follows tableNames order. Pictures (0) copies the selected diver's rows plus
        // the rows linked to each selected dive. Personal (1) copies only the selected diver.
        // Buddy (2) copies only verified buddies. Brevets (3) and DBInfo (10) copy every row.
        // Place (4) copies selected sites. Logbook (7) copies selected dives of the selected
        // diver.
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
            // The path sits inside a quoted SQL literal, so escapeQuotes must double any embedded
            // quotes first.
            String escapedPath = this.escapeQuotes(dbPath);
            sql = String.format("ATTACH '%s' AS export;", escapedPath);
            db.execSQL(sql);
            // The same list serves as both the target and the select columns, so the export
            // receives matching columns in the same order. Extra columns for this index follow the
            // schema columns.
            String columnList = this.tableSchemas[tableIndex];
            if (columns != null && !columns[tableIndex].equals("")) {
                columnList = columnList + ", " + columns[tableIndex];
            }
            if (tableIndex == 0) {
                sql = String.format("INSERT INTO export.%s (%s) SELECT %s FROM main.%s WHERE DiverID=%d;",
                        this.tableNames[tableIndex], columnList, columnList,
                        this.tableNames[tableIndex], selectedDiver.timestamp);
                sql = this.stripSqlTypes(sql);
                // Per-row failures are ignored so one bad row does not stop the remaining selected
                // rows from being copied.
                try {
                    db.execSQL(sql);
                } catch (SQLiteException e) {
                    // ignored
                }
                for (int index = 0; index < LogbookState.getInstance().galmeDex.count(); index++) {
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
                    for (int index = 0; index < LogbookState.getInstance().buddyList.getCount(); index++) {
                        DiveRecord2 buddy = LogbookState.getInstance().buddyList.getDiver(index);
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
                        for (int index = 0; index < LogbookState.getInstance().getActiveSiteList().count(); index++) {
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
                        for (int index = 0; index < LogbookState.getInstance().galmeDex.count(); index++) {
                            DiveRecord dive = LogbookState.getInstance().galmeDex.getDive(index);
                            if (dive != null && dive.selected) {
                                // Both conditions must match, so a selected dive that belongs to
                                // another diver is not exported.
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
            // Detaching happens only when the whole block completed, and the result reflects only
            // the last statement executed.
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
        // SQLite attachments belong to the connection, so closing it also drops an attachment left
        // by an earlier failure.
        if (db != null) {
            db.close();
        }
        return result;
    }

    @Override
    public boolean executeSqlFlagged(String path, String[] columns, boolean flagA) {
        return this.queryDives(path, DiveDatabase.path, null, selectColumns, null, columns, null, true, flagA);
    }

}
