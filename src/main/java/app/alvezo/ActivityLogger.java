package app.alvezo;

import android.os.Build;

/**
 * Platform check used before Bluetooth pairing: BluetoothDevice.setPin exists from API 19 on.
 */
public class ActivityLogger
{
	public static boolean isAvailable()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
