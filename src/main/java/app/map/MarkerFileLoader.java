package app.map;

import app.dialog.MapItem;
import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.Units;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Loads .MRK marker files, writing a .TUR file for each block of markers and registering a link for each marker.
 */
public class MarkerFileLoader {

	/**
	 * Set by a line starting with "*". buildKey then starts a new block at the next marker line.
	 */
	public boolean sawStarLine = false;

	public int blockIndex = 1;

	public int rowCount = 0;

	/** this is a map of link file names and the track loggers that write those files */
	 public HashMap<String, TrackLogger> linkFiles = new HashMap<String, TrackLogger>();


	/** Columns of a tab separated MRK line */
	public enum MrkColumn {
		/**
		 * The ordinals index the split fields, so this order must match the column order in the
		 * file.
		 */
		posFile, posLat, posLng, posBmp, posX, posY, posX2, posY2, posName, posCategory, posScale
	};
	
	
	/** Pairs of path parts: each one is replaced by the entry that follows it */
    public static String[] pathPrefixes = 			{	"\\",	"/",	"html/",	
    														"HTML/", "bitmaps/",	"BITMAPS/"	 }; 
     
	/**
	 * Loads a MRK file. A first pass collects the keys of all marker blocks and creates a track
	 * logger for each key whose .TUR file does not exist yet; a second pass writes the markers
	 * into those loggers and registers a link for each of them.
	 *
	 * @param markerPath - the MRK file to be read
	 * @return True if the file has a MRK extension and could be opened.	 */
	public boolean loadMarkerFile(String markerPath)
	{
		boolean bSucceed = true;
		BufferedReader markerStream;

		// Only an all lower case or all upper case extension is accepted.
		if (!markerPath.endsWith(".mrk") && !markerPath.endsWith(".MRK")) {
			return false;
		}

		try {
			// ISO-8859-1 maps every byte to a character, so no line fails to decode.
			markerStream = new BufferedReader(new InputStreamReader(new FileInputStream(markerPath), Charset.forName("ISO-8859-1")));
		} catch (FileNotFoundException e1) {
			return false;
		}

		GeoPoint thisMarkerCurrentLocation = new GeoPoint();
		String nextLine;
		String lineValues[];

		 linkFiles.clear();

		// Both passes start from the same counters, so buildKey yields the same keys in each.
		resetCounters();
		try {
			/** First pass: collect the key of each marker line */

			markerStream.mark(0);
			do{
				nextLine = markerStream.readLine();

				if (nextLine == null) {
					break;
				}
				/** Marker lines have eleven tab separated fields */
				lineValues = nextLine.split("[\\t]+");

				// A run of tabs counts as one separator, so a line with an empty field has fewer
				// than eleven parts and is ignored.
				if(lineValues.length == 11) {
					linkFiles.put(buildKey(lineValues, markerPath), null);
				} else if (nextLine.startsWith("*")) {
					sawStarLine = true;
				}

			} while (nextLine != null);

			markerStream.close();

		} catch(Exception e) {
		} finally {
			closeQuietly(markerStream);
		}

		Iterator<String> keysIterator = linkFiles.keySet().iterator();

		while(keysIterator.hasNext()) {
			String nextKey = keysIterator.next();
			String nextPath = AppSettings.poiPath + nextKey + ".TUR";
			File nextStream = new File(nextPath);
			// Keys come from file content, so the resolved path is compared with the POI folder. A
			// removed key gets no logger, and its markers are skipped in the second pass.
			if (!isInsidePoiFolder(nextStream) || nextStream.exists()) {
				/** Keys whose file already exists or would lie outside the POI folder are skipped */
				keysIterator.remove();
			} else {
				/** Create the track logger for the new file */
				TrackLogger trackLog = new TrackLogger(nextPath, 2);

				trackLog.setFlushOnSync(false);
				trackLog.reopenForAppend( );
				// Replacing the value of an existing key is not a structural change, so the
				// iterator stays valid.
				linkFiles.put(nextKey,trackLog);
			}
		}

		resetCounters();
		try {
			markerStream = new BufferedReader(new InputStreamReader(new FileInputStream(markerPath), Charset.forName("ISO-8859-1")));
		} catch (FileNotFoundException e1) {
			return false;
		}
		try {
			/** Second pass: write each marker to the logger of its key */
			do{
				nextLine = markerStream.readLine();

				if (nextLine == null) {
					break;
				}
				lineValues = nextLine.split("[\\t]+");

				if(lineValues.length == 11) {

					try {
						String nextKey = buildKey(lineValues, markerPath);
						TrackLogger markerItem = linkFiles.get(nextKey);
						if (markerItem != null) {

							thisMarkerCurrentLocation.latitude = Units.parseCoordinate(lineValues[MrkColumn.posLat.ordinal()] );
							thisMarkerCurrentLocation.longitude =  Units.parseCoordinate(lineValues[MrkColumn.posLng.ordinal()] );
							thisMarkerCurrentLocation.altitude = 0;
							String lpcTrackName = PathUtil.baseName(lineValues[MrkColumn.posBmp.ordinal()]);

							// & rather than && runs writeName even when addPoint fails.
							if ( markerItem.addPoint(1, 1, 0,
									0, true, 0x04000000, thisMarkerCurrentLocation)
									& markerItem.writeName( markerItem.getRecord(), lpcTrackName)) {
								/** Mark the file entry as a link and rewrite its path parts */
								lineValues[MrkColumn.posFile.ordinal()] = "@@NV-link@@" + lineValues[MrkColumn.posFile.ordinal()];
								// Entries are taken in pairs, so the array length must stay even.
								// Backslashes become slashes first, so "html\a.htm" ends as
								// "@@NV-link@@HTML/a.htm".
								for (int iSubstFixes = 0; iSubstFixes < pathPrefixes.length; iSubstFixes += 2) {
									lineValues[MrkColumn.posFile.ordinal()] = lineValues[MrkColumn.posFile.ordinal()].replace(pathPrefixes[iSubstFixes], pathPrefixes[iSubstFixes + 1]);
								}

								MapItem mapURL = new MapItem();
								mapURL.flags = -1;
								try {
								  	mapURL.flags = (int)markerItem.getRecord().file.length();
								} catch(Exception e) {

								}
								// 16 + 32 is 48. A file of length L gives L - 48 - entrySize; when
								// length throws, the result is -1 - 48 - entrySize.
								mapURL.flags -= 16 + 32 + GeoPoint.entrySize(markerItem.getRecord().version);
								mapURL.session = markerItem.getRecord();
								mapURL.title = lpcTrackName;
								PlacemarkStore.writeLabels(mapURL, lineValues[MrkColumn.posName.ordinal()],
										lineValues[MrkColumn.posFile.ordinal()]);
							}
						}
					} catch(Exception e) {

					}
				} else if (nextLine.startsWith("*")) {
					sawStarLine = true;
				}

			} while (nextLine != null);

			markerStream.close();

		} catch(Exception e) {
		} finally {
			closeQuietly(markerStream);
		}

		return bSucceed;
	}

