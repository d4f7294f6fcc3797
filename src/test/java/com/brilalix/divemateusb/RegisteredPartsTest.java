package com.brilalix.divemateusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.brilalix.divemateusb.driver.BLE.BluetoothLeService;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.dive.DiveDatabase;
import app.dive.settings.AppSettings;
import device.transport.BluetoothLEConnection;

/** The manifest's providers, receiver and services, each reached through Android as other apps and the system reach it. */
public class RegisteredPartsTest extends AppTestBase {

    /** Reads what a provider hands out (left open: closing a descriptor needs java.io opened to Robolectric). */
    static String read(InputStream in) throws Exception {
        byte[] b = new byte[100];
        int n = in.read(b);
        return new String(b, 0, n, "UTF-8");
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    void storePlace(String site, String country) {
        Place place = new Place();
        place.site = site;
        place.country = country;
        DiveDatabase.getInstance().savePlaceId(place);
        Message m = new Message();
        m.arg1 = 9750;   // reload the lists, as after an import
        activity.handler.sendMessage(m);
        idle();
    }

    @Test
    public void searchSuggestionsComeFromTheLogbook() {
        start();
        storePlace("Blue Hole", "Egypt");
        Uri uri = Uri.parse("content://com.brilalix.divemateusb.SearchProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Blue");
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + ":" + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        c.close();
        assertTrue(rows.toString(), rows.contains("divesites:Blue Hole"));
    }

    @Test
    public void imageAndShareProvidersServeOnlyFilesOfTheApp() throws Exception {
        start();
        write(new File(activity.getFilesDir(), "page.png"), "PNG page");
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("PNG page", read(resolver.openInputStream(Uri.parse("content://com.brilalix.divemateusb/img/page.png"))));
        assertEquals("PNG page", read(resolver.openInputStream(Uri.parse("content://com.brilalix.divemateusb.provider/img/page.png"))));
        Cursor c = resolver.query(Uri.parse("content://com.brilalix.divemateusb.provider/img/page.png"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("page.png", c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
        assertEquals("image/png", c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)));
        c.close();
        // a file outside the files folder is not served
        write(new File(activity.getFilesDir().getParentFile(), "secret.txt"), "secret");
        for (String u : new String[] {"content://com.brilalix.divemateusb/img/..%2Fsecret.txt",
                "content://com.brilalix.divemateusb.provider/img/..%2Fsecret.txt", "content://com.brilalix.divemateusb.provider/other/page.png"}) {
            try {
                read(resolver.openInputStream(Uri.parse(u)));
                fail(u);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void fileProviderHandsOutExportedFiles() throws Exception {
        start();
        File export = write(new File(AppSettings.exportPath, "DiveMate_shared.ddb"), "logbook");
        Uri uri = FileProvider.getUriForFile(activity, "com.brilalix.divemateusb.fileprovider", export);
        assertEquals("logbook", read(activity.getContentResolver().openInputStream(uri)));
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("DiveMate_shared.ddb", c.getString(c.getColumnIndex("_display_name")));
        c.close();
    }

    @Test
    public void aMountedCardRederivesTheFolders() throws Exception {
        start();
        assertNotNull(activity.geoService);
        AppSettings.pathRoots[0] = "/mnt/card/DiveMate";
        // the system delivers the card's broadcast to the receiver the manifest names for it
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/card"));
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(mounted, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(activity, mounted);
        assertEquals("/mnt/card/DiveMate/Import/", AppSettings.importPath);
        assertEquals("/mnt/card/DiveMate/Export/", AppSettings.exportPath);
    }

    @Test
    public void appIndexingPutsTheLogbookIntoTheDevicesIndex() throws Exception {
        start();
        storePlace("Blue Hole", "Egypt");
        FirebaseAppIndex.getInstance().items.clear();
        final AppIndexingUpdateService service = Robolectric.buildService(AppIndexingUpdateService.class).create().get();
        // JobIntentService runs the work on its own thread
        Thread work = new Thread(new Runnable() {
            public void run() {
                service.onHandleWork(new Intent());
            }
        });
        work.start();
        work.join();
        List<String> names = new ArrayList<>();
        for (Indexable i : FirebaseAppIndex.getInstance().items) names.add(((Indexable.Document) i).values.name);
        assertTrue(names.toString(), names.contains("\ud83c\udfdd Blue Hole"));
    }

    @Test
    public void bleServiceQueuesTheBytesItsDeviceSends() {
        start();
        BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
        assertTrue(ble.onBind(new Intent()) instanceof BluetoothLeService.ServiceBinder);
        BluetoothLeService.listener = new RecordingProgress();
        assertTrue(ble.initialize());
        ble.setProfile(BluetoothLEConnection.profileDefault);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLEConnection.profileDefault.uuids.get(2), 0, 0);
        rx.setValue(new byte[] {1, 2, 3});
        ble.gattCallback.onCharacteristicChanged(null, rx);
        byte[] buffer = new byte[8];
        assertEquals(3, ble.read(buffer, 0, 8));
        assertEquals(3, buffer[2]);
        assertEquals(-4, ble.read(buffer, 0, 8));
        assertTrue(Robolectric.buildService(ServiceTransferDives.class).create().get().onBind(new Intent()) instanceof ServiceTransferDives.LocalBinder);
    }

    static class RecordingProgress implements app.dive.computers.ProgressView {
        final List<String> lines = new ArrayList<>();
        public void show() { }
        public void setProgress(int i) { }
        public void setMessage(CharSequence line) { lines.add(line.toString()); }
        public void setProgressRange(int min, int max) { }
        public void post(Runnable runnable) { runnable.run(); }
        public void postDelayed(Runnable runnable, int i) { runnable.run(); }
        public void showToast(String line) { lines.add(line); }
        public String getTitle() { return ""; }
        public void setSubtitle(String title) { lines.add(title); }
        public void setLabel(int i) { }
        public boolean isShowing() { return true; }
        public void appendLine(String line) { lines.add(line); }
        public void dismiss() { }
        public void setTitle(int resId) { }
        public void setTitle(CharSequence line) { }
    }
}
