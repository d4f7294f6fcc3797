package app.fenvetix.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import app.dive.settings.AppSettings;
import app.dive.DiveDatabase;
import app.dive.DiveInfo;
import app.dive.DiveRecord2;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.MediaIndex;
import app.dive.PurchaseManager;
import app.dive.TankLabelFormatter;
import app.dive.Entry;
import app.dive.p1.DiveProfileParser;
import app.dive.p1.ProfileRenderer;
import app.alvezo.Units;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.singleprofile.ProfileViewGraph;
import com.brilalix.divemateusb.singleprofile.ProfileViewMain;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;

public class PdfLogbookPrinter extends PageStyle {

    // Icon size and padding in pixels
    public static final int iconSize = (int) DivePrinter.mmToPixels(3.0f);
    public static final int iconPadding = (int) DivePrinter.mmToPixels(0.5f);

    // Stroke widths: strokeThick for the fold marks, strokeThin for all other lines
    public static final float strokeThick = DivePrinter.mmToPixels(0.25f);
    public static final float strokeThin = DivePrinter.mmToPixels(0.15f);

    // Gutter threshold in points
    public static final float minGap = DivePrinter.mmToPoints(5);

    public int columnsPerPage;
    public int cardX;
    public int cardBottom;
    public float pageWidth;
    public float pageHeight;
    public float columnWidth;
    public float leftMargin;
    public float topMargin;
    public float gutterWidth;
    public float contentHeight;
    public float columnGap;

    // Hint texts for the dive info fields
    public static String[] decoHints = null;
    public static String[] entryHints = null;
    public static String[] waterHints = null;
    public static String[] tankTypeHints = null;

    public LinkedHashMap<Integer, Drawable> drawableCache = new LinkedHashMap<>();
    public LinkedHashMap<Integer, String> stringCache = new LinkedHashMap<>();

    public Drawable logoDrawable;
    public Drawable presentedLogo;

    public Bitmap[] cachedBitmaps = new Bitmap[5];

    public CardColumn[] columns;
    public CardColumn currentColumn;
    public StringBuilder textBuilder = new StringBuilder();
    public TextPaint textPaint = new TextPaint();
    public int maxRowHeight = 0;
    public int pendingColumns = 0;

    public RectF scratchRect = new RectF();
    public Paint paint = new Paint();
    public DashPathEffect dashEffect = new DashPathEffect(new float[]{5.0f, 5.0f}, 0.0f);
    public Vector<Float> dividerPositions = new Vector<>();

    public QRCodeWriter qrWriter = new QRCodeWriter();
    public int[] qrPixels;

    public ProfileViewGraph profileGraph;
    public DiveProfileParser profileData;
    public View profileView;
    public ProfileRenderer profileSettings = new ProfileRenderer(null);

    // Text sizes and row height
    public int headingSize = 48;
    public int profileHeight = 48;
    public int rowHeight = 68;   // Standard row height for text fields
    public int bodyTextSize = 80;
    public int titleTextSize = 60;

