/*
 * Shows an HTML explanation with an import button; pressing it dismisses the dialog and starts a
 * worker thread that clears the dive database and refills it from AppSettings.importPath. The
 * thread shows a progress dialog on AppSettings.secondActivity through the UI thread, then runs
 * the XML, CSV, FenveTixImporter and FIT importers one after another. It then dismisses the
 * progress dialog and posts a message to the main activity's handler. loadHtml wraps the button
 * text string in the shared HTML prefix before showing it.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import app.dive.AppInitializer;
import app.dive.DiveCsvImporter;
import app.dive.DiveDatabase;
import app.dive.FenveTixImporter;
import app.dive.FitImporter;
import app.dive.XmlDiveImporter;
import app.dive.settings.AppSettings;

public class ImportDialog extends InfoDialogFragment2 {


    /**
     * Static wrapper called from the click listener.
     */
    public static void startImport(ImportDialog dlg) {
        dlg.startImport();
    }

    /**
     * No layoutID is put in the arguments because createContentView inflates a fixed layout.
     */
    public static ImportDialog newInstance() {
        ImportDialog frag = new ImportDialog();
        Bundle args = new Bundle();
        args.putInt("titleID",R.string.menu_import);
        args.putInt("actionID",-1);
        frag.setArguments(args);
        return frag;
    }

    // Runs all importers on a background thread while a progress dialog is shown
    public final void startImport() {

		// The activity is taken here, on the calling thread, so the worker passes this reference
		// to the importers and never calls getActivity itself.
		final Activity activity = getActivity();
		Thread thread = new Thread(new Runnable() {
			public void run() {
		    	// Gives the worker thread its own Looper, which any Handler created on this thread
		    	// requires.
		    	Looper.prepare();
		    	// Showing and dismissing dialogs is posted to the UI thread because views may not
		    	// be touched from the worker.
		    	AppSettings.mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						AppSettings.secondActivity.showDialog(150-1);
					}
				});

		    	AppInitializer.resetCounters();
		    	// The database is cleared first. The XML, CSV, FenveTixImporter and FIT steps then
		    	// fill it in this order from the same import path.
		    	DiveDatabase.getInstance().reset();

		    	// The XML import takes two calls, a directory pass and then importParsedDives; the
		    	// FIT importer likewise scans first and imports afterwards.
		    	XmlDiveImporter xmlDiveImporter = new XmlDiveImporter();
		    	xmlDiveImporter.importDirectory(AppSettings.importPath);
		    	xmlDiveImporter.importParsedDives();

		    	DiveCsvImporter csvImporter = new DiveCsvImporter(activity);
		    	csvImporter.importDirectory(AppSettings.importPath);

		    	FenveTixImporter divingLogImporter = new FenveTixImporter(activity);
		    	divingLogImporter.loadDirectory(AppSettings.importPath);

				FitImporter fitImporter = new FitImporter(activity);
				fitImporter.scanDirectory(AppSettings.importPath);
				fitImporter.importDives();

		    	// Any exception from the dismissal is swallowed, so the handler message below is
		    	// still sent.
		    	AppSettings.mainActivity.runOnUiThread(new Runnable() {
		    		public void run() {
		    			try{
		    				AppSettings.secondActivity.dismissDialog(150-1);
		    			} catch(Exception e) {
		    			}
		    		}
		    	});

		  		// Sent only after every importer has returned, so the main activity is told once
		  		// the database is refilled.
		  		Message msg = new Message();
		  		msg.arg1 = 9750;
	            ((DiveCommonActivity)AppSettings.mainActivity).handler.sendMessage(msg);
			}
		});

		// startImport returns at once; all import work runs on this thread.
		thread.start();

    }

    @Override
    public View createContentView() {
           View v = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_importdb, null);

           String html_v = getActivity().getString(R.string.button_importdb);
           loadHtml((WebView)v.findViewById(R.id.webview_importdb), html_v);

           // The dialog is dismissed before the import starts, so it is gone while the progress
           // dialog shows.
           View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    ImportDialog.this.dismiss();
                    startImport(ImportDialog.this);
                }
            };
            Button button_import = (Button) v.findViewById(R.id.button_importdb);
            button_import.setOnClickListener(listener);

            return(v);
        }

    /**
     * Clicked links are loaded in the same WebView because shouldOverrideUrlLoading loads the URL
     * and returns true.
     */
    public final void loadHtml(WebView webView, String html_in) {
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        String html = MessageDialog.buildHtml(html_in);

        // Insert the common page header into the body, the CDATA section or around the whole text
        String htmlData;
        // For example plain text "Hi" matches neither marker and becomes htmlPrefix + "Hi" +
        // "</body></html>"; in the CDATA case "</body>" is also put before "]]>" to close the page
        // inside the section.
        if (html.contains("<body>")) {
            htmlData = html.replace("<body>", DiveCommonActivity.htmlPrefix);
        } else if (html.contains("<![CDATA[")) {
            htmlData = html.replace("<![CDATA[", "<![CDATA[" + DiveCommonActivity.htmlPrefix);
            htmlData = htmlData.replace("]]>", "</body>]]>");
        } else {
            htmlData = DiveCommonActivity.htmlPrefix + html + "</body></html>";
        }

        // The drawable base URL lets relative image names in the HTML resolve to app drawables.
        webView.loadDataWithBaseURL("file:///android_res/drawable/", htmlData, "text/html", "UTF-8", null);
    }


}
