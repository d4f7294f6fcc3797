/*
 * Reads a track log file through a 40960-byte sliding buffer, record by record. Each record begins
 * with an int of flags: negative values mark header, version, plain, alarm and skippable blocks,
 * and other values are samples decoded into currentSample. Samples go through processSample to
 * handleSample, which by default adds them to the distance, depth, ascent/descent and temperature
 * statistics. Subclasses override the no-op hooks, getRecordType and handleSample. readFenveTix
 * (or readAll) resets the statistics, reopens the file under logFile.lock and loops until end of
 * file, stopReading or the static keepReading flag.
 */
package app.map;

import app.alvezo.GeoPoint;
import app.alvezo.Units;
import app.dive.settings.AppSettings;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Parses the contents of a FenveTix.
 *
 * Each time a sample record is read, the contents of that sample are passed to the
 * handleSample method, which would process it accordingly.
 */
public class FenveTixParser
{
  /**
   * The log file is reopened on every read, and its version field is set by readLogVersion.
   */
  public TrackOverlay logFile;

  /**
   * The same object is refilled for every sample, so handlers must copy anything they keep.
   */
  public GeoPoint currentSample;

  public byte[] buffer;

  /**
   * Holds the file offset of the record being parsed and grows by the bytes each record consumes.
   * readHeaderBlock seeks relative to it.
   */
  public int bufferOffset = 0;

  public HeaderReader header;

  public boolean active;

  public static boolean keepReading = true;

  public void stopReading() { active = false; }

  /**
   * Record types returned by getRecordType that equal this value are treated as sample headers in
   * the -6 branch.
   */
  public static int matchedSerial = 0;

  // Stats
  public double totalDistance;

  /**
   * These are altitude values; minDepth starts at MAX_VALUE and falls back to maxDepth when no
   * sample has an altitude.
   */
  public int minDepth, maxDepth;

  /**
   * Temperatures are the low 16 bits of sample.speed, where 65535 means no reading.
   */
  public int minTemperature, maxTemperature;

  public int ascentTotal, descentTotal;

  public int sampleCount;

  public int lastFlags;

  /**
   * Incremented on every recordSize call, and checked by sizeOfRecord when localeCode is set.
   */
  public int unknownRecordCount;

  /**
   * Set by -5 records, this controls how many zoom words are skipped, the sample entry size,
   * record sizes from version 6 on and the ascent tolerance.
   */
  public int logVersion = 5;

  public static int lastDepth;

  /**
   * Static sample, shared by all parser instances.
   */
  public static GeoPoint sharedSample;

  private final GeoPoint previousSample = new GeoPoint();

  /**
   * Holds the altitude where the last ascent or descent was counted. It moves only when a change
   * exceeds the tolerance.
   */
  private int previousDepth;

  public double getAccumulatedDistance()
  {
    return totalDistance;
  }

  static
  {
    sharedSample = new GeoPoint();
  }

  /**
   * Index -9 is never a header; any other index is a header when bit 26 is set.
   */
  public static final boolean isHeaderRecord(GeoPoint geoPoint)
  {
    if (geoPoint.index == -9) return false;

    return (geoPoint.index & 67108864) != 0;  // Bit 26 (0x04000000)
  }

  /**
   * Initializes this worker.
   *
   * @param fenveTix The log from which to read. No checks are made on the format.
   */
  public FenveTixParser(TrackOverlay fenveTix)
  {
    logFile = fenveTix;

    totalDistance = 0;
    minDepth = Integer.MAX_VALUE;
    maxDepth = -100000;
    minTemperature = Integer.MAX_VALUE;
    maxTemperature = 0;
    ascentTotal = 0;
    descentTotal = 0;
    sampleCount = 0;
    lastFlags = 0;
    unknownRecordCount = 0;
    lastDistance = 0.0;
    logVersion = 5;

    buffer = new byte[40960]; // For plain and sample records
    currentSample = new GeoPoint();
    header = new HeaderReader();

    if (logFile != null) {
      RandomAccessFile file = logFile.file;
    }
  }

