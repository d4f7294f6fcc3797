/*
 * A MaresPuckDevice variant that reads its serial number as 32 bits at byte 4 and reports
 * 1024*1024 = 1048576 bytes of memory.
 */
package app.dive.computers;

import device.transport.SerialDriver;

public class LargeMemoryDevice extends MaresPuckDevice {
    
    public LargeMemoryDevice(SerialDriver port) {
        super(port);
    }

    @Override
    public int getSerialNumber () {
        return readUInt32 (data, 4);
    }

    @Override
    public int getMemorySize () { return  1024 * 1024; }

}
