/*
 * Draws a two-tone triangular arrow on a Canvas, rotated to a heading and moved to a screen point.
 * drawArrow builds both triangles in local coordinates and keeps them until the size changes. Each
 * call copies them into reusable paths that one matrix rotates and translates, then fills them and
 * outlines the inner one.
 */
package app.dialog;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import app.dive.settings.AppSettings;

public class ArrowMarker {

  public Path outlinePath = null, innerPath = null;
  public Path transformedOutline = new Path(), transformedInner = new Path();

  public static int fillColor = 0xAA000000;
  public static int shadowColor = 0xAAFFFFFF;
  public Paint fillPaint = new Paint();
  public Matrix matrix = new Matrix();

  public int cachedSize = -1;

  public void drawArrow(Canvas canvas, Point location, int size, int dir) {
    int arrowSize = size / 2;

    // Both cached paths depend on size, so a new size drops them and the blocks below rebuild
    // them.
    if (cachedSize != size) {
      outlinePath = null;
      innerPath = null;
    }
    cachedSize = size;

    while (dir < 0) dir += 360;
    int course = dir % 720;
    if (outlinePath == null) {
      outlinePath = new Path();
      outlinePath.moveTo(0 + arrowSize, 0);
      // For size 60, arrowSize is 30 and this triangle runs (30,0), (-20,0), (-30,20), with the
      // tip at +x and the body on the positive-y side; the inner triangle mirrors it down to
      // (-30,-20).
      outlinePath.lineTo(arrowSize - size * 5 / 6, 0);
      outlinePath.lineTo(arrowSize - size, size / 3);
      outlinePath.close();
    }
    if (innerPath == null) {
      innerPath = new Path();
      innerPath.moveTo(0 + arrowSize, 0);
      innerPath.lineTo(arrowSize - size * 5 / 6, 0);
      innerPath.lineTo(arrowSize - size, -size / 3);
      innerPath.close();
    }
    // reset and prepare drawing.
    matrix.reset();
    // Rotating before translating turns the arrow about its own origin rather than the canvas
    // origin.
    matrix.preRotate(course);
    matrix.postTranslate(location.x, location.y);
    // fill the icon.
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(true);
    transformedOutline.set(outlinePath);
    transformedOutline.transform(matrix);
    transformedInner.set(innerPath);
    transformedInner.transform(matrix);
    fillPaint.setColor(fillColor);
    canvas.drawPath(transformedOutline, fillPaint);
    fillPaint.setColor(shadowColor);
    canvas.drawPath(transformedInner, fillPaint);
    // outline.
    fillPaint.setStyle(Paint.Style.STROKE);
    fillPaint.setColor(fillColor);
    fillPaint.setStrokeWidth(size < 50 ? 1 : AppSettings.dpiFactor);
    canvas.drawPath(transformedInner, fillPaint);
  }
}