  /**
   * getRecordType returns typeSampleFlag by default. With matchedSerial at 0, neither -6 branch
   * fires unless a subclass or caller changes one of them.
   */
  public static int typeSampleFlag = 1, typeEndFlag = 2;

  /**
   * Parses the complete log.
   */
  public boolean readAll()
  {
    return readFenveTix(0, false);
  }

  /**
   * Parses the Dive Log.
   * @param maxRecords Number of records to stop reading after being processed.
   *                   Set to 0 to parse the whole log.
   * @param searchByFlags Set to search for a record having the given flags.
   *                   Ignored if maxRecords = 0
   */
  public boolean readFenveTix(int maxRecords, boolean searchByFlags)
  {
    // Without a log there is nothing to open, and this returns false.
    if (logFile == null)
      return false;

    active = true;
    sampleCount = 0;
    lastFlags = 0;
    unknownRecordCount = 0;
    totalDistance = 0;
    minDepth = Integer.MAX_VALUE;
    maxDepth = -100000;
    minTemperature = Integer.MAX_VALUE;
    maxTemperature = 0;
    ascentTotal = 0;
    descentTotal = 0;
    lastDistance = 0.0;
    boolean retval;

    // The existing handle is closed and replaced, so any other holder of logFile.file must
    // synchronize on the same lock.
    synchronized(logFile.lock) {
      try {
        if (logFile.file != null)
          logFile.file.close();
        logFile.file = new RandomAccessFile(new File(logFile.filePath), "rw");
        logFile.file.seek(0);

        bufferOffset = 0;
        int bufferSize = logFile.file.read(buffer, 0, buffer.length);

        // A file that does not start with -3 is closed and left null. When it does, the loop below
        // also meets that leading -3 at offset 0 and passes it to onAlarm.
        if (GeoPoint.readInt(buffer, 0) != -3) {
          logFile.file.close();
          logFile.file = null;
          return false;
        }

        // A lastRead of 0 means end of file, which lets the final records be parsed without a full
        // 84 bytes behind them.
        int lastRead = bufferSize;
        int offset = 0;
        int plainRecords = 0;
        int prevSampleOffset = -1;
        // This makes the next refill read only 84 bytes instead of filling the whole buffer.
        boolean fetchX = false;

        while (true) {
          boolean refill = true;

          // A record is only parsed while a full 84-byte record is buffered, unless the file end was reached
          if ((offset < bufferSize) && active && keepReading &&
             ((lastRead == 0) || (offset + 84 <= bufferSize))) {
            refill = false;

            int flags = GeoPoint.readInt(buffer, offset);
            int pos = offset + 4; // Flags

            // A -1 header carries 12 bytes after its flags.
            if (flags == -1) {
              onHeader(buffer, pos);
              pos += 8 + 4;
            }
            else if (flags == -5) {
              readLogVersion(buffer, pos);
              pos += 4;
            }
            else if (flags == -4) {
              onPlainRecord(buffer, pos);
              pos += 4;
            }
            else if (flags == -2) {
              onSampleHeader(buffer, pos);
              pos += 4;
            }
            else if (flags == -3) {
              onAlarm(buffer, pos);
              pos += 4;
            }
            else if (flags == -7) {
              pos += skipDataBlockWithSeek(buffer, pos, bufferSize - pos);
            }
            else if (flags == -8) {
              pos += skipDataBlock(buffer, pos, bufferSize - pos);
            }
            else if (flags == -6) {
              // A -6 record has a 20-byte header, classified by getRecordType together with the
              // record's file offset.
              header.readHeader(buffer, pos);
              pos += 20;
              int type = getRecordType(header, bufferOffset);
              if (type == matchedSerial) {
                prevSampleOffset = bufferOffset; // Store position of previous sample record start

                // The header payload is skipped. If less than 84 bytes stay buffered, the file is
                // moved to the position that buffer index pos maps to (the file pointer always
                // maps to index bufferSize), and the buffer is refilled from there.
                if (header.count != 0) {
                  pos += header.count;
                  if (pos + 84 > bufferSize) {
                    // Header data runs past the buffer: continue reading the file right after it
                    logFile.file.seek(logFile.file.getFilePointer() + (pos - bufferSize));
                    bufferOffset = (int)logFile.file.getFilePointer();
                    onRecordStart();
                    bufferSize = 0;
                    offset = 0;
                    fetchX = true;
                    refill = true;
                  }
                }
              }
              else if ((type == typeEndFlag) && (prevSampleOffset != -1)) {
                // Revert to last sample header
                logFile.file.seek(prevSampleOffset + 4 + 20);
                bufferOffset = (int)logFile.file.getFilePointer();
                onRecordStart();
                bufferSize = 0;
                offset = 0;
                refill = true;
              }
              if (!refill)
                prevSampleOffset = bufferOffset; // Store position of last sample record start
            }
            else if (flags == -9) {
              pos += (GeoPoint.zoomBits(logVersion) - 1) * 4;
              pos += sizeOfRecord(buffer, pos);
            }
            else if ((flags & 0x9FFFFFFF) == 0x9FFFFFF6) { // Presence of transition zoom levels
              pos += (GeoPoint.zoomBits(logVersion) - 1) * 4;
              if ((flags & 0x20000000) != 0) { // Presence of event info
                pos += 4;
              }
              if ((flags & 0x40000000) != 0) { // Presence of custom data records
                pos += sizeOfRecord(buffer, pos);
              }
            }
            else if ((flags & 0x10000000) != 0) {
              byte[] sbuffer = new byte[84];
              int pbo = bufferOffset;
              readHeaderBlock(logFile, Arrays.copyOfRange(buffer, offset, offset + 8), sbuffer);

              int pflags = GeoPoint.readInt(sbuffer, 0);
              if ((pflags & 0x9FFFFFFF) != 0x9FFFFFF6) {
                plainRecords++;
                bufferOffset += GeoPoint.readInt(buffer, pos - 4 + 3 + 4);
                currentSample.readFrom(sbuffer, 0);
                processSample(currentSample);
                if ((flags & 0x40000000) != 0)
                  pos += sizeOfRecord(buffer, pos);

                if ((sbuffer[GeoPoint.entrySize(logVersion)] & 0x20000000) == 0)
                  sizeOfRecord(sbuffer, GeoPoint.entrySize(logVersion));
              }

              pos += (GeoPoint.zoomBits(logVersion) - 1) * 4;
              bufferOffset = pbo;
            }
            else {
              // The flags int is the first field of a sample, so decoding starts 4 bytes back.
              plainRecords++;
              currentSample.readFrom(buffer, pos - 4);
              processSample(currentSample);

              if (logVersion >= 5)
                pos += (GeoPoint.zoomBits(logVersion) - 1) * 4;
              else {
                pos += 4;
              }
              // Only the low byte of the event word is passed to onEvent.
              if ((flags & 0x20000000) != 0) { // Presence of event info
                onEvent(buffer[pos]);
                pos += 4;
              }
              if ((flags & 0x40000000) != 0) { // Presence of custom data records
                if ((buffer[pos] & 0x20000000) != 0)
                  pos += sizeOfRecord(buffer, pos);
                else
                  pos += sizeOfRecord(buffer, pos);
              }
            }

            // The stop limits end the loop only at the next condition check, so the record that
            // matched is always fully processed. With searchByFlags, maxRecords is compared to the
            // flags value instead of the record count.
            if (!refill) {
              bufferOffset += pos - offset;

              if ((maxRecords != 0) && (!searchByFlags) && (maxRecords == plainRecords)) {
                stopReading();
              }

              if ((maxRecords != 0) && (searchByFlags) && (maxRecords == flags)) {
                stopReading();
              }

              offset = pos;
              continue;
            }
          }

          if (active && keepReading) {
            // Move the unparsed rest to the buffer start
            if ((offset != 0) && (offset < bufferSize)) {
              for (int i = offset; i < bufferSize; i++)
                buffer[i - offset] = buffer[i];
            }

            int txtStart = (offset < bufferSize) ? bufferSize - offset : 0;
            if (fetchX)
              lastRead = logFile.file.read(buffer, txtStart, 84);
            else
              lastRead = logFile.file.read(buffer, txtStart, buffer.length - txtStart); // Read rest of file
            if (lastRead == -1) lastRead = 0;
            offset = 0;
            fetchX = false;
            bufferSize = txtStart + lastRead;
          }

          // The loop ends at end of file with everything consumed, or when stopped. Either way the
          // file pointer is left at the file's end.
          if (((lastRead == 0) && (offset >= bufferSize)) || !active || !keepReading) {
            logFile.file.seek(logFile.file.length());
            retval = true;
            break;
          }
        }
      }
      catch (Exception e) {
        retval = false;
      }

      if (minDepth == Integer.MAX_VALUE) minDepth = maxDepth;
      if (minTemperature == Integer.MAX_VALUE) minTemperature = maxTemperature;

      return retval;
    }
  }

