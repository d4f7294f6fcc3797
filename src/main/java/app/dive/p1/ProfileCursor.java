package app.dive.p1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.widget.HorizontalScrollView;

import app.dive.AppInitializer;
import app.dialogs.MainScreenController;
import app.dive.settings.AppSettings;
import app.alvezo.Units;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.singleprofile.ProfileViewMain;

/**
 * Draws one profile marker: a vertical line at a pixel position, a button, a lettered tag, a value
 * label and an optional details panel. Drawables, dash effect and xfermode are static, so they
 * load once from the first context and are shared by every instance.
 */
public class ProfileCursor
{
    public float scale=10;
    public int maxValue=1;
    public int baseY=1;
    public HorizontalScrollView scrollView;

    public DiveSample data=new DiveSample();

    public StringBuilder textBuilder=new StringBuilder();
    public boolean active=false;

    public int tempValue=0;
    public boolean hasTemp=false;

    public int pressureValue=0;
    public boolean hasPressure=false;

    public int heartRate=0;
    public boolean hasHeartRate=false;

    public int powerValue=0;
    public boolean hasPower=false;

    public int ratio;
    public int sampleIndex=0;
    public int elapsedSeconds=0;
    // depth read back from the profile path at the cursor (ProfileViewGraph.getCursorTP)
    public int height=0;
    public int counter=0;
    public int count=0;
    public int volume=0;
    public float flow=0;

    public boolean visible=false;

    public int position=-1;
    public boolean showTemp=false;
    public boolean showPressure=false;
    public boolean showHeartRate=false;
    public boolean showPower=false;

    public static final float lineHeight=13*AppSettings.dpiFactor;
    public static final float markerOffset=26*AppSettings.dpiFactor;
    public float[] lineCoords;
    public RectF bounds=new RectF();
    public RectF labelBounds=new RectF();
    public boolean isPrimary=false;
    public boolean markerVisible=false;
    public static Drawable markerButton=null;
    public static Drawable closeButton=null;
    public static PathEffect dashEffect=null;
    public static Xfermode clearMode=null;
    public boolean showCloseButton=false;
    public boolean showDetails=false;
    public SpannableStringBuilder richText=null;
    public static String labelPrimary="B";
    public static int colorPrimary=0xFFFF0000;
    public static String labelSecondary="A";
    public static int colorSecondary=0xFF303030;
    public TextPaint textPaint;
    public Rect closeBounds;
    public ForegroundColorSpan spanPrimary;
    public ForegroundColorSpan spanSecondary;

    public ProfileCursor(Context context,boolean isPrimary)
    {
        spanPrimary=new ForegroundColorSpan(ProfileViewMain.secondarySeriesColor);
        spanSecondary=new ForegroundColorSpan(ProfileViewMain.seriesColor);
        this.isPrimary=isPrimary;
        // Only the first four floats are drawn, as one segment (x0,y0,x1,y1). After draw, [0] and
        // [2] hold the label's left and right x, which setPosition reads back.
        lineCoords=new float[16];
        closeBounds=new Rect();
        // A right edge of -1 marks the close button as not yet placed. Only draw, while
        // showCloseButton is set, gives it real bounds.
        closeBounds.right=-1;
        if (markerButton==null)
        {
            markerButton=context.getResources().getDrawable(R.drawable.profile_marker_but_mat);
        }
        if (closeButton==null)
        {
            closeButton=context.getResources().getDrawable(R.drawable.profile_marker_close_mat);
        }
        if (dashEffect==null)
        {
            dashEffect=new DashPathEffect(new float[] { 12*AppSettings.dpiFactor,12*AppSettings.dpiFactor }, 0);
        }
        if (clearMode==null)
        {
            clearMode=new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        }
    }

    public void attach(HorizontalScrollView scrollView,int maxValue,int baseY)
    {
        this.scrollView=scrollView;
        this.maxValue=maxValue;
        this.baseY=baseY;
    }

    public void setCloseVisible(boolean show)
    {
        showCloseButton=show;
        closeBounds.right=-1;
    }

    public void setHeartRateVisible(boolean show)
    {
        showHeartRate=show;
    }

