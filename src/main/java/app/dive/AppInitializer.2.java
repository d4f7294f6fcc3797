package app.dive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;
import app.alvezo.Units;
import com.brilalix.divemateusb.Place;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

public class AppInitializer extends DiveDatabase {
	public static String dbVersion = "5.0.0";
	public static final String[] waterTypes = {"Surface",   "Waves"};
	/**
	 * Separators for splitting stored dates, so "1980/07/15" and "1980.07.15" parse the same way.
	 */
	public static final char[] delimiters = { ' ', '-', '/', '\\', '=', '.', ':', ',', ';' };
	public static final String[] idColumns = {"ID"};
	/**
	 * Every method reuses sqlBuilder and resets its length before each statement. Calls on one
	 * instance must not interleave.
	 */
	public ArrayList<PendingChange> pendingItems = new ArrayList<PendingChange>();
	public StringBuilder sqlBuilder = new StringBuilder();


	/**
	 * Reads every Personal row into divers. An exception ends the loop, and the rows added before
	 * it stay in divers.
	 */
	public final void loadPersonals(SQLiteDatabase database, Vector<DiveRecord2> divers) {
		Cursor cursor = null;
		try {
			cursor = database.query("Personal", null, null, null, null, null, null);
			while( cursor.moveToNext() ) {
				DiveRecord2 diver = new DiveRecord2();
				diver.diveNumber = 0;
				// The row ID is kept in timestamp and later used as the WHERE key for updates.
				diver.timestamp = cursor.getLong(cursor.getColumnIndex("ID"));

				diver.name = cursor.getString(cursor.getColumnIndex("FirstName"));
				if( diver.name==null ) diver.name = "";
				diver.subtitle = cursor.getString(cursor.getColumnIndex("LastName"));
				if( diver.subtitle==null ) diver.subtitle = "";
				// First and last name are joined with a space only when the last name is
				// non-empty.
				SuggestionCache.getInstance().addBuddy(diver.subtitle.equals("") ? diver.name : diver.name + " " + diver.subtitle, false);

				diver.visibility = cursor.getString(cursor.getColumnIndex("diviacToken"));

				String serNo = cursor.getString(cursor.getColumnIndex("USBComputer"));
				diver.setName(LogbookState.getInstance().cache.getField(serNo,0), LogbookState.getInstance().cache.getField(serNo,1));
				diver.site.serialNo = cursor.getString(cursor.getColumnIndex("DCSerialNo"));

				diver.code = cursor.getString(cursor.getColumnIndex("Street"));
				diver.region = cursor.getString(cursor.getColumnIndex("Zip"));
				diver.country = cursor.getString(cursor.getColumnIndex("City"));
				diver.area = cursor.getString(cursor.getColumnIndex("State"));
				diver.buddy = cursor.getString(cursor.getColumnIndex("Country"));
				diver.equipment = cursor.getString(cursor.getColumnIndex("Phone"));
				diver.suit = cursor.getString(cursor.getColumnIndex("Mobile"));
				diver.weather = cursor.getString(cursor.getColumnIndex("Email"));
				diver.current = cursor.getString(cursor.getColumnIndex("URL"));
				diver.dateString = cursor.getString(cursor.getColumnIndex("Birthdate"));
				try {
					// Birthdate "1980-07-15" gives year 1980, month 6 and day 15. If any token
					// fails to parse, the fields already set keep their new values and
					// updateDateString is skipped.
					diver.year = Integer.parseInt(PathUtil.getToken(diver.dateString,0, delimiters));
					diver.month = Integer.parseInt(PathUtil.getToken(diver.dateString,1, delimiters))-1;
					diver.day = Integer.parseInt(PathUtil.getToken(diver.dateString,2, delimiters));
					diver.updateDateString();
				}
				catch(Exception ex) { }
				diver.comment = cursor.getString(cursor.getColumnIndex("Bloodgroup"));
				diver.notes = cursor.getString(cursor.getColumnIndex("Comments"));

				try {
					byte[] bb = cursor.getBlob(cursor.getColumnIndex("tpMap"));
					int x = bb.length;
					if( bb!=null ) {
						diver.profile = new GeoPoint(bb, 0, true);
					}
				} catch(Exception ex) {
				}

				diver.boat = cursor.getString(cursor.getColumnIndex("EmergContact"));
				diver.guide = cursor.getString(cursor.getColumnIndex("EmergContactNumber"));
				diver.operator = cursor.getString(cursor.getColumnIndex("EmergMessage"));
				diver.partner = cursor.getString(cursor.getColumnIndex("EmergEmail"));
				diver.location = cursor.getString(cursor.getColumnIndex("DiveInsurance"));
				diver.repetitiveCount = cursor.getInt(cursor.getColumnIndex("syncCfg"));

				// Demo mode initialization
				if( demoCopied ) {
					demoCopied = false;
					String uuid = assignUuid(database, cursor.getString(cursor.getColumnIndex("UUID")),"Personal",diver.timestamp);
					if( uuid!=null && uuid.length()>=4 ) {
						diver.name = "Demo";
						diver.subtitle = "Diver ("+uuid.substring(uuid.length()-4)+")";

						sqlBuilder.setLength(0);
						sqlBuilder.append("UPDATE Personal").append(" SET ");
						sqlBuilder.append("FirstName").append("='").append(diver.name).append("', ");
						sqlBuilder.append("LastName").append("='").append(diver.subtitle).append("'");
						sqlBuilder.append(" WHERE ").append("ID").append("=").append(diver.timestamp);
						try {
							database.execSQL(sqlBuilder.toString());
						} catch(SQLiteException sle) {}
					}
				}

				divers.add(diver);

				onDiverRemoved(database, diver);
				loadBrevets(database, diver);
				loadDiverPictures(database, diver);

				String picturePath = cursor.getString(cursor.getColumnIndex("PhotoPath"));
				// The literal text "null" is treated the same as no path.
				if( picturePath!=null && !picturePath.equals("null") && !picturePath.equals("") ) {
					diver.gas = MediaIndex.findByPathSuffix(diver.tanks,picturePath);
				}
			}
			cursor.close();
		} catch(Exception ex) {
			if( cursor!=null ) cursor.close();
		}
	}

