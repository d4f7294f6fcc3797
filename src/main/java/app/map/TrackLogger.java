/*
 * Records a GPS track into a binary file of tagged int words, kept in the overlay's
 * RandomAccessFile and always accessed under overlay.lock. open() resets the logger's state,
 * settles the base path and loads any existing header. It then calls start(), which reaches
 * initFile() to create or reopen the .TUR file and, for a new file, writes a start marker, the
 * header and a mode tag. addPointChecked() appends 9-word point records through the int buffer,
 * and it opens a new segment record whenever a point leaves the current square of 58178 units.
 * writeNameRecord() adds fixed-size name records, and finish() appends a closing record.
 * writeCount and lastSyncTime are static, so every logger instance shares them.
 */
package app.map;

import android.app.Activity;
import android.preference.PreferenceManager;

import app.dive.settings.AppSettings;
import app.alvezo.CoordinateParts;
import app.alvezo.GeoPoint;
import app.alvezo.GpsState;
import app.alvezo.IntQuad;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Utility class for creating a new track and add drop points
 * as the user move around.
 */

public class TrackLogger {

    /**
     * Holds point words not yet written to the file; it has bufferLimit >> 2 ints, which is 1024
     * for the 4096-byte limit set in open().
     */
    public int[] buffer;
    public int bufferCount;
    public int bufferLimit;
    /**
     * File offset of the current segment's -6 tag, where 0 means no segment is open and there is
     * no length to patch.
     */
    public int lastRecordOffset;
    public int startTick;
    /**
     * Number of points accepted so far, also written as the record number in word 0; it is
     * compared to maxCount only when AppSettings.localeCode is set.
     */
    public int recordCount;
    public int lastIndex;
    public int maxCount = 0;

    /**
     * Inclusive square of the current segment: y and width are the low and high longitude, and x
     * and height are the low and high latitude.
     */
    public IntQuad bounds;
    public boolean active;
    public String basePath;
    public TrackOverlay overlay;
    public boolean fileExists;

    public boolean recording, flushOnSync;
    /**
     * Time of the last -2 time marker; because it is static, the 600-tick spacing is shared by
     * every logger.
     */
    public static int lastSyncTime = 0;
    /**
     * Counts name records written; when AppSettings.localeCode is set and it reaches 5, further
     * name records and requests with coordsUnused are refused; open() resets it to 0.
     */
    public static int writeCount = 0;

    public void setFlushOnSync(boolean onSync) { flushOnSync = onSync; }

    /**
     * Creates a fresh overlay with a data buffer from PathUtil.createBuffer, then opens with no
     * colour override, mode 1 and no overwrite.
     */
    public TrackLogger(String fileName) {

        overlay = new TrackOverlay();
        overlay.data = PathUtil.createBuffer(fileName);
        open(fileName, -1, 1, false);
    }

    /**
     * Reuses an existing overlay and reopens the file at its filePath in mode 1.
     */
    public TrackLogger(TrackOverlay tor) {

        overlay = tor;
        open(overlay.filePath, -1, 1, false);
    }

    /**
     * Same as the single-argument form, but the caller's type becomes the overlay's typeId unless
     * an existing header is read.
     */
    public TrackLogger(String fileName, int type) {

        overlay = new TrackOverlay();
        overlay.data = PathUtil.createBuffer(fileName);
        open(fileName, -1, type, false);
    }

