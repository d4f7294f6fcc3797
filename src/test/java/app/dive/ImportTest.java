package app.dive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.garmin.fit.DateTime;
import com.garmin.fit.DiveGasMesg;
import com.garmin.fit.DiveGasStatus;
import com.garmin.fit.DiveSummaryMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.SubSport;

import app.dialogs.ImportDialog;
import app.dialogs.MainScreenController;
import app.dive.settings.AppSettings;

/** The import dialog reads the dive logs in the import folders into the logbook, in every format the code reads. */
public class ImportTest extends AppTestBase {

    public static final String SUBSURFACE = "<divelog program='subsurface' version='3'><divesites>"
            + "<site uuid='1a2b3c4d' name='Blue Hole' gps='28.572 34.537'><geo cat='2' origin='2' value='Egypt'/></site></divesites>"
            + "<dives><dive number='7' rating='3' date='2020-07-15' time='10:30:00' duration='42:30 min' divesiteid='1a2b3c4d'>"
            + "<depth max='18.5 m' mean='9.1 m'/><temperature air='28.0 C' water='24.0 C'/>"
            + "<cylinder size='12.0 l' start='200.0 bar' end='50.0 bar' o2='32.0%' description='steel'/>"
            + "<divecomputer model='Test'><sample time='0:10 min' depth='3.0 m' temp='24.0 C' pressure='198.0 bar'/>"
            + "<sample time='0:20 min' depth='6.0 m'/><sample time='0:30 min' depth='9.0 m'/><sample time='0:40 min' depth='0.0 m'/>"
            + "</divecomputer></dive></dives></divelog>";

    static final String UDDF = "<?xml version='1.0' encoding='UTF-8'?><uddf version='3.2.0'><generator><name>Test</name></generator>"
            + "<divesite><site id='site_1'><name>Canyon</name><geography><address><country>Egypt</country></address>"
            + "<location>Dahab</location><latitude>28.57</latitude><longitude>34.54</longitude></geography></site></divesite>"
            + "<gasdefinitions><mix id='ean32'><o2>0.32</o2><n2>0.68</n2></mix></gasdefinitions>"
            + "<profiledata><repetitiongroup><dive id='d1'><informationbeforedive><link ref='site_1'/><divenumber>3</divenumber>"
            + "<datetime>2020-07-16T09:15:00</datetime><airtemperature>301.15</airtemperature></informationbeforedive>"
            + "<informationafterdive><greatestdepth>21.0</greatestdepth><diveduration>2400</diveduration>"
            + "<lowesttemperature>297.15</lowesttemperature><notes><para>Reef</para></notes></informationafterdive><samples>"
            + "<waypoint><divetime>0</divetime><depth>0</depth><switchmix ref='ean32'/></waypoint>"
            + "<waypoint><divetime>20</divetime><depth>10</depth><temperature>297.15</temperature><tankpressure>20000000</tankpressure></waypoint>"
            + "<waypoint><divetime>40</divetime><depth>21</depth></waypoint><waypoint><divetime>60</divetime><depth>12</depth></waypoint>"
            + "<waypoint><divetime>80</divetime><depth>0</depth></waypoint></samples></dive></repetitiongroup></profiledata></uddf>";

    static final String CSV_HEADER = "\"_number\";\"_date(dd.MM.yyyy)\";\"_time(HH:mm)\";\"_country\";\"_site\";\"_duration\";\"_maxdepth\";"
            + "\"_o2\";\"_interval\";\"_depthprofile\";\"_depthprofile\";\"_depthprofile\"\n";

    public static final String FENVETIX = "Date,Duration,Max depth,Water temp\n18.07.2020 08:45:00,50,30.2,21\n\n"
            + "Gas,O2,MaxPPO2\n1,32,1.4\n\nDive time,Depth,Temp,A,B\n"
            + "00:20,5.0,22,N,N\n00:40,15.5,21,N,N\n01:00,30.2,21,Y,N\n01:20,10.0,21,N,N\n";

    @After
    public void storeForgetsTheTestPurchase() {
        PurchaseManager.dataFlag = false;
    }

