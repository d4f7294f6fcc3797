/*
 * Downloads dive logs from a dive computer and turns each log into a DiveRecord with samples,
 * tanks and pressures. downloadDives reads identity values through readMemory, then pages through
 * a 1536-byte manifest and fetches each new dive with downloadBlock. Every request goes through
 * sendCommand, which frames the command, escapes it in stuffBytes and splits it in writeChunked;
 * replies come back through readPackets and unstuffBytes. parseDive then runs readProfile,
 * classifySamples, linkTankEvents, assignTankSlots and assignTankPressures in that order, and they
 * share the samples list, tankSlots, gasEventFlags and gasMixes, which parseDive and readProfile
 * reset for each dive. In test mode a dump file in the same length-prefixed format replaces the
 * device.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Most fields hold state for the dive being parsed, so one instance parses one dive at a time.
 */
public class PetrelDiveDownloader extends DiveComputerBase {
	/**
	 * setAborted stores its argument here, and getProgressMax reports 1 while it is true and 0
	 * otherwise.
	 */
	public boolean sendEnabled=true;

    /**
     * One decoded 32-byte sample record plus its classification. tankState and depthState use 0
     * when pressure channel 0 falls faster, 2 when channel 1 does, and 1 otherwise. sampleType is
     * 0 for no event, 1 or 2 for an event tied to tankSlots[0] or tankSlots[1], 3 for a gas
     * switch, 4 for a gas mix event and 5 for samples past the dive's duration.
     */
    public class DiveSample {
        public int sampleType=0;
        public double depth=0;
        public double temperature=0;
        public int oxygen=0;
        public int helium=0;
        /**
         * Raw readings; they stay 0 when the record has no valid value or logVersion is below 7,
         * and later code treats 0 as "no reading".
         */
        public float [] tankPressures = {0,0};
        public int tankState=1;
        public float ceiling;
        public int tts;
        public int ndl;
        public int depthState=1;
    };

    /**
     * -1<<30 is 0xC0000000; downloadDives switches it to 0x80000000 when the device reports 0x80,
     * and it is added to every manifest address. Because the field is static, a switched value
     * carries over to later instances.
     */
    public static int addressBase = -1<<30;
    public int firmwareModel;
    /**
     * Offset of the closing record, 128 bytes, or 256 with the extended header, before the end of
     * the log; sample reading stops here.
     */
    public int diveEnd;
    public int depthUnit;
    public int headerLength;
    /**
     * Four header bytes plus up to 2032 payload bytes, matching responseBuffer. sendCommand uses
     * it both for the outgoing frame and for the unstuffed reply.
     */
    public byte [] frameBuffer = new byte[2036];
    public byte [] responseBuffer = new byte[2032];
    /**
     * Indexes into d.tanks for pressure channels 0 and 1, or -1 when no tank is bound.
     */
    public int [] tankSlots = {-1,-1};
    public boolean firstSample=true;
    public ArrayList<DiveSample> samples = new ArrayList<DiveSample>();
    /**
     * Mix at the first depth-state event; assignTankSlots uses it when both channel events carry
     * the same mix.
     */
    public int firstO2=0;
    public int firstHe=0;
	public PetrelDiveDownloader(SerialDriver d) {
		super(d);
        setComputerName("Shearwater Petrel");
    }
	/**
	 * Holds one readPackets batch while unstuffBytes scans it.
	 */
	public byte [] packetBuffer = new byte[256];
	public int serialNumber=0;
    @Override
	public boolean isRealTime() {
		return true;
	}
    /**
     * Two chunk header bytes plus up to 18 data bytes.
     */
    public byte [] writeBuffer = new byte[20];
    /**
     * Bytes received since the start of the current reply frame. Taken modulo the packet size, it
     * locates each packet's two header bytes; unstuffBytes resets it to 0.
     */
    public int streamPos=0;
	/**
	 * Set by unpackBlock when it meets the end code, which stops the transfer loop in
	 * downloadBlock.
	 */
	public boolean endReached=false;
	public boolean isDownloadable() {
		return true;
	}
	/**
	 * downloadDives passes this value as the compressed flag when it fetches dive data.
	 */
	public boolean useLongHeader() {
		return supportsExtendedHeader();
	}
	public int logVersion=0;
	/**
	 * Set to -1 by parseDive and filled in by readProfile from the pressure ranges.
	 */
	public int primaryTankIndex=-1;
	/**
	 * Tank-state hold counter used by classifySamples: the state is lastTankState%100, and each
	 * hundred counts one more held sample.
	 */
	public int lastTankState=-1;
	public int currentTankIndex=0;
	public TankInfo currentTank=null;
	/**
	 * Bit 1 is set when a sample gets tankState 0, bit 2 when one gets tankState 2.
	 */
	public int tankEventFlags=0;
	/**
	 * Bit 1 records a type 1 event and bit 2 a type 2 event; the value 3 means both channels saw
	 * an event.
	 */
	public int gasEventFlags=0;
	/**
	 * Oxygen and helium of the type 1 event at [0] and [1], and of the type 2 event at [2] and
	 * [3].
	 */
	public int [] gasMixes = {0,0,0,0};
	/**
	 * 99 is a sentinel meaning no temperature has been seen yet.
	 */
	public float minTemp=99;
	/**
	 * Despite the name, readSample overwrites this with each sample's converted reading, so after
	 * readProfile it holds the last reading of each channel.
	 */
	public float [] startPressure = {0,0};
	/**
	 * Highest converted reading per channel; -1 means no reading.
	 */
	public float [] maxPressure = {-1,-1};
	public TankInfo[] tankRefs={null,null};
	public int diveTypeCode=0;
	/**
	 * Walks the 32-byte sample records after the 128-byte opening header, calling readSample for
	 * each one, and stops at diveEnd or once the sample time reaches duration*60. It then picks as
	 * primary the channel whose pressure fell most, measured as maxPressure minus the last
	 * reading. For example, tank 0 at 200 down to 50 beats tank 1 at 180 down to 160, giving
	 * primaryTankIndex 0. That choice is made only for logVersion 7 and later, and only if some
	 * pressure was seen.
	 */
	public final void readProfile(DiveRecord d, int offset, boolean debug) {
			currentTankIndex=0;
			currentTank=null;
			tankEventFlags=gasEventFlags=0;
			gasMixes[0]=gasMixes[1]=gasMixes[2]=gasMixes[3]=0;
			minTemp=99;
			startPressure[0]=startPressure[1]=0;
			maxPressure[0]=maxPressure[1]=-1;
			firstSample=true;
			lastTankState=1;
			firstO2=0;
			firstHe=0;

            int time=0;
	        // The first 128 bytes of the log are the header parsed in parseDive.
	        int sampleOffset=offset+128;
			// With duration 45, at most 270 records are read, since 270 × 10 reaches 2700.
			while (sampleOffset< diveEnd &&  time<d.duration*60) {
    	        // Records that isFilled reports are skipped and add no time, but the offset still
    	        // advances by one record.
    	        if (!isFilled(data,sampleOffset,headerLength,0)) {
    	            readSample(d,sampleOffset,debug);
					time+=getSampleInterval();
				}
				sampleOffset+=headerLength;
			}
			// Only overwrites the dive's bottom temperature when at least one sample lowered the
			// sentinel.
			if (minTemp!=99)
				d.tempBottom=minTemp;

			// check if the primary tank index was detected
			if ((logVersion>=7) && (primaryTankIndex<0)) {
				// attempt to detect the primary tank index based on the pressure values
				if ((maxPressure[0]>0) || (maxPressure[1]>0)) {
					// compare the pressure ranges of both tanks
					if ((maxPressure[0]-startPressure[0])>(maxPressure[1]-startPressure[1])) {
						// tank index 0 seems to be the primary tank
						primaryTankIndex=0;
					} else
						// tank index 1 seems to be the primary tank
						primaryTankIndex=1;
				}
			}
	}
	/**
	 * The argument is stored as given, so the value read by getProgressMax follows whatever the
	 * caller passes.
	 */
	@Override
	public void setAborted(boolean b) {
		sendEnabled=b;
	}

