/*
 * Decodes one dive from a buffer that holds many dives. Bit-packed date bytes, with a year
 * correction for some models, are followed by 8-byte profile samples in feet and Fahrenheit. These
 * are converted to metres and Celsius and added as samples before the record is appended to dives.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;

public class OceanicReactProDecoder extends OceanicProtocol {

	public OceanicReactProDecoder(SerialDriver serialDriver) {
		super(serialDriver);
		log("OCEANIC ReactPro White");
	}

	@Override
	public int parseDive(int st, int s) {
		int bl, dst, i, off = 0;
		float temp;
		
		log("gD: st=%X, s=%X\r\n", st, s);
		// Tracks the furthest end offset reached by any parsed dive.
		bl = st + s;
		if (bl > maxDataLength) {
			maxDataLength = bl;
		}
		
		DiveRecord dive = new DiveRecord();
		
		dive.computer = getModelName(deviceModelCode, diveDateCode);
		
		// The top 3 bits of byte 1, shifted right by one, give multiples of 16 years. They are
		// added to the high nibble of byte 5.
		dive.year = ((data[st + 1 + off] & 0xE0) >> 1) + ((data[st + 5 + off] & 0xF0) >> 4) + 2000;
		dive.month = ((data[st + 7 + off] & 0xF0) >> 4) - 1;
		dive.day = data[st + 1 + off] & 0x1F;
		dive.hour = data[st + 3 + off] & 0x7F;
		dive.minute = data[st + 2 + off] & 0xFF;
		dive.second = 0;
		switch (deviceModelCode) {
		case 0x424b:
		case 0x424c:
			dive.year += 3;
			break;
		case 0x4247:
			dive.year += 2;
			break;
		}

		bl = s - 16;

		dive.maxDepth = 0;
		i = data[st + bl + 6 + off] & 0xFF;
		TankInfo tank = new TankLabelFormatter();
		dive.tanks.add(tank);
		// An oxygen byte of 0 is recorded as 21 percent.
		tank.oxygenPercent2 = (i != 0) ? i : 21;

		dst = data[st + 39] & 3;
		if (deviceModelCode == 0x4247 || deviceModelCode == 0x4354) {
			// These two models number the interval codes one step higher. A raw 3 becomes 0,
			// giving 2 s.
			dst = (dst + 1) % 4;
		}
		switch (dst) {
		case 1:
			dive.profileInterval = 15;
			break;
		case 2:
			dive.profileInterval = 30;
			break;
		case 3:
			dive.profileInterval = 60;
			break;
		case 0:
			dive.profileInterval = 2;
			break;
		default:
			dive.profileInterval = 0;
			break;
		}

		resetProfile();
		// lowest sample temperature, 99 while none was seen
		temp = 99;
		i = 0;
		off = 40;
		// Samples run from offset 40 up to the 16-byte trailer that starts at s - 16. All-zero
		// chunks are skipped without adding time.
		while (off + 8 <= bl) {
			if (isFilled(data, st + off, 8, 0x00)) {
				log("pr cont off=%d\r\n", off + 8);
			} else {
				i += dive.profileInterval;
				// feet to metres
				float depth = (((int)data[st + off + 2]) & 0xFF) * 0.3048f;

				if (depth > dive.maxDepth) {
					dive.maxDepth = depth;
				}
				float sampleTemp;
				if (deviceModelCode == 0x4247 || deviceModelCode == 0x4354) {
					sampleTemp = (((int)data[st + off + 6]) & 0xFF) - 32;
				} else {
					sampleTemp = (((int)data[st + off + 7]) & 0xFF) - 32;
				}
				// Fahrenheit to Celsius
				sampleTemp = (float) (sampleTemp * 0.5555555555555556);
				if (sampleTemp < temp) {
					temp = sampleTemp;
				}
				if (sampleTemp > dive.tempSurface) {
					dive.tempSurface = sampleTemp;
				}

				log("prD t=%d, d=%f\r\n", i, depth);
				log("prD temp=%f, p=%f\r\n", sampleTemp, 0f);

				log("pr  t=%d, off=%d\r\n", i, off);
				addSample(10d * depth, 0);

				addSample(10f * sampleTemp, 0f, 0);
			}
			off += 8;
		}
		dive.avgDepth = averageDepth();
		if (temp != 99) {
			dive.tempBottom = temp;
		}

		dive.profile = buildProfile();
		dive.profile2 = buildProfile2();

		// i is the sum of intervals of non-empty samples in seconds; dividing by 60 gives minutes.
		dive.duration = i;
		dive.duration /= 60;

		dives.add(dive);
		
		return 0;
	}

	@Override
	public String getFilePrefix() {
		return "oceanic_reactpro_";
	}

}
