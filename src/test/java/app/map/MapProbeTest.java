package app.map;

import java.io.File;
import java.util.HashMap;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;
import com.brilalix.mapengine.TrackingViewLayout;
import app.dive.settings.AppSettings;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapProbeTest extends AppTestBase {
    static void tile(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++) for (int y = 0; y < 256; y++) img.setRGB(x, y, color);
        javax.imageio.ImageIO.write(img, "png", f);
    }
    static void pump(String what) {
        org.robolectric.shadows.ShadowPausedLooper sl = (org.robolectric.shadows.ShadowPausedLooper) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        int n = 0;
        while (!sl.isIdle() && n < 300) { sl.runOneTask(); n++; }
        System.out.println(what + " ran " + n + " idle=" + sl.isIdle());
    }
    @Test
    public void probe() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "DiveMate/Map/OSMTest");
        for (int z = 1; z <= 3; z++) for (int x = 0; x < (1 << z); x++) for (int y = 0; y < (1 << z); y++)
            tile(new File(root, z + "/" + x + "/" + y + ".png"), 0xCC2200);
        start();
        Thread.sleep(1000); idle();
        for (MapObject m : MapManager.getInstance().getAllMaps(0)) System.out.println("map " + m.name + " sub=" + m.subtype + " path=" + m.filePath + " vis=" + m.isVisible());
        activity.onNavigationItem(2, 0);
        idle();
        TrackingViewLayout tv = activity.findViewById(R.id.layout_tv);
        MapFragment eng = tv.trackingModel;
        System.out.println("target=" + eng.getTarget() + " scale=" + eng.cameraState.scale + " center=" + eng.cameraState.centerX + "," + eng.cameraState.centerY);
        System.out.println("maplist=" + tv.mapList.size());
        for (int i = 0; i < tv.mapList.size(); i++) System.out.println(" " + i + " " + tv.mapList.get(i).name);
        System.out.println("target name=" + eng.getTarget().name);
        tv.quickSelectButton.performClick();
        pump("qs");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog=" + d);
        if (d instanceof android.app.AlertDialog) {
            android.widget.ListView lv = ((android.app.AlertDialog) d).getListView();
            System.out.println("items=" + lv.getAdapter().getCount() + " last=" + lv.getAdapter().getItem(27));
            org.robolectric.Shadows.shadowOf(lv).performItemClick(27);
            pump("click");
        }
        System.out.println("target name=" + eng.getTarget().name + " scale=" + eng.cameraState.scale);
        View atv = activity.findViewById(R.id.andtw);
        for (int round = 0; round < 5; round++) {
            Bitmap bmp = Bitmap.createBitmap(atv.getWidth(), atv.getHeight(), Bitmap.Config.ARGB_8888);
            atv.draw(new Canvas(bmp));
            HashMap<Integer,Integer> h = new HashMap<>();
            for (int x = 0; x < bmp.getWidth(); x += 4) for (int y = 0; y < bmp.getHeight(); y += 4) h.merge(bmp.getPixel(x, y), 1, Integer::sum);
            System.out.println("colors " + h);
            Thread.sleep(500); pump("round");
            TileMapLayer l = (TileMapLayer) eng.getTarget();
            TileCache tc = eng.mapContext.primarySource;
            for (CacheEntry ce : tc.entries) { Object o = ce.drawable; System.out.println(" entry " + ce.key + " " + o + (o instanceof android.graphics.drawable.BitmapDrawable ? " px=" + Integer.toHexString(((android.graphics.drawable.BitmapDrawable) o).getBitmap().getPixel(5,5)) + " b=" + ((android.graphics.drawable.BitmapDrawable) o).getBounds(): "")); }
            System.out.println("vis=" + l.isVisible() + " flagM=" + l.flagM + " view=" + eng.viewRect + " w=" + eng.width + " h=" + eng.height + " scale=" + eng.scale);
            System.out.println("load=" + l.loadCount + " missing=" + l.missingTiles.size() + " z=" + eng.mapContext.zoomLevel + " prim=" + eng.mapContext.primarySource);
        }
    }
}
