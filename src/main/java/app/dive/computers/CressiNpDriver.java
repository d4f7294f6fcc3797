/*
 * Downloads and decodes dive logs from the computer, either live over the port or from a dump file
 * in test mode. downloadDives wakes the device and reads an identity reply with serial, model and
 * firmware. It then fetches a dive index with readData, sums an estimated size for each newer dive
 * for progress, and fetches each dive into data just after the index for parseDive. readData has
 * two transports: on a pending port it sends short byte commands and reads 512-byte chunks;
 * otherwise receiveFile runs a framed exchange with CRC-16 checks, ACK and NAK. data, buffer and
 * commandBuffer are overwritten by each step, so calls must stay sequential.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

public class CressiNpDriver extends DiveComputerBase {

  /**
   * Scratch space for incoming frames (a 517-byte data frame fits) and for pending-port chunks;
   * receiveFile's parameter of the same name shadows it, so there it is written this.buffer.
   */
  public byte[] buffer = new byte[1024];

  /**
   * Set directly from setAborted's argument; getProgressMax reports 1 while it is true and 0
   * otherwise.
   */
  public boolean enabled = true;

  /**
   * Running value pushed to the logger; addProgress adds inc * progressNumerator /
   * progressDenominator with integer division, so after setProgress(25, 3584) each 512-byte block
   * adds 3.
   */
  public int progress;
  public int progressNumerator;
  public int progressDenominator;
  /**
   * Holds the date of each index entry and dive header in turn; parseDive's int parameter dt
   * shadows it, so there it is written this.dt.
   */
  public DateTime dt = new DateTime();
  public int model = 0;
  public int serial = 0;
  public int firmwareVersion = 0;
  /**
   * Set from port.isReady() just after the wake-up pulse and returned by supportsSerial.
   */
  public boolean viaFusionIr = false;
  /**
   * Outgoing bytes: a full command frame of size + 8 bytes from sendCommand, the two or three
   * request bytes of readData's pending path, or a single ACK or NAK byte.
   */
  public byte[] commandBuffer = new byte[32];
  /**
   * Filled once by initCrcTable; updateCrc indexes it, so it must exist before any CRC is
   * computed.
   */
  public short[] crc_table = null;

  @Override
  public int getInterfaceCode()
  {
    return port.isPending() ? 0x2529 : super.getInterfaceCode();
  }

  @Override
  public boolean isTestMode()
  {
    return super.isTestMode();
  }

  public final void setProgress(int num, int den)
  {
    progressNumerator = num;
    progressDenominator = den;
  }

  public CressiNpDriver(SerialDriver serialDriver)
  {
    super(serialDriver);

    serialDriver.setReadTimeout(600);

    readBuffer = new byte[1024];

    setComputerName("Cressi Goa, Cartesio");
    // Builds the table now because sendCommand and receiveFrame use it on every exchange.
    initCrcTable();
  }

  @Override
  public String getFilePrefix()
  {
    return "cressi_np_";
  }

  public int getExtraFlags()
  {
    return 0;
  }

  @Override
  public int getRetries()
  {
    return 0;
  }

  public final void sendWakeup()
  {
    // Leaves break cleared and DTR raised after a low, high, low, high sequence with pauses of 30,
    // 3 and 3; downloadDives sends this before asking for the identity reply.
    port.setBreak(false);
    port.setDtr(false);
    pause(30);
    port.setDtr(true);
    pause(3);
    port.setDtr(false);
    pause(3);
    port.setDtr(true);
  }

  // CRC-16 lookup table, polynomial 0x1021
  public final void initCrcTable()
  {
    // Builds an MSB-first CRC-16 table with zero start value: entry i is the CRC of byte i shifted
    // to the top of the register. For i = 1, c is 0x0100 and only at the eighth step does its top
    // bit reach 0x8000, so the entry is 0x1021.
    if (crc_table == null) {
      crc_table = new short[256];
      short i, j;
      short crc, c;
      for (i = 0; i < 256; i++) {
        crc = 0;
        c = (short) (i << 8);
        for (j = 0; j < 8; j++) {
          if (((crc ^ c) & 0x8000) != 0) {
            crc = (short) ((crc << 1) ^ 0x1021);
          }
          else {
            crc = (short) (crc << 1);
          }
          c = (short) (c << 1);
        }
        crc_table[i] = crc;
      }
    }
  }

  public final boolean isNewFirmware()
  {
    // Firmware 166 or later moves the first profile sample by two or four bytes in parseDive.
    return (firmwareVersion >= 166);
  }

  @Override
  public boolean supportsSerial()
  {
    return this.viaFusionIr;
  }

  @Override
  public void setAborted(boolean enabled)
  {
    this.enabled = enabled;
  }

  @Override
  public boolean needsPreparation()
  {
    return !port.isAborted() && !port.isPending();
  }

  public short updateCrc(short crc, char c)
  {
    // Table-driven step: the high byte of crc XOR the data byte, both masked to 8 bits because a
    // char made from a negative byte carries sign bits, picks the entry XORed into crc shifted
    // left by 8.
    short tmp = (short) (crc >> 8);
    short short_c = (short)(0x00ff & ((short)c));
    short idx = (short) ((tmp ^ short_c) & 0xff);
    crc = (short) ((crc << 8) ^ crc_table[idx]);
    return crc;
  }

  public final short computeCrc(byte data[], int offset, int size)
  {
    // Starts from zero and feeds size bytes from offset; a negative offset is moved to 0 and size
    // 0 yields 0.
    short crc = 0;
    char c;
    if (offset < 0) {
      offset = 0;
    }
    for (int i = offset; i < offset + size; i++) {
      c = (char) data[i];
      crc = updateCrc(crc, c);
    }
    return crc;
  }

  public int receiveFrame(byte frame[], int offset, int length)
  {
    int a, b, i, c;
    byte s;
    // The two values start unequal, so a frame that never reaches length bytes fails the check and
    // returns -1.
    short crc_c = 0, crc_r = 1;
    i = 0;
    a = 0;
    // Reads chunks until length bytes arrive, a read returns a negative count, 101 reads pass
    // (pausing 8 after an empty one) or the port finishes; an EOT byte (4) at the frame start
    // returns 1 at once.
    do {
      c = port.readBytes(readBuffer, readBuffer.length);
      if (c > 0) {
        for (b = 0; b < c && i + offset < frame.length; b++) {
          frame[i++ + offset] = readBuffer[b];
          if (frame[offset] == 4) //EOT
            return 1;
        }
      }
      else
        pause(8);
      a++;
    } while (c >= 0 && i < length && a <= 100 && !port.isFinished());
    if (i >= length) {
      if (length > 1) {
        // the CRC sits 2 bytes before the end of long frames, 3 before the end of short ones
        s = (byte) (length > 30 ? 2 : 3);
        try {
          // Frames follow sendCommand's layout of three header bytes, payload and a little-endian
          // CRC. For a 517-byte data frame s is 2, the CRC spans bytes 3 to 514 and is read from
          // 515 (low) and 516 (high); for the 8-byte reply s is 3, bytes 3 and 4 are checked
          // against 5 and 6, and byte 7 is the trailer.
          crc_c = computeCrc(frame, offset + 3, length - 3 - s);
          crc_r = (short) ((frame[offset + i - s + 1] & 0x00ff) << 8);
          crc_r = (short) (crc_r | (frame[offset + i - s] & 0x00ff));
        }
        catch (Exception unused) {
        }
      }
      else {
        // A frame of at most one byte has no CRC, so zero matches the unchanged computed value.
        crc_r = 0;
      }
    }
    // A mismatch or a finished port gives -1; otherwise the requested length is returned, not the
    // count read.
    if (crc_c != crc_r || port.isFinished()) {
      log("crc_c=0x%X crc_r=0x%X\r\n", crc_c, crc_r);
      length = -1;
    }
    return length;
  }

  public int readBytes(byte a[], int offset, int len)
  {
    int total = 0;
    int timeout = 0;
    // tstart is reset on every received chunk, so the timeout means more than 10 units of
    // currentLocalTimestamp without new data; on timeout the partial data is discarded and 0
    // returned.
    int tstart = TimeUtil.currentLocalTimestamp();
    int chunksize = readBuffer.length;
    do {
      int c = port.readBytes(readBuffer, chunksize);
      if (c > 0) {
        tstart = TimeUtil.currentLocalTimestamp();
        for (int i = 0; i < c && total + offset < a.length; i++)
          a[total++ + offset] = readBuffer[i];
      }
      if (TimeUtil.currentLocalTimestamp() > tstart + 10) {
        timeout = 1;
        break;
      }
    } while (total < len && timeout == 0 && !port.isFinished());
    if (timeout == 1)
      total = 0;
    return total;
  }

  public final int readBlock(int offset)
  {
    // Test-mode source of a dive: reads a 2-byte length from the dump into data, rounds length + 2
    // up to whole 512-byte pages and reads the rest. A length of 700 gives 702, rounded to 1024,
    // so 1022 more bytes are read; a zero length or a block passing the end of data returns 0.
    int pageSize = 512;
    if (offset < 0 || offset + 2 > data.length) {
      return 0;
    }
    readDumpFile(data, offset, 2);
    int r = readUInt16(data, offset);
    if (r > 0) {
      r += 2;
      r = ((r + pageSize - 1) / pageSize) * pageSize;
      if (offset + r > data.length) {
        return 0;
      }
      readDumpFile(data, offset + 2, r - 2);
    }

    return r;
  }

  public boolean requestFrame(int command, int page, int size, byte frame[], int offset, int frameSize)
  {
    // Test mode takes the frame from the dump; live, the command is sent and the reply read into
    // frame from index 0. True only when frameSize bytes arrived with a matching CRC.
    if (isTestMode()) {
      if (readDumpFile(frame, offset, frameSize) != frameSize)
        return false;
    }
    else {
      sendCommand(command, page, size);
      if (receiveFrame(frame, 0, frameSize) != frameSize)
        return false;
    }
    return true;
  }

  public void sendCommand(int cmd, int page, int size)
  {
    byte crc[];
    crc = commandBuffer;
    // Layout: three 0xaa bytes, size, cmd, size little-endian bytes of page, CRC low and high,
    // then 0x55. For size 2, cmd 0x22 and page 0x0102 this is aa aa aa 02 22 02 01, two CRC bytes
    // and 55, ten in all; size above 24 would not fit the 32-byte buffer.
    commandBuffer[0] = (byte) 0xaa;
    commandBuffer[1] = (byte) 0xaa;
    commandBuffer[2] = (byte) 0xaa;
    commandBuffer[3] = (byte) size;
    commandBuffer[4] = (byte) cmd;
    for (int i = 0; i < size; i++)
      commandBuffer[5 + i] = (byte) ((page >> i * 8) & 0xff);

    // The CRC covers size, cmd and the page bytes, starting at index 3 and spanning size + 2
    // bytes.
    short c =computeCrc(crc, 3, size + 2);
    commandBuffer[5 + size] = (byte) (c & 0xff);
    commandBuffer[5 + size + 1] = (byte) ((c >> 8) & 0xff);
    commandBuffer[5 + size + 2] = (byte) '\u0055';
    port.writeBytes(commandBuffer, size + 5 + 3);
  }

  public int receiveFile(int cmd, int param, int len, byte buffer[], int offset)
  {
    int total = 0, r;
    int start = offset;

    if (isTestMode()) {
      return readBlock(offset);
    }
    // Up to 30 attempts: each sends the command and expects an 8-byte reply whose command byte is
    // 33, then receives 517-byte frames until EOT. Five NAKs in one attempt end it, and the next
    // attempt restarts at the first destination offset with total reset.
    int retryCount = 30;
    do {
      int a = 5;
      if (requestFrame(cmd, param, len, this.buffer, 0, 8)
        && this.buffer[4] == 33) {
        total = 0;
        offset = start;
        do {
          this.buffer[0] = 0;
          r = receiveFrame(this.buffer, 0, 517);
          // A good frame carries 512 payload bytes after its 3-byte header; they are copied out
          // and acknowledged after a pause.
          if (r == 517) {
            // A destination that cannot hold another 512 bytes ends the transfer with 0.
            if (offset < 0 || offset + 512 > buffer.length) {
              return 0;
            }
            addProgress(512);
            copyBytes(this.buffer, 3, buffer, offset, 512);
            offset += 512;
            total += 512;
            commandBuffer[0] = (byte) 6; // ACK
            pause(50);
            port.writeBytes(commandBuffer, 1);
          }
          else {
            // A lone EOT byte means the file is complete; it is acknowledged and the bytes
            // gathered so far are returned.
            if ((r == 1) && (this.buffer[0] == 4)) {
              log("cmd=%d EOT\r\n", cmd);
              commandBuffer[0] = (byte) 6; // ACK
              pause(50);
              port.writeBytes(commandBuffer, 1);
              pause(20);
              return total;
            }
            else {
              // Any other result uses up one of the five NAK allowances and asks the device to
              // resend.
              a--;
              log("cmd=%d NAK(%d)\r\n", cmd, a);

              commandBuffer[0] = (byte) 21; // NAK
              pause(50);
              port.writeBytes(commandBuffer, 1);
            }
          }
        } while (a > 0 && !port.isFinished());
      }
      else {
        pause(100);
        total = 0;
      }
      if (a == 0) {
        log("retry %d\r\n", retryCount);
      }
    } while (--retryCount > 0 && !port.isFinished());
    return total;
  }

  public final void addProgress(int inc)
  {
    // Integer division truncates per call, so small increments can add nothing;
    // progressDenominator must be nonzero before the first call.
    progress = progress + (inc * progressNumerator / progressDenominator);
    port.getLogger().setProgress(progress);
  }

  public int readData(int command, int index, int length, byte dest[], int dst) {
    int total = 0;

    // Pending-port path: sends (command & 0xf) + 1, then for length 2 the index high and low
    // bytes, otherwise a zero byte. Command 0x22 with index 0x0105 sends 03 01 05; command 0x21
    // sends 02 00.
    if (port.isPending()) {
      pause(1500);
      byte n = (byte) ((command & 0xf) + 1);
      int len;
      commandBuffer[0] = n;
      if (length == 2) {
        commandBuffer[1] = (byte) ((0xFF00 & index) >> 8);
        commandBuffer[2] = (byte) (0x00FF & index);
        len = 3;
      }
      else {
        commandBuffer[1] = 0;
        len = 2;
      }

      port.writeBytes(commandBuffer, len);

      int blocks = 1;
      while (true) {
        byte chunk[] = buffer;
        chunk[0] = 0;
        int readLen = readBytes(buffer, 0, 512);

        if (total == 0) {
          // The first word of the first chunk gives the transfer length, rounded up to 512-byte
          // blocks: a word of 700 means 2 chunks. A timed-out read or a chunk passing the end of
          // data returns 0; bytes go to data at dst, not to dest.
          blocks = (readUInt16(buffer, 0) + 511) / 512;
        }

        Log.i("bt", String.format("read(%d) c=%d l=%d %02X %02X", blocks, readLen, total, buffer[0], buffer[1]));

        if (readLen <= 0 || dst < 0 || dst + total + readLen > data.length) {
          total = 0;
          break;
        }
        copyBytes(this.buffer, 0, data, dst + total, readLen);
        total += readLen;
        addProgress(readLen);

        blocks--;
        if (blocks <= 0) {
          break;
        }
      }

      if (total > 0) {
        // After a successful transfer a further 16 bytes are read and discarded.
        readBytes(buffer, 0, 16);
      }
    }
    else {
      total = receiveFile(command, index, length, dest, dst);
    }
    return total;
  }

  public boolean supportsDownload()
  {
    return true;
  }

  @Override
  public int getProgressMax()
  {
    return enabled ? 1 : 0;
  }

  public final int parseDive(int dt, int size, byte buffer[], int offset)
  {
    int i, rt, size2;
    DiveRecord r;

    // dt here is the dive type from the index. Skipping the 2-byte length prefix makes the header
    // offsets below count from the byte after it.
    offset += 2;
    r = new DiveRecord();
    r.computer = getModelName(0, serial);

    this.dt.year = readUInt16(data, offset + 12);
    this.dt.month = data[offset + 14] & 0x00ff;
    this.dt.dayOfMonth = data[offset + 15] & 0x00ff;
    this.dt.hour = data[offset + 16] & 0x00ff;
    this.dt.minute = data[offset + 17] & 0x00ff;
    this.dt.second = 0;

    r.year = this.dt.year;
    r.month = this.dt.month - 1;
    r.day = this.dt.dayOfMonth;
    r.hour = this.dt.hour;
    r.minute = this.dt.minute;

    // Type 2 reads duration at 29 and surface interval at 27 (both divided by 60), depth 23,
    // temperature 25. Type 3 reads duration 20, depth 24, temperature 28; other types read
    // duration 20, surface interval 35, depth 73, temperature 77. All but type 2 read average
    // depth at 75, and types 0 and 1 a deco flag at 80; depths and temperatures are in tenths.
    r.profileInterval = (dt == 2) ? 2 : 5;

    rt = (dt == 2) ? 29 : 20;
    r.duration = readUInt16(data, rt + offset);
    r.duration = r.duration / 60.0f;

      if (dt == 2) {
        r.surfaceInt = readUInt16(data, offset + 27);
        r.surfaceInt = r.surfaceInt / 60.0f;
      }
      else {
        if (dt != 3) {
          r.surfaceInt = readUInt16(data, offset + 35);
        }
      }

    rt = (dt == 2) ? 23 : ((dt == 3) ? 24 : 73);

    r.maxDepth = readUInt16(data, rt + offset);
    r.maxDepth = r.maxDepth / 10.0f;

    if (dt != 2) {
      r.avgDepth = readUInt16(data, offset + 75);
      r.avgDepth = r.avgDepth / 10.0f;
    }

    rt = (dt == 2) ? 25 : ((dt == 3) ? 28 : 77);

    r.tempBottom = readUInt16(data, rt + offset);
    r.tempBottom = r.tempBottom / 10.0f;

    if (dt == 0 || dt == 1) {
      r.deco = data[offset + 80] != 0 ? 1 : 0;
    }

    // Two tanks take their oxygen values from bytes 27 and 29.
    for (i = 0; i < 2; i++) {
      TankInfo tank = new TankInfo();
      r.tanks.add(tank);
      tank.count = i + 1;
      tank.oxygenPercent2 = data[offset + 27 + i * 2] & 0xff;
    }

    clearTanks();

    // offset of the first profile sample
    size2 = (isNewFirmware()) ? 92 : 90;
    // Type 2 starts at 34 or 38 and type 3 at 38 or 40 (older or newer firmware); other types at
    // 90 or 92.
    if (dt == 2) {
      size2 = (!isNewFirmware()) ? 34 : 38;
    }
    else if (dt == 3) {
      size2 = (isNewFirmware()) ? 40 : 38;
    }

    // This value stays until the first tag-3 word.
    float last_depth = -3000;

    // One 16-bit word per sample, up to size words, stopping at the end of data or when a live
    // port finishes.
    for (i = 0; i < size && offset + size2 + 2 <= data.length && (isTestMode() || !port.isFinished()); i++) {
      int s = readUInt16(data, offset + size2);
      // The low two bits tag the word. Tags 0 and 1 pass bits 2-12 to addSample, with bit 13
      // choosing tank 0 or 1 for the paired latest tag-3 value; tag 2 is skipped; tag 3 stores
      // bits 2-14 with bit 15 as sign. 0x0011 gives 4 on tank 0; 0x8007 stores -1.
      int n = (s & 3);
      switch (n) {
      case 0:
      case 1:
        int tankIndex = (s & 0x2000) != 0 ? 1 : 0;
        addSample(((s & 0x1ffc) >> 2) / 1.0, 0);
        addSample(last_depth, 0.0, tankIndex);
        if (tankIndex < r.tanks.size())
          tankList.add(r.tanks.get(tankIndex));
        break;
      case 2:
        break;
      case 3:
        last_depth = ((s & 0x7ffc) >> 2) * ((s & 0x8000) != 0 ? -1.0f : 1.0f);
        break;
      }
      size2 += 2;
    }

    // The record joins dives before finishDive and the profile builders run; types 2 and 3 drop
    // the per-sample tank list first.
    dives.add(r);

    if (dt == 2 || dt == 3)
      tankList.clear();

    finishDive(r);

    r.profile = buildProfile();
    r.profile2 = buildProfile2();

    // Returns the offset, counted from the byte after the length prefix, just past the last word
    // read.
    return size2;
  }

  @Override
  public int getBaudRate()
  {
    return 115200;
  }

  @Override
  public int getMemorySize()
  {
    return 66536;
  }

  /**
   * Model byte values from the identity reply that getModelName maps to names.
   */
  private static final int NEON_ID = 9;
  private static final int GOA_ID = 2;
  private static final int CARTESIO_ID = 1;
  private static final int MICHELANGELO_ID = 5;

  @Override
  public String getModelName(int model, int serial)
  {
    String name;
    // Chooses the name from the model field set by downloadDives; unknown values fall back to the
    // device name with the serial.
    switch (this.model) {
    default:
      name = format("%s %d", getDeviceName(), serial);
      break;
    case NEON_ID:
      name = format("Cressi Neon %d", serial);
      break;
    case GOA_ID:
      name = format("Cressi Goa %d", serial);
      break;
    case CARTESIO_ID:
      name = format("Cressi Cartesio %d", serial);
      break;
    case MICHELANGELO_ID:
      name = format("Cressi Michelangelo %d", serial);
      break;
    }
    return name;
  }

  public boolean needsHandshake()
  {
    return false;
  }

  public int getReadChunkCount()
  {
    return 1;
  }

  @Override
  public boolean isAborted()
  {
    return false;
  }

  @Override
  public int getPreparationMessageId()
  {
    return port.isPending() ? R.string.dlg_preparebluetoothle : R.string.dlg_prepare_cressi;
  }

  @Override
  public int downloadDives(int newestTimeStamp)
  {
    // Cleared first so a failed identity read leaves model and serial at 0.
    serial = 0;
    model = 0;

    viaFusionIr = false;

    if(isTestMode()) {
      openDumpFile("cressi_np_V5.2b13_201006200300.bin");
    }
    else {
      port.setReadTimeout(600);
      sendWakeup();
      viaFusionIr = port.isReady();
    }

    int tl = TimeUtil.currentLocalTimestamp();
    int c = 0;
    boolean ok;
    int result;

    do {
      int o;
      if (!port.isPending()) {
        // Without a pending port the identity is a 17-byte frame for command 0: serial from four
        // bytes at 5, model at 9, firmware at 10.
        ok = requestFrame(0, 0, 0, data, 0, 17);
        firmwareVersion = readUInt16(data, 10);
        o = 5;
      }
      else {
        // request and read the 2-byte firmware version
        port.readBytes(data, 0x20000002);
        readBytes(data, 0, 2);
        firmwareVersion = readUInt16(data, 0);
        // request and read the 5-byte serial and model block
        port.readBytes(data, 0x10000005);
        readBytes(data, 0, 5);

        // The pending path does not check its replies, so it always proceeds with o = 0.
        ok = true;
        o = 0;
      }

      // Stays 9509 unless the index loop below runs; each visited entry sets 9500.
      result = 9509;

      if (ok) {
        serial = readUInt32(data, o);
        model = data[o + 4] & 0x00ff;
        log("r=%d m=%d, s=%d fw=%d\r\n", 0, model, serial,
          firmwareVersion);
        writeDump(data, 0, 17);

        port.getLogger().setMessage(" (" + getModelName(0, serial) + (viaFusionIr ? " via FusionIR)" : ")"));

        progress = 0;
        // The index transfer gets 25 progress units over 3584 bytes.
        setProgress(25, 256 * 14);

        // Fetches the index into data from 0; its first word bounds the entries. The index is used
        // only if its byte count is a nonzero multiple of 512 and covers that bound.
        int k = readData(0x21, 0, 0, data, 0);
        int r = readUInt16(data, 0);

        Log.i("bt", DiveComputerBase.format("dataIdxLen=%d diveIdxLen=%d\r\n", k, r));
        log("dataIdxLen=%d diveIdxLen=%d\r\n", k, r);

        if (k != 0 && (k & 0x1ff) == 0 && r <= k) {
          writeDump(data, 0, k);

          int size = 0;
          for (int offset = 0; offset < r && !port.isFinished(); offset += 23) {
            dt.year = DiveComputerBase.readUInt16(data, offset + 19);
            dt.month = data[offset + 21] & 0x00ff;
            dt.dayOfMonth = data[offset + 22] & 0x00ff;
            dt.hour = data[offset + 23] & 0x00ff;
            dt.minute = data[offset + 24] & 0x00ff;
            dt.second = 0;
            int y = TimeUtil.toTimestamp(dt);

            // Entries are 23 bytes, with dive id at offset + 2, type at + 4, sample count at + 17
            // and date at + 19 to + 24. Dives newer than newestTimeStamp, or all while the logger
            // shows, are each estimated at 2 * samples + 100 bytes rounded up to 512, so 300
            // samples count 1024.
            if (y > 0 && (y > newestTimeStamp || port.getLogger().isShowing())) {
              int c2 = DiveComputerBase.readUInt16(data, offset + 17);
              size += (2 * c2 + 100 + 512 - 1) / 512 * 512;
            }
          }

          // The fetched dives share the remaining 75 progress units in proportion to those
          // estimates.
          setProgress(75, size);

          for (int offset = 0; offset < r && !port.isFinished(); offset += 23) {
            result = 9500;

            dt.year = DiveComputerBase.readUInt16(data, offset + 19);
            dt.month = data[offset + 21] & 0x00ff;
            dt.dayOfMonth = data[offset + 22] & 0x00ff;
            dt.hour = data[offset + 23] & 0x00ff;
            dt.minute = data[offset + 24] & 0x00ff;
            dt.second = 0;
            int year = TimeUtil.toTimestamp(dt);

            log("-0x%03X s=%d ds=%d\r\n", offset + 2, newestTimeStamp,
              year);

            if (year > 0 && (year > newestTimeStamp || port.getLogger().isShowing())) {
              int index = DiveComputerBase.readUInt16(data, offset + 2);
              int diveType = data[offset + 4] & 0x00ff;
              int file = DiveComputerBase.readUInt16(data, offset + 17);
              // Each dive lands just past the index and its length word, overwriting the previous
              // one, so it is dumped and parsed before the next request.
              int framesize = r + 2;
              int size_1 = readData(0x22, index, 2, data, framesize);

              log("%04d-%02d-%02d %d:%02d\r\n", dt.year, dt.month,
                dt.dayOfMonth, dt.hour, dt.minute);

              // A valid dive is a positive multiple of 512 bytes; otherwise two zero bytes go to
              // the dump in its place, and on a pending port the remaining entries are abandoned.
              if (size_1 > 0 && (size_1 & 0x1ff) == 0) {
                log("diveID=%d dt=%d fr=%d ln=%d\r\n", index, diveType, file, size_1);
                writeDump(data, framesize, size_1);
                parseDive(diveType, file, data, framesize);
              }
              else {
                log("*diveID=%d dt=%d fr=%d ln=%d\r\n", index, diveType, file, size_1);
                byte hi[] = new byte[2];
                writeDump(hi, 0, 2);
                if (port.isPending()) {
                  break;
                }
              }
            }
          }
        }
        // Once identity succeeds the loop ends, whether or not the index was usable.
        break;
      }

      // c counts timestamp ticks, so failed identity reads repeat for about 15 ticks.
      if (TimeUtil.currentLocalTimestamp() >= tl + 1) {
        tl = TimeUtil.currentLocalTimestamp();
        c++;
      }
    } while (!ok && c < 15 && !port.isFinished());

    if (isTestMode())
      closeDumpFile();

    return result;
  }

}
