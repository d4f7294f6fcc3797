package com.brilalix.divemateusb;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.Settings;
import app.dialogs.ActionModeManager;
import app.dialogs.CloudSyncDialog;
import app.dialogs.DeleteDivesTask;
import app.dialogs.DeleteDivesTask2;
import app.dialogs.DeleteSelectedDivesTask;
import app.dialogs.FilterDivesTask;
import app.dialogs.FilterPlacesTask;
import app.dialogs.GoogleDriveDialog;
import app.dialogs.ImportDialog;
import app.dialogs.InfoDialogFragment;
import app.dialogs.MainScreenController;
import app.dialogs.MessageDialog;
import app.dialogs.NavigationMenuAdapter;
import app.dialogs.PlaceDeleteTask;
import app.dialogs.PurchasePacksFragment;
import app.dialogs.TransferDialog;
import app.dive.AppInitializer;
import app.dive.DiveDatabase;
import app.dive.DiveDownloadTask;
import app.dive.DiveRecord;
import app.dive.DiveRecord2;
import app.dive.DiviacUploader;
import app.dive.Entry;
import app.dive.EquipmentItem;
import app.dive.GoogleDriveSync;
import app.dive.LogbookState;
import app.dive.ProgressListener;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.dive.SignatureComparator;
import app.dive.SubsurfaceXmlWriter;
import app.dive.UddfConverter;
import app.dive.computers.DiveComputerInterface;
import app.dive.editor.DivePagerBase;
import app.dive.list.DiverListFragment;
import app.dive.profile.DiveInfoAdapter;
import app.dive.profile.DiveSiteCards;
import app.dive.profile.DiverInfoAdapter;
import app.dive.profile.EquipmentAdapter;
import app.dive.settings.AppSettings;
import app.export.DiveExporter;
import app.map.MapDialogs;
import com.brilalix.divemateusb.view.Preferences;
import com.brilalix.mapoverlay.PlainList;

/**
 * Base of the main activity: starts the logbook, hosts the main screen, the drawer, the managed
 * dialogs and the message pump the rest of the program talks to.
 */
public class DiveCommonActivity extends AppCompatActivity {

    /** Opening body tag put into the HTML help pages. */
    public static String htmlPrefix = "<body>";
    /** Night-mode bits of the configuration (32 = night). */
    public static int uiModeType = 0;
    public static boolean dataReady = false;
    public static boolean recreatePending = false;
    public static boolean isFusionNirTypeChanged = false;
    public static boolean bootFlag = false;
    public static Comparator<Entry> pictureComparator = new SignatureComparator();
    public static String[] shortMonthNames;
    public String[] monthNames;

    public View rootView;
    public View coordinatorLayout;
    public DrawerLayout drawerLayout;
    public ExpandableListView drawerList;
    public NavigationMenuAdapter navigationAdapter;
    public GeoService geoService;
    public boolean geoServiceBound = false;
    public int activeViewId = 0;
    public AsyncTask<String, Void, Integer> signInTask;
    public int importedCount = 0;
    public int skippedCount = 0;
    public boolean paused = false;
    public int pendingDialogRes = 0;
    public boolean purchaseScreenShown = false;
    public boolean inOnboarding = false;

