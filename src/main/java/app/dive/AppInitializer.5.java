package app.dive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.dive.DiveComputerInterface;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;
import app.alvezo.Units;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

// Database access for places, brevets, equipment and dive pictures.
public class AppInitializer extends DiveDatabase {

	public static final String[] waterTypes = { "Surface", "Waves" };
	/**
	 * Separators accepted between the year, month and day of a certificate date.
	 */
	public static final char[] delimiters = { ' ', '-', '/', '\\', '=', '.', ':', ',', ';'};
	public static final String[] idColumns = {"ID"};
	public static final String[] uuidColumn = {"UUID"};
	public static final String[] buddyColumns = {"ID", "Updated"};

	/**
	 * loadBrevets reads index 3, so this order must be kept.
	 */
	public String[] tableNames = { "Pictures", "Personal", "Buddy", "Brevets", "Place", "Equipment", "Shop",
									"Logbook", "Divetype", "Tank", "DBInfo"};

	public long buddyId = 0L;
	public ArrayList<PendingChange> pendingChanges = new ArrayList<>();
	/**
	 * Shared scratch buffers. Each method resets and reuses them, so calls on one instance must
	 * not run at the same time.
	 */
	public StringBuilder stringBuilder = new StringBuilder();
	public StringBuilder tempBuilder = new StringBuilder();

	/**
	 * Returns the UUID of the Place row whose ID is place.id, not its name. Returns null when the
	 * database can't be opened, no row matches or the query throws. The connection is opened and
	 * closed here.
	 */
	@Override
	public String getPlaceName(Place place) {
		Cursor plcCur = null;
		SQLiteDatabase db = openDatabase2();
		String uuid = null;
		if (db != null) {
	    	try {
				stringBuilder.setLength(0);
				stringBuilder.append("ID=");
				stringBuilder.append(place.id);
		    	plcCur = db.query("Place", uuidColumn, stringBuilder.toString(), null, null, null, null);
		    	if (plcCur.moveToNext()) {
		    		uuid = plcCur.getString(plcCur.getColumnIndex("UUID"));
		    	}
		    	plcCur.close();
		    	plcCur = null;
			}
	        catch (Exception e) {
                if (plcCur != null) {
                    plcCur.close();
                    plcCur = null;
                }
	        }
			db.close();
		}
		return uuid;
	}
	/**
	 * Overwrites dateTime's fields from the record and returns its timestamp. The record month is
	 * zero-based; DateTime's is one-based.
	 */
	public static int packDate(DateTime dateTime, DiveRecord diveRecord)
	{
		dateTime.year = diveRecord.year;
	    dateTime.month = diveRecord.month + 1;
	    dateTime.dayOfMonth = diveRecord.day;
	    dateTime.hour = diveRecord.hour;
	    dateTime.minute = diveRecord.minute;
	    dateTime.second = diveRecord.second;
		return TimeUtil.toTimestamp(dateTime);
	}

