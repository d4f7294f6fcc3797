/*
 * Draws map markers as bitmap icons, optionally with a text box above, looking icons up by label
 * in two case-insensitive bitmap maps. reloadBitmaps clears a map, seeds the fallback map with a
 * default icon, then fills the map from a directory's PNG files on a background thread, so drawing
 * may run while a map is still filling; each map access locks that map. drawMarker calls drawIcon,
 * which places the icon bottom-centered on the first anchor and returns its drawn height, then
 * stacks the description box above that height. getInstance creates one shared instance on first
 * use.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

public class MarkerRenderer {
    public Paint paint = new Paint();
    public TextPaint textPaint = null;
    public Point anchorOffset = new Point();
    public Point labelOffset = new Point();
    public RectF labelBounds = new RectF();
    public Point iconSize = new Point(16, 37);
    public Rect iconSourceRect = new Rect();
    public TreeMap<String, Bitmap> bitmaps;
    public TreeMap<String, Bitmap> fallbackBitmaps;
    public Vector<MapItem> markers = new Vector<>();
    public static MarkerRenderer instance;
    static public String defaultKey = "unknown";

    /**
     * Fields are still null when this runs, so both maps are created. The comparator makes keys
     * case-insensitive, so files differing only in case share a key, and the one loaded last wins.
     */
    public MarkerRenderer() {
        // If necessary create maps
        if (bitmaps == null) {
            bitmaps = new TreeMap<>(new CaseInsensitiveComparator());
        }
        if (fallbackBitmaps == null) {
            fallbackBitmaps = new TreeMap<>(new CaseInsensitiveComparator());
        }
    }

    public static MarkerRenderer getInstance() {
        if (instance == null) {
            instance = new MarkerRenderer();
        }
        return instance;
    }

    public void drawMarker(Canvas canvas, MapItem item) {
        drawMarker(canvas, item, null);
    }
    public void drawMarker(Canvas canvas, MapItem item, Bitmap kpanInfoIcon) {
        // Picks an offset from the direction of anchors[0] to anchors[1]: e.g. xdir 5, ydir -3
        // gives (0, 1); both negative gives (1, 1); xdir negative with ydir non-negative gives (1,
        // 0); otherwise (0, 0).
        int xdir = item.anchors[1].x - item.anchors[0].x;
        int ydir = item.anchors[1].y - item.anchors[0].y;
        anchorOffset.x = anchorOffset.y = 0;
        if (xdir >= 0 && ydir < 0) {
            anchorOffset.y = 1;
        } else if (xdir < 0 && ydir < 0) {
            anchorOffset.x = anchorOffset.y = 1;
        } else if (xdir < 0 && ydir >= 0) {
            anchorOffset.x = 1;
        }

        // With the default iconSize, drawIcon resets anchorOffset to zero, so the direction above
        // matters only when iconSize.x is negative.
        int height = 0;
        height = drawIcon(canvas, item.title, item.anchors, anchorOffset, item.bounds, labelOffset, kpanInfoIcon);

        if (AppSettings.showTemperature) {
            if (item.description != null && !item.description.equals("")) {
                float cornerRad = 3 * AppSettings.dpiFactor;
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(12 * AppSettings.dpiFactor);
                // textPaint is built from paint once, at first use, so it keeps the white 12dp
                // settings applied just above.
                if (textPaint == null) {
                    textPaint = new TextPaint(paint);
                }

                // Wraps at 90% of the canvas width, but the box width uses only the first line.
                // Example: layout height 30, icon height 74, cornerRad 6, anchor y 200 gives a top
                // of 84 and a bottom of 126, just above the icon.
                StaticLayout layout = new StaticLayout(item.description, textPaint, canvas.getWidth() * 9 / 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
                float width = layout.getLineWidth(0);
                labelBounds.left = item.anchors[0].x - width / 2 - cornerRad;
                labelBounds.right = item.anchors[0].x + width / 2 + cornerRad;
                labelBounds.top = item.anchors[0].y - layout.getHeight() - height - 2 * cornerRad;
                labelBounds.bottom = item.anchors[0].y - height;
                paint.setColor(0x80000000);
                canvas.drawRoundRect(labelBounds, cornerRad, cornerRad, paint);
                canvas.save();
                canvas.translate(labelBounds.left + cornerRad, labelBounds.top + cornerRad);
                layout.draw(canvas);
                canvas.restore();

            }
        }
    }

    public Bitmap getBitmap(final String key) {
        return getBitmap(key, false);
    }

    /**
     * Checks the primary map first. When surf is true the fallback map is skipped, so a miss
     * returns null. Each map is locked only for its own lookup.
     */
    public Bitmap getBitmap(final String key, boolean surf) {
        Bitmap result;
        synchronized (bitmaps) {
            result = bitmaps.get(key);
        }
        if (result != null) {
            return result;
        }
        if (!surf) {
            synchronized (fallbackBitmaps) {
                return fallbackBitmaps.get(key);
            }
        }
        return null;
    }

    public int drawIcon(
            final Canvas canvas,
            final String label,
            final Point[] anchors,
            final Point anchorOffset,
            final Rect bounds,
            final Point labelOffset,
            final Bitmap kpanInfoIcon) {
        // Set icon bounds depending on display scaling
        int labelSeparation = (int) (AppSettings.dpiFactor * 20);
        // This branch runs only for a negative iconSize.x, placing bounds away from anchors[1] by
        // labelSeparation times the offset.
        if (iconSize.x < 0) {
            bounds.left = anchors[1].x - anchorOffset.x * labelSeparation;
            bounds.top = anchors[1].y - anchorOffset.y * labelSeparation;
            Point labelAnchor = anchors[1];
        } else {
            bounds.left = (int) (anchors[0].x - (iconSize.x >> 1) * AppSettings.dpiFactor);
            bounds.top = (int) (anchors[0].y - (iconSize.y >> 1) * AppSettings.dpiFactor);
            Point labelAnchor = anchors[0];
            anchorOffset.x = anchorOffset.y = 0; // icons are bottom-centered
        }
        bounds.right = bounds.left + 32;
        bounds.bottom = bounds.top + 37;

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);

        // Draw icon
        Bitmap icon = kpanInfoIcon != null ? kpanInfoIcon : getBitmap(label);
        if (icon == null) {
            icon = getBitmap(defaultKey);
        }
        iconSourceRect.top = 0;
        iconSourceRect.left = 0;
        iconSourceRect.right = icon.getWidth();
        iconSourceRect.bottom = icon.getHeight();
        int width, height;
        // Draws at half the bitmap's pixel size times dpiFactor, replacing the bounds set above.
        // Example: a 64x74 bitmap with dpiFactor 2 at anchor (100, 200) gives width 64, height 74,
        // left 68, top 126.
        width = (int) (icon.getWidth() * AppSettings.dpiFactor / 2);
        height = (int) (icon.getHeight() * AppSettings.dpiFactor / 2);
        bounds.left = anchors[0].x - (width >> 1);
        bounds.right = bounds.left + width;
        bounds.top = anchors[0].y - height;
        bounds.bottom = bounds.top + height;
        canvas.drawBitmap(icon, iconSourceRect, bounds, paint);

        // drawMarker uses this height to place the description box above the icon.
        return height;    
    }

    /**
     * The clear and the default icon happen on the caller's thread, so the default is present
     * before the background load starts. Exceptions from loading are swallowed.
     */
    public void reloadBitmaps(final String dir, final TreeMap<String, Bitmap> map) {
        synchronized (map) {
            map.clear();
        }
        if (map == fallbackBitmaps) {
            // special - we must have a qm bitmap
            Bitmap icon = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.qm);
            icon.setDensity(DisplayMetrics.DENSITY_HIGH);
            synchronized (fallbackBitmaps) {
                fallbackBitmaps.put(defaultKey, icon);
            }
        }
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadBitmaps(dir, map);
                } catch (Exception ex) {
                    //NOP
                }
            }
        });
        t.start();
    }

    // Loads all PNG files of the directory; the loop ends when the index runs past the array
    public final void loadBitmaps(final String dir, final TreeMap<String, Bitmap> map) {
        File bitmapDir = new File(dir);
        File []files = bitmapDir.listFiles();
        int index = 0;
        
        // listFiles returns null when dir is not a readable directory, and then nothing loads.
        while (files != null) {
            try {
                // Only names ending in exactly .png or .PNG are taken. The key is the name without
                // its last extension, e.g. Reef.png gives Reef.
                if (files[index].isFile() && (files[index].getName().endsWith(".PNG") || files[index].getName().endsWith(".png"))) {
                    String key = new String();
                    key = files[index].getName().substring(0, files[index].getName().lastIndexOf("."));
                    Bitmap icon = BitmapFactory.decodeFile(files[index].getAbsolutePath());
                    synchronized (map) {
                        map.put(key, icon);
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the loop, so files after an entry that throws are not loaded.
                break;
            }
            index++;
        }
    }
}
