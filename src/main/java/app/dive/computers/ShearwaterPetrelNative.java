/*
 * Parses this model's dive logs when the address base holds Integer.MIN_VALUE, and defers to
 * PetrelDiveDownloader otherwise. parseDive walks a region in 32-byte records and sends each on by
 * its first byte: 1 and 2 to readSample, 0x1N to parseRecordBlock, 0x2N to parseHeader and 0xFF to
 * parseComputerInfo. Subtype 0 builds two five-tank lists, subtype 1 adds helium and drops empty
 * entries, and subtype 4 picks one list for the dive, so these records must come in that order.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ShearwaterPetrelNative extends PetrelDiveDownloader
{
	/**
	 * Orders by oxygen percent only; Collections.sort is stable, so tanks with equal O2 keep their
	 * order.
	 */
	public class TankComparator implements Comparator<TankInfo>
	{
		@Override
		public int compare(TankInfo o1, TankInfo o2)
		{
			if (o1.oxygenPercent2<o2.oxygenPercent2)
			{
				return -1;
			}
			else if (o1.oxygenPercent2==o2.oxygenPercent2)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
	}
	
	public int sampleInterval=10;
	public Vector<TankLabelFormatter> europeanTanks=new Vector<TankLabelFormatter>();
	public Vector<TankLabelFormatter> americanTanks=new Vector<TankLabelFormatter>();
	
	public ShearwaterPetrelNative(SerialDriver driver)
	{
		super(driver);
		setComputerName("Shearwater PetrelNative");
	}
	
	@Override
	public int getSampleInterval()
    {
    	return sampleInterval;
    }

	public final void parseRecordBlock(int subtype, DiveRecord dive, int offset, boolean full)
	{
		switch (subtype)
		{
			case 0: // dive header
				dive.surfaceInt=readUInt16BE(data, offset+6); // surface interval
				depthUnit=data[offset+8]&0xff; // 1 = depth in feet
				DateTime dt=TimeUtil.toDateTime(readUInt32BE(data, offset+12)); 
				dive.year=dt.year;
				dive.month=dt.month-1;
				dive.day=dt.dayOfMonth;
				dive.hour=dt.hour;
				dive.minute=dt.minute;
				
				// Rebuilt for every dive header, so both lists must see this record before
				// subtypes 1 and 4.
				europeanTanks.clear();
				americanTanks.clear();
				
				firstSample=true;

				for (int i=0; i<5; i++)
				{
					TankLabelFormatter tank=new TankLabelFormatter();
					tank.count=i+1;
					tank.oxygenPercent2=data[offset+20+i]&0xff;
					// Only the first two helium values are in this record; subtype 1 supplies the
					// rest.
					if (i<2)
					{
						tank.heliumPercent=data[offset+30+i]&0xff;
					}
					tank.startPressure=0;
					tank.endPressure=999;
					europeanTanks.add(tank);
					tank=new TankLabelFormatter();
					tank.count=i+1;
					tank.oxygenPercent2=data[offset+25+i]&0xff;
					tank.startPressure=0;
					tank.endPressure=999;
					americanTanks.add(tank);
				}
				break;
			case 1: // helium fractions
				// Needs all five entries still present: helium for europeanTanks 3-5 comes from
				// offsets 1-3, and for americanTanks from offsets 4-8.
				for (int i=0; i<5; i++)
				{
					TankInfo eu=europeanTanks.get(i);
					TankInfo am=americanTanks.get(i);
					if (i>=2)
					{
						eu.heliumPercent=data[offset-1+i]&0xff;
					}
					am.heliumPercent=data[offset+4+i]&0xff;
				}
				for (int i=0; i<europeanTanks.size(); )
				{
					TankInfo tank=europeanTanks.get(i);
					if ((tank.oxygenPercent2==0) && (tank.heliumPercent==0))
					{
						europeanTanks.remove(i);
					}
					else
					{
						i++;
					}
				}
				for (int i=0; i<americanTanks.size(); )
				{
					TankInfo tank=americanTanks.get(i);
					if ((tank.oxygenPercent2==0) && (tank.heliumPercent==0))
					{
						americanTanks.remove(i);
					}
					else
					{
						i++;
					}
				}
				break;
			case 3:
			{
				int u=readUInt16BE(data, offset+3);
				// Exactly 1000 means fresh water; any other value gives salt.
				dive.water=u==1000 ? DiveRecord.WATER_FRESH : DiveRecord.WATER_SALT;
			}
			break;
			case 4: // settings
				diveTypeCode=data[offset+1]&0xff;
				logVersion=data[offset+16]&0xff;
				readUInt16BE(data, offset+17);
				log("logV=%d\n", logVersion);
				if (full)
				{
					// Setup the tanks
					dive.tanks.clear();
					// Dive types 0 and 5 use americanTanks, every other type europeanTanks; the
					// tank objects are shared with those lists, so the renumbering below changes
					// them too.
					if ((diveTypeCode==0) || (diveTypeCode==5))
					{
						dive.tanks.addAll(americanTanks);
					}
					else
					{
						dive.tanks.addAll(europeanTanks);
					}

					for (int i=0; i<dive.tanks.size(); i++)
					{
						TankInfo tank=dive.tanks.get(i);
					}
					Collections.sort(dive.tanks, new TankComparator()); // sort by oxygen fraction
					
					// Remove 0 tanks
					for (int i=0; i<dive.tanks.size(); )
					{
						TankInfo tank=dive.tanks.get(i);
						if ((tank.oxygenPercent2==0) && (tank.heliumPercent==0))
						{
							dive.tanks.remove(i);
						}
						else
						{
							i++;
						}
					}

					// set tank index
					for (int i=0; i<dive.tanks.size(); i++)
					{
						TankInfo tank=dive.tanks.get(i);
						tank=dive.tanks.get(i);
						tank.count=i+1;
					}
				}
				break;
			case 5: // sample interval
				if (logVersion>=9)
				{
					// Integer division, e.g. 2000 gives 2; logVersion comes from subtype 4, which
					// must precede this record.
					sampleInterval=readUInt16BE(data, offset+23)/1000;
				}
				else
				{
					sampleInterval=10;
				}
				readUInt32BE(data, offset+26);
				byte samplesPerHour=data[30];
				break;
		}
	}

	// reparse dive from address and length
	@Override
	public void parseDive(int offset, int len)
	{
		if (PetrelDiveDownloader.addressBase==Integer.MIN_VALUE)
		{
			DiveRecord dive=new DiveRecord();
			
			headerLength=32;
			// Records are 32 bytes, so diveEnd is the start of the last record.
			diveEnd=offset+len-headerLength;
			
			primaryTankIndex=-1;
			tankSlots[0]=-1;
			tankSlots[1]=-1;
			tankRefs[0]=null;
			tankRefs[1]=null;

			dive.computer=getModelName(firmwareModel, serialNumber);

			currentTankIndex=0;
			currentTank=null;
			gasEventFlags=0;
			gasMixes[0]=0;
			gasMixes[1]=0;
			gasMixes[2]=0;
			gasMixes[3]=0;
			tankEventFlags=0;
			// 99 marks that no temperature was seen; tempBottom is only overwritten if it changed.
			minTemp=99;
			firstSample=true;
			lastTankState=1;
			firstO2=0;
			firstHe=0;
			
			boolean full=true;
			int p=offset;
			while (p<offset+len)
			{
				log(DiveComputerBase.format("rec(0x%X)", data[p]&0xff));
				if ((data[p]&0xff)==1)
				{
					// Only the first type-1 record clears samples; type-2 records and later type-1
					// records append.
					if (full)
					{
						// clear samples
						samples.clear();
						resetProfile();
						full=false;
					}
					readSample(dive, p+1, false);
				}
				else if ((data[p]&0xff)==2)
				{
					readSample(dive, p+1, false);
				}
				else if ((data[p]&0xf0)==0x10)
				{
					parseRecordBlock(data[p]&0xf, dive, p, true);
				}
				else if ((data[p]&0xf0)==0x20)
				{
					parseHeader(data[p]&0xf, dive, p);
				}
				else if ((data[p]&0xff)==0xff)
				{
					parseComputerInfo(dive, p);
				}
				p+=headerLength;
			}

			classifySamples(dive);
			
			linkTankEvents(dive);
			assignTankSlots(dive);
			assignTankPressures(dive);
			
			if (minTemp!=99)
			{
				dive.tempBottom=minTemp;
			}
			
			finishDive(dive);

			// Calculate average depth
			dive.avgDepth=averageDepth();
			
			dive.profile=buildProfile();
			dive.profile2=buildProfile2();
			
			if (hasProfile3())
			{
				dive.profile3=buildProfile3();
			}

			if (hasProfile4())
			{
				dive.profile4=buildProfile4();
			}
			
			dive.profileInterval=getSampleInterval();
			
			DiveComputerBase.dives.add(dive);
		}
		else
		{
			super.parseDive(offset, len);
		}
	}
	
	public final void parseHeader(int subtype, DiveRecord dive, int offset)
	{
		switch (subtype)
		{
			case 0: // header
				dive.maxDepth=readUInt16BE(data, offset+4);
				// depthUnit comes from record 0x10, which must come first; e.g. 1000 in feet
				// becomes 304.8, then 30.48.
				if (depthUnit==1)
				{
					dive.maxDepth=(float)(dive.maxDepth*0.3048); // in feet
				}
				dive.maxDepth/=10;
	
				dive.duration=readUInt16BE(data, offset+7);
				// e.g. 3600 becomes 60.
				dive.duration/=60;
			
				break;
			case 4:
				readUInt16BE(data, offset+17);
				break;
		}
	}

	public final void parseComputerInfo(DiveRecord dive, int offset)
	{
		// serial number
		serialNumber=readUInt32BE(data, offset+2);
		
		int mode=data[offset+13]&0xff;

		// Other modes leave firmwareModel as it was, possibly from an earlier dive.
		if (mode==8)
		{
			firmwareModel=0xf0f;
		}
		else if (mode==9)
		{
			firmwareModel=9;
		}
		// Replaces the name set at the start of parseDive with one built from the serial just
		// read.
		dive.computer=getModelName(firmwareModel, serialNumber);
		log("sn=%X FW model=0x%X\n", serialNumber, firmwareModel);		
	}

	
	@Override
	public String getFilePrefix()
	{
		return "Shearwater_PetrelNative_";
	}
	
}
