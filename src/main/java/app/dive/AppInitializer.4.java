package app.dive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.dialogs.ActionModeManager;
import app.alvezo.PathUtil;
import app.alvezo.TimeUtil;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import java.util.Collections;
import java.util.UUID;
import java.util.Vector;

/**
 * Reads and writes divers, equipment, tanks, pictures and places in the DiveMate SQLite database.
 */
public class AppInitializer extends DiveDatabase {
    /**
     * Separators accepted between the year, month and day fields of stored dates, so "2-7-15",
     * "2/7/15" and "2.7.15" split the same way.
     */
    public static final  String [] waterTypes={"Surface","Waves"};
    public static final char [] delimiters={' ','-','/','\\','=','.',':',',',';'};
    /**
     * Single-column projection used by getDiveSummary.
     */
    public static final String [] uuidColumn={"UUID"};
    /**
     * Comparator that sets the final order of a dive's tanks after loadTanks reads them.
     */
    public static final TankComparator instanceLock=new TankComparator();
	/**
	 * Index 3 must stay "Brevets"; updatePersonal inserts new brevet rows through tableNames[3].
	 */
	public String [] tableNames={"Pictures","Personal","Buddy","Brevets",
			"Place","Equipment","Shop","Logbook","Divetype","Tank","DBInfo"};
	/**
	 * Shared scratch buffer for SQL text. Each method here resets it with setLength(0) before
	 * building.
	 */
	public StringBuilder sqlBuilder=new StringBuilder();
	public StringBuilder tempBuilder=new StringBuilder();

