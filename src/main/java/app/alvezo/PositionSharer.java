/*
 * Sends the user's position, or a selected waypoint, to a phone contact as an SMS. pickRecipient
 * checks that there is something to send and then starts the platform contact picker for a result.
 * The caller later passes the recipient to sendMessage, or calls sendCurrentMessage to take it
 * from Settings. sendMessage builds the text from a string template, trims the place name to fit
 * the length budget, sends it through SmsGateway.instance, clears Settings.optionFlags and
 * notifies Settings.handler. State is shared through the Settings singleton: optionFlags chooses
 * waypoint mode over current-position mode, and purpose and pendingMessage feed the text.
 */
package app.alvezo;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import app.dialog.DialogManager;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.GeoServiceBase;

/**
 * This class encapsulates the action of sending an SMS to somebody with location.
 */
public class PositionSharer
{
  public static PositionSharer instance = new PositionSharer();

  public static PositionSharer getInstance() { return instance; }

  /**
   * Allows the user to pick a phone contact from his address book to send an SMS to.
   * @param mainActivity Context for displaying popups with UI
   */
  public void pickRecipient(Activity mainActivity)
  {
    // When AppSettings.localeCode is set, nothing is sent: a dialog is shown whose prefix text
    // depends on whether a waypoint (nonzero optionFlags) or the current position is being shared.
    if (AppSettings.localeCode) {
      int id = R.string.demo_sendpos;
      if (Settings.getInstance().optionFlags != 0)
        id = R.string.demo_sendmeeting;
      DialogManager.getInstance().prefix = mainActivity.getText(id);
      mainActivity.showDialog(21);
      return;
    }

    // Current-position mode needs a fix, so a fix status and a satellite count that are both zero
    // stop here with a toast.
    if ((Settings.getInstance().optionFlags == 0) &&
        (GpsState.getInstance().fix.fixStatus == 0) && (GpsState.getInstance().fix.satellites == 0))
    {
      Toast.makeText(AppSettings.mainActivity, R.string.toast_generalnogps, Toast.LENGTH_LONG).show();
      return;
    }
    // In waypoint mode, a longitude equal to CoordHasher.combine(190, 0, 0) stops the flow and
    // asks the user to add a point.
    if ((Settings.getInstance().optionFlags != 0) &&
      (Settings.getInstance().selectedWaypoint.longitude == CoordHasher.combine(190.0F, 0.0F, 0.0F)))
    {
      Toast.makeText(AppSettings.mainActivity, R.string.toast_addpoi, Toast.LENGTH_SHORT).show();
      return;
    }

    if (Settings.getInstance().positionText != null) {
      Settings.getInstance().positionText.equals("");
    }

    AppSettings.errorCount = 1;

    // The picked contact comes back through the activity's onActivityResult with kIntentCode as
    // its request code.
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType(SmsGateway.instance.getPickMimeType());
    final int kIntentCode = 49719;
    mainActivity.startActivityForResult(intent, kIntentCode);
  }

  /**
   * Sends the message to the recipient stored in the settings.
   */
  public void sendCurrentMessage()
  {
    // Settings.placeName is passed as the recipient and Settings.positionText as the place text.
    sendMessage(Settings.getInstance().placeName, Settings.getInstance().positionText);
  }

