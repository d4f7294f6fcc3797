/*
 * Imports semicolon-separated dive logs into the dive database. importDirectory walks a folder
 * tree and hands each .csv or .CSV file to importFile. importFile reads the file as ISO-8859-1 and
 * treats any line holding _number, _date and _time as a header for parseHeader. Every later row
 * becomes a Dive through applyField. The calendar, the date and time formats, columnMap and the
 * profile codec are shared across rows, so one importer reads one file at a time, and a file's
 * dives reach the database only when no row after its header fails.
 */
package app.dive;

import android.content.Context;

import com.brilalix.divemateusb.Dive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import app.alvezo.Units;

public class DiveCsvImporter {


	public SimpleDateFormat dateFormat;
	public SimpleDateFormat timeFormat;

	public Calendar calendar = Calendar.getInstance();
	public LogRecordCodec profile = new LogRecordCodec();
	
	public static final String[] columnKeys = 
		{"_number", "_date", "_time", "_country", "_site", "_latitude", "_longitude", "_o2", "_duration", "_maxdepth", "_avgdepth", "_suit", "_weight", "_tempwater",
			"_tempair", "_visibility", "_water", "_entry", "_buddy", "_notes", "_depthprofile", "_interval", "_tanksize", "_pressurein", "_pressureout"};
	
	/**
	 * Maps each header column to its index in columnKeys, or to -1 when no key matches. applyField
	 * switches on these indexes, so the key order and the switch cases must stay aligned.
	 */
	public int[] columnMap;
	
	public DiveCsvImporter(Context context) {
	}


	public void importDirectory(String path) {
    	File dir = new File(path); 
    	File[] list = dir.listFiles(); 
    	int index = 0;
    	try {
    		// list never becomes null here, so the loop ends only when index runs past the array
    		// and the outer catch takes the exception. A file whose import throws is skipped and
    		// the scan goes on.
    		while (list!=null) {
    			if (list[index].isFile()) {
    				try {
        				if (list[index].getName().endsWith(".csv") || list[index].getName().endsWith(".csv".toUpperCase())) {
        					importFile(list[index].getAbsolutePath());
        				}
    				} catch(Exception e) {}
    			}
    			else
    				importDirectory(list[index].getAbsolutePath());
    			index++;
    		}
    	} catch(Exception e) {}
	}
	
    
	public final boolean parseHeader(String headerLine) {
		// The -1 limit keeps trailing empty fields, so the header's column count matches data rows
		// that end in empty values.
		String[] fields = headerLine.split("[;]", -1);
		columnMap = new int[fields.length];
		for (int i=0; i<fields.length; i++) {
			columnMap[i] = -1;
			for (int j=0; j<columnKeys.length; j++) {
				// The first key contained in the header text wins, so a column name holding two
				// keys maps to the one listed earlier in columnKeys.
				if (fields[i].contains(columnKeys[j])) {
					try {
						if (fields[i].contains("_date")) {
							// The pattern is taken from after the opening parenthesis up to the
							// last two characters. For example, "_date(dd.MM.yyyy)" with its
							// quotes gives dd.MM.yyyy, and then M becomes the stand-alone month
							// letter L, giving dd.LL.yyyy. If building a format throws, the
							// exception is dropped and the earlier format, possibly null, stays.
							String pattern = fields[i].substring(fields[i].indexOf("(") + 1, fields[i].length() - 2).replace("M", "L");
							dateFormat = new SimpleDateFormat(pattern, Locale.US);
							dateFormat.toLocalizedPattern();
						} else if (fields[i].contains("_time")) {
							String pattern = fields[i].substring(fields[i].indexOf("(") + 1, fields[i].length() - 2);
							timeFormat = new SimpleDateFormat(pattern, Locale.getDefault());
						}
					} catch(Exception e) {}
					columnMap[i] = j;
					break;
				}
			}
		}
		return true;		
	}