	/**
	 * Gives each sample a tankState from pressure trends, smooths it into depthState, and turns
	 * changes into events in sampleType. It also fills gasEventFlags, gasMixes and firstO2/firstHe
	 * for linkTankEvents and assignTankSlots.
	 */
	public void classifySamples(DiveRecord d) {
        // Kept across iterations: computeDeltas only updates a channel whose previous reading was
        // positive, so otherwise the older delta stays in place.
        float[] tp = {0.0f,0.0f};
        int gasEventTime=-6;
        int sampleType=0;
        // Lower bound of the smoothing window; each gas switch moves it so that samples before the
        // switch are not averaged in.
        int startSample=0;
		for (int i=0;i<samples.size();i++) {
			DiveSample sample = samples.get(i);
            // Fills tp with each channel's change since the previous sample.
            computeDeltas(i,tp);
            // tank changes
            if ((sample.tankPressures[0]>0) || (sample.tankPressures[1]>0)) {
                // check if a tank change occurred
                if ((((tp[0]-tp[1])<=-1) && (tp[0]<=-5)) ||
                    (firstSample && ((tp[0]-tp[1])<0))) {
					// Channel 0 dropped by at least 5 and at least 1 more than channel 1. While
					// firstSample is true, any negative difference is enough.
					sample.tankState=0;
					tankEventFlags|=1;
					lastTankState=0;
                } else if ((((tp[0]-tp[1])>=1) && (tp[1]<=-5)) ||
                	(firstSample && ((tp[0]-tp[1])>0))) {
                    // The mirror case, where channel 1 falls faster.
                    sample.tankState=2;
                    tankEventFlags|=2;
					lastTankState=2;
                } else {
					// Holds the previous state for two more samples, then falls back to neutral.
					// Starting from 0: the first hold gives 0 and the counter becomes 100; the
					// second gives 0 and the counter becomes 200, which resets it to 1; the third
					// gives 1.
					sample.tankState=lastTankState%100;
					lastTankState+=100;
					if (lastTankState>=200)
						lastTankState=101-100;
				}
                // Sample 0 has no delta, so it takes the state found at sample 1.
                if (i==1)
                    samples.get(0).tankState=sample.tankState;
                if (i>0) {
                    // perform low pass filter for the depth state
                    updateDepthState(i,startSample,6);
                }

                // reset the first sample flag
                firstSample=false;
            }
            // Event detection compares each sample with the one before it, so sample 0 is never an
            // event here.
            if (i>0) {
                DiveSample lastSample = samples.get(i-1);
                // A change in oxygen or helium is a gas switch; it resets both states to neutral
                // and restarts the smoothing window at this sample.
                if ((sample.oxygen!=lastSample.oxygen) ||
                    (sample.helium!=lastSample.helium)) {
                    // if gas mix changes -> record as gas switch
                    sampleType=3;
                    sample.sampleType=3;
                    sample.tankState=1;
                    sample.depthState=1;
                    lastTankState=1;
                    lastSample.depthState=1;
                    gasEventTime=i;
                    startSample=gasEventTime;
                }
                if (sample.depthState!=lastSample.depthState) {
                    // Within six samples of a gas switch, a depth-state change is at most a gas
                    // mix event (type 4), and only while both channel events have not yet been
                    // seen.
                    if ((sampleType==3) && ((i-gasEventTime)<=6)) {
                        // state change shortly after a gas switch
                        if ((sampleType == 3)  && (gasEventFlags<3))
                            sample.sampleType=4;
                    } else {
                        // A depthState of 1 sets no type here, so the sample keeps whatever type
                        // it already has.
                        if (sample.depthState == 0)
                            sample.sampleType = 1;
                        else if (sample.depthState == 2)
                            sample.sampleType = 2;
                        // Only the first depth-state event, where oxygen or helium is still 0,
                        // sets these.
                        if (firstO2==0)
                            firstO2=sample.oxygen;
                        if (firstHe==0)
                            firstHe=sample.helium;
                        // set the gas event flag
                        if (sample.sampleType==1
						) {
                            // Records that a channel 0 event exists and which mix it used.
                            gasEventFlags|=1;
                            gasMixes[0]=sample.oxygen;
                            gasMixes[1]=sample.helium;
                        }
                        if (sample.sampleType==2
							) {
                            // The same for channel 1.
                            gasEventFlags|=2;
                            gasMixes[2]=sample.oxygen;
                            gasMixes[3]=sample.helium;
                        }
                    }
                    sampleType=sample.sampleType;
					gasEventTime=i;
                }
                // check for the end of the dive
                if (i*getSampleInterval()>=d.duration*60) {
                    sampleType=5;
                    sample.sampleType=5;
                    gasEventTime=i;
                }
            }
		}
	}

