package device.transport;

import app.dive.computers.ProgressView;
import app.transport.UsbTransport;

/**
 * USB-serial driver for FTDI FT232R-family chips.
 *
 * The IDs 10C4:EA60 and 066F:4210 are also listed, but they are only
 * accepted when the chip reports a Fusion product string.
 */
public class FtdiDriver extends BaseDriver
{
    /** Port values OR'd into the set-data request. */
    public static final int[] PORT_OFFSETS = {0, 256, 512};

    /**
     * Set on every probeChip call; isReady() reports it.
     */
    public boolean fusionChip = false;

    public final String[] supportedIds = {
            "0403:87D0",
            "0403:6001",
            "0403:6015",
            "0403:F460",
            "0403:F680",
            "10C4:EA60",
            "066F:4210"
    };

    public FtdiDriver(UsbDevice2 connection, ProgressView logger)
    {
        super(connection,logger);
    }

    @Override
    public boolean isReady() {
        return fusionChip;
    }

    @Override
    public void setBreak(boolean val)
    {
        connection.controlTransfer(
                0x40, 1, !val ? 0x202 : 0x200, 0, null, 0, 0);
    }

    @Override
    public void setDtr(boolean val)
    {
        connection.controlTransfer(
                0x40, 1, !val ? 0x101 : 0x100, 0, null, 0, 0);
        return;
    }

    @Override
    public String getModelName() {
        return "FT232R";
    }

    @Override
    public String[] getSupportedIds()
    {
        return supportedIds;
    }

    /**
     * FTDI-specific open: chip check (Fusion probe), then baud rate
     * and port selection.
     *
     * @param baudRate baud rate
     * @param modelNumber port index into {@link #PORT_OFFSETS}
     * @param terminator kind passed to {@link #probeChip}
     * @return new status
     */
    @Override
    public int attemptOpen(int baudRate, int modelNumber, int terminator)
    {
        // Check the chip before configuring it.
        int rt=probeChip(terminator);
        if (rt == 9500)
        {
            // Baud rate and port are configured only when the probe passes. With 9508 or 9509 the
            // chip is left unconfigured.
            setBaudRate(baudRate);
            // Select the interface/port
            connection.controlTransfer(
                    0x40,
                    4,
                    PORT_OFFSETS[modelNumber] | 8,
                    0,
                    null,
                    0,
                    0);
        }
        return rt;
    }


    @Override
    public int readBytes(byte[] buffer, int len)
    {
        int rt=super.readBytes(buffer, len);
        // Data is compacted in place; the write cursor always trails the read index. Example: a
        // 128-byte read keeps bytes 2–63 and 66–127, so it returns 124.
        if(rt>2)
        {
            // Drop the 2 status bytes that start every 64-byte packet
            int encIdx = 2;      // start of the current packet's data
            int datIdx = 0;      // write cursor
            int encLimit = 62;   // data bytes per packet

            for (int i = 2; i < rt; i++)
            {
                if (i == (encIdx + encLimit))
                {
                    encIdx = i + 2; // Jump to next packet's data
                    // Together with the loop's own i++, this skips both status bytes of the next
                    // packet.
                    i++;            // skip both status bytes
                    continue;
                }
                buffer[datIdx++] = buffer[i];
            }

            rt=datIdx;
        }
        else if(rt>=0)
            rt=0;

        return rt;
    }

    @Override
    public boolean initUsb()
    {
        boolean rt = super.initUsb();
        if (rt)
        {
            // The cast requires connection to be a UsbTransport; otherwise it throws
            // ClassCastException, which openPort maps to 9501.
            UsbTransport aUsb=((UsbTransport)connection);
            logger.showToast(String.format("cnt=%d EPin=%d EPout=%d \n",aUsb.endpointCount,aUsb.inEndpoint.getAddress(),aUsb.outEndpoint.getAddress()));
        }
        else
        {
            logger.showToast("clm failed\n");
        }
        return rt;
    }

    /** Sends reset requests with values 1 and 2 (both directions). */
    @Override
    public void flush()
    {
        connection.controlTransfer(0x40, 0, 1,
                0, null, 0, 0);
        connection.controlTransfer(0x40, 0, 2,
                0, null, 0, 0);
    }

    // Confirm it's an FTDI chip family + kick out non-FTDI
    public final int probeChip(int modelNumber)
    {
        fusionChip = isFusionChip(connection);

        if (!fusionChip)
        {
            // These two IDs are accepted only with a Fusion product string.
            if (matchedId.equals("10C4:EA60") || matchedId.equals("066F:4210"))
                return 9509;
        }

        // report fusion chip changes
        if (fusionChip && modelNumber >= 0)
        {
            if (checkEepromChanged(connection, modelNumber))
                return 9508;
        }
        return 9500;
    }

    public void setBaudRate(int baudRate)
    {
        // fraction-bit table
        int[] divisorFraction = {0, 3, 2, 4, 1, 5, 6, 7};

        // divisor in sixteenths, then halved to eighths, rounding up
        int sixteenths = 48000000 / baudRate;
        int eighths;
        if ((sixteenths & 1) != 0) {
            eighths = sixteenths / 2 + 1;
        } else {
            eighths = sixteenths / 2;
        }
        // Values above 0x20000 are masked to 17 bits.
        if (eighths > 0x20000) {
            eighths &= 0x1FFFF;
        }

        // integer part plus the fraction bits
        int value = eighths >> 3 | divisorFraction[eighths & 7] << 14;

        connection.controlTransfer(
                0x40,
                3,
                value,
                0,
                null,
                0,
                0);
        logger.showToast(String.format("bd=0x%X\r\n", value));
    }

}
