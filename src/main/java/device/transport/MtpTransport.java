/*
 * Driver for the two listed USB ids that opens the device through Android's MtpDevice API. initUsb
 * wraps the UsbTransport's device and connection in an MtpDevice and stores the first storage id
 * it reports. openPort clears that state before deferring to BaseDriver, and close releases the
 * MtpDevice.
 */
package device.transport;

import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import app.dive.computers.ProgressView;
import app.transport.UsbTransport;

public class MtpTransport extends BaseDriver {

	public MtpDevice device = null;
	public int storageId = 0;
	
	public MtpTransport(UsbDevice2 dev, ProgressView listener) {
		super(dev, listener);
	}

	public static final String supportedIds[] = new String[] {
		"091E" + ":" + "4CBA", // MTP
		"04E8" + ":" + "6860", // MTP
	};

	@Override
	public String[] getSupportedIds() {
		return supportedIds;
	}

	@Override
	public boolean initUsb() {
		boolean ret = true;

		device = new MtpDevice(((UsbTransport) connection).device);
		if (device != null) {
			if (device.open(((UsbTransport) connection).connection)) {
				MtpDeviceInfo devInfo = device.getDeviceInfo();
				logger.showToast(String.format("man=%s model=%s\n", devInfo.getManufacturer(), devInfo.getModel()));

				int storageIDs[] = device.getStorageIds();
				// A device with no storage ids fails initialisation but keeps the opened MtpDevice
				// in device, where close will release it.
				if (storageIDs == null || storageIDs.length == 0) {
					logger.showToast(String.format("no storageID\n"));
					ret = false;
				} else {
					// Only the first storage id is kept.
					storageId = storageIDs[0];
					logger.showToast(String.format("storageID=%d\n", storageId));
				}
			} else {
				device = null;
				ret = false;
				logger.showToast("open failed\n");
			}
		} else {
			ret = false;
			logger.showToast("failed\n");
		}

		return ret;
	}

	@Override
	public int attemptOpen(int baud, int parity, int stopbits) {
		return 9500;
	}

	@Override
	public int openPort(int baud, int parity, int stopbits) {
		// Cleared first so a failed open cannot leave a device or storage id from an earlier
		// session.
		device = null;
		storageId = 0;
		return super.openPort(baud, parity, stopbits);
	}

	@Override
	public void close() {
		if (device != null) {
			device.close();
			device = null;
		}

		logger.dismiss();
		// Also clears matchedId, so the next open has to match the device again.
		matchedId = null;
	}

	@Override
	public String getModelName() {
		return "USBMTP";
	}
	
}
