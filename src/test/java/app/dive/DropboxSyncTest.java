package app.dive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;

import app.dialogs.CloudSyncDialog;
import app.dive.settings.AppSettings;

/** Dropbox sync of the logbook (.ddb, Diving Log, UDDF, Subsurface) and the import from a shared link. */
public class DropboxSyncTest extends AppTestBase {
    DropboxStandIn dropbox;

    @Before
    public void standIn() throws Exception {
        dropbox = new DropboxStandIn(Files.createTempDirectory("dropbox").toFile(), "dbx-token");
        DropboxSync.httpRequestor = dropbox.requestor();
        CloudTests.setUp();
        CloudTests.prefs().edit().putString("dbx-access-token", "dbx-token").commit();
    }

    @After
    public void stopStandIn() {
        dropbox.stop();
        CloudTests.tearDown();
    }

    CloudSyncDialog openDropbox(int target) {
        CloudSyncDialog dialog = (CloudSyncDialog) CloudTests.openFromFab(activity, R.string.fab_dropbox, "DropboxFragment");
        RadioGroup targets = dialog.getDialog().findViewById(R.id.radio_dropbox);
        ((RadioButton) targets.getChildAt(target)).setChecked(true);
        return dialog;
    }

    @Test
    public void fabSheetDropboxUploadsTheLogbookAndADownloadBringsTheChangedOneBack() throws Exception {
        start();
        CloudTests.paid();
        CloudTests.addDive(activity, "Night dive at the Blue Hole");
        CloudTests.click(openDropbox(0), R.id.button_dropbox_upload);
        CloudTests.finishBackground();
        File stored = dropbox.file("/DiveMate/DiveMate.ddb");
        assertEquals(Collections.singletonList("Night dive at the Blue Hole"), CloudTests.notesIn(stored));
        assertEquals(Collections.singletonList(activity.getString(R.string.dlg_upload_successful)), CloudTests.shownTexts(activity));

        CloudTests.changeNotes(stored, "Changed on another device");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CloudTests.click(openDropbox(0), R.id.button_dropbox_download);
        CloudTests.finishBackground();
        assertEquals(Collections.singletonList("Changed on another device"), CloudTests.notes());
        assertFalse(new File(AppSettings.importPath + "DiveMate.ddb").exists());
    }

    @Test
    public void divingLogUddfAndSubsurfaceGoToTheirFoldersAndComeBack() throws Exception {
        start();
        CloudTests.paid();
        CloudTests.addDive(activity, "Wreck of the Thistlegorm");
        for (int target = 1; target <= 3; target++) {
            CloudTests.click(openDropbox(target), R.id.button_dropbox_upload);
            CloudTests.finishBackground();
        }
        File[] sql = dropbox.file("/Divelog").listFiles(), uddf = dropbox.file("/DiveMate/MacDive").listFiles(),
                xml = dropbox.file("/DiveMate/Subsurface").listFiles();
        assertEquals(Collections.singletonList("Wreck of the Thistlegorm"), CloudTests.notesIn(sql[0]));
        assertTrue(new String(Files.readAllBytes(uddf[0].toPath()), "UTF-8").contains("Wreck of the Thistlegorm"));
        assertTrue(new String(Files.readAllBytes(xml[0].toPath()), "UTF-8").contains("Wreck of the Thistlegorm"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int target = 1; target <= 3; target++) {
            CloudTests.deleteDives(activity);
            for (File local : new File(AppSettings.divingLogPath).listFiles()) local.delete(); // only the download brings it back
            assertEquals(Collections.emptyList(), CloudTests.notes());
            CloudTests.click(openDropbox(target), R.id.button_dropbox_download);
            CloudTests.finishBackground();
            assertEquals("target " + target, Collections.singletonList("Wreck of the Thistlegorm"), CloudTests.notes());
        }
    }

    @Test
    public void aSharedLinkOpenedWithTheAppImportsItsLogbook() throws Exception {
        start();
        CloudTests.addDive(activity, "Shared by my buddy");
        File shared = dropbox.file("/shared/Logbook.ddb");
        shared.getParentFile().mkdirs();
        Files.copy(new File(DiveDatabase.path).toPath(), shared.toPath());
        CloudTests.changeNotes(shared, "Edited by my buddy");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(dropbox.baseUrl() + "/s/shared/Logbook.ddb")));
        for (int i = 0; i < 100 && !CloudTests.notes().contains("Edited by my buddy"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(Collections.singletonList("Edited by my buddy"), CloudTests.notes());
    }

    @Test
    public void theGateARevokedTokenAndADeadServerEndInTheirMessages() throws Exception {
        start();
        CloudTests.addDive(activity, "Blue Hole");
        CloudTests.click(openDropbox(0), R.id.button_dropbox_upload); // unpaid: stops at the data pack
        CloudTests.finishBackground();
        assertFalse(dropbox.file("/DiveMate/DiveMate.ddb").exists());
        assertTrue(CloudTests.shownTexts(activity).contains(activity.getString(R.string.feature_sync_text)));

        CloudTests.paid();
        dropbox.token = "revoked";
        CloudTests.click(openDropbox(0), R.id.button_dropbox_upload);
        CloudTests.finishBackground();
        assertFalse(dropbox.file("/DiveMate/DiveMate.ddb").exists());
        assertTrue(CloudTests.shownTexts(activity).contains(activity.getString(R.string.dlg_dropbox_error)));

        dropbox.token = "dbx-token";
        dropbox.stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CloudTests.click(openDropbox(0), R.id.button_dropbox_download);
        CloudTests.finishBackground();
        assertEquals(Collections.singletonList("Blue Hole"), CloudTests.notes());
    }

    @Test
    public void syncAllTakesPicturesAlongBothWaysAndTheOldLogbookIsKept() throws Exception {
        start();
        CloudTests.paid();
        File photo = new File(AppSettings.rootPath + "Media/reef.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        dropbox.file("/DiveMate").mkdirs();
        Files.write(dropbox.file("/DiveMate/DiveMate.ddb").toPath(), new byte[] {9}); // an older upload
        CloudSyncDialog dialog = openDropbox(0);
        CloudTests.click(dialog, R.id.sync_all);
        CloudTests.click(dialog, R.id.button_dropbox_upload);
        CloudTests.finishBackground();
        assertTrue(Arrays.equals(new byte[] {9}, Files.readAllBytes(dropbox.file("/DiveMate/DiveMate_previous.ddb").toPath())));
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, Files.readAllBytes(dropbox.file("/DiveMate/Media/reef.jpg").toPath())));

        photo.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog = openDropbox(0);
        // the dialog opened again shows the stored choice
        assertTrue(((CheckBox) dialog.getDialog().findViewById(R.id.sync_all)).isChecked());
        CloudTests.click(dialog, R.id.button_dropbox_download);
        CloudTests.finishBackground();
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, Files.readAllBytes(photo.toPath())));
    }
}
