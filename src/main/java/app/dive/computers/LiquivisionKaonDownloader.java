/*
 * Variant with 0x60-byte headers, 8-byte events and a fixed CRC seed; its header CRC omits the
 * last 2 bytes, and its header size enables the mode byte.
 */
package app.dive.computers;

import device.transport.SerialDriver;

public class LiquivisionKaonDownloader extends LiquivisionDownloader
{
	public LiquivisionKaonDownloader(SerialDriver port)
	{
		super(port) ;
		
		setComputerName("LiquivisionKaon") ;
	}
	
	@Override
	public int getPayloadSize()
	{
		return getHeaderSize() - 2 - 4 ;
	}
	
	@Override
	public int getHeaderSize() { return 0x60 ; }
	@Override
	public int getEventSize() { return 8 ; }
	@Override
	public int getCrcSeed() { return 0x47488402 ; }
}
