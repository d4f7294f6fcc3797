package app.dive.computers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.annotation.Config;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;

import app.dialogs.InfoDialogFragment;
import app.dialogs.MessageDialog;
import app.dialogs.TransferDialog;
import app.dive.DiveDatabase;
import app.dive.DiveRecord;
import app.dive.ErrorCodes;
import app.dive.LogbookState;
import app.dive.PurchaseManager;

/**
 * Download dives from a dive computer (an OSTC 2N on its USB cable, played by OstcCableStandIn). The driver
 * times its reads by TimeUtil's clock: instrumented, it reads Robolectric's clock, which a silent cable moves on.
 */
@Config(instrumentedPackages = "app.alvezo")
public class DownloadTest extends AppTestBase {

    /** OSTC 2N memory image: 266-byte header, then dives (0x39-byte header, 3-byte samples, FD FD), rest 0xFF. */
    static byte[] image(int serial, int[]... dives) {
        byte[] m = new byte[0x1010A];
        Arrays.fill(m, (byte) 0xFF);
        Arrays.fill(m, 0, 266, (byte) 0);
        for (int i = 0; i < 5; i++) m[i] = (byte) 0xAA;
        m[5] = 0x55;
        m[6] = (byte) serial;
        m[7] = (byte) (serial >> 8);
        m[264] = 2;
        int p = 266;
        // each dive: year, month, day, hour, minute (end of dive), max depth cm, temp 0.1 C, interval s, depths cm...
        for (int[] d : dives) {
            Arrays.fill(m, p, p + 0x39, (byte) 0);
            m[p] = (byte) 0xFA; m[p + 1] = (byte) 0xFA; m[p + 2] = 0x21;
            m[p + 3] = (byte) d[1]; m[p + 4] = (byte) d[2]; m[p + 5] = (byte) (d[0] - 2000);
            m[p + 6] = (byte) d[3]; m[p + 7] = (byte) d[4];
            m[p + 8] = (byte) d[5]; m[p + 9] = (byte) (d[5] >> 8);
            int seconds = (d.length - 8) * d[7];
            m[p + 10] = (byte) (seconds / 60); m[p + 12] = (byte) (seconds % 60);
            m[p + 13] = (byte) d[6]; m[p + 14] = (byte) (d[6] >> 8);
            m[p + 19] = 21;
            m[p + 36] = (byte) d[7];
            p += 0x39;
            for (int i = 8; i < d.length; i++) {
                m[p] = (byte) d[i]; m[p + 1] = (byte) (d[i] >> 8); m[p + 2] = 0;
                p += 3;
            }
            m[p] = (byte) 0xFD; m[p + 1] = (byte) 0xFD;
            p += 2;
        }
        return m;
    }

    // DIVE1 ends 10:45 after 90 s of samples: it began 10:43:30; DIVE2 ends 09:30 after 150 s: it began 09:27:30
    static final int[] DIVE1 = {2023, 6, 10, 10, 45, 1250, 215, 10, 300, 800, 1250, 900, 400, 100, 50, 30, 20};
    static final int[] DIVE2 = {2023, 6, 11, 9, 30, 2010, 198, 30, 500, 1200, 2010, 1500, 600};
    static final int[] DIVE3 = {2023, 7, 2, 14, 0, 830, 241, 10, 200, 830, 500, 300, 200, 100, 50, 20, 10, 0, 0, 0};

    OstcCableStandIn device;
    TransferDialog transfer;

