/*
 * Downloads dive logs from a family of dive computers over a serial or Bluetooth LE port, or
 * replays a saved memory image or recorded packets, and turns each stored dive into a DiveRecord.
 * downloadDives wakes the device and finds its ModelSpec by ident string or model code, then reads
 * the header and log pointers. downloadSegments then walks the log-record ring backwards and reads
 * the profile ring behind it, handing each reassembled header plus profile to parseDive. Every
 * memory access goes through readMemory, which keeps one device page cached and sends commands
 * through issueCommandAndReceiveResponse or issueBleCommand. currentModel, deviceModelCode,
 * blockSize and the shared data buffer are set by downloadDives and must be in place before
 * downloadSegments and parseDive run.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

/**
 * Holds all state of one download; downloadDives resets the session fields at its start, so one
 * instance can run several downloads in turn.
 */
public class OceanicProtocol extends DiveComputerBase
{
	// 2 = replay of a memory image, 1 and 0 = replay of recorded packets
	public static int com = 2;
	/**
	 * Log records of the current download, copied from the log ring so the newest record ends at
	 * the array's end; for a full ring the array is rotated to start with the oldest bytes.
	 */
	public byte blocks[];
	/**
	 * Whole memory image, used in image replay mode (com 2), where readMemory copies from it
	 * instead of using the port.
	 */
	public byte firmImage[];
	/**
	 * Log ring pointers, read as little-endian words at profileOffset+4 and +6; downloadSegments
	 * replaces them with the whole ring in factory mode.
	 */
	public int firstLogBlock;
	public int lastLogBlock;
	/**
	 * Largest end offset in data reached by any parsed dive; in replay mode only that many bytes
	 * are written back to the dump.
	 */
	public int maxDataLength;
	/**
	 * Model code from header bytes 8 and 9, high byte first; it selects nearly every layout branch
	 * in parseDiveHeader and parseDive, and a zero code is replaced by the matched entry's value.
	 */
	public int deviceModelCode = 0;
	/**
	 * Version built from three header bytes as two-digit groups, so BCD bytes 0x12 0x34 0x56 give
	 * 123456.
	 */
	public int diveDateCode = 0;
	/**
	 * Set when both log pointers equal the profile range start; every log slot is then scanned and
	 * all-0xFF slots are skipped rather than ending the scan.
	 */
	public boolean factoryDives = false;
	/**
	 * When set, each command starts with the four bytes 0xCD 0x40 sequence type, and replies are
	 * read through issueBleCommand.
	 */
	public boolean querySent = false;
	/**
	 * Set by parseDive once any tank got a pressure reading; cleared per download.
	 */
	public boolean hasTankPressure = false;
	/**
	 * Running number written into session notes for codes 17737 and 17748, restarted after a
	 * surface interval above 120.
	 */
	public int sessionDiveIndex = 1;
	/**
	 * Outgoing command; the longest built here, the date command, uses 14 bytes including its
	 * four-byte header.
	 */
	public byte commandBuffer[] = new byte[15];
	/**
	 * Replies land here with the ack byte at index 0 and payload from index 1; a framed 256-byte
	 * page reply of 327 bytes still fits in 340.
	 */
	public byte memoryBuffer[] = new byte[340];
	/**
	 * Receives raw Bluetooth LE frames before their 4-byte headers are stripped; its length also
	 * sets the Bluetooth LE read chunk in readResponse.
	 */
	public byte readBuffer[] = new byte[340];
	/**
	 * Number of 16-byte units fetched per multi-unit read: 1, 8 or 16, chosen from the model code.
	 */
	public int blockSize = 1;
	/**
	 * These three form the key of the page held in pageBuffer; readMemory skips the device when a
	 * request falls in that page, so they are reset whenever the page size may change.
	 */
	public int lastBlockIndex = -1;
	public int lastBlockPage = -1;
	public int lastBlockSize = -1;
	/**
	 * Payload of the cached page, without the ack byte.
	 */
	public byte pageBuffer[] = new byte[256];
	/**
	 * Incremented after each prefixed command; only its low byte is sent, so it wraps after 255.
	 */
	public int sequenceNumber = 0;
	/**
	 * Reported by getUnitsFlag as 1 for metric, 0 otherwise.
	 */
	public boolean metricUnits = true;
	/**
	 * Scratch date reused by every parseDiveHeader call.
	 */
	public DateTime parsedDate = new DateTime();
	/**
	 * Entry matched for the connected device; while it stays null after identification,
	 * downloadDives skips the download and returns 9509.
	 */
	public ModelSpec currentModel = null;

	/**
	 * Each spec gives names, fixed ident patterns and model codes, then memory size, header
	 * offset, pointer-block offset, log ring firstBlock..lastBlock, log record size, profile ring
	 * rangeStart..rangeEnd, layout type and address format.
	 */
	public ModelSpec F11 = new ModelSpec(new String[]{"Aeris F11","Oceanic F11"},new String[]{"",""},new int[]{0x0000,0x0000},0x20000,0x0000,0x0040,0x100,0xD80,0x20,0xD80,0x20000,0,2);
	public ModelSpec F10 = new ModelSpec(new String[]{"Aeris F10","Oceanic F10"},new String[]{"",""},new int[]{0x434D,0x4553},0x10000,0x0000,0x0040,0x100,0xD80,0x20,0xD80,0x10000,0,2);
	public ModelSpec Talis = new ModelSpec(new String[]{"Tusa Talis"},new String[]{""},new int[]{0x454E},0x10000,0x0000,0x0040,0x240,0x0A40,8,0x0A40,0xFE00,0,1);
	public ModelSpec Atom1 = new ModelSpec(new String[]{"Oceanic Atom1"},new String[]{""},new int[]{0x1111},0x08000,0x0000,0x0040,0x240,0x0A40,8,0x0A40,0x8000,0,0);
	public ModelSpec Wisdom3 = new ModelSpec(new String[]{"Sherwood Wisdom3"},new String[]{""},new int[]{0x0000},0xFFF0,0x0000,0x0040,0x3D0,0x0A40,8,0x0A40,0xFE00,0,0);
	public ModelSpec Atom2 = new ModelSpec(new String[]{"Oceanic Atom2","Aeris Manta","Sherwood Insight2","Oceanic Veo3.0","Aeris Atmos ai 2","Oceanic Pro Plus 2","Oceanic Geo2.0","Oceanic Geo","Aqualung i300","Aqualung i300C","Aqualung i100","Oceanic Geo 4.0","Oceanic Veo 4.0"},new String[]{"","","","","","","","","","","","",""},new int[]{},0xFFF0,0x0000,0x0040,0x240,0x0A40,8,0x0A40,0xFE00,0,0);
	public ModelSpec Element2 = new ModelSpec(new String[]{"Tusa Element2","Oceanic Veo2.0","","Aqualung i200","Aqualung i200C"},new String[]{"","","","",""},new int[]{0x4357,0x4359,0x4441,0x4646,0x4649},0x10000,0x0000,0x0040,0x240,0x0A40,8,0x0A40,0xFE00,0,0);
	public ModelSpec ProPlus34 = new ModelSpec(new String[]{"Oceanic Pro Plus 3","Oceanic Pro Plus 4"},new String[]{"",""},new int[]{0x4548,0x4656},0x10000,0x0000,0x0040,0x3E0,0x0A40,8,0x0A40,0xFE00,0,0);
	public ModelSpec Epic = new ModelSpec(new String[]{"Oceanic Atom2","Aeris Epic2","Aeris Epic1"},new String[]{"","",""},new int[]{0x4342,0x4257,0x4453},0xFFF0,0x0000,0x0040,0x240,0x0A40,8,0x0A40,0xFFF0,0,0);
	public ModelSpec Amphos = new ModelSpec(new String[]{"","Sherwood Amphos","Sherwood Amphos Air","Voyager 2G"},new String[]{"","","",""},new int[]{},0xFFF0,0x0000,0x0040,0x240,0x0A40,8,0x0A40,0xFE00,0,1);
	public ModelSpec VT4 = new ModelSpec(new String[]{"Oceanic OC","Oceanic VT4","Oceanic OC1","Oceanic OCS","Oceanic VT4.1","Aeris Air","","Aqualung i550","Aqualung i550C","Sherwood Vision","Sherwood Wisdom4","Aqualung i470TC"},
			new String[]{"","","","","","","","","","","",""},new int[]{},0x20000,0x0000,0x0040,0x240,0x0A40,8,0x0A40,0x1FE00,0,1);
	public ModelSpec Atom3 = new ModelSpec(new String[]{"Oceanic Atom3","Oceanic Atom3.1"},new String[]{"",""},new int[]{0x0000,0x0000},0x20000,0x0000,0x0040,0x400,0x0A40,8,0x0A40,0x1FE00,0,1);
	public ModelSpec Veo1 = new ModelSpec(new String[]{"Oceanic Veo1"},new String[]{""},new int[]{0x0000},0x400,0x0000,0x0040,0x400,0x0400,8,0x0400,0x0400,0,0);
	public ModelSpec GenesisPro2 = new ModelSpec(new String[]{"Genesis ReAct Pro 2"},new String[]{""},new int[]{0x0000},0xFFF0,0x0000,0x0040,0x400,0x0600,8,0x0600,0xFFF0,1,1);
	public ModelSpec VT3 = new ModelSpec(new String[]{"Oceanic VT3","Aeris Elite T3","Aeris Elite T3.1","Oceanic DataMask","Aeris CompuMask","Hollis DG03"},
			new String[]{"","","","","",""},new int[]{0x0000,0x0000,0x0000,0x0000,0x0000,0x0000},0x10000,0x0000,0x0040,0x240,0x0A40,8,0x0A40,0x10000,0,0);
	public ModelSpec TX1 = new ModelSpec(new String[]{"Hollis TX1"},new String[]{""},new int[]{0x4542},0x40000,0x0000,0x0040,0x780,0x1000,8,0x1000,0x40000,0,1);
	public ModelSpec OCi = new ModelSpec(new String[]{"Oceanic OCi"},new String[]{""},new int[]{0x454B},0x20000,0x0000,0x0040,0x10C0,0x1400,8,0x1400,0x1FE00,0,1);
	public ModelSpec VTX = new ModelSpec(new String[]{"Aeris A300 CS","Oceanic VTX","Aqualung i750TC"},new String[]{"","",""},new int[]{0x0000,0x4557,0x455A},0x40000,0x0000,0x0040,0x900,0x1000,0x10,0x1000,0x3FE00,0,1);
	/**
	 * The extra last argument makes memory from 0x40000 up use 256-byte pages, which readMemory
	 * fetches with a separate opcode and computeAddress counts in 256-byte units.
	 */
	public ModelSpec ProPlusX = new ModelSpec(new String[]{"Oceanic ProPlus X"},new String[]{""},new int[]{0x4552},0x440000,0x0000,0x0040,0x1000,0x10000,0x10,0x40000,0x440000,0,1,0x40000);
	public ModelSpec I770R = new ModelSpec(new String[]{"Aqualung i770R"},new String[]{""},new int[]{0x4651},0x440000,0x0000,0x0040,0x2000,0x10000,0x10,0x40000,0x440000,0,1,0x40000);
	public ModelSpec I450T = new ModelSpec(new String[]{"Aqualung i450T"},new String[]{""},new int[]{0x0000},0x40000,0x0000,0x0040,0x10C0,0x1400,0x10,0x1400,0x3FE00,0,1);
	/**
	 * Not in allModels; downloadDives switches to it only for a second log pass on model code
	 * 17985.
	 */
	public ModelSpec I450TAlt = new ModelSpec(new String[]{"Aqualung i450T"},new String[]{""},new int[]{0x0000},0x40000,0x0000,0x00E0,0x440,0x10C0,0x20,0x1400,0x3FE00,0,2);
	public ModelSpec VersaPro = new ModelSpec(new String[]{"Oceanic Versa Pro","Aeris Atmos 2","Oceanic Pro Plus 2","Aeris Atmos ai 1","","Aeris Elite"},
			new String[]{"","","","","",""},new int[]{0x0000,0x0000,0x0000,0x0000,0x0000,0x0000},0x08000,0x0000,0x0040,0x240,0x0440,8,0x0440,0x8000,0,0);
	public ModelSpec Wisdom2 = new ModelSpec(new String[]{"Sherwood Wisdom2"},new String[]{""},new int[]{0x0000},0x08000,0x0000,0x0040,0x3D0,0x05D0,8,0x05D0,0x8000,0,0);
	/**
	 * Built in the constructor rather than as a field initializer.
	 */
	public ModelSpec Genesis;
	/**
	 * Search order for identification: the first entry with a matching code or ident wins, so
	 * order decides between entries sharing a code.
	 */
	public ModelSpec allModels[];

