package app.dive;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.dive.DiveComputerInterface;
import app.alvezo.DateTime;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;
import com.brilalix.divemateusb.Dive;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

public class AppInitializer extends DiveDatabase {
    public static final char[] delimiters = new char[] { ' ', '-', '/', '\\', '=', '.', ':', ',', ';' };
    public static String ascOrder = "Divedate ASC, Entrytime ASC";
    public static String dateOrderDesc = "Divedate DESC, Entrytime DESC";
    public static final String[] idColumns = new String[] { "ID" };
    public static final String[] diverIdColumns = new String[] { "ID", "DiverID" };
    public static final String[] diveColumns = new String[] { "ID", "Entrytime", "Number" };
    public static final String[] timeColumns = new String[] { "Divedate", "Entrytime", "UTCoffset" };
    public static final String[] buddyColumns = new String[] { "ID", "Updated" };
    public static final String[] shopColumns = new String[] { "ID", "ShopName" };
    public static final String[] tankIdColumns = new String[] { "ID", "LogID", "TankID" };
    public static final String[] waterTypes = new String[] { "Surface", "Waves" };
    public ArrayList<ActivityHolder> pendingItems = new ArrayList<ActivityHolder>();
    public long buddyId = 0L;
    public StringBuilder sqlBuilder = new StringBuilder();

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
                this.assignUuid(db, cursor.getString(cursor.getColumnIndex("UUID")), "Pictures", equipmentItem.serverId);
            }
            cursor.close();
        }
        catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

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
    public final long resolveDiveId(final SQLiteDatabase sqLiteDatabase, final String table, final DeviceInfo deviceInfo, final int index, final boolean flag) {
        final long diveId = this.findDiveId(sqLiteDatabase, table, deviceInfo, index, flag);
        if (diveId != 0L) {
            return diveId;
        }
        return this.findDiveId2(sqLiteDatabase, table, deviceInfo, index, flag);
    }

    // Counts the diver's dives on the given date and fills in the one at the given 1-based position.
    public final int countDivesOnDate(final SQLiteDatabase sqLiteDatabase, final String table, final int index, final DeviceInfo deviceInfo) {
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
    public int getDiveStatus(DeviceInfo deviceInfo) {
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
    public int checkDiver(final AppState2 appState2, final DateTime dateTime) {
        if (appState2 == null) {
            return 0;
        }
        final SQLiteDatabase database = this.openDatabase2();
        int timestamp = 0;
        if (database != null) {
            this.sqlBuilder.setLength(0);
            this.sqlBuilder.append("DiverID=");
            this.sqlBuilder.append(appState2.diverId);
            this.sqlBuilder.append(" AND Status=");
            this.sqlBuilder.append(1);
            Cursor cursor = null;
            try {
                cursor = database.query("Logbook", AppInitializer.timeColumns, this.sqlBuilder.toString(), null, null, null, AppInitializer.dateOrderDesc);
                if (cursor.moveToNext()) {
                    final String date = cursor.getString(cursor.getColumnIndex("Divedate"));
                    if (date != null) {
                        try {
                            dateTime.year = Integer.parseInt(PathUtil.segment(date, 0, AppInitializer.delimiters));
                            dateTime.month = Integer.parseInt(PathUtil.segment(date, 1, AppInitializer.delimiters));
                            dateTime.dayOfMonth = Integer.parseInt(PathUtil.segment(date, 2, AppInitializer.delimiters));
                        }
                        catch (Exception ex) {}
                    }
                    final String time = cursor.getString(cursor.getColumnIndex("Entrytime"));
                    if (time != null) {
                        try {
                            dateTime.hour = Integer.parseInt(PathUtil.segment(time, 0, AppInitializer.delimiters));
                            dateTime.minute = Integer.parseInt(PathUtil.segment(time, 1, AppInitializer.delimiters));
                            dateTime.second = Integer.parseInt(PathUtil.segment(time, 2, AppInitializer.delimiters));
                        }
                        catch (Exception ex2) {}
                    }
                    // UTC offset is stored in minutes
                    final int offsetSeconds = cursor.getInt(cursor.getColumnIndex("UTCoffset")) * 60;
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

    public final void updateTank(final SQLiteDatabase sqLiteDatabase, final DeviceInfo deviceInfo, final Tank tank, DiveComputerInterface diveComputerInterface) {
        if (sqLiteDatabase == null) {
            return;
        }
        boolean writeSupplyType = true;
        final boolean fromComputer = diveComputerInterface != null;
        final boolean writePressure = diveComputerInterface == null || diveComputerInterface.supportsPressure();
        final boolean writeTankSize = diveComputerInterface == null || diveComputerInterface.supportsTankSize();
        final boolean writeO2 = diveComputerInterface == null || diveComputerInterface.supportsO2();
        if (diveComputerInterface != null && !diveComputerInterface.supportsSupplyType()) {
            writeSupplyType = false;
        }
        this.sqlBuilder.setLength(0);
        this.sqlBuilder.append("UPDATE Tank SET ");
        this.sqlBuilder.append("LogID=");
        this.sqlBuilder.append(deviceInfo.id);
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
            this.sqlBuilder.append(tank.oxygenPercent);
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

    public final long findTankId(final SQLiteDatabase sqLiteDatabase, final DeviceInfo deviceInfo, final Tank tank) {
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
        if (currentUuid != null && !currentUuid.equals("")) {
            return null;
        }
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
        this.sqlBuilder.append("FirstName=? AND LastName=?");
        try {
            cursor = sqLiteDatabase.query("Buddy", AppInitializer.buddyColumns, this.sqlBuilder.toString(), new String[] { firstName, lastName }, null, null, null);
            if (cursor.moveToNext()) {
                this.buddyId = cursor.getLong(cursor.getColumnIndex("ID"));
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

    private SQLiteDatabase openDatabase2() {
        return this.openOrCreateDatabase(DiveDatabase.path, null, AppInitializer.createTableSql);
    }

    @Override
    public String getDiverName(final AppState2 appState2) {
        String string = null;
        if (appState2 != null) {
            final SQLiteDatabase database = this.openDatabase2();
            if (database != null) {
                Cursor cursor = null;
                try {
                    cursor = database.query("Personal", null, String.format("ID=%d", Long.valueOf(appState2.diverId)), null, null, null, null);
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
}
