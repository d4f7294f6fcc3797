/*
 * Parses geocoding XML into GeoPlace entries in the shared GeoService2 results list, accepting two
 * layouts: geoname elements with name, countryName, lng and lat children, and result elements with
 * formatted_address, CountryName, ThoroughfareName and location/lat/lng. startElement appends a
 * new place and raises flags on the GeoService2 singleton. characters() collects text and writes
 * names into the last place, and endElement converts coordinates and lowers the flags. All parse
 * state lives on the singleton and startDocument does nothing, so results are never cleared by
 * this handler and accumulate across parses.
 */
package app.map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * SAX handler that fills GeoService2.getInstance().results. Flags on GeoService2 record which
 * element is open, so that characters() knows where text belongs: inName means name, inCountryName
 * means country, inLng means longitude, inLat means latitude, and inThoroughfare means
 * thoroughfare.
 */
public final class GeocodeXmlHandler implements ContentHandler {

	/**
	 * Holds the text of the current element, which can arrive in several characters() chunks;
	 * coordinates are therefore parsed only when the end tag is reached.
	 */
	private final StringBuilder text = new StringBuilder();

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) {

		// Clearing here leaves text holding only what follows the latest start tag, so for a leaf
		// element such as lat it is exactly that element's value.
		text.setLength(0);
		// The new place is added before any child flag is raised, so every later lastElement()
		// call writes into this place.
		if (localName.equalsIgnoreCase("geoname")) {
			GeoService2 g = GeoService2.getInstance();
			GeoPlace e = new GeoPlace();
			g.results.add(e);
			g.inGeoname = true;
		}
		if (GeoService2.getInstance().inGeoname) {
			if (localName.equalsIgnoreCase("name")) {
				GeoService2.getInstance().inName = true;
			} else if (localName.equalsIgnoreCase("countryName")) {
				GeoService2.getInstance().inCountryName = true;
			} else if (localName.equalsIgnoreCase("lng")) {
				GeoService2.getInstance().inLng = true;
			} else if (localName.equalsIgnoreCase("lat")) {
				GeoService2.getInstance().inLat = true;
			}
		}

		if (localName.equalsIgnoreCase("result")) {
			GeoService2 g = GeoService2.getInstance();
			GeoPlace e = new GeoPlace();
			g.results.add(e);
			g.inResult = true;
		}
		// Inside a result, lat and lng count only while location is open, so coordinates found
		// elsewhere in the result are ignored.
		if (GeoService2.getInstance().inResult) {
			if (localName.equalsIgnoreCase("formatted_address")) {
				GeoService2.getInstance().inName = true;
			} else if (localName.equalsIgnoreCase("CountryName")) {
				GeoService2.getInstance().inCountryName = true;
			} else if (localName.equalsIgnoreCase("location")) {
				GeoService2.getInstance().inLocation = true;
			} else if (localName.equalsIgnoreCase("lng") && GeoService2.getInstance().inLocation) {
				GeoService2.getInstance().inLng = true;
			} else if (localName.equalsIgnoreCase("lat") && GeoService2.getInstance().inLocation) {
				GeoService2.getInstance().inLat = true;
			} else if (localName.equalsIgnoreCase("ThoroughfareName")) {
				GeoService2.getInstance().inThoroughfare = true;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		// degrees are converted to units of 1e-8 radians
		if (GeoService2.getInstance().inLng && localName.equalsIgnoreCase("lng") && text.length() > 0) {
			// For lng 10.5 this gives 10.5 × 1745329.25 = 18325957 after truncation toward zero.
			int coordinate = (int) (Double.parseDouble(text.toString()) * 1.7453292519943295E06);
			GeoService2.getInstance().results.lastElement().coordinate.longitude = coordinate;
		}
		if (GeoService2.getInstance().inLat && localName.equalsIgnoreCase("lat") && text.length() > 0) {
			int coordinate = (int) (Double.parseDouble(text.toString()) * 1.7453292519943295E06);
			GeoService2.getInstance().results.lastElement().coordinate.latitude = coordinate;
		}

		// The geoname and result chains both run, so a tag used by both layouts, such as lng or
		// lat, clears its flag whichever layout is open.
		if (localName.equalsIgnoreCase("geoname")) {
			GeoService2.getInstance().inGeoname = false;
		} else if (localName.equalsIgnoreCase("name")) {
			GeoService2.getInstance().inName = false;
		} else if (localName.equalsIgnoreCase("countryName")) {
			GeoService2.getInstance().inCountryName = false;
		} else if (localName.equalsIgnoreCase("lng")) {
			GeoService2.getInstance().inLng = false;
		} else if (localName.equalsIgnoreCase("lat")) {
			GeoService2.getInstance().inLat = false;
		}

		if (localName.equalsIgnoreCase("result")) {
			GeoService2.getInstance().inResult = false;
		} else if (localName.equalsIgnoreCase("formatted_address")) {
			GeoService2.getInstance().inName = false;
		} else if (localName.equalsIgnoreCase("CountryName")) {
			GeoService2.getInstance().inCountryName = false;
		} else if (localName.equalsIgnoreCase("location")) {
			GeoService2.getInstance().inLocation = false;
		} else if (localName.equalsIgnoreCase("lng")) {
			GeoService2.getInstance().inLng = false;
		} else if (localName.equalsIgnoreCase("lat")) {
			GeoService2.getInstance().inLat = false;
		} else if (localName.equalsIgnoreCase("ThoroughfareName")) {
			GeoService2.getInstance().inThoroughfare = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {

		// degrees are converted to units of 1e-8 radians
		String data;
		int coordinate;
		if (length > 0) {
			// Longitude and latitude text is collected here and converted in endElement().
			text.append(ch, start, length);
			// When GeoService2.paused is set, each text chunk is read as longitude, latitude and
			// altitude separated by spaces or commas; the first two become 1e-8 radian units and
			// the third is scaled by 100. A chunk that fails to parse ends at the empty catch, and
			// any values set before the failure are kept.
			if (GeoService2.getInstance().paused) {
				String str = new String(ch, start, length);
				String[] strings = str.split("[ ,]+");
				try {
					if (strings.length > 0) {
						data = strings[0];
						coordinate = (int) (Double.parseDouble(data) * 1.7453292519943295E06);
						GeoService2.getInstance().results.lastElement().coordinate.longitude = coordinate;
					}
					if (strings.length > 1) {
						data = strings[1];
						coordinate = (int) (Double.parseDouble(data) * 1.7453292519943295E06);
						GeoService2.getInstance().results.lastElement().coordinate.latitude = coordinate;
					}
					if (strings.length > 2) {
						data = strings[2];
						coordinate = (int) (Double.parseDouble(data) * 100.0);
						GeoService2.getInstance().results.lastElement().coordinate.altitude = coordinate;
					}
				} catch (Exception e) {

				}
			}
			// Name and country are set from the whole accumulated text, so a value split across
			// chunks is complete after the last chunk.
			if (GeoService2.getInstance().inName) {
				String name = text.toString();
				GeoService2.getInstance().results.lastElement().name = name;
			}
			// Thoroughfare text is added to the existing name one chunk at a time, each chunk
			// preceded by ", ", so an address followed by "Main St" becomes "address, Main St".
			if (GeoService2.getInstance().inThoroughfare) {
				GeoService2.getInstance().results.lastElement().name += ", ";
				String name = new String(ch, start, length);
				GeoService2.getInstance().results.lastElement().name += name;
			}
			if (GeoService2.getInstance().inCountryName) {
				String name = text.toString();
				GeoService2.getInstance().results.lastElement().countryName = name;
			}
		}

	}

	@Override
	public void ignorableWhitespace(char[] chars, int startIndex, int length) {
	}

	@Override
	public void processingInstruction(String target, String data) {
	}

	@Override
	public void skippedEntity(String name) {
	}

}