    public static final String TRANSFER_TAG = "TransferFragment";
    public static final String PACKS_TAG = "PacksFragment";

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onHandlerMessage(msg);
        }
    };

    public ServiceConnection geoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GeoServiceBase.LocalBinder binder = (GeoServiceBase.LocalBinder) service;
            geoService = (GeoService) binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            geoService = null;
        }
    };

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setActivities(this, this);
        AppSettings.initPaths();
        AppSettings.initDisplay(this);
        uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        htmlPrefix = String.format("<body style=\"color:#%06X;\">",
                ContextCompat.getColor(this, R.color.text_color) & 0xFFFFFF);
        DateFormatSymbols symbols = new DateFormatSymbols();
        monthNames = symbols.getMonths();
        shortMonthNames = symbols.getShortMonths();

        setContentView(R.layout.activity_main);
        rootView = findViewById(R.id.drawer_layout);
        coordinatorLayout = findViewById(R.id.coordinator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);

        // logbook database and lists
        AppInitializer.getInstance();
        LogbookState.getInstance().refreshTitles();
        LogbookState.getInstance().selectDive(LogbookState.getInstance().diverList.getActiveDiverId()); // the diver of the last run
        LogbookState.getInstance().equipmentList.reload();
        PurchaseManager.getInstance().init(this);

        ScreenNavigator.getInstance().attach(this, savedInstanceState);
        ActionModeManager.getInstance().attach(this);
        LogbookState.getInstance().onUpdate(null);
        bindService(new Intent(this, GeoService.class), geoServiceConnection, Context.BIND_AUTO_CREATE);
        geoServiceBound = true;
        ScreenNavigator.getInstance().onActivityReady(this);
        handleIntent(getIntent());
        // first start with user hints on (the tour not begun): the onboarding pages, whose "get started" begins the tour
        if (savedInstanceState == null && AppSettings.showHints && PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("pref_taptarget_main", MainScreenController.stepStart) == MainScreenController.stepStart)
            app.dialogs.OnboardingDialogFragment.newInstance().show(getSupportFragmentManager(), "OnboardingFragment");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (PurchaseManager.getInstance().billing != null) PurchaseManager.getInstance().billing.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        AppSettings.setActivity(this);
        if (recreatePending) {
            recreatePending = false;
            recreate();
            return;
        }
        if (PurchaseManager.getInstance().billing != null) PurchaseManager.getInstance().billing.onResume();
        // like the app's other GPS screens, tracking while shown (the POI picker and the search
        // results stop it and clear AppSettings.geoService when they pause)
        if (geoService != null) geoService.startTracking();
        // back from the Dropbox sign-in (or a new start): the Dropbox client from the stored token
        app.dive.DropboxSync.getInstance().disconnect();
        if (pendingDialogRes > 0) showPermissionError(pendingDialogRes);
        pendingDialogRes = 0;
    }

    @Override
    public void onPause() {
        paused = true;
        if (geoService != null) geoService.stopTracking();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ScreenNavigator.getInstance().saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerList != null && drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
            return;
        }
        if (!ScreenNavigator.getInstance().goBack()) super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (PurchaseManager.getInstance().billing != null) PurchaseManager.getInstance().billing.onDestroy();
        if (geoServiceBound) {
            unbindService(geoServiceConnection);
            geoServiceBound = false;
            geoService = null;
        }
        super.onDestroy(); // its fragments (the transfer screen) still reach the main screen while they close
        ScreenNavigator.getInstance().detach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        uiModeType = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Search: a suggestion arrives as ACTION_VIEW with data "dives/<id>", "divesites/<id>" or
     * "equipment/<id>" (SearchProvider); a typed query as ACTION_SEARCH filters the list shown.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(android.app.SearchManager.QUERY);
            if (query == null) return;
            if (ScreenNavigator.getInstance().isContentMode(131072)) new FilterPlacesTask(query).execute();
            else new FilterDivesTask(query).execute();
            return;
        }
        String data = intent.getDataString();
        if (data == null || data.indexOf('/') < 0) return;
        if (data.startsWith("http")) {
            // a shared link to a logbook (.ddb/.sql): download and import it
            app.dive.DropboxSync.getInstance().setPath(data);
            return;
        }
        String kind = data.substring(0, data.indexOf('/'));
        long id;
        try {
            id = Long.parseLong(data.substring(data.lastIndexOf('/') + 1));
        } catch (Exception e) {
            return;
        }
        if (kind.equals("dives")) {
            Dive dive = LogbookState.getInstance().galmeDex.findById(id);
            if (dive != null) {
                LogbookState.getInstance().galmeDex.setCurrent(dive);
                ScreenNavigator.getInstance().showDive(dive);
            }
        } else if (kind.equals("divesites")) {
            Place place = LogbookState.getInstance().siteList.findById(id);
            if (place != null) {
                LogbookState.getInstance().siteList.setCurrent(place);
                ScreenNavigator.getInstance().showPlace(place);
            }
        } else if (kind.equals("equipment")) {
            EquipmentItem item = LogbookState.getInstance().equipmentList.findById(id);
            if (item != null) {
                LogbookState.getInstance().equipmentList.setCurrent(item);
                ScreenNavigator.getInstance().showEquipment(item);
            }
        }
    }

    /** Saves the screen state; the logbook itself is written on every change. */
    public void flushData() {
        ScreenNavigator.getInstance().saveSettings();
    }

    // ---------------------------------------------------------------- theme and language

    /** pref_theme: 0 light, 1 dark, 2 follow the system. */
    public void applyDayNightMode(String theme) {
        int mode;
        if ("0".equals(theme)) mode = AppCompatDelegate.MODE_NIGHT_NO;
        else if ("1".equals(theme)) mode = AppCompatDelegate.MODE_NIGHT_YES;
        else mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /** Locale of each pref_language entry; entry 0 keeps the system language. */
    public static final String[] languageCodes = {"", "en", "de"};

    /** pref_language: index into R.array.pref_language. */
    public void applyLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int index;
        try {
            index = Integer.parseInt(prefs.getString("pref_language", "0"));
        } catch (Exception e) {
            index = 0;
        }
        if (index <= 0 || index >= languageCodes.length) return;
        Locale locale = new Locale(languageCodes[index]);
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        AppSettings.languageCode = languageCodes[index];
    }

    // ---------------------------------------------------------------- drawer

    public void setupDrawer(Toolbar toolbar) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.nav_list);
        if (drawerList == null) return;
        drawerList.addHeaderView(getLayoutInflater().inflate(R.layout.nav_header, drawerList, false), null, false);
        navigationAdapter = new NavigationMenuAdapter(this);
        drawerList.setAdapter(navigationAdapter);
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (navigationAdapter.getChildrenCount(groupPosition) > 0) return false;
                closeDrawer();
                onNavigationItem(groupPosition, -1);
                return true;
            }
        });
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                closeDrawer();
                onNavigationItem(groupPosition, childPosition);
                return true;
            }
        });
    }

    public void closeDrawer() {
        if (drawerLayout != null && drawerList != null) drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Groups: 0 USB download, 1 backup & sync (import, export, Google Drive, Dropbox, Diviac),
     * 2 tools (world map, statistics, Nitrox MOD), 3 settings, 4 extension packs, 5 help.
     */
    public void onNavigationItem(int group, int child) {
        switch (group) {
            case 0:
                ScreenNavigator.getInstance().handleMenu(2);
                break;
            case 1:
                switch (child) {
                    case 0: onFileImport(null); break;
                    case 1: onExport(); break;
                    case 2: onGoogleDrive(null); break;
                    case 3: onDropbox(null); break;
                    case 4: DiviacUploader.getInstance().showUploadDialog(); break;
                }
                break;
            case 2:
                switch (child) {
                    case 0: ScreenNavigator.getInstance().openItemFlag(null, null, true); break;
                    case 1: app.dialogs.StatisticsDialog.newInstance(false).show(getSupportFragmentManager(), "StatisticsFragment"); break;
                    case 2: app.dialogs.ModCalculatorDialog.newInstance().show(getSupportFragmentManager(), "ModFragment"); break;
                }
                break;
            case 3:
                startActivity(new Intent(this, Preferences.class));
                break;
            case 4:
                showExtPacksFragment(0);
                break;
            case 5:
                onHelpItem(child);
                break;
        }
    }

    /** Help & feedback children: website, Facebook, YouTube, feedback, recommend, Diviac help, credits, about. */
    public void onHelpItem(int child) {
        switch (child) {
            case 0: openUrl("https://www.vendor.example"); break;
            case 1: openUrl("https://www.facebook.com"); break;
            case 2: openUrl("https://www.youtube.com"); break;
            case 3: sendEmailMultiple(new String[0], "DiveMate V" + getAppVersion(this), null, new String[0]); break;
            case 4: showDialog(34); break;
            case 5:
            case 6: showDialog(32); break;
            default:
                InfoDialogFragment.newInstance("DiveMate V" + getAppVersion(this), getString(R.string.title_logbook))
                        .show(getSupportFragmentManager(), "GenerateDlgFragment");
                break;
        }
    }

    public void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }

    public void setDrawerEnabled(boolean enabled) {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(enabled && !inOnboarding ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setInOnboarding(boolean onboarding) {
        inOnboarding = onboarding;
        setDrawerEnabled(!onboarding);
    }

    public void setupMediaDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.dive.MediaIndex.getInstance().rebuild(AppSettings.lastMessage);
            }
        }).start();
    }

    public void updateState() {
        ScreenNavigator.getInstance().refreshState();
        invalidateOptionsMenu();
    }

    // ---------------------------------------------------------------- handler

    public void onHandlerMessage(Message msg) {
        // While a transfer runs, small values are TransferReporter progress, not search results.
        if (msg.arg1 < 1000 && getTransferFragment() != null) {
            if (msg.arg2 > 0) getTransferFragment().onProgress(msg.arg1 * 100 / msg.arg2);
            return;
        }
        switch (msg.arg1) {
            case 9710: // a new dive entered by hand (FAB "manual", menu "add dive")
                addNewDive();
                break;
            case 9711: // start the dive-computer download
                writeLog("AThStTr\r\n");
                new DiveDownloadTask(this).startThread();
                break;
            case 9713:
                new DeleteDivesTask().execute();
                break;
            case 9714:
                new DeleteDivesTask2().execute(Integer.valueOf(msg.arg2));
                break;
            case 9718:
                new DeleteSelectedDivesTask().execute();
                break;
            case 9723:
                new PlaceDeleteTask().execute();
                break;
            case 9730:
                LogbookState.getInstance().applySortOrder(msg.arg2);
                LogbookState.getInstance().onUpdate(null);
                if (ScreenNavigator.getInstance().getDataPanel() != null) ScreenNavigator.getInstance().getDataPanel().reloadData();
                break;
            case 9740:
                enumerateDives(msg.arg2);
                break;
            case 9750: // import or download finished
                LogbookState.getInstance().refreshTitles();
                LogbookState.getInstance().equipmentList.reload();
                LogbookState.getInstance().onUpdate(null);
                flushData(); // the lists are rebuilt on the screen the user is on
                ScreenNavigator.getInstance().reloadState();
                break;
            case 9780:
                LogbookState.getInstance().setPlaceSort(msg.arg2);
                if (ScreenNavigator.getInstance().getSidePanel() != null) ScreenNavigator.getInstance().getSidePanel().reloadData();
                break;
            case 9790:
                DiviacUploader.getInstance().startUpload();
                break;
            case 1001: // billing ready in exhibition mode
                ScreenNavigator.getInstance().refreshState();
                break;
            case 1: // location search done
                removeDialogSafe(60);
                startActivityForResult(new Intent(this, PlainList.class), 61);
                break;
            case 2: // location search failed
                removeDialogSafe(60);
                InfoDialogFragment.newInstance(2131231017, R.string.menu_locsearch, R.string.dlg_error).show(getSupportFragmentManager(), "GenerateDlgFragment");
                break;
            case 4: // elevation arrived
                if (ScreenNavigator.getInstance().getMapPanel() != null)
                    ScreenNavigator.getInstance().getMapPanel().refreshTrackingState();
                break;
            default:
                // TransferReporter: a string resource as label, or progress and maximum
                TransferDialog transfer = getTransferFragment();
                if (transfer != null) {
                    if (msg.arg1 >= 0x7f000000) transfer.setProgressInfoRes(msg.arg1);
                    else if (msg.arg2 > 0) transfer.onProgress(msg.arg1 * 100 / msg.arg2);
                }
                break;
        }
    }

    public void removeDialogSafe(int id) {
        try {
            removeDialog(id);
        } catch (Exception e) {
        }
    }

    /** Oldest dive first. */
    public static final Comparator<Dive> chronological = new Comparator<Dive>() {
        @Override
        public int compare(Dive a, Dive b) {
            long ta = ((((a.year * 13L + a.month) * 32 + a.day) * 24 + a.hour) * 60 + a.minute) * 60 + a.second;
            long tb = ((((b.year * 13L + b.month) * 32 + b.day) * 24 + b.hour) * 60 + b.minute) * 60 + b.second;
            return ta < tb ? -1 : (ta > tb ? 1 : 0);
        }
    };

    /** The selected dives of the list shown (all of them when none is selected), oldest first. */
    public ArrayList<Dive> selectedDives(boolean allIfNone) {
        app.dive.GalmeDex dex = LogbookState.getInstance().getActiveGalmeDex();
        ArrayList<Dive> dives = new ArrayList<Dive>();
        for (int i = 0; i < dex.getDiveCount(); i++) if (dex.getDive(i).selected) dives.add(dex.getDive(i));
        if (dives.isEmpty() && allIfNone)
            for (int i = 0; i < dex.getDiveCount(); i++) dives.add(dex.getDive(i));
        Collections.sort(dives, chronological);
        return dives;
    }

    /** A dive of the active diver, numbered after the last one and dated now, opened in the editor. */
    public void addNewDive() {
        LogbookState state = LogbookState.getInstance();
        if (state.selectedDiver == null) return;
        Dive dive = new Dive(state.selectedDiver, true, false);
        dive.setNew();
        state.galmeDex.m_Dives.add(dive);
        state.galmeDex.rebuildGroups();
        state.galmeDex.addDive(dive);
        ScreenNavigator.getInstance().pushFlagsFinal(-2147483644, true, true);
    }

    /** Renumbers the selected dives (all dives when none is selected) from start on, oldest first. */
    public void enumerateDives(int start) {
        int number = start;
        for (Dive dive : selectedDives(true)) {
            dive.number = number++;
            DiveDatabase.getInstance().saveDive(dive);
        }
        ActionModeManager.getInstance().finishActionMode(); // the reload below makes new dive objects, unselected
        LogbookState.getInstance().onUpdate(null);
        if (ScreenNavigator.getInstance().getDataPanel() != null) ScreenNavigator.getInstance().getDataPanel().reloadData();
    }

    // ---------------------------------------------------------------- managed dialogs

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg = app.dialogs.DialogManager.getInstance().createDialog(this, id);
        if (dlg != null) return dlg;
        dlg = app.dialog.DialogManager.getInstance().createDialog(this, id);
        if (dlg != null) return dlg;
        return MapDialogs.getInstance().createDialog(this, id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id >= 139) app.dialogs.DialogManager.getInstance().updateDialog(this, id, dialog);
        else if (id >= 50 && id <= 66) MapDialogs.getInstance().prepareDialog(this, id, dialog);
        else app.dialog.DialogManager.getInstance().prepareDialog(this, id, dialog);
    }

    // ---------------------------------------------------------------- options menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!ScreenNavigator.getInstance().goBack() && drawerLayout != null && drawerList != null
                    && drawerLayout.getDrawerLockMode(drawerList) == DrawerLayout.LOCK_MODE_UNLOCKED)
                drawerLayout.openDrawer(drawerList);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------- permissions

    /** True when granted already; otherwise requested, answer in onRequestPermissionsResult. */
    public boolean ensurePermission(String permission, int callbackId) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(this, new String[]{permission}, callbackId);
        return false;
    }

    public void showPermissionError(int message) {
        InfoDialogFragment.newInstance(2131231017, R.string.dlg_permission_title, message).show(getSupportFragmentManager(), "GenerateDlgFragment");
    }

    @Override
    public void onRequestPermissionsResult(int callbackId, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(callbackId, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            if (callbackId != 0) {
                if (!paused) showPermissionError(R.string.dlg_permission_title);
                else pendingDialogRes = R.string.dlg_permission_title;
            }
            return;
        }
        if (callbackId >= 39185 && callbackId < 39185 + 16) {
            // storage for a cloud download: rerun it
            Fragment f = getSupportFragmentManager().findFragmentByTag("GoogleDriveFragment");
            if (f != null) GoogleDriveDialog.runDownload(callbackId - 39185);
            else {
                f = getSupportFragmentManager().findFragmentByTag("DropboxFragment");
                if (f instanceof CloudSyncDialog) CloudSyncDialog.downloadTo(callbackId - 39185);
            }
        } else if (callbackId == 39217 || callbackId == 39218) {
            pickContact(callbackId == 39218);
        } else if (callbackId == 39201) {
            resumeTransfer();
        } else if (callbackId == 0) {
            Preferences.updateGpsState(this, 27);
        }
    }

    // ---------------------------------------------------------------- activity results

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10901) {
            if (PurchaseManager.getInstance().billing != null)
                PurchaseManager.getInstance().billing.handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 65281) {
            if (GoogleDriveSync.getInstance().loadLastAccount(this, data)) {
                if (signInTask != null && signInTask.getStatus() == AsyncTask.Status.PENDING) signInTask.execute();
                else GoogleDriveDialog.resumeLastAction(true); // the upload/download that asked for the sign-in
            }
        } else if (requestCode == 27) {
            Preferences.updateGpsState(this, 27);
        } else if (requestCode == 49719) {
            if (resultCode == RESULT_OK && data != null) onPositionRecipient(data.getData());
        } else if (requestCode == 39233) {
            // SignatureActivity left the file's path in tempLabel: a signature of the dive shown
            if (resultCode == RESULT_OK && LogbookState.tempLabel != null) LogbookState.getInstance().addSignature(LogbookState.tempLabel);
        } else if (requestCode == 49717 || requestCode == 49718) {
            if (resultCode == RESULT_OK && data != null) onContactPicked(data.getData(), requestCode == 49718);
        } else if (requestCode == 6666 || requestCode == 39201) {
            // Bluetooth switched on / location settings left: open the dive computer again
            if (resultCode == RESULT_OK || requestCode == 39201) resumeTransfer();
        } else if ((requestCode & 0xff00) == 0x100 || (requestCode & 0xff00) == 0x200) {
            if (resultCode == RESULT_OK) onMediaResult(requestCode, data);
        }
        AppSettings.handleActivityResult(requestCode, data);
    }

    /** Fills the SMS recipient of PositionSharer (number and name) and shows the SMS dialog. */
    public void onPositionRecipient(Uri contact) {
        try {
            String id = null;
            Cursor c = getContentResolver().query(contact, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getString(0);
                    Settings.getInstance().comment = c.getString(1);
                }
                c.close();
            }
            if (id == null) return;
            c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
            if (c != null) {
                if (c.moveToFirst()) Settings.getInstance().placeName = c.getString(0);
                c.close();
            }
            showDialog(12);
        } catch (Exception e) {
        }
    }

    /**
     * Picture from the file picker (0x100|mode) or the camera (0x200|mode) for the info page
     * shown: modes 8 and 9 are the front and back of brevet DiverInfoAdapter.pendingIndex, the
     * other pages get it as a further picture of their diver, equipment item or site; a dive
     * page adds it to the selected dive.
     */
    public void onMediaResult(int requestCode, Intent data) {
        String path = null;
        if (data != null && data.getData() != null) {
            path = copyToMedia(data.getData());
        } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            path = saveToMedia((Bitmap) data.getExtras().get("data"));
        }
        if (path == null) return;
        Entry picture = new Entry();
        picture.path = path;
        int mode = requestCode & 0xff;
        DiveInfoAdapter page = null;
        DivePagerBase pager = ScreenNavigator.getInstance().getScreen().pageController.currentMode;
        if (pager != null && pager.views != null) page = pager.views[pager.currentIndex];
        if (page instanceof DiverInfoAdapter) {
            DiveRecord2 diver = ((DiverInfoAdapter) page).getDiverData();
            if ((mode == 8 || mode == 9) && DiverInfoAdapter.pendingIndex >= 0 && DiverInfoAdapter.pendingIndex < diver.samples.size()) {
                if (mode == 8) diver.samples.get(DiverInfoAdapter.pendingIndex).startPoint = picture;
                else diver.samples.get(DiverInfoAdapter.pendingIndex).endPoint = picture;
            } else {
                if (diver.tanks == null) diver.tanks = new Vector<Entry>();
                diver.tanks.add(picture);
            }
            page.notifyDataSetChanged();
        } else if (page instanceof EquipmentAdapter) {
            EquipmentItem item = ((EquipmentAdapter) page).getEquipment();
            if (item.entries == null) item.entries = new Vector<Entry>();
            item.entries.add(picture);
            page.notifyDataSetChanged();
        } else if (page instanceof DiveSiteCards) {
            Place place = ((DiveSiteCards) page).place;
            if (place.pictures == null) place.pictures = new Vector<Entry>();
            place.pictures.add(picture);
            page.notifyDataSetChanged();
        } else {
            LogbookState.getInstance().addPicture(path);
        }
    }

    /** Saves a camera thumbnail into the DiveMate media folder and returns the file path. */
    public String saveToMedia(Bitmap bitmap) {
        try {
            File dir = new File(AppSettings.rootPath + "Media");
            dir.mkdirs();
            File file = new File(dir, PathUtil.getTimestamp() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /** Copies picked content into the DiveMate media folder and returns the file path. */
    public String copyToMedia(Uri uri) {
        try {
            File dir = new File(AppSettings.rootPath + "Media");
            dir.mkdirs();
            String name = uri.getLastPathSegment();
            if (name == null) name = "image";
            name = PathUtil.getFileName(name).replace(':', '_');
            File file = new File(dir, PathUtil.getTimestamp() + "_" + name);
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts an image chooser on the main activity for result requestCode. */
    public static void openFilePicker(int requestCode, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        AppSettings.mainActivity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    // ---------------------------------------------------------------- contacts

    /** Address-book pick that creates a diver (or a buddy). */
    public void pickContact(boolean buddy) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            startActivityForResult(intent, buddy ? 49718 : 49717);
        } catch (Exception e) {
        }
    }

    /** Creates a diver or buddy named after the picked contact, as the manual entry does. */
    public void onContactPicked(Uri contact, boolean buddy) {
        String name = null;
        try {
            Cursor c = getContentResolver().query(contact, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) name = c.getString(0);
                c.close();
            }
        } catch (Exception e) {
        }
        if (name == null) return;
        MainScreenController screen = ScreenNavigator.getInstance().getScreen();
        DiverListFragment panel = buddy ? screen.getBuddyFragment() : screen.getDiverFragment();
        if (panel == null || !panel.addDiverOrBuddy(buddy ? 1 : 0)) return;
        DiveRecord2 rec = buddy ? LogbookState.getInstance().buddyList.getCurrent() : LogbookState.getInstance().diverList.getSelected();
        int split = name.trim().lastIndexOf(' ');
        rec.name = split > 0 ? name.trim().substring(0, split) : name.trim();
        rec.subtitle = split > 0 ? name.trim().substring(split + 1) : "";
        ScreenNavigator.getInstance().pushFlagsFinal(buddy ? -2147483640 : -2147483646, true, true);
    }

    // ---------------------------------------------------------------- transfer screen

    public void showDiveTransferFragment() {
        if (hasTransferFragments()) return;
        new TransferDialog().show(getSupportFragmentManager(), TRANSFER_TAG);
    }

    public TransferDialog getTransferFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(TRANSFER_TAG);
        return (f instanceof TransferDialog) ? (TransferDialog) f : null;
    }

    public boolean hasTransferFragments() {
        return getTransferFragment() != null;
    }

    /** A download that failed or stopped: the transfer screen returns home. */
    public void expandTransferSpinner() {
        TransferDialog t = getTransferFragment();
        if (t != null) t.showHome();
    }

    /** A download that succeeded: the transfer screen lists the dives read. */
    public void collapseTransferSpinner() {
        TransferDialog t = getTransferFragment();
        if (t != null) t.showImportList();
    }

    /** Runs the pending dive-computer download again while the transfer screen is shown. */
    public void resumeTransfer() {
        if (getTransferFragment() != null) new DiveDownloadTask(this).startThread();
    }

    public boolean isUsbReady() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Imports the dives checked in the transfer screen's list for the selected diver; 0 on success. New dives
     * take the numbers after the diver's last one; a dive assigned to one entered by hand (importFlag 4)
     * completes that one. The profiles go in with getDiveStatus, as in the file importers.
     */
    public int importDives(DiveComputerInterface computer, ProgressListener task) {
        importedCount = 0;
        skippedCount = 0;
        if (computer == null) return 1;
        TreeSet<DiveRecord> dives = computer.getDives();
        int total = dives.size();
        int i = 0;
        DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
        for (DiveRecord dive : dives) {
            if (task != null && total > 0) task.onProgress(++i * 100 / total);
            if (!dive.selected) {
                skippedCount++;
                continue;
            }
            if (diver != null) dive.diverId = diver.timestamp;
            if (diver != null && dive.importFlag != 4) dive.number = diver.startPressure + 1;
            int result = DiveDatabase.getInstance().upsertDive(dive, dive.importFlag != 4, computer, false);
            if (result == 0) skippedCount++;
            else {
                importedCount++;
                if (result == 1 && diver != null) diver.startPressure++;
                DiveDatabase.getInstance().getDiveStatus(dive);
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- packs / info

    public void showExtPacksFragment(int page) {
        PurchasePacksFragment.newInstance(false, page).show(getSupportFragmentManager(), PACKS_TAG);
    }

    public void updateExtPacksFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(PACKS_TAG);
        if (f instanceof PurchasePacksFragment) ((PurchasePacksFragment) f).refreshPages();
    }

    public void setPurchaseScreenShown(boolean shown) {
        purchaseScreenShown = shown;
    }

    /** "More" (origin 256 | page) opens the extension packs at that page (ScreenNavigator.onItemRemoved). */
    public void showTransferPackInfo() {
        CharSequence text = android.text.TextUtils.concat(getString(R.string.html_great_functions),
                app.dialogs.DialogManager.getInstance().buildUsbPackText(this), getString(R.string.html_usb_pack_not_installed));
        MessageDialog.newInstance(R.drawable.ic_help_outline_black_24dp, getString(R.string.dlg_extension_pack), text,
                R.string.cancel, R.string.more, 257).show(getSupportFragmentManager(), "GenerateWebFragment");
    }

    /** Data pack info (page 2 of the packs). */
    public void showExtensionPackInfo(int htmlTitleRes, int htmlBodyRes) {
        CharSequence text = android.text.TextUtils.concat(getString(R.string.html_great_functions),
                getString(htmlTitleRes), "<hr noshade>", getString(htmlBodyRes));
        MessageDialog.newInstance(R.drawable.ic_help_outline_black_24dp, getString(R.string.dlg_extension_pack), text,
                R.string.cancel, R.string.more, 258).show(getSupportFragmentManager(), "GenerateWebFragment");
    }

    public void showMergeDialog() {
        InfoDialogFragment.newInstance(R.string.menu_merge_dives, R.string.confirm, R.string.yes, R.string.no, 7)
                .show(getSupportFragmentManager(), "GenerateDlgFragmentYesNo");
    }

    /**
     * Merges the selected dives into the oldest of them (greatest depth, summed duration); the
     * others are deleted. False when fewer than two dives are selected.
     */
    public boolean mergeSelectedDives() {
        ArrayList<Dive> selected = selectedDives(false);
        if (selected.size() < 2) return false;
        Dive target = selected.get(0);
        for (Dive d : selected) {
            if (d == target) continue;
            if (d.maxDepth > target.maxDepth) target.maxDepth = d.maxDepth;
            target.duration += d.duration;
            DiveDatabase.getInstance().deleteDive(d);
            LogbookState.getInstance().galmeDex.removeDive(d);
            LogbookState.getInstance().galmeDexAlt.removeDive(d);
        }
        DiveDatabase.getInstance().saveDive(target);
        resetDiveSelection();
        LogbookState.getInstance().onUpdate(null);
        if (ScreenNavigator.getInstance().getDataPanel() != null) ScreenNavigator.getInstance().getDataPanel().reloadData();
        return true;
    }

    // ---------------------------------------------------------------- import / export / sync

    public void onFileImport(View v) {
        ImportDialog.newInstance().show(getSupportFragmentManager(), "FileImportFragment");
    }

    public void onDropbox(View v) {
        CloudSyncDialog.newInstance().show(getSupportFragmentManager(), "DropboxFragment");
    }

    public void onGoogleDrive(View v) {
        GoogleDriveDialog.newInstance().show(getSupportFragmentManager(), "GoogleDriveFragment");
    }

    public void onExport() {
        app.dialogs.ExportDialog.newInstance(R.layout.dialog_export, R.string.menu_export).show(getSupportFragmentManager(), "FileExportFragment");
    }

    public void onExportDiveMate(View v) {
        DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
        if (!exportAllowed() || diver == null) return;
        String file = PathUtil.makeValidPath(AppSettings.exportPath + diver.name + "_" + diver.subtitle + "_Logbook" + DiveDatabase.dbExtension);
        new File(file).delete();
        DiveDatabase.getInstance().queryDives(DiveDatabase.path, file, null, AppInitializer.createTableSql, null, null, diver, false, false);
        showExported(file);
    }

    public boolean exportAllowed() {
        if (!PurchaseManager.getInstance().checkFeature("EXPORT_SYNC", R.string.feature_sync_title, R.string.feature_sync_text, 2)) {
            showExtensionPackInfo(R.string.html_data_pack, R.string.html_data_pack_not_installed);
            return false;
        }
        return true;
    }

    public void onExportDivingLog(View v) {
        DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
        if (!exportAllowed() || diver == null) return;
        String file = PathUtil.makeValidPath(AppSettings.divingLogPath + diver.name + "_" + diver.subtitle + "_Logbook" + DiveDatabase.sqlExtension);
        new File(file).delete();
        DiveDatabase.getInstance().queryDives(DiveDatabase.path, file, null, AppInitializer.extraColumns, null, null, diver, false, false);
        showExported(file);
    }

    public void onExportUDDF(View v) {
        DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
        if (!exportAllowed() || diver == null) return;
        new File(AppSettings.exportPath).mkdirs();
        String file = PathUtil.makeValidPath(AppSettings.exportPath + diver.name + "_" + diver.subtitle + "_Logbook.uddf");
        app.dive.GalmeDex dex = LogbookState.getInstance().galmeDex;
        UddfConverter writer = new UddfConverter();
        writer.export(diver, dex, LogbookState.getInstance().equipmentList, file);
        writer.writeSiteStart();
        for (int j = 0; j < dex.getDiveCount(); j++) writer.writeSite(dex.getDive(j));
        writer.writeSiteEnd();
        writer.writeProfileStart();
        for (int j = 0; j < dex.getDiveCount(); j++) writer.writeDive(dex.getDive(j));
        writer.writeProfileEnd();
        writer.close();
        showExported(file);
    }

    public void onExportSubsurface(View v) {
        DiveRecord2 diver = LogbookState.getInstance().selectedDiver;
        if (!exportAllowed() || diver == null) return;
        new File(AppSettings.exportPath).mkdirs();
        String file = PathUtil.makeValidPath(AppSettings.exportPath + diver.name + "_" + diver.subtitle + "_Logbook.xml");
        app.dive.GalmeDex dex = LogbookState.getInstance().galmeDex;
        SubsurfaceXmlWriter writer = new SubsurfaceXmlWriter();
        writer.open(file);
        for (int i = 0; i < dex.getDiveCount(); i++) writer.writeSite(dex.getDive(i));
        writer.startDives(diver);
        for (int i = 0; i < dex.getDiveCount(); i++) writer.writeDive(dex.getDive(i));
        writer.close();
        showExported(file);
    }

    public void showExported(String file) {
        InfoDialogFragment.newInstance(getText(R.string.menu_export), file).show(getSupportFragmentManager(), "GenerateDlgFragment");
    }

    // ---------------------------------------------------------------- selections

    public void resetDiveSelection() {
        app.dive.GalmeDex dex = LogbookState.getInstance().getActiveGalmeDex();
        for (int i = 0; i < dex.getDiveCount(); i++) dex.getDive(i).selected = false;
        dex.deselectAllGroups(); // the groups' ticks (setAllGroupsChecked is their expansion)
    }

    public void resetDiverSelection() {
        app.dive.DiverList list = LogbookState.getInstance().diverList;
        for (int i = 0; i < list.count(); i++) list.getAt(i).verified = false;
    }

    /** Mode 262144: the buddies list. */
    public void resetTripSelection() {
        app.dive.BuddyList list = LogbookState.getInstance().buddyList;
        for (int i = 0; i < list.count(); i++) list.getBuddy(i).verified = false;
    }

    public void resetSiteSelection() {
        app.dive.PlaceList list = LogbookState.getInstance().getActiveSiteList();
        for (int i = 0; i < list.getPlaceCount(); i++) list.getPlace(i).selected = false;
    }

    public void resetEquipmentSelection() {
        app.dive.EquipmentList list = LogbookState.getInstance().equipmentList;
        for (int i = 0; i < list.count(); i++) list.getAt(i).selected = false;
        list.setAllGroupsSelected(false);
    }

    // ---------------------------------------------------------------- misc helpers

    public boolean hasPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Copies the bundled language XML files into the DiveMate folder. */
    public static void copyLanguageFiles() {
        try {
            String[] files = AppSettings.mainActivity.getAssets().list("languages");
            if (files == null) return;
            File dir = new File(AppSettings.rootPath + "languages");
            dir.mkdirs();
            byte[] buffer = new byte[8192];
            for (String name : files) {
                InputStream in = AppSettings.mainActivity.getAssets().open("languages/" + name);
                OutputStream out = new FileOutputStream(new File(dir, name));
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                in.close();
                out.close();
            }
        } catch (Exception e) {
        }
    }

    /** Debug log under rootPath/log, written only when debug logging is on. */
    public void writeLog(String text) {
        if (!AppSettings.debugLog) return;
        try {
            File dir = new File(AppSettings.rootPath + "log");
            dir.mkdirs();
            FileWriter writer = new FileWriter(new File(dir, "DiveMate.log"), true);
            writer.write(text);
            writer.close();
        } catch (Exception e) {
        }
    }

    public void openBuoyWeather(GeoPoint point) {
        if (point == null) return;
        openUrl(String.format(Locale.US, "https://www.ndbc.noaa.gov/radial_search.php?lat1=%.4f&lon1=%.4f&uom=M&dist=250",
                point.latitude / 1.7453292519943295E06, point.longitude / 1.7453292519943295E06));
    }

    public void openWeatherForecast(GeoPoint point) {
        if (point == null) return;
        openUrl(String.format(Locale.US, "https://www.windy.com/?%.4f,%.4f,9",
                point.latitude / 1.7453292519943295E06, point.longitude / 1.7453292519943295E06));
    }

    public void sendEmailMultiple(String[] to, String subject, Spanned body, String[] files) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String f : files) {
            if (f == null) continue;
            try {
                uris.add(FileProvider.getUriForFile(this, "com.brilalix.divemateusb.fileprovider", new File(f)));
            } catch (Exception e) {
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
        } catch (Exception e) {
        }
    }

    public void sendEmailWithAttachment(String subject, String body, String file) {
        sendEmailMultiple(new String[0], subject, new android.text.SpannedString(body), new String[]{file});
    }
}