    @Override
    public synchronized void exportDives( DiveRecord2 record, Vector<EquipmentItem>dives,String where,String selecer) {
	 
   if((dives==null)||(record==null))
		   return;
     SQLiteDatabase  db= openDatabase2();
	if(db == null)
		return;

	// Stays true for the whole read and is cleared only after the database is closed.
	LogbookState.tempFlag=true;
    Cursor cursor = null;
    try {
    if(selecer!=null) {
    // The search text is bound as a LIKE argument, so any % or _ it contains also acts as a
    // wildcard.
    String pattern = "%" + selecer + "%";
    cursor=    db.rawQuery(String.format("SELECT * FROM Equipment WHERE DiverID=%d AND (" +
            "Divedate LIKE ? OR Entrytime LIKE ? OR Comments LIKE ? " +
            "OR Country LIKE ? OR Place LIKE ? OR Weather LIKE ? OR Divesuit LIKE ?)",record.timestamp),
            new String[]{pattern,pattern,pattern,pattern,pattern,pattern,pattern});
    }else {
        // A where holding "SELECT" is run as a complete query, with [DIVER_ID] replaced by the
        // diver id. Any other value is passed as the ORDER BY clause.
        if ((where != null) && where.contains("SELECT")) {
            where = where.replace("[DIVER_ID]", Long.toString(record.timestamp));
            cursor = db.rawQuery(where, null);
        } else {
            sqlBuilder.setLength(0);
            sqlBuilder.append("DiverID=");
            sqlBuilder.append(record.timestamp);
            cursor = db.query("Equipment", null, sqlBuilder.toString(), null, null, null, where);
        }
    }

  	while (cursor.moveToNext()) {

  		EquipmentItem dive = new EquipmentItem( record,false);
  		dive.serverId = cursor.getLong(cursor.getColumnIndex("ID"));
		dive.parentId = record.timestamp;

		dive.type = cursor.getString(cursor.getColumnIndex("Category"));

  		// Rows whose Category equals SET_MARKER are flagged as sets.
  		if((dive.type!=null)&&(dive.type.equals(EquipmentItem.SET_MARKER))){
  			dive.setTypeSet();
		}

  		String date;
        dive.displayName=cursor.getString(cursor.getColumnIndex("Name"));
		dive.manufacturer=cursor.getString(cursor.getColumnIndex("Manufacturer"));
		dive.model=cursor.getString(cursor.getColumnIndex("Object"));
		dive.code=cursor.getString(cursor.getColumnIndex("Serial"));

		// dates are stored as year-month-day; the month is kept zero-based
		date=cursor.getString(cursor.getColumnIndex("DateP"));
		try{
		// Field 0 goes to purchaseDates, field 1 minus one to expiryDates, and field 2 to
		// serviceDates; a stored 7 becomes 6. On a parse failure the rest of this slot keeps its
		// old values and updateTankText is skipped.
		dive.purchaseDates[0] = Integer.parseInt( PathUtil.splitField(date,0,delimiters));
		dive.expiryDates[0] = Integer.parseInt( PathUtil.splitField(date,1,delimiters))-1;
		dive.serviceDates[0] = Integer.parseInt( PathUtil.splitField(date,2,delimiters));
		dive.updateTankText(0);
		}catch (Exception e){

		}
		date=cursor.getString(cursor.getColumnIndex("DateR"));
		try{
		dive.purchaseDates[1] = Integer.parseInt( PathUtil.splitField(date,0,delimiters));
		dive.expiryDates[1] = Integer.parseInt( PathUtil.splitField(date,1,delimiters))-1;
		dive.serviceDates[1] = Integer.parseInt( PathUtil.splitField(date,2,delimiters));
		dive.updateTankText(1);
		}catch (Exception e){
 		}

		date=cursor.getString(cursor.getColumnIndex("DateRN"));
		try{
		dive.purchaseDates[2] = Integer.parseInt( PathUtil.splitField(date,0,delimiters));
		dive.expiryDates[2] = Integer.parseInt( PathUtil.splitField(date,1,delimiters))-1;
		dive.serviceDates[2] = Integer.parseInt( PathUtil.splitField(date,2,delimiters));
		dive.updateTankText(2);
		}catch (Exception e){

 		}

		dive.entries = cursor.getString(cursor.getColumnIndex("Shop"));

		dive.price = cursor.getString(cursor.getColumnIndex("Price"));
		dive.info = cursor.getString(cursor.getColumnIndex("Info"));
		dive.flags = cursor.getInt(cursor.getColumnIndex("Inactive"));
dive.weight = cursor.getFloat(cursor.getColumnIndex("Weight"));
dive.count = cursor.getInt(cursor.getColumnIndex("RevInt"));
		dive.typeCode = cursor.getInt(cursor.getColumnIndex("TypeID"));
		dive.volume = cursor.getFloat(cursor.getColumnIndex("Val1"));
		dive.pressure = cursor.getFloat(cursor.getColumnIndex("Val2"));
		dive.gasType = cursor.getInt(cursor.getColumnIndex("Val3"));
		dive.title = cursor.getString(cursor.getColumnIndex("Comments"));

		// Called for every row with its stored UUID, which may be null.
		assignUuid( db, cursor.getString(cursor.getColumnIndex("UUID")),"Equipment",dive.serverId);

  		dives.add(dive);
		// When several rows have type 17, the last one read sets the record's site and name.
		if(dive.typeCode == 17) {
			record.site = dive;
			record.setName(dive.manufacturer, dive.model);
		}


		// Pictures must be loaded first, because the preferred thumbnail is looked up among them.
		loadPictures(db,dive);
		long thumbId=cursor.getLong(cursor.getColumnIndex("prefPicID"));
		dive.detail=MediaIndex.findByIdentifier(dive.pictures,thumbId);

	  }
  		
	} catch (Exception e) {

	} finally {
		if (cursor != null) {
			cursor.close();
		}	
	}
	
	db.close();
	LogbookState.tempFlag=false;
	}

