package app.dive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import app.dive.DiveComputerInterface;
import app.alvezo.TimeUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

// Database write paths for divers, logbook dives, tanks, equipment and pictures.
public class AppInitializer extends DiveDatabase
{
	public static final String[] waterTypes = {"Surface", "Waves"};
	public ArrayList<ScreenNavigator> pendingItems = new ArrayList<>();

	public StringBuilder sqlBuilder = new StringBuilder();
	public StringBuilder tempBuilder = new StringBuilder();

	@Override
	public long saveDiverRow(DiveRecord2 record, boolean unused)
	{
		if (record == null)
		{
			return 0;
		}

		SQLiteDatabase database = openDatabase2();

		if (database == null)
		{
			return 0;
		}

		long result = 0;

		try
		{
			// diveNumber 0 stores the person in Personal and 1 in Buddy; a row is inserted only
			// when none exists for the timestamp, and the new row ID replaces the timestamp.
			if (record.diveNumber == 0 && 
				!rowExists(database, "Personal", record.timestamp))
			{
				ContentValues values = new ContentValues();
				values.put("FirstName", record.name);				
				long timestamp = database.insert("Personal", null, values);
				record.timestamp = timestamp;
				result = timestamp;
				sqlBuilder.setLength(0);
				sqlBuilder.append(record.name);

				if (unused)
				{
					// The new row ID is appended to the name, so a name X stored as row 42 becomes
					// "X42".
					sqlBuilder.append(record.timestamp);
				}

				record.name = sqlBuilder.toString();
				saveDiver(database, record);
			}
			else if (record.diveNumber == 1 &&
					!rowExists(database, "Buddy", record.timestamp))
			{
				ContentValues values = new ContentValues();
				values.put("FirstName", record.name);
				long timestamp = database.insert("Buddy", null, values);
				record.timestamp = timestamp;
				result = timestamp;
				sqlBuilder.setLength(0);
				sqlBuilder.append(record.name);

				if (unused)
				{
					sqlBuilder.append(record.timestamp);
				}

				record.name = sqlBuilder.toString();
				saveDiver(database, record);
			}
			else
			{
				saveDiver(database, record);
			}
		}
		catch (SQLiteException exception)
		{
			exception.getMessage();
			exception.printStackTrace();
		}

		// getSegmentCount opens its own connection, and it is called only after this one is
		// closed.
		if (database != null)
		{
			database.close();
		}

		if (record.site != null)
		{
			getSegmentCount(record.site);
		}

		// Returns the new row ID, or 0 when the row already existed or nothing could be saved.
		return result;
	}

	public final String getColumnNames(SQLiteDatabase database, String table)
	{
		// Column 1 of each table_info row holds the column name.
		String format = String.format("PRAGMA table_info(%s)", table);
		Cursor cursor = database.rawQuery(format, null);
		String result = "";		

		if (cursor.moveToFirst())
		{
			do
			{
				if (!cursor.getString(1).equals("ID"))
				{
					result += cursor.getString(1);
					result += ", ";
				}
			}
			while (cursor.moveToNext());

			// Trim trailing ", "
			try
			{
				// When ID is the only column, result is empty and this substring throws; the catch
				// leaves the empty string.
				result = result.substring(0, result.length() - 2);
			}
			catch (Exception error) {}
		}

		cursor.close();
		return result;
	}

	@Override
	public void deleteDiverById2(long id)
	{
		SQLiteDatabase database = openDatabase2();

		if (database != null)
		{
			try
			{
				// Deletes the Pictures row with this ID.
				String query = String.format("DELETE FROM Pictures WHERE ID=%d", id);
				database.execSQL(query);
			}
			catch (SQLiteException exception)
			{
				exception.getMessage();
				exception.printStackTrace();
			}

			database.close();
		}
	}

	@Override
	public int saveDive(DiveRecord record)
	{
		return upsertDive(record, false, null, false);
	}

