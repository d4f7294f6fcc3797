/*
 * Stores divers, dives and dive profiles in one SQLite file whose static path is chosen when an
 * instance is constructed. If no file exists at that path, the bundled Demo.ddb asset is copied
 * there. Each public operation opens the file through openDatabase, which also creates any missing
 * tables. The operation then runs its queries and closes the database itself. The helpers
 * updateDive, insertDive, hasRow and hasDiveAt take an already-open database and leave closing it
 * to their caller.
 */
package app.dive;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.dive.computers.DiveComputerInterface;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

public class DiveDatabase  {
	public static String dbExtension =".ddb";
	public static String sqlExtension =".sql";
	/**
	 * Static and read by openDatabase, so every instance shares it, and each new instance
	 * reassigns it.
	 */
	public static String path;

	/**
	 * An ORDER BY clause that sorts case-insensitively by country, then by place.
	 */
	public static String sortOrder = "Country COLLATE NOCASE ASC, Place COLLATE NOCASE ASC";
	public static DiveDatabase instance=null;

	public static DiveDatabase getInstance() {
		if (instance==null) {
			instance = new AppInitializer();
		}
		return instance;
	}

	/**
	 * Holds the result of copyAsset at construction, which is false when a database file already
	 * existed.
	 */
	public boolean demoCopied=false;

	public DiveDatabase () {
		// A fallback under the log directory, kept if the package data directory cannot be looked
		// up.
		path = AppSettings.logDirPath+"DiveMate" + dbExtension;
		// Prefer the app's private data directory when it can be resolved
		PackageManager m = AppSettings.appContext.getPackageManager();
		String s = AppSettings.appContext.getPackageName();
		try {
			path = m.getPackageInfo(s, 0).applicationInfo.dataDir + "/DiveMate" + dbExtension ;
		} catch (Exception e1) {
		}

		// Copies the asset only when nothing exists at path yet, so an existing logbook is never
		// overwritten.
		demoCopied = copyAsset( "Demo.ddb", path);	
	}
	
	/**
	 * Returns false when dst already exists or the existence check throws. Otherwise it attempts
	 * the copy in 16 KB chunks and returns true after the attempt.
	 */
	public final boolean copyAsset(String src, String dst) {
		try {
			File file = new File(dst);
			if (file.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	    InputStream in = null;
	    FileOutputStream out = null;
	    try {
	    	in = AppSettings.appContext.getResources().getAssets().open(src);
	        if (in != null) {
	        	byte[] buff = new byte[16384];
	        	int len;
	        	out = new FileOutputStream(dst);
	        	while ((len = in.read(buff, 0, buff.length)) != -1){
	        		out.write(buff, 0, len);
	        	}
		        out.close();
		        // Clearing out after a successful close means that, if in.close throws, the catch
		        // block does not delete the completed copy.
		        out = null;
		        in.close();
	        }
	    } catch(Exception e) {
	    	if (out != null) {
	    		try { out.close(); } catch (Exception e2) { }
	    		// Removes a partial file; otherwise the next exists check would find it and skip
	    		// copying.
	    		new File(dst).delete();
	    	}
	    	if (in != null) {
	    		try { in.close(); } catch (Exception e2) { }
	    	}
	
	    }
	    return true;
	}  
	
	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			
		}
	}
	
