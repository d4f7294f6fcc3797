package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

/** The onboarding pages on the first start, then the tap-target tour; not again on the next start. */
public class OnboardingTest extends AppTestBase {

    @Before
    public void firstStartWithHints() {
        userHints = true;
        // the pages' logo and the tap-target prompt animate without end: frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void framesRunAgain() {
        ShadowChoreographer.setPaused(false);
    }

    static void frames(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void collect(View v, String className, List<View> found) {
        if (v.getClass().getName().contains(className)) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), className, found);
    }

    OnboardingDialogFragment onboarding() {
        return (OnboardingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OnboardingFragment");
    }

    @Test
    public void theFirstStartShowsThePagesThenTheTourAndTheNextStartNeither() {
        start();
        frames(50);
        OnboardingDialogFragment onboarding = onboarding();
        assertEquals(3, onboarding.pager.getAdapter().getCount());
        // page 0 as the pager builds it
        View first = (View) onboarding.pager.getAdapter().instantiateItem(new android.widget.FrameLayout(activity), 0);
        assertEquals(activity.getString(R.string.title_dive_computer_transfer), ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.text_dive_computer_transfer), ((TextView) first.findViewById(R.id.text)).getText().toString());
        assertTrue(activity.inOnboarding);

        onboarding.getDialog().findViewById(R.id.get_started).performClick();
        frames(1000);
        assertNull(onboarding());
        assertFalse(activity.inOnboarding);
        // the tour's first tap target points at the main menu
        assertEquals(MainScreenController.stepSecond, MainScreenController.tapTargetStep);
        frames(1000);
        List<View> prompts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), "PromptView", prompts);
        assertEquals(1, prompts.size());

        controller.pause().stop().destroy();
        controller = null;
        try {
            clearSingletons();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        start();
        frames(50);
        assertNull(onboarding());
        assertEquals(MainScreenController.stepSecond, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_taptarget_main", 0));
    }
}
