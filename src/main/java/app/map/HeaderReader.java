/*
 * Reads a record header as five ints at four-byte steps from offset: the first four fill header in
 * y, height, width, x order, and the fifth sets count.
 */
package app.map;

import app.alvezo.GeoPoint;
import app.alvezo.IntQuad;

public final class  HeaderReader {

	public int count;
	public IntQuad header;

	public HeaderReader() {
		header = new IntQuad();
	}

	public void readHeader(byte[] record, int offset) {
		header.y = GeoPoint.readInt(record, offset);
		header.height = GeoPoint.readInt(record, offset + 4);
		header.width = GeoPoint.readInt(record, offset + 8);
		header.x = GeoPoint.readInt(record, offset + 12);
		count = GeoPoint.readInt(record, offset + 16);
	}
}