	/**
	 * Chooses the d.tanks entries for the two pressure channels, moves them to positions 0 and 1,
	 * and renumbers every count to its position plus 1. When both channel events carry the same
	 * mix, a new tank is inserted and the matching tank behind it becomes slot 1, both with
	 * tankConfig 4.
	 */
	public void assignTankSlots(DiveRecord d) {
		if (gasEventFlags==3) {
			// A single mix on both channels needs two tank entries, so addTank inserts one in
			// front of the matching tank, which then sits at index+1.
			if (((gasMixes[0]==gasMixes[2]) && (gasMixes[1]==gasMixes[3])) 
				) {
				// check if there is already a tank for the zeroth element
				int index=findTank(d,firstO2,firstHe);
				// add a new tank for the first element
				tankSlots[0]=addTank(d,firstO2,firstHe,index);
				// the second element follows the added tank
				tankSlots[1]=tankSlots[0]+1;
				// update the tank configuration for the second element
				d.tanks.get(tankSlots[1]).tankConfig=4;
			} else {
				// findTank returns 0 when no tank matches, so an unmatched mix binds to the first
				// tank.
				tankSlots[0]=findTank(d,gasMixes[0],gasMixes[1]);
				tankSlots[1]=findTank(d,gasMixes[2],gasMixes[3]);
			}
		}
        // get the default tank sequence
        TankInfo[] defaultTankSequence={null,null};
		// With no channel events, nothing is moved and tankSlots keep whatever linkTankEvents set.
		if (gasEventFlags>0) {
    		// obtain the tank references for the tankConfig
			if (tankSlots[0]>=0)
		        defaultTankSequence[0]=d.tanks.get(tankSlots[0]);
    		if (tankSlots[1]>=0)
	            defaultTankSequence[1]=d.tanks.get(tankSlots[1]);
	    }

		// remove takes the object, so the tank is found by identity wherever it sits, and then
		// reinserted at the front.
		if (defaultTankSequence[0]!=null) {
			// move the tank to the first position in the list
			d.tanks.remove(defaultTankSequence[0]);
			d.tanks.add(0,defaultTankSequence[0]);
			tankSlots[0]=0;
            defaultTankSequence[0].count=1;
		}
		// After removal the list may be empty, and inserting at index 1 needs an entry at 0, so a
		// null placeholder fills it; the renumbering loop skips nulls.
		if (defaultTankSequence[1]!=null) {
			// move the tank to the second position in the list
			d.tanks.remove(defaultTankSequence[1]);
			// create a dummy tank for the first position, if needed
			if (d.tanks.size()==0)
			    d.tanks.add(0,null);
			d.tanks.add(1,defaultTankSequence[1]);
			tankSlots[1]=1;
            defaultTankSequence[1].count=2;
		}

        // Renumber the remaining tank indices
		for (int i=0;(d!=null) && (d.tanks!=null) && (i<d.tanks.size());i++)
		    if (d.tanks.get(i)!=null)
		        d.tanks.get(i).count=i+1;
	}

	/**
	 * Turns events into gas mix events when only one channel or neither saw an event, binding the
	 * tanks they find into tankSlots. It also makes sure sample 0 carries the first event's type,
	 * or a gas switch when there are no events.
	 */
	public void linkTankEvents(DiveRecord d) {
    	boolean skipAmbient=true;
    	int eventCount=0;
		for (int i=0;i<samples.size();i++) {
			DiveSample sample = samples.get(i);

			// Counts real events; end-of-dive markers (type 5) do not count.
			if ((sample.sampleType>0) && (sample.sampleType!=5))
				eventCount++;

			// update the tank index
			if (sample.sampleType>0) {
			    // When both channels had events, assignTankSlots binds the tanks and the types
			    // stay as they are.
			    if (gasEventFlags!=3) {
    				// A type 3 sample becomes 4 in this branch, so the type 2/3 branch below only
    				// sees original type 2 samples.
    				if ((sample.sampleType==1) || (sample.sampleType==3)) {
                        // convert to gas mix event
    					sample.sampleType=4;
    					int tankIndex=findTank(d,sample.oxygen,sample.helium);
    					if (tankSlots[0]<0)
    					    tankSlots[0]=tankIndex;
    					else if (tankIndex!=tankSlots[0])
                            tankSlots[1]=findTank(d,sample.oxygen,sample.helium);
    				}
    				if ((sample.sampleType==2) || (sample.sampleType==3)) {
    					// convert to gas mix event
    					sample.sampleType=4;
    					int tankIndex=findTank(d,sample.oxygen,sample.helium);
    					if (tankSlots[1]<0)
    					    tankSlots[1]=tankIndex;
    					else if (tankIndex!=tankSlots[1])
    					    tankSlots[0]=findTank(d,sample.oxygen,sample.helium);
    				}
    			}
    			// copy the first event to the first sample
    			if (skipAmbient) {
    				// Only the first sample with a non-zero type is copied to sample 0, after any
    				// conversion above.
    				skipAmbient=false;
    				samples.get(0).sampleType = sample.sampleType;
    			}
    		}
		}

		// make sure that the first sample is denoted as gas switch
		if ((eventCount==0) && (samples.size()>0))
			samples.get(0).sampleType=3;
	}
	/**
	 * Returns 9500 when a manifest page was read, or a dump replayed, and 9509 otherwise. Only
	 * dives whose manifest start time is after nw are downloaded, and all of them when nw is 0.
	 */
	@Override
	public int downloadDives(int nw) {
		firmwareModel=0;
		// Replays a dump: a 30-byte identity header followed by records of a 4-byte big-endian
		// length and that many bytes of dive data, the same layout the live path writes.
		if (isTestMode()) {
			File f=new File(AppSettings.rootPath+"Shearwater_PetrelNative_V5.5_210223162230.bin"); 
			long fsize=f.length();
    		openDumpFile(f.getName());
			readDumpFile(data, 0, 30);
			fsize=fsize-30;
			byte [] buffer = {0,0,0,0};
			// The serial number is stored as 8 hex characters at the start of the header.
			if (hexDecode(data, 8, buffer, 4)!=0)
				return 9509;
			serialNumber=((buffer[0]&0xFF)<<24)|((buffer[1]&0xFF)<<16)|((buffer[2]&0xFF)<<8)|(buffer[3]&0xFF);
			computerName=formatHex(serialNumber);
			// Masking with 0xF0F keeps the nibbles that getModelName switches on.
			firmwareModel=readUInt16BE(data, 19)&0xF0F;
			if ((data[22]&0xFF)==0x80)
				addressBase=Integer.MIN_VALUE;
			int offset=0;
			do {
				// read the length of the next dive
				readDumpFile(data, 0, 4);
				ByteBuffer bb = ByteBuffer.wrap(data,0, 4);
				final int ret = bb.getInt();
				readDumpFile(data, 0, ret);
				parseDive(0, ret);
				offset+=ret+4;
				// The percentage uses bytes consumed out of the file size minus the 30-byte
				// header.
				port.getLogger().setProgress(offset*100/(int)fsize);
	    	} while(offset<fsize);
	    	resetProfile();
	    	return 9500;
		}
		// Live path. Each readMemory result is also written to the dump so that test mode can
		// replay it.
		pause(800);
		logVersion=0;
		int result=9509;
		byte [] serialBuffer = {0,0,0,0};
		byte [] buffer = new byte[1536];
		// Closing command, sent at the end with no reply expected.
		byte [] m6a={0x2E,(byte)0x90,0x20,0};
	    // Address 0x8010 returns the serial number as 8 hex characters.
	    int r = readMemory(buffer, 0x8010);
		log("ID r=%d\n",r);
		if (r>=0) {
			writeDump(buffer,0, r);
			// serialNumber
			if (hexDecode(buffer, 8, serialBuffer, 4)!=0)
				return 9509;

			r=readMemory(buffer, 0x8011);
			writeDump(buffer,0, r);
			r=readMemory(buffer, 0x8050);
			if (r>=0) {
				writeDump(buffer,0, r);
				// firmware model
				firmwareModel=readUInt16BE(buffer, 0)&0xF0F;
			}

			// Cleared so that a stale 0x80 cannot switch addressBase if the reply is short.
			buffer[1]=0;
			r=readMemory(buffer, 0x8021);

			writeDump(buffer,0, r);
			for (int i=0;i<r;i++)
				log("0x%X ",buffer[i]&0xFF);
			log("l=%d\n",r);

			// A reply byte of 0x80 switches addressBase.
			if ((r>=1) && ((buffer[1]&0xFF)==0x80))
				addressBase=Integer.MIN_VALUE;

			serialNumber=((serialBuffer[0]&0xFF)<<24)|((serialBuffer[1]&0xFF)<<16)|((serialBuffer[2]&0xFF)<<8)|(serialBuffer[3]&0xFF);
			computerName=formatHex(serialNumber);
			port.getLogger().setMessage(" ("+getModelName(firmwareModel,serialNumber)+")");
			log("sn=0x%X FW model=0x%X LF=0x%X r=%d\n",serialNumber,firmwareModel,buffer[0]&0xFF,r);

			// The manifest is requested only if the 0x8021 read returned data.
			if (r>0) {
				parseDecimal(buffer, r, 1);
				port.getLogger().setProgress(0);
				int mOff=0; // end of the manifest entries
				do {
					// request manifest
					r=downloadBlock(buffer,0xE0000000,1536, false, 0,0);
					log("MF r=%d\n",r);
					if (r>=0) {
						// parse dives
						mOff=0;
						int newDives=0;
						// count new dives
						while ((mOff<buffer.length) && (readUInt16BE(buffer, mOff)==0xA5C4)) {
						    int st=((readUInt32BE(buffer,mOff+4)-315532800)/60)*60;
							DateTime d = TimeUtil.splitTimestamp(st);
							log("D %04d-%02d-%02d %02d:%02d st=%d nw=%d\n",d.year, d.month, d.dayOfMonth, d.hour, d.minute,st,nw);
							if ((nw==0) || (st>nw))
								newDives++;
							mOff+=32;
						}
						port.getLogger().setProgress(0);
						int off=0;
						// download dives
						int cdone=0;
						while ((off<mOff) && (newDives>0) && !port.isFinished() && (readUInt16BE(buffer, off)==0xA5C4)) {
							// Bytes 20 to 23 of the entry hold the dive's address, and addressBase
							// is added before the request.
							int address=readUInt32BE(buffer,off+20);
							byte cmdModifier = buffer[off+0];
							// Entries whose first byte is non-zero carry a dive type code in their
							// second byte.
							if ((cmdModifier&0xFF)>=0x01) {
								diveTypeCode = buffer[off+1]&0xFF;
							}
							int st=((readUInt32BE(buffer,off+4)-315532800)/60)*60;
							if ((st>nw) || (nw==0)) {
									// Gives each dive its share of the progress bar; with 4 new
									// dives and cdone 1, this block moves progress from 25 to 50.
									r=downloadBlock(data,addressBase+address,0xFFFFFF,useLongHeader(), (cdone*100)/newDives,((cdone+1)*100)/newDives);
			    					log("DD r=%d st=%d nw=%d\n",r,st,nw);
			    					// A failed dive is skipped and the next entry is tried.
			    					if (r<0) {
			    						off+=32;
			    						continue;
			    					}
							        // Writes the 4-byte big-endian length before the data, which
							        // test mode reads back.
							        byte [] bytes = ByteBuffer.allocate(4).putInt(r).array();
									writeDump(bytes,0,bytes.length);
									writeDump(data,0,r);
									parseDive(0,r);
									cdone++;
									port.getLogger().setProgress((cdone*100)/newDives);
							}
							off+=32;
						}
						// Another page is requested only when all 48 entries were valid, so mOff
						// reached 1536, and the last request succeeded.
						log("try next: mOff=%d\n",mOff);
						result=9500;
					}
				} while ((mOff==1536) && (r>0)&& !port.isFinished());
			}
		}
		// Skipped in test mode, where there is no device to close.
		if (!isTestMode()) {
			pause(500);
			r=sendCommand(m6a, 4, null, 0);
			pause(100);
			log("end n=%d\n",r);
		}
		return result;
	}
	/**
	 * Temperature support follows the log version of the last parsed dive.
	 */
	public boolean supportsTemperature() {
		return logVersion>=7;
	}
	
