/*
 * Keeps the app's global settings, folder paths and display values in static fields that any class
 * can read and write. The static block sets defaults when the class loads. init then registers the
 * activity, builds the folder paths under external storage and reads the display metrics. Paths
 * hang off pathRoots[0]: initPaths fills it, and updatePaths, called from initDisplay, derives the
 * map, import, export and diving log folders from it.
 */
package app.dive.settings;

import androidx.core.content.res.ResourcesCompat;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;

import java.util.Locale;

public class AppSettings {

    public static int screenWidth;
    public static int screenHeight;
    public static int mapTileSize;
    public static boolean multiBuddyEnabled;
    public static boolean debugLog;
    public static boolean autoBackup;
    public static int depthUnit;
    public static boolean demoMode;
    public static boolean autoSimulateEnabled;
    public static int maxTileCacheMB;
    public static int maxBuddies;
    public static int maxDepthLimit;
    public static int maxTempLimit;
    public static int maxTimeLimit;
    public static int minDepthLimit;
    public static int minTempLimit;
    public static int minTimeLimit;
    public static int selectedTankIndex;
    public static String rootPath;
    public static int unitsIndex;
    public static String mapPath;
    public static String importPath;
    public static String exportPath;
    public static String divingLogPath;
    public static String autoSimulateScript;
    public static String tourPath;
    public static String poiPath;
    public static String cachedString;
    public static String userHints;
    public static boolean rotationLock;
    public static String languageCode;
    public static String lastError;
    public static boolean usePrivacyAcked;
    public static boolean importPending;
    public static int sortOrder;
    public static int mapLayer;
    public static int pendingFlags;
    public static boolean autoPause;
    public static boolean showCompass;
    public static boolean showLabels;
    public static boolean showCoordinates;
    public static boolean fullSyncRequested;
    public static boolean showScale;
    public static boolean useThumbnails;
    public static boolean syncNeeded;
    public static boolean showGpsStatus;
    public static boolean fullscreen;
    public static boolean keepScreenOn;
    public static int unitMode;
    public static int mapRotation;
    public static int gpsMode;
    public static int tileServer;
    public static float mapScale;
    public static int mapOffset;
    public static boolean offlineMode;
    public static String statusRecorded;
    public static String statusPlanned;
    public static boolean showDepthGraph;
    public static boolean showTemperature;
    public static boolean qualityWarningShown;
    public static boolean confirmDelete;
    public static boolean hintsEnabled;
    public static char decimalSeparator;
    public static boolean legacyMode;
    public static String myNamePlaceholder;
    public static boolean useFixedGps;
    public static Handler uiHandler;
    public static String[] pathRoots;
    public static String fontName;
    public static Typeface font;
    public static String lastMessage;
    public static int dialogCount;
    public static int errorCount;
    public static int retryCount;
    public static int tileCount;
    public static boolean tabletMode;
    public static boolean useDarkTheme;
    public static boolean showHints;
    public static String mapSourceName;
    public static boolean replayReverse;
    public static float dpiFactor;
    public static float tabletScale;
    public static int screenLayout;
    public static int orientation;
    public static Context appContext;
    public static Activity mainActivity;
    public static Activity secondActivity;
    public static GeoService geoService;
    public static String eastLabel;
    public static String westLabel;
    public static int densityDpi;
    public static int densityDpiRaw;
    // Free-evaluation (demo) flag: limits maps, tours and sharing while set.
    public static boolean localeCode;
    public static float density;
    public static boolean showRoute;
    public static boolean autoCenter;
    public static boolean tourMode;
    public static int infobarFormat;
    public static boolean showTrack;
    public static boolean showToolbar;
    public static boolean tourActive;
    public static boolean touchLocked;
    public static boolean hasPendingDive;
    public static int syncCount;
    public static int gmmLimit;
    public static boolean fitCircle;
    public static int maxTrackPoints;
    public static String lastCaption;
    public static CharSequence pendingMessage;
    public static int optionFlags;
    public static boolean shortContinuousProfile;
    // The app's data folder, where the logbook database lives when no other place is known.
    public static String logDirPath;

    /**
     * True only when the width is strictly larger, so a square screen counts as portrait.
     */
    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    /**
     * The cast throws ClassCastException unless the passed service is a GeoService.
     */
    public static void setGeoService(GeoServiceBase geoServiceBase) {
        geoService = (GeoService) geoServiceBase;
    }

