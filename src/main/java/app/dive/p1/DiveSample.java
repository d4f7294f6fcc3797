package app.dive.p1;

import app.dive.TankInfo;

/**
 * One decoded dive profile sample.
 */
public class DiveSample {

	public int index;          // sample index
	public int time;           // timestamp
	public int depth;          // current depth
	public int temperature;    // temperature

	public int pressure;       // current tank pressure
	/**
	 * Fixed at 10 slots; process clears all ten on edge samples and fills slots 0 to 4.
	 */
	public int[] tankPressures = new int[10];

	public int ceiling;
	public int ppo2;           // pO2

	public int heartRate;      // heart rate
	public int gasConsumption; // gas consumption rate
	public int ndl;
	public TankInfo tank;       // tank info
	public int tankNumber;     // tank #

	/**
	 * Copy the fields from another sample, except the tank number.
	 */
	public void copyFrom(DiveSample val) {
		index = val.index;
		time = val.time;
		depth = val.depth;
		temperature = val.temperature;
		pressure = val.pressure;
		// Copies the array, so later writes stay in this sample.
		tankPressures = val.tankPressures.clone();
		tank = val.tank;
		ceiling = val.ceiling;
		ppo2 = val.ppo2;
		heartRate = val.heartRate;
		gasConsumption = val.gasConsumption;
		ndl = val.ndl;
	}
}