	public final boolean applyField(Dive dive, int columnIndex, String text) {
		boolean ok = true;
		// Only one surrounding quote is removed at each end; inner quotes stay.
		if (text.startsWith("\"")) text = text.substring(1);
		if (text.endsWith("\"")) text = text.substring(0, text.length()-1);
		switch (columnIndex) {
		case 0: // Nummer (no)
			// A non-numeric number throws out of applyField, and importFile turns that into a
			// failure of the whole file.
			dive.number = Integer.parseInt(text);
			break;
		case 1: // Datum (date)
			try {
				// German month abbreviations are mapped to English ones so the Locale.US format
				// can read them. A date that still fails to parse leaves the dive's date fields
				// unchanged; dive.month holds the zero-based Calendar month.
				text = text.replace("Mrz", "Mar");
				text = text.replace("Mai", "May");
				text = text.replace("Okt", "Oct");
				text = text.replace("Dez", "Dec");
				Date date = dateFormat.parse(text);
				calendar.setTime(date);			
				dive.year = calendar.get(Calendar.YEAR);
				dive.month = calendar.get(Calendar.MONTH);
				dive.day = calendar.get(Calendar.DAY_OF_MONTH);
			}
			catch(Exception e) {}
			break;
		case 2: // Zeit (time)
			try {
				Date time = timeFormat.parse(text);
				calendar.setTime(time);			
				dive.hour = calendar.get(Calendar.HOUR_OF_DAY);
				dive.minute = calendar.get(Calendar.MINUTE);
			}
			catch(Exception e) {}
			break;
		case 3: // Land, Gewaesser (country)
			dive.country = text;
			break;
		case 4: // Ort (site)
			dive.site = text;
			break;
		case 5: // Latitude (latitude)
			dive.tp.latitude = Units.parseCoordinate(text);
			break;
		case 6: // Longitude (longitude)
			dive.tp.longitude = Units.parseCoordinate(text);
			break;
		case 7: // O2 (o2)
			dive.tanks.get(0).oxygenPercent2 = Units.parseNumber(text);
			break;
		case 8: // Dauer (duration)
			dive.duration = Units.parseNumber(text);
			break;
		case 9: // Max. Tiefe (maxdepth)
			dive.maxDepth = Units.parseDepthInUnits(text);
			break;
		case 10: // Avg. Tiefe (avgdepth)
			dive.avgDepth = Units.parseDepthInUnits(text);
			break;
		case 11: // Anzug (suit)
			dive.divesuit = text;
			break;
		case 12: // Blei (weight)
			dive.weight = Units.parseWeight(text);
			break;
		case 13: // Wassertemp. (water temperature)
			dive.tempBottom = Units.parseTemperature(text);
			break;
		case 14: // Lufttemp. (air temperature)
			dive.tempSurface = Units.parseTemperature(text);
			break;
		case 15: // Sicht (visibility)
			dive.visibility = text;
			break;
		case 16: // Gewaesserart (water)
			text = text.toUpperCase();
			// The text is 2 when it starts with F or holds S followed by the replacement
			// character, 3 when it starts with M or contains GEM anywhere, and 1 otherwise.
			if (text.startsWith("F") || text.contains("S\ufffd")) 
				dive.water = 2;
			else if (text.startsWith("M") | text.contains("GEM"))
				dive.water = 3;
			else 
				dive.water = 1;
			break;
		case 17: // Einstieg (entry)
			if (text.toUpperCase().contains("BOAT"))
				dive.entry = 2;
			else
				dive.entry = 1;
			break;
		case 18: // Buddy (buddy)
			// Several buddy columns are joined, so two columns A and B give "A, B".
			if (dive.buddy==null)
				dive.buddy = text;
			else
				dive.buddy += ", " + text;
			break;
		case 19: { // Hinweise (notes)
			dive.notes = text;
			} break;
		case 20: // depth profile
			if (text!=null && !text.equals("")) {
				// Each non-empty profile column appends one depth sample scaled by 10, so a parsed
				// depth of 12.5 is stored as 125.0. The samples collect in the shared codec until
				// importFile reads them back after the row.
				double depth = 10.0 * Units.parseDepthInUnits(text);
				profile.appendValue(depth, 0);
			}
			break;
		case 21:
			dive.profileInterval = Integer.parseInt(text);
			break;
		case 22:
			dive.tanks.get(0).volume = Units.parseVolume(text, 3000.0f);
			break;
		case 23:
			dive.tanks.get(0).startPressure = Units.parsePressure(text);
			break;
		case 24:
			dive.tanks.get(0).endPressure = Units.parsePressure(text);
			break;
		}
		return ok;
	}

	public boolean importFile(String path) {
		// Only the exact suffixes .csv and .CSV are accepted; a name ending in .Csv returns false.
		if (!path.endsWith(".csv") && !path.endsWith(".CSV")) return false;

		boolean ok = false;
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), Charset.forName("ISO-8859-1")));
		} catch (FileNotFoundException e1) {
			return ok;
		}
		Vector<Dive> sortedDives = new Vector<Dive>();
		try {
			String line = null;
			reader.mark(0);

			Dive dive = null;
			ok = true;
			boolean inDives = false;
			while ((line = reader.readLine())!=null) {
				// Rows before the first header are ignored, and a later header replaces the column
				// map for the rows after it.
				if (line.contains("_number") && line.contains("_date") && line.contains("_time")) {
					inDives = parseHeader(line);
					continue;
				} 

				if (inDives) {
					String[] fields = line.split("[;]", -1);
					// A row whose field count differs from the header's stops reading and discards
					// every dive already read from this file.
					if (fields.length!=columnMap.length) {
						ok = false;
						break;
					}
					else {
						dive = new Dive(LogbookState.getInstance().selectedDiver, false, false);
						dive.tanks.add(new TankLabelFormatter());
						// The codec is shared, so it is cleared before each row to keep one dive's
						// profile out of the next.
						profile.clearAll();
						for (int i=0; ok && i<columnMap.length; i++) {
							if (columnMap[i]>=0)
								ok = applyField(dive, columnMap[i], fields[i]);
						}
						if (ok) {
							dive.profile = profile.getTimeText();
							sortedDives.add(dive);
						}
					}
				}
			}

		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {}
		}
		
		// A file without a header still ends with ok true and adds nothing.
		if (ok) {
			for (Dive d: sortedDives) {
				AppInitializer.totalCount++;
				int result = DiveDatabase.getInstance().upsertDive(d, true, null, false);
				// Result 1 is a new dive and 2 an updated one; any other result ends up in
				// skippedCount through the totals below.
				if (result==1) {
					LogbookState.getInstance().selectedDiver.startPressure++;
					AppInitializer.addedCount++;
				} else if (result==2) {
					AppInitializer.updatedCount++;
				}
				DiveDatabase.getInstance().getDiveStatus(d);
			}
			// The counters are static and only ever added to here, so skippedCount counts every
			// dive not added or updated across all imports sharing them.
			AppInitializer.skippedCount = AppInitializer.totalCount - AppInitializer.addedCount - AppInitializer.updatedCount;
		}

		return ok;
	}

}
