/*
 * Decodes dive log files from a dive computer into DiveRecord objects. downloadDives sets the time
 * cutoff lastTime and scans the data directory for ".DLF" files. filterFile accepts only files
 * whose dive start is newer than that cutoff. decodeFiles passes the first file to parseDiveData,
 * which reads a fixed header and then a run of 16-byte records into profile samples, tanks, the
 * computer name and the water type.
 */
package app.dive.computers;

import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

public class DivesoftDecoder extends DiveComputerBase {

	/**
	 * Start of the newest dive already held, in the same seconds as timeOffset-shifted file times;
	 * 0 means no cutoff.
	 */
	public int lastTime;
	public int model;
	public int serial;
	public boolean enabled;
	/**
	 * Timestamp of 2000-01-01 00:00:00, added to every raw file time before it is split into a
	 * date.
	 */
	public int timeOffset;

	public DivesoftDecoder(SerialDriver serialDriver) {
		super(serialDriver);
		this.model = 0;
		this.serial = 0;
		this.enabled = true;
		log("Divesoft");
		DateTime date = new DateTime();
		date.year = 2000;
		date.month = 0;
		date.dayOfMonth = 1;
		date.hour = 0;
		date.minute = 0;
		date.second = 0;
		timeOffset = TimeUtil.toTimestamp(date);
	}

	@Override
	public String getModelName(int model, int serial) {
		if (model != 0) {
			return format("Model %d, %d", model, serial);
		} else {
			return format("Freedom %s", formatNumber(serial));
		}
	}

	public final String formatNumber(int number) {
		return format("%d", number);
	}

	@Override
	public String getFilePrefix() {
		return "Divesoft_";
	}

	@Override
	public boolean isTestMode() {
		return super.isTestMode();
	}

	@Override
	public int filterFile(String fileName, byte[] file, int testTime) {
		int time;

		if (testTime < 12)
			return -1;

		// dive start rounded down to whole minutes
		time = readUInt32(file, 8) + timeOffset;
		// Dividing and then multiplying by 60 rounds down to a whole minute, e.g. 3725 becomes
		// 3720.
		time /= 60;
		time *= 60;
		
		if (time > lastTime || lastTime == 0) {
			return 0;
		} else {
			return -1;
		}
	}

	public int getDiveMode() {
		return 0;
	}

	public int getSurfaceMode() {
		return 0;
	}

	public boolean supportsDownload() {
		return true;
	}

	public boolean supportsLogs() {
		return true;
	}