    /**
     * Only acts when pe.diveNumber is 0. Brevets are saved, pending deletions are applied, and
     * then the Personal row pe.timestamp is updated.
     */
    public final void updatePersonal(SQLiteDatabase db, DiveRecord2 pe) {
    	if(db==null)
    		return;
    if(pe.diveNumber==0) {
        for(int i=0;i < pe.samples.size();i++){
            DiveInfo upd = pe.samples.get(i);
			// Renumbers brevets 1-based in list order.
			upd.diveNumber=i+1;
            // A timestamp of 0 marks a brevet with no row yet. The new row id is stored before
            // updateBrevet writes the content.
            if(upd.timestamp==0){
                ContentValues cv = new ContentValues();
                cv.put("Updated",TimeUtil.formatIsoNow());
                upd.timestamp = db.insert(tableNames[3],null,cv);
            }
            updateBrevet(db,pe,upd);
        }
        for(int i=0;i < pe.events.size();i++){
            DiveInfo upd = pe.events.get(i);
            try {
                db.execSQL(String.format("DELETE FROM Brevets WHERE ID=%d", upd.timestamp));
            }catch (SQLiteException e){
                e.getMessage();
                e.printStackTrace();
            }
        }
		// Cleared so that a later call does not delete the same rows again.
		pe.events.clear();

		sqlBuilder.setLength(0);
        sqlBuilder.append("UPDATE Personal SET ");
        sqlBuilder.append("Updated='").append(TimeUtil.formatIsoNow()).append("'");

        // Only non-null fields are written, and null leaves the column unchanged. PhotoPath and
        // syncCfg are always written.
        if(pe.name!=null){
            sqlBuilder.append( ", FirstName='").append(escapeQuotes(pe.name)).append("'");
        }
        if(pe.subtitle!=null){
            sqlBuilder.append( ", LastName='").append(escapeQuotes(pe.subtitle)).append("'");
        }
        if(pe.visibility!=null){
            sqlBuilder.append( ", diviacToken='").append(escapeQuotes(pe.visibility)).append("'");
        }
        if(pe.tag!=null){
            sqlBuilder.append( ", DCSerialNo='").append(escapeQuotes(pe.tag)).append("'");
        }
        if(pe.code!=null){
            sqlBuilder.append(", Street='").append(escapeQuotes(pe.code)).append("'");
        }
        if(pe.region!=null){
            sqlBuilder.append(", Zip='").append(escapeQuotes(pe.region)).append("'");
        }
        if(pe.country!=null){
            sqlBuilder.append(", City='").append(escapeQuotes(pe.country)).append("'");
        }
        if(pe.area!=null){
            sqlBuilder.append( ", State='").append(escapeQuotes(pe.area)).append("'");
        }
        if(pe.buddy!=null){
            sqlBuilder.append( ", Country='").append(escapeQuotes(pe.buddy)).append("'");
        }

        if(pe.equipment!=null){
            sqlBuilder.append( ", Phone='").append(escapeQuotes(pe.equipment)).append("'");
        }

        if(pe.suit!=null){
            sqlBuilder.append( ", Mobile='").append(escapeQuotes(pe.suit)).append("'");
        }
        if(pe.weather!=null){
            sqlBuilder.append( ", Email='").append(escapeQuotes(pe.weather)).append("'");
        }
        if(pe.current!=null){
            sqlBuilder.append( ", URL='").append(escapeQuotes(pe.current)).append("'");
        }

        if(pe.dateString!=null){
            sqlBuilder.append( ", Birthdate='");
            appendPadded(sqlBuilder,pe.year,4);
            sqlBuilder.append("-");
            // Months outside 0..11 are saved as January, then shifted to 1-based: 11 becomes "12"
            // and -1 becomes "01". Days outside 1..31 become "01".
            int m=pe.month;
            if((m<0)||(m>11))
            	m=0;
            m++;
            appendPadded(sqlBuilder,m,2);
            sqlBuilder.append("-");
            int d=pe.day;
            if((d<1)||(d>31))
                d=1;
            appendPadded(sqlBuilder,d,2);
            sqlBuilder.append("'");
        }
        if(pe.comment!=null){
            sqlBuilder.append( ", Bloodgroup='").append(escapeQuotes(pe.comment)).append("'");
        }
        if(pe.notes!=null){
            sqlBuilder.append( ", Comments='").append(escapeQuotes(pe.notes)).append("'");
        }
        if(pe.boat!=null){
            sqlBuilder.append( ", EmergContact='").append(escapeQuotes(pe.boat)).append("'");
        }
        if(pe.guide!=null){
            sqlBuilder.append( ", EmergContactNumber='").append(escapeQuotes(pe.guide)).append("'");
        }

        if(pe.operator!=null){
            sqlBuilder.append( ", EmergMessage='").append(escapeQuotes(pe.operator)).append("'");
        }

        if(pe.partner!=null){
            sqlBuilder.append( ", EmergEmail='").append(escapeQuotes(pe.partner)).append("'");
        }
        if(pe.location!=null){
            sqlBuilder.append(", DiveInsurance='").append(escapeQuotes(pe.location)).append("'");
        }
        sqlBuilder.append(", PhotoPath='");
        Thumbnail photo = pe.gas;
		if(photo!=null)
            sqlBuilder.append(escapeQuotes(photo.path));
		sqlBuilder.append("'");
        sqlBuilder.append(", syncCfg=").append(pe.repetitiveCount);

		sqlBuilder.append(" WHERE ID=").append(pe.timestamp);
        try {
            db.execSQL(sqlBuilder.toString());
        }catch (SQLiteException e){
            e.getMessage();
            e.printStackTrace();
        }
        sqlBuilder.setLength(0);
        // Gives the row a random UUID only when it has none, so an existing UUID is kept.
        sqlBuilder.append("UPDATE Personal SET UUID='").append(UUID.randomUUID().toString()).append("'");
        sqlBuilder.append(" WHERE ID=").append(pe.timestamp).append(" AND (UUID IS NULL OR UUID = '');");

        try {
            db.execSQL(sqlBuilder.toString());
        }catch (SQLiteException e){
            e.getMessage();
            e.printStackTrace();
        }

		if(pe.profile!=null){
			try{
			ContentValues cv = new ContentValues();
			cv.put("tpMap",pe.profile.encode());
	sqlBuilder.setLength(0);
	sqlBuilder.append("ID=").append(pe.timestamp);
				db.update("Personal",cv,sqlBuilder.toString(),null);
			}catch (Exception e){
			}
		}
 
		}
	}

