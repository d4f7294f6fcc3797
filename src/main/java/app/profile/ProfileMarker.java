/*
 * Draws one position marker over a profile view: a vertical line, a centered handle drawable, an
 * optional close icon, a lettered color tag, a depth label with an underline, and an optional
 * details panel with a duration and a per-minute rate. Primary markers draw a solid line with the
 * Z label and primaryColor; the others draw a dashed line with S and secondaryColor. The drawables
 * and the dash effect are static, created by the first constructor and shared by all instances.
 * Callers set the public data fields, the size and the visibility flags, then call draw, which
 * also records the close icon's bounds in closeBounds.
 */
package app.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.dive.AppInitializer;
import app.alvezo.GeoPoint;
import app.alvezo.Units;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class ProfileMarker {
    public float zoom;
    public int width;
    public int height;
    /**
     * Shared by every marker, and loaded from resources only by a constructor that finds it still
     * null.
     */
    public static Drawable markerDrawable;
    public static Drawable closeDrawable;
    /**
     * A 16 by 8 dash scaled by dpiFactor at the first construction, used only for non-primary
     * lines.
     */
    public static PathEffect dashEffect;
    public static final float textHeight;
    public static final float markerInset;
    public boolean isPrimary;
    public boolean visible;
    public boolean showClose;
    public boolean showDetails;
    public GeoPoint series;
    public static String zLabel;
    public static int primaryColor;
    public static String sLabel;
    public static int secondaryColor;
    public StringBuilder textBuilder;
    /**
     * Scratch buffer for drawLines; only the first four entries, one segment, are used, first for
     * the vertical line and then for the depth underline.
     */
    public float[] linePoints;
    public int pointIndex;
    /**
     * Its sign is dropped for the displayed duration, and the rate is computed only when it is
     * positive.
     */
    public int durationSeconds;
    public int mode;
    public int offset;
    public int airCount;
    /**
     * Position along the profile that draw turns into an x coordinate; -1 after construction and
     * after setDetailsVisible(false).
     */
    public int selectedIndex;
    public RectF labelRect;
    public RectF buttonRect;
    /**
     * Screen bounds of the close icon from the last draw with showClose set; right = -1 marks them
     * as not yet laid out.
     */
    public Rect closeBounds;

    public ProfileMarker(Context context, boolean primary) {
        this.zoom = 10.0F;
        this.width = 1;
        this.height = 1;
        this.series = new GeoPoint();
        this.textBuilder = new StringBuilder();
        this.pointIndex = 0;
        this.durationSeconds = 0;
        this.mode = 0;
        this.offset = 0;
        this.airCount = 0;
        this.selectedIndex = -1;
        this.labelRect = new RectF();
        this.buttonRect = new RectF();
        this.isPrimary = false;
        this.visible = false;
        this.showClose = false;
        this.showDetails = false;
        this.isPrimary = primary;
        this.linePoints = new float[16];
        this.closeBounds = new Rect();
        this.closeBounds.right = -1;

        if (markerDrawable == null) {
            markerDrawable = context.getResources().getDrawable(R.drawable.profile_marker_but);
        }

        if (closeDrawable == null) {
            closeDrawable = context.getResources().getDrawable(R.drawable.profile_marker_close);
        }

        if (dashEffect == null)
            dashEffect = new DashPathEffect(new float[]{16.0F * AppSettings.dpiFactor, 8.0F * AppSettings.dpiFactor}, 0.0F);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setDetailsVisible(boolean visible) {
        this.showDetails = visible;
        // Hiding the details also clears the selection back to -1.
        if (!visible)
            this.selectedIndex = -1;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setShowClose(boolean visible) {
        this.showClose = visible;
        // Old icon bounds are invalidated; the next draw with showClose set fills them again.
        this.closeBounds.right = -1;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Does nothing while invisible. It changes the caller's paint style, stroke width, color, path
     * effect and text alignment and restores only some of them, so callers should not rely on
     * paint settings after the call.
     */
    public void draw(Canvas canvas, Paint paint, int paddingLeft, int paddingTop) {
        if (!visible)
            return;

        // Depth text is altitude divided by 100 / zoom; with the default zoom of 10 the divisor is
        // 10, so an altitude of 250 is formatted as 25.
        String depthLabel = Units.formatLength(series.altitude / (100.0f / zoom));

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.5f * AppSettings.dpiFactor);
        paint.setColor(isPrimary ? primaryColor : secondaryColor);

        // selectedIndex is scaled by paddingLeft / 1600: a paddingLeft of 800 and an index of 400
        // give x = 200.
        float lineX = paddingLeft / 1600f * selectedIndex;

        linePoints[0] = linePoints[2] = lineX;
        // The vertical segment runs from the bottom edge, height + paddingTop, up to paddingTop.
        linePoints[1] = height + paddingTop;
        linePoints[3] = paddingTop;

        if (!isPrimary) {
            paint.setPathEffect(dashEffect);
        }

        canvas.drawLines(linePoints, 0, 4, paint);
        // The effect is cleared right after the line, so later drawing with the same paint is
        // solid.
        paint.setPathEffect(null);

        // The handle is centered on the line horizontally and on the view's height vertically; the
        // half sizes use integer division.
        markerDrawable.setBounds((int) (linePoints[0] - markerDrawable.getMinimumWidth() / 2),
                                 (height - markerDrawable.getMinimumHeight()) / 2 + paddingTop,
                                 (int) (linePoints[0] + markerDrawable.getMinimumWidth() / 2),
                                 (height + markerDrawable.getMinimumHeight()) / 2 + paddingTop);
        markerDrawable.draw(canvas);

        if (showClose) {
            closeBounds.left = (int) (linePoints[0] - closeDrawable.getMinimumWidth() / 2);
            // The close icon starts markerInset above the bottom of the view and is centered on
            // the line.
            closeBounds.top = (int) (height - markerInset) + paddingTop;
            closeBounds.right = (int) (linePoints[0] + closeDrawable.getMinimumWidth() / 2);
            closeBounds.bottom = (int) (height - markerInset + closeDrawable.getMinimumHeight()) + paddingTop;
            closeDrawable.setBounds(closeBounds);
            closeDrawable.draw(canvas);
        }

        // The tag is 14 dp wide and 16 dp tall at the top of the line, filled with the marker
        // color, with its letter drawn in white 12 dp below its top.
        labelRect.left = lineX - 7.0f * AppSettings.dpiFactor;
        labelRect.right = lineX + 7.0f * AppSettings.dpiFactor;
        labelRect.top = paddingTop;
        labelRect.bottom = paddingTop + 16.0f * AppSettings.dpiFactor;
        canvas.drawRect(labelRect, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        canvas.drawText(isPrimary ? zLabel : sLabel, lineX, labelRect.top + 12.0f * AppSettings.dpiFactor, paint);

        paint.setColor(isPrimary ? primaryColor : secondaryColor);

        // The underline spans the depth label's measured width, centered on the line.
        float halfWidth = paint.measureText(depthLabel) / 2.0f;
        linePoints[0] = lineX - halfWidth;
        linePoints[2] = lineX + halfWidth;
        linePoints[3] = paddingTop;
        linePoints[1] = paddingTop;

        // keep the depth underline inside the view horizontally
        if (linePoints[0] < 0.0f) {
            // Example: lineX 10 with a half width of 30 gives -20..40, which is shifted to 0..60;
            // on the right side the segment is shifted left by its overshoot in the same way.
            linePoints[2] -= linePoints[0];
            linePoints[0] = 0.0f;
        } else if (linePoints[2] > width) {
            linePoints[0] -= linePoints[2] - width;
            linePoints[2] = width;
        }

        canvas.drawLines(linePoints, 0, 4, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        // The text starts at the clamped left end, 2 dp above paddingTop, so it sits just above
        // the underline.
        canvas.drawText(depthLabel, linePoints[0], paddingTop - 2.0f * AppSettings.dpiFactor, paint);

        if (!showDetails)
            return;

        float cornerRadius = 3.0f * AppSettings.dpiFactor;
        // The panel is 3.4 text lines tall, 13 * 3.4 = 44.2 dp at dpiFactor 1, which fits the
        // three rows drawn below.
        float panelHeight = textHeight * 3.4f;

        // place the details panel on whichever side of the marker fits
        if (lineX + 94.0f * AppSettings.dpiFactor > width)
            labelRect.left = lineX - 94.0f * AppSettings.dpiFactor;
        else
            labelRect.left = lineX + 14.0f * AppSettings.dpiFactor;

        // Example at dpiFactor 1 and width 300: lineX 250 + 94 = 344 exceeds 300, so the 80 dp
        // panel spans 156..236 and ends 14 dp left of the line; lineX 100 gives 114..194 instead.
        labelRect.right = labelRect.left + 80.0f * AppSettings.dpiFactor;
        labelRect.top = paddingTop + 4.0f * AppSettings.dpiFactor;
        labelRect.bottom = labelRect.top + panelHeight;

        // Integer.MIN_VALUE as an ARGB color is 0x80000000, a half-transparent black.
        paint.setColor(Integer.MIN_VALUE);
        canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, paint);

        float centerX = labelRect.left + 80.0f * AppSettings.dpiFactor / 2.0f;
        paint.setTextAlign(Paint.Align.CENTER);

        // The panel columns sit at a quarter (20 dp), the middle (40 dp, the arrow) and three
        // quarters (60 dp) of the 80 dp width; each colored box is 12 dp wide and centered on its
        // column.
        buttonRect.left = labelRect.left + 80.0f * AppSettings.dpiFactor / 4.0f - 6.0f * AppSettings.dpiFactor;
        buttonRect.right = buttonRect.left + 12.0f * AppSettings.dpiFactor;
        buttonRect.top = labelRect.top + 2.0f * AppSettings.dpiFactor;
        buttonRect.bottom = buttonRect.top + textHeight;

        // Without the close icon the left column shows the S tag; with it, a plain "0" takes its
        // place, so the row reads "S → Z" or "0 → Z".
        if (!showClose) {
            paint.setColor(secondaryColor);
            canvas.drawRect(buttonRect, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(sLabel, labelRect.left + 80.0f * AppSettings.dpiFactor / 4.0f, labelRect.top + textHeight, paint);
        } else {
            paint.setColor(Color.WHITE);
            canvas.drawText("0", labelRect.left + 80.0f * AppSettings.dpiFactor / 4.0f, labelRect.top + textHeight, paint);
        }

        buttonRect.left = labelRect.left + 80.0f * AppSettings.dpiFactor * 3.0f / 4.0f - 6.0f * AppSettings.dpiFactor;
        buttonRect.right = buttonRect.left + 12.0f * AppSettings.dpiFactor;
        paint.setColor(primaryColor);
        canvas.drawRect(buttonRect, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(zLabel, labelRect.left + 80.0f * AppSettings.dpiFactor * 3.0f / 4.0f, labelRect.top + textHeight, paint);
        canvas.drawText("→", centerX, labelRect.top + textHeight, paint);

        // Example: 3725 s gives 1 hour, 2 minutes and 5 seconds, with the last two appended at
        // width 2 after "h" and "m"; under one hour only minutes and seconds are shown.
        int duration = Math.abs(durationSeconds);
        textBuilder.setLength(0);
        int hours = duration / 3600;
        if (hours == 0) {
            AppInitializer.appendPadded(textBuilder, duration / 60 % 60, 2);
            textBuilder.append("m");
            AppInitializer.appendPadded(textBuilder, duration % 60, 2);
            textBuilder.append("s");
        } else {
            textBuilder.append(hours);
            textBuilder.append("h");
            AppInitializer.appendPadded(textBuilder, duration / 60 % 60, 2);
            textBuilder.append("m");
            AppInitializer.appendPadded(textBuilder, duration % 60, 2);
            textBuilder.append("s");
        }

        canvas.drawText(textBuilder.toString(), centerX, labelRect.top + textHeight * 2.0f, paint);
        textBuilder.setLength(0);

        if (durationSeconds > 0) {
            // airCount 300 at zoom 10 over 120 s gives 300 * 60 / 10 / 120 = 15 per minute; a zero
            // or negative duration shows "---" instead, so there is never a division by zero.
            float rate = airCount * 60.0f / (100.0f / zoom) / durationSeconds;
            textBuilder.append(Units.formatLength(rate));
            textBuilder.append(" ");
            textBuilder.append(Units.lengthUnitLabel());
            textBuilder.append("/min");
        } else {
            textBuilder.append("--- ");
            textBuilder.append(Units.lengthUnitLabel());
            textBuilder.append("/min");
        }

        canvas.drawText(textBuilder.toString(), centerX, labelRect.top + textHeight * 3.0f, paint);
    }

    static {
        // These values are fixed once when the class loads, so AppSettings.dpiFactor must already
        // be set before ProfileMarker is first used; later changes to it do not reach textHeight
        // or markerInset.
        textHeight = 13.0f * AppSettings.dpiFactor;
        markerInset = 26.0f * AppSettings.dpiFactor;
        markerDrawable = null;
        closeDrawable = null;
        dashEffect = null;
        zLabel = "Z";
        primaryColor = Color.RED;
        sLabel = "S";
        secondaryColor = Color.BLACK;
    }
}
