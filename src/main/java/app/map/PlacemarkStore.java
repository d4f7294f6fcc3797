/*
 * Keeps the markers for placemarks stored in track files and reads or writes their name and
 * description text in those files. addPlacemark keeps the entry's file offset in flags and its
 * TrackOverlay in session, drawPlacemarks re-projects every marker on each draw, and
 * findPlacemarkAt hit-tests them. The read and write methods use a 12-byte pointer block just past
 * the fixed-size entry; its second and third ints give entry-relative offsets of records added by
 * appendNameRecord and appendDescRecord. File access holds the session lock and uses the session's
 * open file, or opens its path for that one call.
 */
package app.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import app.dialog.MapItem;
import app.dialog.MarkerRenderer;
import app.alvezo.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PlacemarkStore extends MarkerRenderer {
    public static String defaultValue = "unknown";

    public PlacemarkStore() {
        new Paint();
        new Point();
    }

    /**
     * Creates the store on the first call and keeps it in MarkerRenderer's static instance field,
     * which every later call returns.
     */
    public static PlacemarkStore getInstance() {
        if (MarkerRenderer.instance == null) {
            MarkerRenderer.instance = new PlacemarkStore();
        }
        return (PlacemarkStore) MarkerRenderer.instance;
    }

    // app.dialog.MarkerRenderer has no clear() of its own.
    public void clear() {
        this.markers.removeAllElements();
    }

    /**
     * Returns null when the placemark has no session, the file cannot be opened, the name offset
     * is zero, or any read throws.
     */
    public String readName(MapItem placemark) {
        boolean openedHere;
        RandomAccessFile f;
        byte value[] = new byte[12];
        if (placemark.session == null) {
            return null;
        }
        if (placemark.session.file != null) {
            openedHere = false;
            f = placemark.session.file;
        } else {
            openedHere = true;
            try {
                f = new RandomAccessFile(new File(((TrackOverlay) placemark.session).filePath), "rw");
            } catch (Exception e) {
                f = null;
            }
        }
        String ret = null;
        if (f != null) {
            synchronized (placemark.session.lock) {
                try {
                    // The file pointer is saved and later restored, so a session file that is held
                    // open is left at its old position.
                    int oldPosition = (int) f.getFilePointer();
                    // Of the three ints in the pointer block, the one at byte 4 is the name
                    // record's offset from the entry start; 0 means the entry has no name.
                    f.seek(placemark.flags + GeoPoint.entrySize(((TrackOverlay) placemark.session).version));
                    f.read(value);
                    int position = GeoPoint.readInt(value, 4);
                    if (position != 0) {
                        // A record header is 12 bytes: a tag, the record's own offset, and at byte
                        // 8 the padded payload size in bytes.
                        f.seek(placemark.flags + position);
                        f.read(value);
                        int length = GeoPoint.readInt(value, 8);
                        byte[] data = new byte[length];
                        f.read(data, 0, length);
                        int index = 0;
                        // Text is UTF-16LE, so it is scanned two bytes at a time and stops at the
                        // first zero unit, which drops the padding; "Hi" stored with size 8 stops
                        // at index 4. Carriage returns become spaces.
                        while (index < length) {
                            if (data[index] == 0 && data[index + 1] == 0) {
                                break;
                            }
                            // A unit of 13 (carriage return, high byte 0) gets low byte 32
                            // (space).
                            if (data[index] == 13 && data[index + 1] == 0) {
                                data[index] = 32;
                            }
                            index += 2;
                        }
                        ret = new String(data, 0, index, "UTF-16LE");
                    }
                    f.seek(oldPosition);
                    if (openedHere) {
                        f.close();
                    }
                } catch (Exception e2) {
                    // On failure a file opened here is closed and null is returned; a session file
                    // that was already open stays open.
                    if (openedHere) {
                        try {
                            f.close();
                        } catch (IOException e3) {
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Each hit box is centred on the marker's bounds, and a nonzero touchRadius replaces the
     * half-width and half-height. Bounds 10..30 with radius 0 accept x from 10 to 30. The loop
     * keeps the last match, so where boxes overlap the marker added latest wins; null means
     * nothing was hit.
     */
    public MapItem findPlacemarkAt(Point screenPosition, int touchRadius) {
        int found = -1;
        for (int i = 0; i < this.markers.size(); i++) {
            int x = (this.markers.get(i).bounds.left + this.markers.get(i).bounds.right) >> 1;
            int y = (this.markers.get(i).bounds.top + this.markers.get(i).bounds.bottom) >> 1;
            int rw = (this.markers.get(i).bounds.right - this.markers.get(i).bounds.left) >> 1;
            int rh = (this.markers.get(i).bounds.bottom - this.markers.get(i).bounds.top) >> 1;
            if (touchRadius != 0) {
                rw = touchRadius;
                rh = touchRadius;
            }
            if (screenPosition.x >= x - rw && screenPosition.x <= x + rw && screenPosition.y >= y - rh && screenPosition.y <= y + rh) {
                found = i;
            }
        }
        if (found != -1) {
            return this.markers.get(found);
        }
        return null;
    }

    public void addPlacemark(AbstractMapView mapView, GeoPoint coordinate, String name, String description, TrackOverlay session, int position, Point[] screenPosition, int index) {
        // Points outside 0..width or 0..height are dropped without a marker. The position argument
        // is stored in flags, which the read and write methods use as the entry's base offset.
        if (screenPosition[0].x >= 0 && screenPosition[0].x <= mapView.width && screenPosition[0].y >= 0 && screenPosition[0].y <= mapView.height) {
            MapItem p = new MapItem();
            p.anchors[0].x = screenPosition[0].x;
            p.anchors[0].y = screenPosition[0].y;
            p.anchors[1].x = screenPosition[1].x;
            p.anchors[1].y = screenPosition[1].y;
            p.bounds.left = -1;
            p.touchArea.left = -1;
            p.flags = position;
            p.description = description;
            p.position.copyFrom(coordinate);
            if (name != null) {
                p.title = name;
            } else {
                p.title = null;
            }
            p.description = description;
            p.session = session;
            this.markers.add(p);
        }
    }

    /**
     * Appends a name record at the end of the file: tag -7, its offset from logPointer, the
     * payload size, then the UTF-16LE text padded with zeros. Returns that offset, or -1 if a
     * write fails. "Bob" gives size 8, written as 6 text bytes and 2 zero bytes.
     */
    public static int appendNameRecord(RandomAccessFile f, int logPointer, String text) {
        int position = -1;
        try {
            long length = f.length();
            f.seek(length);
            position = ((int) f.getFilePointer()) - logPointer;
            f.write(GeoPoint.intToBytes(-7));
            f.write(GeoPoint.intToBytes(position));
            byte value[] = text.getBytes("UTF-16LE");
            // The size reserves one extra UTF-16 unit for a zero terminator, then rounds up to a
            // multiple of four bytes.
            int size = ((((text.length() + 1) * 2) + 3) >> 2) << 2;
            f.write(GeoPoint.intToBytes(size));
            f.write(value, 0, value.length - 0);
            int i = size - (value.length - 0);
            while (i > 0) {
                f.writeByte(0);
                i--;
            }
            f.seek(f.length());
        } catch (IOException e) {
        }
        return position;
    }

    /**
     * The stored geographic position is projected again on every draw and rotated by the tracking
     * view, and both anchors are set to that point, so the screen positions given to addPlacemark
     * are replaced here.
     */
    public void drawPlacemarks(Canvas canvas, MapFragment mapFragment) {
        for (int i = 0; i < this.markers.size(); i++) {
            MapItem element = this.markers.get(i);
            element.anchors[0] = mapFragment.toScreenPoint(element.position, element.anchors[0]);
            mapFragment.trackingView2.rotatePoint(element.anchors[0]);
            element.anchors[1].set(element.anchors[0].x, element.anchors[0].y);
            drawMarker(canvas, element);
        }
    }

    /**
     * Works like readName but follows the int at byte 8 of the pointer block, which is the
     * description record's offset.
     */
    public String readDescription(MapItem placemark) {
        boolean openedHere;
        RandomAccessFile f;
        byte value[] = new byte[12];
        if (placemark.session == null) {
            return null;
        }
        if (placemark.session.file != null) {
            openedHere = false;
            f = placemark.session.file;
        } else {
            openedHere = true;
            try {
                f = new RandomAccessFile(new File(((TrackOverlay) placemark.session).filePath), "rw");
            } catch (Exception e) {
                f = null;
            }
        }
        String ret = null;
        if (f != null) {
            synchronized (placemark.session.lock) {
                try {
                    int oldPosition = (int) f.getFilePointer();
                    f.seek(placemark.flags + GeoPoint.entrySize(((TrackOverlay) placemark.session).version));
                    f.read(value);
                    if (GeoPoint.readInt(value, 8) != 0) {
                        f.seek(placemark.flags + GeoPoint.readInt(value, 8));
                        f.read(value);
                        int length = GeoPoint.readInt(value, 8);
                        byte[] data = new byte[length];
                        f.read(data, 0, length);
                        int index = 0;
                        while (index < length) {
                            if (data[index] == 0 && data[index + 1] == 0) {
                                break;
                            }
                            if (data[index] == 13 && data[index + 1] == 0) {
                                data[index] = 32;
                            }
                            index += 2;
                        }
                        ret = new String(data, 0, index, "UTF-16LE");
                    }
                    f.seek(oldPosition);
                    if (openedHere) {
                        f.close();
                    }
                } catch (Exception e2) {
                    if (openedHere) {
                        try {
                            f.close();
                        } catch (IOException e3) {
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Replaces the name and description of a placemark. Each old record's offset field is zeroed,
     * new records are appended and their offsets written into the pointer block, and null or empty
     * text stores a zero offset.
     */
    public static void writeLabels(MapItem placemark, String value, String desc) {
        boolean openedHere;
        RandomAccessFile f;
        byte buffer[] = new byte[12];
        if (placemark.session.file != null) {
            openedHere = false;
            f = placemark.session.file;
        } else {
            openedHere = true;
            try {
                f = new RandomAccessFile(new File(((TrackOverlay) placemark.session).filePath), "rw");
            } catch (Exception e) {
                f = null;
            }
        }
        if (f != null) {
            synchronized (placemark.session.lock) {
                try {
                    // Forces earlier writes to storage before the pointer block is read and
                    // rewritten.
                    f.getFD().sync();
                } catch (Exception e2) {
                }
                try {
                    f.seek(placemark.flags + GeoPoint.entrySize(((TrackOverlay) placemark.session).version));
                } catch (Exception e3) {
                }
                try {
                    f.read(buffer);
                    if (GeoPoint.readInt(buffer, 4) != 0) {
                        // Zeroes the second header int of the old name record, its stored offset,
                        // before a new record is appended.
                        f.seek(placemark.flags + GeoPoint.readInt(buffer, 4) + 4);
                        f.writeInt(0);
                    }
                    if (value == null || value.equals("")) {
                        f.seek(placemark.flags + GeoPoint.entrySize(((TrackOverlay) placemark.session).version) + 4);
                        f.writeInt(0);
                    } else {
                        // A -1 result becomes an IOException, so the catch closes a file opened
                        // here and neither the name offset nor the description is updated.
                        int namePtr = appendNameRecord(f, placemark.flags, value);
                        if (namePtr == -1) {
                            throw new IOException();
                        }
                        f.seek(placemark.flags + GeoPoint.entrySize(((TrackOverlay) placemark.session).version) + 4);
                        f.write(GeoPoint.intToBytes(namePtr));
                    }
                    if (GeoPoint.readInt(buffer, 8) != 0) {
                        f.seek(placemark.flags + GeoPoint.readInt(buffer, 8) + 4);
                        f.writeInt(0);
                    }
                    if (desc == null || desc.equals("")) {
                        f.seek(placemark.flags + GeoPoint.entrySize(((TrackOverlay) placemark.session).version) + 8);
                        f.writeInt(0);
                    } else {
                        int descPtr = appendDescRecord(f, placemark.flags, desc);
                        if (descPtr == -1) {
                            throw new IOException();
                        }
                        f.seek(placemark.flags + GeoPoint.entrySize(((TrackOverlay) placemark.session).version) + 8);
                        f.write(GeoPoint.intToBytes(descPtr));
                    }
                    // Leaves the file pointer at the end of the file, where the next record is
                    // appended.
                    f.seek(f.length());
                    if (openedHere) {
                        f.close();
                    }
                } catch (Exception e4) {
                    if (openedHere) {
                        try {
                            f.close();
                        } catch (IOException e5) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same layout as appendNameRecord with tag -8, so name and description records differ
     * only in the tag.
     */
    public static int appendDescRecord(RandomAccessFile f, int logPointer, String text) {
        int position = -1;
        try {
            long length = f.length();
            f.seek(length);
            position = ((int) f.getFilePointer()) - logPointer;
            f.write(GeoPoint.intToBytes(-8));
            f.write(GeoPoint.intToBytes(position));
            byte value[] = text.getBytes("UTF-16LE");
            int size = ((((text.length() + 1) * 2) + 3) >> 2) << 2;
            f.write(GeoPoint.intToBytes(size));
            f.write(value, 0, value.length - 0);
            int i = size - (value.length - 0);
            while (i > 0) {
                f.writeByte(0);
                i--;
            }
            f.seek(f.length());
        } catch (IOException e) {
        }
        return position;
    }
}
