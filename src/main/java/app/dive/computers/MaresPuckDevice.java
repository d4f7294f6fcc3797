package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.Tank;
import app.alvezo.DateTime;
import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

public class MaresPuckDevice extends PacketProtocol {

    public int sampleInterval = 5;
    public int reserveSize;
    public int entryStride;
    public int headerOffset;
    public int model;


    private final static int DEVICE_MATRIX = 15, DEVICE_SMART = 16, DEVICE_ICONHD = 20, DEVICE_ICONAIR = 21, DEVICE_PUCKPRO = 24, DEVICE_PUCK2 = 31,
            DEVICE_QUADAIR = 35, DEVICE_SMARTAIR = 36, DEVICE_QUAD = 41, DEVICE_GENIUS = 28, DEVICE_NEMOWIDE = 25;

    public static class ModelEntry {
        public String name;
        public int code;

        public ModelEntry(String n, int c) {
            name = n;
            code = c;
        }
    }
    public static final ModelEntry[] MODELS = {new ModelEntry("Matrix", DEVICE_MATRIX),new ModelEntry("Smart", DEVICE_SMART),
            new ModelEntry("Smart Apnea", DEVICE_SMART),new ModelEntry("Icon HD", DEVICE_ICONHD),new ModelEntry("Icon AIR", DEVICE_ICONAIR),
            new ModelEntry("Puck Pro", DEVICE_PUCKPRO),new ModelEntry("Nemo Wide 2", DEVICE_NEMOWIDE),new ModelEntry("Puck 2", DEVICE_PUCK2),
            new ModelEntry("Quad Air", DEVICE_QUADAIR),new ModelEntry("Smart Air", DEVICE_SMARTAIR),new ModelEntry("Quad", DEVICE_QUAD)};

