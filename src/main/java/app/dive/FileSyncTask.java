package app.dive;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import app.dialogs.DialogManager;
import app.dialogs.InfoDialogFragment;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

/**
 * Uploads or downloads one file in the background behind a wait dialog. The result codes are
 * reversed from ServiceSyncTask: 1 is a successful upload, 2 a successful download, and 0 a
 * failure.
 */
public class FileSyncTask extends AsyncTask<String, Void, Integer> {
  public SyncService service;
  public String      operation;  
  public String      file;
  public String      remotePath;
  
  public boolean isDownload;

  /**
   * fileOrProvider is the file name for an upload and the provider for a download.
   */
  public FileSyncTask(SyncService service, String operation, String fileOrProvider, String remotePath) {
	  super();
	  
	  this.service    = service;
	  this.operation  = operation;
	  this.file       = fileOrProvider;
	  this.remotePath = remotePath;
  }
  
  @Override
  public Integer doInBackground(String... params) {    
    int result;
    isDownload = false;    
    if (operation.equals("upload")) {
      // The remote folder is prepared before the upload.
      service.prepareFolder(file);
      result = service.uploadFile(file, service.getDivePath(), false, true) ? 1 : 0;
      // After a change, the user name, password and token are stored in that order, all under
      // AppSettings.rootPath.
      if (result==1 && SyncService.changed) {
    	  service.markReady();
    	  service.uploadDirectory(this, AppSettings.rootPath, service.getUserName());
    	  service.uploadDirectory(this, AppSettings.rootPath, service.getPassword());
    	  service.uploadDirectory(this, AppSettings.rootPath, service.getToken());
      }
      return new Integer(result==1 && service.isReady() ? 1 : 0);
    } else if (operation.equals("download")) {
      isDownload = true;
      return new Integer(service.downloadDatabase(this, file, remotePath) && service.isReady() ? 2 : 0);
    } else {
      return 0;
    }    
  }
  
  @Override
  public void onPostExecute(Integer result) {    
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
    if (!service.hasError()) {
        try {
          // A download that succeeds returns 2, so it takes the else branch. Message 9750 is
          // posted first, and then the dialog shows.
          if (result.intValue()==1 && isDownload) {
      			Message msg = new Message();
      	        msg.arg1=9750;
      			((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(msg);      			
      		} else {
              if (result.intValue()==2) {
                Message msg = new Message();
                msg.arg1=9750;
                ((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(msg);                
              }       

	          InfoDialogFragment dialogFragment =
	                  InfoDialogFragment.newInstance(result.intValue()>0 ? R.drawable.ic_info_blue : R.drawable.ic_info_red, service.getTitleResId(), result.intValue()>0 ? ( isDownload ? service.getDownloadSuccessMsg() : service.getUploadSuccessMsg()) : service.getFailureMsg());                    
	
	          dialogFragment.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
      		}
        } catch (Exception e) {      
          Log.e("FileSyncTask", "Could not show the result", e);
        }       
    }
  }
  
  @Override
  public void onPreExecute() {    
    DialogManager.getInstance().waitDialog = new ProgressDialog(AppSettings.mainActivity);
    DialogManager.getInstance().waitDialog.setMessage(AppSettings.mainActivity.getString(R.string.dlg_wait));
    DialogManager.getInstance().waitDialog.setIndeterminate(true);
    // The horizontal style with null formats shows a bar without percent or count text, on a scale
    // of 0 to 100.
    DialogManager.getInstance().waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    DialogManager.getInstance().waitDialog.setProgressPercentFormat(null);
    DialogManager.getInstance().waitDialog.setProgressNumberFormat(null);
    DialogManager.getInstance().waitDialog.setMax(100);
    DialogManager.getInstance().waitDialog.setCancelable(false);
    DialogManager.getInstance().waitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppSettings.mainActivity.getString(R.string.cancel),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {    
          // cancel(false) lets the transfer finish. onCancelled then only dismisses the dialog.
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
