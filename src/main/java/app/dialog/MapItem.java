/*
 * Holds one map item's display state: anchor points, bounds, touch area, texts and position.
 */
package app.dialog;

import android.graphics.Point;
import android.graphics.Rect;

import app.alvezo.FileHolder;
import app.alvezo.GeoPoint;

public class MapItem {

  public int rank, flags;
  public Point[] anchors;
  public Rect bounds, touchArea;
  public String description, title;
  public GeoPoint position;
  public FileHolder session;

  /**
   * Creates an empty item.
   */
  public MapItem() {
    reset(false);
  }

  /**
   * set item title.
   *
   * @param aTitle the item title
   */
  public void setTitle(String aTitle) {
    title = aTitle;
  }

  /**
   * The flag argument is not read; rank, flags and session are left as they are, and bounds.left
   * and touchArea.left start at -1.
   */
  public final void reset(boolean flag) {
    anchors = new Point[2];
    anchors[0] = new Point();
    anchors[1] = new Point();
    bounds = new Rect();
    touchArea = new Rect();
    bounds.left = -1;
    touchArea.left = -1;
    description = "";
    title = "";
    position = new GeoPoint();
  }
}
