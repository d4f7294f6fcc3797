/*
 * Downloads dives from a serial-connected dive computer and turns each stored header and its
 * profile into a DiveRecord. downloadDives wakes the device, reads its identity and calls
 * scanHeaders to fill the shared data buffer with header pages. It then checks each header's
 * CRC-32 and hands valid headers to parseDive. parseDive fetches profile pages on demand with
 * readPage into the same buffer at their device addresses, decodes samples and events, and uses
 * openPort and findTankIndex for tank tracking. Every device reply passes through readResponse,
 * which checks a leading marker byte and a trailing CRC-16; in test mode the buffer comes from a
 * dump file and readPage reads nothing.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

import device.transport.SerialDriver;

import java.util.LinkedHashMap;

public class LiquivisionDownloader extends DiveComputerBase
{
	/**
	 * Profile sample intervals, chosen by the header byte at 0x27; an index past the end keeps the
	 * previous interval.
	 */
	public static final int INTERVALS[] = { 1, 2, 5, 10, 30, 60 } ;
	/**
	 * firstOffset and currentPage persist across parseDive calls within one download so profile
	 * pages already fetched are not read again; downloadDives resets both to -1. crc is the
	 * running CRC-32 register shared by crcInit, crcUpdateBlock and getInvertedCrc.
	 */
	public int firstOffset, currentPage, eventCount, sampleCount,	crc ;
	/**
	 * Latest pressure per tank index for the dive being decoded, cleared before each profile.
	 */
	public LinkedHashMap<Integer, Float> tankPressures = new LinkedHashMap<Integer, Float>() ;
	public DateTime dateTime ;
	public int profileInterval ;
	public TankSelector gasTracker ;
	public boolean enabled, connected ;
	/**
	 * Tank ids from the type 16 event, one per tank index; findTankIndex maps a pressure event's
	 * id to its position here. Until such an event arrives every entry is zero, so id 0 matches
	 * index 0.
	 */
	public int[] tankIds ;
	public int model = 0, modelCode = 0, serial = 0 ;
	/**
	 * Positive after a successful header scan; scanHeaders also adds the bytes it reads to it to
	 * drive progress.
	 */
	public int status = 1 ;
	/**
	 * High nibble of the header byte at 0x5C, set only for headers longer than 0x50 bytes;
	 * isAiMode treats 5 and above as on.
	 */
	public int aiMode;

	public LiquivisionDownloader(SerialDriver port)
	{
		super(port) ;
		
		setComputerName("Liquivision") ;
		firstOffset = -1 ;
		currentPage = -1 ;
		connected = false ;
		enabled = true ;
		dateTime = new DateTime() ;
		profileInterval = 10 ;
		tankIds = new int[11] ;
	}
	
	@Override
	public boolean isTestMode()
	{
		return super.isTestMode() ;
	}
	
	@Override
	public boolean isConnected()
	{
		return true ;
	}
	
	public boolean isReady()
	{
		return connected ;
	}
	
	@Override
	public int getBaudRate()
	{
		return 9600 ;
	}
	
	@Override
	public int getMemorySize()
	{
		return 0x200000 ;
	}
	
	@Override
	public String getFilePrefix()
	{
		return "Liquivision_" ;
	}
	
	public int getVersion()
	{
		return 2 ;
	}
	
	public int getFirstPage()
	{
		return 0 ;
	}

	public int getLastPage()
	{
		return 0 ;
	}
	
	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparehwostc2n ;
	}
	
	@Override
	public void setAborted(boolean value) { enabled = value ; }
	public boolean isFinished() { return false ; }
	public boolean reset() { return true ; }
	public int prepareDevice() { return 0 ; }
	
	public boolean getName2() { return true ; }
	public boolean getLastStatus() { return true ; }
	
	@Override
	public boolean isAborted()
	{
		return isAiMode() ;
	}
	
	public void addDefaultTank(DiveRecord dive)
	{
		TankInfo tank = new TankLabelFormatter() ;
		tank.oxygenPercent2 = 21 ;
		dive.tanks.add(tank) ;
	}
	
	public boolean isAiMode()
	{
		return aiMode >= 5 ;
	}
	
	public boolean isNewFormat()
	{
		// True for exactly three model codes; only then does parseDive copy the header word at
		// 0x20 into diveNumInSession.
		return modelCode == 0x47488403 || modelCode == 0x47488402 || modelCode == 0x27488402 ;
	}
	
	@Override
	public int downloadDives(int currentProgress)
	{
		String filename = "Liquivision_V4.2_180825154753.bin" ;

		status = 1 ;
		firstOffset = -1 ;
		currentPage = -1 ;
		connected = false ;
		
		// Stays 1 in the live path when the memory info request fails, so the header walk still
		// tries one dive.
		int diveCount = 1 ;
		
        if (isTestMode())
        {
        	openDumpFile(filename) ;
        	
        	// Dump layout: serial at 0, dive count at 4, model at 12 and model code at 14. The
        	// second read then loads getMemorySize() bytes into data from offset 0.
        	status = readDumpFile(data, 0, 18) ;
        	
    		serial = readUInt32(data, 0) ;
    		
    		diveCount = readUInt32(data, 4) ;
    		
    		model = readUInt16(data, 12) ;
    		modelCode = readUInt32(data, 14) ;
    		
    		prepareDevice() ;
    		
        	status = readDumpFile(data, 0, getMemorySize()) ;
        	
        	closeDumpFile() ;
        }
        else
        {
			port.setReadTimeout(600) ;
			
			// Waits a second before checking the port and flushing stale input.
			pause(1000) ;
			
			connected = port.isReady() ;
			
			port.flush() ;
			
			sendWakeup() ;
			
			port.getLogger().setProgress(1) ;
			
			log("info r1 len:%d\r\n", readMemoryInfo(data, 0)) ;
			
			// Memory info reply: 32-bit serial at 0 and the dive count at 4. A negative length
			// means every attempt failed, and the identity keeps its defaults.
			int len = readMemoryInfo(data, 0) ;
			
			if (len > 0)
			{
				log("info r2 len:%d\r\n", len) ;
	    		
	    		serial = readUInt32(data, 0) ;
	    		
	    		computerName = formatSerial(serial) ;
	    		
				diveCount = readUInt32(data, 4) ;
				
				log("serial=%d, diveIDEnd=%d\r\n", serial, diveCount) ;
    			
    			writeDump(data, 0, len) ;
        		
				// This reply carries a 16-bit model number at 0 and the 32-bit model code at 2,
				// which getCrcSeed and isNewFormat use later.
				len = readInfo(data, 0) ;
				
				if (len > 0)
				{
					model = readUInt16(data, 0) ;
					modelCode = readUInt32(data, 2) ;
					
					port.getLogger().setMessage(" (" + getModelName(model, serial) + ")") ;
					
					log("model=%d 0x%X\r\n", model, modelCode) ;
					
	    			writeDump(data, 0, len) ;
				}

			}
			
    		prepareDevice() ;
			
			// Reset so scanHeaders can add the bytes it reads; it then returns 1 on success or a
			// negative read result.
			status = 0 ;
						
			status = scanHeaders() ;
		}
        
        // Returned unchanged when no header passes its CRC; set to 9500 once any dive is parsed.
        int result = 9509 ;
			
		if (status > 0)
		{
			// With a diveCount of 0, both loops stop before anything is divided by it.
			int diveID = 0 ;
			
			// walk the dive headers stored in pages 1 to 24
			for (int si = 1; si < 25; si++)
			{
				if (diveID >= diveCount || port.isFinished())
					break ;
					
				// Headers are packed into each 4 KB page without crossing its end. With 0x50-byte
				// headers that is 51 per page, the last at 0xFA0; with 0x60-byte headers it is 42.
				for (int so = 0; so < 0x1000; so += getHeaderSize())
				{
					if (diveID >= diveCount || so + getHeaderSize() > 0x1000 || port.isFinished())
						break ;
						
					int address = si * 0x1000 + so ;
					
					// The dive id at header offset 24 is read before the CRC check, so even a
					// failing header feeds the diveCount stop test.
					diveID = this.readUInt16(data, address + 24) ;

					int crc_r = readUInt32(data, address) ;
					
					// CRC-32 stored in the header's first four bytes, compared with one computed
					// over the rest of the header.
					int crc_c = computeBlockCrc(data, address) ;
					
					log("diveID=%d crc_r=0x%04X crc_c=0x%04X\r\n", diveID, crc_r, crc_c) ;
		    		
					if (crc_r == crc_c && diveID < diveCount)
					{
						// Each dive gets an equal share of the progress bar: with 4 dives, id 1
						// starts at 25 and spans 25.
						parseDive(address, (diveID * 100) / diveCount, 100 / diveCount, currentProgress);
						
						port.getLogger().setProgress( ((diveID + 1) * 100) / diveCount) ;
						
						result = 9500 ;
					}
				}
			}
		}
        
        writeDump(data, 0, getMemorySize()) ;
        
        if (!isTestMode())
        	sendFinishCommand() ;

        return result ;
    }
	
	public final int scanHeaders()
	{
		// read the header pages until a blank one is found
		for (int page = 1; page < 25; page++)
		{
			if (port.isFinished())
				break ;
				
			for (int sub = 0; sub < 4; sub++)
			{
				// Each header page is fetched as four 1 KB sub-pages stored at the page's device
				// address, so page 2 sub 1 lands at 0x2400.
				int readbytes = readPage(page, sub, data, 4096 * page + sub * 1024) ;
				
				log("hdr p=%d sc=%d rd=%d\r\n", page, sub, readbytes) ;
	    		
	    		// A negative result ends the scan and becomes the status in downloadDives, so no
	    		// headers are parsed.
	    		if (readbytes < 0)
	    			return readbytes ;
	    			
				if (isBlank(data, 4096 * page + sub * 1024, 1024))
				{
					log("blank hdr\r\n") ;
					return 1 ;
				}
					
				else if (readbytes > 0)
				{
					status += readbytes ;
					// Progress scales the running byte total against 0xE6000.
					port.getLogger().setProgress( (status * 100) / 0xE6000) ;
				}
			}
		}
		
		// Going through all 24 pages without finding a blank one also counts as success.
		return 1 ;
	}
	
	public int getHeaderSize() { return 0x50 ; }
	public int getEventSize() { return 6 ; }
	
	/**
	 * Decodes the header at offset and, when its time is after fromTimestamp or fromTimestamp is
	 * 0, its profile, adding the result to the shared dive list; every path returns 0.
	 * startProgress and rangeProgress map the bytes walked onto the progress bar.
	 */
	public int parseDive(int offset, int startProgress, int rangeProgress, int fromTimestamp)
	{
		DiveRecord dive = new DiveRecord() ;
		int year, month, day, hour, minute, second ;

		dive.computer = getModelName(model, serial) ;
		
		dive.year = year = readUInt16(data, offset + 0x3A) ;
		dive.month = month = readUInt16(data, offset + 0x38) ;
		// Day and month are stored counting from zero: the day gets 1 added for both the record
		// and the timestamp, the month only for DateTime.
		dive.day = day = readUInt16(data, offset + 0x34) + 1 ;
		dive.hour = hour = readUInt16(data, offset + 0x30) ;
		dive.minute = minute = readUInt16(data, offset + 0x2E) ;
		dive.second = second = readUInt16(data, offset + 0x2C) ;
		
		dateTime.year = year ;
		dateTime.month = month + 1 ;
		dateTime.dayOfMonth = day ;
		dateTime.hour = hour ;
		dateTime.minute = minute ;
		dateTime.second = second ;
		
		int timestamp = TimeUtil.toTimestamp(dateTime) ;
		
		Log.i("date", String.format("%04d-%02d-%02d %2d:%02d st=0x%X",
			 dateTime.year, dateTime.month, dateTime.dayOfMonth,
			 dateTime.hour, dateTime.minute,
			 offset + 0x12 + 0x400)) ;
		
		// only dives newer than fromTimestamp, or all when it is 0
		if (timestamp > fromTimestamp || fromTimestamp == 0)
		{
			// Durations are divided by 60 and depths by 100. Temperatures are read as signed
			// 16-bit and divided by 10, so a raw 0xFF9C gives -10.0.
			dive.surfaceInt = readUInt32(data, offset + 0x14) / 60f ;
			
			dive.duration = readUInt32(data, offset + 4) / 60f ;
			
			dive.maxDepth = readUInt16(data, offset + 0x1C) / 100f ;

			dive.avgDepth = readUInt16(data, offset + 0x1E) / 100f ;

			dive.tempBottom = (short)readUInt16(data, offset + 0x22) / 10f ;
			
			dive.tempSurface = (short)readUInt16(data, offset + 0x24) / 10f ;

			dive.water = data[offset + 0x26] & 0xFF ;
			
			if (dive.water > 0)
				dive.water = DiveRecord.WATER_SALT ;
			else
				dive.water = DiveRecord.WATER_FRESH ;
			
			// An index of 3 gives 10; 6 or more leaves profileInterval at the previous dive's
			// value, or 10 for the first dive.
			int intervalIndex = data[offset + 0x27] & 0xFF ;
			
			if (intervalIndex < INTERVALS.length)
				profileInterval = INTERVALS[intervalIndex] ;
			
			dive.profileInterval = profileInterval ;
			
			int mode = 0 ;
			
			aiMode = 0 ;
			
			// Only headers longer than 0x50 bytes carry this byte: the low nibble is the dive mode
			// and the high nibble is aiMode.
			if (getHeaderSize() > 0x50)
			{
				mode = data[offset + 0x5C] & 0xF ;
				aiMode = (data[offset + 0x5C] & 0xF0) >> 4 ;
			}
			
			if (isNewFormat())
			{
				int conditionCode = readUInt16(data, offset + 0x20) ;
				
				dive.diveNumInSession = conditionCode ;
			}
			
			Log.i("lv", format("dive mode=%d  ai mode=%d", mode, aiMode)) ;
			
			resetProfile() ;
			
			addDefaultTank(dive) ;
			
			tankPressures.clear();
			
			// Profile start address inside the ring buffer; a header pointing outside it returns
			// before any dive is added.
			int startAddress = readUInt32(data, offset + 16) ;
			
			// profile data lives between 0x19000 and 0x1F4000
			if (startAddress < 0x19000 || startAddress >= 0x1F4000)
				return 0 ;
			
			// A start below the first dive's start resets the page cache so its pages are fetched
			// again, since otherwise currentPage only grows.
			if (startAddress < firstOffset)
				currentPage = -1 ;
			
			if (firstOffset < 0)
				firstOffset = startAddress ;
			
			sampleCount = readUInt32(data, offset + 8) ;

			eventCount = readUInt32(data, offset + 12) ;
			
			// Bytes to fetch are estimated as 4 per sample plus getEventSize per event; 100
			// samples and 10 six-byte events give 460.
			int total = sampleCount * 4 + eventCount * getEventSize() ;
			
			// Walks the range a byte at a time only to trigger page loads. Ring page n is 1 KB,
			// lives at device page n/4 + 0x19, sub-page n%4, and is stored at 0x19000 + n*0x400;
			// for address 0x19C00, n is 3, giving page 0x19, sub 3.
			for (int readbytes = 0; readbytes < total; readbytes++)
			{
				int page = (startAddress - 0x19000) / 0x400 ;
				
				if (page > currentPage)
				{
					readPage((page / 4) + 0x19, page % 4, data, 0x19000 + 0x400 * page) ;
					currentPage = page ;
				}
				
				port.getLogger().setProgress(startProgress + (readbytes * rangeProgress) / total) ;
				
				// At the ring's end the address wraps to 0x19000, and the cache resets so the low
				// pages load.
				if (++startAddress == 0x1F4000)
				{
					currentPage = -1 ;
					startAddress = 0x19000 ;
				}
			}
			
			gasTracker = new TankSelector(profileInterval, false) ;
			
			if (dive.day == 8 && dive.month == 8)
			{
				int checkYear = dive.year ;
			}
			
			// Decoding restarts at the header's start address, while startAddress now holds where
			// the fetch walk ended.
			int pos = readUInt32(data, offset + 16) ;
			
			// When the walk wrapped, the start of the ring is mirrored after its end so records
			// that cross the end read contiguously.
			if (startAddress < pos)
				System.arraycopy(data, 0x19000, data, 0x1F4000, getMemorySize() - 0x1F4000) ;
			
			// si is the tank index that samples are recorded against, tecId the tank picked by the
			// last gas switch, and smId the tracker's last selection.
			int si = 0 ;

			int smId = -1 ;
			
			int tecId = 0 ;
			
			float partial = 0 ;
			
			// Only the first AI-mode gas switch writes its mix into tanks 0 and 1.
			boolean firstSwitch = true ;
			
			for (int sv = 0, ev = 0; sv < sampleCount || ev < eventCount; )
			{
				// Positions past the ring end fold back by the ring length, 0x1DB000.
				if (pos >= 0x1F4000)
					pos -= 0x1F4000 - 0x19000 ;
				
				if (pos < 0 || pos + 4 > data.length)
					break ;
				
				// Each record starts with a 16-bit word: 0xFFFF ends the profile, a set top bit
				// marks an event with its type in the low 15 bits, and anything else is a sample
				// depth.
				int value = readUInt16(data, pos) ;
				
				pos += 2 ;
				
				if (pos >= getMemorySize() || value == 0xFFFF) // end of buffer or vector separator
					break ;
					
				else if ((value & 0x8000) != 0) // event record
				{
					int eventType = value & ~0x8000 ;
					
					if (pos + 4 + 22 > data.length)
						break ;
					
					// Four bytes after the event word are skipped before the type-specific
					// payload.
					pos += 4 ;
					
					switch (eventType)
					{
					case 5:
						readUInt16(data, pos) ;
						pos += 2 ;
						break ;

					case 8:
						int type = data[pos++] & 0xFF ;
						
						break ;
						
					// A pressure event holds a tank id and, two bytes on, the pressure in
					// hundredths, and the position then moves 6 bytes. A zero pressure, or an id
					// missing from tankIds, is ignored.
					case 15:
						int id = readUInt16(data, pos) ;
						float pressure = readUInt16(data, pos + 2) / 100f ;
						
						pos += 6 ;
						
						if (pressure > 0)
						{	
							int tankIndex = findTankIndex(id) ;
							
							if (tankIndex >= 0)
							{
								tankPressures.put(tankIndex, pressure) ;
								
								TankInfo t = dive.tanks.get(tankIndex) ;
								t.count = tankIndex + 1 ;
								
								gasTracker.setTank(tankIndex, t) ;
								gasTracker.addSample(tankIndex, pressure) ;
								
								// Start and end pressures only follow the tank that samples are
								// currently recorded against.
								if (tankIndex == si)
								{
									if (pressure > t.startPressure)
										t.startPressure = pressure ;
									
									if (pressure < t.endPressure)
										t.endPressure = pressure ;

								}
							}
						}
						break ;
						
					// A gas switch carries the O2 and He percentages as single bytes.
					case 7:
						int o2 = data[pos++] & 0xFF ;
						int he = data[pos++] & 0xFF ;
						
						if (isAiMode())
						{
							if (firstSwitch)
							{
								for (int i = 0; i < 2; i++)
								{
									if (i < dive.tanks.size())
									{
										TankInfo tank = dive.tanks.get(i) ;
										
										tank.oxygenPercent2 = o2 ;
										tank.heliumPercent = he ;
										tank.tankConfig = 4 ;
									}
								}
							}
							else if (dive.tanks.size() >= 3)
							{
								// A later switch to a mix that differs from tank 0 is written into
								// tank 2, when at least three tanks exist.
								if (dive.tanks.get(0).oxygenPercent2 != o2 ||
									dive.tanks.get(0).heliumPercent != he)
								{
									TankInfo tank = dive.tanks.get(2) ;
									
									tank.oxygenPercent2 = o2 ;
									tank.heliumPercent = he ;
								}
							}
							
							firstSwitch = false ;
						}
						
						// The first tank with the same mix becomes tecId; a match at tank 2 or
						// higher clears the tracker's selection.
						for (int ii = 0; ii < dive.tanks.size(); ii++)
						{
							TankInfo t = dive.tanks.get(ii) ;
							
							if (t.oxygenPercent2 == o2 && t.heliumPercent == he)
							{
								if (ii >= 2)
								{
									gasTracker.setSelected(-1) ;
									smId = -1 ;
								}
								
								tankList.add(t) ;
								
								tecId = ii ;
								
								break ;
							}
						}
						
						Log.i("lv", format("gas switch o2=%d tecId=%d smId=%d", o2, tecId, smId)) ;
						
						break ;
						
					// Eleven 16-bit tank ids, one per index, used by findTankIndex.
					case 16:
						for (int i = 0; i < 11 ; i++)
						{
							tankIds[i] = readUInt16(data, pos) ;
							
							pos += 2 ;
						}
						break ;
					}
					
					ev++ ;
				}
				else // sample: depth followed by temperature
				{
					short rawTemp = (short)readUInt16(data, pos) ;
					
					pos += 2 ;
					
					// Depth is in hundredths and temperature in signed tenths: a depth word of
					// 1534 gives 15.34, and a temperature word of 215 gives 21.5.
					double z = (double) value / 100 ;
					
					double temp = (double) rawTemp / 10 ;
					
					// In AI mode the tracker, updated by a look-ahead, picks the tank; a gas
					// switch to tank 2 or higher wins when the tracker selects none.
					if (isAiMode())
					{
						openPort(pos, sv, ev) ;
						
						si = gasTracker.getSelected() ;
						
						Log.i("lv", format("tecId=%d smId=%d", tecId, si)) ;
						
						smId = si ;
						
						if (tecId >= 2 && si < 0)
							si = tecId ;
					}
					else
						si = tecId ;
					
					// The sample carries the last pressure seen for its tank, or 0 before any has
					// been seen.
					if (tankPressures.get(si) != null)
						partial = tankPressures.get(si) ;
					else
						partial = 0 ;

					TankInfo t = dive.tanks.get(si) ;
					t.count = si + 1 ;
					
					tankList.add(t) ;
					
					if (isAiMode() && dive.tanks.size() >= 2)
					{
						t = dive.tanks.get(0) ;
						t.count = 1 ;
						tankList.add(t) ;

						t = dive.tanks.get(1) ;
						t.count = 2 ;
						tankList.add(t) ;
					}
					

					// Depth, temperature and pressure are passed scaled by 10.
					addSample(z * 10, 0) ;
					
					addSample(temp * 10, partial * 10, si) ;
					
					// With more than one tank, the pressures of tanks 0 and 1 and of tank 2 go
					// into separate series, with 0 where none has been seen.
					if (dive.tanks.size() > 1)
					{
						double press0 = 0 ;
						if (tankPressures.get(0) != null)
							press0 = (float)tankPressures.get(0) * 10 ;
						
						double press1 = 0 ;
						if (tankPressures.get(1) != null)
							press1 = (float)tankPressures.get(1) * 10 ;
						
						double press2 = 0 ;
						if (tankPressures.get(2) != null)
							press2 = (float)tankPressures.get(2) * 10 ;
						
						addPressureSample(press0, press1, 0) ;
						addPpoSample(0.0, press2, 0.0) ;
					}
					sv++ ;
					continue ;
				}
			}
	
			// Profiles are built from the samples added since resetProfile.
			dive.profile = buildProfile() ;
			dive.profile2 = buildProfile2() ;
	
			if (hasProfile3())
				dive.profile3 = buildProfile3() ;
			
			if (hasProfile10())
				dive.profile10 = buildProfile10() ;
			
			// The dive goes into the list shared through DiveComputerBase.
			DiveComputerBase.dives.add(dive) ;
			
			finishDive(dive) ;
		}
		
		return 0 ;
	}
	
	// looks ahead until the next sample and updates the selection once both tank pressures are known
	public final void openPort(int pos, int sampleIndex, int eventIndex)
	{
		int found = 0 ;
		
		float tank1 = 0, tank2 = 0 ;
		
		for (int sv = sampleIndex, ev = eventIndex; sv < sampleCount || ev < eventCount; )
		{
			if (pos < 0 || pos + 2 > data.length)
				return ;
			
			int value = readUInt16(data, pos) ;
			
			pos += 2 ;
			
			if (pos >= getMemorySize())
				return ;
				
			if (value == 0xFFFF) // vector separator
				break ;
				
			else if ((value & 0x8000) != 0) // event record
			{
				// The top bit is known to be set, so clearing it with XOR gives the same type as
				// in parseDive.
				int eventType = value ^ 0x8000 ;
				
				if (pos + 4 + 4 > data.length)
					return ;
				
				pos += 4 ;
				
				switch (eventType)
				{
				case 5:
					pos += 2 ;
					break ;

				case 8:
					pos++ ;
					
					break ;
					
				case 15:
					int id = readUInt16(data, pos) ;
					float pressure = readUInt16(data, pos + 2) / 100f ;
					
					pos += 6 ;
					
					if (pressure > 0)
					{	
						int tankIndex = findTankIndex(id) ;
						
						if (tankIndex >= 0)
						{
							found |= 1 << tankIndex ;
								
							if (tankIndex == 0)
								tank1 = pressure ;

							if (tankIndex == 1)
								tank2 = pressure ;
							
						}
					}
					break ;
					
				case 7:
					pos += 2 ;
					
					break ;
					
				case 16:
					pos += 22 ;
					
					break ;
				}
				
				ev++ ;
			}
			else // sample: depth followed by temperature
			{
				pos += 2 ;
				
				if ((found & 0x3) == 0x3)
				{
					gasTracker.updateSelection(tank1, tank2) ;
					return ;
				}
				
				sv++ ;
				continue ;
			}
		}
	}
	
	/**
	 * Linear search: the first of the 11 entries equal to id wins, and -1 means no match.
	 */
	public final int findTankIndex(int id)
	{
		for (int i = 0; i < 11; i++)
		{
			if (tankIds[i] == id)
				return i ;
		}
		return -1 ;
	}
	
	@Override
	public int getProgressMax()
	{
		// Reports 1 while enabled, which setAborted sets from its argument.
		return enabled ? 1 : 0 ;
	}
	
	public final void crcInit(int seed)
	{
		// The CRC-32 register starts at all ones and then absorbs the seed's four bytes, lowest
		// first.
		crc = 0xFFFF_FFFF;
		
		for (int i = 0; i < 4; i++)
			crc = crcUpdate(crc, (byte)((seed >> (i * 8)) & 0xFF)) ;
	}
	
	public int getCrcSeed()
	{
		// Falls back to a fixed seed while no model code has been read.
		return modelCode == 0 ? 0x83328402 : modelCode ;
	}
	
	public int getPayloadSize()
	{
		return getHeaderSize() - 4 ;
	}
	
	public final int getInvertedCrc()
	{
		return ~crc;
	}
	
	/**
	 * Header CRC: seeded from getCrcSeed, run over getPayloadSize bytes after the 4-byte stored
	 * CRC, then inverted.
	 */
	public final int computeBlockCrc(byte[] data, int offset)
	{
		crcInit(getCrcSeed()) ;

		crcUpdateBlock(data, offset + 4, getPayloadSize()) ;
		
		return getInvertedCrc();
	}

	/**
	 * Bit-wise MSB-first CRC-32 step with the 0x04C11DB7 polynomial. The sign extension of the
	 * byte is shifted out above bit 31, so 0x80 enters as 0x80000000.
	 */
	public final int crcUpdate(int crc, byte b)
	{
		int value = crc ^ (b << 24) ;

		for (int i = 8; i > 0; --i)
		{
			if ((value & 0x8000_0000) != 0) // sign bit
				value = (value << 1) ^ 0x04C1_1DB7;
			else
				value <<= 1;
		}
		
		return value ;
	}

	public final void crcUpdateBlock(byte[] data, int offset, int length)
	{
		for (int i = 0; i < length; i++)
			crc = crcUpdate(crc, data[offset + i]) ;
	}
	
	/**
	 * An all-0xFF run is treated as erased; a length of 0 gives true.
	 */
	public final boolean isBlank(byte[] data, int offset, int length)
	{
		for (int i = 0 ; i < length; i++)
		{
			if (data[offset + i] != (byte)0xFF)
				return false ;
		}
		
		return true ;
	}
	
	public byte[] infoRequest = { 0x00, (byte)0xB1, 0x49, 0x4E, 0x46, 0x4F, 0x49, 0x4E, 0x46,
			0x4F, 0x49, 0x4E, 0x46, 0x4F, 0x0B, 0x0E } ;

	public byte[] memoRequest = { 0x00, (byte)0xB1, 0x4D, 0x4F, 0x52, 0x45, 0x49, 0x4E, 0x46,
			0x4F, 0x4D, 0x4F, 0x52, 0x45, 0x0B, 0x0E } ;
	
	public byte[] pageRequest = { 0x00, (byte)0xB1, 0x50, 0x41, 0x47, 0x45, 0x30, 0x30, 0x31,
			0x30, 0x30, 0x31, 0x30, 0x30, 0x0B, 0x0E } ;
	
	public byte[] finishRequest = { 0x00, (byte)0xB1, 0x46, 0x49, 0x4E, 0x49, 0x53, 0x48, 0x46,
			0x49, 0x4E, 0x49, 0x53, 0x48, 0x0B, 0x0E } ;

	/**
	 * Bytes go out one at a time, 10 ms apart, as in the other requests; the local array shadows
	 * the data buffer.
	 */
	public int sendFinishCommand()
	{
		port.flush() ;
		
		byte[] data = new byte[1] ;
		
		for (int i = 0; i < finishRequest.length; i++)
		{
			data[0] = finishRequest[i] ;
			
    		port.writeBytes(data, 1) ;

			pause(10) ;
		}
		
		return 0 ;
	}
	
	/**
	 * Sends 5000 single 0xAA bytes with 1 ms pauses, so the wake-up lasts at least 5 seconds.
	 */
	public final void sendWakeup()
	{
		byte[] wakeup = { (byte)0xAA } ;
		
		for (int i = 0; i < 5 * 1000; i++)
		{
	    	port.writeBytes(wakeup, 1) ;
	    	pause(1) ;
		}
	}
	
	/**
	 * Expects a 6-byte reply, trying up to 9 times with a 200 ms pause after each failure; it
	 * returns the payload length, or -1 when every attempt failed.
	 */
	public int readInfo(byte[] data, int offset)
	{
		int len = 0 ;
		
		int attempts = 9 ;
		
		port.flush() ;
		
		do
		{
			byte[] b = { 0} ;
			
			for (int i = 0; i < infoRequest.length; i++)
			{
				b[0] = infoRequest[i] ;
				
	    		port.writeBytes(b, 1) ;

				pause(10) ;
			}
			
			len = readResponse(data, offset, 6) ;
			
			if (len < 0)
				pause(200) ;
			
			attempts-- ;
		}
		while(len < 0 && attempts > 0) ;
		
		log("rIn rd=%d wt=%d\r\n", len, attempts) ;
		
		return len ;
	}
	
	/**
	 * Same retry scheme as readInfo, with a 12-byte reply.
	 */
	public int readMemoryInfo(byte[] data, int offset)
	{
		int len = 0 ;
		
		int attempts = 9 ;
		
		port.flush() ;
		
		do
		{
			byte[] b = { 0} ;
			
			for (int i = 0; i < memoRequest.length; i++)
			{
				b[0] = memoRequest[i] ;
				
	    		port.writeBytes(b, 1) ;

				pause(10) ;
			}
			
			len = readResponse(data, offset, 12) ;
			
			if (len < 0)
				pause(200) ;
			
			attempts-- ;
		}
		while(len < 0 && attempts > 0) ;
		
		log("rMI rd=%d wt=%d\r\n", len, attempts) ;
		
		return len ;
	}

	public int readPage(int page, int sub, byte[] data, int offset)
	{
		if (isTestMode())
			return 0x400 ;
			
		int len = 0 ;
		
		port.flush() ;
		
		// Page and sub-page go in as ASCII digits, each written twice: page 25, sub 3 fills bytes
		// 6 to 8 and 9 to 11 with '0','2','5', and bytes 12 and 13 with '3'.
		pageRequest[6] = pageRequest[9] = (byte)(page / 100 + '0') ;
		pageRequest[7] = pageRequest[10] = (byte)((page % 100) / 10 + '0') ;
		pageRequest[8] = pageRequest[11] = (byte)((page % 10) + '0') ;
		pageRequest[12] = pageRequest[13] = (byte)(sub + '0') ;
		
		
		// Three tries with no pause; the last result is returned, negative on failure.
		int attempts = 3 ;
		
		do
		{
			byte[] b = { 0} ;
			
			for (int i = 0; i < pageRequest.length; i++)
			{
				b[0] = pageRequest[i] ;
				
	    		port.writeBytes(b, 1) ;

				pause(10) ;
			}
			
			len = readResponse(data, offset, 0x400) ;
			
			attempts-- ;
		}
		while(len < 0 && attempts > 0) ;
		
		log("rpS sc=%d sg=%d off=%d, rd=%d wt=%d\r\n", page, sub, offset, len, attempts) ;
			
		return len ;
	}
	
	/**
	 * Collects a reply of size payload bytes plus a 2-byte CRC-16. Reading stops once that much
	 * has arrived, the port is finished, or four reads in a row return nothing. The returned
	 * length excludes the CRC, and -1 means a missing marker or a CRC mismatch.
	 */
	public int readResponse(byte[] data, int offset, int size)
	{
		int len = 0, ii = 0 ;
		
		boolean f5 = false ;
		
		do
		{
			int readbytes = port.readBytes(readBuffer, readBuffer.length) ;
			
			if (readbytes > 0)
			{
				int start = 0 ;
				
				// the response starts with a 0xC5 marker byte
				if (len == 0 && !f5)
				{
					// The marker byte is left out of the length; if it is wrong, later bytes are
					// still counted but never copied.
					start = 1 ;
					f5 = readBuffer[0] == (byte)0xC5 ;
					readbytes-- ;
				}
					
				if (f5)
					copyBytes(readBuffer, start, data, offset + len, readbytes) ;

				len += readbytes ;
				ii = 0 ;
			}
			else if (readbytes== 0)
				ii++ ;
		}
		while (!port.isFinished() && len < size + 2 && ii <= 3) ;
		
		short crc_r = 0, crc_c = (short) 0xFFFF ;
		
		// The CRC sits in the last two bytes received and covers everything before them.
		if (len >= 2)
		{
			crc_r = (short) readUInt16(data, offset + len - 2) ;
			
			crc_c = crc16(data, offset, len - 2) ;
		}
		
		log("rd rt=%d, l=%d, f5=%d, crc_r=0x%04X, crc_c=0x%04X\r\n", ii, len, f5 ? 1 : 0, crc_r, crc_c ) ;
		
		if (f5 && crc_r == crc_c)
			return len - 2 ;

		return -1 ;
	}
	
	/**
	 * Byte-wise CRC-16 with the 0x1021 polynomial and initial value 0xFFFF, kept in a short; a
	 * negative offset is clamped to 0.
	 */
	public final short crc16(byte[] data, int offset, int length)
	{ 
		if (offset < 0)
			offset = 0 ;
		
		short x, crc = (short) 0xFFFF ;
		
		for (int i = 0; i < length ; i++)
		{ 
			x = (short) ((((crc >> 8) ^ ((short) data[i + offset] & (short) 0x00FF)) & 0xFF)); 
			x ^= (x >> 4) ; 
			crc = (short) ((crc << 8) ^ (x << 12) ^ (x << 5) ^ x) ;
		} 
		
		return crc ;
	}
		
	@Override
	public String getModelName(int model, int serial)
	{
		String format = "" ;
		
		// Models 0 to 3 get a name plus the formatted serial; any other number prints the model
		// and the raw serial.
		switch (model)
		{
		case 0:
			format = "Xen %s" ;
			break ;
			
		case 1:
			format = "Xeo %s" ;
			break ;
			
		case 2:
			format = "Lynx %s" ;
			break ;
			
		case 3:
			format = "Kaon %s" ;
			break ;
			
		default:
			return format("Model %d, %d", model, serial) ;
		}
		
		return format(format, formatSerial(serial)) ;
	}
	
	public String formatSerial(int serial)
	{
		// The top byte is printed unpadded and the other three as two digits each, so serial
		// 0x01020304 gives 1020304.
		return format("%d%02d%02d%02d", (serial >> 24) & 0xff, (serial >> 16) & 0xff, (serial >> 8) & 0xff, serial & 0xff) ;
	}
}