	public boolean supportsProfile() {
		return false;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	public boolean supportsRealtime() {
		return false;
	}

	public boolean supportsFirmwareUpdate() {
		return true;
	}

	@Override
	public int getPreparationMessageId() {
		return R.string.dlg_preparehwostc2n;
	}

	public int getMaxProgress() {
		return 100;
	}

	@Override
	public int getStartOffset() {
		return 0;
	}

	@Override
	public int getProgressMax() {
		if (enabled) {
			return 1;
		} else {
			return 0;
		}

	}

	@Override
	public void setAborted(boolean value) {
		// setAborted stores its argument in enabled, which getProgressMax reads.
		enabled = value;
	}

	@Override
	public int downloadDives(int startOffset) {
		String path;
		String[] ext;

		lastTime = startOffset;
		if (isTestMode())
			path = getDataDirectory() + "Garal";
		else
			path = "FENVETIX";

		ext = new String[] { ".DLF" };

		port.getLogger().setMessage((CharSequence) (" (" + getModelName(0, 0) + ")"));

		prepareFileList();
		// The first scan is passed 0 and returns the file count, which the second scan then
		// receives.
		int count = scanFiles(0, path, ext);
		log("found %d files\n", count);
		scanFiles(count, path, ext);

		return 9500;
	}

	@Override
	public void decodeFiles(byte[][] data) {
		if (data[0] != null)
			parseDiveData(data[0], data[0].length);
	}

	public int parseDiveData(byte[] data, int length) {
		DiveRecord dive = new DiveRecord();

		dive.computer = getModelName(model, serial);

		int timeStamp = readUInt32(data, 8) + timeOffset;
		DateTime date = TimeUtil.splitTimestamp(timeStamp);

		dive.year = date.year;
		dive.month = date.month - 1;
		dive.day = date.dayOfMonth;
		dive.hour = date.hour;
		dive.minute = date.minute;

		// The low 17 bits hold seconds, so the largest value is 131071 s; dividing by 60 gives
		// minutes.
		dive.duration = readUInt32(data, 12) & 0x0001FFFF;
		dive.duration /= 60;

		// Bits 18 to 27 hold tenths of a degree, so a raw 215 becomes 21.5.
		dive.tempBottom = (readUInt32(data, 16) & 0x0FFC0000) >> 18;
		dive.tempBottom /= 10.0f;

		// Stored in centimetres: 1850 becomes 18.5 m.
		dive.maxDepth = (float) readInt16(data, 20);
		dive.maxDepth /= 100;

		dive.surfaceInt /= 60;
		if (dive.surfaceInt < 0) {
			dive.surfaceInt = 0;
		}

		resetProfile();

		int time = 0;
		// Records start after the 32-byte header. Each one is 16 bytes, with a type code in bits 0
		// to 3 and seconds in bits 4 to 20 of its first word.
		int offset = 32;
		// interpolated values of the last written sample
		double temp = -300, depth = 0;
		int tank = 0;
		while (offset < length) {
			int code = readUInt32(data, offset + 0) & 0xF;
			int timeNow = readUInt32(data, offset + 0) >> 4;
			timeNow &= 0x0001FFFF;
			int depthI, tempI, pressI;
			if (code == 0) {
				depthI = readInt16(data, offset + 4);
				double depthNow = (double) depthI;
				depthNow /= 100;

				int data1 = readUInt32(data, offset + 8);
				tempI = (data1 >> 20) & 0x3FF;
				double tempNow = (short) tempI;
				tempNow /= 10;

				if (tempNow > dive.tempSurface) {
					dive.tempSurface = (float) tempNow;
				}

				int dec = data1 & 0x3FF;
				if (dec == 0) {
					dive.deco = DiveRecord.DECO;
				}

				int data2 = readUInt32(data, offset + 12);
				pressI = data2;
				pressI = pressI / 100;

				dive.profileInterval = 2;

				int intervalTime = timeNow - time;

				// Seeds the ramp with the first record's temperature, so interpolation does not
				// start from the -300 marker.
				if (temp < 0)
					temp = tempNow;
				
				// Example: time 0, depth 0, next record at 10 s and 5 m gives depthInc 0.5.
				// Samples are written at 0, 2, 4, 6 and 8 s with depths 0 to 4, leaving depth at 5
				// and time at 10. A record less than 2 s later writes nothing and does not move
				// time.
				if (intervalTime >= dive.profileInterval) {
					// fill the gap up to this record with linearly interpolated samples
					double depthInc = (depthNow - depth) / intervalTime;
					double tempInc = (tempNow - temp) / intervalTime;
					while (time < timeNow) {
						addSample(depth * 10, 0);

						addSample(temp * 10, 0, tank);

						addSample(0, 0, pressI);

						time += dive.profileInterval;
						depth += (double) dive.profileInterval * depthInc;
						temp += (double) dive.profileInterval * tempInc;
					}
				}
			} else if (code == 1) {
				int role = readInt16(data, offset + 4);
				// Role 5 is a gas switch. A mix already in the list is reused; otherwise a new
				// tank is added to both dive.tanks and tankList. Its index goes into later
				// temperature samples.
				if (role == 5) {
					int o2 = data[offset + 6] & 0xFF;
					int he = data[offset + 7] & 0xFF;
					TankInfo bottle = null;
					for (int i = 0; i < dive.tanks.size(); i++) {
						if (dive.tanks.get(i).oxygenPercent2 == o2 && dive.tanks.get(i).heliumPercent == he) {
							bottle = dive.tanks.get(i);
							tank = i;
							break;
						}
					}
					if (bottle == null) {
						tank = dive.tanks.size();
						bottle = new TankLabelFormatter();
						dive.tanks.add(bottle);
						bottle.count = dive.tanks.size();
						tankList.add(bottle);
					}
					bottle.oxygenPercent2 = o2;
					bottle.heliumPercent = he;
				}
			} else if (code == 6) {
				int event = readUInt32(data, offset + 0);
				// The event number is bits 21 to 30 of the first word. Event 3 carries a 12-byte
				// name, and event 4 sets the water type from bit 1 of byte 4.
				event = event >> 21;
				event &= 0x000003FF;
				if (event == 3) {
					computerName = "";
					for (int i = 0; i < 12; i++) {
						computerName += (char) data[offset + 4 + i];
					}
					dive.computer = "Freedom " + computerName;
					port.getLogger().setMessage((CharSequence) (" (" + dive.computer + ")"));
				} else if (event == 4) {
					int water = data[offset + 4];
					dive.water = DiveRecord.WATER_FRESH;
					if ((water & 2) != 0) {
						dive.water = DiveRecord.WATER_SALT;
					}
				}
			}
			offset += 16;
		}

		dive.profile = buildProfile();
		dive.profile2 = buildProfile2();
		dive.profile4 = buildProfile4();
		dive.avgDepth = averageDepth();
			
		dives.add(dive);

		finishDive(dive);
		return 0;
	}
}