	/**
	 * Ident reply length without the ack byte: 16 ident bytes plus a one-byte checksum.
	 */
	final static int IDENT_LEN = 0x11;

	/**
	 * The search table holds every spec field except I450TAlt, 24 entries.
	 */
	public OceanicProtocol(SerialDriver driver)
	{
		super(driver);
		ModelSpec genesis = Genesis = new ModelSpec(new String[]{"Genesis ReactPro","Oceanic Veo 200","Oceanic Veo 250","Seemann XP5","Oceanic Veo 180","Aeris XR2","Sherwood Insight"},
				new String[]{"","","","","","",""},new int[]{0x0000,0x0000,0x0000,0x0000,0x0000,0x0000,0x0000},0x08000,0x0000,0x0040,0x400,0x0600,8,0x0600,0x8000,1,1);
		allModels = new ModelSpec[]{F10,Atom1,Atom2,Element2,Epic,Amphos,VT4,Veo1,GenesisPro2,VT3,
				OCi,VTX,F11,VersaPro,Wisdom2,genesis,TX1,I450T,Talis,Atom3,Wisdom3,I770R,ProPlusX,ProPlus34};
		setComputerName("Oceanic, Aeris, Tusa");
	}

	// distance from one ring position to another, a full ring when equal and wrapFull is set
	public static int ringDistance(int from, int to, int wrapFull, int size)
	{
		// Forward span, e.g. from 0x300 to 0x500 in a 0x800 ring gives 0x200.
		if (from < to)
			return (to - from) % size;
		// Wrapped span, e.g. from 0x900 to 0x300 with size 0x800 gives 0x800 - 0x600 = 0x200,
		// going forward past the ring end.
		if (from > to)
			return size - (from - to) % size;
		// Every caller in this class passes wrapFull 0, so equal positions give an empty span.
		return wrapFull == 0 ? 0 : size;
	}

	/**
	 * Bytes from one profile-ring address forward to another, wrapping at rangeEnd back to
	 * rangeStart.
	 */
	public static int profileDistance(int from, int to, ModelSpec ms)
	{
		return ringDistance(from, to, 0, ms.rangeEnd - ms.rangeStart);
	}

	@Override
	public int getInterfaceCode()
	{
		return isBluetoothLe() ? 9513 : 9510;
	}

	@Override
	public boolean isTestMode()
	{
		return super.isTestMode();
	}

	/**
	 * Count of consecutive empty reads readResponse tolerates before returning; serial reads also
	 * pause 15 ms after each empty one.
	 */
	public int getRetryLimit()
	{
		return isBluetoothLe() ? 25 : 8;
	}

	public ModelSpec [] getModelTable(){ return allModels; }

	/**
	 * Returns the ident reply length and leaves the ident in memoryBuffer[1..16]; downloadDives
	 * needs exactly 0x11 to match fixed patterns. Image replay returns 0 so that matching is
	 * skipped, while packet replay reads 16 bytes from the dump and adds one for the ack position.
	 */
	public int getIdentLength()
	{
		if (isTestMode())
		{
			return com == 2 ? 0 : (com == 1 ? readDumpFile(memoryBuffer,1,0x10)+1 : readDumpFile(memoryBuffer,1,0x10,-1)+1);
		}
		else
		{
			// Plain two-byte request answered with checksum type 1, a single additive byte.
			commandBuffer[0] = (byte)0x84;
			commandBuffer[1] = 0x00;
			return readPacketsWithRetry(commandBuffer,2,memoryBuffer,IDENT_LEN,1);
		}
	}

	/**
	 * Ident request for the Bluetooth LE path: the single 0x84 byte, preceded by the sequence
	 * header when querySent is set.
	 */
	public int getPrefixedIdentLength()
	{
		if (isTestMode())
		{
			return com == 2 ? 0 : readDumpFile(memoryBuffer,1,0x10,0)+1;
		}
		else
		{
			int index = 0;
			if (querySent)
			{
				commandBuffer[index++] = (byte)0xCD;
				commandBuffer[index++] = 0x40;
				commandBuffer[index++] = (byte)sequenceNumber;
				commandBuffer[index++] = 0x01;
				sequenceNumber++;
			}
			commandBuffer[index] = (byte)0x84;
			return readPacketsWithRetry(commandBuffer,index+1,memoryBuffer,IDENT_LEN,1);
		}
	}

	/**
	 * Ends a Bluetooth LE session; no payload is expected and replay mode sends nothing.
	 */
	public void sendEndSequence()
	{
		if (isTestMode())
			return;

		int index = 0;
		if (querySent)
		{
			commandBuffer[index++] = (byte)0xCD;
			commandBuffer[index++] = 0x40;
			commandBuffer[index++] = (byte)sequenceNumber;
			commandBuffer[index++] = 0x02;
			sequenceNumber++;
		}

		commandBuffer[index++] = (byte)0xA8;
		commandBuffer[index++] = (byte)0x99;

		readPacketsWithRetry(commandBuffer,index,memoryBuffer,0,0);
	}

	public void setMetricUnits(boolean metric)
	{
		this.metricUnits = metric;
	}

	/**
	 * Derived from two port states; needsReset returns the exact negation.
	 */
	public boolean isBluetoothLe()
	{
		return port.isAborted() || port.isPending();
	}

	/**
	 * DTR is driven opposite to enable, so enableInterface(true) clears DTR and
	 * enableInterface(false) sets it.
	 */
	public void enableInterface(boolean enable)
	{
		port.setDtr(!enable);
	}

	/**
	 * Sends the 0xE5 command with six digits taken from the port name starting at its third
	 * character, each as its numeric value ('7' gives 7), only when querySent is set. A name
	 * shorter than eight characters makes charAt throw; the exception is caught and 0 returned.
	 */
	public int sendDateCommand(String s)
	{
		if (!querySent)
			return 0;

		if (isTestMode())
			return com == 2 ? 0 : readDumpFile(memoryBuffer,1,0x10,0)+1;

		try
		{
			int offset = 0;
			commandBuffer[offset++] = (byte)0xCD;
			commandBuffer[offset++] = 0x40;
			commandBuffer[offset++] = (byte)sequenceNumber;
			commandBuffer[offset++] = 0x0A;
			sequenceNumber++;
			commandBuffer[offset] = (byte)0xE5;
			offset++;
			for (int j = 0; j < 6 && j < s.length(); j++)
				commandBuffer[j + offset] = (byte)(s.charAt(j + 2) - 48);
			// Bytes 11 and 12 are zero padding and byte 13 the 8-bit sum of bytes 5 to 12, e.g.
			// digits 1 to 6 sum to 21.
			commandBuffer[5 + 6] = 0;
			commandBuffer[5 + 6 + 1] = 0;
			commandBuffer[5 + 6 + 2] = (byte)(checksum(commandBuffer, 5, 8, (byte)0) & 0xFF);
			// offset+9 is 14 bytes: four header bytes, opcode, six digits, two zeros and the
			// checksum; no payload is expected.
			return issueCommandAndReceiveResponse(commandBuffer, offset+9, memoryBuffer, 0, 0, s.startsWith("") ? 0xA5 : 0x5A);
		}
		catch(Exception exception)
		{
			return 0;
		}
	}

