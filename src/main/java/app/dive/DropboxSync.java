/*
 * Keeps the app's dive data in step with a Dropbox account through the Dropbox v2 SDK, as one
 * SyncService implementation. Exports write a local file first, whether Subsurface XML, UDDF or a
 * per-diver database. They then pass it to uploadFile, which checks for a client and hands off to
 * the chunked session upload. Downloads go through downloadFileTo/downloadFile for single files
 * and through downloadFiles/downloadDirectory for folder listings, and are then imported as
 * database or XML. Sign-in state is shared through client, needsRelink and clearTokenPending:
 * clearToken starts the OAuth flow, and a later disconnect call stores the returned token and
 * builds the client from it. setPath, by contrast, fetches a plain HTTP link on its own thread and
 * imports the result.
 */
package app.dive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import app.dialogs.DialogManager;
import app.alvezo.PathUtil;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

public class DropboxSync extends SyncService {

	/**
	 * Null until disconnect builds it from a stored token. hasError is exactly client == null, and
	 * uploadFile and downloadFileTo check it first and start authentication instead of calling the
	 * SDK.
	 */
	public com.dropbox.core.v2.DbxClientV2 client;
	/** The transport the Dropbox SDK sends its requests with (a setting; the SDK's standard one by default). */
	public static com.dropbox.core.http.HttpRequestor httpRequestor = com.dropbox.core.http.StandardHttpRequestor.INSTANCE;
	/**
	 * Starts true, so the first clearToken call starts authentication even if a client exists. It
	 * is set again when Dropbox rejects the token or on flush, and clearToken resets it to false.
	 */
	public boolean needsRelink = true;
	/**
	 * Set by clearToken when it launches authentication. While it is set, disconnect reads the
	 * token that Auth returned; it is cleared on every disconnect call.
	 */
	public boolean clearTokenPending = false;

	/**
	 * Static entry point used by setPath's background thread; it returns the path actually
	 * written, which can differ from localFile.
	 */
	public static String resolveDownload(DropboxSync dbs, String path, String localFile)
	{
		return dbs.downloadFollowingRedirects(path, localFile);
	}

	/**
	 * Makes at most three passes, counted by watchdog. Each timeout or other exception uses one
	 * pass, and a pass that gets through the try ends the loop. The returned path is localFile or
	 * a name under AppSettings.importPath taken from a redirect or error link.
	 */
	public final String downloadFollowingRedirects(String path, String localFile)
	{
		int watchdog = 3;
		String file = localFile;
		String url = path;
		InputStream is = null;
		do {
			URL u = null;
			try {
				u = new URL(url);
			} catch (MalformedURLException e) {
			}
			HttpURLConnection conn;
			try {
				// Only strings starting with "http" are fetched. For anything else no connection
				// is made on that pass, so nothing new is written.
				if (url.startsWith("http") )
				{
					conn = (HttpURLConnection) u.openConnection();

					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(10000 /* milliseconds */);
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setDoInput(true);

					// getInputStream throws for error statuses, so those cases land in the generic
					// catch below rather than reaching the status check.
					conn.connect();
					is = conn.getInputStream();

					int status = conn.getResponseCode();

					// A 302 that was not followed automatically is handled by hand: the whole body
					// is read and scanned for the target link.
					if (status == HttpURLConnection.HTTP_MOVED_TEMP)
					{
						InputStreamReader iStreamReader = new InputStreamReader(is);
						StringBuilder outputString = new StringBuilder();
						BufferedReader bufferedreader = new BufferedReader(iStreamReader);
						String lineText = bufferedreader.readLine();
						while(lineText != null)
						{
							outputString.append(lineText);
							lineText = bufferedreader.readLine();
						}
						String body = outputString.toString();
						if (body.contains("http"))
						{
							// The link runs from the first "http" up to, but not including, the
							// next ";". If no ";" follows, substring(0, -1) throws and the generic
							// catch takes over.
							String header = body.substring(body.indexOf("http"));
							header = header.substring(0, header.indexOf(";"));
							// modified URL
							header = header.replace("www.", "dl.");
							is.close();
							// make sure we have a good file name
							file = AppSettings.importPath + PathUtil.getFileName(header);

							if (conn != null)
								conn.disconnect();
							try {
								u = new URL(header);
							} catch (MalformedURLException e) {
							}
							conn = (HttpURLConnection) u.openConnection();

							conn.setConnectTimeout(10000 /* milliseconds */);
							conn.setReadTimeout(10000 /* milliseconds */);
							conn.setDoInput(true);

							// Starts the query
							conn.connect();
							is = conn.getInputStream();
						}

					}
				}
				else
				{
					conn = null;
				}

				// Parent directories are created first, then the stream is copied in 16 KiB blocks
				// until read returns -1. Errors during the copy are caught here and use up no
				// pass.
				if (is != null && file != null) {
					try {
						new File(PathUtil.getDirectory(file)).mkdirs();

						int bufferLength = 16 * 1024;
						byte[] buffer = new byte[bufferLength];
						FileOutputStream fos = new FileOutputStream(file);

						while (true) {
							int count = is.read(buffer, 0, bufferLength);
							if (count == -1)
								break;
							fos.write(buffer, 0, count);
						}
						fos.close();
						is.close();
					} catch (Exception e) {
					}
				}
			} catch (SocketTimeoutException e) {
				// Retries the same url and target file on the next pass.
				watchdog--;
				continue;
			} catch (Exception e) {
				watchdog--;
				// the error message contains the real link
				String string = e.getMessage();
				url = string.replace("www.","dl.");
				file = AppSettings.importPath + PathUtil.getFileName(url);
				continue;
			}

			if (conn != null)
				conn.disconnect();

			// we've downloaded a file => stop
			watchdog = 0;
		} while (watchdog > 0);

		return file;
	}