    public final long findDiveId(SQLiteDatabase db, String tableName, DiveRecord diveRecord, int minutes, boolean checkFinalized)
    {
    	long result = 0;
    	Cursor diveCur = null;

    	if (db != null) {
        	// Entry time becomes seconds since midnight and the tolerance is widened to seconds.
        	// For 10:05:30 with minutes=5 the window is 36030..36630, written as '10:00:30' and
        	// '10:10:30'.
        	int divetime = (diveRecord.hour * 60 + diveRecord.minute) * 60 + diveRecord.second;
        	minutes *= 60;
        	int fromTime = divetime - minutes;
        	int upToTime = divetime + minutes;

    		stringBuilder.setLength(0);
    		stringBuilder.append("DiverID=");
    		stringBuilder.append(diveRecord.diverId);
    		stringBuilder.append(" AND Divedate='");
    		appendPadded(stringBuilder, diveRecord.year, 4);
    		stringBuilder.append("-");
    		// The record month is zero-based and the stored date is one-based.
    		appendPadded(stringBuilder, diveRecord.month + 1, 2);
    		stringBuilder.append("-");
    		appendPadded(stringBuilder, diveRecord.day, 2);
    		// Entrytime is compared as text, so both bounds must keep the zero-padded HH:MM:SS
    		// form for string order to match time order.
    		stringBuilder.append("' AND Entrytime>='");
    		appendPadded(stringBuilder, fromTime / 3600, 2);
    		stringBuilder.append(":");
    		appendPadded(stringBuilder, (fromTime / 60) % 60, 2);
    		stringBuilder.append(":");
    		appendPadded(stringBuilder, fromTime % 60, 2);
    		stringBuilder.append("' AND Entrytime<='");
    		appendPadded(stringBuilder, upToTime / 3600, 2);
    		stringBuilder.append(":");
    		appendPadded(stringBuilder, (upToTime / 60) % 60, 2);
    		stringBuilder.append(":");
    		appendPadded(stringBuilder, upToTime % 60, 2);
    		stringBuilder.append("'");
    		// Status 2 is required when checkFinalized is set and excluded otherwise.
    		if (checkFinalized)
    			stringBuilder.append(" AND Status=");
    		else
    			stringBuilder.append(" AND Status!=");
			stringBuilder.append(2);

        	try {
            	diveCur = db.query(tableName, idColumns, stringBuilder.toString(), null, null, null, null);
            	if (diveCur.moveToNext()) {
            		result = diveCur.getLong(diveCur.getColumnIndex("ID"));
            	}
            	diveCur.close();
            	diveCur = null;
    		}
            catch (Exception e) {
                if (diveCur != null) {
                    diveCur.close();
                    diveCur = null;
                }
            }
    	}
    	// Returns 0 when db is null, nothing matches or the query throws. Only the first matching
    	// row's ID is returned.
    	return result;
    }
	@Override
	synchronized public void importPlaces(ArrayList<Place> places, String sqlWhereClause, String orderBy, boolean clearSet)
	{
		if (places != null) {
	    	Place place;
	    	Cursor c2 = null;
	    	DateTime timeStamp = new DateTime();
	    	SQLiteDatabase db = openDatabase2();
            if (db != null) {
                // tempFlag stays true for the whole import and is reset only on this path, where
                // the database opened.
                LogbookState.tempFlag = true;

				if (clearSet) {
					// Clear the list
	                places.clear();
					// Resetting here lets the suggestion cache be rebuilt from the rows read
					// below.
					SuggestionCache.getInstance().reset();
				}
		    	try {
	            	c2 = db.query("Place", null, sqlWhereClause, null, null, null, orderBy);
	            	while (c2.moveToNext()) {
	            		place = new Place();
	            		place.id = c2.getLong(c2.getColumnIndex("ID"));
	            		place.type = c2.getInt(c2.getColumnIndex("Type"));
	            		place.rating = c2.getInt(c2.getColumnIndex("Rating"));
	            		place.water = c2.getInt(c2.getColumnIndex("Water"));
	            		place.maxDepth = c2.getFloat(c2.getColumnIndex("MaxDepth"));
	            		place.country = c2.getString(c2.getColumnIndex("Country"));
	            		place.site = c2.getString(c2.getColumnIndex("Place"));
	            		place.region = c2.getString(c2.getColumnIndex("Region"));
	            		place.waterName = c2.getString(c2.getColumnIndex("WaterName"));
	            		place.notes = c2.getString(c2.getColumnIndex("Comments"));
	            		place.difficulty = c2.getString(c2.getColumnIndex("Difficulty"));
						SuggestionCache.getInstance().setSelectedSite(place, false);
						SuggestionCache.getInstance().addCountry(place.country, false);
						SuggestionCache.getInstance().addSite(place.site, false);
						SuggestionCache.getInstance().addArchipelago(place.region, false);
						SuggestionCache.getInstance().addStretchWater(place.waterName, false);

            			// Text coordinates are parsed first. A non-null "tp" blob below replaces
            			// the whole point, including this altitude.
            			place.dummyGClat = c2.getString(c2.getColumnIndex("Lat"));
            			place.dummyGClon = c2.getString(c2.getColumnIndex("Lon"));
            			place.dummyGCalt = c2.getString(c2.getColumnIndex("Altitude"));
            			if (place.dummyGClat != null)
            				place.tp.latitude = Units.parseCoordinate(place.dummyGClat);
            			if (place.dummyGClon != null)
            				place.tp.longitude = Units.parseCoordinate(place.dummyGClon);
            			if (place.dummyGCalt != null)
            				place.tp.altitude = (int)(Units.parseLengthInUnits(place.dummyGCalt, 0) * 100.0F);
	            		try {
		            		byte[] tpx = c2.getBlob(c2.getColumnIndex("tp"));
		            		if (tpx != null)
								place.tp = new GeoPoint(tpx, 0, true);
	            		}
	            		catch (Exception e) {

	            		}
	            		place.preferredMap = c2.getString(c2.getColumnIndex("MapPath"));
						assignUuid(db, c2.getString(c2.getColumnIndex("UUID")), "Place", place.id);
						places.add(place);
						// Keep the currently selected place in the site list
						if (place.id == LogbookState.getInstance().stamp) {
							LogbookState.getInstance().siteList.add(place);
						}

	            		// Pictures must be loaded before prefPicID is resolved, because the lookup
	            		// searches place.pictures.
	            		loadPlacePictures(db, place);
	        			long l = c2.getLong(c2.getColumnIndex("prefPicID"));
	        			place.prefPic = MediaIndex.findByIdentifier(place.pictures, l);
	            	}
	    			c2.close();
	    			c2 = null;
	    		} catch (Exception e)
	    		{
	                // Reached when a row throws. The loop stops, places added so far stay in the
	                // list, and the suggestions are still sorted.
	                if (c2 != null) {
	                    c2.close();
	                    c2 = null;
	                }
	    		}
		    	SuggestionCache.getInstance().sortAll();
	            db.close();
    			LogbookState.tempFlag = false;
            }
		}
	}
	// Looks up the row with the given UUID and keeps its ID in buddyId.
	// Returns 0 if no row matches,
	//         1 if the local row was updated before remoteUpdated,
	//         2 otherwise
	public final int checkUpdateStatus(SQLiteDatabase db, String table, String remoteUUID, String remoteUpdated)
	{
		int result = 0;

	   	Cursor c2 = null;

	   	if (db != null && remoteUUID != null && !remoteUUID.equals("")) {
			stringBuilder.setLength(0);
			stringBuilder.append("UUID=? COLLATE NOCASE");
    		try {
            	c2 = db.query(table, buddyColumns, stringBuilder.toString(), new String[] { remoteUUID }, null, null, null);
            	if (c2.moveToNext()) {
            		// buddyId is left unchanged when no row matches, so it can still hold the ID
            		// from an earlier call.
            		buddyId = c2.getLong(c2.getColumnIndex("ID"));
            		try {
            			String updated = c2.getString(c2.getColumnIndex("Updated"));
            			// Plain string comparison, which orders the timestamps correctly only when
            			// both use the same fixed-width format. A null local or remote value
            			// throws here and is reported as 2.
            			result = updated.compareTo(remoteUpdated) < 0 ? 1 : 2;
            		}
            		catch (Exception e) {
            			result = 2;
            		}
				}
    			c2.close();
    			c2 = null;
    		} catch (Exception e)
    		{
                if (c2 != null) {
                    c2.close();
                    c2 = null;
                }
    		}
	   	}
		return result;
	}

