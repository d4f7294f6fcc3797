/*
 * Driver for the USB ids listed below. It can treat a logbook folder on a mounted USB volume as an
 * already open port. openPort first looks for that folder under /mnt and returns 9500 if it is
 * found, otherwise it falls back to BaseDriver. initUsb sets the pin state and shows the endpoint
 * layout through the logger.
 */
package device.transport;

import java.io.File;
import app.dive.computers.ProgressView;
import app.transport.UsbTransport;

public class MscBotTransport extends BaseDriver {

	/**
	 * Each entry is two four-digit hex ids joined by a colon.
	 */
	public static final String supportedIds[] = new String[] {
		"040E" + ":" + "0568",
		"2544" + ":" + "0004",
		"A600" + ":" + "E211",
		"0930" + ":" + "6544",
		"091E" + ":" + "2B2B",
		"091E" + ":" + "0003",
	};

	public MscBotTransport(UsbDevice2 dev, ProgressView listener) {
		super(dev, listener);
	}

	@Override
	public String[] getSupportedIds() {
		return supportedIds;
	}
	
	@Override
	public boolean initUsb() {
		// Pin 8 is tried first and 255 only if that fails.
		boolean ret = connection.setPinState(8, true);
		if (!ret)
			ret = connection.setPinState(255,true);

		if (ret) {
			UsbTransport usbTransport = (UsbTransport) connection;
			logger.showToast(String.format("cnt=%d EPin=%d EPout=%d \n", usbTransport.endpointCount, usbTransport.inEndpoint.getAddress(), usbTransport.outEndpoint.getAddress()));
		} else {
			logger.showToast("clm failed\n");
		}

		return ret;
	}

	public static String findMount(String parent, String child) {
		String ret = null;
		File file = new File(parent);
		File files[] = file.listFiles();

		for (int i = 0; files != null && i < files.length; i++) {
			try {
				// child is matched against the upper-cased absolute path, so it must be given in
				// upper case. Plain files are skipped.
				if (!files[i].isFile() && files[i].getAbsolutePath().toUpperCase().contains(child)) {
					// A USB match searches that directory one level down for a LOGBOOK entry. A
					// LOGBOOK match returns the path. The first non-null result ends the scan.
					if (child.contains("USB")) {
						// USB is a container, recurse with another one
						ret = findMount(files[i].getAbsolutePath(), "LOGBOOK");
					} else if (child.contains("LOGBOOK")) {
						// We found it
						ret = files[i].getAbsolutePath();
					}
		
					if (ret != null)
						break;
				}
			}
			catch (Exception e) {
				// Any exception stops the scan and returns whatever was found so far, usually
				// null.
				break;
			}
		}
		return ret;
	}
	
	public static String findUsbMount() {
		return findMount("/mnt", "USB");
	}
	
	@Override
	public int openPort(int baud, int parity, int stopbits) {
		// A mounted USB logbook counts as an opened port
		return
			findMount("/mnt", "USB") != null ?
				9500 :
				super.openPort(baud, parity, stopbits);
	}
	
	@Override
	public String getModelName() {
		return "USBMSCBot";
	}
}
