/*
 * Draws the navigation toggle icon. While state is 2, or state is 1 and pendingState is nonzero,
 * draw strokes its own path, which morphs from two crossed strokes into a left-pointing arrow with
 * a shaft as progress goes from 0 to 1; in every other case the androidx base drawable paints
 * itself. animateToState runs a 400 ms animator whose frames feed setProgress. setProgress stores
 * progress for draw and forwards it to the base class, so both renderings stay in step. Color,
 * alpha and color-filter setters update both the local paint and the base drawable.
 */
package app.dialogs;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;

import com.brilalix.divemateusb.R;

/**
 * Drawer toggle drawable that draws its own arrow while in the arrow state and
 * falls back to the base drawable otherwise.
 */
public class DrawerArrowDrawable extends androidx.appcompat.graphics.drawable.DrawerArrowDrawable {

    /**
     * Only its cosine is used, about 0.707, to derive arrowOffset.
     */
    public static final float ARROW_ANGLE = (float) Math.toRadians(45);

    /**
     * Target state set by animateToState; draw picks its own path when this is 2, or when it is 1
     * and pendingState is nonzero.
     */
    public int state = 0;
    /**
     * Set to state by the animator once progress reaches its end value, or directly through
     * setPendingState.
     */
    public int pendingState = 0;

    public final Paint paint = new Paint();

    /**
     * Last value given to setProgress, 0 to 1; every lerp in draw uses it.
     */
    public float progress;

    /**
     * Square intrinsic size in pixels, from the theme's drawableSize; also the basis of centerY.
     */
    public final int size;

    public final Path path = new Path();

    /**
     * Negates the spin rotation; draw XORs it with rtl.
     */
    public boolean flipped = false;

    public final float arrowSize;

    public final float barThickness;

    public float gap;

    public final float barLength;

    /**
     * Half the stroke thickness projected at 45 degrees, e.g. thickness 4 px gives about 1.41 px;
     * it trims the shaft ends and moves the head strokes' start points toward the axis.
     */
    public float arrowOffset;

    /**
     * Integer division runs first, so size 24 gives 12 and size 25 also gives 12.
     */
    public float centerY;

    public final boolean spin;

