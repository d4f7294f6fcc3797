package usb.storage.driver;

import java.nio.ByteBuffer;

/**
 * A block-addressed storage device (USB mass storage read through SCSI commands).
 */
public interface BlockDevice
{
	void read(long offset, ByteBuffer buffer);

	int getBlockSize();

	void setProgressMax(int max);
}