    /**
     * Drawer "Download from dive computer", then the model list: HeinrichsWeikamp, OSTC 2N; the cable stands in the
     * driver's port. paid: the transfer pack of the brand is owned (only a test sets it; the store answers unpaid).
     */
    void openTransferWithOstc(byte[] image, boolean paid) {
        start();
        if (paid) PurchaseManager.getInstance().purchasedKeys.add(PurchaseManager.toKey("v4_transfer_pack_HeinrichsWeikamp"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        ExpandableListView drawer = activity.findViewById(R.id.nav_list);
        drawer.performItemClick(null, drawer.getHeaderViewsCount(), 0);
        idle();
        transfer = activity.getTransferFragment();
        transfer.toolbar.getMenu().performIdentifierAction(R.id.menu_divecomputers, 0);
        assertEquals(1, transfer.state);
        ExpandableListView models = transfer.diveComputerList;
        int brand = -1;
        for (int g = 0; g < models.getExpandableListAdapter().getGroupCount(); g++) {
            if ("HeinrichsWeikamp".equals(models.getExpandableListAdapter().getGroup(g))) brand = g;
        }
        int model = -1;
        for (int c = 0; c < models.getExpandableListAdapter().getChildrenCount(brand); c++) {
            if ("OSTC 2N".equals(LogbookState.getInstance().cache.getModelNameAt(brand, c))) model = c;
        }
        models.expandGroup(brand);
        models.performItemClick(null, models.getFlatListPosition(ExpandableListView.getPackedPositionForChild(brand, model)), 0);
        idle();
        assertEquals(0, transfer.state);
        assertEquals(activity.getString(paid ? R.string.start_transfer : R.string.test_transfer), transfer.startButton.getText().toString());
        plugIn(image);
    }

    void plugIn(byte[] image) {
        device = new OstcCableStandIn(image);
        ((OstcTwoNDriver) LogbookState.getInstance().selectedDiver.getSite2()).port = device;
    }

    /** The start button (transfer, then import), waiting for the worker thread to report back. */
    void tapStartAndWait(BooleanSupplier done) throws InterruptedException {
        transfer.startButton.performClick();
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    TreeSet<DiveRecord> downloaded() {
        return LogbookState.getInstance().selectedDiver.getSite2().getDives();
    }

    String summary() {
        return ((InfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"))
                .getArguments().getCharSequence("text").toString();
    }

    /** Downloaded dives in the logbook: number, date, time, max depth m, minutes, samples, first sample (dm), computer. */
    static String rows() {
        StringBuilder b = new StringBuilder();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT Number, Divedate, Entrytime, Depth, Divetime, Profile, Computer FROM Logbook"
                + " WHERE Status=? ORDER BY Divedate", new String[] {"" + DiveRecord.STATUS_DC});
        while (c.moveToNext()) {
            b.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ')
                .append(c.getFloat(3)).append(' ').append(c.getFloat(4)).append(' ').append(c.getString(5).length() / 12)
                .append(' ').append(c.getString(5).substring(0, 4)).append(' ').append(c.getString(6)).append('\n');
        }
        c.close();
        db.close();
        return b.toString();
    }

    @Test
    public void downloadStoresTheNewDivesAndASecondDownloadFindsThemPresent() throws Exception {
        openTransferWithOstc(image(4660, DIVE1, DIVE2, DIVE3), true);
        tapStartAndWait(() -> transfer.state == 5);
        assertEquals(1, device.requests);
        assertEquals(3, downloaded().size());
        for (DiveRecord d : downloaded()) assertTrue(d.importFlag == DiveRecord.IMPORT_NEW && d.selected);
        // the import list: the header of the new dives, then the three
        assertEquals(activity.getString(R.string.dlg_list_new_dive_details).replace("^1", "3"), transfer.toolbar.getTitle().toString());
        ListAdapter list = transfer.newDivesList.getAdapter();
        assertEquals(4, list.getCount());
        for (int i = 0; i < 4; i++) list.getView(i, null, transfer.newDivesList);
        tapStartAndWait(() -> transfer.state == 0);
        assertEquals(3, activity.importedCount);
        assertFalse(summary().contains(activity.getString(R.string.dlg_test_only)));
        // the dive's start is the OSTC's end-of-dive time less the samples' time, each dive on its own
        assertEquals("1 2023-06-10 10:43:00 12.5 1.5 9 0030 HeinrichsWeikamp OSTC 2N 4660\n"
                + "2 2023-06-11 09:27:00 20.1 2.5 5 0050 HeinrichsWeikamp OSTC 2N 4660\n"
                + "3 2023-07-02 13:58:00 8.3 2.0 12 0020 HeinrichsWeikamp OSTC 2N 4660\n", rows());

        plugIn(image(4660, DIVE1, DIVE2, DIVE3));
        tapStartAndWait(() -> transfer.state == 5);
        assertEquals(3, downloaded().size());
        for (DiveRecord d : downloaded()) assertTrue(d.importFlag == DiveRecord.IMPORT_EXISTS && !d.selected);
        transfer.goBack();
        idle();
    }

    @Test
    public void withoutTheTransferPackItIsATestTransferThatImportsOnlyTheNewestDiveIntoAFilledLogbook() throws Exception {
        openTransferWithOstc(image(4660, DIVE1), false);
        tapStartAndWait(() -> transfer.state == 5);
        tapStartAndWait(() -> transfer.state == 0);
        assertEquals(1, activity.importedCount);
        assertTrue(summary().contains(activity.getString(R.string.dlg_test_only)));

        plugIn(image(4660, DIVE1, DIVE2, DIVE3));
        tapStartAndWait(() -> transfer.state == 5);
        tapStartAndWait(() -> transfer.state == 0);
        assertEquals(1, activity.importedCount);
        assertEquals("1 2023-06-10 10:43:00 12.5 1.5 9 0030 HeinrichsWeikamp OSTC 2N 4660\n"
                + "2 2023-07-02 13:58:00 8.3 2.0 12 0020 HeinrichsWeikamp OSTC 2N 4660\n", rows());
        transfer.goBack();
        idle();
    }

    @Test
    public void aComputerThatDoesNotAnswerEndsInTheTransferErrorAndItsMessage() throws Exception {
        openTransferWithOstc(null, true);
        tapStartAndWait(() -> activity.getSupportFragmentManager().findFragmentByTag("GeneralWebViewFragment") != null);
        // the driver asks twice, each time until its timeout, then gives up with 9509
        assertEquals(2, device.requests);
        MessageDialog error = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("GeneralWebViewFragment");
        assertEquals(ErrorCodes.getErrorStringRes(9509), error.getArguments().getInt("textID"));
        assertEquals(0, transfer.state);
        assertEquals("", rows());
        transfer.goBack();
        idle();
    }

    @Test
    public void withTheLogUnlockedALogThatCannotBeReadSendsNoPartialZip() throws Exception {
        openTransferWithOstc(null, true);
        transfer.getView().findViewById(R.id.dlg_dc_image).performLongClick();
        java.io.File log = new java.io.File(app.dive.settings.AppSettings.rootPath + "log");
        log.mkdirs();
        java.nio.file.Files.createSymbolicLink(new java.io.File(log, "gone.log").toPath(), new java.io.File(log, "deleted.log").toPath());
        tapStartAndWait(() -> activity.getSupportFragmentManager().findFragmentByTag("GeneralWebViewFragment") != null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(new java.io.File(app.dive.settings.AppSettings.rootPath + "tmp/DiveMate_logfiles.zip").exists());
        transfer.goBack();
        idle();
    }

    // No Uwatec device stand-in exists here, so these run the Uwatec parser directly on one dive record.

    /** Uwatec dive record of an AladinTec (model 18, 0x6c-byte header of zeros, no sample table), then the profile. */
    UwatecDownloader aladinTec(int... profile) {
        start();
        UwatecDownloader d = new UwatecDownloader(null, null);
        d.data = new byte[0x6c + profile.length];
        d.data[0] = d.data[1] = (byte) 0xA5;
        d.data[2] = d.data[3] = 0x5A;
        d.data[4] = (byte) d.data.length;
        for (int i = 0; i < profile.length; i++) d.data[0x6c + i] = (byte) profile[i];
        d.dataLength = d.data.length;
        d.selectLayout(18);
        DiveComputerBase.dives.clear();
        return d;
    }

    @Test
    public void aUwatecDiveWhoseProfileEndsInFilledPaddingIsKept() {
        UwatecDownloader d = aladinTec(0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals(d.dataLength, d.parseDive(0, 18));
        assertEquals(1, DiveComputerBase.dives.size());
    }

    @Test
    public void aUwatecProfileThatSwitchesTablesIsRead() {
        UwatecDownloader d = aladinTec(0x00);
        // one entry, prefix 0: a table switch to table 0, its number in the byte's other 7 bits
        d.table18 = new UwatecDownloader.TableEntry[] {d.new TableEntry(7, 0, 0, 1, 0, 0)};
        d.selectLayout(18);
        assertEquals(d.dataLength, d.parseDive(0, 18));
        assertEquals(1, DiveComputerBase.dives.size());
    }

    @Test
    public void aMaresSmartSampleTakesItsAlarmsFromItsOwnRecord() {
        // no Mares cable stands in here: the sample loop reads a dive placed in the memory image
        start();
        MaresSmart smart = new MaresSmart(new OstcCableStandIn(null));
        smart.allocateData(smart.getMemorySize());
        int start = 0x10000, end = start + 4 + 2 * 8 + 92;
        smart.data[start + 4] = 100;          // first sample: 10.0 m, deco alarm
        smart.data[start + 4 + 6] = 4;
        smart.data[start + 4 + 8] = 50;       // second sample: 5.0 m, no alarm
        smart.data[end - 92 + 13] = 0x0C;     // 20 s interval
        smart.data[end - 4] = 2 + 180 / 20;   // the count takes in 180 s of surface samples
        smart.decodeStandardDive(end, end - start);
        assertEquals("010001000000" + "005000000000", smart.buildProfile());
    }

    @Test
    public void anOceanicBluetoothPageCorruptedOnTheLinkIsRefused() {
        // ack, a 256-byte page of 0xFF, its 16-bit sum 0xFF00 (little-endian); sent in 20-byte frames with a 4-byte header
        byte[] page = new byte[259];
        page[0] = 0x5A;
        Arrays.fill(page, 1, 257, (byte) 0xFF);
        page[258] = (byte) 0xFF;
        byte[] frames = new byte[page.length + (page.length + 15) / 16 * 4];
        for (int i = 0; i < page.length; i++) frames[i / 16 * 20 + 4 + i % 16] = page[i];
        OceanicVtxDriver vtx = new OceanicVtxDriver(new OstcCableStandIn(frames) {
            @Override public boolean writeBytes(byte[] buffer, int len) { reply = image; sent = 0; return true; }
            @Override public boolean isPending() { return true; }
        });
        assertEquals(258, vtx.issueBleCommand(new byte[7], 7, new byte[340], 258, 2, 0x5A));
        frames[104]--;
        assertEquals(0, vtx.issueBleCommand(new byte[7], 7, new byte[340], 258, 2, 0x5A));
    }

    @Test
    public void anOceanicMultiBlockReadAfterASixteenByteReadOfTheSameIndexReadsItsOwnMemory() {
        // an Oceanic on its serial cable: B1 and B4 read 16 or 128 bytes from 16 times the index, ack first, sum last
        byte[] memory = new byte[0x1000];
        for (int i = 0; i < memory.length; i++) memory[i] = (byte) i;
        OceanicVtxDriver oceanic = new OceanicVtxDriver(new OstcCableStandIn(memory) {
            @Override public boolean writeBytes(byte[] command, int len) {
                int from = ((command[1] & 0xff) << 8 | command[2] & 0xff) * 16;
                reply = new byte[(command[0] == (byte) 0xB4 ? 128 : 16) + 2];
                reply[0] = 0x5A;
                System.arraycopy(image, from, reply, 1, reply.length - 2);
                sent = 0;
                return true;
            }
        });
        oceanic.blockSize = 8;
        byte[] read = new byte[128];
        assertEquals(16, oceanic.readMemory(0x10, read, 0, 16));
        assertEquals(0x10, read[0]);
        assertEquals(128, oceanic.readMemory(0x80, read, 0, 128));
        assertEquals((byte) 0x80, read[0]);
        assertEquals((byte) 0xFF, read[127]);
    }
}
