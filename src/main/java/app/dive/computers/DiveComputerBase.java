package app.dive.computers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.zip.CRC32;

import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;

import app.dive.DiveComparator;
import app.dive.DiveRecord;
import app.dive.LogRecordCodec;
import app.dive.TankInfo;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;
import device.transport.MscBotTransport;
import device.transport.MtpTransport;
import device.transport.PairedDriver;
import device.transport.SerialDriver;

/**
 * Base of every dive-computer driver: holds the port, the memory image, the downloaded dives and
 * the profile accumulator, and runs a download (open the port, wait for the user's permission or
 * device choice, call the driver's downloadDives slot, close the port). Also writes the raw
 * capture of a download while the transfer log is shown, and replays such a capture in test mode.
 */
public class DiveComputerBase implements DiveComputerInterface
{
	/** Dives of the last download, oldest first (DiveRecord itself has no ordering). */
	public static TreeSet<DiveRecord> dives = new TreeSet<DiveRecord>(new DiveComparator(1));

	/** Replay a capture file instead of talking to a device. */
	public static boolean testMode = false;

	/** Shorter polling for the Uwatec front-ends. */
	public static boolean fastDownload = false;

	/** Longer start-up waits for slow interfaces. */
	public static boolean longDelay = false;

	public SerialDriver port;
	public byte[] data;
	public byte[] readBuffer = new byte[4096];
	public ArrayList<TankInfo> tankList = new ArrayList<TankInfo>();
	/** Serial (or version) text the driver reads from the device. */
	public String computerName = "";
	/** Name given through setComputerName: the supported models, then the chosen model's display name. */
	public String deviceName = "";

	/** "Newest dives only" switch of the transfer screen. */
	public boolean newestOnly = true;
	/** Custom option switch of the transfer screen. */
	public boolean customOption = false;

	public LogRecordCodec profileBuilder = new LogRecordCodec();

	/** 0 waiting, 1 permitted, 2 refused. */
	public int permission = 0;

	public FileInputStream dumpInput;
	public FileOutputStream dumpOutput;

	public DiveComputerBase(SerialDriver port)
	{
		this.port = port;
	}

	// ---------------------------------------------------------------- download

	/**
	 * Runs the whole download and returns its status: 9500 ok, 95xx errors, -1 when the user
	 * still has to act (permission, adapter, device pick).
	 */
	@Override
	public int getDiveIndex(int lastTime)
	{
		dives.clear();
		tankList.clear();
		resetProfile();
		int result;
		if (port != null && !isTestMode())
		{
			port.setListener(this);
			int attempts = 0;
			permission = 0;
			result = port.openPort(getBaudRate(), getParity(), getStopBits());
			// -1: the port waits for the user (USB permission, Bluetooth device); setCancelable
			// tells the outcome.
			while (result == -1 && attempts < 3)
			{
				attempts++;
				if (!waitForPermission()) break;
				permission = 0;
				result = port.openPort(getBaudRate(), getParity(), getStopBits());
			}
			if (result != 9500)
			{
				port.clearListener(this);
				if (result != -1) port.close();
				return result;
			}
		}
		allocateData(getMaxBufferSize());
		try
		{
			result = downloadDives(newestOnly ? lastTime : 0);
			// A device that did not answer: the driver's own hint (e.g. "not in PC mode").
			if (result == 9509 && getInterfaceCode() > 9500) result = getInterfaceCode();
		}
		catch (Exception e)
		{
			log("download: %s\r\n", e.toString());
			result = 9501;
		}
		closeDumpFile();
		if (port != null && !isTestMode())
		{
			port.clearListener(this);
			port.close();
		}
		return result;
	}

