/*
 * Turns logbook data into shareable output: a database export sent through Android's share
 * chooser, and PNG images of a dive, diver, equipment item or dive site. A share request runs
 * through exportAndShare, which checks a purchasable feature, and then shareFile, which writes the
 * export through DiveDatabase and attaches it to a SEND_MULTIPLE intent as a FileProvider URI.
 * Each PNG saver clears and recreates a tmp folder under AppSettings.rootPath, builds a file name
 * from string resources, and gets the bitmap from its matching render method. The render methods
 * drive the shared PdfLogbookPrinter twice, sizing the bitmap from a layout pass before drawing
 * into it.
 */
package app.export;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import app.dialogs.ActionModeManager;
import app.dialogs.InfoDialogFragment;
import app.dive.AppInitializer;
import app.dive.DiveDatabase;
import app.dive.DiveRecord2;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.settings.AppSettings;
import app.alvezo.PathUtil;
import app.fenvetix.print.PageStyle;
import app.fenvetix.print.PdfLogbookPrinter;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveMateActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class DiveExporter {
    /**
     * Singleton slot that getInstance fills on first use; because it is public, other code can
     * also read or replace it.
     */
    public static DiveExporter instance;

    static {
        toPixels(5.0F);
        toPixels(297.0F);
        toPixels(97.0F);
        toPixels(11.0F);
        toPixels(2.0F);
        new ExportToken();
    }

    public DiveExporter() {
        new Paint();
        new DashPathEffect(new float[]{5.0F, 5.0F}, 0.0F);
        new Vector<>();
    }

    public static float toPixels(float cm) {
        return cm;
    }

    /**
     * shareData and shareAllData differ only in the mask they hand on, 2 or 4, which reaches
     * DiveDatabase.runStatement unchanged.
     */
    public void shareData() {
        int dataMask = 2;
        exportAndShare(dataMask);
    }

    public void shareAllData() {
        int dataMask = 4;
        exportAndShare(dataMask);
    }

    public final void exportAndShare(int dataMask) {
        String feature = "EXPORT_SYNC";
        // When the sync feature check fails, the extension pack info page is shown and the method
        // returns without writing a file or ending action mode.
        if (!PurchaseManager.getInstance().checkFeature(feature,
                R.string.feature_sync_title, R.string.feature_sync_text, 2)) {
            ((DiveMateActivity) AppSettings.mainActivity)
                    .showExtensionPackInfo(R.string.html_data_pack, R.string.html_data_pack_not_installed);
            return;
        }

        // Every share uses one fixed file name inside AppSettings.exportPath, so repeated shares
        // target the same path.
        String fileName = "DiveMate_shared" + DiveDatabase.dbExtension;
        String filePath = AppSettings.exportPath + fileName;
        shareFile(filePath, dataMask);
        // Action mode is ended after shareFile returns, including when shareFile stopped early and
        // showed its error dialog.
        ActionModeManager.getInstance().finishActionMode();
    }

    public final void shareFile(String filePath, int dataMask) {
        DiveDatabase db = DiveDatabase.getInstance();
        // executeSql must return true before runStatement is called with the same path, mask and
        // table SQL; on false the error dialog is shown and nothing is shared.
        boolean attached = db.executeSql(filePath, AppInitializer.createTableSql);

        DiveMateActivity activity = (DiveMateActivity) AppSettings.mainActivity;

        if (!attached) {
            InfoDialogFragment dialog = InfoDialogFragment.newInstance(2131231017, R.string.dlg_error,
                    R.string.dlg_error_file);
            FragmentManager fm = activity.getSupportFragmentManager();
            dialog.show(fm, "GenerateDlgFragment");
            return;
        }

        DiveDatabase.getInstance().runStatement(filePath, dataMask, AppInitializer.createTableSql);

        // Like the PNG savers, the diver name is added only when a diver is selected.
        String subject = activity.getString(R.string.dives_of);
        // With no diver selected, the subject is the resource text followed by a trailing space.
        subject += " ";
        if (LogbookState.getInstance().selectedDiver != null) {
            subject += LogbookState.getInstance().selectedDiver.name;
        }
        String body = activity.getString(R.string.dm_email_attached);

        // SEND_MULTIPLE carries a one-element URI list under EXTRA_STREAM, so receiving apps get
        // the export as an attachment list.
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        // The flag grants the receiving app read access to the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.intent.extra.SUBJECT", subject);

        // getUriForFile throws for files outside the provider's configured paths. If the export
        // file cannot be attached, the error dialog is shown and nothing is shared.
        try {
            intent.putExtra("android.intent.extra.TEXT", body);

            File file = new File(filePath);
            String authority = "com.brilalix.divemateusb.fileprovider";

            Uri uri = FileProvider.getUriForFile(activity, authority, file);
            FileProvider.getUriForFile(activity, authority, new File("/storage/emulated/0/test.txt"));

            ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(new Uri[]{uri}));
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            InfoDialogFragment dialog = InfoDialogFragment.newInstance(2131231017, R.string.dlg_error,
                    R.string.dlg_error_file);
            dialog.show(activity.getSupportFragmentManager(), "GenerateDlgFragment");
            return;
        }

        intent.setType("*/*");
        String chooserTitle = activity.getString(R.string.menu_share);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Creates the exporter on the first call and returns the cached instance on every later call.
     */
    public static DiveExporter getInstance() {
        if (instance == null) {
            instance = new DiveExporter();
        }
        return instance;
    }

    public String saveDive(DiveRecord2 record, Dive dive) {
        // Always passes overwrite as true, so an existing tmp folder is cleared before the new
        // image is written.
        boolean overwrite = true;
        return saveDivePng(record, dive, overwrite);
    }

    public String saveDivePng(DiveRecord2 record, Dive dive, boolean overwrite) {
        // Returns the path of the written PNG, or null when record or dive is null or when writing
        // fails.
        if (record == null)
            return null;
        if (dive == null)
            return null;

        String folder = AppSettings.rootPath + "tmp";
        File tmpFolder = new File(folder);
        // Clearing needs the folder to exist, its path to end in "/tmp" and overwrite to be set;
        // rootPath "/sdcard/app/" gives "/sdcard/app/tmp", which qualifies, but a rootPath without
        // a trailing slash gives a name like "/sdcard/apptmp" that is never cleared. Deleting also
        // removes any PNG an earlier save returned, so older paths stop pointing at files.
        if (tmpFolder.exists() && folder.endsWith("/tmp") && overwrite) {
            PathUtil.deleteRecursive(folder);
        }
        // The result of mkdirs is not checked; if the folder cannot be made, the failure shows up
        // as a write error and a null return.
        tmpFolder.mkdirs();

        // For dive number 12 the name is the folder, "/", the dive text, " #12 ", the title_of
        // text, a space and the selected diver's label, then ".png"; with no diver selected, a
        // space comes right before the extension.
        String fileName = folder + "/" + AppSettings.mainActivity.getString(R.string.dive) + " ";
        fileName += "#" + Integer.valueOf(dive.number).toString() + " ";
        fileName += AppSettings.mainActivity.getString(R.string.title_of) + " ";
        if (LogbookState.getInstance().selectedDiver != null) {
            fileName += LogbookState.getInstance().selectedDiver.getLabel();
        }
        fileName += ".png";

        Bitmap bitmap = renderDive(record, dive);

        // On a write error, null is returned instead of the path.
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            return null;
        }
        return fileName;
    }

    /**
     * The folder is cleared whenever it exists and ends in "/tmp", with no overwrite flag; the
     * diver text is prepended to record.getLabel() only when record.diveNumber is 0.
     */
    public String saveDiverPng(DiveRecord2 record) {
        if (record == null)
            return null;

        String folder = AppSettings.rootPath + "tmp";
        File tmpFolder = new File(folder);
        if (tmpFolder.exists() && folder.endsWith("/tmp")) {
            PathUtil.deleteRecursive(folder);
        }
        tmpFolder.mkdirs();

        String fileName = folder + "/";
        if (record.diveNumber == 0) {
            fileName += AppSettings.mainActivity.getString(R.string.txt_diver) + " ";
        }
        fileName += record.getLabel();
        fileName += ".png";

        Bitmap bitmap = renderDiver(record);

        try {
            FileOutputStream out = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            return null;
        }
        return fileName;
    }

    public String saveEquipmentPng(DiveRecord2 record, EquipmentItem item) {
        if (record == null)
            return null;
        if (item == null)
            return null;

        String folder = AppSettings.rootPath + "tmp";
        File tmpFolder = new File(folder);
        if (tmpFolder.exists() && folder.endsWith("/tmp")) {
            PathUtil.deleteRecursive(folder);
        }
        tmpFolder.mkdirs();

        // The name holds no part of the item itself, only resource text and the selected diver's
        // label, so items saved one after another get the same file name.
        String fileName = folder + "/" + AppSettings.mainActivity.getString(R.string.equipment_item) + " ";
        fileName += AppSettings.mainActivity.getString(R.string.title_of) + " ";
        if (LogbookState.getInstance().selectedDiver != null) {
            fileName += LogbookState.getInstance().selectedDiver.getLabel();
        }
        fileName += ".png";

        Bitmap bitmap = renderEquipment(record, item);

        try {
            FileOutputStream out = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            return null;
        }
        return fileName;
    }

    public String saveSitePng(Place place) {
        if (place == null)
            return null;

        String folder = AppSettings.rootPath + "tmp";
        File tmpFolder = new File(folder);
        if (tmpFolder.exists() && folder.endsWith("/tmp")) {
            PathUtil.deleteRecursive(folder);
        }
        tmpFolder.mkdirs();

        String name = "";
        // The name is built from site, region and country in that order through appendPart, with
        // nullToEmpty mapping null fields to empty strings first.
        name = PdfLogbookPrinter.appendPart(name, PdfLogbookPrinter.nullToEmpty(place.site));
        name = PdfLogbookPrinter.appendPart(name, PdfLogbookPrinter.nullToEmpty(place.region));
        name = PdfLogbookPrinter.appendPart(name, PdfLogbookPrinter.nullToEmpty(place.country));

        String fileName = folder + "/" + AppSettings.mainActivity.getString(R.string.tab_divesite) + " ";
        fileName += name;
        fileName += ".png";

        Bitmap bitmap = renderSite(place);

        try {
            FileOutputStream out = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            return null;
        }
        return fileName;
    }

    /**
     * Layout works in units scaled by 2.7777777: the 1000-pixel width becomes (int) 2777.7777 =
     * 2777 units, and the measured height is divided back, so 5555 units give (int) 1999.8 = 1999
     * pixels. The extra 20 pixels in each dimension leave a 10-pixel margin on every side to match
     * the translate, and the 0.36 canvas scale, about 1 / 2.7777777, maps layout units back to
     * bitmap pixels.
     */
    public final Bitmap renderDive(DiveRecord2 record, Dive dive) {

        Bitmap bitmap;

        PdfLogbookPrinter printer = ((PdfLogbookPrinter) PageStyle.getInstance());
        printer.setScale(2.7777777F);

        int width = (int) (1000 * 2.7777777F);
        // a null canvas only measures the page height
        float height = printer.layoutDivePage(record, dive, null, width);

        int bitmapHeight = (int) (height / 2.7777777F);

        bitmap = Bitmap.createBitmap(1000 + 20, bitmapHeight + 20, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Fills the whole bitmap, margins included, with one background color before the page is
        // drawn over it.
        canvas.drawColor(-723724);

        canvas.translate(10f, 10f);
        canvas.scale(0.36f, 0.36f);

        ((PdfLogbookPrinter) PageStyle.getInstance()).setScale(2.7777777F);
        printer.layoutDivePage(record, dive, canvas, width);
        return bitmap;
    }

    /**
     * Same two-pass scheme as renderDive, using layoutDiverPage.
     */
    public final Bitmap renderDiver(DiveRecord2 record) {
        Bitmap bitmap;

        PdfLogbookPrinter printer = ((PdfLogbookPrinter) PageStyle.getInstance());
        printer.setScale(2.7777777F);

        int width = (int) (1000 * 2.7777777F);
        float height = printer.layoutDiverPage(record, null, width);

        int bitmapHeight = (int) (height / 2.7777777F);

        bitmap = Bitmap.createBitmap(1000 + 20, bitmapHeight + 20, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(-723724);

        canvas.translate(10f, 10f);
        canvas.scale(0.36f, 0.36f);

        ((PdfLogbookPrinter) PageStyle.getInstance()).setScale(2.7777777F);
        printer.layoutDiverPage(record, canvas, width);
        return bitmap;
    }

    /**
     * Same scheme with an 800-pixel width: 800 * 2.7777777 truncates to 2222 layout units, and the
     * bitmap is 820 pixels wide.
     */
    public final Bitmap renderEquipment(DiveRecord2 record, EquipmentItem item) {
        Bitmap bitmap;

        PdfLogbookPrinter printer = ((PdfLogbookPrinter) PageStyle.getInstance());
        printer.setScale(2.7777777F);

        int width = (int) (800 * 2.7777777F);
        float height = printer.layoutEquipmentPage(record, item, null, width);

        int bitmapHeight = (int) (height / 2.7777777F);

        bitmap = Bitmap.createBitmap(800 + 20, bitmapHeight + 20, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(-723724);

        canvas.translate(10f, 10f);
        canvas.scale(0.36f, 0.36f);

        ((PdfLogbookPrinter) PageStyle.getInstance()).setScale(2.7777777F);
        printer.layoutEquipmentPage(record, item, canvas, width);
        return bitmap;
    }

    /**
     * Same scheme for a dive site, using layoutPlacePage and a 1000-pixel width.
     */
    public final Bitmap renderSite(Place place) {
        Bitmap bitmap;

        PdfLogbookPrinter printer = ((PdfLogbookPrinter) PageStyle.getInstance());
        printer.setScale(2.7777777F);

        int width = (int) (1000 * 2.7777777F);
        float height = printer.layoutPlacePage(place, null, width);

        int bitmapHeight = (int) (height / 2.7777777F);

        bitmap = Bitmap.createBitmap(1000 + 20, bitmapHeight + 20, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(-723724);

        canvas.translate(10f, 10f);
        canvas.scale(0.36f, 0.36f);

        ((PdfLogbookPrinter) PageStyle.getInstance()).setScale(2.7777777F);
        printer.layoutPlacePage(place, canvas, width);
        return bitmap;
    }

    public static class ExportToken {
    }
}
