/*
 * Checked exception that carries only a detail message string.
 */
package app.usb.error;

@SuppressWarnings("serial")

public class DeviceException extends Exception {
	public DeviceException(String detailMessage) {
		super(detailMessage);
	}
}
