/*
 * Drives a PL-2303 bridge through BaseDriver's open path with no chip probe, since attemptOpen is
 * not overridden and the base returns 9500.
 */
package device.transport;

import app.dive.computers.ProgressView;

/**
 * USB-serial driver for Prolific PL-2303-family chips (067B:2303).
 */
public class Pl2303Driver extends BaseDriver
{
    public static final String[] SUPPORTED_IDS = {
            "067B:2303",
    };

    /**
     * Holds both line bits, so each request resends the other line's state; for example,
     * setDtr(false) then setBreak(false) leaves 0x03.
     */
    public int controlFlags = 0;

    public Pl2303Driver(UsbDevice2 connection, ProgressView logger) {
        super(connection,logger);
    }

    // ─────────────────────────────────────────────────── BaseDriver abstracts

    @Override
    public void setBreak(boolean val)
    {
        if (!val) controlFlags |= 0x02;
        else controlFlags &= ~0x02;
        connection.controlTransfer(
                (byte) 0x21, (byte) 0x22, controlFlags, 0, null, 0, 100);
    }

    @Override
    public String getModelName() {
        return "PL2303";
    }


    @Override
    public void setDtr(boolean val)
    {
        if (!val) controlFlags |= 0x01;
        else controlFlags &= ~0x01;
        connection.controlTransfer(
                (byte) 0x21, (byte) 0x22, controlFlags, 0, null, 0, 100);
    }

    @Override
    public String[] getSupportedIds()
    {
        return SUPPORTED_IDS;
    }

    /**
     * Does nothing; no control request is sent.
     */
    @Override
    public void flush()
    {
    }

}
