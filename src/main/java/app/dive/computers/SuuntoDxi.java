/*
 * Adapts DiveModeParser for a family of models. readModel also records a firmware value from the
 * model reply. sendPacket sets the break line to usesEcho() before each write and to its inverse
 * after a pollDelay() pause. The other overrides return constants such as 115200 baud and 60400
 * bytes of memory.
 */
package app.dive.computers;

import device.transport.SerialDriver;
import com.brilalix.divemateusb.R;

public class SuuntoDxi extends DiveModeParser
{
	public SuuntoDxi(SerialDriver serialDevice)
	{
		super(serialDevice);
		setComputerName("Suunto D4i, D6i, D9tx, DX");
	}
	
	@Override
	public byte readModel()
	{
		byte model = super.readModel();
		firmware = readUInt16(recvBuffer, 4);
		// Keeps only the upper byte of the 16-bit value read at offset 4 of recvBuffer, so 0x0305
		// becomes 3.
		firmware >>=8;
		return model;
	}
	
	@Override
	public void sendPacket(byte[] buff, int size)
	{
		port.setBreak(usesEcho());
		
		port.writeBytes(buff, size); 	
       	
		pause(pollDelay());
		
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
		return "suunto_Dxi_";
	}
	
	@Override
	public int getRetryLimit()
	{
		return 30;
	}
	
	@Override
	public int getSerialOffset()
	{
		return 36;
	}
	
	public int pollDelay()
	{
		return 8;
	}

	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparehwostc2n;
	}
	
	@Override
	public int getBaudRate()
	{
		return 115200;
	}

	@Override
	public int getMemorySize() { return 60400; }
}
