package app.dive;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;

import java.io.FileOutputStream;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Writes a Subsurface XML divelog. Call open first, then writeSite for each dive, then startDives,
 * then writeDive for each dive, and close last. Every method swallows its exceptions, so a failure
 * only shows as missing output.
 */
public class SubsurfaceXmlWriter {

	  public FileOutputStream output;
	  public StringBuilder buffer;
	  public StringBuilder tankBuffer;
	  
	  public SubsurfaceXmlWriter() {
	 	  
	  }
	  
	  // Site UUIDs that have already been written.
	  public TreeSet<String> siteUuids = new TreeSet<String>();
	  
	  /**
	   * Writes one <site> element per distinct site id. It also sets dive.subsurfaceDiveSite,
	   * which writeDive turns into divesiteid, so this must run for a dive before writeDive does.
	   * A null dive or place writes nothing.
	   */
	  public void writeSite(Dive dive) {
	    try {
	      if (dive==null || dive.cachedPlace==null) return;
	      buffer.setLength(0);

	      String name = DiveDatabase.getInstance().getPlaceName(dive.cachedPlace);
	      // Cleared first so a null place name leaves no id from an earlier export on the dive.
	      dive.subsurfaceDiveSite = null;
	      
	      // The first 8 characters, with leading zeros blanked out, serve as the site UUID.
	      if (name != null) {
	        
	        // A name shorter than 8 characters throws here. The exception is swallowed, no site is
	        // written and the dive keeps a null site id.
	        String newName = name.substring(0, 8).toLowerCase(); 
	        StringBuilder sb = new StringBuilder(newName);
	        
	        // Only the first 7 characters can be blanked, so at least one remains: "000012ab"
	        // becomes "    12ab" and "00000000" becomes "       0".
	        for (int i=0; i<7; i++) {
	          if (newName.charAt(i) == '0') sb.setCharAt(i, ' ');
	          else break;
	        }
	        
	        dive.subsurfaceDiveSite = sb.toString();
	        
	        // A repeated id returns without writing, but the dive still carries the id, so several
	        // dives refer to one shared site.
	        if (!siteUuids.contains(dive.subsurfaceDiveSite)) {
	          siteUuids.add(dive.subsurfaceDiveSite);
	        }
	        else return; 
	      }
	            
	      buffer.append("<site uuid='");
	      if (dive.subsurfaceDiveSite != null) buffer.append(dive.subsurfaceDiveSite);
	      buffer.append("'"); 
	      
	      // The gps attribute is written when both coordinates are known.
	      if (dive.cachedPlace.tp.latitude!=Dive.UNKNOWN_GPSPOS && dive.cachedPlace.tp.longitude!=Dive.UNKNOWN_GPSPOS) {
	        // positions are stored as radians scaled by 1e8
	        double lat = dive.cachedPlace.tp.latitude/1.7453292519943295E06; 
	        double lon = dive.cachedPlace.tp.longitude/1.7453292519943295E06; 
	        // The divisor is π/180 × 1e8, so lat and lon come out in degrees. For example, a
	        // stored 50000000 (0.5 rad) gives 28.6478898. Locale.ENGLISH keeps '.' as the decimal
	        // separator.
	        buffer.append(String.format(Locale.ENGLISH, " gps='%.7f %.7f'", lat, lon));
	      }
	      buffer.append(">\n");

	      if (dive.cachedPlace.site!=null) {
	        buffer.append("  <name><![CDATA[");
	        buffer.append(dive.site);
	        buffer.append("]]></name>\n");
	      }
	      
	      if (dive.cachedPlace.notes != null) {
	        buffer.append(String.format("  <notes><![CDATA[%s]]></notes>\r\n", dive.cachedPlace.notes));	        
	      }
	      if (dive.cachedPlace.country!=null && !dive.cachedPlace.country.equals("")) {
	        buffer.append("  <geo cat='2' origin='2'>\n");
	        buffer.append("    <value><![CDATA[");
	        buffer.append(dive.cachedPlace.country);
	        buffer.append("]]></value>\r\n");
	        buffer.append("  </geo>\r\n");
	      }
	      if (dive.cachedPlace.waterName!=null && !dive.cachedPlace.waterName.equals("")) {
	        buffer.append("  <geo cat='1' origin='2'>\n");
	        buffer.append("    <value><![CDATA[");
	        buffer.append(dive.cachedPlace.waterName);
	        buffer.append("]]></value>\r\n");
	        buffer.append("  </geo>\r\n");
	      }
	      if (dive.cachedPlace.region!=null && !dive.cachedPlace.region.equals("")) {
	        buffer.append("  <geo cat='5' origin='2'>\n");
	        buffer.append("    <value><![CDATA[");
	        buffer.append(dive.cachedPlace.region);
	        buffer.append("]]></value>\r\n");
	        buffer.append("  </geo>\r\n");
	      }
	      buffer.append("</site>\r\n");
	  
	      // The whole site goes out in one UTF-8 write, so an exception above leaves nothing of it
	      // in the file.
	      output.write(buffer.toString().getBytes("UTF-8"));
	    } catch (Exception e) {

	    }	    
	  }
	  
