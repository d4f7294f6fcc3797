/*
 * Holds the app-wide logbook state as a lazily created singleton: a main and an alternate GalmeDex
 * and PlaceList, the diver, buddy and equipment lists, the current selections and the localized
 * title strings. getInstance builds it and, once an application context exists, initializes the
 * ComputerCatalog and loads saved preferences, which savePreferences later writes back. onUpdate,
 * reloadData and restorePosition rebuild the dive list and restore a selection, while the notify
 * methods re-sort one list and post a panel refresh to the UI thread. updateTitle derives the
 * title and subtitle from the navigator's current mode, and release drops every reference so the
 * next getInstance starts fresh.
 */
package app.dive;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;

import app.dialogs.ActionModeManager;
import app.dialogs.MainScreenController;
import app.dialogs.SortDialogFragment;
import app.dive.settings.AppSettings;
import app.alvezo.PathUtil;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.io.File;
import java.util.Vector;

public class LogbookState {

    /**
     * Shared instance; release sets it back to null so that getInstance creates a new one.
     */
    public static LogbookState instance;

    public ComputerCatalog cache;

    public static String tempPath = null;
    public static String tempName = null;
    public static boolean tempFlag = false;
    public static String tempLabel= null;
    public static String tempTitle=null;
    public boolean dirty;

    public String logbookTitle;
    public String diversTitle;
    public String buddiesTitle;
    public String myDivesTitle;
    public String placesTitle;
    public String myEquipmentTitle;
    public String menuMapTitle;
    public String editTitle;
    public String multiEditTitle;
    public String selectTitle;
    public String[] diveTypes;
    /**
     * Reused for every title that updateTitle sets; it is cleared before each new text is
     * appended.
     */
    public SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
    public boolean portrait=false;

    /**
     * The Alt variants of the dive and place lists are returned by getActiveGalmeDex and
     * getActiveSiteList while their panels are open.
     */
    public GalmeDex galmeDex = new GalmeDex();
    public GalmeDex galmeDexAlt = new GalmeDex();
    public PlaceList siteList = new PlaceList();
    public PlaceList siteListAlt = new PlaceList();
    public DiverList diverList = new DiverList();
    public BuddyList buddyList = new BuddyList();
    public EquipmentList equipmentList = new EquipmentList();
    /**
     * A value of -1 means no position is pending; setPositionAndReload stores one and
     * restorePosition applies it once and resets it.
     */
    public int listPosition = -1;
    public long stamp = 0;

    public DiveRecord2 selectedDiver = null;
    public Dive currentDive = null;
    public Place currentPlace=null;
    public EquipmentItem selectedItem = null;
    /**
     * The same default is used when loading preferences and when refreshTitles finds no divers.
     */
    public int showFlags =65536;
    public boolean fullscreen = false;


    /**
     * Synchronized so that two threads cannot both create the instance. The cache and preferences
     * are initialized only when an application context exists at creation time; this block never
     * runs again for the same instance, so a context set later does not trigger a load.
     */
    public synchronized static LogbookState getInstance(){
        if (instance==null) {
            instance = new LogbookState();
            instance.cache = new ComputerCatalog();
            if (AppSettings.appContext!=null) instance.cache.initialize();
            if (AppSettings.appContext!=null) instance.loadPreferences();
        }
        return instance;
    }

    /**
     * Selects the diver whose timestamp equals number, for example timestamps [100, 200] with
     * number 200 pick the second diver. A negative number or a missing match falls back to the
     * first diver, and the result becomes the list's active diver. Any exception is swallowed, so
     * a failed lookup leaves selectedDiver at its last assigned value.
     */
    public void selectDive(long number){
        try {
            if (number >= 0) {
                // Cleared first so the null check after the loop detects that no timestamp
                // matched.
                selectedDiver = null;
                for (int i = 0; i < diverList.count(); i++) {
                    if (diverList.getAt(i).timestamp == number) {
                        selectedDiver = diverList.getAt(i);
                        break;
                    }
                }
                if (selectedDiver == null) {
                    selectedDiver = diverList.getAt(0);
                }
            } else selectedDiver = diverList.getAt(0);
            diverList.setActiveDiver(selectedDiver);
        } catch (Exception e) {
        }
    }

