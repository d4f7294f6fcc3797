package app.dive;

import android.os.AsyncTask;

/**
 * Base class for sync backends. The static changed flag is shared by all services, and the tasks
 * store credentials only while it is set.
 */
public abstract class SyncService {
  public abstract void    disconnect();
  public abstract String  getUserName();
  public abstract String  getPassword();
  public abstract String  getToken();  
  public abstract void    setPath(String path);
  public abstract String  getDivePath();
  public abstract void    logout();
  public abstract void    flush();
  public abstract boolean hasError();
  
  public abstract int getTitleResId();
  public abstract int getFailureMsg();
  public abstract int getUploadSuccessMsg();
  public abstract int getDownloadSuccessMsg();
  
  public abstract boolean uploadFile(String fileName, String localDir, boolean asZip, boolean showDialog);
  
  public abstract boolean uploadDives(AsyncTask task, String localRoot, boolean showDialog);  
  public abstract boolean uploadAllDives(AsyncTask task, boolean showDialog);
  public abstract boolean uploadAllDivesUddf(AsyncTask task, boolean showDialog);
  
  public abstract void    uploadDirectory(AsyncTask task, String title, String value);
  public abstract void    prepareFolder(String filename);
  
  public abstract boolean downloadDatabase(AsyncTask task, String provider, String localRoot);
  public abstract boolean downloadDives(AsyncTask task, String provider, String localRoot, String fileName);
  
  public  static SyncService instance;
  public  static boolean     changed;
  
  /**
   * Starts true, and markReady only sets it to true. Nothing in this class clears it.
   */
  public static boolean ready = true;
  
  public boolean isReady() {
	  return ready;
  }
  
  public void markReady() {
	  ready = true;
  }
  
  /**
   * Returns whatever was last assigned to instance, which is null until then.
   */
  public static SyncService getInstance() {
	  return instance;
  }
}
