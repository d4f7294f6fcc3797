/*
 * Imports waypoints, tracks and routes from an HTTP URL or a local file into .TUR track files.
 * open and setup reset the parse state and then either run runImport directly or start a
 * ParserThread. runImport opens the source and passes each pull-parser event to the base parse,
 * then, while no earlier format has claimed the document, to parseKml, parseGpx
 * (loc/waypoint/coord markup) and parseNob. If no XML handler marks the document done, the stream
 * is rewound and read as PCX5 text. The handlers share state through the static activeImporter and
 * write points into turFile through endWaypoint and endTrackPoint, while NOB routes are buffered
 * and written to their own files by writeRoutes.
 */
package app.map;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.brilalix.divemateusb.R;

import app.dialog.DialogManager;
import app.dialog.GpxParser;
import app.dialog.ImageLoader;
import app.dialog.MapItem;
import app.dialog.WaypointList;
import app.dive.settings.AppSettings;
import app.alvezo.CountingInputStream;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;
import app.alvezo.Units;

/**
 * Overrides the GpxParser point callbacks and runImport. Most handler code reads and writes fields
 * through activeImporter rather than this, so they act on whichever importer was passed to open
 * last.
 */
public class FileImporter extends GpxParser {
	/**
	 * NOB mark being filled from Name and Position text; a new one is created at each Mark start
	 * tag.
	 */
	public ConfirmDialog currentMark;
	/**
	 * Set by open before setup runs, because setup may call runImport synchronously and every
	 * handler reaches its state through this reference.
	 */
	public static FileImporter activeImporter;
	/**
	 * Output track for non-NOB imports, created by importFile. While it is null, endWaypoint,
	 * endTrackPoint and readTextWaypoints write nothing; runImport finishes it and then removes
	 * its record from MapManager.
	 */
	public TrackLogger turFile;
	/**
	 * Handler received by runImport, handed to ImageLoader when a KML style icon has to be
	 * downloaded.
	 */
	public Handler handler2;

	/**
	 * NOB routes and marks keyed by id; non-null only from the NavObjectCollection start tag until
	 * writeRoutes has run at its end tag. Looking marks up by id at the end lets a route refer to
	 * marks listed before or after it.
	 */
	public Vector<NamedList> routes = null;
	public HashMap<String, ConfirmDialog> marksById = null;
	/**
	 * NOB nesting state: inside a route's Marks list, inside a Mark element, inside a Route
	 * element.
	 */
	public boolean inMarks = false, inMark = false, inRoute = false;
	// Which kind of file is being read (KML, LOC, NOB), KML folder and line state, the result of
	// the last point written and the number of track points.
	public boolean hasTrackPoint, hasWaypoint, hasRoute, inFolder, inLineString;
	public boolean lastPoint;
	public int trackPointCount;

	/**
	 * Percent-escapes in the source path are decoded; if decoding throws, the raw path is kept.
	 * The call to open passes no stream and a false flushOnSync, so the import always runs on a
	 * ParserThread and runImport opens the source itself.
	 */
	public FileImporter(Handler handler, String destPath, String fromPath,
			int recType) {
		sourceName = fromPath;
		try {
			sourceName = URLDecoder.decode(fromPath, "UTF-8");
		} catch (Exception e) {
		}
		open(handler, destPath, null, recType, false, null, null);
	}
	
