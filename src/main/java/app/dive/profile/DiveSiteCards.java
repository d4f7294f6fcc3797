/*
 * Presents one dive site (a Place) as a list of RecyclerView cards and writes the user's edits
 * back into it. setPlaceAndRefresh stores the place and rebuilds the rows from the layout table
 * that getCardLayouts returns; onBindViewHolder then fills each card from place according to its
 * layout id. Edits arrive through applyField, which checks the notes and then runs three appliers
 * in turn, each passing a change level on to the next. Buttons carry negative integer tags, and
 * one shared click listener maps those tags to forecast, geo-viewer and map actions.
 */
package app.dive.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import app.dive.DiveRecord;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.alvezo.GeoPoint;
import app.alvezo.SmsGateway;
import app.alvezo.Units;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.util.Locale;
import java.util.Vector;

public class DiveSiteCards extends DiveInfoAdapter
{
    /**
     * One layout list per display mode. The first list has no separator card; the other three add
     * one before the final -4 entry. Each layout id is also the view type that onBindViewHolder
     * switches on.
     */
    public final static int[][] divesiteCardLayouts =
        {
                        {
                                R.layout.diveinfo_card_divesite,
                                R.layout.divesite_card_geo,
                                R.layout.divesite_card_forecasts,
                                R.layout.diveinfo_card_notes,
                                -4
                        },
                        {
                                R.layout.diveinfo_card_divesite,
                                R.layout.divesite_card_geo,
                                R.layout.divesite_card_forecasts,
                                R.layout.diveinfo_card_notes,
                                R.layout.diveinfo_separator,
                                -4
                        },
                        {
                                R.layout.diveinfo_card_divesite,
                                R.layout.divesite_card_geo,
                                R.layout.divesite_card_forecasts,
                                R.layout.diveinfo_card_notes,
                                R.layout.diveinfo_separator,
                                -4
                        },
                        {
                                R.layout.diveinfo_card_divesite,
                                R.layout.divesite_card_geo,
                                R.layout.divesite_card_forecasts,
                                R.layout.diveinfo_card_notes,
                                R.layout.diveinfo_separator,
                                -4
                        },
        };
    /**
     * onBindViewHolder skips binding while this is null. setPrefPicture, getNotes, getPrefPicture
     * and applyField need it to be set.
     */
    public Place place = null;
    /**
     * Choices for the water-type spinner on the geo card; the selected position is stored as
     * place.water.
     */
    public ArrayAdapter<CharSequence> waterAdapter2;

    public DiveSiteCards(Context context)
    {
        super(context);

        waterAdapter2 = ArrayAdapter.createFromResource(context,
                R.array.diveinfo_hint_water, R.layout.dc_spinner_text);
    }

    public Place getPlace()
    {
        return place;
    }

    @Override
    public int indexOfPicture(Entry pic)
    {
        if(place!=null && place.pictures!=null)
            return place.pictures.indexOf(pic);
        return -1;
    }

    @Override
    public void setPrefPicture(Entry pic)
    {
        place.prefPic=pic;
    }

    @Override
    public int[][] getCardLayouts()
    {
        return divesiteCardLayouts;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // This runs before the null check, so every bound view carries its holder even while place
        // is null.
        holder.itemView.setTag(holder);
        long dt=System.currentTimeMillis();
        if(place==null)
            return;
        CardHolder cardHolder=(CardHolder) holder;
        // View types are layout ids. Types without a case here, such as the separator, keep their
        // inflated content unchanged.
        switch(cardHolder.getItemViewType())
        {
            case R.layout.diveinfo_card_add:
                bindAddButton(cardHolder, position);
                break;
            case R.layout.diveinfo_card_imagetext:
                bindPictureRow(cardHolder, position);
                break;
            case R.layout.diveinfo_card_notes:
                bindNotesRow(cardHolder);
                break;
            case R.layout.diveinfo_card_divesite:
                bindSiteCard(cardHolder);
                break;
            case R.layout.divesite_card_forecasts:
                bindForecastButtons(cardHolder);
                break;
            case R.layout.divesite_card_geo:
                bindGeoCard(cardHolder);
                break;
        }
    }

