/*
 * Runs the dialog that downloads dives from a dive computer and imports them, driven by an integer
 * `state` that `setMode` switches between home (0), model selection (1), Bluetooth scan list (2),
 * transfer progress (3), cancelling (4), import list (5), import start (6), cancelled (9) and a
 * progress test (10). `onCreateView` finds the views and wires every listener, then calls
 * `setupViews` and `setMode(0)`. `setMode` must only run after that, because it dereferences the
 * toolbar, lists and buttons. The selected computer is read through
 * `LogbookState.getInstance().selectedDiver.getSite2()`, and `startTransfer` keeps its connection
 * in `transferSession`. Progress arrives through `onProgress`, and the info-text setters move
 * every view update onto the UI thread, so workers may call them.
 */
package app.dialogs;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.CircularProgressBar;

import app.dive.DiveConnectTask;
import app.dive.DiveDatabase;
import app.dive.DiveRecord;
import app.dive.DiveRecord2;
import app.dive.LogbookState;
import app.dive.ProgressListener;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.dive.computers.DiveComputerInterface;
import device.transport.DeviceHandle;
import device.transport.SerialDriver;
import app.alvezo.DateTime;

/**
 * Implements `ProgressListener` so a running transfer can report its percentage through
 * `onProgress`.
 */
public class TransferDialog extends DialogFragment implements ProgressListener
{
	/**
	 * Shared by every instance: a long press on the computer image sets it to 5, and `isUnlocked`
	 * then shows the writing-log text the next time `bindComputerInfo` runs.
	 */
	public static int unlockLevel = 0;
	
	public ExpandableListView diveComputerList;
	public Button scanButton;
	public Button startButton;
	/**
	 * Holds the current dialog state as set by `setMode`; `goBack`, `updateMenuVisibility` and the
	 * start button all branch on it, and `cancelTransfer` sets 9 directly.
	 */
	public int state = 0;
	/**
	 * Holds the last percentage passed to `onProgress`, so repeated values skip the UI update.
	 */
	public int progress = 0;

	public ListView newDivesList;

	public Toolbar toolbar;
	public View scrollView;
	public View transferOptionsView;

	public RelativeLayout progressLayout;
	public TextView progressText;
	public TextView progressInfo;
	public ProgressBar circularProgress;
	public CircularProgressBar circularProgressBar;
	public int strokeWidth;
	/**
	 * Set true only inside `onAnimationEnd` of the listener built in the constructor.
	 */
	public boolean animationDone;
	
	public TextView noDivesText;
	public boolean selectAll = true;
	/**
	 * These two fields are assigned only in `bindComputerInfo`, which runs only when a diver is
	 * selected; `onDestroy` therefore checks both for null before saving.
	 */
	public SwitchCompat newestOnlySwitch;
	public SwitchCompat customOptionSwitch;
	/**
	 * Holds the connection of the selected computer, taken in `startTransfer`; the scan paths cast
	 * it to `DeviceHandle` to pick or reset a device, and it is cleared to null before dismissing.
	 */
	public SerialDriver transferSession = null;
	
	public TransferDialog() {
		// listener for the progress animation, created but not attached
		new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
				Log.i("anim","end");
				animationDone = true;
			}

