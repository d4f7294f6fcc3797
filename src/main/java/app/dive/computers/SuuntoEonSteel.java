/*
 * Downloads dive logs from a dive computer and decodes them into dive records, over either a
 * 64-byte report link or a byte-stream link that wraps each message in 0x7e delimiters with a
 * CRC32; isBluetooth chooses between them. Each request goes through sendReceive, or transact on
 * the framed link. Both send a 12-byte header through sendCommand and check the header echoed on
 * the reply, using the session values magicNum and sequence that the handshake in downloadDives
 * sets. downloadDives lists a directory with readGalmeDex, reads each newer file into the shared
 * data array with downloadFile and hands it to parseDive. parseDive walks tagged sections with
 * parseSection, which stores per-type definitions in sampleDefs through parseTags and decodes
 * typed entries through parseSampleGroup and parseSample into current-value fields. recordSample
 * turns those fields into profile samples at the sample interval.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankLabelFormatter;
import com.brilalix.divemateusb.R;
import device.transport.SerialDriver;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds one download session's protocol state and the running decoder state in instance fields;
 * parseDive resets the decoder fields at the start of each dive.
 */
public class SuuntoEonSteel extends DiveComputerBase {
  /**
   * Definition of one sample type, filled from a section's tag lines by parseTags. description is
   * matched by substring in parseSampleGroup and parseSample, format holds the value-to-text list
   * read by setEventText, and modifier is only logged.
   */
  public class SampleDef {
    public String description;
    public String format;
    public String modifier;
  }

  /**
   * Singly linked listing node. parseDirEntries pushes each new entry at the head, so the list
   * runs in the reverse of the order the device sent; downloadDives treats entries of type 1 as
   * files.
   */
  public class DirEntry {
    public DirEntry next;
    public String   name;
    public int      type;
  }

  /**
   * Session key: set to 1 before the handshake, then built from the handshake reply; every later
   * reply must carry this value plus 5 at offset 2.
   */
  public int         magicNum              = 0;
  /**
   * Request counter written into every header. Replies must echo it, and it advances after each
   * successful exchange and after each attempt in transact.
   */
  public int         sequence              = 0;
  /**
   * Model code read from byte 0x30 of the handshake reply; getModelName uses it to pick the label.
   */
  public int         model                 = 0x47;

  /**
   * tankIndex is the zero-based active gas set by setGasSwitch; gasCount counts the gas
   * definitions completed so far and advances on each tank fill pressure field.
   */
  public int tankIndex = 0, gasCount = 0;
  /**
   * One-based cylinder number from the latest gas-number sample; setTankPressure ignores 0.
   */
  public int cylinderIndex = 0;
  public int timeToSurface = 0;
  public int ceiling       = 0;
  public int ndl           = 0;
  /**
   * Stored by setAborted and reported through getProgressMax.
   */
  public boolean enabled = true;
  public boolean inDeco = false;
  /**
   * Text picked by setEventText from the last state event; handleEvent only updates inDeco while
   * this equals "Deco".
   */
  public String decoStatus = "";

  public double currentDepth;
  public double currentTemperature;
  public int elapsedTime;
  /**
   * Elapsed time at which the last profile sample was emitted; recordSample moves it forward by
   * one interval for each sample it emits.
   */
  public int lastSampleTime;
  /**
   * Header sample interval; recordSample multiplies it by 1000 before comparing it with
   * elapsedTime.
   */
  public int sampleInterval = 10;

