package device.transport;

import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;

/**
 * Shared base class for all serial USB drivers.
 *
 * Provides common implementations used by FtdiDriver, MaresDriver,
 * and Pl2303Driver: lifecycle (open/close/cancel), done/cancelled
 * flags, and the chip helpers {@link #isFusionChip} and
 * {@link #checkEepromChanged}.
 *
 * Subclasses must implement {@link #getSupportedIds()} and
 * {@link #getModelName()} to identify the chip.
 */
public abstract class BaseDriver implements SerialDriver
{
    /**
     * The driver owns this connection and close() releases it. readBytes and writeBytes return
     * failure when it is null; the other methods use it without a check.
     */
    public UsbDevice2 connection;
    public ProgressView logger=null;
    public int readTimeout = 1000;
    public boolean cancelled = false;
    public String matchedId;
    public DiveComputerInterface listener=null;
    /**
     * Together with cancelled this drives isFinished(). openPort clears both, so a new session
     * never starts out finished.
     */
    public boolean done = false;

    /**
     * @param connection USB transport to use. **The driver takes ownership**:
     *                   {@link #close()} will call {@code connection.release()}.
     * @param logger     Logger for log lines surfaced to the UI.
     */
    public BaseDriver(UsbDevice2 connection, ProgressView logger)
    {
        this.connection = connection;
        this.logger = logger;
    }

    /**
     * Subclasses must override to return their supported USB descriptor IDs.
     * Each ID is in "VID:PID" hex (uppercase) format, e.g. "0403:6015".
     */
    public abstract String[] getSupportedIds();

    /** Subclasses must override with a short human string for log output. */
    public abstract String getModelName();

    /**
     * Returns false before any open, after close, or for a null argument. Case is ignored, so
     * "0403:6015" and "0403:6015".toLowerCase() both match.
     */
    public boolean matchesDescriptor(String descriptorId)
    {
        if (matchedId == null || descriptorId == null) return false;
        return matchedId.equalsIgnoreCase(descriptorId);
    }

    @Override
    public void setReadTimeout(int ms) { readTimeout = ms; }

    /**
     * Prepares the USB port through {@link UsbDevice2#resetPort(int)}.
     * Subclasses override to log the result.
     */
    public boolean initUsb()
    {
        return connection.resetPort(0);
    }

    // ────────────────────────────────────────────────────── lifecycle

    @Override
    public void close()
    {
        // Clears matchedId after releasing, so matchesDescriptor reports false from then on.
        connection.release();
        logger.dismiss();
        matchedId = null;
    }

    public void markDone() { done = true; }

    @Override
    public void cancel() { cancelled = true; }

    @Override
    public boolean isFinished() { return cancelled || done; }

    @Override
    public ProgressView getLogger() { return logger; }

    @Override
    public void setCancelled(boolean b) { cancelled = b; }

    @Override
    public boolean isCancelled() { return cancelled; }

    // ────────────────────────────────────────────────────── listener

    @Override
    public void clearListener(DiveComputerInterface l) { this.listener = null; }

    @Override
    public void setListener(DiveComputerInterface l) { this.listener = l; }

    // ────────────────────────────────────────────────────── IO

    @Override
    public boolean writeBytes(byte[] buffer, int len)
    {
        // Succeeds only if all len bytes go out within 100 ms; a partial write counts as failure.
        return (connection != null && connection.bulkWrite(buffer, len, 100) == len);
    }

    /**
     * Bulk read with the configured timeout. Marks the driver done
     * once the device reports that it is gone.
     */
    @Override
    public int readBytes(byte[] buffer, int len)
    {
        // -1 means there is no connection, which differs from a read of zero bytes.
        int rt = -1;
        if (connection != null)
        {
            rt = connection.bulkRead(buffer, len, readTimeout);
            // Checked after every read, even one that returned data, so a removed device ends the
            // session through isFinished().
            if(connection.isDeviceGone()) markDone();
        }
        return rt;
    }

    /**
     * Is this device an FTDI/Fusion chip? Reads string descriptor 2
     * and checks whether it contains "Fusion".
     */
    public static boolean isFusionChip(UsbDevice2 connection)
    {
        boolean ok=false;
        byte[] reply = new byte[40];
        int startMark=2;
        // Standard GET_DESCRIPTOR request. wValue 0x0302 is descriptor type 3 (string) in the high
        // byte and index 2 in the low byte.
        int rt = connection.controlTransfer(
                0x80,           // device-to-host, standard, device recipient
                0x06,           // bRequest
                0x0302,         // wValue
                0,
                reply,
                reply.length,
                100);

        if (rt > 0)
        {
            try
            {
                // A string descriptor begins with 2 header bytes, so the text starts at offset 2.
                // A 1-byte reply gives a negative length, which throws and leaves ok false.
                ok=new String(reply, startMark, rt-startMark, "UTF-16LE").contains("Fusion");
            }
            catch(Exception e)
            {
                // unreadable reply: not a Fusion chip
            }
        }
        return ok;
    }

