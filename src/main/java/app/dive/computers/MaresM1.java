/*
 * Downloads stored dives from a serial dive computer through PacketProtocol block reads into data.
 * downloadDives reads the first 256 bytes and takes the dive count and the slot index ot from
 * them. It then visits 52-byte dive records slot by slot, reading each record and then its profile
 * in 32-byte aligned blocks, and turns them into a DiveRecord with samples. A nonzero param ends
 * the walk at the first dive not later than it. setAborted and getProgressMax share lineEnabled,
 * and the other overrides return fixed values.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

public class MaresM1 extends PacketProtocol 
{
    public boolean lineEnabled = true;
	public DateTime dateTime = new DateTime();
	
	public MaresM1(SerialDriver serialDevice)
	{
		super(serialDevice);
		maxAttempts = 5;
        maxEmptyReads = 20;
        longHeader = true;
		setComputerName("Mares M1");

	}

    @Override
    public void setAborted(boolean enabled)
    {
		lineEnabled = enabled;
    }

    @Override
	public int downloadDives(int param) 
	{
		port.setReadTimeout(60);
		
		int j = 0, in = 0;
		// Reads bytes 0..255 in 32-byte blocks; parsing runs only if the last block read returned
		// a positive value.
		while(j < 0x100 && in >= 0 && !port.isFinished())
		{
			in = readData(j, j, data, 32);
			j+=32;
		}
		int t = 9509;
		if(in>0)
		{
			port.getLogger().setMessage(format(" %s (%s)", getDeviceName(),
                    port.getActiveIndex() == 0 ? "S" : port.getActiveIndex() == 1 ? "CI" :"P"));
			
			// The dive count is big-endian at bytes 128-129 and is capped at 50 slots; ot comes
			// from byte 140.
			int numDives = ((data[128]&0xFF)<<8)+(data[129]&0xFF);
			
			int ot = data[128+12]&0xFF;
			
			if(numDives>=50) numDives=50; // max = 50 stored

			int i = 0;
			int done = 256;
			while(i < numDives && in >= 0 && !port.isFinished())
			{
				// Slots are visited downward from ot and wrap from 0 to 49; for example, ot = 3
				// gives slots 3, 2, 1, 0, 49.
				int slot = (50+ot-i) % 50;
				int idx = 256+52*slot;

				// Aligns down to a 32-byte block; for example, slot 3 has its record at 412..463,
				// which is read as blocks 384, 416 and 448.
				int idx2 = idx & ~0x1F; 
				
				while(idx2 < idx + 52 && idx2 < getMemorySize() && in >= 0 && !port.isFinished()) 
				{
					in = readData(idx2, idx2, data, 32);
					port.getLogger().setProgress(done*100/getMemorySize());
					idx2+=32;
					done+=32;
				}
		
				this.dateTime.year = ((data[idx]&0xFF)<<8)+(data[idx+1]&0xFF);
				this.dateTime.month = data[idx+2]&0xFF;
				this.dateTime.dayOfMonth = data[idx+3]&0xFF;
				this.dateTime.hour = data[idx+4]&0xFF;
				this.dateTime.minute = data[idx+5]&0xFF;
				this.dateTime.second = 0;
				
		        int q = TimeUtil.toTimestamp( this.dateTime);
		        // With param > 0, the first visited dive whose timestamp is not later than param
		        // ends the walk.
		        if(param > 0 && q <= param)
		        {
		        	break;
		        }

	        	DiveRecord dive = new DiveRecord();
	        	dive.computer = getModelName(0, 0);

	 			dive.year = this.dateTime.year;
				dive.month = this.dateTime.month-1;
				dive.day = this.dateTime.dayOfMonth;
				dive.hour = this.dateTime.hour;
				dive.minute = this.dateTime.minute;
				
		        int nticks = data[idx+6]&0xFF;
		        nticks <<= 8;
		        dive.ticks = nticks + (data[idx+7]&0xFF); // total ticks
		        
		        // Ticks are scaled by getBlockSize() = 20 over 60, so 45 ticks give 15.0; max
		        // depth at bytes 8-9 is big-endian and divided by ten, so 300 gives 30.0.
		        dive.duration = (float)dive.ticks*(getBlockSize()/60.0f);
		        
		        dive.maxDepth = ((data[idx+8]&0xFF)<<8)+(data[idx+9]&0xFF);
	        	
	        	dive.maxDepth /= 10.0f;
	        	
	        	dive.tempBottom = data[idx+10]&0xFF; // temp
	        	int mWater = data[idx+11]&0xF0;
	        	// Only a high nibble of 0x3 in byte 11 means salt water.
	        	dive.water = mWater==0x30?DiveRecord.WATER_SALT:DiveRecord.WATER_FRESH;

	        	dive.altitude="0-900m";
	        	
	        	TankInfo tlf = new TankLabelFormatter();
				// A byte 12 of 0x82 marks a mix: oxygen then comes from byte 14 and maxPPO2 is
				// byte 15 over ten (14 gives 1.4); otherwise they are 21 and 0.
				tlf.oxygenPercent2 = (data[idx+12]&0xFF)==0x82?data[idx+14]&0xFF:21;
				dive.tanks.add(tlf);
				
				dive.maxPPO2 = data[idx+15]&0xFF;
				dive.maxPPO2 /=10;
				if((data[idx+12]&0xFF)!=0x82)
					dive.maxPPO2=0.0f;

				dives.add(dive);

				// profile start address of this slot
				int ptr = slot*2 + 141;
				idx = ((data[ptr]&0xFF)<<8)+(data[ptr+1]&0xFF);
				idx2 = idx & ~0x1F;
			
				while(idx2 < idx + dive.ticks*2 && idx2 < getMemorySize() && in >= 0 && !port.isFinished()) 
				{
					in = readData(idx2, idx2, data, 32);
					port.getLogger().setProgress(done*100/getMemorySize());
					idx2+=32;
					done+=32;
				}
				if(in<0) 
				{
					t=9500;
					break;
				}
				resetProfile();
				
				for(j = 0; j < dive.ticks && !port.isFinished(); j++)
				{
					// Samples are stored low byte first; bits 11-15 set the flag and bits 0-10
					// give the depth, so bytes 0x2C, 0x09 give flag 1 and depth 300.
					int dept = (data[wrapIndex(idx+0)]&0xFF)+((data[wrapIndex(idx+1)]&0xFF)<<8);
					int m = (dept&0xF800)!=0?1:0;
					dept&=0x7FF;
			
					addSample((double)dept, m);

					idx+=2;
				}
				
				dive.profileInterval = getBlockSize();
				dive.profile = buildProfile();
				dive.avgDepth = averageDepth();
				i++;
				t=9500;
			}
			// Returns 9500 when the last read was positive and a cutoff was given; otherwise
			// returns t, which stays 9509 unless a dive was parsed or a profile read failed.
			return in > 0 && param > 0 ? 9500 : t;
		}
		
		return 9509;
	}

	@Override
	public int getProgressMax()
	{
		return lineEnabled ? 1 : 0;
	}
	
	@Override
	public String getFilePrefix() { return "Mares_M1_"; }

	@Override
	public int getProgress()
	{
		return 0;
	}

	@Override
	public int getHeaderSize()
	{
		return 2864;
	}
	
	public int getBlockSize()
	{
		return 20;
	}
	
	public boolean supportsDownload()
	{
		return false;
	}

	public boolean canReadProfile()
	{
		return false;
	}

	@Override
	public boolean isSupported()
	{
		return true;
	}

	public boolean supportsSampling()
	{
		return false;
	}

	public boolean hasDives()
	{
		return false;
	}

	@Override
	public boolean isValid()
	{
		return false;
	}

	@Override
	public boolean isBusy()
	{
		return true;
	}

	public boolean isInteractive()
	{
		return true;
	}
	
	@Override
	public int getBaudRate()
	{
		return 9600;
	}

	@Override
	public int getMemorySize()
	{
        return 16384;
	}
	
	@Override
	public int getRetries()
	{
		return 3;
	}
}