    static {
        // Defaults applied once when the class is first used; later code overwrites these fields
        // directly.
        autoBackup = true;
        maxTileCacheMB = 1200;
        // The cap that BuddyList.addBuddy checks when no unlock applies.
        maxBuddies = 2;
        // All six limits start at 99999, the minimums included.
        maxDepthLimit = 99999;
        maxTempLimit = 99999;
        maxTimeLimit = 99999;
        minDepthLimit = 99999;
        minTempLimit = 99999;
        minTimeLimit = 99999;
        selectedTankIndex = -1;
        autoSimulateScript = "";
        cachedString = "";
        // !false is simply true, so rotation lock starts on.
        rotationLock = !false;
        // Taken from the device locale when the class loads; a later locale change does not update
        // it.
        languageCode = Locale.getDefault().getLanguage();
        lastError = "";
        usePrivacyAcked = false;
        importPending = false;
        sortOrder = 0;
        mapLayer = 0;
        pendingFlags = 0;
        autoPause = false;
        showCompass = false;
        showLabels = true;
        showCoordinates = true;
        fullSyncRequested = false;
        showScale = true;
        useThumbnails = true;
        syncNeeded = true;
        showGpsStatus = false;
        fullscreen = false;
        keepScreenOn = false;
        unitMode = 0;
        mapRotation = 0;
        gpsMode = 0;
        tileServer = 2;
        mapScale = 0.0f;
        mapOffset = 0;
        offlineMode = false;

        statusRecorded = "recorded";
        statusPlanned = "planned";

        showDepthGraph = true;
        showTemperature = true;
        qualityWarningShown = false;
        confirmDelete = true;
        hintsEnabled = true;
        decimalSeparator = '0';
        legacyMode = false;
        myNamePlaceholder = "{MyName}";
        useFixedGps = false;
        uiHandler = null;
        // rootPath is still unset here; initPaths() fills in both entries later
        pathRoots = new String[]{rootPath, rootPath + "/Map"};
        fontName = null;
        font = null;
        lastMessage = "";
        dialogCount = 0;
        errorCount = 0;
        retryCount = 0;
        tileCount = 0;
        tabletMode = false;
        useDarkTheme = false;
        showHints = true;
        mapSourceName = "OpenStreetMap (online)";
        replayReverse = false;
        // initDisplay replaces this with a factor computed from the display metrics.
        dpiFactor = 1.33f;
        tabletScale = 1.0f;
        screenLayout = Configuration.SCREENLAYOUT_SIZE_NORMAL;
        orientation = 0;
        appContext = null;
        mainActivity = null;
        secondActivity = null;
        geoService = null;
        eastLabel = "E";
        westLabel = "W";
        // initDisplay replaces 160 with 160 times the display density.
        densityDpi = 160;
        densityDpiRaw = 0;
        gmmLimit = 99999;
        maxTrackPoints = 99999;
    }


    /**
     * appContext is the activity itself, not the application context. A null otherActivity leaves
     * secondActivity as it was.
     */
    public static void setActivities(Activity activity, Activity otherActivity) {
        mainActivity = activity;
        appContext = activity;

        if (otherActivity != null) {
            secondActivity = otherActivity;
        }

    }


    public static void handleActivityResult(int requestCode, Intent intent) {
    }

    public static void handleResultCode(int resultCode) {
        handleActivityResult(resultCode, null);
    }

    /**
     * Passes the same activity as both the main and the second activity.
     */
    public static void setActivity(Activity activity) {
        setActivities(activity, activity);
    }

    /**
     * Registers the activity and sets up paths and display values.
     */
    public static void init(Activity activity) {
        // initPaths must run before initDisplay. initDisplay calls updatePaths, which reads
        // pathRoots[0] and would throw NullPointerException while that entry is still null.
        setActivity(activity);
        initPaths();
        initDisplay(activity);
    }

    public static void onCreateHook() {
    }

    /**
     * Appending an empty string turns the storage File into its path text. rootPath ends with a
     * slash, so pathRoots[1] gets a double slash before Map.
     */
    public static void initPaths() {
        String externalPath = Environment.getExternalStorageDirectory() + "";

        rootPath = externalPath + "/DiveMate/";
        mapPath = externalPath + "/DiveMate/Map/";
        importPath = externalPath + "/DiveMate/Import/";
        exportPath = externalPath + "/DiveMate/Export/";
        divingLogPath = externalPath + "/DiveMate/DivingLog/";
        String photoPath = externalPath + "/DiveMate/Photo/";
        tourPath = externalPath + "/DiveMate/Tour/";
        poiPath = externalPath + "/DiveMate/POIs/";
        String roadbookPath = externalPath + "/DiveMate/Roadbook/";

        pathRoots[0] = rootPath;
        pathRoots[1] = rootPath + "/Map";

    }

