package app.dive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;

import app.dialogs.DiviacTokenDialog;

/** The Diviac upload from the drawer: token dialog, export, zip, POST, the server's answer shown. */
public class DiviacUploadTest extends AppTestBase {
    DiviacStandIn diviac;

    @Before
    public void standIn() throws Exception {
        diviac = new DiviacStandIn(Files.createTempDirectory("diviac").toFile(), "my-diviac-token");
        DiviacUploader.syncUrl = diviac.url();
        CloudTests.setUp();
    }

    @After
    public void stopStandIn() {
        diviac.stop();
        CloudTests.tearDown();
    }

    /** Drawer: backup & sync / Diviac, the token typed (when asked for) and "upload" pressed. */
    AlertDialog upload(String token) throws Exception {
        activity.onNavigationItem(1, 4);
        idle();
        DiviacTokenDialog dialog = (DiviacTokenDialog) activity.getSupportFragmentManager().findFragmentByTag("DiviacFragment");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        if (token != null) ((EditText) alert.findViewById(R.id.edit_token)).setText(token);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudTests.finishBackground();
        return alert;
    }

    @Test
    public void drawerDiviacStoresTheTokenSendsTheZipAndShowsTheAnswer() throws Exception {
        start();
        CloudTests.addDive(activity, "Manta cleaning station");
        CloudTests.addDive(activity, "Second dive");
        upload("my-diviac-token");
        assertEquals("my-diviac-token", diviac.receivedToken);
        assertTrue(diviac.zipName, diviac.zipName.startsWith("my-diviac-token_") && diviac.zipName.endsWith(".zip"));
        assertTrue(CloudTests.notesIn(diviac.ddb).contains("Manta cleaning station"));
        assertEquals(Collections.singletonList(activity.getString(R.string.dlg_diviac_upload_result, 2, 2)), CloudTests.shownTexts(activity));
        // the token is kept on the diver (Personal.diviacToken), so the next upload does not ask for it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("my-diviac-token", DatabaseUtils.stringForQuery(db, "SELECT diviacToken FROM Personal WHERE ID=?",
                new String[] {String.valueOf(LogbookState.getInstance().selectedDiver.timestamp)}));
        db.close();
    }

    /** "Save and upload" with the token field left empty: the dialog stays open and asks for the token; nothing is sent. */
    @Test
    public void anEmptyTokenKeepsTheDialogOpen() throws Exception {
        start();
        CloudTests.addDive(activity, "Blue Hole");
        AlertDialog alert = upload("");
        assertTrue(alert.isShowing());
        assertNotNull(((EditText) alert.findViewById(R.id.edit_token)).getError());
        assertNull(diviac.receivedToken);
    }

    @Test
    public void aWrongTokenAndADeadServerEndInDiviacsMessages() throws Exception {
        start();
        CloudTests.addDive(activity, "Blue Hole");
        upload("not-my-token");
        assertTrue(CloudTests.shownTexts(activity).contains(activity.getString(R.string.dlg_diviac_invalid_token)));

        diviac.stop();
        upload(null); // the stored token, not asked again
        assertTrue(CloudTests.shownTexts(activity).get(1).startsWith(activity.getString(R.string.dlg_diviac_upload_error)));
    }
}