	/** Waits until setCancelable answers; false when refused, cancelled or timed out. */
	public synchronized boolean waitForPermission()
	{
		long end = System.currentTimeMillis() + 120000;
		while (permission == 0 && System.currentTimeMillis() < end && (port == null || !port.isCancelled()))
		{
			try
			{
				wait(500);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return permission == 1;
	}

	/** The driver's download routine; fills data and dives, returns a status. */
	public int downloadDives(int lastTimestamp)
	{
		return 9509;
	}

	@Override
	public synchronized void setCancelable(boolean bvalue)
	{
		permission = bvalue ? 1 : 2;
		notifyAll();
	}

	@Override
	public SerialDriver getConnection()
	{
		return port;
	}

	@Override
	public DiveRecord getDive(int index)
	{
		Iterator<DiveRecord> it = dives.iterator();
		for (int i = 0; it.hasNext(); i++)
		{
			DiveRecord d = it.next();
			if (i == index) return d;
		}
		return null;
	}

	@Override
	public void addDive(DiveRecord dive)
	{
		dives.add(dive);
	}

	@Override
	public TreeSet<DiveRecord> getDives()
	{
		return dives;
	}

	@Override
	public void setComputerName(String name)
	{
		deviceName = name;
	}

	@Override
	public void setMultiDive(boolean mode)
	{
		newestOnly = mode;
	}

	@Override
	public void setAborted(boolean mode)
	{
		customOption = mode;
	}

	/** Import limited to what an unlicensed device may take: the newest dive only. */
	public void restrictImport()
	{
		while (dives.size() > 1) dives.pollFirst();
	}

	// ------------------------------------------------------- slots with defaults

	public int getBaudRate() { return 9600; }
	public int getParity() { return 0; }
	public int getStopBits() { return 0; }
	public int getDataBits() { return 8; }
	public int getHeaderSize() { return 0; }
	public int getStartOffset() { return getHeaderSize(); }
	public int getDataSize() { return data == null ? 0 : data.length; }
	public int getMemorySize() { return getDataSize(); }
	public int getMaxBufferSize() { return getMemorySize(); }
	public int getVersionCode() { return 0; }
	public int getInterfaceCode() { return 0; }
	public String getFilePrefix() { return "dump_"; }
	public String getModelName(int model, int serial) { return format("%s %s", getDeviceName(), computerName); }
	public String getDeviceName() { return deviceName; }
	public int getSampleInterval() { return 20; }
	public boolean supportsSerial() { return false; }

	@Override public boolean isConnected() { return false; }
	@Override public int getDiveCount() { return 0; }
	// What the driver delivers for import (temperature, deco, supply type, water, tank size,
	// pressure, O2): written unless a driver says it has none.
	@Override public boolean isSupported() { return true; }
	@Override public boolean isValid() { return true; }
	@Override public boolean needsReadback() { return false; }
	@Override public boolean hasTankData() { return true; }
	@Override public int getProgress() { return 0; }
	@Override public int getProgressMax() { return -1; }
	@Override public boolean isRealTime() { return true; }
	@Override public boolean isBusy() { return true; }
	@Override public boolean needsPreparation() { return true; }
	@Override public int getPreparationMessageId() { return R.string.dlg_preparehwostc2n; }
	@Override public boolean isAborted() { return true; }
	@Override public boolean hasProfile() { return true; }
	@Override public int getRetries() { return 0; }

	// ------------------------------------------------------------- image helpers

	public void allocateData(int n)
	{
		data = new byte[n > 0 ? n : 0];
	}

	/** Wraps an offset into the ring [getStartOffset(), getMemorySize()). */
	public int wrapIndex(int index)
	{
		int size = getMemorySize();
		int start = getStartOffset();
		if (size <= start) return index;
		while (index >= size) index = index - size + start;
		while (index < start) index = index + size - start;
		return index;
	}

	public static boolean isFastDownload()
	{
		return fastDownload;
	}

	public static boolean needsLongDelay()
	{
		return longDelay;
	}

	// --------------------------------------------------------------- waits, log

	public void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public void setTimeoutMs(int ms)
	{
		port.setReadTimeout(ms);
	}

	public static String format(String fmt, Object... args)
	{
		return String.format(Locale.US, fmt, args);
	}

	public void log(String fmt, Object... args)
	{
		if (port == null || port.getLogger() == null || !port.getLogger().isShowing()) return;
		try
		{
			port.getLogger().showToast(args.length == 0 ? fmt : format(fmt, args));
		}
		catch (Exception e)
		{
			port.getLogger().showToast(fmt);
		}
	}

	public void logTagged(String tag, String fmt, Object... args)
	{
		log(tag + ": " + fmt, args);
	}

	// -------------------------------------------------------------- byte helpers

	/** Two ASCII hex digits at pos as a signed byte. */
	public static byte byteAt(byte[] b, int pos)
	{
		return (byte) parseHexByte(b, pos);
	}

	public static int readUInt16(byte[] b, int pos)
	{
		return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8);
	}

	public static int readUInt16BE(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
	}

	public static int readInt16(byte[] b, int pos)
	{
		return (short) readUInt16(b, pos);
	}

	public static int readUInt32(byte[] b, int pos)
	{
		return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8) | ((b[pos + 2] & 0xFF) << 16) | ((b[pos + 3] & 0xFF) << 24);
	}