    public final void saveDive(SQLiteDatabase db, DiveRecord diveRecord, DiveComputerInterface dc)
    {
    	writeDive(db, diveRecord, dc, false);
    }
    public final void writeDive(SQLiteDatabase dataBase, DiveRecord diveRecord, DiveComputerInterface dc, boolean fromBucket)
    {

		if (dataBase == null)
			return;

		// The main statement is taken from tempBuilder, so that builder must hold it after this
		// call.
		buildDiveUpdate(dataBase, diveRecord, dc, fromBucket);
	    try {
	            dataBase.execSQL(tempBuilder.toString());
	    } catch (SQLiteException ex) {
	    	ex.getMessage();
	    	ex.printStackTrace();
	    }

		// Binary track data is written through ContentValues

		if(diveRecord.tpDescent != null)
		{
			// A failed blob update is ignored and does not stop the UUID step.
			try {
	    		ContentValues args = new ContentValues();
	    		args.put("tpDescent", diveRecord.tpDescent.toByteArray());
				stringBuilder.setLength(0);
				stringBuilder.append("ID=");
				stringBuilder.append(diveRecord.id);
				dataBase.update("Logbook", args, stringBuilder.toString(), null);
			}
			catch (Exception e) {}
		}
		if(diveRecord.tpAscent != null)
		{
			try {
	    		ContentValues args = new ContentValues();
	    		args.put("tpAscent", diveRecord.tpAscent.toByteArray());
				stringBuilder.setLength(0);
				stringBuilder.append("ID=");
				stringBuilder.append(diveRecord.id);
				dataBase.update("Logbook", args, stringBuilder.toString(), null);
			}
			catch (Exception e) {}
		}
		// A UUID is generated only for a row that has none, so an existing UUID is kept across
		// saves.
		tempBuilder.setLength(0);
		tempBuilder.append("UPDATE Logbook SET UUID='");
		tempBuilder.append(UUID.randomUUID().toString());
		tempBuilder.append("' WHERE ID=");
		tempBuilder.append(diveRecord.id);
		tempBuilder.append(" AND (UUID IS NULL OR UUID = '');");
	    try {
	            dataBase.execSQL(tempBuilder.toString());
	    } catch (SQLiteException ex) {
	    	ex.getMessage();
	    	ex.printStackTrace();
	    }
    }

