/*
 * Runs a query-and-download exchange with a dive computer over the port DeviceChain picked.
 * readInto starts a DeviceThread on the chain's active link and resends this object's frame until
 * onStarted reports an acknowledgement. It then waits until markDone is called, the link goes idle
 * or the chain finishes. onStarted resets the stage counter and sends the first command. Each
 * later response passes through onData, which parses model, serial, device clock and payload
 * length at fixed stages and sends the next command. After that it copies payload frames into the
 * packet's data buffer. State such as stage, acked, done and bytesReceived is shared between the
 * caller's thread in readInto and the callbacks.
 */
package device.transport;

import android.util.Log;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import app.dive.computers.DiveComputerBase;
import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;
import dive.link.DeviceThread;
import dive.link.MessageHandler;
import dive.link.OutgoingFrame;
import dive.link.Reading;

import java.util.Hashtable;
import java.util.Vector;

public class DeviceProtocol extends MessageHandler implements PortReader, SerialDriver, OutgoingFrame {

	public DeviceChain chain;

	@Override
	public boolean isReady() {
		return chain.isReady();
	}

	public int ackCounter;
	public byte cmdAck[] = new byte[] {0, 28, 16, 39, 0, 0};
	public byte cmdStart[] = new byte[] {0, 27};
	public byte cmdQueryModel[] = new byte[] {0, 16};
	public byte cmdQuerySerial[] = new byte[] {0, 20};
	public byte cmdQueryTime[] = new byte[] {0, 26};
	public byte cmdSetTime[] = new byte[] {0, (byte) 0xc6, 0, 0, 0, 0, 16, 39, 0, 0};
	public byte cmdSetTimeAlt[] = new byte[] {0, (byte) 0xc4, 0, 0, 0, 0, 16, 39, 0, 0};
	/**
	 * Indexed as stage>>1 in onData. Stage 2 sends cmdAck, 4 cmdQueryModel, 6 cmdQuerySerial, 8
	 * cmdQueryTime, 10 cmdSetTime and 12 cmdSetTimeAlt. Index 0 is sent by onStarted.
	 */
	public byte[] commands[] = new byte[][] {
		cmdStart,
		cmdAck,
		cmdQueryModel,
		cmdQuerySerial,
		cmdQueryTime,
		cmdSetTime,
		cmdSetTimeAlt
	};
	public ProgressView listener = null;
	public int stage = 0;

	// Query response
	public int model = 0;
	public int serial = 0;
	public int deviceTime = 0;
	public int hostTime = 0;
	public int dataLength = 0;
	public int bytesReceived = 0;
	public int lastActivity;
	public DiveComputerBase packet;
	
	/**
	 * Static, so all instances share one poll thread. readInto creates it only when null and sets
	 * it back to null after joining it.
	 */
	public static DeviceThread pollThread = null;
	public boolean acked = false;
	public boolean done = true;

	public int retries = 5;

	public Hashtable seen = new Hashtable();
	
	/**
	 * These getters return the values parsed in onData rather than port settings: bytes received,
	 * host time, device time, serial and model.
	 */
	@Override
	public int getTimeout() {
		return bytesReceived;
	}

	@Override
	public int getParity() {
		return hostTime;
	}

	@Override
	public int getStopBits() {
		return deviceTime;
	}

	@Override
	public int getDataBits() {
		return serial;
	}

	@Override
	public int getBaudRate() {
		return model;
	}

	public DeviceProtocol(UsbDevice2 dev, ProgressView listener) {
		chain = new DeviceChain(dev);

		this.listener = listener;
		chain.setCallback(listener);

		acked = false;
		done = true;

        DateTime dt = new DateTime();
		dt.year = 2000;
		dt.month = 1;
		dt.dayOfMonth = 1;
		dt.second = 0;
		dt.minute = 0;
		dt.hour = 0;
	}

