package app.alvezo;

import android.app.Activity;

/**
 * Sends SMS messages to a selected device contact, where supported.
 */
public abstract class SmsGateway
{
  /**
   * Chosen once when the class loads and shared by all callers.
   */
  public static final SmsGateway instance = createForSdk();

  /**
   * Checks run from the oldest SDK level upward, so each branch covers the levels from the
   * previous bound up to, but not including, its own bound.
   */
  public static SmsGateway createForSdk() {
    // VERSION.SDK is a string. A non-numeric value would throw here, while the shared instance is
    // being created.
    int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
    if (sdkVersion < android.os.Build.VERSION_CODES.ECLAIR)
      return new SmsSender();
    if (sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB)
      return new SmsShareTarget();
    if (sdkVersion < android.os.Build.VERSION_CODES.M)
      return new MenuRefreshShareTarget();
    return new MenuRefreshShareTargetB();
  }

  /**
   * Returns true if messages can be sent.
   */
  public abstract boolean isAvailable();

  /**
   * Posts a sms and returns whether it was sent successfully.
   */
  public abstract boolean sendSms(String recipient, String text);

  /**
   * Launches a platform activity for choosing another user's phone number.
   */
  public abstract void startPicker(Activity activity);

  /**
   * Returns a platform-specific MIME type used for picking phone numbers.
   */
  public abstract String getPickMimeType();
}