    public static void write(String dir, String name, byte[] data) throws Exception {
        new File(dir).mkdirs();
        FileOutputStream out = new FileOutputStream(dir + name);
        out.write(data);
        out.close();
    }

    /** The drawer's import item, then the dialog's button; waits for the import thread and the refresh it posts. */
    public static void importFromDrawer(DiveCommonActivity activity) throws Exception {
        activity.onNavigationItem(1, 0);
        runImportDialog(activity);
    }

    /** The dives tab's FAB, then its sheet's button "import", which runs once the sheet has closed. */
    static void importFromFabSheet(DiveCommonActivity activity) throws Exception {
        MainScreenController screen = ScreenNavigator.getInstance().getScreen();
        screen.fabButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < screen.fabSheetLayout.getChildCount(); i++) {
            Button b = (Button) screen.fabSheetLayout.getChildAt(i);
            if (b.getText().toString().equals(activity.getString(R.string.menu_import))) b.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runImportDialog(activity);
    }

    static void runImportDialog(DiveCommonActivity activity) throws Exception {
        idle();
        ImportDialog dlg = (ImportDialog) activity.getSupportFragmentManager().findFragmentByTag("FileImportFragment");
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        dlg.getDialog().findViewById(R.id.button_importdb).performClick();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(60000);
        idle();
    }

    /** The dive of the list on that day (month 1-based), or null. */
    public static Dive diveOn(int year, int month, int day) {
        GalmeDex dex = LogbookState.getInstance().galmeDex;
        for (int i = 0; i < dex.getDiveCount(); i++) {
            Dive d = dex.getDive(i);
            if (d.year == year && d.month == month - 1 && d.day == day) return d;
        }
        return null;
    }

    /** Checks time, depth, duration and site of a dive and the depths (m) of its first profile samples. */
    static void assertDive(Dive d, int hour, int minute, float depth, float minutes, String site, float... samples) {
        assertNotNull(d);
        assertEquals(hour, d.hour);
        assertEquals(minute, d.minute);
        assertEquals(depth, d.maxDepth, 0.01);
        assertEquals(minutes, d.duration, 0.01);
        assertEquals(site, d.site);
        String profile = DiveDatabase.getInstance().loadProfile(d);
        for (int i = 0; i < samples.length; i++) assertEquals(samples[i], LogRecordCodec.readDepth(profile, i) / 10f, 0.05);
    }

    /** Two Subsurface logs in the folder: the dives of both, the second file's dive at the site the first one brought. */
    @Test
    public void subsurfaceXml() throws Exception {
        start();
        write(AppSettings.importPath, "log.ssrf", SUBSURFACE.getBytes("UTF-8"));
        write(AppSettings.importPath, "trip.xml", SUBSURFACE.replace("2020-07-15", "2020-07-22").getBytes("UTF-8"));
        importFromDrawer(activity);
        Dive d = diveOn(2020, 7, 15);
        assertDive(d, 10, 30, 18.5f, 42.5f, "Blue Hole", 3, 6, 9);
        assertEquals(10, d.profileInterval);
        assertEquals("Egypt", d.country);
        assertEquals(d.placeID, diveOn(2020, 7, 22).placeID);
        assertEquals(2, LogbookState.getInstance().galmeDex.getDiveCount());
        assertEquals("1", query("SELECT COUNT(*) FROM Place"));
    }

    @Test
    public void uddf() throws Exception {
        start();
        write(AppSettings.importPath, "log.uddf", UDDF.getBytes("UTF-8"));
        importFromDrawer(activity);
        Dive d = diveOn(2020, 7, 16);
        assertDive(d, 9, 15, 21f, 40f, "Canyon", 10, 21, 12);
        assertEquals(24f, d.tempBottom, 0.01);
        assertEquals(1, LogbookState.getInstance().galmeDex.getDiveCount());
    }