	/**
	 * Lazily creates the shared instance; logout is a no-op in this class, so the new instance
	 * starts without a client.
	 */
	public static SyncService getInstance() {
		if (instance == null)
		{
			instance = new DropboxSync();
			instance.logout();
		}
		return instance;
	}

	@Override
	public void uploadDirectory(AsyncTask asyncTask, String rootPath, String subPath) {
		// listFiles returns null for a missing path or a non-directory, which ends this call with
		// nothing uploaded.
		File[] files = new File(rootPath + subPath).listFiles();
		if (files == null)
			return;
		try {
			for (File file : files) {
				// SyncService.ready takes each upload's result, so the first failed upload stops
				// the rest of this level and, through the same check, every enclosing recursion
				// level too.
				if (!SyncService.ready || (asyncTask != null && asyncTask.isCancelled()))
					return;
				if (file.isFile()) {
					// hidden files are not uploaded
					if (!file.getName().startsWith(".")) {
						try {
							SyncService.ready = uploadFile(file.getAbsolutePath(), "/DiveMate/" + subPath + "/", false, false);
						} catch (Exception e) {
						}
					}
				} else {
					try {
						// Builds the child's path relative to rootPath; for example, rootPath
						// "/r/" and child "/r/Media" give "Media", which is listed as "/r/Media"
						// and uploaded under "/DiveMate/Media/".
						int start = file.getAbsolutePath().indexOf(rootPath) + rootPath.length();
						uploadDirectory(asyncTask, rootPath, file.getAbsolutePath().substring(start));
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void flush() {
		// no more dropbox connect => set needs Relink
		needsRelink = true;
		// needsRelink was just set, so this always launches a new OAuth flow and marks
		// clearTokenPending.
		clearToken();
	}

	@Override
	public void disconnect() {

		// Despite its name, this method completes sign-in. After clearToken launched
		// authentication, Auth hands back the token; if one is present it is stored and the old
		// client is dropped, so a new client is built from it below.
		if (clearTokenPending) {
			String token = com.dropbox.core.android.Auth.getOAuth2Token();
			if (token != null) {
				saveAccessToken(token);
				client = null;
			}
		}

		// Cleared even when no token came back, so a token that arrives later is not read until
		// clearToken starts another flow.
		clearTokenPending = false;
		String accessToken = loadAccessToken();

		// A client is built only when a token is stored and no client exists yet. An existing
		// client is kept unless a new token was stored above.
		if (accessToken != null)
			if (hasError()) {
				// The request config uses the client identifier "DiveMate" and the configurable
				// httpRequestor.
				com.dropbox.core.DbxRequestConfig.Builder configBuilder = com.dropbox.core.DbxRequestConfig.newBuilder("DiveMate");
				configBuilder.withHttpRequestor(httpRequestor);
				com.dropbox.core.DbxRequestConfig requestConfig = configBuilder.build();
				client = new com.dropbox.core.v2.DbxClientV2(requestConfig, accessToken);
			}
	}

	/***
	 * Brauche ich diese Funktion hiernach immer noch manuell?
	 */
	public void clearToken() {
		// Launches the Dropbox Android sign-in only when no client exists or a relink was
		// requested. The token arrives asynchronously and is collected by disconnect, while
		// needsRelink is reset either way.
		if (hasError() || needsRelink) {
			clearTokenPending = true;
			com.dropbox.core.android.Auth.startOAuth2Authentication(AppSettings.mainActivity, "YOUR_DROPBOX_APP_KEY");
		}
		needsRelink = false;
	}


	/**
	 * Stored under "dbx-access-token" in the private "divemate" preferences, where loadAccessToken
	 * reads it back. Both methods need AppSettings.mainActivity to be set.
	 */
	public final void saveAccessToken(String accessToken) {
		SharedPreferences prefs = AppSettings.mainActivity.getSharedPreferences("divemate", Context.MODE_PRIVATE);
		prefs.edit().putString("dbx-access-token", accessToken).apply();
		return;
	}

	@Override
	public void logout() {}


	/**
	 * Returns null when no token was ever saved, in which case disconnect builds no client.
	 */
	public final String loadAccessToken() {
		SharedPreferences prefs = AppSettings.mainActivity.getSharedPreferences("divemate", Context.MODE_PRIVATE);
		return prefs.getString("dbx-access-token", null);
	}

	@Override
	public boolean hasError() {
		return client == null;
	}

	/**
	 * Moves the current remote copy of the database aside by renaming it with the "_previous.ddb"
	 * suffix built from PathUtil.getBaseName. Any failure is swallowed, including when no remote
	 * file exists yet.
	 */
	@Override
	public void prepareFolder(String dbPath){

		try {
			String path = "/DiveMate/" + PathUtil.getFileName(dbPath);
			String newPath = "/DiveMate/" + PathUtil.getBaseName(dbPath) + "_previous.ddb";
			client.files().moveV2(path, newPath);
		}
		catch (Exception e){
			// keine aktuelle Datei vorhanden
		}
	}

	/**
	 * targetpath is a remote folder ending in "/", and the local file name is appended to it; for
	 * example, "/a/Log.ddb" and "/DiveMate/Subsurface/" give "/DiveMate/Subsurface/Log.ddb".
	 * Without a client it starts sign-in and returns false. Hidden names return true without
	 * sending anything.
	 */
	@Override
	public boolean uploadFile(String localFile, String targetpath, boolean showError, boolean overwrite){
		boolean ok = false;
		if (hasError()) {
			clearToken();
			return false;
		}
		// hidden files count as uploaded
		if (PathUtil.getFileName(localFile).startsWith(".")){
			return true;
		}
		try {
			targetpath = targetpath + PathUtil.getFileName(localFile);
			DialogManager.getInstance().setWaitMessage(PathUtil.getFileName(localFile));
			ok = uploadFileChunked(new File(localFile), targetpath, overwrite);
		} catch (Exception ex) {
			Log.e("DbExampleLog", "General error.");
		}
		if (!ok)
			if (showError)
				showProgressDialog(getTitleResId(), getFailureMsg());

		return ok;
	}

	/**
	 * Sends the file in one upload session of chunks of up to 8 MB. A 20 MB file goes as 8 MB in
	 * start, 8 MB in one append and 4 MB in finish. A 5 MB file sends 5 MB in start and 0 bytes in
	 * finish, and an empty file sends 0 in both.
	 */
	public boolean uploadFileChunked(File localFile, String path, boolean overwrite) {
		// Chunk size is 8 MB
		final long chunkSize = 8 * 1024 * 1024;

		com.dropbox.core.v2.files.WriteMode mode = overwrite ? com.dropbox.core.v2.files.WriteMode.OVERWRITE : com.dropbox.core.v2.files.WriteMode.ADD;

		long size = localFile.length();

		// without overwriting, a local file that is not newer than the remote one is skipped
		if (mode == com.dropbox.core.v2.files.WriteMode.ADD) {

			boolean skip = false;

			com.dropbox.core.v2.files.FileMetadata meta = null;
			try {
				// The remote client-modified time is compared with the local modification time in
				// whole seconds; the server time is only logged. If the remote file is missing or
				// is not a file, the call throws and skip stays false.
				meta = (com.dropbox.core.v2.files.FileMetadata) client.files().getMetadata(path);
				long st = meta.getClientModified().getTime()/1000;
				long sst = meta.getServerModified().getTime() /1000;
				long lt = localFile.lastModified()/1000;

				boolean localIsOlderOrEqual = lt<=st;

				skip = localIsOlderOrEqual;

				Log.i("upload",  String.format("%s st=%d, sst=%d, lt=%d, localIsOlderOrEqual=%d", path, st, sst, lt, skip ?1:0));
			} catch (Exception e) {
				// keine aktuelle Datei vorhanden
			}
			// remote file does exist and is not older: skip
			if (skip)
				return true;

		}

		// the first request uploads at most one chunk
		long firstChunk;
		if (size > chunkSize)
			firstChunk = chunkSize;
		else
			firstChunk = size;
		String sessionId = null;
		long uploaded = 0L;
		boolean done = false;
		int attemps = 5;
		// Up to five attempts. Each one reopens the file and skips to the offset already accepted,
		// and it reuses sessionId, so a retry continues the same session instead of starting
		// again.
		while (!done && attemps-- > 0) {

			try (InputStream in = new FileInputStream(localFile)) {

				// skip the data we've already uploaded
				long skipped = in.skip(uploaded);

				// if this is the very beginning of our upload, the session cursor
				// is null, so only upload the first chunk this way
				if (sessionId == null) {
					sessionId = client.files().uploadSessionStart()
							.uploadAndFinish(in, firstChunk)
							.getSessionId();
					// Advanced only after the start call returns; a failure before this point
					// leaves sessionId null, so the next attempt starts a new session.
					uploaded += firstChunk;

				}
				com.dropbox.core.v2.files.UploadSessionCursor cursor = new com.dropbox.core.v2.files.UploadSessionCursor(sessionId, uploaded);

				// upload chunks until we have <= chunk left to upload in one chunk
				while ((size - uploaded) > chunkSize) {
					client.files().uploadSessionAppendV2(cursor)
							.uploadAndFinish(in, chunkSize);
					uploaded += chunkSize;
					cursor = new com.dropbox.core.v2.files.UploadSessionCursor(sessionId, uploaded);
				}

				// upload the rest of the file data in one chunk
				com.dropbox.core.v2.files.CommitInfo.Builder commitBuilder = com.dropbox.core.v2.files.CommitInfo.newBuilder(path);
				commitBuilder.withMode(mode);
				// Sends the local modification time as client-modified. The time checks in this
				// method and in downloadFile compare against that value, so an unchanged file is
				// skipped next time.
				commitBuilder.withClientModified(new Date(localFile.lastModified()));
				com.dropbox.core.v2.files.CommitInfo commitInfo = commitBuilder.build();

				client.files().uploadSessionFinish(cursor, commitInfo)
						.uploadAndFinish(in, size - uploaded);
				// in any case: we're done now, stop looping
				done = true;

			} catch (com.dropbox.core.RetryException | com.dropbox.core.NetworkIOException ex) {
				// this might be a temporary problem, keep trying
			} catch (com.dropbox.core.v2.files.UploadSessionAppendErrorException ex) {
				// continue at the offset the server expects
				if (ex.errorValue.isIncorrectOffset()) {
					// Moves to the offset the server reports, so the next attempt skips exactly
					// that many local bytes.
					uploaded = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
				}
			} catch (com.dropbox.core.v2.files.UploadSessionFinishErrorException ex) {
				if (ex.errorValue.isPath()) {
					ex.errorValue.getPathValue().tag();
				}
				if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
					// Same offset correction for a finish call whose session lookup reported a
					// wrong offset.
					uploaded = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
				}
			} catch (com.dropbox.core.DbxException | IOException ex) {
				// keep trying
			}
		}
		// False only when all five attempts ended in an exception.
		return done;

	}



	public final void showProgressDialog(final int titleResId, final int messageResId) {

		// Dialog state is set and the dialog is shown on the UI thread, so this may be called from
		// background tasks.
		AppSettings.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

		    	app.dialog.DialogManager.getInstance().titleResId = titleResId;
		    	app.dialog.DialogManager.getInstance().messageResId = messageResId;

		        AppSettings.mainActivity.showDialog(24);

			}
		});
	}

	/**
	 * Writes the dives of the selected diver as Subsurface XML and uploads the file.
	 */
	@Override
	public boolean uploadAllDives(final AsyncTask asyncTask, boolean isImport){
		new File(AppSettings.exportPath).mkdirs();
		DiveRecord2 pNumValue = LogbookState.getInstance().selectedDiver;
		int diverCount = LogbookState.getInstance().diverList.count();

		boolean parse_ok = true;

		// Nothing is written when the diver list is empty or the task is already cancelled;
		// parse_ok then stays true.
		if (diverCount > 0 && (asyncTask == null || !asyncTask.isCancelled())) {

			if (isImport)
				AppSettings.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						AppSettings.secondActivity.showDialog(149);

					}
				});