	public void open(Handler handler, String fileName, InputStream in,
			int recType, boolean flushOnSync, WaypointList waypointList,
			Vector<GeoPoint> waypointSource) {
		// no tour import in demo mode
		if (AppSettings.maxTimeLimit <= 0) {
			// When the time limit setting is zero or less, no import state is touched: the dialog
			// prefix text is set and dialog 21 is shown on the UI thread, and no completion
			// message is sent from here.
			DialogManager.getInstance().prefix = AppSettings.secondActivity
					.getText(R.string.demo_tourimport);
			AppSettings.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					AppSettings.secondActivity
							.showDialog(21);
				}
			});
		} else {
			inputStream = in;
			totalCount = 0;
			outputPath = fileName;
			mode = recType;
			// Must be assigned before setup, which may run the whole import on this thread.
			activeImporter = this;
			setup(handler, recType, flushOnSync);
		}
	}

	@Override
	public void endWaypoint() {
		if (activeImporter.turFile != null) {
			// Writes the current waypointData as a waypoint entry; 67108864 is the same flag value
			// readTextWaypoints uses for W lines.
			activeImporter.lastPoint = activeImporter.turFile.addPoint(1, 1, 0, 0,
					true, 67108864, activeImporter.waypointData);
			// The single & evaluates writeName even when addPoint failed; lastPoint ends up true
			// only if both succeeded.
			activeImporter.lastPoint = activeImporter.lastPoint
					& activeImporter.turFile.writeName(
							activeImporter.turFile.getRecord(), activeImporter.symbol);
			
			if (activeImporter.lastPoint) {
				MapItem mapItem = new MapItem();
				mapItem.flags = -1;
				try {
					// Starts at -1 when the length can't be read, otherwise the file length, then
					// subtracts one entry size plus 48 bytes. Example: a length of 5000 with a
					// 20-byte entry gives 5000 - 68 = 4932.
					mapItem.flags = (int) activeImporter.turFile.getRecord().file.length();
				} catch (Exception e) {
					// ignore length exception
				}
				mapItem.flags = mapItem.flags
						- (GeoPoint.entrySize(activeImporter.turFile.getRecord().version) + 16 + 32);
				mapItem.session = activeImporter.turFile.getRecord();
				mapItem.title = activeImporter.symbol;
				// Labels are stored only when a name or description exists, so an unnamed point
				// keeps just its symbol title.
				if (!activeImporter.waypointName.equals("")
						|| !activeImporter.description.equals("")) 
					PlacemarkStore.writeLabels(mapItem,
							activeImporter.waypointName, activeImporter.description);				
			}
		}
	}

	@Override
	public void endTrackPoint() {
		if (activeImporter.turFile != null) {
			// Writes waypointData as a non-waypoint entry with the pending pointFlags.
			activeImporter.lastPoint = activeImporter.turFile.addPointChecked(1, 1, 0,
					0, false, activeImporter.pointFlags, activeImporter.waypointData, false);			
			// Clearing the flags means the value set at a LineString or gx:Track start is carried
			// only by the first point written after it.
			activeImporter.pointFlags = 0;
			activeImporter.trackPointCount++;
			// totalCount is non-zero only for local files, where runImport wraps the source in a
			// CountingInputStream; HTTP sources keep 0, so the cast is never reached for them.
			// Example: 50,000 of 200,000 bytes read sends 25.
			if (activeImporter.totalCount != 0) {
				Message msg = new Message();
				msg.arg1 = ((CountingInputStream)activeImporter.inputStream).totalBytesRead * 100 / activeImporter.totalCount;
				DialogManager.getInstance().progressHandler.sendMessage(msg);
			}
		}
	}

	public final void writeRoutes() {
		for (int i = 0; i < routes.size(); i++) {
			// Names that resolve outside the tour directory are skipped, so a route named with
			// "../" writes nothing.
			if (!isInTourPath(new File(AppSettings.tourPath + routes.get(i).name + ".TUR")))
				continue;
			// An existing file with the route's name is replaced: its map is removed from
			// MapManager and the file deleted before a new logger opens it.
			if (new File(AppSettings.tourPath + routes.get(i).name + ".TUR").exists()) {
				MapObject mapObj = MapManager.getInstance().findMap(routes.get(i).name);
				MapManager.getInstance().removeMap(mapObj);
				new File(AppSettings.tourPath + routes.get(i).name + ".TUR").delete();
			}
			TrackLogger log=new TrackLogger(AppSettings.tourPath + routes.get(i).name + ".TUR", 1);
			log.setFlushOnSync(false);
			log.reopenForAppend();
			
			for (int j=0; j<routes.get(i).items.size(); j++) {
				String pos=routes.get(i).items.get(j);
				// Ids with no matching Mark are skipped; an id listed twice in a route writes its
				// mark twice.
				ConfirmDialog mark = marksById.get(pos);									
				if (mark != null) {
					// The single & always runs writeName; labels are written only when both the
					// point and the name were stored.
					if (log.addPoint(
							1, 
							1, 
							0,
							0, 
							true, 
							0,
							mark.position) 
					 & log.writeName(log.getRecord(), "Waypoint")) {
						MapItem mapItem = new MapItem();
						mapItem.flags = -1;
						try {
							mapItem.flags = (int) log.getRecord().file.length();
						} catch (Exception e) {
							// ignore length exception
						}
						mapItem.flags = mapItem.flags
								- (GeoPoint.entrySize(log.getRecord().version) + 16 + 32);
						mapItem.session = log.getRecord();
						mapItem.title = "Waypoint";
						PlacemarkStore.writeLabels(mapItem,
								mark.name, "");
					}
				}
			}
			// Each route's logger is finished before the next route is opened.
			log.finish();
		}
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first; an
	 * empty tourPath means the current directory.
	 */
	private static boolean isInTourPath(File file) {
		try {
			String base = new File(AppSettings.tourPath.length() == 0 ? "."
					: AppSettings.tourPath).getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/tours2/x.TUR" from matching
			// the base "/data/tours".
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that can't be resolved counts as outside.
			return false;
		}
	}

	public void setup(Handler handler, int recType, boolean flushOnSync) {
		// Clears all element and format flags so no state from a previous import affects this one.
		waypointName = "";
		description = "";
		symbol = "";
		pointFlags = 0;
		cacheName = "";
		depth = 0;
		nameCount = 0;
		inGpx = false;
		hasTrackPoint = false;
		hasWaypoint = false;
		hasRoute = false;
		inTrack = false;
		inTrkSeg = false;
		inPoint = false;
		inEle = false;
		inSpeed = false;
		pointFlags = 0;
		inWaypoint = false;
		inName = false;
		inSym = false;
		inDesc = false;
		inTime = false;
		inHidden = false;
		inSat = false;
		inMetadata = false;
		inHints = false;
		hintStarted = false;
		inFolder = false;
		inQueued = false;
		inLineString = false;
		inFile = false;
		inTrackName = false;
		inVisible = false;
		inText = false;
		inType = false;
		inLink = false;

		inMark = false;
		inMarks = false;
		inRoute = false;
		
		// recType 1 shows no progress dialog and zeroes totalCount, though runImport sets it again
		// from the file length for local files; every other type shows dialog 16.
		if (recType == 1) {
			totalCount = 0;
		} else {
			DialogManager.getInstance().dialogTitle = "Importing...";
			AppSettings.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					AppSettings.secondActivity
							.showDialog(16);
				}
			});
		}

		// A true flushOnSync runs the whole import on the caller's thread before returning;
		// otherwise the handler is stored and a ParserThread is started.
		if (flushOnSync) {
			runImport(handler, recType);
		} else {
			this.handler = handler;
			loaderThread = new ParserThread();
			loaderThread.start();
		}

	}

	/**
	 * Handles loc/waypoint/name/coord/link markup; every branch is gated on hasWaypoint, which the
	 * loc start tag sets and its end tag clears.
	 */
	public void parseGpx(XmlPullParser xpp) {
		new DateTime();
		int eventType = 0;
		try {
			// If the event type can't be read, eventType stays 0, which is START_DOCUMENT, so no
			// branch runs and the event is ignored.
			eventType = xpp.getEventType();
		} catch (Exception e) {
		}

		if (eventType == XmlPullParser.START_TAG) {
			String tagName = xpp.getName();
			if (tagName.equalsIgnoreCase("loc")) {
				activeImporter.hasWaypoint = true;
			} else if (activeImporter.hasWaypoint
					&& tagName.equalsIgnoreCase("metadata")) {
				activeImporter.inMetadata = true;
			} else if (activeImporter.hasWaypoint
					&& tagName.equalsIgnoreCase("waypoint")) {
				// Clearing name, description and symbol keeps text from the previous waypoint out
				// of this one.
				activeImporter.inWaypoint = true;
				activeImporter.waypointName = "";
				activeImporter.description = "";
				activeImporter.symbol = "";
			} else if (activeImporter.hasWaypoint && tagName.equalsIgnoreCase("type")) {
				activeImporter.symbol = "";
				activeImporter.inSym = true;
			} else if (activeImporter.hasWaypoint && activeImporter.inWaypoint
					&& tagName.equalsIgnoreCase("name")) {
				activeImporter.inName = true;
				activeImporter.waypointName = "";
				try {
					// The id attribute of a name element is appended to the description.
					activeImporter.description = activeImporter.description
							+ xpp.getAttributeValue(null, "id");
				} catch (Exception ex) {
				}
			} else if (activeImporter.hasWaypoint && activeImporter.inWaypoint
					&& tagName.equalsIgnoreCase("link")) {
				activeImporter.inLink = true;
				try {
					activeImporter.description = activeImporter.description
							+ xpp.getAttributeValue(null, "text");
				} catch (Exception ex) {
				}
			} else if (activeImporter.hasWaypoint && activeImporter.inWaypoint
					&& tagName.equalsIgnoreCase("coord")) {
				try {
					String latString = xpp.getAttributeValue(null, "lat");
					// Degrees are multiplied by the constant and truncated by the int cast: 45.0
					// gives 78,539,816, and ±180 stays near ±314 million, inside int range. If
					// parsing fails, the previous coordinates stay in waypointData.
					double lat = Double.parseDouble(latString) * 1.7453292519943295E06;
					activeImporter.waypointData.latitude = (int) lat;
					String lonString = xpp.getAttributeValue(null, "lon");
					double lon = Double.parseDouble(lonString) * 1.7453292519943295E06;
					activeImporter.waypointData.longitude = (int) lon;
				} catch (Exception ex) {
				}
				activeImporter.inLink = true;
				try {
					activeImporter.description = activeImporter.description
							+ xpp.getAttributeValue(null, "text");
				} catch (Exception ex) {
				}
			}
		} else if (eventType == XmlPullParser.END_TAG
				&& activeImporter.hasWaypoint) {
			String tagName = xpp.getName();
			if (tagName.equalsIgnoreCase("name")) {
				activeImporter.inName = false;
			} else if (tagName.equalsIgnoreCase("metadata")) {
				activeImporter.inMetadata = false;
			} else if (activeImporter.hasWaypoint && tagName.equalsIgnoreCase("loc")) {
				activeImporter.hasWaypoint = false;
				// Marking the document done stops runImport from rereading the stream as text.
				activeImporter.gpxDone = true;
			} else if (activeImporter.hasWaypoint
					&& tagName.equalsIgnoreCase("type")) {
				activeImporter.inType = false;
			} else if (activeImporter.hasWaypoint
					&& tagName.equalsIgnoreCase("link")) {
				activeImporter.inLink = false;
			} else if (activeImporter.hasWaypoint && activeImporter.inWaypoint
					&& tagName.equalsIgnoreCase("waypoint")) {
				activeImporter.inWaypoint = false;
				// The waypoint is written at its end tag, after its name, link and coord data have
				// been collected.
				endWaypoint();
				activeImporter.pointFlags = 0;
				activeImporter.processedCount++;
				if (activeImporter.totalCount != 0) {
					Message msg = new Message();
					msg.arg1 = ((CountingInputStream)activeImporter.inputStream).totalBytesRead * 100 / activeImporter.totalCount;
					DialogManager.getInstance().progressHandler.sendMessage(msg);
				}
			}
		} else if (eventType == XmlPullParser.TEXT && activeImporter.hasWaypoint) {
			if (activeImporter.inName) {
				if (activeImporter.inMetadata) {
					cacheName = xpp.getText();
				} else {
					// Text is appended because one element's text can arrive in several TEXT
					// events; a name inside metadata goes to cacheName instead.
					activeImporter.waypointName = activeImporter.waypointName
							+ xpp.getText();
					if (currentCache != null && !activeImporter.inTrack) {
						currentCache.label = activeImporter.waypointName;
					}
					if (!activeImporter.inPoint) {
						activeImporter.lastText = xpp.getText();
					}
				}
			} else if (activeImporter.inType) {
				activeImporter.linkType = activeImporter.linkType + xpp.getText();
			} else if (activeImporter.inText) {
				activeImporter.linkText = activeImporter.linkText + xpp.getText();
			} else if (activeImporter.hasWaypoint && activeImporter.inLink) {
				activeImporter.description = activeImporter.description + xpp.getText();
			}
		}
	}

	public void parseKml(XmlPullParser xpp) {
		DateTime dateTime = new DateTime();
		int eventType = 0;
		try {
			eventType = xpp.getEventType();
		} catch (Exception e) {
		}
		if (eventType == XmlPullParser.START_TAG) {
			String tagName = xpp.getName();
			if (tagName.equalsIgnoreCase("kml")) {
				// The kml root sets inFolder as well, so Placemarks that are not inside any Folder
				// are still accepted.
				activeImporter.hasTrackPoint = true;
				activeImporter.inFolder = true;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("metadata")) {
				activeImporter.inMetadata = true;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("Folder")) {
				activeImporter.inFolder = true;
			} else if (activeImporter.inFile) {
				// Any start tag met inside coordinates sets inVisible, and the coordinate decoder
				// ignores text while it is set; this test comes before the Placemark and other tag
				// tests.
				activeImporter.inVisible = true;
			} else if (activeImporter.hasTrackPoint
					&& activeImporter.inFolder
					&& tagName.equalsIgnoreCase("Placemark")) {
				// A new Placemark clears name, description and symbol from the previous one.
				activeImporter.inPending = true;
				activeImporter.waypointName = "";
				activeImporter.description = "";
				activeImporter.symbol = "";
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("name")) {
				activeImporter.inName = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("styleUrl")) {
				activeImporter.inSym = true;
				activeImporter.symbol = "";
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("Style")) {
				activeImporter.inUrl = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inUrl
					&& tagName.equalsIgnoreCase("href")) {
				activeImporter.inSym = true;
				activeImporter.symbol = "";
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("description")) {
				activeImporter.inDesc = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("Point")) {
				// Only Placemarks that contain a Point are written as waypoints at their end tag;
				// line geometry is written point by point instead.
				activeImporter.inQueued = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("LineString")) {
				activeImporter.inLineString = true;
				// The first point of a LineString carries flag 134217728 through endTrackPoint;
				// Polygon sets the line state without the flag.
				activeImporter.pointFlags = 134217728;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("Polygon")) {
				activeImporter.inLineString = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("coordinates")) {
				activeImporter.inFile = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("gx:Track")) {
				// A gx:Track flags only its first gx:coord point, the same way a LineString does.
				activeImporter.pointFlags = 134217728;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("gx:coord")) {
				activeImporter.inTrackName = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("time")) {
				activeImporter.inTime = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("when")) {
				activeImporter.inHidden = true;
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("sat")) {
				activeImporter.inSat = true;
			}
		} else if (eventType == XmlPullParser.END_TAG && activeImporter.hasTrackPoint) {
			String tagName = xpp.getName();
			if (tagName.equalsIgnoreCase("name")) {
				activeImporter.inName = false;
			} else if (tagName.equalsIgnoreCase("metadata")) {
				activeImporter.inMetadata = false;
			} else if (activeImporter.hasTrackPoint && tagName.equalsIgnoreCase("kml")) {
				activeImporter.hasTrackPoint = false;
				activeImporter.inFolder = false;
				activeImporter.gpxDone = true;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("Folder")) {
				activeImporter.inFolder = false;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("description")) {
				activeImporter.inDesc = false;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("styleUrl")) {
				// Any style containing "ylw-pushpin" collapses to that name; others lose a "#msn_"
				// or "#" prefix and are cut at the first underscore.
				if (activeImporter.symbol.contains("ylw-pushpin"))
					activeImporter.symbol = "ylw-pushpin";
				else
				try {
					int len = 0;					
					if (activeImporter.symbol.startsWith("#msn_"))
						len = 5;
					else
					if (activeImporter.symbol.startsWith("#"))
						len = 1;
					activeImporter.symbol = activeImporter.symbol.substring(len);
					// Example: "#msn_blue_pin" becomes "blue_pin", then "blue". With no underscore
					// indexOf returns -1, substring throws, and the prefix-stripped value such as
					// "style1" is kept.
					activeImporter.symbol = activeImporter.symbol.substring(0, activeImporter.symbol.indexOf("_"));
				} catch (Exception ex) {
				}
				activeImporter.inSym = false;
			} else if (activeImporter.hasTrackPoint
					&& activeImporter.inSym
					&& tagName.equalsIgnoreCase("href")) {
				// A remote icon is downloaded asynchronously into the lastCaption folder unless a
				// file of that name is already there; the symbol then keeps only the cleaned path.
				if (activeImporter.symbol.startsWith("http")) {
					String imgName = AppSettings.lastCaption
							+ PathUtil.fileName(activeImporter.symbol);
					if (!new File(imgName).exists()) {
						String symbol = new String(activeImporter.symbol);
						ImageLoader.getInstance().loadAsync(symbol, PathUtil.fileName(symbol),
								activeImporter.handler2, AppSettings.lastCaption + "/",
								false);
					}
				}
				activeImporter.symbol = PathUtil.cleanPath(activeImporter.symbol);
				activeImporter.inSym = false;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("Style")) {
				activeImporter.inUrl = false;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("Placemark")) {
				activeImporter.inPending = false;
				// A Placemark without a Point writes no waypoint; inQueued is cleared either way
				// so the next Placemark starts fresh.
				if (activeImporter.inQueued) {
					endWaypoint();
					activeImporter.pointFlags = 0;
					activeImporter.processedCount++;
					if (activeImporter.totalCount != 0) {
						Message msg = new Message();
						msg.arg1 = ((CountingInputStream)activeImporter.inputStream).totalBytesRead * 100 / activeImporter.totalCount;
						DialogManager.getInstance().progressHandler.sendMessage(msg);
					}
				}
				activeImporter.inQueued = false;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("LineString")) {
				activeImporter.inLineString = false;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("Polygon")) {
				activeImporter.inLineString = false;
			} else if (activeImporter.hasTrackPoint && tagName.equalsIgnoreCase("gx:coord")) {
				activeImporter.inTrackName = false;
				// Each gx:coord is written as a track point when it closes, using the values its
				// text decoded.
				endTrackPoint();
			} else if (activeImporter.hasTrackPoint && activeImporter.inFolder
					&& tagName.equalsIgnoreCase("when")) {
				activeImporter.inHidden = false;
			} else if (activeImporter.hasTrackPoint
					&& tagName.equalsIgnoreCase("coordinates")) {
				activeImporter.inFile = false;
			} else if (activeImporter.inFile) {
				activeImporter.inVisible = false;
			}
		} else if (eventType == XmlPullParser.TEXT && activeImporter.hasTrackPoint) {
			if (activeImporter.inName) {
				if (activeImporter.inMetadata) {
					cacheName = xpp.getText();
				} else {
					activeImporter.waypointName = activeImporter.waypointName
							+ xpp.getText();
					if (currentCache != null && !activeImporter.inTrack) {
						currentCache.label = activeImporter.waypointName;
					}
					if (!activeImporter.inPoint) {
						activeImporter.lastText = xpp.getText();
					}
				}
			} else if (activeImporter.inType) {
				activeImporter.linkType = activeImporter.linkType + xpp.getText();
			} else if (activeImporter.inText) {
				activeImporter.linkText = activeImporter.linkText + xpp.getText();
			} else if (activeImporter.hasTrackPoint && activeImporter.inLink) {
				// ignore
			} else if (activeImporter.hasTrackPoint && activeImporter.inDesc) {
				activeImporter.description = activeImporter.description + xpp.getText();
			} else if (activeImporter.hasTrackPoint && activeImporter.inSym) {
				// Icon and style text is collected here and turned into a symbol name when
				// styleUrl or href closes.
				activeImporter.symbol = activeImporter.symbol + xpp.getText();
			} else if (activeImporter.hasTrackPoint && activeImporter.inFile && !activeImporter.inVisible) {
				// decode coordinate string
				String[] tokens = xpp.getText().split("[^0-9.,-]+");
				for (int i = 0; i < tokens.length; i++) {
					String[] subTokens = tokens[i].split("[,]+");
					if (subTokens.length >= 2) {
						String lonString = subTokens[0];
						double lon = Double.parseDouble(lonString) * 1.7453292519943295E06;
						activeImporter.waypointData.longitude = (int) lon;
						String latString = subTokens[1];
						double lat = Double.parseDouble(latString) * 1.7453292519943295E06;
						activeImporter.waypointData.latitude = (int) lat;
						if (subTokens.length >= 3)
							activeImporter.waypointData.altitude = (int) (Double
									.parseDouble(subTokens[2]) * 100);
						else
							activeImporter.waypointData.altitude = 0;
						// Inside a LineString or Polygon every tuple is written at once; inside a
						// Point later tuples overwrite earlier ones and the last one stays for
						// endWaypoint at the Placemark end.
						if (activeImporter.inLineString)
							endTrackPoint();
					}
				}
			} else if (activeImporter.hasTrackPoint && activeImporter.inTrackName) {
				// The gx:coord text holds longitude, latitude and altitude separated by spaces;
				// the altitude is stored in hundredths, so 420.5 becomes 42050.
				String[] tokens = xpp.getText().split("[ ]+");
				String lonString = tokens[0];
				double lon = Double.parseDouble(lonString) * 1.7453292519943295E06;
				activeImporter.waypointData.longitude = (int) lon;
				String latString = tokens[1];
				double lat = Double.parseDouble(latString) * 1.7453292519943295E06;
				activeImporter.waypointData.latitude = (int) lat;
				activeImporter.waypointData.altitude = (int) (Double
						.parseDouble(tokens[2]) * 100);
			} else if (activeImporter.hasTrackPoint && activeImporter.inHidden) {
				// decode time string
				String[] tokens = xpp.getText().split("[-T:.Z]+");
				try {
					dateTime.year = Integer
							.parseInt(tokens[0]);
					dateTime.month = Integer.parseInt(tokens[1]);
					dateTime.dayOfMonth = Integer.parseInt(tokens[2]);
					dateTime.hour = Integer.parseInt(tokens[3]);
					dateTime.minute = Integer.parseInt(tokens[4]);
					dateTime.second = Integer.parseInt(tokens[5]);
				} catch (Exception ex) {
				}
				// instance is the activeImporter reference that parseXml stored.
				instance.waypointData.timestamp = TimeUtil.toTimestamp(dateTime);
				instance.inTime = false;
				if (currentCache != null) {
					currentCache.position.timestamp = instance.waypointData.timestamp;
				}
			}
		}
	}

	public void parseNob(XmlPullParser xpp) {
		new DateTime();
		int eventType = 0;
		try {
			eventType = xpp.getEventType();
		} catch (Exception e) {
		}
		if (eventType == XmlPullParser.START_TAG) {
			String tagName = xpp.getName();
			if (tagName.equalsIgnoreCase("NavObjectCollection")) {
					// A NavObjectCollection start tag begins fresh route and mark collections,
					// discarding any earlier ones.
					activeImporter.hasRoute = true;
					routes = new Vector<NamedList>();
					marksById = new HashMap<String, ConfirmDialog>();
			} else if (activeImporter.hasRoute 
					&& tagName.equalsIgnoreCase("Route")) {
					activeImporter.inRoute = true;				
					// The route starts with its id attribute; a later Name text replaces the name
					// field.
					routes.add(new NamedList(xpp.getAttributeValue(null,"id")));
			} else if (activeImporter.hasRoute
					&& tagName.equalsIgnoreCase("Marks")) {
					activeImporter.inMarks = true;
			} else if (activeImporter.hasRoute 
					&& tagName.equalsIgnoreCase("Mark")) {
					activeImporter.inMark = true;	
					currentMark = new ConfirmDialog(
							xpp.getAttributeValue(null,"id"));
					// A Mark reusing an id replaces the earlier entry in the map.
					marksById.put(xpp.getAttributeValue(null,"id"), currentMark);
			} else if (activeImporter.hasRoute
					&& tagName.equalsIgnoreCase("Name")) {
					activeImporter.inName = true;
			} else if (activeImporter.hasRoute
					&& tagName.equalsIgnoreCase("Position")) {
					activeImporter.inFile = true;
			}
		} else if (eventType == XmlPullParser.END_TAG && activeImporter.hasRoute) {
			String tagName = xpp.getName();
			if (tagName.equalsIgnoreCase("Route")) {
				activeImporter.inRoute = false;
			} else if (tagName.equalsIgnoreCase("Marks")) {
				activeImporter.inMarks = false;
			} else if (tagName.equalsIgnoreCase("Mark")) {
				activeImporter.inMark = false;
			} else if (tagName.equalsIgnoreCase("Name")) {
				activeImporter.inName = false;
			} else if (tagName.equalsIgnoreCase("Position")) {
				activeImporter.inFile = false;
			} else if (tagName.equalsIgnoreCase("NavObjectCollection")) {
				// Routes are written only when the collection closes, after every mark has been
				// read. This branch does not set gpxDone.
				writeRoutes();		
				routes = null;
				marksById = null;
			} 
		} else if (eventType == XmlPullParser.TEXT && activeImporter.hasRoute) {
			if (activeImporter.inRoute) {
				if (activeImporter.inName) {
					// Plain assignment, so if the name arrives in several TEXT events only the
					// last piece is kept.
					routes.lastElement().name = xpp.getText();
				}
				if (activeImporter.inMarks) {
					// decode marks string
					String[] tokens = xpp.getText().split("[^0-9-{}a-zA-Z]+");
					for (int i = 0; i < tokens.length; i++) {
						if (tokens[i].equals(""))
							continue;
						else 
							routes.lastElement().items.add(tokens[i]);
					}
				}
			} else if (activeImporter.inMark) {
				if (activeImporter.inName) {
					currentMark.name = xpp.getText();
				} else if (activeImporter.inFile) {	
					String[] tokens = xpp.getText().split("[ ]+");
					// The first two space-separated tokens are joined for latitude and the next
					// two for longitude before Units.parseCoordinate reads them; altitude is
					// always 0.
					currentMark.position.latitude = Units.parseCoordinate(tokens[0]+tokens[1]);
					currentMark.position.longitude = Units.parseCoordinate(tokens[2]+tokens[3]);
					currentMark.position.altitude = 0;
				}
			}
		}
	}

	@Override
	public void runImport(Handler handler, int recType) {
		int status = 0;
		try {
			// The path is decoded again here, including paths that open received directly.
			sourceName = URLDecoder.decode(sourceName, "UTF-8");
		} catch (Exception e) {
		}
		try {
			// try to create an input stream from a URL or a file
			if (sourceName.startsWith("http")) {
				URL url = new URL(sourceName);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				// Connect and read each time out after 10 seconds, and the exception ends the
				// import.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setDoInput(true);
				connection.connect();
				inputStream = connection.getInputStream();
				Message msg = new Message();
				// arg1 -1 tells the progress handler that no byte total is known for a remote
				// stream.
				msg.arg1 = -1;
				DialogManager.getInstance().progressHandler.sendMessage(msg);
			} else {
				String fileName = sourceName;
				if (sourceName.startsWith("file:"))
					fileName = sourceName.substring(7);
				File file = new File(fileName);
				totalCount = (int) file.length();
				// The counting stream supplies totalBytesRead for the percentage messages,
				// measured against the file length.
				inputStream = new CountingInputStream(fileName);				
			}
			bufferedInput = new BufferedInputStream(inputStream);
			this.handler2 = handler;
			gpxDone = false;
			// remember the start so the stream can be read again as text
			if (bufferedInput.markSupported()) {
				// The mark allows a reset only while no more than 10,000,000 bytes have been read
				// since it.
				bufferedInput.mark(10000000);
			}
			parseXml(bufferedInput);
			// If no XML handler marked the document done, the same bytes are reread as PCX5 text
			// from the start.
			if (gpxDone == false) {
				// try to parse as a text file if failed as xml file
				try {
					// ignore since the standard does not mandate the support of
					// mark and reset
					bufferedInput.reset();
				} catch (Exception e) {
				}
				readTextWaypoints(bufferedInput, totalCount);
			}
			if (turFile != null) {
				// Finishing the track file closes the import; any exception before this point
				// skips the finish and is swallowed.
				turFile.finish();
			}
		} catch (Exception e) {
		}
		try {
			bufferedInput.close();
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		} finally {
			Message msg = new Message();
			msg.arg1 = 200;
			// status is never changed here, so arg2 is 1 only in legacy mode when the last point
			// write failed or no point was written, and 0 otherwise.
			msg.arg2 = (AppSettings.legacyMode && !lastPoint) ? 1 : status;
			// recType 1 and 3 get no final progress message; any supplied handler always receives
			// arg1 200.
			if (recType != 1 && recType != 3
					&& DialogManager.getInstance().progressHandler != null)
				DialogManager.getInstance().progressHandler.sendMessage(msg);
			if (handler != null) {
				Message msg2 = new Message();
				msg2.arg1 = 200;
				handler.sendMessage(msg2);
			}
			if (turFile != null) {
				// The record's map is removed from MapManager once the import ends.
				MapManager.getInstance().removeMap(turFile.getRecord());
			}
		}
	}

	public boolean readTextWaypoints(InputStream inputStream, int length) {
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(inputStream));
		} catch (Exception e) {
			return false;
		}
		String input;
		int tokCount = 0;
		boolean pcx5Found = false;
		int longIndex = -1;
		int latIndex = -1;
		int altIndex = -1;
		int identIndex = -1;
		int descIndex = -1;
		try {
			while ((input = in.readLine()) != null) {
				if (input.startsWith("I") && input.contains("PCX5")) {
					pcx5Found = true;
				} else if (pcx5Found && input.startsWith("H")) {
					// decode waypoint description string
					String[] tokens = input.split("[ ]+");
					if (tokens[1].equals("TN")) {
						String name = tokens[2];
					} else {
						// find the columns of the fields
						for (int i = 0; i < tokens.length; i++) {
							if (tokens[i].equals("LONGITUDE"))
								longIndex = i;
							if (tokens[i].equals("LATITUDE"))
								latIndex = i;
							if (tokens[i].equals("ALT"))
								altIndex = i;
							if (tokens[i].equals("IDNT"))
								identIndex = i;
							if (tokens[i].equals("DESCRIPTION"))
								descIndex = i;
						}
					}
				} else if (turFile != null
						&& (input.startsWith("T") || input.startsWith("W"))
						&& longIndex != -1 && latIndex != -1) {
					// decode waypoint coordinates string
					String[] tokens = input.split("[ ]+");
					String lonString = tokens[longIndex];
					waypointData.longitude = Units.parseCoordinate(lonString);
					String latString = tokens[latIndex];
					waypointData.latitude = Units.parseCoordinate(latString);
					if (altIndex != -1)
						waypointData.altitude = Integer.parseInt(tokens[altIndex]) * 100;
					int flags = 0;
					// W lines become waypoints with the waypoint flag and a "Waypoint" name; T
					// lines become plain track points.
					if (input.startsWith("W"))
						flags = 67108864;
					lastPoint = turFile
							.addPointChecked(1, 1, 0, 0,
									input.startsWith("W"), flags, waypointData, false);
					if (input.startsWith("W"))
						lastPoint &= turFile.writeName(turFile.getRecord(),
								"Waypoint");
					if (input.startsWith("W")
							&& lastPoint) {
						String identText = "";
						if (identIndex != -1)
							identText = tokens[identIndex];
						String descText = "";
						if (descIndex != -1)
							descText = tokens[descIndex];
						MapItem mapItem = new MapItem();
						mapItem.flags = -1;
						try {
							mapItem.flags = (int) turFile.getRecord().file
									.length();
						} catch (Exception e) {
							// ignore length exception
						}
						mapItem.flags = mapItem.flags
								- (GeoPoint.entrySize(turFile.getRecord().version) + 16 + 32);
						mapItem.session = turFile.getRecord();
						mapItem.title = "Waypoint";
						if (!identText.equals("") || !descText.equals(""))
							PlacemarkStore.writeLabels(mapItem, identText, descText);
					}
					// One decoded line is enough to mark the document done.
					gpxDone = true;
				}
				// Reading stops after the eleventh line when no PCX5 header has appeared, so other
				// text files are not scanned to the end.
				if (++tokCount > 10 && !pcx5Found)
					return true;
			}
		} catch (Exception e) {
		}
		// Returns true in every case except a reader that can't be created; read or parse errors
		// end the loop silently.
		return true;
	}

	@Override
	public void importFile(String fileName, int recType) {
		// A NOB source opens no track file of its own, because writeRoutes creates one file per
		// route.
		if (fileName.endsWith(".NOB") || fileName.endsWith(".nob")) {
		} else {
			// An existing output with the same base name is unloaded from MapManager and deleted
			// before the new logger is created.
			if (new File(PathUtil.baseName(fileName) + ".TUR").exists()) {
				MapObject mapObj = MapManager.getInstance().findMap(PathUtil.cleanPath(fileName));
				MapManager.getInstance().removeMap(mapObj);
				new File(AppSettings.tourPath + PathUtil.cleanPath(fileName) + ".TUR").delete();
			}
			turFile=new TrackLogger(
					PathUtil.baseName(fileName)
							+ ".TUR", recType);
			turFile.setFlushOnSync(false);
			// The logger is opened for appending with flushing on sync switched off.
			turFile.reopenForAppend();
		}
		if (turFile != null)
			DialogManager.getInstance().setProgressTitle(turFile.getRecord().name);
	}

	@Override
	public boolean isCancelled() {
		// Reports true exactly when an output track file has been opened.
		if (turFile != null) 
			return true;
		else
			return false;		
	}

	public final void parseXml(InputStream inputStream) {
		XmlPullParser xpp;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace processing off, "gx:Track" and "gx:coord" reach parseKml as literal
			// tag names.
			factory.setNamespaceAware(false);
			factory.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
			xpp = factory.newPullParser();
			xpp.setInput(inputStream, null);
			int eventType = xpp.getEventType();

			// Sets currentCache and instance, which the format handlers use, before any event is
			// read.
			currentCache = waypointCache;
			instance = activeImporter;
			downloadNeeded = true;

			// The loop ends at the document end or as soon as downloadNeeded is cleared.
			while (downloadNeeded && eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType != XmlPullParser.START_DOCUMENT
						&& eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG
							|| eventType == XmlPullParser.END_TAG
							|| eventType == XmlPullParser.TEXT) {
						try {
							// The base parser sees every event first; its exceptions are swallowed
							// so one bad element doesn't stop the document.
							parse(xpp);
						} catch (Exception e2) {
						}
						// try to parse the file as kml
						if (!activeImporter.inGpx) {
							parseKml(xpp);						
							// try to parse the file as loc
							if (!activeImporter.hasTrackPoint) {
								parseGpx(xpp);
								// try to parse the file as nob
								if (!activeImporter.hasWaypoint) {
									parseNob(xpp);
								}
							}
						}
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			// A parse error ends the loop; gpxDone then holds only what the handlers set, so text
			// files reach the PCX5 reader.
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		}
		// Reset waypoint object
		if (downloadNeeded == false) {
			gpxDone = true;
		}
		// The waypoint cache is dropped after every parse, successful or not.
		waypointCache = null;
	}
		
}
