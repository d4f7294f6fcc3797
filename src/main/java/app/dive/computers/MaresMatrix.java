/*
 * Adapts MaresPuckDevice for another model. Outside test mode, each download first sends a
 * two-byte command, collects up to 142 reply bytes into rxBuffer and flushes the port, then runs
 * the inherited download. The constructor raises the shared static retry count, and the overrides
 * report a 256 KiB buffer and 248 KiB of memory.
 */
package app.dive.computers;

import device.transport.SerialDriver;
import com.brilalix.divemateusb.R;

public class MaresMatrix extends MaresPuckDevice 
{	
	public MaresMatrix(SerialDriver serialDevice)
	{
		super(serialDevice);

		PacketProtocol.maxAttempts = 20;
		setComputerName("Mares Matrix");
	}

	public void downloadHeader()
	{
		buffer[0] = (byte)0xC2;
		buffer[1] = (byte)0x67;
	
		port.writeBytes(buffer, 2);
		
		int t=0;
		int k=0;
		int lt;
		do
		{
			lt = port.readBytes(readBuffer, readBuffer.length);
			
			if(lt >= 0)
			{
				int i = 0;
				while(i < lt && k < 142)
				{
					rxBuffer[k++] = readBuffer[i++];
				}
			}
			// t counts every pass, empty or not, so at most maxEmptyReads+1 reads happen; bytes
			// beyond the 142nd in a read are dropped.
			t++;
		}
		while(lt>=0 && k < 142 && t <= PacketProtocol.maxEmptyReads && !port.isFinished());
		
		port.flush();
	}

	@Override
	public int downloadDives(int param) 
	{

		if(!isTestMode())
		{
			downloadHeader();
			port.flush();
		}
		return super.downloadDives(param);
	}

	@Override
	public int getInterfaceCode() 
	{ 
		return 9512; 
	}
	
	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparemaresmatrix;
	}

	@Override
	public int getMaxBufferSize()
	{
		return 256 * 1024;
	}
	
	@Override
	public int getMemorySize()
	{
		return 248 * 1024;
	}
}
