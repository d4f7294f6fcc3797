/*
 * Builds the cloud-sync dialog where the user picks one of four sync formats, toggles sync-all,
 * and starts an upload, a download, a folder change or a help text. The two checkable controls
 * write straight into the current dive's flags and persist them through FenveTixManager at once:
 * bit 24 holds sync-all and the low byte holds the format. The radio position is copied into the
 * static selectedIndex only when a button is pressed. That index then picks which task upload or
 * the static downloadFile starts, and downloadFile first asks the main activity for storage write
 * permission and stops if it is not yet held.
 */
package com.brilalix.divemateusb.view;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.AppFlags;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.FenveTixManager;
import com.brilalix.divemateusb.DiveSession;
import com.brilalix.divemateusb.DropboxFileTask;
import com.brilalix.divemateusb.DropboxFolderTask;
import com.brilalix.divemateusb.DropboxService;
import com.brilalix.divemateusb.DropboxSync;
import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.PathUtils;

public class DropboxFragment extends GeneralLayoutFragment
{
	/**
	 * Index of the last radio child found checked when a button was pressed. Being static, it
	 * outlives the fragment, so each new dialog reopens with the same choice preselected.
	 */
	private static int selectedIndex = 0;
	
	/**
	 * Only title and action arguments are set here; createView inflates dlg_dropbox itself, so no
	 * layoutID is given.
	 */
	public static DropboxFragment newInstance()
	{
		DropboxFragment dropbox = new DropboxFragment();
		Bundle args = new Bundle();
		args.putInt("titleID", R.string.menu_dropbox);
		args.putInt("actionID", -1);
		dropbox.setArguments(args);
		return dropbox;	
	}

	@Override
	protected View createView()
	{
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_dropbox, null);
        