	@Override
	public int upsertDive(DiveRecord record, 
		boolean saveIfNew, 
		DiveComputerInterface computer,
		boolean forceInsert)
	{
		if (record == null)
		{
			return 0;
		}

		SQLiteDatabase database = openDatabase2();

		if (database == null)
		{
			return 0;
		}

		// Result is 1 for an insert, 2 for an update and 0 when nothing was written.
		int result = 0;

		try
		{
			if (saveIfNew)
			{
				// With the final flag true, a match means the dive is skipped entirely and 0 is
				// returned, so the connection is closed here before returning.
				if (!forceInsert && 
					computer != null && 
					resolveDiveId(database, "Logbook", record, computer.getRetries(), true) != 0)
				{
					database.close();
					return 0;
				}

				int retries = computer == null ? 0 : computer.getRetries();
				long id = resolveDiveId(database, "Logbook", record, retries, false);

				if (id != 0)
				{
					// An existing dive is only rewritten when forced or entered by hand; a
					// computer download of it leaves result at 0, but its tanks are still saved
					// below.
					if (forceInsert || computer == null)
					{
						result = 2;
						record.id = id;
						saveDive(database, record, computer);
					}
				}
				else
				{
					result = 1;
					ContentValues values = new ContentValues();
					values.put("Number", record.number);
					// The insert creates the row with only Number, and writeDive then fills in the
					// rest.
					long timestamp = database.insert("Logbook", null, values);
					record.id = timestamp;
					writeDive(database, record, null, true);
				}
			}
			else
			{
				if (rowExists(database, "Logbook", record.id))
				{
					result = 2;
					saveDive(database, record, computer);
				}
				else
				{
					result = 1;
					ContentValues values = new ContentValues();
					values.put("Number", record.number);
					record.id = database.insert("Logbook", null, values);
					writeDive(database, record, null, true);
				}
			}

			saveTanks(database, record, computer);
		}
		catch (SQLiteException exception)
		{
			exception.getMessage();
			exception.printStackTrace();
		}

		database.close();		
		return result;
	}

	public final void saveTanks(
		SQLiteDatabase database,
		DiveRecord dive,
		DiveComputerInterface computer)
	{
		for (int i = 0; i < dive.tanks.size(); i++)
		{
			TankInfo tank = dive.tanks.get(i);
			// The ID found for the tank is kept in startTime before saveTank runs.
			tank.startTime = findTankId(database, dive, tank);
			saveTank(database, dive, tank, computer);
		}

		for (int i = 0; i < dive.tanksDeleted.size(); i++)
		{
			TankInfo tank = dive.tanksDeleted.get(i);
			deleteTank(database, tank);
		}

		// Cleared so that a later save does not try to delete the same tanks again.
		dive.tanksDeleted.clear();
	}

	@Override
	public int getSegmentCount(EquipmentItem item)
	{
		if (item == null)
		{
			return 0;
		}

		SQLiteDatabase database = openDatabase2();

		if (database == null)
		{
			return 0;
		}

		int count = 0;

		try
		{
			// Returns 1 after inserting, with the new row ID stored in serverId, 2 when the row
			// already existed, and 0 for a null item or no database.
			if (!rowExists(database, "Equipment", item.serverId))
			{
				count = 1;
				ContentValues values = new ContentValues();
				values.put("Category", item.type);
				long timestamp = database.insert("Equipment", null, values);
				item.serverId = timestamp;
			}
			else
			{
				count = 2;
			}

			updateEquipment(database, item);
		}
		catch (SQLiteException exception)
		{
			exception.getMessage();
			exception.printStackTrace();
		}

		database.close();
		return count;
	}

	@Override
	public void exportSelected(
		TreeSet<DiveRecord> selectedItems,
		DiveComputerInterface computer,
		ProgressListener listener)
	{
		Iterator<DiveRecord> iterator = selectedItems.iterator();
		SQLiteDatabase database = openDatabase2();
		long id = 0;

		if (database == null)
		{
			return;
		}

		int day = -1;
		int diveNum = 1;

		for (int i = 0; iterator.hasNext(); i++)
		{
			DiveRecord dive = iterator.next();

			// diveNum counts dives within one day in iteration order and restarts at 1 when the
			// day changes; only the day field is compared.
			if (day == -1)
			{
				day = dive.day;
			}
			else if (day != dive.day)
			{
				day = dive.day;
				diveNum = 1;
			}

			dive.diverId = LogbookState.getInstance().selectedDiver.timestamp;

			int retries = computer == null ? 0 : computer.getRetries();
			id = resolveDiveId(database, "Logbook", dive, retries, false);

			// importFlag is 2 when the dive is already stored, 4 when a dive on that date was
			// matched, 0 when the alternate lookup finds it and 8 for a new dive.
			if (id > 0) // Dive already in database
			{
				dive.importFlag = 2;
				dive.selected = false;
			}
			else
			{
				countDivesOnDate(database, "Logbook", diveNum, dive);

				if (dive.id > 0)
				{
					dive.importFlag = 4;
					dive.selected = true;
					// Only dives matched by date advance the per-day number.
					diveNum++;
				}
				else
				{
					retries = computer == null ? 0 : computer.getRetries();

					if (resolveDiveId(database, "Logbook", dive, retries, true) != 0)
					{
						dive.importFlag = 0;
						dive.selected = false;
					}
					else
					{
						dive.importFlag = 8;
						dive.selected = true;
					}
				}
			}

			if (listener != null)
			{
				// Percent done, rounded down: the third of eight dives reports 37. An empty set
				// never reaches this division.
				listener.onProgress((i + 1) * 100 / selectedItems.size());
			}
		}

		database.close();	
	}