    /**
     * Order matters here: the header of an existing file is read before the colour is applied, so
     * an explicit colour wins over the stored one. start() then opens the file. Only a new file is
     * registered with MapManager, and if registration is refused the logger closes and deletes the
     * points file.
     */
    public final void open(String fileName, int color, int mode, boolean overwrite) {
        
        boolean add = false;

        lastRecordOffset = 0;
        fileExists = false;
        recording = true;
        flushOnSync = true;
        writeCount = 0;
        maxCount = AppSettings.maxTrackPoints;

        // 4 << 10 gives 4096 bytes, so the int buffer gets 4096 >> 2 = 1024 slots.
        bufferLimit = 4 << 10;
        bufferCount = 0;
        buffer = new int[bufferLimit >> 2];

        if (fileName != null) {
            fileName = PathUtil.normalizePath(fileName);
            File path = new File(fileName);
            if (overwrite) path.delete();
            else if (path.exists()) {
                fileExists = true;
            }
            // A name not ending in "TUR" is always treated as a new track, even if it exists, and
            // initFile() writes to basePath + ".TUR" instead.
            if (!fileName.endsWith("TUR")) {
                // strip the extension; only track files are appended to
                basePath = PathUtil.stripExtension(fileName);
                fileExists = false;
            } else {
                // strip the extension
                basePath = PathUtil.stripExtension(fileName);
            }
        } else {
            basePath = "";
        }

        bounds = new IntQuad();
        // The all-zero square contains only 0,0, and such points are skipped unless coordsUnused
        // is set, so the first real point always opens a segment.
        bounds.y = 0;
        bounds.x = 0;
        bounds.width = 0;
        bounds.height = 0;

        active = false;
        recordCount = 0;
        lastIndex = 0;

        overlay.setColorIndexQuiet(AppSettings.mapOffset);
        // When readHeader finds no -7 tag at offset 8, the caller's mode becomes the type, as for
        // a new file.
        if (fileExists) {

            overlay.filePath = fileName;
            if (!readHeader(overlay))
                overlay.typeId = (byte) mode;
        } else {
            overlay.typeId = (byte) mode;
        }

        // A colour of -1 keeps the colour the overlay already has or read from the header.
        if (color != -1)
            overlay.setColorIndex(color);

        start();

        // An existing file counts as already added, so only new files can trigger the close and
        // delete below.
        if (!fileExists) add = MapManager.getInstance().addMap(overlay);
        else add = true;
        if (add == false) {
            close();
            // delete the points file
            File pv = new File(overlay.filePath);
            pv.delete();
        }
    }
    
    /**
     * Any exception, including one from a null file, is swallowed, so close() can be called
     * repeatedly. The file is set to null only when its close succeeds.
     */
    public void close() {
        try {
            synchronized (overlay.lock) {
                flushBuffer();
                overlay.file.close();
                overlay.file = null;
            }
        } catch (Exception e) {}
    }

    /**
     * bufferCount is reset even when a write fails part way, so the remaining buffered words are
     * dropped rather than retried.
     */
    public final void flushBuffer() {

        try {
            for (int i = 0; i < bufferCount; i++) {
                overlay.file.write(GeoPoint.intToBytes(buffer[i]));
            }
        } catch (Exception e) {}
        
        bufferCount = 0;
    }
    
    public TrackOverlay getRecord() { return overlay; }
    
    /**
     * activate() always leaves active true, so start() reaches initFile() on every call.
     */
    public void start() {
        
        activate();
        
        if (active) {
            initFile();
        }
        
    }
    
    public boolean isActive() { return active; }
    
    /**
     * Reads the global AppSettings.importPending flag; finish() writes its closing record only
     * while this returns false.
     */
    public boolean isEnabled() {
        return AppSettings.importPending;
    }

    /**
     * Opens a new read-write handle positioned at the end of the file; if opening fails,
     * overlay.file keeps its previous value.
     */
    public void reopenForAppend() {
        try {
            overlay.file = new RandomAccessFile(new File(overlay.filePath), "rw");
            overlay.file.seek(overlay.file.length());
        } catch (Exception e) { }
    }