    /**
     * The keyed CSV, from the dives tab's FAB sheet: the site stays as text in the dive's row (the list shows sites of the
     * sites list only); an unreadable date leaves that dive undated; a line short of a field drops its whole file.
     */
    @Test
    public void keyedCsvFromTheDivesTab() throws Exception {
        start();
        write(AppSettings.importPath, "dives.csv", (CSV_HEADER
                + "\"5\";\"17.07.2020\";\"14:05\";\"Egypt\";\"Canyon\";\"35\";\"25.5\";\"32\";\"30\";\"8\";\"25.5\";\"12\"\n"
                + "\"6\";\"xx.07.2020\";\"16:00\";\"Egypt\";\"Lighthouse\";\"20\";\"9\";\"21\";\"30\";\"4\";\"9\";\"3\"\n").getBytes("ISO-8859-1"));
        write(AppSettings.importPath, "short.csv", (CSV_HEADER
                + "\"8\";\"19.07.2020\";\"10:00\";\"Egypt\";\"Canyon\";\"30\";\"20\";\"21\";\"30\";\"8\";\"20\"\n").getBytes("ISO-8859-1"));
        importFromFabSheet(activity);
        Dive d = diveOn(2020, 7, 17);
        assertDive(d, 14, 5, 25.5f, 35f, null, 8, 25.5f, 12);
        assertEquals("Canyon", query("SELECT Place FROM Logbook WHERE ID=?", String.valueOf(d.id)));
        assertEquals(32f, Float.parseFloat(query("SELECT O2 FROM Tank WHERE LogID=?", String.valueOf(d.id))), 0);
        GalmeDex dex = LogbookState.getInstance().galmeDex;
        assertEquals(2, dex.getDiveCount());
        Dive undated = dex.getDive(0) == d ? dex.getDive(1) : dex.getDive(0);
        assertEquals(6, undated.number);
        assertEquals(0, undated.year);
        assertNull(diveOn(2020, 7, 19));
    }

    @Test
    public void fenveTixCsv() throws Exception {
        start();
        write(AppSettings.importPath, "dive.csv", FENVETIX.getBytes("ISO-8859-1"));
        importFromDrawer(activity);
        Dive d = diveOn(2020, 7, 18);
        assertDive(d, 8, 45, 30.2f, 50f, null, 5, 15.5f, 30.2f, 10);
        assertEquals(20, d.profileInterval);
        assertEquals(1, LogbookState.getInstance().galmeDex.getDiveCount());
    }

    /** A Garmin Descent activity written with the FIT SDK's own encoder. */
    @Test
    public void garminFit() throws Exception {
        start();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2020, Calendar.JULY, 19, 11, 0, 0);
        long t0 = new DateTime(c.getTime()).getTimestamp();
        new File(AppSettings.importPath).mkdirs();
        FileEncoder fit = new FileEncoder(new File(AppSettings.importPath + "dive.fit"), Fit.ProtocolVersion.V2_0);
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setManufacturer(Manufacturer.GARMIN);
        id.setProduct(2859);
        id.setSerialNumber(12345L);
        fit.write(id);
        SportMesg sport = new SportMesg();
        sport.setSport(Sport.DIVING);
        sport.setSubSport(SubSport.SINGLE_GAS_DIVING);
        fit.write(sport);
        DiveGasMesg gas = new DiveGasMesg();
        gas.setOxygenContent((short) 32);
        gas.setHeliumContent((short) 0);
        gas.setStatus(DiveGasStatus.ENABLED);
        fit.write(gas);
        float[] depths = {0, 6, 12, 18, 9, 0};
        for (int i = 0; i < depths.length; i++) {
            RecordMesg r = new RecordMesg();
            r.setTimestamp(new DateTime(t0 + 10 * i));
            r.setDepth(depths[i]);
            r.setTemperature((byte) 22);
            fit.write(r);
        }
        SessionMesg session = new SessionMesg();
        session.setStartTime(new DateTime(t0));
        session.setTimestamp(new DateTime(t0 + 50));
        session.setSport(Sport.DIVING);
        fit.write(session);
        DiveSummaryMesg summary = new DiveSummaryMesg();
        summary.setMaxDepth(18f);
        summary.setAvgDepth(9f);
        summary.setBottomTime(2400f);
        fit.write(summary);
        fit.close();
        importFromDrawer(activity);
        Dive d = diveOn(2020, 7, 19);
        assertDive(d, 11, 0, 18f, 40f, null, 0, 6, 6);
        assertEquals(1, LogbookState.getInstance().galmeDex.getDiveCount());

