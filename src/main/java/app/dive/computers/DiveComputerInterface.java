/*
 * Lists what a driver offers its callers: the serial connection and a sorted set of downloaded
 * dives, reachable by position or key. It also has switches for cancel, abort and multi-dive
 * modes, capability queries, and the progress position and maximum.
 */
package app.dive.computers;

import java.util.TreeSet;

import app.dive.DiveRecord;
import device.transport.SerialDriver;

public interface DiveComputerInterface
{
	SerialDriver getConnection();

	DiveRecord getDive(int index);

	void addDive(DiveRecord dive);

	void setComputerName(String name);

	void setCancelable(boolean bvalue);

	boolean isConnected();

	int getDiveCount();

	int getDiveIndex(int key);

	void setMultiDive(boolean mode);

	TreeSet<DiveRecord> getDives();

	void setAborted(boolean mode);

	boolean isSupported();

	boolean isValid();

	boolean needsReadback();

	boolean hasTankData();

	int getProgress();

	int getProgressMax();

	boolean isRealTime();

	boolean isBusy();

	boolean needsPreparation();

	/**
	 * Implementations return a string resource id for the prompt shown when needsPreparation is
	 * true.
	 */
	int  getPreparationMessageId();

	boolean isAborted();

	boolean hasProfile();

	int getRetries();

	boolean supportsSerial();

	void restrictImport();
}
