/*
 * Shows the Google Drive sync dialog, where the user picks one of four targets (DiveMate database,
 * Divelog, MacDive, Subsurface) and starts an upload or download. Each transfer runs as an
 * AsyncTask kept on the main activity. The chosen radio index lives in a static field: it is
 * restored from preferences when the dialog is created and saved back when it is destroyed, so the
 * static download and upload methods can use it without a dialog. The last requested action is
 * also kept statically, which lets resumeLastAction repeat a download or upload once. Radio
 * changes and the sync-all box are written into bits of the selected diver's repetitiveCount and
 * saved.
 */
package app.dialogs;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import app.dive.DiveDatabase;
import app.dive.FileSyncTask;
import app.dive.GoogleDriveSync;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.ServiceSyncTask;
import app.dive.SyncService;
import app.dive.settings.AppSettings;
import app.alvezo.PathUtil;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class GoogleDriveDialog extends InfoDialogFragment2 {
    public RadioGroup providerGroup;
    public TextView emailView;
    /**
     * Index of the checked provider radio button, 0 to 3; the same numbering selects the task in
     * runDownload and runUpload.
     */
    public static int selectedIndex = 0;
    /**
     * 0 means none, 1 change account, 2 download, 3 upload, as set by the button listener.
     */
    public static int lastAction = 0;

    public static GoogleDriveDialog newInstance() {
        GoogleDriveDialog frag = new GoogleDriveDialog();
        Bundle args = new Bundle();
        args.putInt("titleID", R.string.title_googledrive);
        args.putInt("actionID", -1);
        frag.setArguments(args);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.appContext);
        // The saved selection is read here, before the content view is built, so that the matching
        // radio button can be checked there.
        selectedIndex = prefs.getInt("pref_gdrive_sel", 0);
        return frag;
    }

	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Each new dialog starts with no pending action.
        lastAction = 0;
	}

    public void onDestroy() {
        RadioGroup group = providerGroup;
        // If no button is checked, the previous index is kept and saved. This needs
        // createContentView to have run, because providerGroup is used without a null check.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton btn = (RadioButton) group.getChildAt(i);
            if(btn.isChecked()) {
                selectedIndex = i;
                break;
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_gdrive_sel", selectedIndex);
        editor.commit();
        super.onDestroy();
    }

    public static void resumeLastAction(boolean success) {
    	Log.i("gdrive", String.format("lastAction=%d", lastAction));
        // Only codes 2 and 3 are replayed; any other code does nothing. Resetting to 0 afterwards
        // means a pending action is repeated at most once.
        switch (lastAction) {
        case 2:
        	/* download */
            runDownload(selectedIndex);
        	break;
        case 3:
            runUpload(selectedIndex);
        	break;
        }
        lastAction = 0;
    }
    
    public static void runDownload(int index) {
        // Nothing runs unless ensurePermission returns true. The request code carries the index,
        // for example 39185 plus 2 for MacDive.
        if (((DiveCommonActivity)AppSettings.mainActivity).ensurePermission(
			    Manifest.permission.WRITE_EXTERNAL_STORAGE, 
			    39185+index)) {
            AsyncTask<String, Void, Integer> taskl = null;

            switch (index) {
            case 0:
                // The database is downloaded from the Drive dive path into the import folder,
                // under the name DiveMate plus the database extension.
                String fileName = AppSettings.importPath + "DiveMate" + DiveDatabase.dbExtension;
                taskl = new FileSyncTask(GoogleDriveSync.getInstance(),
                        "download",  
                                GoogleDriveSync.getInstance().getDivePath() + 
                                PathUtil.getFileName(fileName),
                            fileName);
                break;
            case 1:
            	// Indexes 1 to 3 pass a remote folder, a local folder and a file extension to
            	// ServiceSyncTask.
            	taskl = new ServiceSyncTask(GoogleDriveSync.getInstance(), "download",
                                         "/Divelog/", AppSettings.divingLogPath, DiveDatabase.sqlExtension);
            	break;
            case 2:
            	taskl = new ServiceSyncTask(GoogleDriveSync.getInstance(), "download",
            							"/DiveMate/MacDive/", AppSettings.importPath, ".uddf");
            	break;
            case 3:
            	taskl = new ServiceSyncTask(GoogleDriveSync.getInstance(), "download", 
            							"/DiveMate/Subsurface/", AppSettings.importPath, ".xml");
            	break;
            }
            
            // An index outside 0 to 3 leaves the task null and starts nothing. Otherwise the task
            // is stored on the main activity before it executes.
            if (taskl != null) {
                ((DiveCommonActivity)AppSettings.mainActivity).signInTask = taskl;
                taskl.execute();
            }
        }
    }
    
    public static void runUpload(int index) {
        // Unlike runDownload, no permission is asked for here. Index 0 uploads the database file,
        // and the others pass a format name.
        AsyncTask<String, Void, Integer> task = null;
        switch (index) {
        case 0:
            task = new FileSyncTask(GoogleDriveSync.getInstance(),
                    "upload",  DiveDatabase.path, null);
            break;
        case 1:
        	task = new ServiceSyncTask(GoogleDriveSync.getInstance(), "upload", "DL5", null, null);
        	break;
        case 2:
        	task = new ServiceSyncTask(GoogleDriveSync.getInstance(), "upload", "MacDive", null, null);
        	break;
        case 3:
        	task = new ServiceSyncTask(GoogleDriveSync.getInstance(), "upload", "Subsurface", null, null);
        	break;
        }

        if (task != null) {
            ((DiveCommonActivity)AppSettings.mainActivity).signInTask = task;
            task.execute();
        }

    }
    
    @Override
    public View createContentView() {
        View v;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        v = inflater.inflate(R.layout.dlg_dropbox, null);

        CheckBox syncAll = (CheckBox)v.findViewById(R.id.sync_all);
        syncAll.setTypeface(AppSettings.font);
        // Checking the box sets SyncService.changed and bit 0x01000000 of the selected diver's
        // repetitiveCount; unchecking clears that bit. The diver is then saved, and the provider
        // bits in the low byte stay untouched.
        syncAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                GoogleDriveSync.getInstance();
                SyncService.changed = isChecked;
	            if (LogbookState.getInstance().selectedDiver != null) {
        			GoogleDriveSync.getInstance();
					if (SyncService.changed) LogbookState.getInstance().selectedDiver.repetitiveCount |= 0x01000000;
					else 		  LogbookState.getInstance().selectedDiver.repetitiveCount &= 0xfeffffff;
												
        			DiveDatabase.getInstance().saveDiver(LogbookState.getInstance().selectedDiver);
	            }
            }            
        });
        
        TextView syncAllLabel = (TextView)v.findViewById(R.id.sync_all_txt);
        
        // provide account text view
        emailView = (TextView)v.findViewById(R.id.email);
        emailView.setVisibility(View.VISIBLE);
        emailView.setText(GoogleDriveSync.getInstance().accountName);
        
        // The label carries its checkbox as its tag, so a tap on the text toggles the box.
        final View.OnClickListener syncAllLabelListener = new View.OnClickListener() {

            public void onClick(View v) {
                CheckBox cb = (CheckBox)v.getTag();
                cb.setChecked(!cb.isChecked());
            }
        };
        
        syncAllLabel.setTag(syncAll);
        syncAllLabel.setOnClickListener(syncAllLabelListener);
        
        // selectedIndex must be a valid child index here; otherwise getChildAt returns null and
        // the setChecked call fails.
        providerGroup = (RadioGroup)v.findViewById(R.id.radio_dropbox);
        ((RadioButton)providerGroup.getChildAt(selectedIndex)).setChecked(true);
        providerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
    			if (LogbookState.getInstance().selectedDiver != null) {
                    // The low byte is cleared, then one flag is set: 1 for Divelog, 2 for
                    // Subsurface, 4 for MacDive, 0 for DiveMate. For example, 0x01000004 with
                    // Divelog checked becomes 0x01000001, keeping the sync-all bit.
                    LogbookState.getInstance().selectedDiver.repetitiveCount &= 0xffffff00; 
                    if (((RadioButton)group.findViewById(R.id.radio_dropbox_divinglog)).isChecked()) 
    					LogbookState.getInstance().selectedDiver.repetitiveCount |= 1;
                    else if (((RadioButton)group.findViewById(R.id.radio_dropbox_subsurface)).isChecked()) 
    					LogbookState.getInstance().selectedDiver.repetitiveCount |= 2;
                    else if (((RadioButton)group.findViewById(R.id.radio_dropbox_macdive)).isChecked()) 
    					LogbookState.getInstance().selectedDiver.repetitiveCount |= 4;
                    else
    					LogbookState.getInstance().selectedDiver.repetitiveCount |= 0;
					
    			    DiveDatabase.getInstance().saveDiver(LogbookState.getInstance().selectedDiver);
    			}            	
            }
        });
        
        // One listener serves all buttons and tells them apart by their tag string.
        View.OnClickListener changeListener = new View.OnClickListener() {

            public void onClick(View v) {
                String tag = (String)v.getTag();
                boolean premium = false;
                
                RadioGroup group = providerGroup;
                // The checked radio is copied into selectedIndex before acting, so the transfer
                // methods use the current choice.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton b = (RadioButton) group.getChildAt(i);
                    if (b.isChecked()) {
                        setSelectedIndex(i);
                        break;
                    }
                }
                
                    // The feature check runs on every click, help included. Help is shown whatever
                    // the result, while change, download and upload need the check to pass.
                    premium = PurchaseManager.getInstance().checkFeature("EXPORT_SYNC", R.string.feature_sync_title,
                            R.string.feature_sync_text, 2);

                if (tag.equals("help_divemate")) {
                    showHelp( R.string.button_dropbox_upload, 
                              R.string.button_dropbox_download, 
                              R.string.dropbox_folder_divemate);
                }
                else if (tag.equals("help_divinglog")) {
                    showHelp( R.string.button_dropbox_dl5upload, 
                            R.string.button_dropbox_dl5download, 
                            R.string.dropbox_folder_divinglog);
                }
                else if (tag.equals("help_macdive")) {
                    showHelp( R.string.button_dropbox_macdiveupload, 
                            R.string.button_dropbox_macdivedownload, 
                            R.string.dropbox_folder_macdive);
                }
                else if (tag.equals("help_subsurface")) {
                    showHelp( R.string.button_dropbox_subsurfaceupload, 
                            R.string.button_dropbox_subsurfacedownload, 
                            R.string.dropbox_folder_subsurface);
                }
                else if (premium) {
	                if (tag.equals("change")) {
	                	/* change google account */
	                	setLastAction(1);
	                    // Changing the account only records code 1 and calls flush on the Drive
	                    // sync; resumeLastAction ignores code 1.
	                    GoogleDriveSync.getInstance().flush();
	                }
	                else  if (tag.equals("download")) {
	                	/* download */
	                	setLastAction(2);
	                	// The action code is stored before the transfer starts, so
	                	// resumeLastAction can repeat it later.
	                	dismiss();	                	
	                	
	                    runDownload(getSelectedIndex());
	                }
	                else  if (tag.equals("upload")) {
	                	setLastAction(3);	                	
	                	dismiss();	                	
	                    startUpload(getSelectedIndex());
	                }	
	            }
            }
        };
        
        TextView uploadTxt = (TextView)v.findViewById(R.id.text_upload);
        TextView downloadTxt = (TextView)v.findViewById(R.id.text_download);
        uploadTxt.setText(R.string.common_gdrive_upload);
        downloadTxt.setText(R.string.common_gdrive_download);
        
        // The dropbox layout is reused, so the account button and both transfer labels are
        // relabeled for Google Drive.
        Button change = (Button)v.findViewById(R.id.button_change_dropbox);
        change.setText(R.string.button_change_google_account);
        Button upload = (Button)v.findViewById(R.id.button_dropbox_upload);
        Button download = (Button)v.findViewById(R.id.button_dropbox_download);

        change.setOnClickListener(changeListener);
        upload.setOnClickListener(changeListener);
        download.setOnClickListener(changeListener);
        
        ImageButton helpDivemate = (ImageButton)v.findViewById(R.id.button_dropbox_help_divemate);
        ImageButton helpDivinglog = (ImageButton)v.findViewById(R.id.button_dropbox_help_divinglog);
        ImageButton helpMacdive = (ImageButton)v.findViewById(R.id.button_dropbox_help_macdive);
        ImageButton helpSubsurface = (ImageButton)v.findViewById(R.id.button_dropbox_help_subsurface);

        helpDivemate.setOnClickListener(changeListener);
        helpDivinglog.setOnClickListener(changeListener);
        helpMacdive.setOnClickListener(changeListener);
        helpSubsurface.setOnClickListener(changeListener);
        
        return v;
    }

    public static void startUpload(int i) {
        runUpload(i);
    }
    
    /**
     * Posting to the UI thread lets this be called from a background thread once the account name
     * changes.
     */
    public void refreshEmail() {
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                getEmailView(GoogleDriveDialog.this).setText(GoogleDriveSync.getInstance().accountName);
            }
        });
    }

    public static RadioGroup getProviderGroup(GoogleDriveDialog dlg) {
        return dlg.providerGroup;
    }
    
    public static TextView getEmailView(GoogleDriveDialog dlg) {
        return dlg.emailView;
    }
    
    public static int getSelectedIndex() {
        return selectedIndex;
    }
    
    public static int setSelectedIndex(int index) {
        selectedIndex = index;
        return selectedIndex;
    }

    public static int setLastAction(int action) {
        lastAction = action;
        return lastAction;
    }

    /**
     * Joins the upload, download and folder texts with blank lines and shows them in an info
     * dialog.
     */
    public void showHelp(int upText, int downText, int folderText) {
        CharSequence messageTxt = TextUtils.concat(getText(upText), "\r\n\r\n", 
                getText(downText), "\r\n\r\n", 
                getText(folderText));
        
        // The loop repeats the replacement until no Dropbox is left, so help texts written for
        // Dropbox read Google Drive.
        while (TextUtils.indexOf(messageTxt, "Dropbox") >= 0) 
        	messageTxt = TextUtils.replace(messageTxt, new String[] {"Dropbox"}, new CharSequence [] {"Google Drive"});
        				
        InfoDialogFragment.newInstance(R.string.button_help, " ", messageTxt).show(
                getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
    }

}
