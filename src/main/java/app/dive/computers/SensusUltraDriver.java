/*
 * Reads device memory as 512-byte pages, placed in data from the top address downward, and finds
 * dive records in each page as it arrives. handshakeWithRetry waits for a CRC-checked 26-byte
 * packet, keeps the serial number and a device/host clock pair, then sends a two-byte command.
 * downloadAll fetches each page through waitForMarker, copies it into data, and calls
 * scanForPattern. scanForPattern locates zero-run starts and FF FF FF FF ends and hands each span
 * to parseDiveRecord, which converts device times using the clock pair.
 */
package app.dive.computers;

import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

import app.dive.DiveRecord;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

public class SensusUltraDriver extends DiveComputerBase
{
	/**
	 * Filled by handshake; parseDiveRecord uses the two times to convert device timestamps.
	 */
	public int serialNumber=0;
	public int hostTimeAtSync=0;
	public int deviceTimeAtSync=0;
	/**
	 * Only the first command byte is ever sent; dataBuffer holds 26-byte handshake packets and
	 * 516-byte pages; headerBuffer receives the single acknowledge byte.
	 */
	public byte commandBuffer[];
	public byte dataBuffer[];
	public byte headerBuffer[];
	public SensusUltraDriver(SerialDriver driver)
	{
		super(driver);
		commandBuffer=new byte[7];
		dataBuffer=new byte[517];
		headerBuffer=new byte[6];
		setComputerName("ReefNet Sensus Ultra");
	}

	/**
	 * Search window in data, shared by downloadAll and scanForPattern and moved in place as
	 * records are found.
	 */
	public final class ScanRange
	{
		public ScanRange()
		{
			start=0;
			end=0;
		}
		public int start;
		public int end;
	}

	@Override
	public int getMemorySize()
	{
		// 2080768 bytes is 4064 pages of 512.
		return 2080768;
	}


	@Override
	public int getDataSize()
	{
		return getMemorySize();
	}



	@Override
	public String getModelName(int n,int firmwarenumber)
	{
		return format("SU-%d",serialNumber);
	}

	/**
	 * Compares the 16-bit value in the last two of offset bytes with the CRC of bytes startPos up
	 * to them; offset 26 and startPos 0 check bytes 0-23 against 24-25.
	 */
	public boolean verifyChecksum(byte[] buffer,int offset,int startPos )
	{
		int len=receiveInto(buffer,offset);
		return (len>=offset) && (readUInt16(buffer,offset-2)==crc16Ccitt(buffer,startPos,offset-startPos-2));
	}

	/**
	 * Stops when at least offset bytes arrived, the port finishes, or ten reads in a row return 0;
	 * copying is capped at the buffer length, and a negative read neither adds nor counts.
	 */
	public int receiveInto(byte buffer[],int offset)
	{
		int p=0;
		int timeouts=0;

		do
		{
			int n=port.readBytes(readBuffer,readBuffer.length);
			if (n>0)
			{
				timeouts=0;
				for (int i=0;i<n && p<buffer.length;i++)
				{
					buffer[p]=readBuffer[i];
					p++;
				}
			}
			else
			{
				if (n==0) timeouts++;
			}

		}
		while ((!port.isFinished()) && (p<offset) && (timeouts<10));
		return p ;
	}