	  /**
	   * Writes one <dive> element. It references the site by divesiteid when writeSite set an id,
	   * and otherwise writes an inline <location>. Profile data is loaded on demand, and the
	   * buffer is flushed every 40 records.
	   */
	  public void writeDive(Dive dive) {
	    try {
	      buffer.setLength(0);
	      if (dive.subsurfaceDiveSite!=null && !dive.subsurfaceDiveSite.equals("")) {
          // month is stored zero-based, hence +1. duration is fractional minutes: 45.5 gives
          // "45:30 min" because (int)(45.5*60)%60 = 30.
          buffer.append(String.format("  <dive number='%d' rating='%d' divesiteid='%s' date='%04d-%02d-%02d' time='%02d:%02d:00' duration='%d:%02d min'>\r\n", 
              dive.number, dive.rating, dive.subsurfaceDiveSite, dive.year,dive.month+1,dive.day,dive.hour,dive.minute,(int)dive.duration,(int)(dive.duration*60)%60));          
	      }
        else buffer.append(String.format("  <dive number='%d' rating='%d' date='%04d-%02d-%02d' time='%02d:%02d:00' duration='%d:%02d min'>\r\n", 
            dive.number, dive.rating, dive.year,dive.month+1,dive.day,dive.hour,dive.minute,(int)dive.duration,(int)(dive.duration*60)%60));
	      
        // Locale.ENGLISH forces '.' as the decimal separator, as the XML needs.
        buffer.append(String.format(Locale.ENGLISH, "  <depth max='%.3f m' mean='%.3f m' />\r\n", dive.maxDepth, dive.avgDepth));
        // -300.0 marks an unknown temperature. The element is written when at least one of the two
        // values is known.
        if (dive.tempSurface!=-300.0f || dive.tempBottom!=-300.0f) {
          buffer.append("  <temperature ");
          if (dive.tempSurface!=-300.0f) {
            buffer.append(String.format(Locale.ENGLISH, "air='%.1f C' ", dive.tempSurface));
          }
          if (dive.tempBottom!=-300.0f) {
            buffer.append(String.format(Locale.ENGLISH, "water='%.1f C' ", dive.tempBottom));
          }
          buffer.append("/>\r\n");
        }
        
        if (dive.water>0) {
          buffer.append("  <water ");
          // water == 1 writes 1035 g/l, and any other positive value writes 0.
          buffer.append(String.format(Locale.ENGLISH, "salinity='%d g/l' ", dive.water == 1 ? 1035 : 0));
          buffer.append("/>\r\n");
        }
        
        if (dive.notes!=null) {
          buffer.append(String.format("  <notes><![CDATA[%s]]></notes>\r\n", dive.notes));
        }
        if (dive.diveMaster!=null) {
          buffer.append(String.format("  <divemaster><![CDATA[%s]]></divemaster>\r\n", dive.diveMaster));
        }
        // Names from the buddies list come first, then the free-text buddy, joined by ", ". The
        // <buddy> element is always written, even with empty content.
        String buddies="";
        for (int i=0; i<dive.buddies.size(); i++) {
          if (!buddies.equals("")) buddies += ", ";
          buddies += dive.buddies.get(i).getLabel();
        }
        if (dive.buddy!=null) {
          if (!buddies.equals("")) buddies += ", ";
          buddies += dive.buddy;
        }
        
        buffer.append(String.format("  <buddy><![CDATA[%s]]></buddy>\r\n", buddies));
        if (dive.divesuit!=null) {
          buffer.append(String.format("  <suit><![CDATA[%s]]></suit>\r\n", dive.divesuit));
        }
        
        for (int i=0; i<dive.tanks.size(); i++) {
          dive.tanks.get(i).writeLabel(tankBuffer);
          // '%%' emits a literal percent sign after the o2 and he values.
          buffer.append(String.format(Locale.ENGLISH, "  <cylinder size='%.1f l' workpressure='%.1f bar' description='%s' start='%.1f bar' end='%.1f bar' o2='%.1f%%' he='%.1f%%'/>\r\n", 
              dive.tanks.get(i).volume, dive.tanks.get(i).workingPressure, dive.tanks.get(i).name, dive.tanks.get(i).startPressure, dive.tanks.get(i).endPressure, dive.tanks.get(i).oxygenPercent2, dive.tanks.get(i).heliumPercent));
        }
        
        buffer.append(String.format(Locale.ENGLISH, "  <weightsystem weight='%.1f kg' />\r\n", dive.weight));

        if (dive.subsurfaceDiveSite!=null && !dive.subsurfaceDiveSite.equals("")) {              
          // the site is referenced by divesiteid, do nothing.         
        } else {
          // Only dives without a site id reach here. Their place is looked up by placeID.
          Place place = LogbookState.getInstance().siteList.findById(dive.placeID);
          if (place!=null) {
            buffer.append("  <location");
            // As in writeSite, both coordinates must be known here.
            if (place.tp!=null && place.tp.latitude!=Dive.UNKNOWN_GPSPOS && place.tp.longitude!=Dive.UNKNOWN_GPSPOS) {
              double lat = place.tp.latitude/1.7453292519943295E06; 
              double lon = place.tp.longitude/1.7453292519943295E06; 
              buffer.append(String.format(Locale.ENGLISH, " gps='%.7f %.7f'", lat, lon));
            }
            buffer.append("><![CDATA[");
            if (place.site!=null) {
              buffer.append(dive.site);
              
              // waterName is appended only when region is present, while country is independent:
              // "Site, Region, Water, Country".
              if (place.region!=null) {
                buffer.append(", ");
                buffer.append(place.region);
                if (place.waterName!=null) {
                  buffer.append(", ");
                  buffer.append(place.waterName);
                }
              }
              if (place.country!=null) {
                buffer.append(", ");
                buffer.append(place.country);
              }                               
            }
            buffer.append("]]></location>\r\n");
          }
        }

        buffer.append(String.format("  <divecomputer model='%s'>\r\n", dive.computer));
        // The original fields are kept so the loaded profile data is not left on the dive. They
        // are restored further down only when no exception occurs before that point.
        String profileBkp = dive.profile;
        String profileTemp = dive.profile2;
        
        if (dive.profile==null) dive.profile = DiveDatabase.getInstance().loadProfile(dive);
        if (dive.profile2==null) dive.profile2 = DiveDatabase.getInstance().getDiveTime(dive);
        
        int length = 0;
        int time = 0;
        short x11a = 0;
        float temp = 0.0f;
        // Each profile record is 12 characters, and a trailing partial record is ignored. This
        // first pass writes all events, and the second pass writes all samples.
        while (dive.profile!=null && length<dive.profile.length()/12) {
          x11a = LogRecordCodec.readFlagAlt(dive.profile, length);   
          
          // Event flags
          if (x11a>0) {
            // time is in seconds and is shown as m:ss, so 125 becomes "2:05 min".
            buffer.append(String.format("  <event time='%d:%02d min' type='%d' />\r\n", 
               (int)time/60, time%60, x11a));
          }
          length++;

          time += dive.profileInterval;
          
          // Flushing every 40 records bounds the buffer size. If the write throws, the buffer is
          // not cleared, and it goes out again with the next flush.
          if (length%40==0) {
            try {
              output.write(buffer.toString().getBytes("UTF-8"));
              buffer.setLength(0);
            } catch (Exception e) {
              
            }
          }
        }
        
        // Reset to walk the same records again for the samples.
        time = 0;
        length = 0;
        while (dive.profile!=null && length<dive.profile.length()/12) {
          // Depth is stored in tenths of a metre: 185 gives 18.5 m.
          float depth = LogRecordCodec.readDepth(dive.profile, length)/10.0f;                    
          
          buffer.append(String.format(Locale.ENGLISH, "  <sample time='%d:%02d min' depth='%.1f m'", 
              (int)time/60, time%60, depth));
          
          if (dive.profile2!=null && !dive.profile2.equals("")) {    
            try {
              // Temperature is in tenths of a degree. Only positive temperatures and pressures are
              // written. A read failure drops them for this sample only, and the sample is still
              // closed.
              temp = LogRecordCodec.readSignedValue(dive.profile2, length)/10.0f;                                       
              if (temp>0.0f) {              
                buffer.append(String.format(Locale.ENGLISH, " temp='%.1f C'", temp));
              }              
              x11a = LogRecordCodec.readValue11a(dive.profile2, length);
              if (x11a>0) {              
                buffer.append(String.format(" pressure='%d.0 bar'", x11a));
              }
            } catch (Exception e) { }
          }
            
          buffer.append(" />\r\n");
          length++;
          time += dive.profileInterval;
          
          if (length%40==0) {
            try {
              output.write(buffer.toString().getBytes("UTF-8"));
              buffer.setLength(0);
            } catch (Exception e) {
              
            }
          }
        }
        dive.profile = profileBkp;
        dive.profile2 = profileTemp;
        buffer.append("  </divecomputer>\r\n");          

        buffer.append("  </dive>\r\n");        
        
        // Writes whatever remains after the last 40-record flush.
        output.write(buffer.toString().getBytes("UTF-8"));
        buffer.setLength(0);
          
	    } catch (Exception e) {

	    }
	  }
	  
