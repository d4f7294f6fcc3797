/*
 * Runs the dive-download dialog. It moves between a transfer-options view, a dive-computer model
 * list, a Bluetooth device scan, a progress view and a list of dives to import. setMode stores the
 * chosen state in transferState and shows or hides the menu items, lists, buttons and progress
 * layout to match. startTransfer sets up the selected DiveItem from the two switches, saves the
 * newest-dives preference and posts a start message to the hosting DiveCommonActivity. Progress
 * comes back through setProgress and the setProgressInfo methods, which post their work to the UI
 * thread. All paths share the AppContext session and its computerRecord. onCreateView must bind
 * the views and inflate the toolbar menu before setMode runs.
 */
package com.brilalix.divemateusb.view;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.AppFlags;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.DiveComputerSession;
import com.brilalix.divemateusb.GalmeDexTag;
import com.brilalix.divemateusb.FenveTixManager;
import com.brilalix.divemateusb.DiveSyncTask;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.TransferProgressListener;
import com.brilalix.divemateusb.computer.DiveItem;
import com.brilalix.divemateusb.driver.BluetoothDriver;
import com.brilalix.divemateusb.driver.DiveDriver;

/**
 * Implementing TransferProgressListener lets the transfer side push percentages into this dialog.
 * Every view field stays null until onCreateView binds it, so setMode and the progress methods
 * must not run earlier.
 */
public class DiveTransferFragment extends DialogFragment implements TransferProgressListener
{	

	// UI components	
	   private Toolbar toolbar;
	   private ExpandableListView expandableList;
	   private ListView simpleList;
	   private TextView noDivesText;
	   private View scrollView;
	   private View transferOptions;
	   private SwitchCompat newestDivesOnly;
	   private SwitchCompat customOption;
	   private Button startTransferButton;
	   private Button btScanButton;
	   private DiveComputerListAdapter btDeviceAdapter;
	   private ProgressBar circularProgressBar;
	   private CircularProgressBar progressCircle;
	   private RelativeLayout progressLayout;
	   private TextView progressInfo;
	   private TextView progressText;
	   /**
	    * Pixel size of 18dp, computed in onCreateView. applyProgressSize derives the ring width
	    * and the percentage text size from it.
	    */
	   private int textUnit;
	   private ProgressBar toolbarProgress;
	   /**
	    * Public flag that refreshOptions clears on every call, whether or not it was set.
	    */
	   public boolean spinnerCheckPending = false;
	   /**
	    * Set by startTransfer from the selected DiveItem and cleared in several places. The scan
	    * paths cast it to BluetoothDriver.
	    */
	   private DiveDriver driver;

	   // 0 - dormant, 1 - list groups, 2 - scan, 3 - connect+download, 4 - cancel,
	   // 5 - import list, 6 - import dives, 9 - already closed, 10 - internal test
	   private int transferState = 0;
	
	/**
	 * Last value passed to setProgress, used to skip redrawing a percentage that has not changed.
	 */
	private int lastProgress = 0;
	/**
	 * Set back to true by animListener when an animation ends.
	 */
	private boolean animationFinished = true;
	
	// select all items in list
	private boolean allSelected = true;

	/**
	 * Logs the start and end of an animation and marks animationFinished on end. Repeat and cancel
	 * events are ignored.
	 */
	Animator.AnimatorListener animListener = new Animator.AnimatorListener()
	{
		
		@Override
		public void onAnimationStart(Animator arg0)
		{

			Log.i("anim","start");
			
		}
		
		@Override
		public void onAnimationRepeat(Animator arg0)
		{

						
		}
		
		@Override
		public void onAnimationEnd(Animator arg0)
		{
			Log.i("anim","end");

			animationFinished = true;
			
		}
		
		@Override
		public void onAnimationCancel(Animator arg0)
		{
			
		}
	};
	

	/**
	 * Switch view to list of imported dives
	 */
	
	public void showImportList()
	{
		// State 5 shows simpleList backed by a DiveImportAdapter over the session's dives.
		setMode(5);
	}

	/**
	 * Switch view to main dialog
	 */
	
	public void showMainList()
	{
		// State 0 is the transfer-options view with the start and scan buttons.
		setMode(0);
	}

	/**
	 * Get pointer to Bluetooth device adapter
	 * @return Bluetooth device adapter
	 */
	
	public DiveComputerListAdapter getBtDeviceAdapter()
	{
		// Null until onCreateView has created the adapter.
		return btDeviceAdapter;
	}

	
	/**
	 * Count number of clicks on the logo
	 */
	
	public static int clickCount=0;

	
	/**
	 * Checks if number of consecutive clicks on the logo picture was >=5
	 * @return Returns true if logging is enabled.
	 */
	
    public static boolean isLogEnabled()
    {
    	// The count is static, so it is shared by every instance of the dialog. Once five taps are
    	// reached this stays true, which shows the log label and makes startTransfer turn off
    	// newest-only download.
    	return clickCount>=5;
    }

    public void forceDismiss()
    {
    	// State 9 is set before dismissing so that a later dismissIfRequested call also closes the
    	// dialog.
    	transferState = 9;
    	try
    	{
    		// Any exception thrown by dismiss is swallowed.
    		dismiss();
    	} catch (Exception e)
    	{
    		// ignore exception
    	}
    }
    