	/**
	 * Returns the position after the last sample on success, or a negative value when no dive is
	 * added.
	 */
	public final int parseDiveRecord(int start,int maxLength)
	{
		// With device 1000 and host 5000 at sync, a record stamp of 400 becomes 4400.
		int diveTime=readUInt32(data,(start+4))-deviceTimeAtSync+hostTimeAtSync;
		DateTime dt=TimeUtil.splitTimestamp(diveTime);
		if (  (data[wrapIndex(start+9)]&0xff)==255 ) {
			// Record without profile data.
			return -1;
		}
		if (  start+14>getDataSize() ) {
			// Last data set of dump contains only partial data, i.e. corrupt.
			return -2;
		}
		float temperature;
		float maxTemperature;
		float minTemperature=99;
		DiveRecord dive=new DiveRecord();
		dive.computer=getModelName(0,0);
		dive.year=dt.year;
		dive.month=dt.month-1;
		dive.day=dt.dayOfMonth;
		dive.hour=dt.hour;
		dive.minute=dt.minute;
		dive.profileInterval=readUInt16(data,(start+8));
		resetProfile();
		dive.ticks=0;
		dive.maxDepth=0;
		int p;
		// Stopping four bytes short of the span keeps the FF FF FF FF end marker out of the
		// samples.
		for (   p=start+16;(p<(start+maxLength-4)) && ((isTestMode()) || (!port.isFinished()));p+=4)
		{
			// Hundredths of a kelvin: raw 29815 gives 25.0; depth is hundredths offset by 1000, so
			// raw 2000 gives 10.0.
			maxTemperature=readUInt16(data,p+0)/100f-273.15f;
			if (maxTemperature<minTemperature) minTemperature=maxTemperature;
			if (maxTemperature>dive.tempSurface) dive.tempSurface=maxTemperature;
			temperature=maxTemperature;
			float depth=(readUInt16(data,p+2)-1000f)/100f;
			if (depth>dive.maxDepth) dive.maxDepth=depth;
			addSample((double)(int)(depth*10),0);
			addSample(temperature*10,0.0,0);
			dive.ticks=dive.ticks+1;
		}
		if (minTemperature!=99) dive.tempBottom=minTemperature;
		dive.profile=buildProfile();
		dive.profile2=buildProfile2();
		dive.avgDepth=averageDepth();
		// Minutes: 120 samples at interval 10 give 20.0.
		dive.duration=(float)dive.ticks*dive.profileInterval;
		dive.duration/=60;
		dives.add(dive);

		return p;
	}

	/**
	 * Clears the clock pair so a failed attempt leaves zeros; the valid packet holds the serial
	 * number at byte 2 and the device time at byte 4.
	 */
	public boolean handshake(short command)
	{
		boolean result=false;
		hostTimeAtSync=0;
		deviceTimeAtSync=0;
		if (verifyChecksum(dataBuffer,26,0x00))
		{
			hostTimeAtSync=TimeUtil.currentLocalTimestamp();
			deviceTimeAtSync=readUInt32(dataBuffer,4);
			serialNumber=readUInt16(dataBuffer,2);
			computerName=format("%d",serialNumber);
			result=sendCommand(command,false);
		}
		return result;
	}

	public boolean sendByte(byte b,boolean acknowledge)
	{
		boolean result=false;
		int n=0;
		if (acknowledge) n=receiveInto(headerBuffer,1);
		if (!acknowledge || ((n==1) && (headerBuffer[0]==((byte)0xA5))))
		{
			commandBuffer[0]=b;
			result=port.writeBytes(commandBuffer,1);
		}
		return result;
	}

	public boolean sendCommand(short command,boolean acknowledge)
	{
		// The low byte waits for acknowledgement only if asked; the high byte always waits for
		// 0xA5.
		return sendByte((byte)(command&255),acknowledge) && sendByte((byte)(((command>>8)&255)),true);
	}


	/**
	 * Sends a zero byte after each failed check, up to eight times. The CRC covers bytes 2-513,
	 * the page data. The page counts only if its leading 16-bit value equals marker, the page
	 * number downloadAll expects.
	 */
	public boolean waitForMarker(byte buffer[],int sz,int marker)
	{
		 boolean result=false;
		int p=0;
		while (!verifyChecksum(buffer,sz,2) && (p<8))
		{
			if (!sendByte((byte)0,false)) break ;
			p++;
		}
	   if (readUInt16(buffer,0)==marker) result=true;
	   return result;
	}