  public TankLabelFormatter currentTank;
  /**
   * Latest pressure per cylinder slot, after dividing the raw sample by 100; the 16 slots match
   * the index range that setTankPressure and setGasSwitch accept.
   */
  public double[]           tankPressures    = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 		   0 };
  /**
   * 999 means "no reading yet"; parseDive copies a slot to endPressure only if a reading replaced
   * it.
   */
  public float[]            minTankPressures = new float[] { 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999,
                                                              999, 999, 999, 999, 999 };
  /**
   * 0 means "no reading yet"; parseDive copies only non-zero slots to startPressure.
   */
  public float[]            maxTankPressures = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                                                              0, 0, 0 };
  /**
   * Set by an alarm or warning event and cleared after recordSample emits it, so each alarm marks
   * only the next emitted sample.
   */
  public boolean            alarmActive      = false;
  /**
   * 99 means "no reading yet"; parseDive stores it as tempBottom only if a reading replaced it.
   */
  public float              minTemperature   = 99.0f;

  /**
   * Reused by each section to hold the tag text handed to parseTags.
   */
  public StringBuilder      lineBuffer;
  /**
   * Indexed by the section type number. The entries are created once and only their fields are
   * overwritten afterwards, so definitions carry over from earlier sections and earlier dives.
   */
  public SampleDef[]        sampleDefs;
  /**
   * Outgoing payload for the file commands; downloadFile clears it and keeps each request within
   * its 64 bytes.
   */
  public byte[] txBuffer = new byte[64];
  /**
   * Receives one raw 64-byte report in receiveData before its payload is copied out.
   */
  public byte[] rxBuffer = new byte[64];
  /**
   * Reply staging for sendReceive and transact. It shadows the inherited readBuffer, which
   * sendCommand, readBt and readBle use for raw I/O.
   */
  public byte[] readBuffer = new byte[2048];;
  /**
   * Reply payload for the file commands; it must hold the 8-byte chunk header plus up to 1024 data
   * bytes.
   */
  public byte[] fileBuffer = new byte[2560];;
  /**
   * Request payload for the listing command: a zero word followed by the path.
   */
  public byte[] dirCommand = new byte[64];;
  public byte[] dirBuffer = new byte[2048];;
  /**
   * Holds one escaped outgoing frame, where any byte may be doubled, plus the two 0x7e delimiters.
   */
  public byte[] escapeBuffer = new byte[2304];;
  /**
   * Digits from the handshake reply, later replaced by the serial-number field of a dive; once it
   * is non-null, per-read logging stops.
   */
  public String serialNumber;
  public boolean         logReads    = true;
  /**
   * Becomes true only when a listing completes, so downloadDives can tell an empty listing from a
   * failed one.
   */
  private boolean        dirListed   = false;
  public static String DIVES_DIR = "0:/dives";

  /**
   * Allocates all 512 definitions up front so lookups in sampleDefs never meet null entries. Their
   * fields start null, and parseSection uses a null description to skip undefined types.
   */
  public SuuntoEonSteel(SerialDriver port) {
    super(port);
    lineBuffer = new StringBuilder();
    setComputerName("Suunto Eon Steel");
    sampleDefs = new SampleDef[512];
    for (int i = 0; i < 512; i++) {
      sampleDefs[i] = new SampleDef();
    }
  }

  @Override
  public int getBaudRate() {
    return 9600;
  }

  @Override
  public int getMemorySize() {
    return 131072;
  }

  public int getMinVersion() {
    return 0;
  }

  public int getMaxVersion() {
    return 0;
  }

  public boolean supportsDownload() {
    return (true);
  }

  public boolean supportsProfile() {
    return true;
  }

  public boolean supportsGalmeDex() {
    return true;
  }

  public boolean isFramed() {
    return false;
  }

  /**
   * Always the opposite of isBluetooth, so only the report link asks for preparation.
   */
  @Override
  public boolean needsPreparation() {
    return !port.isAborted() && !port.isPending();
  }

  /**
   * The argument is stored in enabled, which makes getProgressMax return 1 when true and 0 when
   * false.
   */
  @Override
  public void setAborted(boolean enabled) {
    this.enabled = enabled;
  }
  
  @Override
  public int getPreparationMessageId() {
    return isBluetooth() ? R.string.dlg_prepare_suuntobt : R.string.dlg_preparehwostc2n;
  }

  @Override
  public int getProgressMax() {
    return enabled ? 1 : 0;
  }

  /**
   * default falls through to case 71, so any unknown code, including the initial 0x47 (71), gets
   * the first label. The serial number is appended in every case.
   */
  @Override
  public String getModelName(int model, int feature) {
    switch (model) {
    default:
    case 71:
      return format("Suunto Eon Steel %s", serialNumber);
    case 68:
      return format("Suunto D5 %s", serialNumber);
    case 70:
      return format("Suunto Eon Core %s", serialNumber);
    }
  }

  @Override
  public String getFilePrefix() {
    return "suunto_eon_steel_";
  }

  public int getPacketSize() {
    return isBluetooth() ? 0x252a : 0x2528;
  }

  /**
   * The framed link is used whenever the port reports aborted or pending; sendCommand, receiveData
   * and sendReceive all branch on this.
   */
  public boolean isBluetooth() {
    return port.isAborted() || port.isPending();
  }

  /**
   * Little-endian: 0x1234 is written as 34 12.
   */
  public void writeShort(int val, byte[] buffer, int offset) {
    buffer[offset] = (byte) (val);
    buffer[offset + 1] = (byte) (val >> 8);
  }

  /**
   * Little-endian 32-bit write: 0x12345678 is written as 78 56 34 12. The header layout in
   * sendCommand depends on this byte order.
   */
  public void writeInt(int val, byte[] buffer, int offset) {
    buffer[offset] = (byte) (val);
    buffer[offset + 1] = (byte) (val >> 8);
    buffer[offset + 2] = (byte) (val >> 16);
    buffer[offset + 3] = (byte) (val >> 24);
  }

  /**
   * Collects ASCII digits until the first non-digit or until count bytes have been read; for
   * example the bytes '4', '2', 0 give "42". The result is empty if the first byte is not a digit.
   */
  public final String readDigits(byte[] buffer, int offset, int count) {
    int i;
    String res = "";
    for (i = offset; i < offset + count; i++) {
      if (buffer[i] < 0x30 || buffer[i] > 0x39)
        break;
      res += (char) buffer[i];
    }
    return res;
  }

  /**
   * Reads serial digits from offset 0x1c and the model code from 0x30; getModelName uses both.
   */
  public void parseHeader(byte[] buffer) {
    serialNumber = readDigits(buffer, 0x1c, 16);
    model = buffer[0x30] & 0xFF;
    computerName = serialNumber;
    
  }

  // Bluetooth variant: the whole answer arrives in one frame, CRC errors are retried up to 3 times
  public int transact(int sendCmd, int sendSize, byte[] sendBuffer, int receiveSize, byte[] receiveBuffer) {
    // A finished port returns -99 before anything is sent.
    if (port.isFinished())
      return -99;
    int actualLength = -1;
    // c counts attempts. Only a CRC failure (-111 from readBle) repeats the loop, so at most 3
    // sends happen.
    int c = 3;
    int gotLen;
    do {
      int ret = sendCommand(sendCmd, sendSize, sendBuffer);
      if (ret < 0) {
        log("ErrorS %d sendReceive (c=0x%X)\n", ret, sendCmd);
        return ret;
      }
      // The whole reply arrives as one frame, so the full length of readBuffer is offered.
      gotLen = receiveData(readBuffer, readBuffer.length);
      if (gotLen != -111) {
        if (gotLen < 0xc) {
          log("ErrorR %d sendReceive (c=0x%X)\n", gotLen, sendCmd);
          for (int i = 0; i < sendSize; i++) {
            log("0x%X ", sendBuffer[i]);
          }
          log(" cmd\n");
          return gotLen;
        }
        // The reply must echo the command, carry magicNum + 5 and carry the current sequence; each
        // mismatch has its own code, -2, -3 or -4.
        if (readUInt16(readBuffer, 0) != sendCmd) {
          return -2;
        }
        if (readUInt32(readBuffer, 2) != magicNum + 5) {
          return -3;
        }
        if (readUInt16(readBuffer, 6) != sequence) {
          return -4;
        }
        // The declared payload length at offset 8 must equal the frame size minus the 12-byte
        // header; for example a 40-byte frame must declare 28.
        actualLength = readUInt32(readBuffer, 8);
        int off = gotLen - 0xc;
        // The payload is copied before the length checks, so receiveBuffer may already hold data
        // when -5 or -6 is returned.
        copyBytes(readBuffer, 0xc, receiveBuffer, 0, off);

        log("ses", "actual=%d, l=%d l2=%d", actualLength, gotLen, 0);

        if (actualLength + 0xc != gotLen) {
          return -5;
        }
        if (receiveSize < actualLength) {
          return -6;
        }
        copyBytes(readBuffer, 0, receiveBuffer, off, 0);
      } else {
        Log.i("stl", String.format("CRC_ERROR retry=%d\n", c));
        // Discards pending input before resending after a CRC mismatch.
        port.flush();
      }
      // The sequence advances after every attempt, including a failed CRC check, so a resend
      // carries a new number.
      sequence++;
      c--;
    } while (gotLen == -111 && c > 0 && !port.isFinished());
    // Returns -1 if every attempt failed the CRC check or the port finished; otherwise it returns
    // the payload length.
    return actualLength;
  }

  public int sendReceive(int sendCmd, int sendSize, byte[] sendBuffer, int receiveSize, byte[] receiveBuffer) {
    if (port.isFinished())
      return -99;
    // The framed link delivers the whole reply at once, so transact handles it.
    if (isBluetooth()) {
      return transact(sendCmd, sendSize, sendBuffer, receiveSize, receiveBuffer);
    }
    int ret = sendCommand(sendCmd, sendSize, sendBuffer);
    if (ret < 0) {
      log("ErrorS %d sendReceive (c=0x%X)\n", ret, sendCmd);
      return ret;
    }
    // Reads the first report only: at most 62 bytes, holding the 12-byte header and the start of
    // the payload.
    int gotLen = receiveData(readBuffer, 62);
    if (gotLen < 0xc) {
      log("ErrorR %d sendReceive (c=0x%X)\n", gotLen, sendCmd);
      for (int i = 0; i < sendSize; i++) {
        log("0x%X ", sendBuffer[i]);
      }
      log(" cmd\n");
      return gotLen;
    }
    if (readUInt16(readBuffer, 0) != sendCmd) {
      return -2;
    }
    if (readUInt32(readBuffer, 2) != magicNum + 5) {
      return -3;
    }
    if (readUInt16(readBuffer, 6) != sequence) {
      return -4;
    }
    int actualLength = readUInt32(readBuffer, 8);
    // Rejects a declared length shorter than the payload already received, or a remainder too
    // large for readBuffer. Example: gotLen 62 and actualLength 100 mean 50 bytes have arrived and
    // 50 are still to read.
    if (actualLength < gotLen - 0xc || actualLength - gotLen + 0xc > readBuffer.length) {
      return -5;
    }
    if (receiveSize < actualLength) {
      return -6;
    }
    copyBytes(readBuffer, 0xc, receiveBuffer, 0, gotLen - 0xc);
    // Reads exactly the remainder into the start of readBuffer; when nothing is left, receiveData
    // returns 0 without reading.
    int l2 = receiveData(readBuffer, actualLength - gotLen + 0xc);
    log("ses", "actual=%d, l=%d l2=%d", actualLength, gotLen, l2);

    // Header plus both parts must add up to the declared length, as in 100 + 12 = 62 + 50.
    if (actualLength + 0xc != gotLen + l2) {
      return -5;
    }
    if (receiveSize < actualLength) {
      return -6;
    }
    copyBytes(readBuffer, 0, receiveBuffer, gotLen - 0xc, l2);
    // On this path the sequence advances only after a complete, validated reply.
    sequence++;
    return actualLength;
  }

  public int sendCommand(int sendCmd, int sendSize, byte[] sendBuffer) {
    // 50 payload bytes plus the 2-byte report prefix and the 12-byte header fill exactly one
    // 64-byte report.
    if (sendSize > 50)
      return -1;
    // Clears the first 64 bytes so unused report bytes go out as zeros.
    for (int i = 0; i < 64; i++) {
      super.readBuffer[i] = 0;
    }
    int n = 0;
    // Report link only: a 0x3f marker, then the byte count of header plus payload.
    if (!isBluetooth()) {
      super.readBuffer[n++] = 0x3f;
      super.readBuffer[n++] = (byte) (sendSize + 0x0c);
    }
    // Header layout: command (2 bytes), magicNum (4), sequence (2) and payload size (4), all
    // little-endian; the reply checks read the same offsets.
    writeShort(sendCmd, super.readBuffer, n);
    n += 2;
    writeInt(magicNum, super.readBuffer, n);
    n += 4;
    writeShort(sequence, super.readBuffer, n);
    n += 2;
    writeInt(sendSize, super.readBuffer, n);
    n += 4;
    if (sendSize > 0)
      copyBytes(sendBuffer, 0, super.readBuffer, n, sendSize);
    if (isBluetooth()) {
      // append CRC32, then frame with 0x7e and escape 0x7e/0x7d
      long crc = crc32(super.readBuffer, 0, 12 + sendSize);
      super.readBuffer[12 + sendSize] = (byte) ((crc) & 0xff);
      super.readBuffer[13 + sendSize] = (byte) ((crc >> 8) & 0xff);
      super.readBuffer[14 + sendSize] = (byte) ((crc >> 16) & 0xff);
      super.readBuffer[15 + sendSize] = (byte) ((crc >> 24) & 0xff);
      int m = 0;
      escapeBuffer[m++] = 0x7e;
      // Escapes the header, the payload and the 4 CRC bytes: 0x7e becomes 7d 5e and 0x7d becomes
      // 7d 5d.
      for (int i = 0; i < 12 + 4 + sendSize; i++) {
        int b = super.readBuffer[i] & 0xff;
        if (b == 0x7e || b == 0x7d) {
          escapeBuffer[m++] = 0x7d;
          b ^= 0x20;
        }
        escapeBuffer[m++] = (byte) b;
      }
      escapeBuffer[m++] = 0x7e;

      pause(50);
      if (!port.writeBytes(escapeBuffer, m))
        return -1;
    } else {
      // The report link always writes a full 64-byte report, whatever the payload size.
      if (!port.writeBytes(super.readBuffer, 64))
        return -1;
    }
    // 0 means the command was written; -1 means the payload was too large or the write failed.
    return 0;
  }

  public int receiveData(byte[] dest, int size) {
    if (isBluetooth())
      return receiveBle(dest, size);
    int dest_len = 0;
    int retValue = 0;
    // Each report carries a 0x3f marker, a payload length of at most 62 and the payload. A report
    // shorter than 62 ends the message, so 100 bytes arrive as 62 + 38.
    while (size > 0) {
      retValue = readBt(rxBuffer, 0, 64);
      // -105 means nothing arrived within readBt's retries.
      if (retValue == 0) {
        log("rcvD rc=%d ret=%d\n", retValue, dest_len);
        return -105;
      }
      if (rxBuffer[0] != 0x3f) {
        log("rcvD-102 r=%d, s=%d\n", dest_len, size);
        return -102;
      }
      int datalen = 0xff & rxBuffer[1];
      if (datalen > 62) {
        log("rcvD-103 l=%d, r=%d, s=%d\n", datalen, dest_len, size);
        return -103;
      }
      // -104 is returned if a report would overflow the requested size, so callers must ask for at
      // least the expected byte count.
      if (datalen > size) {
        log("rcvD-104 l=%d, r=%d, s=%d\n", datalen, dest_len, size);
        return -104;
      }
      copyBytes(rxBuffer, 2, dest, dest_len, datalen);
      size -= datalen;
      dest_len += datalen;
      if (datalen < 62)
        break;
    }
    return dest_len;
  }

  /**
   * The size argument only guards against zero or less; the read itself is bounded by the length
   * of the inherited readBuffer.
   */
  public final int receiveBle(byte[] dest, int size) {
    if (size <= 0) {
      return 0;
    }
    return readBle(dest, 0, super.readBuffer.length);
  }

  /**
   * Keeps reading until len bytes have arrived or 20 reads in a row return nothing; any data
   * resets the retry count.
   */
  public int readBt(byte[] buffer, int destOffset, int len) {
    int total = 0, retries = 0, maxretries = 20;
    do {
      int r = port.readBytes(super.readBuffer, 64);
      if (r > 0) {
        copyBytes(super.readBuffer, 0, buffer, destOffset + total, r);
        total += r;
        retries = 0;
      } else {
        retries++;
        if (logReads)
          log("rdB c=%d rt=%d\n", r, retries);
      }
    } while (total < len && retries < maxretries);
    if (retries >= maxretries)
      log("rt=%d, off=%d, l=%d il=%d\n", retries, destOffset, total, len);
    // Once a serial number is known, per-read logging stops; downloadDives turns it back on for
    // each download.
    if (serialNumber != null) {
      logReads = false;
    }
    return total;
  }

  public final int readBle(byte[] dest, int destOffset, int len) {
    int total = 0;
    int retries = 0;
    int maxretries = 200;
    // inFrame becomes true at the first 0x7e, and bytes before it are dropped. A second 0x7e ends
    // the frame and, through ignore, the outer loop.
    boolean inFrame = false;
    boolean isEscaped = false;
    boolean ignore = false;

    do {
      int r = port.readBytes(super.readBuffer, super.readBuffer.length);
      if (0 < r) {
        for (int i = 0; i < r; i++) {
          int value = super.readBuffer[i] & 0xff;

          if (value == 0x7E) {
            if (isEscaped) {
              Log.i("steel", format("rcvBle error escaped"));
              return -3;
            }

            // Bytes after the closing 0x7e in the same read are discarded.
            if (inFrame) {
              ignore = true;
              break; // End of frame
            }

            inFrame = true;
          } else if (inFrame) {
            if (value == 0x7D) {
              if (isEscaped) {
                Log.i("steel", format("rcvBle error escaped 2"));
                return -4;
              }
              isEscaped = true;
            } else {
              // An escaped byte is restored with XOR 0x20, so 7d 5e gives 0x7e.
              if (isEscaped) {
                value ^= 0x20;
                isEscaped = false;
              }
              // Only the first len + 2 decoded bytes are stored, while total still counts every
              // one.
              if (total < len + 2) {
                dest[destOffset + total] = (byte) (value & 0xff);
              }
              total += 1;
            }
          }
        }
        retries = 0;
      } else {
        retries++;
        if (logReads)
          log("rdBT c=%d rt=%d\n", r, retries);
      }
    } while (total < len + 2 && ignore == false && retries < maxretries);

    // last 4 bytes of the frame hold the CRC32 of the payload
    long c1 = 0, c2 = 1;
    // With 4 or fewer bytes, c1 and c2 keep different starting values, so a short frame is
    // reported as a CRC error. Otherwise the trailing 4 CRC bytes are dropped from total.
    if (total > 4) {
      c1 = readUInt32(dest, destOffset + total - 4);
      c2 = crc32(dest, destOffset, total - 4);
      total -= 4;
    }
    // -111 is the value transact retries on.
    if (c1 != c2) {
      Log.i("steel", format("BLE CRC error 0x%X != 0x%X", c1, c2));
      total = -111;
    }
    if (retries >= 20)
      log("rt=%d, off=%d, l=%d il=%d\n", retries, destOffset, total, len);
    if (serialNumber != null) {
      logReads = false;
    }
    return total;
  }

  public DirEntry newDirEntry(int type, String name) {
    DirEntry d = new DirEntry();
    d.next = null;
    d.type = type;
    d.name = name;
    return d;
  }

  public DirEntry parseDirEntries(int dirs, byte[] dirBuffer, int offset, int bufferLen, DirEntry list) {
    int entryoff = offset;
    int datalen = bufferLen;
    // Each entry is a 4-byte type, a 4-byte name length, the name and one extra byte; a
    // 12-character name uses 8 + 12 + 1 = 21 bytes.
    while (datalen > 8) {
      int type = readUInt32(dirBuffer, entryoff);
      int el = readUInt32(dirBuffer, entryoff + 4);
      int e = 8 + el + 1;
      // Stops, keeping the entries parsed so far, if the name length is negative or would run past
      // the remaining data and its trailing byte.
      if (el < 0 || el > datalen - 9)
        break;
      String name = new String(dirBuffer, entryoff + 8, el);
      DirEntry d = newDirEntry(type, name);
      entryoff += e;
      datalen -= e;
      // Prepends each entry, so the result is in reverse order and continues any list passed in.
      d.next = list;
      list = d;
    }
    return list;
  }

  /**
   * Counts every entry, not only type 1, so progress in downloadDives is split among all entries.
   */
  public int countDives(DirEntry d) {
    int count = 0;
    while (d != null) {
      count++;
      d = d.next;
    }
    return count;
  }

  public DirEntry readGalmeDex() {
    dirListed = false;
    // Request payload: a zero 32-bit word followed by the path bytes, with no terminator.
    writeInt(0, dirCommand, 0);
    String dd = DIVES_DIR;
    copyBytes(dd.getBytes(), 0, dirCommand, 4, dd.length());
    // Command 0x810 with the path must succeed first; a failure returns null with dirListed still
    // false.
    int c = sendReceive(0x810, dd.length() + 4, dirCommand, dirBuffer.length, dirBuffer);
    if (c < 0) {
      return null;
    }

    DirEntry res = null;
    boolean last = false;
    // Command 0x910 repeats until a reply's word at offset 4 is non-zero. Each reply has a count
    // at offset 0 and entries from offset 8.
    while (!last) {
      int ret = sendReceive(0x910, 0, null, dirBuffer.length, dirBuffer);

      if (ret < 0) {
        log("Error %d READDIR_CMD\n", ret);
        return null;
      }

      // Fewer than 8 bytes cannot hold the two header words.
      if (ret < 8) {
        log("Error rc < 8\n");
        return null;
      } else {
        int dirNum = readUInt32(dirBuffer, 0);
        int lastFlag = readUInt32(dirBuffer, 4);
        last = lastFlag != 0;
        log("nr=%d last=%d\n", dirNum, lastFlag);
        res = parseDirEntries(dirNum, dirBuffer, 8, ret - 8, res);
      }
    }

    // Command 0xA10 follows the listing; its result is not checked.
    sendReceive(0xA10, 0, null, dirBuffer.length, dirBuffer);

    // Set only here, so a null return with this flag true means an empty listing.
    dirListed = true;
    return res;
  }

  public int downloadFile(String name, byte[] buffer, float start, float end) {

    int l1 = name.length();
    // Clears the request so the first 4 bytes are zero and the name is followed by a zero byte.
    for (int i = 0; i < txBuffer.length; i++) {
      txBuffer[i] = 0;
    }

    int len1 = l1 + 1;
    int len = len1 + 4;
    // Name, zero byte and the 4-byte prefix must fit txBuffer. sendCommand also rejects payloads
    // over 50 bytes, which limits names to 45 characters.
    if (len > txBuffer.length)
      return -1;
    int i;
    for (i = 0; i < len1 - 1; i += 1) {
      txBuffer[i + 4] = name.getBytes()[i];
    }
    txBuffer[i + 4] = 0;

    // Sends command 0x10 with the name, then 0x710. The word at offset 4 of the second reply is
    // the file size that drives the loop and the progress.
    if (sendReceive(0x10, len, txBuffer, fileBuffer.length, fileBuffer) < 0) {
      return -2;
    }

    if (sendReceive(0x710, 0, null, fileBuffer.length, fileBuffer) < 0) {
      return -3;
    }

    int remaining_length = readUInt32(fileBuffer, 4);
    int read_len = 0;
    int total = remaining_length;
    while (remaining_length > 0) {
      // Requests chunks of at most 1024 bytes, so a 2500-byte file is read as 1024, 1024 and 452.
      int packet_size = 1024;
      if (packet_size > remaining_length) {
        packet_size = remaining_length;
      }

      // Each chunk request carries the constant 0x4d2 and the chunk size. The reply must echo
      // 0x4d2 at offset 0 and give its byte count at offset 4, with the data from offset 8.
      writeInt(0x4d2, txBuffer, 0);
      writeInt(packet_size, txBuffer, 4);

      int buffer_read = sendReceive(0x110, 8, txBuffer, fileBuffer.length, fileBuffer);

      if (buffer_read < 0) {
        return -4;
      }

      if (buffer_read < 8) {
        return -5;
      }

      if (readUInt32(fileBuffer, 0) != 0x4d2) {
        return -6;
      }
      int data_read = readUInt32(fileBuffer, 4);
      // A zero count ends the loop early, so the return can be smaller than the size from the
      // 0x710 reply.
      if (data_read == 0)
        break;

      if (buffer_read < data_read + 8) {
        return -7;
      }

      // Never takes more than the file has left, and returns -9 instead of overrunning the
      // caller's buffer.
      if (data_read > remaining_length) {
        data_read = remaining_length;
      }
      if (data_read < 0 || data_read > buffer.length - read_len) {
        return -9;
      }
      copyBytes(fileBuffer, 8, buffer, read_len, data_read);

      read_len += data_read;
      remaining_length -= data_read;
      // Maps bytes read into the start..end progress range with rounding: start 20, end 40, total
      // 3000 and read 1024 give 20 + 6.83 + 0.5, which becomes 27.
      port.getLogger().setProgress((int) ((end - start) * read_len / total + start + 0.5f));
    }

    // Command 0x510 follows the last chunk; if it fails, -8 is returned instead of the byte count.
    if (sendReceive(0x510, 0, null, fileBuffer.length, fileBuffer) < 0) {
      return -8;
    }
    return read_len;
  }

  @Override
  public int downloadDives(int timeStamp) {
    // Test mode replays a saved dump instead of talking to the port.
    boolean oldLib = isTestMode();
    // Stays 9509 unless at least one dive is parsed, or on the live path is found older than
    // timeStamp; either of those sets 9500.
    int result = 9509;
    int read = 1;
    int last = 0;
    if (oldLib) {
      try {
        String fileName = "log/suunto_eon_steel_V5.4b2_201127192358.bin";
        File ftemp = new File(getDataDirectory() + fileName);
        openDumpFile(fileName);
        data = new byte[3500000];
        // The first 0x40 bytes of the dump are the handshake reply. The rest is read over them
        // from offset 0, so data[0] starts the first dive.
        readDumpFile(data, 0, 0x40);
        writeDump(data, 0, 0x40);

        parseHeader(data);

        int length = readDumpFile(data, 0, (int) (ftemp.length() - 0x40));
        closeDumpFile();
        int ret = 9509;
        // each dive record starts with the marker "SBEM"
        while (true) {
          // read scans for the next marker, and the bytes from last up to it form one dive.
          // Starting at 1 skips a marker at offset 0, and at the end of the data the final segment
          // from last to length is parsed too.
          if (read < length && (data[read + 0] != 'S' || data[read + 1] != 'B'
              || data[read + 2] != 'E' || data[read + 3] != 'M')) {
            read++;
            continue;
          }
          if (last > length - 18000) {
            last += 0;
          }

          if (parseDive(last, read) >= 0) {
            ret = 9500;
          }
          if (read + 1 >= length) {
            return ret;
          }
          last = read;
          read++;
        }
      } catch (Exception ex) {
      }
    } else {
      // Live path: turns logging back on and resets the session, so magicNum 1 and sequence 0 go
      // out in the handshake.
      logReads = true;
      serialNumber = null;

      port.setReadTimeout(100);

      magicNum = 1;
      sequence = 0;
      pause(300);
      byte[] buffer = new byte[64];
      Log.v("stl", String.format("(%s) download", this.toString()));

      try {
        // Handshake command 0x00 with a fixed 4-byte payload. Its reply is read raw, without the
        // header checks in sendReceive.
        int ret = sendCommand(0x00, 4, new byte[] { 2, 0, 42, 0 });

        if (ret < 0) {
          log("Init failed %d\n", ret);
          return result;
        }

        ret = receiveData(buffer, 62);
        if (ret < 0) {
          log("Init answer failed %d\n", ret);
          return result;
        }

        // Keeps the upper 16 bits of the reply word at offset 2 and sets the low bits to 5, so
        // 0x12340006 becomes 0x12340005. sendReceive then expects magicNum + 5 in every reply.
        magicNum = 0xffff0000 & readUInt32(buffer, 2) | 5;
        sequence++;

        // The offsets in parseHeader count from the start of this reply, including its 12-byte
        // header.
        parseHeader(buffer);

        // Saves the same 0x40-byte block that the test-mode path reads back.
        writeDump(buffer, 0, 0x40);

        log("magicNum=0x%x seq=%d m=%d\n", magicNum, sequence, model);

        pause(500);

        port.getLogger().setProgress(0);
        port.getLogger().setMessage(" (" + getModelName(model, 0) + ")");

        DirEntry dirs = readGalmeDex();
        // null with dirListed false is a failed listing; null with it true is an empty one, which
        // is reported as success.
        if (dirs == null && !dirListed) {
          log("Directory read failed\n");
          return result;
        }
        if (dirs == null) {
          log("No dives found\n");
          result = 9500;
        }
        int numDivesInDevice = countDives(dirs);
        // Each entry gets an equal share of 0-100 progress. With no entries the share is infinite,
        // but the loop below does not run.
        float divePortion = 100.0f / numDivesInDevice;
        log("%d dives found\n", numDivesInDevice);
        DirEntry head = dirs;

        int i = 0;
        while (head != null && !port.isFinished()) {
          // Only type 1 entries are read as dive files; the others still use up a progress share.
          if (head.type == 1) {
            // file names are hex timestamps; 315532800 s lie between 1970-01-01 and 1980-01-01
            int t = 60 * ((Integer.parseInt(head.name.substring(0, head.name.indexOf('.')), 16) - 315532800) / 60);
            // t keeps the hex digits before the first '.', rounded down to a whole minute:
            // 0x60000000 = 1610612736 gives 1295079936, stored as 1295079900. A name without a '.'
            // throws and ends the loop through the catch below.
            log("t: %d/%d\n", t, timeStamp);
            // timeStamp 0 downloads everything. Otherwise only strictly newer entries are read,
            // while older ones still count as success.
            if ((timeStamp == 0 || t > timeStamp)) {

              String divePath = DIVES_DIR + "/" + head.name;
              // Each file is read into the inherited data array and parsed from offset 0.
              int diveDataLen = downloadFile(divePath, data, i * divePortion, (i + 1) * divePortion);
              log("DIRTYPE_FILE %s len=%d\n", divePath, diveDataLen);

              if (diveDataLen >= 0) {
                this.writeDump(data, 0, diveDataLen);
                parseDive(0, diveDataLen);
                result = 9500;
              }
            } else {
              result = 9500;
            }
          }
          head = head.next;
          i++;
        }
      } catch (Exception ex) {
        // Any exception ends the loop, and result keeps whatever earlier dives set.
        log("ex: " + ex.getMessage());
        Log.i("ex", String.valueOf(ex.getMessage()));
      }
    }
    return result;
  }

  /**
   * index is one-based, and 0xFFFF means no reading. Example: raw 20000 for cylinder 2 stores
   * 200.0 in slot 1 and widens that slot's min and max.
   */
  public void setTankPressure(DiveRecord dive, int index, int pressure) {
    if (pressure != 0xFFFF && index >= 1 && index <= tankPressures.length) {
      int i = index - 1;
      // Adds tanks until the cylinder exists, so parseDive can later read dive.tanks at every slot
      // that recorded a pressure.
      while (index > dive.tanks.size()) {
        TankLabelFormatter newTank = new TankLabelFormatter();
        newTank.count = index;
        dive.tanks.add(newTank);
      }
      // The tank is added to tankList again on every pressure sample.
      if (i < dive.tanks.size())
        tankList.add(dive.tanks.get(i));
      tankPressures[i] = pressure;
      tankPressures[i] = tankPressures[i] / 100.0;
      if (tankPressures[i] > maxTankPressures[i])
        maxTankPressures[i] = (float) tankPressures[i];
      if (tankPressures[i] < minTankPressures[i])
        minTankPressures[i] = (float) tankPressures[i];

    }
  }

  /**
   * The raw value is in hundredths, so 1534 becomes 15.34.
   */
  public void setDepth(DiveRecord dive, int depth) {
    currentDepth = depth;
    currentDepth /= 100.0;
  }

  /**
   * 0xFFFF keeps the previous ceiling. Otherwise the result is the tens digit times 100 plus the
   * value divided by 100, so 350 gives 5 * 100 + 3 = 503.
   */
  public void setCeiling(DiveRecord dive, int c) {  
    if (c != 0xFFFF) {
      ceiling = (c / 10) % 10;
      ceiling *= 100;
      ceiling += (c / 100);
    }
    // Logs only for dives whose day is 20 and whose zero-based month is 10.
    if(dive.day == 20 && dive.month == 10)
      Log.i("eon", String.format("ceiling=%d ndl=%d tts=%d deco=%d", c, ndl, timeToSurface, inDeco?1:0));
  }

  public void handleEvent(DiveRecord dive, SampleDef eventDef, int val) {
    if(dive.day == 20 && dive.month == 20)
      Log.i("eventActive", format("event: %s t=%d val=%d", decoStatus, elapsedTime, val));
    // inDeco follows the event value only while the last state text is "Deco".
    if(decoStatus.equals("Deco"))
      inDeco = val>0;
    // An alarm or warning with a positive value latches alarmActive until recordSample clears it;
    // a zero value does not clear it.
    if((eventDef.description.contains("Alarm") ||eventDef.description.contains("Warning")) && val > 0) {
      alarmActive = val>0;
    }
  }

  public void setTemperature(DiveRecord dive, int val) {
    // The raw value is a signed 16-bit count of tenths: 0xFF9C becomes -100, then -10.0. Values
    // below -3000 are skipped.
    val = (short) val;
    if (val >= -3000) {
      currentTemperature = val;
      currentTemperature /= 10;
      // tempSurface keeps the highest reading and minTemperature the lowest.
      if (dive.tempSurface < currentTemperature)
        dive.tempSurface = (float) currentTemperature;
      if (minTemperature > currentTemperature)
        minTemperature = (float) currentTemperature;
    }
  }

  public void addElapsed(DiveRecord dive, int diff) {
    // Time samples are steps, so they are summed; recordSample compares the sum with the sample
    // interval.
    elapsedTime += diff;
  }

  public void setTimeToSurface(DiveRecord dive, int time) {
    // 0xFFFF keeps the previous value; the raw value is logged either way.
    if (time != 0xFFFF)
      timeToSurface = time;
    Log.i("eon", String.format("tts=%d", time));

  }

  public void setCylinderIndex(DiveRecord dive, int index) {
    cylinderIndex = index;
  }

  public void setNdl(DiveRecord dive, int time) {
    // 0xFFFF is stored as -1.
    if (time == 0xFFFF)
      ndl = -1;
    else
      ndl = time;
    Log.i("eon", String.format("ndl=%d", time));
  }

  public void setGasSwitch(DiveRecord dive, int index) {
    // Gas numbers 1-16 map to tankIndex 0-15; any other number leaves tankIndex unchanged.
    if (index >= 1 && index <= 16)
      tankIndex = index - 1;
  }

  // Reads "<Xnn>value" lines: P/G = description, F = format, M = modifier
  public int parseTags(int type, StringBuilder tagged) {
    int endIdx = 0;
    String value = null;
    int offset = 0;
    try {
      while (true) {
        // Each pass takes one line; the last line may lack a newline and then runs to the end of
        // the buffer.
        endIdx = tagged.indexOf("\n");
        if (endIdx < 0) {
          offset = tagged.length();
          endIdx = offset;
        } else {
          offset = endIdx + 1;
        }
        // A line needs at least 5 characters, with '<' at index 0 and '>' at index 4, so
        // "<F12>abc" gives value "abc". Once every line is consumed the empty buffer fails this
        // test, so a normal pass ends with -1, which parseSection ignores.
        if (endIdx < 5 || tagged.charAt(0) != '<' || tagged.charAt(4) != '>')
          return -1;

        value = tagged.substring(5, endIdx);

        // Only the letter at index 1 picks the field, and characters 2 and 3 are not read. P and G
        // both set the description, and a later line overwrites an earlier one.
        switch (tagged.charAt(1)) {
        case 'P':
          sampleDefs[type].description = value;
          break;
        case 'G':
          sampleDefs[type].description = value;
          break;
        case 'F':
          sampleDefs[type].format = value;
          break;
        case 'M':
          sampleDefs[type].modifier = value;
          break;
        default:
          return -2;
        }
        // Removes the consumed line together with its newline.
        tagged.delete(0, offset);
      }
    } catch(Exception ex) {
      // An exception, for example a type past the end of sampleDefs, returns -3 only for types
      // above 512, and 0 otherwise.
      if(type > 512) return -3;
    }
    return 0;
  }

  public int parseSample(DiveRecord dive, SampleDef sampleDef, byte[] sample, int offset) {
    // Dispatches on substrings of the lower-cased description and returns the bytes the value
    // used: 2 for 16-bit fields, 1 for byte fields, 0 when nothing is read. parseSampleGroup
    // advances by this count before the next member. Time values are added, not assigned.
    if (sampleDef.description.toLowerCase().contains("samples+sample.time")) {
      addElapsed(dive, readUInt16(sample, offset));
      return 2;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.depth")) {
      setDepth(dive, readUInt16(sample, offset));
      return 2;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.temperature")) {
      setTemperature(dive, readUInt16(sample, offset));
      return 2;   
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.nodectime")) {
      setNdl(dive, readUInt16(sample, offset));
      return 2;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.ceiling")) {
      setCeiling(dive, readUInt16(sample, offset));
      return 2;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.timetosurface")) {
      setTimeToSurface(dive, readUInt16(sample, offset));
      return 2;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.deviceinternalabspressure")) {
      return 0;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.gastime")) {
      return 2;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.ventilation")) {
      return 0;
    }
    // A one-byte, one-based cylinder number that the following pressure field uses.
    if (sampleDef.description.toLowerCase().contains("samples.sample.cylinders+cylinder.gasnumber")) {
      setCylinderIndex(dive, 0xFF & sample[offset+0]);
      return 1;
    }
    // The pressure goes to the cylinder named by the preceding gas-number field.
    if (sampleDef.description.toLowerCase().contains("samples.sample.cylinders.cylinder.pressure")) {
      setTankPressure(dive, cylinderIndex, readUInt16(sample, offset+0));
      return 2;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.events+")) {
      // 'events+' entries carry a state value whose text is looked up in the format list;
      // 'events.' entries below carry values handled by handleEvent.
      setEventText(sampleDef, 0xFF & sample[offset+0]);
      if(dive.day == 20 && dive.month == 20)
        Log.i("eventType", format("eventT: %s (%s) %s t=%d val=%d", sampleDef.format, sampleDef.description, 
          decoStatus, elapsedTime, 0xFF & sample[offset+0]));
      return 1;
    }
    if (sampleDef.description.toLowerCase().contains("samples.sample.events.")) {
      handleEvent(dive, sampleDef, 0xFF &sample[offset+0]);
      if(dive.day == 20 && dive.month == 20)
        Log.i("eventActive", format("event: %s", sampleDef.description));
      return 1;
    }
    // Any other description that mentions events consumes no bytes.
    if (sampleDef.description.toLowerCase().contains("event")) {
      if(dive.day == 20 && dive.month == 20)
        Log.i("eventActive", format("event: %s t=%d", sampleDef.description, elapsedTime));
    }
    return 0;
  }

  // The format holds "name:value=text,..." pairs; picks the text for the given value
  public void setEventText(SampleDef sampleDef, int val) {
    try {
      String[] parts;
      // Cleared first, so an unmatched value leaves decoStatus empty and handleEvent stops
      // tracking deco.
      decoStatus = "";
      String search = format("%d", val);
      // Splitting on ':', '=' and ',' puts values at odd indices with their texts after them:
      // "state:0=Off,1=Deco" gives [state, 0, Off, 1, Deco], so value 1 selects "Deco".
      parts = sampleDef.format.split("[:=,]");
      for(int i=1;i < parts.length;i+=2) {
        if(parts[i].equals(search)) {
          decoStatus = parts[i+1];
          break;
        }
      }
    } catch(Exception ex) {

    }
  }

  public int parseSampleGroup(DiveRecord dive, int type, SampleDef sampleDef, byte[] sample, int offset, int size) {
    int t = 0;
    Log.i("travSam", format("off(%X) desc=%s type=%d fmt=%s mod=%s", offset, sampleDef.description, type,
        sampleDef.format, sampleDef.modifier));

    if (sampleDef.description != null) {
      log("travSam", "desc=%s type=%d", sampleDef.description, type);
    }
    // a description starting with a digit is a comma separated list of sample types
    if (sampleDef.description != null &&
      (sampleDef.description.charAt(0) < '1' || sampleDef.description.charAt(0) > '9')) {

      // Header and gas fields are handled in this chain; any other field goes to parseSample at
      // the same offset.
      if (sampleDef.description.toLowerCase().contains("header.duration")) {
        // Divides by 60, so 2700 becomes 45.0. A pause field later subtracts its own value,
        // converted the same way.
        dive.duration = readUInt32(sample, offset+0);
        dive.duration /= 60.0f;
        ;

      } else if (sampleDef.description.toLowerCase().contains("header.pauseduration")) {
        float duration = (float) (readUInt32(sample, offset+0));
        dive.duration -= (duration / 60.0f);
        ;
      } else if (sampleDef.description.toLowerCase().contains("header.depth.max")) {
        dive.maxDepth = readFloat(sample, offset+0);
      } else if (sampleDef.description.toLowerCase().contains("header.depth.avg")) {
        dive.avgDepth = readFloat(sample, offset+0);
      } else if (sampleDef.description.toLowerCase().contains("device.serialnumber")) {
        // size - 1 drops the entry's last byte. This value replaces the serial number from the
        // handshake.
        serialNumber = new String(sample, offset, size-1);
        computerName = serialNumber;
        log("SN %s\n", serialNumber);
      } else if (sampleDef.description.toLowerCase().contains("header.datetime")) {
        String datetime = new String(sample, offset, size-1);
        // Splits on '-', 'T' and ':'. The first five numbers give year, zero-based month, day,
        // hour and minute, and fewer parts leave the date unset.
        String[] parts = datetime.split("[-T:]");
        if(parts != null && parts.length >= 5) {
          dive.year = Integer.parseInt(parts[0]);
          dive.month = Integer.parseInt(parts[1])-1;
          dive.day = Integer.parseInt(parts[2]);
          dive.hour = Integer.parseInt(parts[3]);
          dive.minute = Integer.parseInt(parts[4]);
        }
      } else if (sampleDef.description.toLowerCase().contains("header.sampleinterval")) {
        // One unsigned byte, used by recordSample and copied to dive.profileInterval.
        sampleInterval = 0xFF & sample[offset];
      } else if (sampleDef.description.toLowerCase().contains("gasswitch.gasnumber")) {
        int gasIdx = readUInt16(sample, offset);
        setGasSwitch(dive, gasIdx);
      } else if (sampleDef.description.toLowerCase().contains("gases.gas.oxygen")) {
        // A new tank is added only when every existing tank already has a gas, so the tank
        // parseDive seeds takes gas 1.
        if (gasCount == dive.tanks.size()) {
          TankLabelFormatter newTank = new TankLabelFormatter();
          newTank.count = gasCount + 1;
          dive.tanks.add(newTank);
        }

        dive.tanks.get(gasCount).oxygenPercent2 = (float) (0xFF & sample[offset+0]);
        log("travSam", "o2=%f", dive.tanks.get(gasCount).oxygenPercent2);
      } else if (sampleDef.description.toLowerCase().contains("gases.gas.helium")) {
        // Helium, tank size and fill pressure go to the tank of the current gas, so they must
        // follow its oxygen field.
        dive.tanks.get(gasCount).heliumPercent = (float) (0xFF & sample[offset+0]);
        log("travSam", "HE=%f", dive.tanks.get(gasCount).heliumPercent);
      } else if (sampleDef.description.toLowerCase().contains("gases.gas.tanksize")) {
        // Tank size and fill pressure are little-endian 32-bit floats.
        dive.tanks.get(gasCount).volume = ByteBuffer.wrap(sample, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        log("travSam", "tankSize=%f", dive.tanks.get(gasCount).volume);
      } else if (sampleDef.description.toLowerCase().contains("gases.gas.tankfillpressure")) {
        float pressure = ByteBuffer.wrap(sample, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        dive.tanks.get(gasCount).setWorkingPressure(pressure, false);
        log("travSam", "workingPressure=%f", dive.tanks.get(gasCount).getWorkingPressure());
        // The fill pressure closes a gas definition, so the next oxygen field starts a new tank.
        gasCount++;
      } else if (sampleDef.description.toLowerCase().contains("diving.divemode")) {
        log("travSam", "divemode=%d", 0xFF & sample[offset+0]);
      } else if (sampleDef.description.toLowerCase().contains("diving.surfacetime")) {
        float surfaceTime = (float) (readUInt32(sample, offset+0));
        dive.surfaceInt = surfaceTime / 60.0f; // minutes
        log("travSam", "surfacetime=%f", dive.surfaceInt);
      } else {    
        parseSample(dive, sampleDef, sample, offset);
      }
    } else {
      try {
        String[] parts;

        // Each number in the list names a member type. Members are decoded back to back, each
        // moving offset by what parseSample returned, and then recordSample may emit one sample.
        parts = sampleDef.description.split("[,]");
        for (int i = 0; i < parts.length; i++) {
          // A non-numeric member, or a type past the end of sampleDefs, throws and skips the rest
          // of the group, recordSample included.
          int type2 = Integer.parseInt(parts[i]);
          SampleDef section2 = sampleDefs[type2];
          t = parseSample(dive, section2, sample, offset);
          offset += t;
        }
        recordSample();
      } catch(Exception ex) {
        Log.i("travSam", format("GRP(%s) ex %s", sampleDef.description, ex.getMessage()));
      }
    }

    // Always returns 0.
    return 0;

  }

  public void recordSample() {
    // Emits at most one sample per call. With interval 10, elapsed 10001 passes 0 + 10000, emits
    // and moves lastSampleTime to 10000; a later elapsed of 25000 emits once and moves it to
    // 20000.
    if (elapsedTime > lastSampleTime + (sampleInterval*1000)) {
      // Emits depth with the deco and alarm flags, temperature with the active tank's pressure,
      // the pressures of tanks 1 and 2, and the ceiling only while in deco.
      addSample(currentDepth*10.0, inDeco ,alarmActive?1:0);
      addSample(currentTemperature*10.0, tankPressures[tankIndex] * 10.0, tankIndex);
      addPressureSample(tankPressures[0] * 10.0, tankPressures[1] * 10.0, 0);
      addDecoSample(0, 0, inDeco?ceiling:0);
      // Clearing here lets one alarm event mark only the next emitted sample.
      alarmActive = false;
      lastSampleTime += (sampleInterval*1000);
    }
  }

  // One section: 0x00, length, type, tag lines, then (type, length, data) entries up to a 0 byte
  public int parseSection(DiveRecord dive, byte[] data, int start, int profileEnd) {
    if (data[start+0] != 0) {
      return -1;
    }
    int length = 0xff & data[start+1];
    int offset = start + 2;
    // A length byte of 0xFF means the real length follows as a 32-bit value.
    if (length == 0xFF) {
      length = readUInt32(data, offset);
      offset += 4;
    }
    int end = offset + length;
    // The length covers the 2-byte type, the tag text and one more byte, so it must be at least 3
    // and must end inside the profile.
    if (length < 3 || end > profileEnd || end < offset) {
      return -3;
    }
    // The type number these tags define; it is the index into sampleDefs.
    int nextSection = readUInt16(data, offset);
    offset += 2;

    lineBuffer.setLength(0);
    // Bytes are widened one by one to chars, so length 20 gives 17 characters.
    for (int i = 0; i < length - 3; i++) {
      lineBuffer.append((char) (data[offset+i]));
    }

    if (lineBuffer.charAt(0) != '<') {
      return -2;
    }

    parseTags(nextSection, lineBuffer);
    // Reset for each section so these values start from 0 again.
    ndl = 0;
    timeToSurface = 0;
    ceiling = 0;

    // A zero byte right after the tags means the section has no entries.
    if (data[end] == 0) {
      Log.i("trE", format("ignore %s", lineBuffer.toString()));
    }

    offset = end;
    // Each entry is a type byte (0xFF, then a 16-bit type), a length byte (0xFF, then a 32-bit
    // length) and the data, so 05 02 xx xx is type 5 with 2 bytes. A zero type byte ends the
    // section.
    while (offset < profileEnd && data[offset] != 0) {
      int type = 0xFF & data[offset++];
      if (type == 0xFF) {
        type = readUInt16(data, offset);
        offset += 2;
      }
      length = 0xff & data[offset++];
      if (length == 0xFF) {
        length = readUInt32(data, offset);
        offset += 4;
      }
      if (length < 0 || length > profileEnd - offset) {
        return -3;
      }

      // Types outside sampleDefs, or without a description, are skipped by their length.
      if (type < 512 && sampleDefs[type].description != null) {
        SampleDef section = sampleDefs[type];

        int lenX = parseSampleGroup(dive, type, section, data, offset, length);
        if(lenX < 0)
          return lenX;
      } 
      // Always advances by the declared length, however many bytes the decoders read.
      offset += length;
    }

    // The zero byte that ends the entries is not consumed, because it is the leading zero the next
    // section must start with.
    return offset - start;
  }

  /**
   * Decodes the bytes between offProfile and idx, which must be at least 8 bytes long and start
   * with the marker.
   */
  public final int parseDive(int offProfile, int idx) {
    int profileLen = idx - offProfile;
    DiveRecord dive = new DiveRecord();
    if (profileLen >= 8 &&
      data[offProfile + 0] == 'S' && data[offProfile + 1] == 'B' &&
      data[offProfile + 2] == 'E' && data[offProfile + 3] == 'M') {

      // Sections begin after the 4-byte marker and 4 more header bytes.
      int offset = offProfile + 8;
      profileLen -= 8;

      // Resets all per-dive decoder state. sampleDefs is kept, so tag definitions from earlier
      // dives still apply.
      currentDepth = 0;
      currentTemperature = 0;
      elapsedTime = 0;
      lastSampleTime = 0;
      inDeco = false;
      decoStatus = "";
      alarmActive = false;
      minTemperature = 99.0f;
      for (int i = 0; i < 16; i++) {
        tankPressures[i] = 0;
        minTankPressures[i] = 999.0f;
        maxTankPressures[i] = 0;
      }
      tankIndex = 0;
      gasCount = 0;

      // Seeds tank 1 before any gas field; the first oxygen field then fills it.
      clearTanks();
      currentTank = new TankLabelFormatter();
      currentTank.count = 1;
      dive.tanks.add(currentTank);
      tankList.add(currentTank);
      // Parses sections until at most 4 bytes remain; any malformed section drops the whole dive
      // with -2.
      while (profileLen > 4) {
        int t = parseSection(dive, data, offset, idx);
        if (t < 0) return -2;
        profileLen -= t;
        offset += t;
      }

      dive.computer = getModelName(model, 0);
      if (minTemperature != 99.0f) {
        dive.tempBottom = minTemperature;
      }

      // A cylinder that recorded a pressure always exists in dive.tanks, because setTankPressure
      // created it.
      for (int i = 0; i < 16; i++) {
        if (maxTankPressures[i] != 0.0f) {
          dive.tanks.get(i).startPressure = maxTankPressures[i];
        }

        if (minTankPressures[i] != 999.0f) {
          dive.tanks.get(i).endPressure = minTankPressures[i];
        }
      }

      dive.profileInterval = sampleInterval;
      dive.profile = buildProfile();
      dive.profile2 = buildProfile2();

      if (hasProfile3()) {
        dive.profile3 = buildProfile3();
      }
      dive.profile4 = buildProfile4();

      // The finished dive is added to dives, and the return is the offset where parsing stopped.
      finishDive(dive);
      dives.add(dive);
      log("getDive %d:%02d %d.%d.%d\n", dive.hour, dive.minute, dive.day, dive.month+1, dive.year);
      return offset;
    }
    // -1 means the range was too short or did not start with the marker.
    return -1;
  }
}
