/*
 * Exchanges ASCII hex frames with a device: buildRequest writes a 12-byte request framed by '<'
 * and '>' with a two-digit checksum, and readData sends it, collects the hex reply, verifies its
 * checksum and decodes the payload into a caller's array. Short or mismatched replies are retried
 * after a short pause.
 */
package app.dive.computers;

import com.brilalix.divemateusb.R;

import device.transport.SerialDriver;

public abstract class PacketProtocol extends DiveComputerBase {

	public byte 		rxBuffer[] = new byte[270];
	public byte 		lineEnd[] = {0xD, 0xA};
	public byte 		cmdBuffer[] = new byte[12];

	/**
	 * Static, so a change made through any subclass affects every instance.
	 */
	public  static int maxAttempts = 4;
	public  static int maxEmptyReads = 10;
	public boolean longHeader = false;
	
	public PacketProtocol(SerialDriver dev) {
		super(dev);
	}

	/**
	 * Returns -1 when no valid reply arrives, else the number of bytes decoded into dest from
	 * address; a valid reply has more than 12 bytes and a matching checksum.
	 */
	public int readData(int cmd, int address, byte[] dest, int len) {
		int n = 0, r = -1;
		byte[] buf = rxBuffer;

		if (isTestMode())
			return len;
		
		buildRequest(cmd, len);
		
		int attempts = 0;
		int emptyReads = 0;
		int b;
		byte cs;
		byte cr;
		do {
			if (attempts > 0)
				pause(20);
			
			port.flush();
			port.writeBytes(cmdBuffer, cmdBuffer.length);
			attempts++;

			n = emptyReads = 0;
			int bufLen;
			do {
				bufLen = port.readBytes(readBuffer, readBuffer.length);
				
				if (bufLen > 0) {
					for (int i = 0; i < bufLen; i++)
						buf[n + i] = readBuffer[i];
					n += bufLen;
				}
				else {
					emptyReads++;
				}
			} while (!port.isFinished() && bufLen >= 0 && n < ((longHeader ? 12 : 0) + len * 2 + 4) && emptyReads <= maxEmptyReads);
	
			// b is where the reply frame starts: len * 2 hex digits plus four framing and checksum
			// characters, counted back from the end.
			b = n - (len * 2 + 4);
			cs = 0;
			cr = 1;
			
			try {
				cs = checksum(buf, b, n);
				// The checksum is the two hex digits just before the closing '>'.
				cr = (byte) parseHexByte(buf, n - 3);
			} catch (Exception e) {
				// malformed response: keep the defaults so the read is retried
			}
		} while (!port.isFinished() && (n <= 12 || cs != cr) && attempts <= maxAttempts);

		if (!port.isFinished() && (n > 12)&& (cs == cr)) {
			r = 0;
	
			writeDump(buf, 0, n);
			writeDump(lineEnd, 0, lineEnd.length);
			
			for (int i = 0; i < n && i < len; i++) {
				dest[i + address] = (byte) parseHexByte(buf, b + i * 2 + 1);
				r++;
			}
			
			writeDump(dest, address, r);		
		}
		return r;
	}

	public void buildRequest(int cmd, int len) {
		cmdBuffer[0] = '<';
		cmdBuffer[1] = '5';
		cmdBuffer[2] = '1';
		writeHexByte(cmd & 0xff, cmdBuffer, 3);
		writeHexByte((cmd >> 8) & 0xff, cmdBuffer, 5);
		writeHexByte(len & 0xff, cmdBuffer, 7);
		cmdBuffer[9] = '0';
		cmdBuffer[10] = '0';
		cmdBuffer[11] = '>';

		// Bytes 9-10 hold '0' placeholders; the checksum covers only bytes 1-8 and is then written
		// over them.
		writeHexByte(checksum(cmdBuffer, 0, cmdBuffer.length) & 0xff, cmdBuffer, 9);
	}

	public byte checksum(byte[] buf, int off, int len) {
		byte s = 0;
		
		if (off < 0)
			off = 0;

		if (buf[off + 0] != '<')
			return 0;

		do {
			off++;
			// Sums bytes after '<' up to the one two places before '>', which leaves out the
			// checksum digits.
			if (buf[off + 2] == '>' || off >= len)
				break;
			
			s = (byte) (s + buf[off]);
		} while (off < len);
		
		return s;
	}

	@Override
	public boolean needsPreparation() {

		return !port.isAborted() && ! port.isPending();
	}
	
	@Override
	public int getPreparationMessageId() {
		return R.string.dlg_preparemaresm1;
	}
}
