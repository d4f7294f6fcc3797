/*
 * Builds the sync dialog for uploading or downloading dive data through GDriveManager, in one of
 * four formats chosen by a radio group. createView wires the views: the sync-all checkbox and the
 * radio choice are mirrored into bits of the current profile's flags and saved, and one shared
 * click handler dispatches on each button's tag string. A download or upload records the format in
 * selectedIndex and the request in lastAction, dismisses the dialog and starts a background task
 * stored on the activity. Both fields are static, so resumePendingAction can later repeat the last
 * download or upload without a fragment instance.
 */
package com.brilalix.divemateusb.view;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilalix.common.AppGlobals;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.AppFlags;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.FenveTixManager;
import com.brilalix.divemateusb.DiveMateSyncTask;
import com.brilalix.divemateusb.FolderSyncTask;
import com.brilalix.divemateusb.GDriveManager;
import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.PathUtils;

public class GDriveFragment extends GeneralLayoutFragment {

    private TextView emailView;

    /**
     * Index of the checked radio button among the group's children, also used as the command for
     * startUpload and startDownload (0 is the DiveMate database, 1 to 3 are folder syncs). Static,
     * so the choice carries over to a new dialog instance.
     */
    private static int selectedIndex = 0;
    
    /**
     * Pending request: 0 none, 1 account change, 2 download, 3 upload. resumePendingAction replays
     * only 2 and 3, then resets it to 0.
     */
    private static int lastAction = 0;
    