    /**
     * For an existing file, the handle is reopened for append and then closed again at the end.
     * overlay.file is then null, so addPointChecked() returns false until the file is reopened.
     */
    public final void initFile() {
        
        boolean error = false;
        overlay.filePath = basePath + ".TUR";
        new File(PathUtil.getDirectory(overlay.filePath)).mkdirs();
        
        if (fileExists) {
            
            reopenForAppend();
        }
        else {
            // error stays true until the new handle is open and positioned at 0, which skips all
            // setup below if opening fails.
            error = true;
            try {
                overlay.file = new RandomAccessFile(new File(overlay.filePath), "rw");
                overlay.file.seek(0);
                error = false;
            } catch (Exception error1) {
            }
        }
        
        if (!error) {
            
            // A new track, or one whose stored name is empty, gets a fresh unique name.
            if (!fileExists || overlay.name == null || overlay.name.length() == 0)
                overlay.name = PathUtil.newUniqueName();
            if (overlay.data == null) {
                overlay.data = PathUtil.readBuffer(basePath);
            }
            overlay.setVisible(true);
            
            // Writes a -3 start marker with the current timestamp. An empty file then gets the
            // full header at offset 8, with bounds and serial. A non-empty file, for example an
            // existing .TUR reached from a non-TUR name, has its stored header reloaded and the
            // pointer moved back to the end. In both cases a -5 tag and the value 9 follow.
            if (!fileExists) {
                synchronized(overlay.lock) {
                    try {
                        
                        boolean addingTrack = false;
                        
                        overlay.file.seek(overlay.file.length());
                        addingTrack = (overlay.file.getFilePointer() == 0);
                        
                        overlay.file.write(GeoPoint.intToBytes(-3));
                        overlay.file.write(GeoPoint.intToBytes(TimeUtil.currentLocalTimestamp()));
                        if (addingTrack) {
                            writeTrackHeader(overlay, false, true);
                        }
                        else {
                            // reload the header already stored in the file
                            readHeaderData(overlay, false);
                            overlay.file.seek(overlay.file.length());
                        }
                        overlay.file.write(GeoPoint.intToBytes(-5));
                        overlay.file.write(GeoPoint.intToBytes(9));
                    }                        
                    catch (Exception e) {}

                    syncFile();
                }
            }

            if (fileExists)
                close();
        }
    }

    /**
     * Forces the file contents to the device only when flushOnSync is set; failures are ignored.
     */
    public final void syncFile() {
        if (flushOnSync) {
            try {
                overlay.file.getFD().sync();
            } catch (Exception e) {}
        }
    }

    /**
     * Rewrites the header in place through a separate handle, without touching the bounds or
     * serial blocks.
     */
    public static void writeHeader(TrackOverlay overlay) { writeTrackHeader(overlay, true, false); }

    /**
     * close() first flushes buffered points. While isEnabled() is false, the file is reopened for
     * append and gets a -1 record with lastIndex, the time elapsed since startTick and the current
     * time. The file is then closed again and the logger marked inactive.
     */
    public void finish() {
        
        int tick;

        close();

        if (!isEnabled()) {

            synchronized (overlay.lock) {
                reopenForAppend();
                tick = TimeUtil.currentLocalTimestamp();

                try {
                    overlay.file.write(GeoPoint.intToBytes(-1));
                    overlay.file.write(GeoPoint.intToBytes(lastIndex));
                    overlay.file.write(GeoPoint.intToBytes(tick - startTick));
                    overlay.file.write(GeoPoint.intToBytes(tick));

                } catch (Exception e) { }
            }
            
            close();
        }
        
        active = false;
        
    }

    /**
     * Forwards to addPointChecked with lastInBuffer set to true.
     */
    public boolean addPoint(int x, int y, int elevation, int flags, boolean isRecordRequest, int types, GeoPoint point) {

        return addPointChecked(x, y, elevation, flags, isRecordRequest, types, point, true);
   }

