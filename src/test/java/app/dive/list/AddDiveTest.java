package app.dive.list;

import static app.dive.list.LogbookScreens.query;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.tapSheetButton;
import static app.dive.list.LogbookScreens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.SignatureActivity;
import com.brilalix.divemateusb.R;

import app.dive.LogbookState;
import app.dive.ScreenNavigator;

/** A dive added by hand from the FAB sheet or the menu, edited in the info page and saved; its signature. */
public class AddDiveTest extends AppTestBase {

    @Before
    public void tasksInLine() {
        // the app's AsyncTasks run where they are started; their results are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void save() {
        LogbookScreens.toolbar(R.string.save_info);
    }

    @Test
    public void manualDiveIsEditedSavedAndListed() {
        start();
        String diver = String.valueOf(LogbookState.getInstance().selectedDiver.timestamp);
        tapSheetButton(activity, R.string.fab_manual);
        // the new dive opens in the editor of the dive info page, numbered after the diver's last dive
        assertTrue(ScreenNavigator.getInstance().isModeLocked());
        assertTrue(screen().pageController.currentMode.views[screen().pageController.currentMode.currentIndex].isEditable());
        assertEquals(1, LogbookState.getInstance().galmeDex.getSelectedDive().number);

        type("number", "7");
        type("maxDepth", "21.5");
        type("notes", "Manta at the cleaning station");
        assertTrue(screen().pageController.currentMode.hasUnsavedChanges());
        save();
        assertFalse(ScreenNavigator.getInstance().isModeLocked());
        assertArrayEquals(new String[] {"7", "Manta at the cleaning station", "21.5", diver},
                query("SELECT Number, Comments, Depth, DiverID FROM Logbook").get(0));

        // back to the list: the dive is in it
        ScreenNavigator.getInstance().goBack();
        idle();
        assertEquals(1, LogbookState.getInstance().galmeDex.getDiveCount());
        assertEquals(7, LogbookState.getInstance().galmeDex.getDive(0).number);
        GalmeDexFragment2 list = screen().getGalmeDexFragment();
        LogbookScreens.toolbar(R.string.menu_expcol);
        assertEquals(2, list.recycler.getAdapter().getItemCount());
    }

    /** The picker of a new dive's date or time, shown while the screen is rotated, is built again on the new screen. */
    void rotateWhileShown(String field, String tag) {
        start();
        tapSheetButton(activity, R.string.fab_manual);
        LogbookScreens.field(field).performClick();
        idle();
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
    }

    @Test
    public void theDatePickerSurvivesARotation() {
        rotateWhileShown("date", "DatePickerFragment");
    }

    @Test
    public void theTimePickerSurvivesARotation() {
        rotateWhileShown("time", "TimePickerFragment");
    }

    @Test
    public void aNewDiveLeftUntouchedIsDroppedAndAnEditAsksBeforeItIsDiscarded() {
        start();
        // menu "add dive", then back without an edit: nothing is stored and the number is given back
        screen().getGalmeDexFragment().onOptionsItemSelected(new RoboMenuItem(R.string.menu_add_dive));
        idle();
        assertEquals(1, LogbookState.getInstance().galmeDex.getDiveCount());
        ScreenNavigator.getInstance().goBack();
        idle();
        assertEquals(0, LogbookState.getInstance().galmeDex.getDiveCount());
        assertEquals(0, LogbookState.getInstance().selectedDiver.startPressure);
        assertEquals(0, query("SELECT ID FROM Logbook").size());

        // an edited dive: back asks first; "discard" restores what was saved
        tapSheetButton(activity, R.string.fab_manual);
        type("notes", "first");
        save();
        LogbookScreens.toolbar(R.string.menu_edit_dives);
        assertTrue(ScreenNavigator.getInstance().isModeLocked());
        type("notes", "second");
        ScreenNavigator.getInstance().goBack();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"));
        LogbookScreens.answer(activity, "GenerateDlgFragment", LogbookScreens.NO);
        assertEquals("first", LogbookState.getInstance().galmeDex.getSelectedDive().notes);
        assertEquals("first", query("SELECT Comments FROM Logbook").get(0)[0]);
    }

    @Test
    public void aSignatureIsTakenOnTheDivePageAndSavedWithTheDive() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        tapSheetButton(activity, R.string.fab_manual);
        LogbookScreens.button(activity.getString(R.string.menu_signature)).performClick();
        ShadowActivity.IntentForResult sign = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignatureActivity.class.getName(), sign.intent.getComponent().getClassName());

        // the signature pad: a stroke, then "save"
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, sign.intent).setup().get();
        View view = pad.findViewById(R.id.view_signature);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 60, 0));
        pad.onSignSave(null);
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertTrue(new File(LogbookState.tempLabel).length() > 0);

        shadowOf(activity).receiveResult(sign.intent, Activity.RESULT_OK, null);
        idle();
        save();
        String dive = String.valueOf(LogbookState.getInstance().galmeDex.getSelectedDive().id);
        assertEquals(LogbookState.tempLabel, query("SELECT Path FROM Pictures WHERE LogID=?", dive).get(0)[0]);
    }

    /** A PDF picked on the dive page takes the Subject of its document information as its comment. */
    @Test
    public void aPdfPickedOnTheDivePageKeepsItsSubjectAsComment() throws Exception {
        start();
        tapSheetButton(activity, R.string.fab_manual);
        LogbookScreens.button(activity.getString(R.string.menu_add)).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n1 0 obj << /Title (Plan) /Subject (Wreck \\(bow\\) at 30 m) >> endobj\n".getBytes("ISO-8859-1"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        idle();
        save();
        String dive = String.valueOf(LogbookState.getInstance().galmeDex.getSelectedDive().id);
        assertEquals("Wreck (bow) at 30 m", query("SELECT Description FROM Pictures WHERE LogID=?", dive).get(0)[0]);
    }
}