        CheckBox syncAll = (CheckBox)view.findViewById(R.id.sync_all);
		syncAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
    	{
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    		{
    			// The sync-all choice is stored on DropboxSync even when no dive is loaded; only
    			// the per-dive flag and the save below are skipped in that case.
    			DropboxSync.getInstance().syncAll = isChecked;
    			
    			if (DiveSession.getInstance().currentDive == null)
    				return;
    			
    			// bit 24 marks "sync all"
    			if (DropboxSync.getInstance().syncAll)
    				DiveSession.getInstance().currentDive.flags |= 0x1000000;
    			else
    				DiveSession.getInstance().currentDive.flags &= 0xfeffffff;    			
    			
				// The dive is saved on every toggle. The mask 0xfeffffff is the complement of
				// 0x1000000, so clearing touches only bit 24 and leaves the format byte intact.
				FenveTixManager.getInstance().save(DiveSession.getInstance().currentDive);
    		}
    	});
        
        // The label carries the checkbox as its tag, so tapping the text flips the box and fires
        // the listener above just as a tap on the box itself would.
        TextView tv = (TextView)view.findViewById(R.id.sync_all_txt); 
        View.OnClickListener clickListener = new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	CheckBox ck = (CheckBox)v.getTag();
         	    ck.setChecked(!ck.isChecked());
            }
        };
        tv.setTag(syncAll);
        tv.setOnClickListener(clickListener);

        // The group is restored from the static selectedIndex, so its children must be
        // RadioButtons in the same order as the index cases in upload and downloadFile.
        final RadioGroup radio = (RadioGroup)view.findViewById(R.id.radio_dropbox);
        ((RadioButton)radio.getChildAt(selectedIndex)).setChecked(true);
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
        	@Override
        	public void onCheckedChanged(RadioGroup group, int checkedId) 
        	{
        		// A format change is written only to the current dive; selectedIndex is not
        		// updated here but later, when a button is clicked.
        		if (DiveSession.getInstance().currentDive == null)
        			return;
        		
        		// the low byte holds the selected sync format
        		DiveSession.getInstance().currentDive.flags &= 0xffffff00;
        		
        		// The buttons are tested in order, and the first checked one sets 1, 2 or 4;
        		// otherwise the byte stays 0. For example, flags 0x1000003 with the first tested
        		// button checked become 0x1000000 after the mask above, then 0x1000001.
        		RadioButton rb1 = (RadioButton)group.findViewById(R.id.radio_dropbox_divinglog);
	        	if (rb1.isChecked())
	        		DiveSession.getInstance().currentDive.flags |= 1;
	        	else
	        	{
	        		RadioButton rb2 = (RadioButton)group.findViewById(R.id.radio_dropbox_subsurface);
	        		if (rb2.isChecked())
	        			DiveSession.getInstance().currentDive.flags |= 2;
	        		else
	        		{
		        		RadioButton rb3 = (RadioButton)group.findViewById(R.id.radio_dropbox_macdive);
		        		if (rb3.isChecked())
		        			DiveSession.getInstance().currentDive.flags |= 4;
		        		else
	        				DiveSession.getInstance().currentDive.flags |= 0;
	        		}
	        	}
	        	
				FenveTixManager.getInstance().save(DiveSession.getInstance().currentDive);
        	}
        });
        
		View.OnClickListener buttonClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The action is read from the clicked view's tag as a string, so every wired
				// button needs one of the tags handled below.
				String action = (String)v.getTag();
				
				// The checked radio index is captured on every click, help clicks included, so the
				// chosen format is remembered even when no transfer runs.
				for (int i=0; i<radio.getChildCount(); i++)
				{
	        		RadioButton rb = (RadioButton)radio.getChildAt(i);
	        		if (rb.isChecked())
	        		{
	        			selectedIndex = i;
	        			break;
	        		}
				}
        		
				// Help actions are tested before this flag, so their texts show even when the
				// EXPORT_SYNC feature is off. Change, upload and download instead reach the
				// not-installed message.
				boolean enabled = AppFlags.getInstance().isEnabled("EXPORT_SYNC", 
						R.string.feature_sync_title, R.string.feature_sync_text, 2);
				
				if (action.equals("help_divemate"))
					showInfoDialog(R.string.button_dropbox_upload, R.string.button_dropbox_download, R.string.dropbox_folder_divemate);
				else if (action.equals("help_divinglog"))
					showInfoDialog(R.string.button_dropbox_dl5upload, R.string.button_dropbox_dl5download, R.string.dropbox_folder_divinglog);
				else if (action.equals("help_macdive"))
					showInfoDialog(R.string.button_dropbox_macdiveupload, R.string.button_dropbox_macdivedownload, R.string.dropbox_folder_macdive);
				else if (action.equals("help_subsurface"))
					showInfoDialog(R.string.button_dropbox_subsurfaceupload, R.string.button_dropbox_subsurfacedownload, R.string.dropbox_folder_subsurface);
				else if (!enabled)	
				{
					((DiveCommonActivity)getActivity()).showMessage(R.string.html_data_pack, R.string.html_data_pack_not_installed);
				}
				else if (action.equals("change"))
					DropboxSync.getInstance().changeFolder();
				else if (action.equals("upload"))
				{
	        		// The dialog closes first, and then the task for the remembered index runs.
	        		dismiss();
					upload(selectedIndex);
	        	}
				else if (action.equals("download"))
				{
					dismiss();
					downloadFile(selectedIndex);
				}
			}
		};
		
		Button changeButton = (Button)view.findViewById(R.id.button_change_dropbox);
		Button uploadButton = (Button)view.findViewById(R.id.button_dropbox_upload);
		Button downloadButton = (Button)view.findViewById(R.id.button_dropbox_download);
		changeButton.setOnClickListener(buttonClickListener);
		uploadButton.setOnClickListener(buttonClickListener);
		downloadButton.setOnClickListener(buttonClickListener);
		
		ImageButton button1 = (ImageButton)view.findViewById(R.id.button_dropbox_help_divemate);
		ImageButton button2 = (ImageButton)view.findViewById(R.id.button_dropbox_help_divinglog);
		ImageButton button3 = (ImageButton)view.findViewById(R.id.button_dropbox_help_macdive);
		ImageButton button4 = (ImageButton)view.findViewById(R.id.button_dropbox_help_subsurface);
		button1.setOnClickListener(buttonClickListener);
		button2.setOnClickListener(buttonClickListener);
		button3.setOnClickListener(buttonClickListener);
		button4.setOnClickListener(buttonClickListener);
		
		return view;
	}
	
	/**
	 * Index 0 sends a single file through DropboxFileTask under FenveTixManager.uploadName, and 1
	 * to 3 each send a named folder with DropboxFolderTask. Any other index starts nothing.
	 */
	private void upload(int index)
	{
        switch (index)
        {
        case 0:
        	new DropboxFileTask(DropboxService.getInstance(), "upload", FenveTixManager.uploadName, null).execute();
        	break;
        case 1:
        	new DropboxFolderTask(DropboxService.getInstance(), "upload", "DL5", null, null).execute();
        	break;
        case 2:
        	new DropboxFolderTask(DropboxService.getInstance(), "upload", "MacDive", null, null).execute();
        	break;
        case 3:
        	new DropboxFolderTask(DropboxService.getInstance(), "upload", "Subsurface", null, null).execute();
        	break;
        }
	}
	
	/**
	 * Static, and reached through AppContext.mainActivity rather than this fragment, so it does
	 * not depend on the dialog still being shown.
	 */
	public static void downloadFile(int index)
	{
		// request code encodes the selected format so the download can resume after the grant
		if (!((DiveCommonActivity)AppContext.mainActivity).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 
		        39185 + index))
		    return;
		
		// This point is reached only once the permission is held; index 2, for example, would have
		// asked with request code 39185 + 2 = 39187. Each case starts one task, and an index
		// outside 0..3 does nothing.
		switch (index)
    	{
    	case 0:
    		// The local path is basePath plus a fixed name and the suffix. The remote path reuses
    		// only its file-name part under the service root, so both sides share one name.
    		String filein = AppContext.basePath + "DiveMate" + FenveTixManager.fileSuffix;
			new DropboxFileTask(DropboxService.getInstance(), "download", 
					DropboxService.getInstance().getRootPath() + PathUtils.getFileName(filein), filein).execute();
    		break;
    	case 1:
    		new DropboxFolderTask(DropboxService.getInstance(), "download", 
    				"/Fenvetix/", AppContext.baseName, FenveTixManager.extension).execute();
    		break;
    	case 2:
    		new DropboxFolderTask(DropboxService.getInstance(), "download", 
    				"/DiveMate/MacDive/", AppContext.basePath, ".uddf").execute();
    		break;
    	case 3:
    		new DropboxFolderTask(DropboxService.getInstance(), "download", 
    				"/DiveMate/Subsurface/", AppContext.basePath, ".xml").execute();
    		break;
    	}
	}
	
    /**
     * Joins the three string resources with blank lines (two CRLF pairs each) into one message. It
     * is shown in a GeneralDlgFragment with the launcher icon and a single-space title.
     */
    public void showInfoDialog(int titleId, int textId, int text2Id)
    {
        CharSequence text1as = getText(titleId);
        CharSequence text2as = getText(textId);
        CharSequence text3as = getText(text2Id);
        DialogFragment newFragment = GeneralDlgFragment.newInstance(R.drawable.ic_launcher, 
        		" ", TextUtils.concat(text1as, "\r\n\r\n", text2as, "\r\n\r\n", text3as));
        newFragment.show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
    }
}
