/*
 * Declares connection state, reset, name and mode calls for a device.
 */
package device.transport;

public interface DeviceHandle
{
    boolean isConnected();
    void reset();
    String getDeviceName();
    void setMode(int mode);
}
