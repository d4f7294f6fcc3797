/*
 * Bluetooth LE transport for dive computers: it finds a device by name, either among already
 * bonded devices or through an LE scan, and hands the chosen device to a BleConnection that does
 * the GATT connection, reads and writes. openPort is the main entry; whenever it must wait for the
 * user (permission, turning Bluetooth on, location settings) or for scan results, it sets
 * openState to 1 and returns -1, so a later call can continue. Scan results flow through
 * checkDevice, which either fills the transfer dialog's device list or picks the device whose
 * address is stored for the selected diver; setMode records a pick made from that list. Once
 * device is set, openPort waits for the service and the connection before reporting success. run,
 * close and cancel stop the scan, drop the client and unregister the shared bondReceiver;
 * GattProfile objects bundle each device family's UUIDs and tuning values.
 */
package device.transport;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;
import app.dialogs.TransferDialog;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothLEConnection implements SerialDriver, Runnable, DeviceHandle {
    /**
     * Settings for one device family. pollCount is what getLastStatus reports, and uuids maps
     * small integer keys to UUIDs; key 1 is used as the scan filter in reset when secure is set,
     * and the whole profile is passed to BleConnection. Defaults: pollCount 20, retries 0,
     * needsBond false, secure false.
     */
    public static class  GattProfile {
        public int pollCount = 20;
        public int retries = 0;
        public boolean needsBond = false;
        // scan only for devices advertising the service uuid (key 1)
        public boolean secure = false;
        public HashMap<Integer, UUID> uuids = new HashMap<Integer, UUID>();
    }
    /**
     * Shared static profiles, each filled once in the static block after it. They are public
     * mutable objects, so a change made to one through any connection is seen by every connection
     * that uses it.
     */
    public static GattProfile profileDefault = new GattProfile();
    static {
        profileDefault.uuids.put(1, UUID.fromString("544e326b-5b72-c6b0-1c46-41c1bc448118"));
        profileDefault.uuids.put(2, UUID.fromString("1d1aae28-d2a8-91a1-1242-9d2973fbe571"));
        profileDefault.uuids.put(3, UUID.fromString("99a91ebd-b21f-1689-bb43-681f1f55e966"));
    }

    public static GattProfile profileLegacy = new GattProfile();
    static {
        profileLegacy.uuids.put(1, UUID.fromString("0000FEFB-0000-1000-8000-00805F9B34FB"));
        profileLegacy.uuids.put(2, UUID.fromString("00000002-0000-1000-8000-008025000000"));
        profileLegacy.uuids.put(3, UUID.fromString("00000001-0000-1000-8000-008025000000"));
    }

    public static GattProfile profileDcOne = new GattProfile();
    static {
        profileDcOne.pollCount = 60;
        profileDcOne.retries = 3;
        profileDcOne.needsBond = true;

        profileDcOne.uuids.put(1, UUID.fromString("FE25C237-0ECE-443C-B0AA-E02033E7029D"));
        profileDcOne.uuids.put(2, UUID.fromString("27B7570B-359E-45A3-91BB-CF7E70049BD2"));
        profileDcOne.uuids.put(3, UUID.fromString("27B7570B-359E-45A3-91BB-CF7E70049BD2"));
    }
    /**
     * profileDcTwo has the same UUIDs as profileDcOne, with keys 2 and 3 equal, and differs only
     * in pollCount (77 instead of 60) and needsBond.
     */
    public static GattProfile profileDcTwo = new GattProfile();
    static {
        profileDcTwo.pollCount = 77;
        profileDcTwo.retries = 3;
        profileDcTwo.needsBond = false;

        profileDcTwo.uuids.put(1, UUID.fromString("FE25C237-0ECE-443C-B0AA-E02033E7029D"));
        profileDcTwo.uuids.put(2, UUID.fromString("27B7570B-359E-45A3-91BB-CF7E70049BD2"));
        profileDcTwo.uuids.put(3, UUID.fromString("27B7570B-359E-45A3-91BB-CF7E70049BD2"));
    }
    public static GattProfile profileFlex = new GattProfile();
    static {
        profileFlex.secure = false;
        profileFlex.uuids.put(1, UUID.fromString("fdcdeaaa-295d-470e-bf15-04217b7aa0a0"));
        profileFlex.uuids.put(2, UUID.fromString("aa0c68f0-ea9c-493d-8112-62879e72af68"));
        profileFlex.uuids.put(3, UUID.fromString("a188b7dd-debb-449a-852d-c243d46b4b1a"));
    }

    public static GattProfile profileAltA = new GattProfile();
    static {
        profileAltA.uuids.put(1, UUID.fromString("da2b84f1-6279-48de-bdc0-afbea0226079"));
        profileAltA.uuids.put(2, UUID.fromString("18cda784-4bd3-4370-85bb-bfed91ec86af"));
        profileAltA.uuids.put(3, UUID.fromString("bf03260c-7205-4c25-af43-93b1c299d159"));
    }

    public static GattProfile profileAltB = new GattProfile();
    static {
        profileAltB.uuids.put(1, UUID.fromString("cb3c4555-d670-4670-bc20-b61dbc851e9a"));
        profileAltB.uuids.put(2, UUID.fromString("a60b8e5c-b267-44d7-9764-837caf96489e"));
        profileAltB.uuids.put(3, UUID.fromString("6606ab42-89d5-4a00-a8ce-4eb5e1414ee0"));
    }

    /**
     * The six profileFfe variants share the key 1 UUID and differ only in which UUIDs sit under
     * keys 2 and 3.
     */
    public static GattProfile profileFfeA = new GattProfile();
    static {
        profileFfeA.uuids.put(1, UUID.fromString("f000ffe0-ab12-45ec-84c8-46483f4626e9"));
        profileFfeA.uuids.put(2, UUID.fromString("f000ffe2-ab12-45ec-84c8-46483f4626e9"));
        profileFfeA.uuids.put(3, UUID.fromString("f000ffe1-ab12-45ec-84c8-46483f4626e9"));
    }
    public static GattProfile profileFfeB = new GattProfile();
    static {
        profileFfeB.uuids.put(1, UUID.fromString("f000ffe0-ab12-45ec-84c8-46483f4626e9"));
        profileFfeB.uuids.put(2, UUID.fromString("f000ffe2-ab12-45ec-84c8-46483f4626e9"));
        profileFfeB.uuids.put(3, UUID.fromString("f000ffe3-ab12-45ec-84c8-46483f4626e9"));
    }
    public static GattProfile profileFfeC = new GattProfile();
    static {
        profileFfeC.uuids.put(1, UUID.fromString("f000ffe0-ab12-45ec-84c8-46483f4626e9"));
        profileFfeC.uuids.put(2, UUID.fromString("f000ffe1-ab12-45ec-84c8-46483f4626e9"));
        profileFfeC.uuids.put(3, UUID.fromString("f000ffe2-ab12-45ec-84c8-46483f4626e9"));
    }
    public static GattProfile profileFfeD = new GattProfile();
    static {
        profileFfeD.uuids.put(1, UUID.fromString("f000ffe0-ab12-45ec-84c8-46483f4626e9"));
        profileFfeD.uuids.put(2, UUID.fromString("f000ffe1-ab12-45ec-84c8-46483f4626e9"));
        profileFfeD.uuids.put(3, UUID.fromString("f000ffe3-ab12-45ec-84c8-46483f4626e9"));
    }
    public static GattProfile profileFfeE = new GattProfile();
    static {
        profileFfeE.uuids.put(1, UUID.fromString("f000ffe0-ab12-45ec-84c8-46483f4626e9"));
        profileFfeE.uuids.put(2, UUID.fromString("f000ffe3-ab12-45ec-84c8-46483f4626e9"));
        profileFfeE.uuids.put(3, UUID.fromString("f000ffe2-ab12-45ec-84c8-46483f4626e9"));
    }
    public static GattProfile profileFfeF = new GattProfile();
    static {
        profileFfeF.uuids.put(1, UUID.fromString("f000ffe0-ab12-45ec-84c8-46483f4626e9"));
        profileFfeF.uuids.put(2, UUID.fromString("f000ffe3-ab12-45ec-84c8-46483f4626e9"));
        profileFfeF.uuids.put(3, UUID.fromString("f000ffe1-ab12-45ec-84c8-46483f4626e9"));
    }

    /**
     * With secure set, reset builds a ScanFilter from key 1, so devices that do not advertise that
     * service never reach checkDevice.
     */
    public static GattProfile profileSecureA = new GattProfile();
    static {
        profileSecureA.secure = true;
        profileSecureA.uuids.put(1, UUID.fromString("98ae7120-e62e-11e3-badd-0002a5d5c51b"));
        profileSecureA.uuids.put(2, UUID.fromString("d0fd6b80-e62e-11e3-a2e9-0002a5d5c51b"));
        profileSecureA.uuids.put(3, UUID.fromString("c6339440-e62e-11e3-a5b3-0002a5d5c51b"));
    }

    public static GattProfile profileSecureB = new GattProfile();
    static {
        profileSecureB.secure = true;
        profileSecureB.uuids.put(1, UUID.fromString("61353090-8231-49cc-b57a-886370740041"));
        profileSecureB.uuids.put(2, UUID.fromString("34802252-7185-4d5d-b431-630e7050e8f0"));
        profileSecureB.uuids.put(3, UUID.fromString("17816557-5652-417f-909f-3aee61e5fa85"));
    }

    public static GattProfile profileGattOne = new GattProfile();
    static {
        profileGattOne.uuids.put(1, UUID.fromString("6a4e2401-667b-11e3-949a-0800200c9a66"));
        profileGattOne.uuids.put(2, UUID.fromString("6a4ecd28-667b-11e3-949a-0800200c9a66"));
        profileGattOne.uuids.put(3, UUID.fromString("6a4e4c80-667b-11e3-949a-0800200c9a66"));
    }
    public static GattProfile profileGattTwo = new GattProfile();
    static {
        profileGattTwo.uuids.put(1, UUID.fromString("6a4e8022-667b-11e3-949a-0800200c9a66"));
        profileGattTwo.uuids.put(2, UUID.fromString("6a4ecd28-667b-11e3-949a-0800200c9a66"));
        profileGattTwo.uuids.put(3, UUID.fromString("6a4e4c80-667b-11e3-949a-0800200c9a66"));
    }

    /**
     * profileNordic carries five keys, and key 3 holds the same UUID as key 1.
     */
    public static GattProfile profileNordic = new GattProfile();
    static {
        profileNordic.secure = false;
        profileNordic.uuids.put(1, UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dc10b8"));
        profileNordic.uuids.put(2, UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dc10b8"));
        profileNordic.uuids.put(3, UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dc10b8"));
        profileNordic.uuids.put(4, UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dc10b8"));
        profileNordic.uuids.put(5, UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dc10b8"));
    }
    public static GattProfile profileUuidSet = new GattProfile();
    static {
        profileUuidSet.secure = false;
        profileUuidSet.uuids.put(1, UUID.fromString("c4acde54-23a2-4008-99ae-8c4297647a12"));
        profileUuidSet.uuids.put(2, UUID.fromString("c4acde54-23a2-4008-99ae-8c4297647a13"));
        profileUuidSet.uuids.put(3, UUID.fromString("c4acde54-23a2-4008-99ae-8c4297647a14"));
        profileUuidSet.uuids.put(4, UUID.fromString("c4acde54-23a2-4008-99ae-8c4297647a15"));
    }

    /**
     * device stays null until a bonded device is picked in openPort, checkDevice matches the
     * stored address, or setMode takes a list entry; close sets it back to null. gattClient is
     * created on demand in openPort and disposed in close.
     */
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothDevice device = null;
    public BleConnection gattClient = null;
    public GattProfile profile;
    /**
     * bonded and bonding are written only by bondReceiver, from bond-state broadcasts.
     */
    public boolean bonded;
    public boolean bonding;
    public boolean autoConnect = false;
    public String deviceName;
    /**
     * deviceMatched becomes true when a matching name is seen that is not the device being used
     * (with autoConnect off); run uses it to choose its error text and isConnected returns it.
     */
    public boolean deviceMatched = false;

    public int retryCount = 0;
    /**
     * Name prefixes tested by matchesName; a single entry that begins with '[' is treated as a
     * regular expression instead.
     */
    public String[] devicePrefixes;

    public boolean leSupported = false;
    public boolean scanning = false;
    /**
     * Set when an adapter STATE_ON broadcast arrives while bondReceiver listens for it; close then
     * turns the adapter off again and clears the flag.
     */
    public boolean enabledByApp = false;


    /**
     * With autoConnect false, bonded devices are only listed as toasts in openPort and are never
     * chosen automatically.
     */
    public BluetoothLEConnection(String[] devicePrefixes, GattProfile profile, ProgressView view) {
        init(devicePrefixes, profile, view, false);
    }
    public BluetoothLEConnection(String[] devicePrefixes, GattProfile profile, ProgressView view, boolean autoConnect) {
        init(devicePrefixes, profile, view, autoConnect);
    }

    /**
     * Fixed answers for this transport: active index 0, always pending, never aborted.
     */
    @Override
    public int getActiveIndex() {
        return 0;
    }

    @Override
    public boolean isPending() {
        return true;
    }

    @Override
    public boolean isAborted() {
        return false;
    }

    /**
     * Shared setup for both constructors; log, profile and bluetoothAdapter are all used by
     * openPort, so it has to run first. scanCallback is created only on API 21 and above, and only
     * when the LE feature is present; otherwise it stays null.
     */
    public final void init(String[] devicePrefixes, GattProfile profile, ProgressView view, boolean autoConnect) {
        log = view;
        this.autoConnect = autoConnect;
        this.devicePrefixes = devicePrefixes;
        this.profile = profile;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        leSupported = AppSettings.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (leSupported) {
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    checkDevice(device);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Each scan result goes through checkDevice. Batch results and scan failures are
                // only logged, so a failed scan surfaces only when the delayed run fires.
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int i, ScanResult scanResult) {
                        checkDevice(scanResult.getDevice());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> list) {
                        Log.i("bt", "onBatchScanResults");
                    }

                    @Override
                    public void onScanFailed(int i) {
                        Log.i("bt", "onScanFailed " + i);
                    }
                };
            }
        }
    }

    public String getTypeName() {
        return "BluetoothLE";
    }

    /**
     * Does no work and returns the same value openPort returns on a successful connection.
     */
    @Override
    public int attemptOpen(int timeout, int type, int port) {
        return 9500;
    }
    @Override
    public void setListener(DiveComputerInterface gca) {
        connectionCallback = gca;
    }
    @Override
    public void clearListener(DiveComputerInterface gca) {
        connectionCallback = null;
    }
    /**
     * Set through setListener. Choosing a device, or the adapter turning on, calls
     * setCancelable(true) on it; a successful openPort clears it.
     */
    public DiveComputerInterface connectionCallback = null;
    /**
     * 1 means openPort returned -1 to wait for the user or a scan. close does nothing while it is
     * 1, so the scan and receivers survive until run or setMode(-1) sets it to 0 before closing.
     */
    public int openState = 0;
    public boolean cancelled = false;

    public ScanCallback scanCallback = null;

    @Override
    public boolean isReady() {
        return false;
    }
    @Override
    public boolean isFinished() {
        return cancelled;
    }
    /**
     * cancelled is the cancel flag: cancel sets it true, openPort clears it on entry and
     * before returning, and a disconnect broadcast clears it. So the wait loops in openPort stop
     * once cancel is called.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so that call is wrapped. Setting cancelled ends the wait loops in openPort
     * within about 100 ms.
     */
    @Override
    public void cancel() {
        try {
            AppSettings.mainActivity.unregisterReceiver(bondReceiver);
        } catch (Exception e) {
        }
        LocalBroadcastManager.getInstance(AppSettings.mainActivity).unregisterReceiver(bondReceiver);
        cancelled = true;
    }

    @Override
    public void setCancelled(boolean value) {
        cancelled = value;
    }

    @Override
    public String getDeviceName() {
        return deviceName == null ? "-" : deviceName;
    }

    @Override
    public String getName2() {
        return device != null ? device.getName() : "";
    }

    /**
     * Returns the transfer fragment when the main activity is a DiveCommonActivity; any exception,
     * such as a failed cast, yields null, which is why most callers check for null first.
     */
    public final TransferDialog getDiveCommon() {
        try {
            return ((DiveCommonActivity)AppSettings.mainActivity).getTransferFragment();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Delegates to the client's reset; with no client there is nothing to clear.
     */
    @Override
    public void flush() {
        if (gattClient != null)
            gattClient.reset();
    }

    /**
     * Posted by openPort, once right away and again after 15000 ms. It hides the scan menu and
     * sets openState to 0 so that close really stops the scan and drops the client. If the
     * dialog's device list is still empty, it returns to the home view and reports otherDCfound
     * when a matching device with another address was seen, or the general LE error otherwise.
     */
    @Override
    public void run() {
        retryCount++;
        if (getDiveCommon() != null)
            getDiveCommon().updateMenuVisibility(false);
        openState = 0;
        retryCount = 0;
        close();
        if (getDiveCommon() != null && !(getDiveCommon().getComputerAdapter().getCount() > 0)) {
            getDiveCommon().showHome();
            getLogger().setProgressRange(9509, (deviceMatched)
                    ? R.string.otherDCfound
                    : R.string.dlg_error_dc_bluetoothle);
        }
    }



    /**
     * Stops the LE scan started by reset; the stop matches only because the same scanCallback
     * object was passed to startScan.
     */
    public void getEnabledFlag(){
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * Steps: check LE support, permission and adapter state; register receivers; try bonded
     * devices; then either connect to device, waiting up to 5 s for the service and 30 s for the
     * connection, or start a scan and return -1. Returns 9500 on success, 9506 when the client
     * reports a GATT connection, -1 while waiting, and 9509 otherwise.
     */
    @Override
    public int openPort(int timeout, int type, int port) {
        int ret = 9509;
        if (!leSupported)
            return 9509;

        openState = 0;
        // Cleared on entry so a cancel from an earlier attempt does not end this attempt's wait
        // loops at once.
        cancelled = false;
        // Without fine location permission it returns -1 with openState 1, so a close in between
        // leaves state alone; request code 39201 is also used for the location settings screen
        // below.
        if (!((DiveCommonActivity)AppSettings.mainActivity).ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION, 39201)) {
            openState = 1;
            return -1;
        }

        // If Bluetooth is turned off, ask the user to enable it.
        if (!bluetoothAdapter.isEnabled()) {
            // Registers bondReceiver for adapter state so that STATE_ON marks the adapter as
            // turned on by the app and makes the transfer cancelable.
            IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            AppSettings.mainActivity.registerReceiver(bondReceiver, intent);
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            AppSettings.mainActivity.startActivityForResult(enableBtIntent, 6666);
            openState = 1;
            return -1;
        }

        log.appendLine(getTypeName());
        // Bond-state broadcasts go through the system receiver and connection-status broadcasts
        // through the local one; cancel and close unregister both.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        AppSettings.mainActivity.registerReceiver(bondReceiver, filter);
        IntentFilter filter2 = new IntentFilter("com.brilalix.divemateusb.driver.BluetoothLEGattAccess.action.BROADCAST_CONNECTION_STATUS");
        LocalBroadcastManager.getInstance(AppSettings.mainActivity).registerReceiver(bondReceiver, filter2);
        deviceMatched = false;
        Set pairedDevices = bluetoothAdapter.getBondedDevices();
        // Bonded devices are searched only when no device has been chosen yet, so a pick made by
        // checkDevice or setMode is kept across calls.
        if (device == null && pairedDevices != null && pairedDevices.size() > 0) {
            for (Iterator iterator = pairedDevices.iterator(); iterator.hasNext(); ) {
                BluetoothDevice pairedDevice = (BluetoothDevice)iterator.next();
                // remove existing bonds of these devices
                if (pairedDevice.getName() != null && (pairedDevice.getName().startsWith("Mares bluelink pro") || pairedDevice.getName().startsWith("Mares Genius"))) {
                    try {
                        Method unpair = pairedDevice.getClass().getMethod("removeBond");
                        unpair.invoke(pairedDevice);
                    } catch (Exception e) {
                    }
                }
            }
            // Picks the first bonded device that matches by name when autoConnect is on and either
            // no diver is selected or the diver's stored address equals the device's. Example:
            // with autoConnect false every bonded device is only toasted, device stays null, and
            // the scan path below runs.
            for (Iterator iterator = pairedDevices.iterator(); iterator.hasNext(); ) {
                BluetoothDevice pairedDevice = (BluetoothDevice)iterator.next();
                if (autoConnect && matchesName(pairedDevice.getName())
                        &&(LogbookState.getInstance().selectedDiver == null || LogbookState.getInstance().selectedDiver.site.deviceAddress.equals(pairedDevice.getAddress()))) {
                    device = pairedDevice;
                    deviceName = device.getName();
                    break;
                }
                else {
                    log.showToast("p: " + pairedDevice.getName() + " (" + pairedDevice.getAddress() + ")\n");
                }
            }
        }
        // Reports whether the GPS provider is on (1 or 0); the scan path below opens location
        // settings when it is off on Android 10 and later.
        LocationManager manager = (LocationManager)AppSettings.mainActivity.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
            log.showToast(String.format("location=%d\n", manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0));
        if (device != null) {
            // device known: connect directly
            scanning = false;
            // The direct path stops any scan still running before connecting.
            getEnabledFlag();
            getLogger().post(this);
            Log.i("bt", String.format("connecting... (%s)", gattClient == null ? "0" : gattClient.toString()));
            log.showToast("connecting...\n");
            if (gattClient == null)
                gattClient = new BleConnection(AppSettings.mainActivity, profile, log);
            // wait for service connection
            int repeats = 50;
            while (gattClient != null && !gattClient.hasService() && repeats > 0 && !isCancelled()) {
                --repeats;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            // Connects only when the service is available and not yet ready. The next wait allows
            // up to 300 × 100 ms = 30 s and ends early on the client's errorFlag or a cancel;
            // ensureReady's exceptions are ignored because the checks below decide the outcome.
            if (gattClient != null && gattClient.hasService() && !gattClient.isServiceReady()) {
                Log.i("bt", "service connected");
                gattClient.connect(device);
                repeats = 300;
                while (gattClient != null && (!gattClient.isServiceReady() || !gattClient.isConnected()) &&
                        !gattClient.errorFlag &&
                        repeats > 0 && !isCancelled()) {
                    --repeats;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                try {
                    gattClient.ensureReady();
                } catch (Exception ex) {

                }
            }
            Log.i("bt",  String.format("connecting: conn=%d ready=%d", gattClient != null && gattClient.isServiceReady() ? 1 : 0, gattClient != null && gattClient.isConnected() ? 1 : 0));
            // Success needs the service ready, the client connected, isGattConnected false and no
            // error. Otherwise isGattConnected gives 9506, and anything else leaves ret at 9509,
            // the same value as missing LE support.
            if (gattClient != null && gattClient.isServiceReady() && gattClient.isConnected() &&
                    !gattClient.isGattConnected() && !gattClient.errorFlag) {
                Log.i("bt", String.format("connecting: SUCCESS (%d)", 30));
                log.setSubtitle("connecting: SUCCESS\n");
                log.show();
                clearListener(null);
                // The listener is dropped before attemptOpen, and openState returns to 0 so a
                // later close tears the connection down.
                attemptOpen(timeout, type, port);
                deviceMatched = false;
                openState = 0;
                ret = 9500;
            }
            else if (gattClient != null && gattClient.isGattConnected()) {
                ret = 9506;
            }
            else {
                log.setSubtitle("connection failed\n");
                Log.i("bt", "connection failed\n");
            }
        }
        else {
            // On Android 10 (Q) and later, a disabled GPS provider sends the user to location
            // settings and returns -1 before any scan starts.
            if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                AppSettings.mainActivity.startActivityForResult(intent, 39201);
                openState = 1;
                return -1;
            }
            log.showToast("start discovery\n");
            // After posting run, a second run is scheduled for 15000 ms, reset starts the LE scan,
            // and openState 1 keeps close from stopping it. Scan results can then set device for
            // the next openPort call.
            getLogger().post(this);
            // post removes a pending run (it does not run it), and run is posted after 15000 ms. The
            // delayed call stops the scan and reports an error if no device was listed by then.
            getLogger().postDelayed(this, 15000);
            reset();
            openState = 1;
            ret = -1;
        }
        // cancelled is cleared on every completed open, so a later cancel is the only thing that
        // sets it.
        cancelled = false;
        Log.i("bt", String.format("-open ret=%d", ret));
        return ret;
    }

    /**
     * Acts only when openState is not 1. It stops the scan if a scanner is available, forgets the
     * device, disconnects and disposes the client, turns the adapter off if this app turned it on,
     * unregisters both receivers and dismisses the progress view.
     */
    @Override
    public void close() {

        if (openState != 1) {

            scanning = false;
            if (bluetoothAdapter.getBluetoothLeScanner() != null)
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);

            device = null;
            if (gattClient != null) {
                gattClient.disconnect();
                gattClient.dispose();
            }
            gattClient = null;
            if (enabledByApp)
                bluetoothAdapter.disable();
            enabledByApp = false;
            try {
                AppSettings.mainActivity.unregisterReceiver(bondReceiver);
            } catch (Exception e) {
            }
            LocalBroadcastManager.getInstance(AppSettings.mainActivity).unregisterReceiver(bondReceiver);
            log.dismiss();
        }
    }
    public ProgressView log = null;

    @Override
    public ProgressView getLogger() {
        return log;
    }

    /*      We did not match the devices identity. */
    @Override
    public boolean isConnected() {
        return deviceMatched;
    }

    /**
     * Returns -2 when there is no client or its read throws; otherwise the client's own read
     * result.
     */
    @Override
    public int readBytes(byte[] buffer, int length) {
        int size = -2;
        if (gattClient != null) {
            try {
                size = gattClient.read(buffer, 0, length);
            } catch (Exception e) {
            }
        }
        return size;
    }
    /**
     * true only when the client exists and its write returns without throwing.
     */
    @Override
    public boolean writeBytes(byte[] uchar_t, int writeLength) {
        boolean ret = false;
        if (gattClient != null) {
            try {
                gattClient.write(uchar_t, 0, writeLength);
                ret = true;
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Empty string when there is no client or the client has no message.
     */
    public String getStatusMessage() {
        String str = "";
        if (gattClient != null && gattClient.getStatusMessage() != null)
            str = gattClient.getStatusMessage();
        return str;
    }
    /**
     * Reports the profile's pollCount, for example 60 for profileDcOne or the default 20.
     */
    @Override
    public int getLastStatus() {
        return profile.pollCount;
    }

    /**
     * position indexes the transfer dialog's device list. Classic discovery is cancelled first; a
     * negative position resets openState to 0 so that close really tears down.
     */
    @Override
    public void setMode(int position) {
        bluetoothAdapter.cancelDiscovery();
        // a negative position cancels the selection
        if (position < 0) {
            openState = 0;
            close();
        }
        else {
            device = getDiveCommon().getComputerAdapter().getDevice(position);
            deviceName = device.getName();

            // Storing the address on the selected diver and saving it makes later bonded-device
            // checks and checkDevice pick this device automatically.
            if (LogbookState.getInstance().selectedDiver != null) {
                LogbookState.getInstance().selectedDiver.site.deviceAddress = device.getAddress();
                DiveDatabase.getInstance().saveDiver(LogbookState.getInstance().selectedDiver);
            }
            if (connectionCallback != null)
                connectionCallback.setCancelable(true);
        }
    }

    @Override
    public void setDtr(boolean flag) {
    }
    @Override
    public void setBreak(boolean flag) {
    }
    @Override
    public void setReadTimeout(int mask) {
    }

    /**
     * Starts a low-power LE scan. For a secure profile the filter list holds the key 1 service
     * UUID; otherwise it is empty, and Android then reports every advertiser, for example with
     * profileDefault. The dialog menu is shown again; run hides it.
     */
    @Override
    public void reset() {
        ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
        if (profile.secure)
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(profile.uuids.get(1))).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
        scanning = true;
        if (getDiveCommon() != null)
            getDiveCommon().updateMenuVisibility(true);
    }

    /**
     * Returns false for a null name or null prefix list. Example: prefixes {"DC", "OC"} match "DC
     * 12" but not "MyDC".
     */
    public final boolean matchesName(String name) {
        if (name == null || devicePrefixes == null)
            return false;
        // a single entry starting with '[' is used as a regular expression
        if (devicePrefixes.length == 1 && devicePrefixes[0].charAt(0) == '[')
            return (name.matches(devicePrefixes[0]));
        for (int i=0; i<devicePrefixes.length; i++) {
            if (name.startsWith(devicePrefixes[i]))
                return true;
        }
        return false;
    }
    /**
     * Called for each LE scan result and for classic ACTION_FOUND broadcasts. While no device is
     * chosen, a matching name is either listed for the user or taken when its address equals the
     * selected diver's stored address.
     */
    public final void checkDevice(BluetoothDevice btDevice) {
        if (btDevice == null) return;
        Log.i("bt", "checkDevice");
        log.showToast("checkDevice\n");
        if (btDevice.getName() != null) {
            Log.i("bt", btDevice.getName());
            log.showToast("found " + btDevice.getName() + "\n");
        }
        if (device == null) {
            if (matchesName(btDevice.getName())) {
                // With no selected diver, or an empty stored address, the device is offered
                // through the dialog's list instead of being chosen.
                if (LogbookState.getInstance().selectedDiver == null
                        || LogbookState.getInstance().selectedDiver.site.deviceAddress.equals("")) {
                    if (getDiveCommon() != null)
                        getDiveCommon().getComputerAdapter().addDevice(btDevice);
                }
                else {
                    if (btDevice.getAddress().equals(LogbookState.getInstance().selectedDiver.site.deviceAddress)) {
                        device = btDevice;
                        deviceName = btDevice.getName();
                        // The chosen device is the expected one, so deviceMatched is cleared and
                        // run will not report another computer.
                        deviceMatched = false;
                        if (connectionCallback != null)
                            connectionCallback.setCancelable(true);
                    }
                    else if (autoConnect == false) {
                        deviceMatched = true;
                    }
                }
                // Shown on every name match, including when the device was only listed.
                log.showToast("checkDevice: device set\n");
            }
        }
        else if (autoConnect == false && matchesName(btDevice.getName()))
            deviceMatched = true;
    }

    /**
     * One receiver serves both the system broadcasts registered in openPort and the local
     * connection-status broadcast; it runs apart from openPort's wait loops and talks to them only
     * through shared fields.
     */
    public final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.i("bt", "## onReceive " + action);
            log.setSubtitle("onReceive " + action + "\n");
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Classic discovery results take the same path as LE scan results.
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                log.showToast(String.format("onReceive ACTION_FOUND type:%d\n", btDevice.getType()));

                checkDevice(btDevice);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                Log.i("bt", String.format("## BOND_STATE %d", newState));
                // On bonding finished, the client's service is stopped before bonded is set.
                if (newState == BluetoothDevice.BOND_BONDED) {
                    bonding = false;
                    if (gattClient != null)
                        gattClient.stopService();
                    bonded = true;
                }
                else if (newState == BluetoothDevice.BOND_BONDING) {
                    Log.i("bt", "## BOND_BONDING");
                    bonded = false;
                    bonding = true;
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                // The adapter came on while this receiver was listening, so close will turn it off
                // again; the transfer also becomes cancelable.
                if (state == BluetoothAdapter.STATE_ON) {
                    enabledByApp = true;
                    if (connectionCallback != null)
                        connectionCallback.setCancelable(true);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            }
            else if ("com.brilalix.divemateusb.driver.BluetoothLEGattAccess.action.BROADCAST_CONNECTION_STATUS".equals(action)) {
                // A missing extra reads as false, giving status 0; a disconnect clears the
                // cancelled flag.
                final int connectStatus = intent.getBooleanExtra("com.brilalix.divemateusb.driver.BluetoothLEGattAccess.extra.DATA_CONNECTION", false) ? 1 : 0;
                Log.i("bt", String.format("onReceive CONNECTION_STATUS=%d", connectStatus));
                if (connectStatus == 0) {
                    setCancelled(false);
                }
            }
        }
    };
}