    /**
     * Returns true when the point is accepted and buffered. It returns false when the name-record
     * limit applies, the point limit is reached, the file is not open, or a point at 0,0 is not a
     * coordsUnused request. When a point is given, its coordinates, altitude, speed and timestamp
     * replace the arguments.
     */
    public boolean addPointChecked(int longitude, int latitude, int elevation, int bearing, boolean coordsUnused, int categories, GeoPoint point, boolean lastInBuffer) {
        
        CoordinateParts delta;
        int[] header = new int[6];

        // With AppSettings.localeCode set, a coordsUnused request is refused once five name
        // records exist.
        if (coordsUnused && AppSettings.localeCode && (writeCount >= 5)) {

            flushBuffer();
            return false;
        }
        
        // The maxCount limit is applied only when AppSettings.localeCode is set; otherwise points
        // are accepted without limit.
        if (!AppSettings.localeCode || recordCount < maxCount) {
            
            if (overlay.file == null)
                return false;
            
            // skip points at 0,0
            if ((longitude == 0 && latitude == 0) && !coordsUnused)
                return false;

            if (point != null) {
                
                // use the provided point
                longitude = point.longitude;
                latitude = point.latitude;
            }
        
            synchronized (overlay.lock) {

                // the point left the current tile: close the current segment and start a new one
                if ((longitude < bounds.y || longitude > bounds.width) || (latitude < bounds.x || latitude > bounds.height)) {

                    // need to finish this segment
                    if (lastRecordOffset > 0) {
                        
                        // flush the buffer to get the stream length
                        flushBuffer();
                        
                        // The segment header is 6 words (24 bytes), with its length word at offset
                        // 20. For example, a segment at 1000 holding two 36-byte records ends at
                        // 1096, so 1096 - 1000 - 24 = 72 is patched in.
                        try {

                            // get the end position of the segment
                            int endPos = (int) overlay.file.getFilePointer();

                            // patch the segment length into its header
                            overlay.file.seek(lastRecordOffset + 20);
                            header[0] = endPos - lastRecordOffset - 24;
                            overlay.file.write(GeoPoint.intToBytes(header[0]));
                            overlay.file.seek(overlay.file.length());
                        } catch (Exception e) {}
                    }

                    // tile bounds containing the point
                    bounds.y = (longitude  / 58178) * 58178;
                    // Division truncates toward zero, so negative values off a tile edge drop one
                    // extra tile. For
                    // example, -100000 / 58178 = -1, giving the range -116356 to -58179, while
                    // 100000 gives 58178 to 116355.
                    if (longitude < 0 && (longitude % 58178) != 0)
                        bounds.y -= 58178;

                    // Upper bounds are inclusive, so each square spans exactly 58178 units per
                    // axis.
                    bounds.width = bounds.y + 58178 - 1;

                    // Latitude is snapped the same way as longitude, including the extra step for
                    // negative values off a square edge.
                    bounds.x = (latitude  / 58178) * 58178;
                    if (latitude < 0 && (latitude % 58178) != 0)
                        bounds.x -= 58178;
                        
                    bounds.height = bounds.x + 58178 - 1;

                    // update the bounding box
                    if (bounds.width > overlay.clipRect.right)
                        overlay.clipRect.right = bounds.width;

                    // The overlay's clip rectangle only grows: right and top keep the largest
                    // upper bounds, left and bottom the smallest lower bounds.
                    if (bounds.y < overlay.clipRect.left)
                        overlay.clipRect.left = bounds.y;

                    if (bounds.height > overlay.clipRect.top)
                        overlay.clipRect.top = bounds.height;

                    if (bounds.x < overlay.clipRect.bottom)
                        overlay.clipRect.bottom= bounds.x;

                    // remember the position where we started this record
                    try {
                        // The header is written as -6 and the square, followed by a zero length
                        // word that is patched when the next segment opens. writeBounds then moves
                        // the pointer to offset 68, so the seek to the end is needed before any
                        // point data.
                        lastRecordOffset = (int) overlay.file.getFilePointer();

                        overlay.file.write(GeoPoint.intToBytes(-6));
                        overlay.file.write(GeoPoint.intToBytes(bounds.y));
                        overlay.file.write(GeoPoint.intToBytes(bounds.height));
                        overlay.file.write(GeoPoint.intToBytes(bounds.width));
                        overlay.file.write(GeoPoint.intToBytes(bounds.x));
                        overlay.file.write(GeoPoint.intToBytes(0));
                        writeBounds(overlay, overlay.file);
                        overlay.file.seek(overlay.file.length());

                    } catch (Exception e) {}
                }

                // record number with its flags
                int localCount = recordCount;
                // Flag bits share word 0 with the record number, so categories must not overlap
                // the count's bits; for example, record 5 with coordsUnused gives 0x40000005.
                if (coordsUnused)
                    localCount |= 0x40000000;

                localCount |= categories;

                // record layout:
                // 0 number+flags, 1 longitude, 2 latitude, 3 elevation,
                // 4 gps status, 5-7 grid coordinates, 8 time

                if (point == null) {

                    // Live points pack the satellite count into bits 24-31, the fix status into
                    // bits 16-23 and the bearing into the low 16 bits.
                    buffer[bufferCount + 4] = (((GpsState.getInstance().fix.satellites) & 0x000000FF) << 24) |
                                              (((GpsState.getInstance().fix.fixStatus) & 0x000000FF) << 16) |
                                              (bearing & 0x0000FFFF);

                    buffer[bufferCount + 8] = TimeUtil.currentLocalTimestamp();
                    
                }
                else {

                    longitude = point.longitude;
                    latitude = point.latitude;
                    elevation = point.altitude;
                    // Supplied points pack flagsB into the top byte, 0x3 into bits 16-17 and the
                    // speed into the low 16 bits, and they keep their own timestamp.
                    buffer[bufferCount + 4] = ((point.flagsB << 24) | 0x30000) | (point.speed & 0xFFFF);
                    buffer[bufferCount + 8] = point.timestamp;
                }

                // grid coordinates of the point
                delta = new CoordinateParts(latitude, longitude);

                buffer[bufferCount + 0] = localCount;
                buffer[bufferCount + 1] = longitude;
                buffer[bufferCount + 2] = latitude;
                buffer[bufferCount + 3] = elevation;

                buffer[bufferCount + 5] = delta.getEasting();
                buffer[bufferCount + 6] = delta.getNorthing();
                // Word 7 packs the band into the high half and the zone into the low half.
                buffer[bufferCount + 7] = (((int) delta.getBand()) << 16) | ((int) delta.getZone());
                // Each record takes 9 words (36 bytes). Both branches below flush straight away,
                // so the buffer never holds more than one record between calls.
                bufferCount += 9;

                if (((bufferCount << 2) < (bufferLimit - 36)) && !lastInBuffer) {

                    flushBuffer();
                }
                else {

                    flushBuffer();
                }

                // if this is a track point
                if (!coordsUnused && recording) {
                    
                    // write a time marker when enough time has passed since the last one
                    int tick = TimeUtil.currentLocalTimestamp();
                    // A -2 marker with the time is written once more than 600 ticks have passed
                    // since any logger last wrote one.
                    if (tick > (lastSyncTime + 600)) {
                    
                        flushBuffer();
                        lastSyncTime = tick;
                        try {
                            overlay.file.write(GeoPoint.intToBytes(-2));
                            overlay.file.write(GeoPoint.intToBytes(tick));
                        } catch (Exception e) {}
                    }
                    
                    // note the fix type at the first point
                    if (recordCount == 0) {
                        
                        // The first point of a track, with recordCount 0, is followed by a -4 tag
                        // and the current fix status.
                        flushBuffer();
                        try {
                            overlay.file.write(GeoPoint.intToBytes(-4));
                            overlay.file.write(GeoPoint.intToBytes(GpsState.getInstance().fix.fixStatus));
                        } catch (Exception e) {}
                    }
                }

                // sync the file to disk every 25 points
                if ((recordCount % 25) == 0)
                    syncFile();
            }
            
            recordCount++;
            return true;
        }
        
        flushBuffer();
        return false;
    }

