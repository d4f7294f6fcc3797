package app.dive;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;

import app.dialogs.DialogManager;
import app.dialogs.InfoDialogFragment;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

/**
 * Runs a sync upload or download in the background behind a modal wait dialog. The result is 2 for
 * a successful upload, 1 for a successful download, and 0 for a failure or an unknown operation.
 */
public class ServiceSyncTask extends AsyncTask<String, Void, Integer> {
  public SyncService service;
  public String operation;  
  public String remotePath;
  public String fileName;
  public String provider;
  
  public boolean isDownload;

  public ServiceSyncTask(SyncService service, String operation, String provider, String remotePath, String fileName) {
	  super();
	  
	  this.service    = service;
	  this.operation  = operation;
	  this.provider   = provider;
	  this.remotePath = remotePath;
	  this.fileName   = fileName;
  }
  
  @Override
  public Integer doInBackground(String... params) {    
    isDownload = false;    
    if (operation.equals("upload")) {
      boolean ok;
      // Subsurface uploads all dives, MacDive uses uploadDefault, and other providers upload under
      // "/Divelog/". Only the non-Subsurface paths store the user name after a change.
      if (provider.equals("Subsurface")) {
        ok = service.uploadAllDives(this, false);
      } else {
        if (provider.equals("MacDive")) {
          ok = service.uploadAllDivesUddf(this, false);
        } else {
          ok = service.uploadDives(this, "/Divelog/", false);
        }
        if (ok && SyncService.changed) {
          service.markReady();
          service.uploadDirectory(this, AppSettings.rootPath, service.getUserName());
        }
      }
      // Success also requires isReady().
      return new Integer(ok && service.isReady() ? 2 : 0);
    }
    if (operation.equals("download")) {
      isDownload = true;
      return new Integer(service.downloadDives(this, provider, remotePath, fileName) && service.isReady() ? 1 : 0);
    }
    return new Integer(0);
  }
  
  @Override
  public void onPostExecute(Integer result) {
    // When the activity is gone or finishing, this returns without dismissing the wait dialog.
    if (AppSettings.mainActivity==null || AppSettings.secondActivity.isFinishing()) return;
    if (DialogManager.getInstance().waitDialog!=null) {
      try {
    		AppSettings.mainActivity.runOnUiThread(new Runnable() { 
    			@Override
    			public void run() {
        			DialogManager.getInstance().waitDialog.dismiss();
    			}
    		});
      } catch (Exception e) {      
      }
    }
    // When the service reports an error, no result dialog or message follows.
    if (!service.hasError()) {
    	
      try {
      		// A successful download posts message 9750 to the main activity's handler instead of
      		// showing a dialog.
      		if (result.intValue()==1 && isDownload) {
      			Message msg = new Message();
      	        msg.arg1=9750;
      			((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(msg);      			
      		} else {
      			// A blue icon and a success text show for results above 0, and a red icon and the
      			// failure text show for 0.
      			InfoDialogFragment dialogFragment =
      					InfoDialogFragment.newInstance(result.intValue()>0 ? R.drawable.ic_info_blue : R.drawable.ic_info_red, service.getTitleResId(), result.intValue()>0 ? ( isDownload ? service.getDownloadSuccessMsg() : service.getUploadSuccessMsg()) : service.getFailureMsg());                    

              dialogFragment.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
      		}
      	} catch (Exception e) {
        
      	}  
    }
  }
  
  @Override
  public void onPreExecute() {    
    DialogManager.getInstance().waitDialog = new ProgressDialog(AppSettings.mainActivity);
    DialogManager.getInstance().waitDialog.setMessage(AppSettings.mainActivity.getString(R.string.dlg_wait));
    DialogManager.getInstance().waitDialog.setIndeterminate(true);
    DialogManager.getInstance().waitDialog.setCancelable(false);
    DialogManager.getInstance().waitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppSettings.mainActivity.getString(R.string.cancel),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {    
          // cancel(false) does not interrupt the running transfer. Afterwards only onCancelled
          // runs, which dismisses the dialog.
          cancel(false);                
        }
    });
    DialogManager.getInstance().waitDialog.show();
  }
  
  @Override
  public void onCancelled(Integer result) {
    if (DialogManager.getInstance().waitDialog!=null) {
      try {
    	  AppSettings.mainActivity.runOnUiThread(new Runnable() { 
      			@Override
      			public void run() {
          			DialogManager.getInstance().waitDialog.dismiss();
      			}
      		});
      } catch (Exception e) {      
      }
    }    
  }
}
