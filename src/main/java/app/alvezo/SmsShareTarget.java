/*
 * Sends SMS text through the default SmsManager and names the contact directory as the picker
 * type. Its picker does nothing and it reports itself unavailable, so subclasses override those
 * two methods.
 */
package app.alvezo;

import android.app.Activity;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SmsShareTarget extends SmsGateway {

    @Override
    public boolean sendSms(String number, String text) {
        final SmsManager smsManager = SmsManager.getDefault();
        boolean ok = false;
        try {
            // Long text is split into parts and sent as one multipart message.
            final ArrayList<String> message = smsManager.divideMessage(text);
            smsManager.sendMultipartTextMessage(number, null, message, null, null);
            ok = true;
        } catch (Exception e) {}
        // The result is true when both calls return without throwing. It does not confirm that the
        // message was delivered.
        return ok;
    }

    @Override
    public String getPickMimeType() {
        return "vnd.android.cursor.dir/contact";
    }

    @Override
    public void startPicker(Activity activity) {}

    @Override
    public boolean isAvailable() {
        return false;
    }
}
