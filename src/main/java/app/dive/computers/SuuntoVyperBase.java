/*
 * Downloads dive logs from older serial dive computers at 2400 baud. A live download lowers DTR,
 * reads 20 bytes at address 22 to learn the model byte and choose layoutId, then downloadAll asks
 * for one dive at a time with a 0x08 or 0x09 request. It collects each dive's checksummed packets
 * into data from offset 0 and decodes them through parseDiveHeader and parseDive. Test mode parses
 * a dump file record by record instead. layoutId sets both the record layout and getMemorySize(),
 * and commandBuffer, receiveBuffer, data and dateTime are scratch state reused by every call.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import com.brilalix.divemateusb.R;

public class SuuntoVyperBase extends DiveComputerBase {
	public byte model = 0;
    /**
     * Set by setAborted and read by getProgressMax, which reports 1 while this is true and 0
     * otherwise.
     */
    public boolean is_ack = true;
    /**
     * Cleared at the start of downloadDives(int) and set by parseDive once a dive with a positive
     * start pressure is decoded.
     */
    public boolean hasDives = false;
    /**
     * Holds both the 5-byte read command from currentCommand and the 3-byte dive request; reply
     * packets are matched against its first byte.
     */
    public byte[] commandBuffer = new byte[7];
    /**
     * Raw reply space of 8200 bytes, room for 234 packets of getBlockSize()+3 = 35 bytes.
     */
    public byte[] receiveBuffer = new byte[1024*8+8];
    /**
     * Selects the record layout in parseDive and parseDiveHeader; 64+12 uses shorter records, and
     * getMemorySize() is 0x2000 minus this value.
     */
    public int layoutId = 0;
    /**
     * Time in ms of the last write, which sendPacket uses to keep writes at least 500 ms apart.
     */
    public long toSend = 0;
    public DateTime dateTime = new DateTime();
	/**
	 * Running byte count for progress across all dive requests of one downloadAll run.
	 */
	public int bytesDone = 0;

    public SuuntoVyperBase(SerialDriver serialDevice, String add)
	{
		super(serialDevice);

		setComputerName("Suunto Cobra,Gekko,Mosquito,Spyder,Vytec"+add);
	}
	
	@Override
	public boolean isTestMode()
	{
		return super.isTestMode();
	}

    // read command: address, length, checksum
    public final byte[] currentCommand(int i, byte lot) {
        commandBuffer[0] = 0x05;
        commandBuffer[1] = (byte)((i>>8) & 0xFF);
        commandBuffer[2] = (byte)(i & 0xFF);
        commandBuffer[3] = lot;
        // XOR of the first four bytes; for example, address 22 with length 20 gives
        // 0x05^0x00^0x16^0x14 = 0x07.
        commandBuffer[4] = checksum(commandBuffer, 0, 4, (byte)0x00);
        return commandBuffer;
    }

	@Override
	public void setAborted(boolean enabled)
	{
        is_ack = enabled;
	}
	
    @Override
	public int downloadDives(int param)
	{
		int t;
		int total = 9500;
		int rawTotal = 9509;
        hasDives = false;
        // The first 42-byte read skips the bytes the live path dumps first, and the second read
        // overwrites data from offset 0 with what follows them.
        if(isTestMode()) {
            openDumpFile("suunto_vyper_V2.5.2b3_160924111526.bin");
            readDumpFile(data, 0, 42);
            t = readDumpFile(data, 0, getMemorySize());
            closeDumpFile();
            model=20;
            layoutId = 64+12;
            int last_addr = 0;
            // Records are decoded back to back from offset 0, each parseDive call returning the
            // next offset, until it returns -1 or passes the t bytes read; one decoded record
            // makes the result 9500.
            while(last_addr<t && last_addr>=0 && (isTestMode() || !port.isFinished()))
            {
                last_addr = parseDive(last_addr);
                if(last_addr >= 0) rawTotal = 9500;
            }
            total = rawTotal;
        }
        else
		{
            port.setReadTimeout(600);

            // DTR stays low for the whole live session and is raised again at the end; the pause
            // and flush drop anything received before the first request.
            port.setDtr(false);
            pause(500);
            port.flush();

            // readMemory stores the 20 bytes at their own addresses, data[22..41], which is why
            // the model byte is then taken from data[36].
            int num = readMemory(22, data, 20);

            model = data[36];
            // Models other than 20, 30, 60, 11 and 22 keep the current layoutId, which is 0 in
            // this class but 64+55 in SuuntoZoop.
            if(model == 20 || model == 30 || model == 60)
            {
                layoutId = 64+12;
            }
            else if(model == 11)
            {
                layoutId = 64+49;
            }
            else if(model == 22)
            {
                layoutId = 64+55;
            }

            port.getLogger().setMessage(format(" %s (Model %d)",
                        port.getActiveIndex() == 0 ? " S" : port.getActiveIndex() == 1 ? " CI" :"P", model));

            log("num=%d model=%d st=%d\n", num, model, layoutId);

            // data[0..41], which includes the 20 bytes just read, opens the dump; test mode skips
            // exactly these bytes.
            writeDump(data, 0, 42);

            pause(600);

            dateTime.year = 2014;
            dateTime.month = 4;
            dateTime.dayOfMonth = 17;
            dateTime.hour = 8;
            dateTime.minute = 29;
            dateTime.second = 0;

            // Only a zero result from downloadAll switches the result to 9509; negative results
            // keep 9500.
            t = downloadAll(param);
            if(t==0) total = 9509;
        }
        log("t=%d\n", t);

        if(!isTestMode()) port.setDtr(true);

		return total;
	}

    public boolean hasDives()
    {
        return hasDives;
    }

    /**
     * Collects up to size bytes, dropping extra bytes in the last readBuffer. It stops on a negative
     * read, when the serial side is finished, or after 13 empty reads in a row with 50 ms sleeps
     * between them.
     */
    public int readBytes(byte[] buff, int size)
    {
        int t,tt;

        int empty = 0;
        tt = 0;
        do
        {
            t = port.readBytes(readBuffer, readBuffer.length);
            if( t > 0)
            {
                int i=0;
                while( i < t && tt < size)
                {
                    buff[tt++] = readBuffer[i++];
                }
                empty = 0;
            }
            else if( t == 0)
            {
                empty++;
                pause(50);
            }
        }
        while( !port.isFinished() && t >= 0 && tt < size && empty <= 12);

        return tt;
    }

    public void sendPacket(byte[] buff, int size)
	{
		// Waits until 500 ms after the previous write, polling every 50 ms.
		while(System.currentTimeMillis() < toSend + 500)
		{
			pause(50);
		}

        // The break is cleared for the write and set again 200 ms after it; toSend is stamped
        // right after writing, before that pause.
        port.setBreak(false);

        port.writeBytes(buff, size);
        toSend = System.currentTimeMillis();

        pause(200);

        port.setBreak(true);
	}
	
	/**
	 * Decodes the dive record at offset i of data, adds it to dives, and returns the offset just
	 * past it, or -1 at the end marker, past memory, or on a fourth gas mix.
	 */
	public final int parseDive(int i)
	{
		int dateIdx = i + 9;

		// 0xFF -> no more dives
		if((data[wrapIndex(dateIdx)]&0xFF)==0xFF)
		{
			return -1;
		}
		int pos = i + 14;
		if(pos > getMemorySize())
		{
			return -1;
		}

        DiveRecord dive = new DiveRecord();
        dive.computer = getModelName(0, 0);
        // For 64+12, the date starts at i+6 and the samples at i+11; other layouts use i+9 and
        // i+14.
        if(layoutId == 64+12) {
            dateIdx = i + 6;
            pos = i + 11;
        }
		// Two-digit years below 90 count from 2000 and the rest from 1900; the month uses only the
		// low nibble and is stored zero-based.
		dive.year = data[wrapIndex(dateIdx)]+(data[wrapIndex(dateIdx)]<90?2000:1900);
		dive.month = (data[wrapIndex(dateIdx+1)]&0x0F)-1;
		dive.day = data[wrapIndex(dateIdx+2)];
		dive.hour = data[wrapIndex(dateIdx+3)];
		dive.minute = data[wrapIndex(dateIdx+4)];

		// The surface interval is byte 1 times 60 plus byte 0, so bytes 15 and 2 give 135.
		dive.surfaceInt = (float)(data[wrapIndex(i+1)]);
		dive.surfaceInt *=60;
        dive.surfaceInt += data[wrapIndex(i+0)];
		dive.profileInterval = data[wrapIndex(i+3)];

		TankInfo tlf = new TankLabelFormatter();
		dive.tanks.add(tlf);

		// Start pressure is byte 5 doubled; 64+12 has no oxygen or surface temperature byte, so
		// oxygen is fixed at 21, and elsewhere a zero oxygen byte also means 21.
		tlf.startPressure = (float)(data[wrapIndex(i+5)] * 2);
        if(layoutId != 64+12) {
            tlf.oxygenPercent2 = (float) ((data[wrapIndex(i + 6)] != 0x00) ? data[wrapIndex(i + 6)] : 21);
            dive.tempSurface = data[wrapIndex(i + 8)] & 0xFF;
        }
        else
        {
            tlf.oxygenPercent2= 21;
        }

		dives.add(dive);
        resetProfile();

		dive.ticks = 0;
		dive.maxDepth = 0;
		// gas holds up to three distinct mixes, starting with the start mix; k is the index of the
		// current mix and is passed with every sample.
		int[] gas = {0, 0, 0};
		gas[0] = (int)tlf.oxygenPercent2;
		float depth = 0;
		int start_gas_count = 1;
		int k = 0;

		// Sampling stops at a 0x80 byte (signed -128) or at the memory end; bytes 0x79 to 0x87 are
		// events, and all other bytes are signed depth deltas.
		while(data[wrapIndex(pos)] != -128 && pos < getMemorySize() && (isTestMode() || !port.isFinished()))
		{
			byte j = data[wrapIndex(pos)];
            int u = data[wrapIndex(pos)] & 0xFF;
            pos++;
            if(u >= 0x79 && u <= 0x87)
            {
                if(u == 0x87) // gas change
                {
                    // A gas change uses one extra byte, the mix; k finds it among the known mixes
                    // or appends it, and a fourth distinct mix returns -1 after the dive is
                    // already in dives.
                    int next = pos + 1;
                    byte mix = data[wrapIndex(pos)];
                    for(k = 0; k < start_gas_count && mix != gas[k]; k++) {}

                    if(k>=start_gas_count)
                    {
                        if(k>=3)
                        {
                            return -1;
                        }
                        gas[k]=mix;
                        start_gas_count=k+1;
                    }
                    pos = next;
                }
            }
            else {
                // samples are depth changes in feet
                depth += j * 30.48f / 100.0f;

                // Deltas are converted to metres, clamped at zero and stored as whole tenths; for
                // example, deltas 10, 10, -5 give 3.048, 6.096 and 4.572, stored as 30, 60 and 45.
                if (depth < 0) depth = 0;
                if (depth > dive.maxDepth) dive.maxDepth = depth;

                addSample((double)(int)(10.0f*depth), 0);

                // Each depth sample is followed by a second addSample call that carries the gas
                // index k; ticks count only depth samples.
                addSample(-3000.0, 0.0, k);

                dive.ticks++;
            }
		}

		dive.profile = buildProfile();

		dive.profile2 = buildProfile2();
		dive.avgDepth = averageDepth();
		// Duration in minutes is ticks times the interval over 60, so 90 ticks at 20 give 30.
		dive.duration = (float)dive.ticks*dive.profileInterval;
		dive.duration /= 60.0f;

        // pos still points at the 0x80 marker: bottom temperature is at pos+1, end pressure
        // doubled is at pos+3 (pos+2 for 64+12), and the next record starts at pos+5 (pos+3).
        dive.tempBottom = data[wrapIndex(pos+1)]&0xFF;
		if(layoutId != 64+12) {
			tlf.endPressure = (float) (data[wrapIndex(pos + 3)] * 2);

			pos = pos + 5;
		}
		else
		{
			tlf.endPressure = (float) (data[wrapIndex(pos + 2)] * 2);
			pos = pos + 3;
		}

        if(tlf.startPressure > 0) hasDives = true;

		return pos;
	}

    /**
     * Checks the date of the single dive held at offset 0 of data and decodes it with parseDive
     * only when param is 0 or the dive is later than param; otherwise, or on the 0xFF marker, it
     * returns -1.
     */
    public final int parseDiveHeader(int param)
    {
        int i = layoutId == 64+12 ? 6 : 9;
        int j = wrapIndex(i+0);

        if((data[j]&0xFF)==0xFF) {
            return -1;
        }

        // Uses the same year rule as parseDive, but the month stays one-based here because it goes
        // to TimeUtil.
        dateTime.year = data[j]+(data[j]<90?2000:1900);
        dateTime.month = (data[wrapIndex(i+1)]&0x0F);
        dateTime.dayOfMonth = data[wrapIndex(i+2)];
        dateTime.hour = data[wrapIndex(i+3)];
        dateTime.minute = data[wrapIndex(i+4)];
        dateTime.second = 0;
        // Filter dive time
        if( TimeUtil.toTimestamp( dateTime) > param || param == 0)
        {
            return parseDive(0);
        }
        return -1;
    }

    public int downloadAll(int param) {
        bytesDone = 0;
        boolean first = true;
        int b = 0;
        while (true) {
            // The first request uses command 0x08 and later ones use 0x09; a request result of 0
            // or less ends the run and is returned as is.
            int a = downloadDives(first);
            if (a > 0) {
                a = parseDiveHeader(param);
                if(a==-1) {
                    b++;
                }
            }
            else {
                return a;
            }
            // A failed download ends the loop. While exactly one header has been rejected (b == 1)
            // that rejection does not end it; otherwise the first non-positive result does.
            if ((a <= 0 && b != 1) || port.isFinished()) {
                return a;
            }
            first = false;
        }
    }

    /**
     * Requests one dive and copies its packets into data from offset 0. Returns the payload bytes
     * gathered, the bytes so far on a packet with a wrong command byte or oversized length, or -1
     * when the first read is empty or a length is zero or negative.
     */
    public int downloadDives(boolean first) {
        int i=0, e=0, l;
        int total = 0;
        boolean endPacket = false;
        boolean failed = false;

        // The request is the command, 0xA5 and their XOR: {0x08, 0xA5, 0xAD} first and {0x09,
        // 0xA5, 0xAC} later.
        commandBuffer[0] = first?(byte)0x08:(byte)0x09;

        commandBuffer[1] = (byte)0xA5;
        commandBuffer[2] = checksum(commandBuffer, 0, 2, (byte)0x00);
        sendPacket(commandBuffer, 3);
        log("rwp=0x%X, cmd%d,%d,%d\n", 0, commandBuffer[0], commandBuffer[1], commandBuffer[2]);
        while(!port.isFinished())
        {
            l=readBytes(receiveBuffer, receiveBuffer.length);
            log("rp=0x%X, np=%d, l=%d, a%d,%d\n", i,e,l, receiveBuffer[0],receiveBuffer[1]);

            if(l != 0)
            {
                int d = 0;
                // Packets are taken at a fixed stride of getBlockSize()+3 = 35 bytes, and each
                // checksum covers the 2+length bytes before it.
                for(int j = 0; j < l && !port.isFinished(); j += getBlockSize() + 3)
                {
                    log("for k=%d, src=%d, a%d,%d\n", j,i,receiveBuffer[j],receiveBuffer[j+1]);

                    // data packet: cmd, len, data, checksum
                    if(receiveBuffer[j] != commandBuffer[0] || receiveBuffer[j+1] > getBlockSize())
                    {
                        return total;
                    }
                    byte c = receiveBuffer[j+1];
                    if(c <= 0)
                    {
                        endPacket = true;
                        failed = true;
                        break;
                    }
                    byte q = receiveBuffer[j + 2 + c];
                    byte p = checksum(receiveBuffer, j, 2+c, (byte)0x00);

                    // A checksum mismatch stops this chunk but keeps the packets already copied,
                    // and reading goes on with the next chunk.
                    if(q != p)
                    {
                        log("crcE cr=0x%X, cc=0x%X\n", q, p);
                        break;
                    }

                    if(c > getBlockSize())
                    {
                        c = (byte)getBlockSize();
                    }

                    // The payload goes to data at the running offset i, so each dive starts at
                    // data[0], where parseDiveHeader expects it.
                    DiveComputerBase.copyBytes(receiveBuffer, j+2, data, i, c);
                    i+=c;
                    d+=c;
                    bytesDone += c;
                    port.getLogger().setProgress(bytesDone*100/getMemorySize());
                }
                if(!failed)
                {
                    total += d;
                }
                e++;
                continue;
            }

            // An empty read ends the dive: with no chunk received at all it counts as failure;
            // otherwise the collected bytes are written to the dump.
            if(e==0)
            {
                failed = true;
            }
            else
            {
                writeDump(data, 0, i);
            }
            break;
        }

        log("mod=%d, tl=%d\n", model, total);
        if(failed)
        {
            return -1;
        }
        return endPacket && total == 0 ? -2 : total;
    }

    /**
     * XOR of len bytes from idx, seeded with initial; for example, 0x08 and 0xA5 give 0xAD.
     */
    public byte checksum(byte[] buff, int idx, int len, byte initial)
    {
        byte cs = initial;

        for (int i=0; i<len; i++)
            cs ^= buff[idx + i];

        return cs;
    }

    /**
     * Sends cmd and reads, up to six times, until exactly size bytes arrive. It accepts the reply
     * only if the first byte echoes the command and the last byte is the XOR of all before it, and
     * returns size or 0.
     */
    public int sendAndVerify(byte[] cmd, int len, byte[] buff, int size)
    {
        int l,n;
        n=0;
        do
        {
            sendPacket(cmd, len);
            l = readBytes(buff, size);
            n++;
        }
        while( !port.isFinished() && l != size && n <= 5);

        if(l != size) { return 0; }

        if(buff[0] != cmd[0]) { return 0; }

        if(buff[size-1] != checksum(buff, 0,size-1, (byte)0x00))
        {
            return 0;
        }

        return size;
    }

    /**
     * Reads size bytes from device address i in requests of at most getBlockSize() bytes and
     * stores each payload in data at its own address, skipping bytes at or beyond getMemorySize().
     * Returns size, or 0 as soon as one request fails.
     */
    public int readMemory(int i, byte[] buff, int size)
    {
        int j,v,a;

        v=0;
        while(v < size && !port.isFinished()) {
            a = size - v;
            if (a > getBlockSize()) {
                a = getBlockSize();
            }
            j = sendAndVerify( currentCommand(i, (byte) a), 5, receiveBuffer, a + 5);
            if (j == 0) {
                return 0;
            }
            // A reply of a+5 bytes is four header bytes, the payload and a checksum; for example,
            // 20 bytes from address 22 arrive as receiveBuffer[4..23] and land in data[22..41].
            for(int k = 0; k < j - 5; k++)
            {
                int t = i + k;
                if(t >= getMemorySize())
                {
                    break;
                }
                data[t] = receiveBuffer[k + 4];
            }
            v+=a;
            i+=a;
        }

        return v;
    }
	
	@Override
	public int getInterfaceCode()
	{
		return 9510;
	}

	@Override
	public String getFilePrefix()
	{
		return "suunto_vyper_";
	}

	public int getProgress()
	{
		return 1;
	}
	
	@Override
	public int getHeaderSize()
	{
		return 0;
	}

    public int getBlockSize() {
		return 32;
	}

    /**
     * For example, layout 64+12 gives 8116 bytes and 64+55 gives 8073.
     */
    @Override
	public int getMemorySize() { return 0x2000 - layoutId; }

	public boolean supportsDownload()
	{
		return true;
	}

	public boolean supportsSampling()
	{
		return true;
	}
	
	public boolean isInteractive()
	{
		return false;
	}

	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparehwostc2n;
	}
	
	@Override
	public int getBaudRate()
	{
		return 2400;
	}
	
	public int getMaxBufferSize()
	{
		return 64*128;
	}

	// the image keeps its largest size; getMemorySize() follows the model's layout
	@Override
	public void allocateData(int n)
	{
		super.allocateData(getMaxBufferSize());
	}

	@Override
	public int getProgressMax()
	{
        return is_ack ? 1 : 0;
	}

}