	/**
	 * Searches p0-offsetInBuffer bytes from offsetInBuffer for four zeros, widens the match over
	 * earlier zeros, then looks for four 0xFF bytes at least 16 bytes on and before p1. Returns
	 * true if any dive was built.
	 */
	public boolean scanForPattern(byte[] buffer, int offsetInBuffer,ScanRange range)
	{
		byte []v0=new byte[]{0x00,0x00,0x00,0x00};
		byte []vff=new byte[]{(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
		int p0=range.start;
		int p1=range.end;
		boolean result=false;
		while (true)
		{
			p0=indexOfPattern(buffer,offsetInBuffer,p0-offsetInBuffer,v0,4);
			if (p0==-1) break ;
			// Extend the start over preceding zero bytes.
			while ((p0>offsetInBuffer) && (buffer[p0-1]==0x00)) {
				p0=p0-1;
			}
			int ptr=-1;
			if ((p1-p0)>=16) ptr=indexOfPattern(buffer,p0+16,p1-p0-16,vff,4) ;
			if (ptr!=-1) {
				// End pattern found.
				if (parseDiveRecord(p0,(ptr+4)-p0)>=0) result=true;
			}
			// Continue searching below this record.
			range.end=p0;
			range.start=p0;
			p1=p0;
		}
		// The next search overlaps this block by three bytes.
		range.start=offsetInBuffer+4-1;
		// Keeps start from passing end when records moved end below offsetInBuffer+3.
		if (range.start>range.end) range.start=range.end;
		return result;
	}
	/**
	 * Page k lands at 2080768-(k+1)*512, so page 0 fills the last 512 bytes. Each copy raises
	 * range.end by 512, so the scan window reaches into the new page.
	 */
	public boolean downloadAll()
	{
		int p=0;
		boolean result=false;
		if (handshakeWithRetry((short)0xb421))
		{
			port.getLogger().setMessage(" "+getModelName(0,0)) ;
			ScanRange range=new ScanRange();
			range.start=2080768;
			range.end=2080768-512;
			int i=0;
			for (int address=0;(address<2080768) && waitForMarker(dataBuffer,0x0200+4,i);address+=512)
			{
				p=p+512;
				port.getLogger().setProgress((p*100)/getDataSize());
				// An all-0xFF page ends the transfer, except for page 0.
				if ((isFilled(dataBuffer,2,0x0200,0xff)) && (address!=0)) break ;
				i=i+1;
				int offset=2080768-i*512;
				copyBytes(dataBuffer,2,data,offset,0x0200);
				range.end=range.end+512;
				if (scanForPattern(data,offset,range)) result=true;
				// 0xA5 acknowledges the page and requests the next.
				if (!sendByte((byte)0xa5,false)) break ;
			}
		}
		return result;
	}

	/**
	 * At most nine attempts, the first plus eight retries, with pause(250) between them.
	 */
	public boolean handshakeWithRetry(short command)
	{
		port.flush();
		int retries=0;
		boolean result;
		while (true)
		{
			result=handshake(command);
			if (result) break ;
			if (retries>=8) break ;
			pause(250);
			retries=retries+1;
		}
		return result;
	}

	@Override
	public String getFilePrefix()
	{
		return "reefnet_sensus_ultra_";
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
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparehwostc2n;
	}


	@Override
	public int	getStartOffset()
	{
		return 0;
	}


	@Override
	public boolean isAborted()
	{
		return false;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean needsPreparation() {
		return true;
	}

	@Override
	public boolean hasTankData() {
		return false;
	}

	@Override
	public int downloadDives(int lastTimeStamp)
	{
		// Returns 9500 only if downloadAll built a dive; test mode leaves 9509.
		int result=9509;
		 if (isTestMode())
		 {
				openDumpFile("suunto_vyper_130621164045.bin");
				readDumpFile(data,0,getDataSize());
				closeDumpFile();
		 }
		 else
		 {
			 port.setReadTimeout(100);
			 port.setDtr(false);
			 port.flush();
			 if (downloadAll()) result=9500;
			 log("t=%d\n",new Object[]{0});
		 }
		 return result;
	}

}
