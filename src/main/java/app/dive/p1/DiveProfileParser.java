/*
 * Turns a dive's stored profile strings into summary values, per-tank gas usage and plot samples.
 * setDive picks five profile strings, each from the dive when non-empty or else from the database.
 * reset walks the depth profile in 12-character records, tracking maxima and calling
 * updateTankStats per record, then writes rates onto the dive and its tanks. init reads the maxima
 * reset found to size the renderer's axes, so reset should run first for a new dive. process then
 * decodes each record into one shared DiveSample and hands it to the renderer.
 */
package app.dive.p1;

import android.util.Log;

import app.dive.DiveDatabase;
import app.dive.LogRecordCodec;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.Dive;

/**
 * Parses raw dive profile strings into DiveSample data.
 */
public class DiveProfileParser implements ProfileProcessor {

	// Stored dive being inspected.
	public Dive dive = null;

	// Summary values captured while scanning the dive.
	public int maxDepth = 0;
	/**
	 * reset starts this at -3000 and minSetpoint at 999, so the first real reading replaces them.
	 */
	public int maxPressure = 0;
	public int minSetpoint = 0;
	public int maxSetpoint = 0;
	/**
	 * After reset this holds the smallest positive readValue14c value below 300 and maxHeartRate
	 * the largest; it drops to 0 only when it is still 300 and maxHeartRate is 0.
	 */
	public int maxNdl = 0;
	public int maxHeartRate = 0;
	/**
	 * Peak partial pressures from updateTankStats; reset copies each to the dive only when
	 * positive.
	 */
	public float maxPpo2 = 0;
	public float maxPphe = 0;

	// Track active tank state while scanning profile samples.
	public boolean hasMultipleTanks = false;
	/**
	 * Position in dive.tanks of the tank being charged when tanks switch by tankStatus time
	 * instead of by the digit read from the pressure profile.
	 */
	public int currentTankIndex = 0;

	// Current per-sample summary values.
	public DiveSample sample = new DiveSample();

	// Tank currently being updated during processing.
	public TankInfo currentTank;
	/**
	 * Is -1 after reset, so the first sample is never counted as a tank change.
	 */
	public int lastTankIndex;
	/**
	 * Within the current tank segment this collects the highest positive pressure and
	 * maxTankPressure the lowest, with 999 meaning no reading yet.
	 */
	public int minTankPressure;
	public int maxTankPressure;
	/**
	 * Summed depth of the current segment; on flush it becomes the mean divided by 10.
	 */
	public float sumDepth;
	public int sampleCount;
	/**
	 * Set when a flushed segment's tank has zero volume; reset then zeroes multiTankRMV instead of
	 * averaging it.
	 */
	public boolean invalidRmv;

	/**
	 * Returns true only when a different dive is set. The summary fields are not recomputed here;
	 * reset refreshes them.
	 */
	public boolean setDive(Dive val) {
		boolean result = false;
		if (dive != val) {
			result = true;
			dive = val;
			if (dive.profile != null && dive.profile.equals("") == false) {
				depthProfile = dive.profile;
			} else {
				depthProfile = DiveDatabase.getInstance().loadProfile(dive);
			}
			if (dive.profile2 != null && dive.profile2.equals("") == false) {
				tankPressureProfile = dive.profile2;
			} else {
				tankPressureProfile = DiveDatabase.getInstance().getDiveTime(dive);
			}
			if (dive.profile3 != null && dive.profile3.equals("") == false) {
				heartRateProfile = dive.profile3;
			} else {
				heartRateProfile = DiveDatabase.getInstance().getDiveSite(dive);
			}
			if (dive.profile4 != null && dive.profile4.equals("") == false) {
				ppo2Profile = dive.profile4;
			} else {
				ppo2Profile = DiveDatabase.getInstance().getDiveCountry(dive);
			}
			if (dive.profile10 != null && dive.profile10.equals("") == false) {
				setpointProfile = dive.profile10;
			} else {
				setpointProfile = DiveDatabase.getInstance().getDiveDate(dive);
			}
		}
		return result;
	}

	public Dive getDive() {
		return dive;
	}

	// Profile strings from the dive or the dive database.
	public String depthProfile;
	public String tankPressureProfile;
	public String heartRateProfile;
	public String ppo2Profile;
	public String setpointProfile;

