/*
 * Shows a full-screen signature pad and, on save, writes its drawing as a PNG file in a Signatures
 * folder under the app root path, leaving the file path in LogbookState.tempLabel and setting
 * RESULT_OK. Saving needs the external-storage write permission: onSignSave asks through
 * ensurePermission, and onRequestPermissionsResult then saves or reports a denial. A denial that
 * arrives while the activity is paused is kept in pendingDialogRes and shown from onPostResume,
 * since a fragment dialog cannot be shown safely before the activity resumes. onSignExit clears
 * the path and finishes with RESULT_CANCELED.
 */
package com.brilalix.divemateusb;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.dive.LogbookState;
import app.dialogs.InfoDialogFragment;
import app.dive.settings.AppSettings;
import app.alvezo.PathUtil;

import com.brilalix.divemateusb.view.SignatureView;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;

public class SignatureActivity extends AppCompatActivity
	{
	public boolean paused    = false;
	public int pendingDialogRes = 0;

	/**
	 * Returns true only when the permission is already granted; otherwise it starts the system
	 * request and returns false, and the answer arrives later in onRequestPermissionsResult under
	 * the same callbackId.
	 */
	public boolean ensurePermission(String permission, int callbackId)
		{
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				permission );

		if ( permissionCheck == PackageManager.PERMISSION_GRANTED )
			{
			return true;
			}
		else
			{
			ActivityCompat.requestPermissions( this, new String[] {permission}, callbackId);
			}
		return false;
		}

	public void showPermissionError(int message)
		{
		final String TAG_DLG_FRAGMENT = "GenerateDlgFragment";
		InfoDialogFragment gexportFragment = InfoDialogFragment.newInstance( 2131231017, R.string.dlg_permission_title, message );
		gexportFragment.show( getSupportFragmentManager(), TAG_DLG_FRAGMENT );
		}
	
	/**
	 * The signature is read from the view's drawing cache, and the file is named with a timestamp
	 * so earlier signatures are not overwritten; PNG is lossless, so the quality value 95 has no
	 * effect. finish runs whether or not the write succeeded.
	 */
	public final void saveSignatureFile()
		{
		SignatureView sigView = (SignatureView)findViewById( R.id.view_signature );
		sigView.setDrawingCacheEnabled(true);
		Bitmap bitmap = sigView.getDrawingCache();
		
		try
			{
			File mydir ;
			LogbookState.getInstance().tempLabel = AppSettings.rootPath + "Signatures";
			mydir = new File( LogbookState.getInstance().tempLabel );
			mydir.mkdirs();
			LogbookState.getInstance().tempLabel += "/Signature_" + PathUtil.getTimestamp() + ".png";
			File myFile = new File( LogbookState.getInstance().tempLabel );
			FileOutputStream fOutputStream = new FileOutputStream( myFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 95, fOutputStream);
			fOutputStream.close();
			setResult( RESULT_OK );
			}
		catch(IOException e)
			{
			// signature is not saved, result stays unset
			}
		sigView.setDrawingCacheEnabled(false);
		finish();
		}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
			{
			super.onCreate( savedInstanceState );
            // The window feature must be requested before setContentView adds content, or the
            // platform rejects the request.
            requestWindowFeature( Window.FEATURE_NO_TITLE );
            
			setContentView( R.layout.signature );
	        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
            }
	
	@Override
	public void onPause()
		{
		paused = true;
		super.onPause();
		}
	
	@Override
	public void onPostResume()
		{
		super.onPostResume();
		paused = false;
		// Shows a denial that arrived while paused; the reset below makes sure it is shown only
		// once.
		if ( pendingDialogRes > 0 )
			{
			showPermissionError( pendingDialogRes );
			}
		pendingDialogRes = 0;
		}
	
	@Override
	public void onRequestPermissionsResult(int callbackId, String[] permissions, int[] grantResults)
			{
			// message starts at -1, so only a recognised callbackId leads to a dialog.
			int message = -1;
			
			// An empty grantResults array, which the platform delivers when the request is
			// interrupted, is treated as a denial.
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
				if ( callbackId == 39233 )
					{
					saveSignatureFile();
					}
				
				}
			else
				{
				if ( callbackId == 39233 )
					{
					message = R.string.dlg_permission_divemate_signature;
					}
				
				if ( message > 0 )
					{
					if ( !paused )
						{
						showPermissionError( message );
						}
					else
						{
						pendingDialogRes = message;
						}
					}
				}
			
			}
	
	public void onSignDelete(View buttonView)
			{
			SignatureView sigView = (SignatureView)findViewById( R.id.view_signature );
			sigView.clearSignature();
			}

	public void onSignExit(View buttonView)
			{
			// Clearing the path tells the caller that no signature file was produced.
			LogbookState.getInstance().tempLabel = null;
			setResult( RESULT_CANCELED );
			finish();
			}
	
	public void onSignSave(View buttonView)
			{
			if ( ensurePermission( Manifest.permission.WRITE_EXTERNAL_STORAGE, 39233 ) )
				{
				saveSignatureFile();
				}
			}
	}