    public DrawerArrowDrawable(Context context) {
        super(context);

        final Resources res = context.getResources();
		
		DisplayMetrics dm = res.getDisplayMetrics();
			
        // Attributes come from the theme, falling back to the drawerArrowStyle attribute and then
        // the AppCompat base style.
        TypedArray ta = context
                .getTheme()
                .obtainStyledAttributes(
                        null,
                        R.styleable.DrawerArrowToggle,
                        R.attr.drawerArrowStyle,
                        R.style.Base_Widget_AppCompat_DrawerArrowToggle);

        paint.setAntiAlias(true);
        // Attributes are read by their R.styleable.DrawerArrowToggle_* index. The array is
        // recycled only after every value has been read.
        paint.setColor(ta.getColor(R.styleable.DrawerArrowToggle_color, 0));
        size = ta.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
		
        // Arrow width and head spacing are fixed at 16 dp and 8 dp, converted with this display's
        // density; barLength copies the 16 dp value.
        arrowSize = TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 16f, dm);
        gap = TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 8f, dm);
		
        barThickness = ta.getDimension(R.styleable.DrawerArrowToggle_thickness, 0);

        // Spinning is on when the theme leaves spinBars unset.
        spin = ta.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true);
		
        barLength = arrowSize;

		centerY = size / 4 * 2;

        ta.recycle();

        // Only the outline is stroked; butt caps add no length beyond the path ends.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(barThickness);

		arrowOffset = (float) (barThickness / 2f * Math.cos(ARROW_ANGLE));
    }

	public static int getState(DrawerArrowDrawable drawable) {
		return drawable.state;
	}

	/**
	 * Both paints get the color, so it matches whichever renderer draw chooses.
	 */
	public void setIconColor(int color) {
		paint.setColor(color);
		setColor(color);
	}

	/**
	 * A request for the current state returns at once, so a running animation is not restarted.
	 * State 1 animates progress from 0 up to 1, any other state from 1 down to 0. state is
	 * assigned before the animator starts, so draw's renderer choice follows the new state from
	 * the first frame.
	 */
	public void animateToState(int state) {
		if (this.state == state) return;
		
		this.state = state;
		
		ValueAnimator anim = null;
		
		if (state == 1)
			anim = ValueAnimator.ofFloat(0,1);
		else
			anim = ValueAnimator.ofFloat(1,0);
		
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				float progress = (Float)anim.getAnimatedValue();
				setProgress(progress);
				
				// pendingState changes only on the frame whose value equals the end value: 1 for
				// state 1, 0 otherwise.
				if (DrawerArrowDrawable.this.state == 1) {
					if (progress == 1.0f)
						pendingState = DrawerArrowDrawable.this.state;
				} else {
					if (progress == 0.0f)
						pendingState = DrawerArrowDrawable.this.state;
				}
			}
		});
		
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(400);

		anim.start();
	}
	
	/**
     * Changes the current progress of the animation.
     *
     * @param progress a value between 0 and 1.
     */
    @Override
    public void setProgress(float progress) {
        // invalidateSelf schedules a redraw of the custom path; the super call keeps the base
        // drawable's progress in step for when draw falls back to it.
        this.progress = progress;
        invalidateSelf();
		super.setProgress(progress);
    }

    @Override
    public void draw(Canvas canvas) {
        if (state == 2 || (state == 1 && pendingState != 0)) {
		
		Rect bounds = getBounds();
		
		// isRtl returns false here, so the left-to-right rotation applies and the 180-degree turn
		// is skipped unless a subclass overrides it.
		final boolean rtl = isRtl();

        float arrowLength = lerp(0f, barLength, progress);
		float middleBarCut = Math.round(lerp(0f, arrowOffset, progress));
        lerp(0f, ARROW_ANGLE, progress);
        // Left to right, the rotation runs from -90 to 0 degrees (right to left, 0 to 90); at
        // progress 0.5 it is -45.
        float rotation = lerp((rtl ? 0 : -90), (rtl ? 90 : 0), progress);
		
        path.rewind();
		
        // With arrowSize 16 and gap 8 (density 1), progress 0 gives head strokes from (-8, -8) to
        // (8, 8) and from (-8, 8) to (8, -8), an X. Progress 1 gives strokes from (-8,
        // -arrowOffset) to (0, 8) and from (-8, arrowOffset) to (0, -8), a head with its tip at x
        // = -8, pointing left before rotation.
        float arrowEdge = lerp(-arrowSize / 2, -arrowOffset, progress);
        float arrowWidth = lerp(arrowSize / 2, -arrowSize / 2 + gap, progress);
        float arrowHeight = lerp(arrowSize / 2, gap, progress);

        // Horizontal shaft
        path.moveTo(-arrowLength / 2f + middleBarCut, 0);
        // The shaft is trimmed by middleBarCut at each end, e.g. length 16 with cut 1 runs from -7
        // to 7.
        path.rLineTo(arrowLength - 2 * middleBarCut, 0);

        // Arrow head strokes
        path.moveTo(-barLength / 2f, arrowEdge);
        path.lineTo(arrowWidth, arrowHeight);
		
		path.moveTo(-barLength / 2f, -arrowEdge);
        path.lineTo(arrowWidth, -arrowHeight);

        path.close();

        canvas.save();

        // Path coordinates are centered on the origin, so this translation places the icon at the
        // bounds' horizontal center and at centerY.
        canvas.translate(bounds.centerX(), centerY);

        // With spin on, the rotation is negated when exactly one of flipped and rtl is true;
        // without spin, only right-to-left gets a fixed 180-degree turn.
        if (spin)
            canvas.rotate(rotation * (flipped ^ rtl ? -1 : 1));
        else if (rtl)
            canvas.rotate(180);
        canvas.drawPath(path, paint);

        canvas.restore();
        }
		else {
		super.draw(canvas);
		}
    }

    @Override
    public int getOpacity() {
        // Only the stroked path is painted; the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // As in setIconColor, both renderers receive the change.
        paint.setAlpha(alpha);
        super.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        super.setColorFilter(colorFilter);
    }

    @Override
    public boolean isAutoMirrored() {
        return true;
    }

    public static int setPendingState(DrawerArrowDrawable drawable, int pendingState) {
        drawable.pendingState = pendingState;
        return pendingState;
    }

    public boolean isRtl() {
        return false;
    }
	
	/**
     * Linearly interpolate between two values
     */
    public static float lerp(float a, float b, float t) {
        // t is not clamped; t of 0 gives a and t of 1 gives b, e.g. lerp(-90, 0, 0.25) = -67.5.
        return a + t * (b - a);
    }
	
    @Override
    public int getIntrinsicHeight() {
        // Width and height both return size, so the icon is square.
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }
}