    public int blockSize;
    public int serialNumber;
    public byte[] buffer;
    public boolean hasTankData;
    public boolean hasTankPressure;
    public int memorySize = 0x40000;
    public boolean enabled;
    public DateTime dateStamp;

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
        setSupportedModels("Mares Puck Wrist (2013), Puck Pro, Nemo Wide (2013)");
    }
    
    @Override
    public int getReadStatus() {
        if (this.serial.isPending()) {
            return 9513;
        }
        return super.getReadStatus();
    }
    
    @Override
    public int getReserveSize() {
        return this.reserveSize;
    }
    
    public int getBlockSize() {
        if (this.serial.isPending()) {
            return this.blockSize;
        }
        return 256;
    }
    
    public int readSerialNumber() {
        int sn = 0;
        buffer[0] = (byte)0xB3;
        buffer[1] = (byte)0x16;
        this.serial.writeBytes(this.buffer, 2);
        int retry = 0, bytes;
        do {
            bytes = this.serial.readBytes(this.readBuffer, this.readBuffer.length);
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
        while ((sn < 6) && (retry <= PacketProtocol.maxEmptyReads * 2) && !serial.isFinished());
        if (sn == 6) {
            sn = BaseDriver.readInt(this.rxBuffer, 1);
        }
        else {
            sn = 0;
        }
        return sn;
    }
    public boolean parseDiveHeader(DiveRecord dr, int logIsoStart){
        int swtype = ((this.memory[wrap(logIsoStart - this.headerOffset + 17)] & 0xFF) << 8) + (this.memory[wrap(logIsoStart - this.headerOffset + 16)] & 0xFF);
        boolean isFirmwareDive = (( swtype & 0x100) != 0);

         if( model ==DEVICE_QUAD)
             dr.water = (swtype & 0x30) == 0x00 ? 1 : 2;
         else
             dr.water = (swtype & 0x10) == 0x00 ? 1 : 2;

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
        dr.ticks = ((memory[wrap(logIsoStart - headerOffset + 3)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 2)] & 0xFF);
                dr.ticks -= 180/this.sampleInterval;
        dr.duration = dr.ticks * (this.getSampleInterval() / 60.0f);
        dr.surfaceInt = ((memory[wrap(logIsoStart - headerOffset + 49)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 48)] & 0xFF);
        dr.year = ((memory[wrap(logIsoStart - headerOffset + 15)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 14)] & 0xFF);
        if(dr.year == 0xFFFF) return isFirmwareDive;
        dr.year += 1900;
        dr.month = ((memory[wrap(logIsoStart - headerOffset + 13)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 12)] & 0xFF);
        dr.day = ((memory[wrap(logIsoStart - headerOffset + 11)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 10)] & 0xFF);
        dr.hour = ((memory[wrap(logIsoStart - headerOffset + 7)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 6)] & 0xFF);
        dr.minute = ((memory[wrap(logIsoStart - headerOffset + 9)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 8)] & 0xFF);
        log("gD %d-%02d-%02d %d:%02d start=0x%X\n", dr.year, dr.month + 1, dr.day, dr.hour, dr.minute, logIsoStart);
        dr.maxDepth = (((memory[wrap(logIsoStart - headerOffset + 5)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 4)] & 0xFF)) / 10.f;
        dr.avgDepth = (((memory[wrap(logIsoStart - headerOffset + 43)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset + 42)] & 0xFF)) / 10.f;
        dr.tempBottom = (((memory[wrap(logIsoStart - headerOffset + 71)] & 0xF) << 8) + (memory[wrap(logIsoStart - headerOffset + 70)] & 0xFF)) / 10.f;
        dr.tempSurface = (((memory[wrap(logIsoStart - headerOffset + 73)] & 0xF) << 8) + (memory[wrap(logIsoStart - headerOffset + 72)] & 0xFF)) / 10.f;
        return isFirmwareDive;
    }
    public int getSampleInterval() {
        return sampleInterval;
    }
    @Override
    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }
    public int readModelId() {
        int mc = 0;
        buffer[0] = (byte)0xC2;
        buffer[1] = (byte)0x67;

        serial.writeBytes(buffer, 2);
        int retry = 0, bytes;
        do {
            bytes = this.serial.readBytes(this.readBuffer, this.readBuffer.length);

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
        while ((mc < 142) && (retry <= PacketProtocol.maxEmptyReads * 2) && !serial.isFinished());

        if (mc == 142) {
            // the model name is a zero-terminated string starting at offset 71
            int l, i;
            for (l = 0, i = 71; (i < 142) && (rxBuffer[i] != 0); ++i, ++l);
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

    public void parseDive(int start, int logIsoStart) {
        try {
            DiveRecord dr = new DiveRecord();
            dr.computer = getModelName(this.model, this.serialNumber);
            boolean isFirmwareDive = parseDiveHeader(dr, start);
            resetSamples();

            Tank tank = new Tank();
            dr.tanks.add(tank);

            int settings = memory[wrap(start - headerOffset)] & 3;
            if (settings == 0) {
                tank.oxygenPercent = 21;
            }
            else {
                tank.oxygenPercent = ((memory[wrap(start - headerOffset + 20 + 1)] & 0xFF) << 8) + (memory[wrap(start - headerOffset + 20)] & 0xFF);
            }

            dr.maxPPO2 = ((memory[wrap( start - headerOffset + 22+1)] & 0xFF) << 8) + (memory[wrap(start - headerOffset + 22)] & 0xFF);
            dr.maxPPO2 /= 1000.f;

            if ((model == DEVICE_ICONAIR) || (model == DEVICE_QUADAIR) || (model == DEVICE_GENIUS)) {
                int tc = 3;

                if (model == DEVICE_GENIUS)
                    tc = 5;

                hasTankData = true;
                final int base = model == DEVICE_ICONAIR ? 0x5C : 0x60;

                for (int t = 0; t < tc; ++t) {
                    if (t > 0) {
                        dr.tanks.add(new Tank());
                    }

                    tank = dr.tanks.get(t);
                    tank.count = t + 1;
                    if ((memory[wrap(start - headerOffset+21 + 4 * t)] & 0xFF & 0x80 ) == 0 ) {
                        tankList.add(tank);
                    }

                    if (settings == 0) {
                        tank.oxygenPercent = 21;
                    }
                    else {
                        tank.oxygenPercent = memory[wrap(start - headerOffset + 20 + 4 * t)] & 0xFF;
                    }

                    tank.startPressure = ((memory[wrap(start - headerOffset  + base + 1 + 4 * t)] & 0xFF) << 8) +
                            (memory[wrap(start - headerOffset  + base + 4 * t)] & 0xFF);
                    tank.startPressure /= 100.f;

                    tank.endPressure = ((memory[wrap(start - headerOffset  + base + 3 + 4 * t)] & 0xFF) << 8) +
                            (memory[wrap(start - headerOffset  + base + 2 + 4 * t)] & 0xFF);
                    if (tank.endPressure >= 36000)
                        tank.endPressure = 0;

                    tank.endPressure /= 100.f;

                    int wp = ((memory[wrap(start - headerOffset + base + 15 + 8 * t)] & 0xFF) << 8) +
                            (memory[wrap(start - headerOffset + base + 14 + 8 * t)] & 0xFF);
                    float tS = ((memory[wrap(start - headerOffset + base + 13 + 8 * t)] & 0xFF) << 8) +
                            (memory[wrap(start - headerOffset + base + 12 + 8 * t)] & 0xFF);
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

            dr.deco =  (((memory[wrap(start - headerOffset + 79)] & 0xFF) << 8) + (memory[wrap(start - headerOffset + 78)] & 0xFF) & 16) != 0 ? 1 : 0;

            dives.add(dr);

            double d = 0;

            int da = start - logIsoStart + 4;

            for (int j = 0; j < dr.ticks && !this.serial.isFinished(); j++) {

                int p = ((memory[wrap(da + 0 + 1)] & 0xFF) << 8) + (memory[wrap(da + 0 + 0)] & 0xFF);
                int t2 = (memory[wrap(da + 2)] & 0xFF) + ((memory[wrap(da + 3)] & 0xF) << 8);
                int t1 = (memory[wrap(da + 3)] & 0xF0) >> 4;
                if (t1 < dr.tanks.size()) {
                    tankList.add( dr.tanks.get(t1));
                }

                da += this.entryStride;

                int af = ((memory[wrap(da + 6 + 1)] & 0xFF) << 8) + (memory[wrap(da + 6 + 0)] & 0xFF);

                addDepthSample(p & 0x7FF, (af & 0x200) != 0, (af & 0xB) != 0 ? 1 : 0);

                // air integrated models store an extra 8 byte record after every 4th sample
                if (((model == DEVICE_ICONAIR) || (model == DEVICE_QUADAIR) || (model == DEVICE_SMARTAIR) ||
                        (model == DEVICE_GENIUS)) && ((j + 1) % 4) == 0) {

                    d = ((memory[wrap(da + 0 + 1)] & 0xFF) << 8) + (memory[wrap(da + 0)] & 0xFF);

                    da += 8;
                }

                addSampleData(t2, d / 10.0, t1);
            }

            dr.profileInterval = getSampleInterval();
            dr.profile = getProfile();
            dr.profile2 = getProfile2();

            storeDive(dr);
        }
        catch( Exception e ){
            log("gD: " + e.getMessage() + "\n");
            dumpMemory(this.memory, 0, this.getMemorySize());
        }
    }

    public int getSerialNumber() {
        return BaseDriver.readInt(memory, 0xC);
    }

    public void sendRequest(int adr, int readlen) {
        int maxCheckReads = 5;
        buffer[0] = (byte)0xE7;
        buffer[1] = (byte)0x42;
        this.serial.writeBytes(this.buffer, 2);
        readBuffer[0] = 0;

        int k = 0, bytes;
        do {
            bytes = this.serial.readBytes(readBuffer, 1);

            if(serial.isPending() && bytes < 1) {
                this.pause(maxCheckReads);
            }
            k++;
        }
        while ((bytes < 1) && ((readBuffer[0] & 0xFF) != 0xAA) && (k <= PacketProtocol.maxEmptyReads * 2) && !serial.isFinished());

        this.serial.flush();
        buffer[0] = (byte)(adr & 0xFF);
        buffer[1] = (byte)((adr >> 8) & 0xFF);
        buffer[2] = (byte)((adr >> 16) & 0xFF);
        buffer[3] = (byte)((adr >> 24) & 0xFF);
        buffer[4] = (byte)(readlen & 0xFF);
        buffer[5] = (byte)((readlen >> 8) & 0xFF);
        buffer[6] = (byte)((readlen >> 16) & 0xFF);
        buffer[7] = (byte)((readlen >> 24) & 0xFF);
        this.serial.writeBytes(this.buffer, 8);
    }

    @Override
    public int download(int fromdate) {
        this.blockSize = 256;
        this.hasTankData = false;
        this.hasTankPressure = false;
        
        int memoff = 0;
        if (isFirmwareMode()) {
            openDumpFile("Mares_Puck_ProV4.6_190129220715.bin");
            memoff = readDumpFile(memory, 0, getMemorySize());
            this.model = memory[0] & 0xFF;
            closeDumpFile();
        }

        if (serial.isPending())
            PacketProtocol.maxEmptyReads = 30;
        else
            PacketProtocol.maxEmptyReads = 10;

        int rcv = 1;
        int bytesRead = 0;
        if(!isFirmwareMode() ) {
            this.model = this.readModelId();
            if (this.model == DEVICE_PUCKPRO)
                this.blockSize = 128;

            if (this.model == DEVICE_QUAD) {
                int size = readSerialNumber();
                if (size > 0x40000 && size > this.memorySize) {
                    this.memorySize = size;
                    super.resizeMemory(size);
                }
            }

            while (memoff < this.getDataAddress() + this.getBlockSize() && rcv >= 0 && !this.serial.isFinished() && !isFirmwareMode()) {
                rcv = readData(memoff, memoff, this.memory, this.getBlockSize());
                bytesRead += this.getBlockSize();
                serial.getLogger().setProgress(100 * bytesRead / this.getMemorySize());
                if (memoff == 0) {
                    this.serialNumber = this.getSerialNumber();
                    this.serialText = this.formatSerial(this.serialNumber);
                    serial.getLogger().setMessage(" (" + getModelName(model, serialNumber)+ ")");
                }
                memoff += this.getBlockSize();
            }
        }

        int result = 9500;

        if(rcv > 0) {
            if(this.model == 0xFF) this.model = DEVICE_ICONAIR;
            if (this.model == DEVICE_PUCKPRO) this.blockSize = 128;
            this.serialNumber = this.getSerialNumber();
            this.serialText = this.formatSerial(this.serialNumber);
            log("model=0x%X sn=%d size=0x%X\n", this.model, this.serialNumber, this.memorySize);
            serial.getLogger().setMessage(" (" + getModelName(model, serialNumber)+ ")");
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

            int findLatestDive = (this.memory[this.getHeaderAddress() + 0] & 0xFF) +
                    ((this.memory[this.getHeaderAddress() + 1] & 0xFF) << 8) +
                    ((this.memory[this.getHeaderAddress() + 2] & 0xFF) << 16) +
                    ((this.memory[this.getHeaderAddress() + 3] & 0xFF) << 24);
            if( findLatestDive == -1 )
                findLatestDive = (this.memory[this.getDataAddress() + 0] & 0xFF) +
                        ((this.memory[this.getDataAddress() + 1] & 0xFF) << 8) +
                        ((this.memory[this.getDataAddress() + 2] & 0xFF) << 16) +
                        ((this.memory[this.getDataAddress() + 3] & 0xFF) << 24);

            if (this.isFirmwareMode()) {
                int nextLen = getNextDiveOffset(findLatestDive);
                int end = findLatestDive;
                int start = end - nextLen;
                start = wrap(start);
                int totalLen = (memory[wrap(start + 0)] & 0xFF)
                        + ((memory[wrap(start + 1)] & 0xFF) << 8)
                        + ((memory[wrap(start + 2)] & 0xFF) << 16)
                        + ((memory[wrap(start + 3)] & 0xFF) << 24);

                int totalRead = nextLen;
                while (start != -1 && totalLen == nextLen && totalLen != -1 && totalLen != 0 && rcv >= 0 && totalRead < getMemorySize() - getReserveSize() && !serial.isFinished() && !serial.isFinished()) {
                    end = start + totalLen;
                    parseDive(end, totalLen);
                    nextLen = getNextDiveOffset(end);
                    start = end - nextLen;
                    start = wrap(start);
                    nextLen = getNextDiveOffset(start);
                    if (nextLen == -1 || nextLen == 0)
                        break;
                    totalRead += nextLen;

                    start = start - nextLen;
                    start = wrap(start);
                    totalLen = (memory[wrap(start + 0)] & 0xFF)
                            + ((memory[wrap(start + 1)] & 0xFF) << 8)
                            + ((memory[wrap(start + 2)] & 0xFF) << 16)
                            + ((memory[wrap(start + 3)] & 0xFF) << 24);
                }

                if( rcv <= 0 ){
                    result = 9509;
                    dumpMemory(memory, 0, this.getMemorySize());
                    return result;
                }
            }
            else {
                boolean isSpecialFirmwareSupportedForNonFirmwareDownload = model == DEVICE_ICONAIR || model == DEVICE_QUADAIR || model == DEVICE_ICONHD;
                if ( isSpecialFirmwareSupportedForNonFirmwareDownload && fromdate == 0) {
                    while (memoff < this.getBlockSize() + findLatestDive &&
                            rcv >= 0 &&  !serial.isFinished() && !isFirmwareMode()) {
                        rcv = this.readData( memoff, memoff , this.memory, this.getBlockSize());
                        serial.getLogger().setProgress(100 * memoff / this.getMemorySize());
                        memoff += this.getBlockSize();
                    }
                    int nextLen;
                    int start;
                    int totalLen;
                    int totalRead;
                    if( rcv >= 0 ) {
                        nextLen = getNextDiveOffset(findLatestDive);
                        start = wrap(findLatestDive - nextLen);
                        if(start > memoff) {
                            while (memoff < getMemorySize() && rcv >= 0 &&  !serial.isFinished() && !isFirmwareMode()) {
                                rcv = this.readData(memoff, memoff, this.memory, this.getBlockSize());
                                serial.getLogger().setProgress(100 * memoff / this.getMemorySize());
                                memoff += this.getBlockSize();
                            }
                        }

                        totalLen = memory[wrap(start+0)] & 0xFF |
                                (memory[wrap(start+1)] & 0xFF) << 8 |
                                (memory[wrap(start+2)] & 0xFF) << 16 |
                                (memory[wrap(start+3)] & 0xFF) << 24;
                        totalRead = nextLen;
                    }
                    else {
                        start = findLatestDive;
                        nextLen = 0;
                        totalLen = 0;
                        totalRead = 0;
                    }

                    int end;
                    while (start != -1 && totalLen == nextLen && totalLen != -1 && totalLen != 0 && rcv >= 0 && totalRead < getMemorySize() - getReserveSize() && !serial.isFinished() && !serial.isFinished()) {
                        end = start + totalLen;
                        parseDive(end, totalLen);

                        start = end - getNextDiveOffset(end);
                        start = wrap(start);
                        nextLen = getNextDiveOffset(start);
                        log("start=0x%X nextLen=%d\n", start, nextLen);
                        if (nextLen == -1 || nextLen == 0)
                            break;

                        totalRead += nextLen;

                        start = start - nextLen;
                        start = wrap(start);
                        if(start > findLatestDive) {
                            while (memoff < getMemorySize() && rcv >= 0 &&  !serial.isFinished() && !isFirmwareMode()) {
                                rcv = this.readData( memoff, memoff , this.memory, this.getBlockSize());
                                if(rcv<0) break;
                                serial.getLogger().setProgress(100 * memoff / this.getMemorySize());
                                memoff += this.getBlockSize();
                            }
                        }

                        totalLen = memory[wrap(start+0)] & 0xFF |
                                (memory[wrap(start+1)] & 0xFF) << 8 |
                                (memory[wrap(start+2)] & 0xFF) << 16 |
                                (memory[wrap(start+3)] & 0xFF) << 24;
                    }

                    if( rcv <= 0 ){
                        result = 9509;
                        dumpMemory(memory, 0, this.getMemorySize());
                        return result;
                    }
                } else {
                    int nextLen = 0;
                    int totalLen = 0;
                    int rc;
                    result = 9509;
                    do {
                        int endBlock = findLatestDive / this.getBlockSize();
                        int adr2 = wrap((endBlock - 1) * this.getBlockSize());
                        this.readData(adr2, adr2, this.memory, this.getBlockSize());
                        bytesRead += this.getBlockSize();
                        adr2 = wrap(this.getBlockSize() * endBlock);
                        rc = this.readData(adr2, adr2, this.memory, this.getBlockSize());
                        bytesRead += this.getBlockSize();
                        serial.getLogger().setProgress(100 * bytesRead / this.getMemorySize());

                        if (rc >= 0) {
                            nextLen = getNextDiveOffset(findLatestDive);
                            if (nextLen == -1 || nextLen == 0) {
                                result = 9500;
                                break;
                            }
                            findLatestDive = wrap(findLatestDive - nextLen);
                            int startBlock = findLatestDive / this.getBlockSize();
                            log("start=0x%X nextLen=%d startBlock=%d endBlock=%d\n", findLatestDive, nextLen, startBlock, endBlock);
                            // a dive that wraps around reads up to the end of the memory first
                            int lastBlock = startBlock > endBlock ? this.getMemorySize() / this.getBlockSize() : endBlock;
                            for (int adr = this.getBlockSize() * startBlock; adr < this.getBlockSize() * lastBlock && rc >= 0 && !serial.isFinished() && !isFirmwareMode(); adr += this.getBlockSize()) {
                                rc = this.readData(adr, adr, this.memory, this.getBlockSize());
                                bytesRead += this.getBlockSize();
                                serial.getLogger().setProgress(100 * bytesRead / this.getMemorySize());
                                log("totalRead(1)=0x%X memAdr=0x%X\n", bytesRead, adr);
                            }

                            if (startBlock > endBlock) {
                                for (int adr = this.getReserveSize(); adr < this.getBlockSize() * endBlock && rc >= 0 && !serial.isFinished() && !isFirmwareMode(); adr += this.getBlockSize()) {
                                    rc = this.readData(adr, adr, this.memory, this.getBlockSize());
                                    bytesRead += this.getBlockSize();
                                    serial.getLogger().setProgress(100 * bytesRead / this.getMemorySize());
                                    log("totalRead(2)=0x%X memAdr=0x%X\n", bytesRead, adr);
                                }
                            }

                            totalLen = memory[wrap(findLatestDive + 0)] & 0xFF
                                    | (memory[wrap(findLatestDive + 1)] & 0xFF) << 8
                                    | (memory[wrap(findLatestDive + 2)] & 0xFF) << 16
                                    | (memory[wrap(findLatestDive + 3)] & 0xFF) << 24;
                            log("start=0x%X nextLen=%d totalLen=%d\n", findLatestDive, nextLen, totalLen);
                            result = 9500;
                            if (totalLen <= 0 || totalLen == -1 || totalLen != nextLen || this.checkDive(findLatestDive + totalLen, totalLen, fromdate) == -1)
                                break;
                        }
                    } while (rc >= 0 && findLatestDive != -1 && totalLen == nextLen && totalLen != -1 && totalLen != 0 && bytesRead < this.getMemorySize() && !serial.isFinished());
                }
            }
        } else {
            result = 9509;
        }

        dumpMemory(this.memory, 0, this.getMemorySize());
        return result;
    }
    
    @Override
    public boolean hasTankInfo() {
        return this.hasTankData;
    }
    
    @Override
    public boolean hasTankPressureInfo() {
        return this.hasTankPressure;
    }
    
    public int getNextDiveOffset(int logIsoStart) {
        int rc = (memory[wrap(logIsoStart - headerOffset+2)] & 0xFF) + ((memory[wrap(logIsoStart - headerOffset+3)] & 0xFF) << 8);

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
    public int getPrepareMessageId() {
        if (this.serial.isPending())
            return R.string.dlg_preparebluetoothle;

        return R.string.dlg_preparemarespuckpro;
    }
    
    @Override
    public int getEnabledFlag() {
        return this.enabled ? 1 : 0;
    }
    
    public int checkDive(int logIsoStart, int diveSize, int fromdate) {
        int rc = -1;
        
        if (diveSize < 0) {
            return -1;
        }
        
        dateStamp.year = ((memory[wrap(logIsoStart - headerOffset+15)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset+14)] & 0xFF);
        if (dateStamp.year == 0xFFFF) 
            return -1;
        
        dateStamp.year += 1900;
        dateStamp.month = ((memory[wrap(logIsoStart - headerOffset+13)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset+12)] & 0xFF) + 1;
        dateStamp.day = ((memory[wrap(logIsoStart - headerOffset+11)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset+10)] & 0xFF);
        dateStamp.hour = ((memory[wrap(logIsoStart - headerOffset+7)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset+6)] & 0xFF);
        dateStamp.minute = ((memory[wrap(logIsoStart - headerOffset+9)] & 0xFF) << 8) + (memory[wrap(logIsoStart - headerOffset+8)] & 0xFF);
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
        return BaseDriver.format("%d", sn);
    }
    
    @Override
    public int readData(int offset, int realAdr, byte[] memory, int len) {
        int bytes = 0, k = 0, totalLen = 0;
        
        do {
            rxBuffer[0] = 0;
            rxBuffer[len + 0] = 0;
            if( bytes < 0 ) {
                this.pause(30);
            }
            sendRequest(offset, len);
            k++;
            int emptyReads = 0;
            totalLen = 0;
            do {
                bytes = this.serial.readBytes(this.readBuffer, this.readBuffer.length);
                if (bytes >= 0) {
                    synchronized (this.readBuffer) {
                        for (int i = 0; i < bytes; i++) {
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
            while ((totalLen < len + 0 + 1) && (emptyReads <= maxEmptyReads) && !this.serial.isFinished());
            if( bytes < 0){
                this.serial.flush();
            }
        }
        while (((totalLen <= 12) || (this.rxBuffer[len + 0] != (byte)0xEA)) && (k <= maxAttempts) && !this.serial.isFinished());
        
        if ((this.serial.isFinished() || this.rxBuffer[len + 0] != (byte)0xEA) || (totalLen <= 12)) {
            return -1;
        }

        for (k = 0; (k < totalLen) && (k < len); ++k) {
            if (realAdr + k >= this.getMemorySize()) return k;
            memory[realAdr + k] = rxBuffer[0 + k];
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
                return BaseDriver.format("Model %d, %d", model, serial);
            }
        }

        return BaseDriver.format(pattern, this.formatSerial(serial));
    }
    
    @Override
    public int getProtocolVersion() {
        return 2;
    }
    
    @Override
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
    
    @Override
    public boolean supportsProfile() {
        return true;
    }
    
    @Override
    public int getMemorySize() {
        return this.memorySize;
    }
    
    public int getHeaderAddress() {
        return 0x2001;
    }
    
    public int getDataAddress() {
        return 0x3001;
    }
}