	@Override
	public int readInto(DiveComputerBase packet, byte[] queryData, int dateTime) {
		int ret;

		this.packet = packet;

		acked = false;
		done = false;
		bytesReceived = 0;
		retries = 5;
		serial = 0;

		// Stored for onData, which passes it to setDeviceTime at stage 10 to fill the set-time
		// commands.
		requestedDateTime = dateTime;
		
		if (pollThread == null) {
			pollThread = new DeviceThread(chain.getActive());
			pollThread.start();
			pollThread.register(pollThread.nextSequence(), this);
			pollThread.setPriority(Thread.MAX_PRIORITY);
		}
		
		// Sends this frame and sleeps 4000 ms per attempt, so with retries at 5 this waits at most
		// about 20 seconds. An acknowledgement during a sleep ends the loop after that attempt's
		// decrement, leaving for example 4 retries.
		while (!acked
				&& retries > 0
				&& !chain.isFinished()) {
			pollThread.send(this);

			try { 
				Thread.sleep(4000); 
			} catch (Exception e) { }

			--retries;
		}

	  	int maxIdle = 10;

		// retries is not decremented here, so this loop runs only if the acknowledgement came
		// before retries reached 0. It then polls every 500 ms until done is set, the time since
		// the last onData call reaches maxIdle, or the chain finishes.
		while (!done 
				&& retries > 0
				&& ((TimeUtil.currentLocalTimestamp()-lastActivity) < maxIdle)
				&& !chain.isFinished()) { 
			try { 
				Thread.sleep(500); 
			} catch (Exception e) { }
		}

		// The thread is flushed, halted and joined before the static field is cleared, so the next
		// readInto starts a fresh thread on the then-active link.
		pollThread.flush();
		pollThread.halt();
		
		try {
			pollThread.join();
		} catch (Exception e) {}
		
		pollThread = null;
		
		// Gives 9500 only when the download was marked done and retries remained, and 9509
		// otherwise. retries is then zeroed.
		ret = (retries > 0 && done) ? 9500 : 9509;
		
		retries = 0;

		return ret;
	}

	@Override
	public void close() {
		chain.close();
	}

	@Override
	public void setListener(DiveComputerInterface _listener) {
		chain.setListener(_listener);
	}

	@Override
	public void setBreak(boolean _break) {
		chain.setBreak(_break);
	}

	@Override
	public void setDtr(boolean dtr) {
		chain.setDtr(dtr);
	}

	public int requestedDateTime;

	public void setDeviceTime(int seconds) {
		int deviceHalfSeconds = 0;
		
		// A non-positive time leaves deviceHalfSeconds at 0, so the set-time commands carry zero.
		if (seconds > 0) {
			// Most models take half-seconds since 2000 derived from the requested time. For
			// example, 631152010 gives (10)*2 = 20.
			if (model != 0x10
				 && model != 0x14
				 && model != 0x18
				 && model != 0x1c
				 ) {
				deviceHalfSeconds = (seconds-631152000)*2; // Seconds Since 2000	
		        
		        Log.i("sethalf", String.format("secondsSince_1_1_2000=%d, dateTime=%d, halfSecondsSince2000=%d", 631152000, seconds, deviceHalfSeconds));
			} else {
				// Models 0x10, 0x14, 0x18 and 0x1c instead shift the device's own clock reading by
				// the gap between host time and the requested time. For example, hostTime 1000,
				// seconds 990 and deviceTime 5000 give delta 10 and 5000-20 = 4980.
				int delta = hostTime-seconds;
				
				deviceHalfSeconds = ((deviceTime-2*delta));
			}
		}

		// Writes the value little-endian into bytes 2 to 5 of both set-time commands. Their other
		// bytes are left unchanged.
		cmdSetTime[2] = cmdSetTimeAlt[2] = (byte) (deviceHalfSeconds & 0xff);
		cmdSetTime[3] = cmdSetTimeAlt[3] = (byte) ((deviceHalfSeconds>>8) & 0xff);
		cmdSetTime[4] = cmdSetTimeAlt[4] = (byte) ((deviceHalfSeconds>>16) & 0xff);
		cmdSetTime[5] = cmdSetTimeAlt[5] = (byte) ((deviceHalfSeconds>>24) & 0xff);
	}

