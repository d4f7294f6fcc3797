/*
 * Drives Android printing of a logbook as a PDF. print2 copies the selected dives into galmeDex
 * and hands the adapter to the print framework, which then calls onLayout, onWrite and onFinish in
 * turn. onLayout opens a fresh PrintedPdfDocument and asks countPages for the page count. onWrite
 * draws each requested page through drawPage, and onFinish closes the document and clears the dive
 * lists. countPages, getFileName and drawPage return -1, null or nothing here (GalmeDexPage
 * overrides the first two), and settings is one static object shared by every printer.
 */
package app.fenvetix.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import app.dive.DiveComparator;
import app.dive.DiveRecord;
import app.dive.LogbookState;
import app.dialogs.ActionModeManager;

import com.brilalix.divemateusb.Dive;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeSet;

public class DivePrinter {

    public Dive[] galmeDex;
	public TreeSet<Dive> sortedDives;
	
	public PrintedPdfDocument pdfDocument;

	/**
	 * One static settings object is shared by all printers: columns defaults to 3 and duplex is
	 * off.
	 */
	static public PrintSettings settings = new PrintSettings();

    public static class PrintSettings {
        public int index = 0;
        public int columns = 3;
        public boolean duplex = false;
        public boolean showHeader = false;
        public boolean showFooter = false;
    }

    public Activity activity;

	/**
	 * Points are 1/72 inch, so 6 mm gives 6 * 72 / 25.4 ≈ 17.0 points.
	 */
	public static final float MARGIN = mmToPoints(6.0f); 	// ~1/4 "
	public static final float PADDING = mmToPoints(8.484f);

    /**
     * This version returns -1, which makes onLayout fail with "Page count calculation failed."
     */
    public int countPages(PrintAttributes constraints) {
        return -1;
    }

    public String getFileName(){
        return null;
    }

    /**
     * With scale at 8.333333, 72 * scale is about 600, so the result is pixels at 600 dpi: 25.4 mm
     * gives about 600. scale is read at call time.
     */
    public static float mmToPixels(float mm) {
		return scale * 72 * mm / 25.4f;
	}
	
	/**
	 * Filled by onLayout with the minimum margins of the chosen print attributes.
	 */
	public PrintAttributes.Margins margins;
	
	public android.print.PrintDocumentAdapter adapter = new android.print.PrintDocumentAdapter() {
		// Set in onLayout and used in onWrite to clamp page ranges to pages that exist.
		private int pageCount;

		@Override
		public void onFinish() {
			if (pdfDocument != null) {
				pdfDocument.close();
			}
			pdfDocument = null;
			// Once the lists are cleared, a later print needs loadSelectedDives again, which
			// print2 does.
			reset();
			ActionModeManager.getInstance().finishActionMode();
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			// The media size, turned landscape, must be at least 10629 by 7559 thousandths of an
			// inch; A4 landscape, 11690 by 8270, passes.
			if (newAttributes.getMediaSize().asLandscape().getWidthMils() >= 10629 && newAttributes.getMediaSize().asLandscape().getHeightMils() >= 7559) {
				margins = newAttributes.getMinMargins();
				// onLayout can run again when print options change, so the previous document is
				// closed before a new one replaces it.
				if (pdfDocument != null) {
					pdfDocument.close();
				}
				pdfDocument = new PrintedPdfDocument(activity, newAttributes);
				int pages = countPages(newAttributes);
				pageCount = pages;
				if (pages > 0) {
					// The true flag tells the framework the layout changed, so it asks for a new
					// write.
					PrintDocumentInfo info = new PrintDocumentInfo.Builder(getFileName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build();
					callback.onLayoutFinished(info, true);
				} else {
					callback.onLayoutFailed("Page count calculation failed.");
				}
			} else {
				callback.onLayoutFailed("Page size unsupported");
			}
		}

		@Override
		public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
			for (int i = 0; pdfDocument != null && i < pageRanges.length; i++) {
				// The end is clamped to pageCount - 1 because a range may reach past the document,
				// as PageRange.ALL_PAGES does with end Integer.MAX_VALUE; with pageCount 4 it
				// draws pages 0 to 3.
				for (int j = pageRanges[i].getStart(); j <= Math.min(pageRanges[i].getEnd(), pageCount - 1); j++) {
					// The page is started before the cancel check, so a cancel closes the whole
					// document with that page still open.
					PdfDocument.Page page = pdfDocument.startPage(j);
					// check for cancellation
					if (cancellationSignal.isCanceled()) {
						callback.onWriteCancelled();
						try {
							pdfDocument.close();
						} catch (Exception e) /* Nothing to do*/ {
						}
						pdfDocument = null;
						return;
					}
					drawPage(j, page);
					pdfDocument.finishPage(page);
				}
			}
			try {
				pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
			} catch (IOException e) {
				callback.onWriteFailed(e.toString());
				return;
			} finally {
			}
			// Reports the requested ranges as written, even where they were clamped.
			callback.onWriteFinished(pageRanges);
		}

		@Override
		public void onStart() {
		}
	};

	public void drawPage(int j, PdfDocument.Page page) {
	}

	public static float scale = 8.333333f;
	public static float mmToPoints(int _mm) {
		float mm = (float) _mm;
		return mm * 72 / 25.4f;
	}
	public static float mmToPoints(float mm) {
		return mm * 72 / 25.4f;
	}

    public void print2(Activity activity) {
        this.activity = activity;
        // A4 landscape, with margins converted from points to thousandths of an inch (17.0 * 1000
        // / 72 ≈ 236 on each side), colour, and 600 by 600 dpi.
        PrintAttributes.Builder builder = new PrintAttributes.Builder().
            setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).
            setMinMargins(new PrintAttributes.Margins((int) (MARGIN * 1000 / 72), (int) (MARGIN * 1000 / 72), (int) (MARGIN * 1000 / 72), (int) (MARGIN * 1000 / 72))).
            setColorMode(PrintAttributes.COLOR_MODE_COLOR).
            setResolution(new PrintAttributes.Resolution("DM_RES1", "DM_RES", 600, 600));

        // setDuplexMode exists only from API 23, so on older devices the attributes carry no
        // duplex mode.
        if (Build.VERSION.SDK_INT >= 23) {
            builder.setDuplexMode(settings.duplex?(PrintAttributes.DUPLEX_MODE_SHORT_EDGE):(PrintAttributes.DUPLEX_MODE_NONE));
        }

        PrintAttributes attributes = builder.build();
        // Must come before print, because onLayout calls countPages on galmeDex.
        loadSelectedDives();
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        printManager.print("DiveMate Document", adapter, attributes);
    }

    /**
     * The TreeSet orders the selected dives by DiveComparator(1) and keeps only one of any dives
     * that compare equal; galmeDex receives them in that order.
     */
    public void loadSelectedDives() {
        sortedDives.clear();
        for (int i = 0; i < LogbookState.getInstance().getActiveGalmeDex().getDiveCount(); i++) {
            Dive dive2 = LogbookState.getInstance().getActiveGalmeDex().getDive(i);
            if (dive2 != null && dive2.selected) {
                sortedDives.add(dive2);
            }
        }
        galmeDex = sortedDives.toArray(new Dive[sortedDives.size()]);
    }

    public void reset() {
        sortedDives.clear();
        // galmeDex stays null until loadSelectedDives runs again.
        galmeDex = null;
    }

	// constructor/initialization
	{
        // The initializer runs before each constructor body, so sortedDives exists for every
        // subclass instance too.
        sortedDives = new TreeSet<Dive>(new DiveComparator(1));
	}
}
