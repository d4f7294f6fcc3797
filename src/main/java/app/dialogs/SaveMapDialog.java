/*
 * Lets the user pick a zoom range for saving tiles of the map the MapManager is tracking, and
 * shows a size estimate. onCreateDialog makes the tracking target MapManager's onlineMap and
 * limits the seek bar to the first region's zooms. It then restores the last range from
 * preferences and fills in the estimate. Each seek bar change recomputes the estimate through
 * calculateScale, which may also narrow zoomFrom and zoomTo. Cancel stores the range in
 * preferences. The positive button's real handler is attached in ShowListener and passes the range
 * to TileMapLayer.confirmSaveMap.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;
import com.google.android.material.textfield.TextInputEditText;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import app.dive.settings.AppSettings;
import app.map.MapManager;
import app.map.Region;
import app.map.TileMapLayer;

public class SaveMapDialog extends InfoDialogFragment2 implements org.florescu.android.rangeseekbar.RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {

    /**
     * Defaults match those used when reading the saved range from preferences.
     */
    public int zoomFrom = 12;
    public int zoomTo = 13;
    /**
     * Format string filled with the float from calculateScale.
     */
    public String sizeFormat;
    public TextView sizeView;

    /**
     * Static accessors used by the cancel lambda and by ClickListener.
     */
    public static int getZoomFrom(SaveMapDialog dlg) {
        return dlg.zoomFrom;
    }
    public static int getZoomTo(SaveMapDialog dlg) {
        return dlg.zoomTo;
    }

    public static SaveMapDialog newInstance() {

        SaveMapDialog frag = new SaveMapDialog();
        Bundle args = new Bundle();
        args.putInt("actionID",-1);
        frag.setArguments(args);
        return frag;
    }

    // Counts the tiles of the visible area for the zoom range, clamps the range
    // to the returned limits and scales the count to the shown size estimate
    public final float calculateScale(int from, int to) {
        // countTiles gets a copy of the tracked view rectangle, not the tracking model's own Rect.
        Rect realRect = new Rect(MapManager.getInstance().layoutCenter.trackingModel.viewRect);
        // Used as a pair, x the lowest and y the highest zoom; its values are read again after
        // countTiles for the clamping below.
        Point ZoomRect = new Point(from, to);
        Point minmaxZooms = new Point();
        int N = MapManager.getInstance().onlineMap.countTiles(realRect, ZoomRect, minmaxZooms);

        // The fields, not the parameters, are clamped; for example fields 12..13 and a pair of
        // 10..12 after countTiles leave zoomFrom at 12 and lower zoomTo to 12.
        if (zoomFrom<ZoomRect.x)
            zoomFrom=ZoomRect.x;
        if (zoomTo>ZoomRect.y)
            zoomTo=ZoomRect.y;

        // For example 250 tiles give 2.5, which sizeFormat then shows.
        return ((float)N)*0.01f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read before any estimate is formatted, since calculateScale's result is shown with it.
        sizeFormat   = getActivity().getString(R.string.est_map_size);

        View viewDialog = createContentView();
        TextView  textinfo  = viewDialog.findViewById(R.id.id_dlg_info);
        TextView  textpath = viewDialog.findViewById(R.id.id_dlg_text_name);
        TextInputEditText   editpath = viewDialog.findViewById(R.id.id_dlg_edit_name);

        RangeSeekBar<Integer> seekBar = viewDialog.findViewById(R.id.id_rangeseekbar);
        seekBar.setOnRangeSeekBarChangeListener(this);
        // Notifies during the drag, so the estimate follows the thumbs as they move.
        seekBar.setNotifyWhileDragging(true);

        sizeView      = viewDialog.findViewById(R.id.id_dlg_est_size);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(viewDialog);
        // The positive button gets no listener here; ShowListener sets it after show. Cancel saves
        // the current zoomFrom and zoomTo under the keys that onCreateDialog reads back.
        builder.setPositiveButton(R.string.menu_savemap,null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
                    SharedPreferences.Editor prefsEditor = sp.edit();
                    prefsEditor.putInt("data_savemap_zoomfrom", SaveMapDialog.getZoomFrom(SaveMapDialog.this));
                    prefsEditor.putInt("data_savemap_zoomto", SaveMapDialog.getZoomTo(SaveMapDialog.this));
                    prefsEditor.commit();
                });

        // The info text is hidden whenever AppSettings.localeCode is false.
        if (!AppSettings.localeCode)
            textinfo.setVisibility(View.GONE);

        textpath.setText(String.format("(in %s)",AppSettings.mapPath));

        // If any step in this block throws, the remaining steps are skipped and the dialog is
        // still built, with the seek bar and size text left as the layout sets them.
        try {
            MapManager.getInstance().onlineMap = (TileMapLayer)MapManager.getInstance().layoutCenter.trackingModel.getTarget();
            // The seek bar's range comes from the first region only, and only when the layer has
            // regions.
            if (MapManager.getInstance().onlineMap.regions.size()>0) {
                Region regn = MapManager.getInstance().onlineMap.regions.get(0);
                seekBar.setRangeValues(Integer.valueOf(regn.zoomFrom), Integer.valueOf(regn.zoomTo));
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder(MapManager.getInstance().onlineMap!=null ? MapManager.getInstance().onlineMap.name:"?");
            Typeface font = AppSettings.font;
            ssb.setSpan (new MyTypefaceSpan(font), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(ssb);
            SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Restored values pass through calculateScale, which may clamp the fields before they
            // are set on the seek bar.
            zoomFrom = sp.getInt("data_savemap_zoomfrom",12);
            zoomTo   = sp.getInt("data_savemap_zoomto",  13);
            float size = calculateScale(zoomFrom, zoomTo);
            sizeView.setText(String.format(sizeFormat,size));
            // Selected values are set after setRangeValues, so they are placed within the new
            // range.
            seekBar.setSelectedMinValue(zoomFrom);
            seekBar.setSelectedMaxValue(zoomTo);
        } catch (Exception e) {};
        final AlertDialog dialog = builder.create();
        // ShowListener keeps this fragment and the dialog so the click handler can reach the range
        // and the dialog.
        dialog.setOnShowListener(new ShowListener(this, dialog));
        return dialog;
    }

    @Override
    public View createContentView() {
        return(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_savemap_mat, null));
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // Integer arguments are unboxed for the comparison, so a callback with an unchanged range
        // does not recompute the estimate.
        if ((minValue!=zoomFrom)||(maxValue!=zoomTo)) {
            zoomFrom = minValue;
            zoomTo   = maxValue;
            // calculateScale may narrow the fields again, so they can end up tighter than the
            // thumbs the user set.
            float size = calculateScale(zoomFrom, zoomTo);
            sizeView.setText(String.format(sizeFormat,size));
        }
    }

    // Replaces the positive button's handler so the dialog is not closed automatically
    private static class ShowListener implements DialogInterface.OnShowListener {

        private final SaveMapDialog owner;
        private final AlertDialog dialog;

        ShowListener(SaveMapDialog owner, AlertDialog dialog) {
            this.owner = owner;
            this.dialog = dialog;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // getButton returns the button only after the dialog is shown, which is why this runs
            // in onShow.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new ClickListener(this));
        }

        static class ClickListener implements View.OnClickListener {

            private final ShowListener showListener;

            ClickListener(ShowListener showListener) {
                this.showListener = showListener;
            }

            @Override
            public void onClick(View view) {
                // The dialog stays open unless confirmSaveMap closes it; it receives the dialog
                // and the current clamped range.
                TileMapLayer.confirmSaveMap(showListener.dialog, getZoomFrom(showListener.owner), getZoomTo(showListener.owner));
            }
        }

    }

}