    public final void bindForecastButtons(CardHolder holder)
    {
        // Tags -1 and -2 route these two buttons to the weather forecast and buoy weather actions
        // in buttonClickListener, both using place.tp.
        holder.getButton(0).setTag(-1);
        holder.getButton(0).setOnClickListener(buttonClickListener);
        holder.getButton(1).setTag(-2);
        holder.getButton(1).setOnClickListener(buttonClickListener);

    }

    @Override
    public int applyField(View view, String fieldName, String value, int row)
    {
        // Change level: 0 means nothing changed, 1 a plain field change, 10 a naming field change.
        // Each applier shown here only ever raises it.
        int pendingUpdate = 0;
        if(fieldName.startsWith("notes"))
        {
            // The input is compared with the formatted stored notes, so retyping the same text
            // leaves the level at 0.
            if(!value.equals(formatOrBlank(place.notes)))
            {
                place.notes = value;
                pendingUpdate = 1;
            }
        }
        // Each applier tests only its own name prefixes and passes the level on untouched for any
        // other name.
        pendingUpdate = applyDiveSiteField(fieldName, value, pendingUpdate);
        pendingUpdate = applyFieldValue(fieldName, value, pendingUpdate, row);
        pendingUpdate = applyDescriptionField(view, fieldName, value, pendingUpdate);
        return pendingUpdate;
    }

    /**
     * Handles the position and difficulty fields. place.tp must be non-null for the three
     * coordinate names.
     */
    public final int applyFieldValue(String fieldName, String value, int pendingUpdate, int row)
    {
        int gpsValue;
        float f;
        if(fieldName.startsWith("latitude"))
        {
            // An empty entry resets the latitude to the unknown marker, which bindGeoCard then
            // shows as a blank.
            if(value.equals(""))
                gpsValue=Dive.UNKNOWN_GPSPOS;
            else
                gpsValue=Units.parseCoordinate(value);
            if(place.tp.latitude !=gpsValue)
            {
                place.tp.setLatitude(gpsValue);
                if(pendingUpdate <1)
                    pendingUpdate =1;
            }
            // The row is notified even when the value did not change, so it is rebound and shows
            // the value in its formatted form.
            notifyRowChanged(row);
        }
        else if(fieldName.startsWith("longitude"))
        {
            if(value.equals(""))
                gpsValue=Dive.UNKNOWN_GPSPOS;
            else
                gpsValue=Units.parseCoordinate(value);
            if(place.tp.longitude !=gpsValue)
            {
                place.tp.setLongitude(gpsValue);
                if(pendingUpdate <1)
                    pendingUpdate =1;
            }
            notifyRowChanged(row);
        }
        else if(fieldName.startsWith("altitude"))
        {
            // Altitude is stored in hundredths, for example "12.5" becomes 1250. An empty value
            // stores -100000, which bindGeoCard shows as blank.
            if(value.equals(""))
                f=-100000.0f;
            else
                f=Units.parseDepth(value)*100;
            // The float is compared before the cast, and the stored value is truncated: "12.345"
            // gives 1234.5 and stores 1234.
            if(place.tp.altitude!=f)
            {
                place.tp.altitude=(int)f;
                if(pendingUpdate <1)
                    pendingUpdate =1;
            }
            notifyRowChanged(row);
        }
        else if(fieldName.startsWith("difficulty"))
        {
            // A null stored difficulty counts as a change for any input, including an empty one.
            if(place.difficulty==null
                    || !place.difficulty.equals(value))
            {
                place.difficulty=value;
                if(pendingUpdate <1)
                    pendingUpdate =1;
            }
        }
        return  pendingUpdate;
    }

    @Override
    public int getDefaultMode()
    {
        return 2;
    }