  /**
   * Holds the distance covered by the most recent accumulated step.
   */
  public double lastDistance;

  /**
   * These hooks do nothing by default and are meant to be overridden; each start argument is the
   * buffer index just past the flags.
   */
  public void onRecordStart()
  {
  }

  public void onEvent(int value)
  {
  }

  /**
   * Called each time a header is found.
   */
  public void onHeader(byte[] buffer, int start)
  {
  }

  public void onPlainRecord(byte[] buffer, int start)
  {
  }

  public void onSampleHeader(byte[] buffer, int start)
  {
  }

  public void onAlarm(byte[] buffer, int start)
  {
  }

  /**
   * Called each time a sample record is found.
   *
   * @param sample Contents of the current sample. If user cannot handle it,
   *               must be copied to another GeoPoint.
   */
  public void handleSample(GeoPoint sample)
  {
    // Overrides should call accumulateSample to keep the statistics.
    accumulateSample(sample);
  }

  public final void accumulateSample(GeoPoint sample)
  {
    // The first sample seeds previousSample, so its distance step is zero.
    if (sampleCount == 0) {
      previousSample.copyFrom(sample);
      previousDepth = sample.altitude;
    }

    // Samples with bit 27 set add no distance, but they still become previousSample, so the next
    // step is measured from them.
    if ((sample.index == -9) || ((sample.index & (1 << 27)) == 0)) {
      lastDistance = Units.distance(sample, previousSample);
      totalDistance += lastDistance;
    }

    previousSample.copyFrom(sample);

    // The tolerance is 5 before version 7 and 500 from version 7. For example, at version 7 with
    // previousDepth 1000, a sample at 1400 counts nothing, while one at 1600 adds 600 to
    // ascentTotal and moves the baseline to 1600.
    int tolerance = 5 * ((logVersion < 7) ? 1 : 100);

    if (sample.altitude != -100000) {
      if ((sample.index & (1 << 27)) == 0) {
        if (sample.altitude > (previousDepth + tolerance)) {
          ascentTotal += sample.altitude - previousDepth;
          previousDepth = sample.altitude;
        }
        if (sample.altitude < (previousDepth - tolerance)) {
          descentTotal += previousDepth - sample.altitude;
          previousDepth = sample.altitude;
        }
      }
      else {
        // A bit-27 sample resets the baseline without counting a climb or drop.
        previousDepth = sample.altitude;
      }

      if (sample.altitude < minDepth) minDepth = sample.altitude;

      if (sample.altitude > maxDepth) {
        if (sample.altitude > (maxDepth + 1000)) {
          int timestamp = sample.timestamp;
        }
        maxDepth = sample.altitude;
      }

      if ((sample.speed & 0x0000FFFF) != 65535) {
        if ((sample.speed & 0x0000FFFF) < minTemperature)
          minTemperature = sample.speed & 0x0000FFFF;
        if ((sample.speed & 0x0000FFFF) > maxTemperature)
          maxTemperature = sample.speed & 0x0000FFFF;
      }
    }

    sampleCount++;
    lastFlags = sample.index;
  }

