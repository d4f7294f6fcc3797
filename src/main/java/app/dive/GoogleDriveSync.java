/*
 * Connects the inherited sync workflow to Google Drive: it signs the user in with Google, builds a
 * Drive client from the last signed-in account, and maps slash-separated paths onto Drive folder
 * IDs by walking folders down from "root". Downloads copy single files or folder listings into
 * local directories and report progress to the wait dialog; uploads create a new Drive file or
 * replace the content of the existing one. driveService is the shared state: while it is null,
 * hasError reports true and clearToken starts sign-in. loadLastAccount must run after sign-in to
 * fill it. The flags needsRelink, clearTokenPending and ready come from the superclass.
 */
package app.dive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.brilalix.divemateusb.DiveMateActivity;
import com.brilalix.divemateusb.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.dive.settings.AppSettings;
import app.dialogs.DialogManager;
import app.alvezo.PathUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleDriveSync extends DropboxSync implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Display name of the signed-in account, or empty when loadLastAccount finds no account.
	 */
	public String accountName = "";

	/**
	 * Null until loadLastAccount finds an account; hasError and clearToken use the null check to
	 * decide that sign-in is needed.
	 */
	public com.google.api.services.drive.Drive driveService;

	public static GoogleDriveSync instance3			= null;
	/** Address of the Drive v3 REST service (a setting; Google's own by default). */
	public static String rootUrl = Drive.DEFAULT_ROOT_URL;

	/**
	 * Lazily creates the shared instance on first call; the logout it runs on the new object does
	 * nothing in this class.
	 */
	public static GoogleDriveSync getInstance() {
		if (instance3 == null) {
			instance3 = new GoogleDriveSync();
			instance3.logout();
		}
		return instance3;
	}

	@Override
	public void logout() {
	}

	@Override
	public int getTitleResId() {
		return R.string.title_googledrive;
	}


	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public boolean hasError() {
		return driveService == null;
	}

	/**
	 * Builds a credential with both Drive scopes, bound to the last signed-in account, then a
	 * Drive client against rootUrl. It returns whether an account was found, and the log line
	 * records that as a=1 or a=0.
	 */
	public boolean loadLastAccount(Context context, Intent dataIntent) {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

		if (account != null) {
			accountName = account.getDisplayName();
			List<String> spaces = new ArrayList<String>();
			spaces.add("https://www.googleapis.com/auth/drive.file");
			spaces.add("https://www.googleapis.com/auth/drive");
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, spaces);
			credential.setSelectedAccount(account.getAccount());
			driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
					.setRootUrl(rootUrl).setApplicationName("DiveMate").build();
		} else {
			accountName = "";
		}

		DiveMateActivity da = (DiveMateActivity)AppSettings.mainActivity;
		da.writeLog(String.format("sign googleC a=%d, %s\n", account!=null?1:0, accountName));
		return account!=null;
	}


	@Override
	public int getFailureMsg() {
		return R.string.dlg_gdrive_error;
	}

	@Override
	public int getDownloadSuccessMsg() {
		return R.string.dlg_gdrive_download_successful;
	}

	@Override
	public int getUploadSuccessMsg() {
		return R.string.dlg_gdrive_upload_successful;
	}

	/**
	 * Lists files under folder pid that are not folders and not trashed and have the exact name,
	 * and returns the first match with only id and modifiedTime filled. It returns null both when
	 * nothing matches and on error; findFileFailed tells the two apart.
	 */
	public final File findFile(String pid, String fname) {

		findFileFailed = false;
		String query = String.format("mimeType!='application/vnd.google-apps.folder' and '%s' in parents and name='%s' and trashed=false", pid, escapeQuery(fname));

		try {
			FileList result = driveService.files().list()
					.setQ(query)
					.setSpaces("drive")
					.setFields("files(id, modifiedTime)")
					.execute();
			for (File file : result.getFiles()) {
				return file;
			}
		} catch (Exception e) {
			findFileFailed = true;
		}
		return null;

	}

	/** Set by findFile when its last request failed rather than found nothing. */
	private boolean findFileFailed;

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again; for example O'Neil becomes O\'Neil inside the query literal.
	 */
	private static String escapeQuery(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Returns the ID of the first non-trashed folder with this name under pid. When there is none
	 * and create is true, it makes that folder under pid. Any exception is swallowed, so null
	 * means either not found or failed.
	 */
	public final String findOrCreateFolder(String pid, String folderName, boolean create) {
		String found = null;

		try {
			String query = String.format("mimeType='application/vnd.google-apps.folder' and '%s' in parents and name='%s' and trashed=false", pid, escapeQuery(folderName));

			FileList result = driveService.files().list()
					.setQ(query)
					.setSpaces("drive")
					.setFields("files(id)")
					.execute();
			for (File file : result.getFiles()) {
				found = file.getId();
				break;
			}

			if (found == null && create) {
				File fileMetadata = new File();
				fileMetadata.setParents(Collections.singletonList(pid));
				fileMetadata.setMimeType("application/vnd.google-apps.folder");
				fileMetadata.setName(folderName);
				File file = driveService.files().create(fileMetadata).execute();
				if (file != null) {
					found = file.getId();
				}
			}
		} catch (Exception e) {
		}

		return found;
	}

	public final String findFolderId(String path) {
		return resolvePathId(path, false);
	}

	public final String ensureFolderId(String path) {
		return resolvePathId(path, true);
	}

	/**
	 * getProgress is a fraction from 0 to 1, so 0.42 becomes 42 in the wait dialog's percentage.
	 */
	public class DownloadProgressListener implements MediaHttpDownloaderProgressListener {

		@Override
		public void progressChanged(MediaHttpDownloader downloader) {
			Log.i("prog",String.format("bytes=%d, perc=%f", downloader.getNumBytesDownloaded(),downloader.getProgress()*100));
			DialogManager.getInstance().setWaitProgress((int) (downloader.getProgress()*100));
			switch (downloader.getDownloadState()) {
				case MEDIA_IN_PROGRESS:
					System.out.println(downloader.getProgress());
					break;
				case MEDIA_COMPLETE:
					System.out.println("Download is complete!");
					break;
				default:

					break;
			}
		}

	}

	@Override
	public boolean downloadDirectory(AsyncTask task, String sorigin,
									 String dtarget) {
		return downloadFolderTree(task, sorigin, dtarget, null, true);
	}

	@Override
	public boolean downloadFiles(AsyncTask task, String sorigin,
								 String dtarget, String suffix) {
		return downloadFolderTree(task, sorigin, dtarget, suffix, false);
	}

	/**
	 * Splits on runs of slashes and walks every part except the first and the last, starting at
	 * "root". "/Dive/Logs/a.xml" gives ["", "Dive", "Logs", "a.xml"], so Dive and then Logs are
	 * resolved; "Dive/a.xml" walks nothing and yields "root". A missing segment makes the result
	 * null.
	 */
	public final String resolvePathId(String path, boolean create) {
		String pid = "root";	//folderId
		try {
			String[] parts = path.split("[/]+");
			String s = "";
			for (int i=0; i< parts.length; i++) {
				s += parts[i] + "; ";
			}

			// the first part and the last part are not looked up as folders
			for (int i=1; i<parts.length-1; i++) {
				String pareid = findOrCreateFolder(pid, parts[i], create);
				if (pareid == null) {
					pid = null;
					break;
				}
				pid = pareid;
			}
		} catch (Exception e) {
		}
		return pid;
	}

	/**
	 * Resolves the parent folder from sorigin and looks the file up by name. It returns true
	 * without downloading when overwrite is false and the local copy is as new as the remote one
	 * or newer, compared in whole seconds. It returns false when the file is not found or the
	 * download fails.
	 */
	@Override
	public boolean downloadFile(String sorigin, java.io.File dtarget,
								boolean overwrite) {

		DialogManager.getInstance().setWaitMessage(PathUtil.getFileName(sorigin));
		DialogManager.getInstance().setWaitProgress(0);
		boolean result = false;
		File f = findFile(findFolderId("" + sorigin), PathUtil.getFileName(sorigin));
		if (f != null) {
			if (!overwrite &&
					(dtarget.exists() && (dtarget.lastModified()/1000 >= f.getModifiedTime().getValue()/1000))) {
					return true;
			}
		}
		if (f != null) {
			try {
				FileOutputStream fos = new FileOutputStream(dtarget);
				Drive.Files.Get getRequest = driveService.files().get(f.getId());
				// Media is fetched in 5 MiB chunks, and each chunk fires the progress listener.
				getRequest.getMediaHttpDownloader().setChunkSize(5*1024*1024);
				getRequest.getMediaHttpDownloader().setProgressListener(new DownloadProgressListener());
				try {
					getRequest.executeMediaAndDownloadTo(fos);
					fos.flush();
				} catch (Exception e) {
					fos.close();
					dtarget.delete();
					throw e;
				}
				fos.close();
				Log.i("prog",String.format("download done: %s", sorigin));
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * clearToken runs first so that a missing Drive client triggers sign-in. "/-" is appended
	 * because resolvePathId skips the last part, so every part of sorigin after the first is
	 * resolved as a folder. The suffix filter also applies to folder entries: with ".xml", a
	 * folder whose name lacks that ending is skipped.
	 */
	public final boolean downloadFolderTree(AsyncTask<?, ?, ?> task, String sorigin,
									   String dtarget, String suffix, boolean recurse) {
		boolean result = true;
		try {
			clearToken();
			// the last path part is skipped when resolving, so a placeholder is appended
			String folderId = findFolderId(sorigin + "/-");
			if (folderId == null) {
				return false;
			}

			FileList result0 = driveService.files().list()
					.setQ(String.format("'%s' in parents and trashed=false",folderId))
					.setSpaces("drive")
					.setFields("files(id, name, mimeType)")
					.execute();

			for (File f : result0.getFiles()) {
				if (suffix == null || f.getName().endsWith(suffix)) {
					String towho = dtarget + "/" + f.getName();
					String oent = sorigin + "/" + f.getName();
					// Entry names that would resolve outside dtarget, such as "../x", are skipped
					// rather than written.
					if (!isInsideFolder(new java.io.File(dtarget), new java.io.File(towho))) {
						Log.i("drive",String.format("skip entry: %s", f.getName()));
					} else if (f.getMimeType().equals("application/vnd.google-apps.folder")) {
						Log.i("drive",String.format("download folder: %s", towho));
						// When called through downloadFiles, recurse is false, so subfolders are
						// only logged.
						if (recurse) {
							java.io.File tfolder = new java.io.File(towho);
							tfolder.mkdirs();
							if (!downloadFolderTree(task, oent, towho, suffix, recurse)) {
								result = false;
							}
						}
					} else {
						Log.i("drive",String.format("download file: %s", towho ));
						// Files inside a tree are always downloaded with overwrite true, so the
						// timestamp check in downloadFile never skips them.
						if (!downloadFile(oent, new java.io.File(towho), true)) {
							result = false;
						}
					}
				}

				// Cancelling the task clears the shared ready flag, and the loop also stops if
				// ready was cleared elsewhere.
				if (task.isCancelled()) {
					ready = false;
				}
				if (!ready || task.isCancelled()) {
					break;
				}
			}

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	private static boolean isInsideFolder(java.io.File base, java.io.File target) throws java.io.IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as /data/logs2 from counting as inside
		// /data/logs.
		String prefix = basePath.endsWith(java.io.File.separator) ? basePath : basePath + java.io.File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * ensureFolderId creates any missing folders on the path. The file passed as remote is sent as
	 * octet-stream content, either through create under folderId or through update of the file
	 * already there.
	 */
	@Override
	public boolean uploadFileChunked(java.io.File remote, String uploadPath,
										boolean overwrite) {

		long fsize = remote.length();
		String filename = remote.getName();
		String folderId = ensureFolderId("" + uploadPath);
		boolean result = true;
		try {

			File lf = findFile(folderId, PathUtil.getFileName(filename));
			// A failed lookup aborts here; treating it as "not found" would create a second file
			// with the same name.
			if (lf == null && findFileFailed) {
				return false;
			}
			FileContent fc = new FileContent("application/octet-stream", remote);
			if (lf == null) {
				File metadata = new File().setParents(Collections.singletonList(folderId))
						.setName(PathUtil.getFileName(filename));

				lf = driveService.files().create(metadata, fc)
						.setFields("id")
						.execute();
			} else {
				long ids = remote.lastModified()/1000;
				// Both times are truncated to seconds, so a remote copy from the same second as
				// the local file counts as up to date.
				if (!overwrite && (lf.getModifiedTime().getValue()/1000 >= ids)) {
					return true;
				}

				File metadata = new File().setName(PathUtil.getFileName(filename));
				lf = driveService.files().update(lf.getId(), metadata, fc)
						.setFields("id")
						.execute();
			}

		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Setting needsRelink makes clearToken take the sign-out and revoke path in startSignIn;
	 * clearToken then resets the flag.
	 */
	@Override
	public void flush() {
		// Forces clearToken to sign out, revoke and sign in again.
		needsRelink = true;
		clearToken();
	}

	@Override
	public void disconnect() {
				clearToken();
	}



	 /**
	  * Shows dialog 149, then blocks in the background until access is revoked. Afterwards it
	  * removes the dialog and starts a fresh sign-in with request code 65281. Revoke errors are
	  * ignored, so sign-in still starts.
	  */
	 public class RevokeAccessTask extends AsyncTask<Void, Void, Void> {

		 @Override
		 public void onPreExecute() {
			 AppSettings.secondActivity.showDialog(149);
		 }

		 @Override
		  public Void doInBackground(Void... params) {
			 try {
				 Task<Void> rt = signInClient.revokeAccess();
				 Tasks.await(rt);
			 } catch (Exception e) {
			 }
			 return null;
		  }

		 @Override
		 public void onPostExecute(Void result) {
			 if (AppSettings.secondActivity != null && !AppSettings.secondActivity.isFinishing()) {
				 AppSettings.secondActivity.removeDialog(149);
			 }
			 DiveMateActivity da = (DiveMateActivity) AppSettings.mainActivity;
			 da.writeLog("signI-as\n");
			 signInClient = buildSignInClient();
			 AppSettings.mainActivity.startActivityForResult(signInClient.getSignInIntent(), 65281);
		 }
	 }

	@Override
	public void onConnected(Bundle bundle) {
		Log.i("SyncGoogleDrive", "API client connected.");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Without a resolution, only the Play services error dialog is shown; otherwise the
		// resolution activity is launched with request code 0.
		if (!result.hasResolution()) {
			GoogleApiAvailability.getInstance().getErrorDialog(AppSettings.mainActivity, result.getErrorCode(), 0).show();
			return;
		}

		try {
			result.startResolutionForResult(AppSettings.mainActivity, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("SyncGoogleDrive", "Exception while starting resolution activity", e);
		}
	}

	/**
	 * Sign-in starts only when there is no Drive client or a relink was requested. needsRelink is
	 * cleared on every call, so one flush causes at most one relink.
	 */
	@Override
	public void clearToken() {
		if (hasError() || needsRelink) {
			clearTokenPending = true;
			startSignIn();
		}
		needsRelink = false;
	}

	/**
	 * Requests the same two Drive scopes that loadLastAccount puts in the credential, plus the
	 * email address.
	 */
	public final GoogleSignInClient buildSignInClient() {
		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
						.requestEmail()
						.build();
		return GoogleSignIn.getClient(AppSettings.mainActivity, signInOptions);
	}

	public GoogleSignInClient signInClient;

	/**
	 * With a relink pending and an existing client, it signs out and hands off to
	 * RevokeAccessTask, which signs in again. Otherwise it builds a new client and launches
	 * sign-in directly. Both paths use request code 65281.
	 */
	public final void startSignIn() {
		if (needsRelink && (signInClient != null)) {
			signInClient.signOut();
			DiveMateActivity da = (DiveMateActivity) AppSettings.mainActivity;
			da.writeLog("signO\n");
			new RevokeAccessTask().execute();
		} else {
			DiveMateActivity da = (DiveMateActivity) AppSettings.mainActivity;
			da.writeLog("signI\n");
			signInClient = buildSignInClient();
			AppSettings.mainActivity.startActivityForResult(signInClient.getSignInIntent(), 65281);
		}
	}

	@Override
	public void prepareFolder(String folder) {
	}
}
