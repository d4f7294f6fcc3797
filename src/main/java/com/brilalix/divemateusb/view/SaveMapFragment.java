/*
 * Shows a dialog for choosing a range of map zoom levels to save, with a live estimate of the
 * download size. onCreateDialog binds the range seek bar to the current map layer's first zoom
 * range and restores the last range from shared preferences. Every change on the bar goes through
 * onRangeSeekBarValuesChanged into estimateMapSize, which may also narrow zoomFrom and zoomTo. The
 * Save button passes the current range to ConnectedMapLayer.save, and Cancel stores the range back
 * into preferences.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.R;
import com.brilalix.mapengine.ConnectedMapLayer;
import com.brilalix.mapengine.MapEngine;
import com.brilalix.mapengine.ZoomRange;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class SaveMapFragment extends GeneralLayoutFragment implements RangeSeekBar.OnRangeSeekBarChangeListener<Integer>{
	/**
	 * Defaults match the fallbacks used when reading preferences, so a first run shows levels 12
	 * to 13.
	 */
	private int zoomFrom = 12;
	private int zoomTo = 13;
	private TextView sizeText;
	private String sizeFormat; 

	public static SaveMapFragment newInstance() {
		final SaveMapFragment f = new SaveMapFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("actionID", -1);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		// Loaded before any estimate is formatted, because both onCreateDialog and the range
		// listener pass it to String.format.
		sizeFormat = getActivity().getString(R.string.est_map_size);

		final View v = createView();

		TextView info = (TextView) v.findViewById( R.id.id_dlg_info );
		TextView text = (TextView) v.findViewById( R.id.id_dlg_text_name );
		TextInputEditText edit = (TextInputEditText) v.findViewById( R.id.id_dlg_edit_name );
		RangeSeekBar<Integer> seekBar = (RangeSeekBar<Integer>) v.findViewById(R.id.id_rangeseekbar);
		seekBar.setOnRangeSeekBarChangeListener(this);
		// Makes the listener fire during a drag, not only on release, so the size text follows the
		// thumbs as they move.
		seekBar.setNotifyWhileDragging(true);

		sizeText = (TextView) v.findViewById(R.id.id_dlg_est_size);
		AlertDialog.Builder builder = new AlertDialog.Builder(	getActivity() ).setView(v);
		// The null listener is replaced in onShow; a listener set on the button itself skips the
		// builder's dismiss-on-click.
		builder.setPositiveButton(R.string.menu_savemap, null)
		.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id ) { 
				// Cancel still stores the range, so the next dialog opens on the levels the user
				// last chose.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("data_savemap_zoomfrom", zoomFrom );
				editor.putInt("data_savemap_zoomto", zoomTo );
				editor.commit();
			} } );

		if ( !AppContext.showInfo ) {
			info.setVisibility( View.GONE );
		}

		String distFormat = "(in %s)";
		String distTempl = String.format(distFormat, AppContext.distanceUnit);
		text.setText( distTempl );

		// Any exception here ends the block early, leaving the title, the stored range and the
		// size text unset.
		try {

			// Stores the source holder's layer on the shared engine; estimateMapSize reads it from
			// there later.
			MapEngine.getInstance().layer = (ConnectedMapLayer)MapEngine.getInstance().source.holder.get();
			if ( MapEngine.getInstance().layer.zoomRanges.size() > 0 ) {
				ZoomRange zoomRange = MapEngine.getInstance().layer.zoomRanges.get(0);
				seekBar.setRangeValues(zoomRange.min, zoomRange.max);            	
			}
			builder.setTitle(MapEngine.getInstance().layer != null ? MapEngine.getInstance().layer.title : "?");

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			zoomFrom = sharedPreferences.getInt("data_savemap_zoomfrom", 12);
			zoomTo = sharedPreferences.getInt("data_savemap_zoomto", 13);
			// Runs before the bar values are set, so the bar shows the range after any clamping in
			// estimateMapSize.
			float fSize = estimateMapSize(zoomFrom,zoomTo);
			sizeText.setText(String.format(sizeFormat, fSize));

			seekBar.setSelectedMinValue(zoomFrom);
			seekBar.setSelectedMaxValue(zoomTo);

		} catch (Exception e) {}          

		AlertDialog dialog = builder.create();

		final AlertDialog dialog1=dialog; 
		dialog1.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
				// Set in onShow because getButton returns a button only once the dialog exists.
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ConnectedMapLayer.save(dialog1, zoomFrom, zoomTo);
					}
				});
			}
		});

		return dialog;
	}

	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar<Integer> bar, Integer minValue, Integer maxValue) {
		// The Integer arguments unbox here, so the comparison is numeric; redrawing the text is
		// skipped when neither end moved.
		if ( minValue != zoomFrom || maxValue != zoomTo ) {
			zoomFrom = minValue;
			zoomTo = maxValue;
			float fSize = estimateMapSize(zoomFrom,zoomTo);
			sizeText.setText(String.format(sizeFormat, fSize));			
		}

	}

	private float estimateMapSize( int from, int to ) {
		Rect rect = new Rect(MapEngine.getInstance().source.holder.bounds);
		Point minMax = new Point(from, to);
		Point numTiles = new Point();
		// The engine's layer gets the source bounds and the range as a Point; numTiles is passed
		// in but not read here.
		int size = MapEngine.getInstance().layer.estimateSize(rect, minMax, numTiles);

		// If estimateSize narrowed minMax, the stored range is clamped to it; callers then read
		// the clamped fields.
		if ( this.zoomFrom < minMax.x ) this.zoomFrom = minMax.x;
		if ( this.zoomTo > minMax.y ) this.zoomTo = minMax.y;

		// Scales the layer's size by 0.01, e.g. a size of 2500 gives 25.0 for the format string.
		return 0.01f*size;
	}


	@Override
	protected View createView() {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		return inflater.inflate( R.layout.dialog_savemap_mat, null );
	}

}