  /**
   * With localeCode set, recordSize is used directly past these limits; otherwise the overridable
   * sizeOfPlainRecord decides, which by default is also recordSize.
   */
  public final int sizeOfRecord(byte[] buffer, int offset)
  {
    if (AppSettings.localeCode) {
      if ((sampleCount >= 100) || (lastFlags >= 100) || (unknownRecordCount >= 5)) {
        return recordSize(buffer, offset);
      }
    }

    return sizeOfPlainRecord(buffer, offset);
  }

  public int sizeOfPlainRecord(byte[] buffer, int offset)
  {
    return recordSize(buffer, offset);
  }

  /**
   * The size is 4 flag bytes, plus 4 each for bits 31 and 30 from version 6 on, plus a payload
   * chosen by the low 29 bits. For example, 0xC000020A at version 6 has a low part of 522 and
   * gives 4+4+4+8 = 20.
   */
  public final int recordSize(byte[] buffer, int offset)
  {
    int mainFlags = GeoPoint.readInt(buffer, offset);
    int size = 4; // Flags
    if (logVersion >= 6) {
      if ((mainFlags & 0x80000000) != 0) size += 4;
      if ((mainFlags & 0x40000000) != 0) size += 4;
    }

    int flags = mainFlags & 0x1FFFFFFF;

    if (flags == 522) size += 8;
    if (flags == 521) size += 8;
    if (flags == 535) size += 4;
    if (flags == 4095) size += 36;

    unknownRecordCount++;

    return size;
  }

