/*
 * Drives a CP210x-style bridge through BaseDriver's open sequence. openPort matches 10C4:EA60,
 * then attemptOpen runs probeChip and configures the chip with vendor control requests only on
 * status 9500. Line, break and flush settings are each single control transfers with request type
 * 0x40.
 */
package device.transport;

import app.dive.computers.ProgressView;
import app.transport.UsbTransport;

/**
 * USB-serial driver for CP210x-family chips (10C4:EA60).
 */
public class MaresDriver extends BaseDriver
{


    public static final String[] SUPPORTED_IDS = {
            "10C4:EA60",
    };

    public MaresDriver(UsbDevice2 connection, ProgressView logger) {
        super(connection,logger);
    }


    /**
     * Returns 9508 when the descriptor probe finds a Fusion chip, modelNumber is non-negative and
     * checkEepromChanged reports a change. Otherwise it returns 9500, unless a non-Fusion chip
     * matched one of the listed IDs, which gives 9509. matchedId must already be set by openPort,
     * or equals throws.
     */
    public final int probeChip(int modelNumber)
    {
        boolean rt=isFusionChip(connection);
        if (!rt)
        {
            // If it's a known FTDI chip but sniff failed, refuse now.
            if (matchedId.equals("066F:4210") || matchedId.equals("0403:87D0") || matchedId.equals("0403:6001"))
                return 9509;
        }

        // report fusion chip changes
        if (rt && modelNumber >= 0)
        {
            if (checkEepromChanged(connection, modelNumber))
                return 9508;
        }
        return 9500;
    }
    // ─────────────────────────────────────────────────── BaseDriver abstracts

    @Override
    public void setBreak(boolean val)
    {
        // val false sends 0x202 and true sends 0x200 with request 7. setDtr below uses 0x101 and
        // 0x100 the same way.
        if (connection != null)
            connection.controlTransfer(
                    0x40,
                    7,
                    !val ? 0x202 : 0x200,
                    0, null, 0, 0);
    }

    @Override
    public boolean initUsb()
    {
        boolean rt = super.initUsb();
        if (rt)
        {
            // Assumes connection is a UsbTransport; any other UsbDevice2 throws ClassCastException
            // here.
            UsbTransport aUsb=((UsbTransport)connection);
            logger.showToast(String.format("cnt=%d EPin=%d EPout=%d \n",aUsb.endpointCount,aUsb.inEndpoint.getAddress(),aUsb.outEndpoint.getAddress()));

        }
        else {
            logger.showToast("clm failed\n");
        }

        return rt;
    }


    @Override public void flush()
    {
        connection.controlTransfer(0x40, 18,
                15, 0, null, 0, 0);
    }


    @Override public String[] getSupportedIds()
    {
        return SUPPORTED_IDS;
    }

    @Override
    public void setDtr(boolean val)
    {
        if (connection != null)
            connection.controlTransfer(
                    0x40,
                    7,
                    !val ? 0x101 : 0x100,
                    0, null, 0, 0);
    }

    /** Per-port values sent with request 3. */
    public static final int[] PORT_BASES = {0x000, 0x010, 0x020};

    @Override
    public String getModelName() {
        return "Mares210x";
    }

    @Override
    public int attemptOpen(int baudRate, int deviceHeaderSize, int protocolType)
    {
        // Check the chip, then enable the interface, set the baud rate
        // and send the port value.
        int rt=probeChip(protocolType);
        if (rt == 9500)
        {
            connection.controlTransfer(0x40, 0, 1, 0, null, 0, 0);

            byte[] dataBuf = new byte[4];
            // The baud rate goes out little-endian, so 9600 (0x2580) becomes bytes 0x80, 0x25,
            // 0x00, 0x00.
            dataBuf[0] = (byte) (baudRate & 0xFF);
            dataBuf[1] = (byte) ((baudRate >> 8) & 0xFF);
            dataBuf[2] = (byte) ((baudRate >> 16) & 0xFF);
            dataBuf[3] = (byte) ((baudRate >> 24) & 0xFF);
            connection.controlTransfer(0x40, 30, 0, 0, dataBuf, 4, 0);


            // deviceHeaderSize indexes PORT_BASES, so only 0 to 2 work; for example, 1 gives 0x010
            // | 0x800 = 0x810.
            connection.controlTransfer(0x40, 3, PORT_BASES[deviceHeaderSize] | 0x800, 0, null, 0, 0);
        }
        return rt;
    }

}
