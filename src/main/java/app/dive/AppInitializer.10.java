package app.dive;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.io.File;
import java.util.ArrayList;

public class AppInitializer extends DiveDatabase {
    public long selectedBuddyId = 0L;

    @Override
    public boolean exportDiverTo(String fileName, String diverName, DiveRecord2 diverRecord) {
        boolean result = true;
        SQLiteDatabase database = null;
        SQLiteDatabase exportDatabase = openDiverDatabase(diverName, "Place", exportTables);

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

            // The file name sits inside a single-quoted SQL literal, so its quotes must be escaped
            // before the ATTACH.
            exportDatabase.execSQL(String.format("ATTACH '%s' AS import;", escapeQuotes(fileName)));

            // select all places from this diver
            String s = "ID," + getColumnNames(database, tableNames[4]);

            // Only places that this diver's logbook entries point to are copied, and
            // diverRecord.timestamp serves as the diver ID.
            String sql = String.format("INSERT INTO main.%s (%s) SELECT %s FROM import.%s", tableNames[4], s, s, tableNames[4]) +
                    String.format(" WHERE ID IN (SELECT Place.ID FROM import.Place, import.Logbook WHERE Logbook.DiverID=%d AND Logbook.PlaceID=Place.ID)", diverRecord.timestamp);
            exportDatabase.execSQL(sql);

            exportDatabase.execSQL("DETACH import;");
        } catch (SQLiteException e) {
            e.getMessage();
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            result = true;
        }

        // Both connections are closed on every path, including when the source could not be
        // opened.
        if (exportDatabase != null) exportDatabase.close();
        if (database != null) database.close();
        return result;
    }

    public final void onDiverRemoved(SQLiteDatabase database, DiveRecord2 diver) {

    }

    public static final String[] waterTypes = {"Surface", "Waves"};
    public static final String[] idColumns = {"ID"};

    public class PendingChange {
        public PendingChange(String name) {
            this.name = name;
        }
        public String name;
        public boolean executed = false;
    }

    /**
     * Positions matter: index 4 must stay "Place" because exportDiverTo uses it.
     */
    public String[] tableNames = {"Pictures", "Personal", "Buddy", "Brevets", "Place", "Equipment", "Shop", "Logbook", "Divetype", "Tank", "DBInfo"};
    public ArrayList<PendingChange> pendingItems = new ArrayList<PendingChange>();
    public StringBuilder sb = new StringBuilder();


    @Override
    public void importDives(String fileName, String ext, boolean isMenuCall) {
        File file = new File(fileName);
        // A path that is not a directory gives null here, and nothing is imported.
        File[] fileList = file.listFiles();

        try {
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++)
                    if (fileList[i].isFile()) {
                        // Errors on one file are ignored so the rest of the folder still gets
                        // imported.
                        try {
                            // The extension matches only exactly or fully upper-case. Mixed case
                            // such as ".Db" is skipped.
                            if (fileList[i].getName().endsWith(ext) || fileList[i].getName().endsWith(ext.toUpperCase()))
                                importDatabase(fileList[i].getAbsolutePath(), ext.equals(sqlExtension) ? waterTypes : null, isMenuCall);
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

        // The import path is only scanned when the sync feature check passes. The diving-log path
        // is always scanned.
        if (puma.checkFeature("EXPORT_SYNC", R.string.feature_sync_title, R.string.feature_sync_text, 2)) {
            importDives(AppSettings.importPath, dbExtension, false);
        }
        importDives(AppSettings.divingLogPath, sqlExtension, false);
    }

    @Override
    public void deleteDiver(DiveRecord2 diver) {
        SQLiteDatabase database = openDatabase2();

        if (database != null) {
            // The statements run one by one with no transaction, so an error leaves the earlier
            // deletes in place and skips the later ones.
            try {
                // A diveNumber of 0 marks the diver's own record (Personal). Any other value marks
                // a buddy.
                if (diver.diveNumber == 0) {
                    // Pictures and tanks linked through Logbook must go before the Logbook rows,
                    // because their subqueries find them through those rows.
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
                // A dive with status 1 keeps its Logbook row: it is blanked, set to status 2 and
                // saved. Other dives are removed.
                if (dive.status == 1) {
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
                    dive.status = 2;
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
                // The shared builder is cleared before each statement is built.
                sb.setLength(0);
                sb.append("DELETE FROM Place WHERE ID=");
                sb.append(place.id);
                database.execSQL(sb.toString());

                // Logbook entries that pointed to the removed place are reset to PlaceID 0 so none
                // refer to a missing ID.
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

    public void deleteTank(SQLiteDatabase database, Tank tank) {
        // A connection passed in by the caller stays open. Only one opened here is closed here.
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