    public static GDriveFragment newInstance()
    {
        GDriveFragment frag = new GDriveFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        // actionID -1 means GeneralLayoutFragment adds no positive button; titleID becomes the
        // dialog title there.
        args.putInt("titleID", R.string.title_googledrive);
        args.putInt("actionID", -1);
        frag.setArguments(args);
        return frag;
    }
    
	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Each new fragment starts with no pending action, so a request recorded by an earlier
	        // dialog is not replayed once this one is created.
	        lastAction = 0;
	    }	
	    
	    
	    @Override
	    protected View createView() {
	        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_dropbox, null);
	        
	        CheckBox checkBox = (CheckBox)view.findViewById(R.id.sync_all);
	        // Bit 24 of the profile flags holds the sync-all choice when a profile exists; without
	        // one the in-memory GDriveManager.syncAll value is used.
	        checkBox.setChecked(AppContext.getInstance().profile != null
	        		? (AppContext.getInstance().profile.flags & (1 << 24)) != 0 : GDriveManager.getInstance().syncAll);
	        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        	
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					// The manager's value is updated on every change; the profile bit is set or
					// cleared to match, and the profile saved, only when a profile exists.
					GDriveManager.getInstance().syncAll = checked;
					
					if (AppContext.getInstance().profile != null) {
						if (GDriveManager.getInstance().syncAll) 
							AppContext.getInstance().profile.flags |= (1 << 24); else
								AppContext.getInstance().profile.flags &= ~(1 << 24);
			            FenveTixManager.getInstance().saveProfile(AppContext.getInstance().profile);
					}
				}
			});
	        
	        TextView t = (TextView)view.findViewById(R.id.sync_all_txt);
	        emailView = (TextView)view.findViewById(R.id.email);
	        emailView.setVisibility(View.VISIBLE);
	    	emailView.setText(GDriveManager.getInstance().email);
	        
	        // Lets the label toggle the checkbox stored in its tag, which in turn fires the change
	        // listener above.
	        View.OnClickListener onlcl = new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					CheckBox c = (CheckBox)arg0.getTag();
					c.setChecked(!c.isChecked());
				}
			};
	        
	        t.setTag(checkBox);
	        t.setOnClickListener(onlcl);
	        
	        final RadioGroup rg = (RadioGroup)view.findViewById(R.id.radio_dropbox);
	        
	        ((RadioButton)rg.getChildAt(selectedIndex)).setChecked(true);
	        
	        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			  public void onCheckedChanged(RadioGroup group, int checkedId) {
				  
				  if (AppContext.getInstance().profile != null) {
					  // Clears the low eight bits of the profile flags and sets one bit for the
					  // checked format: bit 0 divinglog, bit 1 subsurface, bit 2 macdive, and no
					  // bit for the remaining choice. For example, checking subsurface leaves the
					  // low byte at 0x02.
					  AppContext.getInstance().profile.flags &= ~0xFF;
					  
					  if (((RadioButton)group.findViewById(R.id.radio_dropbox_divinglog)).isChecked()) 
							  { AppContext.getInstance().profile.flags |= (1 << 0); } else
					  if (((RadioButton)group.findViewById(R.id.radio_dropbox_subsurface)).isChecked()) 
							  { AppContext.getInstance().profile.flags |= (1 << 1); } else
					  if (((RadioButton)group.findViewById(R.id.radio_dropbox_macdive)).isChecked()) 
							  { AppContext.getInstance().profile.flags |= (1 << 2); } else 
					  { AppContext.getInstance().profile.flags |= (0 << 0); }
					  
			            FenveTixManager.getInstance().saveProfile(AppContext.getInstance().profile);
			      }
			  }
	        });
	        
	        View.OnClickListener ocl = new View.OnClickListener() {
	        
				public void onClick(View v) {
					String tag = (String)v.getTag();
					
					// selectedIndex is updated here, on every click, rather than in the radio
					// listener, so the task started below matches the button checked at that
					// moment.
					for(int i = 0; i < rg.getChildCount(); i++)
					{
						 RadioButton b = (RadioButton)rg.getChildAt(i);
						
						 if (b.isChecked())
						 {
							 selectedIndex = i;
							 break;
						 }
					}
					
					// The feature check runs on each click before the tag is examined; the four
					// help tags open their dialog whatever it returns, while change, download and
					// upload need it to be true.
					boolean proSync = AppFlags.getInstance().checkFeature("EXPORT_SYNC", R.string.feature_sync_title, R.string.feature_sync_text, 2);

					
				    	if (tag.equals(("help_divemate"))) 
				    		showInfoDialog(R.string.button_dropbox_upload,R.string.button_dropbox_download,R.string.dropbox_folder_divemate); else
				    	if (tag.equals(("help_divinglog"))) 
				    		showInfoDialog(R.string.button_dropbox_dl5upload,R.string.button_dropbox_dl5download,R.string.dropbox_folder_divinglog); else
				    	if (tag.equals(("help_macdive"))) 
				    		showInfoDialog(R.string.button_dropbox_macdiveupload,R.string.button_dropbox_macdivedownload,R.string.dropbox_folder_macdive); else 
				    	if (tag.equals(("help_subsurface"))) 
				    		showInfoDialog(R.string.button_dropbox_subsurfaceupload,R.string.button_dropbox_subsurfacedownload,R.string.dropbox_folder_subsurface); else
			    	   	if (proSync)
			    		{	
			    			if (tag.equals("change")) {
			    			
			                	// Recorded as 1, but resumePendingAction replays only 2 and 3, so
			                	// an account change is only cleared there.
			                	lastAction = 1;
			    		    	GDriveManager.getInstance().changeAccount();
			    				    
				    		} else if (tag.equals("download")) {
			    		        
			    				lastAction = 2;
				    			// The dialog is dismissed before the task starts; selectedIndex
				    			// and lastAction stay set, so resumePendingAction can repeat this
				    			// request later.
				    			dismiss();
				    			startDownload(selectedIndex);
				    			
				    		} else if (tag.equals("upload")) {

				    			lastAction = 3;
				    			dismiss();
				    			startUpload(selectedIndex);
				    		}  
			    		}
					
				}
			};
			
			
			TextView idt;
			idt = (TextView)view.findViewById(R.id.text_upload);
			idt.setText(R.string.common_gdrive_upload);
			idt = (TextView)view.findViewById(R.id.text_download);
			idt.setText(R.string.common_gdrive_download);
			
			Button id;
			id = (Button)view.findViewById(R.id.button_change_dropbox);
			id.setText(R.string.button_change_google_account);			
			Button bnu = (Button)view.findViewById(R.id.button_dropbox_upload);
			Button bnd = (Button)view.findViewById(R.id.button_dropbox_download);
				
			id.setOnClickListener(ocl);
			bnu.setOnClickListener(ocl);
			bnd.setOnClickListener(ocl);
			
			
			ImageButton ib;
			ib = (ImageButton)view.findViewById(R.id.button_dropbox_help_divemate);
			ImageButton ibd1 = (ImageButton)view.findViewById(R.id.button_dropbox_help_divinglog);
			ImageButton ibd2 = (ImageButton)view.findViewById(R.id.button_dropbox_help_macdive);
			ImageButton ibd3 = (ImageButton)view.findViewById(R.id.button_dropbox_help_subsurface);
			ib.setOnClickListener(ocl);
			ibd1.setOnClickListener(ocl);
			ibd2.setOnClickListener(ocl);
			ibd3.setOnClickListener(ocl);

	        return view;
	    }  
	    
	    
	    public void refreshEmail()
	    {
			// Posts the update to the UI thread so this may be called from any thread; emailView
			// is set only by createView, so the view must already exist.
			getActivity().runOnUiThread(new Runnable() 
		    {
		           @Override
		            public void run() 
		            {	           
		        	 emailView.setText(GDriveManager.getInstance().email);	 
		            }
		    });
	    		
	    }
	    
	   
	    /**
	     * Builds the upload task for the chosen format; a commandID outside 0 to 3 leaves tsk null
	     * and nothing starts. Case 0 uploads the database at FenveTixManager.dbPath, the others
	     * hand a folder name to FolderSyncTask.
	     */
	    private static void startUpload(int commandID) {
	    	
	    	AsyncTask<String, Void, Integer> tsk = null;
	    	
	    	switch (commandID) {
	        case 0:
	        	
	        	tsk = new DiveMateSyncTask(GDriveManager.getInstance(), "upload", FenveTixManager.dbPath, null);
	            break;
	        case 1:
	        	
	        	tsk = new FolderSyncTask(GDriveManager.getInstance(), "upload", "DL5", null , null);
	            break;
	        case 2:
	        	
	        	tsk = new FolderSyncTask(GDriveManager.getInstance(), "upload", "MacDive", null , null);
	            break;
	        case 3:
	        	
	        	tsk = new FolderSyncTask(GDriveManager.getInstance(), "upload", "Subsurface", null , null);
	            break;
	        	
	    	}
        	
        	// The task is stored in the activity's syncTask field before it runs, then executed
        	// with an empty parameter array.
        	if (tsk != null)
	    	{
		    	((DiveCommonActivity)AppGlobals.activity).syncTask = tsk;
		      	tsk.execute(new String[0]);
	    	}	
	    	
	    }


	    public static void startDownload(int commandID) {
	    	
	    	// The task is built only when ensurePermission returns true. The request code carries
	    	// the command as 39185 plus commandID, so commandID 2 gives 39187.
	    	if (((DiveCommonActivity)AppGlobals.activity).ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 39185+commandID))
	    	{
	    	
		    	AsyncTask<String, Void, Integer> tsk = null;
		    	
		        switch (commandID) {
		        case 0:
		        	
		        	// The local target is the app directory plus DiveMate and the database
		        	// extension; the remote source is the manager's root directory plus the file
		        	// name of that same path.
		        	String upFilePath = AppGlobals.appDir + "DiveMate"+ FenveTixManager.dbExtension;
		        	tsk = new DiveMateSyncTask(GDriveManager.getInstance(), "download", GDriveManager.getInstance().getRootDir() + PathUtils.getFileName(upFilePath),
		        			upFilePath);
		            break;
		        case 1:
		        	
		        	// Folder downloads pass the remote folder, the local directory and the file
		        	// extension to keep.
		        	tsk = new FolderSyncTask(GDriveManager.getInstance(), "download", "/Fenvetix/"
		        	         , AppGlobals.fenvetixDir, FenveTixManager.fenvetixExtension);
		            break;
		        case 2:
		        	
		        	tsk = new FolderSyncTask(GDriveManager.getInstance(), "download", "/DiveMate/MacDive/"
		        	         , AppGlobals.appDir , ".uddf");
		            break;
		        case 3:
		        	
		        	tsk = new FolderSyncTask(GDriveManager.getInstance(), "download", "/DiveMate/Subsurface/"
		        	         , AppGlobals.appDir , ".xml");
		            break;
		        	
		    	}
	        	
	        	if (tsk != null)
		    	{
			    	((DiveCommonActivity)AppGlobals.activity).syncTask = tsk;
			      	tsk.execute(new String[0]);
		    	}	
		    
	    	}
	    }
	    
	    /**
	     * Joins the three strings with blank lines; the single-space title makes
	     * GeneralDlgFragment show no title.
	     */
	    public void showInfoDialog(int title, int textT, int textD) {
			GeneralDlgFragment.newInstance(R.drawable.ic_launcher,
					" ", 
					 TextUtils.concat(getText(title), "\r\n\r\n" , getText(textT),"\r\n\r\n",getText(textD)))
					.show(getActivity()
					.getSupportFragmentManager(), "GenerateDlgFragment"); 
		}  

	    /**
	     * Repeats a download or upload recorded in lastAction with the format in selectedIndex,
	     * then clears lastAction; for 0 or 1 it only logs and resets.
	     */
	    public static void resumePendingAction(boolean isFirst) {

	    	Log.i("gdrive", String.format("lastAction=%d", lastAction));
	    	
	    	switch (lastAction) {
	        case 2:
	        	startDownload(selectedIndex);
	            break;
	        case 3:
	        	startUpload(selectedIndex);
	            break;
	        }
	    	
	    	lastAction = 0;
	    }

}
