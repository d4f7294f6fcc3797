package app.dialogs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;

/** The nitrox MOD calculator from the drawer: oxygen, max. ppO2 and depth follow each other. */
public class ModCalculatorTest extends AppTestBase {

    Dialog dialog;

    /** The drawer's tools item, with the last mix reset to air at 1.4 bar. */
    void open() {
        ModCalculatorDialog.oxygenPercent = 21f;
        ModCalculatorDialog.maxPpO2 = 1.4f;
        start();
        activity.onNavigationItem(2, 2);
        idle();
        dialog = ((ModCalculatorDialog) activity.getSupportFragmentManager().findFragmentByTag("ModFragment")).getDialog();
    }

    SeekBar bar(int id) {
        return dialog.findViewById(id);
    }

    String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theDepthFollowsTheMixAndTheLimit() {
        open();
        // air at 1.4 bar: MOD 56.7 m, and the END of air is the same depth
        assertEquals("O2 21 %", text(R.id.text_oxygen));
        assertEquals("MOD 56.7m, END 56.7m", text(R.id.text_mod));
        bar(R.id.bar_oxygen).setProgress(11);
        assertEquals("O2 32 %", text(R.id.text_oxygen));
        assertEquals("MOD 33.8m, END 27.7m", text(R.id.text_mod));
        bar(R.id.bar_maxppo2).setProgress(60);
        assertEquals("max. ppO2 1.60 bar", text(R.id.text_maxppo2));
        assertEquals("MOD 40.0m, END 33.0m", text(R.id.text_mod));
        assertEquals(400, bar(R.id.bar_mod).getProgress());
    }

    @Test
    public void aDepthGivesTheBestMixWithinAirAndPureOxygen() {
        open();
        bar(R.id.bar_maxppo2).setProgress(60);
        bar(R.id.bar_mod).setProgress(300);
        assertEquals("O2 40 %", text(R.id.text_oxygen));
        assertEquals("MOD 30.0m, END 20.4m", text(R.id.text_mod));
        // deeper than air allows: air, and the depth goes back to air's MOD
        bar(R.id.bar_mod).setProgress(700);
        assertEquals(0, bar(R.id.bar_oxygen).getProgress());
        assertEquals(661, bar(R.id.bar_mod).getProgress());
        // shallower than pure oxygen allows: 100 %, at its MOD of 6 m
        bar(R.id.bar_mod).setProgress(0);
        assertEquals("O2 100 %", text(R.id.text_oxygen));
        assertEquals(79, bar(R.id.bar_oxygen).getProgress());
        assertEquals(60, bar(R.id.bar_mod).getProgress());
    }
}
