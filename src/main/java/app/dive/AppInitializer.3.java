package app.dive;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.Units;
import com.brilalix.divemateusb.Dive;
import java.util.Vector;

public class AppInitializer extends DiveDatabase {

    public static final String[] waterTypes = {"Surface", "Waves"};
    public String[] diveTypeNames;
    /**
     * These delimiters split the Divedate and Entrytime values into numeric tokens.
     */
    public static final char[] delimiters = {' ','-','/','\\','=', '.', ':', ',', ';'};
    public static final char[] listDelimiters = {',',';','/'};
    /**
     * This is a shared scratch buffer. Each use sets its length to 0 before appending.
     */
    public StringBuilder sqlBuilder = new StringBuilder();
    public StringBuilder tempBuilder = new StringBuilder();

    @Override
    public String getDiveTime(Dive dive) {
        Cursor cursor = null;
        String str = null;

        if (dive != null) {
            SQLiteDatabase db = openDatabase2();
            if (db != null) {
                try {
                    sqlBuilder.setLength(0);
                    sqlBuilder.append("ID=");
                    sqlBuilder.append(dive.id);

                    cursor = db.query("Logbook", new String[]{"Profile2", "ProfileInt"}, sqlBuilder.toString(), null, null, null, null);
                    if (cursor.moveToNext()) {
                        // The interval is stored on the dive as a side effect. The return value is
                        // the Profile2 text, or null when there is no dive, no database, no row or
                        // an error.
                        dive.profileInterval = cursor.getInt(cursor.getColumnIndex("ProfileInt"));
                        str = cursor.getString(cursor.getColumnIndex("Profile2"));
                    }
                    cursor.close();
                } catch (Exception ex) {
                    if (cursor != null)
                        cursor.close();
                }
                db.close();
            }
        }

        return str;
    }

    // Looks up the cursor's column index for each logbook column
    public int[] columnIndices(Cursor cursor) {
        String[] divesColumnNames = {
            "ID", "Rating", "Comments", "Number", "Divedate", "UTCoffset",
            "Entrytime", "Divetime", "ProfileInt", "Surfint", "Depth",
            "PresS", "PresE", "Weight", "Watertemp", "Airtemp", "O2",
            "MaxPPO2", "Water", "VisHor", "UWCurrent", "Entry",
            "Divesuit", "Deco", "Buddy", "Computer", "PlaceID",
            "Country", "Place", "Tanksize", "DepthAvg", "Status",
            "Tanktype", "Weather", "Waves", "Boat", "Divetype",
            "PresW", "DiveNumInSession", "Divemaster", "UsedEquip",
            "BuddyIDs", "DiversIDs", "prefPicID", "ShopID",
            "AvgHR", "MaxHR", "MinHR", "MinSkinTemp", "MaxSkinTemp",
            "EquipWeight", "TypeOfDive"
        };
        // The positions in this array are the ones loadDives reads through iArr, for example 31
        // for Status and 51 for TypeOfDive. The 52 entries must stay in step with the name list,
        // so add new names at the end. A column missing from the cursor gives -1, and reading that
        // index fails.
        int[] indices = new int[52];
        for (int index = 0; index < indices.length; index++) {
            indices[index] = cursor.getColumnIndex(divesColumnNames[index]);
        }
        return indices;
    }

    public final String buildSearchQuery(Diver record, String searchText) {
        // Quotes are doubled so the text stays inside the SQL string literals
        String escaped = searchText == null ? null : searchText.replace("'", "''");
        // The %% pairs become literal % signs, so each column is matched on a substring. Example:
        // O'Neil becomes '%O''Neil%'.
        return String.format(
            "SELECT * FROM Logbook WHERE DiverID=%d AND (Divedate LIKE '%%%s%%' OR Entrytime LIKE '%%%s%%' OR Comments LIKE '%%%s%%' OR Country LIKE '%%%s%%' OR Place LIKE '%%%s%%' OR Weather LIKE '%%%s%%' OR Divesuit LIKE '%%%s%%' OR Number LIKE '%%%s%%' OR Depth LIKE '%%%s%%' OR Divetime LIKE '%%%s%%')",
            Long.valueOf(record.id), escaped, escaped, escaped, escaped, escaped, escaped, escaped, escaped, escaped, escaped);
    }

