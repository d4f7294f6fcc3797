/*
 * Holds the views of one dive list row, looked up once in the constructor from the row view v so
 * that later binds need no searches. Taps on the avatar, number and tick view go to the listener
 * passed in.
 */
package app.dialogs;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.ItemViewHolder;

import com.brilalix.divemateusb.R;

public class DiveViewHolder extends ItemViewHolder implements  CompoundButton.OnCheckedChangeListener
{
    public RelativeLayout layoutTop;
    public View itemSelector;
    public TextView avatarNumTick;
    public TextView firstLine,diveInfo,diveRatingStars;
    public ImageView divePic,printRating;
    public TextView diveNum;
    public ImageView tickImage;
    public View childSeparator;

    /**
     * Each field is looked up by id in v; a missing id leaves that field null, and a null
     * avatarNumTick makes the listener call below throw.
     */
    public DiveViewHolder(View v, View.OnClickListener tickClickListener) {
        super(v);
        layoutTop = (RelativeLayout) v.findViewById(R.id.layout_top);
        itemSelector = v.findViewById(R.id.item_selector);
        avatarNumTick = (TextView) v.findViewById(R.id.dive_avatar_num_tick);
        firstLine=v.findViewById(R.id.first_line);
        diveInfo=v.findViewById(R.id.dive_info);
        diveRatingStars = (TextView) v.findViewById(R.id.dive_rating_stars);
        divePic = v.findViewById(R.id.dive_pic);
        printRating=v.findViewById(R.id.print_rating);
        diveNum = (TextView) v.findViewById(R.id.dive_num);
        tickImage=v.findViewById(R.id.tick);
        childSeparator=v.findViewById(R.id.child_separator);

        avatarNumTick.setOnClickListener(tickClickListener);
    }

    // Result is unused.
    static {
        Color.rgb(140,140,255);
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        CheckBox checkbox = (CheckBox) cb;
    }
}