	public final String matchNames(String admins, String buddy, String buddy1, String buddy2, String buddy3) {
		String[] names;
		// buddy is added to the candidate names unless admins already contains it as a substring.
		// Names split on any run of commas or spaces.
		if (buddy == null || admins.contains(buddy)) {
			names = admins.split("[, ]+");
		} else {
			names = (admins + "," + buddy).split("[, ]+");
		}

		String result="";
		for (int i=0; i<names.length; i++) {
			// A name is kept if it appears as a whole word in buddy1 or buddy2. It is dropped if
			// it also appears in buddy3, and a null buddy3 drops nothing.
			if (buddy1.matches(".*\\b" + names[i] + "\\b.*") || buddy2.matches(".*\\b" + names[i] + "\\b.*")){
				if (buddy3 != null && buddy3.matches(".*\\b" + names[i] + "\\b.*")) {
					continue;
				}
				result+=names[i];
				result+=",";
			}
		}
		// Strips the trailing comma. When no name matches, the result is "".
		if (result.endsWith(","))
			result = result.substring(0, result.length()-1);
		return result;
	}

	/**
	 * updateBuddy returns at once unless diveNumber is 1, so each record is written to only one of
	 * the two tables.
	 */
	public final void updateDiver(SQLiteDatabase database, DiveRecord2 diver) {
		updatePersonal(database, diver);
		updateBuddy(database, diver);
	}

