/*
 * Declares reading into a buffer for a given dive computer, plus queries for readiness, timeout
 * and line settings.
 */
package device.transport;

import app.dive.computers.DiveComputerBase;

/**
 * Interface for reading from serial/USB ports.
 */
public interface PortReader
{
    int readInto(DiveComputerBase diveComputerBase, byte[] buffer, int len);
    boolean isReady();
    int getTimeout();
    int getBaudRate();
    int getDataBits();
    int getStopBits();
    int getParity();
}
