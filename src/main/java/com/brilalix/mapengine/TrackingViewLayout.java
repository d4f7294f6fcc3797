/*
 * Hosts the map display and its overlay buttons, and draws the own-position symbol and a found
 * marker over the child views. init, which both constructors call, creates the MapFragment model
 * and the DragHandle, decodes the marker bitmaps and starts a 512 ms refresh loop; each run
 * toggles the shared alarm flags and redraws, which makes the symbol blink. onFinishInflate looks
 * up the children, links them to the model and installs button listeners gated by AppSettings
 * flags. Location fixes move the model's camera, and Google Maps readiness picks which map view
 * shows. mapState must be assigned before the first draw, layout or map callback, since they call
 * it directly.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.dive.settings.AppSettings;
import app.dialog.TargetMarker;
import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;
import app.alvezo.GpsState;
import app.alvezo.LocationListener2;
import app.alvezo.SmsGateway;
import app.map.ButtonAnimator;
import app.map.DragHandle;
import app.map.MapFragment;
import app.map.MapController;
import app.map.MapFragment2;
import app.map.MapManager;
import app.map.MapObject;

import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapoverlay.NorthArrowView;
import com.brilalix.mapoverlay.ScaleBarView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import java.util.Vector;

public class TrackingViewLayout extends RelativeLayout implements LocationListener2, OnMapReadyCallback
{
	public MapFragment trackingModel;
	public DragHandle gestureHandler;
	public AndroidTrackingView trackingView;
	public ImageButton zoomInButton;
	public ImageButton zoomOutButton;
	public ImageButton lockButton;
	public Button contextButton;
	public ImageButton forwardButton;
	public ImageButton fragmentButton;
	public Button quickSelectButton;
	public MapView mapView;
	public ScaleBarView scaleBar;
	public NorthArrowView northArrow;
	public Bitmap airplaneBitmap=null;
	public Bitmap shipBitmap=null;
	public Bitmap foundMarkerBitmap=null;
	public TargetMarker targetMarker=new TargetMarker();
	public Matrix matrix=new Matrix();
	public Point centerPoint=new Point(0,0);
	public Point screenPoint=new Point(0,0);
	public ProgressBar progressBar;
	/**
	 * Static, so every instance's refresh loop writes the same flags; alarmActive picks the blink
	 * phase used while drawing.
	 */
	public static boolean alarmActive=false;
	public static boolean alarmPending=false;
	public Paint paint=new Paint();
	public ButtonAnimator buttonAnimator;
    public MapFragment2 mapState;
	public GoogleMap googleMap;
	public Vector<MapObject> mapList=new Vector<>();
	/**
	 * Records which control opened the context menu: 0 the context button, 1 quick select, 2 a
	 * long press on the lock button.
	 */
	public int contextMode=0;
	public MapController listener=new MapController(this);

	public TrackingViewLayout(Context context, String model, String view, boolean navigation)
	{
		super(context);
		init();
	}
	public int getNumMaps()
	{
		return mapList.size();
	}
	public TrackingViewLayout(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		init();
	}
	@Override public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Restarts the refresh loop, keeping a single pending instance.
		removeCallbacks(refreshTask);
		postDelayed(refreshTask, 512);
	}
	@Override public void onDetachedFromWindow()
	{
		removeCallbacks(refreshTask);
		super.onDetachedFromWindow();
	}
	public static boolean setAlarmActive(boolean b)
	{
		alarmActive=b;
		return b;
	}
	public static boolean setAlarmPending(boolean b)
	{
		alarmPending=b;
		return b;
	}
	public static boolean isAlarmActive()
	{
		return alarmActive;
	}
	public static boolean isAlarmPending()
	{
		return alarmPending;
	}
	public Runnable refreshTask=new Runnable()
	{
		@Override
		public void run()
		{
			// Bit 0x400 of the clock flips every 1024 ms, so alarmActive is true and false for
			// alternating 1024 ms spans, and at a 512 ms period each span gets about two redraws.
			// alarmPending is then brought into line, so after the next line both flags are equal.
			setAlarmActive((System.currentTimeMillis()&0x400)!=0);
			if(isAlarmActive()!=isAlarmPending())setAlarmPending(isAlarmActive());
			invalidate();
			postDelayed(refreshTask, 512);
		}
	};
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
        mapState.drawOverlay(canvas, this);

		// Only a longitude other than the CoordHasher.combine(190, 0, 0) value gets a marker,
		// whose bitmap is placed so its bottom-right corner lands on the screen point.
		if(MapManager.getInstance().mapStateB.longitude!=CoordHasher.combine(190, 0, 0))
		{
			trackingModel.toScreenPoint(MapManager.getInstance().mapStateB,screenPoint);
			// Outside Google Maps the model's point is multiplied by its scale and truncated to
			// int by the compound assignment: x=100 with scale 1.5 becomes 150.
			if(!trackingModel.usesGoogleMaps)
			{
				screenPoint.x*=trackingModel.scale;
				screenPoint.y*=trackingModel.scale;
			}
			canvas.drawBitmap(foundMarkerBitmap, screenPoint.x-foundMarkerBitmap.getWidth(),screenPoint.y-foundMarkerBitmap.getHeight(),paint);
		}
		// The drag handle and then the position symbol are drawn last, so they sit above the
		// children and the mapState overlay.
		if(trackingModel.dragActive)gestureHandler.draw(canvas);
		drawOverlay(canvas);
	}
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		// A touch on the button area while the buttons are not animating is consumed without
		// reaching the gesture handler; every other event goes to it, and the method always
		// reports the event handled.
		if(trackingModel.layout.buttonAnimator.hitTest((int)event.getX(),(int)event.getY())&&!trackingModel.layout.buttonAnimator.animating)return true;
		gestureHandler.onTouchEvent(event);
		invalidate();
		return true;
	}
	@Override public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Each new touch shows the buttons and restarts their hide timer, and a press inside the
		// button animator's area while it is not animating is taken from the children.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			trackingModel.layout.buttonAnimator.animateIn();
			trackingModel.layout.buttonAnimator.scheduleHide();
			if(trackingModel.layout.buttonAnimator.hitTest((int)event.getX(), (int)event.getY())&&!trackingModel.layout.buttonAnimator.animating)return true;
		}
		// During a drag the gesture handler's result decides whether the children lose the
		// gesture; otherwise the handler still sees each event but the children keep them.
		if(trackingModel.dragActive)return this.gestureHandler.onTouchEvent(event);
		else
		{
			this.gestureHandler.onTouchEvent(event);
			return false;
		}
	}
	public void recenter()
	{
		gestureHandler.setHandlePosition(getMeasuredWidth()/2, getMeasuredHeight()/2);		
	}
	public final int computeRotation(int rotation)
	{
		// Modes 0 and 1 keep the passed angle until speed exceeds 30 and then follow the GPS
		// heading, mode 2 always follows the bearing filter, and any other mode keeps the passed
		// angle. 450 minus the heading is 90 minus it plus a full turn, so heading 90 gives 360
		// and heading 0 gives 450.
		switch(AppSettings.dialogCount)
		{
		case 0:
			if(GpsState.getInstance().speed>30)rotation=(int)(450.0f-GpsState.getInstance().heading);
			break;
		case 1:
			if(GpsState.getInstance().speed>30)rotation=(int)(450.0f-GpsState.getInstance().heading);
			break;
		case 2:
			rotation=(int)(450.0f-GeoServiceBase.bearingFilter.average());
			break;
		}
		return rotation;
	}
	public void drawOverlay(Canvas canvas)
	{
		int npix=GpsState.getInstance().scalePercent;

		// The modulo applies to the average before the subtraction: a compass average of 370 gives
		// 90-10 = 80.
		int angle=(int)(90.0f-GeoServiceBase.compassFilter.average()%360);

		angle=computeRotation(angle);

		centerPoint=trackingModel.toScreenPoint(GeoServiceBase.currentFix,centerPoint);

		if(!trackingModel.usesGoogleMaps)
		{
			centerPoint.x*=trackingModel.scale;
			centerPoint.y*=trackingModel.scale;
		}
		// Thirty-six percent of the scale percent, clamped to 60..160, sets the symbol size: 200
		// gives 72, 100 gives 36 raised to 60, and 500 gives 180 cut to 160.
		int diam=(npix*36/100);
		if(diam<60)diam=60;
		if(diam>160)diam=160;
		// The stroke colour follows the blink phase set by refreshTask: yellow in one 1024 ms
		// span, red in the next.
		if(alarmActive)paint.setColor(Color.YELLOW);
		else paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		int rx,ry;
		switch(AppSettings.dialogCount)
		{
		case 0:
			int color=Color.BLACK;
			// Without the GPS status display the marker stays black; with it, the marker
			// alternates between red and yellow.
			if(AppSettings.showGpsStatus&&alarmActive)color=Color.RED;
			else if(AppSettings.showGpsStatus) color=Color.YELLOW;
			targetMarker.drawMarker(canvas,centerPoint,(int)(diam*AppSettings.dpiFactor), angle, 0, false, color);

			break;
		case 1://"Airplane"
			trackingModel.drawRangeCircle(5.0f,canvas,paint,centerPoint,angle);
			// The pivot (rx, ry) lies a sixth of the bitmap width from its top-left corner, and
			// the translation puts that pivot on the position, so a 48-pixel-wide bitmap pivots at
			// 16, 16.
			rx=airplaneBitmap.getWidth()/6;
			ry=rx;
			matrix.reset();
			matrix.postRotate((int)(135-angle),rx,ry);
			matrix.postTranslate(centerPoint.x-rx,centerPoint.y-ry);
			canvas.drawBitmap(airplaneBitmap, matrix,paint);
			break;
		case 2://"Ship"
			trackingModel.drawRangeCircle(1.0f,canvas,paint,centerPoint,angle);
			// With a zero pivot the ship bitmap rotates about its top-left corner, and that corner
			// lands on the position.
			rx=0;
			ry=0;
			matrix.reset();
			matrix.postRotate((int)(135-angle),rx,ry);
			matrix.postTranslate(centerPoint.x-rx,centerPoint.y-ry);
			canvas.drawBitmap(shipBitmap, matrix,paint);
			break;
		}
	}
	@Override public void onFinishInflate()
	{
		super.onFinishInflate();
		trackingView=(AndroidTrackingView)findViewById(R.id.andtw);
		trackingModel.setTrackingView(trackingView);
		trackingView.setTV(trackingModel);
		// The zoom, lock and quick select buttons must exist in the layout because they are used
		// directly, while the forward and context buttons are optional.
		zoomInButton=(ImageButton)findViewById(R.id.imgbutzi);
		zoomOutButton=(ImageButton)findViewById(R.id.imgbutzo);
		lockButton=(ImageButton)findViewById(R.id.imgbutlock);
		contextButton=(Button)findViewById(R.id.imgbutcontext);
		forwardButton=(ImageButton)findViewById(R.id.imgbutforward);
		quickSelectButton=(Button)this.findViewById(R.id.mapquicksel);
		fragmentButton=(ImageButton)this.findViewById(R.id.butfragctrl);
        attachTouchGuard(zoomInButton);
        attachTouchGuard(zoomOutButton);
        attachTouchGuard(lockButton);
        attachTouchGuard(quickSelectButton);
        if(forwardButton!=null) attachTouchGuard(forwardButton);
        // Any exception from startPicker is ignored, so inflation still finishes.
        try
        {
            SmsGateway.instance.startPicker(AppSettings.mainActivity);
        }catch(Exception ex){}
		progressBar=(ProgressBar)findViewById(R.id.progress);
		scaleBar=((ScaleBarView)findViewById(R.id.view_sbv));
		northArrow=(NorthArrowView)findViewById(R.id.view_north);
		trackingModel.setLayout(this);
		trackingModel.updateScaleBar();
		trackingModel.updateButtonBackground();
		zoomInButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				buttonAnimator.scheduleHide();
				// Each gated control works only when useDarkTheme is false and rotationLock or
				// localeCode is true; otherwise it shows the lock toast and does nothing more.
				if(AppSettings.useDarkTheme||(!AppSettings.rotationLock&&!AppSettings.localeCode))
				{
					notifyLocked(TrackingViewLayout.this);//disabled
					return;
				}
				// Zoom in steps the zoom tracker by -1 and zoom out by +1, and with Google Maps
				// the camera also zooms by one step.
				trackingModel.setZoom(trackingModel.zoomTracker.stepBy(-1), true);
				if(trackingModel.usesGoogleMaps&&mapView!=null&&googleMap!=null)
				{
					googleMap.moveCamera(CameraUpdateFactory.zoomIn());
				}
			}
		});
		zoomOutButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				buttonAnimator.scheduleHide();
				if(AppSettings.useDarkTheme||(!AppSettings.rotationLock&&!AppSettings.localeCode))
				{
					notifyLocked(TrackingViewLayout.this);
					return;
				}
				trackingModel.setZoom(trackingModel.zoomTracker.stepBy(1), true);
				if(trackingModel.usesGoogleMaps&&mapView!=null&&googleMap!=null)
				{
					googleMap.moveCamera(CameraUpdateFactory.zoomOut());
				}
			}
		});
		lockButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				buttonAnimator.scheduleHide();
				if(AppSettings.useDarkTheme||(!AppSettings.rotationLock&&!AppSettings.localeCode))
				{
					notifyLocked(TrackingViewLayout.this);
					return;
				}
				trackingModel.cycleNavMode();
			}
		});
		lockButton.setOnLongClickListener(new OnLongClickListener()
		{
			@Override public boolean onLongClick(View v)
			{
				// The long press always returns true, so no click follows it, even when it opens
				// no menu.
				if((AppSettings.rotationLock||AppSettings.localeCode)&&!AppSettings.useDarkTheme)
				{
					contextMode=2;
					AppSettings.mainActivity.openContextMenu(TrackingViewLayout.this);
				}
				return true;
			}
		});
		if(contextButton!=null)
		{
			contextButton.setOnClickListener(new OnClickListener()
			{
				@Override public void onClick(View v)
				{
					buttonAnimator.scheduleHide();
					if(AppSettings.useDarkTheme||(!AppSettings.rotationLock&&!AppSettings.localeCode))
					{
						notifyLocked(TrackingViewLayout.this);
					}
					else
					{
						contextMode=0;
						AppSettings.mainActivity.openContextMenu(TrackingViewLayout.this);
					}
				}
			});
			contextButton.setOnLongClickListener(new OnLongClickListener()
			{
				@Override public boolean onLongClick(View v)
				{
					buttonAnimator.scheduleHide();
					// A long press on the context button only clears useDarkTheme; the toast runs
					// after that change, so it shows entry 0 of the toast array.
					if(AppSettings.rotationLock||AppSettings.localeCode)
					{
						if(AppSettings.useDarkTheme)
						{
							AppSettings.useDarkTheme=!AppSettings.useDarkTheme;
							notifyLocked(TrackingViewLayout.this);
							trackingModel.updateButtonBackground();
						}
					}
					return true;
				}
			});
		}
		quickSelectButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				buttonAnimator.scheduleHide();
				// Quick select also opens the menu whenever dialogCount is 1, whatever the lock
				// flags.
				if(AppSettings.dialogCount==1||(!AppSettings.useDarkTheme&&(AppSettings.rotationLock||AppSettings.localeCode)))
				{
					contextMode=1;
					AppSettings.mainActivity.openContextMenu(TrackingViewLayout.this);
				}
				else
				{
					notifyLocked(TrackingViewLayout.this);
				}
			}
		});
	}
    public void pauseUpdates()
    {
    }
    public void resumeUpdates()
    {
    }
	public MapObject getMapAt(int i)
	{
		return mapList.get(i);
	}
	@Override
	public void onLocationChanged(GeoPoint location,int n, int sampleId)
	{
		// A nonzero GPS coordinate replaces the camera position, and a zero one leaves it alone.
		if(GpsState.getInstance().longitude!=0)trackingModel.cameraState.positionX=GpsState.getInstance().longitude;
		if(GpsState.getInstance().latitude!=0)trackingModel.cameraState.positionY=GpsState.getInstance().latitude;
		// While following (navMode != 0), centre and target snap straight to the position, so the
		// camera jumps instead of moving gradually.
		if(trackingModel.navMode!=0){trackingModel.cameraState.centerX=trackingModel.cameraState.targetX=trackingModel.cameraState.positionX;trackingModel.cameraState.centerY=trackingModel.cameraState.targetY=trackingModel.cameraState.positionY;trackingModel.updateViewBounds();}
		if(AppSettings.geoService!=null)
		{
		    // The fix counts as visible inside viewRect with inclusive bounds and top as the
		    // larger latitude. A visible fix with nonzero syncCount calls
		    // setFollowCenter(true,true) and returns, and every other case calls
		    // setFollowCenter(true,false).
		    if(GeoServiceBase.currentFix.longitude>=trackingModel.viewRect.left&&GeoServiceBase.currentFix.longitude<=trackingModel.viewRect.right&&GeoServiceBase.currentFix.latitude>=trackingModel.viewRect.bottom&&GeoServiceBase.currentFix.latitude<=trackingModel.viewRect.top)
			{
			    if(AppSettings.syncCount!=0)
				{
					trackingModel.setFollowCenter(true,true);
					return;
				}
			}
		}
		trackingModel.setFollowCenter(true,false);
	}
	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w=AppSettings.screenWidth;
		int h=AppSettings.screenHeight;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;
		// The size part of each spec is capped by maxWidth or maxHeight whatever the mode, the
		// model learns the result, and the children are measured at exactly that size.
		width=Math.min(maxWidth, widthSize);
		height=Math.min(maxHeight, heightSize);
        setMeasuredDimension(width, height);
		trackingModel.setViewSize(width, height);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	public int maxWidth=10000000;
	public int maxHeight=10000000;

	public final void init()
	{
		trackingModel=new MapFragment(null, MapManager.getInstance());
		trackingModel.dirty=true;
		gestureHandler=new DragHandle(trackingModel);
		airplaneBitmap=BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.airplane32);
		shipBitmap=BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.ship);
		foundMarkerBitmap=BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.foundmarker);
		postDelayed(refreshTask, 512);
	}
	@Override
	public void setCompass(int n){};
	@Override
	public void setStatus(int n){};

	public void updateMapCount()
	{
		mapState.setLayers(mapList);
		int position=0;
		int size=mapList.size();
		if(size>=1)
		{
			// a target that is not in the list counts as the first map
			for(int i=0;i<mapList.size()&&i<size;++i)if(mapList.get(i)==trackingModel.getTarget()){position=i;break;}
			// position becomes 1-based: a target third of five gives the label 3 over 5 with the
			// underline on the digits of 3, and an empty list gives 0 over 0.
			position++;
		}
		if(quickSelectButton!=null)
		{
			int underlineLen=String.format("%d", position).length();
			String s=String.format("%d\n%d",position,size);
			SpannableStringBuilder ssb=new SpannableStringBuilder(s);
			ssb.setSpan(new UnderlineSpan(), 0, underlineLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			quickSelectButton.setText(ssb);
		}
	}
	public final void showLockToast()
	{
		// Entry 1 of the toast array is shown while useDarkTheme is set, entry 0 otherwise.
		Toast.makeText(AppSettings.mainActivity, AppSettings.mainActivity.getResources().getStringArray(R.array.toast_lockscreen)[AppSettings.useDarkTheme?1:0], Toast.LENGTH_SHORT).show();
	}
	public static void notifyLocked(TrackingViewLayout layout)
	{
		layout.showLockToast();
	}
	public final void attachTouchGuard(View imageButton)
	{
		imageButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v,MotionEvent event)
			{
				// From down until up or cancel the parent is asked not to intercept, so a press on
				// the button is not taken over as a map drag; returning false leaves the button's
				// own click handling in place.
				int action=event.getActionMasked();
				if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_UP)
				{
					v.getParent().requestDisallowInterceptTouchEvent(false);

				}
				else
				{
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});

	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The Google map view and the tracking view are shown one at a time, depending on whether
        // mapState reports Google Maps.
        trackingModel.usesGoogleMaps = mapState.isGoogleMaps();
		mapView.setVisibility(trackingModel.usesGoogleMaps?View.VISIBLE:View.GONE);
		trackingView.setVisibility(!trackingModel.usesGoogleMaps?View.VISIBLE:View.GONE);
        if(trackingModel != null &&trackingModel.getTarget()!=null)
        {
            // A target name containing Road gives the normal map, otherwise one containing Terrain
            // gives terrain, and any other name gives satellite; with no target the map type is
            // left as it is.
            if (trackingModel.getTarget().name.contains("Road"))
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            else if (trackingModel.getTarget().name.contains("Terrain"))
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            else
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
        final UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        mapState.flushPending();
    }

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		int width=getMeasuredWidth();
		int height=getMeasuredHeight();
		// The caps return to 10,000,000 on every layout, so a smaller value written to maxWidth or
		// maxHeight holds only until the next layout pass.
		maxWidth = 10000000;
		maxHeight = 10000000;
		super.onLayout(changed, l, t, r, b);
        mapState.flushPending();
	}
}