	public void ensureDbInfo() {
		SQLiteDatabase sqLiteDatabase = openDatabase2();
		if( sqLiteDatabase==null ) return;
		// Store database version
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery("SELECT * from DBInfo",null);
			// A row is inserted only into an empty DBInfo. An existing row keeps its old DBVersion
			// and UUID.
			if( cursor.getCount()==0 ) { // If no rows
				ContentValues values = new ContentValues();
				values.put("PrgName", "DiveMate");
				values.put("DBVersion", dbVersion);
				values.put("UUID", UUID.randomUUID().toString());
				sqLiteDatabase.insert("DBInfo", null, values);
			}
			cursor.close();
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
			if( cursor!=null ) cursor.close();
		}
		sqLiteDatabase.close();
	}

	public final void updateBuddy(SQLiteDatabase database, DiveRecord2 diver) {
		if( database==null ) return;
		// Only records built by loadBuddies have diveNumber 1. loadPersonals sets 0, so Personal
		// records never reach the Buddy table here.
		if( diver.diveNumber!=1 ) return;

		sqlBuilder.setLength(0);
		sqlBuilder.append("UPDATE ").append("Buddy").append(" SET ");
		// Updated is always set, so the SET list never starts with a comma. Null fields are
		// skipped and keep their stored values.
		sqlBuilder.append("Updated").append("='").append(TimeUtil.formatIsoNow()).append("'");
		if( diver.name!=null )		sqlBuilder.append(", ").append("FirstName").append("='").append(escapeQuotes(diver.name)).append("'");
		if( diver.subtitle!=null )	sqlBuilder.append(", ").append("LastName").append("='").append(escapeQuotes(diver.subtitle)).append("'");
		if( diver.code!=null )		sqlBuilder.append(", ").append("Street").append("='").append(escapeQuotes(diver.code)).append("'");
		if( diver.region!=null )	sqlBuilder.append(", ").append("Zip").append("='").append(escapeQuotes(diver.region)).append("'");
		if( diver.country!=null )	sqlBuilder.append(", ").append("City").append("='").append(escapeQuotes(diver.country)).append("'");
		if( diver.area!=null )		sqlBuilder.append(", ").append("State").append("='").append(escapeQuotes(diver.area)).append("'");
		if( diver.buddy!=null )		sqlBuilder.append(", ").append("Country").append("='").append(escapeQuotes(diver.buddy)).append("'");
		if( diver.equipment!=null )	sqlBuilder.append(", ").append("Phone").append("='").append(escapeQuotes(diver.equipment)).append("'");
		if( diver.suit!=null )		sqlBuilder.append(", ").append("Mobile").append("='").append(escapeQuotes(diver.suit)).append("'");
		if( diver.weather!=null )	sqlBuilder.append(", ").append("Email").append("='").append(escapeQuotes(diver.weather)).append("'");
		if( diver.current!=null )	sqlBuilder.append(", ").append("URL").append("='").append(escapeQuotes(diver.current)).append("'");
		if( diver.dateString!=null ) {
			sqlBuilder.append(", ").append("Birthdate").append("='");
			appendPadded(sqlBuilder, diver.year, 4);
			sqlBuilder.append("-");
			// Month is held 0-based and stored 1-based. An out-of-range month is written as 01,
			// and an out-of-range day below also becomes 01.
			appendPadded(sqlBuilder, (diver.month<0 || diver.month>=12) ? 1 : diver.month+1, 2);
			sqlBuilder.append("-");
			appendPadded(sqlBuilder, (diver.day<1 || diver.day>31) ? 1 : diver.day, 2);
			sqlBuilder.append("'");
		}
		if( diver.notes!=null )		sqlBuilder.append(", ").append("Comments").append("='").append(escapeQuotes(diver.notes)).append("'");

		// PhotoPath is always written. It becomes empty when no picture is linked, which clears
		// any earlier path.
		sqlBuilder.append(", ").append("PhotoPath").append("='");
			if( diver.gas!=null )
				sqlBuilder.append(escapeQuotes(diver.gas.path));
		sqlBuilder.append("'");

		sqlBuilder.append(" WHERE ").append("ID").append("=").append(diver.timestamp);
		try {
			database.execSQL(sqlBuilder.toString());
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}


		// A UUID is written only when the row has none or an empty one. An existing identifier is
		// never replaced.
		sqlBuilder.setLength(0);
		sqlBuilder.append("UPDATE ").append("Buddy").append(" SET ");
		sqlBuilder.append("UUID").append("='");
		sqlBuilder.append(UUID.randomUUID().toString());
		sqlBuilder.append("' WHERE ").append("ID").append("=").append(diver.timestamp);
		sqlBuilder.append(" AND (").append("UUID").append(" IS NULL OR ").append("UUID").append(" = '');");
		try {
			database.execSQL(sqlBuilder.toString());
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}

		if( diver.profile!=null ) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("tpMap", diver.profile.toBytes());
				sqlBuilder.setLength(0);
				sqlBuilder.append("ID").append("=").append(diver.timestamp);
				database.update("Buddy", cv, sqlBuilder.toString(), null);
			} catch(Exception ex) { }
		}
	}

	public final long findDiveId2(SQLiteDatabase database, String table, DiveRecord dive, int timeWindowMinutes, boolean lookForLinked) {
		long result = 0;
		if( database==null ) return result;
		// Times are seconds since midnight. For 10:30 with a 15-minute window, tt is 37800, t1 is
		// 36900 ("10:15") and t2 is 38700 ("10:45"). Entrytime is compared as "HH:MM" text, so
		// both bounds must stay zero-padded.
		int tt = 3600* dive.hour + 60* dive.minute;
		int t1 = tt - (timeWindowMinutes*60);
		int t2 = tt + (timeWindowMinutes*60);
		sqlBuilder.setLength(0);
		sqlBuilder.append("DiverID").append("=").append(dive.diverId);
		sqlBuilder.append(" AND ").append("Divedate").append("='");
		appendPadded(sqlBuilder, dive.year, 4);
		sqlBuilder.append("-");
		appendPadded(sqlBuilder, dive.month+1, 2);
		sqlBuilder.append("-");
		appendPadded(sqlBuilder, dive.day, 2);
		sqlBuilder.append("'");

		sqlBuilder.append(" AND ").append("Entrytime").append(">='");
		appendPadded(sqlBuilder, t1/3600,2);
		sqlBuilder.append(":");
		appendPadded(sqlBuilder, (t1/60)%60,2);
		sqlBuilder.append("'");

		sqlBuilder.append(" AND ").append("Entrytime").append("<='");
		appendPadded(sqlBuilder, t2/3600,2);
		sqlBuilder.append(":");
		appendPadded(sqlBuilder, (t2/60)%60,2);
		sqlBuilder.append("'");

		// lookForLinked keeps only rows whose Status equals 2. Otherwise only rows with any other
		// Status are kept.
		if( lookForLinked ) sqlBuilder.append(" AND ").append("Status").append("=");
		else				sqlBuilder.append(" AND ").append("Status").append("!=");
		sqlBuilder.append(2);

		Cursor cursor = null;
		try {
			// Only the first matching row is used. The result stays 0 when nothing matches or the
			// query throws.
			cursor = database.query(table, idColumns, sqlBuilder.toString(), null, null, null, null);
			if( cursor.moveToNext() ) {
				result = cursor.getLong(cursor.getColumnIndex("ID"));
			}
			cursor.close();
		} catch(Exception ex) {
			if( cursor!=null ) cursor.close();
		}
		return result;
	}

	@Override
	public synchronized void saveDivers(Vector<DiveRecord2> divers) {
		if( divers==null ) return;
		SQLiteDatabase sqLiteDatabase = openDatabase2();
		if( sqLiteDatabase==null ) return;
		LogbookState.loading = true;
		LogbookState.getInstance().buddyList.reset();
		loadBuddies(sqLiteDatabase, divers);
		SuggestionCache.getInstance().sortBuddies();
		sqLiteDatabase.close();
		LogbookState.loading = false;
	}

	/**
	 * Same column mapping as loadPersonals for the shared fields. diveNumber 1 marks these records
	 * as buddies.
	 */
	public final void loadBuddies(SQLiteDatabase database, Vector<DiveRecord2> divers) {
		Cursor cursor = null;
		try {
			cursor = database.query("Buddy", null, null, null, null, null, null);
			while( cursor.moveToNext() ) {

				DiveRecord2 diver = new DiveRecord2();
				diver.diveNumber = 1;
				diver.timestamp = cursor.getLong(cursor.getColumnIndex("ID"));

				diver.name = cursor.getString(cursor.getColumnIndex("FirstName"));
				if( diver.name==null ) diver.name = "";
				diver.subtitle = cursor.getString(cursor.getColumnIndex("LastName"));
				if( diver.subtitle==null ) diver.subtitle = "";
				SuggestionCache.getInstance().addBuddy(diver.subtitle.equals("") ? diver.name : diver.name + " " + diver.subtitle, false);

				diver.code = cursor.getString(cursor.getColumnIndex("Street"));
				diver.region = cursor.getString(cursor.getColumnIndex("Zip"));
				diver.country = cursor.getString(cursor.getColumnIndex("City"));
				diver.area = cursor.getString(cursor.getColumnIndex("State"));
				diver.buddy = cursor.getString(cursor.getColumnIndex("Country"));
				diver.equipment = cursor.getString(cursor.getColumnIndex("Phone"));
				diver.suit = cursor.getString(cursor.getColumnIndex("Mobile"));
				diver.weather = cursor.getString(cursor.getColumnIndex("Email"));
				diver.current = cursor.getString(cursor.getColumnIndex("URL"));
				diver.dateString = cursor.getString(cursor.getColumnIndex("Birthdate"));
				try {
					diver.year = Integer.parseInt(PathUtil.getToken(diver.dateString,0, delimiters));
					diver.month = Integer.parseInt(PathUtil.getToken(diver.dateString,1, delimiters))-1;
					diver.day = Integer.parseInt(PathUtil.getToken(diver.dateString,2, delimiters));
					diver.updateDateString();
				}
				catch(Exception ex) { }
				diver.notes = cursor.getString(cursor.getColumnIndex("Comments"));

				try {
					byte[] bb = cursor.getBlob(cursor.getColumnIndex("tpMap"));
					int x = bb.length;
					if( bb!=null ) {
						diver.profile = new GeoPoint(bb, 0, true);
					}
				} catch(Exception ex) {
				}

				// Gives the row a UUID if it lacks one. The returned value is not used here.
				assignUuid(database, cursor.getString(cursor.getColumnIndex("UUID")),"Buddy",diver.timestamp);

				divers.add(diver);
				loadDiverPictures(database, diver);

				String picturePath = cursor.getString(cursor.getColumnIndex("PhotoPath"));
				if( picturePath!=null && !picturePath.equals("null") && !picturePath.equals("") ) {
					diver.gas = MediaIndex.findByPathSuffix(diver.tanks,picturePath);
				}
			}
			cursor.close();
		} catch(Exception ex) {
			if( cursor!=null ) cursor.close();
		}
	}

	@Override
	public long saveDiver(DiveRecord2 diver) {
		return saveDiverRow(diver, false);
	}

	@Override
	public long savePlaceId(Place place) {
		if( place==null ) return 0;
		SQLiteDatabase sqLiteDatabase = openDatabase2();
		if( sqLiteDatabase==null ) return 0;
		long id = 0;
		try {
			// An existing place is updated in place and the method returns 0. A new place is
			// inserted with its name only, gets the new row id, and updatePlace then fills the
			// other columns.
			if( rowExists(sqLiteDatabase,"Place",place.id) ) { // Check if the place exists
				updatePlace(sqLiteDatabase, place);
			} else {
				ContentValues values = new ContentValues();
				values.put("Place", place.site);
				long inserted = sqLiteDatabase.insert("Place", null, values);
				place.id = inserted;
				id = inserted;
				updatePlace(sqLiteDatabase, place);
			}
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}
		if( sqLiteDatabase!=null ) sqLiteDatabase.close();
		return id;
	}

	public final void updatePlace(SQLiteDatabase database, Place place) {
		if( database==null ) return;

		sqlBuilder.setLength(0);
		sqlBuilder.append("UPDATE ").append("Place").append(" SET ");
		// Same pattern as updateBuddy: Updated always comes first, and null text fields are left
		// unchanged.
		sqlBuilder.append("Updated").append("='").append(TimeUtil.formatIsoNow()).append("'");
		if( place.country!=null )	sqlBuilder.append(", ").append("Country").append("='").append(escapeQuotes(place.country)).append("'");
		if( place.site!=null )		sqlBuilder.append(", ").append("Place").append("='").append(escapeQuotes(place.site)).append("'");
		if( place.preferredMap!=null )	sqlBuilder.append(", ").append("MapPath").append("='").append(escapeQuotes(place.preferredMap)).append("'");

		// Numeric columns are always written, with no null check.
		sqlBuilder.append(", ").append("Type").append("=").append(place.type);
		if( place.notes!=null )		sqlBuilder.append(", ").append("Comments").append("='").append(escapeQuotes(place.notes)).append("'");
		sqlBuilder.append(", ").append("Rating").append("=").append(place.rating);
		sqlBuilder.append(", ").append("MaxDepth").append("=").append(place.maxDepth);
		sqlBuilder.append(", ").append("Water").append("=").append(place.water);
		if( place.waterName!=null )	sqlBuilder.append(", ").append("WaterName").append("='").append(escapeQuotes(place.waterName)).append("'");
		if( place.region!=null )	sqlBuilder.append(", ").append("Region").append("='").append(escapeQuotes(place.region)).append("'");
		if( place.difficulty!=null ) sqlBuilder.append(", ").append("Difficulty").append("='").append(escapeQuotes(place.difficulty)).append("'");

		sqlBuilder.append(", ").append("prefPicID").append("=");
		if( place.prefPic!=null ) {
			// A preferred picture whose lastModified is 0 is saved first. Whatever lastModified
			// then holds becomes prefPicID, and no picture writes 0.
			if( place.prefPic.lastModified==0 ) {
				savePictureRecord(database, 0, 0, place.id, 0, 0, place.prefPic, place.prefPic.path);
			}
			sqlBuilder.append( place.prefPic.lastModified );
		} else {
			sqlBuilder.append( 0 );
		}

		sqlBuilder.append(" WHERE ").append("ID").append("=").append(place.id);

		try {
			database.execSQL(sqlBuilder.toString());
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}


		sqlBuilder.setLength(0);
		sqlBuilder.append("UPDATE ").append("Place").append(" SET ");
		sqlBuilder.append("UUID").append("='");
		sqlBuilder.append(UUID.randomUUID().toString());
		sqlBuilder.append("' WHERE ").append("ID").append("=").append(place.id);
		sqlBuilder.append(" AND (").append("UUID").append(" IS NULL OR ").append("UUID").append(" = '');");
		try {
			database.execSQL(sqlBuilder.toString());
		} catch(SQLiteException ex) {
			ex.getMessage();
			ex.printStackTrace();
		}

		// The point is stored both as a blob in tp and as formatted Lat, Lon and Altitude text.
		// Both must be written so the two stay in step.
		if( place.tp!=null ) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("tp", place.tp.toBytes());
				sqlBuilder.setLength(0);
				sqlBuilder.append("ID").append("=").append(place.id);
				database.update("Place", cv, sqlBuilder.toString(), null);
			} catch(Exception ex) {

			}
			sqlBuilder.setLength(0);
			sqlBuilder.append("UPDATE ").append("Place").append(" SET ");
			sqlBuilder.append("Lat").append("='").append(escapeQuotes(Units.formatLatitudeFull(place.tp.latitude, 10, 2))).append("'");
			sqlBuilder.append(", ").append("Lon").append("='").append(escapeQuotes(Units.formatLongitudeFull(place.tp.longitude, 10, 2))).append("'");
			// Altitude is divided by 100 before storing, so 1250 is written as 12.5.
			sqlBuilder.append(", ").append("Altitude").append("='").append(place.tp.altitude/100.F).append("'");
			sqlBuilder.append(" WHERE ").append("ID").append("=").append(place.id);
			try {
				database.execSQL(sqlBuilder.toString());
			} catch(SQLiteException ex) {
				ex.getMessage();
				ex.printStackTrace();
			}
		}

		// Runs after every Place column, including the UUID, has been written.
		updateLogbookPlace(database, place);
	}
}
