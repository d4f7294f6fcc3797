/*
 * Lays out the selected dives as a printed table split into cells, several cells per page, with a
 * summary card at the top of the first cell of the first page. countPages turns the dive count,
 * rows per cell, column count and duplex flag into a page count. rowPosition maps a page and cell
 * to the first galmeDex index, and drawDive uses it to draw the summary, column headers, striped
 * dive rows and a logo for that cell. loadSummaryData fills the totals and dates the summary
 * reads. galmeDex has to be loaded before countPages, getFileName or drawDive runs, and
 * settings.columns and settings.duplex have to stay the same between counting and drawing so both
 * agree on positions.
 */
package app.fenvetix.print;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.print.PrintAttributes;
import android.text.Layout;
import android.text.format.DateFormat;

import app.dive.DiveRecord2;
import app.dive.DiveRecord;
import app.dive.LogbookState;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import app.alvezo.Units;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class GalmeDexPage extends PdfLogbookPrinter {

    /**
     * Selected dives in active-list order; loadSelectedDives copies them into galmeDex.
     */
    public Vector<Dive> selectedDives = new Vector<Dive>();
    public String printDate = "";
    public String dateBlock = "";
    /**
     * Set by loadSummaryData; drawSummary treats it as minutes, splitting it into time / 60 hours
     * and time % 60 minutes.
     */
    public float totalDuration = 0;
    public float maxDepth = 0;
    /**
     * Reused buffer for the print date and dive-number range, emptied on each drawSummary.
     */
    public StringBuilder rangeText = new StringBuilder();

    // localized
    public String numberLabel = AppSettings.mainActivity.getString(R.string.print_number),
            dateLabel = AppSettings.mainActivity.getString(R.string.diveinfo_hint_date),
            timeLabel = AppSettings.mainActivity.getString(R.string.print_time),
            durationLabel = AppSettings.mainActivity.getString(R.string.print_duration),
            maxDepthHintLabel = AppSettings.mainActivity.getString(R.string.diveinfo_hint_maxdepth),
            avgDepthLabel = AppSettings.mainActivity.getString(R.string.diveinfo_hint_avg_depth),
            ratingLabel = AppSettings.mainActivity.getString(R.string.diveinfo_rating),
            totalDivesLabel = AppSettings.mainActivity.getString(R.string.print_total_dives),
            lastDiveLabel = AppSettings.mainActivity.getString(R.string.print_last_dive),
            totalDurationLabel = AppSettings.mainActivity.getString(R.string.print_total_duration),
            maxDepthHeaderLabel = AppSettings.mainActivity.getString(R.string.print_max_depth);
    /**
     * 9.74 mm at 600 dpi: 8.333333 * 72 * 9.74 / 25.4 ≈ 230 pixels, fixed when the class is
     * initialized.
     */
    public static final int GRID_UNIT = (int) DivePrinter.mmToPixels(9.74f);

    @Override
    public int countPages(PrintAttributes constraints) {
        int pages = 0;
        int columns = settings.columns;

        // The cap to 3 columns applies only inside this count.
        if (columns > 3) {
            columns = 3;
        }
        int pageRows = getRowHeight();
        int topOffset = getTopOffset();

        // If the list holds no more dives than fit beside the summary, everything is on one page;
        // with topOffset 0 this happens only for an empty list.
        if (galmeDex.length <= topOffset) {
            return 1;
        }
        int diveCount = galmeDex.length - topOffset;

        // Ceiling division, since each cell holds pageRows dives: 50 dives at 20 rows give (50 +
        // 19) / 20 = 3 cells, and adding the summary gives 4.
        int cells = (diveCount + pageRows - 1) / pageRows;
        cells += 1; // summary cell

        // 4 cells in 3 columns need (4 + 2) / 3 = 2 pages.
        pages = (cells + columns - 1) / columns;
        if (!settings.duplex) {
            return pages;
        }
        // In duplex, an odd page count grows by one when more than one cell is left over after
        // whole front-and-back pairs. For example, 30 dives at 20 rows give 3 cells; 3 % 6 = 3 and
        // there is 1 page, so the result becomes 2.
        if ((cells % (columns * 2) > 1) && ((pages & 1) == 1)) {
            pages++;
        }
        return  pages;
    }

    /**
     * Maps page j and cell i to the first galmeDex index drawn in that cell. Cell 0 of page 0 is
     * the summary and maps to 0.
     */
    public final int rowPosition(int j, int i) {
        int diveIndex = 0;

        if (j == 0 && i == 0) {
            return 0; // draw summary
        }
        if (settings.duplex) {
            if ((j & 1) != 0) { // on odd pages drawing right to left
                // On odd pages the cell is mirrored to settings.columns - (i + 1) * 2; with 3
                // columns, cell 0 becomes 1, so page 1 cell 0 starts at topOffset + (3 + 1) *
                // rowHeight.
                i = settings.columns - (i + 1) * 2;
                diveIndex = getTopOffset() + (j * settings.columns + i) * getRowHeight();
            } else {
                // On even pages cells step by two cell-widths of dives: page 0 cell 1 starts at
                // topOffset + (0 + 2 - 1) * rowHeight.
                diveIndex = getTopOffset() + (j * settings.columns + i * 2 - 1) * getRowHeight();
            }
        } else {
            // Cell 0 holds the summary, so cell i starts i - 1 cells in: with 3 columns, 20 rows
            // and topOffset 0, page 1 cell 0 starts at (3 + 0 - 1) * 20 = 40.
            diveIndex = getTopOffset() + (j * settings.columns + i - 1) * getRowHeight();
        }
        return diveIndex;
    }

    public int drawSummary(Canvas canvas, int y) {
        int contentHeight = (int) mmToPixels(10);
        loadSummaryData();

        // All circle geometry scales with cardX: at cardX 2000 the radius is 500 / 10 = 50, the
        // diameter 100, the interval 400 and baseSize 68.
        int circleRadius = (cardX / 4) / 10;
        int circleDiameter = 2 * circleRadius;
        int circleInterval = (cardX / 4) - circleDiameter;
        int baseSize = 68 * cardX / 2000; // relative to card width

        // Two-column cards get a summary six grid units tall and others four: 6 * 230 - 18 = 1362
        // or 4 * 230 - 18 = 902 pixels.
        if (settings.columns == 2) {
            contentHeight = GRID_UNIT * 6 - 18;
        } else {
            contentHeight = GRID_UNIT * 4 - 18;
        }
        // The height left after the 136-pixel title band, one circle interval and two baseSize
        // lines is split into equal gaps: (902 - 136 - 400 - 136) / 2 = 115, so circleTop is 251
        // at cardX 2000.
        int spaceSize = (contentHeight - 136 - circleInterval - 2 * baseSize) / 2;
        int circleTop = 136 + spaceSize;
        int circleBottom = circleTop + circleRadius + circleInterval;

        drawRoundBox(canvas, 0, y, cardX, y + contentHeight);

        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);

        // The stroke is as wide as the radius. Each circle is centred on one quarter of the card,
        // at 1/8, 3/8, 5/8 and 7/8 of cardX, with its value inside and its label below it at
        // circleBottom.
        paint.setStrokeWidth(circleRadius);
        paint.setColor(0xff2972cc);
        textPaint.setColor(0xff2972cc);
        canvas.drawCircle(cardX / 8, circleTop + circleInterval / 2, circleInterval / 2, paint);
        // The first quarter shows the selected diver's startPressure above the total-dives label.
        drawTextBlock(canvas, 0, circleTop + circleRadius * 5 / 2, cardX / 4, "" + LogbookState.getInstance().selectedDiver.startPressure, 2 * baseSize, 3 * baseSize, Layout.Alignment.ALIGN_CENTER);
        drawTextBlock(canvas, 0, circleBottom, cardX / 4, totalDivesLabel, baseSize, 3 * baseSize, Layout.Alignment.ALIGN_CENTER);

        paint.setColor(0xff6ea45a);
        textPaint.setColor(0xff6ea45a);
        canvas.drawCircle(cardX * 3 / 8, circleTop + circleInterval / 2, circleInterval / 2, paint);
        drawTextBlock(canvas, cardX / 4, circleTop + circleRadius, cardX / 4, dateBlock, baseSize * 13 / 10, baseSize * 5, Layout.Alignment.ALIGN_CENTER);
        drawTextBlock(canvas, cardX / 4, circleBottom, cardX / 4, lastDiveLabel, baseSize, 3 * baseSize, Layout.Alignment.ALIGN_CENTER);

        paint.setColor(0xffedb04d);
        textPaint.setColor(0xffedb04d);
        canvas.drawCircle(cardX * 5 / 8, circleTop + circleInterval / 2, circleInterval / 2, paint);
        int time = (int) totalDuration;
        String durationText;
        // 135 minutes gives "2h\n15m"; zero or less shows "---".
        if (time > 0) {
            durationText = String.format("%dh\n%02dm", time / 60, time % 60);
        } else {
            durationText = "---";
        }
        drawTextBlock(canvas, cardX / 2, circleTop + circleRadius * 5 / 2, cardX / 4, durationText, 2 * baseSize, 2 * baseSize, Layout.Alignment.ALIGN_CENTER);
        drawTextBlock(canvas, cardX / 2, circleBottom, cardX / 4, totalDurationLabel, baseSize, 3 * baseSize, Layout.Alignment.ALIGN_CENTER);

        paint.setColor(0xffcb423e);
        textPaint.setColor(0xffcb423e);
        canvas.drawCircle(cardX * 7 / 8, circleTop + circleInterval / 2, circleInterval / 2, paint);
        String maxDepthText = Units.formatLengthWith(this.maxDepth, "%.1f");

        drawTextBlock(canvas, cardX * 3 / 4, circleTop + circleDiameter, cardX / 4, maxDepthText, 2 * baseSize, 2 * baseSize, Layout.Alignment.ALIGN_CENTER);
        // The bit with value 2 in AppSettings.gpsMode picks the unit word: clear gives "meter",
        // set gives "feet".
        drawTextBlock(canvas, cardX * 3 / 4, circleTop + circleDiameter + 2 * baseSize, cardX / 4, ((AppSettings.gpsMode & 2) == 0)?("meter"):("feet"), baseSize, 2 * baseSize, Layout.Alignment.ALIGN_CENTER);
        drawTextBlock(canvas, cardX * 3 / 4, circleBottom, cardX / 4, maxDepthHeaderLabel, baseSize, 3 * baseSize, Layout.Alignment.ALIGN_CENTER);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        textPaint.setAntiAlias(true);

        textPaint.setColor(0xff2568ba);
        // The diver label fills the left 5/8 of the title band; the print date and number range
        // are right-aligned in the remaining 3/8.
        drawField(canvas, 18, y + 18, cardX * 5 / 8, LogbookState.getInstance().selectedDiver.getLabel(), 136, 136);

        rangeText.setLength(0);
        // Reads the last and first entries, so galmeDex must not be empty. A null end leaves its
        // side of " - " blank. The last entry's number comes first.
        if (galmeDex[galmeDex.length - 1] != null) {
            rangeText.append(galmeDex[galmeDex.length - 1].getNumber());
        }
        rangeText.append(" - ");
        if (galmeDex[0] != null) {
            rangeText.append(galmeDex[0].getNumber());
        }

        // The date goes on the first line, so with the last entry numbered 12 and the first 5 the
        // block reads the date, a line break, then "12 - 5".
        rangeText.insert(0, printDate + "\n");

        textPaint.setColor(Color.BLACK);
        drawTextBlock(canvas, cardX * 5 / 8, y + 18, cardX * 3 / 8, rangeText.toString(), 54, 136, Layout.Alignment.ALIGN_OPPOSITE);
        return contentHeight;
    }

    public void loadSummaryData() {

        // The last-dive timestamp is taken from the selected diver's endPressure field and split
        // into date parts.
        DateTime dateFrom = TimeUtil.splitTimestamp(LogbookState.getInstance().selectedDiver.endPressure); // last dive
        Calendar calendar = Calendar.getInstance();
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(AppSettings.mainActivity);
        // Today's date, in the date format set on the device.
        printDate = dateFormat.format(calendar.getTime());

        try {
            // Three lines: short month name (month is 1-based, hence the - 1), year, then day of
            // month. If NoSuchMethodError is thrown, dateBlock keeps its previous value.
            dateBlock = String.format("%s\n%d\n%d", DateFormatSymbols.getInstance(Locale.getDefault()).getShortMonths()[dateFrom.month - 1], dateFrom.year, dateFrom.dayOfMonth);
        } catch (NoSuchMethodError nsme) {/* Nothing to do */}
        // totalDuration and maxDepth restart at zero on each call. The loop covers the whole
        // active list, selected or not.
        totalDuration = 0;
        maxDepth = 0;

        for (int i = 0; i < LogbookState.getInstance().getActiveGalmeDex().getDiveCount(); i++) {
            Dive dive2 = LogbookState.getInstance().getActiveGalmeDex().getDive(i);
            totalDuration += dive2.duration;
            if (dive2.maxDepth > maxDepth) {
                maxDepth = dive2.maxDepth;
            }
        }
    }

    @Override
    public String getFileName() {
        DiveRecord2 dl = LogbookState.getInstance().selectedDiver;
        String rootPath = AppSettings.rootPath + "PDF/";

        // Expects a non-empty galmeDex. For example, with 3 columns, duplex, and entries numbered
        // 12 last and 5 first, the name is "Logbook_List_<name>_<subtitle>_No12-5_3ds.pdf";
        // without duplex the "ds" is dropped.
        if (galmeDex.length == 1) {
            return String.format("Logbook_List_%s_%s_No%d_%d%s.pdf", dl.name, dl.subtitle, galmeDex[0].number, settings.columns, (!settings.duplex)?(""):("ds")); // single dive print
        } else {
            return String.format("Logbook_List_%s_%s_No%d-%d_%d%s.pdf", dl.name, dl.subtitle, galmeDex[galmeDex.length - 1].number, galmeDex[0].number, settings.columns, (!settings.duplex)?(""):("ds"));
        }
    }

    public int drawColumnHeaders(Canvas canvas, int col[]) {
        // 8.25 mm at 600 dpi is about 194 pixels.
        int headerHeight = (int) mmToPixels(8.25f);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, cardX, headerHeight, paint);
        paint.setColor(Color.BLACK);
        textPaint.setColor(Color.BLACK);

        // col gives column widths as percentages of cardX, and the seven values drawDive passes
        // add up to 100. Integer division truncates each width, so the columns can end a few
        // pixels short of cardX.
        int posX = 0;
        drawField(canvas, posX, 4, cardX * col[0] / 100, numberLabel, 68, 204);
        posX += cardX * col[0] / 100;
        drawField(canvas, posX, 4, cardX * col[1] / 100, dateLabel, 68, 204);
        posX += cardX * col[1] / 100;
        drawField(canvas, posX, 4, cardX * col[2] / 100, timeLabel, 68, 204);
        posX += cardX * col[2] / 100;
        drawField(canvas, posX, 4, cardX * col[3] / 100, durationLabel, 68, 204);
        posX += cardX * col[3] / 100;
        drawField(canvas, posX, 4, cardX * col[4] / 100, maxDepthHintLabel, 68, 204);
        posX += cardX * col[4] / 100;
        drawField(canvas, posX, 4, cardX * col[5] / 100, avgDepthLabel, 68, 204);
        posX += cardX * col[5] / 100;
        drawField(canvas, posX, 4, cardX * col[6] / 100, ratingLabel, 68, 204);
        posX += cardX * col[6] / 100;
        // Returns the header height so drawDive can move the canvas below it.
        canvas.drawLine(0, headerHeight, cardX, headerHeight, paint);
        return headerHeight;
    }

    /**
     * Draws cell i of page j. Returns false when the cell starts past the end of galmeDex.
     */
    @Override
    public boolean drawDive(Canvas canvas, int j, int i) {
        int diveIndex = 0;
        int rowCount = 0;
        int startY = 0;
        boolean ret = true; // finished

        drawCardBackground(canvas, i);

        diveIndex = rowPosition(j, i);

        // The summary cell draws the summary at y 18, adds 36 pixels, and then holds
        // getTopOffset() rows; other cells hold getRowHeight() rows starting at 18. With
        // getTopOffset() at 0, the summary cell gets headers but no rows.
        if (j == 0 && i == 0) {
            startY = (int) (drawSummary(canvas, 18) + 18 + 18.0f); // add extra padding
            rowCount = getTopOffset();
        } else {
            rowCount = getRowHeight();
            startY = 18;
        }

        if (diveIndex < galmeDex.length) { // draw dives
            // save and restore bracket the translations, so the logo below is placed in the cell's
            // own coordinates.
            canvas.save();
            canvas.translate(0, startY); // set start position

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);

            final int col[] = new int[]{12, 18, 12, 13, 13, 13, 19};
            int headerHeight = drawColumnHeaders(canvas, col);

            canvas.translate(0, headerHeight); // advance column header height

            // y tracks the untranslated position of the next row so it can be compared with
            // cardBottom.
            int y = startY + 18 + headerHeight;

            textPaint.setColor(0xff004f92);

            for (int n = diveIndex, factor = 1; n < diveIndex + rowCount; n++) {
                // Rows stop at the end of galmeDex, at the cell's row count, or once the next row
                // would start at or below cardBottom.
                if (n >= galmeDex.length || y >= cardBottom) {
                    break;
                }
                Dive dive2 = galmeDex[n];
                // Null entries are skipped without using a stripe: factor rises only for drawn
                // rows, so stripes run white, grey, white from the first row.
                if (dive2 != null) {
                    if ((factor & 1) == 0) {
                        paint.setColor(0xffe0e0e0);
                    } else {
                        paint.setColor(Color.WHITE);
                    }

                    int h = drawDiveRow(canvas, dive2, col);
                    canvas.translate(0, h); // advance row height
                    y += h;
                    factor++;
                }
            }
            canvas.restore();

            // 26 mm is about 614 pixels wide; the logo is 88/400 of that tall, about 135, centred
            // and ending 18 pixels above cardBottom.
            float lp = mmToPixels(26.0f); // logo page
            Rect bounds = new Rect((int) ((cardX - lp) / 2.0f), cardBottom - (int) (88.0f * lp / 400.0f) - 18, (int) ((cardX - lp) / 2.0f + lp), cardBottom - 18);
            logoDrawable.setBounds(bounds);
            logoDrawable.draw(canvas);
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void loadSelectedDives() {
        selectedDives.removeAllElements();
        for (int i = 0; i < LogbookState.getInstance().getActiveGalmeDex().getDiveCount(); i++) {
            Dive dive2 = LogbookState.getInstance().getActiveGalmeDex().getDive(i);
            if (dive2 != null && dive2.selected) {
                selectedDives.add(dive2);
            }
        }
        galmeDex = selectedDives.toArray(new Dive[selectedDives.size()]);
    }

    @Override
    public void reset() {
        // The base call clears sortedDives and galmeDex. selectedDives is cleared here as well.
        super.reset();
        selectedDives.removeAllElements();
    }

    public int drawDiveRow(Canvas canvas, Dive dive, int[] col) {
        throw null;
    }

    /**
     * 0 means no dive rows share the first cell with the summary.
     */
    public int getTopOffset() {
        return 0;
    }

    public int getRowHeight() {
        throw null;
    }

}
