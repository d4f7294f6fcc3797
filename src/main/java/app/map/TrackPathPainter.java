/*
 * Turns track samples into an android Path of screen coordinates for the map. start stores the
 * MapFragment, resets the per-pass flags, works out decimation, rewinds m_path and calls the
 * inherited readAll; the overrides below handle segments, records and samples. getRecordType picks
 * segments near the view, onRecordStart breaks the line between records, handleSample projects
 * each sample and extends m_path, and sizeOfPlainRecord adds labelled placemarks beside the
 * current point.
 */
package app.map;

import android.graphics.Path;
import android.graphics.Point;

import app.alvezo.GeoPoint;
import app.dive.settings.AppSettings;
import app.dialog.MapItem;

public class TrackPathPainter extends FenveTixParser {
    /**
     * This is static, so the draw/skip state is shared by every painter instance. Each call to
     * start resets it.
     */
    public static int lastState = FenveTixParser.typeEndFlag;
    /**
     * Three reused points handed to addPlacemark: the rotated anchor, a point 10 pixels off
     * diagonally, and direction flags.
     */
    public Point[] drawPoints;
    public TrackOverlay m_record;
    public MapFragment mapState;
    public boolean m_bInSegment = false;
    public boolean m_bTxAck = false;
    public int decimation;
    public Path m_path = null;
    /**
     * Index 0 holds the previous screen point and index 1 the current one; both objects are reused
     * for every sample.
     */
    public Point[] m_ptScreen = null;
    public float[] m_linePts = null;
    /**
     * True when the next drawn point must start a new subpath with moveTo instead of joining with
     * lineTo.
     */
    public boolean newSegment = true;
    public GeoPoint lastSample = null;

    @Override // app.map.FenveTixParser
    public void handleSample(GeoPoint sample) {
        this.lastSample = sample;
        // A pending m_bTxAck skips this shift, so unless m_bInSegment is set, m_ptScreen[0] keeps
        // an older point.
        if (!this.m_bTxAck) {
            this.m_ptScreen[0] = this.m_ptScreen[1];
        }
        if (this.m_bInSegment) {
            this.m_ptScreen[0] = this.m_ptScreen[1];
        }
        this.m_ptScreen[1] = this.mapState.toScreenPoint(sample, this.m_ptScreen[1]);
        if (this.m_bInSegment && this.m_bTxAck) {
            this.m_ptScreen[0] = this.m_ptScreen[1];
            // A point counts as inside within a 100-pixel margin beyond each edge, e.g. x from
            // -100 to width + 100.
            if (this.m_ptScreen[1].x >= -100 && this.m_ptScreen[1].y >= -100) {
                if (this.m_ptScreen[1].x <= this.mapState.width + 100 && this.m_ptScreen[1].y <= this.mapState.height + 100) {
                    this.m_path.moveTo(this.m_ptScreen[1].x, this.m_ptScreen[1].y);
                }
            }
        }
        this.m_bTxAck = false;
        if (this.sampleCount == 0) {
            this.m_ptScreen[0] = this.m_ptScreen[1];
            if (this.m_ptScreen[1].x >= -100 && this.m_ptScreen[1].y >= -100) {
                if (this.m_ptScreen[1].x <= this.mapState.width + 100 && this.m_ptScreen[1].y <= this.mapState.height + 100) {
                    this.m_path.moveTo(this.m_ptScreen[1].x, this.m_ptScreen[1].y);
                }
            }
        }
        int i = sample.index;
        // Bit 0x08000000 (index -9 is excluded from flag checks) moves the pen to the point and
        // sets m_bInSegment for the next sample.
        if (i != -9 && (134217728 & i) != 0) {
            this.m_ptScreen[0] = this.m_ptScreen[1];
            if (this.m_ptScreen[1].x >= -100 && this.m_ptScreen[1].y >= -100) {
                if (this.m_ptScreen[1].x <= this.mapState.width + 100 && this.m_ptScreen[1].y <= this.mapState.height + 100) {
                    this.m_path.moveTo(this.m_ptScreen[1].x, this.m_ptScreen[1].y);
                }
            }
            this.m_bInSegment = true;
        }
        // 201326592 is 0x0C000000, the bits 0x08000000 and 0x04000000; only samples with neither
        // bit add a line below.
        if (this.m_ptScreen[0].x != this.m_ptScreen[1].x || this.m_ptScreen[0].y != this.m_ptScreen[1].y || (i = sample.index) == -9 || (i & 201326592) == 0) {
            int i2 = sample.index;
            if (i2 == -9 || (i2 & 201326592) == 0) {
                this.m_linePts[0] = this.m_ptScreen[0].x;
                this.m_linePts[1] = this.m_ptScreen[0].y;
                this.m_linePts[2] = this.m_ptScreen[1].x;
                this.m_linePts[3] = this.m_ptScreen[1].y;
                boolean inside = this.m_ptScreen[1].x >= -100 && this.m_ptScreen[1].y >= -100
                        && this.m_ptScreen[1].x <= this.mapState.width + 100 && this.m_ptScreen[1].y <= this.mapState.height + 100;
                // The first point outside the screen margin is still connected, further ones are skipped
                if (inside || !this.newSegment) {
                    // Example: inside A, outside B, outside C, inside D: A and B are joined, B
                    // sets newSegment, C is skipped, and D starts again with moveTo.
                    if (this.newSegment) {
                        this.m_path.moveTo(this.m_ptScreen[1].x, this.m_ptScreen[1].y);
                    } else {
                        this.m_path.lineTo(this.m_ptScreen[1].x, this.m_ptScreen[1].y);
                    }
                    this.newSegment = false;
                    if (this.m_ptScreen[1].x < -100 || this.m_ptScreen[1].y < -100 || this.m_ptScreen[1].x > this.mapState.width + 100 || this.m_ptScreen[1].y > this.mapState.height + 100) {
                        this.newSegment = true;
                    }
                }
                this.m_bInSegment = false;
                this.m_bTxAck = false;
            }
        }
        int i3 = sample.index;
        if (i3 != -9 && (i3 & 67108864) != 0) {
            this.m_bTxAck = true;
        }
        this.sampleCount++;
    }