	/**
	 * When the port is pending, data arrives in packet groups. Each packet starts with the group's
	 * packet count and a zero-based packet number, and only the bytes after those two are kept.
	 * Reading stops once the last packet of the group has arrived, len bytes are stored, 21 reads
	 * in a row come back empty (10 ms apart), or the port finishes.
	 */
	public int readPackets(byte []data,int len) {
		if (port.isPending()) {
			int tr=0; // timeout retries
			int pM=1; // packet marker
			int pN=0; // packet number
			int off=0;
			do {
				int o=port.readBytes(readBuffer, readBuffer.length);
				if (o>0) {
					for (int i=0;(i<o) && (off<len);i++) {
						// getLastStatus is used as the packet size, so positions 0 and 1 of each
						// packet are its header.
						int idx=streamPos%port.getLastStatus();
						if (idx==0)
							pM=readBuffer[i]&0xFF;
						else if (idx==1)
							pN=1+(readBuffer[i]&0xFF);
						else
							data[off++]=readBuffer[i];
						streamPos++;
					}
					log(format("pM=%d pN=%d\n",pM,pN));
					log(format("len=%d\n",off));
					// Any received data resets the timeout count.
					tr=0;
				} else {
					tr++;
					pause(10);
				}
			} while ((pN<pM) && // receive full packet group
                      (off<len) && // only read until the target len
                      (tr<=20) && !port.isFinished());  // receive until timeout
			if (tr>20)
				log("readBn tr=%d\n",tr);
			return off;
		} else
			return port.readBytes(data, len);
	}
	/**
	 * Decodes in place from index 32 upward. Each byte is XORed with the byte 32 positions
	 * earlier, which has already been decoded, so the steps must run in ascending order.
	 */
	public int xorDecode32(byte []bd,int len) {
		byte xor;
		for (int i=32;i<len;i++) {
			xor=bd[i-32];
			bd[i]^=xor;
		}
		return 0;
	}
	/**
	 * Sends 0x22 with a 16-bit address. The reply must start with 'b' and echo both address bytes;
	 * the payload after those 3 bytes is copied to m2 and its length returned, or a negative code
	 * on failure.
	 */
	public int readMemory(byte [] m2, int address) {
		byte [] m1={0x22,(byte)((address>>8)&0xFF),(byte)(address&0xFF)};
		byte []bd = new byte[254];
		int n=sendCommand(m1, 3, bd, bd.length);
		if (n<0)
			return n;
		if ((n<3) || (bd[0]!=(byte)'b') || (bd[1]!=m1[1]) || (bd[2]!=m1[2]))
			return -2;
		copyBytes(bd, 3, m2, 0, n-3);
		return n-3;
	}
	/**
	 * Reads packets until an unescaped 0xC0 ends the frame and undoes the escaping done by
	 * stuffBytes. Bytes beyond len are counted but not stored, so a return value above len shows
	 * overflow. Returns -1 when a read yields nothing and -2 for an escape followed by another
	 * escape or a frame end.
	 */
	public int unstuffBytes(byte [] data, int len) {
		boolean sF=true; // frame still open
		boolean nuF=false; // next unstuff flag
		int off=0;
		streamPos=0;
		do {
			int n=readPackets(packetBuffer,packetBuffer.length);
			if (n<=0)
				return -1;
			for (int i=0;i<n;i++)
				if ((packetBuffer[i]==-64) || (packetBuffer[i]==-37)) { // stuf bytes
					if (nuF)
						return -2;
				    if (packetBuffer[i]==-64) {
						sF=false;
						// Any bytes after the frame end in this batch are dropped.
						break;
				    }
					nuF=true;
				} else {
					// 0xDB 0xDC becomes 0xC0 and 0xDB 0xDD becomes 0xDB; any other byte after an
					// escape is kept as it is.
					if (nuF) {
					    if (packetBuffer[i]==-36)
					        packetBuffer[i]=-64;
					    else if (packetBuffer[i]==-35)
					        packetBuffer[i]=-37;
						nuF=false;
					}
					if (off<len)
						data[off]=packetBuffer[i];
					off++;
				}
		} while (sF);
		return off;
	}
	/**
	 * A pending port selects the Bluetooth LE preparation message.
	 */
	@Override
	public int getPreparationMessageId() {
		return port.isPending()?R.string.dlg_preparebluetoothle:R.string.dlg_preparebluetooth;
	}
	/**
	 * On a pending port the data is sent in chunks of at most 18 bytes, each preceded by the chunk
	 * count and a sequence number. For len 32 the count is 1+32/18, which is 2, and the chunks
	 * carry 18 and 14 bytes (frames of 20 and 16). This path returns len whatever the writes
	 * report; the direct path returns 0 on failure.
	 */
	public int writeChunked(byte [] data,int len) {
		int offset=0;
		if (port.isPending()) {
			int size = 18;
			int i=0;
			writeBuffer[0]=1;
			if (len>size)
				writeBuffer[0]=(byte) (1+len/size);
			while ((offset<len)) {
				writeBuffer[1]=(byte) i++;
				int l=(len-offset)+2;
				if (l>size+2)
					l=size+2;
				copyBytes(data,offset,writeBuffer,2,l-2);
				port.writeBytes(writeBuffer, l);
				offset+=size;
			}
			return len;
		} else {
	        boolean result = port.writeBytes(data, len);
		    return result?len:0;
		}
	}
	/**
	 * Parses the log at data[offset, offset+len) into a DiveRecord and adds it to dives. Logs
	 * shorter than 384 bytes are dropped when the extended header is in use. The header gives
	 * surface interval, units, start time, water type, log version and five gas mixes, and the
	 * closing record gives maximum depth and duration.
	 */
	public void parseDive(int offset, int len) {
		DiveRecord d = new DiveRecord();
		d.computer=getModelName(firmwareModel,serialNumber);
		// The closing record takes the last 128 bytes, or 256 with the extended header; maximum
		// depth and duration are read from it.
		diveEnd=offset+len-128;
		if (supportsExtendedHeader()) {
			if (len<384)
				return;
			diveEnd-=128;
		}
		headerLength=getHeaderLength();
		d.surfaceInt=readUInt16BE(data,offset+6);
		depthUnit=data[offset+8]&0xFF;
		DateTime start=TimeUtil.toDateTime(readUInt32BE(data,offset+12));
		d.year=start.year;
		// Month is stored zero-based.
		d.month=start.month-1;
		d.day=start.dayOfMonth;
		d.hour=start.hour;
		d.minute=start.minute;
		d.maxDepth=readUInt16BE(data,diveEnd+4);
		// A depthUnit of 1 means values are scaled by 0.3048.
		if (depthUnit==1)
			d.maxDepth=(float)(d.maxDepth*0.3048);
		d.duration=readUInt16BE(data,diveEnd+6);
		// A header value of 1000 marks fresh water; anything else is salt.
		d.water=readUInt16BE(data,offset+83)==1000?DiveRecord.WATER_FRESH:DiveRecord.WATER_SALT;
		logVersion=data[offset+127]&0xFF;
		log("logV=%d\n",logVersion);
		Log.i("p",format("logV=%d\n",logVersion));
		// read the gas mixes of the header
		for (int i=0;i<5;i++) {
			// Mixes with both oxygen and helium at 0 are not added, so tank indexes count only the
			// used slots.
			TankInfo tank = new TankLabelFormatter();
			tank.count=i+1;
			tank.oxygenPercent2=data[offset+20+i]&0xFF;
			tank.heliumPercent=data[offset+30+i]&0xFF;
			tank.startPressure=0;
			tank.endPressure=999;
			if ((tank.oxygenPercent2>0) || (tank.heliumPercent>0))
				d.tanks.add(tank);
		}
		// Clears the tank bindings and samples left from the previous dive before the profile is
		// read.
		tankRefs[0]=null;
		tankRefs[1]=null;
		primaryTankIndex=-1;
		tankSlots[0]=-1;
		tankSlots[1]=-1;
		samples.clear();
		resetProfile();
		// The order matters: each step reads fields the one before it wrote, and
		// assignTankPressures needs the indexes that assignTankSlots fixed after reordering
		// d.tanks.
		readProfile(d,offset,false);
		classifySamples(d);
		linkTankEvents(d);
		assignTankSlots(d);
		assignTankPressures(d);
		finishDive(d);
		d.avgDepth=averageDepth();
		d.profile=buildProfile();
		d.profile2=buildProfile2();
		if (hasProfile3())
			d.profile3=buildProfile3();
		if (hasProfile4())
			d.profile4=buildProfile4();
		d.profileInterval=getSampleInterval();
		dives.add(d);
	}
	/**
	 * Escapes 0xC0 as 0xDB 0xDC and 0xDB as 0xDB 0xDD, in the manner of SLIP, then appends a 0xC0
	 * frame end. The output is sent through writeChunked in pieces of at most 32 bytes. Returns
	 * len, or -1 or -2 when a write falls short.
	 */
	public int stuffBytes(byte [] data,int len) {
		// stuf bytes
		byte [] xc0={-37,-36};
		byte [] xdb={-37,-35};
		byte [] c0={-64};
		byte [] buffer=new byte[32];
		int count=0;
		for (int i=0;i<len;i++) {
			int size=1;
			byte []temp=null;
			if (data[i]==-64) {
				size=2;
				temp=xc0;
			} else if (data[i]==-37) {
				size=2;
				temp=xdb;
			}
			// Flushes early so that an escaped pair plus the final frame end still fit in the
			// 32-byte buffer.
			if (count+size+1>buffer.length) {
				if (writeChunked(buffer,count)!=count)
					return -1;
				count=0;
			}
			if (temp==null)
				copyBytes(data,i,buffer,count,size);
			else
				copyBytes(temp,0,buffer,count,size);
			count+=size;
		}
		copyBytes(c0,0,buffer,count,1);
		count++;
		if (writeChunked(buffer,count)!=count)
			return -2;
		return len;
	}
	/**
	 * Uppercase hex without padding; 0x1A2B gives "1A2B".
	 */
	public final String formatHex(int v) {
		return format("%X",v);
	}
    /**
     * Difference from the previous sample, per channel; a channel whose previous reading was 0
     * leaves its old delta in tp.
     */
    public void computeDeltas(int i,float [] tp) {
        float [] vs = samples.get(i).tankPressures;
        if (i>=1) {
            if (samples.get(i-1).tankPressures[0]>0) {
                tp[0]=vs[0]-samples.get(i-1).tankPressures[0];
                tp[0]/=(i-(i-1));
            }
            if (samples.get(i-1).tankPressures[1]>0) {
                tp[1]=vs[1]-samples.get(i-1).tankPressures[1];
                tp[1]/=(i-(i-1));
            }
        }
    }
    @Override
	public int getProgressMax() {
		return sendEnabled?1:0;
	}
    /**
     * Returns the first non-null tank with exactly this oxygen and helium, or 0 when none matches.
     */
    @Override
    public int findTank(DiveRecord d,int oxygenPercent,int heliumPercent) {
        for (int i=0;i<d.tanks.size();i++) {
            if ((d.tanks.get(i)!=null) &&
                (d.tanks.get(i).oxygenPercent2==oxygenPercent) &&
                (d.tanks.get(i).heliumPercent==heliumPercent))
                return i;
        }
        // return the default tank index
        return 0;
    }
    /**
     * Inserts at index, shifting later tanks back by one, and renumbers count from there so counts
     * stay position plus 1.
     */
    public int addTank(DiveRecord d,int oxygenPercent,int heliumPercent,int index) {
        TankInfo tank = new TankLabelFormatter();
        tank.count=index+1;
        tank.tankConfig=4;
        tank.oxygenPercent2=oxygenPercent;
        tank.heliumPercent=heliumPercent;
        tank.startPressure=0;
        tank.endPressure=999;
        d.tanks.add(index,tank);
        // Renumber the remaining tank indices
        for (int i=index;i<d.tanks.size();i++)
            d.tanks.get(i).count=i+1;
        return index;
    }
	/**
	 * Requests len bytes from address with 0x35, fetches numbered blocks with 0x36, and closes the
	 * transfer with 0x37. Compressed data is expanded by unpackBlock and then XOR-decoded over the
	 * whole result. Returns the byte count, or a negative code from sendCommand or for a bad
	 * reply, overflow or failed decompression.
	 */
	public int downloadBlock(byte [] data,int address,int len,boolean compressed, int start,int end) {
		byte [] m4={0x35,(byte)(compressed?0x10:0x00),0x34,(byte)((address>>24)&0xFF),(byte)((address>>16)&0xFF),(byte)((address>>8)&0xFF),(byte)(address&0xFF),(byte)((len>>16)&0xFF),(byte)((len>>8)&0xFF),(byte)(len&0xFF)};
		byte [] m5={0x36,0};
		byte [] m6={0x37};
		// The reply must be 'u' followed by 0x10.
		int n=sendCommand(m4, 10, responseBuffer, 3);
		if (n<0) {
			log("err1 n=%d r[0]=0x%X r[1]=0x%X\n",n,responseBuffer[0],responseBuffer[1]);
			return n;
		}
		if ((n!=3) || (responseBuffer[0]!=(byte)'u') || (responseBuffer[1]!=(byte)0x10) || (responseBuffer[2]>0xFE)) {
			log("err2 n=%d r[0]=0x%X r[1]=0x%X\n",n,responseBuffer[0],responseBuffer[1]);
			return -2;
		}
		int off=0;
		byte seq=1;
		endReached=false;
		// An uncompressed transfer ends only at len; a compressed one may end earlier at the end
		// code.
		while ((off<len) && !endReached) {
			m5[1]=seq;
    		if ((n=sendCommand(m5, 2, responseBuffer, responseBuffer.length))<0) {
    			log("transfer s=%d\n",n);
    		    return n;
    		}
			// Each block reply must start with 'v' and echo the sequence number.
			if ((n<2) || (responseBuffer[0]!=(byte)'v') || (responseBuffer[1]!=seq)) {
    			log("err3 n=%d r[0]=0x%X r[1]=0x%X\n",n,responseBuffer[0],responseBuffer[1]);
    			return -2;
			}
			int c=0;
			// Checks the raw payload size, not the expanded size; unpackBlock checks its own
			// bounds.
			if (off+(c=(n-2))>len) {
			    int status=-3;
    			log("transfer2 s=%d\n",status);
    			return status;
			}
			// Progress moves linearly up to 10000 received bytes and then stays at end.
			int progress=((end-start)*off/getProgressScale());
			if (off>getProgressScale())
				progress=end-start;
			port.getLogger().setProgress(start+progress);
			if (compressed) {
				c=unpackBlock(responseBuffer, 2, c,data,off);
				if (c<0)
	    			return -4;
			} else
				copyBytes(responseBuffer, 2, data, off, c);
			off+=c;
			seq++;
		}
		if (compressed)
			xorDecode32(data,off);
		// The closing reply must be 'w' followed by 0.
		n=sendCommand(m6, 1, responseBuffer, 2);
		if (n<0)
			return n;
		if ((n!=2) || (responseBuffer[0]!=(byte)'w') || (responseBuffer[1]!=(byte)0)) {
			return -3;
		}
		return off;
	}
	// expands 9 bit codes: literal bytes, zero runs, or 0 for the end of data
	public int unpackBlock(byte [] src, int srcOff, int len, byte [] dst, int dstOff) {
		// The payload must be a whole number of 9-bit codes; for example, 9 bytes hold 8 codes.
		int bits=len*8;
		if (bits%9!=0)
			return -1;
		int out=dstOff;
		int bit=0;
		while (true) {
			int next=bit+9;
			if (next>bits)
				break;
			int byteIndex=bit/8;
			// Codes are read most significant bit first from a 16-bit window. For bit 9: byteIndex
			// 1, bit%8 is 1, so the shift is 6, which selects bits 1 to 9 of that window.
			int shift=16-(bit%8+9);
			int code=(readUInt16BE(src,byteIndex+srcOff)>>shift)&0x1FF;
			// When the top bit is set, the low 8 bits are a literal byte.
			if ((code&0x100)!=0) {
				if (out>=dst.length)
					return -1;
				dst[out]=(byte)(code&0xFF);
				out++;
			} else {
				if (code==0) {
					endReached=true;
					break;
				}
				// Otherwise the code is a run of 1 to 255 zero bytes, and a run that would
				// overflow dst fails.
				if (code>dst.length-out)
					return -1;
				for (int i=0;i<code;i++) {
					dst[out]=0;
					out++;
				}
			}
			bit=next;
		}
		return out-dstOff;
	}
	/**
	 * Wraps cmd as 0xFF 0x01, a two-byte length of len+1 and the command bytes, and sends it. When
	 * size is 0 no reply is read and 0 is returned. A reply must start 0x01 0xFF with a length of
	 * payload plus 1 and fit in size; its payload is copied to reply and its length returned, or
	 * -2 to -8 on failure.
	 */
	public int sendCommand(byte [] cmd, int len, byte [] reply, int size) {
		frameBuffer[0]=-1;
		frameBuffer[1]=1;
		int frameLen=len+1;
		frameBuffer[2]=(byte)frameLen;
		frameBuffer[3]=(byte)((frameLen>>8)&0xFF);
		copyBytes(cmd,0,frameBuffer,4,len);
		// stuffBytes returns len+4 only if every chunk was written.
		int n=stuffBytes(frameBuffer,len+4);
		if (n!=len+4) {
			if (n<0)
				return -2;
			return -3;
		}
		if (size==0)
			return 0;
		n=unstuffBytes(frameBuffer,frameBuffer.length);
		log("slread n=%d\n",n);
		if ((n>0) && (n<=frameBuffer.length)) {
			// Replies use the sender header bytes in swapped order.
			if ((n>=4) && (frameBuffer[0]==1) && (frameBuffer[1]==-1)) {
				int l=readUInt16(frameBuffer,2);
				if (l>=1) {
					int c=l-1;
					// The declared length must match the bytes actually received, and the payload
					// must fit the caller's buffer.
					if ((c+4==n) && (c<=size)) {
						copyBytes(frameBuffer,4,reply,0,c);
						return c;
					}
				}
				log("vld2 n=%d len=%d osize=%d\n",n,l,size);
				return -8;
			}
			log("vld1 n=%d p[0]=0x%X p[1]=0x%X p[3]=0x%X\n",n,frameBuffer[0],frameBuffer[1],frameBuffer[3]);
			return -7;
		}
		if (n<0)
			return -4;
		// unstuffBytes counts past the buffer size on overflow, which is reported as -5.
		if (n>frameBuffer.length)
			return -5;
		return -6;
	}
	/**
	 * Reads 2*len2 hex characters from the start of data; upper and lower case both work. Any
	 * other character returns -1, possibly after some bytes were written.
	 */
	public int hexDecode(byte [] data, int len1, byte [] data2,int len2) {
		if (len1!=len2*2)
			return -1;
		for (int i=0;i<len2;i++) {
			byte x=0;
			for (int ii=0;ii<2;ii++) {
				int c=data[i*2+ii];
				int r=0;
				if ((c>='0') && (c<='9'))
					r=c-'0';
				else if ((c>='A') && (c<='F'))
					r=c-'A'+10;
				else if ((c>='a') && (c<='f'))
					r=c-'a'+10;
				else
					return -1;
				// "1A" gives 0x01 after the first digit and 0x1A after the second.
				x=(byte)(x<<4);
				x=(byte)(x+r);
			}
			data2[i]=x;
		}
		return 0;
	}
	/**
	 * Stops at the first non-digit or at len; with no digits it returns 0.
	 */
	public int parseDecimal(byte [] data, int len,int offset) {
		int result=0;
		while ((offset<len) && (data[offset]>='0') && (data[offset]<='9'))
			result=result*10+(data[offset++]-'0');
		return result;
	}
	public int getFileOffset() {
		return 0;
	}
	/**
	 * Number of received bytes at which downloadBlock shows a dive's full progress share.
	 */
	public int getProgressScale() {
		return 10000;
	}
	/**
	 * readProfile, classifySamples and assignTankPressures compare multiples of this value with
	 * duration*60.
	 */
	public int getSampleInterval() {
		return 10;
	}
	/**
	 * Size of one sample record, and the step readProfile uses between records.
	 */
	public int getHeaderLength() {
		return 32;
	}
	/**
	 * 512<<10 is 524288.
	 */
	@Override
	public int getMemorySize() {
		// 512 KB
		return 512<<10;
	}