			// Only the currently selected diver is exported here, and only when its diveNumber is
			// 0.
			final DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
			if (diver != null && diver.diveNumber == 0) {

				final String fileName;

				fileName = AppSettings.exportPath + diver.name + "_" + diver.subtitle;
				final String xmlFile = PathUtil.makeValidPath(fileName + "_Logbook.xml");

				DialogManager.getInstance().setWaitMessage(PathUtil.getFileName(xmlFile));

				SubsurfaceXmlWriter subsurfaceWriter = new SubsurfaceXmlWriter();

				// The writer gets every site before startDives and every dive after it; both loops
				// walk the same LogbookState dive list.
				subsurfaceWriter.open(xmlFile);

				for (int i = 0; i < LogbookState.getInstance().galmeDex.getDiveCount(); i++) {
					subsurfaceWriter.writeSite(LogbookState.getInstance().galmeDex.getDive(i));
				}
				subsurfaceWriter.startDives(diver);
				for (int i = 0; i < LogbookState.getInstance().galmeDex.getDiveCount(); i++ )
				{
					subsurfaceWriter.writeDive(LogbookState.getInstance().galmeDex.getDive(i));
				}
				subsurfaceWriter.close();

				// Uploaded with overwrite true, so no timestamp check is made and any existing
				// remote file is replaced.
				parse_ok = uploadFile(xmlFile, "/DiveMate/Subsurface/", false, true);
			}