	@Override
	public void init(ProfileRenderer renderer) {

		// Does nothing without a depth profile and a dive. The time axis covers the records plus
		// two padding samples: a 120-character profile gives stateLevel 12, and with
		// profileInterval 10 seriesIndex lies 120 past the start timestamp.
		if (depthProfile != null && dive != null) {
			renderer.stateLevel = 1 + 1 + (depthProfile.length() / 12);
			renderer.sampleIndex = TimeUtil.currentLocalTimestamp();
			renderer.seriesIndex = renderer.sampleIndex + (dive.profileInterval * renderer.stateLevel);
			renderer.totalDuration = renderer.stateLevel;
			renderer.sampleTotal = renderer.seriesIndex - renderer.sampleIndex;
			renderer.scaledMin = 0;
			// process negates depths, so the lower bound is the deepest reading reset found times
			// ten, negated.
			renderer.scaledDepth = (int) (-maxDepth * 10);
			renderer.plotBottom = 50;
			renderer.plotHeight = 50;

			renderer.pressureMax = 0;
			// Largest tank start pressure, truncated to int; 200 when the list is empty or no tank
			// has a positive one.
			for (int i = 0; i < dive.tanks.size(); i++) {
				if ((int) dive.tanks.get(i).startPressure > renderer.pressureMax) {
					renderer.pressureMax = (int) dive.tanks.get(i).startPressure;
				}
			}
			if (renderer.pressureMax == 0) {
				renderer.pressureMax = 200;
			}

			renderer.pressureMin = 0;
			// Without a pressure profile the temperature and tank-pressure series are switched
			// off. Otherwise plotTop comes from tempBottom, with -300 treated as absent, and
			// plotWidth from maxPressure or plotTop plus 60: tempBottom 12.5 gives plotTop 105
			// and, when maxPressure is 0, plotWidth 195.
			if (tankPressureProfile == null || tankPressureProfile.equals("") == true) {
				renderer.plotTop = -3000;
				renderer.hasTemperature = false;
				renderer.hasTankPressure = false;
			} else {
				if (dive.tempBottom == -300) {
					renderer.plotTop = 0;
				} else {
					renderer.plotTop = (int) (dive.tempBottom * 10);
				}
				if (maxPressure == 0) {
					renderer.plotWidth = renderer.plotTop + 60;
				} else {
					renderer.plotWidth = maxPressure;
				}
				renderer.plotTop = renderer.plotTop - 20;
				renderer.plotWidth = renderer.plotWidth + 10;
			}

			// The heart-rate range uses the smallest positive and the largest values reset found
			// in that profile.
			if (heartRateProfile == null || heartRateProfile.equals("") == true) {
				renderer.hasCeiling = false;
			} else {
				renderer.visibleStartRaw = maxNdl;
				renderer.visibleMinDepth = maxHeartRate;
			}

			// Only the off switch is set; no range is derived from this profile.
			if (ppo2Profile == null || ppo2Profile.equals("") == true) {
				renderer.hasAscent = false;
			}
			// The setpoint range is reset's minimum and maximum padded by 10 each way, so 70 and
			// 130 become 60 and 140.
			if (setpointProfile == null || setpointProfile.equals("") == true) {
				renderer.hasO2 = false;
			} else {
				renderer.rangeMaxTime = minSetpoint;
				renderer.rangeMaxDepth = maxSetpoint;
				renderer.rangeMaxTime = renderer.rangeMaxTime - 10;
				renderer.rangeMaxDepth = renderer.rangeMaxDepth + 10;
			}

			renderer.viewIndex = 0;

		}
	}

