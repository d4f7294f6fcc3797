/*
 * Holds one waypoint's position, labels and list bookkeeping, and can copy itself. The no-argument
 * constructor takes its index from the static counter nextId and advances it. The full constructor
 * takes the index from its argument and leaves nextId alone.
 */
package app.dialog;

import app.alvezo.GeoPoint;

public class Waypoint {
  public static int nextId = 1;
  public String category;
  public int state;
  public Waypoint(int aIndex, float aDistance, float aRadius, String aLabel, String aHint, GeoPoint aCoord) {
    index = aIndex;
    segment = -1;
    flags = 0;
    state = 0;
    distance = aDistance;
    radius = aRadius;
    markerIndex = -1;
    groupIndex = -1;
    detail = new MapItem();
    label = aLabel;
    hint = aHint;
    position = aCoord;
  }

  public Waypoint() {
    // CTOR.
    index = nextId;
    segment = -1;
    flags = 0;
    state = 0;
    distance = 0;
    radius = 0;
    markerIndex = -1;
    groupIndex = -1;
    detail = null;
    label = "";
    hint = "";
    position = new GeoPoint();
    nextId++;
  }

  public float distance;
  public int flags;
  public int groupIndex;
  public int index;
  public String label;
  public String hint;
  public String extra;
  public int markerIndex;
  public float radius;
  public GeoPoint position;
  public MapItem detail;
  public int segment;
  public String title, subtitle, iconName, text, source;

  public Waypoint copy() {
    // Built through the no-argument constructor, so each copy advances nextId even though index is
    // overwritten; position is copied into the copy's own GeoPoint, while detail still points to
    // the same MapItem.
    Waypoint w = new Waypoint();
    w.index = index;
    w.segment = segment;
    w.distance = distance;
    w.radius = radius;
    w.markerIndex = markerIndex;
    w.groupIndex = groupIndex;
    w.detail = detail;
    w.label = label;
    w.hint = hint;
    w.title = title;
    w.subtitle = subtitle;
    w.iconName = iconName;
    w.category = category;
    w.text = text;
    w.source = source;
    w.position.copyFrom(position);
    w.extra = extra;
    w.flags = flags;
    w.state = state;

    return w;
  }
}
