/*
 * Downloads dive logs from Mares dive computers over a command/reply link and decodes them from a
 * copy of the device memory held in the inherited data buffer. downloadDives drives the whole run:
 * it identifies the model with readModelId (and readSerialNumber for the Quad), pulls memory
 * blocks through readData and sendRequest, sets the per-model layout fields, and then walks the
 * dive ring backwards from the newest dive's end address. Each step of that walk uses
 * getNextDiveOffset to size a dive, then parseDive or checkDive to decode it. The layout fields
 * model, headerOffset, entryStride and reserveSize must be set before any walking starts.
 * parseDiveHeader sets sampleInterval, and the profile loop that follows reads it.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.alvezo.DateTime;
import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

public class MaresPuckDevice extends PacketProtocol {

    /**
     * Seconds between profile samples. It starts at 5, but parseDiveHeader overwrites it for every
     * dive, so its value always belongs to the dive parsed last.
     */
    public int sampleInterval = 5;
    public int reserveSize;
    /**
     * Bytes per profile sample. It is 8 by default and becomes 12 for Icon Air and Quad Air once
     * downloadDives has identified the model.
     */
    public int entryStride;
    /**
     * Distance back from a dive's end address to the start of its header. Every header field is
     * read at end - headerOffset + fieldOffset.
     */
    public int headerOffset;
    /**
     * Device model code from readModelId or from byte 0 of a dump. It selects the memory layout,
     * the tank parsing and the model name.
     */
    public int model;


    private final static int DEVICE_MATRIX = 15, DEVICE_SMART = 16, DEVICE_ICONHD = 20, DEVICE_ICONAIR = 21, DEVICE_PUCKPRO = 24, DEVICE_PUCK2 = 31,
            DEVICE_QUADAIR = 35, DEVICE_SMARTAIR = 36, DEVICE_QUAD = 41, DEVICE_GENIUS = 28, DEVICE_NEMOWIDE = 25;

    /**
     * Pairs a name as the device reports it with a model code. readModelId matches the reported
     * string exactly, so spelling and case matter.
     */
    public static class ModelEntry {
        public String name;
        public int code;

        public ModelEntry(String n, int c) {
            name = n;
            code = c;
        }
    }
    /**
     * Lookup table for readModelId. Two names share DEVICE_SMART, so both map to the same code and
     * layout.
     */
    public static final ModelEntry[] MODELS = {new ModelEntry("Matrix", DEVICE_MATRIX),new ModelEntry("Smart", DEVICE_SMART),
            new ModelEntry("Smart Apnea", DEVICE_SMART),new ModelEntry("Icon HD", DEVICE_ICONHD),new ModelEntry("Icon AIR", DEVICE_ICONAIR),
            new ModelEntry("Puck Pro", DEVICE_PUCKPRO),new ModelEntry("Nemo Wide 2", DEVICE_NEMOWIDE),new ModelEntry("Puck 2", DEVICE_PUCK2),
            new ModelEntry("Quad Air", DEVICE_QUADAIR),new ModelEntry("Smart Air", DEVICE_SMARTAIR),new ModelEntry("Quad", DEVICE_QUAD)};

    public int blockSize;
    public int serialNumber;
    /**
     * Command scratch buffer. The longest message built in it is the 8-byte address/length request
     * in sendRequest.
     */
    public byte[] buffer;
    public boolean hasTankData;
    public boolean hasTankPressure;
    /**
     * Size of the device memory image. It defaults to 0x40000 bytes, and downloadDives enlarges it
     * for a Quad that reports a bigger value.
     */
    public int memorySize = 0x40000;
    public boolean enabled;
    public DateTime dateStamp;

    /**
     * Sets the default layout: a 0xA000-byte reserved area, a 0x5C header offset and 8-byte
     * samples. Assigning PacketProtocol.maxAttempts writes a static field, so the value applies to
     * every PacketProtocol instance.
     */
    public MaresPuckDevice(SerialDriver serialDriver) {
        super(serialDriver);
        this.blockSize = 256;
        this.buffer = new byte[18];
        this.hasTankData = false;
        this.hasTankPressure = false;
        this.reserveSize = 10 * 0x1000;
        this.enabled = true;
        this.dateStamp = new DateTime();
        this.sampleInterval = 5;
        this.headerOffset = 0x5C;
        this.entryStride = 8;
        this.model = 0;
        PacketProtocol.maxAttempts = 5;
        setComputerName("Mares Puck Wrist (2013), Puck Pro, Nemo Wide (2013)");
    }
    
    @Override
    public int getInterfaceCode() {
        if (this.port.isPending()) {
            return 9513;
        }
        return super.getInterfaceCode();
    }
    
    public int getReserveSize() {
        return this.reserveSize;
    }

    /** The profile ring starts after the reserved area. */
    @Override
    public int getStartOffset() {
        return getReserveSize();
    }
    
    public int getBlockSize() {
        // Only a pending port uses the model-dependent blockSize (128 for Puck Pro). Every other
        // port always transfers 256-byte blocks.
        if (this.port.isPending()) {
            return this.blockSize;
        }
        return 256;
    }
    
    /**
     * Sends a two-byte command and gathers the reply into rxBuffer, keeping at most 8 bytes.
     * Reading stops once 6 or more bytes arrive, or after maxEmptyReads * 2 + 1 failed reads. Only
     * a reply of exactly 6 bytes is accepted, and the result is then the little-endian 32-bit
     * value at offset 1. Any other reply length returns 0. downloadDives uses this value as a
     * memory size for the Quad.
     */
    public int readSerialNumber() {
        int sn = 0;
        buffer[0] = (byte)0xB3;
        buffer[1] = (byte)0x16;
        this.port.writeBytes(this.buffer, 2);
        int retry = 0, bytes;
        do {
            bytes = this.port.readBytes(this.readBuffer, this.readBuffer.length);
            if (bytes >= 0) {
                synchronized (this.readBuffer) {
                    for (int i = 0; i < bytes; ++i) {
                        if (sn + i >= 8) {
                            break;
                        }

                        rxBuffer[sn + i] = readBuffer[i];
                    }
                }
                sn += bytes;
            }
            else {
                retry++;
            }
        }
        while ((sn < 6) && (retry <= PacketProtocol.maxEmptyReads * 2) && !port.isFinished());
        if (sn == 6) {
            sn = DiveComputerBase.readUInt32(this.rxBuffer, 1);
        }
        else {
            sn = 0;
        }
        return sn;
    }
    /**
     * Decodes the header that ends headerOffset bytes before the dive end address logIsoStart. Its
     * fields are little-endian 16-bit words. The flag word at offset 16 packs several settings:
     * bit 0x100 marks a firmware dive, the water-type bit (mask 0x30 on the Quad, 0x10 otherwise)
     * selects salt when clear, bits 0-1 give the altitude band, and bits 10-11 give the sample
     * interval. Example: 0x0512 gives a firmware dive, fresh water, the 1500-2400m band and
     * (0x0512 >> 10) & 3 = 1, so 5 s.
     */
    public boolean parseDiveHeader(DiveRecord dr, int logIsoStart){
        int swtype = ((this.data[wrapIndex(logIsoStart - this.headerOffset + 17)] & 0xFF) << 8) + (this.data[wrapIndex(logIsoStart - this.headerOffset + 16)] & 0xFF);
        boolean isFirmwareDive = (( swtype & 0x100) != 0);

         if( model ==DEVICE_QUAD)
             dr.water = (swtype & 0x30) == 0x00 ? DiveRecord.WATER_SALT : DiveRecord.WATER_FRESH;
         else
             dr.water = (swtype & 0x10) == 0x00 ? DiveRecord.WATER_SALT : DiveRecord.WATER_FRESH;

        switch (swtype & 0x3) {
            case 0:
                dr.altitude = "0-700m";
                break;
            case 1:
                dr.altitude = "700-1500m";
                break;
            case 2:
                dr.altitude = "1500-2400m";
                break;
            case 3:
                dr.altitude = "2400-3700m";
                break;
        }

        // sampleInterval is instance state. It must be set here before the tick correction below
        // and before parseDive's profile loop reads it.
        switch ((swtype >> 10) & 3) {
            case 0:
                this.sampleInterval = 1;
                break;
            case 1:
                this.sampleInterval = 5;
                break;
            case 2:
                this.sampleInterval = 10;
                break;
            case 3:
                this.sampleInterval = 20;
                break;
        }
        // The sample count is the same word that getNextDiveOffset uses to size the dive. The
        // correction removes 180 seconds' worth of samples: 36 ticks at 5 s, 9 ticks at 20 s.
        dr.ticks = ((data[wrapIndex(logIsoStart - headerOffset + 3)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 2)] & 0xFF);
                dr.ticks -= 180/this.sampleInterval;
        // Duration in minutes. For example, 120 ticks at 5 s gives 120 * 5 / 60 = 10.0.
        dr.duration = dr.ticks * (this.getSampleInterval() / 60.0f);
        dr.surfaceInt = ((data[wrapIndex(logIsoStart - headerOffset + 49)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 48)] & 0xFF);
        dr.year = ((data[wrapIndex(logIsoStart - headerOffset + 15)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 14)] & 0xFF);
        // An erased year (0xFFFF) returns early. The date, depth and temperatures then stay unset,
        // but the water, altitude, ticks and duration are already filled in.
        if(dr.year == 0xFFFF) return isFirmwareDive;
        dr.year += 1900;
        // The month is stored zero-based: the log adds 1 for display and checkDive adds 1 before
        // building a timestamp.
        dr.month = ((data[wrapIndex(logIsoStart - headerOffset + 13)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 12)] & 0xFF);
        dr.day = ((data[wrapIndex(logIsoStart - headerOffset + 11)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 10)] & 0xFF);
        dr.hour = ((data[wrapIndex(logIsoStart - headerOffset + 7)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 6)] & 0xFF);
        dr.minute = ((data[wrapIndex(logIsoStart - headerOffset + 9)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 8)] & 0xFF);
        log("gD %d-%02d-%02d %d:%02d start=0x%X\n", dr.year, dr.month + 1, dr.day, dr.hour, dr.minute, logIsoStart);
        dr.maxDepth = (((data[wrapIndex(logIsoStart - headerOffset + 5)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 4)] & 0xFF)) / 10.f;
        dr.avgDepth = (((data[wrapIndex(logIsoStart - headerOffset + 43)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 42)] & 0xFF)) / 10.f;
        // Temperatures keep only 12 bits and are in tenths of a degree. Depths are in tenths of a
        // metre.
        dr.tempBottom = (((data[wrapIndex(logIsoStart - headerOffset + 71)] & 0xF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 70)] & 0xFF)) / 10.f;
        dr.tempSurface = (((data[wrapIndex(logIsoStart - headerOffset + 73)] & 0xF) << 8) + (data[wrapIndex(logIsoStart - headerOffset + 72)] & 0xFF)) / 10.f;
        return isFirmwareDive;
    }
    public int getSampleInterval() {
        return sampleInterval;
    }
    @Override
    public void setAborted(boolean flag) {
        this.enabled = flag;
    }
    /**
     * Sends a two-byte command and gathers up to 144 bytes into rxBuffer. Reading stops at 142 or
     * more bytes, or after maxEmptyReads * 2 + 1 failed reads. Only a reply of exactly 142 bytes
     * is decoded. Anything else, including a name that is not in MODELS, returns 0.
     */
    public int readModelId() {
        int mc = 0;
        buffer[0] = (byte)0xC2;
        buffer[1] = (byte)0x67;

        port.writeBytes(buffer, 2);
        int retry = 0, bytes;
        do {
            bytes = this.port.readBytes(this.readBuffer, this.readBuffer.length);

            if (bytes >= 0) {
                synchronized (readBuffer) {
                    for (int i = 0; i < bytes; ++i) {
                        if (mc + i >= 144) {
                            break;
                        }

                        rxBuffer[mc + i] = readBuffer[i];
                    }
                }

                mc += bytes;
            }
            else {
                ++retry;
            }
        }
        while ((mc < 142) && (retry <= PacketProtocol.maxEmptyReads * 2) && !port.isFinished());

        if (mc == 142) {
            // the model name is a zero-terminated string starting at offset 71
            int l, i;
            for (l = 0, i = 71; (i < 142) && (rxBuffer[i] != 0); ++i, ++l);
            // Uses the platform default charset. The length l stops at the first zero byte or at
            // offset 142.
            String name = new String(rxBuffer, 71, l);
            for (i = 0, mc = 0; i < MODELS.length; ++i) {
                if (MODELS[i].name.equals(name)) {
                    mc = MODELS[i].code;
                    break;
                }
            }
        }
        else {
            mc = 0;
        }

        return mc;
    }

    /**
     * Builds one DiveRecord for the dive ending at start. The second argument is the dive's total
     * length, so start - length is the dive's first byte, which holds its 4-byte length word. The
     * header must be parsed first, because it sets sampleInterval and ticks, and the profile loop
     * depends on both. Any exception is logged and the whole memory image is dumped. The record
     * may already have been added to dives by then.
     */
    public void parseDive(int start, int logIsoStart) {
        try {
            DiveRecord dr = new DiveRecord();
            dr.computer = getModelName(this.model, this.serialNumber);
            boolean isFirmwareDive = parseDiveHeader(dr, start);
            resetProfile();

            TankInfo tank = new TankInfo();
            dr.tanks.add(tank);

            // The low two bits of the first header byte select the gas mode. Mode 0 is treated as
            // air (21% oxygen).
            int settings = data[wrapIndex(start - headerOffset)] & 3;
            if (settings == 0) {
                tank.oxygenPercent2 = 21;
            }
            else {
                tank.oxygenPercent2 = ((data[wrapIndex(start - headerOffset + 20 + 1)] & 0xFF) << 8) + (data[wrapIndex(start - headerOffset + 20)] & 0xFF);
            }

            // The limit is stored in thousandths, so a raw 1400 becomes 1.4.
            dr.maxPPO2 = ((data[wrapIndex( start - headerOffset + 22+1)] & 0xFF) << 8) + (data[wrapIndex(start - headerOffset + 22)] & 0xFF);
            dr.maxPPO2 /= 1000.f;

            // Only these air-integrated models carry per-tank data: 3 tanks, or 5 for Genius.
            // Their tank table starts at base 0x5C for Icon Air and 0x60 otherwise.
            if ((model == DEVICE_ICONAIR) || (model == DEVICE_QUADAIR) || (model == DEVICE_GENIUS)) {
                int tc = 3;

                if (model == DEVICE_GENIUS)
                    tc = 5;

                hasTankData = true;
                final int base = model == DEVICE_ICONAIR ? 0x5C : 0x60;

                for (int t = 0; t < tc; ++t) {
                    if (t > 0) {
                        dr.tanks.add(new TankInfo());
                    }

                    tank = dr.tanks.get(t);
                    tank.count = t + 1;
                    // A tank whose byte 21 + 4t has bit 0x80 clear is added to tankList. Tanks
                    // with the bit set stay in the record only.
                    if ((data[wrapIndex(start - headerOffset+21 + 4 * t)] & 0xFF & 0x80 ) == 0 ) {
                        tankList.add(tank);
                    }

                    if (settings == 0) {
                        tank.oxygenPercent2 = 21;
                    }
                    else {
                        tank.oxygenPercent2 = data[wrapIndex(start - headerOffset + 20 + 4 * t)] & 0xFF;
                    }

                    // Start and end pressures are little-endian words in hundredths of a bar, 4
                    // bytes per tank. An end value of 36000 or more is treated as no reading and
                    // becomes 0.
                    tank.startPressure = ((data[wrapIndex(start - headerOffset  + base + 1 + 4 * t)] & 0xFF) << 8) +
                            (data[wrapIndex(start - headerOffset  + base + 4 * t)] & 0xFF);
                    tank.startPressure /= 100.f;

                    tank.endPressure = ((data[wrapIndex(start - headerOffset  + base + 3 + 4 * t)] & 0xFF) << 8) +
                            (data[wrapIndex(start - headerOffset  + base + 2 + 4 * t)] & 0xFF);
                    if (tank.endPressure >= 36000)
                        tank.endPressure = 0;

                    tank.endPressure /= 100.f;

                    // The working pressure and size words use an 8-byte stride per tank, unlike
                    // the 4-byte gas/pressure stride above.
                    int wp = ((data[wrapIndex(start - headerOffset + base + 15 + 8 * t)] & 0xFF) << 8) +
                            (data[wrapIndex(start - headerOffset + base + 14 + 8 * t)] & 0xFF);
                    float tS = ((data[wrapIndex(start - headerOffset + base + 13 + 8 * t)] & 0xFF) << 8) +
                            (data[wrapIndex(start - headerOffset + base + 12 + 8 * t)] & 0xFF);
                    // A dive without the firmware flag stores imperial units. Dividing by
                    // 14.503684 psi per bar converts the working pressure to bar. The volume below
                    // is then converted with 0.035314668 cubic feet per litre, relative to that
                    // working pressure.
                    if (!isFirmwareDive) {
                        wp /= 14.503684f;
                    }

                    tank.setWorkingPressure(wp, false);

                    if (isFirmwareDive) {
                        tank.volume = tS;
                    }
                    else {
                        tank.volume = tS / (tank.getWorkingPressure() * 0.035314668f);
                    }

                    hasTankPressure = true;
                    log("u:%d tS=%f wP=%f\n", isFirmwareDive ? 1 : 0, tank.volume, tank.getWorkingPressure());
                }
            }

            // The sum binds before the mask, so this tests bit 4 of the 16-bit word at header
            // offset 78.
            dr.deco =  (((data[wrapIndex(start - headerOffset + 79)] & 0xFF) << 8) + (data[wrapIndex(start - headerOffset + 78)] & 0xFF) & 16) != 0 ? 1 : 0;

            dives.add(dr);

            double d = 0;

            // Profile samples start 4 bytes past the dive's length word. For example, a dive
            // ending at 0x5000 with length 0x200 has its first sample at 0x4E04.
            int da = start - logIsoStart + 4;

            // Reads one sample per tick. The depth word keeps 11 bits. The high nibble of byte 3
            // is a tank index, and that tank is added to tankList only if it exists. The word at
            // sample offset 6 supplies two flags for the first addSample call.
            for (int j = 0; j < dr.ticks && !this.port.isFinished(); j++) {

                int p = ((data[wrapIndex(da + 0 + 1)] & 0xFF) << 8) + (data[wrapIndex(da + 0 + 0)] & 0xFF);
                int t2 = (data[wrapIndex(da + 2)] & 0xFF) + ((data[wrapIndex(da + 3)] & 0xF) << 8);
                int t1 = (data[wrapIndex(da + 3)] & 0xF0) >> 4;
                if (t1 < dr.tanks.size()) {
                    tankList.add( dr.tanks.get(t1));
                }

                da += this.entryStride;

                int af = ((data[wrapIndex(da - this.entryStride + 6 + 1)] & 0xFF) << 8) + (data[wrapIndex(da - this.entryStride + 6 + 0)] & 0xFF);

                addSample(p & 0x7FF, (af & 0x200) != 0, (af & 0xB) != 0 ? 1 : 0);

                // air integrated models store an extra 8 byte record after every 4th sample
                if (((model == DEVICE_ICONAIR) || (model == DEVICE_QUADAIR) || (model == DEVICE_SMARTAIR) ||
                        (model == DEVICE_GENIUS)) && ((j + 1) % 4) == 0) {

                    d = ((data[wrapIndex(da + 0 + 1)] & 0xFF) << 8) + (data[wrapIndex(da + 0)] & 0xFF);

                    da += 8;
                }

                addSample(t2, d / 10.0, t1);
            }

            // These steps must follow the loop, since buildProfile and buildProfile2 work from the
            // samples added above.
            dr.profileInterval = getSampleInterval();
            dr.profile = buildProfile();
            dr.profile2 = buildProfile2();

            finishDive(dr);
        }
        catch( Exception e ){
            log("gD: " + e.getMessage() + "\n");
            writeDump(this.data, 0, this.getMemorySize());
        }
    }

    /**
     * The serial is the little-endian 32-bit value at 0xC of the image, so the first block must
     * already have been read.
     */
    public int getSerialNumber() {
        return DiveComputerBase.readUInt32(data, 0xC);
    }

    /**
     * Sends a two-byte command, then polls single bytes up to maxEmptyReads * 2 + 1 times,
     * stopping as soon as any byte arrives or the port finishes. On a pending port it pauses
     * between empty polls. After a flush, it sends the address and length as two little-endian
     * 32-bit values. Example: address 0x12345 goes out as 45 23 01 00.
     */
    public void sendRequest(int adr, int readlen) {
        int maxCheckReads = 5;
        buffer[0] = (byte)0xE7;
        buffer[1] = (byte)0x42;
        this.port.writeBytes(this.buffer, 2);
        readBuffer[0] = 0;

        int k = 0, bytes;
        do {
            bytes = this.port.readBytes(readBuffer, 1);

            if(port.isPending() && bytes < 1) {
                this.pause(maxCheckReads);
            }
            k++;
        }
        while ((bytes < 1) && ((readBuffer[0] & 0xFF) != 0xAA) && (k <= PacketProtocol.maxEmptyReads * 2) && !port.isFinished());

        this.port.flush();
        buffer[0] = (byte)(adr & 0xFF);
        buffer[1] = (byte)((adr >> 8) & 0xFF);
        buffer[2] = (byte)((adr >> 16) & 0xFF);
        buffer[3] = (byte)((adr >> 24) & 0xFF);
        buffer[4] = (byte)(readlen & 0xFF);
        buffer[5] = (byte)((readlen >> 8) & 0xFF);
        buffer[6] = (byte)((readlen >> 16) & 0xFF);
        buffer[7] = (byte)((readlen >> 24) & 0xFF);
        this.port.writeBytes(this.buffer, 8);
    }

    @Override
    public int downloadDives(int fromdate) {
        this.blockSize = 256;
        this.hasTankData = false;
        this.hasTankPressure = false;
        
        int memoff = 0;
        // In test mode the image comes from a dump file, and the model is taken from byte 0 of the
        // image.
        if (isTestMode()) {
            openDumpFile("Mares_Puck_ProV4.6_190129220715.bin");
            memoff = readDumpFile(data, 0, getMemorySize());
            this.model = data[0] & 0xFF;
            closeDumpFile();
        }

        if (port.isPending())
            PacketProtocol.maxEmptyReads = 30;
        else
            PacketProtocol.maxEmptyReads = 10;

        int rcv = 1;
        int bytesRead = 0;
        if(!isTestMode() ) {
            // The model must be known before the first block read, because getBlockSize,
            // memorySize and later the layout depend on it.
            this.model = this.readModelId();
            if (this.model == DEVICE_PUCKPRO)
                this.blockSize = 128;

            if (this.model == DEVICE_QUAD) {
                int size = readSerialNumber();
                // The memory image is only ever enlarged, never shrunk below 0x40000.
                if (size > 0x40000 && size > this.memorySize) {
                    this.memorySize = size;
                    super.allocateData(size);
                }
            }

            // Reads from address 0 up to just past getDataAddress(). With 256-byte blocks the loop
            // stops at memoff 0x3200 after 50 blocks, so both the header pointer at 0x2001 and the
            // data pointer at 0x3001 are present.
            while (memoff < this.getDataAddress() + this.getBlockSize() && rcv >= 0 && !this.port.isFinished() && !isTestMode()) {
                rcv = readData(memoff, memoff, this.data, this.getBlockSize());
                bytesRead += this.getBlockSize();
                port.getLogger().setProgress(100 * bytesRead / this.getMemorySize());
                // Block 0 holds the serial number at 0xC, so the name can be shown as soon as that
                // block arrives.
                if (memoff == 0) {
                    this.serialNumber = this.getSerialNumber();
                    this.computerName = this.formatSerial(this.serialNumber);
                    port.getLogger().setMessage(" (" + getModelName(model, serialNumber)+ ")");
                }
                memoff += this.getBlockSize();
            }
        }

        int result = 9500;

        // rcv starts at 1, so test mode always passes this check. Live mode passes only if the
        // last block read succeeded.
        if(rcv > 0) {
            if(this.model == 0xFF) this.model = DEVICE_ICONAIR;
            if (this.model == DEVICE_PUCKPRO) this.blockSize = 128;
            this.serialNumber = this.getSerialNumber();
            this.computerName = this.formatSerial(this.serialNumber);
            log("model=0x%X sn=%d size=0x%X\n", this.model, this.serialNumber, this.memorySize);
            port.getLogger().setMessage(" (" + getModelName(model, serialNumber)+ ")");
            // Air-integrated models use a larger header, 12-byte samples and a 0xE000-byte
            // reserved area. These values must be set before any dive is sized or parsed.
            if(this.model == DEVICE_ICONAIR){
                this.headerOffset = 0x80;
                this.entryStride = 12;
                this.reserveSize = 14 * 0x1000;
            }
            else if(this.model == DEVICE_QUADAIR){
                this.headerOffset = 0x84;
                this.entryStride = 12;
                this.reserveSize = 14 * 0x1000;
            }

            // Little-endian end address of the newest dive. An erased pointer (all 0xFF, which is
            // -1) falls back to the one at 0x3001.
            int findLatestDive = (this.data[this.getHeaderAddress() + 0] & 0xFF) +
                    ((this.data[this.getHeaderAddress() + 1] & 0xFF) << 8) +
                    ((this.data[this.getHeaderAddress() + 2] & 0xFF) << 16) +
                    ((this.data[this.getHeaderAddress() + 3] & 0xFF) << 24);
            if( findLatestDive == -1 )
                findLatestDive = (this.data[this.getDataAddress() + 0] & 0xFF) +
                        ((this.data[this.getDataAddress() + 1] & 0xFF) << 8) +
                        ((this.data[this.getDataAddress() + 2] & 0xFF) << 16) +
                        ((this.data[this.getDataAddress() + 3] & 0xFF) << 24);

            // Walks backwards from the newest dive. A dive is accepted only if the 4-byte length
            // at its start equals the size computed from its header. The walk stops at an erased
            // or zero length, or once the accumulated length reaches the ring size.
            if (this.isTestMode()) {
                int nextLen = getNextDiveOffset(findLatestDive);
                int end = findLatestDive;
                int start = end - nextLen;
                start = wrapIndex(start);
                int totalLen = (data[wrapIndex(start + 0)] & 0xFF)
                        + ((data[wrapIndex(start + 1)] & 0xFF) << 8)
                        + ((data[wrapIndex(start + 2)] & 0xFF) << 16)
                        + ((data[wrapIndex(start + 3)] & 0xFF) << 24);

                int totalRead = nextLen;
                while (start != -1 && totalLen == nextLen && totalLen != -1 && totalLen != 0 && rcv >= 0 && totalRead < getMemorySize() - getReserveSize() && !port.isFinished() && !port.isFinished()) {
                    end = start + totalLen;
                    parseDive(end, totalLen);
                    nextLen = getNextDiveOffset(end);
                    start = end - nextLen;
                    start = wrapIndex(start);
                    // After a dive is parsed, start first becomes that dive's own start, which is
                    // also the previous dive's end. It is then moved back by the previous dive's
                    // size.
                    nextLen = getNextDiveOffset(start);
                    if (nextLen == -1 || nextLen == 0)
                        break;
                    totalRead += nextLen;

                    start = start - nextLen;
                    start = wrapIndex(start);
                    totalLen = (data[wrapIndex(start + 0)] & 0xFF)
                            + ((data[wrapIndex(start + 1)] & 0xFF) << 8)
                            + ((data[wrapIndex(start + 2)] & 0xFF) << 16)
                            + ((data[wrapIndex(start + 3)] & 0xFF) << 24);
                }

                if( rcv <= 0 ){
                    result = 9509;
                    writeDump(data, 0, this.getMemorySize());
                    return result;
                }
            }
            else {
                // For these models, a full download (fromdate 0) reads memory sequentially and
                // then walks every dive. All other cases use the block-by-block incremental branch
                // below.
                boolean isSpecialFirmwareSupportedForNonFirmwareDownload = model == DEVICE_ICONAIR || model == DEVICE_QUADAIR || model == DEVICE_ICONHD;
                if ( isSpecialFirmwareSupportedForNonFirmwareDownload && fromdate == 0) {
                    // Fills in everything from the last read position through the newest dive's
                    // end block.
                    while (memoff < this.getBlockSize() + findLatestDive &&
                            rcv >= 0 &&  !port.isFinished() && !isTestMode()) {
                        rcv = this.readData( memoff, memoff , this.data, this.getBlockSize());
                        port.getLogger().setProgress(100 * memoff / this.getMemorySize());
                        memoff += this.getBlockSize();
                    }
                    int nextLen;
                    int start;
                    int totalLen;
                    int totalRead;
                    if( rcv >= 0 ) {
                        nextLen = getNextDiveOffset(findLatestDive);
                        start = wrapIndex(findLatestDive - nextLen);
                        // If the newest dive wraps, its start lies above what has been read, so
                        // the rest of the memory is read first.
                        if(start > memoff) {
                            while (memoff < getMemorySize() && rcv >= 0 &&  !port.isFinished() && !isTestMode()) {
                                rcv = this.readData(memoff, memoff, this.data, this.getBlockSize());
                                port.getLogger().setProgress(100 * memoff / this.getMemorySize());
                                memoff += this.getBlockSize();
                            }
                        }

                        totalLen = data[wrapIndex(start+0)] & 0xFF |
                                (data[wrapIndex(start+1)] & 0xFF) << 8 |
                                (data[wrapIndex(start+2)] & 0xFF) << 16 |
                                (data[wrapIndex(start+3)] & 0xFF) << 24;
                        totalRead = nextLen;
                    }
                    else {
                        start = findLatestDive;
                        nextLen = 0;
                        totalLen = 0;
                        totalRead = 0;
                    }

                    int end;
                    while (start != -1 && totalLen == nextLen && totalLen != -1 && totalLen != 0 && rcv >= 0 && totalRead < getMemorySize() - getReserveSize() && !port.isFinished() && !port.isFinished()) {
                        end = start + totalLen;
                        parseDive(end, totalLen);

                        start = end - getNextDiveOffset(end);
                        start = wrapIndex(start);
                        nextLen = getNextDiveOffset(start);
                        log("start=0x%X nextLen=%d\n", start, nextLen);
                        if (nextLen == -1 || nextLen == 0)
                            break;

                        totalRead += nextLen;

                        start = start - nextLen;
                        start = wrapIndex(start);
                        // A dive starting above the newest end lies in the unread upper part of
                        // the ring, so the remaining memory is read before its length is checked.
                        if(start > findLatestDive) {
                            while (memoff < getMemorySize() && rcv >= 0 &&  !port.isFinished() && !isTestMode()) {
                                rcv = this.readData( memoff, memoff , this.data, this.getBlockSize());
                                if(rcv<0) break;
                                port.getLogger().setProgress(100 * memoff / this.getMemorySize());
                                memoff += this.getBlockSize();
                            }
                        }

                        totalLen = data[wrapIndex(start+0)] & 0xFF |
                                (data[wrapIndex(start+1)] & 0xFF) << 8 |
                                (data[wrapIndex(start+2)] & 0xFF) << 16 |
                                (data[wrapIndex(start+3)] & 0xFF) << 24;
                    }

                    if( rcv <= 0 ){
                        result = 9509;
                        writeDump(data, 0, this.getMemorySize());
                        return result;
                    }
                } else {
                    // Incremental walk. For each dive it reads the two blocks around the dive's
                    // end to get its header, then reads only the blocks covering that dive.
                    // checkDive ends the walk at the first dive that is not newer than fromdate.
                    int nextLen = 0;
                    int totalLen = 0;
                    int rc;
                    result = 9509;
                    do {
                        int endBlock = findLatestDive / this.getBlockSize();
                        int adr2 = wrapIndex((endBlock - 1) * this.getBlockSize());
                        this.readData(adr2, adr2, this.data, this.getBlockSize());
                        bytesRead += this.getBlockSize();
                        adr2 = wrapIndex(this.getBlockSize() * endBlock);
                        rc = this.readData(adr2, adr2, this.data, this.getBlockSize());
                        bytesRead += this.getBlockSize();
                        port.getLogger().setProgress(100 * bytesRead / this.getMemorySize());

                        if (rc >= 0) {
                            nextLen = getNextDiveOffset(findLatestDive);
                            if (nextLen == -1 || nextLen == 0) {
                                result = 9500;
                                break;
                            }
                            // findLatestDive now holds this dive's start. On the next pass it
                            // serves as the previous dive's end, giving the new endBlock.
                            findLatestDive = wrapIndex(findLatestDive - nextLen);
                            int startBlock = findLatestDive / this.getBlockSize();
                            log("start=0x%X nextLen=%d startBlock=%d endBlock=%d\n", findLatestDive, nextLen, startBlock, endBlock);
                            // a dive that wraps around reads up to the end of the memory first
                            int lastBlock = startBlock > endBlock ? this.getMemorySize() / this.getBlockSize() : endBlock;
                            for (int adr = this.getBlockSize() * startBlock; adr < this.getBlockSize() * lastBlock && rc >= 0 && !port.isFinished() && !isTestMode(); adr += this.getBlockSize()) {
                                rc = this.readData(adr, adr, this.data, this.getBlockSize());
                                bytesRead += this.getBlockSize();
                                port.getLogger().setProgress(100 * bytesRead / this.getMemorySize());
                                log("totalRead(1)=0x%X memAdr=0x%X\n", bytesRead, adr);
                            }

                            // Second half of a wrapped dive: ring data resumes at reserveSize.
                            // Example: with 1024 blocks of 256 bytes, a dive spanning blocks 1020
                            // to 162 reads blocks 1020-1023 and then 0xA000 up to 0xA200.
                            if (startBlock > endBlock) {
                                for (int adr = this.getReserveSize(); adr < this.getBlockSize() * endBlock && rc >= 0 && !port.isFinished() && !isTestMode(); adr += this.getBlockSize()) {
                                    rc = this.readData(adr, adr, this.data, this.getBlockSize());
                                    bytesRead += this.getBlockSize();
                                    port.getLogger().setProgress(100 * bytesRead / this.getMemorySize());
                                    log("totalRead(2)=0x%X memAdr=0x%X\n", bytesRead, adr);
                                }
                            }

                            totalLen = data[wrapIndex(findLatestDive + 0)] & 0xFF
                                    | (data[wrapIndex(findLatestDive + 1)] & 0xFF) << 8
                                    | (data[wrapIndex(findLatestDive + 2)] & 0xFF) << 16
                                    | (data[wrapIndex(findLatestDive + 3)] & 0xFF) << 24;
                            log("start=0x%X nextLen=%d totalLen=%d\n", findLatestDive, nextLen, totalLen);
                            result = 9500;
                            // checkDive receives the dive's end address (start + length), which is
                            // what parseDive expects.
                            if (totalLen <= 0 || totalLen == -1 || totalLen != nextLen || this.checkDive(findLatestDive + totalLen, totalLen, fromdate) == -1)
                                break;
                        }
                    } while (rc >= 0 && findLatestDive != -1 && totalLen == nextLen && totalLen != -1 && totalLen != 0 && bytesRead < this.getMemorySize() && !port.isFinished());
                }
            }
        } else {
            result = 9509;
        }

        writeDump(this.data, 0, this.getMemorySize());
        return result;
    }
    
    @Override
    public boolean isBusy() {
        return this.hasTankData;
    }
    
    @Override
    public boolean isAborted() {
        return this.hasTankPressure;
    }
    
    /**
     * Returns a dive's total size from the sample count at header offset 2, or -1 for an erased
     * count. Example: with headerOffset 0x5C and 100 samples, 92 + 4 + 800 = 896 bytes. For Icon
     * Air (0x80, 12-byte samples), the size is 128 + 4 + 1200 + 25 * 8 = 1532, where the last term
     * counts the 8-byte extra record after every 4 samples.
     */
    public int getNextDiveOffset(int logIsoStart) {
        int rc = (data[wrapIndex(logIsoStart - headerOffset+2)] & 0xFF) + ((data[wrapIndex(logIsoStart - headerOffset+3)] & 0xFF) << 8);

        if (rc == 0xFFFF)
            rc = -1;
        else {
            if ((model == DEVICE_ICONAIR) || (model == DEVICE_QUADAIR) ||
                (model == DEVICE_SMARTAIR))
                rc = headerOffset + 4 + rc * this.entryStride + ((rc / 4) * 8);
            else
                rc = headerOffset + 4 + rc * 8;
        }
        return rc;
    }
    
    @Override
    public int getPreparationMessageId() {
        if (this.port.isPending())
            return R.string.dlg_preparebluetoothle;

        return R.string.dlg_preparemarespuckpro;
    }
    
    @Override
    public int getProgressMax() {
        return this.enabled ? 1 : 0;
    }
    
    /**
     * Reads only the date fields of the dive ending at logIsoStart into the shared dateStamp. The
     * dive is parsed and 0 returned when its timestamp is later than fromdate, or when fromdate is
     * 0. A negative size, an erased year or an older dive returns -1, which stops the incremental
     * walk.
     */
    public int checkDive(int logIsoStart, int diveSize, int fromdate) {
        int rc = -1;
        
        if (diveSize < 0) {
            return -1;
        }
        
        dateStamp.year = ((data[wrapIndex(logIsoStart - headerOffset+15)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset+14)] & 0xFF);
        if (dateStamp.year == 0xFFFF) 
            return -1;
        
        dateStamp.year += 1900;
        dateStamp.month = ((data[wrapIndex(logIsoStart - headerOffset+13)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset+12)] & 0xFF) + 1;
        dateStamp.dayOfMonth = ((data[wrapIndex(logIsoStart - headerOffset+11)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset+10)] & 0xFF);
        dateStamp.hour = ((data[wrapIndex(logIsoStart - headerOffset+7)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset+6)] & 0xFF);
        dateStamp.minute = ((data[wrapIndex(logIsoStart - headerOffset+9)] & 0xFF) << 8) + (data[wrapIndex(logIsoStart - headerOffset+8)] & 0xFF);
        dateStamp.second = 0;
        int ts = app.alvezo.TimeUtil.toTimestamp(dateStamp);

        if (ts > fromdate || fromdate == 0) {
            parseDive(logIsoStart, diveSize);
            return 0;
        }
        
        return rc;
    }
    
    public String formatSerial(int sn) {
        if (sn <= 0) {
            return "";
        }
        return DiveComputerBase.format("%d", sn);
    }
    
    @Override
    public int readData(int offset, int realAdr, byte[] data, int len) {
        int bytes = 0, k = 0, totalLen = 0;
        
        do {
            rxBuffer[0] = 0;
            // Clearing the trailer slot on each attempt keeps a 0xEA left over from an earlier
            // reply from being accepted.
            rxBuffer[len + 0] = 0;
            if( bytes < 0 ) {
                this.pause(30);
            }
            sendRequest(offset, len);
            k++;
            int emptyReads = 0;
            totalLen = 0;
            do {
                bytes = this.port.readBytes(this.readBuffer, this.readBuffer.length);
                if (bytes >= 0) {
                    synchronized (this.readBuffer) {
                        for (int i = 0; i < bytes; i++) {
                            // rxBuffer takes at most len + 2 bytes per attempt, and any surplus
                            // bytes in a read are dropped.
                            if (totalLen + i >= len + 2) {
                                break;
                            }
                            this.rxBuffer[totalLen + i] = this.readBuffer[i];
                        }
                    }
                    totalLen += bytes;
                }
                else {
                    emptyReads++;
                }
            }
            while ((totalLen < len + 0 + 1) && (emptyReads <= maxEmptyReads) && !this.port.isFinished());
            if( bytes < 0){
                this.port.flush();
            }
        }
        while (((totalLen <= 12) || (this.rxBuffer[len + 0] != (byte)0xEA)) && (k <= maxAttempts) && !this.port.isFinished());
        
        if ((this.port.isFinished() || this.rxBuffer[len + 0] != (byte)0xEA) || (totalLen <= 12)) {
            return -1;
        }

        for (k = 0; (k < totalLen) && (k < len); ++k) {
            // Stops copying at the image end, so a short count can be returned even for a valid
            // reply.
            if (realAdr + k >= this.getMemorySize()) return k;
            data[realAdr + k] = rxBuffer[0 + k];
        }

        return k;
    }
    
    @Override
    public String getModelName(int model, int serial) {
        String pattern;
        switch (model) {
            case DEVICE_MATRIX -> pattern = "Mares Matrix %s";
            case DEVICE_SMART -> pattern = "Mares Smart %s";
            case DEVICE_ICONAIR -> pattern = "Mares IconHD net ready %s";
            case DEVICE_ICONHD -> pattern = "Mares IconHD %s";
            case DEVICE_PUCKPRO -> pattern = "Mares Puck Pro %s";
            case DEVICE_QUAD -> pattern = "Mares Quad %s";
            case DEVICE_QUADAIR -> pattern = "Mares Quad Air %s";
            case DEVICE_GENIUS -> pattern = "Mares Genius %s";
            case DEVICE_NEMOWIDE -> pattern = "Mares Nemo Wide %s";
            case DEVICE_PUCK2 -> pattern = "Mares Puck Wrist %s";
            default -> {
                return DiveComputerBase.format("Model %d, %d", model, serial);
            }
        }

        return DiveComputerBase.format(pattern, this.formatSerial(serial));
    }
    
    public int getProtocolVersion() {
        return 2;
    }
    
    public boolean supportsDownload() {
        return true;
    }
    
    @Override
    public String getDeviceName() {
        return "Mares_Puck_Pro";
    }
    
    @Override
    public int getBaudRate() {
        return 115200;
    }
    
    public boolean supportsProfile() {
        return true;
    }
    
    @Override
    public int getMemorySize() {
        return this.memorySize;
    }
    
    /**
     * Address of the pointer to the newest dive's end, read in downloadDives.
     */
    public int getHeaderAddress() {
        return 0x2001;
    }
    
    /**
     * Fallback pointer location, used when the word at getHeaderAddress() is erased.
     */
    public int getDataAddress() {
        return 0x3001;
    }
}
