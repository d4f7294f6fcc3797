package app.dive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.net.Uri;

import com.brilalix.divemateusb.AppTestBase;

import app.dive.p1.ProfileDives;
import app.dive.settings.AppSettings;

/** The emergency e-mail with the diver's data and the pages of the last two dives. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmergencyMailTest extends AppTestBase {

    @Test
    public void theMailGoesToTheEmergencyAddressWithTheDiversDataAndTheLastTwoDives() {
        start();
        ProfileDives.seed(3);
        idle();
        // the answer of the dialog that asks for the emergency mail
        ScreenNavigator.getInstance().onItemSelected(17);
        idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"sos@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Scuba diving emergency case", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        for (String data : new String[] {"Please help", "Anna Berg", "1990-05-04", "A+", "DAN 42"})
            assertTrue(data + " in " + text, text.contains(data));
        ArrayList<Uri> pages = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, pages.size());
        // dives 3 and 2, the last two, as the pages saved for them
        for (int i = 0; i < 2; i++) {
            String name = pages.get(i).getLastPathSegment();
            assertTrue(name, name.contains("#" + (3 - i) + " "));
            assertTrue(name, new File(AppSettings.rootPath + "tmp", name).length() > 0);
        }
    }
}
