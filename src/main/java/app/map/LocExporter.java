/*
 * Exports a parsed track log as a LOC XML file, placed beside the log or in a given folder. The
 * constructor opens the file, writes the XML header into xmlText and calls readAll, which feeds
 * samples to handleSample and records to sizeOfPlainRecord. Each sample overwrites lastPoint, and
 * each record in a log of version 6 or later appends one waypoint at that point. xmlText is
 * written out whenever it reaches 0xF00 characters, and finish adds the closing tag and closes the
 * stream. On any failure the partial file is deleted and an error toast is shown.
 */
package app.map;

import app.dialog.MapItem;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;

import android.widget.Toast;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Writes the parsed log as a LOC XML file, collecting text in xmlText and writing it out in
 * chunks.
 */
public class LocExporter extends FenveTixParser {
	public GeoPoint					lastPoint = new GeoPoint();
	public GeoPoint					pendingPoint = new GeoPoint();
	public int							phase;
	public FileOutputStream outputStream;
	public StringBuilder	xmlText;
	
	public void finish () throws IOException
	{
		try
		{
			// Call only after all waypoints are appended. The stream is closed here, so nothing
			// can be written afterwards; a write error goes to the caller.
			xmlText.append("</loc>\r\n");
			outputStream.write(xmlText.toString().getBytes("UTF-8"));
		}
		finally
		{
			if ( outputStream!=null ) try { outputStream.close(); } catch ( Exception e ) { }
		}
	}

	
	public void appendWaypoint (GeoPoint pt,String name,String link,String type)
	{
        double lon = pt.longitude / 1.7453292519943295E06;
				
        double lat = pt.latitude / 1.7453292519943295E06;
				
		xmlText.append("\t<waypoint>\r\n");
		// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; 14
		// decimals are written.
		xmlText.append(String.format(Locale.ENGLISH,"\t\t<coord lat=\"%.14f\" lon=\"%.14f\">\r\n",lat,lon));
		if ( name!=null ) { xmlText.append("\t\t<name id=\"\">"); xmlText.append(escapeXml(name)); xmlText.append("</name>\r\n"); }
		if ( link!=null ) { xmlText.append("\t\t<link text =\"Cache Details\">"); xmlText.append(escapeXml(link)); xmlText.append("</link>\r\n"); }
		if ( type!=null ) { xmlText.append("\t\t<type>"); xmlText.append(escapeXml(type)); xmlText.append("</type>\r\n"); }
		xmlText.append("\t</waypoint>\r\n");
	}

	// Escapes the characters that are not allowed in XML text
	private static String escapeXml (String s)
	{
		// Single quotes pass through unchanged; every value written with this method is element
		// text.
		StringBuilder sb = new StringBuilder(s.length());
		for ( int i=0;i<s.length();i++ )
		{
			char ch = s.charAt(i);
			switch ( ch )
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	@Override
	public void handleSample(GeoPoint pt) {
		// Copied into this object's own GeoPoint, so later changes to pt do not alter it.
		lastPoint.copyFrom(pt);
		lastDepth = pt.altitude;
	}
	
	@Override
	public void onHeader(byte[] buffer, int version) {
		
	}

	@Override
	public void onSampleHeader(byte[] buffer, int sensors) {
		
	}

	@Override
	public int sizeOfPlainRecord(byte[] buffer,int size) {
		String name = null;
		String link = null;
		String waypointName = null;
		int tag = GeoPoint.readInt(buffer,size);
		// The low 29 bits hold the record type; bit 31 flags a name and bit 30 a link, and those
		// bits are tested below on the raw value.
		tag &= 0x1fffffff;
		
		if ( logVersion>=6 && phase==1 )
		{
			// The copy happens before the TimeStamp branch, so the timestamp read from offset 12
			// overrides the one from the last sample.
			pendingPoint.copyFrom(lastPoint);
		}

		if ( tag==535 && phase==1 )
		{
			pendingPoint.timestamp = GeoPoint.readInt(buffer, size+12);
			waypointName = "TimeStamp";
		}
		
		if ( logVersion>=6 && phase==1 )
		{
			if ( (GeoPoint.readInt(buffer,size)&0x80000000)!=0 )
			{
				MapItem mi = new MapItem();
				mi.session = logFile;
				mi.flags = bufferOffset;
				name = PlacemarkStore.getInstance().readName(mi);
			}
			
			if ( (GeoPoint.readInt(buffer,size)&0x40000000)!=0 )
			{
				MapItem mi = new MapItem();
				mi.session = logFile;
				mi.flags = bufferOffset;
				link = PlacemarkStore.getInstance().readDescription(mi);
			}
			
			// The type text is up to 32 bytes from offset 16, cut at the first zero byte.
			if ( tag==4095 )
			{
				// Read group id
				int i = 0;
				for ( i=0;i<32;i++ )
				{
					if ( buffer[size+16+i]==0 ) break;
				}
				waypointName = new String(buffer,size+16,i);
				try
				{
					waypointName = new String(buffer,size+16,i);
				} catch ( Exception ex ) { };
			}
			
			appendWaypoint(pendingPoint,name,link,waypointName);

			// 0xF00 is 3840 characters, below the 0x1000 initial capacity; a failed write is
			// ignored and the text is kept for the next flush.
			if ( xmlText.length()>=0xF00 )
			{
				try
				{
					outputStream.write(xmlText.toString().getBytes("UTF-8"));
					xmlText.setLength(0);
				} catch ( Exception e ) { }
			}
		}
		
		return super.sizeOfPlainRecord(buffer, size);
	}

	public LocExporter(TrackOverlay fileInfo,String folder,boolean isRecording) {
		super(fileInfo);
		
			// With no track no file is created, and outputStream stays null.
			if ( fileInfo==null ) return;
		
		if ( folder==null )
		{
            // By default the LOC file goes into the log file's own directory.
            folder = PathUtil.getDirectory(fileInfo.filePath);
		}
			
		folder += "/";
		folder += PathUtil.getBaseName(fileInfo.filePath);
		folder += ".LOC";

		try
		{
		outputStream = new FileOutputStream(folder);
		
				xmlText = new StringBuilder(0x1000);
				xmlText.setLength(0);
		 		xmlText.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		 		xmlText.append("<loc version=\"1.0\" src=\"www.loc-export.example\">\r\n");
		 		
		 		phase = 1;
		 		// A failed read is turned into an exception so that the catch below deletes the
		 		// partial file.
		 		if ( !readAll() ) throw new IOException();

		 		outputStream.write(xmlText.toString().getBytes("UTF-8"));
		 		xmlText.setLength(0);
		 		
			finish();
		} catch (Exception e ) {
			// A non-null outputStream means the file was created, so only then is it deleted.
			if ( outputStream!=null ) new File(folder).delete();
			Toast.makeText(AppSettings.mainActivity, R.string.dlg_error_file, Toast.LENGTH_LONG).show();
		}
		finally
		{
			if ( outputStream!=null ) try { outputStream.close(); } catch ( Exception e ) { }
		}
	}
}
