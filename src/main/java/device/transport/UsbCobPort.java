package device.transport;

import app.dive.computers.ProgressView;
import app.transport.UsbTransport;

/*
 * UsbCobPort - USB device link matched by vendor/product IDs.
 */
public class UsbCobPort extends BaseDriver {

    public static final String[] supportedIds = { "0471:0888"};

    public UsbCobPort(UsbDevice2 ch, ProgressView logger) {
        super(ch, logger);
    }

    @Override
    public boolean initUsb() {
        // On success connection must be a UsbTransport, because the toast casts it.
        boolean rc = connection.setControlLine(0, false);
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
    public String getModelName() {
        return "USBCob";
    }

    @Override
    public boolean writeBytes(byte[] buf, int count) {
        if(connection == null) return false;
        // a null buffer sends a vendor request selected by count instead of data
        if(buf == null) {
            // count 0 sends request 0x09 and any other count sends 0x0A; the transfer result is
            // not checked, and true is returned.
            connection.controlTransfer(0x40, (count == 0) ? 0x09 : 0x0A, 0x0000, 0x0000, null, 0, 500);
            return  true;
        }
        // Otherwise the result is true only when one bulk write with a 100 ms timeout sends all
        // count bytes.
        int n = connection.bulkWrite(buf, count, 100);
        return n == count;
    }
}