    /**
     * Hiding details also clears the position to -1.
     */
    public void setDetailsVisible(boolean show)
    {
        showDetails=show;
        if (!showDetails)
        {
            position=-1;
        }
    }

    public void setPowerVisible(boolean show)
    {
        showPower=show;
    }

    public void setTempVisible(boolean show)
    {
        showTemp=show;
    }

    public void setMarkerVisible(boolean v)
    {
        this.markerVisible=v;
    }

    public int getPosition()
    {
        return position;
    }

    public boolean isMarkerVisible()
    {
        return markerVisible;
    }

    public void setPosition(int pos,float bounds[])
    {
        position=pos;
        // the label is only drawn when its last extent does not overlap the given range
        if (bounds!=null)
        {
            // bounds uses the lineCoords layout: [0] is left x, [2] is right x. The comparisons
            // are strict, so extents that only touch count as overlapping and hide the label.
            visible=lineCoords[2]<bounds[0] || lineCoords[0]>bounds[2];
        }
        else
        {
            visible=true;
        }
    }

    /**
     * Position and maxValue are both in pixels. For example, position 250 with maxValue 1000 gives
     * 25. A position of -1 gives a negative percent, which setPercent turns back into -1.
     */
    public float getPercent(int newMaxValue)
    {
        return position*100.0f/maxValue;
    }

    public void setPercent(float value,int newMaxValue)
    {
        // The result is rounded to the nearest pixel. 33.35% of 1000 is 333.5, plus 0.5 gives 334.
        if (value>=0)
        {
            position=(int)((value*maxValue)/100+0.5f);
        }
        else
        {
            position=-1;
        }
    }

    public void setPressureVisible(boolean show)
    {
        showPressure=show;
    }