			if (isImport)
				AppSettings.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						AppSettings.secondActivity.removeDialog(149);
					}
				});

		}

		return parse_ok;
	}


	/**
	 * Exports the database of every diver of type 0 and uploads it to the given remote folder.
	 */
	@Override
	public boolean uploadDives(final AsyncTask asyncTask, final String targetpath, final boolean isImport) {
		boolean parse_ok = true;

		// Stops at the first failed upload or on cancellation, and only divers whose diveNumber is
		// 0 are exported.
		for (int i = 0; i < LogbookState.getInstance().diverList.count() && parse_ok && (asyncTask == null || !asyncTask.isCancelled()); i++) {

			String targetPath = AppSettings.divingLogPath;

			String PATH_TO_DOCUMENT;
			final DiveRecord2 p = LogbookState.getInstance().diverList.getAt(i);
			if (p.diveNumber == 0) {

				String name = DiveDatabase.getInstance().getDiverName(p);

				if ((name != null) && (!name.equals(""))) {
					// A stored database name wins; otherwise the name is built from the diver's
					// name and subtitle plus "_Logbook" and the database extension.
					PATH_TO_DOCUMENT = targetPath + PathUtil.getFileName(name);
				} else {
					PATH_TO_DOCUMENT = targetPath + p.name + "_" + p.subtitle;
					PATH_TO_DOCUMENT = PATH_TO_DOCUMENT + "_Logbook" + DiveDatabase.sqlExtension;
					PATH_TO_DOCUMENT = PathUtil.makeValidPath(PATH_TO_DOCUMENT);
				}

				final File local1 = new File(PATH_TO_DOCUMENT);
				// The old local export is removed before queryDives writes the new one to that
				// path.
				local1.delete();

				DiveDatabase.getInstance().queryDives(DiveDatabase.path, PATH_TO_DOCUMENT, null, AppInitializer.extraColumns, null, null, p, false, isImport);

				if (isImport)
					AppSettings.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							AppSettings.secondActivity.showDialog(149);
						}
					});

				parse_ok = uploadFile(PATH_TO_DOCUMENT, targetpath, false, true);

				if (isImport)
					AppSettings.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							AppSettings.secondActivity.removeDialog(149);
						}
					});

			}

		}
		// The failure dialog is shown only on the import path; otherwise the caller learns of the
		// failure only from the return value.
		if (!parse_ok) {
			if (isImport)
				showProgressDialog(getTitleResId(), getFailureMsg());
		}

		return parse_ok;
	}


	@Override
	public void setPath(final String targetpath)
	{
		// Returns at once; the download, import, file deletion, menu call and handler message all
		// run in order on the new thread.
		new File(AppSettings.importPath).mkdirs();

		(new Thread(new Runnable() {
			@Override
			public void run() {

				String filePath = resolveDownload(DropboxSync.this, targetpath, AppSettings.importPath + PathUtil.getFileName(targetpath));

				AppInitializer.resetCounters();

				int someParam = 0;


				// Imports whatever path resolveDownload returned, which may be a redirect-derived
				// name rather than the one passed in.
				DiveDatabase.getInstance().executeSqlFlagged(filePath, (String[]) null, true);

				new File(filePath).delete();

				ScreenNavigator.getInstance().handleMenu(someParam);

				Message msg = new Message();

				// The main activity's handler receives arg1 9750 after the import and menu call
				// have finished.
				msg.arg1 = 9750;
				((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(msg);

			}
		})).start();

	}

	/**
	 * Writes every diver of type 0 as UDDF file and uploads it for MacDive.
	 */
	@Override
	public boolean uploadAllDivesUddf(final AsyncTask asyncTask, boolean isImport) {
		new File(AppSettings.exportPath).mkdirs();
		DiveRecord2 selectedDiver = LogbookState.getInstance().selectedDiver;
		boolean parse_ok = true;

		// Each diver with diveNumber 0 is selected through ScreenNavigator before LogbookState's
		// dive and equipment lists are read for it. The dialog is shown and removed on every pass,
		// even for skipped divers.
		for (int i = 0; i < LogbookState.getInstance().diverList.count() && parse_ok && (asyncTask == null || !asyncTask.isCancelled()); i++) {

			if (isImport)
				AppSettings.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						AppSettings.secondActivity.showDialog(149);
					}
				});

			DiveRecord2 diver = LogbookState.getInstance().diverList.getAt(i);
			if (diver.diveNumber == 0) {
				ScreenNavigator.getInstance().selectDive(diver.timestamp, false);

				String fileName = AppSettings.exportPath + diver.name + "_" + diver.subtitle;
				String uddfFile = PathUtil.makeValidPath(fileName + "_Logbook.uddf");

				DialogManager.getInstance().setWaitMessage(PathUtil.getFileName(uddfFile));

				UddfConverter uddfWriter = new UddfConverter();
				// The writer calls must keep this order: export, a site block, a profile block,
				// then close.
				uddfWriter.export(diver, LogbookState.getInstance().galmeDex, LogbookState.getInstance().equipmentList, uddfFile);
				uddfWriter.writeSiteStart();
				for (int j = 0; j < LogbookState.getInstance().galmeDex.getDiveCount(); j++) {
					uddfWriter.writeSite(LogbookState.getInstance().galmeDex.getDive(j));
				}
				uddfWriter.writeSiteEnd();
				uddfWriter.writeProfileStart();
				for (int j = 0; j < LogbookState.getInstance().galmeDex.getDiveCount(); j++) {
					uddfWriter.writeDive(LogbookState.getInstance().galmeDex.getDive(j));
				}
				uddfWriter.writeProfileEnd();
				uddfWriter.close();

				parse_ok = uploadFile(uddfFile, "/DiveMate/MacDive/", false, true);
			}

			if (isImport)
				AppSettings.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						AppSettings.secondActivity.removeDialog(149);
					}
				});
		}

		// restore the selected diver
		if (selectedDiver != null)
			ScreenNavigator.getInstance().selectDive(selectedDiver.timestamp, false);
		return parse_ok;
	}

	/**
	 * Downloads a database file, imports it and, if required, fetches media, signatures and maps.
	 */
	@Override
	public boolean downloadDatabase(AsyncTask asyncTask, String remoteFile, String localFile) {
		// asyncTask is called directly, so callers must pass one. The database is always
		// downloaded with overwrite true, imported, then deleted locally.
		new File(PathUtil.getDirectory(localFile)).mkdirs();
		boolean ok = downloadFileTo(remoteFile, localFile, true);
		if (ok && !asyncTask.isCancelled()) {
			DialogManager.getInstance().setWaitMessage("Importing...");
			DialogManager.getInstance().setWaitProgress(-1);
			AppInitializer.resetCounters();
			DiveDatabase.getInstance().executeSqlFlagged(localFile, (String[]) null, asyncTask == null);
			if (asyncTask.isCancelled())
				return false;
			new File(localFile).delete();
			if (SyncService.changed) {
				new File(AppSettings.rootPath + "Media").mkdirs();
				// downloadDirectory stops as soon as ready is false, so it is reset before the
				// Media, Signatures and Map folders are mirrored.
				SyncService.ready = true;
				downloadDirectory(asyncTask, "/DiveMate/Media", AppSettings.rootPath + "Media");
				new File(AppSettings.rootPath + "Signatures").mkdirs();
				downloadDirectory(asyncTask, "/DiveMate/Signatures", AppSettings.rootPath + "Signatures");
				new File(AppSettings.rootPath + "Map").mkdirs();
				downloadDirectory(asyncTask, "/DiveMate/Map", AppSettings.rootPath + "Map");
			}
		}
		return ok;
	}


	public boolean downloadFileTo(String file, String targetpath, boolean overwrite) {
		boolean parse_ok = false;
		if (hasError()) {
			clearToken();
			return false;
		}
		try {

			File destFile = new File(targetpath);
			parse_ok = downloadFile(file, destFile, overwrite);
		} catch (Exception ex) {
			Log.e("Exception", "Something went wrong while downloading.");
		}
		return parse_ok;
	}

	/**
	 * Without overwrite, an existing local file is kept when the remote client-modified time is
	 * not newer; for example, st=1000 and lt=1000 skip, and the method returns true. After a
	 * download, the local file gets the remote time, so the next check skips it.
	 */
	public boolean downloadFile(String file, final File localFile, boolean overwrite) {
		com.dropbox.core.v2.files.FileMetadata metadata = null;
		boolean skip = false;
		boolean ok = true;

		// we skip download if the local file exists and the remote one is not newer
		if (!overwrite && localFile.exists()) {
			try {
				metadata = (com.dropbox.core.v2.files.FileMetadata) client.files().getMetadata(file);
				long st = metadata.getClientModified().getTime()/ 1000;
				long sst = metadata.getServerModified().getTime()/ 1000;
				long lt = localFile.lastModified()/ 1000;
				boolean remoteIsOlderOrEqual = st<=lt;

				skip = remoteIsOlderOrEqual;

				Log.i("download",  String.format("%s st=%d, sst=%d, lt=%d, remoteIsOlderOrEqual=%d", file, st, sst, lt, remoteIsOlderOrEqual?1:0));
			} catch (Exception e) {
				// keine aktuelle Datei vorhanden
			}
			if (skip)
				return ok;
		}
		Log.i("download", file);
		try {
			DialogManager.getInstance().setWaitMessage(PathUtil.getFileName(file));
			FileOutputStream outputStream = new FileOutputStream(localFile);
			try {
				metadata = client.files().download(file).download(outputStream);
			} finally {
				try {
					outputStream.close();
				} catch (IOException ioe) {
				}
			}
		} catch (com.dropbox.core.InvalidAccessTokenException ex) {
			// Dropbox rejected the token, so the client is marked for relinking and a new sign-in
			// starts right away.
			needsRelink = true;
			clearToken();
			Log.e("DbExampleLog", "User has unlinked.");
			ok = false;
		} catch (com.dropbox.core.DbxException ex) {
			Log.e("DbExampleLog", "Something went wrong while uploading.");
			ok = false;
		} catch (IOException ex) {
			Log.e("DbExampleLog", "File not found.");
			ok = false;
		}

		// take over the remote modification time
		if (ok && metadata != null)
			localFile.setLastModified(metadata.getClientModified().getTime());

		return ok;
	}

	@Override
	public int getDownloadSuccessMsg() {
		return R.string.dlg_download_successful;
	}

	@Override
	public int getUploadSuccessMsg() {
		return R.string.dlg_upload_successful;
	}

	@Override
	public int getTitleResId(){
				return R.string.menu_dropbox;
	}

	@Override
	public int getFailureMsg(){
		return R.string.dlg_dropbox_error;
	}

	/**
	 * These getters return fixed strings; "Signatures", "Map" and "Media" match the folders
	 * downloadDatabase mirrors under AppSettings.rootPath.
	 */
	@Override
	public String getPassword() {
		return "Signatures";
	}

	@Override
	public String getToken() {
		return "Map";
	}

	@Override
	public String getDivePath(){
		return "/DiveMate/";
	}

	@Override
	public String getUserName() {
		return "Media";
	}

	/**
	 * Names are appended straight to remotePath and localPath, so both must end with a separator.
	 * Only file entries are fetched, with overwrite true, and subfolders are ignored. Per-file
	 * errors are logged and do not change the result, which is true once the last page is
	 * processed.
	 */
	public boolean downloadFiles(AsyncTask asyncTask, String remotePath, String localPath, String postfix) {

		boolean parse_ok = true;
		try {
			com.dropbox.core.v2.files.ListFolderResult listing = client.files().listFolder(remotePath);

			do {
				for (com.dropbox.core.v2.files.Metadata children : listing.getEntries()) {
					if (asyncTask != null && asyncTask.isCancelled())
						break;
					try {
						if (!isPlainName(children.getName()))
							throw new IOException("Invalid file name: " + children.getName());
						final String p = remotePath + children.getName();
						final String file = localPath + children.getName();

						if (children instanceof com.dropbox.core.v2.files.FileMetadata) {
							downloadFile(p, new File(file), true);
						}
					} catch (Exception e) {
						// File nicht gefunden
						Log.e("DbExampleLog", "File not found.");
					}
				}
				// Listings are paged; each extra page is fetched with the previous page's cursor
				// until getHasMore is false.
				if (listing.getHasMore())
					listing = client.files().listFolderContinue(listing.getCursor());
				else
					return parse_ok;
			} while (true);

		} catch (com.dropbox.core.InvalidAccessTokenException ex) {
			needsRelink = true;
			clearToken();
			Log.e("DbExampleLog", "User has unlinked.");
		} catch (com.dropbox.core.DbxException ex) {
			Log.e("DbxException", "Something went wrong while downloading.");
		} catch (Exception ex) {
			Log.e("Exception", "Something went wrong while downloading.");
		}

		return false;
	}

	/**
	 * Accepts only a single path element: null, empty, ".", "..", and names containing "/" or the
	 * platform separator are rejected, so a joined local path stays inside the target folder.
	 */
	private static boolean isPlainName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Mirrors a remote folder tree recursively, joining paths with "/". Files are fetched without
	 * overwrite, so the timestamp check in downloadFile applies. The result is false if any entry
	 * failed, and also on a listing error.
	 */
	public boolean downloadDirectory(AsyncTask asyncTask, final String ip, final String localFile)
	{
		try {
			com.dropbox.core.v2.files.ListFolderResult listing = client.files().listFolder(ip);
			boolean parse_ok = true;

			do {
				for (com.dropbox.core.v2.files.Metadata children : listing.getEntries()) {
					try {

						if (!isPlainName(children.getName()))
							throw new IOException("Invalid file name: " + children.getName());
						final String to = localFile + "/" + children.getName();
						final String from = ip + "/" + children.getName();


						if (children instanceof com.dropbox.core.v2.files.FolderMetadata) {
							new File(to).mkdirs();
							// Uses & rather than &&, so the recursive call still runs after an
							// earlier failure.
							parse_ok = downloadDirectory(asyncTask, from, to) & parse_ok;
						}
						else
						{
							boolean downloaded;
							downloaded = downloadFile(from, new File(to),false);
							parse_ok = downloaded & parse_ok;
						}

					} catch (Exception e) {
						// File nicht gefunden
						Log.e("DbExampleLog", "File not found.");
						parse_ok = false;
					}
					// A cancellation clears the shared ready flag, so enclosing recursion levels
					// break out as well; callers set ready to true before starting.
					if (asyncTask.isCancelled()) {
						SyncService.ready = false;
					}
					if (!SyncService.ready)
						break;

					if (asyncTask.isCancelled())
						break;

				}
				if (listing.getHasMore())
					listing = client.files().listFolderContinue(listing.getCursor());
				else
					return parse_ok;
			} while (true);
		} catch (com.dropbox.core.InvalidAccessTokenException ex) {
			needsRelink = true;
			clearToken();
			Log.e("DbExampleLog", "User has unlinked.");
		} catch (com.dropbox.core.DbxException ex) {
			Log.e("DbExampleLog", "Something went wrong while downloading.");
		} catch (Exception ex) {
			Log.e("Exception", "Something went wrong while downloading.");
		}
		return false;
	}

	/**
	 * Downloads all files of a remote folder and imports them as database or as XML.
	 */
	@Override
	public boolean downloadDives(final AsyncTask asyncTask, final String remotePath, final String targetpath, final String postfix) {
		boolean parse_ok = false;
		try {
			new File(targetpath).mkdirs();
			parse_ok = downloadFiles(asyncTask, remotePath, targetpath, postfix);


			// A failed or partial listing skips the import entirely; per-file download errors
			// inside downloadFiles do not.
			if (parse_ok) {

				AppInitializer.resetCounters();

				// Database files are imported through DiveDatabase after the media folder is
				// mirrored when SyncService.changed is set. Any other postfix is parsed as XML
				// from the whole target folder.
				if (postfix.equals(DiveDatabase.sqlExtension)) {

					// get all pictures
					if (SyncService.changed) {
						new File(AppSettings.rootPath + "Media").mkdirs();
						SyncService.ready = true;
						downloadDirectory(asyncTask, "/DiveMate/Media", AppSettings.rootPath + "Media");
					}

					DiveDatabase.getInstance().importDives(targetpath, postfix,false);

				} else {
					XmlDiveImporter importer = new XmlDiveImporter();

					importer.importDirectory(targetpath);
					importer.importParsedDives();
				}

				// reload
				LogbookState.getInstance().onUpdate(null);
			}
		} catch (Exception e) {
		}
		return parse_ok;
	}
}