	  /**
	   * Must be called before any other method, since it creates the stream and buffers and writes
	   * the header, leaving <divesites> open. If the file cannot be opened, later writes fail
	   * silently.
	   */
	  public void open(String fileName) {
	    try {
	      output = new FileOutputStream(fileName);
	      buffer  = new StringBuilder(4096);
	      tankBuffer = new StringBuilder();
	      
	      buffer.setLength(0);

	      buffer.append("<divelog program='subsurface' version='");
	      buffer.append('3');
	      buffer.append("'>\r\n");

	      buffer.append("<settings>\r\n");
	      buffer.append("</settings>\r\n");
	      buffer.append("<divesites>\r\n");
	      
	      output.write(buffer.toString().getBytes("UTF-8"));
	      buffer.setLength(0);
	      
	    } catch( Exception e) {
	      
	    }
	  }

	  /**
	   * Closes <divesites> and opens <dives>. All writeSite calls must come before this, and all
	   * writeDive calls after it.
	   */
	  public void startDives(DiveRecord2 state) {
	    try {
	      buffer.setLength(0);
	      
	      buffer.append("</divesites>\r\n");
	      buffer.append("<dives>\r\n");
    	
	      output.write(buffer.toString().getBytes("UTF-8"));
	      buffer.setLength(0);
	      
	    } catch( Exception e) {
	      
	    }   
	  }

	  /**
	   * The file is closed even if the final write throws.
	   */
	  public void close()  {	
        try {
          buffer.append("</dives>\r\n");
          buffer.append("</divelog>\r\n");
          
          output.write(buffer.toString().getBytes("UTF-8"));
          buffer.setLength(0);
        } catch( Exception e) {
        } finally {
          try { output.close(); } catch( Exception e) {}
        }
	  }
}
