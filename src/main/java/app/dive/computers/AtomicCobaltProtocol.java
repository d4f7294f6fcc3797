/*
 * Downloads dive records from a serial dive computer and decodes each one into a DiveRecord. In
 * test mode it replays header-plus-profile records from a dump file. Otherwise it requests
 * numbered pages from the port. readPacket puts each page in the shared data buffer and checks a
 * trailing 16-bit checksum. parseProfile then reads the 228-byte header, 18-byte tank records and
 * 16-byte samples from that buffer into dives and the inherited profile builders. The overrides at
 * the end report fixed device properties such as baud rate and memory size.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;

import com.brilalix.divemateusb.R;

import device.transport.SerialDriver;

public class AtomicCobaltProtocol extends DiveComputerBase {
    
    public AtomicCobaltProtocol(SerialDriver port) {
        super(port);
        setComputerName ("Atomic-Aquatics COBALT");
    }
    
    @Override
    public int downloadDives(int numDives) {
        // 9500 is returned on success in both paths; 9509 is returned when the dump cannot be read
        // or no page arrives without error.
        int response = 9500;
        if (isTestMode ()) {
            try {
                openDumpFile ("Atomic_Cobalt_V4.0.1_180501142615.bin");

                // Each pass reads one record: first the fixed 228-byte header, then the remainder
                // sized from counts found in that header.
                while (true) {
                    int offset = 0;
                    int hl = 228;

                    // read header
                    offset = readDumpFile (data, offset, hl);
                    if (offset > 0) {
                        // read profile data
                        int tl = hl + data[42] * 18 + data[43] * 6 + readUInt16 (data, 80) * 16;
                        // The record length is 228 + tanks*18 + gas switches*6 + samples*16, from
                        // header bytes 42 and 43 and the word at 80. For example, 2 tanks, 1
                        // switch and 10 samples give 228+36+6+160 = 430 bytes before the checksum.
                        offset = readDumpFile (data, offset, tl - offset + 2); // include checksum
                        if (tl > 0)
                            parseProfile (0, tl);
                    }
                    if (offset <= 0)
                        break;
                }
            } catch (Exception e) {
                // Any exception while reading returns at once, so closeDumpFile is not reached on
                // this path.
                return 9509;
            }
            try {
                closeDumpFile ();
            } catch (Exception e) {
            }
        } else {
            port.setReadTimeout (3000);
            // Flushing drops stale input before the first page request.
            port.flush ();

            // stays 9500 once any packet was read without error
            response = 9509;
            // Pages are requested from 0 upward until readPacket returns 0 (the end marker) or -1
            // (a read or checksum failure). A positive result is the record size without its
            // checksum.
            for (int i=0;true;i++) {
                int n = readPacket(i);
                if (n > 0) {
                    parseProfile (0, n);
                    log("gD: sz=%d num=%d\r\n", n, i);
                }
                if (n >= 0)
                    response = 9500;
                if (n <= 0)
                    break;
            }
        }
        return response;
    }

  	/*
	 * Protocol routines
	 */

    public byte[] rawBuffer = new byte[8192];

    /**
     * Accumulates reads into data until the port reports finished, a read fails three times, data
     * is full, or a short read arrives. It returns the record length on a valid checksum, 0 for a
     * bare 0xFF 0xFF reply and -1 otherwise.
     */
    public int readPacket(int pageNumber) {

        int n = 0;

        int total = 0;

        port.writeBytes(null, pageNumber);

        while (!port.isFinished() && n >= 0) {

            int retry = 3;
            // After the third failed read n stays negative, which also ends the outer loop.
            while ((n = port.readBytes(rawBuffer, rawBuffer.length)) < 0) {
                log("retry: %d num=%d\r\n", retry, pageNumber);
                retry--;
                if (retry <= 0)
                    break;
            }

            // Clamping keeps copyBytes from writing past the end of data.
            if (n > data.length - total)
                n = data.length - total;

            if (n > 0) {
                copyBytes(rawBuffer, 0, data, total, n);
                total += n;
                if (total >= data.length)
                    break;
                // Progress is a percentage of getMemorySize, which for this device is 1024*1856+2
                // bytes.
                port.getLogger()
                        .setProgress(total * 100 / getMemorySize());
                // a short read other than 64 bytes ends the transfer
                if ((n != 64) && (n < rawBuffer.length))
                    break;
            }
        }

        // Fewer than two bytes cannot hold the checksum, so the page counts as failed.
        if (total >= 2) {
            if (total == 2) {
                if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFF) {
                    log("rD: dn=%d total=%d\r\n", pageNumber, total);
                    return 0;
                }
            }

            // The raw page, checksum included, is dumped before verification, so pages that fail
            // the check are written too.
            writeDump(data, 0, total);

            // The last two bytes are compared with checksum16 over everything before them. For
            // total = 430, the word at 428 is checked against bytes 0 to 427.
            int crc = readUInt16(data, total - 2);
            int crcc = checksum16(data, 0, total - 2, (short) 0);

            if (crc != crcc) {
                log("rD: dn=%d total=%d crc=%X, ccrc=%X\r\n",
                        pageNumber, total, crc, crcc);
                return -1;
            }

            return total - 2;

        } else {
            log("rD: dn=%d total=%d\r\n", pageNumber, total);
            return -1;
        }
    }
	
	/*
	 * Helper routines
	 */

    public final int parseProfile(int offs, int size) {
        // Decodes the record at data[offs]. It returns -1 when the record is shorter than the
        // header or than the size its counts imply, or when a sample names an unknown tank.
        // Otherwise it returns the offset just past the last whole sample.
        int i;
        DiveRecord dive = new DiveRecord();
        int dive_time = 0;
        int max_depth = 0;
        float surface_depth = 0.0f;
        int sz_json = 0;
        byte num_tanks = 0;
        byte num_gas_switches = 0;
        double depth = 0.0;
        float temp = 99.0f;

        dive.computer = "Cobalt ";
        // The computer label comes from header bytes 4 to 11, with a dash after the fourth, so
        // "ABCD1234" becomes "Cobalt ABCD-1234".
        for (i = 0; i < 8; i++) {
            dive.computer += (char) data[offs + 4 + i];
            if (i == 3)
                dive.computer += "-";
        }

        dive.year = readUInt16(data, offs + 20);
        // The month is stored zero-based.
        dive.month = data[offs + 22] - 1;
        dive.day = data[offs + 23];
        dive.hour = data[offs + 24];
        dive.minute = data[offs + 25];
        dive_time = readUInt16(data, offs + 88);

        // Surface and maximum depth words are both scaled by 100, and depth is their difference
        // divided by the same constant used for each sample. For example, raw 1100 over surface
        // 1000 gives 10000/10051.816, about 0.995.
        surface_depth = (float) (readUInt16(data, offs + 38) * 100000.0f / 1000.0);
        max_depth = readUInt16(data, offs + 86);
        dive.maxDepth = (float) (max_depth * 100000.0f / 1000.0);

        dive.maxDepth = (dive.maxDepth - surface_depth) / 10051.816f;

        dive.duration = dive_time;
        dive.profileInterval = data[offs + 26] & 0xFF;
        dive.number = readUInt16(data, offs + 34);
        // The surface interval is byte 40 times 60 plus byte 41, so 1 and 30 give 90.
        dive.surfaceInt = data[offs + 40] * 60.0f + data[offs + 41];
        if ((dive.day == 24) && (dive.month == 9))
            i = 1;
        log("gD: sz=%d dt=%s int=%d\r\n", size, dive.date,
                dive.profileInterval);

        int offs0 = 228;

        if (size < offs0)
            return -1;

        num_tanks = data[offs + 42];
        num_gas_switches = data[offs + 43];
        sz_json = readUInt16(data, offs + 80);
        // samplesBase is relative to the record start and must match the length formula used when
        // reading the dump.
        int samplesBase = offs0 + num_tanks * 18
                + num_gas_switches * 6;

        if (size < samplesBase + sz_json * 16)
            return -1;
        // parse tanks data
        resetProfile ();
        for (i = 0; i < num_tanks; i++) {
            // Within each 18-byte tank record, byte 0 is the id that samples refer to, byte 2 a
            // type, bytes 4 and 5 oxygen and helium, and the words at 6 and 14 the start and end
            // pressure.
            TankInfo t = new TankLabelFormatter ();

            dive.tanks.add(t);

            t.count = i + 1;

            int offst = offs + offs0 + i * 18;

            t.oxygenPercent2 = data[offst + 4] & 0xFF;
            t.heliumPercent = data[offst + 5] & 0xFF;

            t.startPressure = (float) readUInt16(data, offst + 6);
            // Each pressure word is multiplied by 6894.758/100000, so raw 3000 gives about 206.84.
            t.startPressure = t.startPressure * 6894.758f / 100000.0f;

            t.endPressure = (float) readUInt16(data, offst + 14);
            t.endPressure = t.endPressure * 6894.758f / 100000.0f;

            int tmp = data[offst + 2] & 0xFF;
            int vol = readUInt16(data, offst + 8);
            int scale = readUInt16(data, offst + 10);

            // Volume is set only for type 3. With scale 0 it is vol/10 (800 gives 80.0); otherwise
            // it is vol*410.7063336436292/scale.
            if (tmp == 3) {
                if (scale == 0) {
                    t.volume = (float) vol;
                    t.volume = t.volume / 10.0f;
                } else {
                    t.volume = (float) vol;
                    t.volume = (float) (t.volume * 410.7063336436292);
                    t.volume = t.volume / scale;
                }
            }
            log("gD: st=%d, t=%d o2=%f, gs=%d, gsw=%d\r\n",
                    offs, i, t.oxygenPercent2, num_tanks, num_gas_switches);
        }

        // The dive is in dives before its samples are read, so a later -1 leaves it there without
        // finishDive.
        dives.add(dive);

        int offst = offs + samplesBase;

        int tank_id = -1;
        int tank = 0;

        int deco = 0;
        int deco2 = 0;

        // Only whole 16-byte samples are read; the two checksum bytes after them never form a
        // sample.
        while (offst + 16 <= size) {
            depth = readUInt16(data, offst + 0);
            depth = (depth * 100000.0 / 1000.0 - surface_depth) / 10051.81640625;
            float p = (float) (readUInt16(data, offst + 2));
            p = p * 6894.758f / 100000.0f;
            int tid = data[offst + 4] & 0xFF;
            // The tank is looked up again only when the sample's tank id changes, and each change
            // appends that tank to tankList.
            if (tid != tank_id) {
                tank_id = tid;
                for (tank = 0; tank < num_tanks; tank++) {
                    if (data[offs0 + tank * 18 + 0] == tank_id)
                        break;
                }
                if (tank >= num_tanks)
                    return -1;

                tankList.add (dive.tanks.get(tank));
            }
            // temp keeps the lowest sample temperature
            float sampleTemp = (data[offst + 8] & 0xFF) - 32;
            // Byte 8 is converted with (F-32)*5/9, so 77 gives 25.0. tempSurface keeps the highest
            // value seen.
            sampleTemp = sampleTemp * (5.0f / 9.0f);
            if (sampleTemp < temp)
                temp = sampleTemp;
            if (sampleTemp > dive.tempSurface)
                dive.tempSurface = sampleTemp;

            int alarm = data[offst + 11] & 0xFF;
            // deco2 is recomputed for every sample from alarm bits 1, 4 and 8.
            deco2 = ((alarm & (1 | 4 | 8)) != 0) ? 1 : 0;
            // deco stays set from a sample with a zero byte 5 and alarm bit 2 until a later sample
            // has a positive byte 5. The value can never be negative, so the else branch is only
            // the zero case.
            int rbt = (data[offst + 5] & 0xFF) * 60;
            if (rbt > 0)
                deco = 0;
            else if (rbt == 0) {
                if ((alarm & 2) != 0)
                    deco = 1;
            }
            if (deco > 0) {
                dive.deco = DiveRecord.DECO;
            }
            // Depth, temperature and pressure are passed multiplied by 10.
            addSample (depth * 10.0, deco!=0, deco2);
            addPressureSample (sampleTemp * 10.0f, p * 10.0f, tank);
            offst += 16;
        }

        // finishDive runs before the profiles and average depth are built from the collected
        // samples.
        finishDive (dive);

        dive.profile = buildProfile ();
        dive.profile2 = buildProfile2 ();
        dive.avgDepth = averageDepth ();
        // 99 is the starting value, so tempBottom is set only when at least one sample was read.
        if (temp != 99.0f)
            dive.tempBottom = temp;

        return offst;
    }

    // ------------------- DiveComputerBase ---------------------

    @Override
    public String getFilePrefix() {
        return  "Atomic_Cobalt_";
    }

    public int headerLength() {
        return  0;
    }

    public int trailerLength() {
        return  0;
    }

    public boolean supportsProfiles() {
        return true;
    }

    @Override
    public boolean isBusy() {
        // Reports busy unconditionally.
        return true;
    }

    @Override
    public boolean hasProfile() {
        return true;
    }

    public boolean supportsDepth() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public boolean needsReset () { return false; }

    @Override
    public int getPreparationMessageId () { return  R.string.dlg_preparehwostc2n; }

    @Override
    public int getBaudRate() {
        return 9600;
    }

    /**
     * 1024*1856+2 = 1900546 bytes; getMemorySize returns the same value, so progress is measured
     * against it.
     */
    public int getReadLength() { return 1024 * 1856 + 2;  }

    @Override
    public int getMemorySize () {
        return getReadLength ();
    }
}
