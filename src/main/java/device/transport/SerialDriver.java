/*
 * Sets the common contract for the chip drivers and composites. openPort finds and opens a device
 * and returns a status, after which reads, writes and line control act on it until close.
 */
package device.transport;

import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;

public interface SerialDriver
{
    /**
     * In the shown drivers, openPort itself calls attemptOpen after the device is opened and
     * initialised.
     */
    int attemptOpen(int baudRate, int modelNumber, int startMode);

    int openPort(int baudRate, int modelNumber, int startMode);

    boolean isReady();

    int getLastStatus();

    void cancel();

    void setCancelled(boolean cancelled);

    boolean isCancelled();

    boolean isFinished();

    void close();

    void setListener(DiveComputerInterface dc);

    boolean writeBytes(byte[] buffer, int len);

    /**
     * Read bytes from the device into <code>buffer</code> and return
     * the number of bytes read.
     */
    int readBytes(byte[] buffer, int len);

    ProgressView getLogger();

    void setReadTimeout(int ms);

    void clearListener(DiveComputerInterface dc);

    void setBreak(boolean b);

    void setDtr(boolean b);

    String getName2();

    void flush();

    int getActiveIndex();

    boolean isPending();
    boolean isAborted();
}
