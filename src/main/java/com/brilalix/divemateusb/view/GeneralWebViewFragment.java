/*
 * Shows HTML text in a WebView inside an AlertDialog. The static factories pack an icon, a title
 * and text (or resource ids), button labels and an origin code into the arguments bundle, and
 * onCreate reads them back into fields, filling in defaults. onCreateDialog builds the dialog;
 * setupWebView wraps the text in DiveCommonActivity.htmlHeader and loads it. Button clicks pass
 * origin to AppConfig's positive or negative handler, so the caller can tell which dialog was
 * answered.
 */
package com.brilalix.divemateusb.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class GeneralWebViewFragment extends DialogFragment {

	/**
	 * -1 selects the default alert icon in onCreateDialog, and -2 shows no icon at all.
	 */
	private int iconId = -1;
	private CharSequence title;
	private CharSequence text;
	private int titleId = -1;
	private int textId = -1;
	private int affirmTextId = -1;
	private int negativeTextId = -1;
	/**
	 * Handed back unchanged to AppConfig on either button click, so the caller can tell which
	 * dialog answered.
	 */
	private int origin = 0;
	
	public static GeneralWebViewFragment newInstanceWithText(CharSequence title, CharSequence text) {
		return newInstanceWithIcon(-1,title, text);
	}	

	public static GeneralWebViewFragment newInstanceWithIcon(int iconId,CharSequence title, CharSequence text) {
		GeneralWebViewFragment f = new GeneralWebViewFragment();
		
        Bundle b = new Bundle();
        b.putInt("iconID",iconId);
        b.putCharSequence("title", title);
        b.putCharSequence("text", text);        
        f.setArguments(b);
        return f;
    }	
	   
	/**
	 * Title and text strings are not stored here, so onCreate falls back to a single space for
	 * them; the ids are used instead.
	 */
	public static GeneralWebViewFragment newInstanceWithIds(int iconId,int titleId, int textId) {
	    GeneralWebViewFragment f = new GeneralWebViewFragment();
	    Bundle b = new Bundle();
	    b.putInt("titleID", titleId);
	    b.putInt("textID", textId);  
	    b.putInt("iconID", iconId);  
	    f.setArguments(b);
	    return f;
	}
	   
	public static GeneralWebViewFragment newInstanceFull(int iconId,CharSequence title,CharSequence text,int affTextId,int disTextId,int origin) {
		GeneralWebViewFragment f = new GeneralWebViewFragment();
		
        Bundle b = new Bundle();
        b.putInt("iconID",iconId);
        b.putCharSequence("title",title);
        b.putCharSequence("text", text); 
        b.putInt("affTextID", affTextId);
        b.putInt("disTextID", disTextId);
        b.putInt("origin", origin);
          
        f.setArguments(b);
        return f;
    }		

	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Missing keys fall back to " " for strings and -1 for ids, and -1 means "not given" in
	    // the checks below.
	    title=getArguments().getCharSequence("title"," ");
	    text=getArguments().getCharSequence("text", " ");
	    titleId=getArguments().getInt("titleID",-1);
	    textId=getArguments().getInt("textID",-1);  
	    iconId=getArguments().getInt("iconID",-1);
	    affirmTextId=getArguments().getInt("affTextID",-1);
	    negativeTextId=getArguments().getInt("disTextID", -1);  
	    origin=getArguments().getInt("origin", 0); 
		  
	   }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// -1 becomes the default drawable, while -2 passes through and makes the icon step below
		// skip setIcon.
		if (iconId==-1) iconId=R.drawable.alert_dialog_icon;
		
		FragmentActivity a=getActivity();		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		
		LayoutInflater factory = LayoutInflater.from(a);
		final View textEntryView = factory.inflate(R.layout.dlg_generalscroll_mat, null);
		
		WebView webview=(WebView)textEntryView.findViewById(R.id.webview);
		
		setupWebView(webview);
		
		builder.setView(textEntryView);

		// Only a positive label id replaces the default OK label; the origin is read when the
		// button is clicked.
		builder.setPositiveButton(affirmTextId>0?affirmTextId:R.string.info_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AppConfig.getInstance().onPositiveButton(origin);
			}
		});		
		
	 	if(iconId!=-2) {
	 		builder.setIcon(iconId);
	 	}	
	 	
	 			
	 	// The negative button exists only when a positive label id was passed, which only
	 	// newInstanceFull can do.
	 	if(negativeTextId>0) {		
	 		builder.setNegativeButton(negativeTextId, 
	  				new DialogInterface.OnClickListener() {
	  				public void onClick(DialogInterface dialog, int whichButton) {
	  					AppConfig.getInstance().onNegativeButton(origin);
	  				}
	  			});	 		
	 	}		
	 	
    	// A title resource id of zero or more takes precedence over the title text.
    	if(titleId<0) {
    		builder.setTitle(title); 
    	} else {
    		builder.setTitle(titleId); 
    	}	    

		return builder.create();
	  
	}
	
	

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(WebView webview) {
		// Loading the URL in this view and returning true keeps link navigation inside the dialog.
		webview.setWebViewClient(new WebViewClient() {
		    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		        view.loadUrl(url); 
		        return true; 
		    } 
		});		
		webview.getSettings().setJavaScriptEnabled(true);
		
		String doc;
		// A positive textId selects the string resource; otherwise the text argument is used,
		// which is " " when none was given.
		if (textId>0) {
			doc = getActivity().getString(textId);
		} else {
			doc = text.toString();
		}
		
		// There are three cases: a "<body>" tag is replaced by the header; a CDATA wrapper gets
		// the header after its opening and "</body>" before "]]>"; anything else is wrapped, so
		// "Hello" becomes header + "Hello</body></html>".
		if(doc.contains("<body>")) {
			doc=doc.replace("<body>", DiveCommonActivity.htmlHeader);
		} else {
			if(doc.contains("<![CDATA[") ) {
				doc=doc.replace("<![CDATA[", "<![CDATA["+DiveCommonActivity.htmlHeader);
				doc=doc.replace("]]>", "</body>]]>");
			} else {
				doc=DiveCommonActivity.htmlHeader+doc+"</body></html>";
			}
		}
		
		// With the drawable folder as base URL, relative image references in the HTML resolve to
		// the app's drawable resources.
		webview.loadDataWithBaseURL("file:///android_res/drawable/", doc, "text/html", "UTF-8", null);		
		
	}	
	
	
	@Override
	public void onStart() {
		super.onStart();

	    AlertDialog d = (AlertDialog)getDialog();
	    // This applies only when the view under the webview id is a TextView; it then shows textId
	    // directly.
	    if (d.findViewById(R.id.webview) instanceof TextView) {
	    	((TextView)d.findViewById(R.id.webview)).setText(textId);
	    }
	   
	}	
}