	/**
	 * Refills the single shared sample for each record and passes it to renderer.addSample, so the
	 * renderer has to copy anything it keeps. Returns true once the walk completes.
	 */
	@Override
	public boolean process(ProfileRenderer renderer) {
		int i;
		int tankNumber;
		int activeTank;
		int tankTimeEnd;
		int tankCount;
		TankLabelFormatter tankLabel = null;
		TankInfo tankInfo = null;

		// Clears tank fields left from an earlier run; activeTank -1 means no tank has been chosen
		// yet.
		sample.tankPressures[0] = 0;
		sample.pressure = 0;
		sample.tankNumber = 0;
		sample.tank = null;
		tankNumber = 0;
		activeTank = -1;
		tankTimeEnd = 0;
		tankCount = 0;
		// One sample per 12-character record, plus a zero sample at each end
		for (i = 0; depthProfile != null && i <= (depthProfile.length() / 12 + 1); i++) {
			renderer.totalSeconds = i;
			sample.index = i;
			sample.time = renderer.sampleIndex + dive.profileInterval * i;

			// Index 0 and the index one past the last record are surface padding samples with
			// pressure -3000; 36 characters give records 1 to 3 and padding at 0 and 4.
			if (i <= 0 || i > depthProfile.length() / 12) {
				sample.depth = 0;
				for (int c = 0; c < 10; c++) {
					sample.tankPressures[c] = 0;
				}
				sample.temperature = 0;
				sample.pressure = -3000;
				sample.heartRate = 0;
				sample.gasConsumption = 0;
				sample.ppo2 = 0;
			} else {
				// Record i sits at offset i-1 because index 0 is padding; the depth is negated to
				// match init's negative lower bound.
				sample.depth = LogRecordCodec.readDepth(depthProfile, i - 1);
				sample.depth = -1 * sample.depth;
				sample.ceiling = LogRecordCodec.readFlag(depthProfile, i - 1);
				sample.temperature = LogRecordCodec.readFlagAlt(depthProfile, i - 1);
				sample.ndl = LogRecordCodec.readTwoDigits(depthProfile, i - 1);
				// Without a pressure profile each record is tied to the first tank, if there is
				// one.
				if (tankPressureProfile == null || tankPressureProfile.equals("") == true) {
					sample.tankPressures[0] = 0;
					sample.pressure = -3000;
					sample.tank = null;
					if (dive.tanks.size() > 0) {
						sample.tank = dive.tanks.get(0);
					}
				} else {
					// Decode failures are swallowed, leaving the previous record's values in the
					// sample. Unless tanks switch by time, the digit read here picks the tank.
					try {
						sample.tankPressures[0] = LogRecordCodec.readValue11a(tankPressureProfile, i - 1);
						sample.pressure = LogRecordCodec.readSignedValue(tankPressureProfile, i - 1);
						if (sample.pressure > maxPressure) {
							maxPressure = sample.pressure;
						}
						if (hasMultipleTanks == false) {
							tankNumber = (short) LogRecordCodec.readDigit(tankPressureProfile, i - 1);
						}
					} catch (Exception e) {
					}
				}
				if (heartRateProfile == null || heartRateProfile.equals("") == true) {
					sample.heartRate = 0;
				} else {
					try {
						// Slot 0 comes from the pressure profile, slots 1 and 2 from this profile
						// and slots 3 and 4 from the setpoint profile.
						sample.tankPressures[1] = LogRecordCodec.readValue14a(heartRateProfile, i - 1);
						sample.tankPressures[2] = LogRecordCodec.readValue14b(heartRateProfile, i - 1);
						sample.heartRate = LogRecordCodec.readValue14c(heartRateProfile, i - 1);
					} catch (Exception e) {
					}
				}
				if (ppo2Profile == null || ppo2Profile.equals("") == true) {
					sample.ppo2 = 0;
				} else {
					try {
						sample.ppo2 = LogRecordCodec.readValue9(ppo2Profile, i - 1);
						sample.ppo2 = sample.ppo2 * -1;
					} catch (Exception e) {
					}
				}
				if (setpointProfile == null || setpointProfile.equals("") == true) {
					sample.gasConsumption = 0;
				} else {
					try {
						sample.gasConsumption = LogRecordCodec.readValue11d(setpointProfile, i - 1);
						sample.tankPressures[3] = LogRecordCodec.readValue11b(setpointProfile, i - 1);
						sample.tankPressures[4] = LogRecordCodec.readValue11c(setpointProfile, i - 1);
					} catch (Exception e) {
					}
				}

				// A sample's tank is replaced only when selectedTank differs from previousTank; in
				// digit mode that happens whenever the digit differs from the previous record's
				// tank, and on the first record.
				int previousTank = activeTank;
				int selectedTank = tankNumber;
				if (hasMultipleTanks == true) {
					// First record in time mode starts on the first listed tank, ending at its
					// tankStatus over the interval, e.g. 600 at interval 10 ends at record 60.
					if (activeTank < 0) {
						tankInfo = dive.tanks.get(0);
						tankNumber = tankInfo.count - 1;
						tankTimeEnd = tankInfo.tankStatus / dive.profileInterval;
						// tank config 4: stacked tanks are shown as one label
						if (tankInfo.tankConfig == 4 && tankLabel == null) {
							tankLabel = new TankLabelFormatter();
							tankLabel.copyFrom(tankInfo);
							tankLabel.count = tankInfo.count;
							sample.tank = tankLabel;
							sample.tankNumber = 1;
							tankCount = 0;
							for (int next = 1; next < dive.tanks.size(); next++) {
								TankInfo stacked = dive.tanks.get(next);
								if (stacked.tankConfig != 4)
									break;
								tankLabel.count = (tankLabel.count << 8) | stacked.count;
								tankTimeEnd = tankTimeEnd + stacked.tankStatus / dive.profileInterval;
								tankCount = tankCount + 1;
							}
							activeTank = tankNumber;
						} else {
							tankCount = 0;
						}
					}
					previousTank = activeTank;
					selectedTank = tankNumber;
					// Once the end record is reached, move to the next listed tank and extend the
					// end by its time; sample.tank is null until a tank is assigned, so no advance
					// happens before that.
					if (i >= tankTimeEnd && sample.tank != null) {
						tankCount = tankCount + 1;
						if (tankCount < dive.tanks.size()) {
							tankInfo = dive.tanks.get(tankCount);
							int nextTank = tankInfo.count - 1;
							tankTimeEnd = tankTimeEnd + findTankByNumber(nextTank).tankStatus / dive.profileInterval;
							if (tankInfo.tankConfig == 4 && tankLabel == null) {
								tankLabel = new TankLabelFormatter();
								tankLabel.copyFrom(tankInfo);
								tankLabel.count = tankInfo.count;
								sample.tank = tankLabel;
								sample.tankNumber = tankCount + 1;
								for (int next = tankCount + 1; next < dive.tanks.size(); next++) {
									TankInfo stacked = dive.tanks.get(next);
									if (stacked.tankConfig != 4)
										break;
									tankLabel.count = (tankLabel.count << 8) | stacked.count;
									tankTimeEnd = tankTimeEnd + stacked.tankStatus / dive.profileInterval;
									tankCount = tankCount + 1;
								}
								// label is already selected
								previousTank = nextTank;
							}
							selectedTank = nextTank;
						}
					}
				}

				// Tanks are looked up by count, which is the zero-based number plus one; the
				// sample's tankNumber is one-based.
				if (selectedTank != previousTank) {
					sample.tank = findTankByNumber(selectedTank);
					sample.tankNumber = selectedTank + 1;
				}
				tankNumber = selectedTank;
				activeTank = selectedTank;
			}
			renderer.addSample(sample);
		}
		return true;

	}

