/*
 * Builds a route's waypoint list from a track log while the parser reads it. init resets state and
 * calls readAll. handleSample tracks the latest point and may add a Start waypoint, and each plain
 * record adds a waypoint at that point, with its name and description fetched from the log file.
 * After reading, the log file is closed and, if requested, an End waypoint is added. Each new
 * waypoint sets the previous one's radius to the distance between them, in kilometres.
 */
package app.map;

import app.dialog.Waypoint;
import app.alvezo.GeoPoint;

import java.io.IOException;

public class WaypointDecoder extends FenveTixParser {
	public GeoPoint	lastPoint;
	public boolean		skipNext;
	public boolean		needsStart;
	public boolean		startAtFirst;
	public boolean		flagged;
	public WaypointSelector	route;
	public GeoPoint	pendingStart;
	public Waypoint	currentWaypoint;

	@Override
	public void handleSample(GeoPoint pt) {
		super.handleSample(pt);
		
		lastPoint = pt;
		
		// Runs on the first sample only, since needsStart is then cleared; with pendingStart set,
		// nothing is added here.
		if ( needsStart && pendingStart==null )
		{
	 		if ( startAtFirst )
	 		{
		 		currentWaypoint = new Waypoint(route.waypoints.size(),0.0f,0.0f,"Start",null,new GeoPoint(pt));
		 		route.waypoints.add(currentWaypoint);
		 		route.nearestIndex = route.waypoints.size()-1;
	 		}
			needsStart = false;
		} 
		
		// Read by the next record: a flagged waypoint gets distance -1 and does not become
		// currentWaypoint.
		flagged = FenveTixParser.isHeaderRecord(pt);		 		
	}

