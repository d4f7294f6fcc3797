/*
 * Downloads dive logs from a dive computer over a serial link and turns the stored dives into
 * DiveRecords with tanks and a sampled profile. downloadDives reads model, index and serial data,
 * optionally counts dives newer than a timestamp, then for each index slot from 0x3000 loads the
 * sample block and appends its header block before passing the combined buffer to checkDive.
 * readIndex carries every transfer: a handshake, a request frame, then a segmented or an expedited
 * reply copied into the shared data array. readEntry and parseDiveHeader locate the header through
 * headerOffset, which downloadDives sets before any header is read. Test mode replays the same
 * length-prefixed records from a dump file instead of the port.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

import device.transport.SerialDriver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MaresDownloader extends MaresPuckDevice {

    /**
     * Dive count from the device index; downloadDives overwrites it from two index reads and then
     * counts it down while scanning headers, so after a download it is not the total.
     */
    public int numDives = 0;

    public MaresDownloader(SerialDriver dev) {
        super(dev);

        // Raises the retry and empty-read limits; readFactoryData and readIndex stop waiting for a
        // reply after more than maxEmptyReads negative reads.
        maxAttempts = 20;
        maxEmptyReads = 30;

        setComputerName("MaresECOP");
    }

    @Override
    public boolean parseDiveHeader(DiveRecord dive, int addr) {

        // addr marks the end of the dive loaded in data and the header is the headerOffset bytes
        // before it; the packed date holds the year in bits 20-31, month in 16-19, day in 11-15,
        // minute in 5-10 and hour in 0-4.
        int struct = DiveComputerBase.readUInt32(data, addr - headerOffset + 4);

        dive.year = (struct >> 20) & 0xFFF;
        // Month is stored from 1 and made zero-based here, so a stored 8 becomes 7.
        dive.month = ((struct >> 16) & 0xF) - 1;
        dive.day = (struct >> 11) & 0x1F;
        dive.minute = (struct >> 5) & 0x3F;
        dive.hour = struct & 0x1F;

        // unit
        boolean isSI = (data[addr - headerOffset + 0x30] & 0xFF) != 0;
        // water
        struct = DiveComputerBase.readUInt32(data, addr - headerOffset + 8);
        // Bits 5-6 of the second header word: zero means fresh water, any other value salt.
        dive.water = ((struct >> 5) & 0x3) == 0 ? DiveRecord.WATER_FRESH : DiveRecord.WATER_SALT;
        // altitude
        switch ((struct >> 10) & 0x07) {
            // Altitude codes 4 to 7 match no case and leave dive.altitude unchanged.
            case 1:
                dive.altitude = "700-1500m";
                break;
            case 2:
                dive.altitude = "1500-2400m";
                break;
            case 3:
                dive.altitude = "2400-3700m";
                break;
            case 0:
                dive.altitude = "0-700m";
                break;
        }

        // The interval is fixed at 5 here and also drives the pre-dive correction below.
        sampleInterval = 5;

        dive.ticks = DiveComputerBase.readUInt16(data, addr - headerOffset + 0x1c);
        // substract pre-dive time
        dive.ticks -= (180 / sampleInterval);
        // If getSampleInterval returns 5, 720 ticks give 720 * 5 / 60 = 60 minutes.
        dive.duration = dive.ticks * (getSampleInterval() / 60.0f);

        // surface
        dive.surfaceInt = DiveComputerBase.readUInt32(data, addr - headerOffset + 0x28);
        // Divided by 60, so a stored 5400 becomes 90.
        dive.surfaceInt /= 60f;

        // maxDepth
        dive.maxDepth = DiveComputerBase.readUInt16(data, addr - headerOffset + 0x1e);
        // Depths and temperatures are stored in tenths: a stored 253 becomes 25.3.
        dive.maxDepth /= 10f;
        // avg depth
        dive.avgDepth = DiveComputerBase.readUInt16(data, addr - headerOffset + 0x20);
        dive.avgDepth /= 10f;
        // tempSurface
        dive.tempSurface = DiveComputerBase.readUInt16(data, addr - headerOffset + 0x22);
        dive.tempSurface /= 10f;
        // tempBottom
        dive.tempBottom = DiveComputerBase.readUInt16(data, addr - headerOffset + 0x24);
        dive.tempBottom /= 10f;

        // Only bit 0x10 of the word at header offset 0x48 is tested; the dive is flagged with 1
        // when it is set.
        dive.deco = (DiveComputerBase.readUInt32(data, addr - headerOffset + 0x48) & 0x10) != 0 ? 1 : 0;
        // parseDive uses this unit flag to convert imperial tank pressures and volumes.
        return isSI;
    }

    @Override
    public int checkDive(int addr, int len, int ts) {

        // Parses only when readEntry finds the dive newer than ts, or ts is 0; returns 0 then and
        // -1 otherwise, which stops the download loop.
        return readEntry(addr, len, ts, true);
    }

    @Override
    public void parseDive(int addr, int len) {

        try {
            int n, alarm, deep, tank = 0;
            int i, j = 0;
            double lastTemp = 0;
            int timeRest = 0;

            DiveRecord dive = new DiveRecord();
            dive.computer = getModelName(model, serialNumber);

            boolean isSI = parseDiveHeader(dive, addr);

            resetProfile();

            // tank 0: o2Percent
            TankInfo myTank = new TankInfo();
            dive.tanks.add(myTank);
            // o2Percent
            int struct = DiveComputerBase.readUInt16(data, addr - headerOffset + 8);
            // Low nibble of the mix word: 0 means air, so the first tank gets 21 percent; any
            // other mode takes the oxygen value from header bytes 20-21, low byte first.
            int mixMode = struct & 0x0F;
            switch (mixMode) {
                case 0:
                    myTank.oxygenPercent2 = 21;
                    break;
                default:
                    myTank.oxygenPercent2 = (((int) data[wrapIndex(addr - headerOffset + 21)] & 0xFF) << 8)
                            + ((int) data[wrapIndex(addr - headerOffset + 20)] & 0xFF);
                    break;
            }
            // Only model 0x1C carries tank records: five 20-byte entries from header offset 80,
            // each with the mix word, start pressure at +4, end pressure at +6, volume at +8 and
            // working pressure at +10.
            if (model == 0x1C) {
                hasTankData = true;
                // tanks
                for (int t = 0; t < 5; t++) {

                    if (t > 0) {
                        myTank = new TankInfo();
                        dive.tanks.add(myTank);
                    }

                    // Tank 0 is the one created above and is reused, so its oxygen is read again
                    // from its record; count numbers the tanks from 1.
                    myTank = dive.tanks.get(t);
                    myTank.count = t + 1;

                    struct = DiveComputerBase.readUInt32(data, addr - headerOffset + 80 + (t * 20));
                    n = struct & 0x7F;

                    switch (mixMode) {
                        case 0:
                            myTank.oxygenPercent2 = 21;
                            break;
                        default:
                            myTank.oxygenPercent2 = (struct & 0x7F);
                            break;
                    }
                    // Helium sits in bits 14-20 of the record word, oxygen in bits 0-6.
                    myTank.heliumPercent = ((struct >> 14) & 0x7F) & 0x7F;

                    // startPressure
                    myTank.startPressure = DiveComputerBase.readUInt16(data, addr - headerOffset + 80 + 4 + (t * 20));
                    // Pressures are stored in hundredths: 20000 becomes 200.
                    myTank.startPressure /= 100f;

                    // endPressure
                    n = DiveComputerBase.readUInt16(data, addr - headerOffset + 80 + 6 + (t * 20));
                    // An end pressure of 36000 or more is taken as no reading: it becomes 0 and
                    // the tank is not added to tankList.
                    if (n >= 36000)
                        n = 0;
                    else
                        tankList.add(myTank);
                    myTank.endPressure = n;
                    myTank.endPressure /= 100f;
                    n = DiveComputerBase.readUInt16(data, addr - headerOffset + 80 + 10 + (t * 20));
                    // Imperial values are psi; dividing by 14.503684 gives bar, truncated, so 3000
                    // becomes 206.
                    if (!isSI)
                        n = (int) (n / 14.503684f);
                    myTank.setWorkingPressure(n, false);
                    // volume
                    myTank.volume = DiveComputerBase.readUInt16(data, addr - headerOffset + 80 + 8 + (t * 20));
                    if (!isSI)
                        myTank.volume = myTank.volume / (myTank.getWorkingPressure() * 0.035314668f);

                    log("u:%d tS=%f wP=%f\n", isSI ? 1 : 0, myTank.volume, myTank.getWorkingPressure());
                }
            }
            // The dive is added before the profile is decoded, so an exception in the sample loop
            // leaves it in dives without a profile and without finishDive.
            dives.add(dive);

            j = 0xCC;
            for (i = 0; i < dive.ticks && !port.isFinished(); i++) {

                // Per sample: depth from bytes 0-1 (only the low 11 bits are used), a 12-bit value
                // from byte 4 and the low nibble of byte 5, a 16-bit value at 0x0a for the deco
                // sample and a status word at 0x14.
                n = ((int) data[wrapIndex(j + 0x00)] & 0x0000FF)
                        + (((int) data[wrapIndex(j + 0x01)] & 0x0000FF) << 8);
                int t = ((int) data[wrapIndex(j + 0x04)] & 0x0000FF)
                        + (((int) data[wrapIndex(j + 0x05)] & 0x00000F) << 8);
                int b = DiveComputerBase.readUInt16(data, j + 0x0a);
                // tankIdx, alarm
                struct = DiveComputerBase.readUInt32(data, j + 0x14);
                // Tank index in bits 6-9; an index beyond the tanks built above is not added to
                // tankList.
                tank = ((struct >> 6) & 0x0F);
                if (tank < dive.tanks.size())
                    tankList.add(dive.tanks.get(tank));
                alarm = ((struct >> 18) & 0x01);
                // alarm is bit 18 and deep bits 19-25 of the status word.
                deep = ((struct >> 19) & 0x7F);

                // Advances to the next sample: entryStride 24 plus 10 gives 34 bytes per sample.
                j += entryStride + 2 + 4 + 4;

                struct = DiveComputerBase.readUInt32(data, j + 0x0C);
                // timeRest is 1 when any of bits 0, 1 or 3 is set in the word 0x0C bytes past the
                // new position.
                timeRest = ((struct & 0x0B) != 0) ? 1 : 0;

                addSample(n & 0x7FF, false, timeRest);

                // For model 0x1C every fourth sample (i = 3, 7, 11, ...) is followed by a 16-byte
                // block whose first two bytes hold the temperature in tenths; the block is stepped
                // over after reading.
                if ((model == 0x1C) && (((i + 1) % 4) == 0)) {
                    lastTemp = ((int) data[wrapIndex(j + 0x00)] & 0x0000FF)
                            + (((int) data[wrapIndex(j + 0x01)] & 0x0000FF) << 8);
                    j += 0x10;
                }

                if (t > 300) {
                    Log.i("pr", format("###sample(%d) offset=0x%X, pn=%d", i, j, i));
                }

                // lastTemp keeps its value between blocks, so each block's reading serves its own
                // sample and the next three; samples before the first block get 0.
                addSample(t, lastTemp / 10.0, tank);
                addDecoSample(b, b, deep);
            }

            dive.profileInterval = this.getSampleInterval();
            dive.profile = buildProfile();
            dive.profile2 = buildProfile2();
            dive.profile4 = buildProfile4();

            finishDive(dive);
        } catch (Exception e) {
            // An exception ends this dive only; the message is logged and downloadDives goes on.
            log("gD: " + e.getMessage() + "\n");
        }
    }

    /**
     * Sends a two-byte request, waits for an 0xAA acknowledge, answers with an 18-byte packet and
     * reads until 20 bytes have arrived. Returns n - 2 after an acknowledge and 0 otherwise.
     */
    public int readFactoryData() {
        int v = 0;
        int n = 0;
        int pEmpty = 0;

        buffer[0] = (byte) 0xFD;
        buffer[1] = (byte) 0x58;
        port.writeBytes(buffer, 2);

        n = pEmpty = 0;
        do {
            // Only a negative read count is counted as empty; the wait ends after one byte, after
            // maxEmptyReads + 1 empty reads or when the port finishes.
            int bufLen = port.readBytes(readBuffer, readBuffer.length);
            if (bufLen >= 0) {
                synchronized (readBuffer) {
                    for (int i = 0; i < bufLen; i++)
                        rxBuffer[n + i] = readBuffer[i];
                    n += bufLen;
                }
            } else
                pEmpty++;
        } while (n < 1 && pEmpty <= maxEmptyReads && !port.isFinished());

        if (rxBuffer[0] == (byte) 0xAA) {
            // send ACK
            buffer[0] = 0x00;
            buffer[1] = 0x04;
            for (int i = 2; i < 18; i++)
                buffer[i] = 0x00;
            port.writeBytes(buffer, 18);

            // read data
            if (n < 20) {
                // Reached only when fewer than 20 bytes came in with the acknowledge.
                pEmpty = 0;
                do {
                    int bufLen = port.readBytes(readBuffer, readBuffer.length);
                    if (bufLen >= 0) {
                        synchronized (readBuffer) {
                            for (int j = 0; j < bufLen; j++)
                                rxBuffer[n + j] = readBuffer[j];
                            n += bufLen;
                        }
                    } else
                        pEmpty++;
                } while (n < 20 && pEmpty <= maxEmptyReads && !port.isFinished());
            }

            // The dump keeps the acknowledge byte, which is why test mode reads the serial one
            // byte later, at offset 13.
            writeDump(rxBuffer, 0, n);

            // The leading acknowledge byte and one trailing byte are dropped: with 20 bytes
            // received, 18 are copied from rxBuffer[1] to data[0], which downloadDives expects
            // before taking the serial from data[12..18).
            v = n - 2;
            if (v > 0)
                copyBytes(rxBuffer, 1, data, 0, v);

            log("factory data len=%d\n", n);
        }
        return v;
    }

    /**
     * len starts as 0x251C when the 0x2003 index read gives 12 bytes and 0x2525 otherwise, and
     * becomes 0x251C once any dive block is read; an early stop and test mode also return 0x251C.
     */
    @Override
    public int downloadDives(int ts) {
        int i, n, len = 0;
        int cnt = 0, dm = 0, step = 0, id = 0;
        int headerLen;

        // Must be set before any readEntry or parseDiveHeader call, since both locate header
        // fields at addr - headerOffset; entryStride sets the per-sample step in parseDive.
        headerOffset = 0xB4;
        entryStride = 24;

        if (!isTestMode()) {
            // read model
            port.flush();
            // @2000/2
            n = readBlock(0x2000, 2, 0, 0);
            // A complete index reply is 12 bytes; otherwise model keeps its previous value.
            if (n == 12)
                model = DiveComputerBase.readUInt32(data, 0);
            writeDump(data, 0, 4);
            log("index(0x2000/2) len=%d model=%d\n", n, model);

            // read index
            // @2003/1
            n = readBlock(0x2003, 1, 0, 0);
            numDives = 0;
            if (n == 12) {
                numDives = DiveComputerBase.readUInt16(data, 0);
                writeDump(data, 0, 12);
                len = 0x251C;
            } else {
                len = 0x2525;
            }
            log("index(0x2003/1) len=%d numDives=%d\n", n, numDives);

            try {
                // @2008/1
                n = readBlock(0x2008, 1, 0, 0);
                // If this read fails numDives stays 0, so with ts 0 nothing is downloaded and with
                // ts > 0 the scan covers a single slot.
                numDives = 0;
                if (n == 12) {
                    numDives = DiveComputerBase.readUInt16(data, 0);
                    writeDump(data, 0, 12);
                }
                log("index(0x2008/1) len=%d totalDives=%d\n", n, numDives);

                n = readFactoryData();
                if (n == 18) {
                    computerName = new String(data, 12, 6);
                    // A serial that is not a number throws, which the catch below logs; the
                    // download then continues.
                    serialNumber = Integer.parseInt(computerName);
                }
                log("factory data len=%d serial=%s\n", n, computerName);
            } catch (Exception ex) {
                log("ex: %s\n", ex.getMessage());
            }

            // With ts > 0, headers from 0x3000 are read alone and checked without parsing;
            // counting stops at the first dive not newer than ts, after slot 0x3400, on a -1 reply
            // or when numDives reaches 0, so cnt holds only the leading run of newer dives.
            cnt = numDives;
            if (ts > 0) {
                i = 0x3000;
                cnt = 0;
                do {
                    // read index dive
                    headerLen = readBlock(i, 2, 0, 0);
                    if (headerLen > 0) {
                        log("check index(0x%X/2) headerLen=%d\n", i, headerLen);
                        try {
                            // The header was read to data[0], so passing its length as addr puts
                            // addr - headerOffset at 0 for a header of headerOffset bytes.
                            if (readEntry(headerLen, headerLen, ts, false) == -1)
                                break;
                            cnt++;
                        } catch (Exception ex) {
                            log("ex: %s\n", ex.getMessage());
                        }
                        numDives--;
                    }
                } while ((++i <= 0x3400) && (headerLen >= 0) && (numDives > 0));
            }

            if (cnt > 0) {
                // Progress is split evenly: with cnt 3, step is 33 and the dives report 0-33,
                // 33-66 and 66-99; above 100 dives step is held at 1.
                step = 100 / cnt;
                if (step == 0)
                    step = 1;

                i = 0x3000;
                id = 0;
                do {
                    dm = id + step;
                    // A single dive takes the whole 0-100 range.
                    if (cnt == 1)
                        dm = 100;

                    // read index dive
                    n = readBlock(i, 3, id, dm);
                    log("index(0x%X/3) len=%d\n", i, n);
                    if (n > 0) {
                        // The header block is appended right after the sample block, so n becomes
                        // the end of the header, the addr readEntry and parseDiveHeader expect.
                        headerLen = readIndex(i, 2, n, 0, 0);
                        n += headerLen;

                        // Each dive is dumped as a 4-byte little-endian length followed by its
                        // bytes, the format test mode reads back.
                        ByteBuffer out0 = ByteBuffer.allocate(4);
                        out0.order(ByteOrder.LITTLE_ENDIAN);
                        out0.putInt(n);
                        writeDump(out0.array(), 0, 4);
                        writeDump(data, 0, n);

                        log("index(0x%X/2) headerLen=%d len=%d\n", i, headerLen, n);
                        try {
                            // The first dive not newer than ts ends the download.
                            if (checkDive(n, n, ts) == -1)
                                return 0x251C;
                        } catch (Exception ex) {
                            log("ex: %s\n", ex.getMessage());
                        }
                        cnt--;
                        len = 0x251C;
                    }
                    i++;
                    id += step;
                } while ((i <= 0x3400) && (n >= 0) && (cnt > 0));
            }
            return len;
        } else {
            // test
            model = 0x1C;
            serialNumber = 123;
            openDumpFile("Mares_Puck_ProV5.4_201208112417.bin");
            // read model
            readDumpFile(data, 0, 4);
            model = DiveComputerBase.readUInt32(data, 0);
            readDumpFile(data, 0, 12);
            readDumpFile(data, 0, 12);
            // read serial
            readDumpFile(data, 0, 20);
            computerName = new String(data, 13, 6);
            serialNumber = Integer.parseInt(computerName);

            // id only feeds the log line.
            id = 24;
            do {
                id += 4;
                // read entry header len
                readDumpFile(data, 0, 4);
                n = DiveComputerBase.readUInt32(data, 0);

                // read entry
                id += n;
                len = readDumpFile(data, 0, n);
                Log.i("dump", format("1: dive len=%d/0x%X end:0x%X", len, n, id));

                if (len > 0) {
                    // The result is ignored here, so every record newer than ts is parsed and
                    // older ones are skipped without stopping.
                    checkDive(n, n, ts);
                }
            } while (len > 0);

        }
        return 0x251C;
    }

    /**
     * Decodes the header date from the word at addr - headerOffset + 4 into dateStamp and compares
     * it with ts. Returns -1 for a negative len or a dive not newer than ts, else 0, parsing the
     * dive first when isParse is set.
     */
    public int readEntry(int addr, int len, int ts, boolean isParse) {
        int n = -1, struct = 0;

        if (len < 0)
            return -1;
        // readDate
        struct = DiveComputerBase.readUInt32(data, addr - headerOffset + 4);
        dateStamp.year = (struct >> 20) & 0xFFF;
        dateStamp.month = (struct >> 16) & 0xF;
        dateStamp.dayOfMonth = (struct >> 11) & 0x1F;
        dateStamp.minute = (struct >> 5) & 0x3F;
        dateStamp.hour = struct & 0x1F;
        dateStamp.second = 0;
        //
        if ((TimeUtil.toTimestamp(dateStamp) > ts) || (ts == 0)) {
            if (isParse)
                parseDive(addr, len);
            n = 0;
        }
        return n;
    }

    /**
     * Reads into data from offset 0; page and diff give the progress range.
     */
    public int readBlock(int index, int subIndex, int page, int diff) {

        return readIndex(index, subIndex, 0, page, diff);
    }

    /**
     * Sends a two-byte request, waits for an 0xAA acknowledge, then a 16-byte frame naming index
     * (low byte first) and subIndex; the reply's second byte picks the mode. Data goes into data
     * from address onward. Returns bytes stored, -1 for reply type 0x80, and 0 without acknowledge
     * or for an unknown type.
     */
    public int readIndex(int index, int subIndex, int address, int page, int diff) {
        int n = 0;
        int nt = 0;
        int pEmpty = 0; // counter read loop
        int pMax = 0;
        int toggle = 0;
        int v = 0;

        // send request read data
        buffer[0] = (byte) 0xBF;
        buffer[1] = (byte) 0x1A;
        port.writeBytes(buffer, 2);
        // read response
        n = nt = pEmpty = 0;
        // Cleared so leftover bytes from an earlier transfer cannot pass the acknowledge or
        // reply-type checks.
        rxBuffer[0] = 0;
        rxBuffer[1] = 0;
        do {
            int bufLen = port.readBytes(readBuffer, readBuffer.length);
            if (bufLen >= 0) {
                synchronized (readBuffer) {
                    for (int i = 0; i < bufLen; i++)
                        rxBuffer[n + i] = readBuffer[i];
                    n += bufLen;
                }
            } else
                pEmpty++;
        } while (n < 1 && pEmpty <= maxEmptyReads && !port.isFinished());

        // ACK
        if (rxBuffer[0] == (byte) 0xAA) {
            // send data read request
            buffer[0] = (byte) 0x40;
            buffer[1] = (byte) (index & 0xFF);
            buffer[2] = (byte) (index >> 8);
            buffer[3] = (byte) subIndex;
            for (int i = 4; i < 16; i++)
                buffer[i] = 0;
            port.writeBytes(buffer, 16);

            // Five bytes are needed before rxBuffer[1] and the length field can be read.
            if (n < 5) {
                pEmpty = 0;
                do {
                    int bufLen = port.readBytes(readBuffer, readBuffer.length);
                    if (bufLen >= 0) {
                        synchronized (readBuffer) {
                            for (int i = 0; i < bufLen; i++)
                                rxBuffer[n + i] = readBuffer[i];
                            n += bufLen;
                        }
                    } else
                        pEmpty++;
                } while (n < 5 && pEmpty <= maxEmptyReads && !port.isFinished());
            }
            // get data
            // segmented mode
            if (rxBuffer[1] == 0x41) {
                // Segmented reply: bytes 5-8 give the total length, capped to the room left in
                // data after address.
                pEmpty = 0;
                do {
                    int bufLen = port.readBytes(readBuffer, readBuffer.length);
                    if (bufLen >= 0) {
                        synchronized (readBuffer) {
                            for (int i = 0; i < bufLen; i++)
                                rxBuffer[n + i] = readBuffer[i];
                            n += bufLen;
                        }
                    } else
                        pEmpty++;
                } while (n < 9 && pEmpty <= maxEmptyReads && !port.isFinished());
                //
                if (n >= 9)
                    n = DiveComputerBase.readUInt32(rxBuffer, 5);
                else
                    n = 0;
                if (n < 0)
                    n = 0;
                else if (n > data.length - address)
                    n = Math.max(0, data.length - address);
                log("index(0x%X/%d) segmented len=%d\n", index, subIndex, n);
                //
                toggle = pMax = 0;
                do {
                    // Each segment is requested with a two-byte command whose first byte
                    // alternates between 0xAC and 0xFE and whose second byte is the first XOR
                    // 0xA5.
                    byte s = (byte) ((toggle == 0) ? 0xAC : 0xFE);
                    buffer[0] = s;
                    buffer[1] = (byte) (s ^ 0xA5);
                    port.writeBytes(buffer, 2);
                    // read data to dest buffer, skip chip
                    int bn = (n - pMax);
                    // Segments carry at most 0x7C = 124 bytes, so a 300-byte transfer arrives as
                    // 124, 124 and 52.
                    if (bn > 0x7c)
                        bn = 0x7c;
                    int pSkip = 2;
                    v = 0;
                    int pT = 0;
                    pEmpty = 0;
                    do {
                        int bufLen = port.readBytes(readBuffer, readBuffer.length);
                        if (bufLen >= 0) {
                            synchronized (readBuffer) {
                                for (int i = 0; i < bufLen; i++) {
                                    // Each segment reply is bn + 3 bytes: byte 0 is skipped, bit 0
                                    // of byte 1 marks the last segment, bytes 2 to bn + 1 are
                                    // payload and the final byte is skipped.
                                    if (pT == 1) {
                                        v = (readBuffer[i] & 0x01) != 0 ? 1 : 0;
                                    } else if ((pT != 0) && (pT != (bn + pSkip)) && (address + pMax < data.length)) {
                                        data[address + pMax] = readBuffer[i];
                                        pMax++;
                                    }
                                    pT++;
                                }
                            }
                        } else
                            pEmpty++;
                    } while ((pT < (bn + pSkip + 1)) && pEmpty <= maxEmptyReads && !port.isFinished());

                    // Progress moves linearly from page to diff: with page 33, diff 66 and 124 of
                    // 300 bytes, 33 + 33 * 124 / 300 = 46.
                    if (diff > 0 && n > 0)
                        port.getLogger().setProgress(page + (diff - page) * pMax / n);

                    // The loop ends when all n bytes arrived, n is 0 or a segment marks itself
                    // last.
                    toggle^=1;
                } while ((pMax < n) && (n > 0) && (v == 0));
                return pMax;
            } else if (rxBuffer[1] == 0x42) { // expedited transfer

                // read data to dest buffer, skip chip
                pMax = nt = pEmpty = 0;
                // Expedited reply: reads until 18 bytes or a 0xEA terminator; bytes before the
                // terminator in each read are copied after those already held.
                do {
                    int bufLen = port.readBytes(readBuffer, readBuffer.length);
                    if (bufLen >= 0) {
                        synchronized (readBuffer) {
                            for (nt = 0; nt < bufLen; nt++) {
                                if (readBuffer[nt] == (byte) 0xEA)
                                    break;
                                rxBuffer[n + nt] = readBuffer[nt];
                            }
                            n += bufLen;
                        }
                    } else
                        pEmpty++;
                } while (n < 18 && readBuffer[nt] != (byte) 0xEA && pEmpty <= maxEmptyReads && !port.isFinished());
                // Payload starts at rxBuffer[5] and the last byte is excluded, so 18 received
                // bytes give 12 data bytes, the length callers check for index reads.
                pMax = n - 6;
                if (pMax > 0)
                    copyBytes(rxBuffer, 5, data, address, pMax);
                log("index(0x%X/%d) expedited len=%d\n", index, subIndex, n);
                //
                return pMax;
            } else if (rxBuffer[1] == (byte) 0x80) {
                // A 0x80 reply type returns -1, which ends the download loops.
                return -1;
            }
        }
        return 0;
    }

    @Override
    public int getInterfaceCode() {
        return 9513;
    }

    @Override
    public int getProtocolVersion() {
        return 2;
    }

    @Override
    public int getReserveSize() {
        return 0;
    }

    @Override
    public boolean isAborted() {
        return true;
    }

    @Override
    public int getPreparationMessageId() {
        return R.string.dlg_preparebluetoothle;
    }

    @Override
    public int getBaudRate() {
        return 256000;
    }

    @Override
    public int getMemorySize() {
        // 1024 * 1024 = 1048576 bytes.
        return 1024 * 1024;
    }
}
