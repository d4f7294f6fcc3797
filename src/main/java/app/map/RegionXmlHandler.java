/*
 * SAX handler that loads region definitions into TileMapLayer.activeLayer. A region element
 * appends a new Region and makes it the selected one. Later area, point and zoom elements write
 * into whichever region is selected, so they must follow their region element. A height element
 * sets the layer's loaded flag: while it is set, characters parses the text as the selected
 * region's height, and endElement clears it. The remaining callbacks do nothing.
 */
package app.map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public final class RegionXmlHandler implements ContentHandler {

    @Override
    public void setDocumentLocator(Locator locator) {}

    @Override
    public void startDocument() {}

    @Override
    public void endDocument() {}

    @Override
    public void startPrefixMapping(String s, String s1) {}

    @Override
    public void endPrefixMapping(String s) {}

    // coordinates are given in degrees and stored as radians scaled by 1e8
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        if (localName.equalsIgnoreCase("region")) {
            // The region is added only when name is its first attribute, and that attribute's
            // value goes to the constructor.
            if (atts.getLocalName(0).equalsIgnoreCase("name")) {
                TileMapLayer.activeLayer.regions.add(
                    new Region(atts.getValue(0)));
                TileMapLayer.activeLayer.selectedIndex = TileMapLayer.activeLayer.regions.size() - 1;
            }
        }
        else if (localName.equalsIgnoreCase("area")) {
            // Only the first four attributes are examined, in any order. Each coordinate is
            // truncated to int, so latn 10 becomes 17453292.
            for (int i = 0; i < 4; i++) {
                if (atts.getLocalName(i).equalsIgnoreCase("latn"))
                    TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).bounds.top =
                            (int)(Double.parseDouble(atts.getValue(i)) * 1.7453292519943295E06);
                if (atts.getLocalName(i).equalsIgnoreCase("lats"))
                    TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).bounds.bottom =
                            (int)(Double.parseDouble(atts.getValue(i)) * 1.7453292519943295E06);
                if (atts.getLocalName(i).equalsIgnoreCase("lonw"))
                    TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).bounds.left =
                            (int)(Double.parseDouble(atts.getValue(i)) * 1.7453292519943295E06);
                if (atts.getLocalName(i).equalsIgnoreCase("lone"))
                    TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).bounds.right =
                            (int)(Double.parseDouble(atts.getValue(i)) * 1.7453292519943295E06);
            }
        }
        else if (localName.equalsIgnoreCase("point")) {
            // Only the first two attributes are read; lat sets center.y and lon sets center.x.
            for (int i = 0; i < 2; i++) {
                if (atts.getLocalName(i).equalsIgnoreCase("lat"))
                    TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).center.y =
                            (int) (Double.parseDouble(atts.getValue(i)) * 1.7453292519943295E06);
                if (atts.getLocalName(i).equalsIgnoreCase("lon"))
                    TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).center.x =
                            (int) (Double.parseDouble(atts.getValue(i)) * 1.7453292519943295E06);
            }
        }
        else if (localName.equalsIgnoreCase("zoom")) {
            // Only the first attribute is checked, so from and to need separate zoom elements; an
            // element carrying both sets only the one listed first.
            if (atts.getLocalName(0).equalsIgnoreCase("from"))
                TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).zoomFrom = Integer.parseInt(atts.getValue(0));
            if (atts.getLocalName(0).equalsIgnoreCase("to"))
                TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).zoomTo = Integer.parseInt(atts.getValue(0));
        }
        else if (localName.equalsIgnoreCase("height"))
            TileMapLayer.activeLayer.loaded = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Clearing loaded on the closing tag stops characters from parsing text outside the height
        // element.
        if (localName.equalsIgnoreCase("height") && TileMapLayer.activeLayer.loaded)
            TileMapLayer.activeLayer.loaded = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (TileMapLayer.activeLayer.loaded) {
            // The text is parsed as an integer and multiplied by 100, so 12 is stored as 1200.
            // Non-digit text, even surrounding whitespace, makes Integer.parseInt throw
            // NumberFormatException.
            TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.selectedIndex).height =
                    Integer.parseInt(new String(ch, start, length)) * 100;
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {    }

    @Override
    public void processingInstruction(String target, String data) {    }

    @Override
    public void skippedEntity(String name) {    }
}