	/**
	 * Rescans the whole profile to rebuild the maxima and per-tank usage, then writes averages
	 * onto the dive and its tanks; dive must be set, as it is dereferenced right away.
	 */
	@Override
	public void reset() {
		maxDepth = 0;
		maxPressure = -3000;
		minSetpoint = 999;
		maxSetpoint = 0;
		maxNdl = 300;
		maxHeartRate = 0;

		currentTank = null;
		lastTankIndex = -1;
		minTankPressure = 0;
		maxTankPressure = 999;
		sumDepth = 0;
		sampleCount = 0;
		invalidRmv = false;
		dive.multiTankRMV = 0;
		dive.multiTankSAC = 0;
		maxPpo2 = 0;
		maxPphe = 0;
		hasMultipleTanks = false;
		currentTankIndex = 0;

		TankInfo tank;
		// Any tank with nonzero tankStatus switches the scan to time-based tank changes.
		// reservePressure and startCapacity are zeroed because updateTankStats adds to them and
		// they are turned into rates below.
		for (int x = 0; x < dive.tanks.size(); x++) {
			tank = dive.tanks.get(x);
			if (tank.tankStatus == 0) {
				tank.tankNumber = 0;
			} else {
				hasMultipleTanks = true;
			}
			tank.reservePressure = 0;
			tank.startCapacity = 0;
		}

		// End record for usage stats is duration times 60 over the interval, so duration 45 at
		// interval 10 gives 270; without both values every record counts.
		int endTime = 999999999;
		if (dive.duration > 0 && dive.profileInterval > 0) {
			endTime = (int) (dive.duration * 60.0f) / dive.profileInterval;
		}

		int profileSamples = 0;
		// Same record walk as process with padding indices skipped; maxDepth covers every record,
		// but tank stats stop at endTime and flush on the last record or at endTime.
		for (profileSamples = 0; depthProfile != null && profileSamples <= depthProfile.length() / 12 + 1; profileSamples++) {
			if (profileSamples <= 0 || profileSamples > depthProfile.length() / 12) {
				continue;
			}
			int depth = LogRecordCodec.readDepth(depthProfile, profileSamples - 1);
			if (depth > maxDepth) {
				maxDepth = depth;
			}
			if (profileSamples <= endTime) {
				updateTankStats(profileSamples, depth, dive.profileInterval, profileSamples == depthProfile.length() / 12 || profileSamples == endTime);
			}

			if (tankPressureProfile != null && !tankPressureProfile.equals("")) {
				try {
					int pressure = LogRecordCodec.readSignedValue(tankPressureProfile, profileSamples - 1);
					if (pressure > maxPressure) {
						maxPressure = pressure;
					}
				} catch (Exception e) {
				}
			}
			if (heartRateProfile != null && !heartRateProfile.equals("")) {
				try {
					int heartRate = LogRecordCodec.readValue14c(heartRateProfile, profileSamples - 1);
					if (heartRate > maxHeartRate) {
						maxHeartRate = heartRate;
					}
					if (heartRate > 0 && heartRate < maxNdl) {
						maxNdl = heartRate;
					}
				} catch (Exception e) {
				}
			}
			if (setpointProfile != null && !setpointProfile.equals("")) {
				try {
					int setpoint = LogRecordCodec.readValue11d(setpointProfile, profileSamples - 1);
					if (setpoint > maxSetpoint) {
						maxSetpoint = setpoint;
					}
					if (setpoint > 0 && setpoint < minSetpoint) {
						minSetpoint = setpoint;
					}
				} catch (Exception e) {
				}
			}
		}
		if (maxPpo2 > 0) {
			dive.maxPPO2 = maxPpo2;
		}
		if (maxPphe > 0) {
			dive.maxPPHE = maxPphe;
		}
		// With no derived end, endTime takes the loop's exit value, the record count plus two,
		// e.g. 5 for three records.
		if (endTime == 999999999) {
			endTime = profileSamples;
		}

		// Combined capacity and time of the config-4 tanks give them one shared average depth
		// below.
		TankInfo tankInfo = null;
		float stackCapacity = 0;
		int stackTime = 0;
		for (int i = 0; hasMultipleTanks == true && i < dive.tanks.size(); i++) {
			tankInfo = dive.tanks.get(i);
			// tank config 4: stacked tank
			if (tankInfo.tankConfig == 4) {
				stackCapacity = stackCapacity + tankInfo.startCapacity;
				stackTime = stackTime + tankInfo.tankStatus;
			}
		}

		// Turns the accumulators into per-tank rates; time-switched tanks take tankStatus as their
		// time, the others a sample count turned into seconds by the interval.
		for (int i = 0; i < dive.tanks.size(); i++) {
			tankInfo = dive.tanks.get(i);
			if (tankInfo.tankStatus > 0) {
				tankInfo.tankNumber = tankInfo.tankStatus;
			}
			int timeUsed = tankInfo.tankNumber;
			if (timeUsed > 0) {
				// Segment drops already exist: scale them per minute of tank time, so 30 over 600
				// seconds gives 3.
				if (tankInfo.reservePressure > 0) {
					if (tankInfo.tankStatus == 0) {
						tankInfo.tankNumber = timeUsed * dive.profileInterval;
					}
					tankInfo.reservePressure = tankInfo.reservePressure * 60;
					tankInfo.reservePressure = tankInfo.reservePressure / (float) tankInfo.tankNumber;
				} else {

					// startCapacity holds summed depth/10 values, so dividing by the sample count
					// gives their mean.
					if (tankInfo.tankStatus == 0) {
						tankInfo.startCapacity = tankInfo.startCapacity / timeUsed;
						tankInfo.tankNumber = timeUsed * dive.profileInterval;
					} else {
						tankInfo.startCapacity = tankInfo.startCapacity / (timeUsed / dive.profileInterval);
					}

					float avgDepth = tankInfo.startCapacity;
					if (tankInfo.tankConfig == 4 && stackCapacity > 0) {
						avgDepth = stackCapacity / (stackTime / dive.profileInterval);
					}
					// Pressure drop per minute corrected by depth: start 200, end 50, 3000 seconds
					// and avgDepth 200 give 150 / (3000 * 21 / 60) = 0.143.
					tankInfo.reservePressure = tankInfo.startPressure - tankInfo.endPressure;
					tankInfo.reservePressure = tankInfo.reservePressure / (((float) tankInfo.tankNumber * ((avgDepth / 10) + 1)) / 60);

					Log.i("parseMax", String.format("0b day=%d timeUsed=%d interval=%d avgDep=%.2f sac=%.2f", dive.day, tankInfo.tankNumber, dive.profileInterval, avgDepth, tankInfo.reservePressure));
				}
			} else {
				tankInfo.reservePressure = 0;
			}
		}

		// Segment totals become per-minute values over endTime: a total of 90 with 270 records at
		// interval 10 gives 90 * 60 / 2700 = 2.
		if (invalidRmv == true) {
			dive.multiTankRMV = 0;
		} else {
			if (endTime * dive.profileInterval > 0) {
				dive.multiTankRMV = dive.multiTankRMV * 60;
				dive.multiTankRMV = dive.multiTankRMV / (float) (endTime * dive.profileInterval);
			}
		}

		if (endTime * dive.profileInterval > 0) {
			dive.multiTankSAC = dive.multiTankSAC * 60;
			dive.multiTankSAC = dive.multiTankSAC / (float) (endTime * dive.profileInterval);
		}

		// With no RMV from segments, use a tank-time-weighted mean of per-tank rate times volume,
		// then the first tank's start and end pressures over duration and average depth.
		if (dive.multiTankRMV <= 0) {
			dive.multiTankRMV = 0;
			int totalTime = 0;
			for (int i = 0; i < dive.tanks.size(); i++) {
				tankInfo = dive.tanks.get(i);
				dive.multiTankRMV = dive.multiTankRMV + tankInfo.reservePressure * tankInfo.volume * tankInfo.tankNumber;
				totalTime = totalTime + tankInfo.tankNumber;
			}
			if (totalTime > 0) {
				dive.multiTankRMV = dive.multiTankRMV / (float) totalTime;
			}

			if (dive.multiTankRMV <= 0 && dive.avgDepth != 0 && dive.tanks.size() > 0 && dive.tanks.get(0).volume != 0 && dive.tanks.get(0).startPressure > 0 && dive.tanks.get(0).endPressure > 0 && dive.duration > 0) {
				dive.multiTankRMV = (dive.tanks.get(0).startPressure - dive.tanks.get(0).endPressure) * dive.tanks.get(0).volume;
				dive.multiTankRMV = dive.multiTankRMV / (dive.duration * ((dive.avgDepth / 10) + 1));
			}
		}
		// Same fallback as RMV, without the tank volume.
		if (dive.multiTankSAC <= 0) {
			int totalTime = 0;
			for (int i = 0; i < dive.tanks.size(); i++) {
				tankInfo = dive.tanks.get(i);
				dive.multiTankSAC = dive.multiTankSAC + tankInfo.reservePressure * tankInfo.tankNumber;
				totalTime = totalTime + tankInfo.tankNumber;
			}
			if (totalTime > 0) {
				dive.multiTankSAC = dive.multiTankSAC / (float) totalTime;
			}

			if (dive.multiTankSAC <= 0 && dive.avgDepth != 0 && dive.tanks.size() > 0 && dive.tanks.get(0).startPressure > 0 && dive.tanks.get(0).endPressure > 0 && dive.duration > 0) {
				dive.multiTankSAC = dive.tanks.get(0).startPressure - dive.tanks.get(0).endPressure;
				dive.multiTankSAC = dive.multiTankSAC / (dive.duration * ((dive.avgDepth / 10) + 1));
			}
		}

		// Sentinels still in place mean no usable reading, so 0 is reported.
		if (maxNdl == 300 && maxHeartRate == 0) {
			maxNdl = 0;
		}
		if (minSetpoint == 999 && maxSetpoint == 0) {
			minSetpoint = 0;
		}

	}

