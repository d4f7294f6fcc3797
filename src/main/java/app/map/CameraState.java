package app.map;

/**
 * Mutable holder of int values, all starting at zero. The engine (MapFragment.cameraState) keeps
 * its camera here: scale is the map scale, centerX/centerY the view centre, targetX/targetY where
 * the view is going, positionX/positionY the shown position; positions are radians times 1e8.
 */
public class CameraState {

    public int time;
    public int speed;
    public int index;
    public int depth;
    public int heading;
    public int x,y;
    public int scale;
    public int centerX, centerY;
    public int targetX, targetY;
    public int positionX, positionY;
}
