package app.dive;

import static app.dive.ImportTest.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;

/** The logbook's data layer: schema, save and load through the lists, upgrade of an older file, duplicates. */
public class LogbookDatabaseTest extends AppTestBase {

    static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) names.add(c.getString(1));
        c.close();
        return names;
    }

    @Test
    public void firstStartCreatesEveryTableWithEveryColumnTheCodeUses() {
        start();
        AppInitializer store = (AppInitializer) DiveDatabase.getInstance();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READONLY);
        for (int i = 0; i < store.tableNames.length; i++) {
            List<String> have = columns(db, store.tableNames[i]);
            String wanted = store.tableDefinitions[i] + "," + AppInitializer.createTableSql[i];
            for (String def : wanted.split(",")) {
                if (def.trim().isEmpty()) continue;
                String column = def.trim().split(" ")[0];
                assertTrue(store.tableNames[i] + "." + column, have.contains(column));
            }
        }
        for (AppInitializer.PendingChange alter : store.alterTableCommands) {
            String[] words = alter.name.split(" ");
            assertTrue(alter.name, columns(db, words[2]).contains(words[5]));
        }
        db.close();
        // ensureDbInfo wrote the version row, and the demo diver got its name from the start
        assertEquals("5.0.0", query("SELECT DBVersion FROM DBInfo WHERE PrgName='DiveMate'"));
        DiveRecord2 demo = LogbookState.getInstance().diverList.getAt(0);
        assertEquals("Demo", demo.name);
        assertTrue(demo.subtitle, demo.subtitle.startsWith("Diver ("));
    }

    @Test
    public void aDiveWithTanksAndASiteADiverABuddyAndEquipmentComeBackThroughTheLists() throws Exception {
        start();
        LogbookState state = LogbookState.getInstance();
        DiveRecord2 me = state.selectedDiver;
        assertNotNull(me);
        DiveDatabase store = DiveDatabase.getInstance();

        DiveRecord2 diver = new DiveRecord2();
        diver.name = "Ada";
        diver.subtitle = "Lovelace";
        diver.country = "London";
        assertTrue(store.saveDiver(diver) > 0);
        DiveRecord2 buddy = new DiveRecord2();
        buddy.diveNumber = 1;
        buddy.name = "Jacques";
        buddy.subtitle = "O'Brien";
        assertTrue(store.saveDiver(buddy) > 0);

        Place place = new Place();
        place.site = "Blue Hole";
        place.country = "Egypt";
        place.region = "Dahab";
        place.maxDepth = 100;
        assertTrue(store.savePlaceId(place) > 0);

        EquipmentItem fins = new EquipmentItem(me, false);
        fins.type = "Fins";
        fins.displayName = "Jet fins";
        fins.notes = "Scubapro";
        fins.comment = "Jet Fin";
        fins.manufacturer = "Dive shop";
        fins.model = "120";
        fins.remark = "spring straps";
        fins.code = "SN-1";
        assertEquals(1, store.getSegmentCount(fins));

        Dive dive = new Dive(me, true, false);
        dive.setPlace(place);
        dive.duration = 42;
        dive.maxDepth = 18.5f;
        dive.notes = "Arch";
        dive.buddies.add(buddy);
        dive.buddies.add(diver);
        dive.equipment.add(fins);
        for (int n = 1; n <= 2; n++) {
            TankInfo tank = new TankLabelFormatter();
            tank.count = n;
            tank.volume = 10 + n;
            tank.startPressure = 200;
            tank.endPressure = 40 + n;
            tank.oxygenPercent2 = n == 1 ? 21 : 32;
            dive.tanks.add(tank);
        }
        assertEquals(1, store.saveDive(dive));

        state.refreshLists();
        state.onUpdate(null);
        idle();

        assertEquals(2, state.diverList.count());
        DiveRecord2 ada = state.diverList.findById(diver.timestamp);
        assertEquals("Lovelace", ada.subtitle);
        assertEquals("London", ada.country);
        assertEquals(1, state.buddyList.count());
        assertEquals("O'Brien", state.buddyList.getBuddy(0).subtitle);
        Place site = state.siteList.findById(place.id);
        assertEquals("Blue Hole", site.site);
        assertEquals("Dahab", site.region);

        assertEquals(1, state.equipmentList.count());
        EquipmentItem item = state.equipmentList.getAt(0);
        assertEquals("Jet fins", item.displayName);
        assertEquals("Scubapro", item.notes);
        assertEquals("Jet Fin", item.comment);
        assertEquals("Dive shop", item.manufacturer);
        assertEquals("120", item.model);
        assertEquals("spring straps", item.remark);
        assertEquals("SN-1", item.code);

        assertEquals(1, state.galmeDex.getDiveCount());
        Dive back = state.galmeDex.getDive(0);
        assertEquals(dive.number, back.number);
        assertEquals("Blue Hole", back.getSite());
        assertEquals("Egypt", back.country);
        assertEquals(site, back.cachedPlace);
        assertEquals(42f, back.duration, 0);
        assertEquals(18.5f, back.maxDepth, 0);
        assertEquals(2, back.tanks.size());
        assertEquals(11f, back.tanks.get(0).volume, 0);
        assertEquals(42f, back.tanks.get(1).endPressure, 0);
        assertEquals(32f, back.tanks.get(1).oxygenPercent2, 0);
        assertEquals(2, back.buddies.size());
        assertEquals(1, back.equipment.size());
        assertEquals(item, back.equipment.get(0));

        // the diver activated in this run is the active one on the next start
        ScreenNavigator.getInstance().selectDive(diver.timestamp, false);
        controller.pause().stop().destroy();
        controller = null;
        clearSingletons();
        start();
        assertEquals("Ada", LogbookState.getInstance().selectedDiver.name);
        assertEquals(0, LogbookState.getInstance().galmeDex.getDiveCount());
    }

    /** The columns an older version had: today's schema without those the code's ALTER statements add. */
    static final String[] OLDER = {
        "Personal (ID INTEGER PRIMARY KEY, FirstName TEXT, LastName TEXT, Street TEXT, Zip TEXT, City TEXT, Country TEXT,"
            + " Phone TEXT, Mobile TEXT, Email TEXT, URL TEXT, Birthdate TEXT, Bloodgroup TEXT, Comments TEXT, EmergContact TEXT,"
            + " PhotoPath TEXT, UUID TEXT, Updated TEXT, importedFromFile TEXT, USBComputer TEXT, DCSerialNo TEXT, BrevetID TEXT,"
            + " EmergContactNumber TEXT, EmergMessage TEXT, tpMap BLOB)",
        "Place (ID INTEGER PRIMARY KEY, Place TEXT, Lat TEXT, Lon TEXT, MapPath TEXT, UUID TEXT, Updated TEXT, tp BLOB)",
        "Logbook (ID INTEGER PRIMARY KEY, Number INTEGER, Divedate TEXT, Entrytime TEXT, Country TEXT, Place TEXT, PlaceID INTEGER,"
            + " Divetime REAL, Surfint TEXT, Comments TEXT, Depth REAL, PresS REAL, PresE REAL, Weight REAL, Airtemp REAL,"
            + " Watertemp REAL, O2 REAL, MaxPPO2 REAL, ProfileInt INTEGER, Profile TEXT, Rating INTEGER, Computer TEXT, Water INTEGER,"
            + " VisHor TEXT, UWCurrent TEXT, Entry INTEGER, Divesuit TEXT, Deco INTEGER, Buddy TEXT, BuddyIDs TEXT, UUID TEXT,"
            + " Updated TEXT, DiverID INTEGER)",
        "Tank (ID INTEGER PRIMARY KEY, LogID INTEGER, TankID INTEGER, SortOrd INTEGER, Tanktype INTEGER, Tanksize REAL, PresS REAL,"
            + " PresE REAL, PresW REAL, O2 REAL, He REAL, UUID TEXT, Updated TEXT)",
        "DBInfo (PrgName TEXT, DBVersion TEXT, UUID TEXT, Updated TEXT)",
    };

    @Test
    public void anOlderLogbookIsUpgradedByTheAlterStatementsAndItsDivesLoad() {
        String path = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/DiveMate.ddb";
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String table : OLDER) old.execSQL("CREATE TABLE " + table);
        old.execSQL("INSERT INTO DBInfo VALUES ('DiveMate', '3.1.0', 'u-1', '')");
        old.execSQL("INSERT INTO Personal (ID, FirstName, LastName) VALUES (7, 'Old', 'Timer')");
        old.execSQL("INSERT INTO Place (ID, Place) VALUES (3, 'Reef')");
        old.execSQL("INSERT INTO Logbook (ID, Number, Divedate, Entrytime, Place, PlaceID, Divetime, Depth, DiverID)"
            + " VALUES (5, 12, '2010-07-15', '10:30:00', 'Reef', 3, 35, 21.5, 7)");
        old.execSQL("INSERT INTO Tank (ID, LogID, TankID, Tanksize, PresS, PresE) VALUES (9, 5, 1, 15, 210, 70)");
        old.close();

        start();
        assertEquals(path, DiveDatabase.path);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(columns(db, "Logbook").containsAll(Arrays.asList("Status", "UTCoffset", "Profile10", "TypeOfDive", "tpAscent")));
        assertTrue(columns(db, "Tank").containsAll(Arrays.asList("SupplyType", "Name", "BreathingTime")));
        assertTrue(columns(db, "Personal").containsAll(Arrays.asList("Type", "syncCfg", "diviacToken")));
        assertTrue(columns(db, "Place").containsAll(Arrays.asList("Region", "Water", "prefPicID")));
        assertTrue(columns(db, "Equipment").contains("RevInt"));   // a table the older file lacked
        db.close();
        assertEquals("5.0.0", query("SELECT DBVersion FROM DBInfo"));

        LogbookState state = LogbookState.getInstance();
        assertEquals(1, state.diverList.count());
        assertEquals("Timer", state.selectedDiver.subtitle);
        assertEquals(1, state.galmeDex.getDiveCount());
        Dive dive = state.galmeDex.getDive(0);
        assertEquals(12, dive.number);
        assertEquals("Reef", dive.cachedPlace.site);
        assertEquals(1, dive.tanks.size());
        assertEquals(15f, dive.tanks.get(0).volume, 0);
        assertEquals(70f, dive.tanks.get(0).endPressure, 0);
    }

    @Test
    public void anImportedDuplicateUpdatesTheDiveAndAMissingRecordIsWrittenAnew() {
        start();
        LogbookState state = LogbookState.getInstance();
        DiveDatabase store = DiveDatabase.getInstance();
        Dive dive = new Dive(state.selectedDiver, true, false);
        dive.year = 2020; dive.month = 6; dive.day = 15; dive.hour = 10; dive.minute = 30;
        dive.tanks.add(new TankLabelFormatter());
        // an importer meets the same dive twice (XmlDiveImporter, DiveCsvImporter): found by diver, date and time
        assertEquals(1, store.upsertDive(dive, true, null, false));
        Dive again = new Dive(state.selectedDiver, false, false);
        again.set(dive);
        again.id = 0;
        again.notes = "second import";
        again.tanks.get(0).startTime = 0;
        assertEquals(2, store.upsertDive(again, true, null, false));
        assertEquals(dive.id, again.id);
        assertEquals("1", query("SELECT COUNT(*) FROM Logbook"));
        assertEquals("1", query("SELECT COUNT(*) FROM Tank"));
        assertEquals("second import", query("SELECT Comments FROM Logbook"));

        // a dive whose row was deleted meanwhile is inserted again on save, under a new id
        store.deleteDive(again);
        assertEquals(1, store.saveDive(again));
        assertEquals("1", query("SELECT COUNT(*) FROM Logbook WHERE Status!=2"));
        state.onUpdate(null);
        assertEquals(1, state.galmeDex.getDiveCount());
    }
}
