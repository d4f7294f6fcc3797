/*
 * Downloads the device's whole memory image in one transfer and then parses dives out of it.
 * downloadProfile sends one command byte and fills data until 65802 bytes arrive; the image must
 * begin with the preamble checked by hasValidHeader. downloadDives then scans from offset 266 for
 * FA FA 21 header markers, decodes each 57-byte header and its samples up to an FD FD end marker,
 * and moves the recorded time back by the summed sample time. In test mode the image comes from a
 * dump file instead of the port.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

public class OstcTwoNDriver extends DiveComputerBase {
	public int sampleInterval=10;

	public OstcTwoNDriver(SerialDriver driver)
	{
		super(driver);
		readBuffer=new byte[1024];
		setComputerName("HeinrichsWeikamp OSTC 2C, 2N");
	}

	/**
	 * 266 bytes precede the dive area; downloadDives begins its marker search here.
	 */
	public int getHeaderSize()
	{
		return 0x010a;
	}


	@Override
	public int getStartOffset()
	{
		return getHeaderSize();
	}


	@Override
	public String getFilePrefix()
	{
		return "HW_OSTC_2N_";
	}


	@Override
	public int getBaudRate()
	{
		return 115200;
	}

	@Override
	public int getVersionCode()
	{
		return 0;
	}

	@Override
	public int getDataSize()
	{
		return 0x01010A;
	}

	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparehwostc2n;
	}

	public int getTimeoutSeconds()
	{
		return 20;
	}

	@Override
	public int getRetries()
	{
		return 5;
	}

	// 0xAA 0xAA 0xAA 0xAA 0xAA 0x55
	public final boolean hasValidHeader()
	{
		if (data[0]!= (byte)0xAA) return false;
		if (data[1]!=(byte)0xAA) return false;
		if (data[2]!=(byte)0xAA) return false;
		if (data[3]!=(byte)0xAA) return false;
		if (data[4]!=(byte)0xAA) return false;
		return data[5]==(byte)0x55;
	}

	/**
	 * Reading stops when the image is complete, isDataComplete turns false, getTimeoutSeconds()+10
	 * seconds pass, or the port finishes. retries rises by 2 per round and another round needs
	 * retries<=3, so there are at most two rounds (2, then 4). Success needs all 65802 bytes, the
	 * preamble, and isDataComplete still true.
	 */
	public boolean downloadProfile()
	{
		boolean bnext;
		int retries=0;
		int p=0;
		int maxsize=getDataSize();
		byte b[]=new byte[1];
		int downloadstart;
		b[0]=0x61;
		do
		{
			port.flush();
			port.writeBytes(b,1);
			p=0;
			retries=retries+2;
			downloadstart=TimeUtil.currentLocalTimestamp();
			do
			{
				int n=port.readBytes(readBuffer,readBuffer.length);
				if (n>0)
				{
					int total=p+n;
					// Clamps the copy so data never gets more than getDataSize bytes; p=65800 with
					// n=10 copies only 2.
					if (total>getDataSize()) n=getDataSize()-p;
					copyBytes(readBuffer,0,data,p,n);
					p=p+n;
				}
				port.getLogger().setProgress((p*100)/getDataSize());
			} while ((isDataComplete(p)) && (p<maxsize) && (downloadstart+getTimeoutSeconds()+10>=TimeUtil.currentLocalTimestamp()) && ((isTestMode()) || (!port.isFinished())));
			bnext=((isDataComplete(p)) && (p<getDataSize()) && (retries<=3) && ((isTestMode()) || (!port.isFinished())));
		}
		while (bnext);
		port.flush();
		writeDump(data,0,p);
		bnext=isDataComplete(p);
		if (!hasValidHeader()) bnext=false;
		if (p<getDataSize()) bnext=false;
		return bnext ;
	}

	/**
	 * Once bytes 264 and 265 exist, returns false when they hold signed values of at most 1 and
	 * below 91 (e.g. 1 and 90); with fewer than 266 bytes it returns true.
	 */
	public final boolean isDataComplete(int p)
	{
		boolean result=true;
		if (p>=266)
		{
			if ((data[264]<=1) && (data[265]<91)) result=false;
		}
		return result;
	}

	public int getSampleInterval()
	 {
		 return sampleInterval;
	 }


	@Override
	public boolean needsPreparation()
	{
		return true;
	}


	@Override
	public boolean hasTankData()
	{
		return false;
	}


	@Override
	public boolean isAborted()
	{
		return false;
	}


	/**
	 * Returns 9500 once at least one dive header was parsed, else 9509; exceptions while reading
	 * the test dump are ignored.
	 */
	@Override
	public int downloadDives(int lastTimeStamp)
	{
		int result=9509;
		if (isTestMode())
		{
			try
			{
				openDumpFile("HW_OSTC_2N_V2.1.4b6_150227091154[1].bin");
				readDumpFile(data,0,getDataSize());
				closeDumpFile();
			}
			catch (Exception E)
			{
			}
		}
		else
		{
			port.setReadTimeout(600);
		}
		boolean done=isTestMode();
		if (!done) done=downloadProfile();
		 if (done)
		 {
			 // The model number is bytes 6 and 7, little-endian: 0x34 then 0x12 gives "4660".
			 computerName=format("%d",256*(data[7]&0xff)+(data[6]&0xff));
			int p=getHeaderSize();
			DateTime dt=new DateTime();

			while (true)
			{
			while (!((data[wrapIndex(p+0)]==((byte)0xfa)) && (data[wrapIndex(p+1)]==((byte)0xfa)) && (data[wrapIndex(p+2)]==((byte)0x21))) && (p<getDataSize()) && ((isTestMode()) || (!port.isFinished())))
			{
			 p=p+1;
			}
			if ((data[wrapIndex(p+0)]==((byte)0xfa)) && (data[wrapIndex(p+1)]==((byte)0xfa)) && (data[wrapIndex(p+2)]==((byte)0x21)) && (p<getDataSize()) && ((isTestMode()) || (!port.isFinished())))
			 {
				// This local shadows the field; the low nibble of header byte 37 later sets how
				// often samples carry an extra 16-bit value.
				int sampleInterval=data[wrapIndex(p+37)]&0xff;
				byte secondarySamplingMode=data[wrapIndex(p+38)];
				byte ngasses=data[wrapIndex(p+39)];
				byte nsetpoints=data[wrapIndex(p+40)];
				byte npscrgasses=data[wrapIndex(p+41)];
				byte extGasses=data[wrapIndex(p+42)];

			   DiveRecord dive=new DiveRecord();
			   dive.computer=getModelName(0,0);
			   // Header byte 36 is the per-sample time step, used for profileInterval and for
			   // summing the elapsed time.
			   this.sampleInterval=(data[wrapIndex(p+36)]&0xff);
			   dive.year=2000+(data[wrapIndex(p+5)]&0xff);
			   dive.month=-1+(data[wrapIndex(p+3)]&0xff);
			   dive.day=data[wrapIndex(p+4)]&0xff;
			   dive.hour=data[wrapIndex(p+6)]&0xff;
			   dive.minute=data[wrapIndex(p+7)]&0xff;
			   // Minutes sit at 10-11 and seconds at 12: 45 minutes 30 seconds give ticks 2730 and
			   // duration 45.5.
			   dive.ticks=(data[wrapIndex(p+10)]&0xff)+256*(data[wrapIndex(p+11)]&0xff);
			   dive.duration=dive.ticks*60;
			   dive.ticks=dive.ticks*60+(data[wrapIndex(p+12)]&0xff);
			   dive.duration=dive.ticks/60f;
			   // Little-endian hundredths: 1234 becomes 12.34.
			   dive.maxDepth=((data[wrapIndex(p+8)]&0xff)+256*(data[wrapIndex(p+9)]&0xff))/100f;
			   dive.avgDepth=((data[wrapIndex(p+45)]&0xff)+256*(data[wrapIndex(p+46)]&0xff))/100f;
			   int intTemp=(data[wrapIndex(p+13)]&0xff)+(256*(data[wrapIndex(p+14)]&0xff));
			   // Sign-extends: 0xFFF6 becomes -10, stored as -1.0.
			   if ((intTemp&0x8000)!=0)  intTemp-=65536;
			   dive.tempBottom=intTemp/10f;

			   // Five gas slots, oxygen then helium per byte pair from offset 19; each stays
			   // disabled until a sample selects it.
			   for (int j=0;j<5;j++)
			   {
			   	   TankInfo tank=new TankLabelFormatter();
			   	   tank.count=(j+1);
			       tank.oxygenPercent2=data[wrapIndex(p+19+j*2)]&0xff;
			       tank.heliumPercent=data[wrapIndex(p+1+19+j*2)]&0xff;
			       tank.enabled=false;
			       dive.tanks.add(tank);
			   }

			   dives.add(dive);
			   p=p+0x39;
				resetProfile();
				int tank=0;
				double pressure=-3000;
			   int duration=0;
			   int n=1;
				 // Each sample is two depth bytes, a descriptor byte, then descriptor&0x7f
				 // optional bytes.
				 while (!((data[wrapIndex(p+0)]==((byte)0xfd)) && (data[wrapIndex(p+1)]==((byte)0xfd))) && ((isTestMode()) || (!port.isFinished())))
				{
					int pdepth=(data[wrapIndex(p+0)]&0xff)+256*(data[wrapIndex(p+1)]&0xff);
					addSample(pdepth/10d,0);
					int ndata=data[wrapIndex(p+2)]&0xff;
					p=p+3;
					// Offset of the optional fields inside the sample
					int extra=0;
					// Bit 7 means a flag byte leads the optional bytes. Flag bit 0x10 puts the
					// next field 3 bytes in instead of 1, and flag bit 0x20 adds a one-based gas
					// number, ignored when outside the five slots.
					if ((ndata&0x80)!=0)
					{
						int deco=data[wrapIndex(p)]&0xff;
						if ((deco&0x10)!=0) extra=3;
						else extra=1;
						if ((deco&0x20)!=0) {
							int gas=(data[wrapIndex(p+extra)]&0xff)-1;
							if ((gas>=0) && (gas<dive.tanks.size())) tank=gas;
							extra=extra+1;
						}
					}
					int spr=sampleInterval&0x0f;
				   // With a low nibble of 3, samples 3, 6, 9 and so on read a signed value after
				   // the optional fields; other samples repeat the last one, which is -3000 until
				   // the first read.
				   if ((spr!=0) && ((n % spr)==0))
				    {
					   int intTemp2=(data[wrapIndex(p+extra)]&0xff)+(256*(data[wrapIndex(p+extra+1)]&0xff));
					   if ((intTemp2&0x8000)!=0)  intTemp2-=65536;
					   pressure=intTemp2;
				    }
					dive.tanks.get(tank).enabled=true;
					addSample(pressure,0,tank);
					// Advances by the declared optional length rather than extra, so fields that
					// are not read are still skipped.
					p=p+(ndata&0x7f);
					duration=duration+this.sampleInterval;
					n=n+1;
				}


				dive.profileInterval=getSampleInterval();
				dive.profile=buildProfile();
				dive.profile2=buildProfile2();
				dt.year=dive.year;
				dt.month=dive.month+1;
				dt.dayOfMonth=dive.day;
				 dt.hour=dive.hour;
				 dt.minute=dive.minute;
				 dt.second=0;
				// The header date minus the summed sample time gives the stored time; month
				// becomes 1-based for DateTime and 0-based again afterwards.
				dt=TimeUtil.splitTimestamp(TimeUtil.toTimestamp(dt)-duration);
				dive.year=dt.year;
				dive.month=dt.month-1;
				dive.day=dt.dayOfMonth;
				 dive.hour=dt.hour;
				 dive.minute=dt.minute;
				 p=p+2;
				 result=9500;
			 }
			 if (p>=getDataSize()) break ;
			 if ((!isTestMode()) && (port.isFinished())) break ;
			}
		 }
		return result;
	}

}
