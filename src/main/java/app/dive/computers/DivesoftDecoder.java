package app.dive.computers;

import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import app.dive.DiveRecord;
import app.dive.Tank;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

public class DivesoftDecoder extends BaseDriver {

	public int lastTime;
	public int model;
	public int serial;
	public boolean enabled;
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
		// File timestamps count seconds from 2000-01-01, and this offset moves them onto the
		// TimeUtil base.
		timeOffset = TimeUtil.toTimestamp(date);
	}

	@Override
	public String formatModel(int model, int serial) {
		// Model 0 is labelled as a Freedom with its serial.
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
	public String getProtocolPrefix() {
		return "Divesoft_";
	}

	@Override
	public boolean hasGaralFiles() {
		return super.hasGaralFiles();
	}

	@Override
	public int checkDiveFile(String fileName, byte[] file, int testTime) {
		int time;

		// Values of testTime below 12 always reject the file.
		if (testTime < 12)
			return -1;

		// dive start rounded down to whole minutes
		time = readInt(file, 8) + timeOffset;
		time /= 60;
		time *= 60;
		
		// A lastTime of 0 accepts every file. Otherwise only dives starting after lastTime are
		// taken, compared at whole-minute precision.
		if (time > lastTime || lastTime == 0) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int getDiveMode() {
		return 0;
	}

	@Override
	public int getSurfaceMode() {
		return 0;
	}

	@Override
	public boolean supportsDownload() {
		return true;
	}

	@Override
	public boolean supportsLogs() {
		return true;
	}

	@Override
	public boolean supportsProfile() {
		return false;
	}

	@Override
	public boolean supportsDecoStops() {
		return true;
	}

	@Override
	public boolean supportsRealtime() {
		return false;
	}

	@Override
	public boolean supportsFirmwareUpdate() {
		return true;
	}

	@Override
	public int getPrepareMessageId() {
		return R.string.dlg_preparehwostc2n;
	}

	@Override
	public int getProgressMax() {
		return 100;
	}

	@Override
	public int getStartOffset() {
		return 0;
	}

	@Override
	public int getEnabled() {
		if (enabled) {
			return 1;
		} else {
			return 0;
		}

	}

	@Override
	public void setEnabled(boolean value) {
		enabled = value;
	}

	@Override
	public int downloadDives(int startOffset) {
		String path;
		String[] ext;

		lastTime = startOffset;
		if (hasGaralFiles())
			path = getBaseName() + "Garal";
		else
			path = "FENVETIX";

		ext = new String[] { ".DLF" };

		ProgressHolder.getProgress().setMessage((CharSequence) (" (" + formatModel(0, 0) + ")"));

		prepareScan();
		int count = countFiles(0, path, ext);
		log("found %d files\n", count);
		downloadFiles(count, path, ext);

		return 9500;
	}

	@Override
	public void parseDives(byte[][] data) {
		// Only the first buffer is parsed.
		if (data[0] != null)
			parseDiveData(data[0], data[0].length);
	}

	public int parseDiveData(byte[] data, int length) {
		DiveRecord dive = new DiveRecord();

		dive.computer = formatModel(model, serial);

		int timeStamp = readInt(data, 8) + timeOffset;
		DateTime date = TimeUtil.splitTimestamp(timeStamp);

		dive.year = date.year;
		dive.month = date.month - 1;
		dive.day = date.dayOfMonth;
		dive.hour = date.hour;
		dive.minute = date.minute;

		// Duration is the low 17 bits in seconds.
		dive.duration = readInt(data, 12) & 0x0001FFFF;
		dive.duration /= 60;

		// Temperature is bits 18-27, in tenths of a degree.
		dive.tempBottom = (readInt(data, 16) & 0x0FFC0000) >> 18;
		dive.tempBottom /= 10.0f;

		// Maximum depth is stored in centimetres.
		dive.maxDepth = (float) readInt16(data, 20);
		dive.maxDepth /= 100;

		dive.surfaceInt /= 60;
		if (dive.surfaceInt < 0) {
			dive.surfaceInt = 0;
		}

		resetSamples();

		int time = 0;
		// Records are 16 bytes long from offset 32. The low nibble is the type and bits 4-20 are
		// the time in seconds.
		int offset = 32;
		// interpolated values of the last written sample
		double temp = -300, depth = 0;
		int tank = 0;
		while (offset < length) {
			int code = readInt(data, offset + 0) & 0xF;
			int timeNow = readInt(data, offset + 0) >> 4;
			timeNow &= 0x0001FFFF;
			int depthI, tempI, pressI;
			if (code == 0) {
				depthI = readInt16(data, offset + 4);
				double depthNow = (double) depthI;
				depthNow /= 100;

				int data1 = readInt(data, offset + 8);
				tempI = (int) (data1 >> 20) & (int) (0x3FF);
				double tempNow = (short) tempI;
				tempNow /= 10;

				if (tempNow > dive.tempSurface) {
					dive.tempSurface = (float) tempNow;
				}

				// A zero in the low 10 bits marks the dive as deco.
				int dec = data1 & (int) (0x3FF);
				if (dec == 0) {
					dive.deco = 1;
				}

				int data2 = readInt(data, offset + 12);
				pressI = data2;
				pressI = pressI / 100;

				dive.profileInterval = 2;

				int intervalTime = timeNow - time;

				if (temp < 0)
					temp = tempNow;
				
				// Gaps under 2 s are dropped without advancing time. Otherwise 2-s steps are
				// interpolated: 0 to 10 m over 10 s records 0, 2, 4, 6 and 8 m.
				if (intervalTime >= dive.profileInterval) {
					// fill the gap up to this record with linearly interpolated samples
					double depthInc = (depthNow - depth) / intervalTime;
					double tempInc = (double) (tempNow - temp) / intervalTime;
					while (time < timeNow) {
						recordDepth((double) depth * 10, 0);

						recordSample(temp * 10, 0, tank);

						recordSample(0, 0, pressI);

						time += dive.profileInterval;
						depth += (double) dive.profileInterval * depthInc;
						temp += (double) dive.profileInterval * tempInc;
					}
				}
			} else if (code == 1) {
				int role = readInt16(data, offset + 4);
				// Role 5 is a gas switch. An existing tank with the same O2/He mix is reused,
				// otherwise a new one is added, and its index tags the later samples.
				if (role == 5) {
					int o2 = data[offset + 6] & 0xFF;
					int he = data[offset + 7] & 0xFF;
					Tank bottle = null;
					for (int i = 0; i < dive.tanks.size(); i++) {
						if (dive.tanks.get(i).oxygenPercent == o2 && dive.tanks.get(i).heliumPercent == he) {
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
						allTanks.add(bottle);
					}
					bottle.oxygenPercent = o2;
					bottle.heliumPercent = he;
				}
			} else if (code == 6) {
				int event = readInt(data, offset + 0);
				// The event id is bits 21-30.
				event = event >> 21;
				event &= 0x000003FF;
				if (event == 3) {
					freedomSerial = "";
					// Event 3 carries a 12-byte serial. Event 4 sets water type 1 when bit 1 is
					// set, else 2.
					for (int i = 0; i < 12; i++) {
						freedomSerial += (char) data[offset + 4 + i];
					}
					dive.computer = "Freedom " + freedomSerial;
					ProgressHolder.getProgress().setMessage((CharSequence) (" (" + dive.computer + ")"));
				} else if (event == 4) {
					int water = data[offset + 4];
					dive.water = 2;
					if ((water & 2) != 0) {
						dive.water = 1;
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
