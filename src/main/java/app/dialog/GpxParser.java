/*
 * Turns the XML pull events of a GPX file into point, waypoint and track data, one event per call
 * to parse. Element nesting is tracked through the boolean flags and depth of the shared static
 * instance. Point values are gathered into waypointData and, when a cacheList is set, into a
 * Waypoint that is added to that list. The first start tag at depth 2 or deeper while
 * headerPending is set picks a .TUR output path and decides whether to import. ParserThread runs
 * runImport on its own thread, and parse may block that thread in await until signal is called
 * after a user dialog.
 */
package app.dialog;

import android.os.Handler;
import android.os.Message;

import app.alvezo.CountingInputStream;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;
import app.dive.settings.AppSettings;
import app.map.FileImporter;
import app.map.MapDialogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class GpxParser {
	/**
	 * Runs runImport with the outer parser's handler and mode; signal and await share this thread
	 * object's monitor, so code elsewhere can wake an import paused inside parse.
	 */
	public class ParserThread extends Thread {
		/**
		 * Wakes every thread waiting on this object's monitor; any exception is swallowed.
		 */
		public void signal() {
			synchronized (this) {
				try {
					notifyAll();
				}
				catch (Exception e) {
				}
			}
		}
		
		/**
		 * Blocks the caller until another thread calls signal; no flag records an earlier signal,
		 * so signal must come after the wait has begun.
		 */
		public void await() {
			synchronized (this) {
				try {
					wait();
				}
				catch (Exception e) {
				}
			}
		}

		@Override
		public void run() {
			GpxParser parser = GpxParser.this;
			parser.runImport(parser.handler, parser.mode);
		}
	}
	
	/**
	 * parse reads and writes most of its state through this static field rather than this, so it
	 * must point at the parser receiving the events.
	 */
	public static GpxParser instance;
	/**
	 * Set from the text of the first name element in metadata or at depth 2; it must be non-null
	 * when the output decision runs, because equals is called on it.
	 */
	public static String cacheName;
	
	public ParserThread loaderThread;
	public InputStream inputStream;
	
	/**
	 * Each flag is set by its start tag and cleared by its end tag, except ele, speed, time and
	 * sat, which are cleared after their first text event.
	 */
	public boolean inGpx;
	public boolean inBounds;
	public boolean inAuthor;
	public boolean inCopyright;
	public boolean inMetadata;
	public boolean inText;
	public boolean inType;
	public boolean inUrl;
	public boolean inName;
	public boolean inDesc;
	public boolean inSym;
	public boolean inCache;
	public boolean inOptional;
	public boolean inQueued;
	public boolean inPending;
	public boolean inExtensions;
	public boolean inSat;
	public boolean inTime;
	public boolean inSpeed;
	public boolean inHints;
	public boolean hintStarted;
	public boolean inTrack;
	public boolean inTrackName;
	public boolean inRte;
	public boolean inTrkSeg;
	public boolean inWaypoint;
	public boolean inPoint;
	public boolean inEle;
	public boolean inLink;
	public boolean inHidden;
	public boolean inAttributes;
	public boolean inVisible;
	public boolean inFile;
	
	public int mode;
	public Boolean downloadNeeded = false;
	/**
	 * While this is true, the next start tag at depth 2 or deeper runs the output-file decision.
	 * Entering metadata clears it, and the end of metadata or a header name outside metadata sets
	 * it again.
	 */
	public boolean headerPending = true;
	
	public BufferedInputStream bufferedInput;
	public String sourceName;
	public String outputPath;
	/**
	 * Incremented on every start tag, so the gpx root sits at depth 1 and its direct children at
	 * depth 2.
	 */
	public int depth;
	/**
	 * Reset at the gpx start tag; only text while this equals 1 is taken as the header name.
	 */
	public int nameCount;
	public int pendingIndex;
	
	public int processedCount;
	public int totalCount;
	/**
	 * Set to 134217728 at each trkseg or rte start tag and to 0 after each wpt end tag.
	 */
	public int pointFlags;
	public int waypointCount;
	public String waypointName;
	public String linkType;
	public String linkText;
	public String linkHref;
	public String description;
	public String symbol;
	public String lastText;

	/**
	 * Reused for every point; a point without ele, speed, time or sat keeps the previous point's
	 * values for those fields.
	 */
	public GeoPoint waypointData = new GeoPoint();
	public boolean gpxDone;
	
	/**
	 * When this is set and waypointCache is null, each wpt builds currentCache, which is added to
	 * cacheList.items under that list's lock at the wpt end tag.
	 */
	public WaypointList cacheList = null;
	public Waypoint waypointCache = null;
	public Waypoint currentCache = null;
	
	public Handler handler;
	/**
	 * Cleared to stop an import; text and end tags are then skipped.
	 */
	public boolean running = true;
	
	public void parse(XmlPullParser parser) {
		DateTime dateTime = new DateTime();
		int eventType = 0;
		try {
			// If reading the event fails, eventType stays 0, which is START_DOCUMENT, so no branch
			// below runs.
			eventType = parser.getEventType();
		}
		catch (Exception e) {
		}
		if (eventType == XmlPullParser.START_TAG) {
			String name = parser.getName();
			depth++;
			if (name.equalsIgnoreCase("gpx")) {
				instance.inGpx = true;
				nameCount = 0;
			} else if (name.equalsIgnoreCase("metadata")) {
				instance.inMetadata = true;
				instance.headerPending = false;
			} else if (instance.inGpx && ((instance.inTrkSeg && name.equalsIgnoreCase("trkpt")) ||
					name.equalsIgnoreCase("wpt") || name.equalsIgnoreCase("rtept"))) {
				instance.inPoint = true;
				if (name.equalsIgnoreCase("wpt")) {
					instance.inWaypoint = true;
					instance.waypointName = "";
					instance.description = "";
					instance.symbol = "";
					// The index comes from waypointCount, so the first wpt built this way gets
					// index 0.
					if (cacheList != null && waypointCache == null) {
						currentCache = new Waypoint();
						currentCache.index = waypointCount++;
						currentCache.position.timestamp = 0;
						currentCache.subtitle = "rb";
					}
				}
				try {
					// coordinates are stored scaled by 1.7453292519943295E6
					double d = Double.parseDouble(parser.getAttributeValue(null, "lat")) * 1.7453292519943295E6;
					instance.waypointData.latitude = (int) d;
					d = Double.parseDouble(parser.getAttributeValue(null, "lon")) * 1.7453292519943295E6;
					instance.waypointData.longitude = (int) d;
					if (currentCache != null) {
						currentCache.position.latitude = instance.waypointData.latitude;
						currentCache.position.longitude = instance.waypointData.longitude;
					}
				} catch (Exception e) {
				}
			} else if (instance.inGpx && name.equalsIgnoreCase("ele")) {
				instance.inEle = true;
			} else if (instance.inGpx && name.equalsIgnoreCase("name")) {
				nameCount++;
				instance.inName = true;
				// A name directly under gpx is the file header, so the output decision waits until
				// its text sets cacheName and re-arms headerPending.
				if (depth == 2)
					instance.headerPending = false;
			} else if (instance.inGpx && name.equalsIgnoreCase("sym")) {
				instance.inSym = true;
			} else if (instance.inGpx && name.equalsIgnoreCase("desc")) {
				instance.inDesc = true;
			} else if (instance.inGpx && instance.inWaypoint && name.equalsIgnoreCase("link")) {
				instance.inLink = true;
				instance.linkType = "";
				instance.linkText = "";
				try {
					// The href is appended after a line break, so link addresses end up in the
					// waypoint's description text.
					instance.description += "\r\n" + parser.getAttributeValue(null, "href");
					instance.linkHref = parser.getAttributeValue(null, "href");
				} catch (Exception e) {
				}
			} else if (instance.inGpx && instance.inLink && name.equalsIgnoreCase("text")) {
				instance.inText = true;
			} else if (instance.inGpx && instance.inLink && name.equalsIgnoreCase("type")) {
				instance.inType = true;
			}
			// geocaching.com extensions
			else if (instance.inGpx && name.equalsIgnoreCase("groundspeak:cache")) {
				instance.inCache = true;
			} else if (instance.inGpx && name.equalsIgnoreCase("groundspeak:name")) {
				instance.inName = true;
			} else if (instance.inGpx
					&& name.equalsIgnoreCase("groundspeak:short_description")) {
				instance.inDesc = true;
			} else if (instance.inGpx
					&& name.equalsIgnoreCase("groundspeak:long_description")) {
				instance.inDesc = true;
			} else if (instance.inGpx
					&& name.equalsIgnoreCase("groundspeak:long_description")) {
				instance.inDesc = true;
			} else if (instance.inGpx
					&& name.equalsIgnoreCase("groundspeak:encoded_hints")) {
				instance.inHints = true;
				instance.hintStarted = false;
			} else if (instance.inGpx && name.equalsIgnoreCase("time")) {
				// date + time
				instance.inTime = true;
			} else if (instance.inGpx && name.equalsIgnoreCase("sat")) {
				instance.inSat = true;
			} else if (instance.inGpx && name.equalsIgnoreCase("trk")) {
				instance.inTrack = true;
			} else if (instance.inGpx && instance.inTrack && name.equalsIgnoreCase("trkseg")) {
				// first point of a segment
				instance.inTrkSeg = true;
				instance.pointFlags = 134217728;
			} else if (instance.inGpx && name.equalsIgnoreCase("rte")) {
				// first point of a route
				instance.inRte = true;
				instance.pointFlags = 134217728;
			} else if (instance.inGpx && name.equalsIgnoreCase("speed")) {
				instance.inSpeed = true;
			}
			
			/* we reached start of track data - decide what action to take for track file */
			if (!isCancelled()) {
				// The output path is built only once: tourPath plus the source base name when
				// cacheName is empty, otherwise the cacheName base, with the source base added
				// after a space when they differ and slashes turned into hyphens.
				if (depth >= 2 && headerPending) {
					headerPending = false;
					// Mode 1 skips the output decision entirely.
					if (instance.mode != 1) {
						if (outputPath == null) {
							if (cacheName.equals(""))
								outputPath = AppSettings.tourPath + PathUtil.baseName(sourceName);
							else {
								outputPath = PathUtil.baseName(cacheName);
								if (! PathUtil.baseName(cacheName).equals(PathUtil.trimName(sourceName)))
									outputPath = outputPath + " " + PathUtil.baseName(sourceName);
								outputPath = AppSettings.tourPath + outputPath.replace('/','-');
							}
						}
						
						int importMode1 = 1;
						// A source ending in LOC or loc is imported with mode 2 instead of 1.
						if (sourceName.endsWith("LOC") || sourceName.endsWith("loc"))
							importMode1 = 2;
						
						outputPath = PathUtil.validPath(outputPath);
						File newFile = new File(PathUtil.absolutePath(outputPath) + ".TUR");
						// Mode 2 always imports; other modes import only when the .TUR file is
						// missing.
						instance.downloadNeeded = !newFile.exists() || (instance.mode == 2);
						// In mode 0 with an existing file, the dialog is posted to the UI thread
						// and this thread blocks, so parse must not run on the UI thread;
						// downloadNeeded is read again after the wait.
						if (!downloadNeeded && (instance.mode == 0)) {
							// file already exists: show dialog and wait for the user
							MapDialogs.getInstance().title = PathUtil.trimName(outputPath) + ".TUR";
							AppSettings.mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppSettings.secondActivity.showDialog(57);
								}
							});
							instance.loaderThread.await();
						}
						if (instance.downloadNeeded)
							importFile(outputPath, importMode1);
					}
				}
			}

		} else if (eventType == XmlPullParser.END_TAG && FileImporter.instance.running) {
			String name = parser.getName();
			if (name.equalsIgnoreCase("name")) {
				instance.inName = false;
			} else if (name.equalsIgnoreCase("metadata")) {
				instance.inMetadata = false;
				// Leaving metadata re-arms the decision, so the next element at depth 2 or deeper
				// triggers it.
				instance.headerPending = true;
			} else if (instance.inGpx && name.equalsIgnoreCase("sym")) {
				instance.inSym = false;
			} else if (instance.inGpx && name.equalsIgnoreCase("gpx")) {
				instance.inGpx = false;
				instance.gpxDone = true;
			} else if (instance.inGpx && name.equalsIgnoreCase("desc")) {
				instance.inDesc = false;
				if (currentCache != null)
					currentCache.hint = instance.description;
			} else if (instance.inGpx && (name.equalsIgnoreCase("trkpt") || name.equalsIgnoreCase("rtept"))) {
				instance.inPoint = false;
				// trkpt and rtept points are handed to endTrackPoint, while wpt points go to
				// endWaypoint below.
				endTrackPoint();
			} else if (instance.inGpx && name.equalsIgnoreCase("wpt")) {
				instance.inWaypoint = false;
				endWaypoint();
				instance.pointFlags = 0;
				++instance.processedCount;
				if (cacheList != null && waypointCache == null) {
					// Copies the latest coordinates, altitude and timestamp from waypointData into
					// the waypoint before it is stored.
					currentCache.position.copyFrom(instance.waypointData);
					synchronized (cacheList.items) {
						cacheList.items.add(currentCache);
					}
					currentCache = null;
				}
				
				if (instance.totalCount != 0) {
					CountingInputStream s = (CountingInputStream) instance.inputStream;
					Message msg = new Message();
					// For example, 50000 bytes read of a totalCount of 200000 sends 25; the long
					// cast keeps the product from overflowing an int on large files; inputStream
					// must be a CountingInputStream here.
					msg.arg1 = (int) ((long) s.totalBytesRead * 100 / instance.totalCount);
					DialogManager.getInstance().progressHandler.sendMessage(msg);
				}
			} else if (instance.inGpx && name.equalsIgnoreCase("link")) {
				instance.inLink = false;
				if (currentCache != null)
					currentCache.text = instance.linkText;
				if (currentCache != null) {
					// The link's type text decides whether its href is stored as extra, iconName
					// or category.
					if (instance.linkType.equals("spotdetail"))
						currentCache.extra = instance.linkHref;
					else if (instance.linkType.equals("spotimage"))
						currentCache.iconName = instance.linkHref;
					else if (instance.linkType.equals("spotimagedetail"))
						currentCache.category = instance.linkHref;
				}
			} else if (instance.inGpx && name.equalsIgnoreCase("text")) {
				instance.inText = false;
			} else if (instance.inGpx && name.equalsIgnoreCase("type")) {
				instance.inType = false;
			} else if (instance.inGpx && name.equalsIgnoreCase("groundspeak:encoded_hints")) {
				instance.inHints = false;
			}
		} else if (eventType == XmlPullParser.TEXT && FileImporter.instance.running) {
			if (instance.inName) {
				// Names inside points and tracks accumulate into waypointName; a track name also
				// becomes lastText because inPoint is false there.
				if (!instance.inMetadata && depth != 2) {
					instance.waypointName += parser.getText();
					if (currentCache != null && ! instance.inTrack)
						currentCache.label = instance.waypointName;
					if (! instance.inPoint)
						instance.lastText = parser.getText();
				} else if (instance.nameCount == 1) {
					cacheName = parser.getText();
					if (!instance.inMetadata)
						instance.headerPending = true;
				}
			} else if (instance.inType) {
				instance.linkType += parser.getText();
			} else if (instance.inText) {
				instance.linkText += parser.getText();
			} else if (instance.inGpx && instance.inSym) {
				instance.symbol += parser.getText();
				if (currentCache != null)
					currentCache.source = instance.symbol;
				// The raw text goes to source first, then the symbol is trimmed and lowercased, so
				// a later text event appends to the processed value.
				instance.symbol = PathUtil.trimName(instance.symbol);
				instance.symbol = instance.symbol.toLowerCase();
			} else if (instance.inGpx && instance.inEle) {
				// The altitude is stored in hundredths of the ele value; "12.5" gives 1250.
				instance.waypointData.altitude = (int) (Double.parseDouble(parser.getText()) * 100.0);
				instance.inEle = false;
				if (currentCache != null)
					currentCache.position.altitude = instance.waypointData.altitude;
			} else if (instance.inGpx && instance.inSpeed) {
				// Speed is stored in tenths; "3.4" gives 34.
				instance.waypointData.speed = (short) (int) (Double.parseDouble(parser
						.getText()) * 10.0);
				instance.inSpeed = false;
			} else if (instance.inGpx && instance.inDesc) {
				instance.description += parser.getText();
			} else if (instance.inGpx && instance.inHints) {
				if (!instance.hintStarted) {
					instance.hintStarted = true;
					instance.description += "\r\n\r\nHINT: ";
				}
				instance.description += parser.getText();
			} else if (instance.inGpx && instance.inTime) {
				// Splitting on runs of - T : . Z gives year, month, day, hour, minute and second
				// first; fractional seconds add a further field that is ignored, and a failed
				// parse leaves the remaining fields at their defaults.
				String[] string = parser.getText().split("[-T:.Z]+");
				try {
					dateTime.year = Integer.parseInt(string[0]);
					dateTime.month = Integer.parseInt(string[1]);
					dateTime.dayOfMonth = Integer.parseInt(string[2]);
					dateTime.hour = Integer.parseInt(string[3]);
					dateTime.minute = Integer.parseInt(string[4]);
					dateTime.second = Integer.parseInt(string[5]);
				} catch (Exception e) {
				}
				instance.waypointData.timestamp = TimeUtil.toTimestamp(dateTime);
				instance.inTime = false;
				if (currentCache != null)
					currentCache.position.timestamp = instance.waypointData.timestamp;
			} else if (instance.inGpx && instance.inSat) {
				// The satellite count is cast to a byte, so values above 127 wrap to negative
				// numbers.
				instance.waypointData.flagsB = (byte) Integer.parseInt(parser
						.getText());
				instance.inSat = false;
			}
		}
	}
	
	public void runImport(Handler handler, int importMode) {
		throw null;
	}
	
	public void importFile(String fileName, int importMode) {
		throw null;
	}
	
	/**
	 * True once running has been cleared; it blocks the output decision in parse.
	 */
	public boolean isCancelled() {
		return !running;
	}
	
	public void endWaypoint() {
		throw null;
	}
	
	public void endTrackPoint() {
		throw null;
	}
}