        // a dive of a single record (no time between its records) comes in as well
        c.set(2020, Calendar.JULY, 20, 9, 30, 0);
        fit = new FileEncoder(new File(AppSettings.importPath + "short.fit"), Fit.ProtocolVersion.V2_0);
        fit.write(id);
        fit.write(sport);
        RecordMesg r = new RecordMesg();
        r.setTimestamp(new DateTime(c.getTime()));
        r.setDepth(4f);
        r.setHeartRate((short) 80);
        fit.write(r);
        summary.setMaxDepth(4f);
        summary.setBottomTime(60f);
        fit.write(summary);
        fit.close();
        importFromDrawer(activity);
        assertDive(diveOn(2020, 7, 20), 9, 30, 4f, 1f, null, 4);
    }

    /** A DiveMate .ddb made with the app's own schema, holding a dive of the app's diver. */
    static void writeDdb(String path, String diverUuid) {
        DiveDatabase.getInstance().executeSql(path, AppInitializer.createTableSql);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO Personal (ID, FirstName, LastName, UUID, Updated) VALUES (1, 'Demo', 'Diver', ?, '2020-01-01 00:00:00')", new Object[] {diverUuid});
        db.execSQL("INSERT INTO Place (ID, Place, Country, UUID, Updated) VALUES (1, 'Thistlegorm', 'Egypt', 'aaaa0000-1111-2222-3333-444455556666', '2020-07-20 12:00:00')");
        db.execSQL("INSERT INTO Logbook (ID, Number, Divedate, Entrytime, Divetime, Depth, PlaceID, Place, Country, DiverID, ProfileInt, Profile, UUID, Updated)"
                + " VALUES (1, 9, '2020-07-20', '10:00', 45, 22.5, 1, 'Thistlegorm', 'Egypt', 1, 20, '005000000000012000000000', 'bbbb0000-1111-2222-3333-444455556666', '2020-07-20 12:00:00')");
        db.execSQL("INSERT INTO Tank (ID, LogID, Tanksize, PresS, PresE, O2, UUID, Updated) VALUES (1, 1, 12, 200, 60, 21, 'cccc0000-1111-2222-3333-444455556666', '2020-07-20 12:00:00')");
        db.close();
    }

    public static String query(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, args);
        String value = c.moveToNext() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    /** .ddb files in the import folder come in only behind the data pack (EXPORT_SYNC); Diving Log .sql files always. */
    @Test
    public void ddbBehindTheDataPackAndDivingLogSql() throws Exception {
        start();
        String uuid = query("SELECT UUID FROM Personal WHERE ID=?", String.valueOf(LogbookState.getInstance().selectedDiver.timestamp));
        writeDdb(AppSettings.importPath + "shared.ddb", uuid);
        // a Diving Log file: its own layout (Surface, City ...) and its tank columns in the Logbook row
        String sql = AppSettings.divingLogPath + "Demo_Logbook.sql";
        DiveDatabase.getInstance().executeSql(sql, AppInitializer.extraColumns);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(sql, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO Logbook (ID, Number, Divedate, Entrytime, Divetime, Depth, Country, Place, City, Surface, Tanksize, PresS, PresE, O2, ProfileInt, Profile, UUID, Updated)"
                + " VALUES (1, 4, '2020-07-21', '15:20', 38, 16, 'Malta', 'Blue Hole', 'Gozo', 'calm', 15, 210, 70, 21, 30, '004000000000016000000000', 'dddd0000-1111-2222-3333-444455556666', '2020-07-21 18:00:00')");
        db.close();

        importFromDrawer(activity);
        assertNull(diveOn(2020, 7, 20));
        assertDive(diveOn(2020, 7, 21), 15, 20, 16f, 38f, "Blue Hole", 4, 16);

        PurchaseManager.dataFlag = true;
        importFromDrawer(activity);
        assertDive(diveOn(2020, 7, 20), 10, 0, 22.5f, 45f, "Thistlegorm", 5, 12);
        assertEquals(2, LogbookState.getInstance().galmeDex.getDiveCount());
        assertEquals(200f, Float.parseFloat(query("SELECT PresS FROM Tank WHERE LogID=?", String.valueOf(diveOn(2020, 7, 20).id))), 0);
    }
}
