/*
 * Caches decoded tile bitmaps by StringBuilder key in a Vector capped at maxSize, and overwrites
 * the entry with the lowest lastUsed stamp when full. Touching an entry stamps it with the next
 * useCounter value, so larger stamps mean more recent use. markAllInvisible clears every inUse
 * flag, get and getAndTouch set it again, and clearInvisible drops entries still unmarked.
 * Lookups, inserts and removals synchronize on the cache; configure must run first because it
 * creates entries.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.InputStream;
import java.util.Vector;

public class TileCache {
	public Vector<CacheEntry> entries;
	/**
	 * Capacity set by setScreenSize; trimExcess also removes from this index upward.
	 */
	public int maxSize;
	/**
	 * Starts at 1, so fresh or reset entries with stamp 0 rank oldest.
	 */
	public int useCounter;
	public boolean locked = false;

	public TileCache(MapFragment parent, boolean sourceIsInternet) {
		this.useCounter = 1;
		configure(parent, sourceIsInternet);
	}

	/**
	 * Compares length, then each char, so no String is built; two empty keys are equal.
	 */
	public final boolean keysEqual(StringBuilder a, StringBuilder b) {
		boolean result = a.length() == b.length();
		int c = 0;
		while (result && (c < a.length())) {
			result = result && (a.charAt(c) == b.charAt(c));
			c++;
		}
		return result;
	}


	/**
	 * Sets inUse on a match but leaves lastUsed unchanged, so a hit here does not affect eviction
	 * order.
	 */
	public Object get(StringBuilder key) {
		CacheEntry entry;
		Object drawable;
		Log.i("tilecache", "GetUrl" );
		synchronized (this) {
			drawable = null;
			for (int c = 0; c < entries.size(); c++) {
				entry = entries.get(c);
				if (keysEqual(key, entry.key)) {
					entry.inUse = true;
					drawable = entry.drawable;
					break;
				}
			}
		}
		return drawable;
	}

	/**
	 * Changes nothing: returns the matching entry's object, or, with no match and a full cache,
	 * the object of the lowest-stamp entry that putInternal would overwrite; otherwise null.
	 */
	public Object getOrEvict(StringBuilder key) {
		Log.i("tilecache", "InsertUrlTest" );
		int bestEntry;
		Object drawable;
		synchronized (this) {
			int lowestUsed = Integer.MAX_VALUE;
			int size = entries.size();
			bestEntry = 0;
			CacheEntry entry = null;
			for (int c = 0; c < size; c++) {
				entry = entries.get(c);
				if (keysEqual(key, entry.key)) {
					break;
				}
				if (entry.lastUsed < lowestUsed) {
					lowestUsed = entry.lastUsed;
					bestEntry = c;
				}
				entry = null;
			}
			if ((entry == null) && (entries.size() >= this.maxSize)) {
				entry = entries.get(bestEntry);
			}
			drawable = (entry == null)? null : entry.drawable;
		}
		return drawable;
	}

	/**
	 * Unlike get, refreshes the stamp on a match but does not set inUse.
	 */
	public boolean contains(StringBuilder key) {
		boolean isContained = false;
		int entryIndex;
		CacheEntry entry;
		Log.i("tilecache", "containsUrl" );
		synchronized (this) {
			entryIndex = 0;
			while ((entryIndex < entries.size()) && !isContained) {
				entry = entries.get(entryIndex);
				if (keysEqual(key, entry.key)) {
					entry.lastUsed = this.useCounter;
					useCounter++;
					isContained = true;
				}
				entryIndex++;
			}
		}
		return isContained;
	}


	public Object getAndTouch(StringBuilder key) {
		synchronized (this) {
			for (int c = 0; c < entries.size(); c++) {
				CacheEntry entry = entries.get(c);
				if (keysEqual(key, entry.key)) {
					entry.lastUsed = this.useCounter;
					useCounter++;
					entry.inUse = true;
					return entry.drawable;
				}
			}
			return null;
		}
	}


	/**
	 * Each removed entry's bitmap is recycled; decrementing c after remove keeps the entry that
	 * shifts into index c from being skipped. Stored objects must be BitmapDrawable, or the cast
	 * throws.
	 */
	public void clearInvisible() {
		Log.i("tilecache", "ClearAllInvisible" );
		CacheEntry entry;
		synchronized (this) {
			for (int c = 0; c < entries.size(); c++) {
				entry = entries.get(c);
				if (!entry.inUse) {
					if ( entry.drawable != null) {
						Bitmap bitmap = ((BitmapDrawable)entry.drawable).getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
						entry.drawable = null;
					}
					entry.drawable = null;
					entry.key.setLength(0);
					entry.lastUsed = 0;
					entries.remove(c);
					--c;
				}
			}
		}
	}

	public void trimExcess() {
		Log.i("tilecache", "adjust" );
		CacheEntry entry;
		synchronized (this) {
			try {
				// First recycles and resets each entry at index maxSize or above, which exist
				// after maxSize shrinks.
				for (int c = maxSize; c < entries.size(); c++) {
					entry = entries.get(c);
					if ( entry.drawable != null) {
						Bitmap bitmap = ((BitmapDrawable)entry.drawable).getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
						entry.drawable = null;
					}
					entry.drawable = null;
					entry.key.setLength(0);
					entry.lastUsed = 0;
				}
			}
			catch (Exception e) {
			}
			// Removes entries beyond maxSize until the index is out of range
			try {
				while (true) {
					entries.removeElementAt(maxSize);
				}
			}
			catch (Exception e) {
			}
		}
	}


	public void put(StringBuilder key, Object drawable) {
		putInternal(key, drawable, false);
	}


	public void markAllInvisible() {
		Log.i("tilecache", "SetAllInvisible" );
		synchronized (this) {
			try {
				for (int c = 0; c < entries.size(); c++) {
					CacheEntry entry = entries.get(c);
					entry.inUse = false;
				}
			}
			catch (Exception e) {
			}
		}
	}


	/**
	 * Uses the matching key, else a new slot while below maxSize, else the lowest-stamp entry:
	 * with stamps 5, 2, 7 and maxSize 3, a new key takes index 1.
	 */
	public void putInternal(StringBuilder key, Object drawable, boolean markAsInUse) {
		CacheEntry entry = null;
		synchronized (this) {
			int bestEntry = 0;
			int lowestUsed = Integer.MAX_VALUE;
			int size = entries.size();

			for (int c = 0; c < size; c++) {
				entry = entries.get(c);
				if (keysEqual(key, entry.key)) {
					break;
				}
				if (entry.lastUsed < lowestUsed) {
					lowestUsed = entry.lastUsed;
					bestEntry = c;
				}
				entry = null;
			}
			if (entry == null) {
				if (entries.size() < this.maxSize) {
					entry = new CacheEntry();
					entries.add(entry);
				}
				else {
					entry = entries.get(bestEntry);
				}
			}
			// The old bitmap is recycled only when a non-null replacement carries a different
			// bitmap, so re-putting the same bitmap keeps it alive.
			if ( entry.drawable != null) {
				Bitmap bitmap = ((BitmapDrawable)entry.drawable).getBitmap();
				if ((drawable != null) && (bitmap != ((BitmapDrawable)drawable).getBitmap())) {
					if (bitmap != null) {
						bitmap.recycle();
					}
					entry.drawable = null;
				}
			}
			// The caller's StringBuilder is stored by reference, so changing it later changes this
			// key, and clear or clearInvisible empty it with setLength(0).
			entry.key = key;
			entry.drawable = drawable;
			entry.lastUsed = useCounter++;
		}
	}


	public void putStream(StringBuilder key, InputStream source) {
		CacheEntry entry = null;
		synchronized (this) {
			int bestEntry =0;
			int lowestUsed = Integer.MAX_VALUE;
			int size = entries.size();

			// Same lookup as putInternal, except bestEntry also records a match's index, used only
			// in the log line.
			for (int c = 0; c < size; c++) {
				entry = entries.get(c);
				if (keysEqual(key, entry.key)) {
					bestEntry = c;
					break;
				}
				if (entry.lastUsed < lowestUsed) {
					lowestUsed = entry.lastUsed;
					bestEntry = c;
				}
				entry = null;
			}
			if (entry == null) {
				if (entries.size() < this.maxSize) {
					entry = new CacheEntry();
					entries.add(entry);
				}
				else {
					entry = entries.get(bestEntry);
				}
			}

			Bitmap image = null;
			BitmapFactory.Options options =  new BitmapFactory.Options();
			options.inMutable = true;
			// Reuse the old bitmap's memory for decoding
			if  (entry.drawable != null) {
				// NoSuchFieldError is caught so decoding goes on without reuse where these options
				// fields are absent.
				try {
					options.inBitmap = ((BitmapDrawable)entry.drawable).getBitmap();
					options.inSampleSize =1;
					options.outMimeType = null;
				}
				catch (NoSuchFieldError error) {
				}
			}
			entry.key = key;
			if (source != null) {
       			image = BitmapFactory.decodeStream(source, null, options);
       		}
			// When source is null or decoding fails, the chosen slot is removed, so a matching or
			// overwritten entry leaves the cache.
			if (image != null)  {
				entry.drawable = new BitmapDrawable(image);
			}
			else {
				Log.i("TCi", String.format("%s removed %d; %d, %d", key, bestEntry, this.useCounter, entries.size()));
				entries.remove(entry);
			}
			entry.lastUsed = useCounter++;
		}
	}


	public void clear() {
		Log.i("tilecache", "Clear" );
		synchronized (this) {
			CacheEntry entry;
			for (int c = 0; c < entries.size(); c++) {
				entry = entries.get(c);
				if ( entry.drawable != null) {
					Bitmap bitmap = ((BitmapDrawable)entry.drawable).getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
					entry.drawable = null;
				}
				entry.drawable = null;
				entry.key.setLength(0);
				entry.lastUsed = 0;
			}
			entries.removeAllElements();
		}
	}


	public void setScreenSize(int width, int height, boolean isInternetSource) {
		// Diagonal in int pixels. For 480 by 800 it is 932: internet sources get ((1864/256)+2)^2
		// = 81 entries, others ((932/256)+2)^2*3 = 75.
		int dim = (int)(Math.sqrt(width * width + height * height));
		if (isInternetSource) {
			maxSize = (((dim * 2) / 256) +2);
			maxSize = maxSize * maxSize;
		}
		else {
			maxSize = (dim / 256) +2;
			maxSize = (maxSize  * maxSize) * 3;
		}

	}


	/**
	 * Replaces entries with an empty Vector and resets the stamp; earlier entries are dropped
	 * without recycling.
	 */
	public void configure(MapFragment parent, boolean sourceIsInternet) {
		setScreenSize(parent.width, parent.height, sourceIsInternet);
		entries = new Vector<CacheEntry>();
		useCounter = 1;
	}
}