  public final void processSample(GeoPoint sample)
  {
    if (AppSettings.localeCode) {
      if ((sampleCount >= 100) || (sample.index >= 100)) {
        accumulateSample(sample);
        return;
      }
    }

    handleSample(sample);
  }

  /**
   * Subclasses return matchedSerial or typeEndFlag here to drive sample-header tracking and
   * rewinding.
   */
  public int getRecordType(HeaderReader header, int bufferOffset)
  {
    return typeSampleFlag;
  }

  /**
   * The file pointer is saved and restored, so the main read position is unchanged. A failure is
   * swallowed, which can leave tempSampleBuffer zeroed or partly filled.
   */
  public final void readHeaderBlock(TrackOverlay log, byte[] buffer, byte[] tempSampleBuffer)
  {
    try {
      long pos = log.file.getFilePointer();
      log.file.seek(bufferOffset + buffer[7]);
      log.file.read(tempSampleBuffer, 0, GeoPoint.entrySize(logVersion));
      log.file.read(tempSampleBuffer, GeoPoint.entrySize(logVersion), 16); // Create space for other flags

      int flags = GeoPoint.readInt(tempSampleBuffer, GeoPoint.entrySize(logVersion)) & 0x1FFFFFFF;
      if (flags == 4095) {
        // A 4095 flags record carries 32 more bytes after the first 16.
        log.file.read(tempSampleBuffer, GeoPoint.entrySize(logVersion) + 16, 32);
      }
      log.file.seek(pos);
    }
    catch (Exception e) {
    }
  }

  public int skipDataBlock(byte[] buffer, int offset, int remaining)
  {
    // The size sits 4 bytes past pos, with an 8-byte prefix. If the block ends beyond the buffer,
    // the file skips the excess. For example, with 100 bytes left and a size of 200, it seeks
    // forward 108 and returns 208, which pushes pos past the buffer and forces a fresh read.
    int size = GeoPoint.readInt(buffer, offset + 4);
    remaining -= 8;

    if (size > remaining) {
      try {
        long pos = logFile.file.getFilePointer();
        logFile.file.seek(pos + size - remaining);
      }
      catch (Exception e) {
      }
    }

    return size + 8;
  }

  public int skipDataBlockWithSeek(byte[] buffer, int offset, int remaining)
  {
    int size = GeoPoint.readInt(buffer, offset + 4);
    remaining -= 8;

    if (size > remaining) {
      try {
        long pos = logFile.file.getFilePointer();
        logFile.file.seek(pos + size - remaining);
      }
      catch (Exception e) {
      }
    }

    return size + 8;
  }

  /**
   * Besides setting the parser's version, this also stores it on the log.
   */
  public void readLogVersion(byte[] buffer, int offset)
  {
    logVersion = GeoPoint.readInt(buffer, offset);
    logFile.version = logVersion;
  }
}
