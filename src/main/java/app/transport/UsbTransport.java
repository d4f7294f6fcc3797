/*
 * Gives the dive computer drivers raw USB access through Android's USB host API. openByDescriptor
 * picks the attached device whose vendor and product IDs match a "VVVV:PPPP" string.
 * attachListener then opens a connection, or, without permission, asks the user and reports the
 * answer to the listener through permissionReceiver. Once connected, openInterfaceAt or
 * setPinState claims an interface and configureEndpoints picks its IN and OUT endpoints, after
 * which bulkRead, bulkWrite and controlTransfer talk to the device. release closes the connection,
 * clears the USB state and unregisters the receiver.
 */
package app.transport;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import app.dive.ComputerCatalog;
import app.dive.computers.DiveComputerInterface;
import device.transport.UsbDevice2;

import java.util.HashMap;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbTransport implements UsbDevice2 {
	
	public UsbDevice device = null;
	public boolean deviceGone = false;
	public Context context;
	public UsbDeviceConnection connection = null;
	public UsbEndpoint inEndpoint = null;
	public UsbEndpoint outEndpoint = null;
	public UsbInterface usbInterface = null;
	public String deviceKey;
	public int endpointCount = 0;
	public DiveComputerInterface listener = null;

	/**
	 * Scans the current interface for endpoints of the given transfer type, one per direction.
	 * With firstFoundOnly the first match in each direction wins, otherwise the last: for bulk IN
	 * endpoints at 1 and 3, true keeps 1 and false keeps 3. Both endpoints are cleared first, so a
	 * direction with no match stays null and the matching bulk call returns -1.
	 */
	public final void configureEndpoints(int type ,  boolean firstFoundOnly) {
		inEndpoint = null;
		outEndpoint = null;
		for (int i = 0; usbInterface != null && i < usbInterface.getEndpointCount(); ++i) {
			endpointCount = usbInterface.getEndpointCount();
			ComputerCatalog.settings.showToast(String.format("ep(%d) f=%d type=%d dir=%d\n",
					i,
					firstFoundOnly?1:0,
					usbInterface.getEndpoint(i).getType(),
					usbInterface.getEndpoint(i).getDirection()));
			if (usbInterface.getEndpoint(i).getType() == type) {
				if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
					if ( !firstFoundOnly || outEndpoint == null) {
						outEndpoint = usbInterface.getEndpoint(i);
					}
				}
				else if ( !firstFoundOnly || inEndpoint == null) {
					inEndpoint = usbInterface.getEndpoint(i);
				}
			}
		}
	}

	public final boolean matchesDevice(UsbDevice dev, String deviceDescriptor) {
		// The hex IDs are four upper-case digits each, so vendor 0x1A2B with product 0xFF gives
		// "1A2B:00FF"; the descriptor must use the same form to match.
		String desc = String.format("%04X:%04X",dev.getVendorId(),dev.getProductId());
		return desc.equals(deviceDescriptor);
	}

	public UsbTransport(Context context) {
		this.context = context;
	}
	
	/**
	 * Handles detach events and the permission reply. A grant for the device named by deviceKey
	 * stores it and calls setCancelable(true) on the listener; a refusal calls
	 * setCancelable(false). In both cases the listener is dropped, so it gets only one reply. A
	 * grant does not open the connection.
	 */
	public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) { 
			if ( intent.getAction().equals("com.brilalix.opendivemate")) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ) {
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if ( dev != null && matchesDevice(dev,deviceKey)) {
						device = dev;
						if ( listener != null ) listener.setCancelable(true);	// DEVICE PERMITTED
						listener = null;
					}
				} else {
					if ( listener != null ) listener.setCancelable(false);	// abort transfer
					listener = null;
				}
			} 
			else if ( intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				deviceGone = true;
			} 
		}
	};


	@Override
	public boolean isDeviceGone() {
		return deviceGone;
	}

	@Override
	public boolean openByDescriptor(String deviceDescriptor) {
		UsbManager manager;
		manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// Cleared first so a failed search leaves no earlier device behind; the first match in the
		// map's iteration order wins.
		device = null;
		ComputerCatalog.settings.appendLine("UAnd");
		ComputerCatalog.settings.showToast(String.format("devices found=%d\n", deviceList.size()));
		while(deviceIterator.hasNext()) {
			UsbDevice d = deviceIterator.next();
			
			ComputerCatalog.settings.showToast(String.format("dev %04X:%04X\n", d.getVendorId(), d.getProductId()));

			if (matchesDevice(d,deviceDescriptor)) {
				deviceKey = deviceDescriptor;
				device = d;
				deviceGone = false;
				return true;
			}
		}
		return false;
	}

	@Override
	public int bulkRead(byte[] recv, int length, int timeout) {
		if (connection != null && inEndpoint != null)
			return connection.bulkTransfer(inEndpoint, recv, length, timeout);
		return -1;
	}

	public void unregisterReceiver() {
		try {
			context.unregisterReceiver(permissionReceiver);
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean attachListener(DiveComputerInterface listener) {
		
		this.listener = listener;
		
		boolean result = false;
		UsbManager manager;
		manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The detach filter is registered on every call, so deviceGone is set if the device is
		// unplugged later.
		context.registerReceiver(permissionReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED ));
		
		// Needs device set by openByDescriptor. Without permission this returns false at once and
		// the answer arrives later through permissionReceiver. With permission the connection is
		// opened and true is returned.
		if (manager.hasPermission(device) == false) {
			PendingIntent permissionIntent;
			Intent intent;
			intent = new Intent("com.brilalix.opendivemate");
			permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			context.registerReceiver(permissionReceiver, new IntentFilter("com.brilalix.opendivemate"));
			manager.requestPermission(device, permissionIntent);
		} else {
			connection = manager.openDevice(device);
			result = true;
		}

		return result;
	}


	@Override
	public boolean resetPort(int port) {
		// Claims the interface at the given index with forced detach, keeping the first bulk
		// endpoint in each direction.
		return openInterfaceAt(UsbConstants.USB_ENDPOINT_XFER_BULK, port, true);
	}

	@Override
	public boolean setControlLine(int port, boolean state) {
		// state is passed as firstFoundOnly, so false keeps the last bulk endpoint in each
		// direction.
		boolean result = openInterfaceAt(UsbConstants.USB_ENDPOINT_XFER_BULK, port, state);
		return result;
	}

	/**
	 * connection must already be open; usbInterface and the endpoints change only when the claim
	 * succeeds.
	 */
	public final boolean openInterfaceAt(int usbTransferType, int interfaceIndex, boolean firstFoundOnly) {
		boolean result = true;
		result &= connection.claimInterface(device.getInterface(interfaceIndex), true);
		if ( result ) {
			usbInterface = device.getInterface(interfaceIndex);
			configureEndpoints(usbTransferType,firstFoundOnly);
		}
		return result;
	}

	@Override
	public int controlTransfer(int requestType, int request, int value,
			int index, byte[] buffer, int length, int timeout) {
		if (connection == null)
			return -1;
		return connection.controlTransfer(requestType, request, value, index,
				buffer, length, timeout);
	}

	@Override
	public int bulkWrite(byte[] buffer, int length, int timeout) {
		if (connection != null && outEndpoint != null)
			return connection.bulkTransfer(outEndpoint, buffer, length,
					timeout);
		return -1;
	}

	@Override
	public void release() {
		inEndpoint = null;
		outEndpoint = null;
		if (connection != null) {
			if (usbInterface != null)
				connection.releaseInterface(usbInterface);
			connection.close();
		}
		usbInterface = null;
		connection = null;
		device = null;
		unregisterReceiver();
	}

	@Override
	public boolean setPinState(int setClass, boolean state) {
		boolean result = false;
		// Claims interfaces in order until one has the requested class. Non-matching interfaces
		// are released again and the match stays claimed. A failed claim stops the search and
		// returns false.
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface interf = device.getInterface(i);
			if (connection.claimInterface(interf, true) == false) {
				ComputerCatalog.settings.showToast(String.format("UsbDevConn failed if(%d/%d) cls=%d\n",
						i,
						device.getInterfaceCount(),
						setClass));
				break;
			}
			ComputerCatalog.settings.showToast(String.format("if(%d/%d) cls=%d subCls=%d\n", 
					i, 
					device.getInterfaceCount(),
					interf.getInterfaceClass(),
					interf.getInterfaceSubclass()
					));
			if (interf.getInterfaceClass() == setClass) {
				usbInterface = interf;
				// HID interfaces use interrupt endpoints, all others bulk endpoints
				configureEndpoints((setClass == UsbConstants.USB_CLASS_HID)?
						UsbConstants.USB_ENDPOINT_XFER_INT
						: UsbConstants.USB_ENDPOINT_XFER_BULK, state);
				result = true;
				break;
			} else {
				connection.releaseInterface(interf);
			}
		}
		return result;
	}

}
