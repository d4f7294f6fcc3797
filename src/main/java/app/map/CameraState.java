package app.map;

/**
 * Mutable holder of int values, all starting at zero.
 */
public class CameraState {

    public int time;
    public int speed;
    public int index;
    public int depth;
    public int heading;
    public int x,y;
}
