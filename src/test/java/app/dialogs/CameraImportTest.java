package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.Button;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.dive.PurchaseManager;
import app.dive.profile.DiveInfoAdapter;

import static org.robolectric.Shadows.shadowOf;

/** The smart camera import of a picture card: camera apps behind the data-pack gate. */
public class CameraImportTest extends AppTestBase {

    @Before
    @After
    public void unpaidAsInANewProcess() {
        PurchaseManager.dataFlag = false;
    }

    CameraImportFragment openCameraImport() {
        // the handler of the picture cards' "smart camera import" button (dive, site, diver and equipment pages)
        DiveInfoAdapter cards = new DiveInfoAdapter(activity);
        Button camera = new Button(activity);
        camera.setTag(-3L);   // the picture card's "smart camera import" button
        cards.getPickerListener().onClick(camera);
        idle();
        return (CameraImportFragment) activity.getSupportFragmentManager().findFragmentByTag("CameraImportFragment");
    }

    @Test
    public void cameraAppsStayBehindTheDataPackUntilItIsBought() {
        start();
        CameraImportFragment cameras = openCameraImport();
        assertNotNull(cameras);
        Button nikon = cameras.getView().findViewById(R.id.button_nikon);
        assertEquals(activity.getString(R.string.install), nikon.getText().toString());

        // unpaid: the gate's dialog, no app
        nikon.performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // with the data pack (set by the test): the camera app's store page
        PurchaseManager.getInstance().purchasedKeys.add("v4_data_pack2");
        nikon.performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.nikon.wu.wmau", store.getDataString());
    }
}
