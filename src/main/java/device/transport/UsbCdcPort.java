/*
 * Configures a USB CDC serial device through BaseDriver. initUsb sets a pin state on the
 * connection and reports the endpoint layout, and attemptOpen sends a CDC line-coding request that
 * fixes the rate and the 8-bit, no-parity, one-stop-bit format. The first ID gets extra setup
 * requests and a higher rate before the line coding.
 */
package device.transport;

import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;
import app.transport.UsbTransport;

/*
 * USB CDC device link, matched by vendor/product IDs.
 */
public class UsbCdcPort extends BaseDriver {

    public static final String[] supportedIds = { "FFFF:0005", "2047:082B"};

    public UsbCdcPort(UsbDevice2 ch, ProgressView logger) {
        super(ch, logger);
    }

    @Override
    public void setListener(DiveComputerInterface state) {

    }

    @Override
    public void clearListener(DiveComputerInterface state) {

    }

    @Override
    public boolean initUsb() {
        // On success connection must be a UsbTransport, because the toast casts it to read the
        // endpoint count and addresses.
        boolean rc = connection.setPinState(10, true);
        if(rc)
            logger.showToast(String.format("cnt=%d EPin=%d EPout=%d \n", ((UsbTransport)connection).endpointCount,
                    ((UsbTransport)connection).inEndpoint.getAddress(), ((UsbTransport)connection).outEndpoint.getAddress()));
        else
            logger.showToast("clm failed\n");
        return rc;
    }

    @Override
    public String[] getSupportedIds() {
        return supportedIds;
    }

    @Override
    public int attemptOpen(int bit8, int parity, int presetId) {
        byte[] ldData = new byte[512];
        int baud = 115200;
        // Only the first ID gets 256000 baud and the extra setup; every other device is set to
        // 115200.
        if(matchesDescriptor(supportedIds[0])) {
            baud = 256000;
            // Standard GET_DESCRIPTOR requests for the device and configuration descriptors, then
            // SET_CONFIGURATION with value 2, then SET_CONTROL_LINE_STATE set to 2 and back to 0
            // after 20 ms.
            connection.controlTransfer(0x80, 0x06, 0x0100, 0, ldData, 512, 500);
            connection.controlTransfer(0x80, 0x06, 0x0200, 0, ldData, 512, 500);
            connection.controlTransfer(0x00, 0x09, 0x0002, 0, null, 0, 500);
            connection.controlTransfer(0x21, 0x0022, 0x0002, 0, null, 0, 500);
            try { Thread.sleep(20); } catch (Exception ex) { }
            connection.controlTransfer(0x21, 0x0022, 0x0000, 0, null, 0, 500);
        }
        // line coding: baud rate (little endian), 1 stop bit, no parity, 8 data bits
        ldData[0] = (byte) (baud & 0xFF);
        // ldData is reused after the descriptor reads; 256000 encodes as 00 E8 03 00 and 115200 as
        // 00 C2 01 00.
        ldData[1] = (byte) ((baud >> 8) & 0xFF);
        ldData[2] = (byte) ((baud >> 16) & 0xFF);
        ldData[3] = (byte) ((baud >> 24) & 0xFF);
        ldData[4] = 0; ldData[5] = 0; ldData[6] = 0x08;
        // SET_LINE_CODING carrying the 7-byte structure built above.
        connection.controlTransfer(0x21, 0x20, 0x0000, 0, ldData, 7, 500);

        // Returns 9500 whatever the control transfers report.
        return 9500;
    }

    @Override
    public String getModelName() {
        return "USBCDC";
    }
}
