/*
 * Uses the same UwatecDownloader base as the Chromis and Square drivers, but routes traffic
 * through a BtDiveSession and reports interface code 9513. It shows the Bluetooth LE preparation
 * message and skips both readback and the preparation step.
 */
package app.dive.computers;

import com.brilalix.divemateusb.R;

import device.transport.BtDiveSession;
import device.transport.SerialDriver;

public class AladinMatrixDriver extends UwatecDownloader
{
	public AladinMatrixDriver(SerialDriver driver)
	{
		super(new BtDiveSession(driver),driver);
		port=driver;
		setComputerName("Scubapro-Uwatec Aladin Matrix");
	}

	@Override
	public int getInterfaceCode()
	{
		return 9513;
	}

	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparebluetoothle;
	}



	@Override
	public boolean needsReadback()
	{
		return false;
	}

	@Override
	public boolean needsPreparation()
	{
		return false;
	}

}
