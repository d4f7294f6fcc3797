/*
 * Sets what LiquivisionDownloader needs for this model: a 96-byte header giving a 90-byte payload,
 * 8-byte events and a constant CRC seed.
 */
package app.dive.computers;

import device.transport.SerialDriver;

public class LiquivisionXeo extends LiquivisionDownloader
{
	public LiquivisionXeo(SerialDriver driver)
	{
		super(driver);
		setComputerName("LiquivisionXeo");
	}

	@Override
	public int getPayloadSize()
	{
		return getHeaderSize()-2-4;
	}

	@Override
	public int getHeaderSize()
	{
		return 96;
	}

	@Override
	public int getCrcSeed()
	{
		return 0x27488402;
	}

	@Override
	public int getEventSize()
	{
		return 8;
	}

}
