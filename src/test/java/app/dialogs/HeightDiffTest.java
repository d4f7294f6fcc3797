package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;

import app.dive.GalmeDex;
import app.dive.LogbookState;
import app.dive.p1.ProfileDives;

/** The numbering dialog (HeightDiffDialog, "ActiveDive") of the action mode: the selected dives from a number on. */
public class HeightDiffTest extends AppTestBase {

    void number(String text) {
        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(R.string.menu_enumerate_function));
        idle();
        HeightDiffDialog dlg = (HeightDiffDialog) activity.getSupportFragmentManager().findFragmentByTag("EnumDivesFragment");
        AlertDialog dialog = (AlertDialog) dlg.getDialog();
        ((EditText) dialog.findViewById(R.id.id_dlg_edit_height)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSelectedDivesAreNumberedOldestFirstAndNoNumberChangesNothing() {
        start();
        ProfileDives.seed(3);
        idle();
        GalmeDex dex = LogbookState.getInstance().galmeDex;
        // the list shows the newest first: select July 3rd and July 1st
        ProfileDives.select(dex.getDive(0));
        ProfileDives.select(dex.getDive(2));
        number("41");
        assertEquals("2020-07-03 42, 2020-07-02 2, 2020-07-01 41", numbers());
        number("");
        assertEquals("2020-07-03 42, 2020-07-02 2, 2020-07-01 41", numbers());
    }

    static String numbers() {
        StringBuilder sb = new StringBuilder();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(app.dive.DiveDatabase.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        android.database.Cursor c = db.rawQuery("SELECT Divedate, Number FROM Logbook ORDER BY Divedate DESC", null);
        while (c.moveToNext()) sb.append(sb.length() > 0 ? ", " : "").append(c.getString(0)).append(' ').append(c.getInt(1));
        c.close();
        db.close();
        return sb.toString();
    }
}
