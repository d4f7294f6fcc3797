/*
 * Decodes the dive logs of the Mares Smart family from a memory image held in data, where every
 * byte index passes through wrapIndex. For each record, getNextDiveOffset reads the bytes just
 * before the record's offset and sets model2, apnea and headerOffset, and it returns the record
 * length. checkDive then rebuilds the dive's start time from the header and skips dives that are
 * not newer than the last import. Otherwise parseDive picks one of three decoders, each building
 * DiveRecord entries and depth profiles through resetProfile, addSample and the buildProfile
 * methods. Because these fields are shared, getNextDiveOffset must run for a record before
 * checkDive or any decoder reads that record.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import com.brilalix.divemateusb.R;

public class MaresSmart extends MaresPuckDevice {

	/**
	 * Record layout byte set by getNextDiveOffset; 240 to 243 are accepted, and 243 selects the
	 * compact or apnea layout.
	 */
	public int model2 = 240;
	public boolean apnea = false;

	/**
	 * Reused scratch value for building timestamps in checkDive and the session decoders, so it
	 * holds the last record's fields.
	 */
	public DateTime dateTime = new DateTime();

	public MaresSmart(SerialDriver device) {
		super(device);
		// maxAttempts is set through the class, so the raised retry count of 20 applies to every
		// user of PacketProtocol, not only this device.
		PacketProtocol.maxAttempts = 20;
		setComputerName("Mares Smart");
	}  

	@Override
	public String getModelName(int type, int subType) {
		String type_str = null;
		switch (type) {
		case 16:
			if (apnea)
				type_str = "Mares Smart Apnea %s";
			else
				type_str = "Mares Smart %s";
			break;
		case 0x24:
			type_str = "Mares Smart Air %s";
			break;
		default:
			type_str = "Model %d, %d";
			return format(type_str, type, subType);
		}
		return format(type_str, formatSerial(subType));
	}

	@Override
	public int checkDive(int offset, int sizeHeader, int lastDiveTimestamp) {

		if (sizeHeader < 0) //skip invalid dives
			return -1;

		// Distance of the date block from the header start, which depends on the layout chosen by
		// getNextDiveOffset.
		int diveId;
		if (apnea)
			diveId = 64;
		else if (model2 == 243)
			diveId = 32;
		else
			diveId = 2;

		dateTime.year	   = ((data[wrapIndex(offset - headerOffset + diveId + 9)] & 0x0ff) << 8) + 1900 + (data[wrapIndex(offset - headerOffset + diveId + 8)] & 0x0ff);
		// Each field is a little-endian 16-bit word; month is stored from 0, and DateTime expects
		// it from 1, hence the +1 (raw 0 gives month 1).
		dateTime.month	 = ((data[wrapIndex(offset - headerOffset + diveId + 7)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + diveId + 6)] & 0x0ff) + 1;
		dateTime.dayOfMonth = ((data[wrapIndex(offset - headerOffset + diveId + 5)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + diveId + 4)] & 0x0ff);
		dateTime.hour	  = ((data[wrapIndex(offset - headerOffset + diveId + 1)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + diveId + 0)] & 0x0ff);
		dateTime.minute	= ((data[wrapIndex(offset - headerOffset + diveId + 3)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + diveId + 2)] & 0x0ff);
		dateTime.second	= 0;

		int diveTs = TimeUtil.toTimestamp(dateTime);
		if (diveTs <= lastDiveTimestamp && lastDiveTimestamp != 0) {
			return -1;
		} else {
			parseDive(offset,sizeHeader);
			return 0;
		}
	}

	@Override
	public void parseDive(int offset, int sizeHeader) {
		if (apnea)
			decodeApneaDive(offset, sizeHeader);
		else if (model2 == 243)
			decodeCompactDive(offset, sizeHeader);
		else
			decodeStandardDive(offset, sizeHeader);
	}

	@Override
	public int getSerialNumber() {
		return readUInt32(data, 4);
	}       

	/**
	 * Reads flags, date, depth and temperatures from the header at offset - headerOffset, then
	 * walks the samples that start sizeHeader - 4 bytes before offset.
	 */
	public void decodeStandardDive(int offset, int sizeHeader) {

		DiveRecord d = new DiveRecord();

		d.computer = getModelName(model, serialNumber);

		// Flag bits: 0x10 means fresh water, 0x100 means volume and working pressure are already
		// in the units kept, bits 0-1 give the altitude band, and bits 10-11 give the sample
		// interval. For example 0x0411 means fresh water, "700-1500m" and 5 seconds.
		int flags = ((data[wrapIndex(offset - headerOffset + 13)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 12)] & 0x0ff);
		d.water   = ((flags & 0x10) != 0) ? DiveRecord.WATER_FRESH : DiveRecord.WATER_SALT;
		int extra = ((flags & 0x100) != 0) ? 1 : 0;

		switch (flags & 3) {
		case 0: d.altitude = "0-700m"; break;
		case 1: d.altitude = "700-1500m"; break;
		case 2: d.altitude = "1500-2400m"; break;
		case 3: d.altitude = "2400-3700m"; break;
		}

		switch ((flags >> 10) & 3) {
		case 0: sampleInterval = 1; break;
		case 1: sampleInterval = 5; break;
		case 2: sampleInterval = 10; break;
		case 3: sampleInterval = 20; break;
		}

		// The sample count is the word stored 4 and 3 bytes before offset, outside the header.
		d.ticks = 0;
		d.ticks += (data[wrapIndex(offset - 3)] & 0x0ff) << 8;
		d.ticks += (data[wrapIndex(offset - 4)] & 0x0ff);

		// Removes 180 seconds' worth of ticks, so at 5 s per sample 36 ticks go; 600 raw ticks
		// leave 564, and 564 * 5 / 60 gives 47 minutes.
		d.ticks -= 180/sampleInterval; // surface time
		d.duration = d.ticks*((float)getSampleInterval()/60);

		d.year		= ((data[wrapIndex(offset - headerOffset + 11)] & 0x0ff) << 8) + 1900 + (data[wrapIndex(offset - headerOffset + 10)] & 0x0ff);
		// Unlike checkDive, the record keeps the month as stored, counted from 0.
		d.month	   = ((data[wrapIndex(offset - headerOffset +  9)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset +  8)] & 0x0ff);
		d.day		 = ((data[wrapIndex(offset - headerOffset +  7)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset +  6)] & 0x0ff);
		d.hour		= ((data[wrapIndex(offset - headerOffset +  3)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset +  2)] & 0x0ff);
		d.minute	  = ((data[wrapIndex(offset - headerOffset +  5)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset +  4)] & 0x0ff);
		if ((d.day == 13) && (d.hour == 19)) {
		}

		// Depth is stored in tenths, so raw 253 is scaled by 10 to 25.3 units.
		d.maxDepth = ((data[wrapIndex(offset - headerOffset + 1)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 0)] & 0x0ff);
		d.maxDepth /= 10;

		d.surfaceInt = readUInt16(data, wrapIndex(offset - headerOffset + 44));

		d.tempBottom = readUInt16(data, wrapIndex(offset - headerOffset + 66));
		d.tempBottom /= 10;

		d.tempSurface = readUInt16(data, wrapIndex(offset - headerOffset + 68));
		d.tempSurface /= 10;

		resetProfile();

		// tanks

		if (model2 == 240 || model2 == 242) {

			// Three tank slots are read for layouts 240 and 242; layout 240 always reports 21
			// percent oxygen, while 242 takes the low 15 bits of the stored word.
			for (int i = 0; i < 3; i++) {

				TankInfo t = new TankLabelFormatter();
				d.tanks.add(t);

				t.count = i + 1;

				int o2 = readUInt16(data, wrapIndex(offset - headerOffset + 16 + 4*i));
				if (model2 == 240) t.oxygenPercent2 = 21;
				else t.oxygenPercent2 = o2 & 0x7fff;

				// Pressures, working pressure and volume exist only on model 0x24; both pressures
				// are stored in hundredths.
				if (model == 0x24) {
					hasTankData = true;
					t.startPressure = ((data[wrapIndex(offset - headerOffset + 92 + 1 + 4*i)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 92 + 0 + 4*i)] & 0x0ff);
					t.startPressure /= 100;

					int endPressure  = ((data[wrapIndex(offset - headerOffset + 92 + 3 + 4*i)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 92 + 2 + 4*i)] & 0x0ff);
					// An end pressure of 36000 raw or more is treated as unset and stored as 0.
					if (endPressure >= 360*100)
						endPressure = 0;
					t.endPressure = endPressure;
					t.endPressure /= 100;

					float wp = ((data[wrapIndex(offset - headerOffset + 16 + 15+i*8)] & 0x0ff) << 8) +
						(data[wrapIndex(offset - headerOffset + 16 + 14+i*8)] & 0x0ff);

					// When flag 0x100 is clear, working pressure and then volume are divided by
					// fixed constants; volume uses the already converted working pressure, so
					// these two steps must stay in this order.
					if (extra == 0) wp /= 14.503684f;
					t.setWorkingPressure(wp,false/*conv*/);

					t.volume = ((data[wrapIndex(offset - headerOffset + 16 + 13+i*8)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 16 + 12+i*8)] & 0x0ff);
					if (t.volume > 0) {
						if (extra == 0)
							t.volume /= t.getWorkingPressure()*0.035314668f;
					}
					log("u:%d tS=%f wP=%f\n",extra,t.volume,t.getWorkingPressure());
				}
			}
		}

		// Deco is 1 when bit 0x10 of the header word at 78-79 is set.
		d.deco = (((((data[wrapIndex(offset - headerOffset + 79)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 78)] & 0x0ff))&0x10)!=0) ? 1 : 0;

		dives.add(d);

		// samples

		double lastDepth = 0;
		int p = offset-sizeHeader+4;

		// Model 0x24 samples are 12 bytes, others 8; this must match the length computed in
		// getNextDiveOffset.
		int size = (model == 0x24) ? 12 : 8;
		// The loop also stops early if the port reports cancellation, leaving a shorter profile.
		for (int i = 0; i < d.ticks && !port.isCancelled(); i++) {		

			int depth_raw = (data[wrapIndex(p + 0)]&0x0ff) + ((data[wrapIndex(p + 1)]&0x0ff)<<8);
			// Second depth value: byte 2 plus the low nibble of byte 3, whose high nibble is the
			// tank index; indexes beyond the tank list add no tank entry.
			double depth = (data[wrapIndex(p + 2)]&0x0ff) + ((data[wrapIndex(p + 3)]&0x0f)<<8);

			int tankId = (data[wrapIndex(p + 3)] & 0xf0) >> 4;
			if (tankId < d.tanks.size())
				tankList.add(d.tanks.get(tankId));

			// p moves past the sample before the alarm byte is read, so the alarm byte is
			// addressed as p - size + 6.
			p += size;

			int alarms = data[wrapIndex(p - size + 6)] & 0x1f;

			depth_raw &= 0x07ff;

			// The raw depth keeps 11 bits; alarm bit 0x4 and any of bits 0xb each become a flag.
			addSample(depth_raw,(alarms & 0x4) != 0,(alarms & 0xb) != 0 ? 1 : 0);

			if (model == 0x24) {
				// After every fourth sample (i = 3, 7, ...) model 0x24 stores an extra 8-byte
				// block; its first word is kept as lastDepth and passed on in tenths.
				if ((i+1)%4 == 0) {
					lastDepth = (data[wrapIndex(p + 0)]&0x0ff) + ((data[wrapIndex(p + 1)]&0x0ff)<<8);
					p += 8;	// seemingly a max depth information
				}
			}
			addSample(depth,lastDepth/10,tankId);
		}

		d.profileInterval = getSampleInterval();
		d.profile = buildProfile();
		d.profile2 = buildProfile2();

		d.avgDepth = averageDepth();

		finishDive(d);
	}

	@Override
	public int downloadDives(int status) {
		return super.downloadDives(status);
	}

	/**
	 * Unpacks one apnea session into one FREEDIVE record per dive, each with its own profile; the
	 * dive count is the word 6 and 5 bytes before offset.
	 */
	public void decodeApneaDive(int offset, int sizeHeader) {

		int flags = ((data[wrapIndex(offset - headerOffset + 31)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 30)] & 0x0ff);
		// Salt water is chosen whenever any of the low six flag bits is set.
		int waterType = ((flags&0x3f) > 0) ? DiveRecord.WATER_SALT : DiveRecord.WATER_FRESH;

		int year	   = ((data[wrapIndex(offset - headerOffset + 73)] & 0x0ff) << 8) + 1900 + (data[wrapIndex(offset - headerOffset + 72)] & 0x0ff);
		int month	  = ((data[wrapIndex(offset - headerOffset + 71)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 70)] & 0x0ff);
		int day		= ((data[wrapIndex(offset - headerOffset + 69)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 68)] & 0x0ff);
		int hour	   = ((data[wrapIndex(offset - headerOffset + 65)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 64)] & 0x0ff);
		int minute	 = ((data[wrapIndex(offset - headerOffset + 67)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 66)] & 0x0ff);

		int altitude	= (data[wrapIndex(offset - headerOffset + 63)] & 0x0ff);
		int mode		= (data[wrapIndex(offset - headerOffset + 62)] & 0x0ff);
		int tempType	= (data[wrapIndex(offset - headerOffset + 61)] & 0x0ff);
		int sessionByte	= (data[wrapIndex(offset - headerOffset + 60)] & 0x0ff);
		int dives	= ((data[wrapIndex(offset - 5)] & 0x0ff) << 8) + (data[wrapIndex(offset - 6)] & 0x0ff);
		// Bits 9-10 of the header word at 28-29 choose the sample stride: raw 0x0400 gives (0x0400
		// >> 9) & 3 = 2, so a multiplier of 4.
		int sampleMultiplier = 1 << ((((data[wrapIndex(offset - headerOffset + 28)] & 0x0ff) | ((data[wrapIndex(offset - headerOffset + 29)] & 0x0ff) << 8)) >> 9)&0x03);

		dateTime.year = year;
		dateTime.month = month+1;
		dateTime.dayOfMonth = day;
		dateTime.hour = hour;
		dateTime.minute = minute;

		int startTimestamp = TimeUtil.toTimestamp(dateTime);

		int p = offset - sizeHeader + 4;

		for (int nrDive = 0; nrDive < dives; nrDive++) {

			DiveRecord dr = new DiveRecord();
			dr.diveType = DiveRecord.FREEDIVE;
			dr.computer = getModelName(model, serialNumber);
			dr.diveType = DiveRecord.FREEDIVE;
			dr.water = waterType;

			int surfaceTime = ((data[wrapIndex(p + 5)] & 0x0ff) << 8) + (data[wrapIndex(p + 4)] & 0x0ff);
			// Each dive's start is the session start plus all earlier surface intervals and
			// durations plus its own surface time, since both values are added to startTimestamp.
			startTimestamp += surfaceTime;

			dr.surfaceInt = surfaceTime; // Seconds
			dr.surfaceInt /= 60;		 // Minutes

			DateTime start = TimeUtil.splitTimestamp(startTimestamp);
			dr.year = start.year;
			dr.month = start.month - 1;
			dr.day = start.dayOfMonth;
			dr.hour = start.hour;
			dr.minute = start.minute;
			dr.second = start.second;

			dr.maxDepth = ((data[wrapIndex(p + 1)] & 0x0ff) << 8) + (data[wrapIndex(p + 0)] & 0x0ff);
			dr.maxDepth /= 10;

			int ticks = ((data[wrapIndex(p + 3)] & 0x0ff) << 8) + (data[wrapIndex(p + 2)] & 0x0ff);

			startTimestamp += ticks;

			dr.duration = ticks;
			dr.duration /= 60;

			// Temperatures are signed 16-bit tenths: raw 0xFFEC is 65516, so 65536 - 65516 = 20
			// gives -20, or -2.0 after scaling.
			int bt = ((data[wrapIndex(p + 7)] & 0x0ff) << 8) + (data[wrapIndex(p + 6)] & 0x0ff);
			if ((bt&0x8000) != 0)
				bt = -(65536-bt);
			dr.tempBottom = bt;
			dr.tempBottom /= 10;


			int at = ((data[wrapIndex(p + 9)]&0x0ff)<<8) + (data[wrapIndex(p + 8)]&0x0ff);
			if ((at&0x8000) != 0)
				at = -(65536-at);
			dr.tempSurface = at;
			dr.tempSurface /= 10;


			// Each dive has a 14-byte header before its samples.
			p += 14;
			DiveComputerBase.dives.add(dr);
			// The record is added to galmeDex before prepareDive. Samples for this dive are then
			// collected into a fresh profile.
			dr.diveNumInSession = nrDive + 1;

			resetProfile();

			// Only the first 2-byte word of each 2 * sampleMultiplier-byte step is read, so one
			// sample is kept per tick.
			for (int i = 0; i < ticks; i++) {
				int depth = ((data[wrapIndex(p + 1)] & 0x0ff) << 8) + (data[wrapIndex(p + 0)] & 0x0ff);
				depth &= 0x07ff;
				addSample(depth,0);
				p += 2 * sampleMultiplier;
			}

			dr.profileInterval = 1;
			dr.profile = buildProfile();
			dr.profile2 = buildProfile2();

			dr.avgDepth = averageDepth();
		}
	}


	@Override
	public int getNextDiveOffset(int offset) {

		apnea = false;
		model2 = data[wrapIndex(offset - 2)] & 0xff;
		log("glod ty=%d\n", model2);
		// A byte at offset - 2 outside 240-243 is retried at offset - 4, where only 243 is
		// accepted, and it marks an apnea session.
		if (!isValidModel(model2)) {
			model2 = data[wrapIndex(offset - 4)] & 0xff;
			if (model2 == 243) {
				apnea = true;
			} else
				return -1;
		}

		int size = (data[wrapIndex(offset - 4)] & 0x0ff) + ((data[wrapIndex(offset - 3)] & 0x0ff) << 8);

		log("glod sa=%d ap=%d\n", size, apnea ? 1 : 0);

		if (size == 0xffff)
			return -1;

		int diveId = 0;
		if (apnea) {
			/* Apnea mode */
			headerOffset = 80;
			diveId += headerOffset + 4;

			int apnea_samp_size = (data[wrapIndex(offset - 6)] & 0x0ff) + ((data[wrapIndex(offset - 5)] & 0x0ff) << 8);

			int multi = (data[wrapIndex(offset - headerOffset + 36)] & 0xff)
					| (data[wrapIndex(offset - headerOffset + 37)] & 0xff) << 8
					| (data[wrapIndex(offset - headerOffset + 38)] & 0xff) << 16
					| (data[wrapIndex(offset - headerOffset + 39)] & 0xff) << 24;

			int flags = ((data[wrapIndex(offset - headerOffset + 28)] & 0x0ff) | (data[wrapIndex(offset - headerOffset + 29)] & 0x0ff) << 8);
			int multiplier = 1 << (((flags >> 9)&3));
			// Apnea length is the 84-byte header part plus 2 * multi * multiplier bytes plus 14
			// bytes per dive; multi 100, multiplier 2 and 3 dives give 84 + 400 + 42 = 526.
			int res = 2 * multi * multiplier + 14 * apnea_samp_size;

			return diveId + res;
		} else if (model2 == 243) {
			/* QUAD model */
			headerOffset = 46;
			diveId += headerOffset + 4;
			if (model == 0x24) {
				diveId += 2;
			}
			// The compact layout uses 6 bytes per dive, so size 4 gives 50 + 24 = 74, or 76 on
			// model 0x24.
			return diveId + 6*size;
		} else {
			/* standard mode */
			if (model == 0x24) {
				headerOffset = 92 + 40; 
				diveId += headerOffset + 4; 
				// 12 bytes per sample plus 8 bytes after every fourth sample
				diveId += 12*size;
				// With size 100 the sample block takes 1200 bytes plus 8 * 25 = 200 for the blocks
				// after every fourth sample, so the record is 136 + 1200 + 200 = 1536 bytes.
				size /= 4;
			} else {
				headerOffset = 92; 
				diveId += headerOffset + 4; 
			}

			int res = 8 * size;

			return diveId + res;
		}
	}

	/**
	 * Compact sessions keep, for each dive, only depth, duration and surface time in 6 bytes;
	 * temperatures are session-wide 12-bit values shared by every dive.
	 */
	public void decodeCompactDive(int offset, int sizeHeader) {

		int flags = ((data[wrapIndex(offset - headerOffset +  9)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset +  8)] & 0x0ff);
		int waterType = ((flags&0x10)!=0) ? DiveRecord.WATER_FRESH : DiveRecord.WATER_SALT;

		int year	   = ((data[wrapIndex(offset - headerOffset + 41)] & 0x0ff) << 8) + 1900 + (data[wrapIndex(offset - headerOffset + 40)] & 0x0ff);
		int month	  = ((data[wrapIndex(offset - headerOffset + 39)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 38)] & 0x0ff);
		int day		= ((data[wrapIndex(offset - headerOffset + 37)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 36)] & 0x0ff);
		int hour	   = ((data[wrapIndex(offset - headerOffset + 33)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 32)] & 0x0ff);
		int minute	 = ((data[wrapIndex(offset - headerOffset + 35)] & 0x0ff) << 8) + (data[wrapIndex(offset - headerOffset + 34)] & 0x0ff);

		int maxTemp	= ((data[wrapIndex(offset - headerOffset + 31)] & 0x0f) << 8) + (data[wrapIndex(offset - headerOffset + 30)] & 0x0ff);
		int minTemp	= ((data[wrapIndex(offset - headerOffset + 29)] & 0x0f) << 8) + (data[wrapIndex(offset - headerOffset + 28)] & 0x0ff);

		int dives   = ((data[wrapIndex(offset - 3)] & 0x0ff) << 8) + (data[wrapIndex(offset - 4)] & 0x0ff);

		dateTime.year = year;
		dateTime.month = month+1;
		dateTime.dayOfMonth = day;
		dateTime.hour = hour;
		dateTime.minute = minute;

		int startTimestamp = TimeUtil.toTimestamp(dateTime);

		int p = offset - sizeHeader + 4; 

		for (int nrDive = 0; nrDive < dives; nrDive++) {

			DiveRecord dr = new DiveRecord();
			dr.diveType = DiveRecord.FREEDIVE;
			dr.computer = getModelName(model, serialNumber);
			dr.water	= waterType;

			int surfaceTime = ((data[wrapIndex(p + 5)] & 0x0ff) << 8) + (data[wrapIndex(p + 4)] & 0x0ff);
			startTimestamp += surfaceTime;

			dr.surfaceInt = surfaceTime; // Seconds
			dr.surfaceInt /= 60;		 // Minutes

			DateTime start = TimeUtil.splitTimestamp(startTimestamp);
			dr.year = start.year;
			dr.month = start.month - 1;
			dr.day = start.dayOfMonth;
			dr.hour = start.hour;
			dr.minute = start.minute;
			dr.second = start.second;

			dr.maxDepth = ((data[wrapIndex(p + 1)] & 0x0ff) << 8) + (data[wrapIndex(p + 0)] & 0x0ff);
			dr.maxDepth /= 10;

			int ticks = ((data[wrapIndex(p + 3)] & 0x0ff) << 8) + (data[wrapIndex(p + 2)] & 0x0ff);
			startTimestamp += ticks;

			dr.duration = ticks;
			dr.duration /= 60;

			dr.tempBottom = maxTemp;
			dr.tempBottom /= 10;

			dr.tempSurface = minTemp;
			dr.tempSurface /= 10;

			p += 2 * 3;

			DiveComputerBase.dives.add(dr);
			dr.diveNumInSession = nrDive + 1;

			resetProfile();
			// With no stored samples, the profile is the single maximum depth, converted back to
			// tenths.
			addSample(dr.maxDepth*10,0);		

			// The interval is half the duration in seconds, so a 90-second dive gives 1.5 * 60 / 2
			// = 45.
			dr.profileInterval = (int)(dr.duration*60/2);
			dr.profile = buildProfile();
			dr.profile2 = buildProfile2();
			dr.avgDepth = averageDepth();
		}
	}

	@Override
	public int getInterfaceCode() {
		return 9512;
	}

	@Override
	public boolean supportsDownload() {
		return true;
	}

	@Override
	public int getPreparationMessageId() {
		return R.string.dlg_preparemaresmatrix;
	}	

	/**
	 * Accepts exactly the four layout bytes 240 to 243 that getNextDiveOffset and the decoders
	 * handle.
	 */
	public final boolean isValidModel(int ty) {
		switch (ty) {
		case 240:
		case 241:
		case 242:
		case 243:
			return true;
		default:
			return false;
		}
	}

}