	/**
	 * Reads the Profiles row whose id equals dive.id and decodes its blob into an int array.
	 */
	public String loadProfile(Dive dive) {
		int[] profile=null;
		if (dive==null) {
			return null;
		}
		
		SQLiteDatabase db = openDatabase();
		if (db==null) {
			return null;
		}
		try {
			Cursor cursor = db.query("Profiles", null,
				String.format("id=%d", 
					dive.id),	
							null, null, null, null);
			if (cursor.moveToNext()) {
				byte[] blob = cursor.getBlob(cursor.getColumnIndex("data"));
				// Each 4-byte sample takes one slot, with a zero added at each end. For example,
				// an 8-byte blob gives four slots: [0, s1, s2, 0].
				profile=new int[blob.length/4+2];
				profile[profile.length-1] = 0;
				profile[0] = 0;
				int row=0;
				// Little-endian 32-bit samples
				for (int i=0; i<blob.length; i+=4) {
					row++;
					// Assembles the sample from little-endian bytes, so 10 00 00 00 becomes 16;
					// masking with 0xFF keeps signed bytes from spreading sign bits.
					profile[row] = 
							((blob[i+3] & 0xFF)<<24) +
							((blob[i+2] & 0xFF)<<16) +
							((blob[i+1] & 0xFF)<<8) +
							((blob[i] & 0xFF));
				}
			}
			cursor.close();
		}
		catch (Exception e) {
		
		}
		// Reached after any query error too, because the catch swallows it.
		db.close();
		return null;
	}
	
	/**
	 * Appends one Dive per Dives row whose diverId equals diver.timestamp, in the given ORDER BY
	 * sort. Entries already in dives are kept.
	 */
	public void loadDives( DiveRecord2 diver, 
			Vector<Dive> dives, String  sort, String table ) {
		if (dives==null) {
			return;
		}
		Dive dive;
		SQLiteDatabase db = openDatabase();
		if (db==null) {
			return;
		}
		// Cleared only once the database has opened, so an open failure leaves galmeDex untouched.
		LogbookState.getInstance().galmeDex.clearAll();
		Cursor cursor = null;
		try {
			
			cursor = db.query("Dives", null,
				String.format("diverId=%d", diver.timestamp),	
							null, null, null, sort);
			byte[] blob;
			while (cursor.moveToNext()) {
				dive = new Dive(diver, false,false);
				dive.id = cursor.getLong(cursor.getColumnIndex("id"));
				dive.diverId = cursor.getInt(cursor.getColumnIndex("diverId"));
				dive.rating = cursor.getInt(cursor.getColumnIndex("rating"));
				dive.notes = cursor.getString(cursor.getColumnIndex("notes"));
				dive.number = cursor.getInt(cursor.getColumnIndex("number"));
				dive.date = cursor.getString(cursor.getColumnIndex("date"));
				dive.time = cursor.getString(cursor.getColumnIndex("time"));
				dive.ticks = cursor.getInt(cursor.getColumnIndex("ticks"));
				dive.site = cursor.getString(cursor.getColumnIndex("site"));
				dive.country = cursor.getString(cursor.getColumnIndex("country"));
				blob = cursor.getBlob(cursor.getColumnIndex("tp"));
				if (blob!=null) {
					int len = blob.length;
					// The blob is decoded from offset 0; a NULL tp column leaves dive.tp unset.
					dive.tp = new GeoPoint(blob,0);
				}
				dive.maxDepth = cursor.getFloat(cursor.getColumnIndex("maxDepth"));
				dive.tempBottom = cursor.getInt(cursor.getColumnIndex("tempBottom"));
				dives.add(dive);
			}
			cursor.close();
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
		}
		db.close();
	}
	
