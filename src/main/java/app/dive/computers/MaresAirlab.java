/*
 * Reads this model's memory in 32-byte blocks, turns up to 50 fixed 60-byte dive headers into
 * DiveRecord entries, and replays each dive's 3-byte samples into a depth and a gas profile. The
 * read position p only moves forward, so each header or profile read continues from where the
 * previous one stopped. The result starts as 9509 and becomes 9500 only when reads still return
 * data at the end.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;

public class MaresAirlab extends MaresM1
{
	public MaresAirlab(SerialDriver driver)
	{
		super(driver);
		setComputerName("Mares Airlab");
	}

	@Override
	public int downloadDives(int offset)
	{
		if (isTestMode())
		{
			int p=0;
			openDumpFile("Mares_Airlab_V4.0_180430164708.bin");
			byte[] tmp=new byte[64];
			// Each test record is 13 bytes, 64 hex digits and 37 bytes; only the hex digits are
			// kept, two per byte, so each record adds 32 bytes to data.
			do
			{
				int l=readDumpFile(data, p, 13);
				if (l<=0)
				{
					break;
				}
				l=readDumpFile(tmp, 0, 64);
				for (int i=0; i<l/2; i++)
				{
					data[p++]=(byte)parseHexByte(tmp, i*2);
				}
				l=readDumpFile(tmp, 0, 37);
				if (l<=0)
				{
					break;
				}
			}
			while (true);
			closeDumpFile();
		}
		else
		{
			pause(600);			
		}
		
		int p=0;
		int l=0;
		// These first 256 bytes hold the dive count at 128-129 and the profile address table.
		while ((p<256) && (l>=0) && !port.isCancelled())
		{
			l=readData(p, p, data, 32);
			p+=32;
		}

		int r=9509;
		if (l>0)
		{
			port.getLogger().setMessage(DiveComputerBase.format(" %s (%s)",getDeviceName(), port.getActiveIndex()==0 ? "S": port.getActiveIndex()==1 ? "CI":"P"));
			
			int count=((data[128]&0xff)<<8)+(data[129]&0xff);

			// Dive i's header sits at 256+i*60; e.g. dive 2 starts at 376 and needs p to reach at
			// least 436.
			for (int dive_index=0; (dive_index<Math.min(50, count)) && (l>=0) && !port.isCancelled(); dive_index++)
			{
				int dive_offset=256+dive_index*60;

				while ((p<dive_offset+60) && (p<getMemorySize()) && (l>=0) && !port.isCancelled())
				{
					l=readData(p, p, data, 32);
					port.getLogger().setProgress(p*100/getMemorySize());
					p+=32;
				}
				if ((l<0) || port.isCancelled())
				{
					break;
				}
				
				DiveRecord dive=new DiveRecord();
				dive.computer=getModelName(0, 0);

				// Parsing dive info
				dive.year=((data[dive_offset+0]&0xff)<<8)+(data[dive_offset+1]&0xff);
				dive.month=(data[dive_offset+2]&0xff)-1;
				dive.day=(data[dive_offset+3]&0xff);
				dive.hour=(data[dive_offset+4]&0xff);
				dive.minute=(data[dive_offset+5]&0xff);
				
				dive.ticks=((data[dive_offset+6]&0xff)<<8)+(data[dive_offset+7]&0xff);
				// e.g. 120 ticks with a block size of 30 give 60.
				dive.duration=dive.ticks*(getBlockSize()/60.0f);
				dive.maxDepth=((data[dive_offset+8]&0xff)<<8)+(data[dive_offset+9]&0xff);
				dive.maxDepth/=10.0f;
				dive.tempBottom=(data[dive_offset+10]&0xff);
				dive.water=(data[dive_offset+11]&0xf0)==0x30 ? DiveRecord.WATER_SALT : DiveRecord.WATER_FRESH;
				dive.altitude="0-900m";
				
				TankInfo tank=new TankLabelFormatter();
				dive.tanks.add(tank);
				// Only byte 12 equal to 0x82 enables the stored O2 percent and PPO2 limit;
				// otherwise 21 and a PPO2 of 0.
				tank.oxygenPercent2=((data[dive_offset+12]&0xff)==0x82) ? (data[dive_offset+14]&0xff) : 21;
				dive.maxPPO2=(data[dive_offset+15]&0xff);
				if ((data[dive_offset+12]&0xff)!=0x82)
				{
					dive.maxPPO2=0;
				}
				dive.maxPPO2/=10.0f;
				
				tank.volume=((data[dive_offset+18]&0xff)<<8)+(data[dive_offset+19]&0xff);
				tank.volume/=10;
				int workP=((data[dive_offset+20]&0xff)<<8)+(data[dive_offset+21]&0xff);
				// 0xFFFF leaves the volume as read; otherwise cubic feet at workP psi become
				// litres, e.g. 80 at 3000 psi gives about 10.95.
				if (workP!=0xFFFF)
				{
					// 14.5036839357197 psi per bar, 0.03531400114297867 ft3 per litre
					tank.volume/=workP/14.5036839357197*0.03531400114297867;
				}
			
				tank.startPressure=((data[dive_offset+23]&0xff)<<8)+(data[dive_offset+24]&0xff);
				tank.endPressure=((data[dive_offset+25]&0xff)<<8)+(data[dive_offset+26]&0xff);

				dive.deco=(data[dive_offset+40+18]&0xff)!=0 ? 1 : 0;

				// Added before its profile is read, so a failed profile read leaves it in the list
				// without a profile.
				DiveComputerBase.dives.add(dive);

				// Read profile
				int pro_offset=((data[getDiveHeaderOffset()+dive_index*2]&0xff)<<8)+(data[getDiveHeaderOffset()+1+dive_index*2]&0xff);
				
				while ((p<pro_offset+dive.ticks*3) && (p<getMemorySize()) && (l>=0) && !port.isCancelled())
				{
					l=readData(p, p, data, 32);
					port.getLogger().setProgress(p*100/getMemorySize());
					p+=32;
				}
				if (l<0)
				{
					break;
				}
				
				resetProfile();

				float gas=tank.startPressure;
				
				for (int i=0; (i<dive.ticks) && !port.isCancelled(); i++)
				{
					int smp=pro_offset+i*3;
					int d=(data[wrapIndex(smp+0)]&0xff);
					d+=(data[wrapIndex(smp+1)]&0xff)<<8;
					
					// Every third sample carries a gas drop in its third byte, subtracted while
					// gas is above zero.
					if ((i%3)==0)
					{
						if (gas>0)
						{
							int percentPerMinute=data[wrapIndex(smp+2)]&0xff;
							gas-=percentPerMinute;
						}
					}

					// The top 5 bits of the little-endian word flag an alarm; the low 11 bits are
					// the depth.
					int alarm=((d&0xf800)!=0) ? 1 : 0;
					d&=0x07ff;
					
					addSample((double)d, alarm);
					addSample(-3000.0, gas*10.0f, 0);
				}
				
				dive.profileInterval=getBlockSize();
				dive.profile=buildProfile();
				dive.profile2=buildProfile2();
				dive.avgDepth=averageDepth();
			}
			if (l>0)
			{
				r=9500;
			}
		}

		return r;
	}
	
	@Override
	public String getFilePrefix()
	{
		return "Mares_Airlab_";
	}

	public int getLogSize()
	{
		return 0xCC0;
	}

	public int getDiveHeaderOffset()
	{
		// With at most 50 dives the table ends at 0x8D+100=241, inside the first 256 bytes.
		return 0x08D;
	}
	
	public int getTimeout()
	{
		return -1;
	}

	public boolean canReadSerial()
	{
		return false;
	}

	@Override
	public boolean canReadProfile()
	{
		return true;
	}

	@Override
	public boolean isSupported()
	{
		return true;
	}

	@Override
	public boolean hasProfile()
	{
		return true;
	}

	public boolean canReadAlarms()
	{
		return true;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public boolean isBusy()
	{
		return true;
	}

	@Override
	public int getMemorySize()
	{
		return 0x4000;
	}
}
