package app.dive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import app.dive.settings.AppSettings;
import app.alvezo.TimeUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Imports the tables of another logbook database into the app database.
 */
public class AppInitializer extends DiveDatabase {

	public static final String[] surfaceConditions = {"Surface", "Waves"};
	public static int uploadCount = 0;
	public static int insertCount = 0;
	public static int updateCount = 0;
	public static int skipCount = 0;

	public static final String[] idColumns = new String[]{
		"ID",
	};
	
	public String[] tableNames = {
			"Pictures",
			"Personal",
			"Buddy",
			"Brevets",
			"Place",
			"Equipment",
			"Shop",
			"Logbook",
			"Divetype",
			"Tank",
			"DBInfo"
	};
	public long buddyId = 0;
	
	public StringBuilder messageBuilder = new StringBuilder();
	
	/**
	 * Imports the tables of a database file into the destination database. Records that are already
	 * present are inserted, replaced or skipped by their update status, and the IDs of records that
	 * got new IDs are remapped in the tables read after them.
	 * 
	 * @param file Absolute path to the database file to import.
	 * @param tableFilter Names of the tables to import, or null for all tables.
	 * @return false when an SQLite error interrupted the import.
	 */
	@Override
	public boolean queryDives(String file, String destFile, String tableFilter,
			String[] schema, String destName, String[] dives, DiveRecord2 diver,
			boolean forImport, boolean showProgress) {
		// Set for imports from files other than the app's own database format.
		boolean validateIndex = false;
		if(forImport && !file.endsWith(DiveDatabase.dbExtension))
			validateIndex = true;
		final String[] idAndCheckIndex = new String[] {
				"ID",
				"PlaceID"
		};
		final String[] uuidAndCheckIndex = new String[] {
				"UUID",
				"PlaceID"
		};
		
		SQLiteDatabase db = openOrCreateDatabase(destFile,tableFilter,schema);
		
		// Old ID to new ID per table, used to remap references in the tables read later.
		HashMap<Long,Long> matchedDivers = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedBuddies = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedDives = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedSites = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedEquipment = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedPics = new HashMap<Long,Long>();
		HashMap<Long,Long> matchedShops = new HashMap<Long,Long>();

		if(db==null)
			return false;
		if(showProgress)
			AppSettings.mainActivity.runOnUiThread(new Runnable() { @Override public void run() { AppSettings.secondActivity.showDialog(149); } });
		SQLiteDatabase importer = null;
		boolean ret = true;
		try {
			try{
				importer = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.CREATE_IF_NECESSARY);
			} catch(SQLiteException e) {
				e.getMessage();
				e.printStackTrace();
				importer = null;
			}
			
			importer.query("Logbook", idColumns, null, null, null, null, null).close();
			
			String sql = String.format("ATTACH '%s' AS import;", escapeQuotes(file));
			db.execSQL(sql);
			int i = 0;
			int retries = 0;
			long theirDiver=0;
			String extraColumn = null;

			while(i < tableNames.length + 2 - (forImport?1:0)) {
				int currentI = forImport?i%(tableNames.length-1):i%tableNames.length;
				if(i > 5 && currentI == 1)
					currentI = 5;
				if(tableFilter==null || tableFilter.contains(tableNames[currentI])) {
					try {
						if(validateIndex && currentI == 2 && theirDiver == 0) {
							if(LogbookState.getInstance().selectedDiver!=null)
								theirDiver = LogbookState.getInstance().selectedDiver.timestamp;
						}
						String names = getColumnNames(importer,tableNames[currentI]);
						boolean upgradeComment = false;
						if(names.contains("City") && forImport && file.endsWith(DiveDatabase.sqlExtension)
								&& currentI==7)
							upgradeComment = true;
						
						String columns = schema[currentI];
						if(dives!=null && currentI==7)
							columns+=","+dives[forImport?0:1];

						// fields is selected from the import, targetFields names the destination columns.
						String fields = matchNames(names, null, columnLists[currentI], columns, extraColumn);
						String targetFields;
						if(forImport&&currentI==1&&!fields.contains("importedFromFile")) {
							targetFields = fields + ", importedFromFile";
						} else if(forImport&&(currentI==7||currentI==3)&&!fields.contains("DiverID")) {
							targetFields = fields + ", DiverID";
						} else {
							targetFields = fields;
						}
						
						if(forImport&&(currentI==7||currentI==3) && !fields.contains("DiverID"))
							fields += String.format(", %d", theirDiver);
					
						if(dives!=null&&currentI==7) {
							if(forImport)
								targetFields = targetFields.replace(dives[0], dives[1]);
							else
								targetFields = targetFields.replace(dives[1], dives[0]);
						}
						
						String filter = null;
						if(diver!=null) {
							if(currentI==1) {
								filter =String.format("ID=%d",diver.timestamp);
							} else if(currentI==3||currentI==7) {
								filter = String.format("DiverID=%d",diver.timestamp);
							}
						}
						
						String comment=upgradeComment?",City":""; 
						String queryFields;
						
						//Add ID for all tables but DBInfo
						if(currentI!=10) {
							queryFields = "ID,"+fields+comment;
						} else { 
							queryFields=fields+comment;
						}
						
						//Split temp string to column names for query.
						String[] queryBy = queryFields.split("[, ]+");
						
						int startIndex = 0;
						int rowCount = 1;
				
						//Read the rows in pages of 50.
						while(rowCount>0) { 
							Cursor c = importer.query(tableNames[currentI],queryBy, filter, null, null, null, null, String.format("%d, %d", startIndex,50));
							rowCount = 0;
							while(c.moveToNext()) {
								++rowCount;
								try {
									long rowid = 0;
									if(currentI!=10) {
										rowid = c.getLong(c.getColumnIndex("ID"));
									}
									
									String uuid = c.getString(c.getColumnIndex("UUID"));
									String updated = c.getString(c.getColumnIndex("Updated"));
									
									int status = checkUpdateStatus(db, "main."+tableNames[currentI], uuid, updated);
									if(currentI==2 && status ==0) {
										String buddyFirst=c.getString(c.getColumnIndex("FirstName"));
										String buddyLast=c.getString(c.getColumnIndex("LastName"));
										status = findBuddyId(db,buddyFirst,buddyLast);
									}
									
									String command;
									if(!forImport||currentI!=1) {
										command = fields;
									} else if(fields.contains("importedFromFile")) {
										fields.replace("importedFromFile", file);
										command = fields;
									} else {
										command = fields + String.format(", '%s'",escapeQuotes(file));
									}
										
									if(command.contains("UUID")) {
										String value = c.getString(c.getColumnIndex("UUID"));
										if (value==null||value.equals("")) {
											String uuidit = UUID.randomUUID().toString();
											command = command.replace("UUID", "'"+uuidit+"'");
										}
									}
									
									if(command.contains("DiverID")) {
										Long newDiver = matchedDivers.get(c.getLong(c.getColumnIndex("DiverID")));
										if(newDiver!=null) {
											command = command.replace("DiverID", newDiver.toString());
											if(status==2) status =1;
										}
									}
									
									if(command.contains("DiversIDs")) {
										String some = c.getString(c.getColumnIndex("DiversIDs"));
										if(some!=null) {
											String[] arr = some.split("[, ]+");
											String newList = "'";
											for(int x=0;x<arr.length;x++) {
												if(arr[x].length()>0) {
													if(x>0)
														newList += ",";
													Long added = matchedDivers.get(Long.valueOf(arr[x]));
													if(added!=null)
														newList += added.toString();
													else
														newList += arr[x];
												} else
													break;
											}
											command = command.replace("DiversIDs", newList + "'");
											if(status==2) status =1;
										}
									}
									
									if(command.contains("BuddyIDs")) {
										String some = c.getString(c.getColumnIndex("BuddyIDs"));
										if(some!=null) {
											String[] arr = some.split("[, ]+");
											String newList = "'";
											for(int x=0;x<arr.length;x++) {
												if(arr[x].length()>0) {
													if(x>0)
														newList += ",";
													Long alias = Long.valueOf(arr[x]);
													Long added = matchedBuddies.get(alias);
													if(added!=null)
														newList += added.toString();
													else
														newList += arr[x];
												} else
													break;
											}
											command = command.replace("BuddyIDs", newList + "'");
											if(status==2) status =1;
										}
									}

									if(command.contains("UsedEquip")) {
										String some = c.getString(c.getColumnIndex("UsedEquip"));
										if(some!=null) {
											String[] arr = some.split("[, ]+");
											String newList = "'";
											for(int x=0;x<arr.length;x++) {
												if(arr[x].length()>0) {
													if(x>0)
														newList += ",";
													Long alias = Long.valueOf(arr[x]);
													Long added = matchedEquipment.get(alias);
													if(added!=null)
														newList += added.toString();
													else
														newList += arr[x];
												} else
													break;
											}
											command = command.replace("UsedEquip", newList + "'");
											if(status==2) status =1;
										}
									}
										
									// Equipment read on the later passes: Info holds a comma separated list of equipment IDs.
									if(i>5 && currentI==5) {
										if(command.contains("Info")) {
											String some = c.getString(c.getColumnIndex("Info"));
											if(some!=null) {
												String[] arr = some.split("[, ]+");
												String newList = "'";
												for(int x=0;x<arr.length;x++) {
													if(arr[x].length()>0) {
														if(x>0)
															newList += ",";
														Long added = matchedEquipment.get(Long.valueOf(arr[x]));
														if(added!=null)
															newList += added.toString();
														else
															newList += arr[x];
													} else
														break;
												}
												command = command.replace("Info", newList + "'");
												if(status==2) status =1;
											}
										}
									}
									if(command.contains("LogID")) {
										Long logalias = c.getLong(c.getColumnIndex("LogID"));
										Long loggedFix = matchedDives.get(logalias);
										if (loggedFix != null) {
											command = command.replace("LogID",
													loggedFix.toString());
											if(status==2) status =1;
										}
									}
									if (command.contains("BuddyID,")) {
										Long buddymatch = matchedBuddies.get(c.getLong(c
												.getColumnIndex("BuddyID")));
										if (buddymatch != null) {
											command = command.replace("BuddyID,",
													buddymatch.toString()+",");
											if(status==2) status =1;
										}
									}
									if (command.contains("EquipmentID")) {
										Long equipmatch = matchedEquipment.get(c
												.getLong(c.getColumnIndex("EquipmentID")));
										if (equipmatch != null) {
											command = command.replace("EquipmentID",
													equipmatch.toString());
											if(status==2) status =1;
										}
									}
									if (command.contains("prefPicID")) {
										Long picmatch = matchedPics.get(c.getLong(c
												.getColumnIndex("prefPicID")));
										if (picmatch != null) {
											command = command.replace("prefPicID",
													picmatch.toString());
											if(status==2) status =1;
										}
									}
									if(command.contains("ShopID")) {
										Long shopiness = c.getLong(c.getColumnIndex("ShopID"));
										Long compliment = matchedShops.get(shopiness);
										if(compliment!=null) {
											command = command.replace("ShopID", compliment.toString());
											if(status==2) status =1;
										}
									}
									if(command.contains("PlaceID")) {
										long theirPlace = c.getLong(c.getColumnIndex("PlaceID"));
										Long replace = matchedSites.get(theirPlace);
										if(replace != null) {
											command = command.replace("PlaceID", replace.toString());
											if(status==2) status =1;
										}

										// Fill in an empty Country or Region of the place from the imported log.
										if(forImport && file.endsWith(DiveDatabase.sqlExtension) && currentI==7) {
											String country = c.getString(c.getColumnIndex("Country"));
											String city = null;
											if(upgradeComment)
												city = c.getString(c.getColumnIndex("City"));
											if (country != null && !country.equals("")) {
												try {
													db.execSQL("UPDATE main.Place SET Country=?, Updated=? WHERE ID=? AND Country IS NULL",
															new Object[] {
																	country,
																	TimeUtil.formatIsoNow(),
																	(replace != null) ? replace
																			: theirPlace });
												} catch (SQLiteException e) {
												}
											}
											if (city != null && !city.equals("")) {
												try {
													db.execSQL("UPDATE main.Place SET Region=?, Updated=? WHERE ID=? AND Region IS NULL",
															new Object[] {
																	city,
																	TimeUtil.formatIsoNow(),
																	(replace != null) ? replace
																			: theirPlace });
												} catch(SQLiteException e) {
												}
											}
										}
									}
									
									if(currentI==9) {
										if(command.contains("TankID")) {
											if(forImport && file.endsWith(DiveDatabase.sqlExtension)) {
												command=command.replace("TankID", Integer.toString(c.getInt(c.getColumnIndex("TankID"))+1));
												if(status==2) status =1;
											} else if(!forImport && destFile.endsWith(DiveDatabase.sqlExtension)) {
												command=command.replace("TankID", Integer.toString(c.getInt(c.getColumnIndex("TankID"))-1));
											}
										}
									}
									//Dates starting with 0000 are written as empty strings.
									if(currentI==5 && !forImport) {
										if(destFile.endsWith(DiveDatabase.sqlExtension)) {
											if(c.getString(c.getColumnIndex("DateP")).startsWith("0000"))
												command=command.replace("DateP", "''");
											if(c.getString(c.getColumnIndex("DateR")).startsWith("0000"))
												command=command.replace("DateR", "''");
											if(c.getString(c.getColumnIndex("DateRN")).startsWith("0000"))
												command=command.replace("DateRN", "''");
										}
									}
									
									++uploadCount;
									long placeRef = -1;
									if(validateIndex&&currentI==7) {
										placeRef = c.getLong(c.getColumnIndex("PlaceID"));
									}
									
									long childRow;
									if(status==0) {
										Object[] bindArgs = new Object[0];
										sql = String.format("INSERT INTO main.%s (%s) SELECT %s FROM import.%s", 
												tableNames[currentI], targetFields, command, tableNames[currentI]);
										
										if(currentI!=10) {
											if(!forImport&&currentI==4&&diver!=null) {
												//Only places used by the diver's logs.
												sql = sql + String.format(" WHERE ID IN (SELECT Place.ID FROM import.Place, import.Logbook WHERE Logbook.DiverID=%d AND Logbook.PlaceID=Place.ID AND Place.ID=%d)", diver.timestamp, rowid);
											} else if(!forImport&&currentI==7) {
												if(schema[currentI].contains("diviacWeather")) {
													int wid = DiviacUploader.getInstance().hintToValue("diviacWeather", c.getString(c.getColumnIndex("Weather")));
													int uwc = DiviacUploader.getInstance().hintToValue("diviacCurrent", c.getString(c.getColumnIndex("UWCurrent")));
													int vhor = DiviacUploader.getInstance().hintToValue("diviacVisibility", c.getString(c.getColumnIndex("VisHor")));
													int divesuit = DiviacUploader.getInstance().hintToValue("diviacDivesuit", c.getString(c.getColumnIndex("Divesuit")));
													String column=targetFields.replace("Entrytime,", "");
													String tempList = command.replace("Entrytime,", "");
													String dtTime=c.getString(c.getColumnIndex("Entrytime"));
													//Drop the seconds.
													if(dtTime.length()>5)
														dtTime = dtTime.substring(0, dtTime.lastIndexOf(':'));
													sql = String.format("INSERT INTO main.%s (%s,Entrytime,diviacWeather,diviacCurrent,diviacVisibility,diviacDivesuit) SELECT %s,?,%d,%d,%d,%d FROM import.%s", tableNames[currentI], column, tempList, wid,uwc,vhor,divesuit, tableNames[currentI]);
													bindArgs = new Object[] { dtTime };
												}
												sql += String.format(" WHERE ID=%d AND (Status IS NULL OR Status!=%d);", rowid, 2);
											} else {
												sql += String.format(" WHERE ID=%d;", rowid);
											}
										}
										db.execSQL(sql, bindArgs);
										childRow = lastInsertRowId(db,"main."+tableNames[currentI]);
										++insertCount;
									} else if(status==1 && currentI!=10) {
										sql = String.format("INSERT OR REPLACE INTO main.%s (ID, %s) SELECT %d, %s FROM import.%s", 
												tableNames[currentI],
												targetFields, buddyId,command,tableNames[currentI]);
										
										//Take the PlaceID of the local record with the same UUID.
										if (placeRef == 0) {
											Cursor place = db.query("main."
													+ tableNames[currentI],
													uuidAndCheckIndex, "UUID=? COLLATE NOCASE",
													new String[] { String.valueOf(uuid) }, null, null, null);
											long placeID = 0;
											if (place.moveToNext()) {
												placeID = place.getLong(place
														.getColumnIndex("PlaceID"));
											}
											place.close();
											String firstHalf = sql.substring(0,sql.lastIndexOf("PlaceID"));
											String secondHalf = sql.substring(sql.lastIndexOf("PlaceID"));
											secondHalf = secondHalf.replace("PlaceID", Long.valueOf(placeID).toString());
											sql = firstHalf + secondHalf;
										}	
										if(currentI!=10)
											sql = sql + String.format(" WHERE ID=%d;",rowid);
										db.execSQL(sql);
										childRow = buddyId;
										++updateCount; 
									} else {
										++skipCount;
										childRow = buddyId;
									}
									
									//Copy the tank data of the imported log into the Tank table when the log has none yet.
									if(currentI==7&&forImport) {
										if(file.endsWith(DiveDatabase.sqlExtension)) {
											long compliment = rowid;
											if(childRow>0)
												compliment = childRow;
											if(tankExists(db, "import", rowid, -1)&&!tankExists(db, "main", compliment, 1)) {
												sql = String.format("INSERT INTO main.Tank (LogID,TankID,SortOrd,Tanktype,Tanksize,PresS,PresE,PresW,O2,He,SupplyType,UUID,Updated) SELECT %d,1,1,Tanktype,Tanksize,PresS,PresE,PresW,O2,He,SupplyType,'%s','%s' FROM import.Logbook WHERE ID=%d", compliment,UUID.randomUUID().toString(),TimeUtil.formatIsoNow(), rowid);
												try {
													db.execSQL(sql);
												} catch(SQLiteException e) {
												}
											}
										}
									}
									
									//A log without a place gets one from its country and place name:
									//the linked place is updated, or a new place is added and linked.
									if(validateIndex && currentI==7) {
										String maybe = c.getString(c.getColumnIndex("Country"));
										String site = c.getString(c.getColumnIndex("Place"));
										if(placeRef==0 && (maybe!=null&&!maybe.equals("")||
												site!=null&&!site.equals(""))) {
											try {
												Cursor pase = db.query("main."+tableNames[currentI], idAndCheckIndex, String.format("ID=%d",childRow), null, null, null, null);
												long match = 0;
												if(pase.moveToNext()) {
													match=pase.getLong(pase.getColumnIndex("PlaceID"));
												}
												pase.close();
												if(match!=0) {
													if(status==1) {
														String query = "UPDATE main.Place SET Updated='"+TimeUtil.formatIsoNow()+"'";
														ArrayList<Object> args = new ArrayList<Object>();
														if(site!=null) {
															query +=", Place=?";
															args.add(site);
														}
														if(maybe!=null) {
															query += ", Country=?";
															args.add(maybe);
														}
														query+=String.format(" WHERE ID=%d",match);
														db.execSQL(query, args.toArray());
													}
												} else {
													ContentValues value = new ContentValues();
													if(site!=null)
														value.put("Place", site);
													if(maybe!=null)
														value.put("Country", maybe);
													value.put("UUID", UUID.randomUUID().toString());
													value.put("Updated", TimeUtil.formatIsoNow());
													long ok = db.insert("main.Place", null, value);
													db.execSQL(String.format("UPDATE main.Logbook SET PlaceID=%d, Updated='%s' WHERE ID=%d", ok, TimeUtil.formatIsoNow(),childRow));
												}
											} catch(SQLiteException e) {
											}
										}
									}
									//Remember new record conversion for next table
									if(currentI==1) {
										if(!validateIndex || theirDiver==0)
											theirDiver = childRow;
										if(childRow!=rowid)
											matchedDivers.put(rowid,childRow);
									} else if(currentI==2) {
										if(childRow!=rowid)
											matchedBuddies.put(rowid,childRow);
									} else if(currentI==4) {
										if(childRow!=rowid)
											matchedSites.put(rowid,childRow);
									} else if(currentI==7) {
										if(childRow!=rowid)
											matchedDives.put(rowid,childRow);
									} else if(currentI==5) {
										if(childRow!=rowid)
											matchedEquipment.put(rowid,childRow);
									} else if(currentI==0) {
										if(childRow!=rowid) 
											matchedPics.put(rowid,childRow);
									} else if(currentI==6) {
										if(childRow!=rowid)
											matchedShops.put(rowid,childRow);
									}
									if(currentI==10)
										break;
								} catch(Exception ee) {
									//A failed row ends this page; later tables also ask for the Graphic column.
									if(retries<3)
										currentI--;
									retries++;
									extraColumn = "Graphic";
									break;
								}
							}
							c.close();
							startIndex+=rowCount;
							if(currentI==8&&startIndex>=200)
								break;
						}
						
					} catch (SQLiteException e) {
						e.getMessage();
						ret = false;
					}
				}
				i++;
			}
			db.execSQL("DETACH import;");
		} catch (SQLiteException e) {
			e.getMessage();
			e.printStackTrace();
			ret = false;
		} catch( Exception ee ) {
			// Other failures end the import and keep the result so far.
		}
		if(db!=null)
			db.close();
		if(importer!=null)
			importer.close();
		if(showProgress)
			AppSettings.mainActivity.runOnUiThread(new Runnable() { @Override public void run() { AppSettings.secondActivity.removeDialog(149); } });
		return ret;
	}

}
