package util.crc;

import com.garmin.fit.CRC;

/**
 * CRC-16 of the FIT / Garmin link protocol, in the style of java.util.zip.Checksum.
 */
public class Crc16
{
	public int value = 0;

	public void reset()
	{
		value = 0;
	}

	public void update(byte[] b, int off, int len)
	{
		for (int i = 0; i < len; i++) value = CRC.get16(value, b[off + i]);
	}

	public long getValue()
	{
		return value & 0xFFFF;
	}
}
