package app.dive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;

import app.dialogs.GoogleDriveDialog;

/** Google Drive sync of the logbook, after the Google sign-in it asks for. */
@Config(shadows = GoogleSignInStandIn.class)
public class GoogleDriveSyncTest extends AppTestBase {
    DriveStandIn drive;

    @Before
    public void standIn() throws Exception {
        drive = new DriveStandIn("drive-token");
        GoogleDriveSync.rootUrl = drive.rootUrl();
        GoogleSignInStandIn.token = "drive-token";
        CloudTests.setUp();
    }

    @After
    public void stopStandIn() {
        drive.stop();
        CloudTests.tearDown();
    }

    GoogleDriveDialog openDrive() {
        return (GoogleDriveDialog) CloudTests.openFromFab(activity, R.string.fab_gdrive, "GoogleDriveFragment");
    }

    /** The user picks an account on the sign-in screen the app started. */
    void signIn() throws Exception {
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(65281, signInScreen.requestCode);
        GoogleSignInStandIn.signIn(activity, "diver@example.com", "Test Diver");
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_OK, new Intent());
        CloudTests.finishBackground();
    }

    @Test
    public void fabSheetDriveSignsInUploadsTheLogbookAndADownloadBringsTheChangedOneBack() throws Exception {
        start();
        CloudTests.paid();
        CloudTests.addDive(activity, "Drift along the reef");
        CloudTests.click(openDrive(), R.id.button_dropbox_upload);
        CloudTests.finishBackground();
        signIn();
        DriveStandIn.DriveFile stored = drive.find("DiveMate/DiveMate.ddb");
        File copy = File.createTempFile("drive", ".ddb");
        Files.write(copy.toPath(), stored.content);
        assertEquals(Collections.singletonList("Drift along the reef"), CloudTests.notesIn(copy));
        assertEquals(Collections.singletonList(activity.getString(R.string.dlg_gdrive_upload_successful)), CloudTests.shownTexts(activity));
        assertEquals("Test Diver", GoogleDriveSync.getInstance().accountName);

        CloudTests.changeNotes(copy, "Changed on the laptop");
        stored.content = Files.readAllBytes(copy.toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CloudTests.click(openDrive(), R.id.button_dropbox_download);
        CloudTests.finishBackground();
        assertEquals(Collections.singletonList("Changed on the laptop"), CloudTests.notes());
    }

    @Test
    public void aRefusedTokenAndADeadServerEndInTheDriveError() throws Exception {
        start();
        CloudTests.paid();
        GoogleSignInStandIn.token = "expired";
        CloudTests.click(openDrive(), R.id.button_dropbox_upload);
        CloudTests.finishBackground();
        signIn();
        assertNull(drive.find("DiveMate/DiveMate.ddb"));
        assertTrue(CloudTests.shownTexts(activity).contains(activity.getString(R.string.dlg_gdrive_error)));

        GoogleSignInStandIn.token = "drive-token";
        drive.stop();
        CloudTests.click(openDrive(), R.id.button_dropbox_upload);
        CloudTests.finishBackground();
        assertEquals(2, Collections.frequency(CloudTests.shownTexts(activity), activity.getString(R.string.dlg_gdrive_error)));
    }
}