    @Override
    public synchronized void loadDives(Diver record, Vector<Dive> Galmedex, String str, String str2) {
        if (Galmedex != null && record != null) {
            DateTime dateTime = new DateTime();
            SQLiteDatabase openDatabase2 = openDatabase2();
            if (openDatabase2 != null) {
                LogbookState.tempFlag = true;
                Cursor cursor2 = null;
                float weight = 0.0f;
                String visibility = null;
                String divesuit = null;
                String weather = null;
                String waves = null;
                String current = null;
                try {
                    // If str2 is set, this is a text search. If not, a str without "SELECT" is
                    // used as the ORDER BY clause. Otherwise str is run as raw SQL with [DIVER_ID]
                    // replaced by the diver id. When str2 is null, str must not be null, or the
                    // load ends in the catch with no dives.
                    if (str2 != null) {
                        cursor2 = openDatabase2.rawQuery(buildSearchQuery(record, str2), null);
                    } else if (!str.contains("SELECT")) {
                        sqlBuilder.setLength(0);
                        sqlBuilder.append("DiverID=");
                        sqlBuilder.append(record.id);

                        cursor2 = openDatabase2.query("Logbook", null, sqlBuilder.toString(), null, null, null, str);
                    } else {
                        cursor2 = openDatabase2.rawQuery(str.replace("[DIVER_ID]", Long.toString(record.id)), null);
                    }

                    // The statistics are cleared before every load so that values from a previous
                    // diver do not carry over.
                    record.maxDiveNumber = 0;
                    record.lastDiveStart = 0;
                    record.lastDiveEnd = 0;
                    record.firstTotal = 0.0f;
                    record.firstMax = 0.0f;
                    record.firstMin = -1.0f;
                    record.secondTotal = 0.0f;
                    record.secondMax = 0.0f;
                    record.secondMin = -1.0f;
                    record.thirdTotal = 0.0f;
                    record.thirdMax = 0.0f;
                    record.thirdMin = -1.0f;
                    StringBuilder builder = new StringBuilder();
                    int[] iArr = null;
                    while (cursor2.moveToNext()) {
                        // The indices are computed once, on the first row, so an empty result
                        // never calls columnIndices.
                        if (iArr == null)
                            iArr = columnIndices(cursor2);
                        // Search mode reuses Dive objects already in galmeDex and reads only the
                        // id. The diver fields reset below and the suggestion values therefore
                        // stay at their initial zero and null.
                        if (str2 == null) {
                            Dive Obj = new Dive(record, false, false);

                            Obj.id = cursor2.getLong(iArr[0]);

                            Obj.status = cursor2.getInt(iArr[31]);
                            // Rows with status 2 get only their id and status read. They are never
                            // added to Galmedex.
                            if (Obj.status != 2) {

                                Obj.rating = cursor2.getInt(iArr[1]);

                                //Comments
                                Obj.notes = cursor2.getString(iArr[2]);
                                Obj.number = cursor2.getInt(iArr[3]);

                                Obj.diveNumInSession = cursor2.getInt(iArr[38]);

                                //Weights
                                Obj.weight = cursor2.getFloat(iArr[13]);

                                //Equipment Weights
                                Obj.equipmentWeight = cursor2.getFloat(iArr[50]);

                                Obj.date = cursor2.getString(iArr[4]);
                                if (Obj.date != null) {
                                    try {
                                        Obj.year = Integer.parseInt(PathUtil.getToken(Obj.date, 0, delimiters));
                                        // Months are kept zero based. Example: "2021-07-15" gives
                                        // year 2021, month 6, day 15. If a token fails to parse,
                                        // the fields set before it keep their values.
                                        Obj.month = Integer.parseInt(PathUtil.getToken(Obj.date, 1, delimiters)) - 1;
                                        Obj.day = Integer.parseInt(PathUtil.getToken(Obj.date, 2, delimiters));
                                    } catch (Exception e2) {
                                    }
                                }

                                Obj.UTCoffset = cursor2.getInt(iArr[5]);
                                Obj.time = cursor2.getString(iArr[6]);
                                if (Obj.time != null) {
                                    try {
                                        Obj.hour = Integer.parseInt(PathUtil.getToken(Obj.time, 0, delimiters));
                                        Obj.minute = Integer.parseInt(PathUtil.getToken(Obj.time, 1, delimiters));
                                        Obj.second = Integer.parseInt(PathUtil.getToken(Obj.time, 2, delimiters));
                                    } catch (Exception e3) {
                                    }
                                }

                                Obj.duration = cursor2.getFloat(iArr[7]);

                                int time2 = getStartTime(dateTime, Obj);
                                if (time2 > record.lastDiveStart) {
                                    record.lastDiveStart = time2;
                                    // Example: a start of 1000 and a duration of 45.5 give an end
                                    // of 1000 + 2730 = 3730. Only a strictly later start replaces
                                    // the stored one.
                                    record.lastDiveEnd = time2 + ((int) (Obj.duration * 60.0f));
                                }

                                Obj.profileInterval = cursor2.getInt(iArr[8]);
                                String surfInt = cursor2.getString(iArr[9]);
                                if (surfInt != null) {
                                    Obj.surfaceInt = Units.parseHoursMinutesSeconds(surfInt);
                                }

                                Obj.maxDepth = cursor2.getFloat(iArr[10]);
                                Obj.avgDepth = cursor2.getFloat(iArr[30]);

                                TankInfo tank = new TankLabelFormatter();
                                tank.startPressure = cursor2.getFloat(iArr[11]);
                                tank.endPressure = cursor2.getFloat(iArr[12]);

                                // Default working pressure when none is stored
                                tank.setWorkingPressure(cursor2.getFloat(iArr[37]), false);
                                // A NULL column also reads as 0 and gets this default.
                                if (tank.getWorkingPressure() == 0.0f) tank.setWorkingPressure(206.844f, false);

                                tank.size = cursor2.getFloat(iArr[29]);

                                tank.type = cursor2.getInt(iArr[32]);
                                // Tank types outside 0 to 3 fall back to 0.
                                if (tank.type < 0 || tank.type > 3) tank.type = 0;
                                tank.oxygen = cursor2.getFloat(iArr[16]);
                                tank.updateLabel(builder);

                                // A negative stored PresW leaves this Logbook tank off the dive.
                                // Zero has already been replaced by the default above.
                                if (tank.getWorkingPressure() >= 0f) Obj.tanks.add(tank);

                                Obj.tempBottom = cursor2.getFloat(iArr[14]);
                                Obj.tempSurface = cursor2.getFloat(iArr[15]);

                                Obj.maxPPO2 = cursor2.getFloat(iArr[17]);
                                // Values above 100 are scaled down. Example: 1400 becomes 1.4.
                                if (Obj.maxPPO2 > 100) Obj.maxPPO2 /= 1000;

                                Obj.avgHeartRate = cursor2.getInt(iArr[45]);
                                Obj.maxHeartRate = cursor2.getInt(iArr[46]);
                                Obj.minHeartRate = cursor2.getInt(iArr[47]);
                                Obj.minSkinTemp = cursor2.getInt(iArr[48]);
                                Obj.maxSkinTemp = cursor2.getInt(iArr[49]);

                                Obj.water = cursor2.getInt(iArr[18]);

                                Obj.visibility = cursor2.getString(iArr[19]);
                                Obj.current = cursor2.getString(iArr[20]);
                                Obj.entry = cursor2.getInt(iArr[21]);
                                Obj.divesuit = cursor2.getString(iArr[22]);
                                Obj.deco = cursor2.getInt(iArr[23]);

                                Obj.buddy = cursor2.getString(iArr[24]);

                                Obj.weather = cursor2.getString(iArr[33]);
                                Obj.waves = cursor2.getString(iArr[34]);
                                Obj.boat = cursor2.getString(iArr[35]);

                                Obj.diveType = cursor2.getInt(iArr[51]);
                                // TypeOfDive wins when it is nonzero. Otherwise the Divetype text
                                // is matched against diveTypeNames, and no match leaves 0.
                                if (Obj.diveType == 0) {
                                    String type = cursor2.getString(iArr[36]);
                                    int typeIndex = 0;
                                    while (true) {
                                        if (type == null) break;
                                        if (diveTypeNames == null) break;
                                        if (typeIndex >= diveTypeNames.length) break;

                                        if (type.equals(diveTypeNames[typeIndex])) {
                                            Obj.diveType = typeIndex;
                                            break;
                                        }

                                        typeIndex += 1;
                                    }
                                }

                                Obj.diveMaster = cursor2.getString(iArr[39]);

                                Obj.usedEquip = cursor2.getString(iArr[40]);
                                if (Obj.usedEquip != null) {
                                    if (Obj.usedEquip.length() > 250) {
                                        try {
                                            // The text is cut at the last comma, so the result can
                                            // still be longer than 250 if that comma lies further
                                            // in. With no comma, substring(0, -1) throws and the
                                            // first 250 characters are kept instead.
                                            Obj.usedEquip = Obj.usedEquip.substring(0, Obj.usedEquip.lastIndexOf(","));
                                        } catch (Exception e5) {
                                            Obj.usedEquip = Obj.usedEquip.substring(0, 250);
                                        }
                                    }
                                }

                                // Add buddy names to the suggestion cache
                                if (Obj.buddy != null) {
                                    int buddyIdx = 0;
                                    String buddyName;
                                    // Example: "Ann, Bob;Cy" adds Ann, Bob and Cy. The loop stops
                                    // only when getToken yields null.
                                    do {
                                        buddyName = PathUtil.getToken(Obj.buddy, buddyIdx, listDelimiters);
                                        if (buddyName != null) {
                                            SuggestionCache.getInstance().addBuddy(buddyName.trim());
                                            buddyIdx++;
                                        }
                                    } while (buddyName != null);
                                }

                                Obj.computer = cursor2.getString(iArr[25]);

                                Obj.placeID = cursor2.getLong(iArr[26]);
                                Obj.setPlace(LogbookState.getInstance().placeList.findById(Obj.placeID));

                                // These columns are looked up by name. A missing column or an
                                // unreadable blob leaves the point unset, and the dive still
                                // loads.
                                try {
                                    byte[] descentData = cursor2.getBlob(cursor2.getColumnIndex("tpDescent"));
                                    if (descentData != null) {
                                        Obj.tpDescent = new GeoPoint(descentData, 0, true);
                                    }
                                } catch (Exception ex) {
                                    // ignored
                                }
                                try {
                                    byte[] ascentData = cursor2.getBlob(cursor2.getColumnIndex("tpAscent"));
                                    if (ascentData != null) {
                                        Obj.tpAscent = new GeoPoint(ascentData, 0, true);
                                    }
                                } catch (Exception ex) {
                                    // ignored
                                }

                                LogbookState.getInstance().buddyList.addFromList(cursor2.getString(iArr[41]), Obj.buddies);
                                LogbookState.getInstance().diverList.addFromList(cursor2.getString(iArr[42]), Obj.buddies);

                                Galmedex.add(Obj);
                                if (Obj.number > record.maxDiveNumber) {
                                    record.maxDiveNumber = Obj.number;
                                    // The weight comes from the highest numbered dive that has a
                                    // nonzero weight. The other suggestion texts come from the
                                    // highest numbered dive even when they are null.
                                    if (Obj.weight != 0.0f) weight = Obj.weight;
                                    visibility = Obj.visibility;
                                    divesuit = Obj.divesuit;
                                    weather = Obj.weather;
                                    waves = Obj.waves;
                                    current = Obj.current;
                                }

                                //Shopbase
                                Obj.shopBase = getShopName(openDatabase2, cursor2.getLong(iArr[44]));

                                loadDivePictures(openDatabase2, Obj);
                                long picId = cursor2.getLong(iArr[43]);
                                // findByIdentifier searches Obj.pictures, so the pictures must be
                                // loaded first.
                                Obj.prefPic = MediaIndex.findByIdentifier(Obj.pictures, picId);

                                loadTanks(openDatabase2, Obj);

                                LogbookState.getInstance().equipmentList.addFromList(Obj.usedEquip, Obj.equipment);
                                linkEquipmentToDive(openDatabase2, record, Obj);
                            }
                            // This runs for every row in full mode, including status 2 rows that
                            // were skipped above.
                            ensureUuid(openDatabase2, cursor2.getString(cursor2.getColumnIndex("UUID")), "Logbook", Obj.id);
                        } else {
                            long diveId = cursor2.getLong(iArr[0]);
                            Dive Obj = LogbookState.getInstance().galmeDex.findById(diveId);
                            if (Obj != null) {
                                Galmedex.add(Obj);
                            }
                        }
                    }
                    cursor2.close();
                } catch (Exception ex) {
                    Log.i(">>>> ex", String.format("ex: %s", ex.getMessage()));
                    if (cursor2 != null) cursor2.close();
                }

                // Fill the cache for suggestions from the dive with the highest number
                SuggestionCache.getInstance().setWeightText(weight);
                SuggestionCache.getInstance().setVisibilityText(visibility);
                SuggestionCache.getInstance().setDivesuitText(divesuit);
                SuggestionCache.getInstance().setTankPressure(0.0f);
                SuggestionCache.getInstance().setWeatherText(weather);
                SuggestionCache.getInstance().setWavesText(waves);
                SuggestionCache.getInstance().setCurrentText(current);
                SuggestionCache.getInstance().sortBuddies();

                record.thirdTotal = 0.0f;
                openDatabase2.close();
                // The flag is set only while a load runs and is cleared after the database is
                // closed.
                LogbookState.tempFlag = false;
            }
        }
    }

}