	/**
	 * Runs one whole download and returns 9500 when dives were read or the log walk ended in an
	 * accepted state, else 9509. Cleanup at the end runs whether or not a model was found.
	 */
	@Override
	public int downloadDives(int maxDives)
	{
		sessionDiveIndex = 1;
		sequenceNumber = 0;
		querySent = false;
		hasTankPressure = false;
		currentModel = null;

		if (isTestMode())
		{
			// Image replay fixes the model up front because getIdentLength returns 0 in this mode.
			if (com == 2)
			{
				openDumpFile("");
				openDumpFile("oceanic_V5.2b14_201#i770R.bin");
				// Sized by getMemorySize, the largest memory size in the table, so any spec's
				// addresses fit.
				readDumpFile(firmImage = new byte[this.getMemorySize()],0,this.getMemorySize());

				this.deviceModelCode = I770R.ids[0];
				currentModel = I770R;
				currentModel.selectedName = I770R.names[0];
				currentModel.selectedValue = I770R.ids[0];
			}
			else
			if (com == 0)
			{
				String fname = "oceanic_vtp_V5.1_200730120952.bin";
				openDumpFile(fname);
			}
			else
			{
				String fname = "oceanic_V4.14_191012103042.bin";
				openDumpFile(fname);
				// The Bluetooth LE identification branch below runs only live, so a Bluetooth LE
				// packet replay presets its model here.
				if (isBluetoothLe())
				{
					this.deviceModelCode = Element2.ids[4];
					currentModel = Element2;
					currentModel.selectedName = Element2.names[4];
					currentModel.selectedValue = Element2.ids[4];
				}
			}
		}
		else
		{
			// Live wake-up: 600 ms read timeout, interface enabled, a settle delay of 8 s or 0.5
			// s, then a 100 ms break and a flush before the first command.
			port.setReadTimeout(600);

			enableInterface(true);
			pause(DiveComputerBase.needsLongDelay() ? 8000 : 500);

			port.setBreak(true);
			pause(100);
			port.setBreak(false);
			port.flush();
		}

		// Reset before any parseDive call raises it.
		maxDataLength = 0;

		// Bluetooth LE identifies by the model code at bytes 8 and 9 of address 0 instead of by
		// fixed ident patterns.
		if (isBluetoothLe() && !isTestMode())
		{
			if (!port.getName2().startsWith("") && !port.getName2().startsWith("Crest-"))
				querySent = true;

			getPrefixedIdentLength();

			writeDump(memoryBuffer, 1, 0x10);

			// A failing date command is ignored; identification goes on.
			try {
				sendDateCommand(port.getName2());
			} catch (Exception e) {
			}

			readMemory(0x00,data,0,0x10);
			this.deviceModelCode = ((data[8] & 0xff) << 8) + (data[9] & 0xff);

			// Stops at the first entry whose code list holds the device code, leaving currentModel
			// null when none does.
			for (int ms=0;ms<getModelTable().length && currentModel == null;ms++)
			{
				ModelSpec ms0 = getModelTable()[ms];
				for (int i=0;i<ms0.ids.length && currentModel == null;i++)
				{
					log("",ms,i);
					if (this.deviceModelCode == ms0.ids[i])
					{
						currentModel = ms0;
						ms0.selectedName = ms0.names[i];
						ms0.selectedValue = ms0.ids[i];
						log("",ms0.selectedName);
					}
				}
			}
		}
		// check list of fixed names
		else if (getIdentLength() == 0x11)
		{
			writeDump(memoryBuffer, 1, 0x10);

			// Serial path: the 16 ident bytes are compared with each entry's fixed patterns in
			// table order.
			for (int ms=0;ms<getModelTable().length && currentModel == null;ms++)
			{
				ModelSpec ms0 = getModelTable()[ms];
				for (int i=0;i<ms0.fixedNames.length && currentModel == null;i++)
				{
					log("",ms,i);
					// For the Atom2 entry an empty pattern also needs the 16-bit value at ident
					// offset 10 to be at least 0x3349; other entries match on the pattern alone.
					if (matchesIdent(memoryBuffer,1,ms0.fixedNames[i])
						&& (ms0 != Atom2 || !ms0.fixedNames[i].equals("") || readInt16(memoryBuffer, 10) >= 0x3349))
					{
						currentModel = ms0;
						ms0.selectedName = ms0.names[i];
						ms0.selectedValue = ms0.ids[i];
						log("",ms0.selectedName);
					}
				}
			}

			log("version\r\n");
			// Logs the ack byte, the 16 ident bytes and the checksum.
			for(int q=0;q<18;q++)
				log("",memoryBuffer[q]);
			log("\r\n");
		}

		// Stays 9509 when no model is identified or nothing was accepted.
		int result = 9509;
		if (currentModel != null)
		{
			log("",currentModel.selectedName);

			// Clears the page cache and forces single 16-byte reads for the header, before
			// blockSize is chosen from the model code.
			lastBlockIndex = -1;
			lastBlockPage = -1;
			blockSize = 1;

			// On Bluetooth LE the model code was already read from address 0.
			if (!isBluetoothLe() || isTestMode())
			{
				readMemory(currentModel.headerOffset, data, currentModel.headerOffset, 0x10);
				this.deviceModelCode = ((data[currentModel.headerOffset + 8] & 0xff) << 8) + (data[currentModel.headerOffset + 9] & 0xff);
			}

			// A zero code in the header falls back to the code listed for the matched entry.
			if (this.deviceModelCode == 0)
			{
				this.deviceModelCode = currentModel.selectedValue;
				log("replaced ");
			}

			// Cleared again because blockSize may change next, and a cached page index is only
			// valid for one page size.
			lastBlockIndex = -1;
			lastBlockPage = -1;
			int code = deviceModelCode;
			// These codes read 256 bytes per command, except 17751 over Bluetooth LE; the next
			// group reads 128 bytes; all others stay at 16.
			if (code == 17740 || (code == 17751 && !isBluetoothLe()) || code == 17754 || code == 18001 || code == 17746)
			{
				blockSize = 16;
			}
			else if (code == 17737 || code == 17748 || code == 17992)
			{
				blockSize = 8;
			}

			// Layout 0 stores the version as BCD bytes 10 to 12, other layouts as plain bytes 11
			// to 13: plain bytes 1, 2, 3 give 10203.
			if (currentModel.layoutType == 0)
			{
				diveDateCode = (bcdByte(data[currentModel.headerOffset+10])) * 10000 +
					  (bcdByte(data[currentModel.headerOffset+11])) * 100 +
					  (bcdByte(data[currentModel.headerOffset+12]));
			}
			else
			{
				diveDateCode = (data[currentModel.headerOffset+11] & 0xff) * 10000 +
					  (data[currentModel.headerOffset+12] & 0xff) * 100 +
					  (data[currentModel.headerOffset+13] & 0xff);
			}
			computerName = DiveComputerBase.format("",diveDateCode);

			log("",deviceModelCode,diveDateCode);
			// Reads the 16-byte block holding the log pointers as little-endian words at +4 and
			// +6.
			readMemory(currentModel.profileOffset, data, currentModel.profileOffset, 0x10);
			firstLogBlock = ((data[currentModel.profileOffset + 5] & 0xff) << 8) + (data[currentModel.profileOffset + 4] & 0xff);
			lastLogBlock = ((data[currentModel.profileOffset + 7] & 0xff) << 8) + (data[currentModel.profileOffset + 6] & 0xff);

			log("",firstLogBlock,lastLogBlock);

			port.getLogger().setMessage((CharSequence) ("" + getModelName(deviceModelCode,diveDateCode) + ""));

			// Results 0 (walk complete), -3 (profile address outside the ring), -7 (empty record)
			// and -10 (nothing to parse) count as success; -4 and read failures do not.
			int downloadResult = downloadSegments(maxDives);
			if (downloadResult == 0 || downloadResult == -3 || downloadResult == -7 || downloadResult == -10)
				result = 9500;

			boolean downloadAgain;
			// For code 17985 the log is read a second time with I450TAlt, whose pointer offset,
			// log ring, record size and address format differ, under code 16598593, which
			// parseDive treats as a freedive layout.
			if (deviceModelCode == 17985)
			{
				deviceModelCode = 16598593;
				currentModel = I450TAlt;
				currentModel.selectedName = I450TAlt.names[0];
				downloadAgain = true;
			}
			else
				downloadAgain = false;

			if (downloadAgain)
			{
				readMemory(currentModel.profileOffset, data, currentModel.profileOffset, 0x10);
				firstLogBlock = ((data[currentModel.profileOffset + 5] & 0xff) << 8) + (data[currentModel.profileOffset + 4] & 0xff);
				lastLogBlock = ((data[currentModel.profileOffset + 7] & 0xff) << 8) + (data[currentModel.profileOffset + 6] & 0xff);

				log("",firstLogBlock,lastLogBlock);

				downloadResult = downloadSegments(maxDives);
			}
			// Any dive in the shared list makes the download a success, whatever the last result.
			if (DiveComputerBase.dives.size() > 0) result = 9500;

			log("",downloadResult,maxDataLength);
			// With the log window showing, memory is also dumped: live, the whole memory in
			// blockSize*16 steps with progress; in replay, only up to the highest byte a dive
			// used.
			if (port.getLogger().isShowing() && !port.isCancelled())
			{
				if (!isTestMode())
				{
					log("");
					int size = currentModel.memorySize;
					for (int lb = 0; lb < size; lb += blockSize * 16)
					{
						readMemory(lb, data, lb, blockSize * 16);
						port.getLogger().setProgress(lb * 100 / size);
					}

					writeDump(data, 0, size);
				}
				else
				{
					writeDump(data, 0, maxDataLength);
				}
			}
		}

		// Runs on every path: end sequence on Bluetooth LE, interface disabled live, dump closed.
		if (isBluetoothLe())
			sendEndSequence();
		if (!isTestMode())
			enableInterface(false);

		closeDumpFile();
		return result;
	}

	public boolean needsReset()
	{
		return !port.isAborted() && !port.isPending();
	}

	@Override
	public boolean isAborted()
	{
		return hasTankPressure;
	}

	/**
	 * True for the two codes that get session numbering in addSessionInfo.
	 */
	public boolean usesSessionNumbers()
	{
		int code = this.deviceModelCode;
		return code == 17737 || code == 17748;
	}

	/**
	 * Only the low 8 bits of bcd are used; 0x59 gives 59.
	 */
	public int bcd2int(int bcd)
	{
		return bcdByte((byte) bcd);
	}

	@Override
	public int getPreparationMessageId()
	{
		return isBluetoothLe() ? R.string.dlg_preparebluetoothle
				: R.string.dlg_preparehwostc2n;
	}

	public int getUnitsFlag()
	{
		return metricUnits ? 1 : 0;
	}

	/**
	 * Expects value+step to be non-negative; the ring helpers pass offsets relative to the ring
	 * start.
	 */
	public static int addModulo(int value, int step, int size)
	{
		return (value + step) % size;
	}

	/**
	 * Moves forward inside the profile ring, e.g. in ring 0x0A40..0xFE00, 0xFDF0 plus 0x20 wraps
	 * to 0x0A50.
	 */
	public static int profileAdvance(int address, int step, ModelSpec ms)
	{
		int start = ms.rangeStart;
		return addModulo(address - start, step, ms.rangeEnd - start) + ms.rangeStart;
	}

	/**
	 * Next multiple of unit at or above value: roundUp(0x245, 16) = 0x250.
	 */
	public final int roundUp(int value, int unit)
	{
		return (value + unit - 1) / unit * unit;
	}

