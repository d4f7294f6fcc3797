package app.dive.computers;

import device.transport.SerialDriver;
import com.brilalix.divemateusb.R;

public class SuuntoVyperAir extends DiveModeParser
{
	public SuuntoVyperAir(SerialDriver serialDevice)
	{
		super(serialDevice);
		setDescription("Suunto Vyper2/Air, Cobra2/3, HelO2");
	}
	
	@Override
	public void sendPacket(byte[] buff, int size)
	{
		// Sends start at least 680 ms apart, measured from the start of the previous send.
		while(System.currentTimeMillis() < lastSendTime + 680)
		{
			sleep(50);
		}
		
		lastSendTime = System.currentTimeMillis();
		// Break takes usesEcho() (false here) 5 ms before writing and is inverted 15 ms after.
		serial.setBreak(usesEcho());
		
		sleep(5);
		
		serial.writeBytes(buff, size); 	

		sleep(15);
		
		serial.setBreak(!usesEcho());

	}

	@Override
	public int getProtocolId()
	{ 
		return 9510;
	}

	@Override
	public String getLogPrefix()
	{
		return "suunto_vyperair_";
	}

	@Override
	public int getDeviceType()
	{
		return 0;
	}
	
	@Override
	public boolean usesEcho()
	{
		return false;
	}
	
	@Override
	public int getPrepareMessageId()
	{
		return R.string.dlg_preparehwostc2n;
	}
	
	@Override
	public int getBaudRate()
	{
		return 9600;
	}
}
