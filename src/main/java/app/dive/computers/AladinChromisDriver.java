/*
 * Sets up the shared UwatecDownloader for a device reached through a LogDownloader over the serial
 * driver. It runs at 57600 baud with a four-byte prefix and start offset, no readback, and a
 * preparation prompt before download. getDataSize reports the length last passed to allocateData.
 * isSupported mirrors extendedMode, which starts false and is changed only from outside this
 * class.
 */
package app.dive.computers;

import com.brilalix.divemateusb.R;

import device.transport.LogDownloader;
import device.transport.SerialDriver;

public class AladinChromisDriver extends UwatecDownloader
{
	public boolean extendedMode;
	public int dataSize;

	public AladinChromisDriver(SerialDriver driver)
	{
		super(new LogDownloader(driver), driver);
		extendedMode = false;
		dataSize = 0;
		this.port = driver;
		setComputerName("Scubapro-Uwatec Chromis, Meridian");
	}


	@Override
	public void allocateData(int headerLength)
	{
		// Stored before delegating, so getDataSize equals the length the base class was last asked
		// for; it stays 0 until the first call.
		dataSize = headerLength;
		super.allocateData(headerLength);
	}


	@Override
	public boolean isSupported()
	{
		return extendedMode;
	}


	@Override
	public int getDataSize()
	{
		return dataSize;
	}

	@Override
	public int getInterfaceCode()
	{
		return 9510;
	}


	@Override
	public int getVersionCode()
	{
		return 0;
	}


	@Override
	public int getMemorySize()
	{
		return 0;
	}


	@Override
	public int getBaudRate()
	{
		return 57600;
	}


	@Override
	public boolean needsReadback()
	{
		return false;
	}


	@Override
	public int getPrefixLength()
	{
		return 4;
	}


	@Override
	public boolean needsPreparation()
	{
		return true;
	}


	@Override
	public int getStartOffset()
	{
		return 4;
	}


	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparehwostc2n;
	}
}