    public void dismissIfRequested()
    {
    	// This acts only after forceDismiss has set state 9.
    	if (transferState==9)
    	{
        	try
        	{
        		dismiss();
        	} catch (Exception e)
        	{
        		// ignore exception

        	}
    	}
    }
    
    
    // change progress text string according to state
    
    public void setProgressInfoRes(final int res)
    {
		// Posting through runOnUiThread lets callers on any thread change the label. getActivity()
		// must still be non-null at call time, and the resource id is resolved only when the
		// runnable runs.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressInfo.setText(((Context) getActivity()).getResources().getText(res));				
			}
		});
    }

    public void setProgressInfo(final CharSequence res)
    {
		// Same UI-thread hand-off as setProgressInfoRes, but with ready-made text.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressInfo.setText(res);				
			}
		});
    }


    /**
     * small halves the ring width and shrinks the text. Example with textUnit 54px: small gives a
     * width of 27 and text of 40 (54*3/4 truncated); large gives a width of 54 and text of 81.
     */
    public void applyProgressSize(boolean small)
    {
    	
    	if (progressCircle!=null)
    	{
    		if (small)
    		{
    			progressCircle.setProgressBarWidth(textUnit/2);
    			progressCircle.setBackgroundProgressBarWidth(textUnit/2);
    		} else
    		{
    			progressCircle.setProgressBarWidth(textUnit);
    			progressCircle.setBackgroundProgressBarWidth(textUnit);
    		}
    	}

    	if (progressText!=null)
    	{
    		if (small)
    		{
    			progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textUnit*3/4);
    		} else
    		{
    			progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textUnit*3/2);
    		}
    	}
    }
    

    @Override
    public void setProgress(int progress)
	{
    	

    	// Zero only resets the memory; it is not drawn, because it equals the reset value. After a
    	// run that ended at 100, a new run's 100 is then drawn again.
    	if (progress==0) lastProgress=0;
    	// Only a changed value schedules a UI runnable, so repeated reports of the same percentage
    	// cost nothing.
    	if (progress!=lastProgress)
    	{
			final int value = progress;

			// If the fragment has detached, getActivity() returns null. The resulting exception is
			// swallowed here and the update is dropped.
			try
			{
		    	getActivity().runOnUiThread(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{	
		    			
		    			// The first value after setMode 3 or 4 replaces the indeterminate spinner
		    			// with the determinate ring.
		    			if (circularProgressBar.getVisibility()==View.VISIBLE)
		    			{
			    			progressCircle.setVisibility(View.VISIBLE);
			    			circularProgressBar.setVisibility(View.GONE);
		    			}
		    			progressCircle.a(value,50);
		    			// Example: a value of 42 is shown as "42%".
		    			progressText.setText(String.format("%d%%", value));				
		    		}
		    	});

			} catch (Exception e)
			{
				
			}
		}    
		
    	// Stored even when unchanged, so the next call compares against the latest report.
    	lastProgress = progress;
	}

    /**
     * In scan state 2, an active scan hides the scan menu item and shows the toolbar spinner. An
     * inactive scan does the reverse. Every other state hides both.
     */
    public void updateScanMenu(boolean active)
    {
    	final boolean activeCopy = active;
    	
    	getActivity().runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
			{
		    	MenuItem item = toolbar.getMenu().findItem(R.id.menu_bt_scan );
		    	if (transferState == 2 )
		    	{
		    		item.setVisible(!activeCopy);
		    	} else
		    	{
		    		item.setVisible(false);
		    	}

		    	toolbarProgress.setVisibility(transferState==2 && activeCopy ? View.VISIBLE : View.GONE);
			}
    	});

    }
    
    /**
     * The key joins model, serial and device key, so each computer keeps its own newest-dives
     * choice. startTransfer writes and bindTransferOptions reads the same key. parCustom is
     * accepted but not stored.
     */
    private void saveNewestDivesPref(boolean parChecked, boolean parCustom)
    {
    	// save for next time
		AppContext appContext = AppContext.getInstance();
		final DiveComputerSession session = appContext.session;
		if (session != null)
		{
	    	final SharedPreferences.Editor prefseditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
	    	String key1 = "data_newestdives_"+session.model+session.serial+session.getDeviceKey();
	    	prefseditor.putBoolean(key1, parChecked);
	    	prefseditor.commit();
		}
    }

    /**
     * Validates the session and its selected item and configures that item from the switches. It
     * then stores the preference and asks the host activity's handler to begin. Both the start
     * button and the scan paths call it; the scan paths pass parErase true.
     */
    private void startTransfer(boolean parChecked, boolean parCustom, boolean parErase)
    {
    	
    	AppContext appContext = AppContext.getInstance();
    	final DiveComputerSession session = appContext.session;
    	// Cleared first, so driver only holds the driver of the item chosen in this call.
    	driver = null;
    	if (session != null)
    	{
    		DiveItem selectedDiveItem = AppContext.getInstance().session.getDiveItem();
    		if (selectedDiveItem!=null)
    		{
    			// do not download newest dives only for isLogEnabled
    			selectedDiveItem.setNewestOnly( parChecked && !isLogEnabled() );
    			selectedDiveItem.setCustomOption( parCustom );
    			// Scan code after this call relies on this driver being a BluetoothDriver.
    			driver = selectedDiveItem.getDriver();
    		} else
    		{
            	Activity activity = getActivity();
            	final DiveCommonActivity commonActivity = (DiveCommonActivity) activity;

            	// With a session but no selected item, an error dialog is shown and the method
            	// returns before saving preferences or posting a message.
            	GeneralDlgFragment.newInstance(R.drawable.alert_dialog_icon, R.string.dlg_error, R.string.dlg_select_computer).show(commonActivity.getSupportFragmentManager(), "GenerateDlgFragment");

            	return;
    		}
    		// Without erase the session's device key is copied onto the item. With erase the
    		// record's downloadKey is emptied, so the start button will route this device through
    		// scanning again.
    		if (!parErase)
    		{
    			selectedDiveItem.setDeviceKey(AppContext.getInstance().session.getDeviceKey());
    		} else
    		{
    			// reset device key
    			appContext = AppContext.getInstance();
    			final DiveComputerSession session1 = appContext.session;
    			session1.computerRecord.downloadKey = "";
    		}
			// Same per-computer key that saveNewestDivesPref builds.
			final SharedPreferences.Editor prefseditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			String key1 = "data_newestdives_"+session.model+session.serial+session.getDeviceKey();
			prefseditor.putBoolean(key1, parChecked);
			prefseditor.commit();
       		final Message message =  new Message();
       		// request to start the transfer task
       		message.arg1 = 9711;
					
			// The host must be a DiveCommonActivity; any other activity makes this cast throw.
			final DiveCommonActivity callingActivity = (DiveCommonActivity) getActivity();

			callingActivity.messageHandler.sendMessage(message);
    	} else
    	{
        	// With no session at all, the user gets the same select-a-computer error.
        	Activity activity = getActivity();
        	final DiveCommonActivity commonActivity = (DiveCommonActivity) activity;

        	GeneralDlgFragment.newInstance(R.drawable.alert_dialog_icon, R.string.dlg_error, R.string.dlg_select_computer).show(commonActivity.getSupportFragmentManager(), "GenerateDlgFragment");
    	}
    }

    /**
	 * Binds transfer options to UI.
	 */

	private void bindTransferOptions(Context context, View view)
	{
		// Fills the header, toolbar subtitle, start button and both switches from the session's
		// selected DiveItem. It also assigns the newestDivesOnly and customOption fields, and uses
		// toolbar and startTransferButton, which onCreateView binds before calling it.
		TextView dlg_dc_text = (TextView) view.findViewById(R.id.dlg_dc_text);
	    TextView dlg_dc_desc = (TextView) view.findViewById(R.id.dlg_dc_desc);
	    final TextView dlg_dc_name = (TextView) view.findViewById(R.id.dlg_dc_text2);
	    ImageView image_dc = (ImageView) view.findViewById(R.id.dlg_dc_image);

	    newestDivesOnly = (SwitchCompat) view.findViewById(R.id.newest_dives_only);
	    final TextView newestDivesOnlyText = (TextView) view.findViewById(R.id.newest_dives_only_text);

	    customOption = (SwitchCompat) view.findViewById(R.id.custom_option);
	    final TextView customOptionText = (TextView) view.findViewById(R.id.custom_option_text);

	    // show/hide option by hidden button
	    
	    final TextView writingLogFiles = (TextView) view.findViewById(R.id.writing_log_files);
	    // The label appears right away if the five-tap count was already reached in an earlier
	    // dialog.
	    writingLogFiles.setVisibility(isLogEnabled() ? View.VISIBLE : View.GONE);

	    image_dc.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
				clickCount++;
				// The label is revealed exactly on the fifth tap; later taps only keep counting.
				if (clickCount==5)
				{
				    writingLogFiles.setVisibility(View.VISIBLE);
				}
			}
		});

		AppContext appContext = AppContext.getInstance();
	    final DiveComputerSession session = appContext.session;
	    
	    // With no session nothing below runs, and the controls keep their layout defaults.
	    if (session != null)
	    {
	    	// loads computerRecord
	    	if (AppContext.getInstance().session.computerRecord != null)
		    {
		    	// Selects the computer again from the stored vendor and product ids, so
		    	// getDiveItem matches the stored record.
		    	AppContext.getInstance().session.setComputer(AppContext.getInstance().session.computerRecord.vendorId,
		    										AppContext.getInstance().session.computerRecord.productId);
		    }
	    	
	    	final DiveItem selectedDiveItem = AppContext.getInstance().session.getDiveItem();
			 
            if (selectedDiveItem!=null)
            {
               	String model = AppContext.getInstance().session.getDisplayName();

               	dlg_dc_name.setText(TextUtils.expandTemplate(context.getText(R.string.dlg_download_in_logbook),model));
                dlg_dc_desc.setText(session.getDeviceKey());
                String subtitle = model + " ("+session.getDeviceKey()+")";
       	    	toolbar.setSubtitle(subtitle);

            	startTransferButton.setEnabled(true);
            	startTransferButton.setVisibility(View.VISIBLE);

            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            	
        	    // A newest-dives flag of -1 hides the switch and its label. The checked state
        	    // comes from the per-computer preference, which defaults to false.
        	    newestDivesOnly.setVisibility(selectedDiveItem.getNewestDivesFlag()==-1 ? View.GONE : View.VISIBLE);
        	    newestDivesOnlyText.setVisibility(selectedDiveItem.getNewestDivesFlag()==-1 ? View.GONE : View.VISIBLE);
        	    newestDivesOnly.setChecked(prefs.getBoolean("data_newestdives_"+session.model+session.serial+session.getDeviceKey(), false));
                
                customOption.setVisibility(selectedDiveItem.getCustomOptionFlag()==-1 ? View.GONE : View.VISIBLE);
                customOptionText.setVisibility(selectedDiveItem.getCustomOptionFlag()==-1 ? View.GONE : View.VISIBLE);
                // The custom switch starts checked only when its flag is 1. A flag of -1 hides it,
                // and any other value shows it unchecked.
                customOption.setChecked(selectedDiveItem.getCustomOptionFlag()==1);
                // A text resource of 0 means the item has no custom label, so the layout text is
                // kept.
                if (selectedDiveItem.getCustomOptionTextRes()!=0)
                {
                	customOptionText.setText(selectedDiveItem.getCustomOptionTextRes());
                }

                Resources res = ((Context) context).getResources();
                
                dlg_dc_text.setVisibility(View.VISIBLE);
                image_dc.setVisibility(View.VISIBLE);

                dlg_dc_text.setText(selectedDiveItem.getTitle());
                
                // The icon is looked up by the session's device key.
                Drawable img = res.getDrawable(AppContext.getInstance().computers.iconFor(session.getDeviceKey()));
                
                image_dc.setImageDrawable(img);
                
                
            } else
            {
		    	// With no item selected, the start controls, computer image and both switches are
		    	// hidden and a select prompt is shown.
		    	String model = AppContext.getInstance().session.getDisplayName();
		    	toolbar.setSubtitle(model);
		    	dlg_dc_name.setText(R.string.dlg_select_computer);
            	startTransferButton.setEnabled(false);
            	startTransferButton.setVisibility(View.GONE);
            	dlg_dc_text.setVisibility(View.GONE);
                image_dc.setVisibility(View.GONE);

                newestDivesOnly.setVisibility(View.GONE);
         	    newestDivesOnlyText.setVisibility(View.GONE);

         	    customOption.setVisibility(View.GONE);
         	    customOptionText.setVisibility(View.GONE);               
            }
 
	    }
	}
	
	/**
	 * Refresh transfer options
	 */
	
	private void refreshOptions(Context context, View view)
	{
		TextView dlg_dc_name = (TextView) view.findViewById(R.id.dlg_dc_text2);
		
		// Options are rebound only when a session exists.
		if (AppContext.getInstance().session != null)
		{
			bindTransferOptions(context, view);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
		if (spinnerCheckPending)
		{
		    if (prefs.getBoolean("data_dc_spinner_closed", false))
		    {
		    }
		}
		// The pending flag is cleared on every refresh, set or not.
		spinnerCheckPending = false;

	}

	// back navigation: close the dialog, return to the main view or cancel a running transfer
	
	public void goBack()
	{
		// Back from options (0) or the import list (5) closes the dialog. The model list (1)
		// returns to options. A running transfer (3) moves to cancel state 4. States 4, 6, 9 and
		// 10 ignore back, so back does nothing while a cancel is running.
		switch(transferState)
		{
			case 0:
			case 5:
		        driver = null;
		        dismiss();
		        break;
			case 1:
		        setMode(0);
		        break;
			case 2:
				
				// Leaving scan stops the spinner and passes -1 to connectTo before returning to
				// options.
				updateScanMenu(false);
				((BluetoothDriver)driver).connectTo(-1);
		        setMode(0);
				
		        break;
			case 3:
		    	// Entering state 4 makes setMode cancel the selected item's driver.
		    	setMode(4);
		    	break;
		    default:
		    	break;
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	         // set style and theme
	         setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_NoActionBar);
	         // setStyle takes effect only for a dialog created after it, so it must come before
	         // super.onCreateDialog.
	         Dialog dialog = super.onCreateDialog(savedInstanceState);
	         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	         return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		final Context context = getActivity();
		
	    final View view = inflater.inflate(R.layout.dlg_compdive, null);
	    
	    // Without the light theme the root gets a drawn background shape.
	    if (!AppConfig.getInstance().getSettings().lightTheme)
	    {
	    	view.setBackgroundResource(R.drawable._shape_background);
	    } 

	    expandableList=  (ExpandableListView) view.findViewById(android.R.id.list);
	    simpleList = (ListView) view.findViewById(R.id.simple_list);
	    noDivesText = (TextView) view.findViewById(R.id.no_dives_text);
        scrollView = view.findViewById(R.id.comp_scrollview);
		transferOptions = view.findViewById(R.id.transfer_options);
	    
		
		   final SwitchCompat newestDivesSwitch = (SwitchCompat) view.findViewById(R.id.newest_dives_only);
		    final TextView newestDivesOnlyText = (TextView) view.findViewById(R.id.newest_dives_only_text);

		    final SwitchCompat customOptionSwitch = (SwitchCompat) view.findViewById(R.id.custom_option);
		    final TextView customOptionText = (TextView) view.findViewById(R.id.custom_option_text);

		    // clicking the label toggles the switch stored in its tag
		    View.OnClickListener onClick= new View.OnClickListener() {
		        @Override
		        public void onClick(View v)
		        {
		            ((SwitchCompat)v.getTag()).setChecked(!((SwitchCompat)v.getTag()).isChecked());
		        }  
		    };
		    
		    // Each label's tag holds its switch, so one listener can toggle whichever switch
		    // belongs to the clicked label.
		    newestDivesOnlyText.setTag(newestDivesSwitch);
		    newestDivesOnlyText.setOnClickListener(onClick);
		    customOptionText.setTag(customOptionSwitch);
		    customOptionText.setOnClickListener(onClick);
		    
		Drawable drawable = getActivity().getResources().getDrawable(R.drawable._grp_indicator);
		
		 expandableList.setGroupIndicator(drawable);
		
		// A color resource is loaded as a drawable and used as a 1px divider for both lists.
		Drawable divider = ((Context) context).getResources().getDrawable(R.color.solid_grey);
		expandableList.setDivider(divider);
		expandableList.setChildDivider(divider);
		expandableList.setDividerHeight(1);
		
	    // setting list Adapter
	    final DiveGroupAdapter diveGroupAdapter = new DiveGroupAdapter(context);
	    
 
	    expandableList.setAdapter(diveGroupAdapter);
	    expandableList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    // Expanding one group collapses every other, so at most one group stays open.
	    expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
	    {
	        @Override
	        public void onGroupExpand(int groupPosition)
	        {
	            for (int i = 0; i < expandableList.getExpandableListAdapter().getGroupCount(); i++) {
	                // Collapse other rows except the one they just expanded.
	                if(i != groupPosition) {
	                	expandableList.collapseGroup(i);
	                }
	            }
	        }
	    });
	    
	    simpleList.setDivider(divider);
	    simpleList.setDividerHeight(1);
	    
	    // The device adapter is created here but attached to simpleList only when setMode enters
	    // scan state 2.
	    btDeviceAdapter = new DiveComputerListAdapter(getActivity());
	    simpleList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    
	    
		progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
		circularProgressBar = (ProgressBar) view.findViewById(R.id.circular_progress_bar);
		// Tints the indeterminate spinner with a fixed color using MULTIPLY.
		circularProgressBar
				.getIndeterminateDrawable()
				.setColorFilter((int) 0xff6694cc,
						PorterDuff.Mode.MULTIPLY);

		progressCircle = (CircularProgressBar) view.findViewById(R.id.circularProgressbar);
		progressInfo = (TextView) view.findViewById(R.id.progress_info);
		progressText = (TextView) view.findViewById(R.id.progress_text);

		int textSize = 18;
		// Converts 18dp to pixels; at density 2.0 this gives 36.
		textUnit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, context.getResources().getDisplayMetrics());	

    	// The small ring is used only when both the scan-on-start and light-theme settings are on.
    	applyProgressSize( AppConfig.getInstance().getSettings().scanOnStart && AppConfig.getInstance().getSettings().lightTheme );

    	lastProgress = 0;
    	
	   // Listview Group click listener
	    expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
	    {
	    	
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				// Maps the clicked group and child positions to a DiveItem in the computer
				// catalogue.
				DiveItem selectedItem = AppContext.getInstance().computers.diveAt(groupPosition, childPosition);
				
				// A Bluetooth driver needs the BLE system feature. Without it an error is shown
				// and the view stays on the model list.
				if (selectedItem!=null && selectedItem.getDriver().requiresBluetooth() && 
					 !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
				{
		    		Activity activity = getActivity();
		    		final DiveCommonActivity comActivity = (DiveCommonActivity) activity;

		    		GeneralDlgFragment.newInstance(R.drawable.alert_dialog_icon, R.string.dlg_error, R.string.dlg_android_4_3_required).show(comActivity.getSupportFragmentManager(), "GenerateDlgFragment");						

				} else
				{
					if (AppContext.getInstance().session!=null)
					{
						
						// Selects the chosen model and empties its downloadKey, so Bluetooth and
						// USB models go through scanning before the first download.
						AppContext.getInstance().session.select(AppContext.getInstance().computers.groupKeyAt(groupPosition),AppContext.getInstance().computers.diveKeyAt(groupPosition, childPosition),true);
						AppContext.getInstance().session.computerRecord.downloadKey = "";

						FenveTixManager.getInstance().addSession(AppContext.getInstance().session);

					    // The contains check keeps the record from being added to the store twice.
					    if (!AppContext.getInstance().store.contains(AppContext.getInstance().session.computerRecord))
					    {
					    	AppContext.getInstance().store.add(AppContext.getInstance().session.computerRecord);
					    }

						AppContext.getInstance().refreshDives();
						
						if ( AppConfig.getInstance().getSettings().getSession()!=null)
						{
							// Any session held in the settings is disconnected and the logbook
							// flushed before the new computer is used.
							AppConfig.getInstance().getSettings().getSession().disconnect();
						}
						
						AppConfig.getInstance().getSettings().logbook.flush();

					}
						
					// Returns to options and rebinds them so the header shows the new selection.
					setMode(0);						
					refreshOptions(getActivity(),view);
					
				}
	            // Returning true consumes the click whichever branch ran.
	            return true;
			}
	    });
	    
	    startTransferButton = (Button) view.findViewById(R.id.but_start_transfer);
	    if (startTransferButton != null)
	    {
	    	startTransferButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	DiveItem selectedDiveItem = null;
	        	if (AppContext.getInstance().session!=null)
	        	{
	        		selectedDiveItem = AppContext.getInstance().session.getDiveItem();
	        	}
	        				        	
	        	// In the import list the button reads as import, and state 6 hands the chosen
	        	// dives to showLogbookDialog.
	        	if (transferState==5)
	        	{
	        		setMode(6);

	        	} else
	        	{
	        		// restart finished device
	        		if (selectedDiveItem!=null && (selectedDiveItem.getDriver().requiresBluetooth() || selectedDiveItem.getDriver().requiresUsb()) )
	        		{
	        			// A Bluetooth or USB item with a null or empty downloadKey has no known
	        			// device yet, so it goes to scan state 2 instead of downloading.
	        			if (AppContext.getInstance().session.computerRecord.downloadKey==null ||
	        				AppContext.getInstance().session.computerRecord.downloadKey.equals(""))
	        			{
	        				setMode(2);	
	        				return;
	        			} 
	        		}
				    // The progress view is shown before startTransfer posts the start message, so
				    // it is visible when the first updates arrive.
				    setMode(3);
				    startTransfer(newestDivesSwitch.isChecked(), customOptionSwitch.isChecked(), false);
	        	}
	        }
	    });
	    }

	    btScanButton = (Button) view.findViewById(R.id.but_bt_scan);
	    if (btScanButton != null)
	    {
	    	btScanButton.setOnClickListener(new View.OnClickListener()
	    	{
	        @Override
	        public void onClick(View v) {
	        	// Entering state 2 itself prepares the driver and begins scanning.
	        	setMode(2);
	        }
	    });
	    }
	    
	    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
	    toolbarProgress = (ProgressBar) view.findViewById(R.id.toolbar_progress);
	    // Tints the toolbar spinner white with MULTIPLY.
	    toolbarProgress.getIndeterminateDrawable().setColorFilter((int) 0xffffffff,
	    		PorterDuff.Mode.MULTIPLY);
	   
	    
	    if (toolbar != null)
	    {

	    	toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_toolbar);
	    	
	        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
                
	            	goBack();
	            	
	            }
	        });
	        
	        // setMode looks up these menu items, so the menu must be inflated before its first
	        // call.
	        toolbar.inflateMenu(R.menu.dlg_transfer_menu);
	               
	        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override

	            public boolean onMenuItemClick(MenuItem item)
                {
                    int id = item.getItemId();
                    
                    switch (id)
                    {
                    case R.id.menu_divecomputers:
                    	
                        setMode(1);
	                    
	                    return true;
                    case R.id.menu_bt_scan:
                    	
                    	// A rescan clears the old device list. startTransfer with erase then loads
                    	// the driver, and startScan runs on it as a BluetoothDriver.
                    	btDeviceAdapter.clear();
	                    startTransfer(newestDivesSwitch.isChecked(), customOptionSwitch.isChecked(), true);
                    	((BluetoothDriver) driver).startScan();
	                    return true;
                    case R.id.menu_import_selall:
	                    
                	    // The new selection is the inverse of the first dive's current state. A
                	    // list whose first dive is selected therefore ends fully unselected. With
                	    // no dives, the stored flag is simply flipped.
                	    DiveItem importDives = AppContext.getInstance().session.getDiveItem();
               	    																					        	    
                	    if (importDives.getDives()!=null && importDives.getDives().size()>0)
                	    {
                	    	allSelected = !importDives.getDive(0).selected;
                	    } else
                	    {
                	    	allSelected = !allSelected;
                	    }
                	    
            	    	for(int i=0;importDives.getDives()!=null && i<importDives.getDives().size();i++)
            	    	{
            	    		importDives.getDive(i).selected = allSelected;
            	    	}
            	    	((BaseAdapter) simpleList.getAdapter()).notifyDataSetChanged();
	                    return true;
                    }
                    
                    // Menu clicks are consumed even when the item id is not matched.
                    return true;
                }
            });
	    }
	    
	  	
	    // Options are bound from the current session before the first setMode(0), which also shows
	    // or hides the start and scan buttons.
	    refreshOptions(getActivity(), view);	 
	    
	  	driver = null;
	    setMode(0);

	    return view;
   }

	/**
	 * The only place that changes transferState apart from forceDismiss and onCreate. It touches
	 * views and the menu directly, so it must run on the UI thread after onCreateView.
	 */
	private void setMode(int state)
	{
    	transferState = state;
	    // Each of the three menu items shows in a single state: model list in 0, scan in 2 and
	    // select-all in 5.
	    MenuItem item = toolbar.getMenu().findItem(R.id.menu_divecomputers );
    	item.setVisible(transferState==0);
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	

	    item = toolbar.getMenu().findItem(R.id.menu_bt_scan );
    	item.setVisible(transferState==2);
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    	item = toolbar.getMenu().findItem(R.id.menu_import_selall );
    	item.setVisible(transferState==5 );
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
    	// Only scan state 2 may keep the toolbar spinner; updateScanMenu controls it there.
    	if (transferState != 2) toolbarProgress.setVisibility(View.GONE);
	    
    	expandableList.setVisibility(transferState==1 ? View.VISIBLE : View.GONE);
        
    	simpleList.setVisibility(transferState==2 || transferState == 5 ? View.VISIBLE : View.GONE);
        
    	if (transferState != 5) noDivesText.setVisibility(View.GONE);
    	
    	// Places the group indicator near the right edge using a local 4dp unit. Example with
    	// toolbar width 1080 at density 3 (4dp is 12px): the bounds run from 960 to 1068. The
    	// relative setter exists only from API 18 on.
    	if ( expandableList.getVisibility() == View.VISIBLE)
    	{
    		int textSize = 4;
    		int textUnit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getActivity().getResources().getDisplayMetrics());	
    		int toolbarWidth = toolbar.getWidth();
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) 
    		{
    			expandableList.setIndicatorBounds(toolbarWidth-textUnit*10, toolbarWidth-textUnit);
    		} else 
    		{
    			expandableList.setIndicatorBoundsRelative(toolbarWidth-textUnit*10, toolbarWidth-textUnit);
    		}
    	}
    	
    	scrollView.setVisibility(transferState==0 ? View.VISIBLE : View.GONE);
    	transferOptions.setVisibility(transferState==0 ? View.VISIBLE : View.GONE);
    	
    	DiveItem selectedDiveItem = null;
    	boolean showLogbook = false;

		AppContext appContext = AppContext.getInstance();
	    final DiveComputerSession session = appContext.session;
    	if (session!=null)
    	{
    		selectedDiveItem = AppContext.getInstance().session.getDiveItem();
    		if ( (appContext.session.computerRecord != null)    		
    			&& (AppFlags.getInstance().hasCapability(AppContext.getInstance().session.computerRecord.vendorId, 0, 0, 0)))
    		{
    			showLogbook = true;
    		}
	    }

    	// The scan button appears only on the options view with a Bluetooth or USB item selected.
    	btScanButton.setVisibility( (transferState==0) && (selectedDiveItem!=null) && (selectedDiveItem.getDriver().requiresBluetooth() || (selectedDiveItem.getDriver().requiresUsb())) ? View.VISIBLE : View.GONE);


    	
    	// The start button shows on options with an item selected, and in the import list. State 5
    	// hides it again when there are no dives.
    	startTransferButton.setVisibility( 
    			( (transferState==0) && (selectedDiveItem!=null)) || transferState==5?
    					View.VISIBLE : View.GONE);
    	// On options the label depends on the vendor capability check (start or test). In any
    	// other state it reads as import.
    	startTransferButton.setText(transferState==0 ? (showLogbook ? R.string.start_transfer : R.string.test_transfer) : R.string.dlg_import );

    	// The progress layout covers connect and download (3), cancel (4), import (6) and test
    	// (10).
    	progressLayout.setVisibility(transferState==3 || transferState==4 || transferState==6|| transferState==10 ? View.VISIBLE : View.GONE);
    	
	    switch(transferState)
	    {
		    case 0:
		    	
		    	toolbar.setTitle(R.string.menu_usbdownload);
		    	toolbarProgress.setVisibility(View.GONE);

		        break;
		    case 1:
		    	 

		    	toolbar.setTitle(R.string.toolbar_title_dc_model);
		    	
		        break;
		    case 2:
		    	
		    	toolbar.setTitle("Bluetooth");
		    	
		    	simpleList.setAdapter(btDeviceAdapter);

		    	simpleList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{						

						// A device is connected only when the adapter accepts the selected
						// position. The scan menu then stops and the view moves to state 3.
						if (btDeviceAdapter.select(position))
						{
							updateScanMenu(false);
							((BluetoothDriver)driver).connectTo(position);
		    				setMode(3);
						}
					}
				});
		    	// empty download key to initiate a new transfer
			    AppContext.getInstance().session.computerRecord.downloadKey = "";

				// The scan spinner turns on, and startTransfer with erase loads the driver and
				// posts the start message.
				updateScanMenu(true);
             	startTransfer(newestDivesOnly.isChecked(), customOption.isChecked(), true);
	        	
		        break;
		    case 3:
		    	
		    	toolbar.setTitle(R.string.toolbar_title_transferring);
		    	setProgressInfoRes(R.string.toolbar_title_connecting);
		    	// The percentage is cleared and the spinner shown until the first setProgress call
		    	// brings in the ring.
		    	progressText.setText("");
		    	
    			progressCircle.setVisibility(View.GONE);
    			circularProgressBar.setVisibility(View.VISIBLE);
		    	break;
		    case 4:
		    	
		    	toolbar.setTitle(R.string.toolbar_title_stoptransferring);
		    	setProgressInfoRes(R.string.toolbar_title_stoptransferring);
		    	progressText.setText("");
		    	
    			progressCircle.setVisibility(View.GONE);
    			circularProgressBar.setVisibility(View.VISIBLE);

		    	appContext = AppContext.getInstance();
			    final DiveComputerSession session2 = appContext.session;

			    if (session2!=null)
			    {
			    	DiveItem stopphase_selecteditem = session2.getDiveItem();
				    if (stopphase_selecteditem!=null)
				    {
				    	// Cancelling goes through the driver of the session's current item. The
				    	// state stays 4 until resetTransfer or another setMode call.
				    	stopphase_selecteditem.getDriver().cancel();
				    }
			    }
		    	
		    	break;
		    case 5:
		    	
		    	// Every new import list starts as all selected for the select-all toggle.
		    	allSelected = true;

		    	if  (AppContext.getInstance().session!=null)
			    {
			    	DiveItem importDives = AppContext.getInstance().session.getDiveItem();
				    if  (importDives.getDives() != null)
				    {	
				    	int count = importDives.getDives().size(); 
				    	    			
						final DiveImportAdapter importAdapter = new DiveImportAdapter(getActivity(), importDives.getDives());
						simpleList.setAdapter(importAdapter);
						
						simpleList.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id)
							{						
		               	    	final CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);
		               	    	if (check != null)
		               	    	{
		               	    		Object tag = check.getTag();
		                    	  
					            	if (tag instanceof GalmeDexTag)
					            	{
					                    final GalmeDexTag listTag = ((GalmeDexTag)tag);
					                    
					                    // A checked row with import flag 4 is moved to flag 8 with
					                    // its id and region cleared, and the adapter redraws
					                    // without toggling the box. Any other row toggles its
					                    // checkbox and copies the result into the tag's selected
					                    // field.
					                    if (listTag.importFlag == 4 && check.isChecked() )
					                    {
					                    	listTag.importFlag = 8;
					                    	((GalmeDexTag)tag).id = 0;
					                    	((GalmeDexTag)tag).region = null;
					                    	importAdapter.refresh();
					                    	
					                    } else
					                    {
					                    	check.setChecked(!check.isChecked());                    				                    
						                	((GalmeDexTag)tag).selected = check.isChecked();
					                    }
					                    
					            	}
		               	    	}
							}
						});

						startTransferButton.setVisibility( count>0 ? View.VISIBLE : View.GONE );

			        	// The dive count fills the template; for example 3 gives the template text
			        	// with "3".
			        	String DisplayCountDetails = Integer.valueOf(count).toString();

						final CharSequence text_new_dives = TextUtils.expandTemplate(getActivity().getText(R.string.dlg_list_new_dive_details),DisplayCountDetails);
						
						noDivesText.setVisibility( count == 0 ? View.VISIBLE : View.GONE);
						
						// With no dives the text goes into the empty-list label and the title
						// falls back to the download title. Otherwise the count text becomes the
						// title.
						if ( (count==0) )
						{
							noDivesText.setText(text_new_dives.toString());
					    	toolbar.setTitle(R.string.menu_usbdownload);
						} else
						{
							toolbar.setTitle(text_new_dives.toString());
						}
	        		}
			    }
		        break;
		    case 6:
		    	// Import runs through showLogbookDialog and a DiveSyncTask.
		    	showLogbookDialog();
		        break;
		    case 10:
		    	
		    	toolbar.setTitle("TEST");
		        
		        // The test mode calls setProgress eleven times, from 0 to 100 in steps of 10,
		        // sleeping one second between calls on the caller's thread. The 0 step only resets
		        // lastProgress.
		        for (int j = 0; j<=100; j += 10)
		        {
		        	setProgress(j);
		        	try
		        	{
			            Thread.sleep(1000);
		        	} catch (Exception e)
		        	{
		        		// ignore exception
		        	}
		        }
		        break;
	    }	    
	}
	
    /**
     * Requires a session with a record and a selected item. When the vendor lacks the capability
     * and dives are pending, the item prepares its import first; then a DiveSyncTask is started
     * for the host activity.
     */
    private void showLogbookDialog()
    {
   	  DiveItem selectedDiveItem = AppContext.getInstance().session.getDiveItem();

   	  if (!AppFlags.getInstance().hasCapability(AppContext.getInstance().session.computerRecord.vendorId,0,0,0)  && (AppContext.getInstance().pendingDives.count()!=0))
      {
      	selectedDiveItem.prepareImport();
                	
      }
      
		Activity activity = getActivity();
    	final DiveCommonActivity comActivity = (DiveCommonActivity) activity;

		new DiveSyncTask(comActivity).start();

    }

	/**
	 * Clears the cancelled flag so the next transfer does not start out as cancelled, then returns
	 * to options.
	 */
	public void resetTransfer()
	{
	   
    	AppContext appContext = AppContext.getInstance();
    	final DiveComputerSession session = appContext.session;
    	if (session!=null)
    	{
    		DiveItem selectedDiveItem = AppContext.getInstance().session.getDiveItem();
    		if (selectedDiveItem!=null)
    		{
    			selectedDiveItem.setCancelled(false);
    		}
    	}
        setMode(0);	

	}
	
	@Override
	public void onStart()
	{  
        super.onStart();

        getDialog();

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every newly created fragment starts in the options state.
		transferState = 0;
	}
	
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		// The switch state is saved only if onCreateView bound the switches.
		if (newestDivesOnly != null && customOption != null)
		{
			saveNewestDivesPref(newestDivesOnly.isChecked(), customOption.isChecked());
		}
		super.onDestroy();
	}


	
}
