/*
 * Downloads dive logs from a Cressi Leonardo-family computer over a serial port, or replays them
 * from a dump file in test mode, and turns the memory image into DiveRecord entries. The
 * constructor configures the port; then downloadDives pulses DTR through sendInitSequence, reads a
 * memory block and verifies it, then walks fixed-size dive headers from 0x100 and decodes each
 * dive's profile samples. The instance fields diveMode, dateTime and transferOk hold per-download
 * state, and diveMode changes how headers and samples are decoded.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

public class CressiLeonardoDriver extends CressiBaseProtocol {
    public boolean enabled;
    public DateTime dateTime;
    public int diveMode;
    public boolean transferOk;

    public CressiLeonardoDriver(SerialDriver serialDriver) {
        super(serialDriver);
        enabled = true;
        dateTime = new DateTime();
        diveMode = 0;
        transferOk = false;
        serialDriver.setReadTimeout(600);
        // maxReads is static on the base class, so this value applies to every driver sharing
        // CressiBaseProtocol, not only this instance.
        CressiBaseProtocol.maxReads = 20;
        requestBuffer = new byte[1024];
        hasHeader = false;
        setComputerName("Cressi Giotto, Leonardo");
    }

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    public boolean hasData() {
        return transferOk;
    }

    @Override
    public void setAborted(boolean value) {
        // Despite the name, the flag is stored as enabled, so passing false makes getProgressMax
        // report 0.
        enabled = value;
    }

    public final void sendInitSequence() {
        // DTR is held low, then pulsed high-low-high with short pauses; the pause lengths follow
        // the order shown and are what the device receives as its wake-up pattern.
        port.setBreak(false);
        port.setDtr(false);
        pause(30);
        port.setDtr(true);
        pause(3);
        port.setDtr(false);
        pause(3);
        port.setDtr(true);
    }

    @Override
    public int downloadDives(int lastDiveTime) {
        diveMode = 0;
        transferOk = false;
        int diff;
        int result;
        if (!isTestMode()) {
            port.setReadTimeout(600);
            sendInitSequence();
            transferOk = port.isReady();
            int lastSecond = TimeUtil.currentLocalTimestamp();
            int timeouts = 0;
            int attempts = 0;
            diff = 0;
            do {
                // Each failed read counts one timeout per elapsed clock second, so the loop gives
                // up after about 15 seconds of failures; attempts is shared with the verify loop,
                // so three failed verifications also end the outer loop.
                result = readBlocks(0x1000, 0x1000, data, 0x13);
                if (result >= 0) {
                    diveMode = data[4096] & 0xFF;
                    // The serial number is 24-bit little-endian; for example, bytes 0x39, 0x30,
                    // 0x00 at 4097..4099 give 12345.
                    diff = ((data[4099] & 0xFF) << 0x10) + ((data[4098] & 0xFF) << 8) + (data[4097] & 0xFF);
                    computerName = DiveComputerBase.format("%d", Integer.valueOf(diff));
                    log("r=%d m=%d, s=%d\r\n", new Object[]{Integer.valueOf(result), Integer.valueOf(diveMode), Integer.valueOf(diff)});
                    port.getLogger().setMessage((CharSequence) (" (" + formatDiveName(0, diff) + ")"));
                    do {
                        if (downloadVerified()) {
                            result = 0;
                        } else {
                            result = -1;
                        }
                        attempts++;
                    } while (result < 0 && attempts < 3 && !port.isFinished());
                } else if (TimeUtil.currentLocalTimestamp() >= lastSecond + 1) {
                    lastSecond = TimeUtil.currentLocalTimestamp();
                    timeouts++;
                }
            } while (result < 0 && timeouts < 15 && attempts < 3 && !port.isFinished());
        } else {
            openDumpFile("cressi_leonardo_V2.9.2b6_170518212752.bin");
            readDumpFile(data, 0, 0x2e);
            readDumpFile(data, 0, getMemorySize());
            // In replay, the mode byte comes from offset 0 of the dump rather than 4096.
            diveMode = data[0] & 0xFF;
            closeDumpFile();
            diff = 0;
            result = 0;
        }
        boolean replay = isTestMode();
        int status = 9509;
        if ((replay || result >= 0) && !port.isFinished()) {
            // Dive headers start at 0x100, 82 bytes each; a 0xFFFF word ends the list
            short marker = (short) (((data[0x100 + 1] & 0xFF) << 8) + (data[0x100 + 0] & 0xFF));
            int index = 0;
            // At most 60 headers are scanned; header n starts at 0x100 + n*82.
            while (index < 60 && marker != -1 && (isTestMode() || !port.isFinished())) {
                int offset = index * 82 + 0x100;
                marker = (short) (((data[offset + 1] & 0xFF) << 8) + (data[offset + 0] & 0xFF));
                if (marker == -1) {
                    return status;
                }
                dateTime.year = 2000 + (data[offset + 8] & 0xFF);
                dateTime.month = data[offset + 9] & 0xFF;
                dateTime.dayOfMonth = data[offset + 10] & 0xFF;
                dateTime.hour = data[offset + 11] & 0xFF;
                dateTime.minute = data[offset + 12] & 0xFF;
                dateTime.second = 0;
                // Older dives are skipped, but index still advances so the next header is checked.
                if (TimeUtil.toTimestamp(dateTime) > lastDiveTime) {
                    DiveRecord dive = new DiveRecord();
                    dive.computer = formatDiveName(0, diff);
                    dive.year = dateTime.year;
                    // DiveRecord months are zero-based, while the device stores them starting at
                    // 1.
                    dive.month = dateTime.month - 1;
                    dive.day = dateTime.dayOfMonth;
                    dive.hour = dateTime.hour;
                    dive.minute = dateTime.minute;
                    dive.ticks = ((data[offset + 7] & 0xFF) << 8) + (data[offset + 6] & 0xFF);
                    if (diveMode == 6) {
                        dive.profileInterval = data[offset + 23] & 0xFF;
                    } else {
                        dive.profileInterval = getDefaultSampleInterval();
                    }
                    // ticks is the sample count and profileInterval is in seconds, so 90 ticks at
                    // 20 s give 90 * 20 / 60 = 30.0 minutes.
                    dive.duration = dive.ticks * (((float) dive.profileInterval) / 60.0f);
                    // Depth is stored in tenths; 0x01F4 = 500 gives 50.0.
                    dive.maxDepth = (((data[offset + 33] & 0xFF) << 8) + (data[offset + 32] & 0xFF)) / 10.0f;
                    dive.tempBottom = data[offset + 34] & 0xFF;
                    TankInfo tank = new TankInfo();
                    dive.tanks.add(tank);
                    // The tank goes into both the dive and the driver-wide tankList.
                    tankList.add(tank);
                    // A stored 0xFF means no mix was set, and mode 6 always uses air, so both fall
                    // back to 21 percent.
                    if ((data[offset + 25] & 0xFF) == 0xFF || diveMode == 6) {
                        tank.oxygenPercent2 = 21.0f;
                    } else {
                        tank.oxygenPercent2 = data[offset + 25] & 0xFF;
                    }
                    if (diveMode == 6) {
                        dive.maxPPO2 = 0.0f;
                    } else {
                        dive.maxPPO2 = ((float) (data[offset + 24] & 0xFF)) / 10.0f;
                    }
                    DiveComputerBase.dives.add(dive);
                    int profileStart = ((data[offset + 3] & 0xFF) << 8) + (data[offset + 2] & 0xFF);
                    resetProfile();
                    // In mode 6 the low byte is depth and any high-byte bit sets the flag;
                    // otherwise the low 11 bits are depth and bits 14 and 15 set the flag.
                    int depthMask = diveMode == 6 ? 0xff : 0x7ff;
                    int flagMask = diveMode == 6 ? 0xff00 : 0xc000;
                    // The first word at profileStart is skipped; samples start two bytes later.
                    int position = profileStart + 2;
                    int elapsed = 0;
                    for (int sample = 0; sample < dive.ticks && (isTestMode() || !port.isFinished()); sample++) {
                        int next = position + 2;
                        // A 0xFF00 word right after the current word marks a pause, with its
                        // length held in the current word.
                        if ((data[wrapIndex(next)] & 0xFF) + ((data[wrapIndex(position + 3)] & 0xFF) << 8) == 0xff00) {
                            // 0xFF00 after a length word: a pause filled with zero-depth samples
                            int pauseLength = (data[wrapIndex(position + 0)] & 0xFF) + (data[wrapIndex(position + 1)] & 7) * 60;
                            for (int time = 0; time < pauseLength; time += dive.profileInterval) {
                                addSample(0.0d, 0);
                                elapsed += dive.profileInterval;
                            }
                            position += 4;
                            // The pause consumes two words, so it counts as two samples against
                            // ticks.
                            sample++;
                            Log.i("cress", String.format("%d 0xFF00", Integer.valueOf(sample)));
                        } else {
                            int low = data[wrapIndex(position + 0)] & 0xFF;
                            position++;
                            int value = low + ((data[wrapIndex(position)] & 0xFF) << 8);
                            Log.i("cress", String.format("%d depth=0x%04X", Integer.valueOf(sample), Integer.valueOf(value)));
                            addSample((double) (value & depthMask), (value & flagMask) != 0 ? 1 : 0);
                            elapsed += dive.profileInterval;
                            position = next;
                        }
                    }
                    if (diveMode == 6) {
                        // In mode 6, pauses can add samples beyond ticks, so the duration is taken
                        // from the summed interval time instead.
                        dive.duration = elapsed / 60.0f;
                    }
                    dive.profile = buildProfile();
                    dive.avgDepth = averageDepth();
                    offset += 82;
                    marker = (short) (((data[offset + 1] & 0xFF) << 8) + (data[offset + 0] & 0xFF));
                }
                index++;
                status = 9500;
            }
            return status;
        }
        return status;
    }

    @Override
    public int getProgressMax() {
        if (enabled) {
            return 1;
        }
        return 0;
    }

    public String formatDiveName(int index, int number) {
        return DiveComputerBase.format("%s %d", getDeviceName(), Integer.valueOf(number));
    }

    @Override
    public String getFilePrefix() {
        return "cressi_leonardo_";
    }

    public int getDeviceVariant() {
        return 0;
    }

    public int getProductId() {
        return 5176;
    }

    @Override
    public int getPacketSize() {
        return 11;
    }

    public int getDefaultSampleInterval() {
        return 20;
    }

    public boolean isBluetoothDevice() {
        return false;
    }

    @Override
    public int getBaudRate() {
        // 0x1c200 is 115200 baud.
        return 0x1c200;
    }

    @Override
    public int getMemorySize() {
        // Also the byte count read from the dump file in test mode.
        return 32000;
    }

    @Override
    public int getStopBits() {
        return 1;
    }
}