	// Accumulates partial pressures and per-tank gas usage for one depth sample.
	public final void updateTankStats(int index, int depth, int profileInterval, boolean flush) {
		// Does nothing without a pressure profile; a decode failure silently abandons the rest of
		// the sample.
		if (tankPressureProfile != null && !tankPressureProfile.equals("")) {
			try {
				// The first call picks the starting tank, by the record's digit in digit mode,
				// otherwise by currentTankIndex.
				if (currentTank == null) {
					if (hasMultipleTanks == false) {
						currentTank = findTankByNumber((short) LogRecordCodec.readDigit(tankPressureProfile, index - 1));
					} else {
						currentTank = dive.tanks.get(currentTankIndex);
					}
				}

				// Partial pressure is (1 + depth/100) times the gas percent over 100; depth 300
				// with 32 percent oxygen gives 1.28.
				float ppo2 = 1 + ((float) depth / 100);
				ppo2 = (ppo2 * currentTank.oxygenPercent2) / 100;
				if (ppo2 > maxPpo2) {
					maxPpo2 = ppo2;
				}
				float ppHe = 1 + ((float) depth / 100);
				ppHe = (ppHe * currentTank.heliumPercent) / 100;
				if (ppHe > maxPphe) {
					maxPphe = ppHe;
				}

				int pressure = LogRecordCodec.readValue11a(tankPressureProfile, index - 1);
				sumDepth = sumDepth + depth;
				sampleCount = sampleCount + 1;
				int tankIndex = 0;
				boolean changedTank = false;
				// In digit mode a different digit from the previous sample is a tank change; in
				// time mode the tank advances after tankStatus/interval samples on it.
				if (hasMultipleTanks == false) {
					tankIndex = (short) LogRecordCodec.readDigit(tankPressureProfile, index - 1);
					if (lastTankIndex != tankIndex && lastTankIndex >= 0) {
						changedTank = true;
					}
				} else {
					tankIndex = currentTank.count - 1;
					if (sampleCount >= currentTank.tankStatus / profileInterval) {
						currentTankIndex++;
						if (currentTankIndex < dive.tanks.size()) {
							currentTank = dive.tanks.get(currentTankIndex);
							tankIndex = currentTank.count - 1;
						}
					}
					if (lastTankIndex != tankIndex && lastTankIndex >= 0) {
						changedTank = true;
					}
				}

				// Closes the previous tank's segment: its depth-corrected pressure drop is added
				// to the dive totals and that tank's accumulators. Highest 200, lowest 150 and
				// mean depth 200 give 50 / 3.
				if (changedTank || flush) {
					currentTank = findTankByNumber(tankIndex);
					TankInfo previous = findTankByNumber(lastTankIndex);
					if (previous == null) {
						previous = currentTank;
					}
					sumDepth = sumDepth / sampleCount;
					sumDepth = sumDepth / 10;
					float rmv = 0;
					if (hasMultipleTanks == false) {
						if (maxTankPressure < 999) {
							rmv = minTankPressure - maxTankPressure;
							rmv = rmv / (1 + (sumDepth / 10));
						}
					}
					dive.multiTankRMV = dive.multiTankRMV + rmv * previous.volume;
					dive.multiTankSAC = dive.multiTankSAC + rmv;
					previous.reservePressure = previous.reservePressure + rmv;
					previous.startCapacity = previous.startCapacity + sumDepth * sampleCount;
					if (previous.volume == 0) {
						invalidRmv = true;
					}
					// The next segment starts with this sample's pressure as its highest reading.
					minTankPressure = pressure;
					maxTankPressure = 999;
					sumDepth = 0;
					sampleCount = 0;
				}
				// tankNumber counts samples per tank here; reset converts it to seconds.
				currentTank.tankNumber = currentTank.tankNumber + 1;
				if (pressure > 0) {
					if (pressure < maxTankPressure) {
						maxTankPressure = pressure;
					}
					if (pressure > minTankPressure) {
						minTankPressure = pressure;
					}
				}
				lastTankIndex = tankIndex;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Linear search for count == value + 1; returns null when nothing matches, so -1 finds a tank
	 * only if one has count 0.
	 */
	public final TankInfo findTankByNumber(int value) {
		TankInfo result = null;
		for (int i = 0; i < dive.tanks.size(); i++) {
			result = dive.tanks.get(i);
			if (result.count == value + 1)
				break;
			result = null;
		}
		return result;
	}

}