    @Override // app.map.FenveTixParser
    public int skipDataBlock(byte[] bData, int offset, int size) {
        return super.skipDataBlockWithSeek(bData, offset, size);
    }

    @Override // app.map.FenveTixParser
    public int skipDataBlockWithSeek(byte[] bData, int offset, int size) {
        return super.skipDataBlockWithSeek(bData, offset, size);
    }

    @Override // app.map.FenveTixParser
    public int sizeOfPlainRecord(byte[] bData, int offset) {
        // Low 29 bits of the record's first int; when it equals 4095 a label is read below.
        int param = 0x1fffffff & GeoPoint.readInt(bData, offset);
        // Placemark handling runs only when logFile.startPoint.index is -1; otherwise the record
        // is just sized.
        if (this.logFile.startPoint.index != -1) {
            return super.sizeOfPlainRecord(bData, offset);
        }
        // The label begins (deviceFlags + 1) * 4 bytes past offset; deviceFlags starts at 1 and
        // grows by one each for bit 0x40000000 and the sign bit, so both set give offset + 16.
        int deviceFlags = 1;
        if ((GeoPoint.readInt(bData, offset) & 1073741824) != 0) {
            deviceFlags = 1 + 1;
        }
        if ((GeoPoint.readInt(bData, offset) & 0x80000000) != 0) {
            deviceFlags++;
        }
        this.drawPoints[2].x = 0;
        this.drawPoints[2].y = 0;
        this.drawPoints[0].set(this.m_ptScreen[1].x, this.m_ptScreen[1].y);
        this.mapState.trackingView2.rotatePoint(this.drawPoints[0]);
        // dy is flipped because screen y grows downward. Example: previous (50,50), current
        // (40,60) gives dx = -10, dy = -10, drawPoints[1] = (30,50), drawPoints[2] = (1,1).
        int dx = this.m_ptScreen[1].x - this.m_ptScreen[0].x;
        int dy = this.m_ptScreen[0].y - this.m_ptScreen[1].y;
        if (dx >= 0 && dy >= 0) {
            this.drawPoints[1].x = this.m_ptScreen[1].x + 10;
            this.drawPoints[1].y = this.m_ptScreen[1].y + 10;
        } else if (dx < 0 && dy >= 0) {
            this.drawPoints[1].x = this.m_ptScreen[1].x - 10;
            this.drawPoints[1].y = this.m_ptScreen[1].y + 10;
            this.drawPoints[2].x = 1;
        } else if (dx < 0 && dy < 0) {
            this.drawPoints[1].x = this.m_ptScreen[1].x - 10;
            this.drawPoints[1].y = this.m_ptScreen[1].y - 10;
            this.drawPoints[2].x = 1;
            this.drawPoints[2].y = 1;
        } else {
            this.drawPoints[1].x = this.m_ptScreen[1].x + 10;
            this.drawPoints[1].y = this.m_ptScreen[1].y - 10;
            this.drawPoints[2].y = 1;
        }
        String str = null;
        // The stored name is looked up only for log version 6 or later with the sign bit set and
        // showDepthGraph on; otherwise desc stays null.
        if (this.logVersion >= 6 && (GeoPoint.readInt(bData, offset) & 0x80000000) != 0 && AppSettings.showDepthGraph) {
            MapItem record = new MapItem();
            record.session = this.logFile;
            record.flags = this.bufferOffset;
            str = PlacemarkStore.getInstance().readName(record);
        }
        String desc = str;
        if (param == 4095 && AppSettings.showDepthGraph) {
            int len = 0;
            // At most 32 bytes, stopping at the first zero byte.
            while (len < 32 && bData[((deviceFlags + 1) * 4) + offset + len] != 0) {
                len++;
            }
            String label = new String(bData, ((deviceFlags + 1) * 4) + offset, len);
            PlacemarkStore.getInstance().addPlacemark(this.mapState, this.lastSample, label, desc, this.m_record, this.bufferOffset, this.drawPoints, 0);
        }
        // Every path returns the parser's own record size, so parsing advances the same way
        // whether or not a placemark was added.
        return super.sizeOfPlainRecord(bData, offset);
    }

