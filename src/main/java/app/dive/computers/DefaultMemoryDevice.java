/*
 * A MaresPuckDevice variant whose serial number is the 32-bit value read at byte 4 of data.
 */
package app.dive.computers;

import device.transport.SerialDriver;

public class DefaultMemoryDevice extends MaresPuckDevice {
    
    public DefaultMemoryDevice(SerialDriver port) {
        super(port);
    }

    @Override
    public int getSerialNumber () {
        return readUInt32 (data, 4);
    }

}
