/*
 * Carries transfer progress from the download code to the app's activity and transfer dialog, and
 * keeps an optional text log of the session. appendLine opens a log file named after its argument,
 * but only while the transfer dialog reports unlocked; showToast and setSubtitle then append to it
 * until dismiss closes it. Progress goes to the listener set by setModel, with repeated values
 * dropped. Labels and ranges are posted as Messages to the activity's handler.
 */
package app.transport;

import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import app.dialogs.DialogManager;
import app.dialogs.TransferDialog;
import app.dive.ProgressListener;
import app.dive.computers.ProgressView;
import app.dive.settings.AppSettings;
import app.alvezo.PathUtil;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

public class TransferReporter implements ProgressView {

	public int lastProgress = -1;
	public ProgressListener model;
	
	/**
	 * Null while no log is open, and every writer checks it, so log calls made before appendLine
	 * do nothing.
	 */
	public FileWriter logFile;
	
	public TransferReporter( ) {
	}

	@Override
	public void showToast(String s) {
		// Each write is flushed at once so the text reaches the file right away; write errors are
		// ignored.
		if ( logFile != null ) {
			try {
				logFile.write(s);
				logFile.flush();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public String getTitle() {
		return DiveCommonActivity.getAppVersion(AppSettings.mainActivity) + "_" + PathUtil.getTimestamp();
	}

	@Override
	public boolean isShowing() {
		return TransferDialog.isUnlocked();
	}

	@Override
	public void dismiss() {
		try {
			if ( logFile != null ) logFile.close();
		} catch (Exception ex) {			
		}
		logFile = null;
	}

	@Override
	public void setTitle(int resid) {
		DialogManager.getInstance().setProgressTitle(AppSettings.mainActivity.getResources().getText(resid));
		TransferDialog td = ((DiveCommonActivity)AppSettings.mainActivity).getTransferFragment();
		if (td != null ) {
			td.setProgressInfo(AppSettings.mainActivity.getResources().getText(resid));
		}

	}

	@Override
	public void setSubtitle(String s) {
		
		if ( logFile != null ) {
			try {
				// Prefixes the entry with the current milliseconds, zero-padded to nine characters
				// with German grouping dots, so 1234567 becomes "1.234.567" followed by a space.
				logFile.write(String.format(Locale.GERMANY, "%,09d ", System.currentTimeMillis()));
				logFile.write(s);
				logFile.flush();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void appendLine(String info) {
		
		if ( isShowing() ) {
			// Only one file is open at a time: a later call with another name keeps writing to the
			// open file until dismiss sets logFile back to null.
			if ( logFile == null ) {	// create file
				try {
					String path = AppSettings.rootPath + "log/" + info + ".log";
					
					(new File(PathUtil.resolvePath(path))).getParentFile().mkdirs();

					// Opened in append mode, so reusing a name adds to the old file; the separator
					// and title line mark where this session starts.
					logFile = new FileWriter(path, true);
					showToast("\n==================================================\n");
					showToast(getTitle() + "\n");
				} catch (Exception e) {
				}
			}
		}
	}

	public void setModel(ProgressListener model) {
		this.model = model;
		// Resetting to -1 lets the next setProgress reach the new model even if its value equals
		// the last one sent.
		lastProgress = -1;
	}

	@Override
	public void setTitle(CharSequence title) {		
		DiveCommonActivity ac = (DiveCommonActivity)AppSettings.mainActivity;
		TransferDialog td = ac.getTransferFragment();
		if (td != null ) {
			td.setProgressInfo(title);
		}
	}  

	@Override
	public void show() {
		lastProgress = -1;
	}

	@Override
	public void setLabel(int resId) {
		Message msg = new Message();
		msg.arg1 = resId;
		
		DiveCommonActivity ac = (DiveCommonActivity)AppSettings.mainActivity;
		ac.handler.sendMessage(msg);
	}

	@Override
	public void setProgress(int progress) {
		// setModel must have run first. Only changes are forwarded, so the calls 10, 10, 11 reach
		// the model as 10 then 11.
		if (progress != lastProgress) {
			model.onProgress(progress);
			lastProgress = progress;
		}
	}

	@Override
	public void setMessage(CharSequence msg) {	
		SpannableStringBuilder ssb = new SpannableStringBuilder(AppSettings.mainActivity.getText(R.string.dlg_transfer));
		ssb.append("\n");
		// Parentheses are stripped, so "(3/10)" shows as 3/10 under the transfer heading.
		ssb.append(TextUtils.replace(msg, new String[] { "(", ")" }, new String[] { "", "" }) );
		
		if ( ((DiveCommonActivity)AppSettings.mainActivity).getTransferFragment() != null ) {
			DiveCommonActivity ac = (DiveCommonActivity)AppSettings.mainActivity;
			ac.getTransferFragment().setProgressInfo(ssb);
		}
	}
	
	@Override
	public void setProgressRange(int progress, int maximum) {

		Message msg = new Message();
		msg.arg1 = progress;
		msg.arg2 = maximum;
		
		DiveCommonActivity ac = (DiveCommonActivity)AppSettings.mainActivity;
		ac.handler.sendMessage(msg);
	}

	@Override
	public void postDelayed(Runnable r, int millis) {
		DiveCommonActivity ac = (DiveCommonActivity)AppSettings.mainActivity;
		ac.handler.postDelayed(r, millis);
		
	}

	@Override
	public void post(Runnable ro) {
		DiveCommonActivity ac = (DiveCommonActivity)AppSettings.mainActivity;
		ac.handler.removeCallbacks(ro);
	}
}