	// reads the log block ring backwards, then the profile ring, and parses every dive found
	public final int downloadSegments(int maxDives)
	{
		// Returns 0 after a complete walk, -7 at an empty record, -4 when a profile no longer fits
		// the ring, -3 for a profile address outside the ring, -10 when nothing is left to parse,
		// and -2, -5 or -6 on failures. A positive maxDives is compared with record timestamps:
		// the backward scan stops at the first record not newer than it.
		int count = 0;
		Integer zero = 0;

		factoryDives = false;
		int first = firstLogBlock;
		int rangeStart = currentModel.rangeStart;
		// Both pointers at the profile range start switch to factory mode: the whole log ring
		// except its last record slot is scanned.
		if (first == rangeStart && lastLogBlock == rangeStart)
		{
			factoryDives = true;
			log("factory dives: lbF=%X, lbL=%X\r\n",first,lastLogBlock);
			firstLogBlock = currentModel.firstBlock;
			lastLogBlock = currentModel.lastBlock - currentModel.blockSize;
		}

		int lb = firstLogBlock;
		int firstBlock = currentModel.firstBlock;
		int nb;
		int lastLb;
		// Computes lb (first record), lastLb (end past the newest record) and nb (bytes of
		// records); pointers outside the log ring leave nb at 0.
		found:
		{
			if (lb >= firstBlock && lb < currentModel.lastBlock)
			{
				lastLb = lastLogBlock;
				if (lastLb >= firstBlock && lastLb < currentModel.lastBlock)
				{
					// Layout 0 points at the newest record itself, so lastLb moves one record on
					// and nb includes it: ring 0x240..0xA40, size 8, pointers 0x300 and 0x338 give
					// lastLb 0x340 and nb 0x40.
					if (currentModel.layoutType == 0)
					{
						lastLb = logAdvance(lastLb, currentModel.blockSize, currentModel);
						nb = logDistance(firstLogBlock, lastLogBlock, currentModel) + currentModel.blockSize;
						log("",lb,lastLb,nb);
						break found;
					}
					// Other layouts already point past the newest record, and equal pointers mean
					// a full ring.
					nb = logDistance(lb, lastLb, currentModel);
					if (firstLogBlock == lastLogBlock)
					{
						nb = currentModel.lastBlock - currentModel.firstBlock;
					}
					log("",lb,lastLb,nb);
					break found;
				}
			}
			lb = currentModel.firstBlock;
			log("",lb,lb,zero);
			lastLb = lb;
			nb = 0;
		}

		// A full ring is read once round, starting and ending at the same aligned address.
		boolean ff = (nb == currentModel.lastBlock - currentModel.firstBlock);
		int lb1;
		int nb1;
		if (ff)
		{
			// Reading starts at lastLb rounded up to 16 and goes backwards once round the ring.
			nb1 = roundUp(lastLb, 16);
			log("",nb1,nb1,nb);
			lb1 = nb1;
		}
		else
		{
			// Otherwise the span widens to 16-byte boundaries: lb 0x248, lastLb 0x268 and nb 0x20
			// become lb1 0x240, nb1 0x270 and nb 0x30.
			lb1 = roundDown(lb, 16);
			nb1 = roundUp(lastLb, 16);
			nb = nb + (lb - lb1) + (nb1 - lastLb);
			log("",lb1,nb1,nb);
		}

		// True when the newest record ends inside a 16-byte unit; a full ring then needs the
		// rotation below.
		boolean hasRemaining = (lastLb != nb1);
		// Progress denominator: profile ring size plus log bytes plus 32.
		int bend = currentModel.rangeEnd - currentModel.rangeStart + 32 + nb;
		port.getLogger().setProgress(1);

		if ((blocks = new byte[nb]) == null)
			return -1;

		int stop;
		int cur;
		// stop and cur are offsets in blocks: the oldest kept record starts at stop and the newest
		// ends at cur, 8 and 0x28 in the example above.
		if (!ff)
		{
			stop = lb - lb1 + 0;
			cur = nb - (nb1 - lastLb);
		}
		else
		{
			cur = nb;
			stop = 0;
		}

		// rem is profile ring space not yet claimed by newer dives; a is the profile unit, 256
		// with extraPages else 16, added because end addresses name the last unit rather than the
		// byte past it.
		int rem = currentModel.rangeEnd - currentModel.rangeStart;
		int a = (currentModel.extraPages > 0) ? 256 : 16;
		// Chunks fill blocks from its end towards 0 while address moves backwards through the log
		// ring; av is where the next chunk lands.
		int av = nb;
		int address = nb1;
		int last = cur;
		int result = 0;
		int prev = 0;
		int firstPrev = 0;
		int progress = 16;

		readLoop:
		while (count < nb && !port.isCancelled())
		{
			// Reaching the ring start wraps to its end; a chunk never crosses the ring start and
			// never exceeds the bytes still needed.
			if (address == currentModel.firstBlock)
				address = currentModel.lastBlock;
			int s = blockSize * 16;
			if (currentModel.firstBlock + s > address)
				s = address - currentModel.firstBlock;
			if (count + s > nb)
				s = nb - count;

			address -= s;
			av -= s;

			log("LB: cur=%X, off=%X, nb=%X, len=%X\r\n",cur,av,count,s);
			if (readMemory(address, blocks, av, s) != s)
				return -2;

			progress += s;
			port.getLogger().setProgress(progress * 100 / bend);

			// a full ring read from an unaligned end: rotate the first chunk into place
			if (ff && hasRemaining)
			{
				// In the first chunk the head bytes between lastLb and nb1 hold the oldest
				// records, so they move to the front of blocks and the rest of the chunk shifts up
				// behind them; blocks then holds the ring oldest-first from lastLb.
				if (count == 0)
				{
					int head = nb1 - lastLb;
					int tail = s - head;
					int from = av + tail;
					DiveComputerBase.copyBytes(blocks, from, blocks, 0, head);
					int to = av + head;
					DiveComputerBase.copyBytes(blocks, av, blocks, to, tail);
					log("",from,zero,head);
					log("",av,to,tail);
					av = to;
				}
				else if (count + s == nb)
				{
					// The last chunk lands just above the moved head bytes, so the record scan may
					// now go down to offset 0.
					log("",zero);
					av = 0;
				}
			}
			count += s;

			// Steps cur back one record at a time while the chunks read so far cover it; without
			// an error code the outer loop then reads the next chunk.
			while (true)
			{
				int recordSize = currentModel.blockSize;
				if (cur >= av + recordSize && cur != av && cur != stop)
				{
					cur -= recordSize;
					// An all-0xFF record ends the chain with -7; in factory mode the slot is
					// skipped and last is lowered by one record.
					if (DiveComputerBase.isFilled(blocks, cur, recordSize, 255))
					{
						if (factoryDives)
						{
							log("factD: cur=%X\r\n",cur);
							last -= currentModel.blockSize;
							continue;
						}
						stop = currentModel.blockSize + cur;
						result = -7;
					}
					else
					{
						// Start and last unit of this dive's profile, decoded from the record by
						// the model's address format.
						int startAddress = computeAddress(blocks,cur,currentModel);
						int endAddress = computeLastAddress(blocks,cur,currentModel);
						log("",cur,startAddress,endAddress);
						log("procLB: begin=%X, end=%X\r\n",currentModel.rangeStart,currentModel.rangeEnd);

						if (startAddress >= currentModel.rangeStart &&
							startAddress < currentModel.rangeEnd &&
							endAddress >= currentModel.rangeStart &&
							endAddress < currentModel.rangeEnd)
						{
							// eE is the profile's exclusive end and eS its length: with a = 16,
							// start 0x1000 and end 0x1100 give eS 0x110.
							int eE = profileAdvance(endAddress, a, currentModel);
							int eS = profileDistance(startAddress, endAddress, currentModel) + a;
							// The newest record seeds prev; each later record adds the gap from
							// its profile end to the start of the next newer profile, so unused
							// bytes between profiles count against the ring too.
							if (firstPrev == 0)
							{
								prev = eE;
								firstPrev = prev;
							}
							int gap;
							if (prev != 0 && eE != prev)
								gap = profileDistance(eE, prev, currentModel);
							else
								gap = 0;
							int needed = eS + gap;
							// A profile plus gap larger than the remaining ring space is not kept,
							// nor is any older record (-4).
							if (needed > rem)
							{
								// profile ring overflow
								stop = currentModel.blockSize + cur;
								result = -4;
							}
							else
							{
								log("procLB: eE=%X, eS=%X, prev=%X, rem=%X, gap=%X, ab=%X\r\n",eE,eS,prev,rem,gap,result);
								// With a null record parseDiveHeader only computes the timestamp;
								// a record not newer than maxDives stops the scan, and count = nb
								// ends the read loop with no error code.
								if (maxDives <= 0 || parseDiveHeader(blocks,cur,null) > maxDives)
								{
									rem -= needed;
									prev = startAddress;
									continue;
								}
								stop = currentModel.blockSize + cur;
								count = nb;
							}
						}
						else
						{
							// invalid address
							stop = currentModel.blockSize + cur;
							result = -3;
						}
					}
				}
				// An error code ends the scan; otherwise more log data is read.
				if (result != 0)
					break;
				continue readLoop;
			}
			break;
		}

		// No record between stop and last leaves nothing to parse.
		if (stop == last)
			return -10;

		// Second pass: the profile span from the oldest kept dive's start to the newest dive's end
		// is read backwards into data, and each dive's log record is placed right before its
		// profile.
		int st = computeAddress(blocks,stop,currentModel);
		int end = computeLastAddress(blocks,last - currentModel.blockSize,currentModel);
		int pre = profileAdvance(end,a,currentModel);
		int remaining = profileDistance(st,end,currentModel) + a;
		int total = progress + remaining;

		// parseDive reads dives from this same shared buffer.
		byte buf[] = this.data;
		if (buf == null)
			return -5;

		// off starts at the kept record bytes plus profile bytes; the area below it fills
		// downward, newest dive highest.
		int off = last - stop + remaining;
		log("",result);
		log("",st,end,pre,remaining);
		log("PR: rem=%X, pre=%X, cur=%X, off=%X, add=%X\r\n",remaining,pre,last,off,pre);

		int readAddress = pre;
		int available = 0;
		while (last != stop && !port.isCancelled())
		{
			int recordSize = currentModel.blockSize;
			last -= recordSize;
			if (factoryDives && DiveComputerBase.isFilled(blocks, last, recordSize, 255))
				continue;

			int recStart = computeAddress(blocks,last,currentModel);
			int recEnd = computeLastAddress(blocks,last,currentModel);
			int s = profileDistance(recStart,recEnd,currentModel) + a;
			int recNext = profileAdvance(recEnd,a,currentModel);
			log("",recStart,recEnd,s,recNext);
			// gap covers bytes between this profile's end and the next newer profile's start; they
			// are read and dropped with it, and factory mode ignores gaps.
			int gap = !factoryDives && recNext != pre ? profileDistance(recNext,pre,currentModel) : 0;
			int needed;
			// Reads 16*blockSize chunks backwards, wrapping at rangeStart, until this dive and its
			// gap are in buf, never past the span still remaining.
			while (true)
			{
				needed = s + gap;
				if (available >= needed || port.isCancelled())
					break;
				if (readAddress == currentModel.rangeStart)
					readAddress = currentModel.rangeEnd;
				int len = blockSize * 16;
				if (currentModel.rangeStart + len > readAddress)
					len = readAddress - currentModel.rangeStart;
				if (available + len > remaining)
					len = remaining - available;
				readAddress -= len;
				off -= len;
				if (readMemory(readAddress, buf, off, len) != len)
					return -6;
				progress += len;
				port.getLogger().setProgress(progress * 100 / total);
				available += len;
			}
			// Bytes read beyond this dive belong to older dives and stay at the bottom of the read
			// area.
			available -= needed;
			remaining -= needed;

			// Those leftover bytes move down one record size, leaving room between them and this
			// profile for the record.
			if (available != 0)
				DiveComputerBase.copyBytes(buf, off, buf, off - currentModel.blockSize, available);

			int headerSize = currentModel.blockSize;
			off -= headerSize;
			int recordPos = off + available;
			DiveComputerBase.copyBytes(blocks, last, buf, recordPos, headerSize);

			if (currentModel.extraPages > 0)
			{
				// limit to the sample count stored in the record
				int count2 = DiveComputerBase.readUInt16(buf, recordPos + 12);
				// A stored word of 0x2005 gives (0x005 | 0x1000) + 1 = 0x1006 units of 16 bytes,
				// 0x10060 bytes.
				int limit = ((count2 & 0xfff | (0xe000 & count2) >> 1) + 1) * 16;
				if (s > limit)
					s = limit;
			}

			log("PR: cur=%X, off=%X, av=%X, rem=%X, prev=%X\r\n",last,off,available,remaining,recStart);
			// Each dive is parsed as soon as it is assembled, newest first; pre moves to this
			// profile's start for the next older record's gap.
			parseDive(recordPos, s + currentModel.blockSize);

			pre = recStart;
		}

		return result;
	}

	/**
	 * Bytes between two log-ring addresses, wrapping at lastBlock; equal addresses give 0.
	 */
	public static int logDistance(int from, int to, ModelSpec ms)
	{
		return ringDistance(from, to, 0, ms.lastBlock - ms.firstBlock);
	}

	/**
	 * 0xA38 advanced by 8 in the ring 0x240..0xA40 wraps to 0x240.
	 */
	public static int logAdvance(int address, int step, ModelSpec ms)
	{
		int start = ms.firstBlock;
		return addModulo(address - start, step, ms.lastBlock - start) + ms.firstBlock;
	}

	/**
	 * roundDown(0x245, 16) = 0x240 for non-negative values.
	 */
	public static int roundDown(int value, int unit)
	{
		return value / unit * unit;
	}

	/**
	 * Decodes a dive's start time from a log record using the bit layout chosen by the model code,
	 * fills dr when given, and returns the TimeUtil timestamp. Hours are read as 1 to 12 with a PM
	 * flag, by default bit 7 of byte 1.
	 */
	public int parseDiveHeader(byte[] buf,int recordOffset,DiveRecord dr)
	{
		int hourPos = recordOffset + 1;
		int pm = buf[hourPos] & 0x80;
		int code = deviceModelCode;
		switch(code)
		{
		case 16984:
		case 16985:
		case 17223:
		case 17224:
		case 17235:
		case 17241:
		case 17242:
		case 17478:
		case 17485:
		case 17493:
		case 17736:
		case 17753:
		case 17990:
		case 17992:
		case 17993:
		case 17998:
		case 18003:
		case 18004:
		case 18006:
			// Day in bits 0-4 of byte 3, month in the high nibble of byte 4.
			parsedDate.year = ((buf[recordOffset + 3] & 0xe0) >> 1) + (buf[recordOffset + 4] & 0xf) + 2000;
			parsedDate.month = (buf[recordOffset + 4] & 0xf0) >> 4;
			parsedDate.dayOfMonth = buf[recordOffset + 3] & 0x1f;
			parsedDate.hour = bcd2int(buf[hourPos] & 0x1f);
			parsedDate.minute = bcdByte(buf[recordOffset + 0]);
			break;
		case 17218:
		case 17220:
		case 17221:
		case 17232:
		case 17239:
		case 17473:
		case 17475:
		case 17476:
		case 17496:
			// Here the year bits form a BCD value before 2000 is added.
			parsedDate.year = bcd2int(((buf[recordOffset + 3] & 0xc0) >> 2) + (buf[recordOffset + 4] & 0xf)) + 2000;
			parsedDate.month = (buf[recordOffset + 4] & 0xf0) >> 4;
			parsedDate.dayOfMonth = bcd2int(buf[recordOffset + 3] & 0x3f);
			parsedDate.hour = bcd2int(buf[hourPos] & 0x1f);
			parsedDate.minute = bcdByte(buf[recordOffset + 0]);
			break;
		case 17229:
		case 17737:
		case 17747:
		case 17748:
			// Year, month and day are BCD bytes 6 to 8; the hour is byte 13, whose bit 7 is the PM
			// flag.
			parsedDate.year = bcdByte(buf[recordOffset + 6]) + 2000;
			parsedDate.month = bcdByte(buf[recordOffset + 7]);
			parsedDate.dayOfMonth = bcdByte(buf[recordOffset + 8]);
			parsedDate.hour = bcd2int(buf[recordOffset + 13] & 0x7f);
			parsedDate.minute = bcdByte(buf[recordOffset + 12]);
			pm = buf[recordOffset + 13] & 0x80;
			break;
		case 17230:
		case 17479:
		case 17481:
		case 17484:
		case 17488:
		case 17489:
		case 17490:
		case 17494:
		case 17495:
		case 17739:
		case 17749:
		case 17750:
		case 17986:
		case 18002:
		case 18005:
		case 18243:
			parsedDate.year = ((buf[recordOffset + 5] & 0xe0) >> 5) + ((buf[recordOffset + 7] & 0xe0) >> 2) + 2000;
			parsedDate.month = buf[recordOffset + 3] & 0xf;
			parsedDate.dayOfMonth = ((buf[recordOffset + 0] & 0x80) >> 3) + ((buf[recordOffset + 3] & 0xf0) >> 4);
			parsedDate.hour = bcd2int(buf[hourPos] & 0x1f);
			parsedDate.minute = bcd2int(buf[recordOffset + 0] & 0x7f);
			break;
		case 17474:
		case 17483:
		case 17733:
		case 17734:
		case 17742:
			parsedDate.year = (buf[recordOffset + 3] & 0x1f) + 2000;
			parsedDate.month = (buf[recordOffset + 7] & 0xf0) >> 4;
			parsedDate.dayOfMonth = ((buf[recordOffset + 3] & 0x80) >> 3) + ((buf[recordOffset + 5] & 0xf0) >> 4);
			parsedDate.hour = bcd2int(buf[hourPos] & 0x1f);
			parsedDate.minute = bcdByte(buf[recordOffset + 0]);
			break;
		case 17730:
			// Plain binary hour and minute at bytes 11 and 10; the PM test still uses bit 7 of
			// byte 1.
			parsedDate.year = bcdByte(buf[recordOffset + 13]) + 2000;
			parsedDate.month = bcdByte(buf[recordOffset + 14]);
			parsedDate.dayOfMonth = bcdByte(buf[recordOffset + 15]);
			parsedDate.hour = buf[recordOffset + 11] & 0xff;
			parsedDate.minute = buf[recordOffset + 10] & 0xff;
			break;
		case 17740:
		case 17746:
		case 17751:
		case 17754:
		case 17985:
		case 18001:
			parsedDate.year = (buf[recordOffset + 10] & 0xff) + 2000;
			parsedDate.month = buf[recordOffset + 8] & 0xf;
			parsedDate.dayOfMonth = buf[recordOffset + 9] & 0x1f;
			parsedDate.hour = bcd2int(buf[hourPos] & 0x1f);
			parsedDate.minute = bcd2int(buf[recordOffset + 0] & 0x7f);
			break;
		case 16598593:
			pm = buf[recordOffset + 13] & 0x80;
			parsedDate.year = bcd2int(buf[recordOffset + 6] & 0xff) + 2000;
			parsedDate.month = buf[recordOffset + 7] & 0xf;
			parsedDate.dayOfMonth = bcd2int(buf[recordOffset + 8] & 0x3f);
			parsedDate.hour = bcd2int(buf[recordOffset + 13] & 0x1f);
			parsedDate.minute = bcd2int(buf[recordOffset + 12] & 0x7f);
			break;
		// Unlisted codes use this layout with a BCD day.
		default:
			parsedDate.year = ((buf[recordOffset + 3] & 0xc0) >> 2) + (buf[recordOffset + 4] & 0xf) + 2000;
			parsedDate.month = (buf[recordOffset + 4] & 0xf0) >> 4;
			if (code != 16985 && code != 17493 && code != 17478 && code != 18003 && code != 17736 && code != 17224 && code != 17223
				&& code != 17235)
			{
				parsedDate.dayOfMonth = bcd2int(buf[recordOffset + 3] & 0x3f);
			}
			else
			{
				parsedDate.dayOfMonth = buf[recordOffset + 3] & 0x3f;
			}
			parsedDate.hour = bcd2int(buf[hourPos] & 0x1f);
			parsedDate.minute = bcdByte(buf[recordOffset + 0]);
			break;
		}

		// 12-hour fold: 12 becomes 0, then PM adds 12, so 12 PM stays 12 and 12 AM becomes 0.
		parsedDate.hour = parsedDate.hour % 12;
		if (pm != 0)
			parsedDate.hour += 12;

		// two-digit years: place them in the current or the previous decade
		if (parsedDate.year < 2010)
		{
			// Stored year 2003 read in 2025 gives decade 2020 and 2023; stored 2007 has 7 > 5, so
			// decade 2010 and 2017.
			int nowYear = TimeUtil.splitTimestamp(TimeUtil.currentLocalTimestamp()).year;
			if (nowYear >= 2010)
			{
				int decade = (nowYear / 10) * 10;
				if ((parsedDate.year % 10) > (nowYear % 10))
					decade -= 10;

				parsedDate.year += decade - 2000;
			}
		}

		if (dr != null)
		{
			dr.year = parsedDate.year;
			// DiveRecord months are zero-based.
			dr.month = parsedDate.month - 1;
			dr.day = parsedDate.dayOfMonth;
			dr.hour = parsedDate.hour;
			dr.minute = parsedDate.minute;
		}
		int secDive = TimeUtil.toTimestamp(parsedDate);

		if (dr == null)
		{
			Log.i("date",String.format("secDive=%d",secDive));
			Log.i("date",String.format("", parsedDate.year, parsedDate.month, parsedDate.dayOfMonth, parsedDate.hour, parsedDate.minute));
		}
		return secDive;
	}

