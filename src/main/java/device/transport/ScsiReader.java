/*
 * Presents ScsiBase as a BlockDevice that reads byte ranges one block at a time. It can report
 * progress scaled to a maximum set before each read.
 */
package device.transport;

import java.nio.ByteBuffer;

import usb.storage.driver.BlockDevice;

public class ScsiReader extends ScsiBase implements BlockDevice {
	
	public int progressMax = 0;
	
	public ScsiReader(SerialDriver transport) {
		super(transport);
	}
	
	@Override
	public void setProgressMax(int max) {
		progressMax = max;
	}
	
	@Override
	public void read(long offset, ByteBuffer buf) {
		if (blockSize == 0)
			readCapacity();

		// Integer division drops any remainder, so reading starts at the start of that block.
		long block = offset/blockSize;

		int position = buf.position();
		
		// For example, with limit 1000, blockSize 512 and start position 0, this reads 512 bytes,
		// then 488, then stops at position 1024.
		while (true) {
			int size = buf.limit()-position;
			if (size >= blockSize)
				size = blockSize;

			readBlock(block++, buf, size);
			position += blockSize;
			
			if (progressMax > 0)
				transport.getLogger().setProgress(progressMax*position/buf.limit());

			if (position >= buf.limit())
				break;
		}
		
		// The maximum is cleared, so progress is reported only for the read that follows a
		// setProgressMax call.
		progressMax = 0;
	}

	@Override
	public int getBlockSize() {
		if (blockSize == 0)
			readCapacity();
		return blockSize;
	}
	
}
