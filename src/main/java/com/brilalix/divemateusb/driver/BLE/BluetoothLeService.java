package com.brilalix.divemateusb.driver.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.dive.computers.ProgressView;
import device.transport.BleConnection;
import device.transport.BluetoothLEConnection;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_ERROR = "com.example.bluetooth.le.ACTION_GATT_ERROR";
	public final static String ACTION_READY = "com.example.bluetooth.le.ACTION_READY";
	public final static String ACTION_RX_ACKNOWLEDGE = "com.example.bluetooth.le.ACTION_RX_ACKNOWLEDGE";
	public final static String EXTRA_STATUS = "com.example.bluetooth.le.EXTRA_STATUS";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	public String statusMessage = ""; 
	public BluetoothLEConnection.GattProfile gattProfile;
	// set when the device is already bonded on connect
	public boolean servicesDiscovered=false;

	public boolean mtuUnsupported = false;

	public final IBinder binder = new ServiceBinder();

	public Handler handler = new Handler();

	public int connectionState;

	public BluetoothManager bluetoothManager;
	public BluetoothAdapter bluetoothAdapter;
	public String deviceAddress;
	public BluetoothGatt bluetoothGatt;

	public static ProgressView listener = null;

	public BlockingQueue<Byte> rxQueue = new LinkedBlockingQueue<Byte>();
	public Object queueLock = new Object();
	
	public void reset()
	{
		listener.setSubtitle("flush\n");
		if (rxQueue != null)
			rxQueue.clear();
	}

	/**
	 * This callback is mainly used to receive updates about the state of our GetConnection, such
	 * as what data is read, if the GetConnection is still connected, etc.
	 */
	public final BluetoothGattCallback gattCallback =
			new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			Log.i("bt",String.format("onConnectionStateChange (stat=%d state=%d)\n",status,newState));
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					final int bondstate = gatt.getDevice().getBondState();
					Log.i("bt",String.format("onConnectionStateChange bondstate=%d\n",bondstate));
					if ((bondstate == BluetoothDevice.BOND_NONE)||(bondstate == BluetoothDevice.BOND_BONDED)) {
						if (bondstate == BluetoothDevice.BOND_BONDED) {
							servicesDiscovered=true;
						}	    		
						connectionState = BluetoothProfile.STATE_CONNECTED;
						broadcast(ACTION_GATT_CONNECTED);
						listener.setSubtitle(String.format("ACTION_GATT_CONNECTED (%s)\n",BluetoothLeService.this.toString()));

						if (gatt != null) 
						{
							pendingRunnable = new Runnable() {
								public void run() {
									// Attempts to discover remote GATT services.
									if(!gatt.discoverServices()) {
										Log.e("bt","discoverServices failed to start");
									}
									pendingRunnable = null;
								}
							};                            

							handler.postDelayed(pendingRunnable,1000);
						}
						else
							Log.i("bt",String.format("mBluetoothGatt=NULL"));
					}

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					listener.setSubtitle(String.format("ACTION_GATT_DISCONNECTED st=%d\n",status));
					gatt.close();
					if (bluetoothGatt == gatt)
						bluetoothGatt = null;
					servicesDiscovered=false;
					connectionState = BluetoothProfile.STATE_DISCONNECTED;
					broadcast(ACTION_GATT_DISCONNECTED);
				}
			}
			else
			{
				gatt.close();
				if (bluetoothGatt == gatt)
					bluetoothGatt = null;
				servicesDiscovered=false;
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				broadcast(ACTION_GATT_ERROR);
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				listener.setSubtitle("onServicesDiscovered success\n");
				broadcast(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			Log.d("bt", "onMtuChanged " + mtu);
			listener.setSubtitle("onMtuChanged " + mtu+"\n");
			readValueFrom(gatt);

		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, final int status) {
			// GATT read completed  
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (BleConnection.MODEL_NUMBER_CHAR.compareTo(characteristic.getUuid()) == 0) {
					statusMessage = characteristic.getStringValue(0);
					onStateChanged(4);
				}
				else
				{
					listener.setSubtitle(String.format("+chread\n"));
					enqueueReceivedData(characteristic);
				}
			}
			else
				if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION==status)	
					listener.showToast("rd GATT_INSUFFICIENT_AUTHENTICATION\n");
				else
					if (15==status)	
						listener.showToast("rd GATT_INSUFFICIENT_ENCRYPTION\n");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {		   
			enqueueReceivedData(characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			if (BluetoothGatt.GATT_SUCCESS != status)
			{
				if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION==status)	
					listener.showToast("wr GATT_INSUFFICIENT_AUTHENTICATION\n");
				else
					if (15==status)	
						listener.showToast("wr GATT_INSUFFICIENT_ENCRYPTION\n");
			}

			broadcastRxAcknowledge(characteristic, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt mBluetoothGatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (gattProfile.pollCount==20)
				{
					readValueFrom(mBluetoothGatt);
				}
				else
				{
					onStateChanged(2);
					try {
						bluetoothGatt.requestMtu(gattProfile.pollCount+gattProfile.retries);
					}
					catch (java.lang.NoSuchMethodError e) 
					{
						// requestMtu is not available on this platform
						mtuUnsupported = true;
					}
				}
			}
		}
	};

	public final void readValueFrom(final BluetoothGatt gatt) {
		final BluetoothGattService service = gatt.getService(BleConnection.DEVICE_INFO_SERVICE);
		if (service != null) {
			final BluetoothGattCharacteristic chara = service.getCharacteristic(BleConnection.MODEL_NUMBER_CHAR);
			if (chara != null) {
				onStateChanged(3);
				gatt.readCharacteristic(chara);
			}
			else {
				statusMessage="<not available>";
				onStateChanged(4);
			}
		} else {
			statusMessage="<not available>";
			onStateChanged(4);
		}	 
	}

	public final void enqueueReceivedData(BluetoothGattCharacteristic chara)
	{
		if ((gattProfile.uuids.get(2).compareTo(chara.getUuid())==0)
				||(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dc10b8").compareTo(chara.getUuid())==0) 
				||(UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dc10b8").compareTo(chara.getUuid())==0))
		{
			byte[] values = chara.getValue();

			if (values != null && values.length > 0) {
				try {
					listener.setSubtitle(String.format("+fifo(%s) fill=%d %d\n",queueLock.toString(),rxQueue.size(),values.length));
					for (byte b : values)
						rxQueue.put(b);
				} catch (InterruptedException e) {
					e.printStackTrace();
					listener.showToast(String.format("ex %s\n",e.toString()));
				}
			} else {
				listener.showToast("receiveData: no data\n");
			}
		}
		else
		{
			listener.showToast("receiveData: no match\n");

		}
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic outCharacteristic)
	{
		if  (bluetoothGatt == null) {
			return false;
		}
		return bluetoothGatt.writeCharacteristic(outCharacteristic);
	}
	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		mtuUnsupported = false;
		listener.showToast("le initialize\n");

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		return !(bluetoothAdapter == null);

	}

	public boolean isConnected()
	{
		return connectionState == BluetoothProfile.STATE_CONNECTED;
	}

	public boolean isMtuUnsupported()
	{
		return mtuUnsupported;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given GetConnection device, you should make sure that BluetoothGatt.close() is called
		// such that resources are cleaned up properly.  In this particular example, close() is 
		// invoked when the UI is disconnected from the Service.
		close();
		return super.onUnbind(intent);
	}

	public class ServiceBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	public Runnable pendingRunnable;

	public void setProfile(BluetoothLEConnection.GattProfile gattProfile) {
		this.gattProfile = gattProfile;
	}

	/**
	 * Starts service discovery on the current connection unless the device was
	 * already bonded when it connected.
	 */
	public void discoverServices() {
		if (!servicesDiscovered) {
			Log.i("bt", "discovering services");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!bluetoothGatt.discoverServices()) {
						Log.e("bt", "discoverServices failed to start");
					}
				}
			});
		} else {
			Log.i("bt", "services already discovered!");
		}
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The GetConnection result
	 *         is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address, BluetoothDevice remoteDevice) {
		onStateChanged(STATE_IDLE);
		statusMessage="";
		servicesDiscovered = false;

		if (address == null) {
			return false;
		} 
		if (deviceAddress != null && address.equals(deviceAddress)
				&& bluetoothGatt != null) {
			if (bluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		if (remoteDevice == null) {
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		try {
			bluetoothGatt = remoteDevice.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		} catch (NoSuchMethodError error) {
			bluetoothGatt = remoteDevice.connectGatt(this, false, gattCallback);
		}

		deviceAddress = address;
		listener.showToast("connect: STATE_CONNECTING\n");
		return true;
	}

	/**
	 * Disconnects an existing GetConnection or cancel a pending GetConnection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
		bluetoothGatt = null;
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.close();
		bluetoothGatt = null;
		listener = null;
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 * @param enabled If true, enable notification.  False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		// Client Characteristic Configuration descriptor
		final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
		if (descriptor != null) 
		{
			final int charaProp = characteristic.getProperties();

			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			} else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}

			listener.showToast(String.format("writeDescriptor prop=0x%X\n",charaProp));

			onStateChanged(1);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return {@code null} if there is no GATT connection.
	 */
	public List<BluetoothGattService> getGattServices() {
		if (bluetoothGatt == null) {
			return null;
		}
		return bluetoothGatt.getServices();
	}
	public static final int STATE_IDLE = 0;
	public static final int STATE_READY = 4;

	public final void onStateChanged(int state) {
		if (state == STATE_READY)
			broadcast(ACTION_READY);	 
	}

	public final void broadcastRxAcknowledge(BluetoothGattCharacteristic chara, int status) {

		final Intent intent = new Intent(ACTION_RX_ACKNOWLEDGE);

		if (gattProfile.uuids.get(3).compareTo(chara.getUuid()) == 0) {
			byte[] values = chara.getValue();

			if (values != null && values.length > 0) {
				intent.putExtra(EXTRA_DATA, values);
			}
			intent.putExtra(EXTRA_STATUS, status);
		}
		sendBroadcast(intent);
	}

	public final void broadcast(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	public int read(byte[] buffer, int offset, int maxlen) {
		int len = 0;
		final int end = offset + maxlen;

		do {
			try {
				Byte b = rxQueue.poll(30, TimeUnit.MILLISECONDS);
				if (b != null)
				{
					buffer[offset] = b;
					++offset;
					++len;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				listener.showToast(String.format("exRd %s\n",e.toString()));
				break;
			}
		}
		while ((rxQueue.size()>0) && (offset < end));

		listener.setSubtitle(String.format("+read max=%d cnt=%d [%02X,%02X]\n",maxlen,len,buffer[0],buffer[(len>0)?(len-1):0]));
		if (len==0)
			return -4;

		return len;
	}

}