    @Override // app.map.FenveTixParser
    public int getRecordType(HeaderReader seg, int index) {
        int segType;
        // Compares the segment header's bounds with viewRect; outside gives matchedSerial, inside
        // marks the log as having visible data.
        if (seg.header.width < this.mapState.viewRect.left || seg.header.y > this.mapState.viewRect.right || seg.header.height < this.mapState.viewRect.bottom || seg.header.x > this.mapState.viewRect.top) {
            segType = FenveTixParser.matchedSerial;
        } else {
            this.logFile.hasVisibleData = true;
            segType = FenveTixParser.typeSampleFlag;
        }
        // One more segment is drawn after leaving the visible area
        if (lastState == FenveTixParser.typeSampleFlag && segType == FenveTixParser.matchedSerial) {
            // Example: visible, hidden, hidden, visible segments return typeSampleFlag,
            // typeSampleFlag, matchedSerial, typeEndFlag, while lastState follows the real
            // classification.
            lastState = segType;
            segType = FenveTixParser.typeSampleFlag;
        } else if (lastState == FenveTixParser.matchedSerial && segType == FenveTixParser.typeSampleFlag) {
            lastState = segType;
            segType = FenveTixParser.typeEndFlag;
        } else {
            lastState = segType;
        }
        return segType;
    }

    @Override // app.map.FenveTixParser
    public void onRecordStart() {
        // Each record starts unjoined, so its first point is not connected to the previous
        // record's last point.
        this.newSegment = true;
    }

    public final void init(TrackOverlay rec) {
        this.m_record = rec;
        this.m_path = new Path();
        this.m_ptScreen = new Point[2];
        this.m_ptScreen[0] = new Point();
        this.m_ptScreen[1] = new Point();
        this.drawPoints = new Point[3];
        for (int i = 0; i < 3; i++) {
            this.drawPoints[i] = new Point();
        }
        this.m_linePts = new float[4];
    }

    public TrackPathPainter(TrackOverlay rec) {
        super(rec);
        init(rec);
    }

    public void start(MapFragment mapFragment, boolean bUseTimeFilter) {
        this.mapState = mapFragment;
        this.m_bInSegment = false;
        this.m_bTxAck = false;
        this.logFile.hasVisibleData = false;
        lastState = FenveTixParser.typeEndFlag;
        this.decimation = 3;
        int width = this.mapState.width;
        if (width <= 5000) {
            // Example: width 1000 gives 3 * 5000 / 1000 = 15, capped to 6; width 4000 gives 3;
            // widths above 5000 keep 3.
            this.decimation = (this.decimation * 5000) / width;
        }
        if (this.decimation > 6) {
            this.decimation = 6;
        }
        this.m_path.rewind();
        this.newSegment = true;
        readAll();
    }
}