    /**
     * Reads three string descriptors, then queries the status descriptor
     * selected by {@code kind}. If it reports "changed", a follow-up
     * request is sent.
     *
     * @return true if "changed" was reported.
     */
    public static boolean checkEepromChanged(UsbDevice2 connection, int kind)
    {
        // String kept in tmp
        byte[] tmp = new byte[40];

        // Read information
        try {
            int rc=0;
            // All three reads share tmp, so each reply overwrites the one before. Exceptions are
            // swallowed and the status query below runs anyway.
            rc = connection.controlTransfer(0x80, 6, 0x030A, 0,tmp, tmp.length, 100);
            if (rc > 0)
            {
                new String(tmp, 2, rc - 2, "UTF-16LE");
            }
            rc = connection.controlTransfer(0x80, 6, 0x030B, 0,tmp, tmp.length, 100);
            if (rc > 0)
            {
                new String(tmp, 2, rc - 2, "UTF-16LE");
            }
            rc = connection.controlTransfer(0x80, 6, 0x030C, 0,tmp, tmp.length, 100);
            if (rc > 0)
            {
                new String(tmp, 2, rc - 2, "UTF-16LE");
            }
        }
        catch(Exception e)
        {

        }
        int index;
        // Any kind other than 1, 2 or 3, including 0, selects the default index.
        switch (kind)
        {
            case 1:
                index=0x6FE7; break;
            case 2:
                index=0x96D2; break;
            case 3:
                index=0x69C3; break;
            default:
                index=0xAEF9; break;
        }
        boolean ok=false;
        int rc=0;
        rc=connection.controlTransfer(0x80, 0x06, 0x03A0, index, tmp, tmp.length, 100);
        // 0x10 bytes is 2 header bytes plus 14 bytes of UTF-16LE, which is exactly seven
        // characters, the length of "changed". Replies of any other length always count as not
        // changed.
        if (rc == 0x10)
        {
            try
            {
                ok= new String(tmp, 2, rc- 2, "UTF-16LE").equals("changed");
            }
            catch(Exception e)
            {
                return false;
            }
            if (ok)
            {
                try
                {
                    // The result of the follow-up transfer is ignored. It cannot change the return
                    // value.
                    connection.controlTransfer(0x80, 0x06, 0x03A2, 0x3CD5, tmp, tmp.length, 100);
                }
                catch(Exception e)
                {
                }
            }
        }
        else if (rc > 0)
        {
            try
            {
                new String(tmp, 2, rc- 2, "UTF-16LE");
            }
            catch(Exception e)
            {
            }
        }
        return ok;
    }

    /**
     * Default: subclasses override.
     */
    @Override
    public int attemptOpen(int baudRate, int deviceHeaderSize, int flag)
    {
        // 9500 is the status that callers treat as "opened, continue". Subclasses replace this
        // with a chip check and configuration.
        return 9500;
    }

    @Override
    public int openPort(int baudRate, int deviceHeaderSize, int flag)
    {
        cancelled = false;
        done=false;
        try
        {
            // Take the first supported ID that opens and accepts the listener.
            boolean rt = false;
            // Cleared first, so an open in which no ID succeeds leaves matchesDescriptor false.
            matchedId = null;
            // IDs are tried in array order and the first one that opens wins. If an ID opens but
            // attachListener fails, the method returns -1 at once and tries no later IDs.
            for (int i = 0; i < getSupportedIds().length; i++)
            {
                rt = connection.openByDescriptor(getSupportedIds()[i]);
                if (!rt)
                {
                    logger.appendLine(getModelName());

                    logger.showToast("check failed\n");
                    continue;
                }
                rt = rt & connection.attachListener(listener);
                if (!rt)
                {
                    return -1;
                }
                matchedId = getSupportedIds()[i];
                logger.appendLine(getModelName());
                logger.show();
                break;
            }

            // Reached when no ID opened, or the ID list is empty.
            if (!rt)
                return 9509;

            if (!initUsb())
            {
                logger.showToast("open: err clm\n");
                return 9509;
            }
            // The subclass status is returned unchanged; FtdiDriver, for example, can return 9500,
            // 9508 or 9509.
            int status = attemptOpen(baudRate, deviceHeaderSize, flag);

            logger.showToast(String.format("open init rt=%d %s\n", status, matchedId));
            return status;
        }
        catch(NoClassDefFoundError | NoSuchMethodError | Exception e)
        {
            // open failed
        }
        // Reached only through a caught Exception, NoClassDefFoundError or NoSuchMethodError. The
        // two errors are listed because they are not Exceptions.
        return 9501;
    }

    // ---- Boilerplate defaults ----
    @Override public boolean isReady() { return false; }
    @Override public int getLastStatus() { return -1; }
    @Override public void flush() {}
    @Override public int getActiveIndex() { return 0; }
    @Override
    public void setBreak(boolean val) {}
    @Override public void setDtr(boolean val) {}
    @Override public boolean isPending() { return false; }
    @Override public boolean isAborted() { return false; }

    @Override public String getName2() { return ""; }
}
