/*
 * Downloads dive logs from a family of dive computers and turns the downloaded memory image into
 * DiveRecord objects. The image comes from the PortReader link, or from a dump file in test mode.
 * downloadDives fills the shared data buffer and sets modelId and serial, then selectLayout
 * chooses a header size, a RecordLayout of field offsets and a TableEntry decoding table. The scan
 * loop looks for a four-byte dive marker and hands each dive to parseDive. parseDive reads the
 * header through currentLayout, then walks the sample stream and builds depth, temperature, tank
 * and pressure state, which it emits through the base class's sample and profile methods.
 * hasTanks, hasSurfaceTemp and profileInterval are instance state: downloadDives resets the flags
 * and parsing updates all three.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.PortReader;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UwatecDownloader extends DiveComputerBase {

  public int getExtraBytes() {
    return 0;
  }

  /**
   * Used only outside test mode: downloadDives takes readiness, the download itself, the data
   * length (getTimeout), the model (getBaudRate) and the serial (getDataBits) from it, and
   * parseDive takes two timestamp reference values (getParity, getStopBits).
   */
  public PortReader link;
  public boolean hasTanks = false;
  public boolean hasSurfaceTemp = false;
  public boolean metric = true;
  public boolean usbMode = false;

  public int headerLength = 0;
  /**
   * Step added to the running sample time for each emitted sample; parseDive sets it to 1 for
   * dives whose flags mark the new table format and to 4 otherwise.
   */
  public int profileInterval= 4;


  @Override
  public int getInterfaceCode() {
    return 9511;
  }

  public int getPrefixLength() {
    return 4;
  }

  @Override
  public String getFilePrefix() {
    return "Uwatec_All_";
  }

  public int getReadDelay() {
    return 0;
  }

  @Override
  public int getBaudRate() {
    return 115200;
  }

  public int getSkipBytes() {
    return 0;
  }

  @Override
  public boolean needsReadback() {
    return true;
  }

  @Override
  public int getPreparationMessageId() {
    return R.string.dlg_prepareuwatec;
  }

  public int getProfileInterval() {
    return profileInterval;
  }

  /**
   * Byte offsets of header fields, counted from the start of a dive record (its marker). Readers
   * treat an offset of zero or less as an absent field.
   */
  public class RecordLayout {
    public int utcOffset;
    public int depthOffset;
    public int durationOffset;
    public int surfaceIntOffset;
    public int tempOffset;
    public int tankOffset;
    public int ppo2Offset;
    public int heartRateOffset;
    public int maxHeartRateOffset;
    public int minHeartRateOffset;
    public int tankPressureOffset;
    public int tankPressure2Offset;
    public int surfaceTempOffset;
    public int flagsOffset;

    public RecordLayout(int utc, int depth,
        int duration, int temp, int stemp,
        int tank, int sinterval,
        int ppo2, int tankCount,
        int tankp1, int tankp2,
        int dflags,
        int hr_offset) {
      this.utcOffset = utc;
      this.depthOffset = depth;
      this.durationOffset = duration;
      this.tempOffset = temp;
      this.surfaceTempOffset = stemp;
      this.tankOffset = tank;
      this.surfaceIntOffset = sinterval;
      this.ppo2Offset = ppo2;
      this.tankPressureOffset = tankp1;
      this.tankPressure2Offset = tankp2;
      this.flagsOffset = dflags;
      // Heart-rate values sit in three consecutive bytes: for layout36 (34), the average is at 34,
      // the maximum at 35 and the minimum at 36. Without a positive offset all three become -1, so
      // the checks in parseDive skip them.
      if (hr_offset > 0) {
        this.heartRateOffset = hr_offset;
        this.maxHeartRateOffset = hr_offset + 1;
        this.minHeartRateOffset = hr_offset + 2;
      } else {
        this.heartRateOffset = -1;
        this.maxHeartRateOffset = -1;
        this.minHeartRateOffset = -1;
      }
    }
  } ;

  /**
   * One row of a sample decoding table. parseDive switches on type. It consumes bitPos prefix
   * bits, keeps or drops the leftover bits of a partial byte according to skipFlag, and appends
   * extraBytes whole bytes as payload. argument picks absolute versus delta handling, and bitFlag
   * serves as a tank index or a table-number slot.
   */
  public class TableEntry {
    public int type;
    public int argument;
    public int bitFlag;
    public int bitPos;
    public int skipFlag;
    public int extraBytes;

    public TableEntry(int t, int a, int b, int bp, int sf, int eb) {
      this.type = t;
      this.argument = a;
      this.bitFlag = b;
      this.bitPos = bp;
      this.skipFlag = sf;
      this.extraBytes = eb;
    }
  } ;


  /**
   * Layout per model group; selectLayout maps model ids to these, and several models share one
   * layout or table.
   */
  public RecordLayout layout16 = new RecordLayout(-1, 18, 20, 22, -1, 24, 26, 32, 1, -1, -1, 0x30, -1);
  public RecordLayout layout20 = new RecordLayout(-1, 18, 20, 22, -1, 24, 26, 44, 1, 30, 32, 0x3a, -1);
  public RecordLayout layout28 = new RecordLayout(-1, 18, 20, 22, -1, 28, 24, 58, 1, 34, 36, 0x5a, -1);
  public RecordLayout layout24 = new RecordLayout(-1, 18, 20, 22, -1, 28, 24, 58, 3, 34, 36, 0x5a, -1);
  public RecordLayout layout18 = new RecordLayout(16, 22, 24, 26, 28, 30, 34, 40, 1, -1, -1, 0x34, -1);
  public RecordLayout layout19 = new RecordLayout(16, 22, 26, 30, 32, 34, 40, 46, 3, -1, -1, 0x3c, -1);
  public RecordLayout layout36 = new RecordLayout(16, 22, 26, 30, 32, 44, 38, 66, 3, 56, 50, 0x5c, 34);
  public RecordLayout layout40 = new RecordLayout(16, 22, 26, 30, 32, -1, 38, -1, -1, -1, -1, 0x44, 34);

  public TableEntry[] table16 = new TableEntry[] {};
  public TableEntry[] table18 = new TableEntry[] {};
  public TableEntry[] table20 = new TableEntry[] {};
  public TableEntry[] table24 = new TableEntry[] {};
  public TableEntry[] table40 = new TableEntry[] {};

  /**
   * Set together by selectLayout and read by parseDive; parseDive may switch them mid-scan when a
   * record's flag byte shows the other table format.
   */
  public RecordLayout currentLayout = null;
  public TableEntry[] currentTable = null;
  public int entryCount = 0;
  public int headerSize = 0;
  public int dataLength = 0;
  public int modelId = 0;
  public int serial = 0;

  /**
   * The base class gets null; the serial driver goes into the inherited port field, whose logger
   * reports progress during parsing.
   */
  public UwatecDownloader(PortReader lnk, SerialDriver drv) {
    super(null);
    link = lnk;
    port = drv;
    setComputerName("Scubapro-Uwatec-Subgear Galileo,Aladin,Smart (with USB-IrDA adapter)");
  }

  public boolean isUsbMode() {
    return usbMode;
  }

  public void setMetric(boolean value) {
    metric = value;
  }

  /**
   * Records the requested buffer length before the base class allocates data.
   */
  @Override
  public void allocateData(int h) {
    headerLength = h;
    super.allocateData(h);
  }

  public boolean hasSurfaceTempFlag() {
    return hasSurfaceTemp;
  }

  /**
   * Returns the link or test status unchanged unless it is 9500; after 9500 the result stays 9500
   * only if a layout was selected, otherwise 9509.
   */
  @Override
  public int downloadDives(int timestamp) {
    int status;
    int result = 9509;
    // Read memory
    usbMode = false;
    hasTanks = false;
    hasSurfaceTemp = false;
    if (isTestMode()) {
      String testFile = "Uwatec_All_V5.2b15_201008164039.bin";
      modelId = 25;
      modelId = 66;
      //fake select model
      selectLayout(modelId);
      //read file
      dataLength = (int) new File(getDataDirectory()+testFile).length();
      status = 9509;
      // Any exception while reading the dump leaves status at 9509, so no dives are parsed.
      try {
        allocateData(dataLength);
        openDumpFile(testFile);
        readDumpFile(data, 0, dataLength);
        modelId = readUInt32(data, 0);
        serial = readUInt32(data, 4);
        computerName = format("",serial);
        closeDumpFile();

        status = 9500;
      } catch(Exception e) {
        // the failure status is kept
      }
    } else {
      usbMode = link.isReady();
      // Only a timestamp above 631152000 reaches the link, moved forward by 60: 700000000 becomes
      // 700000060, and anything at or below the threshold becomes 0.
      timestamp = (timestamp > 631152000 && timestamp > 0) ? (timestamp + 60) : 0;
      status = link.readInto(this, data, timestamp);
      dataLength = link.getTimeout();

      modelId = link.getBaudRate();
      serial = link.getDataBits();
      computerName = format("",serial);
      // Writes model and serial as four little-endian bytes each, the same eight-byte prefix that
      // test mode reads back at offsets 0 and 4.
      writeDump(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(modelId).array(),0,4);
      writeDump(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(serial).array(),0,4);
      log("model=%d, serial=%d, len=%d\n", modelId, serial, dataLength);
    }
    if (status == 9500) {
      selectLayout(modelId);
      if (currentLayout != null ) {
        // parse dive 
        int pos = 0;
        port.getLogger().setTitle(R.string.dlg_processing_dive);
        port.getLogger().setProgress(pos);
        // The bound pos < data.length-4 keeps the four-byte marker comparison inside the buffer.
        while (dataLength >= 8 && pos < dataLength && pos < data.length-4) {
          if ((data[pos] == (byte) 0xa5) && (data[pos + 1] == (byte) 0xa5) && (data[pos + 2] == (byte) 0x5a) && (data[pos + 3] == (byte) 0x5a)) {
            // parseDive returns how far to advance, so a record that cannot be parsed is still
            // skipped as a whole or by its marker.
            pos += parseDive(pos, modelId);
            // Percent of the buffer scanned: pos 500 in a 1004-byte buffer gives 500*100/1000 =
            // 50.
            port.getLogger().setProgress(pos * 100 / (data.length - 4));
          } else {
            pos++;
          }
        }
        result = status;
      }
      // Writes the whole image to the dump after parsing, following the eight-byte prefix written
      // earlier.
      writeDump(data,0,link.getTimeout());
      status = result;
    }
    return status;
  }

  @Override
  public boolean isAborted() {
    return hasTanks;
  }

  /**
   * Clears the selection first, then fills it from the model id. Unlisted ids fall back to
   * layout18 with header 0x74, the same header size as model 19.
   */
  public final void selectLayout(int modelId) {
    currentLayout = null;
    currentTable = null;
    entryCount = 0;
    headerSize = 0;
    switch (modelId) {
    case 16:
      headerSize = 0x5c;
      currentLayout = layout16;
      currentTable = table16;
      entryCount = table16.length;
      break;
    case 18:
      headerSize = 0x6c;
      currentLayout = layout18;
      currentTable = table18;
      entryCount = table18.length;
      break;
    case 24:
      headerSize = 0x84;
      currentLayout = layout24;
      currentTable = table24;
      entryCount = table24.length;
      break;
    case 28:
      headerSize = 0x84;
      currentLayout = layout28;
      currentTable = table24;
      entryCount = table24.length;
      break;
    case 20:
      headerSize = 0x64;
      currentLayout = layout20;
      currentTable = table20;
      entryCount = table20.length;
      break;
    case 19:
      headerSize = 0x74;
      currentLayout = layout19;
      currentTable = table18;
      entryCount = table18.length;
      break;
    case 17:
    case 21:
    case 32: // meridian
    case 36: // chromis
    case 38: // Mantis 2
    case 34: // aladin square
      headerSize = 0x98;
      currentLayout = layout36;
      currentTable = table40;
      entryCount = table40.length;
      break;
    case 25: // Galileo 16 tissue
    case 23: // sport matrix
    case 37:
    case 40:
    case 50:
    case 66: // galileo hud
      headerSize = 0x54;
      currentLayout = layout40;
      currentTable = table40;
      entryCount = table40.length;
      break;
    default:
      headerSize = 0x74;
      currentLayout = layout18;
      currentTable = table18;
      entryCount = table18.length;
      break;
    }
  }

  /**
   * Returns 1 for metric units and 0 otherwise.
   */
  public int getUnitFlag() {
    return metric ? 1 : 0;
  }

  public int getHeaderLength() {
    return headerLength;
  }

  /**
   * Unknown ids become "Model N", and ids 37, 40 and 50 get an empty name. The serial is appended
   * only when it is positive.
   */
  @Override
  public String getModelName(int model, int serial) {
    String m = "";
    switch (model) {
    case 16:
      m = "Smart Pro";
      break;
    case 17:
      m = "Galileo";
      break;
    case 18:
      m = "AladinTec";
      break;
    case 19:
      m = "AladinTec 2G";
      break;
    case 20:
      m = "Smart Com";
      break;
    case 21:
      m = "Aladin 2G";
      break;
    case 23:
      m = "Aladin Sport Matrix";
      break;
    case 24:
      m = "Smart Tec";
      break;
    case 25:
      m = "Galileo 16-tissue";
      break;
    case 28:
      m = "Smart Z";
      break;
    case 32:
      m = "Meridian";
      break;
    case 34:
      m = "Aladin Square";
      break;
    case 36:
      m = "Chromis";
      break;
    case 38:
      m = "Mantis 2";
      break;
    case 37:
    case 40:
    case 50:
      m = "";
      break;
    case 66: // galileo hud
    m = "Galileo HUD";
    break;
    default:
      m = format("Model %d", model);
      break;
    }
    if (serial > 0) {
      return format("Scubapro-Uwatec %s %d", m, serial);
    } else {
      return format("Scubapro-Uwatec %s", m);
    }
  }

  /**
   * Counts leading one bits, most significant bit first, across len bytes starting at offset, and
   * returns the position of the first zero bit. 0xE0 gives 3, and 0xFF followed by 0x7F gives 8.
   * Returns -1 if every bit is one.
   */
  public final int findFirstZeroBit(int offset, int len) {
    int b, id = 0;
    int pos = offset;
    for (int i = 0; i < len; i++) {
      b = data[pos++] & 0xff;
      for (int j = 0; j < 8; j++) {
        if ((b & (1 << (7 - j))) == 0) {
          return id;
        } else {
          id++;
        }
      }
    }
    return -1;
  }

  /**
   * Parses one dive whose marker sits at offset and returns the number of bytes the scan should
   * advance. Bytes 4 to 7 hold the record length.
   */
  public final int parseDive(int offset, int modelId) {
    int length = readUInt32(data, offset + 4);
    // A zero or negative length moves past the marker alone.
    if (length <= 0) {
      return 4;
    }
    // A record longer than the data left, or shorter than the header, is skipped whole without
    // creating a dive.
    if (length > dataLength - offset || length > data.length - offset || length < headerSize) {
      return length;
    }
    int endDive = offset + length;
    // The top two bits of byte 43 switch between models 17 and 25, which have different layouts
    // and header sizes (0x98 and 0x54).
    boolean hasNewTable = (data[offset + 43] & 0xc0) != 0;
    if (modelId == 17 && hasNewTable) {
      selectLayout(25);
      modelId = 25;
    } else if (modelId == 25 && !hasNewTable) {
      selectLayout(17);
      modelId = 17;
    }
    // Checked again because the reselection above may have enlarged headerSize.
    if (length < headerSize) {
      return length;
    }
    int timestamp;
    DiveRecord dive = new DiveRecord();
    dive.computer = getModelName(modelId, serial);
    // read timestamp
    if (modelId == 16 || modelId == 20 || modelId == 24 || modelId == 28) {
      timestamp = readUInt32(data, offset + 8);
      timestamp = link.getParity() - ((link.getStopBits() - timestamp) / 2);
    } else {
      timestamp = (readUInt32(data, offset + 8) / 2) + 631152000;
      // store UTC offset to header
      if (currentLayout.utcOffset > 0) {
        // The offset byte is a signed Java byte in steps of 15 minutes: -4 gives -60 minutes, and
        // the timestamp moves by -3600 seconds to local time.
        dive.UTCoffset = 15 * data[offset + currentLayout.utcOffset];
        timestamp += dive.UTCoffset * 60;  //local time
      }
    }
    DateTime t = TimeUtil.splitTimestamp(timestamp);
    dive.year = t.year;
    // DiveRecord holds a zero-based month.
    dive.month = t.month - 1;
    dive.day = t.dayOfMonth;
    dive.hour = t.hour;
    dive.minute = t.minute;
    // The flag word decides the table format: bit 0x200 for model 19, bit 0x80 for the others, and
    // never for model 18. A dive in the new format is stored as a freedive with seconds and
    // sampled every 1 instead of every 4.
    int options = readUInt32(data, offset + currentLayout.flagsOffset);
    boolean newTable = false;
    if (modelId == 18) {
      newTable = false;
    } else if (modelId == 19) {
      newTable = ((options & 0x200) != 0);
    } else {
      newTable = ((options & 0x80) != 0);
    }
    profileInterval = newTable ? 1 : 4;
    if (newTable) {
      dive.second = t.second;
      dive.diveType = DiveRecord.FREEDIVE;
    }
    // Bit 0x100000 marks salt water, and depths are divided by its gravity of 1.025: a raw 2050
    // gives 20.5 / 1.025 = 20.0.
    dive.water = ((options & 0x100000) != 0) ? DiveRecord.WATER_SALT : DiveRecord.WATER_FRESH;
    float gravity = (dive.water == DiveRecord.WATER_SALT) ? 1.025f : 1.0f;
    dive.maxDepth = readUInt16(data, offset + currentLayout.depthOffset);
    dive.maxDepth /= 100.0f;
    dive.maxDepth /= gravity;
    // These models store an average depth right after the maximum depth. The excluded models, like
    // new-table dives, get an average computed from the samples after the loop.
    if (modelId != 16 && modelId != 20 && modelId != 24 && modelId != 28 && modelId != 18) {
      dive.avgDepth = readUInt16(data, offset + currentLayout.depthOffset + 2);
      dive.avgDepth /= 100.0f;
      dive.avgDepth /= gravity;
    }
    dive.duration = readUInt16(data, offset + currentLayout.durationOffset);
    dive.surfaceInt = readUInt16(data, offset + currentLayout.surfaceIntOffset);
    int temperature = readUInt16(data, offset + currentLayout.tempOffset);
    //read negative temperatures
    dive.tempBottom = ((temperature & 0x8000) != 0) ? temperature - 65536 : temperature;
    dive.tempBottom /= 10.0f;
    // surface temperature is different in diffecent dive computers
    if (currentLayout.surfaceTempOffset > 0) {
      hasSurfaceTemp = true;
      int surfaceTemperature = readUInt16(data, offset + currentLayout.surfaceTempOffset);
      //read negative surface temperatures
      dive.tempSurface = ((surfaceTemperature & 0x8000) != 0) ? surfaceTemperature - 65536 : surfaceTemperature;
      dive.tempSurface /= 10.0f;
    }
    // heart rate
    if (currentLayout.heartRateOffset > 0) {
      dive.avgHeartRate = data[offset + currentLayout.heartRateOffset] & 0xff;
      dive.maxHeartRate = data[offset + currentLayout.maxHeartRateOffset] & 0xff;
      dive.minHeartRate = data[offset + currentLayout.minHeartRateOffset] & 0xff;
    }
    // Clears the base-class sample buffers so this dive's profile starts empty.
    resetProfile();
    TankInfo tank = null;
    // Old-format dives keep one tank in the header; its oxygen value and pressures (in 1/128
    // units, so 25600 is 200) are read into the tank created with the ppO2 field.
    if (!newTable) {
      if (currentLayout.ppo2Offset > 0) {
        tank = new TankLabelFormatter();
        dive.tanks.add(tank);
        tankList.add(tank);
        dive.maxPPO2 = readUInt16(data, offset + currentLayout.ppo2Offset);
        dive.maxPPO2 /= 1000.0f;
      }
      if (currentLayout.tankOffset > 0) {
        tank.oxygenPercent2 = data[offset + currentLayout.tankOffset] & 0xff;
      }
      if (currentLayout.tankPressureOffset > 0) {
        hasTanks = true;
        tank.startPressure = readUInt16(data, offset + currentLayout.tankPressureOffset);
        tank.startPressure /= 128f;
      }
      if (currentLayout.tankPressure2Offset > 0) {
        hasTanks = true;
        tank.endPressure = readUInt16(data, offset + currentLayout.tankPressure2Offset);
        tank.endPressure /= 128f;
      }
    } else {
      int pos = offset + 0x32;
      readUInt16(data, pos);
      pos += 2;
      readUInt16(data, pos);
      pos += 2;
      readUInt16(data, pos);
    }
    // The dive is added before its samples are decoded; later field writes still reach it because
    // the list holds the same object.
    dives.add(dive);

    // tableCount is one more than the largest bitFlag among type-7 entries, which sizes
    // tableNumbers so every such entry has a slot.
    int tableCount = 0; // last table
    for (int i = 0; i < entryCount; i++) {
      if ((currentTable[i].type == 7) && (currentTable[i].bitFlag >= tableCount)) {
        tableCount = currentTable[i].bitFlag + 1;
      }
    }

    int time = 0;
    double depth = 0;
    double temp = 0;
    // -300 marks "no value yet" for minDepth and lastDepth, and the minimum update below tests for
    // it.
    double minDepth = -300;
    double maxDepth = 0;
    double lastDepth = -300;
    double startDepth = 0;
    int lastId = 0;
    int activeTank = 0;
    int pressure = 0;
    int ignore = 0;
    boolean firstSample = true;
    boolean hasDepth = false;
    int repeats = 0;
    int id = 0;
    int bitOffset, type, bitNumber;
    int bitData = 0;
    int bitCount;
    char[] tableNumbers = new char[tableCount];
    int maxPressure = 0;
    int skinTemperature=255;
    boolean hasSkinSample = false;
    boolean hasTankSample = false;
    int sessionDiveNum = 1;
    dive.maxSkinTemp = 0;
    dive.minSkinTemp = 255;

    // The sample stream starts right after the model's header.
    offset += headerSize;

    log(" hdr:%d offset:%d endDive:%d\n", headerSize, offset, endDive);

    while (offset < endDive) {
      // The listed models encode the table index in a control byte read by getTableIndex; the
      // others encode it as a run of leading one bits.
      if (modelId != 17 &&
          modelId != 25 &&
          modelId != 50 &&
          modelId != 21 &&
          modelId != 23 &&
          modelId != 32 &&
          modelId != 34 &&
          modelId != 36 &&
          modelId != 38 &&
          modelId != 66 &&
          modelId != 40 &&
          modelId != 37
          ) {
        id = findFirstZeroBit(offset, endDive - offset);
      } else {
        id = getTableIndex(data[offset] & 0xff);
      }
      // An index outside the table skips two bytes and tries again.
      if (id < 0 || id >= entryCount) {
        log("id(%d) >= entries(%d)\n", id, entryCount);
        offset += 2;
        continue;
      }
      // The entry's bitPos prefix bits are consumed: whole bytes are skipped and the remaining
      // bits of the current byte become the top of the payload, unless skipFlag drops them. With
      // bitPos 10, one byte is skipped, two bits are dropped, and the low six bits (mask 0x3F) are
      // kept.
      bitOffset = currentTable[id].bitPos;
      offset += bitOffset / 8;
      bitOffset = bitOffset % 8;
      bitCount = 0;
      bitData = 0;
      if (bitOffset > 0) {
        bitCount = 8 - bitOffset;
        bitData = data[offset] & (0xff >> bitOffset) & 0xff;
        if (currentTable[id].skipFlag != 0) {
          bitData = 0;
          bitCount = 0;
        }
        offset++;
      }
      // A payload that would run past the record ends parsing of this dive; 4 is returned so the
      // scan resumes after the marker.
      if (offset + currentTable[id].extraBytes > endDive) {
        log("offset:%d id:%d table[id].extrabytes:%d\n", offset, id, currentTable[id].extraBytes);
        return 4;
      }
      // Whole payload bytes are appended big-endian below any leftover bits.
      for (int i = 0; i < currentTable[id].extraBytes; i++) {
        bitData = (bitData << 8) + (data[offset] & 0xff);
        offset++;
        bitCount += 8;
      }
      // bitNumber is the payload read as a signed bitCount-bit value, used by the delta and
      // absolute cases below.
      bitNumber = extractBits(bitData, bitCount);
      type = currentTable[id].type;
      switch (type) {
      case 0:
        // The high byte is a 7-bit signed temperature delta in quarter degrees, and the low byte a
        // signed depth delta in fiftieths. With 0x41FE, 0x41 becomes 65-128 = -63 (-15.75), and
        // 0xFE becomes -2 (-0.04).
        int value = (bitData >> 8) & 0xff;
        if ((value & 0x40) != 0) {
          value -= 128;
        }
        temp += value / 4.0;
        value = bitData & 0xff;
        if ((value & 0x80) != 0) {
          value -= 256;
        }
        depth += value / 50.0;
        repeats = 1;
        break;
      case 1:
        break;
      case 2:
        // Argument 0 adds a delta, otherwise the value is absolute; both are in steps of 2.5
        // units.
        if (currentTable[id].argument == 0) {
          lastDepth += bitNumber / 2.5;
        } else {
          lastDepth = bitNumber / 2.5;
        }
        break;
      case 3: // tank id
        if (!newTable) {
          if (currentTable[id].argument != 0) {
            // These models pack the tank number in the top four payload bits and an absolute
            // quarter-degree temperature in the low twelve. Other models take the tank from the
            // table entry.
            if (modelId == 25 || modelId == 23 || modelId == 50 || modelId == 66 || modelId == 37 || modelId == 40) {
              activeTank = (bitData & 0xf000) >> 12;
              temp = (bitData & 0xfff) / 4.0;
            } else {
              activeTank = currentTable[id].bitFlag;
              if (activeTank == 0) {
                temp = bitNumber / 4.0;
              }
            }
          } else {
            if (activeTank == 0) {
              temp += bitNumber / 4.0;
            }
          }
          // Only tanks already present in the dive are appended to tankList.
          if (activeTank < dive.tanks.size()) {
            tankList.add(dive.tanks.get(activeTank));
          }
        }
        break;
      case 4: // depth
        // Depth is in fiftieths. The first absolute depth becomes startDepth, so later samples are
        // relative to it, and it also enables sample output through hasDepth.
        if (currentTable[id].argument == 0) {
          depth += bitNumber / 50.0;
        } else {
          depth = bitNumber / 50.0;
          if (firstSample) {
            firstSample = false;
            startDepth = depth;
          }
          hasDepth = true;
        }
        repeats = 1;
        break;
      case 5: // tank pressure
        // An absolute pressure takes the raw payload and enables pressure samples; a delta adds
        // the signed value.
        if (currentTable[id].argument != 0) {
          hasTankSample = true;
          pressure = bitData;
        } else {
          pressure += bitNumber;
        }
        break;
      case 6:
        break;
      case 7:
        // Bit 1 in table-number slot 0 flags the next emitted sample as ignored.
        ignore = (currentTable[id].bitFlag == 0 && (bitData & 2) != 0) ? 1 : 0;
        tableNumbers[currentTable[id].bitFlag] = (char) bitData;
        break;
      case 8:
        // The payload sets how many samples the current state is emitted for.
        repeats = bitData;
        break;
        // Additional info type 09
      case 9:
        Log.i("scubapro",format("APNEA_DIVE off=%d time=%d:%02d", offset, time/60, time%60));
        // An eight-byte block holding heart-rate bytes at positions 5 to 7; bitNumber temporarily
        // holds the block start.
        bitNumber = offset;
        offset += 8;
        if (offset > endDive) {
          log("unknown offset:%d\n", bitNumber);
          return 4;
        }
        dive.avgHeartRate = data[bitNumber+7] & 0xff;
        dive.maxHeartRate = data[bitNumber+5] & 0xff;
        dive.minHeartRate = data[bitNumber+6] & 0xff;
        break;
      // Additional info type 10
      case 10:
        // bitData is the block length in bytes, counted from offset; a zero length, or one that
        // runs past the record, ends this dive.
        if (bitData < 1 || offset+bitData-1 > endDive) {
          log("aux err offset:%d value:%d\n", offset, bitData);
          return 4;
        }

  int subType = (int)data[offset]&0xff;
  if (subType==2) {
    // A seven-bit reading where 127 means no value, stored as 35 minus the reading (5 becomes 30),
    // with the dive's minimum and maximum tracked.
    skinTemperature = (data[offset+1]&0x7f);
    if (skinTemperature!=127) {
      Log.i("scubapro",String.format("AUX_DIVE_INFO type2 time=%d skinTemp=0x%X", time, skinTemperature));
      skinTemperature=35-skinTemperature;
      if (skinTemperature>dive.maxSkinTemp) dive.maxSkinTemp=skinTemperature;
      if (skinTemperature<dive.minSkinTemp) dive.minSkinTemp=skinTemperature;
    }
    hasSkinSample = true;
  } else
    if (subType==0x12) {
        Log.i("scubapro",String.format("AUX_DIVE_INFO type18 time=%d val=%d,%d,%d,%d,%d,%d", time, data[offset+1]&0xff, data[offset+2]&0xff, data[offset+3]&0xff, data[offset+4]&0xff, data[offset+5]&0xff, data[offset+6]&0xff));
    } else
      if (subType==0x14) {
        String s="";
        for (int i=1; i<15; i++) s+=format("",data[offset+i]&0xff);

            Log.i("scubapro",String.format("AUX_DIVE_INFO type20 time=%4d avg=%4d dep=%4d   %s", time, readUInt16(data, offset+3), readUInt16(data, offset+5), s));

            // add old dive:
            dive.diveNumInSession = sessionDiveNum++;
            dive.duration=readUInt16(data, offset+7);
            dive.duration = dive.duration / 60.0f;
            dive.surfaceInt = time-lastId-readUInt16(data, offset+7);
            if (dive.surfaceInt<0) dive.surfaceInt=0;
            dive.surfaceInt=dive.surfaceInt / 60.0f;
            int timestamp2 = timestamp + time;
            timestamp2 -= readUInt16(data, offset+7);
            
            t = TimeUtil.splitTimestamp(timestamp2);
            dive.year = t.year;
            dive.month = t.month - 1;
            dive.day = t.dayOfMonth;
            dive.hour = t.hour;
            dive.minute = t.minute;
            dive.second = t.second;

            int samples = (time - lastId - readUInt16(data, offset+7)) / getProfileInterval() - 2;
            if (samples < 0) samples = 0;

            discardSamples(samples);

            dive.maxDepth=readUInt16(data, offset+5);
            dive.maxDepth /= 100.0f;
            dive.maxDepth /= gravity;
            dive.tempBottom=readUInt16(data, offset+3);
            dive.tempBottom /= 10.0f;

            if (dive.minSkinTemp == 255) dive.minSkinTemp = 0;

            dive.profileInterval = getProfileInterval();
            dive.profile = buildProfile();
            dive.profile2 = buildProfile2();
            if (hasProfile3()) dive.profile3 = buildProfile3();
            if (skinTemperature!=255 && hasProfile10()) {
          dive.profile10 = buildProfile10();
        }
        dive.avgDepth = 0;

            Log.i("scubapro",String.format("start %d:%02d:%02d", dive.hour, dive.minute, dive.second));
            
            dives.add(dive);
// back up current (until now) dive
DiveRecord nextDive = new DiveRecord();
nextDive.set(dive);
nextDive.maxSkinTemp = skinTemperature;
nextDive.minSkinTemp = skinTemperature;
resetProfile();

        t = TimeUtil.splitTimestamp(timestamp2+readUInt16(data, offset+7));
        nextDive.year = t.year;
        nextDive.month = t.month - 1;
        nextDive.day = t.dayOfMonth;
        nextDive.hour = t.hour;
        nextDive.minute = t.minute;
        nextDive.second = t.second;
        
        dive = nextDive;
        lastId = time;
        minDepth = -300;
        maxDepth = 0;

      } else if (subType==0x17) {
    Log.i("scubapro",String.format("AUX_DIVE_INFO type23 time=%d val=%d,%d,%d,%d,%d,%d", time, data[offset+1]&0xff, data[offset+2]&0xff, data[offset+3]&0xff, data[offset+4]&0xff, data[offset+5]&0xff, data[offset+6]&0xff));
  } else
    if (subType==0x18) {
        Log.i("scubapro",String.format("AUX_DIVE_INFO type24 time=%d val=%d,%d", time, data[offset+1]&0xff, data[offset+2]&0xff));
  } else
    if (subType>=32 && subType<=41) {
      // A tank record needs at least 16 bytes. Subtypes 32 to 41 give tank counts 1 to 10, and
      // only the first tank also carries max ppO2.
      if (bitData<16) return 4;
        TankInfo tankInfo = new TankLabelFormatter();
        dive.tanks.add(tankInfo);
        tankInfo.count=subType-32+1;
        tankList.add(tankInfo);
        hasTanks = true;
        tankInfo.oxygenPercent2 = readUInt16(data, offset+1);
        tankInfo.heliumPercent = readUInt16(data, offset+3);
        tankInfo.startPressure = readUInt16(data, offset+5);
        tankInfo.startPressure /= 128.0f;
        tankInfo.endPressure = readUInt16(data, offset+7);
        tankInfo.endPressure /= 128.0f;
        if (subType==32) {
          dive.maxPPO2 = readUInt16(data, offset+9);
          dive.maxPPO2 /= 1000.0f;
        }
  } else {
    Log.i("scubapro",String.format("AUX_DIVE_INFO subtype=%d time=%d val=%d", subType, time, bitData));
  }

        // Skips the rest of the block; the 1 subtracted stands for the subtype byte at offset,
        // counted in bitData.
        offset += bitData - 1;
        break;
      default:
        Log.i("scubapro",String.format("def found type=0x%X",currentTable[id].type));
        break;
      }
      // Emits one sample per repeat and advances time by the interval each time. Nothing is
      // written before the first absolute depth, but time still advances.
      while (repeats != 0) {
        if (hasDepth) {
          // Depth relative to the first absolute depth, never below zero, in tenths and corrected
          // for water type.
          double d = depth - startDepth;
          if (d < 0) {
            d = 0;
          }

          if (newTable) {
            if (d > maxDepth) {
              maxDepth = d;
            }

            // minDepth takes the first real lastDepth or any lower one; minDepth and maxDepth are
            // tracked only for new-table dives.
            if ((lastDepth < minDepth) || ((lastDepth != -300) && (minDepth == -300))) {
              minDepth = lastDepth;
            }
          }
          addSample(
                    (d*10.0) / gravity,
                                 false, ignore);
          addSample(
              lastDepth*10.0,
              temp*10.0,
              activeTank
              );

          if (hasTankSample) {
            if (maxPressure < pressure) {
              maxPressure = pressure;
            }
            addPressureSample(0, 0, pressure);
          }
          if (hasSkinSample) {
            double skin = 0.0;
            if (skinTemperature == 255) skin = 0.0; else skin = (skinTemperature*10.0);
            addPpoSample(skin, 0.0, 0.0);
          }
          // The ignore flag covers just one sample.
          ignore = 0;
        }
        repeats--;
        time += getProfileInterval();
      }
    }

    // These dives have no stored average depth, so it comes from the sample buffers.
    if (newTable || modelId == 16 || modelId == 20 || modelId == 24 || modelId == 28 || modelId == 18) {
      dive.avgDepth = averageDepth();
      dive.avgDepth /= gravity;
    }

    String p1 = buildProfile();
    String p2 = buildProfile2();
    dive.profileInterval = getProfileInterval();
    dive.profile = p1;
    dive.profile2 = p2;

    // 255 is the "no skin reading" start value and is stored as 0.
    if (dive.minSkinTemp == 255) dive.minSkinTemp = 0;

    if (hasProfile3()) dive.profile3 = buildProfile3();
    if (skinTemperature!=255 && hasProfile10()) dive.profile10 = buildProfile10();

    // finishDive runs only for dives that reach the end of their sample stream; early returns
    // leave the dive in the list without it.
    finishDive(dive);

    return length;
  }

  // sign-extends the lowest count bits of i
  public int extractBits(int i, int count) {
    if (count <= 0 || count > 32) {
      return 0;
    }
    // baseNum is the sign bit of the field and mask the bits above it: 0x1F with count 5 gives -1,
    // 0x0F gives 15, and a count of 0 or above 32 gives 0.
    int baseNum = (1 << (count - 1));
    int mask = -1 << count;
    return ((i & baseNum) == baseNum) ? (i | mask) : (i & (~mask));
  }

  /**
   * Maps a control byte to a table index: 0xxxxxxx gives 0, 100xxxxx gives 1, 1111xxxx gives 7
   * plus the low nibble (0xF3 gives 10), and the remaining prefixes give bits 6 to 4 (0xA0 gives
   * 2, 0xE5 gives 6). The 0xe0 and 0xf0 tests must come first because the last branch would also
   * match those bytes.
   */
  public final int getTableIndex(int controlCode) {
    // order is important
    if ((controlCode & 0x80) == 0x00) {
      return 0;
    } else if ((controlCode & 0xe0) == 0x80) {
      return 1;
    } else if ((controlCode & 0xf0) == 0xf0) {
      return (controlCode & 0x0f) + 7;
    } else {
      return (controlCode & 0x70) >> 4;
    }
  }
}
