/*
 * Packages the selected diver's logbook into a zip archive, posts it to a sync service and reports
 * progress and the outcome through dialogs. showUploadDialog checks the diver selection before it
 * offers the token dialog. startUpload runs UploadTask, whose background step saves the active
 * logbook's dives, exports a database file for the diver into a temporary folder, zips that folder
 * with zipDirectory and sends the archive with upload. Progress goes to the dialog handler as
 * messages with arg1 148 and arg2 as a percentage: zipping reports 0 to 50 per file, sending
 * reports 50 to 95, and a parsed reply reports 100. The single instance from getInstance shares
 * one buffer, the open zip stream and the parsed reply fields across these steps.
 */
package app.dive;

import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.JsonReader;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import app.dialogs.DialogManager;
import app.dialogs.DiviacTokenDialog;
import app.dialogs.InfoDialogFragment;
import app.dive.settings.AppSettings;
import app.alvezo.PathUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DiviacUploader {
	/**
	 * Set by UploadTask through setUploading to true only when zipping succeeded and upload
	 * returned true.
	 */
	public boolean uploading;
    /**
     * Stays open across the recursive zipDirectory calls and is closed and cleared only when the
     * outermost call ends.
     */
    public ZipOutputStream zipStream;
	/**
	 * A 64 KiB scratch buffer that init allocates; zipDirectory and upload both read file data
	 * through it.
	 */
	public byte [] buffer;
	/**
	 * Holds the text that onPostExecute shows. upload clears it at its start, and later steps
	 * overwrite it or append to it.
	 */
	public String resultMessage = "";
	public static String tempDir = "";
    /**
     * Recursion level of zipDirectory; 0 means the outermost call, which owns closing the stream.
     */
    public int depth = 0;
    /**
     * Number of leading path characters cut from each file path to form its zip entry name; 0
     * means it is not yet computed.
     */
    public int prefixLength = 0;

	public static DiviacUploader instance;
	/** Address of Diviac's logbook sync service (a setting; Diviac's own by default). */
	public static String syncUrl = "https://logbook.diviac.com/api/v1/sync/";
    /**
     * Filled by parseResponse from the JSON reply; upload resets them before each parse.
     */
    public String status, messageText, errorCode;
    public int foundCount, savedCount;
    /**
     * Set by zipDirectory when any single file fails to copy, so an incomplete archive is never
     * sent.
     */
    private boolean zipFailed;

	/**
	 * Creates and initialises the instance lazily on first use, so init runs once for the shared
	 * object.
	 */
	public static DiviacUploader getInstance() {
		if (instance == null) {
			instance = new DiviacUploader();
			instance.init();
		}
		return instance;
	}

	public final void init() {
		buffer = new byte[65536];
		// AppSettings.rootPath is concatenated directly, so it must already end with a separator
		// for the folder to land inside it.
		tempDir = AppSettings.rootPath+"diviac_tmp";
	}

    /**
     * Saves each non-null dive of the active logbook through DiveDatabase, so the export below
     * sees the current dives.
     */
    public final void queueDives() {
	    Dive dive;

	    for (int i=0;i<LogbookState.getInstance().getActiveGalmeDex().getDiveCount();i++){
		    dive = LogbookState.getInstance().getActiveGalmeDex().getDive(i);
		    if (dive!=null)
			    DiveDatabase.getInstance().saveDive((DiveRecord)dive);
        }
    }

    /**
     * Offers the token dialog only when a diver is selected and that diver's diveNumber is 0;
     * otherwise it shows one of two information dialogs.
     */
    public void showUploadDialog()
    {
	    if(LogbookState.getInstance().selectedDiver==null)
        {
	        InfoDialogFragment newFragment = InfoDialogFragment.newInstance(2131231017, R.string.divers, R.string.dlg_no_diver_selected);
	        newFragment.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
        }
	    else if(LogbookState.getInstance().selectedDiver.diveNumber!=0)
        {
	        InfoDialogFragment newFragment = InfoDialogFragment.newInstance(2131231017, R.string.dlg_notadiver, R.string.dlg_notadiver_text);
	        newFragment.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
        }
	    else
        {
	        DiviacTokenDialog dialog = DiviacTokenDialog.newInstance();
	        dialog.show(((DiveCommonActivity) AppSettings.mainActivity).getSupportFragmentManager(), "DiviacFragment");
        }
    }

	/**
	 * Each call creates a new AsyncTask, because an AsyncTask instance can be executed only once.
	 */
	public void startUpload(){
		UploadTask uploadTask = new UploadTask();
		uploadTask.execute();
	}

    public final class UploadTask extends AsyncTask<Void, Void, Integer>
    {
    	@Override
    	public void onPreExecute()
        {
    		// Opens the progress dialog with id 148, the same id that every progress message
    		// carries in arg1.
    		AppSettings.secondActivity.showDialog(148);
    		DialogManager.getInstance().setProgressTitle((CharSequence) "Upload");
    	}
    	@Override
    	public Integer doInBackground(Void... params)
        {
    		Message m;

    		if(LogbookState.getInstance().selectedDiver!=null) {
    			// The trimmed visibility field of the diver is both part of the file name and the
    			// value that upload sends in the token form field.
    			String email=LogbookState.getInstance().selectedDiver.visibility.trim();
    			// The base name has no extension yet; the database extension is added for the
    			// export and ".zip" is added for the archive.
    			String zipFile = tempDir+"/" + email + "_" + PathUtil.getTimestamp() + "_" + LogbookState.getInstance().selectedDiver.name + "_" + LogbookState.getInstance().selectedDiver.subtitle;

			    // Clearing and recreating the folder keeps files from earlier runs out of the
			    // archive.
			    PathUtil.deleteRecursive(tempDir);
			    new File(tempDir).mkdirs();

			    // Progress steps 1 and 2 mark the moments before and after the dives are saved.
			    m = new Message();
			    m.arg1 = 148;
			    m.arg2 = 1;
			    DialogManager.getInstance().handler.sendMessage(m);
			    queueDives();
			    m = new Message();
			    m.arg1 = 148;
			    m.arg2 = 2;
			    DialogManager.getInstance().handler.sendMessage(m);
			    
			    // The column list is copied so that adding the extra columns to entry 7 leaves
			    // AppInitializer.extraColumns unchanged.
			    String [] tableVersion6_2Columns = Arrays.copyOf(AppInitializer.extraColumns, AppInitializer.extraColumns.length);
			    // Appends the four extra integer columns to entry 7 of the copy; queryDives also
			    // receives the same suffix as a separate argument.
			    tableVersion6_2Columns[7]+=", diviacWeather INTEGER, diviacCurrent INTEGER, diviacDivesuit INTEGER, diviacVisibility INTEGER";
			    ((AppInitializer) AppInitializer.getInstance()).buildAlterStatements();
	    		// Writes the selected diver's Personal and Logbook data into a new database file
	    		// inside tempDir, which becomes the archive content.
	    		DiveDatabase.getInstance().queryDives(DiveDatabase.path, zipFile + DiveDatabase.dbExtension, "Personal,Logbook", tableVersion6_2Columns, ", diviacWeather INTEGER, diviacCurrent INTEGER, diviacDivesuit INTEGER, diviacVisibility INTEGER", null, LogbookState.getInstance().selectedDiver, false, false);
	    		DiveDatabase.getInstance().exportDiverTo(DiveDatabase.path, zipFile + DiveDatabase.dbExtension, LogbookState.getInstance().selectedDiver);

                zipFile+=".zip";

			    // Reset before zipping because zipDirectory only ever sets it, and the instance is
			    // reused between uploads.
			    zipFailed = false;
			    zipDirectoryFor(DiviacUploader.this, tempDir, zipFile);
	    		// The && skips upload entirely when zipping failed, so the uploading flag is false
	    		// in that case.
	    		setUploading(DiviacUploader.this, !zipFailed && uploadArchive(DiviacUploader.this, email, zipFile));
	    		if (zipFailed)
	    			resultMessage = AppSettings.mainActivity.getString(R.string.dlg_diviac_upload_error);

			    // Deletes the archive and the exported database once the upload has finished.
			    PathUtil.deleteRecursive(tempDir);
    		}
    		
    		return null;
    	}
    	@Override
    	public void onCancelled(Integer result)
        {
    	}

    	@Override
    	public void onPostExecute(Integer result)
        {
    		// Shows the result only while the second activity still exists and is not finishing;
    		// any error from the dialog calls is swallowed.
    		if( !(AppSettings.secondActivity == null || AppSettings.secondActivity.isFinishing()) ){
    			try {
    				AppSettings.secondActivity.dismissDialog(148);
                    InfoDialogFragment newFragment = InfoDialogFragment.newInstance(2131231017, "diviac", resultMessage);
                    newFragment.show(((DiveCommonActivity)AppSettings.mainActivity).getSupportFragmentManager(), "GenerateDlgFragment");
    			} catch( Exception e ) {
    				// do nothing
    			}
    		}
    	}
    }

    /**
     * Uses the platform default charset, so non-ASCII values in the token or file name are encoded
     * with that charset.
     */
    public final byte[] toBytes(String str)
    {
        return(str.getBytes());
    }

    /**
     * Adds every regular file under directoryPath to a single zip, recursing into subfolders.
     * Entry names drop the parent path of the first file it zips. A file that fails sets
     * zipFailed, and the loop moves on to the next file.
     */
    public final void zipDirectory(String directoryPath, String outputFilePath)
    {
        try
        {
            File[] files = null;
            FileInputStream instream = null;
            ZipEntry zipEntry;
            File zipFolder = new File(directoryPath);

            // The listing is taken before the output stream creates the archive, so when the
            // archive sits inside the folder it is not zipped into itself.
            files = zipFolder.listFiles();
            if (zipStream == null)
                zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFilePath)));

            for (int i = 0; files != null && i < files.length; i++)
            {
                // Files ending in "journal" fall into the else branch, and listFiles on a plain
                // file returns null, so that recursive call adds nothing.
                if (files[i].isFile() && !files[i].getAbsolutePath().endsWith(("journal")))
                {
                    try
                    {
                        if (prefixLength == 0)
                        {
                            String zipFolderPath = PathUtil.getDirectory(files[i].getAbsolutePath());
                            // For example, a first file at /x/diviac_tmp/a.db gives the directory
                            // /x/diviac_tmp and a prefix of 14 characters, so the entry is named
                            // a.db.
                            prefixLength = zipFolderPath.length()+1;
                        }

                        instream = new FileInputStream(files[i].getAbsolutePath());
                        int estimatedTotalBytes = (int)instream.getChannel().size();

                        zipEntry = new ZipEntry(files[i].getAbsolutePath().substring(prefixLength));
                        zipStream.putNextEntry(zipEntry);
                        int len;
                        int lastProgress = -1;
                        long totalRead = 0;
                        while ((len = instream.read(buffer, 0, buffer.length)) != -1)
                        {
                            zipStream.write(buffer, 0, len);

                            // update Progress
                            totalRead += len;
                            // Per-file progress scaled to 0 to 50. For example, 65536 bytes read
                            // of 200000 gives 65536*50/200000 = 16. An empty file reads -1 at
                            // once, so the division never runs with a size of 0.
                            int newProgress = (int)(totalRead * 50 / estimatedTotalBytes);
                            if( newProgress != lastProgress ){
                                Message m =  new Message();
                                m.arg1 = 148;
                                m.arg2 = newProgress;
                                DialogManager.getInstance().handler.sendMessage(m);
                                lastProgress = newProgress;
                            }
                        }

                        instream.close();
                        zipStream.closeEntry();
                    }
                    catch (Exception e)
                    {
                        zipFailed = true;
                        // Closes the input on failure; the zip entry is left as it stands, and
                        // zipFailed stops the upload.
                        try { if (instream != null) instream.close(); } catch (IOException ignored) {}
                    }
                }
                else
                {
                    depth++;
                    // This will recursively zip all files in the archive folder tree
                    zipDirectory(files[i].getAbsolutePath(), outputFilePath);
                    depth--;
                }
            } //for

            // Only the outermost call closes the stream and resets prefixLength, so nested calls
            // keep writing to the same archive.
            if (depth==0){
                zipStream.close();
                zipStream = null;
                prefixLength = 0;
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Posts a multipart form with the token and the zip file, then reads the JSON reply. It sets
     * resultMessage to the text to show and returns true only when the reply status contains "OK".
     * It disconnects the connection in every case.
     */
    public final boolean upload(String email, String zipFile)
    {
        int lastProgress = -1;
        HttpURLConnection conn = null;
        resultMessage = "";

        try
        {
            PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
            URL url = new URL(syncUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=++*****++");
            // The whole body is built in memory first, so its size is known and it can be written
            // in ten chunks with progress.
            ByteArrayOutputStream payload = new ByteArrayOutputStream();

            // write token
            payload.write(toBytes("--++*****++\r\n"));
            payload.write(toBytes("Content-Disposition: form-data; name=\"token\"\r\n\r\n"+email+"\r\n"));

            // write zip file
            payload.write(toBytes("--++*****++\r\n"));
            payload.write(toBytes("Content-Disposition: form-data; name=\"dives\";filename=\""+PathUtil.getFileName(zipFile)+"\"\r\n"));
            payload.write(toBytes("Content-Type: application/zip\r\n"));
            payload.write(toBytes("\r\n"));

            int size=0;
            FileInputStream fs=new FileInputStream(zipFile);
            fs.getChannel().size();

            while((size=fs.read(buffer))!=-1)
                payload.write(buffer, 0, size);
            fs.close();

            payload.write(toBytes("\r\n"));
            // close multipart form data
            payload.write(toBytes("--++*****++--\r\n"));

            // The body always contains the boundary headers, which are longer than ten bytes, so
            // streamSize / viewCount is at least 1.
            int streamSize = payload.size();
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=++*****++");
            OutputStream outstream = conn.getOutputStream();
            byte[] payloadByteArray = payload.toByteArray();
            int viewCount = 10;
            // Writes the body in tenths. For a 1005-byte body the chunk is 100, i runs 0, 100, …
            // 1000, and the last write is the 5 remaining bytes.
            for (int i = 0; i < streamSize; i += (streamSize / viewCount))
            {
                int writeSize = streamSize-i;
                if (writeSize >= (streamSize / viewCount))
                    writeSize = streamSize / viewCount;

                outstream.write(payloadByteArray, i, writeSize);

                // Update Progress
                int newProgress = 50 + (i * 45 / streamSize);
                if( newProgress != lastProgress ){
                    Message m =  new Message();
                    m.arg1 = 148;
                    m.arg2 = newProgress;
                    DialogManager.getInstance().handler.sendMessage(m);
                    lastProgress = newProgress;
                }

            }

            outstream.close();
            payload.close();
        }
        catch (Exception ex)
        {
            // On a send failure the generic error is stored, with the server's response message
            // added when one is available. The reply is still read below.
            resultMessage = AppSettings.mainActivity.getString(R.string.dlg_diviac_upload_error);
            try{
                if (conn!=null && conn.getResponseMessage()!=null)
                    resultMessage+="\n\n(" + conn.getResponseMessage() + ")";
            }
            catch(Exception ignored){}
        }
        catch(NoClassDefFoundError k){
            resultMessage = AppSettings.mainActivity.getString(R.string.dlg_diviac_upload_error);
        }
        boolean result=false;

        try
        {
            // Reading the input stream also completes the request, so the reply parse follows the
            // write.
            JsonReader jsonReader = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            // set progress to 100%
            Message m = new Message();
            m.arg1 = 148;
            m.arg2 = 100;
            DialogManager.getInstance().handler.sendMessage(m);

            // Cleared before parsing because parseResponse appends to messageText and leaves
            // fields absent from the reply unchanged.
            status="";
            savedCount=0;
            foundCount=0;
            messageText="";
            errorCode="";
            jsonReader.setLenient(true);
            parseResponse(jsonReader);

            result=status.contains("OK");

            // Order matters: error T2 wins first, then status PARTIAL, then X0 with "exist" in the
            // message before plain X0. For example, status "Err" with error "X0" and message
            // "dives exist" gives the dives-exist text.
            if (errorCode.equalsIgnoreCase("T2"))
                resultMessage = AppSettings.mainActivity.getString(R.string.dlg_diviac_invalid_token);
            else if (status.equalsIgnoreCase("PARTIAL"))
                resultMessage = String.format(AppSettings.mainActivity.getString(R.string.dlg_diviac_upload_result), foundCount, savedCount);
            else if (errorCode.equalsIgnoreCase("X0") && messageText.contains("exist"))
                resultMessage = AppSettings.mainActivity.getString(R.string.dlg_diviac_dives_exist);
            else if (errorCode.equalsIgnoreCase("X0"))
                resultMessage = AppSettings.mainActivity.getString(R.string.dlg_diviac_upload_error);
            else if (status.equalsIgnoreCase("Err"))
               resultMessage = AppSettings.mainActivity.getString(R.string.dlg_diviac_upload_error);
            else
                resultMessage = String.format(AppSettings.mainActivity.getString(R.string.dlg_diviac_upload_result), foundCount, savedCount);

        }
        catch (Exception ex)
        {
            // Appends to resultMessage, so a send error above is followed by the response error
            // and the exception text.
            resultMessage += AppSettings.mainActivity.getString(R.string.dlg_diviac_response_error);
            try{
                resultMessage+="\n\n"+ex.getMessage();
                if (conn!=null && conn.getResponseMessage()!=null)
                    resultMessage+="\n\n(" + conn.getResponseMessage() + ")";
            }
            catch(Exception ignored){}
        }
        catch(NoClassDefFoundError k){
            resultMessage += AppSettings.mainActivity.getString(R.string.dlg_diviac_response_error);
        }        finally {
            if (conn!=null)
                conn.disconnect();
        }
        return(result);
    }

    /**
     * Reads one JSON object and keeps status, saved, found, message and error. It skips any other
     * key.
     */
    public void parseResponse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("status"))
                status = reader.nextString();
            else if(name.equals("saved"))
                savedCount = reader.nextInt();
            else if(name.equals("found"))
                foundCount = reader.nextInt();
            else if (name.equals("message")) {
                try
                {
                    // message may be an array of strings, which are concatenated, or a single
                    // string. beginArray throws on a string, and the catch then reads it as a
                    // string.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        messageText += reader.nextString();
                    }
                    reader.endArray();
                }
                catch(Exception e){
                    messageText += reader.nextString();
                }
            }
            else if(name.equals("error"))
                errorCode = reader.nextString();
            else
                reader.skipValue();
        }
        reader.endObject();
    }

    /**
     * Maps a hint text to a code by finding the first non-empty item of the matching string array
     * that tagValue starts with. Index 0, no match, an unknown tag or a null argument all give 0.
     */
    public int hintToValue(String tagName, String tagValue)
    {
        int value = 0;
        int nItem;
        if (tagName == null || tagValue == null)
            return 0;

        if (tagName.equals("diviacWeather")) {
            String[] aItems = AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_weather);
            for (nItem = 0; nItem < aItems.length; nItem++) {
                if (!aItems[nItem].equals("") && tagValue.startsWith(aItems[nItem])) {
                    // Weather items 1 to 4 map to 10, 20, 30 and 40. For example, a value that
                    // starts with item 2 gives 20.
                    if (nItem == 1)
                        value = 10;
                    else if (nItem == 2)
                        value = 20;
                    else if (nItem == 3)
                        value = 30;
                    else if (nItem == 4)
                        value = 40;
                    break;
                }
            }
        }
        else if (tagName.equals("diviacCurrent")) {
            String[] aItems = AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_current);
            for (nItem = 0; nItem < aItems.length; nItem++) {
                if (!aItems[nItem].equals("") && tagValue.startsWith(aItems[nItem])) {
                    if (nItem == 1)
                        value = 10;
                    else if (nItem == 2)
                        value = 20;
                    else if (nItem == 3)
                        value = 30;
                    else if (nItem == 4)
                        value = 40;
                    break;
                }
            }
        }
        else if (tagName.equals("diviacDivesuit")) {
            String[] aItems = AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_divesuit);
            for (nItem = 0; nItem < aItems.length; nItem++) {
                if (!aItems[nItem].equals("") && tagValue.startsWith(aItems[nItem])) {
                    // Divesuit items map to codes 13, 12, 11, 11, 11 and 10. Any item past 6 gives
                    // 0.
                    if (nItem == 1)
                        value = 13;
                    else if (nItem == 2)
                        value = 12;
                    else if (nItem == 3 || nItem == 4 || nItem == 5)
                        value = 11;
                    else if (nItem == 6)
                        value = 10;
                    break;
                }
            }
        }
        else if (tagName.equals("diviacVisibility")) {
            String[] aItems = AppSettings.mainActivity.getResources().getStringArray(R.array.diveinfo_hint_visibility);
            for (nItem = 0; nItem < aItems.length; nItem++) {
                if (!aItems[nItem].equals("") && tagValue.startsWith(aItems[nItem])) {
                    // Visibility items 1 to 3 map to 25, 15 and 5.
                    if (nItem == 1)
                        value = 25;
                    else if (nItem == 2)
                        value = 15;
                    else if (nItem == 3)
                        value = 5;
                    break;
                }
            }
        }

        return(value);
    }

	/**
	 * Returns its argument so the call can store and pass on the upload result in one expression.
	 */
	public static boolean setUploading(DiviacUploader diviacUploader, boolean upload) {
		diviacUploader.uploading = upload;
		return upload;
	}

	public static void queueAllDives(DiviacUploader diviacUploader) {
		diviacUploader.queueDives();
	}

	/**
	 * Passes the token and archive path to upload; the archive must already exist.
	 */
	public static boolean uploadArchive(DiviacUploader diviacUploader, String token, String zipFile) {
		return diviacUploader.upload(token, zipFile);
	}

	/**
	 * Must be called at depth 0 with no stream open, so that the call creates and finally closes
	 * the archive.
	 */
	public static void zipDirectoryFor(DiviacUploader diviacUploader, String directoryPath, String outputFilePath) {
		diviacUploader.zipDirectory(directoryPath, outputFilePath);
	}
}
