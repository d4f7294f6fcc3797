/*
 * Renders one dive as a printable row on a canvas. The first line holds the number, date, time,
 * duration, maximum depth, average depth and a five-star rating, each in a column whose width is a
 * percentage of cardX. A second line holds site, region and country. One shared instance is used,
 * and its row height and top offset come from two-entry tables picked by the configured column
 * count.
 */
package app.fenvetix.print;

import android.graphics.Canvas;
import android.graphics.Color;

import com.brilalix.divemateusb.Dive;

public class DiveRowRenderer extends GalmeDexPage {

	public static DiveRowRenderer instance2 = null;

    /**
     * Both tables are indexed by getLayoutIndex(), which returns only 0 or 1 for valid settings,
     * so each needs exactly two entries.
     */
    private static final int[] ROW_HEIGHTS = {18, 16};

    private static final int[] TOP_OFFSETS = {12, 12};

    /**
     * Created on the first call, with initialize() run once before it is returned; later calls
     * reuse the same object.
     */
    public static DiveRowRenderer getInstance() {
        if (instance2 == null) {
            instance2 = new DiveRowRenderer();
            instance2.initialize();
        }
        return instance2;
    }

    @Override
    public int drawDiveRow(Canvas canvas, Dive dive, int[] columnWidths) {
        int mainPadding = (int) DivePrinter.mmToPixels(1.1f);
        int ratingPadding = (int) DivePrinter.mmToPixels(5.2f);

        int rowHeight = GRID_UNIT;
        canvas.drawRect(0, 0, cardX, rowHeight, paint);

        paint.setColor(Color.BLACK);

        int x = 0;

        // Each width is cardX times a percentage, truncated by integer division: with cardX 500
        // and columnWidths[0] 7, the number column is 3500/100 = 35 pixels. x adds up these widths
        // so each field starts where the previous one ended.
        int numWidth = cardX * columnWidths[0] / 100;
        drawField(canvas, x, mainPadding, numWidth,
                "#" + Integer.valueOf(dive.number).toString(),
                68, 68);
        x += numWidth;

        int dateRowWidth = cardX * columnWidths[1] / 100;
        drawField(canvas, x, mainPadding, dateRowWidth,
                dive.getDate(), 68, 68);
        x += dateRowWidth;

        int timeRowWidth = cardX * columnWidths[2] / 100;
        drawField(canvas, x, mainPadding, timeRowWidth,
                dive.getTime(), 68, 68);
        x += timeRowWidth;

        int durationRowWidth = cardX * columnWidths[3] / 100;
        drawField(canvas, x, mainPadding, durationRowWidth,
                dive.getDuration(textBuilder), 68, 68);
        x += durationRowWidth;

        int depthRowWidth = cardX * columnWidths[4] / 100;
        drawField(canvas, x, mainPadding, depthRowWidth,
                dive.getMaxDepth(), 68, 68);
        x += depthRowWidth;

        int avgDepthRowWidth = cardX * columnWidths[5] / 100;
        drawField(canvas, x, mainPadding, avgDepthRowWidth,
                dive.getAvgDepth(), 68, 68);
        x += avgDepthRowWidth;

        // rating as filled and empty stars
        textBuilder.setLength(0);
        // One filled star per point of rating and empty stars for the rest, so rating 3 gives
        // three filled then two empty. A rating of 0 or less gives five empty stars, and above 5
        // gives five filled.
        for (int i = 1; i <= 5; i++) {
            if (i <= dive.rating) {
                textBuilder.append("\u2605");
            } else {
                textBuilder.append("\u2606");
            }
        }
        int ratingFieldWidth = cardX * columnWidths[6] / 100;
        drawField(canvas, x, mainPadding, ratingFieldWidth,
                textBuilder.toString(), 68, 68);

        int ratingWidth = cardX * columnWidths[6] / 100;
        String siteLine = PdfLogbookPrinter.appendPart("", dive.getSite());
        siteLine = PdfLogbookPrinter.appendPart(siteLine, dive.getRegion());
        siteLine = PdfLogbookPrinter.appendPart(siteLine, dive.getCountry());
        // Starts at x 0 and spans the full card width, using the larger ratingPadding offset
        // rather than mainPadding.
        drawField(canvas, 0, ratingPadding, cardX, siteLine,
                68, 85);

        canvas.drawLine(0, rowHeight, cardX, rowHeight, paint);

        return rowHeight;
    }

    @Override
    public int getTopOffset() {
        return TOP_OFFSETS[getLayoutIndex()];
    }

    @Override
    public int getRowHeight() {
        return ROW_HEIGHTS[getLayoutIndex()];
    }

    /**
     * Clamps columns to at most 3 and subtracts 2, so 2 maps to 0 and 3 or more map to 1. columns
     * must be at least 2, or the index goes negative.
     */
    private int getLayoutIndex() {
        int type = DivePrinter.settings.columns;
        int safe = (type > 3)?3:type;
        return safe - 2;
    }


}
