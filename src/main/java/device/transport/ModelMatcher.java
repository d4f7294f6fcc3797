/*
 * Connects to a dive computer over a Bluetooth RFCOMM socket and offers it through a serial driver
 * interface, with each read and write bounded by a timeout. openPort first makes sure of location
 * permission and an enabled adapter. It then uses a device already set, or the first bonded device
 * whose name starts with one of the allowed prefixes, or else starts discovery and returns while
 * the broadcast receiver collects candidates. setMode stores the device the user picks and saves
 * its address on the selected diver. The state field, the receiver and the posted run() tie these
 * steps together: run tears everything down and reports whether another matching device was seen.
 */
package device.transport;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import app.alvezo.ActivityLogger;
import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;
import app.dialogs.TransferDialog;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * While a permission, adapter-enable or device-selection request is pending, state stays at 1 and
 * close() does nothing. Only run() or setMode with a negative value puts state back to 0 and then
 * tears down.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ModelMatcher implements SerialDriver, DeviceHandle, Runnable {
    /**
     * Service UUID passed when openPort creates the RFCOMM socket; the insecure flag chooses
     * whether the socket is secure or insecure.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothAdapter    adapter = null;
    public BluetoothDevice     device = null;
    public BluetoothSocket     socket = null;
    public InputStream         inputStream = null;
    public OutputStream        outputStream = null;
    /**
     * When true, openPort looks through the adapter's bonded devices before it falls back to
     * discovery.
     */
    public boolean             searchBonded = true;
    /**
     * Read by the receiver: a pairing request is handled automatically only while this is true.
     */
    public boolean             pinEnabled = true;
    public boolean insecure = false;
    /**
     * A device is chosen or listed only if its name starts with one of these. When this is null,
     * no name matches, so the bonded search never picks a device and discovery lists none.
     */
    public String[]             namePrefixes;
    /**
     * Set when discovery sees a matching name that is not the device chosen, and cleared by
     * openPort and when the saved device is found. isConnected returns it, and run() uses it to
     * choose its message.
     */
    public boolean             deviceFound = false;
    /**
     * Set when the receiver sees the adapter switch to STATE_ON; close() then turns the adapter
     * off again and clears this flag.
     */
    public boolean adapterEnabledByUs = false;
    public ProgressView                listener = null;
    public int state = 0; //1 = waiting for permission, adapter or device selection; close() does nothing then
    public String deviceName = null;
    /**
     * Limit in milliseconds on each wait in readBytes and writeBytes; setReadTimeout changes it
     * for both.
     */
    public int timeoutMs = 1000;
    /**
     * Set by cancel or setCancelled; cleared only when openPort gets past its permission and
     * adapter checks. isFinished and isCancelled both report it.
     */
    public boolean stopped = false;
    public DiveComputerInterface callback = null;
    /**
     * Each read and write runs here as its own task, so the caller can stop waiting after
     * timeoutMs. A cached pool starts a new thread when earlier workers are still blocked in the
     * stream.
     */
    public ExecutorService         executor = Executors.newCachedThreadPool();

    static {
        // parsed but not used
        UUID.fromString("00000003-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Writes the first len bytes of b to the current output stream on an executor thread.
     */
    public class WriteTask implements Callable<Object> {
        public byte[]        b = null;
        public int len;
        public WriteTask(byte[] _b, int _len) {
            b = _b;
            len = _len;
        }
        @Override
        public Object call() {
            try {
                // Exceptions are passed on, so a failed write ends the task with an error.
                getOutputStream(ModelMatcher.this).write(b,0,len);
            } catch (Exception e) {
                // call() declares no checked exception, so the IOException is wrapped; Future.get
                // then raises it as an ExecutionException, which makes writeBytes return false.
                throw new RuntimeException(e);
            }
            return null;
        }
    }

    /**
     * Reads up to len bytes into b from the current input stream. It returns the count, or -1 at
     * end of stream or when the read throws, because the exception is dropped here.
     */
    public class ReadTask implements Callable<Integer> {
        public byte[]        b = null;
        public int len;
        public ReadTask(byte[] _b, int _len) {
                b = _b;
            len = _len;
        }
        @Override
        public Integer call() {
            int rb = -1;
            try {
                rb = getInputStream(ModelMatcher.this).read(b, 0, len);
            } catch (Exception e) {
            }
            return rb;
        }
    }

    /**
     * One receiver serves every filter that openPort and reset register: device found, adapter
     * state changed, pairing request and discovery finished.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("bt","onReceive "+action);
            getListenerOf(ModelMatcher.this).showToast("onReceive " + action + "\n");
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);    //get the BluetoothDevice
                if (dev != null) {
                    Log.i("bt","onReceive ACTION_FOUND device");
                    getListenerOf(ModelMatcher.this).showToast("onReceive ACTION_FOUND device\n");
                    if (dev.getName() != null) {
                        Log.i("bt", dev.getName());
                        getListenerOf(ModelMatcher.this).showToast("found " + dev.getName() + "\n");
                    }
                    // No device is chosen yet, so a matching name is either offered to the user
                    // or, if it carries the saved address, becomes the device.
                    if (getDeviceOf(ModelMatcher.this) == null) {
                        if (isAllowedName(ModelMatcher.this, dev.getName())) {
                            // An empty saved address means no computer has been picked yet, so
                            // each candidate is added to the dialog's list instead of being
                            // chosen.
                            if (LogbookState.getInstance().selectedDiver.site.deviceAddress.equals("")) {
                                if (getDiveScreen(ModelMatcher.this) != null) {
                                    getDiveScreen(ModelMatcher.this).getComputerAdapter().addDevice(dev);
                                }
                            } else {
                                // Only the device whose address equals the saved one is taken. Any
                                // other matching device just sets deviceFound, which run() turns
                                // into the other-device message.
                                if (dev.getAddress().equals(LogbookState.getInstance().selectedDiver.site.deviceAddress)) {
                                    setDevice(ModelMatcher.this, dev);
                                    setDeviceName(ModelMatcher.this, getDeviceOf(ModelMatcher.this).getName());
                                    setDeviceFound(ModelMatcher.this, false);
                                    getCallbackOf(ModelMatcher.this).setCancelable(true);
                                    Log.i("bt", "onReceive ACTION_FOUND device set");
                                    getListenerOf(ModelMatcher.this).showToast("onReceive ACTION_FOUND device set\n");
                                }
                                else
                                    setDeviceFound(ModelMatcher.this, true);
                            }
                        }
                    }
                    else {
                        // A device is already set, so any further matching name only marks that
                        // another candidate exists.
                        if (isAllowedName(ModelMatcher.this, dev.getName()))
                            setDeviceFound(ModelMatcher.this, true);
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // This local shadows the state field. Only the adapter state carried by the
                // broadcast is read, and it defaults to 0 when missing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_ON) {
                    setAdapterEnabledByUs(ModelMatcher.this, true);
                    getCallbackOf(ModelMatcher.this).setCancelable(true);
                }
            }
            else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // When pinEnabled is true, a PIN of four '0' characters is set if
                // ActivityLogger.isAvailable() is true. cancelPairingUserInput is then called
                // through reflection; a missing method or any other failure is ignored.
                if (isPairingEnabled(ModelMatcher.this)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        byte[] pin = new byte[]{'0', '0', '0', '0'};
                        if (ActivityLogger.isAvailable()) {
                            device.setPin(pin);
                        }
                        try {
                            Method m = device.getClass().getMethod("cancelPairingUserInput", boolean.class);
                            m.invoke(device, true);
                        } catch (NoSuchMethodError e) {
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery has ended, so the dialog's menu gets updateMenuVisibility(false), the
                // opposite of the call in reset.
                if (getDiveScreen(ModelMatcher.this) != null) {
                    TransferDialog screen = getDiveScreen(ModelMatcher.this);
                    screen.updateMenuVisibility(false);
                }
            }
        }
    };

    /**
     * Takes the default adapter at construction. insecure stays false unless the five-argument
     * constructor is used.
     */
    public ModelMatcher(String[] namePrefix, boolean searchBonded, boolean pinEnabled, ProgressView progressStream) {
        this.listener = progressStream;
        this.namePrefixes = namePrefix;
        this.pinEnabled = pinEnabled;
        this.searchBonded = searchBonded;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }


    public ModelMatcher(String[] namePrefix, boolean searchBonded, boolean pinEnabled, boolean insecure, ProgressView progressStream) {
        this(namePrefix, searchBonded, pinEnabled,progressStream);
        this.insecure = insecure;
    }

    /**
     * Returns true on the first prefix that matches. For example, with prefixes {"A", "B"} the
     * name "B12" matches on the second entry, and a null name returns false.
     */
    public final boolean matchesPrefix(String name) {
        boolean ok = false;
        if (name != null) {
            if (namePrefixes != null) {
                for (int i = 0; i < namePrefixes.length; i++) {
                    if (name.startsWith(namePrefixes[i])) {
                        ok = true;
                        break;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * There is no bounds check, so an index outside namePrefixes throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getNamePrefix(int index) {
        return namePrefixes[index];
    }

    /**
     * Ignores its arguments and returns 9500, the same value openPort returns after a connect.
     * openPort calls it once the streams are taken.
     */
    @Override
    public int attemptOpen(int bauds, int bufsize, int timeout) {
        return 9500;
    }

    // Delegate source accessors --------------------------------------------------

    public static ProgressView getListenerOf(ModelMatcher $this) {
        return $this.listener;
    }

    public static BluetoothDevice getDeviceOf(ModelMatcher $this) {
        return $this.device;
    }

    public static boolean isAllowedName(ModelMatcher $this, String name) {
        return $this.matchesPrefix(name);
    }

    public static BluetoothDevice setDevice(ModelMatcher $this, BluetoothDevice device) {
        $this.device = device;
        return device;
    }

    public static String setDeviceName(ModelMatcher $this, String name) {
        $this.deviceName = name;
        return name;
    }

    public static boolean setDeviceFound(ModelMatcher $this, boolean found) {
        $this.deviceFound = found;
        return found;
    }

    public static boolean setAdapterEnabledByUs(ModelMatcher $this, boolean value) {
        $this.adapterEnabledByUs = value;
        return value;
    }

    public static boolean isPairingEnabled(ModelMatcher $this) {
        return $this.pinEnabled;
    }

    public static InputStream getInputStream(ModelMatcher $this) {
        return $this.inputStream;
    }

    public static OutputStream getOutputStream(ModelMatcher $this) {
        return $this.outputStream;
    }

    public static DiveComputerInterface getCallbackOf(ModelMatcher $this) {
        return $this.callback;
    }

    /**
     * Fetches the transfer dialog from the main activity on every call. reset, run and the
     * receiver check the result for null.
     */
    public final TransferDialog getCommonView() {
        return ((DiveCommonActivity) AppSettings.mainActivity).getTransferFragment();
    }

    public static TransferDialog getDiveScreen(ModelMatcher $this) {
        return $this.getCommonView();
    }

    @Override
    public ProgressView getLogger() {
        return listener;
    }

    /**
     * Returns -1 and sets state to 1 while it waits on a permission request, an adapter-enable
     * request or device discovery. After a connect attempt it sets state to 0 and returns 9500
     * when a socket connected, or 9509 when none could be made or connected.
     */
    @Override
    public int openPort(int bauds, int bufsize, int timeout) {
        int ret;
        boolean ok;

        // Ensure location (fine) permission before BT operations
        ok = ((DiveCommonActivity) AppSettings.mainActivity).ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION, 39201);
        if (!ok) {
            state = 1;
            return -1;
        }

        // If the adapter is off, the user is asked to enable it and the call returns at once; the
        // receiver then watches for STATE_ON.
        ok = adapter.isEnabled();
        ret = -1;
        if (!ok) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            AppSettings.mainActivity.registerReceiver(receiver, filter);
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            AppSettings.mainActivity.startActivityForResult(enableBtIntent, 6666);
            state = 1;
            return ret;
        }

        // Handles from a previous attempt are dropped first, so the null checks in readBytes,
        // writeBytes and this method apply to the current attempt only.
        socket = null;
        inputStream  = null;
        outputStream = null;
        listener.appendLine(getTransportName());
        deviceFound = false;

        if (searchBonded) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            // A device already set by setMode or the receiver skips this search. Otherwise the
            // first bonded device with a matching prefix wins, and the others are only logged and
            // shown.
            if (device == null) {
                if (bondedDevices.size() > 0) {
                    for (BluetoothDevice dev : bondedDevices) {
                        BluetoothDevice device = dev;
                        if (matchesPrefix(device.getName())) {
                            this.device = device;
                            deviceName = device.getName();
                            break;
                        }
                        else {
                            Log.i("bt", device.getName()+"\n"+device.getAddress());
                            listener.showToast(device.getName()+"\n"+device.getAddress()+"\n");
                        }
                    }
                }
            }
        }

        if (device == null) {
            Log.i("bt", "start discovery");
            listener.showToast("start discovery\n");
            // post removes a pending run (it does not run it). With a saved address run is posted
            // after 10000 ms, so it closes the port and reports, which bounds the wait for that
            // address.
            getLogger().post(this);
            if (!LogbookState.getInstance().selectedDiver.site.deviceAddress.equals(""))
                getLogger().postDelayed(this, 10000);
            // reset registers the found and discovery-finished filters and starts discovery.
            // Candidates then reach the receiver, and setMode takes the user's pick.
            reset();
            state = 1; //wait to select device
        }
        else {
            socket = null;
            // Discovery is stopped before connecting. The pairing-request filter lets the receiver
            // answer a PIN prompt that connect() may raise.
            adapter.cancelDiscovery();
            getLogger().post(this);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            AppSettings.mainActivity.registerReceiver(receiver, filter);
            Log.i("bt", "connecting...");
            listener.showToast("connecting...\n");
            // If creating the socket fails, socket stays null. connect() on null then throws a
            // NullPointerException, which the last catch takes, so the result becomes 9509.
            try {
                Thread.sleep(500);
                if (insecure)
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                else
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (Exception e) {
                socket = null;
            }
            try {
                Thread.sleep(500);
                socket.connect();
            } catch (IOException e) {
                Log.i("bt", "connecting: ERROR_BLUETOOTH");
                listener.showToast("connecting: ERROR_BLUETOOTH\n");
                // A failed connect closes the socket and sets it to null, which also leads to
                // 9509.
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e2) {
                } catch (Exception e3) {
                }
            } catch (Exception e) {
            }
            if (socket != null) {
                Log.i("bt", "connecting: SUCCESS");
                listener.showToast("connecting: SUCCESS\n");
                listener.show();
                try {
                    Thread.sleep(500);
                    inputStream  = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                } catch (Exception e) {
                }
                // The streams are taken after a short pause. If that throws, they stay null, so
                // readBytes returns -1 and writeBytes returns false, while openPort still returns
                // 9500.
                attemptOpen(bauds, bufsize, timeout);
                deviceFound = false;
                ret = 9500;
            } else
                ret = 9509;
            // state 0 lets a later close() actually tear the connection down.
            state = 0;
        }
        stopped = false;
        Log.i("bt", "ret");
        return ret;
    }

    @Override
    public int getActiveIndex() {
        return 0;
    }

    @Override
    public boolean isAborted() {
        return true;
    }

    @Override
    public int getLastStatus() {
        return -1;
    }

    @Override
    public void setDtr(boolean on) {
    }

    @Override
    public void setBreak(boolean on) {
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return stopped;
    }

    /**
     * The write runs on the executor so a blocked stream cannot hold the caller longer than
     * timeoutMs. Returns false with no output stream, when the write fails or when it does not
     * finish in time.
     */
    @Override
    public boolean writeBytes(byte[] b, int len) {
        boolean ok = false;
        if (outputStream != null) {
            ok = true;
            try {
                WriteTask wt = new WriteTask(b,len);
                Future<Object> future = executor.submit(wt);
                try {
                    future.get(timeoutMs, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ex) {
                    ok = false;
                    Log.i("non-bl","timeout");
                } catch (InterruptedException e) {
                    Log.i("non-bl","interrupted");
                } catch (ExecutionException e) {
                    ok = false;
                    Log.i("non-bl","execution");
                } finally {
                    // Cancelling interrupts the worker, but a worker blocked in the socket's
                    // stream stays blocked until the stream moves.
                    future.cancel(true);
                }
                return ok;
            } catch (Exception e) {
            }
            // only reached when submitting or cancelling the write failed
            try {
                outputStream.flush();
            } catch (Exception e) {
            }
        }
        return ok;
    }

    /**
     * Returns the count from one bounded read, or -1 with no input stream, on timeout,
     * interruption or failure; the task is cancelled afterwards. For example, with timeoutMs at
     * 1000 and no data arriving, get gives up after one second and returns -1, while the worker
     * may still be blocked.
     */
    @Override
    public int readBytes(byte[] b, int len) {
        int rb = -1;

        if (inputStream != null) {
            try {
                ReadTask rt = new ReadTask(b,len);
                Future<Integer> future = executor.submit(rt);
                try {
                    rb = future.get(timeoutMs, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ex) {
                    Log.i("non-blR","timeout");
                } catch (InterruptedException e) {
                    Log.i("non-blR","interrupted");
                } catch (ExecutionException e) {
                    Log.i("non-blR","execution");
                } finally {
                    future.cancel(true);
                }
            } catch (Exception e) {
            }
        }

        return rb;
    }

    /**
     * openPort calls this when no device is known. It registers the receiver for found and
     * discovery-finished broadcasts, starts discovery and sets the dialog's menu for a running
     * search.
     */
    @Override
    public void reset() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        AppSettings.mainActivity.registerReceiver(receiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        AppSettings.mainActivity.registerReceiver(receiver, filter);
        adapter.startDiscovery();
        if (getCommonView() != null)
            getCommonView().updateMenuVisibility(true);
    }

    /**
     * Closes the streams and socket while ignoring errors, and forgets the device. It turns the
     * adapter off if the receiver saw it switched on, unregisters the receiver and dismisses the
     * listener.
     */
    @Override
    public void close() {
        if (state != 1) {
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                }
                inputStream = null;
                outputStream = null;
                try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
                device = null;
            if (adapterEnabledByUs)
                adapter.disable();
            adapterEnabledByUs = false;
            try {
                AppSettings.mainActivity.unregisterReceiver(receiver);
                Log.i("BT","unregister");
            } catch (Exception e) {
            }
            listener.dismiss();
        }
    }



    /**
     * openPort posts this to the logger. It forces state to 0 so close() really tears down, sends
     * the dialog back to its home view and reports 9509 with a message chosen by deviceFound.
     */
    @Override
    public void run() {
        state = 0;
        close();
        if (getCommonView() != null)
            getCommonView().showHome();
        getLogger().setProgressRange(9509, deviceFound ? R.string.otherDCfound : R.string.dlg_error_dc_bluetooth);
    }

    /**
     * Reports deviceFound, which tracks discovery results rather than the socket.
     */
    @Override
    public boolean isConnected() {
        return deviceFound;
    }

    /**
     * Returns "-" until a device name is known.
     */
    @Override
    public String getDeviceName() {
        return deviceName == null ? "-" : deviceName;
    }

    /**
     * A negative mode stops discovery and closes. Any other value is an index into the dialog's
     * device list: that device becomes the target, and its address is saved on the selected diver
     * so the receiver can match it by address later.
     */
    @Override
    public void setMode(int mode) {
        if (mode < 0) {
            adapter.cancelDiscovery();
            state = 0;
            close();
        }
        else {
                device = getCommonView().getComputerAdapter().getDevice(mode);
                deviceName = device.getName();
                    LogbookState.getInstance().selectedDiver.site.deviceAddress = device.getAddress();
                    DiveDatabase.getInstance().saveDiver(LogbookState.getInstance().selectedDiver);
            if (callback != null)
                callback.setCancelable(true);
        }
    }

    @Override
    public void setListener(DiveComputerInterface l) {
        callback = l;
    }

    /**
     * Clears the callback whichever listener is passed.
     */
    @Override
    public void clearListener(DiveComputerInterface l) {
        callback = null;
    }

    @Override
    public boolean isCancelled() {
        return stopped;
    }

    @Override
    public String getName2() {
        return device.getName();
    }

    /**
     * Unregisters the receiver, ignoring the error if it was not registered, and then sets
     * stopped.
     */
    @Override
    public void cancel() {
        try {
            AppSettings.mainActivity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        stopped = true;
    }

    @Override
    public void setCancelled(boolean bCancel) {
        stopped = bCancel;
    }

    /**
     * Despite the name, this limit also applies to writeBytes.
     */
    @Override
    public void setReadTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * openPort writes this to the listener at the start of each connection attempt.
     */
    public String getTransportName() {
        return "Bluetooth";
    }

}