	// parses the dive record copied to memory at offset
	public int parseDive(int offset, int length)
	{
		// Decodes one assembled dive, log record followed by profile, from data at offset into a
		// new DiveRecord that is added to the shared list and finished. The model code picks mode,
		// header size, gas layout, sample size and sample fields; returns 0, or -6 when a
		// surface-interval entry runs into the trailer, and then the dive is not added.
		log("",offset,length);
		int end = offset + length;
		if (end > maxDataLength)
			maxDataLength = end;

		DiveRecord dr = new DiveRecord();
		dr.computer = getModelName(deviceModelCode, diveDateCode);

		int code = deviceModelCode;
		int mode;
		// Mode comes from header bits that differ by model; other codes default to 0.
		if (code == 17740 || code == 17751 || code == 17754 || code == 17985 || code == 18001 || code == 17746)
		{
			mode = data[offset + 3] & 3;
		}
		else if (code == 18003 || code == 18004)
		{
			mode = (data[offset + 1] >> 5) & 3;
		}
		else if (code == 17493 || code == 16984 || code == 17485)
		{
			mode = (data[offset + 2] >> 6) & 3;
		}
		else if (code == 17990 || code == 17993)
		{
			// >> binds before &, so this is (byte 23 >> 3) & 3.
			mode = data[offset + 23] >> 3 & 3;
			if (mode == 2)
				dr.diveNumInSession = data[offset + 2] & 0x7f;
		}
		else
		{
			mode = 0;
		}

		// mode 2 is a freedive / gauge record
		code = deviceModelCode;
		// These codes always use the freedive layout, whatever their mode bits.
		if (mode == 2 || code == 17229 || code == 17747 || code == 17737 || code == 17748 || code == 16598593)
		{
			dr.diveType = DiveRecord.FREEDIVE;
			mode = 2;
		}

		code = deviceModelCode;
		// These models keep their sample-rate bits 8 bytes later in the header.
		int headerShift = code != 17740 && code != 17751 && code != 17985 && code != 17754 && code != 18001 && code != 17746 ? 0 : 8;
		parseDiveHeader(data, offset, dr);
		if (dr.hour == 20 && dr.minute == 23)
			dr.minute = 23;

		int sampleStart;
		int trailer;
		// sampleStart is where samples begin after the header, trailer the summary bytes at the
		// record's end.
		if (mode == 2 && deviceModelCode == 17751)
		{
			sampleStart = 32;
			trailer = 16;
		}
		else if (mode == 2 && deviceModelCode == 17985)
		{
			sampleStart = 48;
			trailer = 16;
		}
		else if (mode == 2 && deviceModelCode == 16598593)
		{
			sampleStart = 64;
			dr.diveNumInSession = bcd2int(data[offset] & 0xff);
			trailer = 0;
		}
		else
		{
			code = deviceModelCode;
			if (code == 17223 || code == 17224 || code == 17220 || code == 17478 || code == 18003 || code == 17241
				|| code == 17242 || code == 18004 || code == 17488 || code == 17736 || code == 17498 || code == 17221
				|| code == 17235 || code == 17473 || code == 17753 || code == 17992 || code == 17986 || code == 17990
				|| code == 17993 || code == 18243)
			{
				sampleStart = 56;
				trailer = 16;
			}
			else if (code == 17479 || code == 17490)
			{
				sampleStart = 88;
				trailer = 16;
			}
			else if (code == 17730)
			{
				sampleStart = 104;
				trailer = 16;
			}
			else if (code == 16976 || code == 4369 || code == 17998 || code == 18006)
			{
				sampleStart = 40;
				trailer = 16;
			}
			else if (code == 17229 || code == 17747)
			{
				sampleStart = 48;
				trailer = 0;
			}
			else if (code == 17737 || code == 17748)
			{
				sampleStart = 80;
				trailer = 0;
			}
			else
			{
				if (code == 17742)
					sampleStart = 64;
				else if (code == 17740 || code == 17751 || code == 17985 || code == 17754 || code == 18001)
					sampleStart = 80;
				else if (code == 17746)
					sampleStart = 48;
				else if (code != 18002 && code != 18005)
					sampleStart = 72;
				else
					sampleStart = 40;
				trailer = 16;
			}
		}

		// Gas, temperature and pressure header fields sit 8 bytes before the first sample unless
		// overridden.
		int extraOffset = sampleStart - 8;
		int dataEnd = length - trailer;
		code = deviceModelCode;
		if (code == 17479 || code == 17490 || code == 17750)
			extraOffset = 48;

		code = deviceModelCode;
		if (code != 17229 && code != 17747 && code != 17737 && code != 17748 && code != 16598593)
		{
			// Depth in 1/16 ft: raw 0x0640 = 1600 gives 100 ft, 30.48 m; the two codes below store
			// whole feet in one byte.
			if (code != 16976 && code != 4369)
				dr.maxDepth = (DiveComputerBase.readUInt16(data, offset + dataEnd + 4) & 0x1fff) / 16.0F * 0.3048F;
			else
				dr.maxDepth = (data[offset + dataEnd + 2] & 0xff) * 0.3048F;
		}
		else
		{
			// Freedive codes keep max depth in header bytes 4-5.
			dr.maxDepth = DiveComputerBase.readUInt16(data, offset + 4) / 16.0F * 0.3048F;
		}

		code = deviceModelCode;
		// Bit 7 of header byte 40 set means fresh water.
		if (code == 17737 || code == 17748)
			dr.water = (data[offset + 40] & 0x80) != 0 ? DiveRecord.WATER_FRESH : DiveRecord.WATER_SALT;
		code = deviceModelCode;
		if (code == 17740 || code == 17751 || code == 17754 || code == 18001 || code == 17746)
		{
			if ((data[offset + 24] & 0x80) != 0)
				dr.water = DiveRecord.WATER_FRESH;
			else
				dr.water = DiveRecord.WATER_SALT;
		}

		// gas mix layout
		int gasOffset;
		int heOffset = 0;
		int firstMix = 0;
		int tankStride = 1;
		int tankCount;
		// Freedive records carry no gas mixes, so no tanks are created.
		if (mode != 2)
		{
			code = deviceModelCode;
			if (code == 17223 || code == 17224)
			{
				gasOffset = extraOffset + 3;
				tankCount = 1;
			}
			else if (code == 17479 || code == 17490 || code == 17495 || code == 17750 || code == 17749)
			{
				gasOffset = extraOffset + 4;
				tankCount = 4;
			}
			else if (code == 17739)
			{
				gasOffset = 40;
				tankCount = 4;
			}
			else if (code == 17740 || code == 17751 || code == 17754)
			{
				gasOffset = 42;
				int flags = offset + 57;
				// The first set bit among 0x04, 0x08 and 0x10 of header byte 57 selects 1, 2 or 3
				// tanks; none set means 4.
				if ((data[flags] & 4) != 0)
					tankCount = 1;
				else if ((data[flags] & 8) != 0)
					tankCount = 2;
				else if ((data[flags] & 0x10) != 0)
					tankCount = 3;
				else
					tankCount = 4;
			}
			else if (code == 17746)
			{
				gasOffset = 36;
				tankCount = 4;
			}
			else if (code == 18001)
			{
				gasOffset = 48;
				tankCount = 4;
				tankStride = 2;
			}
			else if (code == 18243)
			{
				gasOffset = 40;
				tankCount = 3;
				tankStride = 2;
			}
			else if (code == 17985)
			{
				gasOffset = 48;
				tankCount = 3;
			}
			else if (code == 17730)
			{
				gasOffset = 62;
				heOffset = 72;
				tankCount = 6;
			}
			else if (code == 17229 || code == 17747 || code == 17737 || code == 17748)
			{
				tankCount = 1;
				gasOffset = 0;
			}
			else if (code == 17473 || code == 18003)
			{
				gasOffset = extraOffset + 4;
				tankCount = 2;
			}
			else if (code == 18005)
			{
				gasOffset = extraOffset + 4;
				tankCount = 1;
			}
			else
			{
				firstMix = data[offset + extraOffset + 4] & 0xff;
				gasOffset = extraOffset + 4;
				tankCount = 3;
			}
		}
		else
		{
			tankCount = 0;
			gasOffset = 0;
		}

		// Profile builders are reset before samples are added; the first tank opens the tank list.
		resetProfile();
		TankInfo activeTank = null;
		for (int t = 0; t < tankCount; t++)
		{
			TankInfo tank = new TankInfo();
			tank.count = t + 1;
			dr.tanks.add(tank);
			// 0 and the 999 marker let the sample loop keep the highest and lowest reading.
			tank.startPressure = 0.0F;
			tank.endPressure = 999.0F;
			if (t == 0)
			{
				tankList.add(tank);
				activeTank = tank;
			}
			int stride = t * tankStride;
			// tankStride 2 reads mixes from every other byte, so tank 3 sits at gasOffset+4.
			int pos = offset + gasOffset + stride;
			// A zero O2 byte means air, 21%.
			if ((data[pos] & 0xff) != 0)
				tank.oxygenPercent2 = data[pos] & 0xff;
			else
				tank.oxygenPercent2 = 21.0F;
			if (heOffset > 0)
				tank.heliumPercent = data[offset + heOffset + stride] & 0xff;
			else
				tank.heliumPercent = 0.0F;
		}

		code = deviceModelCode;
		int subSamples;
		int interval;
		if (code != 17737 && code != 17748)
		{
			if (mode != 2 && code != 17229 && code != 17747)
			{
				int rate = data[offset + 23 + headerShift] & 3;
				subSamples = 1;
				if (rate == 0)
					interval = 2;
				else if (rate == 1)
					interval = 15;
				else if (rate == 2)
					interval = 30;
				else if (rate == 3)
					interval = 60;
				else
					interval = 1;
			}
			else
			{
				subSamples = 1;
				interval = 1;
			}
		}
		else
		{
			// Time advances by interval per stored sample, but only one of every subSamples
			// samples enters the profile: rate 0 keeps one in 4, rate 1 one in 2, rate 3 every
			// sample at 2 s.
			int rate = data[offset + 41] & 3;
			if (rate == 0)
			{
				interval = 1;
				subSamples = 4;
			}
			else if (rate == 1)
			{
				interval = 1;
				subSamples = 2;
			}
			else
			{
				interval = rate != 2 && rate == 3 ? 2 : 1;
				subSamples = 1;
			}
		}
		dr.profileInterval = interval;
		bcd2int(data[offset + 27] & 0xff);
		bcd2int(data[offset + 45] & 0xff);

		int sampleSize = 8;
		code = deviceModelCode;
		if (mode == 2)
		{
			if (code != 17229 && code != 17747 && code != 17737 && code != 17748 && code != 17985 && code != 16598593)
				sampleSize = 4;
			else
				sampleSize = 2;
		}
		else
		{
			if (code == 17230 || code == 17481 || code == 17489 || code == 17739 || code == 17740 || code == 17751 || code == 17730
				|| code == 17985 || code == 17754 || code == 18001 || code == 17746 || code == 18243)
				sampleSize = 16;
			else if (code == 17229 || code == 17747 || code == 17737 || code == 17748)
				sampleSize = 2;
		}

		code = deviceModelCode;
		boolean hasTemp;
		boolean hasPressure;
		// These codes log temperature without tank pressure; the freedive codes log neither.
		if (code == 17242 || code == 17488 || code == 17239 || code == 17241 || code == 18004 || code == 17220 || code == 17478
			|| code == 18003 || code == 17221 || code == 17498 || code == 17473 || code == 17742 || code == 17753 || code == 17992
			|| code == 17990 || code == 17993 || code == 17998)
		{
			hasTemp = true;
			hasPressure = false;
		}
		else if (code == 17229 || code == 17747 || code == 17737 || code == 17748 || code == 16598593)
		{
			hasTemp = false;
			hasPressure = false;
		}
		else
		{
			hasTemp = true;
			hasPressure = true;
		}

		int temperature;
		if (hasTemp)
		{
			code = deviceModelCode;
			if (code != 17740 && code != 17751 && code != 17754 && code != 18001 && code != 17746)
			{
				// Surface temperature in °F from the header, converted to °C: 77 °F gives 25 °C.
				temperature = data[offset + extraOffset + 7] & 0xff;
				dr.tempSurface = (float) ((temperature - 32) * 0.5555555555555556);
			}
			else
			{
				// -300 lets the first sample temperature replace it in the loop below.
				dr.tempSurface = -300.0F;
				temperature = 0;
			}
		}
		else
		{
			temperature = 0;
		}

		if (mode == 2)
		{
			hasPressure = false;
			hasTemp = false;
		}

		int pressure;
		if (hasPressure)
		{
			pressure = DiveComputerBase.readUInt16(data, offset + extraOffset + 2);
			// 10000 marks a missing pressure reading.
			if (pressure == 10000)
				hasPressure = false;
		}
		else
		{
			pressure = 0;
		}

		log("int=%d sint=%d\r\n",interval,subSamples);
		log("",sampleStart,extraOffset,trailer,dataEnd,sampleSize,firstMix);

		int time = 0;
		boolean sampleDone = true;
		float minTemp = 99.0F;
		int subIndex = 0;
		int tankIndex = 0;
		float temp = 0.0F;
		float tankPressure = 0.0F;
		// Walks fixed-size entries until the next would reach the trailer; entries of all 0x00 or
		// all 0xFF are skipped without advancing time, except for codes 17229, 17747, 17737 and
		// 17748.
		while (true)
		{
			int next = sampleStart + sampleSize;
			if (next > dataEnd)
				break;

			code = deviceModelCode;
			if (code != 17229 && code != 17747 && code != 17737 && code != 17748)
			{
				int pos = offset + sampleStart;
				if (DiveComputerBase.isFilled(data, pos, sampleSize, 0) || DiveComputerBase.isFilled(data, pos, sampleSize, 255))
				{
					log("pr cont off=%d\r\n",next);
					sampleStart = next;
					continue;
				}
			}

			if (sampleDone)
				sampleDone = false;

			int pos = offset + sampleStart;
			// In freedive mode every entry is a depth sample; otherwise 0xAA marks a gas switch
			// and 0xBB a surface interval.
			int type = data[pos] & 0xff;
			if (mode == 2)
				type = 0;

			int step;
			if (type == 0xBB)
			{
				if (mode == 2 && deviceModelCode == 17985)
				{
					mode = 0;
					sampleSize = 16;
				}
				// The 16-byte entry must end before the record's last 16 bytes.
				if (sampleStart + 16 > length - 16)
				{
					log("sampletype == 0xBB");
					return -6;
				}
				step = 16;
			}
			else
			{
				step = sampleSize;
			}

			if (type == 0xAA)
			{
				// gas switch
				code = deviceModelCode;
				if (code != 17223 && code != 17224)
				{
					// The low two bits of byte 1 give tank 1 to 3; 0 yields -1 and leaves the
					// active tank unchanged.
					tankIndex = (data[pos + 1] & 3) - 1;
					if (code != 17218 && code != 16983 && code != 17491)
					{
						if (code == 17740 || code == 17751 || code == 17754)
						{
							tankIndex = (data[pos + 1] & 3) - 1;
							pressure = DiveComputerBase.readUInt16(data, pos + 6) & 0xfff;
						}
						else
						{
							pressure = (readInt16(data, pos + 4) & 0xfff) * 2;
						}
					}
					else
					{
						pressure = (readInt16(data, pos + 3) & 0xfff) * 2;
					}
				}
				else
				{
					pressure = DiveComputerBase.readUInt16(data, pos + 6) & 0xfff;
					tankIndex = 0;
				}
				if (tankIndex >= 0 && tankIndex < dr.tanks.size())
				{
					activeTank = dr.tanks.get(tankIndex);
					tankList.add(activeTank);
				}
				log("",sampleStart,tankIndex,pressure);
			}
			else if (type == 0xBB)
			{
				// surface interval: fill with empty samples
				int seconds = bcdByte(data[pos + 1]) * 60 + bcdByte(data[pos + 2]);
				// BCD minutes and seconds: 0x02 0x30 gives 150 s, 10 zero-depth samples at 15 s.
				// The first filler adds no time because sampleDone was cleared when this entry
				// began.
				int samples = seconds / interval;
				log("",sampleStart,seconds);
				for (int n = 0; n < samples; n++)
				{
					if (sampleDone && subIndex == 0)
						time += interval;
					log("",sampleStart,time);
					if (subIndex == 0)
					{
						addSample(0.0, 0);
						if (hasTemp || hasPressure)
						{
							// Temperature and pressure repeat their last values across the
							// interval.
							addSample(10.0F * temp, 10.0F * tankPressure, tankIndex);
							log("",temp,tankPressure);
						}
					}
					if (subSamples > 1)
					{
						subIndex++;
						if (subIndex >= subSamples)
							subIndex = 0;
					}
					sampleDone = true;
				}
			}
			else
			{
				time += interval;
				if (hasTemp)
				{
					code = deviceModelCode;
					if (code == 17220 || code == 16976 || code == 4369 || code == 17239 || code == 17235 || code == 17221)
					{
						temperature = data[pos + 6] & 0xff;
					}
					else if (code == 17742)
					{
						temperature = data[pos + 7] & 0xff;
					}
					else if (code == 17740 || code == 17751 || code == 17754 || code == 18001 || code == 17746)
					{
						temperature = data[pos + 11] & 0xff;
					}
					else if (code == 17478 || code == 18003 || code == 17241 || code == 17242 || code == 18004
						|| code == 17230 || code == 17481 || code == 17489 || code == 17739 || code == 17985
						|| code == 17753 || code == 17992 || code == 17990 || code == 17993 || code == 17998
						|| code == 18243)
					{
						temperature = data[pos + 3] & 0xff;
					}
					else if (code == 17488 || code == 17730)
					{
						temperature = data[pos + 1] & 0xff;
					}
					else if (code == 17479 || code == 17490 || code == 17484 || code == 17494 || code == 17495
						|| code == 17749 || code == 17750)
					{
						// Byte 5 = 0x04 and byte 7 = 0x58 give 0x40 | 0x20 | 0x5 = 101 °F.
						int low = (data[pos + 7] & 0xf0) >> 4;
						int mid = (data[pos + 7] & 0xc) << 2 | low;
						temperature = (data[pos + 5] & 0xc) << 4 | mid;
					}
					else
					{
						// temperature stored as a change against the previous sample
						int falling;
						// The direction bit is byte 5 bit 2 or bit 7 of the type byte, inverted
						// for some codes; the change itself is bits 2-3 of byte 7.
						if (code == 17485 || code == 17736 || code == 18006 || code == 17986 || code == 18002
							|| code == 18005)
						{
							falling = (~data[pos + 5] & 4) >> 2;
						}
						else if (code == 17483 || code == 17733 || code == 17734 || code == 17474)
						{
							falling = (data[pos + 5] & 4) >> 2;
						}
						else
						{
							falling = ((code != 17218 && code != 17476 && code != 16983 && code != 17491
								&& code != 17475 && code != 17232 && code != 17496 ? ~data[pos]
								: (int) data[pos]) & 0x80) >> 7;
						}
						// 76 °F with change bits 0x8 (2) and a falling flag gives 74 °F.
						temperature = falling != 0 ? temperature - ((data[pos + 7] & 0xc) >> 2)
							: temperature + ((data[pos + 7] & 0xc) >> 2);
					}
				}

				if (hasPressure)
				{
					code = deviceModelCode;
					if (code == 17230 || code == 17481 || code == 17489 || code == 17739 || code == 17985 || code == 18243)
					{
						pressure = DiveComputerBase.readUInt16(data, pos + 10) & 0xfff;
					}
					else if (code == 17479 || code == 17490 || code == 17484 || code == 17494 || code == 17474 || code == 17495
						|| code == 17485 || code == 17736 || code == 18006 || code == 17749 || code == 17734
						|| code == 17986 || code == 18002 || code == 17750 || code == 18005)
					{
						// 10-bit value times 5: bytes 0x01 0x2C give 300, so 1500 psi.
						pressure = (((data[pos] & 3) << 8) + (data[pos + 1] & 0xff)) * 5;
					}
					else if (code == 17740 || code == 17751 || code == 17754 || code == 17730 || code == 18001
						|| code == 17746)
					{
						pressure = DiveComputerBase.readUInt16(data, pos + 4);
					}
					else
					{
						// Other codes store the drop since the previous sample in byte 1.
						pressure -= data[pos + 1] & 0xff;
					}
					// The 10000 marker becomes 0, which counts as no pressure below.
					if (pressure == 10000)
						pressure = 0;
				}

				int depthRaw;
				if (mode == 2)
				{
					depthRaw = DiveComputerBase.readUInt16(data, pos) & 0xfff;
				}
				else
				{
					code = deviceModelCode;
					if (code == 17478 || code == 18003 || code == 17241 || code == 17242 || code == 18004 || code == 17230
						|| code == 17481 || code == 17489 || code == 17739 || code == 17498 || code == 17985
						|| code == 17753 || code == 17992 || code == 17990 || code == 17993 || code == 17998
						|| code == 18243)
					{
						depthRaw = DiveComputerBase.readUInt16(data, pos + 4) & 0x1fff;
					}
					else if (code == 16976 || code == 4369)
					{
						// Whole feet scaled to 1/16 ft units.
						depthRaw = (data[pos + 3] & 0xff) * 16;
					}
					else if (code == 17229 || code == 17747 || code == 17737 || code == 17748)
					{
						depthRaw = DiveComputerBase.readUInt16(data, pos);
						int model = deviceModelCode;
						if (model == 17737 || model == 17748)
							depthRaw &= 0x1fff;
					}
					else
					{
						depthRaw = DiveComputerBase.readUInt16(data, pos + 2) & 0x1fff;
					}
				}

				int decoTime;
				float decoDepth;
				if (mode != 2)
				{
					code = deviceModelCode;
					float stopRaw;
					if (code == 17740 || code == 17751 || code == 17985 || code == 17754 || code == 17746 || code == 18001)
					{
						stopRaw = (data[pos + 15] & 0x70) >> 4;
						decoTime = DiveComputerBase.readUInt16(data, pos + 6) & 0x3ff;
					}
					else if (code == 17473 || code == 17485)
					{
						stopRaw = (data[pos + 5] & 0xf0) >> 4;
						decoTime = DiveComputerBase.readUInt16(data, pos + 4) & 0xfff;
					}
					else if (code == 17730)
					{
						stopRaw = data[pos + 10] & 0xff;
						decoTime = DiveComputerBase.readUInt16(data, pos + 6);
					}
					else if (code == 17494 || code == 17750 || code == 17749 || code == 17986 || code == 18002
						|| code == 18005)
					{
						stopRaw = (data[pos + 5] & 0xf0) >> 4;
						decoTime = DiveComputerBase.readUInt16(data, pos + 4) & 0x3ff;
					}
					else if (code == 17998 || code == 17990 || code == 17993 || code == 17753 || code == 17992
						|| code == 17230 || code == 17481 || code == 17489 || code == 17739 || code == 18003
						|| code == 18004 || code == 18243)
					{
						stopRaw = (data[pos + 7] & 0xf0) >> 4;
						decoTime = DiveComputerBase.readUInt16(data, pos + 6) & 0x3ff;
					}
					else
					{
						decoTime = 0;
						stopRaw = 0.0F;
					}
					// Stop depth in 10 ft steps: 2 gives 20 ft, 6.096 m, truncated to 6 for the
					// deco sample.
					decoDepth = (float) ((float) (stopRaw * 10.0) * 0.3048);
				}
				else
				{
					decoTime = 0;
					decoDepth = 0.0F;
				}

				// 1/16 ft to metres: raw 640 gives 40 ft, 12.19 m.
				double depth = depthRaw / 16.0 * 0.3048;
				// Only the first sample of each subSamples group enters the depth profile; the
				// deco sample is added for every entry.
				if (subIndex == 0)
					addSample(depth * 10.0, decoDepth > 0.0F, 0);
				addDecoSample(0, decoTime, (int) decoDepth);
				log("",time,depth);

				if (!hasTemp && !hasPressure)
				{
					sampleDone = true;
				}
				else
				{
					// Pressure goes from psi to bar, 3000 psi giving 206.8 bar.
					temp = (float) ((float) (temperature - 32) * 0.5555555555555556);
					if (temp < minTemp)
						minTemp = temp;
					// tempSurface ends as the warmest temperature seen, tempBottom as the coldest.
					if (temp > dr.tempSurface)
						dr.tempSurface = temp;
					// psi to bar
					if (hasPressure && pressure > 0)
						tankPressure = (float) ((float) pressure / 14.5036839357197);
					else
						tankPressure = 0.0F;
					if (tankPressure < 0.0F)
						tankPressure = 0.0F;
					// The active tank keeps its highest reading as start and its lowest as end
					// pressure.
					if (activeTank != null)
					{
						if (tankPressure < activeTank.endPressure)
							activeTank.endPressure = tankPressure;
						if (tankPressure > activeTank.startPressure)
							activeTank.startPressure = tankPressure;
					}
					if (subIndex == 0)
						addSample(10.0F * temp, 10.0F * tankPressure, tankIndex);
					log("",temp,tankPressure);
					sampleDone = true;
				}
			}

			log("",time,sampleStart);
			// subIndex cycles 0 to subSamples-1 after each finished sample.
			if (sampleDone && subSamples > 1)
			{
				subIndex++;
				if (subIndex >= subSamples)
					subIndex = 0;
			}
			sampleStart += step;
		}

		dr.avgDepth = averageDepth();
		if (hasTemp && minTemp != 99.0F)
			dr.tempBottom = minTemp;

		// Tanks still at the 999 marker got no reading and report 0.
		for (int t = 0; hasPressure && t < tankCount; t++)
		{
			TankInfo tank = dr.tanks.get(t);
			if (tank.endPressure == 999.0F)
				tank.endPressure = 0.0F;
			else
				hasTankPressure = true;
		}

		dr.profile = buildProfile();
		dr.profile2 = buildProfile2();
		dr.profile4 = buildProfile4();
		if (mode == 2)
			time += interval;

		code = deviceModelCode;
		if (code != 17229 && code != 17747 && code != 17737 && code != 17748 && code != 16598593)
		{
			// Duration in the trailer as BCD minutes (+0), hours (+1) and seconds (+2).
			if (code == 17985)
			{
				int pos = offset + dataEnd;
				dr.duration = bcdByte(data[pos + 2]) + bcdByte(data[pos + 0]) * 60 + bcdByte(data[pos + 1]) * 3600;
			}
			else if (code == 17742)
			{
				dr.duration = time;
				dr.tempBottom = (float) ((float) ((data[offset + dataEnd + 6] & 0xff) - 32) * 0.5555555555555556);
			}
			else
			{
				dr.duration = time;
			}
		}
		else
		{
			// Freedive codes store duration in the header as BCD hours (byte 1), seconds (2) and
			// minutes (3), and bottom temperature in °F at byte 15.
			dr.duration = bcdByte(data[offset + 2]) + bcdByte(data[offset + 3]) * 60 + bcdByte(data[offset + 1]) * 3600;
			dr.tempBottom = (float) ((float) ((data[offset + 15] & 0xff) - 32) * 0.5555555555555556);
		}
		// Seconds to minutes.
		dr.duration /= 60.0F;
		DiveComputerBase.dives.add(dr);
		finishDive(dr);
		return 0;
	}