    public final void bindGeoCard(CardHolder holder)
    {
        String temp;
        // Text fields 0 to 4 hold latitude, longitude, difficulty, altitude and preferred map.
        // Unknown coordinates show as a single space.
        holder.getTextField(0).setText(place.tp != null && place.tp.latitude != Dive.UNKNOWN_GPSPOS ?
                                        Units.formatLatitude(place.tp.latitude) : " ");
        holder.getTextField(1).setText(place.tp != null && place.tp.longitude != Dive.UNKNOWN_GPSPOS ?
                Units.formatLongitude(place.tp.longitude) : " ");
        holder.getTextField(2).setText(formatOrBlank(place.difficulty));
        temp="";
        // Altitude is kept in hundredths and integer-divided before formatting, so 1250 shows as
        // 12 and the fraction is dropped.
        if(place.tp != null && place.tp.altitude != -100000)
        {
            temp=Units.formatMetersOrFeet(place.tp.altitude/100);
        }
        holder.getTextField(3).setText(temp);

        holder.getTextField(4).setText(formatOrBlank(place.preferredMap));
        holder.getImage(0).setImageResource(DiveInfoAdapter.fiveStarsDrawable(place.rating));
        // In read-only mode the star image shows; in edit mode the interactive rating bar shows.
        // Exactly one of them is visible.
        holder.getImage(0).setVisibility(editable ? View.GONE : View.VISIBLE);
        ((CardHolder)holder).ratingBar.setRating(place.rating);
        ((CardHolder)holder).ratingBar.setVisibility(editable ? View.VISIBLE : View.GONE);
        ((CardHolder)holder).ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                if(fromUser)
                {
                    place.rating=(int)rating;
                    // A rating change uses the higher level, the same as a naming field.
                    pendingUpdate = 10;
                }
            }
        });
        // Tag -16 opens the map and is shown only while editing; tag -13 launches an external geo
        // viewer.
        holder.getButton(0).setTag(-16);
        holder.getButton(0).setOnClickListener(buttonClickListener);
        holder.getButton(0).setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.getButton(1).setTag(-13);
        holder.getButton(1).setOnClickListener(buttonClickListener);

        holder.getSpinner(0).setAdapter(waterAdapter2);
        // A stored water index past the end of the list falls back to the first entry; false turns
        // off the selection animation.
        holder.getSpinner(0).setSelection(place.water < waterAdapter2.getCount() ? place.water : 0, false);
        holder.getSpinner(0).setOnItemSelectedListener(waterSpinnerListener);
        holder.getSpinner(0).setEnabled(editable);
        // The first four fields follow the editable flag. Field 4, the preferred map, is never
        // editable here.
        for(int a=0; a<5; a++)
        {
            boolean ed= editable && a <4;
            holder.getTextField(a).setFocusable(ed);
            holder.getTextField(a).setFocusableInTouchMode(ed);
            holder.getTextField(a).setOnFocusChangeListener(focusListener);
            setFieldEnabled(holder.getTextField(a), ed);
        }
    }

    @Override
    public Entry getPicture(int position)
    {
        // Returns null for any position past the last picture, and also when there is no place or
        // no picture list.
        if(place==null || place.pictures==null || position >=place.pictures.size())
            return null;
        return place.pictures.get(position);
    }

    private void bindSiteCard(CardHolder holder)
    {
        holder.itemView.setMinimumHeight(scaledHeight(heightThreeLines));
        holder.getTextField(0).setText(formatOrBlank(place.site));
        holder.getTextField(1).setText(formatOrBlank(place.country));
        holder.getTextField(2).setText(formatOrBlank(place.waterName));
        holder.getTextField(3).setText(formatOrBlank(place.region));

        holder.getImage(0).setImageDrawable(ScreenNavigator.getInstance().getScreen().divesiteDrawable);
        holder.getButton(0).setText(R.string.button_map);
        // In locked mode the button carries -16, which the click listener still acts on; -15 is
        // acted on only when the mode is not locked.
        holder.getButton(0).setTag(ScreenNavigator.getInstance().isModeLocked()?-16:-15);
        holder.getButton(0).setOnClickListener(buttonClickListener);
        // The second button is hidden below, so the first button takes the full width.
        holder.getButton(0).getLayoutParams().width= LinearLayout.LayoutParams.MATCH_PARENT;
        holder.getButton(1).setVisibility(View.GONE);
        for(int a=0; a<4; a++)
        {
            holder.getTextField(a).setFocusable(editable);
            holder.getTextField(a).setFocusableInTouchMode(editable);
            holder.getTextField(a).setOnFocusChangeListener(focusListener);
            setFieldEnabled(holder.getTextField(a), editable);
        }
    }

    public void setPlace(Place place)
    {
        // Mode 0 makes setPlaceAndRefresh rebuild with the adapter's current mode plus one.
        setPlaceAndRefresh(place, 0);
    }

    /**
     * Stores one of the four naming fields. An unchanged value returns the level as it was given.
     */
    public final int applyDiveSiteField(String fieldName, String value, int pendingUpdate)
    {
        if(fieldName.startsWith("site"))
        {
            // A null stored name always counts as a change.
            if(place.site!=null && place.site.equals(value))
                return pendingUpdate;
            place.site=value;
        }
        else if(fieldName.startsWith("country"))
        {
            if(place.country!=null && place.country.equals(value))
                return pendingUpdate;
            place.country=value;
        }
        else if(fieldName.startsWith("waterName"))
        {
            if(place.waterName!=null && place.waterName.equals(value))
                return pendingUpdate;
            place.waterName=value;
        }
        else if(fieldName.startsWith("region"))
        {
            if(place.region!=null && place.region.equals(value))
                return pendingUpdate;
            place.region=value;
        }
        else
        {
            return pendingUpdate;
        }
        // Any change lifts levels 0 and 1 to 10 and keeps higher ones: 1 gives 10, and 12 stays
        // 12.
        return pendingUpdate <=1 ? 10 : pendingUpdate;
    }

    public final AdapterView.OnItemSelectedListener waterSpinnerListener=new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Writes the position straight into place.water without touching pendingUpdate.
            place.water=position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    };

    public void setPlaceAndRefresh(Place place, int mode)
    {
        // Synchronized on the adapter, so the place swap and the row rebuild run as one step for
        // other callers that lock the adapter.
        synchronized (this)
        {
            // A null argument keeps the current place but still rebuilds the rows.
            if(place!=null)
                this.place =place;

            rebuildRows(mode <=0 ? DiveInfoAdapter.mode+1 : mode);
        }
    }

    @Override
    public void swapPictures(Entry pic1, Entry pic2)
    {
        int index1, index2;
        index1 = place.pictures.indexOf(pic1);
        index2 = place.pictures.indexOf(pic2);
        if(index1 >= 0 && index2 >= 0)
        {
            // Moves pic1 to pic2's old index rather than exchanging the two; index2 is taken
            // before the removal. With [A, B, C], swapping A and C gives [B, C, A], and swapping C
            // and A gives [C, A, B].
            place.pictures.remove(pic1);
            place.pictures.add(index2, pic1);
        }
    }

    @Override
    public int pictureCount()
    {
        return place!=null && place.pictures!=null ? place.pictures.size() : 0;
    }

    @Override
    public int removePicture(Entry pic)
    {
        if(place==null || place.pictures==null)
            return -1;
        int index=place.pictures.indexOf(pic);
        // Removing the preferred picture passes the preference to the picture before it, or clears
        // it when the removed picture was first.
        if(pic== place.prefPic)
        {
            if(index>0)
                place.prefPic= place.pictures.get(index-1);
            else
                place.prefPic=null;
        }
        // The returned index is shifted into adapter row numbers: with pictures starting at row 5,
        // removing the second picture returns 6.
        int rowIndex=firstPictureRow();
        if(rowIndex>0)
            index+=rowIndex;
        place.pictures.remove(pic);
        // Removed pictures are collected in a list that is created on first use, rather than
        // dropped.
        if(place.picturesToDelete==null)
            place.picturesToDelete=new Vector<Entry>();
        place.picturesToDelete.add(pic);
        return index;
    }

    @Override
    public Entry getPrefPicture()
    {
        return place.prefPic;
    }

    @Override
    public int prefPictureIndex()
    {
        // Also -1 when no picture is preferred or the preferred one is not in the list.
        return place!=null && place.pictures!=null ? place.pictures.indexOf(place.prefPic) : -1;
    }

    @Override
    public String getNotes()
    {
        return place.notes;
    }

    @Override
    public boolean isNotesEmpty()
    {
        // A missing place counts as empty notes.
        return place==null || place.notes==null || place.notes.isEmpty();
    }

    public final View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Views without a tag are ignored. Any tag that is set must be an Integer for the cast
            // below.
            if(v.getTag() == null)
                return;
            int id = (Integer)v.getTag();
            switch(id)
            {
                case -2:
                    ((DiveCommonActivity)context).openBuoyWeather(place.tp);
                    break;
                case -1:
                    ((DiveCommonActivity)context).openWeatherForecast(place.tp);
                    break;
                case -13:
                    if(place.tp!=null)
                    {
                        // The position fields are divided by a fixed constant to get the values
                        // written into the URI.
                        double latitudeRad = place.tp.latitude / 1.7453292519943295E06;
                        double longitudeRad = place.tp.longitude / 1.7453292519943295E06;
                        double altitude = place.tp.altitude / 100f;
                        // Altitude in hundredths becomes units plus 1000, with values at or below
                        // zero clamped to zero first: 1250 gives 1012.5, and the blank marker
                        // -100000 gives 1000.
                        altitude = (altitude <= 0 ? 0 : altitude) + 1000;

                        // Locale.ENGLISH keeps the decimal separator a dot; a comma would break
                        // the comma-separated geo URI.
                        String url = String.format(Locale.ENGLISH, "geo:%f,%f,%f?q=%f,%f",
                                latitudeRad, longitudeRad, altitude, latitudeRad, longitudeRad);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    }
                    break;
                default:
                    // In locked mode a site without position falls back to the active dive's descent or ascent point
                    if(id ==-16 || id==-15)
                    {
                        // -16 is handled in both modes, -15 only when the mode is not locked.
                        if(!ScreenNavigator.getInstance().isModeLocked() || id==-16)
                        {
                            GeoPoint geo = place.tp;
                            DiveRecord dive= LogbookState.getInstance().getActiveGalmeDex().getSelectedDive();
                            if(ScreenNavigator.getInstance().isModeLocked() && (place.tp==null || place.tp.latitude == Dive.UNKNOWN_GPSPOS || place.tp.longitude== Dive.UNKNOWN_GPSPOS) && dive !=null && dive.tpDescent!=null)
                                geo=dive.tpDescent;
                            else
                            if(ScreenNavigator.getInstance().isModeLocked() && (place.tp==null || place.tp.latitude == Dive.UNKNOWN_GPSPOS || place.tp.longitude== Dive.UNKNOWN_GPSPOS) && dive !=null && dive.tpAscent!=null)
                                geo=dive.tpAscent;
                            // Opens the item named by the site's preferred map, passing the chosen
                            // point.
                            ScreenNavigator.getInstance().openItem(place.preferredMap, geo);
                            // Only the -16 path clears the temporary title.
                            if(id==-16)
                                LogbookState.tempTitle = null;
                            try
                            {
                                // Any failure here, including a context that is not an Activity,
                                // is swallowed, so the click still completes after the map has
                                // opened.
                                SmsGateway.instance.startPicker((Activity) context);
                            }
                            catch(Exception ignored) { }
                        }
                    }
                    break;
            }
        }
    };
}
