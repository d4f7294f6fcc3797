/*
 * Fixed-capacity circular store of GeoPoint copies in preallocated slots: push overwrites the
 * oldest slot once full, while pop and takeLast walk backwards from the newest with separate
 * indexes.
 */
package app.map;

import app.alvezo.GeoPoint;

public class RingBuffer {
	public RingBuffer(int size) {
		capacity = size;
		this.size = 0;
		count = 0;
		this.writeIndex = 0;
		this.readIndex = 0;
		popIndex = -1;

		buffer = new GeoPoint[capacity];
		for (int i = 0; i < capacity; i++) {
			buffer[i] = new GeoPoint();
		}
	}

	public void push(GeoPoint v) {
		buffer[writeIndex].copyFrom(v);
		writeIndex++;
		readIndex = writeIndex - 1;

		if (writeIndex >= capacity) {
			writeIndex = 0;
		}
		if (this.size < this.capacity)
			this.size++;

	}

	public boolean pop(GeoPoint v) {
		v.copyFrom(buffer[readIndex]);
		readIndex--;
		if (readIndex < 0)
			readIndex = size - 1;
		// True means this read took the oldest stored point and readIndex has wrapped back to the
		// newest.
		if ((readIndex + 1) % capacity == writeIndex || capacity == 1)
			return true;
		else
			return false;
	}

	public void stepBack() {
		if (writeIndex > 0)
			readIndex = writeIndex - 1;
		else {
			if (size > 0)
				readIndex = size - 1;
		}
	}

	public GeoPoint takeLast() {
		GeoPoint result = null;
		if (size != 0) {
			if (popIndex == -1) {
				popIndex = readIndex;
				count = capacity;
			}
			result = buffer[popIndex];
			popIndex--;
			count--;
			if (popIndex < 0)
				popIndex = size - 1;

			// After capacity results, cycling through the stored slots, the next call returns null
			// and resets popIndex for a new pass.
			if (count == -1) {
				popIndex = -1;
				result = null;
			}

		}

		return result;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public GeoPoint[] buffer;
	public int capacity;
	public int size;
	public int writeIndex;
	public int readIndex;
	public int popIndex;
	public int count;
}
