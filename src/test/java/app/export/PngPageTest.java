package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.dive.list.LogbookScreens.idleFor;
import static app.dive.list.LogbookScreens.row;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import app.dive.ImportTest;
import app.dive.DiveRecord2;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.p1.ProfileDives;
import app.dive.settings.AppSettings;
import app.fenvetix.print.PageStyle;
import app.fenvetix.print.PdfLogbookPrinter;

/** A page of the logbook drawn as a PNG by the PDF printer's layouts and shared. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PngPageTest extends AppTestBase {

    /** Width and height from the PNG's header. */
    static int[] size(String path) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        byte[] signature = new byte[16];
        in.readFully(signature);
        int[] size = {in.readInt(), in.readInt()};
        in.close();
        assertEquals("IHDR", new String(signature, 12, 4, "US-ASCII"));
        return size;
    }

    static int width(String path) throws Exception {
        return size(path)[0];
    }

    @Test
    public void theDiveInfoPagesShareWritesTheDiveAsPngAndSharesIt() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImportTest.write(AppSettings.importPath, "log.ssrf", ImportTest.SUBSURFACE.getBytes("UTF-8"));
        ImportTest.importFromDrawer(activity);
        // the dive's row opens its info pages; the toolbar's Share shares the page shown
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.string.menu_expcol, 0);
        row(ScreenNavigator.getInstance().getScreen().getGalmeDexFragment().recycler, 1).performClick();
        idleFor(300);
        toolbar.getMenu().performIdentifierAction(R.string.menu_share, 0);
        idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // the page is the active diver's
        DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(diver.name));
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.brilalix.divemateusb.fileprovider", files.get(0).getAuthority());
        File png = new File(AppSettings.rootPath + "tmp", files.get(0).getLastPathSegment());
        assertTrue(png.getName(), png.getName().contains("#7") && png.getName().endsWith(diver.getLabel() + ".png"));
        assertEquals(1020, width(png.getPath()));
    }

    @Test
    public void everyPageIsAsHighAsItsLayoutMeasuresAndAMissingRecordWritesNothing() throws Exception {
        start();
        DiveRecord2 diver = ProfileDives.seed(1);
        idle();
        DiveExporter exporter = DiveExporter.getInstance();
        Dive dive = LogbookState.getInstance().galmeDex.getDive(0);
        PdfLogbookPrinter printer = (PdfLogbookPrinter) PageStyle.getInstance();
        printer.setScale(2.7777777F);
        // the measuring pass (no canvas) and the drawing pass give the same height
        int measured = printer.layoutDivePage(diver, dive, null, 2777);
        Bitmap page = Bitmap.createBitmap(1000, 4000, Bitmap.Config.ARGB_8888);
        assertEquals(measured, printer.layoutDivePage(diver, dive, new Canvas(page), 2777));
        String path = exporter.saveDivePng(diver, dive, true);
        assertEquals((int) (measured / 2.7777777F) + 20, size(path)[1]);

        assertEquals(1020, width(exporter.saveDiverPng(diver)));
        assertEquals(1020, width(exporter.saveSitePng(dive.cachedPlace)));
        EquipmentItem fins = new EquipmentItem(diver, false);
        fins.displayName = "Jet fins";
        fins.type = "Fins";
        assertEquals(820, width(exporter.saveEquipmentPng(diver, fins)));
        // each saver clears the tmp folder first: only the last page is left
        assertEquals(1, new File(AppSettings.rootPath + "tmp").list().length);

        assertNull(exporter.saveDivePng(null, dive, false));
        assertNull(exporter.saveDiverPng(null));
        assertNull(exporter.saveSitePng(null));
        assertNull(exporter.saveEquipmentPng(diver, null));
        assertEquals(1, new File(AppSettings.rootPath + "tmp").list().length);
    }
}