    /**
     * Sets or clears the flag to match keepScreenOn, so calling it after a settings change applies
     * the new value either way.
     */
    public static void applyKeepScreenOn(Activity activity) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Zeroes errorCount and retryCount whatever their values were.
     */
    public static void resetTempFlags(Activity activity) {
        if (errorCount != 1) {
            int retries = retryCount;
        }

        errorCount = 0;
        retryCount = 0;
    }

    public static void initDisplay(Activity activity) {
        DisplayMetrics metrics;
        String pathString;

        metrics = new DisplayMetrics();
        Display displayHandle = activity.getWindowManager().getDefaultDisplay();
        displayHandle.getMetrics(metrics);

        AppSettings.screenWidth = metrics.widthPixels;
        AppSettings.screenHeight = metrics.heightPixels;

        // densityDpi is derived as 160 times the density scale, so a density of 2.0 gives 320.
        // densityDpiRaw keeps the value the system reports.
        AppSettings.densityDpi = (int) (160.0f * metrics.density);
        AppSettings.density = metrics.density;

        int densityDpi = metrics.densityDpi;
        AppSettings.densityDpiRaw = densityDpi;

        // Takes the larger of the horizontal dpi and the reported density dpi, doubles it and
        // divides by 240: an xdpi of 400 against 320 gives 800 / 240, about 3.33.
        dpiFactor = (Math.max( metrics.xdpi, densityDpi ) * 2.0f) / 240.0f;

        // Masking keeps only the size-class bits. Only the xlarge class raises tabletScale to
        // 1.25; other sizes leave the earlier value in place.
        int screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        AppSettings.screenLayout = screenLayout;
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            AppSettings.tabletScale = 1.25f;
        }

        // Recomputes the derived folders from pathRoots[0], which initPaths must already have set.
        updatePaths();

        PackageManager packageManager = activity.getPackageManager();
        String appContext = activity.getPackageName();

        // logDirPath keeps its previous value if the package lookup fails, because the exception
        // is ignored.
        try {
            ApplicationInfo appInfo = packageManager.getPackageInfo(appContext, 0).applicationInfo;
            pathString = appInfo.dataDir + "/";
            logDirPath = pathString;
        } catch (Exception exception) {
        }

        AppSettings.userHints = activity.getString(R.string.pref_user_hints);

        AppSettings.fontName = "firasanscondensed";
        // ResourcesCompat loads the bundled font resource in a way that also works on older
        // platform versions.
        AppSettings.font = ResourcesCompat.getFont(activity, R.font.firasanscondensed);

    }

    /**
     * Adds a slash only when pathRoots[0] lacks one, so a root of /x/data and one of /x/data/ both
     * give /x/data/Map/.
     */
    public static void updateMapPath() {

        mapPath = pathRoots[0];

        if (!mapPath.endsWith("/")) {
            mapPath += "/";
        }

        mapPath += "Map/";
    }

    /**
     * Rebuilds the map, import, export and fenvetix folders from pathRoots[0], using the same slash
     * rule. This overwrites the values set by initPaths.
     */
    public static void updatePaths() {

        updateMapPath();

        importPath = pathRoots[0];

        if (!importPath.endsWith("/")) {
            importPath += "/";
        }

        importPath += "Import/";

        exportPath = pathRoots[0];

        if (!exportPath.endsWith("/")) {
            exportPath += "/";
        }

        exportPath += "Export/";

        divingLogPath = pathRoots[0];

        if (!divingLogPath.endsWith("/")) {
            divingLogPath += "/";
        }

        divingLogPath += "DivingLog/";

    }

    /**
     * Requesting a full sync also marks a sync as needed; turning it off leaves syncNeeded
     * unchanged.
     */
    public static void setFullSync(boolean requested) {

        fullSyncRequested = requested;

        if (requested) {
            syncNeeded = true;
        }

    }

    @TargetApi(11)
    public static void applyFullscreen(Activity activity) {

        if (fullscreen) {
            // The mask covers both flags, so one call sets fullscreen and clears
            // force-not-fullscreen; the else branch does the reverse.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            // getActionBar returns null for themes without an action bar. The resulting
            // NullPointerException is caught and ignored, as are link errors on platforms that
            // lack the method.
            try {
                ActionBar actionBar = activity.getActionBar();
                actionBar.hide();
            } catch (NoClassDefFoundError | NoSuchMethodError | Exception exception) {
            }

        }
        else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            try {
                ActionBar actionBar = activity.getActionBar();
                actionBar.show();
            } catch (NoClassDefFoundError | NoSuchMethodError | Exception exception) {
            }

        }

    }
}
