package com.brilalix.divemateusb.singleprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.dive.p1.ProfileCursor;
import app.dive.p1.ProfileDives;
import app.dive.p1.ProfileRenderer;
import app.dive.settings.AppSettings;

/** The dive's profile graph on the dive info page, with the A/B cursors and the SAC between them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    /** The store's unlock of the data pack is kept in a static flag: the next test starts unpaid again. */
    @After
    public void storeForgetsThePurchase() {
        PurchaseManager.dataFlag = false;
    }

    static ProfileViewGraph find(View v, ProfileRenderer profile) {
        if (v instanceof ProfileViewGraph && ((ProfileViewGraph) v).getProfilePaths() == profile && v.isShown())
            return (ProfileViewGraph) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ProfileViewGraph g = find(((ViewGroup) v).getChildAt(i), profile);
            if (g != null) return g;
        }
        return null;
    }

    /** The dive list's tap on the only dive, then the info panel's full-screen button; a frame is drawn. */
    ProfileViewGraph openProfile() {
        start();
        ProfileDives.seed(1);
        idle();
        Dive dive = LogbookState.getInstance().galmeDex.getDive(0);
        ScreenNavigator.getInstance().getScreen().pageController.getBasicData().setCurrent(dive);
        ScreenNavigator.getInstance().showDive(dive);
        idle();
        activity.findViewById(R.id.but_fullscr_diveinfo_new).performClick();
        idle();
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ProfileViewGraph graph = find(root, dive.mTPProfile);
        assertNotNull("profile page of the dive", graph);
        return graph;
    }

    /** The texts a view draws in one frame, in drawing order. */
    static List<String> drawnTexts(View v) {
        List<String> texts = new ArrayList<>();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    static void touch(View v, int action, float x, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void theInfoPageDrawsTheProfileAndTheCursorsGiveDepthPressureTemperatureAndTheSac() {
        ProfileViewGraph graph = openProfile();
        ProfileRenderer profile = graph.getProfilePaths();
        assertTrue(profile.hasEnoughSamples());
        assertTrue("pressure curve", profile.hasTankPressure);
        assertTrue("temperature curve", profile.hasTemperature);
        assertFalse("depth curve", graph.ceilingPath.isEmpty());
        // the depth scale beside the curve, drawn from the bottom line up: 18 m deep, the surface at the top
        List<String> scale = drawnTexts(((View) graph.getParent().getParent()).findViewById(R.id.profmain));
        scale.removeIf(s -> !s.matches("-?[0-9.]+m"));
        assertEquals(Arrays.asList("20m", "15m", "10m", "5m", "0m"), scale);

        // 12 samples and a zero sample at each end: sample i is drawn at i / 14 of the width
        float step = graph.getWidth() / 14f;
        View scroll = (View) graph.getParent();
        long t = SystemClock.uptimeMillis();
        touch(scroll, MotionEvent.ACTION_DOWN, 9 * step + 1, t);
        touch(scroll, MotionEvent.ACTION_UP, 9 * step + 1, t);
        ProfileCursor a = graph.cursorA, b = graph.cursorB;
        assertTrue(a.isMarkerVisible() && b.isMarkerVisible());
        // A starts on the pressure curve's second sample: the SAC is there at once
        assertEquals(-150, a.data.depth);
        assertEquals(-90, b.data.depth);
        assertEquals(420, b.elapsedSeconds);
        assertTrue(b.flow > 0);
        // drag A to sample 3
        t = SystemClock.uptimeMillis();
        float x = a.getPosition();
        touch(scroll, MotionEvent.ACTION_DOWN, x, t);
        touch(scroll, MotionEvent.ACTION_MOVE, x + 10 * AppSettings.dpiFactor, t);
        touch(scroll, MotionEvent.ACTION_MOVE, 3 * step + 1, t);
        touch(scroll, MotionEvent.ACTION_UP, 3 * step + 1, t);

        assertEquals(-180, a.data.depth);
        // pressure and temperature are read back from the drawn curves, to a pixel
        assertEquals(190, a.pressureValue, 2);
        assertEquals(160, b.pressureValue, 2);
        assertEquals(240, a.tempValue, 3);
        // B holds B - A: 6 minutes, 9 m up
        assertEquals(360, b.elapsedSeconds);
        assertEquals(90, b.volume);
        // SAC: pressure drop x 12 l per minute at the mean absolute pressure (13.5 m: 2.35 bar)
        float sac = Math.abs(b.pressureValue - a.pressureValue) * 12f / 360 * 60 / 2.35f;
        assertEquals(sac, b.flow, 0.01);
        assertEquals(30 * 12f / 6 / 2.35f, b.flow, 1.5);

        // the next frame shows the cursors' readouts (depth|temperature|pressure) and B's panel; a tap on it hides both cursors
        List<String> texts = drawnTexts(graph);
        assertTrue(texts.toString(), texts.stream().anyMatch(s -> s.startsWith("9.0m|")));
        t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.bounds.centerX(), b.bounds.centerY(), 0);
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, b.bounds.centerX(), b.bounds.centerY(), 0);
        scroll.onTouchEvent(down);
        scroll.onTouchEvent(up);
        assertFalse(a.isMarkerVisible() || b.isMarkerVisible());

        // B on the closing surface sample, past the pressure curve: no pressure there, so no SAC
        t = SystemClock.uptimeMillis();
        touch(scroll, MotionEvent.ACTION_DOWN, 13 * step + 1, t);
        touch(scroll, MotionEvent.ACTION_UP, 13 * step + 1, t);
        assertTrue(b.isMarkerVisible());
        assertFalse(b.hasPressure);
        assertEquals(0, b.flow, 0);
    }

    @Test
    public void steppingThroughTheTanksStaysBehindItsPurchase() {
        ProfileViewGraph graph = openProfile();
        View plus = ((View) graph.getParent().getParent().getParent()).findViewWithTag("plus");
        plus.performClick();
        idle();
        assertEquals(0, graph.getProfilePaths().seriesCounter);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"));

        PurchaseManager.getInstance().premium = true; // test code only: the pack bought
        plus.performClick();
        idle();
        assertEquals(1, graph.getProfilePaths().seriesCounter);
    }
}
