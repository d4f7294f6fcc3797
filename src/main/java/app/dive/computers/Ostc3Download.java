/*
 * Downloads the logbook from a dive computer over a byte-stream port and turns each dive into a
 * DiveRecord with tanks and samples. downloadDives drives the session in a fixed order: a 0xbb
 * handshake, then the '`' hardware-model and 'i' ident replies (which set modelId and
 * computerName), an optional user-info upload, a display string, and finally a slot table read
 * with 'a' or, when isNewProtocol holds, with 'm'. Each slot whose start time is newer than the
 * caller's mark is fetched with 'f' plus the slot index into data, then decoded by parseDive.
 * Replies to short commands all share buffer, and the slot layout (256-byte or 16-byte) must match
 * the protocol that filled it. In test mode the same steps read from dump files instead of the
 * port.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.LogbookState;
import app.dive.DiveRecord;
import app.dive.TankInfo;
import device.transport.DeviceHandle;
import device.transport.ModelMatcher;
import device.transport.SerialDriver;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

import java.io.BufferedReader;

/**
 * Every reply wait below polls port.readBytes in a loop bounded by whole-second timestamps, so a
 * silent device can cost up to about 15 seconds per attempt.
 */
public class Ostc3Download extends DiveComputerBase {

    /**
     * 65538 bytes: the echoed 'a' command, 256 slots of 256 bytes, and one more byte, which is
     * exactly the length downloadHdr demands. Shorter replies (handshake, ident, model, the 'm'
     * table) reuse its start, so bytes from an earlier, longer reply can remain behind them.
     */
    public byte[] buffer = new byte[0x10002];
    /**
     * Scratch date reused by every start-time calculation and by parseDive. parseDive replaces it
     * with the object returned by TimeUtil.splitTimestamp, so no caller may keep a reference to
     * it.
     */
    public DateTime dateTime = new DateTime();
    /**
     * Seconds between profile samples, read from byte 52 of each dive. parseDive divides its
     * minute-based sample budget (times 60) by it and advances walltime by it.
     */
    public int sampleInterval = 10;
    /**
     * Set only by setLoadState and read only by getLoadState, which reports it as 1 or 0.
     */
    public boolean aborted = false;
    /**
     * Set through setAborted. When true, downloadDives uploads the diver's details with
     * sendUserInfo and getProgressMax returns 1.
     */
    public boolean debug = false;
    /**
     * Source of hex dump text in test mode for downloadIdent, downloadHwModel and downloadHdr. If
     * it is null, the resulting exception is swallowed and those methods still return true.
     */
    public BufferedReader reader;
    /**
     * Numbers the progress title in downloadDive. downloadDives resets it to 0 once the slot table
     * has arrived.
     */
    public int diveCount = 0;
    /**
     * Byte 2 of the hardware-model reply, reset to 0 at the start of each live download.
     * getModelName turns it into the name stored on every parsed dive.
     */
    public int modelId = 0;

    /**
     * readBuffer is the 1024-byte chunk that each readBytes call fills before the bytes are copied
     * into buffer or data. The initial computerName is later replaced by the number from the ident
     * reply.
     */
    public Ostc3Download(SerialDriver driver) {
        super(driver);
        readBuffer = new byte[1024];
        setComputerName("HeinrichsWeikamp OSTC3");
    }

    /**
     * Chooses the 'm' command and its 16-byte slot layout (readPointer, getDiveStartTime16) over
     * the 'a' command and its 256-byte slots. needsPreparation is exactly its negation.
     */
    public final boolean isNewProtocol() {
        return port.isAborted() || port.isPending();
    }

    @Override
    public int getInterfaceCode() {
        // 9513 is also the error code downloadDives returns when the port reports aborted and the
        // slot table download fails.
        return port.isAborted() ? 9513 : super.getInterfaceCode();
    }

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    /**
     * The line settings are fixed for every model: 115200 baud, 8 data bits, parity code 0.
     */
    @Override
    public int getBaudRate()
    {
        return 115200;
    }

    @Override
    public int getDataBits()
    {
        return 8;
    }

    @Override
    public int getParity() { return 0; }

    @Override
    public String getDeviceName()
    {
        return "HW_OSTC_3_";
    }

    @Override
    public int getPreparationMessageId()
    {
        // The preparation dialog text depends only on port.isAborted.
        return port.isAborted() ? R.string.dlg_preparebluetooth : R.string.dlg_preparehwostc2n;
    }

    /**
     * Ids 0x11 and 0x1B give the same name, as do 0x13 and 0x1A, and 0x05 and 0x07. Each known id
     * appends computerName, normally the number set by downloadDives, after a space. Id 0x00 uses
     * port.getName2() instead of a fixed prefix. Unknown ids fall back to the port's device name
     * when isNewProtocol would hold, which casts port to DeviceHandle, and otherwise to "Model
     * <id>, <name>".
     */
    @Override
    public String getModelName(int model_id, int hw_id)
    {
        switch (model_id) {
            case 0x00:
                return port.getName2() + " " + computerName;
            case 0x11:
                return format("HeinrichsWeikamp OSTC 2 %s", computerName);
            case 0x12:
                return format("HeinrichsWeikamp OSTC sport %s", computerName);
            case 0x13:
                return format("HeinrichsWeikamp OSTC 3 (2015) %s", computerName);
            case 0x1B:
                return format("HeinrichsWeikamp OSTC 2 %s", computerName);
            case 0x1A:
                return format("HeinrichsWeikamp OSTC 3 (2015) %s", computerName);
            case 0x0a:
                return format("HeinrichsWeikamp OSTC 3 %s", computerName);
            case 0x05:
            case 0x07:
                return format("HeinrichsWeikamp OSTC cR %s", computerName);
            case 0x3b:
                return format("HeinrichsWeikamp OSTC4 %s", computerName);
            default:
                if (port.isAborted() || port.isPending()) {
                    return "HeinrichsWeikamp " + ((DeviceHandle) port).getDeviceName();
                } else {
                    return format("Model %d, %s", model_id, computerName);
                }
        }
    }