    /**
     * Writes a name record with a zero marker and zero coordinates.
     */
    public boolean writeName(TrackOverlay overlay, String name) {

        return writeNameRecord(overlay, name, 0, 0, 0);
    }

    /**
     * Writes a name record: tag, longitude, latitude, marker, then the name in up to 32 ASCII
     * bytes padded with zeros. A longer name is cut to its first 32 bytes; the call returns
     * true and counts toward writeCount.
     */
    public boolean writeNameRecord(TrackOverlay overlay, String name, int marker, int longitude, int latitude) {

        // Each name record is 16 bytes of words plus a 32-byte name, so it is always 48 bytes.
        // writeCount is incremented even if a write inside the try block failed.
        if (!AppSettings.localeCode || writeCount < 5) {
            
            if (!AppSettings.localeCode || recordCount < maxCount) {
                
                if (overlay.file == null)
                    return false;
            
                synchronized (overlay.lock) {

                    try {

                        overlay.file.write(GeoPoint.intToBytes(-1073737729));
                        overlay.file.write(GeoPoint.intToBytes(longitude));
                        overlay.file.write(GeoPoint.intToBytes(latitude));
                        overlay.file.write(GeoPoint.intToBytes(marker));

                        // Characters outside ASCII are encoded as the charset's replacement byte,
                        // so the name always fits one byte per character.
                        byte[] b = name.getBytes("US-ASCII");
                                
                        // write out the name data
                        if (b.length <= 32) {

                            overlay.file.write(b);
                            
                            // pad the name to its fixed size
                            for (int i = b.length; i < 32; i++) {
                                
                                overlay.file.writeByte(0);
                            }
                        } else {
                            overlay.file.write(b, 0, 32);
                        }
                    } catch (Exception e) {}

                    syncFile();
                }
                
                writeCount++;
                return true;
            }
            
            flushBuffer();
            return false;
        }

        flushBuffer();
        return false;
    }

