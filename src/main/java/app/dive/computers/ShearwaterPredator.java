/*
 * Downloads this model's whole 0x20080-byte memory in one block (or reads a test file), finds
 * dives in the log region below 0x1F600 and parses each. Dives are bounded by 128-byte marker
 * blocks: one starting FF FF at the lower address and one starting FF FE above it. A first
 * backward scan over the raw dump chooses a rotation point eop, the log is rotated into data, and
 * a second backward scan passes each bounded region to parseDive.
 */
package app.dive.computers;

import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

public class ShearwaterPredator extends PetrelDiveDownloader
{
	public ShearwaterPredator(SerialDriver driver)
	{
		super(driver);
		setComputerName("Shearwater Predator");
	}

	@Override
	public int downloadDives(int offset)
    {
    	int r=9509;

    	byte[] dump=new byte[getMemorySize()];
    	
    	if (isTestMode())
    	{
    		try
    		{
    			openDumpFile("Shearwater_Predator_V4.15_191222180845.bin");
    			readDumpFile(dump, 0, getMemorySize());
    			closeDumpFile();
    			r=9500;
    		}
    		catch (Exception e)
    		{
    			r=9509;
    		}
    	}
    	else
    	{
			pause(800);
			r=9509;
			
			downloadBlock(dump, 0xDD000000, 0x20080, useLongHeader(), 0, 100);
			writeDump(dump, 0, 0x20080);
    	}

		int eop=0x1F600;
		try
		{
	    	// The serial lies past the 0x1F600-byte log region that both scans cover.
	    	serialNumber=DiveComputerBase.readUInt32BE(dump, 0x20002);
	    	String sernr=getModelName(0, serialNumber);
	    	
	    	port.getLogger().setMessage(" ("+sernr+")");
			log("SN %s\n", sernr);
	
	    	boolean skipping=false;
			int o=0x1F600;
			int f=0;
			int ld=0;
			int p0=0;
			// Walks downward in 128-byte blocks, skipping all-0xFF blocks; an FF FE block is kept
			// in p0 and pairs with the next lower FF FF block.
			while ((o!=f) && (o>0) && !port.isCancelled())
			{
				if (o==0)
				{
					o=0x1F600;
				}
				o-=128;
	
				if (DiveComputerBase.isFilled(dump, o, 128, 0xFF))
				{
					continue;
				}
	
				if (((dump[o+0]&0xff)==0xff) && ((dump[o+0+1]&0xff)==0xFF))
				{
					if (skipping)
					{
						
						if (f==0)
						{
							f=p0+128;
						}
						// Both marker blocks hold the same 16-bit length at byte 2; a mismatch
						// stops the scan, and the pair with the largest length sets eop just past
						// its FF FE block.
						int len1=readUInt16BE(dump, o+2);
						if (len1>ld)
						{
							// Find the biggest
							ld=len1;
							eop=p0+128;
						}
						int len2=readUInt16BE(dump, p0+2);
						if (len1!=len2)
						{
							break;
						}
						int next=p0+128;
						// r becomes 9500 only once a matching pair is found.
						r=9500;
						skipping=false;
					}
				}
				else if (((dump[o+0]&0xff)==0xff) && ((dump[o+0+1]&0xff)==0xFE))
				{
					p0=o;
					skipping=true;
				}
			}

			log("o=0x%X f=0x%X eop=0x%X\n", o, p0, eop);
		}
		catch (Exception e)
		{
			log("Error  1\n");
			log(e.getMessage());
		}
		
		if (r==9500)
		{
			try
			{
				// rotate the buffer so that it starts at eop
				DiveComputerBase.copyBytes(dump, eop, data, 0, 0x1F600-eop);
				DiveComputerBase.copyBytes(dump, 0, data, 0x1F600-eop, eop);
	
				writeDump(data, 0, 0x1F600);
				
				boolean skipping=false;
				int o=0x1F600;
				int f=0;
				while ((o!=0) && !port.isCancelled())
				{
					o-=128;
	
					// Unlike the first scan, the first all-0xFF block ends the walk.
					if (DiveComputerBase.isFilled(data, o, 128, 0xFF))
					{
						break;
					}
	
					if (((data[o+0]&0xff)==0xff) && ((data[o+0+1]&0xff)==0xFF))
					{
						if (skipping)
						{
							// From the FF FF block through the FF FE block, e.g. o 0x1F000 and f
							// 0x1F480 give 0x500.
							int len=f+128-o;
							
							log("gD o=0x%X l=0x%X\n", o, len);
							parseDive(o, len);
							skipping=false;
						}
					}
					else if (((data[o+0]&0xff)==0xff) && ((data[o+0+1]&0xff)==0xFE))
					{
						f=o;
						skipping=true;			
					}
				}
			}
			catch (Exception e)
			{
				log("Error  2\n");
				log(e.getMessage());
			}
		}
		
		// Sent after every live download, whatever r is, with no reply buffer.
		if (!isTestMode())
		{
			int[] commandunlock={0x2e,0x90,0x20,0x00};
	        byte[] command=new byte[4];
	        command[0]=(byte) commandunlock[0];
	        command[1]=(byte) commandunlock[1];
	        command[2]=(byte) commandunlock[2];
	        command[3]=(byte) commandunlock[3];
	        sendCommand(command, 4, null, 0);
		}

		return r;
    }
	
    @Override
	public int getInterfaceCode()
	{
		return 9513;
	}

	@Override
    public String getFilePrefix()
    {
    	return "Shearwater_Predator_";
    }
	
	@Override
	public int getFileOffset()
	{
		return 0x0;
	}
	
	@Override
	public int getProgressScale()
	{
		return 0x20080;
	}
	
	@Override
	public int getFirstFileIndex()
	{
		return 0;
	}

	@Override
	public int getHeaderLength()
	{
		return 16;
	}
	
	@Override
	public int getMemorySize()
	{
		return 0x20080;
	}
	
	@Override
	public boolean supportsExtendedHeader()
	{
		return false;
	}

	@Override
	public void setAborted(boolean rec)
	{
	}

	public boolean isLoggingEnabled()
	{
		return false;
	}

	@Override
	public boolean needsPreparation()
	{
		return false;
	}

	@Override
	public int getPreparationMessageId()
	{
		return R.string.dlg_preparebluetooth;
	}

	@Override
	public int getProgressMax()
	{
		return -1;
	}

	@Override
	public int getBaudRate()
	{
		return 115200;
	}

}
