/*
 * Draws a target marker: a rotated chevron plus a circle with a small X at the anchor point.
 * drawMarker fills local coordinates with y pointing up, rotates them by the heading, flips y into
 * screen space and draws from screenPoints. With a null canvas it only fills screenPoints.
 */
package app.dialog;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import app.dive.settings.AppSettings;

public class TargetMarker {

  public Paint paint;
  public float[] points = new float[22];
  public float[] screenPoints = new float[22];

  public TargetMarker() {
    paint = new Paint();
  }

  public void drawMarker(Canvas canvas, Point aCoord, int size, int dir, int dx, boolean added, int colour) {
    // For size 40 and dx 0, half is 10, so points 1, 2 and 3 are (9,7), (26,0) and (9,-7): a
    // chevron pointing along +x.
    int half = size /4;
    while (dir < 0) dir += 360;
    int course = dir % 720;
    points[0] = 0 + dx;
    points[1] = 0;
    points[2] = 2 + dx + half * 7 / 10;
    points[3] = half * 7 / 10;
    points[4] = dx + size * 2 / 3;
    points[5] = 0;
    points[6] = 2 + dx + half * 7 / 10;
    points[7] = -half * 7 / 10;
    points[8] = 2 + dx + half * 7 / 10;
    points[9] = half * 7 / 10 + 2;
    points[10] = 2 + dx + size * 2 / 3;
    points[11] = 0;
    points[12] = 2 + dx + half * 7 / 10;
    points[13] = -half * 7 / 10 - 2;
    points[14] = -half - 4 + dx;
    points[15] = half + 4;
    points[16] = points[14];
    points[17] = -half - 4;
    points[18] = size * 2 / 3 + 4 + dx;
    points[19] = half + 4;
    points[20] = size * 2 / 3 + 4 + dx;
    points[21] = -half - 4;
    /* transform. */
    for (int z = 0; z <= 20; z += 2) {
      // z -> rotate by course.
      screenPoints[z] = (float) (points[z] * Math.cos(course * Math.PI / 180.0) - points[z + 1] * Math.sin(course * Math.PI / 180.0));
      // z + 1 -> rotate by course.
      screenPoints[z + 1] = (float) (points[z] * Math.sin(course * Math.PI / 180.0) + points[z + 1] * Math.cos(course * Math.PI / 180.0));
      screenPoints[z] += aCoord.x;
      // Subtracting from aCoord.y makes local up appear as up on screen.
      screenPoints[z + 1] = aCoord.y - screenPoints[z + 1];
    }
    if (canvas != null) {
      // draw
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(4);
      paint.setColor(colour);
      // Offsets 2 and 4 with count 4 draw segments point1-point2 and point2-point3 as the thick
      // coloured chevron; offsets 8 and 10 later draw the thin black chevron through points 4 to
      // 6.
      canvas.drawLines(screenPoints, 2, 4, paint);
      canvas.drawLines(screenPoints, 4, 4, paint);
      canvas.drawCircle(screenPoints[0], screenPoints[1], half, paint);
      paint.setStrokeWidth(1);
      paint.setColor(0xff000000);
      canvas.drawCircle(screenPoints[0], screenPoints[1], half + 2, paint);
      canvas.drawLines(screenPoints, 8, 4, paint);
      canvas.drawLines(screenPoints, 10, 4, paint);
      // Slots 2 to 5 are reused for the two diagonals of an X reaching 3 dpi units from the centre
      // each way; the next call recomputes them.
      screenPoints[2] = screenPoints[0] - 3 * AppSettings.dpiFactor;
      screenPoints[3] = screenPoints[1] - 3 * AppSettings.dpiFactor;
      screenPoints[4] = screenPoints[0] + 3 * AppSettings.dpiFactor;
      screenPoints[5] = 3 * AppSettings.dpiFactor + screenPoints[1];
      canvas.drawLines(screenPoints, 2, 4, paint);
      screenPoints[2] = screenPoints[0] - 3 * AppSettings.dpiFactor;
      screenPoints[3] = screenPoints[1] + 3 * AppSettings.dpiFactor;
      screenPoints[4] = screenPoints[0] + 3 * AppSettings.dpiFactor;
      screenPoints[5] = screenPoints[1] - 3 * AppSettings.dpiFactor;
      canvas.drawLines(screenPoints, 2, 4, paint);
    }
  }
}
