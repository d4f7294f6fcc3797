/*
 * Draws a bitmap scaled to fill a view while keeping its aspect ratio, cutting the overflow
 * equally from both sides. The constructor computes cropRect once from the screen width and the
 * view's measured height, so the view must already be measured. Later size changes are not picked
 * up. draw then stretches the whole bitmap into that rect.
 */
package app.dialogs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.dive.settings.AppSettings;

public class CenterCropDrawable extends BitmapDrawable {

    public Rect cropRect = new Rect();

    public CenterCropDrawable(Resources res, Bitmap bitmap, ImageView v) {
        super(res, bitmap);

        int canvasWidth = AppSettings.screenWidth;
        int canvasHeight = v.getMeasuredHeight();

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        float scaledBitmapAspect = (float) bitmapWidth / bitmapHeight;
        float bitmapViewAspect = (float) canvasWidth / canvasHeight;

        // Example: a 200x100 bitmap (aspect 2) on a 1000x1000 canvas (aspect 1) takes this branch.
        // The scaled width is 200*1000/100 = 2000 and pixelsToCut is 500, so the rect runs from
        // -500 to 1500 horizontally and 0 to 1000 vertically.
        if (scaledBitmapAspect > bitmapViewAspect) {
            cropRect.top = 0;
            cropRect.bottom = canvasHeight;

            int scaledBitmapWidth = bitmapWidth * canvasHeight / bitmapHeight;

            int pixelsToCut = (scaledBitmapWidth - canvasWidth) / 2;

            cropRect.left = -pixelsToCut;
            cropRect.right = canvasWidth + pixelsToCut;
        } else {
            cropRect.left = 0;
            cropRect.right = canvasWidth;

            int scaledBitmapHeight = bitmapHeight * canvasWidth / bitmapWidth;

            int pixelsToCut = (scaledBitmapHeight - canvasHeight) / 2;

            cropRect.top = -pixelsToCut;
            cropRect.bottom = canvasHeight + pixelsToCut;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rect draws the entire bitmap, and anything outside the canvas bounds is
        // clipped.
        canvas.drawBitmap(getBitmap(), null, cropRect, getPaint());
    }

}
