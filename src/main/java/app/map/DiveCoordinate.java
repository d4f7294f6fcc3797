package app.map;

/**
 * A coordinate split into degree parts, with separate hemisphere letters.
 */
public class DiveCoordinate
{
  public int degrees;

  public int minutes;

  public int seconds;

  public int tenths;

  public char hemisphereNS;

  public char hemisphereEW;
}
