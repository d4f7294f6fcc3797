/*
 * Variant of SuuntoVyperBase that starts with layoutId 64+55, which any unmapped model byte leaves
 * in place, and reports its own name and file prefix.
 */
package app.dive.computers;

import device.transport.SerialDriver;
import com.brilalix.divemateusb.R;

public class SuuntoZoop extends SuuntoVyperBase
{
	
	public SuuntoZoop(SerialDriver serialDevice)
	{
		super(serialDevice, "");

        layoutId = 64+55;
		setComputerName("Suunto Vyper,Zoop");
	}
	
	@Override
	public int getInterfaceCode()
	{ 
		return 9510;
	}

	@Override
	public String getFilePrefix()
	{
		return "suunto_zoop_";
	}
	
	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparehwostc2n;
	}
}