	public final void loadDivePictures(SQLiteDatabase db, Dive dive)
	{
		if (dive != null && db != null)
		{
	    	Cursor c2 = null;
	    	try {
	    		stringBuilder.setLength(0);
	    		stringBuilder.append("LogID=");
	    		stringBuilder.append(dive.id);
	        	c2 = db.query("Pictures", null, stringBuilder.toString(), null, null, null, "SortOrd ASC");
	        	while (c2.moveToNext()) {
	        		if (dive.pictures == null)
	        			dive.pictures = new Vector<Thumbnail>();
					Thumbnail thumbnail = new Thumbnail();
					// The picture row ID is kept in lastModified and is used again for the UUID
					// assignment below.
					thumbnail.lastModified = c2.getLong(c2.getColumnIndex("ID"));
	        		thumbnail.path = c2.getString(c2.getColumnIndex("Path"));
					thumbnail.userComment = c2.getString(c2.getColumnIndex("Description"));
					// Paths containing "Signature" go to the signatures list. The pictures vector
					// is still created on the first row.
					if (thumbnail.path.contains("Signature"))
					{
	        			if (dive.signatures == null)
	        				dive.signatures = new Vector<Thumbnail>();
	        			dive.signatures.add(thumbnail);
					}
					else
	        			dive.pictures.add(thumbnail);
					assignUuid(db, c2.getString(c2.getColumnIndex("UUID")), "Pictures", thumbnail.lastModified);
	        	}
	    		c2.close();
	    		c2 = null;
	    	} catch (Exception e)
	    	{
                if (c2 != null) {
                    c2.close();
                    c2 = null;
                }
	    	}
		}
	}
	public final void updateEquipment(SQLiteDatabase db, EquipmentItem equipment)
	{
		if (db == null)
			return;

		// Builds one UPDATE for row equipment.serverId. Null text fields leave their columns
		// unchanged, while the three dates, prefPicID and the numeric fields are always written.
		stringBuilder.setLength(0);
		stringBuilder.append("UPDATE Equipment SET ");

		stringBuilder.append("Updated='");
		stringBuilder.append(TimeUtil.formatIsoNow());
		stringBuilder.append("'");

		stringBuilder.append(", DiverID=");
		stringBuilder.append(equipment.parentId);

		if (equipment.type != null) {
			stringBuilder.append(", Category='");
			stringBuilder.append(escapeQuotes(equipment.type));
			stringBuilder.append("'");
		}
		if (equipment.displayName != null) {
			stringBuilder.append(", Name='");
			stringBuilder.append(escapeQuotes(equipment.displayName));
			stringBuilder.append("'");
		}
		if (equipment.notes != null) {
			stringBuilder.append(", Manufacturer='");
			stringBuilder.append(escapeQuotes(equipment.notes));
			stringBuilder.append("'");
		}
		if (equipment.comment != null) {
			stringBuilder.append(", Object='");
			stringBuilder.append(escapeQuotes(equipment.comment));
			stringBuilder.append("'");
		}
		stringBuilder.append(", DateP='");
		// A date is written only when its year is above 0; otherwise the column becomes ''. The
		// month comes from expiryDates as an index 0..11 and is stored as 1..12. The day comes
		// from serviceDates in 1..31. Values outside these ranges fall back to 01: index 11 gives
		// '-12-', index 12 gives '-01-'.
		if (equipment.purchaseDates[0] > 0)
		{
			appendPadded(stringBuilder, equipment.purchaseDates[0], 4);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.expiryDates[0] >= 0 && equipment.expiryDates[0] < 12 ? equipment.expiryDates[0] + 1 : 1, 2);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.serviceDates[0] >= 1 && equipment.serviceDates[0] <= 31 ? equipment.serviceDates[0] : 1, 2);
		}
		stringBuilder.append("'");

		stringBuilder.append(", DateR='");
		if (equipment.purchaseDates[1] > 0)
		{
			appendPadded(stringBuilder, equipment.purchaseDates[1], 4);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.expiryDates[1] >= 0 && equipment.expiryDates[1] < 12 ? equipment.expiryDates[1] + 1 : 1, 2);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.serviceDates[1] >= 1 && equipment.serviceDates[1] <= 31 ? equipment.serviceDates[1] : 1, 2);
		}
		stringBuilder.append("'");

		stringBuilder.append(", DateRN='");
		if (equipment.purchaseDates[2] > 0)
		{
			appendPadded(stringBuilder, equipment.purchaseDates[2], 4);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.expiryDates[2] >= 0 && equipment.expiryDates[2] < 12 ? equipment.expiryDates[2] + 1 : 1, 2);
			stringBuilder.append("-");
			appendPadded(stringBuilder, equipment.serviceDates[2] >= 1 && equipment.serviceDates[2] <= 31 ? equipment.serviceDates[2] : 1, 2);
		}
		stringBuilder.append("'");

		if (equipment.code != null) {
			stringBuilder.append(", Serial='");
			stringBuilder.append(escapeQuotes(equipment.code));
			stringBuilder.append("'");
		}

		if (equipment.manufacturer != null) {
			stringBuilder.append(", Shop='");
			stringBuilder.append(escapeQuotes(equipment.manufacturer));
			stringBuilder.append("'");
		}
		if (equipment.model != null) {
			stringBuilder.append(", Price='");
			stringBuilder.append(escapeQuotes(equipment.model));
			stringBuilder.append("'");
		}
		if (equipment.title != null) {
			stringBuilder.append(", Comments='");
			stringBuilder.append(escapeQuotes(equipment.title));
			stringBuilder.append("'");
		}
		// Child IDs take precedence over locked for the Info column.
		if (equipment.children != null) {
			// Info holds the comma-separated IDs of the child items
			stringBuilder.append(", Info='");
			for (int i = 0; i < equipment.children.size(); i++)
			{
				if (i > 0)
					stringBuilder.append(",");
				stringBuilder.append(equipment.children.get(i).serverId);
			}
			stringBuilder.append("'");
		}
		else if (equipment.locked != null) {
			stringBuilder.append(", Info='");
			stringBuilder.append(escapeQuotes(equipment.locked));
			stringBuilder.append("'");
		}
		stringBuilder.append(", prefPicID=");
		if (equipment.detail != null)
		{
			// Store a picture that has no record yet
			if (equipment.detail.lastModified == 0)
			{
				// The ID written next is detail.lastModified as it stands after this call.
				savePictureRecord(db, 0, 0, 0, 0, equipment.serverId, equipment.detail, equipment.detail.path);
			}
			stringBuilder.append(equipment.detail.lastModified);
		}
		else
			stringBuilder.append(0);
		stringBuilder.append(", RevInt=");
		stringBuilder.append(equipment.count);
		stringBuilder.append(", Inactive=");
		stringBuilder.append(equipment.flags);
		stringBuilder.append(", Weight=");
		stringBuilder.append(equipment.weight);
		stringBuilder.append(", TypeID=");
		stringBuilder.append(equipment.typeCode);
		stringBuilder.append(", Val1=");
		stringBuilder.append(equipment.volume);
		stringBuilder.append(", Val2=");
		stringBuilder.append(equipment.pressure);
		stringBuilder.append(", Val3=");
		stringBuilder.append(equipment.gasType);
		stringBuilder.append(" WHERE ID=");
		stringBuilder.append(equipment.serverId);

	    try {
	            db.execSQL(stringBuilder.toString());
	    } catch (SQLiteException ex) {
	    	ex.getMessage();
	    	ex.printStackTrace();
	    }
		// As with dives, the UUID is only filled in when the row has none.
		stringBuilder.setLength(0);
		stringBuilder.append("UPDATE Equipment SET UUID='");
		stringBuilder.append(UUID.randomUUID().toString());
		stringBuilder.append("' WHERE ID=");
		stringBuilder.append(equipment.serverId);
		stringBuilder.append(" AND (UUID IS NULL OR UUID = '');");
	    try {
	            db.execSQL(stringBuilder.toString());
	    } catch (SQLiteException ex) {
	    	ex.getMessage();
	    	ex.printStackTrace();
	    }
	}
	public final void linkEquipmentToDive(SQLiteDatabase db, DiveRecord2 diverRecord, Dive dive)
	{
		// Any exception ends the method silently, possibly after the list or the dive has already
		// changed.
		try {
			// Suit names that are empty or start with a space are skipped, as is everything when
			// the feature check fails.
			if (PurchaseManager.getInstance().checkFeature("EQUIPMENT_MANAGEMENT", 0, 0, 0) &&
					diverRecord != null && dive != null && dive.divesuit != null &&
					dive.divesuit.length() > 0 && !dive.divesuit.startsWith(" ")) {
				boolean found = false;
				for (int j = 0; j < LogbookState.getInstance().equipmentList.size(); j++) {
					EquipmentItem equipment = LogbookState.getInstance().equipmentList.get(j);
					// Matches by divesuit category and exact name, and the first match wins.
					if (equipment.type != null && equipment.type.equals(EquipmentItem.divesuitsLabel) &&
						equipment.displayName != null && equipment.displayName.equals(dive.divesuit)) {
						// Found equipment item --> link to dive
						dive.equipment.add(equipment);
						found = true;
						break;
					}
				}
				if (!found) {
					// Not found --> create item
					EquipmentItem equipment = new EquipmentItem(diverRecord, false);
					equipment.type = EquipmentItem.divesuitsLabel;
					equipment.displayName = dive.divesuit;
					LogbookState.getInstance().equipmentList.add(equipment);
					dive.equipment.add(equipment);
					// Without a database the new item is still kept in the list and on the dive,
					// but it has no row.
					if (db != null) {
		        		ContentValues args = new ContentValues();
		        		args.put("Category", equipment.type);
		            	// The row is created with only Category so it gets an ID. updateEquipment
		            	// then writes all fields against that ID.
		            	equipment.serverId = db.insert("Equipment", null, args);
						updateEquipment(db, equipment);
					}
				}
				// A leading space marks the suit as linked to an equipment item
				dive.divesuit = " " + dive.divesuit;
				if (db != null) {
					saveDive(db, dive, null);
				}
			}
		}
		catch (Exception e) {
		}
	}
	public final void loadBrevets(SQLiteDatabase db, DiveRecord2 divers)
	{
		if (divers != null && db != null)
		{
	    	Cursor c2 = null;
	    	try {
	    		stringBuilder.setLength(0);
	    		stringBuilder.append("DiverID=");
	    		// Brevets are tied to the diver through divers.timestamp.
	    		stringBuilder.append(divers.timestamp);
	        	c2 = db.query(tableNames[3], null, stringBuilder.toString(), null, null, null, "SortOrd ASC");
	        	while (c2.moveToNext()) {
					DiveInfo brevet = new DiveInfo(false);
					brevet.timestamp = c2.getLong(c2.getColumnIndex("ID"));
					brevet.title = c2.getString(c2.getColumnIndex("Brevet"));
					brevet.subtitle = c2.getString(c2.getColumnIndex("Org"));
					brevet.location = c2.getString(c2.getColumnIndex("Number"));
					brevet.dateText = c2.getString(c2.getColumnIndex("CertDate"));
					try {
						// CertDate is split on any of the delimiters into year, month and day, and
						// the month is stored zero-based. If parsing fails, these fields and
						// dateText are left as read.
						brevet.year = Integer.parseInt(PathUtil.getToken(brevet.dateText, 0, delimiters));
						brevet.month = Integer.parseInt(PathUtil.getToken(brevet.dateText, 1, delimiters)) - 1;
						brevet.day = Integer.parseInt(PathUtil.getToken(brevet.dateText, 2, delimiters));
						brevet.updateDateText();
					}
					catch (Exception e) { }
					brevet.remarks = c2.getString(c2.getColumnIndex("Instructor"));
					brevet.extraInfo = c2.getString(c2.getColumnIndex("InstructorNo"));

					String path = c2.getString(c2.getColumnIndex("Scan1Path"));
					// The literal text "null" counts as no scan.
					if (path != null && !path.equals("null")) {
						brevet.startPoint = new Thumbnail();
						brevet.startPoint.path = path;
						brevet.startPoint.lastModified = 1;
					}
					path = c2.getString(c2.getColumnIndex("Scan2Path"));
					if (path != null && !path.equals("null")) {
						brevet.endPoint = new Thumbnail();
						brevet.endPoint.path = path;
						brevet.endPoint.lastModified = 1;
					}

					divers.samples.add(brevet);
					assignUuid(db, c2.getString(c2.getColumnIndex("UUID")), tableNames[3], brevet.timestamp);
	        	}
	    		c2.close();
	    		c2 = null;
	    	} catch (Exception e)
	    	{
                if (c2 != null) {
                    c2.close();
                    c2 = null;
                }
	    	}
		}
	}
}