    /**
     * With append set, a separate handle rewrites the header at offset 8 and is closed afterwards.
     * Otherwise the header is written at the current position of overlay.file, which initFile()
     * reaches right after the 8-byte start marker. sentinel adds the bounds block and the -8
     * serial block after it.
     */
    public static void writeTrackHeader(TrackOverlay overlay, boolean append, boolean sentinel) {

        synchronized (overlay.lock) {

            RandomAccessFile f = overlay.file;
            
            if (append) {
                // open the file on its own to rewrite the header
                f = null;
                try { f = new RandomAccessFile(new File(overlay.filePath), "rw"); } catch (Exception e1) { f = null; }
                if (f != null) {
                        
                    try {
                        f.seek(8);
                    } 
                    catch (Exception e) {}
                }
                else {
                    return;
                }
            }
            
            if (f != null) {
    
                try {
    
                    f.write(GeoPoint.intToBytes(-7));
                    f.write(GeoPoint.intToBytes(0));
                    // The payload length of 48 is 4 colour bytes, 1 visibility byte, 1 type byte
                    // and 21 two-byte title slots (42 bytes). The header therefore ends at 8 + 12
                    // + 48 = 68, exactly where writeBounds begins.
                    f.write(GeoPoint.intToBytes(48));
                    // The colour is shifted into the top three bytes; for example, 0x123456 is
                    // stored as 12 34 56 00, and readHeaderData rebuilds it from the first three
                    // bytes.
                    f.writeInt(overlay.getColor() << 8);
                    f.writeByte((overlay.isVisible() ? ((byte) 1) : ((byte) 0)));
                    // Only type 2 is stored as 1, and every other type reads back unchanged.
                    f.writeByte((overlay.typeId != 2 ? ((byte) 0) : ((byte) 1)));
                    for (int i = 0; i < 21; i += 1) {

                        f.write(GeoPoint.shortToBytes((short) 32));
                    }
                } catch (Exception e) { }
                
                if (sentinel) {
                    // At this point the pointer is already at 68, so the bounds block (12 + 16
                    // bytes) fills 68 to 96 and the serial block follows at 96.
                    writeBounds(overlay, f);
                    try {
                        f.write(GeoPoint.intToBytes(-8));
                        f.write(GeoPoint.intToBytes(0));
                        f.write(GeoPoint.intToBytes(4));
                        f.write(GeoPoint.intToBytes(overlay.serial));
                    } catch (Exception e) {}
                }
            }

            if (append) {

                try {
                    f.close();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Runs only for overlay.version 8 or later. It always seeks to offset 68, so callers that go
     * on writing must move the pointer back to the end.
     */
    public static void writeBounds(TrackOverlay overlay, RandomAccessFile f) {
        if (overlay.version >= 8) {
            try {
                f.seek(68);
                f.write(GeoPoint.intToBytes(-7));
                f.write(GeoPoint.intToBytes(0));
                f.write(GeoPoint.intToBytes(16));
                f.write(GeoPoint.intToBytes(overlay.clipRect.left));
                f.write(GeoPoint.intToBytes(overlay.clipRect.top));
                f.write(GeoPoint.intToBytes(overlay.clipRect.right));
                f.write(GeoPoint.intToBytes(overlay.clipRect.bottom));
            }
            catch (Exception e) {}
        }
    }

    public static boolean readHeader(TrackOverlay overlay) {

        return readHeaderData(overlay, false);
    }

    /**
     * Returns true only when the file opens and a -7 tag sits at offset 8. With cloud set, only
     * the bounds and serial are loaded and the colour, visibility, type and title are kept.
     */
    public static boolean readHeaderData(TrackOverlay overlay, boolean cloud) {
        
        boolean found = false;
        byte[] buffer = new byte[48];

        synchronized(overlay.lock) {

            RandomAccessFile f;
            try {
                f = new RandomAccessFile(new File(overlay.filePath), "r");
            } catch (Exception e) {
                f = null;
            }
            
            if (f != null) {
                found = true;
            }

            if (found) {
                
                int tag = 0;
                try {
                    // check file for certain fields
                    f.seek(8);
                    // Reads the tag, the zero word and the length word, so the next read starts at
                    // the 48-byte payload.
                    f.read(buffer, 0, 8 + 4);
                    tag = GeoPoint.readInt(buffer, 0);
                } catch (Exception e) { }
    
                if (tag == -7) {
                    // unless only the bounds are wanted, read the header fields
                    if (!cloud) {
                        try {
                            f.read(buffer, 0, 8 + 8 + 32);
                            tag = GeoPoint.readInt(buffer, 0);
                        } catch (Exception e) { }
                        
                        int color = 0;
                        color += (buffer[2] & 0x000000FF);
                        color += (((int) (buffer[1] & 0x000000FF)) << 8);
                        color += (((int) (buffer[0] & 0x000000FF)) << 16);
                        overlay.setColor(color);
                        
                        overlay.setVisible(buffer[4] != 0);
                        // Type 2 is only ever set from the flag here, never cleared, so a set flag
                        // overrides the mode passed to open().
                        if (buffer[5] != 0) {
                            
                            overlay.typeId = 2;
                        }
                        // The title: 21 UTF-16LE chars, blanks when none was stored; then the
                        // name taken from the file name stays.
                        String title = new String(buffer, 6, 42, java.nio.charset.StandardCharsets.UTF_16LE).trim();
                        if (title.length() > 0) overlay.name = title;
                    }
                    
                    // get the bounds if present
                    try {
                        
                        // Bounds are read in the order writeBounds writes them: left, top, right,
                        // bottom, then an optional -8 block with the serial.
                        f.seek(68);
                        f.read(buffer, 0, 8 + 4);
                        tag = GeoPoint.readInt(buffer, 0);

                        if (tag == -7) {
                        
                            // read out the bounds
                            f.read(buffer, 0, 4);
                            overlay.clipRect.left = GeoPoint.readInt(buffer, 0);
                            f.read(buffer, 0, 4);
                            overlay.clipRect.top = GeoPoint.readInt(buffer, 0);
                            f.read(buffer, 0, 4);
                            overlay.clipRect.right = GeoPoint.readInt(buffer, 0);
                            f.read(buffer, 0, 4);
                            overlay.clipRect.bottom = GeoPoint.readInt(buffer, 0);

                            f.read(buffer, 0, 8 + 4);
                            tag = GeoPoint.readInt(buffer, 0);
                            
                            if (tag == -8) {
                            
                                f.read(buffer, 0, 4);
                                overlay.serial = GeoPoint.readInt(buffer, 0);
                            
                            }
                            else {
                                f.seek(f.getFilePointer() - (8 + 4));
                            }
                        }
                        else {
                            f.seek(f.getFilePointer() - (8 + 4));
                        }
                    } catch (Exception e) { }
                }
                else {
                    // A file that opens but lacks the -7 header tag still reports false, so open()
                    // falls back to the caller's mode.
                    found = false;
                }

                try {
                    f.close();                            
                } catch (Exception e) {}
            }
        }

        return found;
    }

    /**
     * Sets the global flag read by isEnabled(), which affects every logger.
     */
    public void setEnabled(boolean track) {
        AppSettings.importPending = track;
    }

    /**
     * active ends true in every case.
     */
    public final void activate() {

        Activity activity = AppSettings.mainActivity;
        if (activity != null) {
            String tour = PreferenceManager.getDefaultSharedPreferences(activity).getString("data_curtour", "");
            if (tour != null) {
                tour.equals("");
            }
        }
        active = true;
    }

}