    /**
     * Replaces record.tanks only if at least one Tank row exists for record.id. With no rows the
     * current list is left as it is.
     */
    public final void loadTanks(SQLiteDatabase db, Dive record) {
      if((record==null)||(db==null))
    		  return;
		Cursor cursor = null;
		
		try {
    sqlBuilder.setLength(0);
    sqlBuilder.append("LogID=").append(record.id);
    cursor=  db.query("Tank", null, sqlBuilder.toString(), null, null, null, null);
    if(cursor.moveToNext()) {
        record.tanks.clear();
      do {
          TankInfo tank = new TankLabelFormatter();
          tank.startTime =  cursor.getLong(cursor.getColumnIndex("ID"));
          tank.note =  cursor.getString(cursor.getColumnIndex("Name"));
          tank.count =  cursor.getInt(cursor.getColumnIndex("TankID"));
          tank.startPressure =  cursor.getFloat(cursor.getColumnIndex("PresS"));
          tank.endPressure =  cursor.getFloat(cursor.getColumnIndex("PresE"));
          tank.setWorkingPressure(cursor.getFloat(cursor.getColumnIndex("PresW")),false);
          tank.oxygenPercent =  cursor.getFloat(cursor.getColumnIndex("O2"));
          tank.heliumPercent =  cursor.getFloat(cursor.getColumnIndex("He"));
          tank.gasMixIndex =  cursor.getInt(cursor.getColumnIndex("Tanktype"));
          tank.volume =  cursor.getFloat(cursor.getColumnIndex("Tanksize"));
          tank.tankConfig =  cursor.getInt(cursor.getColumnIndex("SupplyType"));
          // Any SupplyType of 10 or more is read as 4.
          if(tank.tankConfig>=10){
			  tank.tankConfig=4;
		  }
        tank.tankApplication =  cursor.getInt(cursor.getColumnIndex("DivePhase"));
        tank.tankStatus =  cursor.getInt(cursor.getColumnIndex("BreathingTime"));
        tank.heliumStart =  cursor.getFloat(cursor.getColumnIndex("Weight"));
        record.tanks.add(tank);
        // a missing working pressure falls back to 206.844
        if(tank.getWorkingPressure()==0){
            tank.setWorkingPressure(206.844f,false);
        }
        // A mix index outside 0..3 falls back to 0.
        if((tank.gasMixIndex<0)||(tank.gasMixIndex>3))
            tank.gasMixIndex=0;

        // The query text in sqlBuilder is no longer needed here, so the buffer may be reused.
        tank.writeLabel(sqlBuilder);

		  assignUuid( db, cursor.getString(cursor.getColumnIndex("UUID")),"Tank",tank.startTime);
      }while (cursor.moveToNext());

    }
		cursor.close();

 		// Sorting runs only after every row has loaded. An exception leaves a partial, unsorted
 		// list.
 		Collections.sort(record.tanks, instanceLock);
 
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			
		}
		
	}

