package device.transport;

import app.dive.computers.DiveComputerInterface;

public interface UsbDevice2 {
    /**
     * USB control transfer (EP0, synchronous).
     * Used for: FTDI control commands, PL2303 control commands,
     * CP210X control commands, descriptor reads.
     *
     * @param requestType bmRequestType
     * @param request     bRequest
     * @param value       wValue parameter
     * @param index       wIndex parameter
     * @param buffer      data buffer, or null
     * @param len         buffer length
     * @param timeout     timeout in ms
     * @return bytes transferred
     */
    int controlTransfer(int requestType, int request, int value, int index,
                        byte[] buffer, int len, int timeout);
    /** Bulk write.
     * @param buffer
     * @param len
     * @param timeout
     */
    int bulkWrite(byte[] buffer, int len, int timeout);

    /** Releases the device.
     */
    void release();

    /**
     * Opens the device matching a "VID:PID" descriptor ID.
     */
    boolean openByDescriptor(String vidPid);

    /**
     * Prepares the port for use.
     * @param endpoint
     */
    boolean resetPort(int endpoint);

    /** Blocking bulk read.
     * @param buffer     data buffer
     */
    int bulkRead(byte[] buffer, int len, int timeout);

    /**
     * BaseDriver.readBytes polls this after every bulk read to mark the driver done.
     */
    boolean isDeviceGone();
    boolean setPinState(int mask, boolean enable);
    boolean setControlLine(int line, boolean enable);
    /**
     * If this returns false, BaseDriver.openPort returns -1 without trying further IDs.
     */
    boolean attachListener(DiveComputerInterface listener);
}
