/*
 * Shows a frameless dialog with one button per camera companion app; tapping a button passes a
 * feature check and then opens that app if it is installed, or its store page if not. onCreate
 * fills the static cameras list the first time it runs, and every later instance reuses it.
 * onCreateView inflates the layout and builds the shared click listener. onResume attaches that
 * listener to each entry's button and labels it, so it relies on the listener created earlier in
 * the view lifecycle. The listener finds the tapped entry by matching the button's tag against
 * each brandName.
 */
package app.dialogs;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.util.Vector;

public class CameraImportFragment extends DialogFragment
{
	public Toolbar toolbar;
	
	/**
	 * Links one layout button id, the brand key compared with that button's tag, and the package
	 * name used both to test installation and to build the launch or store intent.
	 */
	public static final class CameraEntry
	{
		public String brandName;
		public String packageName;
		public int buttonId;
	}
	
	/**
	 * Static, so it is shared by every instance and outlives any single dialog. Entries are added
	 * once and their order is the order in which buttons are wired.
	 */
	public static Vector<CameraEntry> cameras;
	
	/**
	 * Created in onCreateView and attached to buttons only in onResume; it stays null until the
	 * view has been built.
	 */
	public View.OnClickListener clickListener;
	
    public CameraImportFragment() 
    {
		new  Animator.AnimatorListener(){ 

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				Log.i("anim","end");
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				Log.i("anim","start");
			}
			
		};
	}
	
	/**
	 * Returns the raw Vector, so callers must cast each element to CameraEntry, as the click
	 * listener does.
	 */
	public static Vector getCameras() { return cameras; }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // The list is built only while it is still null, so the entries are created once per
	    // process and not again on each dialog.
	    if (cameras == null) {
	    	cameras = new Vector<CameraEntry>();
	    
	    	CameraEntry nikon = new CameraEntry();
	    	nikon.buttonId = R.id.button_nikon;
	    	nikon.brandName = "nikon";
	    	nikon.packageName = "com.nikon.wu.wmau";
	    	String wifiFolder = ""+Environment.getExternalStorageDirectory() + "Nikon_WU/" + "Cache/Transfer";
	    	cameras.add(nikon);
	    	
	    	CameraEntry canon = new CameraEntry();
	    	canon.buttonId = R.id.button_canon;
	    	canon.brandName = "canon";
	    	canon.packageName = "jp.co.canon.ic.cameraconnect";
	    	String canonDCIM = ""+Environment.getExternalStorageDirectory();
	    	cameras.add(canon);	    	
	    	
	    	CameraEntry sony = new CameraEntry();
	    	sony.buttonId = R.id.button_sony;
	    	sony.brandName = "sony";
	    	sony.packageName = "com.sony.playmemories.mobile";
	    	String sonyDCIM = ""+Environment.getExternalStorageDirectory();
	    	cameras.add(sony);
	    	
	    	CameraEntry panasonic = new CameraEntry();
	    	panasonic.buttonId = R.id.button_panasonic;
	    	panasonic.brandName = "panasonic";
	    	panasonic.packageName = "com.panasonic.avc.cng.imageapp";
	    	String panasonicDCIM = ""+Environment.getExternalStorageDirectory()+"DCIM/ImageApp";
	    	cameras.add(panasonic);
	    	
	    	CameraEntry gopro = new CameraEntry();
	    	gopro.buttonId = R.id.button_gopro;
	    	gopro.brandName = "gopro";
	    	gopro.packageName = "com.gopro.smarty";
	    	String goproDCIM = ""+Environment.getExternalStorageDirectory();
	    	cameras.add(gopro);
	    }
	}
   
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{ 
		
		// setStyle runs before super.onCreateDialog, so the base class already has the no-frame
		// style and theme when it builds the dialog.
		setStyle(DialogFragment.STYLE_NO_FRAME,R.style.Theme_AppCompat_NoActionBar);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    return dialog; 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		// The host activity must be a DiveCommonActivity; the listener below keeps this reference
		// to check installs and to get the package manager.
		DiveCommonActivity activity = (DiveCommonActivity) this.getActivity();
		
		View v = inflater.inflate(R.layout.smart_camera_import, null);
		
		// Only narrow screens get the shaped background drawable.
		if (ScreenNavigator.getInstance().getScreen().isNarrow) {
			v.setBackgroundResource(R.drawable._shape_background);
		}
		
		toolbar = (Toolbar)v.findViewById(R.id.toolbar);
		toolbar.setTitle("Smart Camera Import");
		
		clickListener  = new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				PurchaseManager pm = PurchaseManager.getInstance();
				// If the feature check returns false, the tap does nothing else.
				if (pm.checkFeature("SMART_CAMERA_IMPORT", R.string.smart_camera_import, R.string.html_data_pack_not_installed, 2)) {	
					// each button's tag holds the brand name of its camera entry
					String brand = (String)v.getTag();
					// Linear search over the shared list; the first entry whose brandName equals
					// the tag is launched and the method returns. A tag that matches no entry
					// starts nothing, and every wired button needs a String tag.
					for(int i=0;i<getCameras().size();i++) {
						CameraEntry entry = (CameraEntry) getCameras().get(i);
						if (brand.equals(entry.brandName)) {
							// open the camera app if installed, otherwise its store page
							Intent cameraIntent;
							if (activity.hasPackageInstalled(entry.packageName)) {
								cameraIntent = activity.getPackageManager().getLaunchIntentForPackage(entry.packageName);
							}
							else {
								cameraIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entry.packageName));
							}
							// Started through the fragment, so any result is delivered to this
							// fragment rather than the activity.
							startActivityForResult(cameraIntent,101);
							return;
						}
					}
				}
			}
		};
	
	
	    return v;
	}
	
	 @Override
	 public void onDestroy() 
	 {
		 super.onDestroy();
	 }
	 
	 @Override
	 public void onResume() 
	 {
		 super.onResume();
		 DiveCommonActivity activity = (DiveCommonActivity) this.getActivity();
		 
		 Button but;
		 
		 // getView is null when no view has been created; in that case no buttons are wired.
		 if (this.getView()!=null) {
		 
			 for(int i=0;i<cameras.size();i++) {
				 final CameraEntry entry = cameras.get(i);
				 but = (Button)(this.getView()).findViewById(entry.buttonId);
				 but.setOnClickListener(clickListener);
				 // The label is recomputed on every resume, so after the user installs an app and
				 // comes back, its button switches from install to open.
				 but.setText(activity.hasPackageInstalled(entry.packageName)?R.string.menu_open:R.string.install);
			 }		 
		 }

	 }
	
	@Override
	public void onStart() 
	{
		super.onStart(); 
	}
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
}
