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
        legacyMode = true;
		setDescription("Mares M1");

	}

    @Override
    public void setLineEnabled(boolean enabled)
    {
		lineEnabled = enabled;
    }

    @Override
	public int download(int param) 
	{
		serial.setReadTimeout(60);
		
		int j = 0, in = 0;
		// The first 256 bytes are read in 32-byte blocks, and a negative read stops everything.
		while(j < 0x100 && in >= 0 && !serial.isFinished())
		{
			in = readData(j, j, memory, 32);
			j+=32;
		}
		int t = 9509;
		if(in>0)
		{
			serial.getLogger().setMessage(format(" %s (%s)", getDeviceName(),
                    serial.getActiveIndex() == 0 ? "S" : serial.getActiveIndex() == 1 ? "CI" :"P"));
			
			// The dive count is big-endian at 128..129 and is capped at 50 slots. Byte 140 is the
			// newest slot.
			int numDives = ((memory[128]&0xFF)<<8)+(memory[129]&0xFF);
			
			int ot = memory[128+12]&0xFF;
			
			if(numDives>=50) numDives=50; // max = 50 stored

			int i = 0;
			int done = 256;
			while(i < numDives && in >= 0 && !serial.isFinished())
			{
				// Slots are walked newest first: with ot = 3 the order is 3, 2, 1, 0, 49… Each
				// header is 52 bytes at 256+52*slot.
				int slot = (50+ot-i) % 50;
				int idx = 256+52*slot;

				// Reads are aligned down to 32 bytes. Slot 3 starts at 412, so blocks 384, 416 and
				// 448 cover 412..463.
				int idx2 = idx & ~0x1F; 
				
				while(idx2 < idx + 52 && idx2 < getMemorySize() && in >= 0 && !serial.isFinished()) 
				{
					in = readData(idx2, idx2, memory, 32);
					serial.getLogger().setProgress(done*100/getMemorySize());
					idx2+=32;
					done+=32;
				}
		
				this.dateTime.year = ((memory[idx]&0xFF)<<8)+(memory[idx+1]&0xFF);
				this.dateTime.month = memory[idx+2]&0xFF;
				this.dateTime.dayOfMonth = memory[idx+3]&0xFF;
				this.dateTime.hour = memory[idx+4]&0xFF;
				this.dateTime.minute = memory[idx+5]&0xFF;
				this.dateTime.second = 0;
				
		        int q = TimeUtil.toTimestamp( this.dateTime);
		        // Because walking goes newest first, the first dive not newer than param ends the
		        // walk.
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
				
		        int nticks = memory[idx+6]&0xFF;
		        nticks <<= 8;
		        dive.ticks = nticks + (memory[idx+7]&0xFF); // total ticks
		        
		        // Ticks are 20 s each: 90 ticks give 30 min.
		        dive.duration = (float)dive.ticks*(getBlockSize()/60.0f);
		        
		        // Big-endian decimetres: 0x01 0x2C gives 300, so 30.0 m.
		        dive.maxDepth = ((memory[idx+8]&0xFF)<<8)+(memory[idx+9]&0xFF);
	        	
	        	dive.maxDepth /= 10.0f;
	        	
	        	dive.tempBottom = memory[idx+10]&0xFF; // temp
	        	int mWater = memory[idx+11]&0xF0;
	        	dive.water = mWater==0x30?1:2;

	        	dive.altitude="0-900m";
	        	
	        	TankInfo tlf = new TankLabelFormatter();
				// Mode byte 0x82 takes O2 from +14 and ppO2 tenths from +15; otherwise the dive is
				// air and ppO2 is 0.
				tlf.oxygenPercent = (memory[idx+12]&0xFF)==0x82?memory[idx+14]&0xFF:21;
				dive.tanks.add(tlf);
				
				dive.maxPPO2 = memory[idx+15]&0xFF;
				dive.maxPPO2 /=10;
				if((memory[idx+12]&0xFF)!=0x82)
					dive.maxPPO2=0.0f;

				dives.add(dive);

				// profile start address of this slot
				int ptr = slot*2 + 141;
				// The profile start is a big-endian word in the table at 141 + 2*slot.
				idx = ((memory[ptr]&0xFF)<<8)+(memory[ptr+1]&0xFF);
				idx2 = idx & ~0x1F;
			
				while(idx2 < idx + dive.ticks*2 && idx2 < getMemorySize() && in >= 0 && !serial.isFinished()) 
				{
					in = readData(idx2, idx2, memory, 32);
					serial.getLogger().setProgress(done*100/getMemorySize());
					idx2+=32;
					done+=32;
				}
				if(in<0) 
				{
					t=9500;
					break;
				}
				startDive();
				
				for(j = 0; j < dive.ticks && !serial.isFinished(); j++)
				{
					// Samples are little-endian 16-bit: the low 11 bits are depth and any of the
					// top 5 bits sets the flag. 0x0812 gives depth 18 with flag 1.
					int dept = (memory[wrapIndex(idx+0)]&0xFF)+((memory[wrapIndex(idx+1)]&0xFF)<<8);
					int m = (dept&0xF800)!=0?1:0;
					dept&=0x7FF;
			
					addSample((double)dept, m);

					idx+=2;
				}
				
				dive.profileInterval = getBlockSize();
				dive.profile = buildProfile();
				dive.avgDepth = computeAverageDepth();
				i++;
				t=9500;
			}
			// A filtered run that read cleanly reports 9500; otherwise 9509 unless a dive was
			// parsed or a read failed.
			return in > 0 && param > 0 ? 9500 : t;
		}
		
		return 9509;
	}

	@Override
	public int getPacketMode()
	{
		return lineEnabled ? 1 : 0;
	}
	
	@Override
	public String getLogPrefix() { return "Mares_M1_"; }

	@Override
	public int getDeviceType()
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
	
	@Override
	public boolean supportsDownload()
	{
		return false;
	}

	@Override
	public boolean canReadProfile()
	{
		return false;
	}

	@Override
	public boolean canReadTemperature()
	{
		return true;
	}

	@Override
	public boolean supportsSampling()
	{
		return false;
	}

	@Override
	public boolean hasDives()
	{
		return false;
	}

	@Override
	public boolean canReadDeco()
	{
		return false;
	}

	@Override
	public boolean canReadTanks()
	{
		return true;
	}

	@Override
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
	public int getRetryCount()
	{
		return 3;
	}
}
