package app.map;

/**
 * A calibration point of a map: a pixel position and its geographic position (radians times 1e8,
 * or UTM easting/northing with zone and band for grid projections). Called CalibrationPoint by
 * some callers.
 */
public class DiveCoordinate
{
  public int pixelX;

  public int pixelY;

  public int geoX;

  public int geoY;

  public char zone;

  public char band;
}