    public boolean isCancelled()
    {
        return false;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * Reports the debug flag as 1 or 0.
     */
    @Override
    public int getProgressMax()
    {
        return debug ? 1 : 0;
    }

    public int getLoadState()
    {
        return aborted ? 1 : 0;
    }

    @Override
    public int getMemorySize()
    {
        return 0x400000;
    }

    /**
     * Returns the resource id of the save-user-data string.
     */
    @Override
    public int getDiveCount()
    {
        return R.string.ostc3_save_user_data;
    }

    public void setLoadState(boolean abort)
    {
        this.aborted = abort;
    }

    /**
     * Stores its argument in debug, the flag that makes downloadDives send user info.
     */
    @Override
    public void setAborted(boolean debug)
    {
        this.debug = debug;
    }

    /**
     * True only when neither of the port states that select the 'm' protocol is set.
     */
    @Override
    public boolean needsPreparation()
    {
        return !port.isAborted() && !port.isPending();
    }

    /**
     * Both values are in the whole seconds used by TimeUtil.currentLocalTimestamp. Reply loops
     * wait getTimeout() + 5 = 15 s overall, and a command attempt that has received nothing after
     * getRetryDelay() = 2 s is abandoned and retried.
     */
    public int getTimeout() { return 10; }
    public int getRetryDelay() { return 2; }

    /**
     * Writes the single byte 0xFF after a flush. downloadDives calls it last, whether or not the
     * slot table arrived.
     */
    public void sendWakeup()
    {
        if (!isTestMode())
        {
            byte ri[] = { -1 };
            port.flush();
            port.writeBytes(ri, 1);
        }
    }

    /**
     * Collects the reply into buffer for up to 10 s or until two bytes arrive. Success needs
     * exactly two bytes, the echoed 0xbb followed by 'M'; a third byte or a lone echo makes it
     * false. The l == 2 test also keeps bytes left in buffer by an earlier reply from counting
     * when nothing arrives.
     */
    public boolean sendHandshake()
    {
        byte buffer[] = { (byte)0xbb };
        port.flush();
        port.writeBytes(buffer, 1);
        int t = TimeUtil.currentLocalTimestamp();
        int l = 0;
        do {
            int n = port.readBytes(readBuffer, readBuffer.length);
            if (n > 0) {
                int end = l + n;
                if (end > this.buffer.length) {
                    n = this.buffer.length - l;
                }
                copyBytes(readBuffer, 0, this.buffer, l, n);
                l = end;
            }
        } while(l < 2 && t + 10 > TimeUtil.currentLocalTimestamp() && !port.isFinished());
        port.flush();
        // Leaves the port timeout at 100 ms for the steps that follow, whatever downloadDives set
        // before the handshake.
        setTimeoutMs(100);
        return (this.buffer[0] & 0xff) == 0xbb && this.buffer[1] == 'M' && l == 2;
    }

    /**
     * Lays the selected diver's fields out in fixed columns: name in 0-11, subtitle up to column
     * 24, code up to 36 (or up to 48 if the text passes 36), country padded to 48, and equipment
     * appended only while the text is at most 48 long. A missing field shifts later ones left; for
     * example, a null name leaves the subtitle starting at column 0. With name "Anna" and subtitle
     * "Guide" the text is "Anna" plus 8 spaces, "Guide", then 7 spaces.
     */
    public boolean sendUserInfo() {
        String s = "";
        if (LogbookState.getInstance().selectedDiver.name != null) {
            s = padString("" + LogbookState.getInstance().selectedDiver.name, 12);
        }

        if (LogbookState.getInstance().selectedDiver.subtitle != null) {
            s = padString( s + LogbookState.getInstance().selectedDiver.subtitle, 24);
        }


        if (LogbookState.getInstance().selectedDiver.code != null) {
            s = s + LogbookState.getInstance().selectedDiver.code;
            if (s.length() > 36) {
                s = padString(s, 48);
            } else {
                s = padString(s, 36);
            }
        }

        if (LogbookState.getInstance().selectedDiver.country != null) {
            s = s + LogbookState.getInstance().selectedDiver.country;
            if (s.length() < 48) {
                s = padString(s, 48);
            }
        }

        if (s.length() <= 48 && LogbookState.getInstance().selectedDiver.equipment != null) {
            s += LogbookState.getInstance().selectedDiver.equipment;
        }

        return sendDeviceName(s);
    }

    /**
     * Sends the text in two steps. First only the command byte 'c' goes out (it overwrites the
     * first character). Then, after any reply byte or 15 s, the full text follows with its first
     * character restored. Text is cut to 59 characters and "2" is appended, so at most 60 bytes go
     * out; for a 70-character name that is 59 text bytes plus the zero. Success is judged only by
     * the first byte of the last chunk read being 'M'.
     */
    public boolean sendDeviceName(String name)
    {
        String s = name.length() > 59 ? name.substring(0, 59) : name;
        s += "2";
        byte[] b = s.getBytes();
        try {
            // ISO-8859-1 is a charset every Java platform must support, so the default-charset
            // bytes above serve only as a fallback.
            b = s.getBytes("ISO-8859-1");
        } catch (Exception e) {}
        b[0] = (byte)'c';

        port.writeBytes(b, 1);
        int t = TimeUtil.currentLocalTimestamp();
        int count = 0;
        do {
            int n = port.readBytes(readBuffer, readBuffer.length);
            if (n > 0) {
                count += n;
            }
        } while(count < 1 && getTimeout() + t + 5 >= TimeUtil.currentLocalTimestamp() && !port.isFinished());

        try {
            b = s.getBytes("ISO-8859-1");
        } catch (Exception e) {}

        // the last character is replaced by the terminating zero
        b[b.length > 61 ? 60 : b.length-1] = 0;
        port.writeBytes(b, b.length);
        t = TimeUtil.currentLocalTimestamp();
        count = 0;
        do {
            int n = port.readBytes(readBuffer, readBuffer.length);
            if (n > 0) {
                count += n;
            }
        } while(count < 1 && getTimeout() + t + 5 >= TimeUtil.currentLocalTimestamp() && !port.isFinished());
        setTimeoutMs(100);

        return readBuffer[0] == 'M';
    }

    /**
     * The first character is overwritten with the command byte 'n', which is sent alone until a
     * reply byte arrives. count rises twice per attempt, so it is written at most twice. Then the
     * whole string, first character included, is sent, and the method waits up to 5 s for one
     * reply byte, whose value is not checked.
     */
    public void sendCommandString(String command) {
        byte[] b = command.getBytes();
        b[0] = (byte)'n';

        int count = 0;
        int l = 0;

        do {
            port.writeBytes(b, 1);
            count++;
            int t = TimeUtil.currentLocalTimestamp();
            do {
                int n = port.readBytes(readBuffer, readBuffer.length);
                if (n > 0) {
                    l += n;
                }
            } while(l < 1 && t + 5 >= TimeUtil.currentLocalTimestamp() && !port.isFinished());
            count++;

        } while (l < 1 && count <= 3 && !port.isFinished());

        b = command.getBytes();
        port.writeBytes(b, b.length);
        l = 0;

        int t = TimeUtil.currentLocalTimestamp();
        do {
            int n = port.readBytes(readBuffer, readBuffer.length);
            if (n > 0) {
                l += n;
            }
        } while(l < 1 && t + 5 >= TimeUtil.currentLocalTimestamp() && !port.isFinished());
        setTimeoutMs(50);
    }


    /**
     * Reads the 16-byte-slot table. The reply is 0x1002 (4098) bytes: the echoed 'm', 256 slots of
     * 16 bytes, and a closing 'M' at 0x1001. Each attempt flushes and rewrites the command; an
     * attempt that gets nothing within getRetryDelay raises wd and ends early. count grows once
     * per write and once more when data arrived, so at most four writes happen. In test mode the
     * same three pieces come from the dump file, and the result is always true.
     */
    public boolean downloadChdr()
    {
        if (isTestMode()) {
            try {
                readDumpFile(buffer, 0, 1);
                readDumpFile(buffer, 1, 0x1000);
                readDumpFile(buffer, 0x1001, 1);
            }
            catch(Exception ex)
            {
            }
            return true;
        }
        byte cmd[] = { (byte)'m' };
        int l = 0;
        int count = 0;
        int wd = 0;
        do {
            port.flush();
            port.writeBytes(cmd, 1);
            count++;
            int t = TimeUtil.currentLocalTimestamp();
            l = 0;
            do {
                int n = port.readBytes(readBuffer, readBuffer.length);
                if (n > 0) {
                    int end = l + n;
                    if (end > buffer.length) {
                        n = buffer.length - l;
                    }
                    copyBytes(readBuffer, 0, buffer, l, n);
                    l = end;
                }
                // Progress is measured against 4098 bytes; for example, 2049 bytes received shows
                // 50.
                port.getLogger().setProgress(l * 100 / (0x1000 + 2));
                if (l == 0 && TimeUtil.currentLocalTimestamp() >= t + getRetryDelay())
                {
                    wd++;
                    break;
                }
            } while(l < 0x1002 && t + getTimeout() + 5 >= TimeUtil.currentLocalTimestamp() && !port.isFinished());

            log("chdr l=%d, se=%d, wr=%d\r\n", l, wd, count);

            if (l > 0) {
                count++;
                wd = 0;
            }
        } while (l < 0x1002 && count <= 3 && wd < 15 && !port.isFinished());
        log("chdr(e) l=%d, se=%d, wr=%d\r\n", l, wd, count);
        port.flush();
        // Hex-logs the received bytes 16 per line, each line prefixed with its offset.
        for(int i = 0; i < l && i < 0x1002; i++)
        {
            if ((i % 16) == 0) {
                log("\r\n");
                log("CH0x%08X: ", i);
            }
            log("%02X", buffer[i]);
        }
        log("\r\n");
        // The dump keeps only what arrived, capped at the table size.
        writeDump(buffer, 0, Math.min(l, 0x1002));
        return buffer[0] == cmd[0] && buffer[0x1001] == 'M' && l >= 0x1002;
    }


    /**
     * The ident reply is 66 bytes: the echoed 'i', 64 payload bytes and 'M' at 65. downloadDives
     * reads a 16-bit number at offset 1 as the computer name. Retry and timeout rules match
     * downloadChdr. In test mode it skips one line, then parses characters two at a time from
     * column 13 of up to buffer.length / 16 lines into data from offset 1. Any exception,
     * including the end of the reader, ends parsing, and the method still returns true.
     */
    public boolean downloadIdent()
    {
        if (isTestMode()) {
            try {
                reader.readLine();
                int offset = 1;
                for (int j = 0; j < buffer.length / 16; j++) {
                    String h = reader.readLine();
                    byte[] b = h.getBytes();
                    for (int i = 13; i < b.length; i += 2, offset++) {
                        data[offset] = (byte) parseHexByte(b, i);
                    }
                }
                String h = reader.readLine();
                h += "1";
            }
            catch(Exception ex)
            {

            }
            return true;
        }
        byte cmd[] = { (byte)'i' };
        int l = 0;
        int count = 0;
        int wd = 0;
        do {
            port.flush();
            port.writeBytes(cmd, 1);
            count++;
            int t = TimeUtil.currentLocalTimestamp();
            l = 0;
            do {
                int n = port.readBytes(readBuffer, readBuffer.length);
                if (n > 0) {
                    int end = l + n;
                    if (end > buffer.length) {
                        n = buffer.length - l;
                    }
                    copyBytes(readBuffer, 0, buffer, l, n);
                    l = end;
                }
                if (l == 0 && TimeUtil.currentLocalTimestamp() >= t + getRetryDelay())
                {
                    wd++;
                    break;
                }
            } while(l < 66 && t + getTimeout() + 5 >= TimeUtil.currentLocalTimestamp() && !port.isFinished());
            log("ident l=%d, se=%d, wr=%d\r\n", l, wd, count);
            if (l > 0) {
                count++;
                wd = 0;
            }
        } while (l < 66 && count <= 3 && wd < 15 && !port.isFinished());
        log("ident(e) l=%d, se=%d, wr=%d\r\n", l, wd, count);
        port.flush();
        for(int i = 0; i < l && i < 66; i++)
        {
            if ((i % 16) == 0) {
                log("\r\n");
                log("ID0x%08X: ", i);
            }
            log("%02X", buffer[i]);
        }
        log("\r\n");
        return buffer[0] == cmd[0] && buffer[65] == 'M' && l >= 66;
    }

    /**
     * The hardware-model reply is 7 bytes, with the echoed '`' first and 'M' last; byte 2 becomes
     * modelId. Retries and test-mode parsing follow downloadIdent.
     */
    public boolean downloadHwModel()
    {
        if (isTestMode()) {
            try {
                reader.readLine();
                int offset = 1;
                for (int j = 0; j < buffer.length / 16; j++) {
                    String h = reader.readLine();
                    byte[] b = h.getBytes();
                    for (int i = 13; i < b.length; i += 2, offset++) {
                        data[offset] = (byte) parseHexByte(b, i);
                    }
                }
                String h = reader.readLine();
                h += "1";
            }
            catch(Exception ex)
            {

            }
            return true;
        }

        byte cmd[] = { (byte)'`' };
        int l = 0;
        int count = 0;
        int wd = 0;
        do {
            port.flush();
            port.writeBytes(cmd, 1);
            count++;
            int t = TimeUtil.currentLocalTimestamp();
            l = 0;
            do {
                int n = port.readBytes(readBuffer, readBuffer.length);
                if (n > 0) {
                    int end = l + n;
                    if (end > buffer.length) {
                        n = buffer.length - l;
                    }
                    copyBytes(readBuffer, 0, buffer, l, n);
                    l = end;
                }
                if (l == 0 && TimeUtil.currentLocalTimestamp() >= t + getRetryDelay())
                {
                    wd++;
                    break;
                }
            } while(l < 7 && t + getTimeout() + 5 >= TimeUtil.currentLocalTimestamp() && !port.isFinished());
            log("HWModel l=%d, se=%d, wr=%d\r\n", l, wd, count);
            if (l > 0) {
                count++;
                wd = 0;
            }
        } while (l < 7 && count <= 3 && wd < 15 && !port.isFinished());
        log("HWModel(e) l=%d, se=%d, wr=%d\r\n", l, wd, count);
        port.flush();
        for(int i = 0; i < l && i < 7; i++)
        {
            if ((i % 16) == 0) {
                log("\r\n");
                log("HW0x%08X: ", i);
            }
            log("%02X", buffer[i]);
        }
        log("\r\n");
        return buffer[0] == cmd[0] && buffer[6] == 'M' && l >= 7;
    }

    /**
     * Reads the old-protocol table. 'a' must be answered with exactly buffer.length (65538) bytes
     * starting with the echoed 'a'; no trailing byte is checked. When isNewProtocol holds, the
     * 16-byte table from downloadChdr is used instead, and every later slot accessor makes the
     * same choice.
     */
    public boolean downloadHdr()
    {
        if (isNewProtocol())
            return downloadChdr();
        int hl = buffer.length;
        if (isTestMode()) {
            try {
                reader.readLine();
                int offset = 1;
                for (int j = 0; j < buffer.length / 16; j++) {
                    String h = reader.readLine();
                    byte[] b = h.getBytes();
                    for (int i = 13; i < b.length; i += 2, offset++) {
                        data[offset] = (byte) parseHexByte(b, i);
                    }
                }
                String h = reader.readLine();
                h += "1";
            }
            catch(Exception ex)
            {

            }
            return true;
        }
        byte cmd[] = { (byte)'a' };
        int l = 0;
        int count = 0;
        int wd = 0;
        do {
            port.flush();
            port.writeBytes(cmd, 1);
            count++;
            int t = TimeUtil.currentLocalTimestamp();
            l = 0;
            do {
                int n = port.readBytes(readBuffer, readBuffer.length);
                if (n > 0) {
                    int end = l + n;
                    if (end > buffer.length) {
                        n = buffer.length - l;
                    }
                    copyBytes(readBuffer, 0, buffer, l, n);
                    l = end;
                }
                // Progress is measured against 65538 bytes.
                port.getLogger().setProgress(l * 100 / hl);
                if (l == 0 && TimeUtil.currentLocalTimestamp() >= t + getRetryDelay())
                {
                    wd++;
                    break;
                }
            } while(l < hl && t + getTimeout() + 5 >= TimeUtil.currentLocalTimestamp() && !port.isFinished());
            log("hdr l=%d, se=%d, wr=%d\r\n", l, wd, count);
            logTagged("hw", "hdr l=%d, se=%d, wr=%d\r\n", l, wd, count);
            if (l > 0) {
                count++;
                wd = 0;
            }
        } while (l < hl && count <= 3 && wd < 15 && !port.isFinished());
        log("hdr(e) l=%d, se=%d, wr=%d\r\n", l, wd, count);
        logTagged("hw", "hdr(e) l=%d, se=%d, wr=%d\r\n", l, wd, count);
        port.flush();
        for(int i = 0; i < l && i < hl; i++)
        {
            if ((i % 16) == 0) {
                log("\r\n");
                log("H0x%08X: ", i);
            }
            log("%02X", buffer[i]);
        }
        log("\r\n");
        writeDump(buffer, 0, Math.min(l, hl));
        return buffer[0] == cmd[0] && l == buffer.length;
    }

    /**
     * Returns slot idx's 24-bit little-endian value at bytes 10-12 of its 256-byte block; for
     * example, 0x10, 0x20, 0x00 gives 0x2010 = 8208. downloadDive sizes its transfer from it.
     */
    public final int getDiveAddress(int idx)
    {
        if (isNewProtocol())
            return readPointer(idx);
        return (buffer[idx * 256 + 10] & 0xff) + ((buffer[idx * 256 + 11] & 0xff) << 8) + ((buffer[idx * 256 + 12] & 0xff) << 16);
    }

    /**
     * Same 24-bit little-endian read for 16-byte slots. Slot idx occupies bytes 1 + 16*idx to 16 +
     * 16*idx because byte 0 is the echoed command, so slot 2 uses bytes 33-35.
     */
    public final int readPointer(int idx)
    {
        return (buffer[1 + idx * 16] & 0xff) + ((buffer[2 + idx * 16] & 0xff) << 8) + ((buffer[3 + idx * 16] & 0xff) << 16);
    }

    /**
     * A year byte of 255 marks an unused slot and gives -1, as does a month over 12 or a day over
     * 31; zero values are not rejected. When the slot's last byte is 255 or below 36, the stored
     * time is moved back by the duration: 16-bit little-endian minutes at 11-12 plus seconds at
     * 13, relative to 16*idx. For example, 0x002D minutes and 20 s subtract 2720 s.
     */
    public final int getDiveStartTime16(int idx)
    {
        int y = buffer[4+idx*16] & 0xff;
        if (y == 255)
            return -1;
        dateTime.year = 2000 + y;
        dateTime.month = buffer[5+idx*16] & 0xff;
        dateTime.dayOfMonth = buffer[6+idx*16] & 0xff;
        dateTime.hour = buffer[7+idx*16] & 0xff;
        dateTime.minute = buffer[8+idx*16] & 0xff;
        if (dateTime.month > 12 || dateTime.dayOfMonth > 31)
            return -1;
        int timestamp = TimeUtil.toTimestamp(dateTime);

        int f = buffer[16+idx*16] & 0xff;
        if (f == 255 || f < 36)
        {
            int ticks = ((buffer[12+idx*16] & 0xff) << 8) + (buffer[11+idx*16] & 0xff);
            timestamp -= ticks * 60 + (buffer[13+idx*16] & 0xff);
        }

        return timestamp;
    }

    /**
     * Same rules for 256-byte slots: date at offsets 13-17, flag at 9, minutes at 20-21 and
     * seconds at 22, all relative to 256*idx.
     */
    public final int getDiveStartTime(int idx)
    {
        if (isNewProtocol())
            return getDiveStartTime16(idx);
        int y = buffer[13+idx*256] & 0xff;
        if (y == 255)
            return -1;
        dateTime.year = 2000 + y;
        dateTime.month = buffer[14+idx*256] & 0xff;
        dateTime.dayOfMonth = buffer[15+idx*256] & 0xff;
        dateTime.hour = buffer[16+idx*256] & 0xff;
        dateTime.minute = buffer[17+idx*256] & 0xff;
        if (dateTime.month > 12 || dateTime.dayOfMonth > 31)
            return -1;
        int timestamp = TimeUtil.toTimestamp(dateTime);

        int f = buffer[9+idx*256] & 0xff;
        if (f == 255 || f < 36)
        {
            int ticks = ((buffer[21+idx*256] & 0xff) << 8) + (buffer[20+idx*256] & 0xff);
            timestamp -= ticks * 60 + (buffer[22+idx*256] & 0xff);
        }

        return timestamp;
    }

    /**
     * Sends 'f' and waits up to 5 s for one byte (kept in data[0]), then sends the slot index as a
     * single byte and reads the dive into data from offset 0. The expected size starts at 1 +
     * getDiveAddress + 250. Once 259 bytes are in, the 24-bit value at data[256..258] replaces it
     * with that value + 254, unless the value is 0xFFFFFF; for example, 0x1000 gives 4350 bytes.
     * Both sizes are capped at data.length - 2 so the two end bytes appended afterwards fit.
     */
    public boolean downloadDive(int diveIndex)
    {
        diveCount++;
        port.getLogger().setTitle(AppSettings.mainActivity.getText(R.string.dc_load_dive) + " " + ((Integer)diveCount).toString());
        int dataSize = 0x10002;
        // Test mode reads slot value + 254 bytes from the dump and appends twelve 0xFD bytes,
        // which stop parseDive's end-marker checks.
        if (isTestMode()) {

            int o = getDiveAddress(diveIndex);
            int l = o + 256 - 2;

            if (readDumpFile(data, 0, l) != l)
                return false;
            // end markers behind the dive data
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            data[l++] = -3;
            return true;
        }
        byte cmd[] = { (byte)'f' };
        int l = 0;
        int count = 0;
        boolean timeout = false;
        cmd[0] = (byte) diveIndex;
        do {
            cmd[0] = (byte)'f';

            port.flush();
            port.writeBytes(cmd, 1);
            int t = TimeUtil.currentLocalTimestamp();
            l = 0;
            do {
                int n = port.readBytes(readBuffer, readBuffer.length);
                if (n > 0) {
                    int end = l + n;
                    if (end > 1) {
                        n = 1 - l;
                    }
                    copyBytes(readBuffer, 0, data, l, n);
                    l = end;
                }
                timeout = t + 5 < TimeUtil.currentLocalTimestamp();
            } while(l < 1 && !timeout && !port.isFinished());

            cmd[0] = (byte) diveIndex;

            dataSize = Math.min(1 + getDiveAddress(diveIndex) + 256 - 6, data.length - 2);

            log("1ldive#%d to=%d, l=0x%X, il=0x%X\r\n", diveIndex, (timeout ? 1 : 0), 0, dataSize);
            port.writeBytes(cmd, 1);
            t = TimeUtil.currentLocalTimestamp();
            l = 0;
            boolean hpadz = false;
            do {
                int n = port.readBytes(readBuffer, readBuffer.length);
                if (n > 0) {
                    int end = l + n;
                    // Clipping keeps l at or below dataSize, so data[l] and data[l+1] stay in
                    // range for the end markers.
                    if (end > dataSize) {
                        n = dataSize - l;
                    }
                    copyBytes(readBuffer, 0, data, l, n);
                    l += n;
                }
                if (l >= 3 + 256 && !hpadz) {
                    int o = (data[256] & 0xff) + ((data[257] & 0xff) << 8) + ((data[258] & 0xff) << 16);
                    if (o != 0xffffff) {
                        dataSize = Math.min(1 + 256 + o - 6 + 3, data.length - 2);
                    }
                    hpadz = true;
                }
                port.getLogger().setProgress(l * 100 / dataSize);
                timeout = t + getTimeout() + 5 < TimeUtil.currentLocalTimestamp();
            } while(l < dataSize && !timeout && !port.isFinished());
            log("2ldive#%d to=%d, l=0x%X, il=0x%X w=%d\r\n", diveIndex, (timeout ? 1 : 0), l, dataSize, count);
            count++;
        } while (l < dataSize && count <= 3 && !port.isAborted() && !port.isFinished());
        port.flush();
        log("3ldive#%d to=%d, l=0x%X, il=0x%X\r\n", diveIndex, (timeout ? 1 : 0), l, dataSize);
        writeDump(data, 0, l);
        // parseDive treats two consecutive 0xFD bytes as the end of the samples, so a truncated
        // download still ends at this point.
        data[l++] = -3;
        data[l++] = -3;
        for(int i = 0; i < l && i < dataSize; i++)
        {
            if ((i % 16) == 0) {
                log("\r\n");
                log("D0x%08X: ", i);
            }
            log("%02X", data[i]);
        }
        return l >= dataSize;
    }

    /**
     * In test mode the whole session comes from one fixed dump file. Its 0x1002-byte table is
     * skipped; then each 256-byte header is followed by a profile whose length is the 24-bit
     * little-endian value at bytes 9-11 minus 2. Each profile is parsed in place until a header
     * read returns nothing.
     */
    @Override
    public int downloadDives(int last_diveno)
    {
        if (isTestMode()) {
            String profile =
                    "HW_OSTC_3_V5.4_201201163714.bin";
            openDumpFile(profile);

            readDumpFile(data, 0, 0x1002);
            int l;
            do {

                l = readDumpFile(data, 0, 256);

                int o = (data[11] & 0xff) << 8;
                o |= (data[10] & 0xff);
                o = o << 8;
                o |= (data[9] & 0xff);
                o = o - 2;
                readDumpFile(data, 256, o);

                parseDive(0);

            } while (l > 0);
            closeDumpFile();
            return 9500;
        }
        // Returns 9500 on success, and 9509 (or 9513 with an aborted port) when the slot table
        // fails. Failed dive downloads do not change the return value.
        int retval = 9500;
        int errorCode = 9509;
        if (port.isAborted()) {
            errorCode = 9513;
            setTimeoutMs(800);
        }
        port.setReadTimeout(2000);
        // A failed handshake is retried once with a longer timeout (1 s or 7 s, depending on the
        // port state). The second result is not checked, and the session continues either way.
        if (!sendHandshake()) {
            if (port.isAborted()) {
                setTimeoutMs(1000);
            } else {
                setTimeoutMs(7000);
            }
            sendHandshake();
        }
        modelId = 0;
        if (downloadHwModel()) {
            modelId = buffer[2];
        }
        if (downloadIdent()) {
            int n = readUInt16(buffer, 1);
            computerName = Integer.toString(n);
        }

        port.getLogger().setMessage(" (" + getModelName(modelId, 0) + ")");

        if (debug)
            sendUserInfo();
        // The ModelMatcher cast is reached only when port.isAborted(), because || stops at a true
        // left side. The display string is skipped only for an aborted port whose first name
        // prefix equals the literal checked here.
        if (!port.isAborted() || !((ModelMatcher)port).getNamePrefix(0).equals("OSTC4")) {
            sendCommandString(">>> DiveMate    ");
        }

        if (downloadHdr()) {
            diveCount = 0;

            for(int i=0;i<256;i++)
                getDiveStartTime(i);

            // A slot is fetched when it has a valid start time above last_diveno, or, when
            // last_diveno is 0, whenever its start time is valid. The first failed download stops
            // the loop, keeping the dives already parsed.
            for (int i = 0; i < 256; i++) {
                int diveStart = getDiveStartTime(i);
                if (diveStart != -1 && (diveStart > last_diveno || last_diveno == 0)) {
                    if (!downloadDive(i))
                        break;

                    parseDive(i);
                }
            }
        } else {
            retval = errorCode;
        }
        sendWakeup();
        if (isTestMode()) {
            closeDumpFile();
        }
        return retval;
    }


    /**
     * Decodes the dive in data. Bytes 0-255 hold the summary, and from 256 comes a profile: three
     * length bytes, then byte 260 with the number of periodic-value entries, then three bytes per
     * entry (type, byte count, divisor). Samples start right after that table, for example at 270
     * for three entries. A count of 255 returns without adding a dive.
     */
    public final void parseDive(int diveNo)
    {
        int gasCount = data[256+4] & 0xff;
        if (gasCount == 255)
            return;

        // per entry: type, byte count, divisor
        int[] sampleInfo = new int[3 * 7];
        // At most seven entries are kept, but the sample offset still skips all gasCount entries.
        int infoCount = Math.min(gasCount, sampleInfo.length / 3);

        for(int i=0;i<3*infoCount;i++)
            sampleInfo[i] = data[256 + 5 + i] & 0xff;
        int offset = 256 + 2 + 3 * gasCount + 3;

        DiveRecord dive = new DiveRecord();
        dive.computer = getModelName(modelId, 0);
        sampleInterval = data[52] & 0xff;

        dateTime.year = 2000 + (data[12] & 0xff);
        dateTime.month = data[13] & 0xff;
        dateTime.dayOfMonth = data[14] & 0xff;
        dateTime.hour = data[15] & 0xff;
        dateTime.minute = data[16] & 0xff;
        dateTime.second = 0;
        if (dateTime.month > 12 || dateTime.dayOfMonth > 31)
            return;

        // Duration is the 16-bit little-endian minutes at 19-20 times 60, plus the seconds at 21.
        // For example, 45 minutes 30 s gives 2730 ticks and a duration of 45.5 minutes.
        int ticks = ((data[20] & 0xff) << 8) + (data[19] & 0xff);

        ticks = ticks * 60 + (data[21] & 0xff);

        if (dateTime.month > 12 || dateTime.dayOfMonth > 31)
            return;

        if (dateTime.month == 10 && dateTime.year == 2019 && dateTime.dayOfMonth == 25)
            dateTime.second = 0;

        int f = data[8] & 0xff;
        byte unknown48 = data[48];

        // With byte 8 at 255 or below 36, the summary time is moved back by the duration, as
        // getDiveStartTime does for slots.
        if (f == 255 || f < 36)
        {
            dateTime = TimeUtil.splitTimestamp(TimeUtil.toTimestamp(dateTime) - ticks);
        }

        dive.year = dateTime.year;
        // DiveRecord months are zero-based; the log lines add 1 back.
        dive.month = dateTime.month - 1;
        dive.day = dateTime.dayOfMonth;
        dive.hour = dateTime.hour;
        dive.minute = dateTime.minute;
        dive.ticks = ticks;
        dive.duration = ((float)ticks);
        dive.duration /= 60;

        Log.i("ostc", String.format("(%d) %04d-%02d-%02d %02d:%02d %f\r\n", diveNo, dive.year, dive.month+1, dive.day, dive.hour, dive.minute, dive.duration));

        // Max depth is the 16-bit little-endian value at 17-18 divided by 100; for example, 3300
        // gives 33.0. The average is bytes 73-74 times 9.80665, then divided by 1000; for example,
        // 3000 gives about 29.42.
        dive.maxDepth = ((data[18] & 0xff) << 8) + (data[17] & 0xff);
        dive.maxDepth = (dive.maxDepth / 100.0f);
        dive.avgDepth = ((data[74] & 0xff) << 8) + (data[73] & 0xff);
        dive.avgDepth = (dive.avgDepth * 9.80665f);

        dive.avgDepth = (dive.avgDepth / 1000.0f);
        int ltemp = ((data[wrapIndex(23)] & 0xff) << 8) + (data[wrapIndex(22)] & 0xff);
        // Temperature is a signed 16-bit value in tenths; for example, 0xFFEC is -20 and gives
        // -2.0.
        if ((ltemp & 0x8000) != 0)
            ltemp -= 65536;

        dive.tempBottom = ((float)ltemp);
        dive.tempBottom /= 10.0f;

        dives.add(dive);

        // The sample budget is the whole-minute duration plus 7 minutes, in seconds, divided by
        // the interval. For example, 45.5 minutes at 10 s reserves 52 * 60 / 10 = 312 samples; an
        // interval of 0 reserves none.
        int total_d = (int)dive.duration + 7;
        int maxSamples = total_d * 60;
        total_d = sampleInterval == 0 ? 0 : maxSamples / sampleInterval;
        reserveSamples(total_d);

        int lastGasNo = 0;
        // five gas entries of four bytes each
        for(int i=0;i<5;i++) {


            TankInfo tank = new TankInfo();
            tank.count = i + 1;

            tank.oxygenPercent2 = data[wrapIndex(28 + 4 * i)] & 0xff;
            tank.heliumPercent = data[wrapIndex(28 + 4 * i + 1)] & 0xff;
            int changeDepth = data[wrapIndex(28 + 4 * i + 2)] & 0xff;
            int o = data[wrapIndex(28 + 4 * i + 3)] & 0xff;

            // Type 1 makes this entry the starting tank index (the last such entry wins) and
            // records it in tankList. Types 2 and 3 set tankApplication to 1 and 3. Higher types
            // index past the table; the exception is swallowed and the field stays unset. All five
            // entries go into dive.tanks whatever their type, so tank indexes match entry
            // positions.
            if (o == 1) {
                lastGasNo = i;
                tankList.add(tank);
            } else
            if(o > 0) {
                try {
                    int[] oo = new int[]{0, 0, 1, 3};
                    tank.tankApplication = oo[o];
                } catch(Exception ex) {}
            }
            dive.tanks.add(tank);
        }

        double depth_mbar = -3000.0;
        log("dive#%d o=0x%X\r\n", diveNo, offset);
        log("%04d-%02d-%02d %02d:%02d %f\r\n", dive.year, dive.month+1, dive.day, dive.hour, dive.minute, dive.duration);

        // The 24-bit profile length at 256-258. 0xFFFFFF disables the sample loop; otherwise
        // samples end 254 bytes past that value in data.
        int user = (data[wrapIndex(256)] & 0xff) + ((data[wrapIndex(257)] & 0xff) << 8) + ((data[wrapIndex(258)] & 0xff) << 16);
        int userEnd = user;
        if (user != 0xffffff) {
            userEnd += 256;
            userEnd -= 2;
        }

        // Periodic values persist across samples, so samples that do not carry them repeat the
        // last value read.
        int ppo2_hpa = 0;
        int sensorLow = 0;
        int walltime = 0;
        int sensorHigh = 0;

        int sampleNo = 1;
        // Each sample is a 16-bit little-endian depth, then a byte whose low 7 bits count the
        // bytes that follow and whose bit 7 announces an extended header, then those bytes. For
        // example, gfx 0x85 moves the offset on by 8. Two 0xFD bytes at the sample start or at its
        // fourth byte end the loop.
        while(userEnd != 0xffffff && offset < userEnd) {
            if (data[wrapIndex(offset + 0)] == -3 && data[wrapIndex(offset + 1)] == -3)
                break;

            if (!isTestMode() && port.isFinished())
                break;
            if (data[wrapIndex(offset + 0)] == -3 && data[wrapIndex(offset + 1)] == -3) // end marker
                break;

            int raw = data[wrapIndex(offset)] & 0xff;
            raw += ((data[wrapIndex(offset + 1)] & 0xff) << 8) & 0xff00;

            int current_depth = raw;

            int index = 0;
            int gfx = data[wrapIndex(offset + 2)] & 0xff;
            int value;

            if (data[wrapIndex(offset + 3 + 0)] == -3 && data[wrapIndex(offset + 3 + 1)] == -3) // end marker
                break;

            int ExtSampleDataBitmap = 0;
            int headerCount = 0;
            int currentTankIndex = lastGasNo;

            // Extended header bytes are read while each byte's bit 7 is set and are shifted
            // together, earliest byte highest. Bits 0x10 and 0x100 carry an O2/He pair that is
            // matched against dive.tanks. Bit 0x20 carries a one-based tank number (0 is treated
            // as 1). Bit 0x40 skips one byte.
            if ((gfx & 0x80) != 0) {
                do {
                    ExtSampleDataBitmap = ExtSampleDataBitmap << 8;
                    value = data[wrapIndex(offset + 3 + headerCount)] & 0xff;
                    ExtSampleDataBitmap = ExtSampleDataBitmap | value;

                    headerCount++;

                } while ((data[wrapIndex(offset + 3 + headerCount-1)] & 0x80) != 0);


                if ((ExtSampleDataBitmap & 0x10) != 0) {
                    int tv = data[wrapIndex(offset + 3 + headerCount)] & 0xff;
                    int tw = data[wrapIndex(offset + 3 + headerCount+1)] & 0xff;

                    for( int t =0; t < dive.tanks.size(); t++){
                        TankInfo tank = dive.tanks.get(t);
                        if (tank.oxygenPercent2 == tv && tank.heliumPercent == tw)
                        {
                            currentTankIndex = t;
                            tankList.add(tank);
                            break;
                        }
                    }

                    headerCount += 2;
                }

                if ((ExtSampleDataBitmap & 0x100) != 0) {
                    int tv = data[wrapIndex(offset + 3 + headerCount)] & 0xff;
                    int tw = data[wrapIndex(offset + 3 + headerCount+1)] & 0xff;

                    for( int t =0; t < dive.tanks.size(); t++){
                        TankInfo tank = dive.tanks.get(t);
                        if (tank.oxygenPercent2 == tv && tank.heliumPercent == tw)
                        {
                            currentTankIndex = t;
                            tankList.add(tank);
                            break;
                        }
                    }

                    headerCount += 2;
                }

                if ((ExtSampleDataBitmap & 0x20) != 0) {
                    value = (data[wrapIndex(offset + 3 + headerCount)] & 0xff) - 1;
                    if (value < 0)
                        value = 0;
                    currentTankIndex = value;
                    if (currentTankIndex >= 0 && currentTankIndex < dive.tanks.size())
                        tankList.add(dive.tanks.get(currentTankIndex));
                    headerCount += 1;
                }

                if ((ExtSampleDataBitmap & 0x40) != 0) {
                    headerCount += 1;
                }

                if ((ExtSampleDataBitmap & 0x100) != 0) {
                    headerCount += 2;
                }
            }
            // index counts from the sample start past the depth, gfx and extended header bytes.
            index = headerCount + 3;

            // values that are present in every n-th sample only
            for(int l=0;l<infoCount;l++) {
                // An entry is read only when its divisor is non-zero and the sample number is a
                // multiple of it; for example, divisor 6 reads on samples 6, 12 and 18. The switch
                // picks the decoding by the entry's position, and every read entry advances index
                // by its byte count.
                if ((sampleInfo[l*3+2] & 0xff) == 0 || (sampleNo % (sampleInfo[l * 3 + 2] & 0xff) != 0))
                    continue;


                value = l;
                int sampleBytes = (sampleInfo[value * 3 + 1] & 0xff);

                switch(value)
                {

                    case 0x00: {

                        // Signed 16-bit little-endian value.
                        int signedValue = ((data[wrapIndex(offset + index + 1)] & 0xff) << 8) + (data[wrapIndex(offset + index)] & 0xff);

                        if ((signedValue & 0x8000) != 0)
                            signedValue -= 65536;

                        depth_mbar = signedValue;

                        break;
                    }

                    case 0x01:

                        sensorLow = data[wrapIndex(offset + index)] & 0xff;
                        sensorHigh = data[wrapIndex(offset + index + 1)] & 0xff;

                        break;


                    case 0x06:

                        ppo2_hpa = ((data[wrapIndex(offset + index + 1)] & 0xff) << 8) + (data[wrapIndex(offset + index)] & 0xff);

                        break;

                }

                index += sampleBytes;
            }

            log("  smp#%d time=%d o=0x%X d=%d, t=%f\r\n", sampleNo, walltime, offset + 3, current_depth, depth_mbar);
            // The first addSample gets the sample's leading depth divided by 10; the second gets
            // the periodic values and the active tank index.
            addSample(((double) current_depth) / 10.0, false, 0);
            addSample(depth_mbar, ppo2_hpa,  currentTankIndex);
            addDecoSample(sensorHigh, sensorHigh, sensorLow);


            // Only gfx's count moves the offset; index plays no part here.
            offset += 3 + (gfx & 0x7F);
            walltime += sampleInterval;
            // The tank chosen here is the default for the next sample.
            lastGasNo = currentTankIndex;
            sampleNo++;
        }

        // profileInterval takes the interval read from this dive.
        dive.profileInterval = getSampleInterval();
        dive.profile = buildProfile();
        dive.profile2 = buildProfile2();
        dive.profile4 = buildProfile4();
        finishDive(dive);
    }

    /**
     * Truncates or right-pads with spaces to exactly count characters: ("Anna", 6) gives "Anna  "
     * and ("Alexander", 6) gives "Alexan".
     */
    public String padString(String s, int count)
    {
        if (s.length() > count)
            return s.substring(0, count);
        else {
            int l = s.length();
            for (int i = l; i < count; i++)
                s = s + " ";
            return s;
        }
    }

    /**
     * Always 0, through getMemoryModeCode.
     */
    public int getMemoryMode() {
        return getMemoryModeCode();
    }

    public int getMemoryModeCode()
    {
        return 0;
    }

    public int getSampleInterval() {
        return sampleInterval;
    }
}
