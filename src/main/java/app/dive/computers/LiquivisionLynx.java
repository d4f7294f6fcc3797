/*
 * Supports this dive computer on top of LiquivisionDownloader by fixing its header, payload and
 * event sizes and its CRC seed, and by reading its gas list before the download. prepareDevice
 * fills the shared tanks vector, and addDefaultTank adds a tank built from each entry to a dive,
 * so prepareDevice must run first.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;

import java.util.Vector;

public class LiquivisionLynx extends LiquivisionDownloader
{
	/**
	 * Sent one byte at a time, 10 ms apart, by prepareDevice.
	 */
	public byte[] initCommand = {0,(byte)0xb1,'D','O','W','N','L','O','A','D','G','A','S','X',0xb,0xe};
	public Vector<TankInfo> tanks = new Vector<TankInfo>();

	public LiquivisionLynx(SerialDriver driver)
	{
		super(driver);
		setComputerName("LiquivisionLynx");
	}

	@Override
	public int getPayloadSize()
	{
		// With the 96-byte header this gives 90.
		return getHeaderSize()-2-4;
	}
	
	@Override
	public String getModelName(int model, int serial)
	{
		// getCrcSeed returns modelCode unless it is 0, so this label appears only when modelCode
		// itself holds this value.
		if (getCrcSeed()==0x67488405)
		{
			return DiveComputerBase.format("Lynx (SNUBA) %s", formatSerial(serial));
		}
		else
		{
			return DiveComputerBase.format("Lynx %s", formatSerial(serial));
		}
	}

	@Override
	public int getCrcSeed()
	{
		if (modelCode==0)
		{
			return 0x67488404;
		}
		else
		{
			return modelCode;
		}
	}
	
	@Override
	public void addDefaultTank(DiveRecord dive)
	{
		for (int i=0; i<tanks.size(); i++)
		{
			TankInfo tank=tanks.get(i);
			dive.tanks.add(new TankLabelFormatter(tank));
		}
	}
	
	@Override
	public int prepareDevice()
    {
		int r;
	
		Log.i("liqui",DiveComputerBase.format("+readGases"));
		if (!isTestMode())
		{
			byte[] command=new byte[1];
			
			int wt=9;
			port.flush();
			// Up to 9 attempts: wt drops by one per pass, and the loop ends once a read returns a
			// non-negative count.
			do
			{
				for (int i=0; i<initCommand.length; i++)
				{
					command[0]=initCommand[i];
					port.writeBytes(command, 1);
					pause(10);
				}
				r=readResponse(data, 0, 1024);
				if (r<0)
				{
					pause(200);
				}
				wt--;				
			}
			while ((r<0)&&(wt>0));
			log("rGS rd=%d wt=%d\r\n",r,wt);
		}
		else
		{
			r=readDumpFile(data, 0, 1024);	
		}
		tanks.clear();
		// Byte 0 is the gas count, then 4 bytes per gas from offset 2, of which only O2 and He are
		// kept; e.g. a count of 2 uses bytes 2-9.
		if (r>0)
		{
			int c=data[0] & 0xff;
			int d=data[1] & 0xff;
			log("g l=%d c=%d d=%d\r\n",r, c, d);
			int p=2;
			while (c>0)
			{
				int o2=data[p+0]&0xff;
				int he=data[p+1]&0xff;
				int n2=data[p+2]&0xff;
				int m=data[p+3]&0xff;
				p+=4;
				TankInfo tank=new TankLabelFormatter();
				tank.count=tanks.size()+1;
				tank.oxygenPercent2=o2;
				tank.heliumPercent=he;
				tank.startPressure=0;
				tank.endPressure=999;
				tanks.add(tank);
				log("p=%d o2=%d he=%d, n2=%d m=%d\r\n",p,o2,he,n2,m);
				c--;
			}
			
			writeDump(data, 0, r);
		}
		Log.i("liqui",DiveComputerBase.format("-readGases"));
		return r;
    }
	
	@Override
	public int getHeaderSize()
	{
		return 96;
	}

	@Override
	public int getEventSize()
	{
		return 29;
	}

	@Override
	public boolean isFinished()
	{
		return true;
	}

}
