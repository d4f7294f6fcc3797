/*
 * Shows a dialog with one text field and, on OK, parses the text as an integer and sends it to the
 * main activity's handler in a Message whose arg1 is 9740 and arg2 is the number. The content is
 * inflated by createContentView and wrapped in an AlertDialog with an app-font title. Cancel does
 * nothing. Once the fragment is destroyed, the soft keyboard is hidden.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

/*
 * Dialog asking for a number that is sent to the main activity
 * to enumerate the dives.
 */
public class HeightDiffDialog extends InfoDialogFragment2
{
    /**
     * Use this factory rather than the constructor so the fragment carries an arguments Bundle;
     * each of the three ids in it is -1.
     */
    public static HeightDiffDialog newInstance()
    {
    	HeightDiffDialog frag = new HeightDiffDialog();
        Bundle args = new Bundle();
        args.putInt("layoutID", -1);
        args.putInt("titleID", -1);
        args.putInt("actionID", -1);
        frag.setArguments(args);
        return frag;
    }

    // ............................................................
    // InfoDialogFragment2 overrides
    
    @Override
    public View createContentView()
    {
		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(getActivity()); 
		// Inflated with a null parent, so the layout gets no parent layout params until setView
		// attaches it to the dialog.
		View layout = inflater.inflate(R.layout.dialog_heightdiff, null);
	    return layout;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
	    View layout = createContentView();
    	 AlertDialog.Builder   builder  = new AlertDialog.Builder(getActivity())
    	 	.setView 			(layout);

   		// Looked up once here so the OK listener can capture it; the text is read only when OK is
   		// pressed.
   		EditText etHeight = (EditText)layout.findViewById(R.id.id_dlg_edit_height);

    	// The span covers the whole title, so every character is drawn with AppSettings.font.
    	SpannableStringBuilder ssb = new  SpannableStringBuilder(getActivity().getText(R.string.menu_enumerate_dives));
        ssb.setSpan(new MyTypefaceSpan(AppSettings.font), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        builder.setTitle(ssb);

    	builder 
	    	.setPositiveButton(R.string.info_ok, new DialogInterface.OnClickListener() 
	    	{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					try
					{	
						Log.i("EnumFrag",String.format("DLGMSG_ENUM_DIVES %s %s",
								((DiveCommonActivity) AppSettings.mainActivity).handler,
								((DiveCommonActivity) AppSettings.mainActivity).handler));
						// Both values travel in one message: arg1 is the fixed 9740, arg2 the
						// typed number, e.g. "12" gives arg2 = 12.
						Message msg = new Message();
						msg.arg1 = 9740;
						// parseInt throws on empty or non-numeric text. The catch below then logs
						// it and tells the user; no message is sent, and the dialog still closes.
						msg.arg2 = Integer.parseInt(etHeight.getText().toString());
						((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(msg); // let the main activity enumerate the dives
					}
					catch (Exception e)
					{
						Log.i("EnumFrag",e.getMessage());
						Toast.makeText(getActivity(), R.string.dlg_enter_number, Toast.LENGTH_SHORT).show();
					}
				}
	    	})
    	 	.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() 
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{
    			}
    		} );	
    	return builder.create();
    }

	// ............................................................

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Runs on every destroy, whichever button closed the dialog.
		ScreenNavigator.getInstance().hideKeyboard();
	}
}
