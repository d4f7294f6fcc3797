/*
 * Looks up places and point elevations over HTTP from a configurable geonames host. searchAsync
 * and fetchElevationAsync each interrupt and drop the threads they started earlier, then run the
 * blocking fetch on a new thread. On normal completion that thread removes itself from its static
 * list, and it can post a Message to AppSettings.uiHandler when that handler is set. Search
 * responses go through parseResponse while the single static instance holds the results vector,
 * and elevation answers are written into the GeoPoint's altitude.
 */
package app.map;

import android.os.Message;

import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class GeoService2 {
	
	public static GeoService2 				instance = new GeoService2();
	/**
	 * Each searchAsync call interrupts and removes every listed thread before adding the one it
	 * starts.
	 */
	public static Vector<Thread> 		searchThreads = new Vector<Thread>();
	public static Vector<Thread> 		getSearchThreads(){
		return searchThreads;
	}
	/**
	 * Threads started by fetchElevationAsync, handled the same way as searchThreads.
	 */
	public static Vector<Thread> 		elevationThreads = new Vector<Thread>();
	public static Vector<Thread> 		getElevationThreads(){
		return elevationThreads;
	}
	public static DefaultHttpClient 		httpClient = new DefaultHttpClient();
	
	/** Host (and port) of the geonames service for location search and elevation (a setting). */
	public static String geonamesHost = "api.geonames.org";

	public boolean inResult = false;
	public boolean inGeoname = false;
	public boolean inLocation = false;
	public boolean inName = false;
	public boolean inCountryName = false;
	public boolean inLng = false;
	public boolean inLat = false;
	public boolean paused = false;
	public boolean inThoroughfare = false;
	// Results
	public Vector<GeoPlace> results = new Vector<GeoPlace>();

	public static GeoService2 getInstance(){
		return instance;
	}

    public static boolean loadElevation(GeoPoint point){
 		return fetchElevation(point);
    }
	
	public boolean search(String queryString){
		return fetchSearchResults(queryString, geonamesHost);
	}
	
    /**
     * Returns true once a response is opened and parsed. Parse errors are swallowed, so a
     * malformed body still counts as success. Searches run one at a time, so a search started
     * while another runs clears and fills results after it.
     */
    public final synchronized boolean fetchSearchResults(String queryString, String website){
        boolean result = false;
		if(queryString != null && website != null){
	    	// Base URL; if encoding the query throws, the request goes to this bare host root.
	    	String defaultUrl = "http://" + website + "/";
			try {
				// Form-encodes the query, e.g. "Lake Garda" becomes "Lake+Garda", so spaces and
				// symbols survive in the query string.
				queryString = URLEncoder.encode(queryString, "UTF-8");
		     	// The geocode XML path is used only for this exact host string; any other host
		     	// gets the search path capped at 50 rows.
		     	if(website.equals("maps.google.com")){
		            defaultUrl = defaultUrl + "maps/api/geocode/xml?address=" + queryString + "&sensor=false";
		     	}
		     	else{
    			  	defaultUrl = defaultUrl + "search?q=" + queryString + "&maxRows=50&username=YOUR_GEONAMES_USERNAME";				
		     	}
			} catch (Exception e) {
			}
    		URL url = null;
    		try {
    			url = new URL(defaultUrl);
    	   	} catch (MalformedURLException e) {
    	   		return result;
    		} 
			try {
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				InputStream inputStream = null;
				try {
					// Ten-second limits on connecting and on each read stop a silent server from
					// holding the worker thread and this method's lock without end.
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(10000);
					urlConnection.setDoInput(true);
					urlConnection.connect();
					inputStream = urlConnection.getInputStream();
					// Cleared only after the response stream opened, so a failed connection leaves
					// the previous results in place.
					results.removeAllElements();
					parseResponse(inputStream);
					result = true;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
					urlConnection.disconnect();
				}
			} catch (IOException e) {
			}
    	}
    	return result; 
    }
	
	public void searchAsync(final String query) {
		AppSettings.secondActivity.showDialog(60);
		// Iterates over an array copy so entries can be removed from the Vector during the loop;
		// interrupt returns without waiting for the old thread to end.
		for (Thread runnable : searchThreads.toArray(new Thread[0])) {
			searchThreads.remove(runnable);
			runnable.interrupt();
		}
		httpClient.getConnectionManager().closeExpiredConnections();
		// A local class lets the task keep its own thread in t and take it out of searchThreads
		// when done.
		class SearchTask implements Runnable {
        	public Thread t;
			@Override
		    public void run() {
                try{
                	// arg1: 1 = search succeeded, 2 = search failed
                	Message msg = new Message();
    				msg.arg1 = 2;
    				if(search(query)){
    					msg.arg1 = 1;
    				}
    				if(AppSettings.uiHandler != null){
    					AppSettings.uiHandler.sendMessage(msg);
    				}
                	// On an exception, the catch below removes the thread and reports a failed
                	// search.
                	getSearchThreads().remove(t);
            	}
            	catch(Exception e){
            		getSearchThreads().remove(t);
            		Message msg = new Message();
            		msg.arg1 = 2;
            		if(AppSettings.uiHandler != null){
            			AppSettings.uiHandler.sendMessage(msg);
            		}
            	}
            }
        }
		SearchTask task = new SearchTask();
	    Thread newThread = new Thread(task);
	    // t is set before start, so run sees its own thread when it removes it from the list.
	    task.t = newThread;
	    searchThreads.add(newThread);
	    newThread.start();
	}

	public static boolean fetchElevation(GeoPoint point){
		final String URL_GEONAMES = "http://" + geonamesHost + "/";
		boolean result = false;

		// Dividing by 1E08·π/180 turns the stored radians×1E08 into degrees, e.g. latitude
		// 90757121 gives 52.0.
		double lon = point.longitude;
		lon = lon / 1.7453292519943295E06;
		double lat = point.latitude;
		lat = lat / 1.7453292519943295E06;
		// Locale.ENGLISH forces a '.' decimal separator whatever the device locale; %f writes six
		// decimals, e.g. lat=52.000000.
		String defaultUrl = URL_GEONAMES + String.format(Locale.ENGLISH, "srtm3?lat=%f&lng=%f", lat, lon);
		 URL url = null;
		 try {
			url = new URL(defaultUrl);
		 } catch (MalformedURLException e) {
			return result;
		 } 
			try {
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				InputStream inputStream = null;
				try {
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(10000);
					urlConnection.setDoInput(true);
					urlConnection.connect();
					inputStream = urlConnection.getInputStream();
					// Only the first read, at most 20 bytes, is parsed; a non-numeric body throws
					// NumberFormatException, which this method does not catch.
					byte b[] = new byte[20];
					inputStream.read(b);
					double elevation = Double.parseDouble(new String(b));
					// -32768 marks a missing elevation value
					if(elevation != -32768){
						// Altitude is stored as elevation times 100, e.g. 312.0 becomes 31200;
						// result is still true when the marker leaves altitude unchanged.
						point.altitude = (int)(elevation * 100.0);
					}
					result = true;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
					urlConnection.disconnect();
				}
			} catch (IOException e) {
			}
		return result;
	}
	
	public static void fetchElevationAsync(final GeoPoint point, final boolean updateOverlays){
		for (Thread runnable : elevationThreads.toArray(new Thread[0])) {
			elevationThreads.remove(runnable);
			runnable.interrupt();
		}
		httpClient.getConnectionManager().closeExpiredConnections();
		class ElevationTask implements Runnable {
        	public Thread t;
			@Override
		    public void run() {
                try{
                	// Works on a copy so the request uses a fixed snapshot of the coordinates even
                	// if point is moved meanwhile.
                	GeoPoint newPoint = new GeoPoint();
                	newPoint.copyFrom(point);
                	if(loadElevation(newPoint)){
                		// Writes back only if point still has the copied coordinates, so a late
                		// answer does not overwrite the altitude of a point that has since moved.
                		if((point.longitude == newPoint.longitude) && (point.latitude == newPoint.latitude)){
                			point.altitude = newPoint.altitude;
                		}
                		if(updateOverlays){
                			Message msg = new Message();
            				msg.arg1 = 4;
            				// Integer division undoes the ×100: 31250 reports 312.
            				msg.arg2 = newPoint.altitude / 100;
            				if(AppSettings.uiHandler != null){	
            					AppSettings.uiHandler.sendMessage(msg);
            				}
            			}
                	}
                	// A failed lookup sends no message, and the empty catch below swallows
                	// exceptions such as NumberFormatException from the parse.
                	getElevationThreads().remove(t);
            	}
            	catch(Exception e){
            	}
            }
        }
		ElevationTask task = new ElevationTask();
	    Thread newThread = new Thread(task);
	    task.t = newThread;
	    elevationThreads.add(newThread);
	    newThread.start();
	}

	public final void parseResponse(InputStream responseStream){
		// Sets the SAX driver as a process-wide system property before XMLReaderFactory reads it,
		// so later factory calls anywhere also get this driver.
		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
		XMLReader xmlReader;
		try {
			xmlReader = XMLReaderFactory.createXMLReader();
		
			xmlReader.setContentHandler(new GeocodeXmlHandler());
			xmlReader.parse(new InputSource(responseStream));
		} catch (IOException e) {
		} catch (SAXException e) {
		}
	}


}