	public static int readUInt32BE(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	public static float readFloat(byte[] b, int pos)
	{
		return Float.intBitsToFloat(readUInt32(b, pos));
	}

	public static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int n)
	{
		System.arraycopy(src, srcOff, dst, dstOff, n);
	}

	public static boolean isFilled(byte[] b, int off, int len, int value)
	{
		for (int i = 0; i < len; i++)
		{
			if ((b[off + i] & 0xFF) != (value & 0xFF)) return false;
		}
		return true;
	}

	/** Offset of pattern[0..patLen) inside b[off..off+len), or -1. */
	public static int indexOfPattern(byte[] b, int off, int len, byte[] pattern, int patLen)
	{
		for (int i = off; i + patLen <= off + len && i + patLen <= b.length; i++)
		{
			int j = 0;
			while (j < patLen && b[i + j] == pattern[j]) j++;
			if (j == patLen) return i;
		}
		return -1;
	}

	/** Writes v as two upper-case ASCII hex digits at pos. */
	public static void writeHexByte(int v, byte[] b, int pos)
	{
		final String hex = "0123456789ABCDEF";
		b[pos] = (byte) hex.charAt((v >> 4) & 0x0F);
		b[pos + 1] = (byte) hex.charAt(v & 0x0F);
	}

	/** Reads two ASCII hex digits at pos. */
	public static int parseHexByte(byte[] b, int pos)
	{
		return (Character.digit((char) b[pos], 16) << 4) + Character.digit((char) b[pos + 1], 16);
	}

	public static byte checksumSum(byte[] b, int off, int len, byte init)
	{
		int sum = init;
		for (int i = 0; i < len; i++) sum += b[off + i];
		return (byte) sum;
	}

	public static short checksum16(byte[] b, int off, int len, short init)
	{
		int sum = init;
		for (int i = 0; i < len; i++) sum += b[off + i] & 0xFF;
		return (short) sum;
	}

