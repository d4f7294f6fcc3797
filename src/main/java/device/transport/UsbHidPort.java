/*
 * Configures a USB device through BaseDriver, matched against three vendor:product IDs; initUsb
 * sets pin 3 on the connection and on success shows the endpoint count and addresses.
 */
package device.transport;

import app.dive.computers.ProgressView;
import app.transport.UsbTransport;

/*
 * UsbHidPort device link, matched by vendor/product IDs.
 */
public class UsbHidPort extends BaseDriver {

    public static final String[] supportedIds = { "C251:2006", "1493:0030", "1493:0033"};

    public UsbHidPort(UsbDevice2 ch, ProgressView logger) {
        super(ch, logger);
    }

    @Override
    public boolean initUsb() {
        // The toast casts connection to UsbTransport, so a successful call needs that type.
        boolean rc = connection.setPinState(3, true);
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
        return "USBHID";
    }

}