	// Doubles single quotes so text can be embedded in an SQL string literal
	private static String escape(String value) {
		// Passes null through unchanged; for example, Devil's Hole becomes Devil''s Hole.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Rewrites every column of the Dives rows with the dive's id. Null text fields are left out of
	 * SET, so those columns keep their stored values. Numeric fields are always written.
	 */
	public final void updateDive(SQLiteDatabase db, DiveRecord dive) {
		String sql="";	
		if (db==null) {
			return;
		}
		sql=	"UPDATE Dives SET "+sql;
		sql+=	String.format("id=%d", dive.id);
		sql+=	", ";
		sql+=	String.format("diverId=%d", dive.diverId);
		sql+=	", ";
		sql+=	String.format("rating=%d", dive.rating);
		if (dive.notes!=null) {
			sql+=	", ";
			sql+=	String.format("notes='%s'", escape(dive.notes));
		}
		sql+=	", ";
		sql+=	String.format("number=%d", dive.number);
		if (dive.date!=null) {
			sql+=	", ";
			sql+=	String.format("date='%s'", escape(dive.date));
		}
		if (dive.time!=null) {
			sql+=	", ";
			sql+=	String.format("time='%s'", escape(dive.time));
		}
		sql+=	", ";
		sql+=	String.format("ticks=%d", dive.ticks);
		if (dive.site!=null) {
			sql+=	", ";
			sql+=	String.format("site='%s'", escape(dive.site));
		}
		if (dive.country!=null) {
			sql+=	", ";
			sql+=	String.format("country='%s'", escape(dive.country));
		}
		sql+=	", ";
		// Locale.ENGLISH forces a '.' decimal separator; in a comma locale, 12.5 would print as
		// 12,5 and split the SET list.
		sql+=	String.format(Locale.ENGLISH,"maxDepth=%f", dive.maxDepth);
		sql+=	", ";
		// The cast gives %d an integer, dropping any fractional part.
		sql+=	String.format("tempBottom=%d", (int) dive.tempBottom);
		sql+=	String.format(" WHERE id=%d" , dive.id);
		try {
			db.execSQL(sql);
		}
		catch (SQLiteException e) {
			String msg=e.getMessage();
			e.printStackTrace();
		}
		
        // tp is stored through ContentValues so the bytes are bound as a BLOB instead of being
        // embedded in the SQL text; a failure here is ignored.
        if(dive instanceof Dive){
    		Dive iDive= (Dive)dive;
    		if(iDive.tp!=null){
    			try{
    				ContentValues val=new ContentValues();
    				val.put("tp",iDive.tp.toBytes());
    				db.update("Dives", val, String.format("id=%d", dive.id),null);
    			} catch (Exception e) {}
    		}
        }
	}
	
	public synchronized void saveDivers( Vector<DiveRecord2> divers) {
	}
	
	
	/**
	 * Delegates with overwrite set to true.
	 */
	public long saveDiver(DiveRecord2 diver) {
		return saveDiverRow(diver,true);
	}
	
	/**
	 * True when at least one row of the table has this id. A null database or a failed query gives
	 * false.
	 */
	public final boolean hasRow(SQLiteDatabase db, String table, long id) {
		boolean has=false;
		if (db==null) {
			return has;
		}
		String[] fieldNames = {"id"};
		String whereClause  = String.format("id=%d", id);
		try {
			Cursor cursor = db.query(table, fieldNames, whereClause, null,null,null,null);
			has = cursor.moveToNext();
			cursor.close();	
		}
		catch (Exception e) {
			
		}
		
		return(has);
	}
	
	/**
	 * Matches date and time as exact strings, quoting both after escaping.
	 */
	public final boolean hasDiveAt(SQLiteDatabase db, String table, String date, String time) {
		boolean has=false;
		if (db==null) {
			return has;
		}
		String whereClause  = String.format("date='%s' AND time='%s'", escape(date), escape(time));
		try {
			Cursor cursor = db.query(table, null, whereClause, null,null,null,null);
			has = cursor.moveToNext();
			cursor.close();
		}
		catch (Exception e) {	
		}	
		return(has);
	}
	
	/**
	 * With no dive computer, the row is keyed by id: an existing row is updated and a missing one
	 * is inserted.
	 */
	public int saveDive(DiveRecord dive) {
		return upsertDive(dive, false,null,false);
	}
	
	// Returns 1 when the dive was inserted, 2 when it was updated, 0 otherwise.
	// With a dive computer, dives already stored at the same date and time are skipped.
	public int upsertDive(DiveRecord dive, boolean option, DiveComputerInterface computer, boolean extraOption) {
		int result = 0;
		if (dive==null) {
			return 0;
		}
		SQLiteDatabase db = openDatabase();
		if (db==null) {
			return 0;
		}
		try {
			// Without a computer, rows are matched by id; with one, they are matched by date and
			// time, so a dive read again from a computer with a new id still counts as stored, and
			// 0 is returned.
			if (computer==null) {
				if (hasRow(db, "Dives", dive.id)) {
					result = 2;
					updateDive(db, dive);
				} else {
					result = 1;
					insertDive(db, dive);
				}
			} else if (!hasDiveAt(db, "Dives", dive.date, dive.time)) {
				result = 1;
				insertDive(db, dive);
			}
		}
		catch (SQLiteException e) {
			String msg = e.getMessage();
			e.printStackTrace();
		}
		if (db!=null) {
			db.close();
		}
		return result;
	}
	
	/**
	 * Opens or creates the file at path for reading and writing and makes sure the three tables
	 * exist. Returns null when the open fails. A failed table creation is only logged, and the
	 * open database is still returned for the caller to close.
	 */
	public final SQLiteDatabase openDatabase() {
		SQLiteDatabase db;
		db=null;
		try {
			db = SQLiteDatabase.openDatabase(app.dive.DiveDatabase.path, null, 
					SQLiteDatabase.NO_LOCALIZED_COLLATORS |
					SQLiteDatabase.CREATE_IF_NECESSARY |
					SQLiteDatabase.OPEN_READWRITE);
		}
		catch (SQLiteException e) {
			String msg = e.getMessage();
			e.printStackTrace();
		}
		if (db!=null) {
			try {
				// None of the tables declares a key, so id uniqueness in Dives rests on upsertDive
				// checking hasRow first.
				db.execSQL("CREATE TABLE IF NOT EXISTS Divers   ("+
							"id INTEGER, "+
							"name TEXT, "+
							"diveComputer TEXT, "+
							"numberDives INTEGER, "+
							"organization TEXT, "+
							"organizationNumber TEXT, "+
							"emergencyContact TEXT, "+
							"emergencyContactNumber TEXT, "+
							"emergencyMessage TEXT);");
				db.execSQL("CREATE TABLE IF NOT EXISTS Dives    ("+
						"id INTEGER, "+
						"diverId INTEGER, "+
						"rating INTEGER, "+
						"notes TEXT, "+
						"number INTEGER, "+
						"date TEXT, "+
						"time TEXT, "+
						"ticks INTEGER, "+
						"site TEXT, "+
						"country TEXT, "+
						"tp BLOB, "+
						"maxDepth REAL, "+
						"tempBottom INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS Profiles ("+
						"id INTEGER, "+
						"data BLOB);");
				
				} catch (SQLiteException e) {
					String msg = e.getMessage();
					e.printStackTrace();
			}
		}		
		return db;		
	}
	
	/**
	 * Writes one Dives row, storing null text fields as empty strings. A SQLiteException from
	 * execSQL propagates to the caller, and the caller keeps ownership of db.
	 */
	public final void insertDive(SQLiteDatabase db, DiveRecord dive) {
		String sql="INSERT INTO Dives (id, diverId, "+
				   "rating, notes, number, date, time, ticks, "+
				   "site, country, maxDepth, tempBottom)";
		sql += String.format(Locale.ENGLISH," VALUES (%d, %d, "+
				 "     %d,    '%s', "+
				 " %d,     '%s', '%s', %d, "+
				 "   '%s', '%s',   %f,      %d );", 
				dive.id, dive.diverId,
				dive.rating, (dive.notes==null)?"":escape(dive.notes),
				dive.number, (dive.date==null)?"":escape(dive.date), 
							 (dive.time==null)?"":escape(dive.time), dive.ticks, 
				(dive.site==null)?"":escape(dive.site), 
				(dive.country==null)?"":escape(dive.country), 
							 dive.maxDepth, (int) dive.tempBottom	);
        db.execSQL(sql);
        // When tp is null, toBytes throws inside this try, so the row keeps a NULL tp.
        if(dive instanceof Dive){
    		Dive iDive= (Dive)dive;
    			try{
    				ContentValues val=new ContentValues();
    				val.put("tp",iDive.tp.toBytes());
    				db.update("Dives", val, String.format("id=%d", dive.id),null);
    			} catch (Exception e) {
    			}
        }
	}
	
	/**
	 * Deletes the Divers row keyed by diver.timestamp, the same value that loadDives matches
	 * against diverId. Rows in Dives are not touched.
	 */
	public void deleteDiver( DiveRecord2 diver) {
		SQLiteDatabase db = openDatabase();
		if (db==null) {
			return;
		}
		try {
			db.execSQL(String.format("DELETE FROM Divers WHERE id=%d", diver.timestamp));		
		}
		catch (SQLiteException e) {
			String msg = e.getMessage();
			e.printStackTrace();
		}
		db.close();
	}
	
	/**
	 * Deletes only the Dives row; a Profiles row with the same id stays.
	 */
	public void deleteDive( Dive dive) {
		SQLiteDatabase db = openDatabase();
		if (db==null) {
			return;
		}
		try {
			db.execSQL(String.format("DELETE FROM Dives WHERE id=%d", dive.id));		
		}
		catch (SQLiteException e) {
			String msg = e.getMessage();
			e.printStackTrace();
		}
		db.close();
	}

	public boolean exportDiveTo( String file, Dive dive) {	
		return false;	
	}
	
	public boolean exportDiverTo(String dive, String table, DiveRecord2 diver) {
		return false;
	}
	
	public synchronized void exportDives( DiveRecord2 diver, 
								   Vector<EquipmentItem> gear, 
								   String table, String sort) {
		
	}
	
	public void selectDive(long id) {
		
	}
	
	public boolean runStatement(String dbPath, int tableIndex, String[] columns) {
		return false;
	}
	
	public long saveDiverRow( DiveRecord2 diver, boolean overwrite) {
		return 0L;
	}
	
	
	public void deleteDiverById(long id) {
		
	}
	
	public String getDiveTime( Dive dive) {
		return null;
	}
	
	public int checkDiver( DiveRecord2 diver, DateTime date) {
		return 0;
	}
	
	public void storeDivers( Vector<DiveRecord2> divers) {
		
	}
	
	public void savePlace( Place place) {
		
	}
	
	public long savePlaceId( Place place) {
		return 0;
	}
	
	public void savePlaceNamed(Place place, String iso) {
		
	}
	
	public String getDiveSummary( Dive dive) {
		return null;
	}
		
	public void close() {
		
	}

	public boolean queryDives(String ab, String bc, String cd, String[] sl, 
			String order, String[] keywords, DiveRecord2 diver, boolean fav, boolean atLevel) {
		
		return false;
	}
	
	public boolean executeSql(String iField, String[] diveId) {
		return false;
	}
	
	public boolean executeSqlFlagged(String iField, String[] diveId, boolean isString) {
		return false;
	}
	
	public int getDiveStatus(DiveRecord dive) {
		return 0;
	}
	
	public int getSegmentCount(EquipmentItem item) {
		return 0;
	}
	
	public void importDives(String importList, String path, boolean isInternal) {
		
	}
	
	public void importPlaces(ArrayList<Place> places, String region, String placesBy, boolean isInternal) {
		
	}
	
	public void exportSelected(TreeSet<DiveRecord> dives, DiveComputerInterface dc, ProgressListener listener) {
		
	}
	
	public long getLastDiveId(long lastDiverId, long now) {
		return 0;
	}
	
	public long findDiverId( String diver) {
		return 0L;
	}
	
	public long addDiveSummary(long lastDiverId, long diveId, long diveSeconds, 
			 long sampleRate, long maxDepth, Entry cylHist, String containerId) {
		return 0;
	}
	
	public long addRecord(SQLiteDatabase db, String where, String field, String label, String owner) {
		return 0;
		
	}
	
	public String getDiveSite( Dive dive) {
		return null;
	}
	
	public String getDiveDate( Dive dive) {
		return null;
	}
	
	public String getDiveCountry( Dive dive) {
		return null;
	}
	
	public String getPlaceName( Place place) {
		return null;
	}
	
		
	public String getDiverName( DiveRecord2 diver) {
		return null;
	}

	public void reset() {
		
	}


}