    public boolean verifyKey(){
        boolean enabled=false;
        byte[] expected=new byte[448]; // placeholder for the expected signature bytes

        byte[] key= PathUtil.readSignature(AppSettings.mainActivity);

        if (key!=null) {
            enabled=false;
            boolean match=false;
            for (int i = 0; !enabled && i < 448; i++) {
                int bit=i % 8;
                if (bit == 0) match=true; // start byte compare
                match&= key[bit] == expected[i];
                if (bit==7) enabled=match;
            }
        }
        return enabled;
    }

    /**
     * Place data is destroyed and the cache refreshed while the references still exist; after
     * this, methods without null guards (refreshLists, the notify methods) would fail until
     * getInstance builds a new state.
     */
    public void release(){
        Place.destroy();
        cache.refresh();
        cache=null;
        galmeDex=null;
        galmeDexAlt=null;
        diverList=null;
        buddyList=null;
        siteList=null;
        equipmentList=null;
        instance=null;
    }

    /**
     * Media added by addPicture and addSignature and the dive title in updateTitle follow this
     * choice, so they apply to the dive shown in the open data panel.
     */
    public GalmeDex getActiveGalmeDex(){
        if (ScreenNavigator.getInstance().isDataPanelOpen())  return galmeDexAlt;
        else return galmeDex;
    }

    public PlaceList getActiveSiteList(){
        if (ScreenNavigator.getInstance().isTopPanelOpen())  return siteListAlt;
        else return siteList;
    }

    public void loadPreferences(){
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(AppSettings.appContext);
        this.showFlags =prefs.getInt("pref_showlist", 65536);
        this.fullscreen=prefs.getBoolean("pref_dm_fullscreen", false);
        galmeDex.loadPreferences(prefs);
        diverList.load(prefs);
        buddyList.loadSelection(prefs);
        siteList.load(prefs);
        equipmentList.load(prefs);
        // With no stored value, portrait defaults to the current screen orientation.
        portrait=prefs.getBoolean("pref_portrait",(AppSettings.screenHeight > AppSettings.screenWidth));
        AppSettings.showHints=prefs.getBoolean(AppSettings.userHints,AppSettings.showHints);
        // display units as the settings screen stored them (bits of gpsMode)
        AppSettings.gpsMode=Integer.parseInt(prefs.getString("pref_unitV30",String.valueOf(AppSettings.gpsMode)));

        PurchaseManager.equipmentFlag=prefs.getBoolean("pref_has_equipment", PurchaseManager.equipmentFlag);
        PurchaseManager.smartCameraFlag=prefs.getBoolean("pref_has_freedives", PurchaseManager.smartCameraFlag);
        // These flags are only ever set to true here; a failed check leaves earlier values
        // untouched.
        if (verifyKey()){
            AppSettings.multiBuddyEnabled=true;
            PurchaseManager.dataFlag=true;
        }

        // The first two keys are written back by savePreferences under the same names;
        // pref_mediapath1 is only read here, and pref_map_pack is written there but not read here.
        AppSettings.legacyMode=prefs.getBoolean("pref_last_map_pack", AppSettings.legacyMode);
        AppSettings.hintsEnabled=prefs.getBoolean("pref_last_freeeval", AppSettings.hintsEnabled);
        AppSettings.lastMessage = prefs.getString("pref_mediapath1",AppSettings.lastMessage);
    }

