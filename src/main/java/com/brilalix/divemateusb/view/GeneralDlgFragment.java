/*
 * Shows an alert dialog built entirely from fragment arguments. Each newInstance overload stores a
 * different mix of title, text, icon, button labels and an origin code in the bundle; onCreate
 * reads every key back with a default, and onCreateDialog chooses between resource IDs and literal
 * text from those values. Both buttons report to AppConfig with the origin code, so the caller
 * tells dialogs apart by that number.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.R;

public class GeneralDlgFragment extends DialogFragment {
    /**
     * Icon sentinel: -1 means the default alert icon, -2 means no icon; any other value is used as
     * a drawable resource.
     */
    private int iconID = -1;
    private int titleID = -1;
    private int textID = -1;
    /**
     * Button label resources; 0 or below gives the default OK label on the positive button and no
     * negative button at all.
     */
    private int affTextID = -1;
    private int disTextID = -1;
    private CharSequence text;
	/**
	 * Passed unchanged to AppConfig's positive or negative handler; defaults to 0 when the
	 * overload gives none.
	 */
	private int origin = 0;
	private CharSequence title;
    
    public static GeneralDlgFragment newInstance(CharSequence title, CharSequence text)
    {
        // Delegates with iconID -1, so the default alert icon is shown.
        return newInstance(-1,title,text);

    };
    
    public static GeneralDlgFragment newInstance(int iconID, CharSequence title, CharSequence text)
    {
        GeneralDlgFragment frag = new GeneralDlgFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putInt("iconID", iconID);
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        
        frag.setArguments(args);
        return frag;
    };
    
    public static GeneralDlgFragment newInstance(int iconID, CharSequence title, CharSequence text, int affTextID, int disTextID, int origin)
    {
        GeneralDlgFragment frag = new GeneralDlgFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putInt("iconID", iconID);
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        args.putInt("affTextID", affTextID);
        args.putInt("disTextID", disTextID);
        args.putInt("origin", origin);
        frag.setArguments(args);
        return frag;
    };
    
    public static GeneralDlgFragment newInstance(int iconID, int titleID, int textID)
    {
        GeneralDlgFragment frag = new GeneralDlgFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putInt("titleID", titleID);
        args.putInt("textID", textID);
        args.putInt("iconID", iconID);
        frag.setArguments(args);
        return frag;
    };
    

    public static GeneralDlgFragment newInstance(int textID, int affTextID, int disTextID, int origin)
    {
        GeneralDlgFragment frag = new GeneralDlgFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putInt("textID", textID);
        args.putInt("affTextID", affTextID);
        args.putInt("disTextID", disTextID);
        args.putInt("origin", origin);
        
        // Every overload with button labels but no icon parameter stores -2, which hides the icon.
        args.putInt("iconID", -2);
        frag.setArguments(args);
        return frag;
    };
    
    public static GeneralDlgFragment newInstance(int titleID, int textID, int affTextID, int disTextID, int origin)
    {
        GeneralDlgFragment frag = new GeneralDlgFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putInt("titleID", titleID);
        args.putInt("textID", textID);
        args.putInt("affTextID", affTextID);
        args.putInt("disTextID", disTextID);
        args.putInt("origin", origin);
        
        args.putInt("iconID", -2);
        frag.setArguments(args);
        return frag;
    };
    
    public static GeneralDlgFragment newInstance(int iconID, int titleID, int textID, int affTextID, int disTextID, int origin)
    {
        GeneralDlgFragment frag = new GeneralDlgFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putInt("titleID", titleID);
        args.putInt("textID", textID);
        args.putInt("affTextID", affTextID);
        args.putInt("disTextID", disTextID);
        args.putInt("origin", origin);
        
        args.putInt("iconID", iconID);
        frag.setArguments(args);
        return frag;
    };
    
    public static GeneralDlgFragment newInstance(int titleID, CharSequence text, int affTextID, int disTextID, int origin)
    {
        GeneralDlgFragment frag = new GeneralDlgFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putInt("titleID", titleID);
        args.putCharSequence("text", text);
        args.putInt("affTextID", affTextID);
        args.putInt("disTextID", disTextID);
        args.putInt("origin", origin);
        
        args.putInt("iconID", -2);
        frag.setArguments(args);
        return frag;
    };

    public static GeneralDlgFragment newInstance(CharSequence title, CharSequence text, int affTextID, int disTextID, int origin)
    {
        GeneralDlgFragment frag = new GeneralDlgFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        args.putInt("affTextID", affTextID);
        args.putInt("disTextID", disTextID);
        args.putInt("origin", origin);
        
        args.putInt("iconID", -2);
        frag.setArguments(args);
        return frag;
    };
    
   
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Bundle defaults fill any key the chosen overload left out: a single space for title or
        // text, -1 for IDs and 0 for origin. onCreateDialog relies on these fields being set
        // first.
        title = getArguments().getCharSequence("title", " ");
        text = getArguments().getCharSequence("text", " ");
        
        titleID = getArguments().getInt("titleID", -1);
        textID = getArguments().getInt("textID", -1);
        iconID = getArguments().getInt("iconID", -1);
        affTextID = getArguments().getInt("affTextID", -1);
        disTextID = getArguments().getInt("disTextID", -1);
        origin = getArguments().getInt("origin", 0);
    }    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    
	        // Resolves the -1 sentinel here; -2 passes through unchanged and suppresses setIcon
	        // below.
	        if (iconID == -1) iconID = R.drawable.alert_dialog_icon;

	        // The positive button always exists, labelled by affTextID when positive and by
	        // info_ok otherwise.
	        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
		    	.setPositiveButton(affTextID > 0 ? affTextID : R.string.info_ok, 
	            		new DialogInterface.OnClickListener() {
	            	
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		AppConfig.getInstance().onDialogPositive(origin);
	            			return;
	            	}
	            }) ;	    	
	        
		        if (iconID != -2) b.setIcon(iconID);
		            
		        // A negative button appears only when a positive label ID was given.
		        if (disTextID > 0) b.setNegativeButton(disTextID, 
	            		new DialogInterface.OnClickListener() {
	            	
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		AppConfig.getInstance().onDialogNegative(origin);
	            			return;
	            	}
	            }) ;
	    	
	    	// Literal text is used when no textID was given; otherwise the resource string is
	    	// parsed as HTML.
	    	if (textID < 0) { b.setMessage(text != null?text:" "); 	} else {
	    		// The two-argument fromHtml with line-break flags exists only from API level 24;
	    		// on older platforms the call throws NoSuchMethodError and the one-argument form
	    		// is used instead.
	    		try {
	    			b.setMessage(Html.fromHtml(getActivity().getString(textID),
	    					Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST)); }
	    		catch (NoSuchMethodError e) {
	    			b.setMessage(Html.fromHtml(getActivity().getString(textID)));
	    		}
	    		}
	    	
	    	// A resource title wins when titleID is set; otherwise the literal title is shown
	    	// unless it is the single-space default, which leaves the dialog untitled.
	    	if (titleID < 0) { if (!title.equals(" ")) b.setTitle(title); } else b.setTitle(titleID);
	        
	        return b.create();

    }
    
    @Override
    public void onStart() {
    	
    	super.onStart();
    }


}