	// compares the ident with a 16-character pattern, '\0' matches any byte
	public final boolean matchesIdent(byte[] buf, int offset, String ident)
	{
		// Each char is compared with a signed byte, so only characters below 0x80 can match; the
		// pattern needs at least 16 characters.
		for (int i = 0; i < 16; i++)
		{
			if (ident.charAt(i) != '\0' && ident.charAt(i) != buf[i + offset])
				return false;
		}
		return true;
	}

	/**
	 * Uses the default ack 0x5A.
	 */
	public int readPacketsWithRetry(byte[] command, int commandLength, byte[] response, int responseLength, int checksumType)
	{
		return issueCommandAndReceiveResponse(command, commandLength, response, responseLength, checksumType, 0x5A);
	}

	/**
	 * Sends a command and reads the ack plus responseLength bytes, on the serial path with up to
	 * six attempts; returns responseLength for a complete reply, else 0. With querySent set the
	 * Bluetooth LE framing path is used.
	 */
	public int issueCommandAndReceiveResponse(byte[] command, int commandLength, byte[] response, int responseLength, int checksumType, int ack)
	{
		if (querySent)
			return issueBleCommand(command, commandLength, response, responseLength, checksumType, ack);

		int attempt = 0;
		int expected;
		int received;
		do
		{
			port.flush();
			port.writeBytes(command, commandLength);
			expected = responseLength + 1;
			received = readResponse(response, 0, expected);
			// A first byte other than the expected ack discards the reply, and the attempt is
			// retried after a pause.
			if (received >= 1 && (response[0] & 0xff) != ack)
				received = 0;
			log("",command[0],command[1],command[2],command[3],command[4],command[5],command[6],
					commandLength,responseLength,received,attempt);
			if (received == 0)
				pause(isBluetoothLe() ? 500 : 100);
			attempt++;
		}
		while (!port.isCancelled() && received < responseLength && attempt <= 5);

		if (responseLength > 0 && received != 0)
		{
			// A reply still short after the attempts is completed by one more read; the total,
			// excluding the ack, must equal responseLength exactly.
			int total = (received < expected ? received + readResponse(response, received, expected - received) : received) - 1;
			log("",total);
			if (total != responseLength)
				return 0;
			int sentSum;
			int calcSum;
			// Type 1 takes the last payload byte as an 8-bit sum of the bytes before it, other
			// types a 16-bit word; both values are logged.
			if (checksumType == 1)
			{
				sentSum = response[expected - 1] & 0xff;
				calcSum = checksum(response, 1, responseLength - 1, (byte) 0) & 0xff;
			}
			else
			{
				sentSum = DiveComputerBase.readUInt16(response, expected - 2);
				calcSum = checksum16(response, 1, responseLength - 2, (short) 0);
			}
			log("",sentSum,calcSum);
			return responseLength;
		}
		return 0;
	}

