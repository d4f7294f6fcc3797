/*
 * Holds a track point with fixed-point coordinates and converts it to and from a 36-byte
 * little-endian record. longitude and latitude are radians times 1e8, and latLng is a degree
 * LatLng made by dividing them by 1.7453292519943295E06. Only copyFrom, the setters and the
 * three-argument byte constructor refresh latLng. readFrom and toBytes use the same layout, so a
 * record written by toBytes reads back to the same stored fields. The static helpers do the
 * little-endian byte conversion.
 */
package app.alvezo;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class GeoPoint {
    
    public LatLng latLng;
    public Point screenPoint;
    
    public int index;
    
    // radians times 1e8
    public int longitude;
    /**
     * Same scale as longitude: 87266463 is 0.87266463 rad, which latLng shows as about 50.0
     * degrees.
     */
    public int latitude;
    public int altitude;
 
    public short speed;
    
    public byte flagsA;
    
    public byte flagsB;
    
    public int heading;
    
    public int accuracy;
   
    public short sequence;
    
    public short status;
    
    public int timestamp;

    // 1 once the point holds a fix (GeoServiceBase's trip computer); not part of the record
    public int valid;

    /**
     * Every field except altitude and timestamp starts at zero; latLng and screenPoint stay null.
     */
    public GeoPoint() {
        index = 0;
        longitude = 0;
        latitude = 0;
        altitude = -100000;
        speed = 0;
        flagsA = 0;
        flagsB = 0;
        heading = 0;
        accuracy = 0;
        sequence = 0;
        status = 0;
        timestamp = TimeUtil.currentLocalTimestamp();
    }
    
    // little-endian write of the lowest size bytes of value
    public final void writeBytes(int value, int size, byte[] destination, int pos) {
        // Sign bits of value never matter, since only the lowest size bytes are written:
        // 0x01020304 with size 4 gives 04 03 02 01, and a speed of -1 with size 2 gives FF FF.
        // Needs pos + size bytes in destination.
        for (int i = 0; i < size; i++) {
            destination[pos+i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }
    
    /**
     * Copies every stored field but leaves latLng and screenPoint null and valid at 0; copyFrom
     * also rebuilds latLng.
     */
    public GeoPoint(GeoPoint pal) {
        index = pal.index;
        speed = pal.speed;
        flagsA = pal.flagsA;
        flagsB = pal.flagsB;
        longitude = pal.longitude;
        latitude = pal.latitude;
        altitude = pal.altitude;
        heading = pal.heading; 
        accuracy = pal.accuracy;
        sequence = pal.sequence;
        status = pal.status;
        timestamp = pal.timestamp;
    }
    
    /**
     * Two bytes, low byte first, the same order writeBytes uses.
     */
    public static byte[] shortToBytes(short value) {
        byte[] b = new byte[2];
        for (int i = 0; i < 2; i++) {
            int offset = i * 8;
            b[i] = (byte) ((value >> offset) & 0xff);
        }
        return b;
    }
    
    /**
     * Builds the IEEE 754 bit pattern from eight bytes, low byte first: i steps 0, 8, ..., 56 as
     * the shift while pos advances one byte per step.
     */
    public static double readDouble(byte[] src, int pos) {
        long value = 0;
        for (int i = 0; i < 8 * 8; i += 8) {
            value |= ((long) src[pos++] & 0xFF) << i;
        }
        return Double.longBitsToDouble(value);
    }
    
    public static int readInt(byte[] src, int pos) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Each byte is masked to 0..255 and shifted into its own position, so += works like
            // OR; FF FF FF FF sums to -1 because the top byte shifted by 24 lands in the sign bit.
            value += (src[pos + i] & 0xFF) << (8 * i);
        }
        return value;
    }
    
    public static short readShort(byte[] src, int pos) {
        short hi = 0;
        for (int i = 0; i < 2; i++) {
            // hi += narrows to short on every step: FF FF gives 255, then (short)(255 + 65280) =
            // -1, matching the signed value toBytes wrote.
            hi += (src[pos + i] & 0xFF) << (8 * i);
        }
        return hi;
    }
    
    /**
     * Four times zoomBits: 32 for zoom levels up to 6 and 36 above.
     */
    public static int entrySize(int zoomLevel) {
        return zoomBits(zoomLevel) << 2;
    }
    
    public static int zoomBits(int zoomLevel) {
        return zoomLevel > 6 ? 9 : 8;
    }
    
    public static byte[] intToBytes(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = i * 8;
            b[i] = (byte) ((value >> offset) & 0xFF);
        }
        return b;
    }
    
    /**
     * Compares longitude, latitude and altitude only; time, speed and the other fields may differ
     * between points at the same location.
     */
    public boolean sameLocation(GeoPoint p) {
        boolean same = true;
        if ((longitude != p.longitude) 
                || (latitude != p.latitude)
                || (altitude != p.altitude)) {
            same = false;
        }
        return same;
    }
    
    /**
     * With calcLatLng false, latLng stays null, as in the two-argument form.
     */
    public GeoPoint(byte[] buf, int offs, boolean calcLatLng) {
        readFrom(buf, offs);
        if (calcLatLng) {
            latLng = new LatLng(latitude / 1.7453292519943295E06, longitude / 1.7453292519943295E06);
        }
    }
    
    public GeoPoint(byte[] buf, int offs) {
        readFrom(buf, offs);
    }
    
    /**
     * Offsets: four-byte index, longitude, latitude and altitude at 0 to 15, two-byte speed at 16,
     * flag bytes at 18 and 19, four-byte heading and accuracy at 20 and 24, two-byte sequence and
     * status at 28 and 30, four-byte timestamp at 32. buf needs 36 bytes from offs, and latLng is
     * not touched.
     */
    public void readFrom(byte[] buf, int offs) {
        index = readInt(buf, offs);
        longitude = readInt(buf, offs+4);
        latitude = readInt(buf, offs+8);
        altitude = readInt(buf, offs+12);
        speed = readShort(buf, offs+16);
        flagsA = buf[offs+18];
        flagsB = buf[offs+19];
        heading = readInt(buf, offs+20);
        accuracy = readInt(buf, offs+24);
        sequence = readShort(buf, offs+28);
        status = readShort(buf, offs+30);
        timestamp = readInt(buf, offs+32);
    }
    
    public byte[] toBytes() {
        byte[] buf = new byte[36];
        writeBytes(index, 4, buf, 0);
        writeBytes(longitude, 4, buf, 4);
        writeBytes(latitude, 4, buf, 8);
        writeBytes(altitude, 4, buf, 12);
        writeBytes(speed, 2, buf, 16);
        writeBytes(flagsA, 1, buf, 18);
        writeBytes(flagsB, 1, buf, 19);
        writeBytes(heading, 4, buf, 20);
        writeBytes(accuracy, 4, buf, 24);
        writeBytes(sequence, 2, buf, 28);
        writeBytes(status, 2, buf, 30);
        writeBytes(timestamp, 4, buf, 32);
        return buf;
    }
    
    /**
     * Rebuilds latLng from the copied fixed-point values; valid and screenPoint keep their own
     * values.
     */
    public void copyFrom(GeoPoint source) {
        index = source.index;
        speed = source.speed;
        flagsA = source.flagsA;
        flagsB = source.flagsB;
        this.longitude = source.longitude;
        this.latitude = source.latitude;
        this.altitude = source.altitude;
        this.heading = source.heading; 
        this.accuracy = source.accuracy;
        this.sequence = source.sequence;
        this.status = source.status;
        this.latLng = new LatLng(source.latitude / 1.7453292519943295E06, source.longitude / 1.7453292519943295E06);
        this.timestamp = source.timestamp;
    }
    
    /**
     * Rebuilds latLng from the new latitude and the current longitude; assigning the latitude
     * field directly would leave latLng stale.
     */
    public void setLatitude(int latitude) {
        this.latitude = latitude;
        latLng = new LatLng(latitude / 1.7453292519943295E06, longitude / 1.7453292519943295E06);
    }
    
    public void setLongitude(int longitude) {
        this.longitude = longitude;
        latLng = new LatLng(latitude / 1.7453292519943295E06, longitude / 1.7453292519943295E06);
    }
}