	/** CRC-16/CCITT, initial value 0xFFFF. */
	public static int crc16Ccitt(byte[] b, int off, int len)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= (b[off + i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
			{
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	public static int crc32(byte[] b, int off, int len)
	{
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		return (int) crc.getValue();
	}

	// -------------------------------------------------------- profile building

	public void resetProfile()
	{
		profileBuilder.clearAll();
		tankList.clear();
	}

	public void clearTanks()
	{
		tankList.clear();
	}

	/** Clears the profile and reserves room for n samples (Ostc3). */
	public void reserveSamples(int n)
	{
		profileBuilder.reserveCapacity(n);
	}

	/** Drops the first n samples of the profile (Uwatec: surface part before a split dive). */
	public void discardSamples(int n)
	{
		profileBuilder.discardPrefix(n);
	}

	public void addSample(double depth, int flag)
	{
		profileBuilder.appendValue(depth, flag);
	}

	public void addSample(double depth, boolean deco, int flag)
	{
		profileBuilder.appendFlagged(depth, deco, flag);
	}

	public void addSample(double depth, boolean deco, int flag, int ndl)
	{
		profileBuilder.appendRecord(depth, deco, flag, ndl);
	}

	public void addSample(double temp, double pressure, int tank)
	{
		profileBuilder.appendDepthRecord(temp, pressure, tank);
	}

	public void addPressureSample(double p1, double p2, int heartRate)
	{
		profileBuilder.appendGasRecord(p1, p2, heartRate);
	}

	public void addDecoSample(int a, int b, int c)
	{
		profileBuilder.appendTriple(a, b, c);
	}

	public void addPpoSample(double a, double b, double c)
	{
		profileBuilder.appendPpoRecord(a, b, c);
	}

	public String buildProfile() { return profileBuilder.getTimeText(); }
	public String buildProfile2() { return profileBuilder.getDepthText(); }
	public String buildProfile3() { return profileBuilder.getGasText(); }
	public String buildProfile4() { return profileBuilder.getTempText(); }
	public String buildProfile10() { return profileBuilder.getPpoText(); }
	public boolean hasProfile3() { return profileBuilder.hasGas(); }
	public boolean hasProfile4() { return profileBuilder.hasTemp(); }
	public boolean hasProfile10() { return profileBuilder.hasPpo(); }

	public float averageDepth()
	{
		return profileBuilder.averageDepth();
	}

	/** Drops the tanks of the dive that no sample used. */
	public void finishDive(DiveRecord dive)
	{
		for (int i = dive.tanks.size() - 1; i >= 0; i--)
		{
			if (!tankList.contains(dive.tanks.get(i))) dive.tanks.remove(i);
		}
		tankList.clear();
	}

	/** Index of the dive's tank with this mix, -1 if none. */
	public int findTank(DiveRecord dive, int o2, int he)
	{
		for (int i = 0; i < dive.tanks.size(); i++)
		{
			TankInfo t = dive.tanks.get(i);
			if ((int) t.oxygenPercent2 == o2 && (int) t.heliumPercent == he) return i;
		}
		return -1;
	}

	// ---------------------------------------------------------- capture/replay

	public boolean isTestMode()
	{
		return testMode;
	}

	public String getDataDirectory()
	{
		return AppSettings.rootPath;
	}

	public void openDumpFile(String name)
	{
		closeDumpFile();
		try
		{
			dumpInput = new FileInputStream(new File(getDataDirectory() + name));
		}
		catch (Exception e)
		{
			dumpInput = null;
		}
	}

	/** Reads up to len bytes of the replay file; returns the count (0 at the end). */
	public int readDumpFile(byte[] b, int off, int len)
	{
		int total = 0;
		if (dumpInput == null) return 0;
		try
		{
			while (total < len)
			{
				int n = dumpInput.read(b, off + total, len - total);
				if (n <= 0) break;
				total += n;
			}
		}
		catch (Exception e)
		{
		}
		return total;
	}

	/** Replay of one recorded packet (Oceanic: mode -1 ident, 0 data); captures hold raw bytes. */
	public int readDumpFile(byte[] b, int off, int len, int mode)
	{
		return readDumpFile(b, off, len);
	}

	public void closeDumpFile()
	{
		try
		{
			if (dumpInput != null) dumpInput.close();
			if (dumpOutput != null) dumpOutput.close();
		}
		catch (Exception e)
		{
		}
		dumpInput = null;
		dumpOutput = null;
	}

	/** Appends raw device bytes to the capture file while the transfer log is shown. */
	public void writeDump(byte[] b, int off, int len)
	{
		if (isTestMode() || port == null || port.getLogger() == null || !port.getLogger().isShowing()) return;
		try
		{
			if (dumpOutput == null)
			{
				File dir = new File(getDataDirectory() + "log");
				dir.mkdirs();
				dumpOutput = new FileOutputStream(new File(dir, getFilePrefix() + port.getLogger().getTitle() + ".bin"));
			}
			dumpOutput.write(b, off, len);
		}
		catch (Exception e)
		{
		}
	}

	// ------------------------------------------------- file-system computers

	public int fileIndex = 0;

	public void prepareFileList()
	{
		fileIndex = 0;
	}

	/** Called with the contents of the files found for one dive, one slot per name. */
	public void decodeFiles(byte[][] files)
	{
	}

	/** 0 takes the file, -1 skips it. */
	public int filterFile(String name, byte[] data, int length)
	{
		return 0;
	}

	/**
	 * With count 0 counts the files in dir whose names end with one of names; with the count from
	 * that first pass reads them and hands them to decodeFiles (one file per call for a single
	 * name, one file per name from the same folder otherwise). dir is a local folder (test mode),
	 * a folder of the mounted USB logbook or an MTP path.
	 */
	public int scanFiles(int count, String dir, String[] names)
	{
		int found = 0;
		MtpDevice mtp = null;
		int storage = 0;
		if (port instanceof PairedDriver && ((PairedDriver) port).active instanceof MtpTransport)
		{
			mtp = ((MtpTransport) ((PairedDriver) port).active).device;
			storage = ((MtpTransport) ((PairedDriver) port).active).storageId;
		}
		if (mtp != null && !new File(dir).isAbsolute())
		{
			// walk the path from the storage root, one folder name at a time
			int parent = 0xFFFFFFFF;
			for (String part : dir.split("/"))
			{
				int next = -1;
				int[] handles = mtp.getObjectHandles(storage, 0, parent);
				for (int i = 0; handles != null && i < handles.length; i++)
				{
					MtpObjectInfo info = mtp.getObjectInfo(handles[i]);
					if (info != null && info.getFormat() == MtpConstants.FORMAT_ASSOCIATION && part.equalsIgnoreCase(info.getName())) next = handles[i];
				}
				if (next == -1) return 0;
				parent = next;
			}
			int[] handles = mtp.getObjectHandles(storage, 0, parent);
			byte[][] group = new byte[names.length][];
			for (int i = 0; handles != null && i < handles.length && !port.isFinished(); i++)
			{
				MtpObjectInfo info = mtp.getObjectInfo(handles[i]);
				if (info == null) continue;
				int slot = slotOf(info.getName(), names);
				if (slot < 0) continue;
				found++;
				if (count > 0)
				{
					byte[] content = mtp.getObject(handles[i], (int) info.getCompressedSizeLong());
					if (content != null) found = takeFile(found, count, info.getName(), content, slot, group);
				}
			}
			if (count > 0 && names.length > 1) decodeFiles(group);
			return found;
		}
		File folder = new File(dir);
		if (!folder.isAbsolute())
		{
			String mount = MscBotTransport.findUsbMount();
			if (mount != null)
			{
				folder = new File(mount, dir);
				if (!folder.isDirectory()) folder = new File(mount);
			}
		}
		File[] files = folder.listFiles();
		if (files == null) return 0;
		java.util.Arrays.sort(files);
		byte[][] group = new byte[names.length][];
		for (int i = 0; i < files.length && (port == null || isTestMode() || !port.isFinished()); i++)
		{
			if (!files[i].isFile()) continue;
			int slot = slotOf(files[i].getName(), names);
			if (slot < 0) continue;
			found++;
			if (count > 0)
			{
				byte[] content = new byte[(int) files[i].length()];
				try
				{
					FileInputStream in = new FileInputStream(files[i]);
					try
					{
						int n = 0;
						while (n < content.length)
						{
							int r = in.read(content, n, content.length - n);
							if (r <= 0) break;
							n += r;
						}
					}
					finally
					{
						in.close();
					}
				}
				catch (Exception e)
				{
					continue;
				}
				found = takeFile(found, count, files[i].getName(), content, slot, group);
			}
		}
		if (count > 0 && names.length > 1) decodeFiles(group);
		return found;
	}

	public int slotOf(String name, String[] names)
	{
		for (int i = 0; name != null && i < names.length; i++)
		{
			if (name.toUpperCase(Locale.US).endsWith(names[i].toUpperCase(Locale.US))) return i;
		}
		return -1;
	}

	public int takeFile(int found, int count, String name, byte[] content, int slot, byte[][] group)
	{
		if (port != null && port.getLogger() != null) port.getLogger().setProgress(found * 100 / count);
		writeDump(content, 0, content.length);
		if (filterFile(name, content, content.length) != 0) return found;
		if (group.length == 1) decodeFiles(new byte[][] { content });
		else group[slot] = content;
		return found;
	}
}