	/**
	 * Copies size bytes of device memory at address into buf at offset and returns the count
	 * copied, 0 on failure. Live reads need address and size to be multiples of 16 and go page by
	 * page through pageBuffer, so reads inside one cached page cost no command.
	 */
	public int readMemory(int address, byte[] buf, int offset, int size)
	{
		if (isTestMode())
		{
			if (com == 2)
			{
				DiveComputerBase.copyBytes(firmImage, address, buf, offset, size);
				return size;
			}
			if (com == 1)
				return readDumpFile(buf, offset, size);
			return readDumpFile(buf, offset, size, 0);
		}

		log("rmem addr=%X, off=%X, s=%X\r\n",address,offset,size);
		if (address % 16 == 0 && size % 16 == 0)
		{
			int pageBytes = 16;
			int multiBytes = blockSize * 16;
			int prefix = querySent ? 4 : 0;
			int checksumType;
			int bs;
			// Requests over 16 bytes use multi-unit reads: blockSize 8 sends 0xB4 with 128-byte
			// pages, 16 sends 0xB8 with 256-byte pages and a two-byte checksum; others use 0xB1
			// with 16-byte pages.
			if (size > 16 && (bs = blockSize) != 1)
			{
				if (bs == 8)
				{
					commandBuffer[prefix] = (byte)0xB4;
					pageBytes = multiBytes;
					checksumType = querySent ? 2 : 1;
				}
				else if (bs != 16)
				{
					pageBytes = multiBytes;
					checksumType = 1;
				}
				else
				{
					commandBuffer[prefix] = (byte)0xB8;
					pageBytes = multiBytes;
					checksumType = 2;
				}
			}
			else
			{
				commandBuffer[prefix] = (byte)0xB1;
				checksumType = 1;
			}

			int commandLength;
			// The prefixed form is 7 bytes: header, opcode and two index bytes; the plain form is
			// opcode plus two index bytes.
			if (querySent)
			{
				commandBuffer[0] = (byte)0xCD;
				commandBuffer[1] = 0x40;
				commandBuffer[2] = (byte)sequenceNumber;
				commandBuffer[3] = 0x03;
				sequenceNumber++;
				commandLength = 7;
			}
			else
			{
				commandLength = 3;
			}

			int hiPos = prefix + 1;
			int loPos = prefix + 2;
			commandBuffer[hiPos] = 0;
			commandBuffer[loPos] = 0;
			commandBuffer[prefix + 3] = 0;
			int startInPage = address % pageBytes;
			int pageBase = 0;
			int done = 0;
			while (done < size && !port.isCancelled())
			{
				ModelSpec model = currentModel;
				int base;
				// memory above extraPages is read in 256-byte pages
				if (model != null && (base = model.extraPages) > 0 && address >= base && pageBase == 0)
				{
					// From the extraPages address on, pages are 256 bytes with opcode 0xF6,
					// numbered from that address; pageBase keeps this for later pages of the same
					// call.
					commandBuffer[prefix] = (byte)0xF6;
					pageBytes = 256;
					checksumType = 2;
				}
				else
				{
					base = pageBase;
				}

				// Below extraPages the index counts 16-byte units: 128-byte pages put 0x300 on
				// page 6 and index 0x30; above it the page number is sent, so 0x40300 with base
				// 0x40000 gives 3.
				int page = (address - base) / pageBytes;
				// Only a page differing from the cached one in index, base or size is fetched.
				if (page != lastBlockIndex || base != lastBlockPage || pageBytes != lastBlockSize)
				{
					int index;
					if (base == 0)
						index = pageBytes / 16 * page;
					else
						index = page;
					commandBuffer[hiPos] = (byte)(index >> 8 & 0xff);
					commandBuffer[loPos] = (byte)(index & 0xff);
					// Payload is the page plus 1 or 2 checksum bytes.
					int expected = pageBytes + checksumType;
					int received = readPacketsWithRetry(commandBuffer, commandLength, memoryBuffer, expected, checksumType);
					log("",address,offset,done,received);
					writeDump(memoryBuffer, 1, pageBytes);
					// A short reply fails the whole read with 0 and leaves the cache unchanged.
					if (received != expected)
						return 0;
					DiveComputerBase.copyBytes(memoryBuffer, 1, pageBuffer, 0, pageBytes);
					lastBlockIndex = page;
					lastBlockPage = base;
					lastBlockSize = pageBytes;
				}

				// Copies from the offset inside the page up to its end or to the remaining size.
				int within = address % pageBytes;
				int len = pageBytes - within;
				if (done + len > size)
					len = size - done;
				DiveComputerBase.copyBytes(pageBuffer, within, buf, offset, len);
				offset = len + offset;
				address += len;
				done += len;
				pageBase = base;
			}
			return done;
		}
		return 0;
	}

