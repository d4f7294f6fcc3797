/*
 * An SmsGateway that reports itself unavailable and sends text through the platform SmsManager,
 * retrying as a multipart message if a single send throws.
 */
package app.alvezo;

import android.app.Activity;
import android.telephony.gsm.SmsManager;

import java.util.ArrayList;

public class SmsSender extends SmsGateway {

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public String getPickMimeType() {
		return "vnd.android.cursor.dir/person";
	}

	@Override
	public boolean sendSms(String phoneNumber, String message) {
		SmsManager sm = SmsManager.getDefault();
		try {
			sm.sendTextMessage(phoneNumber, null, message, null, null);
		} catch (Exception e) {
			// fall back to a multipart message
			try {
				ArrayList<String> msgList = new ArrayList<String>();
				// split into parts of at most 65 characters
				final int maxsize = 65;
				// A 150-character message becomes parts of 65, 65 and 20 characters.
				for (int n = 0; n < message.length(); n += maxsize) {
					msgList.add(message.substring(n,
							Math.min(n + maxsize, message.length())));
				}

				sm.sendMultipartTextMessage(phoneNumber, null, msgList, null, null);
			} catch (Exception e2) {
				return false;
			}
		}

		// True means only that one of the send calls returned without throwing; no sent or
		// delivery notice is requested.
		return true;

	}

	@Override
	public void startPicker(Activity activity) {
	}

}
