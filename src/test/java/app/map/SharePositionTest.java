package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.Proxy;

import com.brilalix.divemateusb.Place;

import app.dive.ScreenNavigator;

/** The position goes by SMS to a contact picked from the phone's contacts, or is shared as a link. */
public class SharePositionTest extends MapTestBase {

    void fixOnTheMap() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // a phone that sends SMS
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        smsService();
        gpsOn();
        start();
        Place place = site("Abu Dabab", 0, 0);
        ScreenNavigator.getInstance().openItem(null, place);
        idle();
        gpsFix(25.34, 34.74, 3);
    }

    /** Stands in for the phone's SMS service (isms): subscription 1; Robolectric's SmsManager records what is sent. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void smsService() {
        try {
            Class iSms = Class.forName("com.android.internal.telephony.ISms");
            Object service = Proxy.newProxyInstance(iSms.getClassLoader(), new Class[] {iSms}, (proxy, method, args) -> {
                if (method.getName().equals("getPreferredSmsSubscription")) return 1;
                if (method.getName().equals("asBinder")) return new Binder();
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : null;
            });
            ShadowServiceManager.addBinderService("isms", iSms, (IInterface) service);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thePositionGoesBySmsToThePickedContact() {
        fixOnTheMap();
        mapAction(3); // send the position
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, PhoneContacts.ID)));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(PhoneContacts.NUMBER, sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        assertTrue(text, text.contains("25.34") && text.contains("34.74") && text.contains("I am here"));
    }

    @Test
    public void thePositionIsSharedAsALink() {
        fixOnTheMap();
        mapAction(23); // share a meeting point: text, then its date and time
        for (int i = 0; i < 3; i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("https://maps.google.com/maps?q=25.34"));
    }
}