	// Appends the value left-padded with zeros to the given number of digits.
	public static void appendPadded(StringBuilder builder, int value, int digits)
	{
		// Counts the digits of value; 7 pads to "07" at two digits, while 123 stays "123", since
		// nothing is ever cut.
		int valueDigits = 1;
		int threshold = 10;

		while (value >= threshold)
		{
			threshold *= 10;
			valueDigits++;
		}

		for (int i = 0; i < digits - valueDigits; i++)
		{
			builder.append('0');
		}

		builder.append(value);
	}

	// Builds the UPDATE statement for the dive into tempBuilder; with a computer
	// given, only the columns it supports are written.
	public void buildDiveUpdate(
		SQLiteDatabase database,
		DiveRecord dive, 
		DiveComputerInterface computer,
		boolean forceSurfint)
	{
		// With a computer given, fields the diver types in (place, number, notes, conditions,
		// buddies, equipment and the like) are left out, so a download does not overwrite them;
		// each flag below gates one column on what the computer reports.
		boolean criteriaExist = computer != null;
		boolean pressureExists = computer == null ? true : computer.isAborted();
		// A given computer that reports isBusy must come with at least one tank, since index 0 is
		// read here before any size check.
		boolean tanksizeExists = computer == null ? true : (computer.isBusy() && dive.tanks.get(0).volume > 0);
		boolean tempExists = computer == null ? true : computer.isSupported();
		boolean o2Exists = computer == null ? true : computer.hasProfile();
		boolean waterExists = computer == null ? true : computer.isRealTime();
		boolean decoExists = computer == null ? true : computer.isValid();

		tempBuilder.setLength(0);

		tempBuilder.append("UPDATE Logbook SET ");
		tempBuilder.append("DiverID=");
		tempBuilder.append(dive.diverId);
		tempBuilder.append(", Status=");
		tempBuilder.append(dive.status);

		if (!criteriaExist)
		{
			tempBuilder.append(", PlaceID=");
			tempBuilder.append(dive.placeID);
		}

		if (!criteriaExist)
		{
			tempBuilder.append(", Number=");
			tempBuilder.append(dive.number);
		}

		tempBuilder.append(", DiveNumInSession=");
		tempBuilder.append(dive.diveNumInSession);

		tempBuilder.append(", Divedate='");
		appendPadded(tempBuilder, dive.year, 4);
		tempBuilder.append("-");
		// Month is held zero-based; 0 is written as "01", and anything outside 0..11 falls back to
		// "01", as an invalid day does.
		appendPadded(tempBuilder, dive.month >= 0 && dive.month < 12 ? dive.month + 1 : 1, 2);
		tempBuilder.append("-");
		appendPadded(tempBuilder, (dive.day >= 1 && dive.day <= 31) ? dive.day : 1, 2);
		tempBuilder.append("'");

		tempBuilder.append(", Entrytime='");
		appendPadded(tempBuilder, (dive.hour >= 0 && dive.hour < 24) ? dive.hour : 0, 2);
		tempBuilder.append(":");
		appendPadded(tempBuilder, (dive.minute >= 0 && dive.minute < 60) ? dive.minute : 0, 2);
		tempBuilder.append(":");
		appendPadded(tempBuilder, (dive.second >= 0 && dive.second < 60) ? dive.second : 0, 2);
		tempBuilder.append("'");

		tempBuilder.append(", UTCoffset=");
		tempBuilder.append(dive.UTCoffset);
		tempBuilder.append(", Divetime=");
		tempBuilder.append(dive.duration);

		if (forceSurfint || dive.surfaceInt >= 0)
		{
			// Minutes become h:mm, so 125 gives "2:05".
			int mins = (int)dive.surfaceInt;

			tempBuilder.append(", Surfint='");
			tempBuilder.append(mins / 60);
			tempBuilder.append(":");
			appendPadded(tempBuilder, mins % 60, 2);
			tempBuilder.append("'");
		}

		if (dive.country != null && !criteriaExist)
		{
			tempBuilder.append(", Country='");
			tempBuilder.append(escapeQuotes(dive.country));
			tempBuilder.append("'");
		}
		
		if (dive.site != null && !criteriaExist)
		{
			tempBuilder.append(", Place='");
			tempBuilder.append(escapeQuotes(dive.site));
			tempBuilder.append("'");
		}

		if (dive.notes != null && !criteriaExist)
		{
			tempBuilder.append(", Comments='");
			tempBuilder.append(escapeQuotes(dive.notes));
			tempBuilder.append("'");
		}

		if (!criteriaExist)
		{
			tempBuilder.append(", Rating=");
			tempBuilder.append(dive.rating);
		}

		tempBuilder.append(", Depth=");
		tempBuilder.append(dive.maxDepth);

		tempBuilder.append(", DepthAvg=");
		tempBuilder.append(dive.avgDepth);

		if (pressureExists && dive.tanks.size() > 0)
		{
			tempBuilder.append(", PresS=");
			tempBuilder.append(dive.tanks.get(0).startPressure);
			tempBuilder.append(", PresE=");
			tempBuilder.append(dive.tanks.get(0).endPressure);
			tempBuilder.append(", PresW=");
			tempBuilder.append(dive.tanks.get(0).getWorkingPressure());			
		}
		else if (dive.tanks.size() == 0)
		{
			tempBuilder.append(", PresW=-1");
		}

		if (tanksizeExists && dive.tanks.size() > 0)
		{
			tempBuilder.append(", Tanksize=");
			tempBuilder.append(dive.tanks.get(0).volume);
		}
			
		if (!criteriaExist && dive.tanks.size() > 0)
		{
			tempBuilder.append(", Tanktype=");
			tempBuilder.append(dive.tanks.get(0).gasMixIndex);
		}	

		if (!criteriaExist)
		{
			tempBuilder.append(", Weight=");
			tempBuilder.append(dive.weight);
		}

		if (!criteriaExist)
		{
			tempBuilder.append(", EquipWeight=");
			tempBuilder.append(dive.equipmentWeight);
		}

		tempBuilder.append(", Watertemp=");
		tempBuilder.append(dive.tempBottom);

		if (tempExists)
		{
			tempBuilder.append(", Airtemp=");
			tempBuilder.append(dive.tempSurface);
		}

		tempBuilder.append(", AvgHR=");
		tempBuilder.append(dive.avgHeartRate);
		tempBuilder.append(", MaxHR=");
		tempBuilder.append(dive.maxHeartRate);
		tempBuilder.append(", MinHR=");
		tempBuilder.append(dive.minHeartRate);
		tempBuilder.append(", MinSkinTemp=");
		tempBuilder.append(dive.minSkinTemp);
		tempBuilder.append(", MaxSkinTemp=");
		tempBuilder.append(dive.maxSkinTemp);

		if (o2Exists && dive.tanks.size() > 0)
		{
			tempBuilder.append(", O2=");
			tempBuilder.append(dive.tanks.get(0).oxygenPercent);
			tempBuilder.append(", MaxPPO2=");
			tempBuilder.append(dive.maxPPO2);
		}

		if (waterExists)
		{
			tempBuilder.append(", Water=");
			tempBuilder.append(dive.water);
		}

		if (dive.visibility != null && !criteriaExist)
		{
			tempBuilder.append(", VisHor='");
			tempBuilder.append(escapeQuotes(dive.visibility));
			tempBuilder.append("'");
		}

		if (dive.current != null && !criteriaExist)
		{
			tempBuilder.append(", UWCurrent='");
			tempBuilder.append(escapeQuotes(dive.current));
			tempBuilder.append("'");
		}

		if (dive.weather != null && !criteriaExist)
		{
			tempBuilder.append(", Weather='");
			tempBuilder.append(escapeQuotes(dive.weather));
			tempBuilder.append("'");
		}

		if (dive.waves != null && !criteriaExist)
		{
			tempBuilder.append(", Waves='");
			tempBuilder.append(escapeQuotes(dive.waves));
			tempBuilder.append("'");
		}

		if (dive.boat != null && !criteriaExist)
		{
			tempBuilder.append(", Boat='");
			tempBuilder.append(escapeQuotes(dive.boat));
			tempBuilder.append("'");
		}

		if (!criteriaExist)
		{
			tempBuilder.append(", Entry=");
			tempBuilder.append(dive.entry);
		}

		if (dive.divesuit != null && !criteriaExist)
		{
			tempBuilder.append(", Divesuit='");
			tempBuilder.append(escapeQuotes(dive.divesuit));
			tempBuilder.append("'");
		}

		tempBuilder.append(", TypeOfDive=");
		tempBuilder.append(dive.diveType);

		if (decoExists)
		{
			tempBuilder.append(", Deco=");
			tempBuilder.append(dive.deco);
		}

		if (dive.buddy != null && !criteriaExist)			
		{
			tempBuilder.append(", Buddy='");
			tempBuilder.append(escapeQuotes(dive.buddy));
			tempBuilder.append("'");
		}
			
		tempBuilder.append(", Computer='");

		if (dive.computer != null)
		{
			tempBuilder.append(escapeQuotes(dive.computer));
		}

		tempBuilder.append("'");

		if (!criteriaExist)
		{
			tempBuilder.append(", Divemaster='");

			if (dive.diveMaster != null)
			{
				tempBuilder.append(escapeQuotes(dive.diveMaster));
			}

			tempBuilder.append("'");

			long shopId = 0;

			// Add or modify dive shop

			if (dive.shopBase != null && !dive.shopBase.equals(""))
			{
				// Looks the shop up by name and adds it only when absent; with no shop name the
				// dive gets ShopID 0.
				shopId = findShopId(database, dive.shopBase);

				if (shopId == 0)
				{
					shopId = saveShop(database, 0, dive.shopBase);
				}
			}

			tempBuilder.append(", ShopID=");
			tempBuilder.append(shopId);

			// Fill in buddy IDs

			int buddyCount = 0;

			// Buddies with diveNumber 1 (the Buddy table in saveDiverRow) go into BuddyIDs and
			// those with 0 (Personal) into DiversIDs, each as comma-separated row IDs.
			tempBuilder.append(", BuddyIDs='");

			for (int i = 0; i < dive.buddies.size(); i++)
			{
				if (dive.buddies.get(i).diveNumber == 1)
				{
					if (buddyCount > 0)
					{
						tempBuilder.append(",");
					}

					tempBuilder.append(dive.buddies.get(i).timestamp);
					buddyCount++;
				}
			}		

			tempBuilder.append("'");

			// Fill in diver IDs

			buddyCount = 0;

			tempBuilder.append(", DiversIDs='");

			for (int i = 0; i < dive.buddies.size(); i++)
			{
				if (dive.buddies.get(i).diveNumber == 0)
				{
					if (buddyCount > 0)
					{
						tempBuilder.append(",");
					}

					tempBuilder.append(dive.buddies.get(i).timestamp);
					buddyCount++;
				}
			}		

			tempBuilder.append("'");

			// Add equipment used on dive

			tempBuilder.append(", UsedEquip='");

			for (int i = 0; i < dive.equipment.size(); i++)
			{
				if (i > 0)
				{
					tempBuilder.append(",");
				}

				tempBuilder.append(dive.equipment.get(i).serverId);
			}		

			tempBuilder.append("'");

			tempBuilder.append(", prefPicID=");
						
			if (dive.prefPic != null)
			{
				// A lastModified of 0 marks a picture not yet stored, so its record is saved
				// before its lastModified is used as prefPicID.
				if (dive.prefPic.lastModified == 0)
				{
					savePictureRecord(
						database, 
						dive.id, 
						0, 0, 0, 0,
						dive.prefPic, dive.prefPic.path);
				}

				tempBuilder.append(dive.prefPic.lastModified);
			}
			else
			{
				tempBuilder.append(0);
			}
		}

		tempBuilder.append(", Updated='");
		tempBuilder.append(TimeUtil.formatIsoNow());
		tempBuilder.append("'");

		// The dive's ID must already be set, because it is the only row the statement touches.
		tempBuilder.append(" WHERE ID=");
		tempBuilder.append(dive.id);
	}

}