    /**
     * When the selected diver's diveNumber is 0, the list is rebuilt and the previously selected
     * dive is found again by id, falling back to the first dive; otherwise the selection is
     * cleared and the index recomputed. Groups are rebuilt in both cases before the UI is asked to
     * show info.
     */
    public final void reloadData(){
        if (selectedDiver != null && selectedDiver.diveNumber == 0) {
            Dive d = galmeDex.getSelectedDive();
            // An id of 0 stands for no previous selection; the loop then only matches a dive whose
            // id is 0.
            long divId = d != null ? d.id : 0;
            this.galmeDex.setCurrent(null);
            this.galmeDex.restoreSelection();
            // The scan and the fallback run while holding the galmeDex lock, so other code locking
            // the same object cannot interleave with them.
            synchronized (galmeDex) {
                for (int i = 0; i < this.galmeDex.getDiveCount(); i++) {
                    if (this.galmeDex.getDive(i).id == divId) {
                        this.galmeDex.setCurrent(galmeDex.getDive(i)); // reselect the previous dive
                        break;
                    }
                }
                // A negative index means the loop found no match, so the first dive is chosen if
                // any exist.
                if (galmeDex.getIndex() < 0 && galmeDex.getDiveCount()>0) {
                    this.galmeDex.setCurrent(galmeDex.getDive(0)); // select the first if no item selected
                }
            }
        } else {
            this.galmeDex.setCurrent(null);
            this.galmeDex.updateIndex();
        }
        this.galmeDex.rebuildGroups();

        // Posted to the UI thread so the navigator call runs there whatever thread called
        // reloadData.
        AppSettings.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScreenNavigator.getInstance().showInfoIfNeeded();
            }
        });
    }

    /**
     * Reloads every title string and the dive type names from resources, shares the type names
     * with AppInitializer, then resets the diver and buddy lists and reorders the places. Null
     * guards let it run even after release.
     */
    public void refreshTitles(){
        String title= AppSettings.mainActivity.getString(R.string.title);
        logbookTitle=AppSettings.mainActivity.getString(R.string.title_logbook);
        diversTitle=AppSettings.mainActivity.getString(R.string.divers);
        buddiesTitle=AppSettings.mainActivity.getString(R.string.buddies);
        myDivesTitle=AppSettings.mainActivity.getString(R.string.my_dives);
        placesTitle=AppSettings.mainActivity.getString(R.string.places);
        myEquipmentTitle=AppSettings.mainActivity.getString(R.string.my_equipment);
        menuMapTitle=AppSettings.mainActivity.getString(R.string.menu_map);
        editTitle=AppSettings.mainActivity.getString(R.string.title_edit);
        multiEditTitle=AppSettings.mainActivity.getString(R.string.title_multiedit);
        selectTitle=AppSettings.mainActivity.getString(R.string.title_select);
        diveTypes=AppSettings.mainActivity.getResources().getStringArray(R.array.txt_divetype);
        ((AppInitializer) AppInitializer.getInstance()).diveTypeNames = diveTypes;
        if (diverList!=null) diverList.reset();
        if (buddyList!=null) buddyList.reset();
        // With no divers left, the list display flags go back to their default value.
        if (diverList!=null && diverList.count()==0) showFlags=65536;
        if (siteList!=null) {
            // The selection is restored before sorting and the index is updated after it, so the
            // index reflects the sorted order.
            this.siteList.restoreSelection();
            this.siteList.sortBy(null);
        }
        if (siteList!=null) siteList.updateIndex(); // update index data
    }

    /**
     * Unlike refreshTitles this has no null guards, so it requires the lists that release clears.
     */
    public void refreshLists(){
        diverList.reset();
        buddyList.reset();
        siteList.restoreSelection();
        equipmentList.reload();
    }

    /**
     * Re-sorts the buddies, then opens and refreshes the buddy panel on the UI thread; the panel
     * call is skipped while no screen exists.
     */
    public void notifyBuddiesChanged(){
        buddyList.sortBuddies(null);
        AppSettings.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ScreenNavigator.getInstance().getScreen()!=null)
                ScreenNavigator.getInstance().getScreen().setBuddyPanelState(true, true);
            }
        });
    }

    public void notifyDiversChanged(){
        diverList.refresh(null);
        AppSettings.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ScreenNavigator.getInstance().getScreen()!=null)
                ScreenNavigator.getInstance().getScreen().setDiverPanelState(true, true);
            }
        });
    }

    public void notifyEquipmentChanged(){
        equipmentList.refresh(null);
        AppSettings.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ScreenNavigator.getInstance().getScreen()!=null)
                ScreenNavigator.getInstance().getScreen().setEquipmentPanelState(true, true);
            }
        });
    }

    /**
     * onPlaceChanged ignores its argument, so this only re-sorts the sites and refreshes the site
     * panel.
     */
    public void clearPlace(){
        onPlaceChanged(null);
    }



    /**
     * The checks run in priority order: a locked mode gives the edit or multi-edit title, split
     * mode gives the select title, and without main content the visible section decides. In narrow
     * portrait a section shows its selected item's label instead of the section name, and a dive
     * without a site name shows its dive number.
     */
    public void updateTitle(){
        String title = logbookTitle;
        boolean isAttach=false;
        boolean diverShown=false;

        if (ScreenNavigator.getInstance().isModeLocked()){
            if (ActionModeManager.getInstance().multiEdit) title = multiEditTitle;
            else title = editTitle;
        }else if (ScreenNavigator.getInstance().isSplitMode()){
            title = selectTitle;
        }else if (!ScreenNavigator.getInstance().hasMainContent()) {
            diverShown=true;
            if (ScreenNavigator.getInstance().isListShown()){
                if (ScreenNavigator.getInstance().isNarrowPortrait() && diverList.getSelected()!=null)
                    title=diverList.getSelected().getLabel();
                else title = diversTitle;
            }else if (ScreenNavigator.getInstance().isPlainView()) {
                if (ScreenNavigator.getInstance().isNarrowPortrait() && buddyList.getCurrent()!=null)
                    title = buddyList.getCurrent().getLabel();
                else title = buddiesTitle;
            } else if (ScreenNavigator.getInstance().isMapView() || ScreenNavigator.getInstance().isMapShown()) {
                Dive dive = getActiveGalmeDex().getSelectedDive();
                if ((ScreenNavigator.getInstance().isNarrowPortrait() || ScreenNavigator.getInstance().isMapShown()) && dive != null) {
                    if (dive.cachedPlace != null)
                        title = dive.cachedPlace.site;
                    else title = "";
                    // isAttach keeps the dive number in titleBuilder so the later clear-and-append
                    // step does not overwrite it with an empty title.
                    if (title == null || title.equals("")) {
                        isAttach=true;
                        titleBuilder.clear();
                        titleBuilder.append(dive.getNumber(true, true));
                    }
                } else title = myDivesTitle;
            } else if (ScreenNavigator.getInstance().isInfoShown()) {
                if (ScreenNavigator.getInstance().isNarrowPortrait() && getActiveSiteList().getSelectedPlace()!=null)
                    title=getActiveSiteList().getSelectedPlace().site;
                else title = placesTitle;
            } else if (ScreenNavigator.getInstance().isTopShown()) {
                if (ScreenNavigator.getInstance().isNarrowPortrait() && equipmentList.getSelected()!=null)
                    title=equipmentList.getSelected().displayName;
                else title = myEquipmentTitle;
            }else if (ScreenNavigator.getInstance().isEditing()) {
                Place p = null;
                // This layout value takes the place from the dive selected in the page's basic
                // data; any other layout asks the data source for its selected place.
                if (ScreenNavigator.getInstance().getLayoutBits() == 1048576) {
                    if (ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getSelectedDive() != null)
                        p = ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getSelectedDive().cachedPlace;
                } else
                    p = ScreenNavigator.getInstance().getScreen().pageController.getDataSource().getSelectedPlace();
                if (p != null) title = p.site;
                else title=menuMapTitle;
            }
        } else {
            diverShown=true;
            if (!ScreenNavigator.getInstance().isMapView() && !ScreenNavigator.getInstance().isMapShown())
                ScreenNavigator.getInstance().isTopShown();
        }

        // The diver's name and subtitle appear only in the no-main-content and main-content
        // branches; locked and split modes show no subtitle. showSubTitle is used only by the
        // fallback below.
        String subTitle="";
        boolean showSubTitle=false;
        if (selectedDiver!=null) {
            if (diverShown){
                subTitle = selectedDiver.name+ " "+ selectedDiver.subtitle;
                showSubTitle=true;
            }
        }else showSubTitle=true;

        try {
            if (!isAttach) {
                titleBuilder.clear();
                if (title!=null) titleBuilder.append(title);
            }
            // no screen yet while a recreated activity restores its list fragments
            if (ScreenNavigator.getInstance().getScreen()!=null) ScreenNavigator.getInstance().getScreen().setTitle(titleBuilder, subTitle);
        }catch(NoSuchMethodError e){
            // Fallback that sets a plain activity title, with the title and subtitle joined by a
            // colon.
            if (showSubTitle && subTitle!=null) title=title+":"+subTitle;
            AppSettings.mainActivity.setTitle(title);
        }
    }

    /**
     * Stores the current screen orientation rather than the portrait field, plus the list flags,
     * every list's state, feature flags and purchases.
     */
    public void savePreferences(){
        SharedPreferences.Editor prefs = PreferenceManager
                .getDefaultSharedPreferences(AppSettings.mainActivity).edit();
        prefs.putBoolean("pref_portrait", (AppSettings.screenHeight > AppSettings.screenWidth));
        prefs.putInt("pref_showlist", showFlags);
        prefs.putBoolean("pref_dm_fullscreen", fullscreen);
        galmeDex.savePreferences(prefs);
        diverList.save(prefs);
        buddyList.saveSelection(prefs);
        siteList.save(prefs);
        equipmentList.save(prefs);
        prefs.putBoolean(AppSettings.userHints,AppSettings.showHints);
        prefs.putBoolean("pref_map_pack", AppSettings.multiBuddyEnabled);
        prefs.putBoolean("pref_last_map_pack", AppSettings.legacyMode);
        prefs.putBoolean("pref_last_freeeval", AppSettings.hintsEnabled);
        prefs.putBoolean("pref_has_equipment", PurchaseManager.equipmentFlag);
        prefs.putBoolean("pref_has_freedives", PurchaseManager.smartCameraFlag);
        PurchaseManager.getInstance().savePurchases(prefs);

        // Records the last-modified time of both media roots and the first search path, 0 when a
        // folder is missing; an empty second root gives a File that does not exist, so it also
        // stores 0.
        File dir = new File(MediaIndex.getInstance().getRoot(0));
        prefs.putLong("date_divemate_media1", dir.exists() ? dir.lastModified() : 0);
        dir = new File(MediaIndex.getInstance().getRoot(1));
        prefs.putLong("date_divemate_media2", dir.exists() ? dir.lastModified() : 0);
        dir = new File(AppSettings.pathRoots[0]);
        prefs.putLong("date_searchpath1", dir.exists() ? dir.lastModified() : 0);
        prefs.putBoolean("data_installed", true);
        prefs.putInt("pref_taptarget_main", MainScreenController.tapTargetStep);
        // commit writes synchronously and returns only after the values are stored.
        prefs.commit();
    }

    /**
     * Takes the SQL sort clause at index from the resource array and replaces _ASC_ with ASC when
     * sortDirection is positive, else DESC; a clause "date _ASC_" with direction 1 becomes "date
     * ASC". An index outside the array throws.
     */
    public void applySortOrder(int index){
        String[] cmdNamesNew = AppSettings.appContext.getResources()
                .getStringArray(R.array.dlg_array_sortnew_sql);
        String cmd=cmdNamesNew[index].replace("_ASC_",(SortDialogFragment.sortDirection>0?"ASC":"DESC"));
        this.galmeDex.setSortOrderName(cmd);
    }

    /**
     * The listener is not used; the dive list is emptied, reloaded, and the pending listPosition
     * is applied.
     */
    public void onUpdate(RefreshListener listener){
        getInstance().galmeDex.clearAll();
        reloadData();
        restorePosition();
    }

    /**
     * Appends the file as a signature Entry of the selected dive in the active list, creating the
     * vector on first use, and marks the page as changed. With no selected dive nothing happens.
     */
    public void addSignature(String fileName){
        if (getInstance().getActiveGalmeDex().getSelectedDive()!=null) {
            if (getInstance().getActiveGalmeDex().getSelectedDive().signatures == null)
                getInstance().getActiveGalmeDex().getSelectedDive().signatures = new Vector<Entry>();
            Entry thumbnail = new Entry();
            thumbnail.lastModified = 0;
            thumbnail.path = fileName;
            getInstance().getActiveGalmeDex().getSelectedDive().signatures.add(thumbnail);
            ScreenNavigator.getInstance().getScreen().pageController.setChanged(true);
        }
    }

    /**
     * listener and removedAll are accepted for the call signature but setPositionAndReload does
     * not use them.
     */
    public void selectDiveAt(final int index, final RefreshListener listener){
        setPositionAndReload(index,listener,false);
    }

    /**
     * Sorts places by the SQL clause at index in the place sort resource array.
     */
    public void setPlaceSort(int index){
        String[] cmdNames = AppSettings.appContext.getResources()
                .getStringArray(R.array.dlg_array_sort_place_sql);
        String cmd=cmdNames[index];
        this.siteList.sortBy(cmd);
    }

    /**
     * The position is stored first because onUpdate ends with restorePosition, which consumes it.
     */
    public void setPositionAndReload(int position, RefreshListener listener, boolean removedAll) {
        this.listPosition=position;
        onUpdate(null);
    }

    /**
     * Like addSignature, but a PDF's comment is read through PathUtil and any other file's through
     * the Entry itself; the first picture added to a dive with no preferred picture becomes its
     * preferred one, and the page's media are refreshed.
     */
    public void addPicture(String fileName){
        if (getInstance().getActiveGalmeDex().getSelectedDive()!=null) {
            if (getInstance().getActiveGalmeDex().getSelectedDive().pictures==null)
                getInstance().getActiveGalmeDex().getSelectedDive().pictures=new Vector<Entry>();
            Entry thumbnail=new Entry();
            thumbnail.lastModified=0;
            thumbnail.path=fileName;
            if (MediaIndex.isPdf(fileName))
                thumbnail.userComment= PathUtil.readComment(thumbnail.path);
            else thumbnail.readUserComment();
            getInstance().getActiveGalmeDex().getSelectedDive().pictures.add(thumbnail);
            if (getInstance().getActiveGalmeDex().getSelectedDive().prefPic==null)
                getInstance().getActiveGalmeDex().getSelectedDive().prefPic=thumbnail;
            ScreenNavigator.getInstance().getScreen().pageController.setChanged(true);
            ScreenNavigator.getInstance().getScreen().pageController.refreshMedia();
        }
    }

    /**
     * A position outside the list makes getDive throw, which is swallowed; listPosition is reset
     * in every case so it is applied at most once.
     */
    public final void restorePosition(){
        if (listPosition>=0){
            try{
                this.galmeDex.setCurrent(galmeDex.getDive(listPosition)); // restore selection
                this.galmeDex.updateIndex();
            }catch(Exception e){}
        }
        listPosition=-1;
    }

    /**
     * The place argument is not used; the site list is re-sorted and the site panel refreshed on
     * the UI thread when a screen exists.
     */
    public void onPlaceChanged(Place place) {
        this.siteList.sortBy(null);
        AppSettings.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ScreenNavigator.getInstance().getScreen()!=null)
                ScreenNavigator.getInstance().getScreen().setSitePanelState(true, true);
            }
        });
    }

    /**
     * Returns null when the names are not loaded yet or type is past the end; a negative type
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getDiveTypeName(int type){
        if (diveTypes!=null && type<diveTypes.length) return diveTypes[type];
        return null;
    }
}
