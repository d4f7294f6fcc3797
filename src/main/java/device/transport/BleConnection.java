/*
 * Wraps a bound BLE service so the app can exchange data with a device over GATT. The constructor
 * binds the service, and connect() starts a handler thread that receives the service's broadcasts.
 * The services-discovered broadcast runs discoverServices, which picks the profile's TX, RX and
 * optional write characteristics. write() sends data in 20-byte chunks and waits on the shared
 * static LOCK after each chunk until onAcknowledge or a disconnect notifies it. The serviceReady,
 * busy and errorFlag fields are shared by the caller thread and the handler thread; ensureReady
 * must set busy before write sends anything. Connection state reaches other components through a
 * local broadcast.
 */
package device.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dive.computers.ProgressView;
import app.usb.error.DeviceException;

import com.brilalix.divemateusb.driver.BLE.BluetoothLeService;

import java.util.List;
import java.util.UUID;

public class BleConnection {
    /**
     * Static, so it is shared by every instance: write waits on it once per chunk, onAcknowledge
     * notifies one waiter, and a disconnect broadcast wakes all of them.
     */
    public static final Object LOCK = new Object();

    /**
     * Standard Bluetooth Device Information service UUID, followed by its Model Number String
     * characteristic.
     */
    public static UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static UUID MODEL_NUMBER_CHAR = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    static {
        // manufacturer name characteristic, parsed but not kept
        UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Set after a successful discovery and cleared on disconnect and dispose; ensureReady refuses
     * to start without it, and write checks it again after each acknowledgement wait.
     */
    public volatile boolean serviceReady;
    /**
     * Becomes true only on the ready broadcast and does not gate writes.
     */
    public boolean connected;
    public String address;
    public BluetoothDevice device;

    /**
     * Chosen in discoverServices from the profile's UUID list: TX from index 2, with notifications
     * enabled when it supports them; RX from index 3, which receives the data chunks; and flow
     * control from a fixed UUID, written before the first chunk.
     */
    public BluetoothGattCharacteristic txChar;
    public BluetoothGattCharacteristic rxChar;
    public BluetoothGattCharacteristic flowControlChar;
    /**
     * Reused while consecutive chunks have the same size and replaced when the size changes.
     */
    public byte[] chunkBuffer = null;
    public BluetoothLeService service = null;
    public Handler handler = null;
    public HandlerThread handlerThread = null;
    public ProgressView listener = null;
    public Context context;
    /**
     * discoverServices reads uuids indexes 1 to 5, and needsBond switches the write types of the
     * TX and RX characteristics.
     */
    public BluetoothLEConnection.GattProfile config;

    /**
     * Set by ensureReady and cleared by discoverServices or a failed discovery; write returns
     * without sending anything while it is false.
     */
    public volatile boolean busy;
    /**
     * Set by a GATT error broadcast or a failed discovery, and only the constructor clears it, so
     * once it is set, every chunk write ends in a DeviceException.
     */
    public boolean errorFlag;

    public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Peripheral Preferred Connection Parameters characteristic of the Generic Access
     * service, written by setConnectionInterval.
     */
    public static final UUID CONN_PARAMS_CHAR = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");

    /**
     * Optional characteristics from profile indexes 4 and 5, which write and read reach only
     * through their large count or len sentinel values.
     */
    public BluetoothGattCharacteristic writeNoResponseChar = null;
    public BluetoothGattCharacteristic writeResponseChar = null;

    /**
     * Binding is asynchronous: service stays null until onServiceConnected runs, and until then
     * connect only records the address. The listener is also stored in a static field of the
     * service class, so the listener of the most recently built connection receives the service's
     * messages.
     */
    public BleConnection(Context context, BluetoothLEConnection.GattProfile c, ProgressView l) {
        serviceReady = false;
        connected = false;
        this.busy = false;
        this.errorFlag = false;
        this.context = context;
        this.listener = l;
        com.brilalix.divemateusb.driver.BLE.BluetoothLeService.listener = l;
        this.config = c;


        context.bindService(new Intent(context, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Lists the six service actions the receiver handles; connect registers the receiver with the
     * handler thread, so onReceive runs on that thread rather than on the main thread.
     */
    public static IntentFilter createFilter() {
        // Create filter and request notifications for some GATT events.
        IntentFilter result = new IntentFilter();
        result.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        result.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        result.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        result.addAction("com.example.bluetooth.le.ACTION_RX_ACKNOWLEDGE");
        result.addAction("com.example.bluetooth.le.ACTION_READY");
        result.addAction("com.example.bluetooth.le.ACTION_GATT_ERROR");
        return result;
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            listener.showToast(String.format("BLE services connected(%s)\n", toString()));
            // If connect(d) ran before binding finished, the address it recorded is used here, so
            // whichever of the two steps completes last starts the GATT connection.
            service = ((BluetoothLeService.ServiceBinder) iBinder).getService();
            Log.i("bt",String.format("BLE services connected(%s)\n", service.toString()));
            service.initialize();
            if (service != null) {
                service.setProfile(config);
                boolean flag = service.connect(address, device);
                listener.setSubtitle("le connect1: "+(flag ? "OK\n" : "failed\n"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With service null, read returns -3, hasService returns false and the other calls
            // skip the service.
            service = null;
        }
    };

    /**
     * Runs on the handler thread and writes flags that the caller thread reads; serviceReady and
     * busy are volatile so the caller sees those changes.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // nothing to do on connect
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                serviceReady = false;
                connected = false;
                // Wakes every write blocked in LOCK.wait; each one then sees serviceReady false
                // and throws instead of waiting out its 30-second timeout.
                synchronized (LOCK) {
                    LOCK.notifyAll();
                }
                broadcastConnectionStatus(false);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                listener.showToast( String.format("GATT services discovered %s\n", service.getGattServices().toString()) );
                try {
                    // On success discoverServices clears busy, so ensureReady must run again after
                    // every discovery before write sends data.
                    discoverServices(service.getGattServices());
                    Log.d("bt",  "protocol initialization successful");
                    serviceReady = true;
                    broadcastConnectionStatus(true);
                } catch (DeviceException e) {
                    e.printStackTrace();
                    // With busy cleared, later writes return silently; errorFlag makes a write
                    // that is still waiting throw once its wait ends.
                    busy = false;
                    errorFlag = true;
                    broadcastConnectionStatus(false);
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_ERROR".equals(action)) {
                errorFlag = true;
            } else if ("com.example.bluetooth.le.ACTION_RX_ACKNOWLEDGE".equals(action)) {
                onAcknowledge(intent);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // bond state changes are ignored
            } else if ("com.example.bluetooth.le.ACTION_READY".equals(action)) {
                connected = true;
            }
        }
    };

    public void broadcastConnectionStatus(boolean connected) {
        Intent intent = new Intent("com.brilalix.divemateusb.driver.BluetoothLEGattAccess.action.BROADCAST_CONNECTION_STATUS");
        intent.putExtra("com.brilalix.divemateusb.driver.BluetoothLEGattAccess.extra.DATA_CONNECTION", connected);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A missing status extra counts as GATT_FAILURE. In every case LOCK is notified, so write
     * moves to the next chunk whether or not the chunk was acknowledged; only the flag checks in
     * write stop it.
     */
    public final void onAcknowledge(Intent intent) {
        synchronized (LOCK) {
            byte[] v = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
            int status = intent.getIntExtra("com.example.bluetooth.le.EXTRA_STATUS",
                    BluetoothGatt.GATT_FAILURE);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On success the data extra must be present, because its length is read.
                int l = v.length;
                listener.showToast(String.format("bytes acknowledged, length: %d\n", l));
            } else {
                listener.showToast(String.format("bytes NOT acknowledged, status: %d\n", status));
            }
            LOCK.notify();
            // For bonded profiles the TX write type goes back to the default after each
            // acknowledgement, while write switches RX to no-response before each chunk.
            if (config.needsBond)
                txChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    public boolean isServiceReady() {
        return serviceReady;
    }

    public boolean isBusy() {
        // Locks this instance rather than LOCK; write calls it while holding LOCK, so no path may
        // take the two locks in the opposite order.
        synchronized (this) {
            return this.busy;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Precondition for write: it throws until discovery has completed, and it marks busy only
     * while a service is bound, so with service null it returns normally and write still sends
     * nothing.
     */
    public void ensureReady() throws DeviceException {
        synchronized (this) {
            if (!serviceReady)
                throw new DeviceException("GATT unavailable.");
            if (!busy) {
                if (service != null)
                    busy = true;
            }
        }
    }

    public boolean isGattConnected() {
        return (service!=null && service.isConnected());
    }

    public boolean hasService()  { return service!=null; };

    /**
     * Stopping the handler thread and nulling it makes the next connect create a new thread;
     * unbindService throws when nothing is bound, and that is logged and ignored.
     */
    public void dispose() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = null;

        serviceReady = false;
        connected = false;

        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            Log.i("bt",e.getMessage());
        }
        listener.showToast("le dispose\n");
        Log.i("bt","le dispose\n");
    }

    public void reset() {
        if (service != null)
            service.reset();
    }

    public void stopService() {
        if (service !=null)
            service.close();
    }

    public String getStatusMessage() {
        if (service == null)
            return "";
        else
            return service.statusMessage;
    }

    /**
     * Two sentinel ranges of count skip chunking. From 0x20000000 up, the whole data array goes to
     * writeResponseChar; from 0x10000000 up, it goes to writeNoResponseChar. Both are no-response
     * writes that ignore ofs. If the matching characteristic is null, the call falls through to
     * the normal path. There, data[ofs..ofs+count) is sent only while busy is set.
     */
    public void write(byte[] data, int ofs, int count) throws DeviceException {
        synchronized (LOCK) {
            if (count >= 0x20000000 && writeResponseChar != null) {
                writeResponseChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                if (writeResponseChar.setValue(data))
                    service.writeCharacteristic(writeResponseChar);
                return;
            }
            if (count >= 0x10000000 && writeNoResponseChar != null) {
                writeNoResponseChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                if (writeNoResponseChar.setValue(data))
                    service.writeCharacteristic(writeNoResponseChar);
                return;
            }
            if (!isBusy())
                return;
            if (count < 0)
                throw new ArrayIndexOutOfBoundsException(
                        "The 'count' parameter must be non-negative.");
            if (ofs < 0 || ofs + count > data.length)
                throw new ArrayIndexOutOfBoundsException(
                        "Attempt to write bytes outside the buffer bounds.");
            // write 1 to the flow control characteristic once
            if (flowControlChar != null) {
                // It is nulled only after setValue succeeds, and discoverServices looks it up
                // again, so it is sent once per discovery. The 100 ms sleep happens while LOCK is
                // held, and any exception is ignored before the data is sent.
                try {
                    flowControlChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    byte[] v = new byte[1];
                    v[0] = 1;
                    if (flowControlChar.setValue(v)) {
                        service.writeCharacteristic(flowControlChar);
                        Thread.sleep(100);
                        flowControlChar = null;
                    }
                } catch (Exception e) {}
            }
            // send bytes to RX characteristic, one chunk per time
            int length = count;
            // For example, count 45 goes out as chunks of 20, 20 and 5 bytes: the second chunk
            // reuses chunkBuffer, and a new 5-byte array is allocated for the last.
            final int packetLength = 20;
            while (length > 0) {
                int i = length;
                if (i >= packetLength) i = packetLength;
                if (chunkBuffer == null || i != chunkBuffer.length) {
                    chunkBuffer = new byte[i];
                }
                System.arraycopy(data, ofs, chunkBuffer, 0, i);
                ofs += i;
                length -= i;
                listener.showToast(String.format("transmitting data, length: %d\n", chunkBuffer.length));
                if (config.needsBond)
                    rxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                if (!rxChar.setValue(chunkBuffer)) {
                    throw new DeviceException("cannot set data");
                }
                if (!service.writeCharacteristic(rxChar)) {
                    throw new DeviceException("cannot transmit data");
                }
                try {
                    // wait releases LOCK, so onAcknowledge, which synchronizes on LOCK, can run
                    // and notify; after 30 s without a notification the loop carries on as if the
                    // chunk had been acknowledged, unless the checks below throw.
                    LOCK.wait(30000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new DeviceException("transmission interrupted");
                }
                // Checked after every wake-up, whether it came from an acknowledgement, a
                // disconnect or the timeout.
                if (!serviceReady || errorFlag)
                    throw new DeviceException("GATT unavailable.");
            }
        }
    }

    /**
     * Returns -3 when no service is bound. A len of 0x10000000 or more only requests a read of
     * writeResponseChar (for 0x20000000 and up, if present) or of writeNoResponseChar, and returns
     * 0 without copying bytes; smaller values go to service.read.
     */
    public int read(byte[] data, int ofs, int len) {
        if (service == null) return -3;
        if (len >= 0x10000000) {
            if (len >= 0x20000000 && writeResponseChar != null) {
                service.readCharacteristic(writeResponseChar);
                return 0;
            }
            if (writeNoResponseChar != null)
                service.readCharacteristic(writeNoResponseChar);
            return 0;
        }
        return service.read(data, ofs, len);
    }

    /**
     * A null device is ignored. The handler thread and receiver are created only while
     * handlerThread is null, which is the case before the first call and after disconnect or
     * dispose.
     */
    public void connect(BluetoothDevice d) {
        if (d != null) {
            address = d.getAddress();
            if (handlerThread == null) {
                handlerThread = new HandlerThread("NotificationsHandlerThread");
                handlerThread.start();

                Looper looper = handlerThread.getLooper();
                handler = new Handler(looper);
                context.registerReceiver(receiver, createFilter(), null, handler);
            }
            if (service != null) {
                boolean flag = service.connect(address, d);
                listener.setSubtitle("le connect2: "+(flag ? "OK\n" : "failed\n"));
            }
        }
    }

    public void disconnect() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // second disconnect, and that is ignored.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {}
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        // The next connect then starts a new thread and registers the receiver again.
        handlerThread = null;
        if (service != null)
            service.disconnect();
        listener.showToast("le disconnect\n");
    }

    /**
     * Looks for the service whose UUID equals config.uuids index 1. A missing TX or RX
     * characteristic fails at getProperties, and any such exception becomes a DeviceException that
     * leaves busy unchanged. A null list also returns early with busy unchanged.
     */
    public final void discoverServices(List<BluetoothGattService> gattServices) throws DeviceException {
        flowControlChar = null;
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            listener.showToast( String.format("\ngattService %s\n",gattService.getUuid().toString()) );
                for (BluetoothGattCharacteristic ch : gattService.getCharacteristics()) {
                listener.showToast( String.format("  characteristic %s prop:0x%X\n",ch.getUuid().toString(),ch.getProperties()) );
            }
        }
        // Clears the text that getStatusMessage returns before the new profile is applied.
        service.statusMessage = "";
        boolean adjustInterval = false;
        for (BluetoothGattService gattService : gattServices) {
            if (config.uuids.get(1).compareTo(gattService.getUuid()) == 0) {
                try {
                    // Only this one service UUID triggers the connection-parameter write further
                    // down.
                    if (UUID.fromString("fdcdeaaa-295d-470e-bf15-04217b7aa0a0").compareTo(gattService.getUuid()) == 0) adjustInterval = true;

                    if (config.uuids.get(4) != null)
                        writeNoResponseChar = gattService.getCharacteristic(config.uuids.get(4));
                    if (config.uuids.get(5) != null)
                        writeResponseChar = gattService.getCharacteristic(config.uuids.get(5));

                    flowControlChar = gattService.getCharacteristic(UUID.fromString("a87988b9-694c-479c-900e-95dfa6c00a24"));
                    txChar = gattService.getCharacteristic(config.uuids.get(2));
                    int prop = txChar.getProperties();
                    listener.showToast(String.format("TX characteristic %s prop:0x%X\n",txChar.getUuid().toString(),prop));
                    // Notifications are enabled only when the TX characteristic can notify or
                    // indicate.
                    if (((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) ||
                            ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)) {
                        if (config.needsBond)
                            txChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        service.setCharacteristicNotification(txChar, true); // enable TX notifications
                    }
                    rxChar = gattService.getCharacteristic(config.uuids.get(3));
                    prop = rxChar.getProperties();
                    listener.showToast(String.format("RX characteristic %s prop:0x%X\n",rxChar.getUuid().toString(),prop));

                } catch (Exception e) {
                    throw new DeviceException("initialization error: unknown reason.");
                }
                serviceReady = true;
            }
        }

        // Searches for the Generic Access service only when needed and writes only to the first
        // match.
        if (adjustInterval) {
            for (BluetoothGattService gattService : gattServices) {
                if (UUID.fromString(GENERIC_ACCESS_SERVICE).compareTo(gattService.getUuid()) == 0) {
                    setConnectionInterval(gattService);
                    break;
                }
            }
        }

        // From here on, ensureReady must be called before the next write can send.
        busy = false;
    }

    /**
     * Writes a fixed 8-byte value into the connection parameters characteristic. A null service or
     * missing characteristic is only logged, and with no bound service, setValue runs but nothing
     * is written.
     */
    public final void setConnectionInterval(BluetoothGattService genericAccessService) {
        if (genericAccessService == null) {
            Log.e(BleConnection.class.getName(), "setConnectionInterval. Gatt service is null!");
            return;
        }

        BluetoothGattCharacteristic connCharacteristic = genericAccessService.getCharacteristic(CONN_PARAMS_CHAR);
        if (connCharacteristic != null) {
            Log.d(BleConnection.class.getName(), "setConnectionInterval value ");
            boolean result = connCharacteristic.setValue(new byte[]{6, 0, 6, 0, 0, 0, 10, 0});
            Log.d(BleConnection.class.getName(), "connCharacteristic.setValue result: " + result);
            if (service != null) {
                boolean result1 = service.writeCharacteristic(connCharacteristic);
                Log.d(BleConnection.class.getName(), "setConnectionInterval. Change connection interval result: " + result1);
                listener.showToast("setConnectionInterval. Change connection interval result: " + result1);
            }
        } else {
            Log.e(BleConnection.class.getName(), "setConnectionInterval. Connection characteristic is null!");
        }

    }
}