	@Override
	public void close() {

		final SQLiteDatabase db = openDatabase2();
		if(db == null)
			return;

		final String columns[] = {"ID",  "PlaceID"};

		// The count is reset first so it reflects only this pass.
		ActionModeManager.getInstance().resetCount();
		for(int i=0;i<LogbookState.getInstance().siteList.size();i++) {
			Place shop = LogbookState.getInstance().siteList.get(i);
			Cursor cursor = null;
			try {
				cursor = db.query("Logbook", columns, String.format("PlaceID=%d", shop.id), null, null, null, null);
				// a place no logbook entry refers to is marked as selected
				shop.selected = !cursor.moveToNext();
				if(shop.selected )
					ActionModeManager.getInstance().addSelection(0x20000,1);
				cursor.close();
			} catch (SQLiteException e) {
					if (cursor != null) {
						cursor.close();
					}
			}

			}
		
		if(db!=null)
		db.close();
	}

	@Override
	public String getDiveSummary(Dive dive) {

		SQLiteDatabase db = openDatabase2();
		String uuid=null;
	if(db!=null) {

		Cursor cursor = null;

		try {

			sqlBuilder.setLength(0);
			sqlBuilder.append("ID=").append(dive.id);
			cursor = db.query("Logbook", uuidColumn, sqlBuilder.toString(), null, null, null, null);

			if (cursor.moveToNext()) {

				uuid = cursor.getString(cursor.getColumnIndex("UUID"));

			}

			cursor.close();

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			
		}
		db.close();
	}
		return uuid;
	}




	public final long lastInsertRowId(SQLiteDatabase db,String tableName){

		// last_insert_rowid() belongs to the connection, not to tableName. The FROM only sets the
		// row count, so an empty table returns 0.
		Cursor c=db.rawQuery("SELECT last_insert_rowid() FROM " + tableName, null);
		long value=0;
		c.moveToFirst();
		if(c.moveToFirst()){
			value=c.getLong(0);
		}
		c.close();

		return value;
	}

	/**
	 * Pictures are appended to shop.pictures, which is created only when a row exists. The
	 * comparator decides the final order.
	 */
	public final void loadPlacePictures(SQLiteDatabase db, Place shop) {
		if((shop==null)||(db==null))
			return;
	Cursor cursor = null;

		try {
	sqlBuilder.setLength(0);
	sqlBuilder.append("PlaceID=").append(shop.id);
	cursor = db.query("Pictures", null, sqlBuilder.toString(), null, null, null, "SortOrd ASC");
	while(cursor.moveToNext()) {
		if(shop.pictures==null) {
			shop.pictures=new  Vector<Thumbnail>();
		}
		Thumbnail su=new Thumbnail();
		su.lastModified = cursor.getLong(cursor.getColumnIndex("ID"));
		su.path = cursor.getString(cursor.getColumnIndex("Path"));
		su.userComment =cursor.getString(cursor.getColumnIndex("Description"));
		shop.pictures.add(su);

assignUuid( db, cursor.getString(cursor.getColumnIndex("UUID")),"Pictures", su.lastModified);
	
	}

		cursor.close();
  		Collections.sort(shop.pictures, DiveCommonActivity.pictureComparator);
		} catch (Exception e) {
						if (cursor != null) {
				cursor.close();
			}
			
		}
		
	}
	
	public final void loadDiverPictures(SQLiteDatabase db, DiveRecord2 diver) {
		if((diver==null)||(db==null))
			return;
	Cursor cursor = null;

		try {
	sqlBuilder.setLength(0);
	// The diver proper (diveNumber 0) owns pictures by DiverID, and anyone else by BuddyID.
	sqlBuilder.append((diver.diveNumber==0)?"DiverID=":"BuddyID=").append(diver.timestamp);
	cursor = db.query("Pictures", null, sqlBuilder.toString(), null, null, null, "SortOrd ASC");
	while(cursor.moveToNext()) {
		// Pictures are kept in diver.tanks. The list is created on the first row and is never
		// cleared, so rows are appended to it.
		if(diver.tanks==null) {
			diver.tanks=new  Vector<Thumbnail>();
		}
		Thumbnail su=new Thumbnail();
		su.lastModified = cursor.getLong(cursor.getColumnIndex("ID"));
		su.path = cursor.getString(cursor.getColumnIndex("Path"));
		su.userComment =cursor.getString(cursor.getColumnIndex("Description"));
		diver.tanks.add(su);

	assignUuid( db, cursor.getString(cursor.getColumnIndex("UUID")),"Pictures", su.lastModified);

	}

		cursor.close();

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}

		}

	}


}