  /**
   * Processes the current position and SMS data and sends
   * the SMS to the given recipient.
   */
  public void sendMessage(String recipient, String placeName)
  {
    // Create a SMS string and send it
    GeoPoint p = GeoServiceBase.currentFix;
    // The session token seeds purpose, and the defaults below replace it only when it is null.
    Settings.getInstance().purpose = SessionManager.getInstance().token;

    // A positive optionFlags sends the selected waypoint instead of the live fix. Its default
    // purpose is "meet" when the waypoint has a timestamp and "information" otherwise.
    if (Settings.getInstance().optionFlags > 0) {
      if (Settings.getInstance().selectedWaypoint.timestamp != 0) { // Message has timestamp in POI
        if (Settings.getInstance().purpose == null)
          Settings.getInstance().purpose = "meet";
      }
      else {
        if (Settings.getInstance().purpose == null)
          Settings.getInstance().purpose = "information";
      }
      p = Settings.getInstance().selectedWaypoint;
    }

    DateTime positionTime = TimeUtil.splitTimestamp(p.timestamp);

    String autoReply = "";
    // An extra on the pending message becomes the trailing auto-reply text and blanks the purpose,
    // so the two are not both shown.
    if (Settings.getInstance().pendingMessage != null) {
      if (Settings.getInstance().pendingMessage.extra != null) {
        autoReply = Settings.getInstance().pendingMessage.extra;
        Settings.getInstance().purpose = "";
      }
    }

    // The text is first formatted with an empty name, only to measure how much room the fixed part
    // of the template takes.
    String testSMS;
    // A nonzero timestamp selects the template with time and date fields, and a zero one selects
    // the info template without them. An altitude of -100000 prints nothing, and any other value
    // prints in whole hundreds, e.g. 2350 gives ", 23m".
    if (p.timestamp != 0) {
      testSMS = (String.format(AppSettings.mainActivity.getString(R.string.smstemplate), "DiveMate",
          AppSettings.myNamePlaceholder, "", positionTime.hour, positionTime.minute, positionTime.second,
          positionTime.dayOfMonth, positionTime.month, positionTime.year,
          Units.formatLatitudeDecimal(p.latitude, 0), Units.formatLongitudeDecimal(p.longitude, 0),
          (p.altitude == -100000) ? "" : (String.format(", %dm", p.altitude / 100)), Settings.getInstance().purpose, autoReply));
    }
    else {
      testSMS = (String.format(AppSettings.mainActivity.getString(R.string.smstemplate_info), "DiveMate",
          AppSettings.myNamePlaceholder, "",
          Units.formatLatitudeDecimal(p.latitude, 0), Units.formatLongitudeDecimal(p.longitude, 0),
          (p.altitude == -100000) ? "" : (String.format(", %dm", p.altitude / 100)), Settings.getInstance().purpose, autoReply));
    }

    // Space left for the name is 134 minus the fixed length, less 4 for the " ..." suffix. For
    // example, a 100-character fixed part leaves 30, so a 50-character name becomes 30 characters
    // plus " ...".
    int maxSmsLength = 134 - testSMS.length();
    String name = "?";
    if (placeName != null)
      name = placeName;

    maxSmsLength -= 4;
    // A name shorter than the budget, or a negative budget, makes substring throw. The exception
    // is swallowed, so the name is then kept whole and gets no suffix.
    try {
      name = name.substring(0, maxSmsLength);
      name += " ...";
    } catch (Exception e) {
    }

    String smsStr;
    if (p.timestamp != 0) {
      smsStr = (String.format(AppSettings.mainActivity.getString(R.string.smstemplate), "DiveMate",
          AppSettings.myNamePlaceholder, name, positionTime.hour, positionTime.minute, positionTime.second,
          positionTime.dayOfMonth, positionTime.month, positionTime.year,
          Units.formatLatitudeDecimal(p.latitude, 0), Units.formatLongitudeDecimal(p.longitude, 0),
          (p.altitude == -100000) ? "" : (String.format(", %dm", p.altitude / 100)), Settings.getInstance().purpose, autoReply));
    }
    else
      smsStr = (String.format(AppSettings.mainActivity.getString(R.string.smstemplate_info), "DiveMate",
          AppSettings.myNamePlaceholder, name,
          Units.formatLatitudeDecimal(p.latitude, 0), Units.formatLongitudeDecimal(p.longitude, 0),
          (p.altitude == -100000) ? "" : (String.format(", %dm", p.altitude / 100)), Settings.getInstance().purpose, autoReply));

    // Clearing optionFlags means a later pickRecipient takes the current-position path again.
    Settings.getInstance().optionFlags = 0;

    if (SmsGateway.instance.sendSms(recipient, smsStr))
      Toast.makeText(AppSettings.mainActivity, R.string.info_msgsent, Toast.LENGTH_SHORT).show();
    else
      Toast.makeText(AppSettings.mainActivity, R.string.info_msgnotsent, Toast.LENGTH_SHORT).show();

    // The handler is optional, and when it is present it is sent a message with arg1 set to 15001.
    if (Settings.handler != null) {
      Message msg = new Message();
      msg.arg1 = 15001;
      Settings.handler.sendMessage(msg);
    }
  }
}