	@Override
	public int sizeOfPlainRecord(byte[] buffer,int size) {

		int tag = GeoPoint.readInt(buffer,size);
		tag &= 0x1fffffff;
		
		// Records are skipped entirely while pendingStart is set.
		if ( !skipNext && pendingStart==null )
		{
			int stringId = 1;
			String name = null;
			String link = null;

			// stringId becomes 1 plus one per string flag. The title starts after the tag and one
			// word per string, so with both flags it is at offset 16 and with none at offset 8.
			if ( (GeoPoint.readInt(buffer,size)&0x80000000)!=0 ) ++stringId;
			if ( (GeoPoint.readInt(buffer,size)&0x40000000)!=0 ) ++stringId;
			int offset = size;
			
			byte[] nameBytes = null;
			byte[] descriptionBytes = null;
			int nameLength = 0;
			int descriptionLength = 0;
			if ( tag==4095 && logVersion>=6 )
			{
				// A failed name lookup also skips the description
				boolean readDescription = false;
				boolean hasName = false;
				int filePosition = 0;
				try
				{
					// The word at offset 4 is the name's position relative to bufferOffset; zero
					// means no name.
					hasName = (GeoPoint.readInt(buffer,size)&0x80000000)!=0 && GeoPoint.readInt(buffer,size+4)!=0;
					if ( hasName )
					{
						filePosition = (int)logFile.file.getFilePointer();
						// The string block starts with 12 bytes, and the int at byte 8 is the byte
						// length; a length past the end of the file is rejected.
						logFile.file.seek(bufferOffset+GeoPoint.readInt(buffer,size+4));
						byte[] buffer2 = new byte[12];
						logFile.file.read(buffer2,0,12);
						nameLength = GeoPoint.readInt(buffer2,8);
						if ( nameLength<0 || nameLength>logFile.file.length()-logFile.file.getFilePointer() )
						{
							nameLength = 0;
							logFile.file.seek(filePosition);
							throw new IOException("Invalid string length");
						}
					}
					readDescription = true;
				}
				catch (Exception ex)
				{
				}

				if ( readDescription && hasName )
				{
					try
					{
						nameBytes = new byte[nameLength];
						logFile.file.read(nameBytes,0,nameLength);
						// Seeking back to filePosition leaves the parser's read position as it
						// was.
						logFile.file.seek(filePosition);
					}
					catch (Exception ex)
					{
						readDescription = false;
					}
				}
				
				if ( readDescription )
				{
					try
					{
						if ( (GeoPoint.readInt(buffer,size)&0x40000000)!=0 && GeoPoint.readInt(buffer,size+8)!=0 )
						{
							int descriptionPosition = (int)logFile.file.getFilePointer();
							// Same layout as the name, with the offset taken from word 8.
							logFile.file.seek(bufferOffset+GeoPoint.readInt(buffer,size+8));
							byte[] buffer2 = new byte[12];
							logFile.file.read(buffer2,0,12);
							descriptionLength = GeoPoint.readInt(buffer2,8);
							if ( descriptionLength<0 || descriptionLength>logFile.file.length()-logFile.file.getFilePointer() )
							{
								descriptionLength = 0;
								logFile.file.seek(descriptionPosition);
								throw new IOException("Invalid string length");
							}
							try
							{
								descriptionBytes = new byte[descriptionLength];
								logFile.file.read(descriptionBytes,0,descriptionLength);
								logFile.file.seek(descriptionPosition);
							}
							catch (Exception ex)
							{
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
			}
			

			// Sanitize
			if ( nameLength==0 )
			{
				// A zero length decodes to an empty string.
				nameBytes = new byte[1];
				nameBytes[0] = 0;
			}
			else
			{
				int pos;
				// UTF-16LE is scanned two bytes at a time. It stops at a 0x0000 terminator and
				// turns CR into a space. An odd trailing byte is dropped: with nameLength=7 the result is
				// 6.
				for ( pos=0;pos+1<nameLength;pos+=2 )
				{
					if ( nameBytes[pos]==0 && nameBytes[pos+1]==0 ) break;
					if ( nameBytes[pos]=='\r' && nameBytes[pos+1]==0 )
					{
						nameBytes[pos] = ' ';
					}
				}
				nameLength = pos;
			}

			if ( descriptionLength==0 )
			{
				descriptionBytes = new byte[1];
				descriptionBytes[0] = 0;
			}
			else
			{
				int pos;
				// Same cleanup as the name: stop at a 0x0000 terminator and turn CR into a space.
				for ( pos=0;pos+1<descriptionLength;pos+=2 )
				{
					if ( descriptionBytes[pos]==0 && descriptionBytes[pos+1]==0 ) break;
					if ( descriptionBytes[pos]=='\r' && descriptionBytes[pos+1]==0 )
					{
						descriptionBytes[pos] = ' ';
					}
				}
				descriptionLength = pos;
			}

			try
			{
				name = new String(nameBytes,0,nameLength,"UTF-16LE");
				link = new String(descriptionBytes,0,descriptionLength,"UTF-16LE");

				if ( currentWaypoint!=null )
				{
					// Example: a previous waypoint at 1.0 km and a totalDistance of 2500 m give a
					// radius of 1.5 km.
					currentWaypoint.radius = (float)(totalDistance/1000.0-(double)currentWaypoint.distance);
				}
				
				// Placed at the last sample and numbered after the current nearestIndex; detail
				// records the log file and the record offset.
				Waypoint wp = new Waypoint(route.nearestIndex+1,flagged ? -1.0f : (float)(totalDistance/1000.0),0.0f,name,link,new GeoPoint(lastPoint));
				wp.detail.session = logFile;
				wp.detail.flags = bufferOffset;

				// The title follows the record tag and one offset per string
				int i = 0;
				for ( i=0;i<32;i++ )
				{
					// The title is up to 32 bytes, cut at the first zero byte.
					if ( buffer[offset+(stringId+1)*4+i]==0 ) break;
				}

				String s = new String(buffer,offset+(stringId+1)*4,i);
				if ( s.equalsIgnoreCase("67") ) s = "67";
				wp.detail.setTitle(s);

				route.waypoints.add(wp);
				route.nearestIndex = route.waypoints.size()-1;
			}
			catch (Exception ex )
			{

			}
			try
			{
				if ( !flagged )
				{
					// nearestIndex points at the newly added waypoint, or stays as before when
					// adding failed.
					currentWaypoint = route.waypoints.get(route.nearestIndex);
				}
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				
			}
		}

		return super.sizeOfPlainRecord(buffer, size);
	}
	
	public final void init (TrackOverlay fileInfo,WaypointSelector route_,GeoPoint pendingStart_,boolean startAtFirst_)
	{
		route = route_;
		pendingStart = pendingStart_;
		startAtFirst = startAtFirst_;
		needsStart = true;
		skipNext = false;
		currentWaypoint = null;
		// The waypoints are built during this call.
		readAll();

		try
		{
			if ( logFile.file!=null )
			{
				// Closed after parsing; the name and description seeks above use the file only
				// during readAll.
				logFile.file.close();
				logFile.file = null;
			}
		} catch ( Exception e ) { }

		if ( pendingStart==null )
		{
			float currentDistance = (float)(getAccumulatedDistance()/1000.0);
	 		// The End waypoint is added only with startAtFirst and at least one sample; the
	 		// waypoint at nearestIndex gets the remaining distance as its radius.
	 		if ( startAtFirst && lastPoint!=null )
	 		{
				route.waypoints.get(route.nearestIndex).radius = currentDistance-route.waypoints.get(route.nearestIndex).distance; 
		 		route.waypoints.add(new Waypoint(route.nearestIndex+1,currentDistance,0.0f,"End",null,new GeoPoint(lastPoint)));
		 		route.nearestIndex = route.waypoints.size()-1;
	 		}
		}
	}

	public WaypointDecoder(TrackOverlay fileInfo,WaypointSelector route_,GeoPoint pendingStart_,boolean startAtFirst_) {
		super(fileInfo);
		// Construction runs the full decode.
		init(fileInfo,route_,pendingStart_,startAtFirst_);
	}
}