	/**
	 * Collects up to length bytes into buf at offset through the base class buffer, until enough
	 * arrived, the port is cancelled, or more than getRetryLimit consecutive reads return nothing;
	 * returns the count.
	 */
	public int readResponse(byte[] buf, int offset, int length)
	{
		int chunkSize = isBluetoothLe() ? readBuffer.length : super.readBuffer.length;
		buf[0] = 0;
		int idle = 0;
		int total = 0;
		do
		{
			int received = port.readBytes(super.readBuffer, chunkSize);
			if (received > 0)
			{
				for (int i = 0; i < received; i++)
					buf[total + offset + i] = super.readBuffer[i];
				total += received;
				idle = 0;
			}
			else
			{
				idle++;
				if (!isBluetoothLe())
					pause(15);
			}
		}
		while (!port.isCancelled() && total < length && idle <= getRetryLimit());
		log("",length,total,idle,buf[0],buf[1],buf[2]);
		return total;
	}

	/**
	 * 8-bit additive sum that wraps: 0x80 + 0x90 gives 0x10.
	 */
	public byte checksum(byte[] buf, int offset, int length, byte sum)
	{
		for (int i = 0; i < length; i++)
			sum += buf[offset + i];
		return sum;
	}

	/**
	 * Turns a log record's start field into a profile byte address: format 0 reads the word at +5,
	 * format 1 at +4, format 2 at +16, used raw when memory is at most 64 KiB. The word is masked
	 * to the page count's width and scaled: 4096 pages of 16 bytes use mask 0xfff, so 0x1234
	 * becomes 0x2340; 16384 pages of 256 bytes use 0x3fff.
	 */
	public static int computeAddress(byte[] buf, int offset, ModelSpec ms)
	{
		int format = ms.ringFlag;
		int pageSize = 16;
		int value;
		if (format == 0)
		{
			value = DiveComputerBase.readUInt16(buf, offset + 5);
		}
		else if (format == 1)
		{
			value = DiveComputerBase.readUInt16(buf, offset + 4);
		}
		else
		{
			value = DiveComputerBase.readUInt16(buf, offset + 16);
			if (ms.memorySize <= 65536)
				return value;
		}
		if (ms.extraPages > 0)
			pageSize = 256;
		int pages = (ms.memorySize - ms.extraPages) / pageSize;
		int index = pages > 8192 ? value & 0x3fff : pages > 4096 ? value & 0x1fff : value & 0xfff;
		return ms.extraPages + index * pageSize;
	}

	/**
	 * Uses the matched entry's name once known, else the hex code and version.
	 */
	@Override
	public String getModelName(int model, int version)
	{
		ModelSpec spec = currentModel;
		if (spec != null)
			return DiveComputerBase.format("", spec.selectedName, version);
		return DiveComputerBase.format("Model %X, %d", model, version);
	}

	/**
	 * For session-numbered codes, a surface interval over 120 restarts the count; only dives with
	 * notes get the prefix and advance it.
	 */
	public void addSessionInfo(DiveRecord dr)
	{
		int code = deviceModelCode;
		if (code == 17737 || code == 17748)
		{
			if (dr.surfaceInt > 120.0F)
				sessionDiveIndex = 1;
			if (dr.notes != null)
			{
				dr.notes = DiveComputerBase.format("Dive # in session: %d\r\n", sessionDiveIndex) + dr.notes;
				sessionDiveIndex++;
			}
		}
	}

	// BLE responses arrive in 20-byte frames with a 4-byte header each
	public int issueBleCommand(byte[] command, int commandLength, byte[] response, int responseLength, int checksumType, int ack)
	{
		// Sends the command and gathers framed bytes over up to six attempts, then strips frame
		// headers and compares checksums; returns responseLength on success, else 0.
		response[1] = 0;
		int expected = responseLength + 1;
		// Every 16 payload bytes add a 4-byte header: 17 bytes plus ack make 18, two frames, 26
		// bytes.
		int framed = (expected + 16 - 1) / 16 * 4 + expected;
		int total = 0;
		int attempt = 0;
		int received;
		do
		{
			port.flush();
			port.writeBytes(command, commandLength);
			readBuffer[4] = 0;
			received = readResponse(readBuffer, 0, framed);
			if (received > 0)
			{
				// Bytes from several attempts are appended, so a split reply is joined.
				DiveComputerBase.copyBytes(readBuffer, 0, response, total, received);
				total += received;
				log("",command[0],command[1],command[2],command[3],command[4],command[5],command[6],
						commandLength,responseLength,framed,total,attempt);
			}
			if (received == 0)
				pause(100);
			attempt++;
		}
		while (!port.isCancelled() && total < framed && attempt <= 5);

		if (framed > 0 && total != 0)
		{
			log("",received);
			if (total != framed)
				return 0;
			int dst = 0;
			// De-framing: frame 0 gives bytes 4..19 to 0..15, frame 20 gives 24..25 to 16..17.
			for (int src = 0; src < total; src += 20)
			{
				int from = src + 4;
				int len = total - from;
				if (len > 16)
					len = 16;
				DiveComputerBase.copyBytes(response, from, response, dst, len);
				dst += 16;
			}
			int sentSum;
			int calcSum;
			if (checksumType == 1)
			{
				sentSum = response[expected - 1] & 0xff;
				calcSum = checksum(response, 1, responseLength - 1, (byte) 0) & 0xff;
			}
			else if (checksumType > 1)
			{
				sentSum = DiveComputerBase.readUInt16(response, expected - 2);
				calcSum = checksum16(response, 1, responseLength - 2, (short) 0) & 0xffff;
			}
			else
			{
				sentSum = 0;
				calcSum = 1;
			}
			log("",sentSum,calcSum);
			// A checksum mismatch fails the command with 0.
			if (sentSum != calcSum)
				return 0;
			return responseLength;
		}
		return 0;
	}

	/**
	 * Same conversion for the profile's last unit; format 0 takes the word at +6 shifted right by
	 * 4, as byte 6 is shared with the start field at +5.
	 */
	public static int computeLastAddress(byte[] buf, int offset, ModelSpec ms)
	{
		int format = ms.ringFlag;
		int value;
		if (format == 0)
		{
			value = DiveComputerBase.readUInt16(buf, offset + 6) >> 4;
		}
		else if (format == 1)
		{
			value = DiveComputerBase.readUInt16(buf, offset + 6);
		}
		else
		{
			value = DiveComputerBase.readUInt16(buf, offset + 18);
			if (ms.memorySize <= 65536)
				return value;
		}
		int pageSize;
		if (ms.extraPages > 0)
			pageSize = 256;
		else
			pageSize = 16;
		int pages = (ms.memorySize - ms.extraPages) / pageSize;
		int index = pages > 8192 ? value & 0x3fff : pages > 4096 ? value & 0x1fff : value & 0xfff;
		return ms.extraPages + index * pageSize;
	}

	@Override
	public String getFilePrefix()
	{
		return "oceanic_";
	}

	@Override
	public int getParity() { return 0; }
	@Override
	public int getStopBits() { return 0; }

	/**
	 * Two BCD digits: 0x45 gives 45; the sign extension of >> is masked off.
	 */
	public int bcdByte(byte bcd)
	{
		return ((bcd >> 4) & 15) * 10 + (bcd & 15);
	}

	@Override
	public boolean needsPreparation() {
		return true;
	}
	@Override
	public int getBaudRate() { return 38400; }
	/**
	 * Largest memory size among the specs, used to size the replay image.
	 */
	@Override
	public int getMemorySize(){ return 0x440000; }

	// memory layout of a model family
	public class ModelSpec
	{
		/**
		 * Parallel to fixedNames and ids by index.
		 */
		public String names[];
		public String fixedNames[];		// if these are specified then use an exact match of ident instead of model code
		public int ids[];				// model codes
		public int memorySize;
		/**
		 * Address of the 16-byte header with the model code at +8 and the version after it.
		 */
		public int headerOffset;
		/**
		 * Address of the 16-byte block whose words at +4 and +6 are the log pointers.
		 */
		public int profileOffset;
		/**
		 * Size of one log record in bytes, not the read multiplier of the outer class.
		 */
		public int blockSize;
		/**
		 * Log record ring, firstBlock inclusive and lastBlock exclusive.
		 */
		public int firstBlock, lastBlock;
		/**
		 * Profile ring, rangeStart inclusive and rangeEnd exclusive.
		 */
		public int rangeStart,rangeEnd;
		/**
		 * 0 means an inclusive newest-record pointer and a BCD version; other values an exclusive
		 * pointer and plain version bytes.
		 */
		public int layoutType;
		/**
		 * Address field format read by computeAddress and computeLastAddress.
		 */
		public int ringFlag;
		public int extraPages;		// 256-byte pages are used from this address on

		/**
		 * Name and code of the matched entry, set during identification.
		 */
		public String selectedName;
		public int selectedValue;

		public ModelSpec(String names[],String fixedNames[],int ids[],int memorySize,int headerOffset,int profileOffset,int firstBlock,int lastBlock,int blockSize,int rangeStart,int rangeEnd,int layoutType,int ringFlag)
		{
			init(names,fixedNames,ids,memorySize,headerOffset,profileOffset,firstBlock,lastBlock,blockSize,rangeStart,rangeEnd,layoutType,ringFlag,0,0,0);
		}
		public ModelSpec(String names[],String fixedNames[],int ids[],int memorySize,int headerOffset,int profileOffset,int firstBlock,int lastBlock,int blockSize,int rangeStart,int rangeEnd,int layoutType,int ringFlag,int extraPages)
		{
			init(names,fixedNames,ids,memorySize,headerOffset,profileOffset,firstBlock,lastBlock,blockSize,rangeStart,rangeEnd,layoutType,ringFlag,extraPages,0,0);
		}
		/**
		 * reserved1 and reserved2 are accepted but not stored.
		 */
		public final void init(String names[],String fixedNames[],int ids[],int memorySize,int headerOffset,int profileOffset,int firstBlock,int lastBlock,int blockSize,int rangeStart,int rangeEnd,int layoutType,int ringFlag,int extraPages,int reserved1,int reserved2)
		{
			this.names = names;
			this.fixedNames = fixedNames;
			this.ids = ids;
			this.memorySize = memorySize;		// bytes
			this.headerOffset = headerOffset;	// bytes
			this.profileOffset = profileOffset; // bytes
			this.firstBlock = firstBlock;
			this.lastBlock = lastBlock;
			this.blockSize = blockSize;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			this.layoutType = layoutType;
			this.ringFlag = ringFlag;
			this.extraPages = extraPages;
		}
	}
}
