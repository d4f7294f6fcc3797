/*
 * Puts three port implementations built on the same UsbDevice2 behind one SerialDriver. openPort
 * tries them in a fixed order (primary, then secondary, then tertiary) and keeps the first one
 * that returns 9500 in active. Later calls such as isFinished, close and cancel go to active. Most
 * other methods return fixed values and do no I/O. setCallback passes one ProgressView to all
 * three ports, so whichever port wins reports to the same view.
 */
package device.transport;

import dive.link.Link;
import app.dive.computers.ProgressView;
import app.dive.computers.DiveComputerInterface;

public class DeviceChain implements SerialDriver {

	/**
	 * Holds the port that openPort picked. It stays null until the first openPort call, and the
	 * null checks below cover that window.
	 */
	public Link active;
	public IrdaStirPort primary;
	public FramedSerialPort secondary;
	public IrdaBridgePort tertiary;
	public ProgressView callback = null;

	public DeviceChain(UsbDevice2 dev) {
		primary = new IrdaStirPort(dev);
		secondary = new FramedSerialPort(dev);
		tertiary = new IrdaBridgePort(dev);
	}

	@Override
	public boolean isReady() {
		// Reports only the tertiary port's connection state, whichever port is active.
		return tertiary.isConnected();
	}

	@Override
	public int attemptOpen(int baud, int parity, int stopbits) {
		return 9500;
	}
	
	@Override
	public boolean writeBytes(byte[] buffer, int size) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return (active == null) ? true : active.isReady();
	}
	
	public Link getActive() {
		return active;
	}

	@Override
	public int readBytes(byte[] buffer, int size) {
		return -1;
	}

	@Override
	public void close() {
		if (active != null)
			active.connect();
	}

	@Override
	public void cancel() {
		if (active != null)
			active.disconnect();
	}

	@Override
	public void setCancelled(boolean canceled) {
	}

	@Override
	public void flush() {
	}

	@Override
	public boolean isFinished() {
		// Counts as finished while no port has been opened. DeviceProtocol's wait loops stop as
		// soon as this returns true.
		return (active == null) ? true : active.hasData();
	}

	@Override
	public int getActiveIndex() {
		return 0;
	}

	@Override
	public boolean isPending() {
		return false;
	}

	public void setCallback(ProgressView listener) {
		callback = listener;
		primary.setListener(listener);
		secondary.setListener(listener);
		tertiary.setListener(listener);
	}

	@Override
	public ProgressView getLogger() {
		return callback;
	}

	@Override
	public void clearListener(DiveComputerInterface listener) {
	}

	@Override
	public boolean isAborted() {
		return false;
	}

	@Override
	public String getName2() {
		return "";
	}

	@Override
	public int openPort(int baud, int parity, int stopbits) {
		int ret;
		// Set before any attempt, so active is primary even when all three ports fail. After any
		// openPort call active is non-null, which is what DeviceProtocol.readInto passes to its
		// poll thread.
		active = primary;
		
		ret = primary.tryOpen(baud, parity, stopbits);
			
		if (ret == 9500) {
			active = primary;
		} else {
			ret = secondary.tryOpen(baud, parity, stopbits);

			if (ret == 9500) {
				active = secondary;
			} else {
				ret = tertiary.tryOpen(baud, parity, stopbits);
					
				if (ret == 9500)
					active = tertiary;
			}
		}

		return ret;
	}
	
	@Override
	public void setReadTimeout(int milliseconds) {
	}

	@Override
	public void setDtr(boolean dtr) {
	}

	@Override
	public void setListener(DiveComputerInterface listener) {
	}

	@Override
	public int getLastStatus() {
		return -1;
	}

	@Override
	public void setBreak(boolean breakState) {
	}
}
