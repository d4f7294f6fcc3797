/*
 * Sets up a MaresPuckDevice for one model. It raises the shared retry count, flushes the port
 * before each inherited download, and reports fixed constants such as 256000 baud and 0x100000
 * bytes of memory.
 */
package app.dive.computers;

import device.transport.SerialDriver;
import com.brilalix.divemateusb.R;

public class MaresIconHd extends MaresPuckDevice
{	
	public MaresIconHd(SerialDriver serialDevice)
	{
		super(serialDevice);
		// maxAttempts is static, so building this device changes the retry count for every
		// PacketProtocol instance.
		PacketProtocol.maxAttempts = 20;
		setComputerName("Mares Icon HD net ready");
	}

	@Override
	public int downloadDives(int param) 
	{
		port.flush();
		return super.downloadDives(param);
	}

	@Override
	public int getInterfaceCode() 
	{ 
		return 9512; 
	}
	
	@Override
	public int getProgress()
	{
		return 2;
	}
	
	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparemaresmatrix;
	}
	
	@Override
	public int getBaudRate()
	{
		return 256000;
	}

	@Override
	public int getMemorySize()
	{
		return 0x100000;
	}
}
