/*
 * Shows an HTML explanation and an import button; pressing it closes the dialog and rebuilds the
 * dive data on a worker thread. The worker empties DiveDatabase and FenveTixManager, then runs
 * four importers in turn over AppContext.basePath. A progress dialog is shown and removed through
 * the UI thread around this work, and message 9750 is then posted to the main activity's handler.
 */
package com.brilalix.divemateusb.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.DatabaseImporter;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.DiveDatabase;
import com.brilalix.divemateusb.FenveTixManager;
import com.brilalix.divemateusb.DivingLogImporter;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.SubsurfaceImporter;
import com.brilalix.divemateusb.UddfImporter;

public class FileImportFragment extends GeneralLayoutFragment
{
	public static FileImportFragment newInstance()
	{
		FileImportFragment imp = new FileImportFragment();
		Bundle args = new Bundle();
		args.putInt("titleID", R.string.menu_import);
		args.putInt("actionID", -1);
		imp.setArguments(args);
		return imp;	
	}

	@Override
	protected View createView()
	{
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_importdb, null);

        WebView webview = (WebView)view.findViewById(R.id.webview_importdb);
        String html = getActivity().getString(R.string.button_importdb);
        loadHtml(webview, html);
        
        View.OnClickListener clickListener = new View.OnClickListener()
		{
            public void onClick(View v) 
			{
        		dismiss();
        		importDatabase();
            }
        };
		Button importButton = (Button)view.findViewById(R.id.button_importdb);
		importButton.setOnClickListener(clickListener);
		
		return view;
	}
	
	/**
	 * Wraps the text with DiveCommonActivity.HTML_HEADER in one of three ways. It replaces a body
	 * tag with the header, or inserts the header after a CDATA opener and closes the body before
	 * the CDATA end, or else puts the header and closing tags around the whole text.
	 */
	private void loadHtml(WebView webview, String text)
	{
		WebViewClient client = new WebViewClient()
		{
		    // Returning true after loadUrl keeps followed links inside this same WebView.
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		        view.loadUrl(url);
		        
		        return true;
		    }
		};
		
		webview.setWebViewClient(client);
		webview.getSettings().setJavaScriptEnabled(true);
		String mimeType = "text/html";
		String encoding = "UTF-8";
		// Relative references in the HTML resolve against the app's drawable resources through
		// this base URL.
		String base = "file:///android_res/drawable/";

		String data = "";
		if (text.contains("<body>"))
		{
			data = text.replace("<body>", DiveCommonActivity.HTML_HEADER);
		}
		else if (text.contains("<![CDATA["))
		{
			data = text.replace("<![CDATA[", "<![CDATA[" + DiveCommonActivity.HTML_HEADER);
			data = data.replace("]]>", "</body>]]>");
		}
		else
			data = DiveCommonActivity.HTML_HEADER + text + "</body></html>";
		
		webview.loadDataWithBaseURL(base, data, mimeType, encoding, null);
	}
	
	private void importDatabase()
	{
        // The activity is taken once, before the thread starts, and handed to the importers, so
        // the worker never calls getActivity().
        final Activity activity = getActivity();
        Thread thread = new Thread(new Runnable()
        {
        	public void run()
        	{
        	    // Looper.prepare lets code on this worker thread create Handlers, which require a
        	    // Looper.
        	    Looper.prepare();

				// Both UI posts go to the same main-thread queue, so dialog 149 is shown before it
				// is dismissed, even though the import work may begin first.
				AppContext.mainActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						AppContext.dialogActivity.showDialog(149);
					}
				});
	        	
				// Existing data is dropped before importing, so the importers rebuild it from the
				// files under basePath.
				DiveDatabase.reset();
				FenveTixManager.getInstance().clear();
				DatabaseImporter im = new DatabaseImporter();
				im.setBasePath(AppContext.basePath);
				im.importData();
				DivingLogImporter divingLog = new DivingLogImporter(activity);
				divingLog.importFrom(AppContext.basePath);
				SubsurfaceImporter subsurface = new SubsurfaceImporter(activity);
				subsurface.importFrom(AppContext.basePath);
				UddfImporter udim = new UddfImporter(activity);
				udim.importFrom(AppContext.basePath);
				udim.finish();
				
				AppContext.mainActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// A failure while dismissing is swallowed, so the completion message below
						// is still sent.
						try {AppContext.dialogActivity.dismissDialog(149);}
						catch (Exception e) {};
					}
				});

				// notify the main activity that the import has finished
				Message msg = new Message();
        		msg.arg1 = 9750;
        		((DiveCommonActivity)AppContext.mainActivity).handler.sendMessage(msg);
        	}
        });
              	
    	thread.start();
	}
}
