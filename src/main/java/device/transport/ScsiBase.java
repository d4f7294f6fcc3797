/*
 * Speaks the USB mass-storage Bulk-Only protocol over a SerialDriver. Each SCSI command is packed
 * into a 31-byte command block wrapper, written to the transport, then followed by a data-phase
 * read and a 13-byte status read. readCapacity fills blockSize, and readBlock uses it as the
 * transfer length of a one-block READ(10). invalidate resets blockSize so the next access reads it
 * again.
 */
package device.transport;

import java.nio.ByteBuffer;

public class ScsiBase {

	// CBW = 31 bytes
	
	public class CommandBlockWrapper {
	
		public int signature;						// 0000: signature
		public int tag;							// 0004: tag 
		public int dataLength;						// 0008: data phase length in bytes
		public int flags;							// 000C: Direction
		public byte lun;							// 000D: Target lun
		public byte commandLength;					// 000E: command phase length
		public byte command[] = new byte[16];		// 000F: SCSI command
		
		/**
		 * Writes the low nbytes of value least-significant first. For example, 0x20304050 over 4
		 * bytes gives 50 40 30 20.
		 */
		public final void writeLe(int value, int nbytes, byte[] buf, int offset) {
			for (int x = 0; x < nbytes; x++) {
				buf[offset+x] = (byte)(value & 0xff);
				value >>= 8;
			}
		}
	
		/**
		 * buf needs at least 31 bytes. The 16 command bytes fill offsets 15 to 30.
		 */
		public void serialize(byte buf[]) {
			
			writeLe(signature, 4, buf, 0x0000);
			writeLe(tag, 4, buf, 0x0004);
			writeLe(dataLength, 4, buf, 0x0008);
			writeLe(flags, 1, buf, 0x000c);
			writeLe(lun, 1, buf, 0x000d);
			writeLe(commandLength, 1, buf, 0x000e);
	
			for (int i = 0; i < 16; i++) {
				buf[15+i] = (byte)(command[i] & 0xff);
			}
		}
	}

	public int blockSize;

	public CommandBlockWrapper commandBlock;

	public byte[] commandBuffer = new byte[128];
	public byte[] dataBuffer = new byte[1024];

	public SerialDriver transport;
	
	public ScsiBase(SerialDriver transport) {
		blockSize = 0;

		this.transport = transport;
		
		commandBlock = new CommandBlockWrapper();
		new CommandStatusWrapper();
		
		// The fixed command-block signature from the Bulk-Only Transport standard. The tag is
		// constant, so every command carries the same tag.
		commandBlock.signature = 0x43425355;
		commandBlock.tag = 0x20304050;
		commandBlock.lun = 0;
	}

	
	public void readBlock(long block, ByteBuffer buf, int size) {
		int rc;
		// The loop body runs exactly once.
		for (int i=0; i<1; i++) {
			commandBlock.dataLength = blockSize;
			// Bit 7 set marks a device-to-host data phase.
			commandBlock.flags = 0x80;
			commandBlock.commandLength = 10;

			// op code 
			for (int j=0; j<16; j++)
				commandBlock.command[j] = 0;

			commandBlock.command[0] = 0x28;
			// READ(10) takes the block address big-endian in bytes 2 to 5 and a transfer length of
			// one block in bytes 7 to 8.
			commandBlock.command[2] = (byte)((block >> 24) & 0x00ff);
			commandBlock.command[3] = (byte)((block >> 16) & 0x00ff);
			commandBlock.command[4] = (byte)((block >>  8) & 0x00ff);
			commandBlock.command[5] = (byte)((block >>  0) & 0x00ff);
			commandBlock.command[7] = (byte)((1 >>  8) & 0x00ff);
			commandBlock.command[8] = (byte)((1 >>  0) & 0x00ff);

			commandBlock.serialize(commandBuffer);
			transport.writeBytes(commandBuffer, 31);

			// Grows the buffer only when the block size exceeds 1024 bytes. It is never shrunk.
			if (dataBuffer.length < commandBlock.dataLength)
				dataBuffer = new byte[commandBlock.dataLength];
			int dataRc  = transport.readBytes(dataBuffer, commandBlock.dataLength);
			if (dataRc == commandBlock.dataLength)
				buf.put(dataBuffer, 0, size);
			
			// The 13-byte status is read before the short-read check throws, so the status phase
			// is consumed even on failure.
			rc  = transport.readBytes(dataBuffer, 13);
			if (dataRc != commandBlock.dataLength)
				throw new IllegalStateException("Read of block " + block + " returned " + dataRc + " of " + commandBlock.dataLength + " bytes");
		}
	}

	public int readShort(byte[] buf, int offset) {
		int e = (buf[offset+0] &0xff)<<8;
		e += (buf[offset+1] &0xff);
					
		return e;
	}
	
	public int readInt(byte[] buf, int offset) {	
		int e = (buf[offset+0] &0xff)<<24;
		e += (buf[offset+1] &0xff)<<16;
		e += (buf[offset+2] &0xff)<<8;
		e += (buf[offset+3] &0xff);

		return e;
	}

	public void readCapacity() {
		commandBlock.dataLength = 8;
		commandBlock.flags = 0x80;
		commandBlock.commandLength = 10;

		// op code 
		for (int i=0; i<16; i++)
			commandBlock.command[i] = 0;

		// READ CAPACITY returns 8 big-endian bytes: last block address, then block length.
		commandBlock.command[0] = 0x25;

		commandBlock.serialize(commandBuffer);
		transport.writeBytes(commandBuffer, 31);

		int rc  = transport.readBytes(dataBuffer, commandBlock.dataLength);

		if (rc != commandBlock.dataLength) {
			blockSize = 0;
		} else {
			int size = readInt(dataBuffer, 0);
			// Only the low 16 bits of the block length at offset 6 are used. For example, bytes 00
			// 00 02 00 give 512.
			blockSize = readShort(dataBuffer, 0x06);
		}

		rc = transport.readBytes(dataBuffer, 13);
	}
	
	// CSW = 13 bytes
	public class CommandStatusWrapper {
	}
	
	// Forces the block size to be read again on the next access
	public void invalidate() {
		blockSize = 0;
	}

}