	private static void closeQuietly(BufferedReader reader) {
		try {
			reader.close();
		} catch (IOException e) {
		}
	}

	private static boolean isInsidePoiFolder(File file) {
		try {
			File base = new File(AppSettings.poiPath + ".TUR").getCanonicalFile().getParentFile();
			if (base == null) {
				return false;
			}
			String basePath = base.getPath();
			// The trailing separator stops a sibling folder whose name starts with the POI folder
			// name from matching.
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public final void resetCounters( ) {
		blockIndex = 1;
		sawStarLine = false;
		rowCount = 0;
	}

	/**
	 * Build a key for the link file; a new block starts after a line beginning with "*"
	 * @param lineFields - fields off MRK line
	 * @param markerNameNoPath - the marker file path
	 * @return the key
	 */
	public final String buildKey(String lineFields[] , String markerNameNoPath)
	{
		// A star line before the first marker does not start a new block. Example: marker, *,
		// marker gives Block 1, then Block 2.
		if (sawStarLine && rowCount > 0) {
			blockIndex++;
		}
		sawStarLine = false;
		rowCount++;
		String rebuiltPrefix = lineFields[MrkColumn.posCategory.ordinal()] + " " + PathUtil.baseName(markerNameNoPath);
		// "nv-pedia" keys use the scale column instead of a block number, but they still advance
		// the counters.
		return lineFields[MrkColumn.posCategory.ordinal()].equals("nv-pedia") ?
				rebuiltPrefix + " " + lineFields[MrkColumn.posScale.ordinal()] :
				rebuiltPrefix + " Block " + Integer.valueOf(blockIndex).toString();
	}

}