    public void draw(Canvas canvas,Paint paint,int width,int base)
    {
        String label;
        if (markerVisible)
        {
            if (richText!=null)
            {
                richText.clear();
                // Depths are stored negative; at the default scale of 10, -1234 reads 123.4.
                richText.append(Units.formatLength(-data.depth/(100.0f/scale)));
                // A value that is not appended leaves begin and end at 0, so its span is empty.
                int beginA=0;
                int endA=0;
                if (!ProfileViewMain.showHeartRate && showTemp)
                {
                    richText.append("/");
                    beginA=richText.length();
                    richText.append(Units.formatTemperature(data.pressure/10.0f));
                    endA=richText.length();
                }
                int beginB=0;
                int endB=0;
                if (showPressure)
                {
                    richText.append("/");
                    beginB=richText.length();
                    richText.append(Units.formatPressureRounded(data.tankPressures[0]));
                    endB=richText.length();
                }

                richText.setSpan(spanPrimary,beginA,endA,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                richText.setSpan(spanSecondary,beginB,endB,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                label="";
            }
            else
            {
                label = Units.formatLength(-data.depth/(100.0f/scale));
                if (!ProfileViewMain.showHeartRate && showTemp && hasTemp)
                {
                    String temp = hasTemp ? Units.formatTemperature(tempValue/10.0f) : "?";
                    label += "|" + temp;
                }
                if (showPressure && hasPressure)
                {
                    String pressure = hasPressure ? Units.formatPressureRounded(pressureValue) : "?";
                    label += "|" + pressure;
                }
                if (ProfileViewMain.showHeartRate && showHeartRate && hasHeartRate)
                {
                    label += String.format("|%dbpm", heartRate);
                }
                if (ProfileViewMain.showHeartRate && showPower && hasPower)
                {
                    label += "|" + Units.formatTemperature(powerValue/10.0f);
                }
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(AppSettings.dpiFactor*1.5f);
            paint.setColor(isPrimary?colorPrimary:colorSecondary);
            // Position is used directly as the x pixel.
            float w=position*1.0f;
            lineCoords[2]=lineCoords[0]=w;
            lineCoords[1]=base+baseY;
            lineCoords[3]=base;
            // The white pass goes under the colored pass, so the gaps of the dashed secondary line
            // show white.
            paint.setColor(0xFFFFFFFF);
            canvas.drawLines(lineCoords,0,4,paint);

            if (!isPrimary)
            {
                paint.setPathEffect(dashEffect);
            }
            paint.setColor(isPrimary?colorPrimary:colorSecondary);
            canvas.drawLines(lineCoords,0,4,paint);
            // The path effect is reset so the rectangles and text below are drawn solid.
            paint.setPathEffect(null);
            paint.setXfermode(null);

            // The marker button is centered on the line and centered vertically in the band from
            // base to base+baseY.
            markerButton.setBounds((int)(lineCoords[0]-markerButton.getMinimumWidth()/2),(baseY-markerButton.getMinimumHeight())/2+base,(int)(lineCoords[0]+markerButton.getMinimumWidth()/2),(baseY+markerButton.getMinimumHeight())/2+base);
            markerButton.draw(canvas);

            if (showCloseButton)
            {
                closeBounds.left=(int)(lineCoords[0]-closeButton.getMinimumWidth()/2);
                closeBounds.top=(int)(baseY-markerOffset)+base;
                closeBounds.right=(int)(lineCoords[0]+closeButton.getMinimumWidth()/2);
                closeBounds.bottom=base+(int)(baseY-markerOffset+closeButton.getMinimumHeight());
                closeButton.setBounds(closeBounds);
                closeButton.draw(canvas);
            }

            paint.setColor(isPrimary?colorPrimary:colorSecondary);
            bounds.left=w-AppSettings.dpiFactor*7.0f;
            bounds.right=w+AppSettings.dpiFactor*7.0f;
            bounds.top=base;
            bounds.bottom=base+AppSettings.dpiFactor*16.0f;
            canvas.drawRect(bounds,paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(isPrimary?labelPrimary:labelSecondary,w,bounds.top+AppSettings.dpiFactor*12.0f,paint);

            StaticLayout staticLayout=null;
            float labelWidth;
            if (richText!=null)
            {
                paint.setColor(MainScreenController.textColor);
                if (textPaint==null)
                {
                    // The TextPaint is copied from paint once. Later color changes to paint do not
                    // reach it.
                    textPaint=new TextPaint(paint);
                }
                staticLayout=new StaticLayout(richText,textPaint,canvas.getWidth()*9/10, Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
                // This is the full layout width, 90% of the canvas, not the width of the text.
                labelWidth=staticLayout.getWidth();
            }
            else
            {
                labelWidth = paint.measureText(label);
            }

            paint.setColor(isPrimary?colorPrimary:colorSecondary);
            lineCoords[0]=w-labelWidth/2.0f;
            lineCoords[2]=w+labelWidth/2.0f;
            lineCoords[3]=lineCoords[1]=base;
            // The label is shifted to stay inside 0..maxValue. For example, w=10 and width 40 give
            // -10..30, which moves to 0..40.
            if (lineCoords[0]<0)
            {
                lineCoords[2]=lineCoords[2]-lineCoords[0];
                lineCoords[0]=0;
            }
            else if (lineCoords[2]>maxValue)
            {
                lineCoords[0]=lineCoords[0]-(lineCoords[2]-maxValue);
                lineCoords[2]=maxValue;
            }
            if (visible)
            {
                canvas.drawLines(lineCoords, 0, 4, paint);
                paint.setColor(MainScreenController.textColor);
                paint.setTextAlign(Paint.Align.LEFT);
                if (richText !=null)
                {
                    canvas.save();
                    canvas.translate(lineCoords[0],base-2* AppSettings.dpiFactor);
                    staticLayout.draw(canvas);
                    canvas.restore();
                }
                else
                {
                    canvas.drawText(label, lineCoords[0], base-2* AppSettings.dpiFactor, paint);
                }
            }

            if (showDetails)
            {
                float roundRadius=3* AppSettings.dpiFactor;
                float panelWidth=90*AppSettings.dpiFactor;
                // The extra line is room for the gas rate row, which exists only with pressure
                // shown.
                float panelHeight=(showPressure?4.4f:3.4f)* lineHeight;
                // 104dp is the 90dp panel plus a 14dp gap. When the panel would pass the visible
                // right edge of the scroll view, it is placed to the left of the line.
                if (w+104* AppSettings.dpiFactor>scrollView.getScrollX()+scrollView.getMeasuredWidth())
                {
                    bounds.left=w- AppSettings.dpiFactor *(90+14);
                } else
                {
                    bounds.left=w+14* AppSettings.dpiFactor;
                }
                bounds.right=bounds.left+panelWidth;
                bounds.top=base+4* AppSettings.dpiFactor;
                bounds.bottom=bounds.top+panelHeight;

                paint.setColor(0x80000000);
                canvas.drawRoundRect(bounds,roundRadius,roundRadius,paint);
                float labelPos=bounds.left+panelWidth/2.0f;
                paint.setTextAlign(Paint.Align.CENTER);

                // Tags A and B sit at one and three quarters of the panel width, with the arrow
                // centered between them.
                labelBounds.left=bounds.left+panelWidth/4.0f-6.0f*AppSettings.dpiFactor;
                labelBounds.top=bounds.top+2.0f*AppSettings.dpiFactor;
                labelBounds.right=labelBounds.left+12.0f*AppSettings.dpiFactor;
                labelBounds.bottom=labelBounds.top+lineHeight;
                paint.setColor(colorSecondary);
                canvas.drawRect(labelBounds,paint);
                paint.setColor(0xFFFFFFFF);
                canvas.drawText(labelSecondary,bounds.left+panelWidth/4.0f,bounds.top+lineHeight,paint);

                labelBounds.left=bounds.left+panelWidth*3.0f/4.0f-6.0f*AppSettings.dpiFactor;
                labelBounds.right=labelBounds.left+12.0f*AppSettings.dpiFactor;
                paint.setColor(colorPrimary);
                canvas.drawRect(labelBounds,paint);
                paint.setColor(0xFFFFFFFF);
                canvas.drawText(labelPrimary,bounds.left+panelWidth*3.0f/4.0f,bounds.top+lineHeight,paint);

                canvas.drawText("\u2192",labelPos,bounds.top+lineHeight,paint);

                // Only the magnitude of the time span is shown.
                int dt=Math.abs(elapsedSeconds);
                textBuilder.setLength(0);
                // Under an hour the minutes are not padded, so 125 s shows as "2min05s". 3725 s
                // shows as "1h02min05s".
                if (dt/3600==0)
                {
                    textBuilder.append((dt/60)%60);
                    textBuilder.append("min");
                    AppInitializer.appendPadded(textBuilder,dt%60,2);
                    textBuilder.append("s");
                }
                else
                {
                    textBuilder.append(dt/3600);
                    textBuilder.append("h");
                    AppInitializer.appendPadded(textBuilder,(dt/60)%60,2);
                    textBuilder.append("min");
                    AppInitializer.appendPadded(textBuilder,dt%60,2);
                    textBuilder.append("s");
                }
                canvas.drawText(textBuilder.toString(),labelPos,bounds.top+lineHeight*2,paint);

                textBuilder.setLength(0);
                // The rate is computed only for a positive span, which also avoids division by
                // zero. It converts per second to per minute at the depth scale. With volume 300,
                // scale 10 and 90 s: 300*60/10/90 = 20 per minute.
                if (elapsedSeconds>0)
                {
                    textBuilder.append(Units.formatLength(volume*60.0f / (100.0f/ scale) /elapsedSeconds));
                    textBuilder.append("/min");
                }
                else
                {
                    textBuilder.append("--- ");
                    textBuilder.append(Units.lengthUnitLabel());
                    textBuilder.append("/min");
                }

                canvas.drawText(textBuilder.toString(),labelPos,bounds.top+lineHeight*3,paint);

                if (showPressure && hasPressure)
                {
                    if (flow>0)
                    {
                        canvas.drawText(Units.formatGasRate(flow),labelPos,bounds.top+lineHeight*4,paint);
                    }
                    else
                    {
                        // flag 0x10 selects imperial volume units
                        if ((AppSettings.gpsMode&0x10)==0)
                        {
                            canvas.drawText("--- l/min",labelPos,bounds.top+lineHeight*4,paint);
                        }
                        else
                        {
                            canvas.drawText("--- cuft/min",labelPos,bounds.top+lineHeight*4,paint);
                        }
                    }
                }

            }
        }
    }
}