	@Override
	public void onData(byte[] buffer) {
		lastActivity = TimeUtil.currentLocalTimestamp();

		// Stages 1 to 12 are the query phase, and each response advances the stage by one. Any
		// frame after stage 12 is payload.
		if (stage < 12) {
			stage++;

			ackCounter = 0;

			if (stage == 6 && buffer.length >= 2) {
				model = buffer[1]&0xff;
				Log.i("irda", String.format("Model=%X", model));
			} else if (stage == 8 && buffer.length >= 5) {
				// Bytes 1 to 4 are little-endian. For example, 01 02 03 04 gives 0x04030201. The
				// same layout is used for device time and data length.
				serial = buffer[4]&0xff;
				serial <<= 8; 
				serial += buffer[3]&0xff;
				serial <<= 8; 
				serial += buffer[2]&0xff;
				serial <<= 8; 
				serial += buffer[1]&0xff;

				listener.setMessage(" (" + packet.getModelName(model, serial) + ")");

				Log.i("irda", String.format("serial=%d", serial));
			} else if (stage == 10 && buffer.length >= 5) {
				deviceTime = buffer[4]&0xff;
				deviceTime <<= 8; 
				deviceTime += buffer[3]&0xff;
				deviceTime <<= 8; 
				deviceTime += buffer[2]&0xff;
				deviceTime <<= 8; 
				deviceTime += buffer[1]&0xff;

				Log.i("data", String.format("devtime=0x%X", deviceTime));

				// Recorded together with the device clock so the alternative branch of
				// setDeviceTime can compute its delta. It must run before the cmdSetTime send at
				// the end of this stage.
				hostTime = TimeUtil.currentLocalTimestamp();
				
				setDeviceTime(requestedDateTime);
			} else if (stage == 12 && buffer.length >= 5) {
				dataLength = buffer[4]&0xff;
				dataLength <<= 8; 
				dataLength += buffer[3]&0xff;
				dataLength <<= 8; 
				dataLength += buffer[2]&0xff;
				dataLength <<= 8; 
				dataLength += buffer[1]&0xff;

				Log.i("data", String.format("len=%d", dataLength));
				// The upper bound keeps dataLength+8 from overflowing int. A zero, negative or too
				// large length resets the transport and returns without sending the next command.
				if (dataLength > 0 && dataLength <= Integer.MAX_VALUE - 8) {
					packet.allocateData(dataLength+4+4);
				} else {
					transport.reset();
					return;
				}
			}

			// Every second response sends the next command of the sequence
			if ((stage&1) == 0)
				transport.sendFrame(commands[stage>>1]);
			
			return;
		} 
		
		// The first byte of each payload frame is skipped. If the copy would run past packet.data,
		// the exception is swallowed and those bytes are lost, but bytesReceived still advances.
		try {
			// Copy into baseprotocol buffer
			System.arraycopy(buffer, 1, packet.data, bytesReceived, buffer.length-1);
		} catch (Exception e) {}

		bytesReceived += buffer.length-1;

		// After every second payload frame, a one-byte frame holding the counter value (always 2)
		// is sent and the counter restarts.
		if (((++ackCounter) & 1) == 0) {
			byte[] abort = new byte[] {(byte)ackCounter};
			transport.sendFrame(abort);
			ackCounter = 0;
		}

		// Percentage of the packet's allocated size. For example, 500 of 1000 bytes gives 50.
		listener.setProgress(bytesReceived*100/packet.getDataSize());

		// Completion is dataLength plus 4 bytes. Reaching or passing it resets the transport.
		if (bytesReceived >= (dataLength + 4))
			transport.reset();
	 }
	
	@Override
	public void markDone() {
		done = true;			
	}

	@Override
	public void sendPing() {
		transport.writeByte((byte) 1);
	}

	@Override
	public void onStarted(byte[] buffer) {
		// Marks the acknowledgement that ends readInto's resend loop and restarts the stage
		// sequence with cmdStart.
		acked = true;

		stage = 0;
		transport.sendFrame(commands[0]);
	}	

	@Override
	public void cancel() {
		chain.cancel();
	}

	@Override
	public void setCancelled(boolean canceled) {
	}

	@Override
	public void flush() {
		chain.flush();
	}

	@Override
	public boolean isFinished() {
		return chain.isFinished();
	}

	@Override
	public boolean isCancelled() {
		return chain.isCancelled();
	}

	@Override
	public void onDevicesFound(Vector devices) {
		int cnt = devices.size();
		
		Reading next = null;
		
		for (int i=0; i<cnt; i++) {
			next = (Reading) devices.elementAt(i);
			
			String key = next.getAddress();
			
			// Addresses are recorded in seen only once. Later duplicates are ignored.
			if (!seen.containsKey(key))
				seen.put(key, "x");
		}
		
		// Only the frame of the last reading in the vector is sent. An empty vector sends nothing.
		if (next != null)
			transport.sendFrame(next.getFrame());
	}

	@Override
	public int getActiveIndex() {
		return 0;
	}

	@Override
	public ProgressView getLogger() {
		return listener;
	}

	@Override
	public int getLastStatus() {
		return -1;
	}
	
	@Override
	public boolean isPending() {
		return false;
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
		return chain.openPort(baud, parity, stopbits);
	}
	
	@Override
	public void setReadTimeout(int milliseconds) {
		chain.setReadTimeout(milliseconds);
	}

	@Override
	public boolean writeBytes(byte[] buffer, int size) {
		return chain.writeBytes(buffer, size);
	}

	@Override
	public int readBytes(byte[] buffer, int size) {
		return chain.readBytes(buffer, size);
	}

	@Override
	public int attemptOpen(int baud, int parity, int stopbits) {
		return 9500;
	}

	@Override
	public void clearListener(DiveComputerInterface listener) {
		chain.clearListener(listener);
	}
}