			@Override
			public void onAnimationStart(Animator animator) {
				Log.i("anim","start");
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		};
	}
	
	/**
	 * Posts to the UI thread so background code can change the status text; it needs the fragment
	 * to still have an activity.
	 */
	public void setProgressInfoRes(final int textRes) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				progressInfo.setText(getActivity().getResources().getText(textRes));
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh fragment always starts in the home state.
		state = 0;

	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	// The style is set before `super.onCreateDialog` so the frameless, no-action-bar theme
    	// applies to the dialog being built.
    	setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_NoActionBar);
    	Dialog dlg = super.onCreateDialog(savedInstanceState);
    	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

    	return dlg;
    }	
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final Context context = getActivity();

		// Inflated without a parent; the dialog window supplies the layout container.
		final View view = inflater.inflate(R.layout.dlg_compdive, null);
		// On narrow screens the root gets a shaped background.
		if (ScreenNavigator.getInstance().getScreen().isNarrow) {
			view.setBackgroundResource(R.drawable._shape_background);
		}

		this.diveComputerList = (ExpandableListView)view.findViewById(android.R.id.list);
		this.newDivesList = (ListView)view.findViewById(R.id.simple_list);
		this.noDivesText = (TextView)view.findViewById(R.id.no_dives_text);
		
		this.scrollView = view.findViewById(R.id.comp_scrollview);
		this.transferOptionsView = view.findViewById(R.id.transfer_options);
		
		final SwitchCompat newestOnlySwitch=(SwitchCompat)view.findViewById(R.id.newest_dives_only);
		final TextView newestOnlyText=(TextView)view.findViewById(R.id.newest_dives_only_text);
		final SwitchCompat customOptionSwitch=(SwitchCompat)view.findViewById(R.id.custom_option);
		final TextView customOptionText=(TextView)view.findViewById(R.id.custom_option_text);
		
		// Tapping a label flips the switch stored in its tag, so the text beside each switch acts
		// as part of its touch target.
		View.OnClickListener l1 = new View.OnClickListener() {
		    public void onClick(View v) {
		    	SwitchCompat sw = (SwitchCompat)v.getTag();
		    	sw.setChecked(!sw.isChecked());
		    }
		};
		
		newestOnlyText.setTag(newestOnlySwitch);
		newestOnlyText.setOnClickListener(l1);
		
		customOptionText.setTag(customOptionSwitch);
		customOptionText.setOnClickListener(l1);
				
		// setup the expandable list view
		Drawable indicator = getActivity().getResources().getDrawable(R.drawable._grp_indicator);
		this.diveComputerList.setGroupIndicator(indicator);

        Drawable listDivider=context.getResources().getDrawable(R.color.solid_grey);
		
		this.diveComputerList.setDivider(listDivider);
		this.diveComputerList.setChildDivider(listDivider);
		this.diveComputerList.setDividerHeight(1);
		DeviceListAdapter2 adapter = new DeviceListAdapter2(context);
		this.diveComputerList.setAdapter(adapter);
		this.diveComputerList.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
		// Keeps a single group open. For example, with three groups, expanding group 1 collapses
		// groups 0 and 2.
		this.diveComputerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				// only allow one group to be expanded at any time
				for (int i = 0; i < diveComputerList.getExpandableListAdapter().getGroupCount(); i++) {
					if (i != groupPosition) {
						diveComputerList.collapseGroup(i);
					}
				}
			}
		});
		
		// setup list view for importing new dives
		this.newDivesList.setDivider(listDivider);
		this.newDivesList.setDividerHeight(1);
		// This adapter for found Bluetooth devices is attached to `newDivesList` only when
		// `setMode(2)` runs; in state 5 the same list shows a `DiveImportAdapter` instead.
		this.computerAdapter = new DeviceListAdapter(getActivity());
		this.newDivesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// setup progress bars
		this.progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);

		this.circularProgress = (ProgressBar) view.findViewById(R.id.circular_progress_bar);
		// Tints the indeterminate spinner through a multiply colour filter.
		this.circularProgress.getIndeterminateDrawable().setColorFilter(-10054452, PorterDuff.Mode.MULTIPLY);

		this.circularProgressBar = (CircularProgressBar) view.findViewById(R.id.circularProgressbar);

		this.progressInfo = (TextView) view.findViewById(R.id.progress_info);
		this.progressText = (TextView) view.findViewById(R.id.progress_text);
		// Converts 18 dp to pixels for the ring stroke. For example, at density 2.0 this gives 36
		// px.
		this.strokeWidth = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics() );
		// The smaller stroke is used only for a two-pane layout that is not narrow.
		this.updateProgressSize(ScreenNavigator.getInstance().getScreen().isTwoPane() && !ScreenNavigator.getInstance().getScreen().isNarrow);
		this.progress = 0;

		// Picking a model first rejects connections that are pending on a device without Bluetooth
		// LE, showing an error and consuming the click. Otherwise it writes the group and child
		// model names into the selected diver, saves it, makes sure its site is in the equipment
		// list, refreshes the dependent views, and returns to the home state with rebound views.
		this.diveComputerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
				final DiveComputerInterface computer = LogbookState.getInstance().cache.getParser(groupPosition, childPosition);

				// save selected value
				if (computer != null) {
					if (computer.getConnection().isPending()) {
						if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							FragmentManager fm = ((DiveCommonActivity)getActivity()).getSupportFragmentManager();
							InfoDialogFragment.newInstance(R.drawable.ic_dialog_alert_holo_light, R.string.dlg_error,
									R.string.dlg_android_4_3_required).show(fm, "GenerateDlgFragment");
							return true;
						}
					}
				}

				if (LogbookState.getInstance().selectedDiver != null) {
					LogbookState.getInstance().selectedDiver.setName(LogbookState.getInstance().cache.getModelName(groupPosition), LogbookState.getInstance().cache.getModelNameAt(groupPosition, childPosition), true);
					// Clearing the stored address means a later start on a pending or aborted
					// connection goes to the scan state (2) instead of transferring directly.
					LogbookState.getInstance().selectedDiver.site.deviceAddress = "";

					DiveDatabase.getInstance().saveDiver(LogbookState.getInstance().selectedDiver);

					// The `contains` check prevents the same site from being added twice.
					if (!LogbookState.getInstance().equipmentList.contains(LogbookState.getInstance().selectedDiver.site)) {
						LogbookState.getInstance().equipmentList.add(LogbookState.getInstance().selectedDiver.site);
					}

					LogbookState.getInstance().notifyEquipmentChanged();
					if (ScreenNavigator.getInstance().getScreen().getEquipmentFragment() != null) {
						ScreenNavigator.getInstance().getScreen().getEquipmentFragment().notifyAdapterChanged();
					}
					LogbookState.getInstance().updateTitle();

				}
				setMode(0);
				setupViews(getActivity(), view);
				return true;
			}
		});
		
		// start transfer button 
		this.startButton = (Button) view.findViewById(R.id.but_start_transfer);
		if (this.startButton!=null) {
		    this.startButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
			    	// get selected value from computerlist
			    	DiveComputerInterface computer = null;
			    	if (LogbookState.getInstance().selectedDiver != null) {
			    		computer = LogbookState.getInstance().selectedDiver.getSite2();
			    	}
			    	    
			    	
			    	
					// On the import list (state 5) the button starts the import (6); otherwise it
					// starts a transfer (3), downgraded to a scan (2) when the connection is
					// pending or aborted and no device address is stored. For example, a pending
					// connection with address "" gives mode 2.
					int mode = state==5 ? 6 : 3;
			    	if (mode==3) {
				    	if (computer!=null)
				    	{
				    		if (computer.getConnection().isPending() || computer.getConnection().isAborted())
				    			if (LogbookState.getInstance().selectedDiver.site.deviceAddress == null) {
				    				mode = 2;
				    			}
				    			else if (LogbookState.getInstance().selectedDiver.site.deviceAddress.equals("")) {
				    				mode = 2;
				    			}
				    	}
			    	}

					setMode(mode);
					// Only mode 3 starts the transfer here; modes 2 and 6 do their work inside
					// `setMode`.
					if (mode==3) {
						startTransfer(newestOnlySwitch.isChecked(), customOptionSwitch.isChecked(), false);
					}
				}
		    });
		}
		
		// ble scan button
		this.scanButton = (Button) view.findViewById(R.id.but_bt_scan);
		if (this.scanButton!=null) {
			this.scanButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					setMode(2);
				}
			});
		}

		
		this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		this.toolbarProgress =  (ProgressBar) view.findViewById(R.id.toolbar_progress);
		// Tints the small toolbar spinner white.
		this.toolbarProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		
		if (this.toolbar!=null) {
			this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_toolbar);
			this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBack();
				}
			});

			this.toolbar.inflateMenu(R.menu.dlg_transfer_menu);
			this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					switch(item.getItemId()) {
					case R.id.menu_divecomputers:
						setMode(1);
						break;
					// Rescans: the device list is emptied, `startTransfer` is called in scanning
					// mode so `transferSession` is re-fetched, and then the session is reset.
					case R.id.menu_bt_scan:
						computerAdapter.clear();
						startTransfer(newestOnlySwitch.isChecked(), customOptionSwitch.isChecked(), true);
						((DeviceHandle)transferSession).reset();
						break;
		            // Toggles every dive's selection to the opposite of the first dive's current
		            // flag. For example, if dive 0 is selected, all dives become deselected. With
		            // no dives, only the `selectAll` field flips.
		            case R.id.menu_import_selall:
		                DiveComputerInterface computer = LogbookState.getInstance().selectedDiver.getSite2();

		                if (computer.getDives() != null && computer.getDives().size() > 0) {
		                	selectAll = !computer.getDive(0).selected;
		                }
		                else selectAll = !selectAll;

		                int i = 0;
		                while (computer.getDives()!=null && i < computer.getDives().size()) {
		                	computer.getDive(i).selected = selectAll;
		                	i++;
		                }
		                ((BaseAdapter)newDivesList.getAdapter()).notifyDataSetChanged();
		            	
		                break;
					}
					return true;
				}
			});
		}
		
		setupViews(getActivity(), view);
		
		transferSession = null;
		
		setMode(0);

		
		return view;
	}
	
	@Override
	public void onDestroy(){
		
		// The switches are saved only if `bindComputerInfo` has bound them.
		if (newestOnlySwitch != null && customOptionSwitch != null) {
			saveDivePreferences(newestOnlySwitch.isChecked(), customOptionSwitch.isChecked());
		}
		super.onDestroy();
		// Runs after the superclass teardown so the navigator refreshes its buttons once the
		// dialog is gone.
		ScreenNavigator.getInstance().updateButtons();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ScreenNavigator.getInstance().updateButtons();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        getDialog();
	}
		
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns true once `unlockLevel` reaches 5, which only the long press in `bindComputerInfo`
	 * does.
	 */
	static public boolean isUnlocked()
	{
		return unlockLevel >= 5;
	}

	public DeviceListAdapter computerAdapter;
	public ProgressBar toolbarProgress;

	public boolean spinnerClosed = false;
	/**
	 * Here `enabled` means a scan is running. In state 2 the scan menu item shows only while idle
	 * and the toolbar spinner only while scanning; in every other state both are hidden.
	 */
	public void updateMenuVisibility(final boolean enabled)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				MenuItem item;
				item = toolbar.getMenu().findItem(R.id.menu_bt_scan);
				if (state == 2)
					item.setVisible(!enabled);
				else
					item.setVisible(false);
				
				toolbarProgress.setVisibility(state==2 && enabled ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	public DeviceListAdapter getComputerAdapter()
	{
		return this.computerAdapter;
	}

	/**
	 * Back goes one step per state: home and the import list dismiss the dialog, model selection
	 * returns home, a scan is stopped by setting the session mode to -1 and then returns home, and
	 * a running transfer moves to the cancelling state. States 4, 6, 9 and 10 ignore back.
	 */
	public void goBack()
	{
		switch(state)
	    {
	      case 0: 
	        this.transferSession = null;
	        dismiss();
	        break;
	      case 1:
	    	  setMode(0);
	    	  break;
	      case 2:
	    	  updateMenuVisibility(false);
	    	  ((DeviceHandle)this.transferSession).setMode(-1);
	    	  setMode(0);
	    	  break;
	      case 3: 
	    	  setMode(4);
	    	  break;
	      case 5: 
	    	  this.transferSession = null;
	    	  this.dismiss();
	    	  break;
	    }
	}
	
	public void showImportList()
	{
	  setMode(5);
	}
	
	/**
	 * When the feature check on the site notes fails and `galmeDex` already holds dives, the
	 * computer restricts the import before the connect task thread starts.
	 */
	public final void startImport()
	{
	    DiveComputerInterface computer = LogbookState.getInstance().selectedDiver.getSite2();
	    
	    // feature not available and dives listed: restrict the import
        if (!PurchaseManager.getInstance().checkFeature(LogbookState.getInstance().selectedDiver.site.notes, 0, 0, 0)
        		&& LogbookState.getInstance().galmeDex.getDiveCount() != 0)
        {
        	computer.restrictImport();
	    }

		new DiveConnectTask((DiveCommonActivity) getActivity()).startThread();
	}
	
	public void showHome()
	{
		setMode(0);
	}
	
	@Override
	public void onProgress(final int value)
	{
		 if (value==0)
	          progress = 0;
	        
	        if (value != progress)
	        	try {
	        // The first update of a run swaps the indeterminate spinner for the percentage ring.
	        // Any exception, such as `getActivity()` returning null after detach, is swallowed,
	        // and `progress` is still updated.
	        getActivity().runOnUiThread(new Runnable() { 
	            public void run() {
	            	
	            	if (circularProgress.getVisibility() == View.VISIBLE) {
	            		circularProgressBar.setVisibility(View.VISIBLE);
	            		circularProgress.setVisibility(View.GONE);
	            	}
	            	
	                circularProgressBar.setProgressWithAnimation(value, 50);
	                // Shows the value with a percent sign, for example 40 becomes "40%".
	                progressText.setText(String.format("%d%%", value));
	            }
	        });}
	        catch (Exception e) {}
	        progress = value;
	}

	/**
	 * Every state change goes through here. It stores the state, shows each menu item only in its
	 * own state, shows the matching views, and for states 2, 4, 5, 6 and 10 also starts the work
	 * of that state.
	 */
	public final void setMode(int mode)
	{
	    this.state = mode;
	    
	    MenuItem item;
	    item = this.toolbar.getMenu().findItem(R.id.menu_divecomputers);
	    item.setVisible(this.state==0);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    item = this.toolbar.getMenu().findItem(R.id.menu_bt_scan);
	    item.setVisible(this.state==2);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    item = this.toolbar.getMenu().findItem(R.id.menu_import_selall);
	    item.setVisible(this.state==5);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    // The toolbar spinner belongs to the scan state only.
	    if (this.state!=2)
	    	this.toolbarProgress.setVisibility(View.GONE);
	    
	    this.diveComputerList.setVisibility(this.state==1 ? View.VISIBLE : View.GONE);
	    this.newDivesList.setVisibility(this.state==2 || this.state==5 ? View.VISIBLE : View.GONE);
	    // The no-dives text is managed only by state 5, which sets its visibility itself.
	    if (this.state!=5)
	    	this.noDivesText.setVisibility(View.GONE);
	    
		// Places the group indicator near the right edge using the toolbar width. For example, if
		// 4 dp is 8 px and the toolbar is 1080 px wide, the bounds are 1000 to 1072.
		if (this.diveComputerList.getVisibility()==View.VISIBLE) {
			int width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
			
		       int w = toolbar.getWidth();
			
		    // The relative variant of the call exists only from API 18, so older devices use
		    // absolute bounds.
		    if (Build.VERSION.SDK_INT < 18)
		    {
		    	this.diveComputerList.setIndicatorBounds(w-width*10,w-width);
		    }
		    else
		    {
		    	this.diveComputerList.setIndicatorBoundsRelative(w-width*10,w-width);
		    }
		}
	    
	    this.scrollView.setVisibility(this.state==0 ? View.VISIBLE : View.GONE);
	    this.transferOptionsView.setVisibility(this.state==0 ? View.VISIBLE : View.GONE);
	    
	    // The feature check on the site notes decides whether the home button reads as a full
	    // transfer or as a test transfer.
	    boolean profiles = false;
	    DiveComputerInterface computer = null;
	    if (LogbookState.getInstance().selectedDiver != null) {
	    	computer = LogbookState.getInstance().selectedDiver.getSite2();
	    
		    if (LogbookState.getInstance().selectedDiver.site != null)
		    	profiles = PurchaseManager.getInstance().checkFeature(LogbookState.getInstance().selectedDiver.site.notes, 0, 0, 0);
	    }
	    
	    // The scan button is offered only at home, and only for a connection that is pending or
	    // aborted.
	    if (computer!=null && this.state==0 &&  (computer.getConnection().isPending() || computer.getConnection().isAborted())) {
	    	scanButton.setVisibility(View.VISIBLE);
	    }
	    else scanButton.setVisibility(View.GONE);

	    // Because `&&` binds tighter than `||`, this reads as (home with a computer) or (import
	    // list).
	    this.startButton.setVisibility(this.state==0 && computer!=null || this.state==5 ? View.VISIBLE : View.GONE);
	    this.startButton.setText(this.state==0 ? (profiles ? R.string.start_transfer : R.string.test_transfer) : R.string.dlg_import);
	    // The progress area covers transferring, cancelling, importing and the test state.
	    this.progressLayout.setVisibility(this.state==3 || this.state==4 || this.state==6 || this.state==10 ? View.VISIBLE : View.GONE);
	    
	    switch (this.state)
	    {
	    case 0: // HOME display state
	    {
		    this.toolbar.setTitle(R.string.menu_usbdownload);
		    this.toolbarProgress.setVisibility(View.GONE);
	    } break;
	    case 1: // Select Dive Computer State
  		  
	    {
	      this.toolbar.setTitle(R.string.toolbar_title_dc_model);

	    } break;
	    case 2:
	      this.toolbar.setTitle("Bluetooth");
		    // Tapping a found device hides the scan indicator, passes its position to the session
		    // as the chosen device, and moves to the transfer state. Positions without a device
		    // are ignored.
		    this.newDivesList.setAdapter(this.computerAdapter);
		    this.newDivesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// start transfer from bluetooth
					if (computerAdapter.hasDevice(position)) {
						updateMenuVisibility(false);
						
						((DeviceHandle)transferSession).setMode(position);
						setMode(3);
					}
				}
		    });
	    	// This dereferences the selected diver, so state 2 requires one. The address is
	    	// cleared before the scan starts.
	    	LogbookState.getInstance().selectedDiver.site.deviceAddress = "";

	      updateMenuVisibility(true);
	      // The scan itself is started through `startTransfer` with scanning set to true.
	      startTransfer(newestOnlySwitch.isChecked(), customOptionSwitch.isChecked(), true);
	      
	      break;
  	      
	    case 3: // Upload Progress state
	      this.toolbar.setTitle(R.string.toolbar_title_transferring);
	      // The ring stays hidden behind the indeterminate spinner until the first progress value
	      // arrives.
	      this.setProgressInfoRes(R.string.toolbar_title_connecting);
	      this.progressText.setText("");
	      this.circularProgressBar.setVisibility(View.GONE);
	      this.circularProgress.setVisibility(View.VISIBLE);

	    break;
	    case 4: // Cancel Progress state
	    {
	    	this.toolbar.setTitle(R.string.toolbar_title_stoptransferring);
	    	this.setProgressInfoRes(R.string.toolbar_title_stoptransferring);
	    	this.progressText.setText("");
	    	this.circularProgressBar.setVisibility(View.GONE);
	    	this.circularProgress.setVisibility(View.VISIBLE);

	    	// Entering this state cancels the active connection, which is how `goBack` stops a
	    	// running transfer.
	    	LogbookState.getInstance();
	    	DiveRecord2 site = LogbookState.getInstance().selectedDiver;
	    	if (site!=null && site.getSite2() != null) {
	    		site.getSite2().getConnection().cancel();
	    	}
	    } break;
	    case 5: // Import Options state
	    {
	    	// Resetting `selectAll` makes the first select-all tap on a fresh list follow the
	    	// first dive's flag.
	    	this.selectAll = true;
	    	if (LogbookState.getInstance().selectedDiver != null) {
	    		computer = LogbookState.getInstance().selectedDiver.getSite2();
	    		if (computer.getDives() != null) {
	    			int count = computer.getDives().size();

	    			final DiveImportAdapter adapter = new DiveImportAdapter(getActivity(), computer.getDives());
	    			
	    			this.newDivesList.setAdapter(adapter);
	    			this.newDivesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	    					CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
	    					if (checkbox != null) {
	    						if (checkbox.getTag() instanceof DiveRecord) {
	    							DiveRecord diverec = (DiveRecord)checkbox.getTag();

	    							// Tapping a checked dive that is assigned to an existing
	    							// record turns it into a new import, clearing its id and
	    							// region, and rebuilds the rows. Any other tap toggles the
	    							// checkbox and copies the new state into `selected`.
	    							if (diverec.importFlag == DiveRecord.IMPORT_ASSIGNED_TO && checkbox.isChecked()) {
	    								diverec.importFlag = DiveRecord.IMPORT_NEW;
	    								diverec.id = 0;
	    								diverec.region = null;

	    								adapter.rebuildRows();
	    							}
	    							else {
	    								checkbox.setChecked(!checkbox.isChecked());
	    								diverec.selected = checkbox.isChecked();
	    							}
	    						}
	    					}
	    				}
	    			});
	    			
	    			// The import button is shown only when there are dives to import.
	    			startButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

	    			final String text = Integer.valueOf(count).toString();
	    			CharSequence dlgMsg = TextUtils.expandTemplate(getActivity().getText(R.string.dlg_list_new_dive_details), text);
	    			
	    			// show text "no dives available for import"
	    			this.noDivesText.setVisibility(count==0 ? View.VISIBLE : View.GONE);
	    			// With nothing to import, the message gets the date of the last logbook dive
	    			// for this diver when `checkDiver` finds one, formatted as zero-padded
	    			// year-month-day hour:minute.
	    			if (count == 0) {
	    				CharSequence noDivesMsg = dlgMsg;
	    				
	    				// get date of last dive in logbook for this dive computer, and add it to the list dialog
	    				DateTime date = new DateTime();
	    				if (DiveDatabase.getInstance().checkDiver(LogbookState.getInstance().selectedDiver, date) >0) {
		    				noDivesMsg = noDivesMsg + "\n(last logbook dive: ";
		    				noDivesMsg = noDivesMsg + String.format("%04d-%02d-%02d %02d:%02d)", date.year, date.month, date.dayOfMonth, date.hour, date.minute);
	    				}

	    				this.noDivesText.setText(noDivesMsg.toString());

	    				this.toolbar.setTitle(R.string.menu_usbdownload);
	    				
	    			}
	    			else {
	    				// With dives listed, the toolbar title carries the count message instead.
	    				this.toolbar.setTitle(dlgMsg.toString());
	    			}
	    		}
	    	}
	    } break;
	    case 6: // start import 
	    	this.startImport();
		    break;
	    // Drives `onProgress` through 0, 10, …, 100, sleeping one second after each of the 11
	    // calls, so the calling thread blocks for about 11 seconds.
	    case 10: // TEST
		    this.toolbar.setTitle("TEST");

	    	for (int i = 0; i<=100; i+=10) {
	    		this.onProgress(i);
	    		try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
	    	}
		    break;
	    }
	    

	}
	
	public void setProgressInfo(final CharSequence text) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				progressInfo.setText(text);
			}
		});
	}
	
	/**
	 * Marks the state as cancelled (9) so a later `dismissIfCancelled` can close the dialog; a
	 * failing dismiss is ignored.
	 */
	public void cancelTransfer()
	{
		this.state = 9;

		try {
			this.dismiss();
		} catch (Exception e) {
			// dialog is not shown
		}
	}
	
	/**
	 * Makes the selected computer non-cancelable, when there is one, and then returns to the home
	 * state.
	 */
	public void resetTransfer()
	{
		LogbookState.getInstance();
		DiveRecord2 site = LogbookState.getInstance().selectedDiver;
		if (site!=null && site.getSite2() != null)
		{
			site.getSite2().setCancelable(false);
		}
		this.setMode(0);
	}
	
	/**
	 * Closes the dialog only if `cancelTransfer` set state 9 earlier.
	 */
	public void dismissIfCancelled()
	{
		if (this.state==9)
		{
			try {
				this.dismiss();
			} catch (Exception e) {
				// dialog already closed
			}
		}
	}

	/**
	 * The large layout halves the ring stroke, and the text size follows the stroke. For example,
	 * with a 36 px stroke the large layout uses 18 px rings and a text size of 27, and the normal
	 * layout uses 36 and 54. `setTextSize(float)` treats these values as scaled pixels.
	 */
	public void updateProgressSize(final boolean large)
	{
		if (this.circularProgressBar!=null) {
			if (large) {
				this.circularProgressBar.setProgressBarWidth(strokeWidth/2);
				this.circularProgressBar.setBackgroundProgressBarWidth(strokeWidth/2);
			}
			else {
				this.circularProgressBar.setProgressBarWidth(strokeWidth);
				this.circularProgressBar.setBackgroundProgressBarWidth(strokeWidth);
			}

		}
		if (this.progressText!=null) {
			if (large)
				this.progressText.setTextSize(strokeWidth*3/4);
			else
				this.progressText.setTextSize(strokeWidth*3/2);
		}
	}
	
	public final void bindComputerInfo(final Context context, final View view)
	{
		
        final TextView dcInfo = (TextView)view.findViewById(R.id.dlg_dc_text);
        final TextView dcName = (TextView)view.findViewById(R.id.dlg_dc_desc);
		final TextView dcFeatures = (TextView)view.findViewById(R.id.dlg_dc_text2);
        final ImageView dcImage = (ImageView)view.findViewById(R.id.dlg_dc_image);
        // These two switches are stored in the fields, unlike the local copies in `onCreateView`,
        // so `onDestroy` can save them.
        newestOnlySwitch=(SwitchCompat)view.findViewById(R.id.newest_dives_only);
		final TextView newestOnlyText=(TextView)view.findViewById(R.id.newest_dives_only_text);
		customOptionSwitch=(SwitchCompat)view.findViewById(R.id.custom_option);
		final TextView customOptionText=(TextView)view.findViewById(R.id.custom_option_text);
		final TextView writingLog=(TextView)view.findViewById(R.id.writing_log_files);

		writingLog.setVisibility(isUnlocked() ? View.VISIBLE : View.GONE);
		
		// Tapping the image opens model selection; a long press unlocks log writing and shows its
		// text at once.
		dcImage.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(final View view)
    		{
    			setMode(1);
    		}
    	});
        
		dcImage.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(final View v)
			{
				unlockLevel = 5;
				writingLog.setVisibility(View.VISIBLE);
				return true;
			}
        });
        
    	DiveRecord2 site = LogbookState.getInstance().selectedDiver;
    	if (site != null)
    	{
    		// The name is refreshed from the site's notes and comment before the label is read
    		// below.
    		if (LogbookState.getInstance().selectedDiver.site != null)
    			LogbookState.getInstance().selectedDiver.setName(LogbookState.getInstance().selectedDiver.site.notes, LogbookState.getInstance().selectedDiver.site.comment);

    		DiveComputerInterface computer = LogbookState.getInstance().selectedDiver.getSite2();
    		
    		if (computer!=null)
    	    {
    	      String s = LogbookState.getInstance().selectedDiver.getLabel();

	          dcFeatures.setText(TextUtils.expandTemplate(context.getText(R.string.dlg_download_in_logbook), s));
	          dcName.setText(site.getDisplayName());
	          // The subtitle becomes the label followed by the display name in parentheses.
	          s = s + " (";
	          s = s + site.getDisplayName();
	          s = s + ")";
    	      this.toolbar.setSubtitle(s);
              this.startButton.setEnabled(true);
              this.startButton.setVisibility(View.VISIBLE);
          
              SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

              // restore checkbox settings
			  this.newestOnlySwitch.setVisibility(computer.getProgress()==-1 ? View.GONE : View.VISIBLE);
  		      newestOnlyText.setVisibility(computer.getProgress()==-1 ? View.GONE : View.VISIBLE);

              this.newestOnlySwitch.setChecked(sharedPref.getBoolean("data_newestdives_" + site.name+ site.subtitle + site.getDisplayName(), false));

              // The custom option is hidden when `getProgressMax()` returns -1, and is checked
              // only when it returns 1.
              this.customOptionSwitch.setVisibility(computer.getProgressMax()==-1 ? View.GONE : View.VISIBLE);
 		      customOptionText.setVisibility(computer.getProgressMax()==-1 ? View.GONE : View.VISIBLE);
              this.customOptionSwitch.setChecked(computer.getProgressMax()==1);
              
              if (computer.getDiveCount()!=0) {
                  // This goes through `setText(int)`, so the dive count is used as a string
                  // resource id.
                  customOptionText.setText(computer.getDiveCount());
              }

		    	  // show model of selected device
		          dcInfo.setVisibility(View.VISIBLE);
		    	  dcImage.setVisibility(View.VISIBLE);

		          // `getPreparationMessageId` is likewise passed as a string resource id.
		          dcInfo.setText(computer.getPreparationMessageId());
		    	  dcImage.setImageResource(LogbookState.getInstance().cache.getModelId(site.getDisplayName()));
    	    }
    		else
    		{
    	      // Without a computer, the start button and option switches are hidden and the image
    	      // invites the user to add a computer.
    	      String s = LogbookState.getInstance().selectedDiver.getLabel();

    	      this.toolbar.setSubtitle(s);
		      dcFeatures.setText(R.string.dlg_select_computer);

              this.startButton.setEnabled(false);
              this.startButton.setVisibility(View.GONE);

  		      dcInfo.setVisibility(View.GONE);
        	  dcImage.setVisibility(View.VISIBLE);
        	  dcImage.setImageResource(R.drawable.add_computer);
              
			  this.newestOnlySwitch.setVisibility(View.GONE);
  		      newestOnlyText.setVisibility(View.GONE);
  		      this.customOptionSwitch.setVisibility(View.GONE);
 		      customOptionText.setVisibility(View.GONE);
     		}
    	}
	}
	
	 /**
	  * Rebinds the computer info only when a diver is selected; after the preference read,
	  * `spinnerClosed` always ends false.
	  */
	 public final void setupViews(final Context context, final View view)
	 {
	        final TextView dcName = (TextView)view.findViewById(R.id.dlg_dc_text2);
	        
			if (LogbookState.getInstance().selectedDiver != null)
				bindComputerInfo(context, view);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (spinnerClosed) spinnerClosed = sharedPref.getBoolean("data_dc_spinner_closed", false);
			spinnerClosed = false;

	 }
	 
		/**
		 * Saves only the newest-only flag, under the key "data_newestdives_" plus name, subtitle
		 * and display name. For example, "A", "B" and "C" give "data_newestdives_ABC".
		 */
		public final void saveDivePreferences(final boolean multiDive, boolean aborted)
		{
	      LogbookState.getInstance();
	      DiveRecord2 site = LogbookState.getInstance().selectedDiver;
	      if (site != null)
	      {
	        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	SharedPreferences.Editor editor = sharedPref.edit();

	        editor.putBoolean("data_newestdives_" + site.name+ site.subtitle + site.getDisplayName(), multiDive);

	          // `commit` writes synchronously, so the value is stored before the call returns.
	          editor.commit();
	   
	      }
		}
	
	 public final void startTransfer(final boolean multiDive, final boolean aborted, final boolean scanning)
	 {
	    	LogbookState.getInstance();
	    	DiveRecord2 site = LogbookState.getInstance().selectedDiver;
	    	
	    	// The session is cleared first, so it stays null unless a computer is found below.
	    	transferSession = null;
	    	
	        if (site != null)
	        {
	        	DiveComputerInterface computer =  LogbookState.getInstance().selectedDiver.getSite2();
		        if (computer!=null)
		    	{
		    		// The flags are set on the computer before the activity handler is messaged,
		    		// so the transfer started from that message sees them.
		    		computer.setMultiDive(multiDive);
		    		computer.setAborted(aborted);
		    		
		    		transferSession = computer.getConnection();
		    		
			    	// A scan clears the stored address so a device must be picked again; a direct
			    	// transfer instead passes the display name to the computer.
			    	if (scanning) LogbookState.getInstance().selectedDiver.site.deviceAddress = "";
			    	else 
			    		computer.setComputerName(LogbookState.getInstance().selectedDiver.getDisplayName());
		    		
				    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				    SharedPreferences.Editor editor = sharedPref.edit();

				    editor.putBoolean("data_newestdives_" + site.name+ site.subtitle + site.getDisplayName(), multiDive);

			        editor.commit();
			   
			        // Hands the start to the activity's handler, identified by `arg1`, and returns
			        // so the error dialog below is not shown.
			        Message msg = new Message();
			        msg.arg1=9711;
			        ((DiveCommonActivity) getActivity()).handler.sendMessage(msg);
			        return;
		    	}
	        }

	        // Reached only when there is no selected diver or no computer, and shows a "select a
	        // computer" error.
	        FragmentManager fm = ((DiveCommonActivity)getActivity()).getSupportFragmentManager();
	        InfoDialogFragment.newInstance(R.drawable.ic_dialog_alert_holo_light, R.string.dlg_error,
	                    R.string.dlg_select_computer).show(fm, "GenerateDlgFragment");
	}
}
