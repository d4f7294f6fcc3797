package app.dive;

import app.alvezo.GeoPoint;

/**
 * Interface for items that can be labelled and associated with a geo point.
 */
public interface LabelledItem {

  /**
   * Returns a CharSequence, so implementations can return styled text.
   */
  public CharSequence getLabel();
  public void setDetail(GeoPoint point);
  public GeoPoint getDetail();
}
