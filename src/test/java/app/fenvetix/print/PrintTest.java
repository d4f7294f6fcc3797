package app.fenvetix.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.Spinner;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import app.dialogs.ActionModeManager;
import app.dialogs.PrintPdfDialog;
import app.dive.GalmeDex;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.p1.ProfileDives;

/** The PDF logbook of the selected dives, through the print framework; behind its purchase. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest extends AppTestBase {

    /** The store's unlock of the data pack is kept in a static flag: the next test starts unpaid again. */
    @After
    public void storeForgetsThePurchase() {
        PurchaseManager.dataFlag = false;
    }

    PrintDocumentInfo info;

    /** The action mode's PDF item, the logbook type (0 dive cards, 1 list) and the dialog's print button. */
    void print(int type) {
        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(R.string.menu_pdf_logbook));
        idle();
        PrintPdfDialog dlg = (PrintPdfDialog) activity.getSupportFragmentManager().findFragmentByTag("PrintFragment");
        ((Spinner) dlg.getDialog().findViewById(R.id.pdf_logbook_type)).setSelection(type);
        idle();
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static PrintAttributes a4Landscape() {
        return new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                .setMinMargins(new PrintAttributes.Margins(236, 236, 236, 236))
                .setResolution(new PrintAttributes.Resolution("DM_RES1", "DM_RES", 600, 600)).build();
    }

    /**
     * What the print spooler does with the adapter: lay out for A4 landscape, then have each page drawn. Robolectric
     * has no PDF writer (PdfDocument's natives), so each page the adapter writes is drawn on a bitmap of the page's size.
     * Returns the share of non-white pixels in each third of each page.
     */
    float[][] spool(DivePrinter printer) throws Exception {
        PrintDocumentAdapter adapter = printer.adapter;
        adapter.onStart();
        adapter.onLayout(null, a4Landscape(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                info = i;
            }
        }, null);
        assertNotNull("layout", info);
        int w = printer.pdfDocument.getPageWidth(), h = printer.pdfDocument.getPageHeight();
        Constructor<PdfDocument.Page> newPage = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        newPage.setAccessible(true);
        float[][] ink = new float[info.getPageCount()][3];
        for (int j = 0; j < info.getPageCount(); j++) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            printer.drawPage(j, newPage.newInstance(new Canvas(bitmap), new PdfDocument.PageInfo.Builder(w, h, j).create()));
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++)
                if (pixels[i] != Color.WHITE) ink[j][(i % w) * 3 / w] += 3f / (w * h);
        }
        adapter.onFinish();
        return ink;
    }

    @Test
    public void theSelectedDivesArePrintedAsDiveCardsOnceThePrintingPackIsBought() throws Exception {
        start();
        ProfileDives.seed(3);
        idle();
        GalmeDex dex = LogbookState.getInstance().galmeDex;
        for (int i = 0; i < 3; i++) ProfileDives.select(dex.getDive(i));
        print(0);
        // unpaid: the extension-pack notice, and nothing goes to the printer
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"));
        assertNull(PageStyle.getInstance().galmeDex);

        PurchaseManager.getInstance().premium = true; // test code only: the pack bought
        print(0);
        DivePrinter printer = PageStyle.getInstance();
        assertEquals(3, printer.galmeDex.length);
        float[][] ink = spool(printer);
        // three cards a side, printed on both sides: dives 1 and 3 on the front, 2 on the back at the right
        assertEquals("Logbook_Anna_Berg_No1-3_3ds.pdf", info.getName());
        assertEquals(2, info.getPageCount());
        boolean[][] cards = {{true, true, false}, {false, false, true}};
        for (int j = 0; j < 2; j++)
            for (int c = 0; c < 3; c++)
                assertTrue("page " + j + " card " + c + ": " + ink[j][c], cards[j][c] ? ink[j][c] > 0.15f : ink[j][c] < 0.1f);
        // the print job is done: the selection is released
        assertNull(printer.galmeDex);

        // the list: the summary with the three dives under it, in the first of three columns
        for (int i = 0; i < 3; i++) ProfileDives.select(dex.getDive(i));
        print(1);
        ink = spool(DiveRowRenderer.getInstance());
        assertEquals("Logbook_List_Anna_Berg_No1-3_3ds.pdf", info.getName());
        assertEquals(1, info.getPageCount());
        assertTrue(ink[0][0] > 0.15f && ink[0][1] < 0.1f && ink[0][2] < 0.1f);
    }

    static int[] cells(PdfLogbookPrinter p, int page) {
        int[] cells = new int[3];
        for (int col = 0; col < 3; col++) cells[col] = p.getCellIndex(page, col);
        return cells;
    }

    @Test
    public void pagesAndCellsFollowThePageOptions() {
        start();
        PdfLogbookPrinter cards = (PdfLogbookPrinter) PageStyle.getInstance();
        cards.galmeDex = new Dive[7];
        // single-sided, 3 cards a page: 3 pages
        cards.layoutCell(0, 0, 0, false, false, false);
        assertEquals(3, cards.countPages(null));
        assertArrayEquals(new int[] {3, 4, 5}, cells(cards, 1));
        // 2 cards a page: 4 pages
        cards.layoutCell(0, 1, 0, false, false, false);
        assertEquals(4, cards.countPages(null));
        // both sides: every second dive on the front, the others right to left on the back; the 7th alone needs no back
        cards.layoutCell(0, 0, 0, true, false, false);
        assertEquals(3, cards.countPages(null));
        assertArrayEquals(new int[] {0, 2, 4}, cells(cards, 0));
        assertArrayEquals(new int[] {5, 3, 1}, cells(cards, 1));
        assertArrayEquals(new int[] {6, 8, 10}, cells(cards, 2));
        // both sides with photos: each side shows the same three dives
        cards.layoutCell(0, 0, 0, true, false, true);
        assertEquals(6, cards.countPages(null));
        assertArrayEquals(cells(cards, 2), cells(cards, 3));
        // three dives fill one sheet: its two sides, no blank third page
        cards.galmeDex = new Dive[3];
        assertEquals(2, cards.countPages(null));

        // the list: 12 dives under the summary, then 16 a column, 3 columns a page
        DiveRowRenderer list = DiveRowRenderer.getInstance();
        list.layoutCell(1, 0, 0, false, false, false);
        list.galmeDex = new Dive[12];
        assertEquals(1, list.countPages(null));
        list.galmeDex = new Dive[12 + 16 * 2 + 1];
        assertEquals(2, list.countPages(null));
        assertEquals(12 + 16, list.rowPosition(0, 2));
        assertEquals(12 + 16 * 2, list.rowPosition(1, 0));
    }
}
