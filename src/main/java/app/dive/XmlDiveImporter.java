/*
 * Reads XML dive logs with a pull parser, turns them into Dive objects and then stores them
 * through DiveDatabase. The logs are either documents whose divelog or program element names
 * subsurface as the program, or UDDF documents handed to UddfConverter. importDirectory walks a
 * folder tree, and importFile parses each matching file into a fresh collection through parseFile,
 * parseStream, setInput, parseInput and parseXml, then appends the result to dives. handleEvent is
 * a state machine driven by the boolean fields, the shared Place p and the current Dive d; it
 * collects samples that buildProfile resamples when a divecomputer element closes.
 * importParsedDives must run after parsing: it resolves places, upserts each dive and updates the
 * AppInitializer counters.
 */
package app.dive;

import android.util.Log;

import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.Units;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlDiveImporter {
	public InputStream inputStream;
	public BufferedInputStream bufferedInput;
	/**
	 * Set at the end of parseXml; importParsedDives does nothing while it is false.
	 */
	public boolean parsed;
	/**
	 * Set by a divelog or program start tag naming subsurface and cleared at </dives>; while it is
	 * set, end tags are handled here and uddfConverter is not fed.
	 */
	public boolean inSubsurfaceLog;
	public boolean inSites;
	public boolean inSite;
	public boolean inSiteName;
	/**
	 * The uuid attribute of the site being read, or null when the site has none; on </site> it is
	 * zero-padded before the database lookup.
	 */
	public String siteUuid = null;
	public boolean inGeo;
	public boolean inGeoValue;
	/**
	 * The cat attribute of the current geo element; it decides which field of p receives the text
	 * of a nested value element.
	 */
	public String geoCategory = "";
	public boolean inDives;
	public boolean inDive;
	/**
	 * Sentinel bounds on the pressures seen in one dive's samples; each <dive> resets them, and
	 * </dive> uses them only if samples moved them off 999 and 0.
	 */
	public float minPressure = 999f;
	public float maxPressure = 0f;
	public boolean inComputer;
	/**
	 * True from <dive> until the first </divecomputer>, so only a dive's first divecomputer
	 * gathers samples and adds the dive.
	 */
	public boolean diveStarted;
	public boolean inNotes;
	public boolean inBuddy;
	public boolean inLocation;
	public boolean inSiteNotes;
	public boolean inSuit;
	public boolean inGps;
	/**
	 * parseStream points this at the collection being filled; importFile afterwards puts the
	 * accumulated collection back and extends it.
	 */
	public AbstractCollection<Dive> dives = new Vector<Dive>();

	/**
	 * The copy constructor carries depth, temperature and pressure over from the previous sample,
	 * so a sample that omits an attribute keeps the last value; the caller always sets time.
	 */
	public class Sample {
		public Sample(Sample s) {
			if (s != null) {
				depth = s.depth;
				temp = s.temp;
				pressure = s.pressure;
			}
		}
		public int time;
		public float depth;
		/**
		 * -300 marks a temperature that no sample has supplied yet; buildProfile writes it
		 * through, scaled by ten, like any other value.
		 */
		public float temp = -300f;
		public float pressure;
	}

	/**
	 * The previous sample, which the next one copies; it is cleared at each divecomputer start so
	 * values do not carry over between dives.
	 */
	public Sample lastSample = null;
	/**
	 * Maps event time in seconds to event type; buildProfile only checks whether a sample time is
	 * a key.
	 */
	public LinkedHashMap<Integer,Integer> events = new LinkedHashMap<Integer,Integer>();
	public Vector<Sample> samples = new Vector<Sample>();
	public int sampleCount;

	public Dive d;

	/**
	 * Separator sets for PathUtil.getToken: date parts, clock parts, "minutes:seconds unit"
	 * values, and "lat lon" coordinates.
	 */
	public char[] dateSplitter = {'-'};
	public char[] timeSplitter = {':'};
	public char[] splitter = {':', ' '};
	public char[] splitter2 = {' '};

	/**
	 * Maps the site uuid as written in the file to the database id of that place; </site> fills
	 * it, each dive's divesiteid reads it, and <divesites> clears it.
	 */
	public LinkedHashMap<String, Long> siteIds = new LinkedHashMap<String, Long>();
	/**
	 * A single Place is reused for every site; each <site> start resets its fields before the
	 * attributes are read.
	 */
	public Place p = new Place();

	public UddfConverter uddfConverter = new UddfConverter();
	public String elementName;

	/**
	 * Visibility labels from the app resources, indexed 0 to 2 from the dive's visibility
	 * attribute.
	 */
	public String[] visibilities;

	public void importFile(String fileName){
	    // Each file is parsed into a collection of its own, which entering its <dives> may clear;
	    // its dives then join those of the files before it.
	    AbstractCollection<Dive> all = dives;
	    // parseStream points dives at the new vector, so after this call dives holds only this
	    // file's dives.
	    parseFile(fileName, new Vector<Dive>());
	    all.addAll(dives);
	    dives = all;
	}

	/**
	 * Recursively imports each file whose name ends in .xml, .ssrf or .uddf, written either all
	 * lower case or all upper case; mixed-case extensions are skipped.
	 */
	public void importDirectory(String topDir){
		File f = new File(topDir);
		// listFiles returns null when topDir is not a readable directory, and the loop condition
		// then treats it as empty.
		File[] files = f.listFiles();
		if (topDir != null && files != null)
			Log.i("XMLimportDir", String.format("dir=%s,  files=%d", topDir, Integer.valueOf(files.length)));
		try{
			for (int i = 0; files != null && i < files.length; i++){
				// Anything that is not a plain file is treated as a directory and recursed into; a
				// failing file is logged and the loop moves on to the next one.
				if (files[i].isFile()){ 
					try {
						if (files[i].getName().endsWith(".xml") || files[i].getName().endsWith(".xml".toUpperCase())
							  || files[i].getName().endsWith(".ssrf") || files[i].getName().endsWith(".ssrf".toUpperCase())
							  || files[i].getName().endsWith(".uddf") || files[i].getName().endsWith(".uddf".toUpperCase())){
							Log.i("XMLimportDir", String.format("XMLimport=%s", files[i].getAbsolutePath()));
							importFile(files[i].getAbsolutePath());
						}
					}
					catch(Exception e){
						Log.i("xml", e.getLocalizedMessage());
					}
				}
				else 
					importDirectory(files[i].getAbsolutePath());
			}
		}
		catch(Exception e){
			Log.i("xml", e.getLocalizedMessage());
		}
	}

	/**
	 * Saves each parsed dive, first linking it to a place when it has none, and tallies added,
	 * updated and skipped dives in AppInitializer.
	 */
	public void importParsedDives() {
		String region[];
		Place p = null;
		String region2;
		String country2;
		String waterName;

		if (parsed){
			// An exception ends the whole loop, so the remaining dives are not imported and
			// skippedCount keeps its earlier value.
			try{
				for(Dive d : dives){
					// Dives already linked through divesiteid keep their place; the others get one
					// built from their location text.
					if (d.placeID == 0){
						region2 = null;
						region = null;
						if (d.region != null) 
							region = d.region.split("[;]+");
						if ((region != null) && (region.length > 0)) 
							region2 = region[0];
						waterName = null;
						if ((region != null) && (region.length > 1)) 
							waterName = region[1];
						d.placeID = DiveDatabase.getInstance().addRecord(null, d.site, region2, d.country, waterName);
						// When the lookup gives 0 and at least one of site, region or country is
						// present, a new Place carrying the dive's coordinates is saved; dives
						// with all three null keep placeID 0.
						if ((d.placeID == 0) &&
								!((d.site == null) && (d.region == null) && (d.country == null))){
							p = new Place();
							p.id = 0;
							p.site = d.site;
							p.region = region2;
							p.waterName = waterName;
							p.country = d.country;
							p.tp.copyFrom(d.tp);
							d.placeID = DiveDatabase.getInstance().savePlaceId(p);
						}
					}

					AppInitializer.totalCount++;
					
					// Code 1 counts as added and code 2 as updated; any other code ends up in the
					// skipped count through the subtraction below.
					int code = DiveDatabase.getInstance().upsertDive(d, true, null, false);
					if (code == 1){
						LogbookState.getInstance().selectedDiver.startPressure++;
						AppInitializer.addedCount++;
					}
					else
					if (code == 2)
						AppInitializer.updatedCount++;
					DiveDatabase.getInstance().getDiveStatus((DiveRecord) d);
				}
				// Skipped dives are everything read minus the added and the updated ones.
				AppInitializer.skippedCount = AppInitializer.totalCount - AppInitializer.addedCount - AppInitializer.updatedCount;
			}
			catch(Exception e){
				Log.i("xml", e.getLocalizedMessage());
			}
		}
	}

	public void parseFile(String fileName, AbstractCollection dives){
		try {
			inputStream = new FileInputStream(fileName);
		} catch (Exception e) {
			Log.i("xml", e.getLocalizedMessage());
		}
		parseStream(inputStream, dives);
	}

	/**
	 * The dives field must be replaced before parsing, because handleEvent and uddfConverter add
	 * to the field rather than to a parameter.
	 */
	public void parseStream(InputStream inputStream, AbstractCollection dives){
		this.dives = dives;
		setInput(inputStream);
	}

	public void parseInput(){
		try {
			parsed = false;
			// The mark uses a 10,000,000-byte read limit so that reset can rewind to the start
			// when parsed was not set.
			if (bufferedInput.markSupported()) 
				bufferedInput.mark(10*1000*1000);
			parseXml(bufferedInput);
			if (!parsed)
				try {
					bufferedInput.reset();
				} catch (Exception e) {
					Log.i("xml", e.getLocalizedMessage());
				}
		} catch (Exception e) {
			Log.i("xml", e.getLocalizedMessage());
		}
		try {
			// The stream is closed whatever the outcome, so each setInput call parses its stream
			// once.
			bufferedInput.close();
		} catch (Exception e) {
			Log.i("xml", e.getLocalizedMessage());
		}
	}

	/**
	 * Resets the nesting flags so flags left by an earlier, possibly aborted, file do not carry
	 * over, then parses at once.
	 */
	public void setInput(InputStream inputStream){
		bufferedInput = new BufferedInputStream(inputStream);	
		inSubsurfaceLog = false;
		inSites = false;
		inSite = false;
		inGeo = false;
		inGeoValue = false;
		inSiteName = false;
		inDives = false;
		inDive = false;
		inComputer = false;
		diveStarted = false;
		inLocation = false;
		inNotes = false;
		inSiteNotes = false;
		inBuddy = false;
		inSuit = false;
		inGps = false;
		parseInput();
	}

	public final void parseXml(InputStream stream){
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespaces are off so tags match by plain name, and DOCTYPE declarations are not
			// processed.
			factory.setNamespaceAware(false);
			factory.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(stream, null);
			int eventType = xpp.getEventType();

			// Both handlers start each document unclaimed.
			inSubsurfaceLog = false;
			uddfConverter.inUddf = false;
			while (eventType != XmlPullParser.END_DOCUMENT){					
				switch (eventType){
				case XmlPullParser.START_DOCUMENT: {
					break;
				}
				// Both handlers see each event until one claims the document: once
				// uddfConverter.inUddf is set handleEvent is skipped, and once inSubsurfaceLog is
				// set uddfConverter is skipped.
				case XmlPullParser.START_TAG: {
					if (!uddfConverter.inUddf)
						handleEvent(xpp);
					if (!inSubsurfaceLog)
						uddfConverter.parse(xpp, dives);
					break;
				}
				case XmlPullParser.TEXT: {
					if (!uddfConverter.inUddf)
						handleEvent(xpp);
					if (!inSubsurfaceLog)
						uddfConverter.parse(xpp, dives);
					break;
				}
				case XmlPullParser.END_TAG: {
					if (!uddfConverter.inUddf)
						handleEvent(xpp);
					if (!inSubsurfaceLog)
						uddfConverter.parse(xpp, dives);
					break;
				}
				}
				eventType = xpp.next();
			}
		}
		catch (Exception e){
			Log.i("xml", e.getLocalizedMessage());
		}
		// parsed becomes true even when parsing stopped on an exception, so the dives completed
		// before the error are kept.
		parsed = true;
	}

	public LogRecordCodec profileBuilder = new LogRecordCodec();
	/**
	 * Picks a sampling interval from the gaps between sample times, then writes depth, temperature
	 * and pressure through profileBuilder, either as given or resampled.
	 */
	public final void buildProfile() {
		// -1 means fewer than two samples were seen; profileInterval then stays at -1 and nothing
		// is written.
		int interval = -1;
		boolean constInterval = true;
		for (int i = 0; i < samples.size(); i++){
			Sample s = samples.get(i);
			if (i > 0){
				if (interval == -1) interval = s.time - samples.get(i-1).time;
				else if (s.time - samples.get(i-1).time > 0 && 
						interval != s.time - samples.get(i-1).time){
					// Any later positive gap that differs makes the profile irregular, and the
					// smallest such gap wins (it also replaces a first gap of 0); for times 0, 10,
					// 20, 40 the interval is 10 and constInterval becomes false.
					if (s.time - samples.get(i-1).time < interval || interval == 0) 
						interval = s.time - samples.get(i-1).time;
					constInterval = false;
				}
			}
		}
		// Irregular profiles are capped at 30 seconds; for gaps of 60 and 90 the smallest gap is
		// 60, so 30 is used.
		if (!constInterval && interval > 30) d.profileInterval = 30;
		else d.profileInterval = interval;
		int i = 0;
		while (d.profileInterval > 0 && i < samples.size()){
			Sample s = samples.get(i);
			// The regular path writes each sample as it is, skipping a leading (0,0) sample and a
			// final sample at depth 0.
			if (constInterval){
				if (!((0 == s.time) && (0f == s.depth))){ // skip a leading 0,0 entry
					if (i != samples.size()-1 || s.depth != 0){
						// Values are scaled by ten; the event flag is 1 when this sample's time is
						// a key of events.
						profileBuilder.appendValue((double)s.depth*10f, events.containsKey(new Integer(s.time)) ? 1 : 0);
						profileBuilder.appendDepthRecord(s.temp*10f, s.pressure*10f, 0x00);
					}
				}
			}
			else
				if (samples.size()-1 > i){
					// Rates per second toward the next sample, used to interpolate linearly inside
					// the segment.
					float deltaDepth = (samples.get(i+1).depth - s.depth)/(float)(samples.get(i+1).time - s.time);
					float deltaTemp = (samples.get(i+1).temp - s.temp)/(float)(samples.get(i+1).time - s.time);
					float deltaPressure = (samples.get(i+1).pressure - s.pressure)/(float)(samples.get(i+1).time - s.time);
					float depth = s.depth;
					float temp = s.temp;
					float pressure = s.pressure;

					// For a sample at 20 s and 5 m followed by one at 40 s and 15 m with an
					// interval of 10, this writes 5 m at 20 s and 10 m at 30 s; each segment stops
					// before its end time, so the last sample is never written on this path.
					for (int j = s.time; j < samples.get(i+1).time; j+= d.profileInterval){
						// Skips surface points at time zero and surface points in the final
						// segment.
						if (!((0 == j) && (depth <= 0f)) && !(i == samples.size()-2 && depth <= 0f)){
							// The event flag is tested at the segment start s.time, so every point
							// in a segment shares it.
							profileBuilder.appendValue((double)depth*10f,  events.containsKey(new Integer(s.time)) ? 1 : 0);
							profileBuilder.appendDepthRecord(temp*10f, pressure*10f, 0x00);
						}
						depth += deltaDepth*d.profileInterval;
						temp += deltaTemp*d.profileInterval;
						pressure += deltaPressure*d.profileInterval;
					}
				}
			i++;
		}
	}

	/**
	 * Advances the parse state by one event: start tags set flags and read attributes into d, p,
	 * samples and events; text goes to whichever flag is set; end tags clear flags and finish
	 * sites and dives.
	 */
	public void handleEvent(XmlPullParser xpp){
		int eventType;
		try{
			eventType = xpp.getEventType();
		}
		catch(Exception e){
			// 0 is XmlPullParser.START_DOCUMENT, so if the event type cannot be read the call does
			// nothing.
			eventType = 0;
		}
		String[] splitted;
		switch (eventType){
		case XmlPullParser.START_DOCUMENT: {
			break;
		}	
		case XmlPullParser.START_TAG: {
		    // Start tags are handled whether or not inSubsurfaceLog is set; only the end-tag
		    // branch checks it.
		    elementName = xpp.getName();
			if (elementName.equalsIgnoreCase("divelog") && 
					xpp.getAttributeValue(null, "program").equalsIgnoreCase("subsurface")){
				inSubsurfaceLog = true;
			}
			else
			if (elementName.equalsIgnoreCase("program") && 
					xpp.getAttributeValue(null, "name").equalsIgnoreCase("subsurface")){
				inSubsurfaceLog = true;
			}
			else
			if (elementName.equalsIgnoreCase("divesites")){
				inSites = true;
				siteIds.clear();
			}
			else if (elementName.equalsIgnoreCase("site") && inSites){
				inSite = true;
				p.id = 0;
				p.site = "";
				p.country = "";
				p.region = "";
				p.waterName = "";
				p.tp.longitude = p.tp.latitude = Dive.UNKNOWN_GPSPOS;
				p.notes = "";
				siteUuid = null;
				try{
					siteUuid = xpp.getAttributeValue(null, "uuid");
					p.site = xpp.getAttributeValue(null, "name");
					String v = xpp.getAttributeValue(null, "gps");
					// The gps attribute is "lat lon", split on the space.
					p.tp.latitude = Units.parseCoordinate(PathUtil.getToken(v, 0, splitter2));
					p.tp.longitude = Units.parseCoordinate(PathUtil.getToken(v, 1, splitter2));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				try{
					p.notes = xpp.getAttributeValue(null, "description");
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
			}
			else if (elementName.equalsIgnoreCase("name") && inSite){
				inSiteName = true;
			}
			else if (elementName.equalsIgnoreCase("geo") && inSite){
				inGeo = true;
				try{
					geoCategory = xpp.getAttributeValue(null, "cat");
					String geoOrigin = xpp.getAttributeValue(null, "origin");
					if (geoCategory.equals("2") && geoOrigin.equals("2")){ // Country
						String v = xpp.getAttributeValue(null, "value");
						if (null != v) p.country = v;
					}
					else
					if (geoCategory.equals("1") && geoOrigin.equals("2")){ // Water name
						String v = xpp.getAttributeValue(null, "value");
						if (null != v) p.waterName = v;
					}
					else
					if (geoCategory.equals("5") && geoOrigin.equals("2")){ // Region name
						String v = xpp.getAttributeValue(null, "value");
						if (null != v) p.region = v;
					}
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
			}
			else if (elementName.equalsIgnoreCase("value") && inGeo){
				inGeoValue = true;
			}
			else if (elementName.equalsIgnoreCase("dives")){
				inDives = true;
				// Clears the current collection, which during importFile is this file's fresh
				// vector.
				dives.clear();
			}
			else if (elementName.equalsIgnoreCase("dive") && inDives){
				inDive = true;
				diveStarted = true;
				// Each dive starts with one tank, which the cylinder handler and </dive> fill in.
				d = new Dive(LogbookState.getInstance().selectedDiver, false, false);
				d.surfaceInt = -1;
				d.tanks.add(new TankLabelFormatter());
				try{
					d.number = Integer.parseInt(xpp.getAttributeValue(null, "number"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}

				try{
					d.rating = Integer.parseInt(xpp.getAttributeValue(null, "rating"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				
				minPressure = 999f;
				maxPressure = 0f;

				try{
					String v = xpp.getAttributeValue(null, "date");
					d.year = Integer.parseInt(PathUtil.getToken(v, 0, dateSplitter));
					// The month is stored zero-based, so "2019-07-04" gives month 6.
					d.month = Integer.parseInt(PathUtil.getToken(v, 1, dateSplitter)) - 1;
					d.day = Integer.parseInt(PathUtil.getToken(v, 2, dateSplitter));
					d.updateDateTime();
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}

				try{
					String v = xpp.getAttributeValue(null, "time");
					d.hour =  Integer.parseInt(PathUtil.getToken(v, 0, timeSplitter));
					d.minute = Integer.parseInt(PathUtil.getToken(v, 1, timeSplitter));
					d.updateDateTime();
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}

				try{
					String v = xpp.getAttributeValue(null, "duration");
					// For "42:30 min" the separators give the tokens "42", "30" and "min"; token 1
					// is divided by 60 as seconds and token 0 is added as minutes.
					d.duration =  Integer.parseInt(PathUtil.getToken(v, 1, splitter));
					d.duration /= 60f;
					d.duration += Integer.parseInt(PathUtil.getToken(v, 0, splitter));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}

				try{
					d.rating = Integer.parseInt(xpp.getAttributeValue(null, "rating"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}

				try{
					int i = Integer.parseInt(xpp.getAttributeValue(null, "visibility"));
					int j = 0;
					// Values below 3 map to index 2, a value of 3 maps to 1, and anything higher
					// maps to 0.
					if (i < 3) j = 2; else if (i == 3) j = 1;
					d.visibility = visibilities[j];
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}

				try{
					String v = xpp.getAttributeValue(null, "tags"); 
					v = (null != v) ? v : "";
					// "shore" wins over "boat"; water is 2 only when "fresh" appears, and 1
					// otherwise, even with no tags at all.
					if (v.contains("shore"))
						d.entry = 1;
					else
					if (v.contains("boat"))
						d.entry = 2;
					if (v.contains("fresh"))
						d.water = 2;
					else
						d.water = 1;
					if (v.contains("deco"))
						d.deco = 1;
				}
				catch(Exception e){
				}
				
				try{
					String s = xpp.getAttributeValue(null, "divesiteid");
					// A missing or unknown id makes get return null and longValue throw, so
					// placeID is left as it was and importParsedDives resolves the place from the
					// text.
					d.placeID = siteIds.get(s).longValue();
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
			}
			else if (elementName.equalsIgnoreCase("depth") && inDive){
				try{
					d.maxDepth = Units.parseNumber(xpp.getAttributeValue(null, "max"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				try{
					d.avgDepth = Units.parseNumber(xpp.getAttributeValue(null, "mean"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
			}
			else if ((elementName.equalsIgnoreCase("temperature") || elementName.equalsIgnoreCase("divetemperature")) && inDive){
				try{
					d.tempSurface = Units.parseNumber(xpp.getAttributeValue(null, "air"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				try{
					d.tempBottom = Units.parseNumber(xpp.getAttributeValue(null, "water"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
			}
			else if (elementName.equalsIgnoreCase("location") && inDive){
				inLocation = true;
				// The text handler refills site, region and country from the element's text.
				d.site = "";
				try{
					String v = xpp.getAttributeValue(null, "gps");
					d.tp.latitude = Units.parseCoordinate(PathUtil.getToken(v, 0, splitter2));
					d.tp.longitude = Units.parseCoordinate(PathUtil.getToken(v, 1, splitter2));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
			}
			else if (elementName.equalsIgnoreCase("notes") && inDive){
				inNotes = true;
				// Reset so that text chunks can be appended to it.
				d.notes = "";
			} 
			else if (elementName.equalsIgnoreCase("notes") && inSite){
				inSiteNotes = true;
			} 
			else if (elementName.equalsIgnoreCase("buddy") && inDive){
				inBuddy = true;
				d.buddy = "";
			} 
			else if (elementName.equalsIgnoreCase("suit") && inDive){
				inSuit = true;
				d.divesuit = "";
			} 
			else if (elementName.equalsIgnoreCase("gps") && inDive){
				inGps = true;
			} 
			else if (elementName.equalsIgnoreCase("cylinder") && inDive){
				try{
					// Always writes tank 0, so a later cylinder element overwrites an earlier one.
					d.tanks.get(0).volume = Units.parseNumber(xpp.getAttributeValue(null, "size"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}				
				try{
					d.tanks.get(0).startPressure = Units.parseNumber(xpp.getAttributeValue(null, "start"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				try{
					d.tanks.get(0).endPressure = Units.parseNumber(xpp.getAttributeValue(null, "end"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				try{
					d.tanks.get(0).oxygenPercent2 = Units.parseNumber(xpp.getAttributeValue(null, "o2"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}	
				try{
					String description = xpp.getAttributeValue(null, "description").toLowerCase();
					// Keywords are checked in order: "al", then "ca" or "ka", then "st", "hp" or
					// "lp"; with no match gasMixIndex is left unchanged.
					if (description.contains("al")){
						d.tanks.get(0).gasMixIndex = 1;
					} else {
						if (description.contains("ca") || description.contains("ka")){
							d.tanks.get(0).gasMixIndex = 3;
						} else {
							if (description.contains("st") || description.contains("hp") || description.contains("lp")){
								d.tanks.get(0).gasMixIndex = 2;
							}
						}
					}
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}	
			}
			else if (elementName.equalsIgnoreCase("weightsystem") && inDive){
				try{
					// Weights from several weightsystem elements are added together.
					d.weight += Units.parseNumber(xpp.getAttributeValue(null, "weight"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
			}
			else if (elementName.equalsIgnoreCase("divecomputer") && inDive && diveStarted){
				inComputer = true;
				d.computer = xpp.getAttributeValue(null, "model");
				events.clear();
				samples.removeAllElements();
				profileBuilder.clearAll();
				sampleCount = 0;
				d.profileInterval = 0;
				lastSample = null;
			}
			else if (elementName.equalsIgnoreCase("event") && inComputer){
				int time = 0;
				int value = 0;
				try{
					// Converts "M:SS unit" to seconds; "3:15 min" gives 195.
					String[] s = xpp.getAttributeValue(null, "time").split("[: ]+");
					time = Integer.parseInt(s[0])* 60;
					time += Integer.parseInt(s[1]);
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				try{
					value = Integer.parseInt(xpp.getAttributeValue(null, "type"));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				events.put(new Integer(time), new Integer(value));
			}
			else if (elementName.equalsIgnoreCase("sample") && inComputer){
				Sample s = new Sample(lastSample);
				lastSample = s;
				int time = 0;
				try{
					String v = xpp.getAttributeValue(null, "time");
					time = Integer.parseInt(PathUtil.getToken(v, 0, splitter))* 60;
					time += Integer.parseInt(PathUtil.getToken(v, 1, splitter));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				s.time = time;

				try{
					String v = xpp.getAttributeValue(null, "depth");
					if (null != v){
						s.depth = Units.parseNumber(v);
					}
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				try{
					String v = xpp.getAttributeValue(null, "temp");
					if (null != v){
						s.temp = Units.parseNumber(v);
					}
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				try{
					String v = xpp.getAttributeValue(null, "pressure");
					if (null != v){
						s.pressure =  Units.parseNumber(v);
					}
					// Only positive pressures can lower the minimum; carried-over pressures count
					// too.
					if (s.pressure > 0f && s.pressure < minPressure) minPressure = s.pressure;
					if (s.pressure > maxPressure) maxPressure = s.pressure;
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
				samples.add(s);
				sampleCount++;
			}
			break;
		}
		case XmlPullParser.END_TAG: {
			if (inSubsurfaceLog) {
			    elementName = xpp.getName();
				if (elementName.equalsIgnoreCase("divesites")){
					inSites = false;
				}
				else if (inGeo && elementName.equalsIgnoreCase("value")){
					inGeoValue = false;
				}
				else if (inSite && elementName.equalsIgnoreCase("geo")){
					inGeo = false;
				}
				else
				if (elementName.equalsIgnoreCase("site")){
					inSite = false;
					// key keeps the raw uuid, because divesiteid refers to the unpadded form.
					String key = siteUuid;
					if (null != siteUuid) {
						// "%8s" right-justifies the uuid and the spaces become zeros, so "4a3f"
						// becomes "00004a3f"; uuids of eight or more characters are unchanged.
						siteUuid = String.format("%8s", siteUuid).replace(' ', '0');
						p.id = DiveDatabase.getInstance().findDiverId(siteUuid);
					}
					// When no stored place matches, the place is saved to get an id and then
					// stored again under the padded uuid followed by the stored name from
					// character 8 on.
					if (p.id == 0){
						p.id = DiveDatabase.getInstance().savePlaceId(p);
						siteUuid = siteUuid + DiveDatabase.getInstance().getPlaceName(p).substring(8);
						DiveDatabase.getInstance().savePlaceNamed(p, siteUuid);
					}
					// Saved again so the latest fields are stored in either case.
					DiveDatabase.getInstance().savePlaceId(p);
					// Dives refer to sites through this map, keyed by the site uuid as the file gives it.
					siteIds.put(key, p.id);

				}
				else
				if (elementName.equalsIgnoreCase("dives")){
					inDives = false;
					// Clearing inSubsurfaceLog here stops end-tag handling and lets uddfConverter
					// see the events that follow.
					inSubsurfaceLog = false;
				}
				else if (elementName.equalsIgnoreCase("dive")){
					inDive = false;
					// If the cylinder did not give pressures, the highest and lowest sample
					// pressures are used; d is already in dives, so the change applies to that
					// same object.
					if (d.tanks.get(0).startPressure == 0 && maxPressure != 0f) d.tanks.get(0).startPressure = maxPressure;
					if (d.tanks.get(0).endPressure == 0 && minPressure != 999f) d.tanks.get(0).endPressure = minPressure;
				}
				else if (elementName.equalsIgnoreCase("divecomputer") && diveStarted){
					inComputer = false;
					diveStarted = false;
					buildProfile();
					d.profile = profileBuilder.getTimeText();
					d.profile2 = profileBuilder.getDepthText();
					// The mean attribute read from <depth> is replaced by the average that
					// profileBuilder computes.
					d.avgDepth = profileBuilder.averageDepth();
					// This is the only place a dive is added, so a dive without a divecomputer
					// element never reaches dives.
					dives.add(d);
				}
				else if (elementName.equalsIgnoreCase("location") && inDive){
					inLocation = false;
				}
				else if (elementName.equalsIgnoreCase("notes") && inDive){
					inNotes = false;
				}
				else if (elementName.equalsIgnoreCase("notes") && inSite){
					inSiteNotes = false;
				}
				else if (elementName.equalsIgnoreCase("buddy") && inDive){
					inBuddy = false;
				}
				else if (elementName.equalsIgnoreCase("suit") && inDive){
					inSuit = false;
				}
				else if (elementName.equalsIgnoreCase("gps") && inDive){
					inGps = false;
				}
				else if (elementName.equalsIgnoreCase("name") && inSite){
					inSiteName = false;
				}
			}
			break;
		}
		case XmlPullParser.TEXT: {
			if (inLocation){
				d.site = d.region = d.country = null;

				// For "Reef, Island, Province, Sea, Country" the site is "Reef", the country is
				// "Country" and the region is "Island, Province;Sea"; with three parts the middle
				// one is the region and no water part is added.
				splitted = xpp.getText().split("[,;]+");
				if (splitted.length >= 1) d.site = splitted[0].trim();
				if (splitted.length >= 2) d.country = splitted[splitted.length-1].trim();
				if (splitted.length >= 3){
					d.region = "";
					// With three parts the loop takes part 1; with more parts it stops two before
					// the end, leaving the second-last part for the water name.
					for (int i = 1; i < splitted.length - ((splitted.length == 3) ? 1 : 2); i++){
						if (!d.region.equals("")) d.region += ", ";
						d.region += splitted[i].trim();
					}
					if (splitted.length >= 4) d.region = d.region + ";" + splitted[splitted.length-2].trim();
				}
			} else if (inNotes){
				// Notes arrive as one or more text events and are concatenated.
				d.notes = d.notes + xpp.getText();
			} else if (inSiteName){
				p.site = xpp.getText();
			} else if (inGeoValue){
				if (geoCategory.equals("2"))
					p.country = xpp.getText();
				else
				if (geoCategory.equals("1"))
					p.waterName = xpp.getText();
				else 
				if (geoCategory.equals("5"))
					p.region = xpp.getText();
			} else if (inSiteNotes){
				// Site notes after the first one are joined with a blank line.
				if (null == p.notes || p.notes.equals(""))
				    p.notes = xpp.getText();
				else
					p.notes += "\n\n" + xpp.getText();
			} else if (inBuddy){
				d.buddy = d.buddy + xpp.getText();
			} else if (inSuit){
				d.divesuit = d.divesuit + xpp.getText();
			} else if (inGps){
				try{
					String v = xpp.getText();
					d.tp.latitude = Units.parseCoordinate(PathUtil.getToken(v, 0, splitter2));
					d.tp.longitude = Units.parseCoordinate(PathUtil.getToken(v, 1, splitter2));
				}
				catch(Exception e){
					Log.i("xml", e.getLocalizedMessage());
				}
			}
			break;
		}
		}		
	}


	public XmlDiveImporter(){
		// instances are created but not kept
		new DateTime();
		new GeoPoint();
		// AppSettings.mainActivity must be set before an importer is constructed.
		visibilities = 
			AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_visibility);
	}
}
