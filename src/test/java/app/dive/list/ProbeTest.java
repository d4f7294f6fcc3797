package app.dive.list;

import org.junit.Test;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dialogs.MainScreenController;
import app.dialogs.DiveMenuHandler;

public class ProbeTest extends AppTestBase {
    void p(String s) { System.out.println("PROBE " + s); }
    EditText find(View v, String tag) {
        if (v instanceof EditText && tag.equals(v.getTag())) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText e = find(((ViewGroup) v).getChildAt(i), tag); if (e != null) return e; }
        return null;
    }
    @Test
    public void probe() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        LogbookState s = LogbookState.getInstance();
        ScreenNavigator nav = ScreenNavigator.getInstance();
        MainScreenController sc = nav.getScreen();
        p("dives=" + s.galmeDex.getDiveCount() + " diver=" + s.selectedDiver + " content=" + Integer.toHexString(nav.screenContent));
        sc.fabButton.performClick();
        idle();
        for (int i = 0; i < sc.fabSheetLayout.getChildCount(); i++) {
            Button b = (Button) sc.fabSheetLayout.getChildAt(i);
            if (b.getText().toString().equals(activity.getString(R.string.fab_manual))) b.performClick();
        }
        idle();
        p("after manual: dives=" + s.galmeDex.getDiveCount() + " sel=" + s.galmeDex.getSelectedDive() + " content=" + Integer.toHexString(nav.screenContent) + " mode=" + Integer.toHexString(nav.modeFlags) + " locked=" + nav.isModeLocked());
        p("currentMode=" + sc.pageController.currentMode + " idx=" + sc.pageController.currentMode.currentIndex + " editable=" + sc.pageController.currentMode.views[sc.pageController.currentMode.currentIndex].isEditable());
        RecyclerView rv = sc.pageController.fragments[sc.pageController.currentMode.currentIndex].getRecyclerView();
        p("rv=" + rv + " children=" + (rv == null ? -1 : rv.getChildCount()) + " adapter=" + (rv == null ? null : rv.getAdapter()));
        EditText site = find(rv, "site");
        p("site field=" + site);
        if (site != null) { site.requestFocus(); site.setText("Blue Hole"); site.clearFocus(); }
        p("dive site=" + s.galmeDex.getSelectedDive().site + " unsaved=" + sc.pageController.currentMode.hasUnsavedChanges());
        DiveMenuHandler.getInstance().onActionSelected(new RoboMenuItem(R.string.save_info));
        idle();
        p("after save: dives=" + s.galmeDex.getDiveCount() + " locked=" + nav.isModeLocked() + " content=" + Integer.toHexString(nav.screenContent));
        for (int i = 0; i < s.galmeDex.getDiveCount(); i++) p("dive " + s.galmeDex.getDive(i).id + " " + s.galmeDex.getDive(i).site + " #" + s.galmeDex.getDive(i).number);
    }
}
