/*
 * Adapts DiveModeParser for another model family, mainly by throttling writes. sendPacket waits
 * until 680 ms have passed since the previous send, writes with the break cleared (usesEcho() is
 * false here), and sets it again 15 ms later.
 */
package app.dive.computers;

import device.transport.SerialDriver;
import com.brilalix.divemateusb.R;

public class SuuntoVyperAir extends DiveModeParser
{
	public SuuntoVyperAir(SerialDriver serialDevice)
	{
		super(serialDevice);
		setComputerName("Suunto Vyper2/Air, Cobra2/3, HelO2");
	}
	
	@Override
	public void sendPacket(byte[] buff, int size)
	{
		// Polling in 50 ms steps means the real gap can exceed 680 ms by up to one step.
		while(System.currentTimeMillis() < lastSendTime + 680)
		{
			pause(50);
		}
		
		lastSendTime = System.currentTimeMillis();
		port.setBreak(usesEcho());
		
		pause(5);
		
		port.writeBytes(buff, size); 	

		pause(15);
		
		port.setBreak(!usesEcho());

	}

	@Override
	public int getInterfaceCode()
	{ 
		return 9510;
	}

	@Override
	public String getFilePrefix()
	{
		return "suunto_vyperair_";
	}

	@Override
	public int getProgress()
	{
		return 0;
	}
	
	@Override
	public boolean usesEcho()
	{
		return false;
	}
	
	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparehwostc2n;
	}
	
	@Override
	public int getBaudRate()
	{
		return 9600;
	}
}
