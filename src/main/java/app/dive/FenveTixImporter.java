/*
 * Imports dive files laid out as sections separated by blank lines, one dive per file.
 * loadDirectory gathers the dives of every CSV file in a folder tree into a TreeSet ordered by
 * DiveComparator(1) and stores them in that order. Each dive is numbered after
 * selectedDiver.startPressure, which rises with every added dive. importFile resets the shared
 * section, profile codec and previousTime before each file. A line starting with a name in
 * sectionNames opens that section, and applyLine reads the lines after it until the next blank
 * line.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

public class FenveTixImporter {

	public SimpleDateFormat dateFormat;
	public TreeSet<Dive> sortedDives;

	public LogRecordCodec profile;
	public static final String[] sectionNames = {"Date", "Gas", "Dive time"}; 

	public int section;
	public int previousTime;
	
	public Calendar calendar = Calendar.getInstance();
	
	public FenveTixImporter(Context context) {
		section = -1;
		profile = new LogRecordCodec();
		previousTime = 0;
		dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
	}


	public void loadDirectory(String path) {
		// The set is replaced on each call, and of any dives the comparator treats as equal only
		// the first one added is kept.
		sortedDives = new TreeSet<Dive>(new DiveComparator(1));
		scanDirectory(path);

		if (sortedDives.size()>0) {
			Iterator<Dive> iter = sortedDives.iterator();
			while (iter.hasNext()) {
				Dive d = iter.next();
				AppInitializer.totalCount++;
				// Numbers follow the comparator order, and only an added dive raises the counter,
				// so the number given to an updated or skipped dive is given again to the next
				// one.
				d.number = LogbookState.getInstance().selectedDiver.startPressure+1;
				int result = DiveDatabase.getInstance().upsertDive(d, true, null, false);
				if (result==1) {
					LogbookState.getInstance().selectedDiver.startPressure++;
					AppInitializer.addedCount++;
				} else if (result==2) {
					AppInitializer.updatedCount++;
				}
				DiveDatabase.getInstance().getDiveStatus(d);
			}
			AppInitializer.skippedCount = AppInitializer.totalCount - AppInitializer.addedCount - AppInitializer.updatedCount;
		}

	}
	
	public final void scanDirectory(String path) {
    	File dir = new File(path); 
    	File[] list = dir.listFiles(); 
    	int index = 0;
    	try {
    		// As in the other importer, the loop ends when index runs past the array and the catch
    		// takes the exception.
    		while (list!=null) {
    			if (list[index].isFile()) {
    				try {
        				if (list[index].getName().endsWith(".csv") || list[index].getName().endsWith(".csv".toUpperCase())) {
        					importFile(list[index].getAbsolutePath());
        				}
    				} catch(Exception e) {}
    			}
    			else
    				scanDirectory(list[index].getAbsolutePath());
    			index++;
    		}
    	} catch(Exception e) {}
	}
	    
	public final boolean importFile(String path) {
		if (!path.endsWith(".csv") && !path.endsWith(".CSV")) return false;

		boolean ok = false;
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), Charset.forName("ISO-8859-1")));
		} catch (FileNotFoundException e1) {
			return ok;
		}
		Dive dive = new Dive(LogbookState.getInstance().selectedDiver, false, false);
		dive.tanks.add(new TankLabelFormatter());
		profile.clearAll();
		previousTime = 0;
		section = -1;
		try {
			String line = null;
			boolean lineOk = true;
			reader.mark(0);

			while ((line = reader.readLine())!=null) {
				if (line.equals("")) {
					section = -1;
					continue;
				}

				// Lines outside a section that start with no section name are skipped, and the
				// line that opens a section is not passed to applyLine.
				if (section==-1) {
					for (int j=0; j<sectionNames.length; j++)
						if (line.startsWith(sectionNames[j])) {
							section = j;
							break;
						}
				}
				else {
					lineOk = applyLine(dive, line);
				}
				
				if (!lineOk) break;
			}
			
			reader.close();
			// A file without a Date section (e.g. a keyed CSV, which is read here too) holds no dive.
			ok = lineOk && dive.year > 0;

		} catch (Exception e) {
			try { reader.close(); } catch (Exception e2) {}
		}
		if (ok) {
			dive.profile = profile.getTimeText();
			dive.profile2 = profile.getDepthText();
			sortedDives.add(dive);
		}
		return ok;
	}
	
	
	public final boolean applyLine(Dive dive, String line) {
		boolean ok = true;
		// time stays 0 outside the profile section, so every Date or Gas line resets previousTime.
		int time = 0;
		switch(section) {
		case 0:
			// A Date line holds the date and time in dateFormat's pattern, then duration, maximum
			// depth and water temperature. On a parse failure, the fields after the failing one
			// keep their earlier values.
			String[] fields = line.split("[,]");
			try {
				Date time2 = dateFormat.parse(fields[0]);
				calendar.setTime(time2);
				dive.year = calendar.get(Calendar.YEAR);
				dive.month = calendar.get(Calendar.MONTH);
				dive.day = calendar.get(Calendar.DAY_OF_MONTH);
				dive.hour = calendar.get(Calendar.HOUR_OF_DAY);
				dive.minute = calendar.get(Calendar.MINUTE);
				dive.duration = Float.parseFloat(fields[1]);
				dive.maxDepth = Float.parseFloat(fields[2]);
				dive.tempBottom = Float.parseFloat(fields[3]);
			} catch(Exception e) {}
			break;
		case 1: // Gas
			fields = line.split("[,]");
			try {
				dive.tanks.get(0).oxygenPercent2 = Float.parseFloat(fields[1]);
				dive.maxPPO2 = Float.parseFloat(fields[2]);
			} catch (Exception e) {}
			break;
		case 2: // Depthprofile
			// A profile line reads minutes:seconds, depth, temperature and two flags, so
			// "01:30,12.4,..." gives time 90 and depth 124.0. Parse errors here are not caught,
			// and importFile then drops the whole file.
			fields = line.split("[,:]");
			time = Integer.parseInt(fields[0])*60 + Integer.parseInt(fields[1]);
			// The interval is set once, from the first sample with a positive time: samples at
			// 0:00 and 0:10 give 10 seconds.
			if (time>0 && dive.profileInterval==0)
				dive.profileInterval = time - previousTime;
			double depth = 10*Double.parseDouble(fields[2]);
			// A sample gets state 1 unless both flags are N.
			boolean diveState = !fields[4].equals("N") || !fields[5].equals("N");
			profile.appendValue(depth, diveState ? 1 : 0);
			double temp = 10*Double.parseDouble(fields[3]);
			profile.appendDepthRecord(temp, 0, 0);
			break;
		default:
			ok = false;
			break;
		}
		previousTime = time;
		return ok;
	}
}