    public PdfLogbookPrinter() {
        // The hint arrays are static, so each new printer reloads them for all instances.
        decoHints = AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_deco);
        entryHints = AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_entry);
        waterHints = AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_water);
        tankTypeHints = AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_tanktype);

        logoDrawable = AppSettings.mainActivity.getResources().getDrawable(R.drawable.divemate_logo);
        presentedLogo = AppSettings.mainActivity.getResources().getDrawable(R.drawable.divemate_presented_logo);
    }

    public static int getRowHeight(PdfLogbookPrinter printer) {
        return printer.rowHeight;
    }

    public static LinkedHashMap getStringCache(PdfLogbookPrinter printer) {
        return printer.stringCache;
    }

    public static LinkedHashMap getDrawableCache(PdfLogbookPrinter printer) {
        return printer.drawableCache;
    }

    public static RectF getScratchRect(PdfLogbookPrinter printer) {
        return printer.scratchRect;
    }

    public static int getIconSize() {
        return iconSize;
    }

    public static int getIconPadding() {
        return iconPadding;
    }

    @Override
    public boolean isLandscape() {
        return DivePrinter.settings.duplex;
    }

    @Override
    public boolean isColorMode() {
        // settings.showHeader holds the long-edge flag; layoutCell stores it there.
        return DivePrinter.settings.showHeader;
    }

    @Override
    public int getDiveCount() {
        // Inverse of layoutCell: 3 cards per page map to position 0, 2 cards to position 1.
        return 3 - DivePrinter.settings.columns / 1;
    }

    @Override
    public boolean isSelected() {
        // settings.showFooter holds the photos flag.
        return DivePrinter.settings.showFooter;
    }

    @Override
    public int getColumnsPerPage() {
        return DivePrinter.settings.index;
    }

    @Override
    public void initialize() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
        int selectedPrintType = prefs.getInt("pref_pdf_printtype_pos", 0);
        int selectedPageSize = prefs.getInt("pref_pdf_pagesize_pos", 0);
        int selectedDivesPerPage = prefs.getInt("pref_pdf_divesperpage_pos", 0);
        boolean duplex = prefs.getBoolean("pref_pdf_duplex", true);
        boolean showHeader = prefs.getBoolean("pref_pdf_longedge", false);
        boolean selectedFooter = prefs.getBoolean("pref_pdf_photos", false);
        // Defaults when nothing is saved: first positions, duplex on, short edge, no photos.
        layoutCell(selectedPrintType, selectedPageSize, selectedDivesPerPage, duplex, showHeader, selectedFooter);

        // Created after the settings are applied; drawPage and flushColumns reconfigure it on
        // every use.
        currentColumn = new CardColumn(); // currentColumn is used as a scratch column object
    }

    @Override
    public void layoutCell(int printTypePos, int pageSizePos, int divesPerPagePos, boolean duplex, boolean longEdge, boolean showFooter) {
        DivePrinter.settings.index = printTypePos;
        DivePrinter.settings.duplex = duplex;
        DivePrinter.settings.showHeader = longEdge;
        DivePrinter.settings.showFooter = showFooter;
        // Page size position 0 gives 3 cards per page, position 1 gives 2.
        DivePrinter.settings.columns = 3 - pageSizePos;
        DivePrinter.settings.columns *= 1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
        SharedPreferences.Editor editor = prefs.edit();
        // Written under the keys initialize reads; commit writes before returning, so the next
        // initialize sees these values.
        editor.putBoolean("pref_pdf_duplex", DivePrinter.settings.duplex);
        editor.putBoolean("pref_pdf_longedge", DivePrinter.settings.showHeader);
        editor.putBoolean("pref_pdf_photos", DivePrinter.settings.showFooter);
        editor.putInt("pref_pdf_pagesize_pos", pageSizePos);
        editor.putInt("pref_pdf_divesperpage_pos", divesPerPagePos);
        editor.putInt("pref_pdf_printtype_pos", printTypePos);
        editor.commit();
    }

    @Override
    public String getFileName() {
        DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
        LogbookState.getInstance().getActiveGalmeDex().updateIndex();
        String folder = AppSettings.rootPath + "PDF/";

        String filename;
        if (this.galmeDex.length == 1) {
            String duplexSuffix = "";
            if (DivePrinter.settings.duplex) {
                duplexSuffix = !DivePrinter.settings.showHeader ? "ds" : "dl";
            }
            // Needs at least one dive and a selected diver. The suffix is ds for duplex on the
            // short edge, dl on the long edge and empty for single-sided, as in
            // Logbook_<name>_<subtitle>_No12_3dl.pdf.
            filename = String.format("Logbook_%s_%s_No%d_%d%s.pdf", diver.name, diver.subtitle, this.galmeDex[0].number, DivePrinter.settings.columns, duplexSuffix);
        } else {
            String duplexSuffix = "";
            if (DivePrinter.settings.duplex) {
                duplexSuffix = !DivePrinter.settings.showHeader ? "ds" : "dl";
            }
            // For several dives the first and last numbers form a range, as in No12-20.
            filename = String.format("Logbook_%s_%s_No%d-%d_%d%s.pdf", diver.name, diver.subtitle, this.galmeDex[0].number, this.galmeDex[this.galmeDex.length - 1].number, DivePrinter.settings.columns, duplexSuffix);
        }
        return filename;
    }

    public void setScale(float scale) {
        DivePrinter.scale = scale;
    }

    @Override
    public int getPageWidth2() {
        return 0;
    }

    @Override
    public int getPageHeight2() {
        // Returns the string resource R.string.menu_pdf_logbook, not a size.
        return R.string.menu_pdf_logbook;
    }

    @Override
    public int countPages(PrintAttributes attrs) {
        // Every drawing value below is multiplied by this scale and the canvas is scaled back by
        // its inverse, so one PDF point (1/72 inch) becomes 8.333 units, 600 per inch. Clearing
        // profileView makes the profile graph be inflated again for this run.
        setScale(8.333333f);
        this.profileView = null;

        if (DivePrinter.settings.duplex && DivePrinter.settings.showFooter) {
            // Duplex with photos prints each group of dives on both sides of a sheet. The sheet
            // count is rounded up before doubling: 5 dives at 3 per side give 2 * (7 / 3) = 4 pages.
            return 2 * ((this.galmeDex.length + DivePrinter.settings.columns - 1) / DivePrinter.settings.columns);
        }
        if (!DivePrinter.settings.duplex) {
            // Single-sided: one page per columns dives, rounded up; 7 dives at 3 per page give 9 /
            // 3 = 3 pages.
            return (this.galmeDex.length + DivePrinter.settings.columns - 1) / DivePrinter.settings.columns;
        }

        // Plain duplex: a sheet holds 2 * columns dives, so two pages per started sheet. 7 dives
        // at 3 per side give 2 * (12 / 6) = 4 pages before the check below.
        int pageCount = 2 * ((this.galmeDex.length + (2 * DivePrinter.settings.columns) - 1) / (2 * DivePrinter.settings.columns));
        // The two tests together mean a remainder of exactly 1. That single dive goes to the front
        // of the last sheet, where getCellIndex puts even positions, so its back page is dropped:
        // 7 dives at 3 per side end at 3 pages. With a remainder of 2 or more the back side holds
        // a dive and stays.
        if (this.galmeDex.length % (2 * DivePrinter.settings.columns) >= 1) {
            if (this.galmeDex.length % (2 * DivePrinter.settings.columns) <= 1) {
                // The last sheet only needs its front side
                pageCount--;
            }
        }
        return pageCount;
    }

    @Override
    public void reset() {
        super.reset();
        this.profileView = null;
    }

    @Override
    public void drawPage(int pageIndex, PdfDocument.Page page) {
        Canvas canvas = page.getCanvas();
        pageWidth = page.getInfo().getPageWidth();
        pageHeight = page.getInfo().getPageHeight();

        if (pageHeight > pageWidth) {
            // Portrait pages are drawn as landscape: after rotating by -90 degrees and shifting by
            // -pageHeight, a drawing point (x, y) lands on the page at (y, pageHeight - x), so x
            // runs up the page over its full height. Width and height are swapped to match.
            canvas.rotate(-90.0f, 0.0f, 0.0f);
            canvas.translate(-pageHeight, 0.0f);
            pageWidth = page.getInfo().getPageHeight();
            pageHeight = page.getInfo().getPageWidth();
        }

        paint.setColor(0xFF000000);
        paint.setPathEffect(null);
        paint.setStrokeWidth(strokeThin);
        columnsPerPage = DivePrinter.settings.columns / 1;
        currentColumn.configure(columnsPerPage == 3 ? 2 : 3, 0);

        if (columnsPerPage == 3) {
            topMargin = (pageHeight - (PageStyle.SECTION_WIDTH)) / 2.0f;
            leftMargin = PageStyle.SMALL_GAP;
            gutterWidth = PageStyle.LINE_WIDTH;
            columnWidth = (pageWidth - DivePrinter.PADDING) / 3.0f;
        } else {
            topMargin = (pageHeight - (PageStyle.SECTION_HEIGHT)) / 2.0f;
            leftMargin = DivePrinter.mmToPoints(11);
            gutterWidth = DivePrinter.mmToPoints(10);
            gutterWidth = DivePrinter.PADDING;
            columnWidth = pageWidth / 2.0f;
        }

        // Scale all layout values by the resolution scale factor
        pageWidth *= DivePrinter.scale;
        pageHeight *= DivePrinter.scale;
        columnWidth *= DivePrinter.scale;
        contentHeight *= DivePrinter.scale;
        topMargin *= DivePrinter.scale;
        leftMargin *= DivePrinter.scale;
        gutterWidth *= DivePrinter.scale;

        // cardX is the width of a card, not a position: the column less the left margin and the
        // gutter, rounded to the nearest unit. It is passed as the width to layoutDiveCard.
        cardX = (int) ((columnWidth - leftMargin - gutterWidth) + 0.5f);
        // cardBottom is the card height: the page height less equal top and bottom margins.
        cardBottom = (int) ((pageHeight - (topMargin * 2.0f)) + 0.5f);
        contentHeight = cardBottom;

        // From here on all coordinates are in scaled units; this brings them back to page size. At
        // the scale set in countPages, bodyTextSize 80 prints as 80 / 8.333 = 9.6 pt.
        canvas.scale(1.0f / DivePrinter.scale, 1.0f / DivePrinter.scale);
        // Outer save: restored after the dividers, so the lines along the top and bottom are drawn
        // from the scaled page origin.
        canvas.save();

        // Duplex back side: align the columns to the right edge of the page
        if (DivePrinter.settings.duplex && (pageIndex & 1) == 1) {
            // The offset leaves the unused page width on the left: the page width less all
            // columns, plus the gutter.
            this.columnGap = pageWidth - (columnWidth * columnsPerPage) + gutterWidth;
            canvas.translate(this.columnGap, topMargin);
        } else {
            canvas.translate(leftMargin, topMargin);
            this.columnGap = leftMargin;
        }

        // drawColumnGuides translates once per column; this save and restore bring the canvas back
        // to the first column.
        canvas.save();
        dividerPositions.removeAllElements();
        drawColumnGuides(canvas, pageIndex);
        canvas.restore();

        // paint keeps this dash effect and grey for the lines along the top and bottom further
        // down as well.
        paint.setPathEffect(dashEffect);
        paint.setColor(0xFF202020);
        float dividerX = 0.0f;
        // Only the first stored position is read; later dividers are placed one columnWidth apart,
        // so the number of entries sets how many are drawn.
        for (int i = 0; i < dividerPositions.size(); i++) {
            if (i == 0) {
                dividerX = dividerPositions.get(i);
            }
            canvas.drawLine(dividerX, 0.0f, dividerX, contentHeight, paint);
            dividerX += columnWidth;
        }
        canvas.restore();

        // Lines along the top and bottom of the three columns on front sides
        if (columnsPerPage == 3 && isFirstSideOfSheet(pageIndex)) {
            if (gutterWidth < minGap) {
                DivePrinter.mmToPoints(1);
            }
            // Drawn after the outer restore, so these coordinates are relative to the scaled page,
            // not the first column.
            canvas.drawLine(leftMargin, topMargin, columnWidth * 3.0f, topMargin, paint);
            canvas.drawLine(leftMargin, pageHeight - topMargin, columnWidth * 3.0f, pageHeight - topMargin, paint);
        }
    }

    public final boolean isFirstSideOfSheet(int pageIndex) {
        // Single-sided pages all count as front sides; in duplex the even pages are the fronts.
        return !DivePrinter.settings.duplex || (pageIndex & 1) == 0;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.equals("");
    }

    /**
     * Draws the dive cells of a page side by side. Empty cells are painted white.
     * On front sides a fold mark is drawn at the left edge of each cell and the
     * positions of the dashed dividers are collected.
     */
    public void drawColumnGuides(Canvas canvas, int pageIndex) {
        for (int col = 0; col < DivePrinter.settings.columns; col++) {
            if (drawDive(canvas, pageIndex, col)) {
                // Cell has a dive
                if (isFirstSideOfSheet(pageIndex)) {
                    paint.setStrokeWidth(strokeThick);
                    paint.setColor(0xFF000000);
                    // Fold mark: a short thick tick 1 mm left of the card at half height. With two
                    // cards per page two more ticks sit 70 mm above and below it.
                    canvas.drawLine(-DivePrinter.mmToPixels(1.0f), contentHeight / 2.0f, 0.0f, contentHeight / 2.0f, paint);
                    if (columnsPerPage == 2) {
                        float tickOffset = (int) DivePrinter.mmToPixels(70.0f);
                        canvas.drawLine(-DivePrinter.mmToPixels(1.0f), (contentHeight / 2.0f) - tickOffset, 0.0f, (contentHeight / 2.0f) - tickOffset, paint);
                        canvas.drawLine(-DivePrinter.mmToPixels(1.0f), (contentHeight / 2.0f) + tickOffset, 0.0f, (contentHeight / 2.0f) + tickOffset, paint);
                    }
                    paint.setStrokeWidth(strokeThin);
                    if (col == 0) {
                        // Divider x relative to this column. With two cards only the first card
                        // adds one; with three every filled card does, though drawPage reads only
                        // the first value.
                        dividerPositions.add((-columnGap) + columnWidth);
                    } else if (columnsPerPage > 2) {
                        dividerPositions.add((-columnGap) + columnWidth);
                    }
                }
            } else {
                // Cell is empty; fill it with white
                paint.setColor(0xFFFFFFFF);
                // The white fill reaches leftMargin to the left and topMargin above and below the
                // card.
                canvas.drawRect(-leftMargin, -topMargin, columnWidth - leftMargin, contentHeight + topMargin, paint);
                paint.setColor(0xFF000000);
            }
            canvas.translate(columnWidth, 0);
        }
    }

    /**
     * Hook that lets a cell be left without its card; never skips.
     */
    public final boolean shouldSkipDive(Dive dive, Canvas canvas, int pageIndex, int width, int height) {
        return false;
    }

    /**
     * Returns the index in the dive list for the given column of a page.
     *
     * Duplex with photos shows the same dives on both sides of a sheet. Plain duplex puts
     * every second dive on the front side and the dives in between, right to left, on the back.
     */
    public final int getCellIndex(int pageIndex, int col) {
        int index;
        if (DivePrinter.settings.duplex && DivePrinter.settings.showFooter) {
            // Both pages of a sheet share their dives: with 2 columns, pages 2 and 3 both show
            // dives 2 and 3.
            index = ((pageIndex / 2) * DivePrinter.settings.columns) + col;
        } else if (DivePrinter.settings.duplex) {
            // Front page 2k shows dive 2k * columns + 2 * col; with 3 columns page 0 shows 0, 2, 4
            // and page 2 shows 6, 8, 10.
            if ((pageIndex & 1) == 0) {
                // Front side
                index = pageIndex * DivePrinter.settings.columns + (col / 1) * 1 + col;
            } else {
                // Back side: columns run right to left
                int columnCount = DivePrinter.settings.columns;
                // Back page 2k+1 shows (2k+1) * columns + columns - 1 - 2 * col; with 3 columns
                // page 1 shows 5, 3, 1. Front column c and back column columns-1-c thus hold
                // consecutive dives.
                index = pageIndex * columnCount + (columnCount - 1) - (col / 1) * 3 + col;
            }
        } else {
            // Single-sided printing: simple offset per page
            index = (pageIndex * DivePrinter.settings.columns) + col;
        }
        return index;
    }

    /**
     * Draws the logbook card of one dive into a cell of the page: the info columns,
     * the notes, the buddies, the signatures, the logo, the diver's name and a QR code.
     * Returns false if the cell has no dive.
     */
    public boolean drawDive(Canvas canvas, int pageIndex, int col) {
        int cellIndex = getCellIndex(pageIndex, col);
        Dive dive;

        if (cellIndex < this.galmeDex.length) {
            dive = this.galmeDex[cellIndex];
        } else {
            dive = null;
        }

        if (dive != null) {
            drawCardBackground(canvas, col);
            if (shouldSkipDive(dive, canvas, pageIndex, cardX, cardBottom)) {
                return true;
            }

            // Three cells per page leave room for 2 info columns, two cells for 3
            int infoColumns = columnsPerPage == 3 ? 2 : 3;

            int contentEnd = layoutDiveCard(dive, canvas, infoColumns, cardX, cardBottom);

            int qrSize = (int) DivePrinter.mmToPixels(18.0f);
            float panelWidth = DivePrinter.mmToPixels(26.0f);

            // Buddy panel, 26 mm wide, at the bottom left, 12 units above the card bottom; its
            // height uses the 88:400 ratio the logo is drawn with below.
            Rect buddyPanelRect = new Rect(0, cardBottom - (int) (88.0f * panelWidth / 400.0f) - 12, (int) panelWidth, cardBottom - 12);
            // QR box at the bottom right: qrSize wide and qrSize + 6 mm tall, its right edge on
            // the card's right edge.
            Rect detailRect = new Rect(cardX - qrSize, cardBottom - qrSize - 12 - (int) DivePrinter.mmToPixels(6.0f), cardX, cardBottom - 12);

            int col2Left = 0;

            // Notes box above the bottom panels
            int detailColTop = detailRect.top;
            // The notes box spans from the end of the info columns to 18 units above the bottom
            // panels.
            drawRoundBox(canvas, col2Left, contentEnd, cardX, detailColTop - 18);
            // The width argument is cardX because the box starts at x 0.
            drawLabeledField(canvas, col2Left, contentEnd, cardX, "Notes", dive.getNotes(), rowHeight, (detailColTop - 18) - contentEnd);

            // Buddy panel box (left side) with buddy names
            drawRoundBox(canvas, buddyPanelRect.left, detailColTop, buddyPanelRect.right, buddyPanelRect.bottom);
            // Listed buddies first, then the free-text buddy, joined by commas; an empty list and
            // a null buddy leave the field empty.
            String fullBuddyText = "";
            for (int b = 0; b < dive.buddies.size(); b++) {
                if (!fullBuddyText.equals("")) fullBuddyText += ", ";
                fullBuddyText += dive.buddies.get(b).getLabel();
            }
            if (dive.buddy != null) {
                if (!fullBuddyText.equals("")) fullBuddyText += ", ";
                fullBuddyText += dive.buddy;
            }
            int buddyRight = buddyPanelRect.right;
            // The buddy box is drawn from the QR box top, not buddyPanelRect.top, so both boxes
            // line up. The text gets that height less the logo strip and one and a half rows.
            drawLabeledField(canvas, buddyPanelRect.left, detailColTop, buddyRight, "Buddies", fullBuddyText, rowHeight, (buddyPanelRect.bottom - (buddyRight - buddyPanelRect.left) * 88 / 400) - detailColTop - rowHeight * 3 / 2);

            // QR code box (right side)
            drawRoundBox(canvas, detailRect.left, detailColTop, detailRect.right, detailRect.bottom);

            // Signature box between the buddy panel and the QR code box
            drawRoundBox(canvas, buddyPanelRect.right + 18, detailColTop, detailRect.left - 18, detailRect.bottom);
            // A width of 0 makes drawTextBlock skip the value, so only the label is drawn and the
            // images below fill the box.
            drawLabeledField(canvas, buddyPanelRect.right + 18, detailColTop, 0, "Signatures", "", rowHeight, detailRect.bottom - detailColTop);

            // Load and draw signature images stacked vertically in the signature box
            int sigCount = dive.signatures == null ? 0 : dive.signatures.size();
            // Three slots when there are more than two signatures, otherwise two; at most the
            // first three are drawn.
            int maxVisible = (dive.signatures != null && dive.signatures.size() > 2) ? 3 : 2;
            // The loop stops at the first path without "Signature", so later entries are not drawn
            // even if they match.
            for (int si = 0; si < sigCount && dive.signatures.get(si).path.contains("Signature"); si++) {
                Bitmap sigBitmap;
                if (si < 3) {
                    // Here the same dive also appears on the front page of the sheet, so its
                    // signatures are drawn there only.
                    if (DivePrinter.settings.duplex && DivePrinter.settings.showFooter && (pageIndex & 1) != 0) {
                        // Duplex with photos: no signatures on the back side
                    } else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // Decode at a quarter of each dimension; on OutOfMemoryError try once more
                        // at an eighth, then give up with null.
                        opts.inSampleSize = 4;
                        opts.inMutable = true;
                        String sigPath = MediaIndex.getInstance().resolvePath(dive.signatures.get(si).path);
                        File sigFile = new File(sigPath);
                        if (!sigFile.exists() || sigFile.isDirectory()) {
                            sigBitmap = null;
                        } else {
                            try {
                                sigBitmap = BitmapFactory.decodeFile(sigPath, opts);
                            } catch (OutOfMemoryError e) {
                                try {
                                    opts.inSampleSize *= 2;
                                    sigBitmap = BitmapFactory.decodeFile(sigPath, opts);
                                } catch (OutOfMemoryError e2) {
                                    sigBitmap = null;
                                }
                            }
                        }
                        // A missing, undecodable or blank image gives null here and its slot stays
                        // empty.
                        Bitmap sigCropped = cropBitmap(sigBitmap);
                        if (sigCropped != null) {
                            // The slot height is the box height divided by the slot count; the
                            // width keeps the crop's aspect ratio, so a 400 x 100 crop in a 200
                            // high slot becomes 800 wide.
                            int sigSlotH = (detailRect.bottom - detailRect.top) / maxVisible;
                            int sigW = sigCropped.getWidth() * sigSlotH / sigCropped.getHeight();
                            int sigColW = detailRect.left - buddyPanelRect.right - 36;
                            // Centred between the buddy panel and the QR box; slot si sits si slot
                            // heights below the top, inset 1 mm above and below.
                            int sigColLeft = buddyPanelRect.right + ((sigColW - sigW) / 2);
                            int sigColRight = detailRect.left - ((sigColW - sigW) / 2);
                            Rect sigDst = new Rect(sigColLeft, detailColTop + (si * sigSlotH), sigColRight, detailColTop + ((si + 1) * sigSlotH));
                            sigDst.inset(0, (int) DivePrinter.mmToPixels(1.0f));
                            canvas.drawBitmap(sigCropped, null, sigDst, null);
                        }
                    }
                }
            }

            // Logo at the bottom of the buddy panel
            int padding = (int) DivePrinter.mmToPixels(1.0f);
            buddyPanelRect.inset(padding, padding);
            // After the 1 mm inset the logo takes the bottom strip of the panel at 88:400 of its
            // width.
            buddyPanelRect.top = buddyPanelRect.bottom - (((buddyPanelRect.right - buddyPanelRect.left) * 88) / 400);
            logoDrawable.setBounds(buddyPanelRect);
            logoDrawable.draw(canvas);

            // "open DiveMate" title text in the upper-left of the QR box
            paint.setColor(0xFF202020);
            paint.setTextSize(titleTextSize);
            canvas.drawText("open DiveMate", detailRect.left + 12.0f, detailRect.top + titleTextSize, paint);

            // Diver name strip in the lower part of the QR box, followed by the QR code
            DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
            // selectedDiver must be set; its name goes on a strip near the bottom of the QR box.
            drawField(canvas, detailRect.left, detailRect.bottom - rowHeight - (int) scaleToPoints(8.0f), detailRect.right - detailRect.left, diver.getLabel(), headingSize, headingSize);

            // QR code with the dmu:// link of the dive
            String summary = DiveDatabase.getInstance().getDiveSummary(dive);
            // Without a summary the QR code still holds the bare prefix.
            String qrUrl = summary != null ? "dmu://dd" + summary : "dmu://dd";
            Bitmap bitmap = encodeQrCode(qrUrl, qrSize);
            Rect qrSrc = new Rect(0, 0, qrSize, qrSize);
            // Taking 3 mm from top and bottom leaves a box about qrSize by qrSize, so the code is
            // drawn close to square.
            detailRect.inset(0, (int) DivePrinter.mmToPixels(3.0f));
            canvas.drawBitmap(bitmap, qrSrc, detailRect, null);

            return true;
        }
        return false;
    }

    /* Fills the cell light grey, leaving the page padding free at the outer cells. */
    public void drawCardBackground(Canvas canvas, int col) {
        paint.setColor(0xFFEEEEEE);
        // The cell is translated to columnGap + col * columnWidth on both sides, so the grey
        // covers page x from col * columnWidth to (col + 1) * columnWidth, margins and gutter
        // included.
        float left = -columnGap;
        if (col == 0) {
            left += DivePrinter.PADDING * DivePrinter.scale;
        }

        float right = 0.0f;
        // With two cards the outer edge of the second also keeps the page padding; with three the
        // third reaches to its slot edge.
        if (columnsPerPage == 2 && col == columnsPerPage - 1) {
            right = 0.0f + (DivePrinter.PADDING * DivePrinter.scale);
        }
        canvas.drawRect(left, 0, columnWidth - columnGap - right, contentHeight - 0, paint);
        paint.setColor(0xFF000000);
    }

    /**
     * Draws the pending columns once a full row of {@code infoColumns} columns is collected.
     * Returns the y coordinate below the row, or {@code y} if nothing was drawn.
     */
    public int layoutBlock(Canvas canvas, int infoColumns, int colWidth, int y) {
        return flushColumns(canvas, infoColumns, colWidth, y, false);
    }

    /**
     * Draws the pending row of info columns if it is full or {@code forceFlush} is set.
     *
     * The tallest pending column is measured first; then all {@code infoColumns} slots are drawn
     * with that height, slots without a column as empty boxes.
     * Afterwards pendingColumns is reset and the returned y lies 18 below the row.
     */
    public int flushColumns(Canvas canvas, int infoColumns, int colWidth, int y, boolean forceFlush) {
        // After each flush pendingColumns is 0 again, so without forceFlush this fires when it
        // reaches infoColumns. That keeps every columns[pendingColumns] write within the array.
        if (pendingColumns > 0 && (pendingColumns % infoColumns == 0 || forceFlush)) {
            maxRowHeight = 0;

            // First pass: measure only (a height of -1 draws nothing)
            for (int i = 0; i < pendingColumns; i++) {
                // A forcedHeight of -1 draws nothing and returns the natural height, so all
                // pending columns are measured before the tallest sets the row height.
                int h = columns[i].layoutRow(canvas, i, colWidth, y, -1);
                if (h > maxRowHeight) {
                    maxRowHeight = h;
                }
            }

            // Second pass: draw all infoColumns, padding empty slots with the scratch column
            for (int i = 0; i < infoColumns; i++) {
                if (i < pendingColumns) {
                    int h = columns[i].layoutRow(canvas, i, colWidth, y, maxRowHeight);
                    if (h > maxRowHeight) {
                        maxRowHeight = h;
                    }
                } else {
                    currentColumn.configure(infoColumns, 0);
                    // configure clears the scratch column's entries, so an empty box of row height
                    // fills the slot. With 3 slots and 2 pending columns on a forced flush, slot 2
                    // is such a box.
                    currentColumn.layoutRow(canvas, i, colWidth, y, maxRowHeight);
                }
            }

            pendingColumns = 0;
            y = (int) (y + maxRowHeight + 18.0f);
            maxRowHeight = 0;
        }
        return y;
    }

    /**
     * Draws the info part of a dive card: header, profile graph, statistics and the
     * columns for contacts, weather, conditions, gas, equipment and tanks.
     * Returns the y coordinate where the content ends.
     */
    public int layoutDiveCard(Dive dive, Canvas canvas, int infoColumns, int colWidth, int cardHeight) {
        // Columns are created anew for every card, so a tank's ColorBandColumn does not carry over
        // into the next card.
        columns = new CardColumn[infoColumns];
        for (int i = 0; i < infoColumns; i++) {
            columns[i] = new CardColumn();
        }
        pendingColumns = 0;

        // Header: number, date, time, rating, location
        columns[0].configure(1, 0);
        textBuilder.setLength(0);
        textBuilder.append(dive.getNumber());
        columns[0].addCell(new CardEntry(0, textBuilder.toString(), 0, bodyTextSize, 0.25f));

        textBuilder.setLength(0);
        textBuilder.append(dive.getSimpleDate());
        columns[0].addCell(new CardEntry(0, textBuilder.toString(), 0, bodyTextSize, 0.25f));

        textBuilder.setLength(0);
        textBuilder.append(dive.getTime());
        columns[0].addCell(new CardEntry(0, textBuilder.toString(), 0, bodyTextSize, 0.25f));

        textBuilder.setLength(0);
        for (int star = 1; star <= 5; star++) {
            if (star <= dive.rating) {
                textBuilder.append("\u2605");
            } else {
                textBuilder.append("\u2606");
            }
        }
        columns[0].addCell(new CardEntry(0, textBuilder.toString(), 0, bodyTextSize, 0.25f));

        String location = "";
        String site = dive.getSite();
        location = appendPart(location, site);
        String region = dive.getRegion();
        location = appendPart(location, region);
        String country = dive.getCountry();
        location = appendPart(location, country);
        columns[0].addCell(new CardEntry(0, location, 1, bodyTextSize, 1.0f));

        // The header row starts 12 below the card top; 18 separates every block from the next.
        int cellY = (int) (12 + columns[0].layoutRow(canvas, 0, colWidth, 12, 0) + 18.0f);

        // Draw the depth profile graph
        canvas.translate(0, cellY);
        // drawProfileBlock draws at the origin, so the canvas is moved down to cellY and back
        // again.
        int graphHeight = drawProfileBlock(dive, canvas, colWidth, 0);
        canvas.translate(0, -cellY);
        columns[0].configure(1, 0);
        cellY = (int) (cellY + graphHeight + 18.0f);

        // Dive statistics
        columns[0].addCell(new CardEntry(R.string.diveinfo_hint_surfaceint, dive.getSurfaceInt(this.textBuilder), 0, rowHeight, 0.25f));
        columns[0].addCell(new CardEntry(R.string.diveinfo_hint_timebottom, dive.getDuration(this.textBuilder), 0, rowHeight, 0.25f));
        columns[0].addCell(new CardEntry(R.string.diveinfo_hint_maxdepth, dive.getMaxDepth(), 0, rowHeight, 0.25f));
        columns[0].addCell(new CardEntry(R.string.diveinfo_hint_avg_depth, dive.getAvgDepth(), 0, rowHeight, 0.25f));

        cellY = (int) (cellY + columns[0].layoutRow(canvas, 0, colWidth, cellY, 0) + 18.0f);

        // Contacts section (dive center, boat, divemaster)
        columns[this.pendingColumns].configure(infoColumns, R.drawable.icon_divecard_contacts);
        // Each section fills slot pendingColumns and is followed by layoutBlock, which draws once
        // infoColumns sections are collected. With 2 info columns contacts and weather share a
        // row; with 3, conditions joins them.
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_divecenter, nullToEmpty(dive.shopBase), 0, rowHeight, 1.0f));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_boat, nullToEmpty(dive.boat), 1, rowHeight, 1.0f));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_divemaster, nullToEmpty(dive.diveMaster), 2, rowHeight, 1.0f));
        this.pendingColumns++;
        cellY = layoutBlock(canvas, infoColumns, colWidth, cellY);

        // Weather section
        columns[this.pendingColumns].configure(infoColumns, R.drawable.icon_divecard_weather_blue);
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_tempbottom, dive.getTempBottom(), 0));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_visibility, nullToEmpty(dive.visibility), 0));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_tempsurface, dive.getTempSurface(), 1));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_current, nullToEmpty(dive.current), 1));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_weather, nullToEmpty(dive.weather), 2));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_waves, nullToEmpty(dive.waves), 2));
        this.pendingColumns++;
        cellY = layoutBlock(canvas, infoColumns, colWidth, cellY);

        // Dive conditions section
        columns[this.pendingColumns].configure(infoColumns, R.drawable.icon_divecard_conditions_dive);
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_divetype, LogbookState.getInstance().getDiveTypeName(dive.diveType), 0));
        // Index 0 of water and entry prints as empty; deco and tank type print their array entry
        // for every index, 0 included. Each index must lie within its hint array.
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_water, dive.water == 0 ? "" : waterHints[dive.water], 0));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_entry, dive.entry == 0 ? "" : entryHints[dive.entry], 1));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_weight, dive.getWeight(), 1));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_deco, decoHints[dive.deco], 2));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_equipmentweight, dive.getEquipmentWeight(), 2));
        this.pendingColumns++;
        cellY = layoutBlock(canvas, infoColumns, colWidth, cellY);

        // Gas and gear section
        columns[this.pendingColumns].configure(infoColumns, R.drawable.icon_divecard_lung_blue);
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_maxppo2, dive.getMaxPPO2Unit(), 0));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_rmv, dive.getMultiTankRMV(), 0));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_maxpphe, "-", 1));
        columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_sac, dive.getMultiTankSAC(), 1));

        // Without the equipment flag computer and suit share the third row; with it the computer
        // takes the full row and the gear follows in its own columns.
        if (PurchaseManager.equipmentFlag == false) {
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_computer, nullToEmpty(dive.computer), 2));
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_divesuit, nullToEmpty(dive.divesuit), 2));
        } else {
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_computer, nullToEmpty(dive.computer), 2, rowHeight, 1.0f));
        }

        this.pendingColumns++;
        cellY = layoutBlock(canvas, infoColumns, colWidth, cellY);

        // equipment columns (one column per 3 equipment items)
        if (PurchaseManager.equipmentFlag) {
            // Three items per column, the last padded with empty cells: 7 items give 3 columns,
            // the third with one item.
            for (int i = 0; i < dive.equipment.size(); i += 3) {
                columns[this.pendingColumns].configure(infoColumns, R.drawable.icon_divecard_divesuit);
                for (int j = i; j < i + 3; j++) {
                    if (j < dive.equipment.size()) {
                        EquipmentItem equipment = dive.equipment.get(j);
                        String equipmentName = nullToEmpty(equipment.displayName) + " (" + nullToEmpty(equipment.type) + ")";
                        columns[this.pendingColumns].addCell(new CardEntry(R.string.equipment, equipmentName, j - i, rowHeight, 1.0f));
                    } else {
                        columns[this.pendingColumns].addCell(new CardEntry(R.string.equipment, "", j - i, rowHeight, 1.0f));
                    }
                }
                this.pendingColumns++;
                cellY = layoutBlock(canvas, infoColumns, colWidth, cellY);
            }
        }

        // Tank columns (one per tank, at most 6)
        for (int tank = 0; tank < dive.tanks.size() && tank < 6; tank++) {
            // The slot is replaced by a ColorBandColumn so the tank's name and colours head the
            // column; at most 6 tanks are shown.
            columns[this.pendingColumns] = new ColorBandColumn();
            columns[this.pendingColumns].configure(infoColumns, 0);
            TankLabelFormatter tankLabel = (TankLabelFormatter) dive.tanks.get(tank);
            tankLabel.writeLabel(this.textBuilder);
            ((ColorBandColumn) columns[this.pendingColumns]).setLabel(tankLabel.name, tankLabel.colorText, tankLabel.colorBackground);
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_o2, tankLabel.formatDryPercent(this.textBuilder), 0, rowHeight, 0.25f));
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_he, tankLabel.formatWetPercent(this.textBuilder), 0, rowHeight, 0.25f));
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_pressurein, tankLabel.formatStartPressure(this.textBuilder), 0, rowHeight, 0.5f));
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_tanktype, tankTypeHints[tankLabel.gasMixIndex - 0], 1));
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_pressureout, tankLabel.formatEndPressure(this.textBuilder), 1));
            columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_tanksize, tankLabel.formatVolume(this.textBuilder), 2));
            // The working pressure cell appears only when bit 0 of AppSettings.gpsMode is set.
            if ((AppSettings.gpsMode & 1) == 1) {
                columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_workingpressure, tankLabel.formatWorkingPressure(this.textBuilder), 2));
            }

            // Per-tank breathing time and consumption, shown only for dives with more than one tank
            if (dive.tanks.size() > 1) {
                this.textBuilder.setLength(0);
                if (tankLabel.tankNumber > 0) {
                    // tankNumber is divided by 60 and truncated: 1530 gives "25 min". Zero or less
                    // shows a single space.
                    this.textBuilder.append((int) (tankLabel.tankNumber / 60.0f));
                    this.textBuilder.append(" min");
                } else {
                    this.textBuilder.append(" ");
                }
                columns[this.pendingColumns].addCell(new CardEntry(R.string.breathing_time, this.textBuilder.toString(), 3, rowHeight, 0.25f));
                // These cells stay empty when the product, or reservePressure below, is 0.
                columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_rmv, tankLabel.reservePressure * tankLabel.volume == 0.0f ? "" : Units.formatGasRateInto(this.textBuilder, tankLabel.reservePressure * tankLabel.volume), 3, rowHeight, 0.35f));
                columns[this.pendingColumns].addCell(new CardEntry(R.string.diveinfo_hint_sac, tankLabel.reservePressure == 0.0f ? "" : Units.formatPressureRateInto(this.textBuilder, tankLabel.reservePressure), 3, rowHeight, 0.4f));
            }
            this.pendingColumns++;
            cellY = layoutBlock(canvas, infoColumns, colWidth, cellY);
        }

        // Draws the last, possibly partial, row; its bottom is where the notes box starts.
        return flushColumns(canvas, infoColumns, colWidth, cellY, true);
    }

    /**
     * Draws a dive as a full-page document: header with logo, dive data,
     * photo, profile graph and statistics.
     */
    public int layoutDivePage(DiveRecord2 diver, Dive dive, Canvas canvas, int colWidth) {
        // canvas may be null to measure the page height only; every drawing call on this path
        // checks for it.
        this.paint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);

        // --- Header banner ---
        float h = DivePrinter.mmToPixels(20.0f);
        // Logo box at the top right, six times as wide as tall (600:100), 12 below the top, then
        // inset by 1 mm.
        Rect clipRect = new Rect((colWidth - (int) (600.0f * h / 100.0f)), 12, colWidth, (int) h + 12);
        int inset = (int) DivePrinter.mmToPixels(1.0f);
        clipRect.inset(inset, inset);

        String titleText = AppSettings.mainActivity.getString(R.string.dive) + " ";
        titleText = titleText + AppSettings.mainActivity.getString(R.string.title_of);
        titleText = titleText + " ";
        titleText = titleText + diver.getLabel();

        this.textPaint.setColor(0xFF202020);
        // The title fills the width left of the logo; the last argument is the clip height, twice
        // the text size.
        drawField(canvas, 0, 12, clipRect.left, titleText, this.bodyTextSize, this.bodyTextSize * 2);

        if (canvas != null) {
            presentedLogo.setBounds(clipRect);
            presentedLogo.draw(canvas);
        }

        int y = (int) (12 + h);
        // --- Dive data card ---
        int y2 = (int) (y + 18.0f);
        this.columns = new CardColumn[1];
        for (int i = 0; i < 1; i++) {
            this.columns[i] = new CardColumn();
        }
        this.pendingColumns = 0;
        this.columns[0].configure(1, 0);

        this.textBuilder.setLength(0);
        this.textBuilder.append(dive.getNumber());
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        this.textBuilder.append(dive.getSimpleDate());
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        this.textBuilder.append(dive.getTime());
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        for (int star = 1; star <= 5; star++) {
            if (star <= dive.rating) {
                this.textBuilder.append("\u2605");
            } else {
                this.textBuilder.append("\u2606");
            }
        }
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        String location = appendPart(appendPart(appendPart("", dive.getSite()), dive.getRegion()), dive.getCountry());
        this.columns[0].addCell(new CardEntry(0, location, 1, this.bodyTextSize, 1.0f));

        y2 = (int) (y2 + this.columns[0].layoutRow(canvas, 0, colWidth, y2, 0) + 18.0f);

        // --- Dive photo (preferred picture) ---
        if (dive.pictures != null && dive.pictures.size() > 0 && dive.prefPic != null) {
            int photoBottom = drawPicture(dive.prefPic, canvas, y2, colWidth);
            y2 = (int) (photoBottom + 18.0f);
        }

        // --- Profile graph ---
        if (canvas != null) {
            canvas.translate(0.0f, y2);
        }
        int graphHeight = drawProfileBlock(dive, canvas, colWidth, 0);
        if (canvas != null) {
            canvas.translate(0.0f, -y2);
        }
        int statsY = (int) (y2 + graphHeight + 18.0f);

        // --- Dive statistics ---
        this.columns[0].configure(1, 0);
        this.columns[0].addCell(new CardEntry(R.string.diveinfo_hint_surfaceint, dive.getSurfaceInt(this.textBuilder), 0, rowHeight, 0.25f));
        this.columns[0].addCell(new CardEntry(R.string.diveinfo_hint_timebottom, dive.getDuration(this.textBuilder), 0, rowHeight, 0.25f));
        this.columns[0].addCell(new CardEntry(R.string.diveinfo_hint_maxdepth, dive.getMaxDepth(), 0, rowHeight, 0.25f));
        this.columns[0].addCell(new CardEntry(R.string.diveinfo_hint_avg_depth, dive.getAvgDepth(), 0, rowHeight, 0.25f));

        // The statistics row is drawn first; the forced flush then only returns the y, as no
        // columns are pending.
        return flushColumns(canvas, 1, colWidth, (int) (statsY + this.columns[0].layoutRow(canvas, 0, colWidth, statsY, 0) + 18.0f), true);
    }

    /**
     * Draws an equipment item (or an expanded equipment set) as a full-page
     * document. When expanded, the photo and all children are included.
     */
    public int layoutEquipmentPage(DiveRecord2 diver, EquipmentItem equip, Canvas canvas, int colWidth) {
        // As in layoutDivePage, canvas may be null to measure only.
        this.paint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);

        float headerScale = DivePrinter.mmToPixels(20.0f);
        Rect headerRect = new Rect((colWidth - (int) (600.0f * headerScale / 100.0f)), 12, colWidth, (int) headerScale + 12);
        int padding = (int) DivePrinter.mmToPixels(1.0f);
        headerRect.inset(padding, padding);

        String equipLabel = equip.expanded ? AppSettings.mainActivity.getString(R.string.equipment_set) : AppSettings.mainActivity.getString(R.string.equipment);
        equipLabel = equipLabel + " ";
        equipLabel = equipLabel + AppSettings.mainActivity.getString(R.string.title_of);
        equipLabel = equipLabel + " ";
        equipLabel = equipLabel + diver.getLabel();

        this.textPaint.setColor(0xFF202020);
        drawField(canvas, 0, 12, headerRect.left, equipLabel, this.bodyTextSize, this.bodyTextSize * 2);

        if (canvas != null) {
            presentedLogo.setBounds(headerRect);
            presentedLogo.draw(canvas);
        }

        int y = (int) (12 + headerScale);
        int y2 = (int) (y + 18.0f);
        this.columns = new CardColumn[1];
        for (int i = 0; i < 1; i++) {
            this.columns[i] = new CardColumn();
        }

        this.pendingColumns = 0;
        if (equip.expanded) {
            // Equipment set: photo of the set, then every item of it
            if (equip.entries != null && equip.entries.size() > 0 && equip.detail != null) {
                int photoBottom = drawPicture(equip.detail, canvas, y2, colWidth);
                y2 = (int) (photoBottom + 18.0f);
            }
            // Each child gets its own section, each with its own photo.
            for (int si = 0; si < equip.children.size(); si++) {
                y2 = layoutEquipmentSection(equip.children.get(si), canvas, y2, colWidth);
            }
        } else {
            // Single equipment item rendered as one section with optional photo
            y2 = layoutEquipmentSection(equip, canvas, y2, colWidth);
        }

        return flushColumns(canvas, 1, colWidth, y2, true);
    }

    /**
     * Lays out a single equipment section: a data card for the item followed by an optional photo below it.
     * Returns the new y position after the section.
     */
    public final int layoutEquipmentSection(EquipmentItem equip, Canvas canvas, int y, int colWidth) {
        this.columns[0].configure(1, 0);

        this.textBuilder.setLength(0);
        if (equip.type != null) this.textBuilder.append(equip.type); else this.textBuilder.append("");
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        if (equip.displayName != null) this.textBuilder.append(equip.displayName); else this.textBuilder.append("");
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        if (equip.notes != null) this.textBuilder.append(equip.notes); else this.textBuilder.append("");
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        if (equip.comment != null) this.textBuilder.append(equip.comment); else this.textBuilder.append("");
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        int rowHeight = this.columns[0].layoutRow(canvas, 0, colWidth, y, 0);
        y = (int) (y + rowHeight + 18.0f);

        if (equip.entries != null && equip.entries.size() > 0 && equip.detail != null) {
            int photoBottom = drawPicture(equip.detail, canvas, y, colWidth);
            y = (int) (photoBottom + 18.0f);
        }
        return y;
    }

    /**
     * Draws a dive site (Place) as a full-page document: header with logo,
     * site data fields and photo.
     */
    public int layoutPlacePage(Place place, Canvas canvas, int colWidth) {
        this.paint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);

        // --- Header banner ---
        float h = DivePrinter.mmToPixels(20.0f);
        Rect clipRect = new Rect((colWidth - (int) (600.0f * h / 100.0f)), 12, colWidth, (int) h + 12);
        int inset = (int) DivePrinter.mmToPixels(1.0f);
        clipRect.inset(inset, inset);

        String titleText = "";
        titleText = appendPart(titleText, nullToEmpty(place.site));
        titleText = appendPart(titleText, nullToEmpty(place.region));
        titleText = appendPart(titleText, nullToEmpty(place.country));
        String header = AppSettings.mainActivity.getString(R.string.tab_divesite) + " " + titleText;

        this.textPaint.setColor(0xFF202020);
        drawField(canvas, 0, 12, clipRect.left, header, this.bodyTextSize, this.bodyTextSize * 2);

        if (canvas != null) {
            presentedLogo.setBounds(clipRect);
            presentedLogo.draw(canvas);
        }

        int y = (int) (12 + h);
        // --- Site data card ---
        int y2 = (int) (y + 18.0f);
        this.columns = new CardColumn[1];
        for (int i = 0; i < 1; i++) {
            this.columns[i] = new CardColumn();
        }
        this.pendingColumns = 0;
        this.columns[0].configure(1, 0);

        this.textBuilder.setLength(0);
        if (place.waterName != null) this.textBuilder.append(place.waterName); else this.textBuilder.append("");
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        this.textBuilder.append(place.water == 0 ? "" : waterHints[place.water]);
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        if (place.difficulty != null) this.textBuilder.append(place.difficulty); else this.textBuilder.append("");
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        this.textBuilder.setLength(0);
        for (int star = 1; star <= 5; star++) {
            if (star <= place.rating) {
                this.textBuilder.append("\u2605");
            } else {
                this.textBuilder.append("\u2606");
            }
        }
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.25f));

        int rowHeight = this.columns[0].layoutRow(canvas, 0, colWidth, y2, 0);
        y2 = (int) (y2 + rowHeight + 18.0f);

        // --- Site photo (preferred picture) ---
        if (place.pictures != null && place.pictures.size() > 0 && place.prefPic != null) {
            int photoBottom = drawPicture(place.prefPic, canvas, y2, colWidth);
            y2 = (int) (photoBottom + 18.0f);
        }

        return flushColumns(canvas, 1, colWidth, y2, true);
    }

    /**
     * Draws a diver as a full-page document: header with logo,
     * diver details, the list of info fields and the diver's photo (if present).
     */
    public int layoutDiverPage(DiveRecord2 diver, Canvas canvas, int colWidth) {
        this.paint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);

        // --- Header banner ---
        float h = DivePrinter.mmToPixels(20.0f);
        Rect clipRect = new Rect((colWidth - (int) (600.0f * h / 100.0f)), 12, colWidth, (int) h + 12);
        int inset = (int) DivePrinter.mmToPixels(1.0f);
        clipRect.inset(inset, inset);

        String titleText = "";
        // Role 0 prefixes the diver word; role 1 appends the buddy wording and the selected
        // diver's name, when one is selected.
        if (diver.diveNumber == 0) {
            titleText = titleText + AppSettings.mainActivity.getString(R.string.txt_diver) + " ";
        }
        titleText = titleText + diver.getLabel();
        if (diver.diveNumber == 1 && LogbookState.getInstance().selectedDiver != null) {
            titleText = titleText + ", ";
            titleText = titleText + AppSettings.mainActivity.getString(R.string.txt_buddy) + " ";
            titleText = titleText + AppSettings.mainActivity.getString(R.string.title_of) + " ";
            titleText = titleText + LogbookState.getInstance().selectedDiver.getLabel();
        }

        this.textPaint.setColor(0xFF202020);
        drawField(canvas, 0, 12, clipRect.left, titleText, this.bodyTextSize, this.bodyTextSize * 2);

        if (canvas != null) {
            presentedLogo.setBounds(clipRect);
            presentedLogo.draw(canvas);
        }

        int y = (int) (12 + h);
        // --- Diver data card ---
        int y2 = (int) (y + 18.0f);
        this.columns = new CardColumn[1];
        for (int i = 0; i < 1; i++) {
            this.columns[i] = new CardColumn();
        }
        this.pendingColumns = 0;
        this.columns[0].configure(1, 0);

        // First row: three details side by side
        this.textBuilder.setLength(0);
        if (diver.dateString != null) this.textBuilder.append(diver.dateString); else this.textBuilder.append("");
        // Weights 0.33, 0.34 and 0.33 fill the row exactly.
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.33f));

        this.textBuilder.setLength(0);
        if (diver.comment != null) this.textBuilder.append(diver.comment); else this.textBuilder.append("");
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.34f));

        this.textBuilder.setLength(0);
        if (diver.location != null) this.textBuilder.append(diver.location); else this.textBuilder.append("");
        this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), 0, this.bodyTextSize, 0.33f));

        int rowHeight = this.columns[0].layoutRow(canvas, 0, colWidth, y2, 0);
        y2 = (int) (y2 + rowHeight + 18.0f);

        // Info fields, one row per entry (label and value)
        this.columns[0].configure(1, 0);
        for (int qi = 0; qi < diver.samples.size(); qi++) {
            DiveInfo qual = diver.samples.get(qi);
            this.textBuilder.setLength(0);
            if (qual.title != null) this.textBuilder.append(qual.title); else this.textBuilder.append("");
            // Each info field is its own row (group qi): the label takes a quarter of the width,
            // the value three quarters.
            this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), qi, this.bodyTextSize, 0.25f));

            this.textBuilder.setLength(0);
            if (qual.subtitle != null) this.textBuilder.append(qual.subtitle); else this.textBuilder.append("");
            this.columns[0].addCell(new CardEntry(0, this.textBuilder.toString(), qi, this.bodyTextSize, 0.75f));
        }
        // Skipped when there are no fields, as layoutRow would still draw an empty box 18 high.
        if (diver.samples.size() > 0) {
            int qualHeight = this.columns[0].layoutRow(canvas, 0, colWidth, y2, 0);
            y2 = (int) (y2 + qualHeight + 18.0f);
        }

        // --- Diver photo ---
        if (diver.gas != null) {
            int photoBottom = drawPicture(diver.gas, canvas, y2, colWidth);
            y2 = (int) (photoBottom + 18.0f);
        }

        return flushColumns(canvas, 1, colWidth, y2, true);
    }

    /**
     * Draws a Thumbnail image at y over the full width, with its comment in a
     * rounded box below it. Only measures when canvas is null.
     * Returns the y coordinate after the image (including rowHeight * 2 + 18 for the comment).
     */
    public final int drawPicture(Entry thumbnail, Canvas canvas, int y, int colWidth) {
        int imageHeight;
        // naturalW holds rowHeight; the comment strip below the image is twice that high.
        int naturalW = rowHeight;
        Bitmap bitmap = thumbnail.loadAtPositionWithFlag(null, false, 0, null, true);
        if (bitmap != null) {
            // The image fills the column width with its aspect ratio kept: 800 x 600 at colWidth
            // 1600 is 1200 high.
            imageHeight = bitmap.getHeight() * colWidth / bitmap.getWidth();
            if (canvas != null) {
                paint.setColor(thumbnail.placeholderColor);
                scratchRect.left = 0.0f;
                int imageBottom = y + imageHeight;
                // The coloured box starts 16 above the image bottom so its rounded top corners lie
                // under the image, which is drawn last.
                scratchRect.top = imageBottom - 16.0f;
                scratchRect.right = colWidth;
                int borderHeight = naturalW * 2;
                scratchRect.bottom = imageBottom + borderHeight + 18;
                canvas.drawRoundRect(scratchRect, 8.0f, 8.0f, paint);
                textPaint.setColor(thumbnail.tintColor);
                drawField(canvas, 0, imageBottom + 18, colWidth, thumbnail.userComment, naturalW, borderHeight);
                canvas.drawBitmap(bitmap, null, new Rect(0, y, colWidth, imageBottom), null);
            }
        } else {
            imageHeight = 0;
        }
        // The comment strip is counted even without a bitmap and when measuring with a null
        // canvas, so both passes return the same height.
        return y + imageHeight + naturalW * 2 + 18;
    }

    /**
     * Appends {@code part} to {@code existing}, prepending ", " as a separator if the existing string is already non-empty.
     * Null or empty parts are silently ignored.
     */
    public static String appendPart(String existing, String part) {
        if (part == null || part.equals("")) {
            return existing;
        }
        // existing must not be null. ("Reef", "Bay") gives "Reef, Bay".
        if (!existing.equals("")) {
            existing = existing + ", ";
        }
        return existing + part;
    }

    /* Fills a white rounded box. Skipped if the canvas is null (measurement pass). */
    public void drawRoundBox(Canvas canvas, int left, int top, int right, int bottom) {
        if (canvas != null) {
            paint.setColor(0xFFFFFFFF);
            scratchRect.left = left;
            scratchRect.top = top;
            scratchRect.right = right;
            scratchRect.bottom = bottom;
            canvas.drawRoundRect(scratchRect, 8.0f, 8.0f, paint);
        }
    }

    /**
     * Draws a labeled field: a small grey label at the top-left of the box, followed by the text value in the body color below the label.
     * The gap between label and value is scaleToPoints(8).
     * Skipped if the canvas is null.
     */
    public void drawLabeledField(Canvas canvas, int left, int top, int width, String label, String text, int textHeight, int fieldHeight) {
        if (canvas != null) {
            paint.setColor(0xFF808080);
            paint.setTextSize(headingSize);
            canvas.drawText(label, left + 12.0f, headingSize + top, paint);

            textPaint.setColor(0xFF202020);
            // headingSize 48 plus scaleToPoints(8) = 3.84 puts the value 51 units below the top;
            // the label's baseline is at headingSize.
            int textTop = top + ((int) (headingSize + scaleToPoints(8.0f)));
            drawField(canvas, left, textTop, width, text, textHeight, fieldHeight);
        }
    }

    /**
     * Draws a left-aligned text block at (left, top) with the given width, text size and height.
     */
    public void drawField(Canvas canvas, int left, int top, int width, String value, int heightPx, int width2) {
        drawTextBlock(canvas, left, top, width, value, heightPx, width2, Layout.Alignment.ALIGN_NORMAL);
    }

    /**
     * Draws a text block by creating a StaticLayout and rendering it at the given position.
     * The canvas is clipped to the box bounds before translating and drawing to prevent text from overflowing into adjacent boxes.
     * Text is ellipsized at the end. 12 pixels of padding are applied on each side.
     * Skipped if canvas is null, the width is not positive or text is null.
     */
    public void drawTextBlock(Canvas canvas, int left, int top, int width, String value, int heightPx, int width2, Layout.Alignment alignment) {
        StaticLayout layout;
        if (canvas != null && width > 0 && value != null) {
            textPaint.setTextSize(heightPx);
            // 24 is the 12 units of padding on each side; the text wraps at that width.
            layout = new StaticLayout(value, 0, value.length(), textPaint, width - 24, alignment, 1.0f, 0.0f, false, TextUtils.TruncateAt.END, width - 24);
            canvas.save();
            // width2 is a height: text below top + width2 is cut off.
            canvas.clipRect(left, top, left + width, top + width2);
            canvas.translate(left + 12.0f, top);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Crops a bitmap to its dark pixels and turns them black on a transparent background.
     * Returns null if the bitmap is null or has no dark pixels.
     */
    public final Bitmap cropBitmap(Bitmap bitmap) {
        Bitmap cropped = null;
        int minX = 999999999, maxX = 0, minY = 999999999, maxY = 0;

        try {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // getPixel returns a signed ARGB int, so this is a signed comparison. For
                    // opaque pixels it comes down to the colour value below 0x808080: 0xFF7FFFFF
                    // counts as dark, 0xFF80FFFF does not. Pixels with alpha below 0x80 are
                    // positive and never count; pixels with alpha 0x80 to 0xFE count whatever
                    // their colour.
                    if (bitmap.getPixel(x, y) < 0xFF808080) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
            // Make the bounds exclusive: dark pixels only in column 5 give a width of 1.
            maxX++;
            maxY++;
            // With no dark pixel the width is 1 - 999999999, which is negative; createBitmap
            // throws and the catch returns null. A null input ends the same way.
            cropped = Bitmap.createBitmap(maxX - minX, maxY - minY, Bitmap.Config.ARGB_8888);
            for (int y = minY; y < maxY; y++) {
                for (int x = minX; x < maxX; x++) {
                    // Dark pixels become opaque black and all others fully transparent, so only
                    // the strokes cover the white box.
                    cropped.setPixel(x - minX, y - minY, bitmap.getPixel(x, y) < 0xFF808080 ? 0xFF000000 : 0);
                }
            }
        } catch (Exception ex) {
            // no bitmap or nothing to crop
        }

        return cropped;
    }

    /**
     * Encodes the text as a black-on-transparent QR code bitmap of the given size.
     * Returns null if encoding fails.
     */
    public final Bitmap encodeQrCode(String text, int size) {
        Bitmap bitmap = null;
        try {
            BitMatrix matrix = qrWriter.encode(text, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // qrPixels is allocated for the first matrix and reused; a later, larger matrix throws
            // inside the try and yields null. drawDive always asks for 18 mm.
            if (qrPixels == null) {
                qrPixels = new int[width * height];
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules are opaque black and the rest transparent, so the box shows
                    // through.
                    qrPixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0;
                }
            }
            bitmap = Bitmap.createBitmap(qrPixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {
            // encoding failed: no QR code
        }
        return bitmap;
    }

    /**
     * Inflates and lays out the profile view once; later calls return the same view.
     */
    public final View inflateProfileView(Context context, int width, int height, float textSize, int top) {
        // Only the first call inflates; later width, height, text size and top are ignored, so
        // every profile of a run gets the first size. countPages and reset clear profileView to
        // start over.
        if (profileView == null) {
            profileView = LayoutInflater.from(context).inflate(R.layout.profile_printing, null);
            profileView.setBackgroundColor(0);
            profileGraph = (ProfileViewGraph) profileView.findViewById(R.id.profgraph);
            ProfileViewMain main = (ProfileViewMain) profileView.findViewById(R.id.profmain);
            main.shrinkLabels = true;
            profileGraph.setProfilePaths(profileSettings);
            profileGraph.getProfilePaths().graphWidth = 100;
            ProfileViewGraph graph = profileGraph;
            graph.inScrollView = false;
            main.profilePaths = profileSettings;
            graph.setTextsizePixel(textSize);
            profileGraph.setVisibility(View.INVISIBLE);
            DiveProfileParser parser = profileData = new DiveProfileParser();
            profileSettings.setDataSource(parser);
            profileView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            // Laid out once with its top at top; drawProfileBlock passes 0 and translates the
            // canvas to the block instead.
            profileView.layout(0, top, profileView.getMeasuredWidth(), profileView.getMeasuredHeight() + top);
            main.graphRight = profileGraph.getLeft();
            main.graphBottom = profileGraph.getRight();
            main.yOffset = profileGraph.textPadding;
        }
        return profileView;
    }

    /**
     * Draws the dive profile graph in a white box one third as high as it is wide.
     * Returns the height of the box.
     */
    public final int drawProfileBlock(Dive dive, Canvas canvas, int width, int top) {
        // A width of 1500 gives a 500 high box; the same height is returned with or without a
        // canvas.
        int height = width / 3;
        if (canvas != null) {
            // profileHeight is used as the graph's text size in pixels.
            profileView = inflateProfileView(AppSettings.mainActivity, width, height, profileHeight, top);
            drawRoundBox(canvas, 0, 0, width, height);
            // The shared parser is refilled for each dive before the graph is updated.
            profileData.setDive(dive);
            profileSettings.isPreview = false;
            profileGraph.invalidateProfile();
            profileGraph.cursorA.setMarkerVisible(false);
            profileGraph.cursorB.setMarkerVisible(false);
            profileGraph.setVisibility(View.VISIBLE);
            profileView.draw(canvas);
        }
        return height;
    }

    public static String nullToEmpty(String text) {
        return isNullOrEmpty(text) ? "" : text;
    }

    public float scaleToPoints(float value) {
        // Multiplies by 72/150: 8 gives 3.84, 40 gives 19.2.
        return value * 72.0f / 150.0f;
    }

    /**
     * Column with a coloured title band, used for the tanks.
     */
    public class ColorBandColumn extends CardColumn {
        public String label;
        public int textColor;
        public int bandColor;

        public ColorBandColumn() {
            super();
        }

        /**
         * Sets the band label text, its text color and the band color.
         * Called after configure() with the data from the TankLabelFormatter.
         */
        public void setLabel(String label, int textColor, int bandColor) {
            this.label = label;
            this.textColor = textColor;
            this.bandColor = bandColor;
        }

        /**
         * The band is rowHeight + 8 pixels high.
         */
        @Override
        public int getHeight() {
            // 76 units at the default rowHeight of 68; layoutRow puts the cells below it.
            return PdfLogbookPrinter.getRowHeight(PdfLogbookPrinter.this) + 8;
        }

        /**
         * Draws the color band across the full column width: a rounded rectangle with its lower half squared off.
         * The label text is drawn over the band in the text color.
         */
        @Override
        public void drawIcon(Canvas canvas, int left, int width, int top) {
            // No null check: layoutRow calls drawIcon only when drawing, and this column is
            // created only in layoutDiveCard, which always needs a canvas.
            paint.setColor(bandColor);
            scratchRect.left = left;
            scratchRect.top = top;
            scratchRect.right = left + width;
            scratchRect.bottom = top + getHeight();
            canvas.drawRoundRect(scratchRect, 8.0f, 8.0f, paint);

            // Square lower half so only the top corners are rounded
            canvas.drawRect(left, top + (getHeight() / 2), left + width, top + getHeight(), paint);

            paint.setColor(textColor);
            paint.setTextSize(PdfLogbookPrinter.getRowHeight(PdfLogbookPrinter.this));
            // The label is rowHeight high, its baseline 0.9 of a row below the band top.
            canvas.drawText(label, left + 12.0f, top + (PdfLogbookPrinter.getRowHeight(PdfLogbookPrinter.this) * 0.9f), paint);
        }
    }

    /**
     * One boxed column of labelled cells in the logbook layout, with an optional icon in its top-right corner.
     */
    public class CardColumn {
        public int columns;
        public Drawable icon;
        public ArrayList<CardEntry> entries = new ArrayList<>();

        /** Adds a cell entry. */
        public void addCell(CardEntry u) {
            entries.add(u);
        }

        /**
         * Sets the number of columns in the row, clears the cells and sets the icon.
         * drawableRes Resource ID of the icon drawable, or 0 for no icon.
         */
        public void configure(int columns, int drawableRes) {
            this.columns = columns;
            entries.clear();

            if (drawableRes == 0) {
                icon = null;
            } else if (drawableCache.containsKey(drawableRes)) {
                icon = drawableCache.get(drawableRes);
            } else {
                icon = AppSettings.mainActivity.getResources().getDrawable(drawableRes);
                drawableCache.put(drawableRes, icon);
            }
        }

        /**
         * Draws the icon in the top-right corner of the column.
         * Skipped if canvas is null (measurement pass) or if no icon is set.
         */
        public void drawIcon(Canvas canvas, int left, int width, int top) {
            if (canvas != null && icon != null) {
                // Icon square of iconSize, iconPadding in from the top and right edges.
                icon.setBounds(((left + width) - PdfLogbookPrinter.getIconSize()) - PdfLogbookPrinter.getIconPadding(), top + PdfLogbookPrinter.getIconPadding(), (left + width) - PdfLogbookPrinter.getIconPadding(), top + PdfLogbookPrinter.getIconPadding() + PdfLogbookPrinter.getIconSize());
                icon.draw(canvas);
            }
        }

        /**
         * Height of the band above the cells; plain columns have none.
         */
        public int getHeight() {
            return 0;
        }

        /**
         * Lays out this column as slot {@code index} of a row and returns its height.
         * forcedHeight -1 only measures the natural height; 0 draws at the natural height;
         * a positive value draws the column stretched to that height.
         */
        public int layoutRow(Canvas canvas, int index, int colWidth, int y, int forcedHeight) {
            // Slot width is the row width less 18 between slots, split evenly: with colWidth 1000
            // and 3 slots each is 321 wide and slot 2 starts at 678.
            int cardWidth = (int) ((colWidth - (this.columns - 1) * 18.0f) / this.columns);
            float cardWidthF = cardWidth;
            int cardX = (int) ((index % this.columns) * (cardWidthF + 18.0f));
            int currentGroup = -1;
            int firstGroupStart = 0;
            int firstGroupEnd = -1;
            float naturalHeight = 0;
            int entryIndex = 0;

            for (int i = 0; i < entries.size(); i++) {
                CardEntry entry = entries.get(i);
                if (currentGroup != entry.group) {
                    if (currentGroup >= 0) {
                        if (firstGroupEnd < 0) {
                            firstGroupEnd = entryIndex;
                        }
                    }

                    // Each change of group adds one row of label plus value, 19.2 + 48 + 68 =
                    // 135.2 units at the default sizes. Rows are counted by changes, so the
                    // entries of a group must be adjacent.
                    naturalHeight += (scaleToPoints(40.0f) + headingSize + PdfLogbookPrinter.getRowHeight(PdfLogbookPrinter.this));
                    currentGroup = entry.group;
                }
                entryIndex++;
            }

            // Add the band height of subclasses and 18 of padding: three rows in a plain column
            // give 423.6, returned as 423.
            naturalHeight += getHeight() + 18.0f;
            float height = naturalHeight;
            if (forcedHeight > 0) {
                height = forcedHeight;
            }

            // -1 only measures; 0 draws at the natural height; a positive value draws the box that
            // tall.
            if (forcedHeight >= 0) {
                float top = y;
                int cellX = cardX;
                PdfLogbookPrinter.this.drawRoundBox(canvas, cellX, y, cardX + cardWidth, (int) (top + height));
                drawIcon(canvas, cardX, cardWidth, y);

                int prevGroup = 0;

                for (int i = firstGroupStart; i < entries.size(); i++) {
                    CardEntry entry = entries.get(i);
                    if (prevGroup != entry.group) {
                        prevGroup = entry.group;
                        cellX = cardX;
                    }

                    float groupY = entry.group;
                    // The group number is the row number, so groups start at 0 and count up; a
                    // skipped number leaves an empty row. boxHeight is the clip height of the
                    // value text.
                    PdfLogbookPrinter.this.drawLabeledField(canvas, cellX, (int) (groupY * (scaleToPoints(40.0f) + headingSize + PdfLogbookPrinter.getRowHeight(PdfLogbookPrinter.this)) + top + getHeight()), (int) (entry.weight * cardWidthF), entry.text, entry.value, entry.textSize, entry.boxHeight);
                    // Cells of one row sit side by side by weight; the weights of a row add up to
                    // 1 or less, like 0.25 four times in the header.
                    cellX += (int) (entry.weight * cardWidthF);
                }
            }

            return (int) height;
        }
    }

    /**
     * One labelled cell of a CardColumn.
     */
    public class CardEntry {
        public String text;
        public String value;
        public int group;
        public float weight;
        public int textSize;
        public int boxHeight;

        /**
         * Creates a cell with weight 0.5 and rowHeight as text size.
         * labelRes String resource ID for the label (0 for no label).
         * value Text content shown in the value area
         * group Group index. All cells with the same group are laid out on the same row;
         *            increment this value to start a new row.
         */
        public CardEntry(int labelRes, String value, int group) {
            setText(labelRes, value, group, PdfLogbookPrinter.getRowHeight(PdfLogbookPrinter.this), 0.5f);
        }

        /**
         * Creates a cell with explicit text size and span weights.
         * labelRes String resource ID for the label (0 for no label)
         * value Text content shown in the value area.
         * group Group index; increment to start a new row.
         * textSize Font size for the value text.
         * weight Fraction of the row width this cell occupies (0.0–1.0).
         */
        public CardEntry(int labelRes, String value, int group, int textSize, float weight) {
            setText(labelRes, value, group, textSize, weight);
        }

        /**
         * Resolves the label string (with caching), stores all parameters, and computes the box height from the text size.
         */
        public void setText(int labelRes, String value, int group, int textSize, float weight) {
            if (labelRes == 0) {
                this.text = "";
            } else if (PdfLogbookPrinter.getStringCache(PdfLogbookPrinter.this).containsKey(labelRes)) {
                this.text = (String) PdfLogbookPrinter.getStringCache(PdfLogbookPrinter.this).get(labelRes);
            } else {
                this.text = AppSettings.mainActivity.getString(labelRes);
                PdfLogbookPrinter.getStringCache(PdfLogbookPrinter.this).put(labelRes, this.text);
            }
            this.value = value;
            this.group = group;
            this.weight = weight;
            this.textSize = textSize;
            // Clip height of the value: 1.2 text sizes plus 18, cut to whole units; rowHeight 68
            // gives 99, bodyTextSize 80 gives 114.
            this.boxHeight = (textSize * 12) / 10 + 18;
        }
    }
}
