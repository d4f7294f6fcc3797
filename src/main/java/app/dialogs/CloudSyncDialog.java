/*
 * Presents a dialog where the user picks one of four sync targets by radio button, toggles a
 * sync-all checkbox, and starts an upload or download for the chosen target. The chosen index
 * lives in the static selectedTarget: newInstance loads it from the default SharedPreferences key
 * pref_dropbox_sel, createContentView pre-checks that radio button, the button handler refreshes
 * it before acting, and onDestroy writes it back. The checkbox and radio listeners also copy the
 * choices into bits of the selected diver's repetitiveCount and save the diver. Upload and
 * download hand a FileSyncTask (target 0) or a ServiceSyncTask (targets 1 to 3) to the shared
 * DropboxSync instance.
 */
package app.dialogs;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import app.dive.DiveDatabase;
import app.dive.DropboxSync;
import app.dive.FileSyncTask;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.ServiceSyncTask;
import app.dive.SyncService;
import app.dive.settings.AppSettings;
import app.alvezo.PathUtil;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class CloudSyncDialog extends InfoDialogFragment2
{
	/**
	 * Index of the checked child in targetGroup, shared by every instance because it is static; 0
	 * selects the whole-logbook transfer. uploadTo and downloadTo only act on 0 to 3, and
	 * createContentView uses the value directly as a child index of the radio group.
	 */
	public static int selectedTarget = 0;
	public RadioGroup targetGroup;
	
	@Override
	public void onDestroy() 
	{
		// Reads the checked button's position rather than its id, so the stored value follows the
		// child order of the layout; if no button is checked, selectedTarget keeps its previous
		// value.
		for(int i=0; i<targetGroup.getChildCount(); i++)
		{
			RadioButton button = (RadioButton)targetGroup.getChildAt(i);
			if(button.isChecked())
			{
				selectedTarget = i;
				break;
			}
		}
		// commit writes synchronously before the fragment goes away; newInstance reads the same
		// key back.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putInt("pref_dropbox_sel", selectedTarget);
		editor.commit();

		super.onDestroy();
	}
	
	public static int getSelectedTarget()
	{
		return selectedTarget;
	}

	public static int setSelectedTarget(int value)
	{
		selectedTarget = value;
		return selectedTarget;
	}
	
	public static CloudSyncDialog newInstance() 
	{
		CloudSyncDialog dialog = new CloudSyncDialog();
		Bundle args = new Bundle();
		args.putInt("titleID", R.string.menu_dropbox);
		args.putInt("actionID", -1);
		dialog.setArguments(args);
		// Loads the saved choice as the dialog is created, defaulting to 0 when the key is absent;
		// it uses the application context because the new fragment has no activity yet.
		selectedTarget = PreferenceManager.getDefaultSharedPreferences(AppSettings.appContext).getInt("pref_dropbox_sel", 0);
		return dialog;
	}
	
	  public void showInfoDialog(int uploadText, int downloadText, int folderText) 
	  {
		    // Joins the three resource strings with blank lines between them into one message for
		    // a separate info dialog with a blank title.
		    InfoDialogFragment dlg = 
		    		InfoDialogFragment.newInstance(R.drawable.divemate_icon, " ", TextUtils.concat(getText(uploadText), "\r\n\r\n", getText(downloadText), "\r\n\r\n", getText(folderText)));
			dlg.show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
	  }
	
	public static void downloadTo(int target)
	{
		String logbookPath, fileName, remotePath;
		// Static, so it reaches the activity through AppSettings.mainActivity instead of this
		// fragment. When ensurePermission returns false it starts no task; the request code is
		// 0x9911 plus the target, so target 2 gives 0x9913.
		if(!((DiveCommonActivity)AppSettings.mainActivity).ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0x9911+target))
			return;
		switch(target)
		{
		case 0:
			// Target 0 fetches one logbook file: the local path is the import folder plus DiveMate
			// and the database extension, and the remote path is the DropboxSync dive path plus
			// that same file name.
			logbookPath=AppSettings.importPath + "DiveMate" + DiveDatabase.dbExtension;
			new FileSyncTask(DropboxSync.getInstance(), "download", DropboxSync.getInstance().getDivePath() + PathUtil.getFileName(logbookPath), logbookPath).execute();
			break;
		case 1:
			// Targets 1 to 3 give ServiceSyncTask a remote folder, a local folder and a file
			// extension; target 1 uses the database's SQL extension and saves into divingLogPath,
			// while targets 2 and 3 save into the import folder.
			fileName=DiveDatabase.sqlExtension;
			remotePath="/Divelog/";
			new ServiceSyncTask(DropboxSync.getInstance(), "download", remotePath, AppSettings.divingLogPath, fileName).execute();
			break;
		case 2:
			fileName=".uddf";
			remotePath="/DiveMate/MacDive/";
			new ServiceSyncTask(DropboxSync.getInstance(), "download", remotePath, AppSettings.importPath, fileName).execute();
			break;
		case 3:
			fileName=".xml";
			remotePath="/DiveMate/Subsurface/";
			new ServiceSyncTask(DropboxSync.getInstance(), "download", remotePath, AppSettings.importPath, fileName).execute();
			break;
		}		
	}
	
	public final void uploadTo(int target)
	{
		switch(target)
		{
		case 0:
			// Target 0 uploads the open database file at DiveDatabase.path with no remote name;
			// targets 1 to 3 pass only a key string and leave both path arguments null.
			new FileSyncTask(DropboxSync.getInstance(), "upload", DiveDatabase.path, null).execute();
			break;
		case 1:
			new ServiceSyncTask(DropboxSync.getInstance(), "upload", "DL5", null, null).execute();
			break;
		case 2:
			new ServiceSyncTask(DropboxSync.getInstance(), "upload", "MacDive", null, null).execute();
			break;
		case 3:
			new ServiceSyncTask(DropboxSync.getInstance(), "upload", "Subsurface", null, null).execute();
			break;
		}		
	}
	
	@Override
	public View createContentView()
	{
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_dropbox, null);

		final CheckBox checkBox = (CheckBox)v.findViewById(R.id.sync_all);
		checkBox.setTypeface(AppSettings.font);
		CompoundButton.OnCheckedChangeListener changListenerCheckBox = new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the flag in SyncService and, when a diver is selected, sets or clears bit
				// 0x01000000 of repetitiveCount without touching the other bits (0xFEFFFFFF is its
				// complement), then saves the diver.
				SyncService.getInstance().changed = isChecked;
				if(LogbookState.getInstance().selectedDiver!=null)
				{
					if(SyncService.getInstance().changed)
						LogbookState.getInstance().selectedDiver.repetitiveCount |= 0x01000000;
					else
						LogbookState.getInstance().selectedDiver.repetitiveCount &= 0xFEFFFFFF;
					DiveDatabase.getInstance().saveDiver(LogbookState.getInstance().selectedDiver);
				}
			}
		};
		checkBox.setOnCheckedChangeListener(changListenerCheckBox);
		// Shows the stored choice; set after the listener, so SyncService follows it too.
		checkBox.setChecked(LogbookState.getInstance().selectedDiver != null ? (LogbookState.getInstance().selectedDiver.repetitiveCount & 0x01000000) != 0 : SyncService.changed);
		TextView text = (TextView)v.findViewById(R.id.sync_all_txt);
		View.OnClickListener onClickListenerText = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CheckBox chk = (CheckBox)v.getTag();
				chk.setChecked(!chk.isChecked());
			}
		};
		// The label carries its checkbox as a tag, so tapping the text toggles the box and fires
		// the same listener as tapping the box.
		text.setTag(checkBox);
		text.setOnClickListener(onClickListenerText);
		targetGroup = (RadioGroup)v.findViewById(R.id.radio_dropbox);
		// The stored target is checked before the radio listener is attached, so opening the
		// dialog does not rewrite the diver's bits.
		RadioButton target = (RadioButton)targetGroup.getChildAt(selectedTarget);
		target.setChecked(true);
		RadioGroup.OnCheckedChangeListener changListenerTarget = new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group,
					int checkedId) {
				if(LogbookState.getInstance().selectedDiver!=null)
				{
					// Clears the low byte of repetitiveCount and then sets one bit, 1, 2 or 4,
					// according to which of three buttons found by id is checked; any other button
					// leaves the byte 0. For example 0x01000004 becomes 0x01000000 and then
					// 0x01000001 when the first tested button is checked.
					LogbookState.getInstance().selectedDiver.repetitiveCount &=  0xFFFFFF00;
					RadioButton button = (RadioButton)group.findViewById(R.id.radio_dropbox_divinglog);
					if(button.isChecked())
						LogbookState.getInstance().selectedDiver.repetitiveCount |=  1;
					else
					{
						button = (RadioButton)group.findViewById(R.id.radio_dropbox_subsurface);
						if(button.isChecked())
							LogbookState.getInstance().selectedDiver.repetitiveCount |=  2;
						else
						{
							button = (RadioButton)group.findViewById(R.id.radio_dropbox_macdive);
							if(button.isChecked())
								LogbookState.getInstance().selectedDiver.repetitiveCount |=  4;
							else
								LogbookState.getInstance().selectedDiver.repetitiveCount |=  0;
						}
					}
					DiveDatabase.getInstance().saveDiver(LogbookState.getInstance().selectedDiver);
				}
			}		
		};
		targetGroup.setOnCheckedChangeListener(changListenerTarget);
									
		View.OnClickListener onClickListener = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					String tag = (String)v.getTag();
					// Refreshes selectedTarget from the radio group before acting, so the download
					// and upload branches use the current choice.
					for(int i=0; i<targetGroup.getChildCount(); i++)
					{
						RadioButton button = (RadioButton)targetGroup.getChildAt(i);
						if(button.isChecked())
						{
							selectedTarget = i;
							break;
						}
					}
					
					// The feature check runs on every click, help buttons included, but the help
					// tags are matched first, so its result only gates the change, download and
					// upload branches.
					boolean b = PurchaseManager.getInstance().checkFeature("EXPORT_SYNC", R.string.feature_sync_title, R.string.feature_sync_text, 2);
					
					if(tag.equals("help_divemate"))
						showInfoDialog(R.string.button_dropbox_upload, R.string.button_dropbox_download, R.string.dropbox_folder_divemate);
					else
					if(tag.equals("help_divinglog"))
						showInfoDialog(R.string.button_dropbox_dl5upload, R.string.button_dropbox_dl5download, R.string.dropbox_folder_divinglog);
					else
					if(tag.equals("help_macdive"))
						showInfoDialog(R.string.button_dropbox_macdiveupload, R.string.button_dropbox_macdivedownload, R.string.dropbox_folder_macdive);
					else
					if(tag.equals("help_subsurface"))
						showInfoDialog(R.string.button_dropbox_subsurfaceupload, R.string.button_dropbox_subsurfacedownload, R.string.dropbox_folder_subsurface);
					else
					if(!b)
						((DiveCommonActivity)getActivity()).showExtensionPackInfo(R.string.html_data_pack, R.string.html_data_pack_not_installed);
					else
					if(tag.equals("change"))
						SyncService.getInstance().flush();
					else
					if(tag.equals("download"))
					{
						dismiss();
						downloadTo(getSelectedTarget());
					}
					else
					if(tag.equals("upload"))
					{
						dismiss();
						uploadTo(getSelectedTarget());
					}
				}
			};
			
		Button change = (Button)v.findViewById(R.id.button_change_dropbox);
		Button upload = (Button)v.findViewById(R.id.button_dropbox_upload);
		Button download = (Button)v.findViewById(R.id.button_dropbox_download);
		change.setOnClickListener(onClickListener);
		upload.setOnClickListener(onClickListener);
		download.setOnClickListener(onClickListener);

		ImageButton divemateHelp = (ImageButton)v.findViewById(R.id.button_dropbox_help_divemate);
		ImageButton divinglogHelp = (ImageButton)v.findViewById(R.id.button_dropbox_help_divinglog);
		ImageButton macdive = (ImageButton)v.findViewById(R.id.button_dropbox_help_macdive);
		ImageButton subsurface = (ImageButton)v.findViewById(R.id.button_dropbox_help_subsurface);
		divemateHelp.setOnClickListener(onClickListener);
		divinglogHelp.setOnClickListener(onClickListener);
		macdive.setOnClickListener(onClickListener);
		subsurface.setOnClickListener(onClickListener);
		return v;
	}
}