	@Override
	public int getInterfaceCode() {
		return 9513;
	}
	public int getFirstFileIndex() {
		return 0;
	}

	@Override
	public int getBaudRate() {
		return 115200;
	}
	@Override
	public String getFilePrefix() {
		return "Shearwater_Petrel_";
	}
	/**
	 * When true, parseDive expects an extra 128-byte trailer and downloadDives requests dive data
	 * compressed.
	 */
	public boolean supportsExtendedHeader() {
		return true;
	}
	@Override
	public boolean isSupported() {
		return true;
	}
    /**
     * Sets sample i's depthState from the average of non-neutral tankStates over at most over*2+1
     * samples ending at i, never reaching before stop. Averages below 0.5 give 0, below 1.5 give
     * 1, higher give 2, and no non-neutral samples give 1. For example, states 0, 0, 0, 2 average
     * 0.5, which gives 1.
     */
    public void updateDepthState(int i,int stop,int over) {
        int startLookup=i-(over*2+1)+1;
        float sum=0;
        int count=0;
        if (startLookup<stop)
            startLookup=stop;
        for (int ii=startLookup;ii<=i;ii++) {
            if ((samples.get(ii).tankState!=1)) {
                sum+=samples.get(ii).tankState;
                count++;
            }
        }

        // check if there were samples to consider
        if (count>0) {
            // compute the average
            sum/=count;

            samples.get(i).depthState=2;

            if (sum<0.5f)
                samples.get(i).depthState=0;

            else if (sum<1.5f)
                samples.get(i).depthState=1;

        } else {
            // no tank state data -> neutral state
            samples.get(i).depthState=1;
        }
    }
	/**
	 * Decodes one 32-byte record at start and appends it to samples, updating minTemp, the
	 * pressure trackers and the dive's highest temperature as it goes.
	 */
	public void readSample(DiveRecord dive,int start,boolean debug) {
		DiveSample sample = new DiveSample();
		// Depth is stored in tenths of a unit.
		sample.depth=readUInt16BE(data,start);
		if (depthUnit==1)
			sample.depth=sample.depth*0.3048/10;
		else
			sample.depth=sample.depth/10;
		byte mixFlags2=data[start+23];
		sample.oxygen=data[start+7]&0xFF;
		sample.helium=data[start+8]&0xFF;
		if (logVersion>=7) {
    		int p=readUInt16BE(data,start+27);
    		// Raw values of 0xFFEF and above mean no reading, so the channel stays 0.
    		if (p<0xFFEF) { // <65519
    			// The low 12 bits are doubled; a raw value of 0x0640 gives 1600*2, which is 3200.
    			sample.tankPressures[0]=((p&0xFFF)*2f);
    			// Converted by the same divisor as assignTankPressures, so maxPressure and
    			// startPressure share its scale.
    			startPressure[0]=sample.tankPressures[0];
    			startPressure[0]/=14.503684f;
    			if (startPressure[0]>maxPressure[0])
    				maxPressure[0]=startPressure[0];
  			}
    		// Channel 1 is read from byte 19 and channel 0 from byte 27.
    		p=readUInt16BE(data,start+19);
    		if (p<0xFFEF) {
    			sample.tankPressures[1]=((p&0xFFF)*2f);
    			startPressure[1]=sample.tankPressures[1];
    			startPressure[1]/=14.503684f;
    			if (startPressure[1]>maxPressure[1])
    				maxPressure[1]=startPressure[1];
    		}
		}
		// data is a signed byte array, so temperatures below 0 come through as negative.
		sample.temperature=data[start+13];
		if (depthUnit==1)
			sample.temperature=(sample.temperature-32)*(5.0/9);
		if (sample.temperature<minTemp)
			minTemp=(float)sample.temperature;
		// tempSurface ends up as the highest temperature seen in any sample.
		if (sample.temperature>dive.tempSurface)
		    dive.tempSurface=(float)sample.temperature;
		sample.ceiling=readUInt16BE(data, start+2);
		if (depthUnit==1)
			sample.ceiling=sample.ceiling*0.3048f;
		sample.tts=readUInt16BE(data, start+4);
		sample.ndl=data[start+9]&0xFF;
		samples.add(sample);
	}
	/**
	 * Known model codes map to fixed labels; any other code falls back to getDeviceName, and every
	 * label ends with the serial number in hex.
	 */
	@Override
	public String getModelName(int model,int sn) {
		switch (model) {
		case 0x009: return format("Shearwater Peregrine %s",formatHex(sn));
		case 0x707: return format("Shearwater Perdix %s",formatHex(sn));
		case 0x808: return format("Shearwater Petrel2 %s",formatHex(sn));
		case 0xA0A: return format("Shearwater Nerd %s",formatHex(sn));
		case 0xE0D: return format("Shearwater Nerd2 %s",formatHex(sn));
		case 0xF0F: return format("Shearwater Teric %s",formatHex(sn));
		case 0x909:
		case 0xB0B: return format("Shearwater Petrel %s",formatHex(sn));
		case 0xC0D: return format("Shearwater Perdix AI %s",formatHex(sn));
		}
		return format("%s %s",getDeviceName(),formatHex(sn));
	}
	/**
	 * Walks the samples, following events to find the current tank and which pressure channel (lI)
	 * feeds it. It sets start and end pressures on the two slot tanks and emits the depth,
	 * temperature, pressure and deco samples. Pressures are divided by 14.503684 before use.
	 */
	public void assignTankPressures(DiveRecord dive) {
		float [] p = {0,0}; // pressure in Bar/Psi
		int lI=-1;
		TankInfo[] lT={null,null};
		if (tankSlots[0]>=0)
	        lT[0]=dive.tanks.get(tankSlots[0]);
		if (tankSlots[1]>=0)
	        lT[1]=dive.tanks.get(tankSlots[1]);
        boolean tankEnd=false;
		for (int i=0;i<samples.size();i++) {
			DiveSample sample = samples.get(i);
			// Types 1 and 2 bind the slot tanks directly; types 3 and 4 look the tank up by mix.
			switch (sample.sampleType) {
			case 1:
			    currentTankIndex=tankSlots[0];
		        currentTank=lT[0];
		        tankList.add(currentTank);
				lI=0;
				break;
			case 2:
    			currentTankIndex=tankSlots[1];
		        currentTank=lT[1];
		        tankList.add(currentTank);
				lI=1;
				break;
			case 3:
    			currentTankIndex=findTank(dive,sample.oxygen,sample.helium);
		        currentTank=dive.tanks.get(currentTankIndex);
		        tankList.add(currentTank);
                // After a gas switch no channel is tied to the tank, so the temperature sample
                // carries pressure 0.
                lI=-1;
				break;
			case 4: // gas mix event
    			currentTankIndex=findTank(dive,sample.oxygen,sample.helium);
		        currentTank=dive.tanks.get(currentTankIndex);
		        tankList.add(currentTank);
			    // A gas mix event drives channel 0 or 1 only if its tank's mix equals the mix
			    // recorded for that channel's event.
			    if ((currentTank!=null) && (gasMixes[0]==(int)currentTank.oxygenPercent2) && (gasMixes[1]==(int)currentTank.heliumPercent))
			        lI=0;
			    else if ((currentTank!=null) && (gasMixes[2]==(int)currentTank.oxygenPercent2) && (gasMixes[3]==(int)currentTank.heliumPercent))
			        lI=1;
			    else
			        lI=-1;
				break;
			}
			p[0]=sample.tankPressures[0]/14.503684f;
			p[1]=sample.tankPressures[1]/14.503684f;
			// The first sample sets the start pressures. The first sample with (i+1)*10 at or past
			// duration*60 sets the end pressures once; for duration 30 that is i = 179. Every
			// other sample raises the start pressure to the highest value seen.
			if (i==0) {
    			// set the start presure
    			if (lT[0]!=null)
    				lT[0].startPressure=p[0];
    			if (lT[1]!=null)
    				lT[1].startPressure=p[1];
    		} else if (!tankEnd && ((i+1)*getSampleInterval()>=(int)(dive.duration*60))) {
    			// set the end pressure
    			if (lT[0]!=null)
        			lT[0].endPressure=p[0];
    			if (lT[1]!=null)
        			lT[1].endPressure=p[1];
    			tankEnd=true;
    		} else {
    			// update the start pressure
    			if ((lT[0]!=null) && (p[0]>lT[0].startPressure))
        			lT[0].startPressure=p[0];
    			if ((lT[1]!=null) && (p[1]>lT[1].startPressure))
        			lT[1].startPressure=p[1];
    		}
    		// The deco value is NDL unless a ceiling is present, in which case it is TTS and the
    		// dive is marked as a deco dive.
    		int value=sample.ndl; 
	        if (sample.ceiling !=0) {
	        	value=sample.tts;
	        	dive.deco=DiveRecord.DECO;
	        }
	        // Samples with negative depth are left out of the profile; depth, temperature and
	        // pressures are passed in tenths.
	        if (sample.depth>=0) {
	        	addSample(sample.depth*10,false,0);
	        	addSample(sample.temperature*10,(lI>=0)&&(lI<=1)?p[lI]*10:0,currentTankIndex);
	        	addPressureSample(p[0]*10,p[1]*10,0);
	        	addDecoSample(value,sample.ndl,(int)sample.ceiling);
	        }
		}
	}
}
