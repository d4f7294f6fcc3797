package app.dive.list;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import app.dialogs.ActionModeManager;
import app.dialogs.MainScreenController;
import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

/** What the logbook tests do on the main screen the way a user does it: lay out lists, tap, type, answer dialogs. */
public final class LogbookScreens {

    public static MainScreenController screen() {
        return ScreenNavigator.getInstance().getScreen();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Stores dives of the active diver ({year, month from 0, day, depth}) and reloads the lists as a finished import does. */
    public static void seedDives(int[][] dates, String... notes) {
        for (int i = 0; i < dates.length; i++) {
            Dive dive = new Dive(LogbookState.getInstance().selectedDiver, true, false);
            dive.year = dates[i][0];
            dive.month = dates[i][1];
            dive.day = dates[i][2];
            dive.maxDepth = dates[i][3];
            dive.duration = 30;
            if (i < notes.length) dive.notes = notes[i];
            DiveDatabase.getInstance().saveDive(dive);
        }
        send(9750, 0);
    }

    public static void send(int arg1, int arg2) {
        Message m = new Message();
        m.arg1 = arg1;
        m.arg2 = arg2;
        ((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list or page out tall enough for all its rows to be bound. */
    public static RecyclerView layout(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 8000);
        return recycler;
    }

    public static View row(RecyclerView recycler, int position) {
        return layout(recycler).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger swipes the info pager one page (+1 to the next page, -1 back) and lets it settle, frame by frame. */
    public static void swipe(int direction) {
        ViewGroup pager = screen().pageController.pager;
        long down = android.os.SystemClock.uptimeMillis();
        float from = direction > 0 ? 280 : 40, to = direction > 0 ? 40 : 280;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 200, 0));
        for (int i = 1; i <= 6; i++) {
            idleFor(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 6, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, 200, 0));
        for (int frame = 0; frame < 60; frame++) {
            idleFor(16);
            pager.computeScroll();
        }
    }

    /** The toolbar's item, through the toolbar's own menu dispatch. */
    public static void toolbar(int item) {
        ((Toolbar) AppSettings.mainActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action mode's menu item, tapped through the mode's own callback. */
    public static void actionItem(int id) {
        ActionModeManager modes = ActionModeManager.getInstance();
        modes.callback.onActionItemClicked(modes.actionMode, modes.actionMode.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The field with this tag on the info page shown. */
    public static EditText field(String tag) {
        idleFor(50); // a frame: the info pager lays out its pages once it is shown
        MainScreenController screen = screen();
        return find(layout(screen.pageController.fragments[screen.pageController.currentMode.currentIndex].getRecyclerView()), tag);
    }

    /** The button with this text on the info page shown. */
    public static Button button(String text) {
        idleFor(50);
        MainScreenController screen = screen();
        return findButton(layout(screen.pageController.fragments[screen.pageController.currentMode.currentIndex].getRecyclerView()), text);
    }

    static Button findButton(View v, String text) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE && text.equals(((Button) v).getText().toString())) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = findButton(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    public static EditText find(View v, String tag) {
        if (v instanceof EditText && tag.equals(v.getTag())) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i), tag);
            if (e != null) return e;
        }
        return null;
    }

    /** Types into a field of the info page as the user does: focus, text, focus leaves. */
    public static void type(String tag, String text) {
        EditText e = field(tag);
        assertNotNull(tag, e);
        e.requestFocus();
        e.setText(text);
        e.clearFocus();
    }

    /** Opens the FAB sheet of the list shown and taps the button with this label. */
    public static void tapSheetButton(FragmentActivity activity, int label) {
        screen().fabButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < screen().fabSheetLayout.getChildCount(); i++) {
            Button b = (Button) screen().fabSheetLayout.getChildAt(i);
            if (b.getText().toString().equals(activity.getString(label))) b.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog fragment with this tag. */
    public static void answer(FragmentActivity activity, String tag, int button) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        if (f.getDialog() instanceof AlertDialog) ((AlertDialog) f.getDialog()).getButton(button).performClick();
        else ((androidx.appcompat.app.AlertDialog) f.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a query on the logbook database, each as strings. */
    public static List<String[]> query(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, args);
        List<String[]> rows = new ArrayList<String[]>();
        while (c.moveToNext()) {
            String[] r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
            rows.add(r);
        }
        c.close();
        db.close();
        return rows;
    }

    public static final int YES = DialogInterface.BUTTON_POSITIVE;
    public static final int NO = DialogInterface.BUTTON_NEGATIVE;

    private LogbookScreens() {
    }
}
