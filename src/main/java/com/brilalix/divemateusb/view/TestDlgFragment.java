/*
 * Builds a share card for the currently selected dive and saves a PNG image of it once the dialog
 * is shown. onCreateView inflates the card layout with the drawing cache on and fills it with the
 * diver and dive title, the favourite picture at a fixed width, a profile image and the dive
 * notes. onCreateDialog adds a show listener that writes the drawing cache to a file under the
 * app's root path. The view must be built before the dialog is shown, because the listener reads
 * shareView.
 */
package com.brilalix.divemateusb.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveComputerSession;
import com.brilalix.divemateusb.DiveDataManager;
import com.brilalix.divemateusb.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class TestDlgFragment extends DialogFragment {

	/**
	 * Set in onCreateView and read in the show listener.
	 */
	private View shareView;
	int mode = 0;

	private int minWidth = -1;
	private int minHeight = -1;
	private int maxWidth = -1;
	private int maxHeight = -1;
	private int targetWidth = -1;

	private int flags = 0;

	@Override
	public void onCreate( Bundle savedInstanceState){
		super.onCreate( savedInstanceState );

	}


	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity();
		shareView = inflater.inflate(R.layout.share_dive, null);	
		// Required for the later getDrawingCache call to return a bitmap of the card.
		shareView.setDrawingCacheEnabled(true);

		shareView.isHardwareAccelerated();

		// get computer
		DiveComputerSession computer = DiveDataManager.getInstance().currentComputer;		
		// get current selected dive
		Dive selectedDive = DiveDataManager.getInstance().getGalmeDex().getSelectedDive();	

		// add callback to first surface-view
		SurfaceView surfaceView = (SurfaceView) shareView.findViewById(R.id.surfaceView);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {

				// Locks the surface's canvas and posts it back without drawing on it.
				Canvas canvas = holder.lockCanvas(null);
				canvas.isHardwareAccelerated();
				holder.unlockCanvasAndPost(canvas);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) { }
		});


		TextView title = (TextView) shareView.findViewById(R.id.share_dive_title);
		if ( title != null ) {
			// A current computer and a selected dive must exist, since both are used here without
			// a null check.
			title.setText( String.format("%s's dive #%d\n%s, %s", computer.diverName, selectedDive.number, selectedDive.site, selectedDive.country) );	
		}

		ImageView favImage = (ImageView) shareView.findViewById(R.id.share_dive_fav_image);
		if (selectedDive.prefPic != null && favImage != null ) {


			Drawable dummyImage = null;

			// determine size
			int w = 800;
			Bitmap sourceImage = selectedDive.prefPic.loadBitmap(null, false, 0, dummyImage, false);
			// Integer math, e.g. a 1600 by 1200 picture gives 800*1200/1600 = 600; a picture of
			// width 0 would divide by zero.
			int h = w*sourceImage.getHeight()/sourceImage.getWidth();
            favImage.getLayoutParams().width = w;
            favImage.getLayoutParams().height = h;

			// Loads the picture again with the same arguments, this time to build the drawable set
			// as the background.
			BitmapDrawable drawable = new BitmapDrawable( selectedDive.prefPic.loadBitmap(null, false, 0, dummyImage, false) );
			favImage.setBackground(drawable);
		}

		ImageView profileImage = (ImageView) shareView.findViewById(R.id.share_dive_profile);
		if ( profileImage != null ) {
			profileImage.setImageResource( R.drawable.toolbar_default_equipment );	
		}

		TextView comment = (TextView) shareView.findViewById(R.id.share_dive_comment);
		if ( comment != null ) 		comment.setText(selectedDive.getNotes());

		shareView.isHardwareAccelerated();

		CardView cardView = (CardView) shareView.findViewById(R.id.share_dive_fav_card);
		int pxPaddingBottom = cardView.getContentPaddingBottom(); 
		int pxPaddingTop = cardView.getContentPaddingTop();
		int pxPaddingRight = cardView.getContentPaddingRight();
		int pxPaddingLeft = cardView.getContentPaddingLeft();

		return shareView;
	}


	@Override
	public void onStart()  {
		super.onStart();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		// The base DialogFragment uses the view from onCreateView as its content.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The write waits until the dialog is shown instead of happening in onCreateView, where
		// the view is not yet attached or measured.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// write the rendered view to a PNG file
				Bitmap image = shareView.getDrawingCache();
				if ( image == null ) {
					Log.w("TestDlgFragment", "Drawing cache not available, share image not written");
					return;
				}

				FileOutputStream fos = null;
				try {
					// The path requires rootPath to end with a separator and the tmp folder to
					// exist. Any failure is logged.
					fos = new FileOutputStream( AppContext.rootPath + "tmp/share_dlg.png" );
					// PNG compression is lossless, so the quality value of 100 has no effect.
					image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}catch(Exception e){
					Log.w("TestDlgFragment", "Could not write share image", e);
				}finally{
					if ( fos != null ) {
						try { fos.close(); } catch (IOException e) { Log.w("TestDlgFragment", "Could not close share image", e); }
					}
				}

			}
		});

		return dialog;

	}


}
