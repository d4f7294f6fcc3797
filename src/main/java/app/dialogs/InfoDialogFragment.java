/*
 * Builds an alert dialog whose icon, title, message, button labels and origin code all come from
 * the arguments bundle written by the static newInstance factories. onCreate copies that bundle
 * into the fields and fills in defaults for missing keys: -1 for ids, 0 for origin and " " for the
 * texts. onCreateDialog then chooses, for the title and for the message, either a string resource
 * (id at least 0) or the stored CharSequence. In both cases it wraps the text in a MyTypefaceSpan
 * using AppSettings.font. The positive button reports origin to ScreenNavigator.onItemSelected and
 * the optional negative button reports it to onItemRemoved. The factories differ only in which
 * keys they put.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import androidx.fragment.app.DialogFragment;

import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

public class InfoDialogFragment extends DialogFragment  {
	
	/**
	 * An id of -1 means that key was not supplied; iconId also uses -2 (set by several factories)
	 * to hide the icon.
	 */
	public int iconId = -1;
	public int titleId = -1;
	public int textId = -1;
	public int affTextId = -1;
	public int disTextId = -1;
	public int origin = 0;
	public CharSequence text;
	public CharSequence title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Needs arguments to be set, as every factory does. getCharSequence returns the " "
	    // default both for a missing key and for a stored null, and a title of " " later means no
	    // title is shown.
	    title = getArguments().getCharSequence("title"," ");
	    text = getArguments().getCharSequence("text"," ");
	    titleId = getArguments().getInt("titleID",-1);
	    textId = getArguments().getInt("textID",-1);
	    iconId = getArguments().getInt("iconID",-1);
	    affTextId = getArguments().getInt("affTextID",-1);
	    disTextId = getArguments().getInt("disTextID",-1);
	    origin = getArguments().getInt("origin",0);
	}

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
	    // -1: default icon, -2: no icon
	    if (iconId==-1) {iconId = 2131231017;}
	    Dialog dialog;
	    // Any affTextId of 0 or below, including the -1 default, falls back to the info_ok label.
	    AlertDialog.Builder builer = new AlertDialog.Builder(getActivity())
		   	.setPositiveButton(affTextId<=0?R.string.info_ok:affTextId, new DialogInterface.OnClickListener() 
	   		{
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
				 	// origin is 0 unless the factory supplied one.
				 	ScreenNavigator.getInstance().onItemSelected(origin);
				}
	  		});
	    if (iconId!=-2) builer.setIcon(iconId);
	    // The negative button exists only for a positive disTextId, so factories that never set
	    // disTextID produce a single-button dialog.
	    if (disTextId>0) builer.setNegativeButton(disTextId, new DialogInterface.OnClickListener() 
	        {
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
				 	ScreenNavigator.getInstance().onItemRemoved(origin);
				}
	  		});
	    	    
	    // A negative textId means the message comes from the text field; if text is null, a single
	    // space is used instead.
	    if (textId<0){
	    	CharSequence message = text==null?" ":text;
	    	SpannableStringBuilder spannable = new SpannableStringBuilder(message);
	    	// The span covers the whole message, from 0 to its length, so all of it uses the app
	    	// font.
	    	spannable.setSpan(new MyTypefaceSpan(AppSettings.font), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	builer.setMessage(spannable);
		}
		else
		{
			// Resource message path: the string is wrapped in the same full-length font span.
			try{			    
				String message = "";
				message  =  getActivity().getString(textId);
				SpannableStringBuilder spannable = new SpannableStringBuilder(message);
				spannable.setSpan(new MyTypefaceSpan(AppSettings.font), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builer.setMessage(spannable);
			}
			catch (NoSuchMethodError e1)
			{
				String message = MessageDialog.buildHtml(getActivity().getString(textId));
				builer.setMessage(Html.fromHtml(message));
			}
		}
	
	    
	    
	    if (titleId<0){
	    	// A " " title, which is the default when no title was given, skips setTitle entirely,
	    	// so the dialog shows no title.
	    	if (!title.equals(" ")){
	    		SpannableStringBuilder spannable = new SpannableStringBuilder(title);
	    		spannable.setSpan(new MyTypefaceSpan(AppSettings.font), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		builer.setTitle(spannable);
	    	}
	    }
	    else{
	    	// getText keeps any styling stored in the title resource, and the font span is added
	    	// on top of it.
	    	SpannableStringBuilder spannable = new SpannableStringBuilder(getActivity().getText(titleId));
	    	spannable.setSpan(new MyTypefaceSpan(AppSettings.font), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	builer.setTitle(spannable);
	    }

	    dialog = builer.create();
	    return dialog; 
	}
	
	@Override
	public void onStart() 
	{
		super.onStart(); 
	}
	
	public static InfoDialogFragment newInstance(CharSequence title, CharSequence text)
	{
		// Passes icon -1, so the dialog gets the default icon.
		InfoDialogFragment fragment = InfoDialogFragment.newInstance(-1, title, text);
		return fragment;
	}
	
	public static InfoDialogFragment newInstance(int icon, CharSequence title, CharSequence text)
	{
		InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("iconID", icon);
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        fragment.setArguments(args);
    	return fragment;
	}
	
	/**
	 * The title and text are sequences, and the button labels and origin are set; iconID is taken
	 * from the caller.
	 */
	public static InfoDialogFragment newInstance(int icon, CharSequence title, CharSequence text, int affText, int disText, int origin)
	{
		InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("iconID", icon);
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        args.putInt("affTextID", affText);
        args.putInt("disTextID", disText);
        args.putInt("origin", origin);
        fragment.setArguments(args);
    	return fragment;
	}

	public static InfoDialogFragment newInstance(int icon, int title, int text)
	{
		InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleID", title);
        args.putInt("textID", text);
        args.putInt("iconID", icon);
        fragment.setArguments(args);
    	return fragment;
	}
	
	/**
	 * No title key is set, so the title stays " " and is hidden. Together with iconID -2, the
	 * dialog shows only the message and its buttons.
	 */
	public static InfoDialogFragment newInstance(int text, int affText, int disText, int origin)
	{
		InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("textID", text);
        args.putInt("affTextID", affText);
        args.putInt("disTextID", disText);
        args.putInt("origin", origin);
        args.putInt("iconID", -2);
        fragment.setArguments(args);
    	return fragment;
	}
	
	/**
	 * Like the previous factory but with a title resource; the icon is still hidden with -2.
	 */
	public static InfoDialogFragment newInstance(int title, int text, int affText, int disText, int origin)
	{
		InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleID", title);
        args.putInt("textID", text);
        args.putInt("affTextID", affText);
        args.putInt("disTextID", disText);
        args.putInt("origin", origin);
        args.putInt("iconID", -2);
        fragment.setArguments(args);
    	return fragment;
	}
	
	public static InfoDialogFragment newInstance(int icon,int title, int text, int affText, int disText, int origin)
	{
		InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleID", title);
        args.putInt("textID", text);
        args.putInt("affTextID", affText);
        args.putInt("disTextID", disText);
        args.putInt("origin", origin);
        args.putInt("iconID", icon);
        fragment.setArguments(args);
    	return fragment;
	}
	
	/**
	 * Mixes a title resource with a literal message; because textID is absent, onCreateDialog
	 * falls back to the text path.
	 */
	public static InfoDialogFragment newInstance(int title, CharSequence text, int affText, int disText, int origin)
	{
		InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleID", title);
        args.putCharSequence("text", text);
        args.putInt("affTextID", affText);
        args.putInt("disTextID", disText);
        args.putInt("origin", origin);
        args.putInt("iconID", -2);
        fragment.setArguments(args);
    	return fragment;
	}
	
	public static InfoDialogFragment newInstance(CharSequence title, CharSequence text, int affText, int disText, int origin)
	{
		InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        args.putInt("affTextID", affText);
        args.putInt("disTextID", disText);
        args.putInt("origin", origin);
        args.putInt("iconID", -2);
        fragment.setArguments(args);
    	return fragment;
	}
}
