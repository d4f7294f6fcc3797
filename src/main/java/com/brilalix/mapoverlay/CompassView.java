/*
 * Draws a horizontally scrolling heading strip. buildStrip paints background tiles and eight-step
 * direction labels into one off-screen bitmap. onDraw copies that bitmap in two wrapped pieces,
 * offset by the smoothed heading from AppSettings.geoService, then overlays a blinking bearing
 * marker and a pair of centre lines. buildStrip runs from the two-argument constructor and again
 * from onLayout; in the constructor the view has no height yet, so the strip is first really built
 * at layout. The location and compass callbacks only schedule a redraw through postInvalidate,
 * which may be called off the UI thread.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;
import app.alvezo.LocationListener2;
import app.alvezo.SessionManager;

import com.brilalix.divemateusb.R;

public class CompassView extends View implements LocationListener2  {

	/**
	 * Time of the last blink toggle in milliseconds; onDraw flips blinkOn once at least 1000 ms
	 * have passed, so the marker changes colour at most once a second and only while redraws keep
	 * coming.
	 */
	public long lastBlinkTime=0;
	public boolean blinkOn=true;

	public float linePoints[];
	public Paint paint;
	public Bitmap bitmap=null;
	public Rect srcRect=new Rect();
	public Rect dstRect=new Rect();
	/**
	 * Static, so every instance shares it; buildStrip overwrites it with this view's height, and
	 * onDraw and the marker triangles size themselves from it.
	 */
	public static int height=42;
	public Path arrowPath;
	public Path shadowPath;

	public final void buildStrip(){
		// Before layout getHeight() is 0, which stores 0 in the shared height and makes the method
		// return before allocating anything.
		height=this.getHeight();
		int width=this.getWidth();
		if (width==0 )
			width=AppSettings.screenWidth;
		if (width==0 || height<=0 ) return;
		try{
		// RGB_565 has no alpha channel, so the strip is fully opaque.
		bitmap = Bitmap.createBitmap(width,height,
				Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bitmap);
		Bitmap bmp = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231155);
		Rect src=new Rect();
		Rect dst=new Rect();
		src.top=0;
		src.left=0;
		src.right=bmp.getWidth();
		src.bottom=bmp.getHeight();
		dst.top=0;
		dst.left=0;
		dst.right=0+bmp.getWidth();
		dst.bottom=height;
		// Tiles the background image from left to right; the last tile may run past the bitmap
		// edge and is clipped by the canvas.
		for (int i=0;i<width;i+=bmp.getWidth()){
			dst.left=i;
			dst.right=i+bmp.getWidth();
			c.drawBitmap(bmp, src, dst,paint);
		}
		// Example: width 800 gives interval 100, so labels are centred at 0, 100, and so on up to
		// 800, each shifted left by half the tile width; the first and last therefore hang half
		// off the edges.
		float interval=width/8.0f;
		int count=0;
		// one direction label every eighth of the strip, starting and ending at south
		for (float loc=0;loc<=width;loc+=interval){
			dst.left=(int)loc-(bmp.getWidth()>>1);
			dst.right=dst.left+bmp.getWidth();
			Bitmap label;
			switch(count) {
			case 0:
				label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231162);
				c.drawBitmap(label, src, dst,paint);
				break;
			case 1:
				// Which of two images is drawn here depends on whether AppSettings.westLabel
				// equals "O"; cases 5 to 7 make the same kind of choice from eastLabel.
				if (AppSettings.westLabel.equals("O"))
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231164);
				else
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231165);
				c.drawBitmap(label, src, dst,paint);
				break;
			case 2:				if (AppSettings.westLabel.equals("O"))
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231161);
				else
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231166);
				c.drawBitmap(label, src, dst,paint);
				break;
			case 3:				if (AppSettings.westLabel.equals("O"))
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231159);
				else
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231160);
				c.drawBitmap(label, src, dst,paint);
				break;
			case 4:
				label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231157);
				c.drawBitmap(label, src, dst,paint);
				break;
			case 5:				if (AppSettings.eastLabel.equals("O"))
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231159);
				else
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231158);
				c.drawBitmap(label, src, dst,paint);
				break;			
				case 6:				if (AppSettings.eastLabel.equals("O"))
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231161);
				else
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231156);
				c.drawBitmap(label, src, dst,paint);
				break;												
				case 7:				if (AppSettings.eastLabel.equals("O"))
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231164);
				else
				    label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231163);
				c.drawBitmap(label, src, dst,paint);
				break;				
				case 8:
					label = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231162);
					c.drawBitmap(label, src, dst,paint);
					break;
			}
			count++;
		}
		}
		catch(OutOfMemoryError e){
			// On allocation failure bitmap stays null and onDraw draws nothing, so the view is
			// left blank.
			bitmap=null;
		}
	}
	
	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		linePoints=new float[4];
		arrowPath=new Path();
		shadowPath=new Path();
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		linePoints=new float[4];
		arrowPath=new Path();
		shadowPath=new Path();
		float dp=AppSettings.dpiFactor;
		float scale=AppSettings.tabletScale;
		buildStrip();
	}

	@Override
	public void setStatus(int status) {
	}
	@Override
	public void setCompass(int compass) {
		postInvalidate();
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (AppSettings.geoService==null) return;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// Nothing is drawn unless AppSettings.syncNeeded is set and a strip exists.
		if (!AppSettings.syncNeeded||bitmap==null) return;
		srcRect.top=0;
		srcRect.bottom=bitmap.getHeight();
		// Integer arithmetic maps heading degrees to a strip column. Example: strip width 720 and
		// heading 90 give left 180; the first copy puts columns 180..720 at 0..540, and the second
		// copy puts columns 0..180 after it, so the strip wraps without a gap.
		srcRect.left=bitmap.getWidth()*AppSettings.geoService.smoothedHeading/360;
		srcRect.right=bitmap.getWidth();
		dstRect.top=0;
		dstRect.bottom=0+height;
		dstRect.left=0;
		dstRect.right=srcRect.right-srcRect.left;
		canvas.drawBitmap(bitmap, srcRect, dstRect,paint);
		// From here on srcRect.right holds the heading offset in strip columns, which the marker
		// position below depends on.
		srcRect.right=srcRect.left;
		srcRect.left=0;
		dstRect.left=dstRect.right;
		dstRect.right=this.getWidth();
		canvas.drawBitmap(bitmap, srcRect, dstRect,paint);
		
		if (System.currentTimeMillis()>=lastBlinkTime+1000) {
			blinkOn=!blinkOn;
			lastBlinkTime=System.currentTimeMillis();
		}
		// draw compass readout
		if (AppSettings.fullSyncRequested) {
		// Converts bearing+180 to a strip column, subtracts the heading offset and wraps by the
		// view width. Example with strip and view both 720 wide, offset 180 and bearing 90:
		// 720*270/360 is 540, 540-180+720 is 1080, and 1080%720 is 360, the view centre, so a
		// bearing equal to the heading lands on the centre lines.
		int x=(bitmap.getWidth()*(SessionManager.getInstance().targetBearing+180)/360-srcRect.right+this.getWidth())%this.getWidth();
		paint.setStyle(Paint.Style.FILL);
		// The upper triangle rises from half height to an apex at the top; the shadow triangle
		// below points down to the bottom edge. Both span a third of the height on each side of x.
		arrowPath.rewind();
		arrowPath.moveTo(x-height/3, dstRect.bottom-height/2);
		arrowPath.lineTo(x, dstRect.bottom-height);
		arrowPath.lineTo(x+height/3, dstRect.bottom-height/2);
		arrowPath.close();
		// Both triangles swap colour with each blink phase.
		paint.setColor(blinkOn?0xf094c620:0xf0000000);
		canvas.drawPath(arrowPath, paint);
		shadowPath.rewind();
		shadowPath.moveTo(x-height/3, dstRect.bottom-height/2);
		shadowPath.lineTo(x+height/3, dstRect.bottom-height/2);
		shadowPath.lineTo(x, dstRect.bottom);
		shadowPath.close();
		paint.setColor(blinkOn?0xe0008000:0xf0FFFFFF);
		canvas.drawPath(shadowPath, paint);
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0xffffa83a);
		// Two 1-pixel lines, 4 pixels apart and straddling the view centre, mark the current
		// heading.
		linePoints[0]=linePoints[2]=(this.getWidth()>>1)-2;
		linePoints[1]=dstRect.top;
		linePoints[3]=dstRect.bottom;
		canvas.drawLines(linePoints, 0, 4, paint);
		linePoints[0]=linePoints[2]=(this.getWidth()>>1)+2;
		canvas.drawLines(linePoints, 0, 4, paint);
		
		paint.setStyle(Paint.Style.FILL);
	}
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Rebuilds the strip on every layout pass, so a size change yields a matching bitmap.
		buildStrip();
	}
	@Override
	public void onLocationChanged(GeoPoint position, int mapScale,
			int heading) {
		postInvalidate();
	}
}
