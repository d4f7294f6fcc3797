/*
 * Keeps the main screen's state as two int bit sets and drives MainScreenController from them.
 * screenContent holds which list (0xff0000 group), info page (0xff00 group), bit 8 and bit
 * 0x8000000 are shown; modeFlags holds the selection or lock mode and the open side panels
 * (0x1800). Each navigation request passes a content code to pushFlags or pushFlagsMode, which end
 * in applyView. applyView turns negative codes into bits in adjustFlags, may push the old state on
 * the history stack, then has applyFlags update only the groups that changed. goBack and goBackTo
 * pop history entries, and settings and Bundles persist the state; attach must run first because
 * it sets activity and screen.
 */
package app.dive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.core.app.ActivityCompat;

import app.dialogs.ActionModeManager;
import app.dialogs.ChangeCallback;
import app.dialogs.DeleteSelectedPlacesTask;
import app.dialogs.DialogManager;
import app.dialogs.DiveMenuHandler;
import app.dialogs.InfoDialogFragment;
import app.dialogs.ItemCallback;
import app.dialogs.MainScreenController;
import app.dive.dialogs.MapFragment;
import app.dialogs.MessageDialog;
import app.dive.editor.DiveInfoFragment;
import app.dive.list.GalmeDexFragment;
import app.dive.list.GalmeDexFragment2;
import app.dive.list.GalmeDexFragment3;
import app.dive.list.DiverListFragment;
import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;
import app.alvezo.SmsGateway;
import app.export.DiveExporter;
import app.map.MapManager;
import app.map.MapObject;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.util.Stack;
import java.util.TreeSet;

/**
 * Координирует разметку и обработку присоединенных списков, диалогов и действий.
 */
public class ScreenNavigator implements ItemCallback, ChangeCallback {
    /**
     * The shared navigator, created lazily by getInstance and set to null by detach, so the next
     * getInstance after detach returns a new object that needs attach again.
     */
    public static ScreenNavigator instance;
    /**
     * Mirrors bit 8 of screenContent after loadSettings, enterFullscreen and toggleMapFullscreen,
     * and is cleared by openItemFlag; adjustFlags adds bit 8 for code -2147483644 while it is
     * true.
     */
    public static boolean fullscreen;
    /**
     * Earlier content/mode pairs with the most recent on top; pushState and pushEntry never push a
     * pair equal to the current top.
     */
    public Stack<StackEntry> history = new Stack<StackEntry>();
    public MainScreenController screen;
    public int indexBeforeFullscreen = -1;
    public FragmentActivity activity;
    /**
     * Set by attach and detach and cleared by applyFlags the first time an info page appears, so
     * the storage permission is requested at most once per attach.
     */
    public boolean pendingWrite = false;
    /**
     * While true, adjustFlags keeps an empty 0x1000 info page on non-narrow layouts instead of
     * replacing it with its list; selectDive clears it.
     */
    public boolean firstRun = true;
    /**
     * Content bits: 0xff0000 is the list group tested by hasMainContent, 0xff00 the info group
     * tested by hasSubContent, 8 is tested by isMapShown, 0x8000000 by isEditing, and 0x1000000
     * makes applyFlags skip panel updates.
     */
    public int screenContent = 0;
    /**
     * Set to the whole content by setContent but only to the list group by applyFlags;
     * getLayoutBits turns it into a list code.
     */
    public int lastListShown = 0;
    public int lastInfoShown = 0;
    /**
     * These four flags are rewritten by readDisplayFlags, and most branches of adjustFlags,
     * goForward and applyFlags depend on them.
     */
    public boolean narrowLayout = false;
    public boolean mediumLayout = false;
    public boolean wideLayout = false;
    public boolean landscape = false;
    /**
     * Mode bits: 0x400 locks the screen (isModeLocked), 0x200 marks the waiting modes 513 to 516,
     * the low bits hold codes such as 257 to 260, and 0x1800 records open side panels, which
     * applyView carries over into every new mode.
     */
    public int modeFlags = 0;
    public boolean busy = false;

    /**
     * Used by the anonymous Runnables so they read screen when they run, not when they are posted;
     * after detach this returns null.
     */
    public static MainScreenController getScreenOf(ScreenNavigator not) {
        return not.screen;
    }

    public static int getContentOf(ScreenNavigator not) {
        return not.screenContent;
    }

    public ScreenNavigator() {
    }

    /**
     * Lazily creates the navigator; the result has no activity or screen until attach is called.
     */
    public static ScreenNavigator getInstance() {
        if (instance == null)
            instance = new ScreenNavigator();
        return instance;
    }

    public MainScreenController getScreen() {
        return screen;
    }

    @Override
    public void onItemChanged(int position) {
        // Asks the current page mode whether there are unsaved edits; with edits a discard dialog
        // is shown instead of leaving the page.
        boolean edited = getScreen().pageController.currentMode.hasUnsavedChanges();
        Log.i("appnav",String.format("infoWasEdited edited=%d",(edited)?1:0));

        if (edited) {
            InfoDialogFragment newFragment = InfoDialogFragment.newInstance(R.string.discard_changes,R.string.continue_editing,R.string.discard, 1);
            newFragment.show(activity.getSupportFragmentManager(), "GenerateDlgFragment");
        } else {
            // Without edits, a page still marked new is removed, and only then are pages
            // refreshed, the place cleared and the title updated; onItemRemoved with id 1 runs the
            // same cleanup.
            if (screen.pageController.currentMode.removeIfNew(true)) {
                screen.pageController.refreshPages(true, true);
                screen.pageController.currentMode.clearPlace();
                LogbookState.getInstance().updateTitle();
            }
            screen.pageController.hideKeyboard(false);
            // restoreView toggles the lock bit 0x400, so leaving the editor unlocks the screen and
            // returns to the info page.
            restoreView();
        }
    }

    public void saveState(Bundle outState) {
        //клонируем содержимое стека из памяти для передачи системе сохранения настроек
        int i,j=0;
        // Walks from the stack top down, so key index 0 holds the top; for a stack A, B, C with C
        // on top this writes state0=C, state1=B, state2=A, and restoreState pushes them back as A,
        // B, C.
        for (i = history.size()-1; i >= 0; i--) {
            StackEntry entry=history.elementAt(i);
            outState.putInt("state" + Integer.valueOf(j).toString(), entry.content);
            outState.putInt("mode" + Integer.valueOf(j).toString(), entry.mode);
            j++;
        }
    }

    public final void restoreState(Bundle savedInstanceState) {
        //клонируем содержимое стека из параметра активити в память
        if (savedInstanceState != null) {
            history.clear();
            // Entries are read from the highest index down to 0, so entry 0, which saveState wrote
            // from the stack top, ends on top again. Indices with no saved entry are skipped, and
            // pushEntry drops any entry equal to the current top.
            for (int i = savedInstanceState.size()-2; savedInstanceState != null && i >= 0; i--) {
                // The start index size()-2 is at least the highest saved index: n entries put 2n
                // keys in the Bundle, so for n=3 the loop starts at 4, skips 4 and 3 through
                // containsKey and pushes 2, 1, 0.
                if (savedInstanceState.containsKey("state" + Integer.valueOf(i).toString()))
                    pushEntry(savedInstanceState.getInt("state" + Integer.valueOf(i).toString()),
                            savedInstanceState.getInt("mode" + Integer.valueOf(i).toString()));
            }
        }
    }

    /**
     * Order matters: activity must be set before MainScreenController.init and readDisplayFlags,
     * which cast it, and loadSettings only stores screenContent; the stored content is shown later
     * by onActivityReady.
     */
    public void attach(FragmentActivity activity,Bundle savedInstanceState) {
        //сохраняем владельца наших фрагментов
        this.activity=activity;
        //признак отложенного запроса разрешения на запись
        pendingWrite=true;
        screen = new MainScreenController(this);
        screen.init(activity);
        readDisplayFlags();
        restoreState(savedInstanceState);
        indexBeforeFullscreen= PreferenceManager.getDefaultSharedPreferences(activity).getInt("data_idx_before_fullscreen", -1);
        loadSettings();
    }

    public void onActivityReady(Activity activity) {
        // Display flags are read again because the screen size in AppSettings may have changed
        // since attach.
        AppSettings.init(activity);
        readDisplayFlags();

        // The stored content, possibly a negative start code from loadSettings, is resolved to
        // real bits before any entry is built from it.
        int content=screenContent=adjustFlags(screenContent);
        StackEntry entry=new StackEntry(content,modeFlags);
        // consumeEntry is tried first; adjustEntry only runs when it did not apply. When neither
        // rewrites the entry nothing is pushed here, and the delayed updatePanels below shows the
        // content as it is.
        if (consumeEntry(entry))
            pushFlagsMode(entry.content,false,entry.mode);
        else if (adjustEntry(entry))
            pushFlagsMode(entry.content,false,entry.mode);

        screen.refreshLayout();
        // The Handler is bound to the calling thread's looper, so the panel update runs on that
        // thread about 40 ms after the layout refresh, and it is skipped if detach has cleared
        // screen by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getScreenOf(ScreenNavigator.this) != null)
                    getScreenOf(ScreenNavigator.this).updatePanels(getContentOf(ScreenNavigator.this),true,false);
            }
        },40L);
    }

    public void handleMenu(int id) {
        // Unknown ids are ignored. Id 1 pushes -2147483647, which adjustFlags makes 0x10100 on a
        // non-narrow landscape screen and 0x10000 otherwise, after saving the current state in
        // history.
        switch (id) {
            case 1:
                pushFlags(-2147483647,true);
                break;
            case 2:
                DiveMenuHandler.getInstance().startUsbDownload();
                break;
            case 4:
                // Builds an HTML text from string resources, with horizontal-rule separators
                // around the USB pack and price texts produced by DialogManager, for display in a
                // MessageDialog.
                CharSequence text=TextUtils.concat(TextUtils.concat("<head><style>* {margin:0;padding:0;text-align:justify;}</style></head><body>",activity.getString(R.string.html_great_functions),activity.getString(R.string.html_unlimited),activity.getString(R.string.html_pack_list),"</body>"),
                        activity.getString(R.string.html_data_pack),"<hr noshade>", DialogManager.getInstance().buildUsbPackText(activity),"<hr noshade>",
                        activity.getString(R.string.html_map_pack),"<hr noshade>",DialogManager.getInstance().buildPricesText(activity));
                MessageDialog mDialogFragment = MessageDialog.newInstance(activity.getText(R.string.dlg_extension_pack),text);
                mDialogFragment.show(((DiveCommonActivity) activity).getSupportFragmentManager(), "GeneralWebViewFragment");
                break;
        }
    }

    @Override
    public void onItemRemoved(int id) {
        // Id 1 repeats onItemChanged's leave-without-saving path, plus clearing busy and resetting
        // the fragment; ids from 256 up open an extension pack by their low byte, so 0x103 opens
        // pack 3; ids 2 to 255 do nothing.
        if (id==1) {
            ScreenNavigator.getInstance().busy=false;
            screen.resetFragment();
            if (screen.pageController.currentMode.removeIfNew(true)) {
                screen.pageController.refreshPages(true, true);
                screen.pageController.currentMode.clearPlace();
                LogbookState.getInstance().updateTitle();
            }
            screen.pageController.hideKeyboard(false);
            restoreView();
        } else if (id>=256) {
            ActionModeManager.getInstance().finishActionMode();
            ((DiveCommonActivity) activity).showExtPacksFragment(id&0xff);
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Positions 2 to 6 post a Message to the main activity's handler with fixed arg1/arg2
        // codes; the handler decides what they do. Unlisted positions are ignored.
        switch (position) {
            case 2:
                Message msg=new Message();
                msg.arg1=9714;
                msg.arg2=1;
                ((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(msg);
                break;
            case 3:
                msg=new Message();
                msg.arg1=9714;
                msg.arg2=2;
                ((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(msg);
                break;
            case 4:
                msg=new Message();
                msg.arg1=9713;
                msg.arg2=1;
                ((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(msg);
                break;
            case 5:
                msg=new Message();
                msg.arg1=9723;
                msg.arg2=1;
                ((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(msg);
                break;
            case 6:
                msg=new Message();
                msg.arg1=9718;
                msg.arg2=1;
                ((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(msg);
                break;
            case 7:
                // The action mode is finished whether or not the merge succeeded; only a failure
                // shows the error dialog.
                if (!((DiveCommonActivity)activity).mergeSelectedDives()) {
                    InfoDialogFragment newFragment = InfoDialogFragment.newInstance(2131231017, R.string.dlg_error, R.string.dlg_no_merge);
                    newFragment.show(activity.getSupportFragmentManager(), "GenerateDlgFragment");
                }
                ActionModeManager.getInstance().finishActionMode();
                break;
            case 8://удалить выбранные точки
                // The deletion runs as a task started by execute.
                DeleteSelectedPlacesTask deleteTask=new DeleteSelectedPlacesTask();
                deleteTask.execute();
                break;
            case 9:
                // Map actions 9 to 14 do nothing while no map fragment exists, i.e. when screen is
                // null or the map was never created.
                MapFragment fragment=getInstance().getMapPanel();
                if (fragment!=null)
                    getInstance().getMapPanel().assignCurrentPosition();
                break;
            case 10:
                fragment=getInstance().getMapPanel();
                if (fragment!=null)
                    getInstance().getMapPanel().startRecording();
                break;
            case 11://точка на карте для основного дайвера
                fragment=getInstance().getMapPanel();
                if (fragment!=null)
                    getInstance().getMapPanel().assignDiver(LogbookState.getInstance().diverList.getSelected());
                break;
            case 12://точка на карте для первого напарника
                fragment=getInstance().getMapPanel();
                if (fragment!=null)
                    getInstance().getMapPanel().assignDiver(LogbookState.getInstance().buddyList.getCurrent());
                break;
            case 13:
                fragment=getInstance().getMapPanel();
                if (fragment!=null)
                    getInstance().getMapPanel().useGpsForDiver(LogbookState.getInstance().diverList.getSelected());
                break;
            case 14:
                fragment=getInstance().getMapPanel();
                if (fragment!=null)
                    getInstance().getMapPanel().useGpsForDiver(LogbookState.getInstance().buddyList.getCurrent());
                break;
            case 15:
            case 16:
                // Positions 15 and 16 need both a selected place and a tracking target: 15 stores
                // an empty preferred map name, 16 the target's name, and the place is saved at
                // once.
                MapObject selected=MapManager.getInstance().layoutCenter.trackingModel.getTarget();
                if (LogbookState.getInstance().siteList.getSelectedPlace()!=null && selected!=null) {
                    LogbookState.getInstance().siteList.getSelectedPlace().preferredMap=(position==15) ? "" : selected.name;
                    DiveDatabase.getInstance().savePlaceId(LogbookState.getInstance().siteList.getSelectedPlace());
                }
                break;
            case 17:
                sendEmergencyEmail();
                break;
            case 18:
                activity.recreate();
                break;
            default:
                break;
        }
    }

    //отправляем письмо об экстренном случае с данными дайвера и двумя последними погружениями
    public final void sendEmergencyEmail() {
        // Nothing is sent without a selected diver.
        DiveRecord2 diverRecord=LogbookState.getInstance().selectedDiver;
        if (diverRecord!=null) {

            // The dives are kept in a TreeSet ordered by DiveComparator(-1), so the first two
            // iterated are the ones attached; dives the comparator ranks equal collapse into one
            // entry.
            TreeSet<Dive> tree = new TreeSet<Dive>(new DiveComparator(-1));
            LogbookState.getInstance().galmeDex.copyDivesInto(tree);

            String fileName1 = AppSettings.rootPath + "tmp/LastDive.png";
            String fileName2 = AppSettings.rootPath + "tmp/SecondLastDive.png";
            String[] attachments={fileName1,fileName2};
            int count = 0;
            // count is incremented after the test: the first dive goes to index 0, the second to
            // index 1, the third loop pass sees count 2 and stops. With fewer than two dives the
            // remaining slots keep the default tmp file paths.
            for (Dive dive : tree) {
                if (count++ >= 2)
                    break;
                // the attachment is the page as saveDivePng names it
                attachments[count-1]=DiveExporter.getInstance().saveDivePng(diverRecord,dive,false);
            }

            String[] aEmailList = null;
            if (diverRecord.partner!=null) {
                // Recipients come from the partner field split on runs of commas or semicolons, so
                // p1;p2,,p3 gives three entries; a null partner passes a null list on.
                aEmailList=diverRecord.partner.split("[,;]+");
            }

            String aEmailSubject = "Scuba diving emergency case";
            String aEmailBody="";
            // Each labelled value is appended from one record field and left blank when that field
            // is null.
            aEmailBody += "<p>";
            if (diverRecord.operator!=null)
                aEmailBody += diverRecord.operator;
            aEmailBody += "</p><p>Diver name: <b>";
            aEmailBody += diverRecord.getLabel();
            aEmailBody += "</b><br/>Birthday: <b>";
            if (diverRecord.dateString!=null)
            aEmailBody += diverRecord.dateString;
            aEmailBody += "</b><br/>Bloodgroup: <b>";
            if (diverRecord.comment!=null)
                aEmailBody += diverRecord.comment;
            aEmailBody += "</b><br/>Dive insurance: <b>";
            if (diverRecord.location!=null)
                aEmailBody += diverRecord.location;
            aEmailBody += "</b></p>";
            aEmailBody += "<b>Please find attached the data and profiles of the diver's last 2 dives.</p>";
            aEmailBody += "<p>Sent by DiveMate";
            aEmailBody += "</p>";

            // The separator flag makes Html.fromHtml put a single line break between paragraphs;
            // this two-argument overload needs API level 24 or higher.
            Spanned form=Html.fromHtml(aEmailBody,Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);
            ((DiveCommonActivity) activity).sendEmailMultiple(aEmailList, aEmailSubject,form,attachments);
        }
    }

    public final boolean adjustEntry(StackEntry entry) {
        // Only non-narrow layouts are changed. In portrait, a positive content with any list bit
        // is replaced by the matching info page: 0x10100 becomes 0x100, and 0x101000 becomes
        // 0x1000. Negative codes are never adjusted.
        if (!narrowLayout) {
            int flags=entry.content;
            if (!landscape && flags > 0) {
                if (((flags & 0x10000) != 0) || ((flags & 0x100000) != 0) ||
                        ((flags & 0x40000) != 0) || ((flags & 0x20000) != 0) ||
                        ((flags & 0x80000) != 0))
                        flags = (flags & 0xff0000) >> 8 & ~0xff0000;
            }
            // Returns true only when the entry was rewritten to a different positive value, which
            // tells onActivityReady to apply it.
            if (flags > 0 && flags != entry.content) {
                entry.content = flags;
                return true;
            }
        }
        return false;
    }

    public final boolean consumeEntry(StackEntry entry) {
        int flags=entry.content;
        // In portrait, content with both 0x100000 and bit 8 collapses to bit 8 alone, e.g.
        // 0x101008 becomes 8; in landscape the entry is left as is and false is returned.
        if (!landscape) {
            if ((flags&0x00100008) ==0x00100008) {
                entry.content=8;
                return true;
            }
        }
        return false;
    }

    public final void readDisplayFlags() {
        //признак узкого макета интерфейса устройства
        narrowLayout=AppSettings.screenLayout<3;
        //признак среднего макета интерфейса
        mediumLayout=(AppSettings.screenLayout==3);
        //признак широкого макета интерфейса
        wideLayout=(AppSettings.screenLayout>3);
        //признак ландшафтной ориентации экрана
        landscape=(AppSettings.screenHeight<AppSettings.screenWidth);
        //запрашиваем размер текущего окна
        ((DiveCommonActivity)activity).getWindow().getDecorView().getHeight();
    }

    public final void pushState(int flags) {
        //помещаем состояние в стек, если оно отличается от вершины
        if (!history.empty()) {
            if (history.peek().content != flags || history.peek().mode != modeFlags) {
                history.push(new StackEntry(flags, modeFlags));
            }
        } else
            history.push(new StackEntry(flags, modeFlags));
    }

    public final void pushEntry(int newContent,int newMode) {
        // Same duplicate rule as pushState but with an explicit mode, which restoreState needs to
        // rebuild saved pairs.
        if (!history.empty()) {
            if ((history.peek().content!=newContent) || (history.peek().mode!=newMode))
                history.push(new StackEntry(newContent,newMode));
        }
        else
            history.push(new StackEntry(newContent,newMode));
    }

    public void updateModeFlags(int value,boolean enabled) {
        // Sets or clears the given bits, e.g. clearing 0x1000 from 0x1800 leaves 0x800.
        modeFlags=(enabled) ? (modeFlags|value) : ((~value)&modeFlags);
    }

    public final void closeScreen() {
        // goBack and goForward call this when the screen is locked and not editing, instead of
        // navigating.
        getScreen().pageController.refreshFor(this);
    }

    public final void refreshState() {
        //применяем флаги макета
        updateButtons();
        screen.setDiveMode(isModeLocked());
        LogbookState.getInstance().updateTitle();
        try {
            // Menu invalidation errors are ignored so a failure there cannot stop the state
            // refresh.
            ActivityCompat.invalidateOptionsMenu(activity);
        }
        catch (Exception ex) {
        }
    }

    public void reloadState() {
        //рассоединяем фрагменты
        screen.releaseFragments();
        //прочитываем настройки
        loadSettings();
        int oldContent=screenContent;
        // Storing the complement of the target makes every bit group compared in applyFlags differ
        // for the same value, so all panels are rebuilt after the fragments were released.
        screenContent=~oldContent;
        //применяем восстановленные настройки
        pushFlags(oldContent,false);
    }

    public final void loadSettings() {
        //читаем данные настроечного профиля приложения в кэш
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // These read back the masked values saveSettings wrote: the list group and the info group
        // plus bit 8.
        lastListShown=settings.getInt("data_lastListShown", 0);
        lastInfoShown=settings.getInt("data_lastInfoShown", 0);

        // A missing value, 0, or anything above 0x1000000 becomes 0x1000000, which is then mapped
        // to 0x10000.
        int b=settings.getInt("data_scr_content", 16777216);
        if (b==0 || b>16777216)
            b=16777216;
        if (b == 16777216)
            b=65536;

        // While the tap-target tutorial is still at its first step, the start code -2147483645 is
        // used, which adjustFlags makes 0x101000 on non-narrow landscape and 0x100000 otherwise.
        int step = settings.getInt("pref_taptarget_main",MainScreenController.stepStart);
        if (step==MainScreenController.stepStart)
            b=-2147483645;

        ScreenNavigator.fullscreen=((b&8)!=0);
        screenContent = b;
    }

    public final void saveSettings() {
        // commit writes synchronously, so the values are stored before this method returns.
        SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        settingsEditor.putInt("data_scr_content",screenContent);
        settingsEditor.putInt("data_idx_before_fullscreen",indexBeforeFullscreen);
        settingsEditor.putInt("data_lastListShown",screenContent&0xff0000);
        settingsEditor.putInt("data_lastInfoShown",screenContent&0xff08);
        settingsEditor.commit();
    }

    public void storeSettings() {
        saveSettings();
    }

    public MapFragment getMapPanel() {
        // Each panel getter forwards to a MainScreenController fragment accessor and returns null
        // before attach or after detach.
        return (screen!=null) ? screen.getMapFragment() : null;
    }

    public GalmeDexFragment getTopPanel() {
        return (screen!=null) ? screen.getEquipmentFragment() : null;
    }

    public DiverListFragment getInfoPanel() {
        return (screen!=null) ? screen.getBuddyFragment() : null;
    }

    public DiverListFragment getDiverPanel() {
        return (screen!=null) ? screen.getDiverFragment() : null;
    }

    public GalmeDexFragment2 getDataPanel() {
        return (screen!=null) ? screen.getGalmeDexFragment() : null;
    }

    public void showDiverName() {
        //извлекаем фамилию и имя указанного дайвера и выводим на кнопке
        DiveRecord2 selectedDiver = LogbookState.getInstance().selectedDiver;
        // The label shows name and subtitle separated by a space, then the image at the gas
        // record's path, if any, is loaded for slot 1; with no diver slot 1 is cleared through
        // onBitmapReady.
        if (selectedDiver != null) {
            TextView text = (TextView) activity.findViewById(R.id.nd_diver);
            text.setText(selectedDiver.name + " " + selectedDiver.subtitle);
            Entry t=new Entry();
            t.path=(selectedDiver.gas!=null) ? selectedDiver.gas.path : null;
            t.loadAtPositionWithFlag(screen,false,1,null,false);
        }
        else
            screen.onBitmapReady(null,null,1,null);
    }

    public GalmeDexFragment3 getSidePanel() {
        return (screen!=null) ? screen.getSiteListFragment() : null;
    }

    public DiveInfoFragment getLeftDrawer() {
        // Unlike the panel getters above, these two need an attached screen.
        return screen.getPrimaryFragment();
    }

    public DiveInfoFragment getRightDrawer() {
        return screen.getDetailFragment();
    }

    public boolean goBack() {
        // Checks run in a fixed order: visible menu sheet, locked screen, side panel open over its
        // list, plain list with no mode (false lets the caller handle back), then history.
        LogbookState.getInstance().dirty=true;
        // сначала убираем меню
        if (getScreen().fabSheet!=null && getScreen().fabSheet.isSheetVisible()) {
            getScreen().fabSheet.hideSheet();
            return true;
        } else if (isModeLocked() && !isEditing()) {
            closeScreen();
            updateButtons();
            return true;
        }
        if (isContentMode(1048576) && isTopPanelOpen()) {
            screen.switchTo(4096, false);
            return true;
        }
        if (isContentMode(131072) && isDataPanelOpen()) {
            screen.switchTo(2048, false);
            return true;
        }
        if (hasMainContent() && isModeNone())
            return false;
        // восстанавливаем последний экран в истории
        if (!history.empty()) {
            StackEntry entry=history.pop();
            // Entries that consumeEntry rewrites are skipped while older ones remain; if such an
            // entry is the last one it is used, rewritten to bit 8.
            while (consumeEntry(entry) && !history.empty()) {
                entry = history.pop();
            }
            // The mode is restored before pushFlags, which then reapplies it; passing false keeps
            // the restored state out of history.
            modeFlags=entry.mode;
            getScreen().onHistoryRestore();
            pushFlags(entry.content,false);
        } else {
            return false;
        }
        return true;
    }

    public boolean goForward() {
        // The return value is decided up front: true unless the content was exactly 0x1000000.
        boolean requiresRefresh=screenContent!=16777216;
        if (isModeLocked() && !isEditing()) {
            closeScreen();
            updateButtons();
            return true;
        }
        // Any active mode is left through goBack rather than moving forward.
        if (!isModeNone()) {
            goBack();
            return true;
        }
        if (hasMainContent()) {
            if (isContentMode(1048576) && isTopPanelOpen()) {
                updateModeFlags(4096,false);
                screen.switchTo(4096, false);
                return true;
            }
            if (isContentMode(131072) && isDataPanelOpen()) {
                updateModeFlags(2048,false);
                screen.switchTo(2048, false);
                return true;
            }
            return false;
        }
        int flags=screenContent;
        //значение по умолчанию, если стек пуст
        int newFlags=1048576;
        try {
            // Empty history makes peek throw, which is caught, so newFlags keeps its default
            // 0x100000 whenever the history top is needed.
            if (!narrowLayout && landscape) {
                // Non-narrow landscape: without bit 8 or 0x8000000 the content gains its copy
                // shifted up, so 0x100 becomes 0x10100. Otherwise both bits are cleared (mask
                // 0xf7fffff7) and the top entry's info group is added when it has no list group,
                // else its list group.
                if ((flags & 0x8000008) == 0)
                    newFlags = flags | flags << 8;
                else if ((history.peek().content & 0xff0000) == 0)
                    newFlags = (flags & 0xf7fffff7) | (history.peek().content & 0xff00);
                else
                    newFlags = flags | (history.peek().content & 0xff0000);
            } else {
                // Narrow or portrait: the info page moves up to its list, 0x1000 becoming
                // 0x100000; with bit 8 or 0x8000000 set, the top entry's info group is used, or
                // its list group shifted down.
                if ((flags & 0x8000008) == 0)
                    newFlags = flags << 8;
                else {
                    int content = history.peek().content & 0xff00;
                    if (content == 0)
                        content = (history.peek().content & 0xff0000) >> 8;
                    newFlags = content;
                }
            }
        }
        catch (Exception ignored) {
        }
        StackEntry entry = new StackEntry(newFlags, modeFlags);
        // The result goes through consumeEntry like popped entries, then is pushed with the
        // current state saved in history.
        consumeEntry(entry);
        modeFlags = entry.mode;
        pushFlags(entry.content,true);
        return requiresRefresh;
    }

    public void showMain() {
        screen.setDiverPanelState(true,true);
    }

    public void showListIfNeeded() {
        // Each of these helpers refreshes one panel only when the content bit it tests is set;
        // onDataChanged calls all five after reloading data.
        if (getScreen()!=null && isPlainView())
            getScreen().setBuddyPanelState(true,true);
    }

    public void showTopIfNeeded() {
        if (getScreen()!=null && isListShown())
            getScreen().setDiverPanelState(true, true);
    }

    public void showSecondaryIfNeeded() {
        if (getScreen()!=null && isTopShown())
            getScreen().setEquipmentPanelState(true,true);
    }

    public void showInfoIfNeeded() {
        if (getScreen()!=null && (isMapView() || isMapShown()))
            getScreen().setDivePanelState(true,true);
    }

    public void showDataIfNeeded() {
        if (getScreen()!=null && isInfoShown())
            getScreen().setSitePanelState(true,true);
    }

    public void restoreView() {
        // This toggles the lock. An unlocked screen is pushed to its info page with mode 1024 and
        // becomes locked. A locked one has 0x400 cleared, then switches to 4096 and hides the keyboard.
        if (!isModeLocked())
            switchContent(4096,true,1024); // 4096: the info page of the list shown, as below
        else
            modeFlags&=~0x400;
        refreshState();
        if (!isModeLocked()) {
            switchContent(4096,false);
            hideKeyboard();
        }
    }

    public void setContent(int content,boolean remember) {
        // Unlike applyFlags, this keeps the whole content value as the last list or info, not just
        // the masked group.
        if ((0xff0000&content)!=0)
            lastListShown=content;
        if ((0xff00&content)!=0)
            lastInfoShown=content;
        // History is only written when no mode is active, so temporary modes are not recorded as
        // back steps.
        if (remember && isModeNone())
            pushState(screenContent);
        screenContent=content;
    }

    public final void applyFlags(int newMode,boolean requestFocus) {
        int oldContent=screenContent;
        //применяем новый флаг
        screenContent=newMode;

        // The list group and the info group with bits 8 and 0x8000000 of the new content are
        // compared with the old content, and only non-zero old groups update lastListShown and
        // lastInfoShown, so a content without a list keeps the previous one.
        int diveSP=newMode&0xff0000;
        int siteSP=0x800ff08&newMode;
        int lastSP=0xff0000&oldContent;
        if (lastSP!=0)
            lastListShown=lastSP;
        int lastDP=oldContent&0xff08;
        if (lastDP!=0)
            lastInfoShown=lastDP;

        int full=newMode&0x1000000;
        // A change of the 0x1000000 bit resets the title; while that bit is set the panel updates
        // below are skipped.
        if (full!=(0x1000000&oldContent)) {
            screen.onTitleShown(false);
            LogbookState.getInstance().updateTitle();
        }
        if (full==0) {
            // On a list change the tabs follow the list. The fab animates only when no side panel
            // is open, tabs lock in the 0x200 modes, mode 513 enables the snackbar action from
            // hasSelectedCount(1), and modes 514 to 516 enable it unless hasSelectedCount(0).
            if (diveSP!=lastSP) {
                screen.setListVisible(diveSP!=0);
                screen.selectTab(diveSP);
                if (diveSP!=0 && !isPanelOpen()) {
                    ScreenNavigator.getInstance().getScreen().animateFab(true);
                }
                setBusy((modeFlags & 0x200)==512);
                if ((modeFlags&0x3ff)==513) {
                    screen.showSelectionSnackbar(R.string.confirm);
                    screen.updateSnackbarAction(ActionModeManager.getInstance().hasSelectedCount(1));
                } else if ((modeFlags&0x3ff)==515 || (modeFlags&0x3ff)==516 || (modeFlags&0x3ff)==514) {
                    screen.showSelectionSnackbar(R.string.confirm);
                    screen.updateSnackbarAction(!ActionModeManager.getInstance().hasSelectedCount(0));
                }
            }
            // The old content is masked with 0x8ffff08, the same bits as siteSP|diveSP, so this
            // runs when the list, info page, bit 8 or bit 0x8000000 changed.
            if ((siteSP|diveSP)!=(0x8ffff08&oldContent)) {
                screen.setListVisible(diveSP != 0);
                int infoSP=0xff00&siteSP;
                if (infoSP != 0) {
                    // The storage permission request waits until an info page is first shown and
                    // fires once per attach.
                    if (pendingWrite) {
                        ((DiveCommonActivity) AppSettings.mainActivity).ensurePermission("android.permission.WRITE_EXTERNAL_STORAGE", 39321);
                    }
                    pendingWrite = false;
                }
                boolean hasInfo=(0xff08&siteSP)!=0;
                screen.updateLayoutMode(hasInfo);
                if (hasInfo)
                    screen.updatePanels(newMode,false,requestFocus);
                if (!narrowLayout) {
                    screen.animateFullscreenButton(diveSP == 0);
                    getScreen().pageController.refreshFragments();
                    if (screen.fabCloseButton!=null) {
                        // The close button shows when bit 8 or bit 0x8000000 is set together with
                        // other bits: 8 alone hides it, 0x1008 shows it; the top margin is larger
                        // in the 0x8000000 case.
                        boolean full2 = (newMode & 8) != 0 && newMode != 8;
                        boolean map2 = (newMode & 0x8000000) != 0 && newMode != 134217728;
                        screen.fabCloseButton.setVisibility((full2 || map2) ? View.VISIBLE : View.GONE);
                        RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)screen.fabCloseButton.getLayoutParams();
                        p.setMargins(0,map2 ? screen.fabMarginPx : screen.smallPx, screen.smallPx,0);
                    }
                }
                // The info pager is locked while the screen is locked or in mode 257.
                setTopVisible((modeFlags&0x400)==1024 || (modeFlags&0x3ff)==257);
                if (narrowLayout && !landscape) {
                    screen.loadHeaderImageForMode(infoSP);
                    LogbookState.getInstance().updateTitle();
                }
                // Locking dismisses the snackbar and releases the action mode; a waiting mode with
                // an info page re-enables the snackbar action instead.
                if ((modeFlags&0x400)==1024) {
                    screen.dismissSnackbar();
                    ActionModeManager.getInstance().releaseActionMode(true);
                } else if ((modeFlags&0x200) == 512 && infoSP != 0)
                    screen.updateSnackbarAction(true);

                // Showing the 0x1000 info page clears the site list's first-load flag and
                // refreshes the action mode.
                if ((siteSP&0x1000)!=0) {
                    GalmeDexFragment3.sFirstLoad=false;
                    ActionModeManager.getInstance().refreshActionMode();
                }
            }
            int map=newMode&0x8000000;
            // Map mode changes only when bit 0x8000000 differs from the old content.
            if (map!=(oldContent&0x8000000))
                screen.setMapMode(map!=0);
        }
    }

    public final void updateButtons() {
        // Unless locked, modes 513, 515 and 516 get the confirm snackbar with the same enable
        // rules as in applyFlags.
        if ((modeFlags&0x400) != 1024) {
            if ((modeFlags&0x3ff)==513) {
                screen.showSelectionSnackbar(R.string.confirm);
                screen.updateSnackbarAction(ActionModeManager.getInstance().hasSelectedCount(1));
            } else if ((modeFlags&0x3ff)==515) {
                screen.showSelectionSnackbar(R.string.confirm);
                screen.updateSnackbarAction(!ActionModeManager.getInstance().hasSelectedCount(0));
            } else if ((modeFlags&0x3ff)==516) {
                screen.showSelectionSnackbar(R.string.confirm);
                screen.updateSnackbarAction(!ActionModeManager.getInstance().hasSelectedCount(0));
            }
        }
        screen.updateScrollFlags();
        // The status bar layout flag is set only for an info page with no mode on a narrow
        // portrait screen.
        screen.applyStatusBarLayout(hasSubContent() && isModeNone() && isNarrowPortrait());
    }

    public void pushFlagsMode(int newFlags,boolean requestRefresh,int newMode) {
        // The three push methods all end in applyView; they differ only in where the mode comes
        // from and whether the forced path runs.
        applyView(newFlags,requestRefresh,newMode,false);
    }

    //передаем код содержимого и признак сохранения текущего состояния в стеке
    public void pushFlags(int newFlags,boolean requestRefresh) {
        applyView(newFlags,requestRefresh,modeFlags,false);
    }

    public void pushFlagsFinal(int newFlags,boolean requestRefresh,boolean forced) {
        applyView(newFlags,requestRefresh,modeFlags,forced);
    }

    public int getContentBits() {
        return screenContent&0xff00;
    }

    public int getLayoutBits() {
        // On narrow screens with no recorded list, the list is derived from the last info page,
        // first match in the order 0x100, 0x400, 0x800, 0x1000, 0x200: lastInfoShown 0x1800 gives
        // 0x80000. Returns 0 when no bit matches.
        if (narrowLayout && lastListShown<=0) {
            int flags = lastInfoShown;
            if ((flags & 0x100)!=0)
                return 65536;
            if ((flags & 0x400)!=0)
                return 262144;
            if ((flags & 0x800)!=0)
                return 524288;
            if ((flags & 0x1000)!=0)
                return 1048576;
            if ((flags & 0x200)!=0)
                return 131072;
        } else {
            int flags = lastListShown;
            if ((flags&0x10000)!=0)
                return 65536;
            if ((flags&0x40000)!=0)
                return 262144;
            if ((flags&0x80000)!=0)
                return 524288;
            if ((flags&0x100000)!=0)
                return 1048576;
            if ((flags&0x20000)!=0)
                return 131072;
        }
        return 0;
    }

    /**
     * Inner class, so each entry keeps a reference to its navigator; consumeEntry and adjustEntry
     * rewrite its fields in place.
     */
    public class StackEntry {
        public int content;
        public int mode;

        public StackEntry(int newContent,int newMode) {
            content=newContent;
            mode=newMode;
        }
    }

    public void applyView(int flags,boolean requestRefresh,int newMode,boolean forced) {
        //открытые боковые панели сохраняются при смене режима
        int mode=newMode|modeFlags&0x1800;
        int adjusted=adjustFlags(flags);
        // History gets the old content and old mode because modeFlags is only replaced after this
        // call.
        if (requestRefresh)
            pushState(screenContent);
        // The forced path drops the list group, leaving only the info page and other bits.
        int content=forced ? adjusted&~0xff0000 : adjusted;
        modeFlags=mode;
        applyFlags(content,forced);
        try {
            DiveCommonActivity commonActivity=(DiveCommonActivity) this.activity;
            commonActivity.setDrawerEnabled(!hasMainContent());
            ((AppCompatActivity) this.activity).getSupportActionBar();
            // Nav icon state 2 while locked; state 0 when no side panel is open, no 0x300 mode bit
            // is set and a list is shown; otherwise 1. The darker color is used when a side panel
            // is open over its list and uiModeType is not 32.
            screen.navIconDrawable.animateToState((modeFlags&0x400)!=0 ? 2 : !isPanelOpen() && (modeFlags&0x300)==0 && hasMainContent() ? 0 : 1);
            boolean dark=isAnyPanelOpen() && DiveCommonActivity.uiModeType!=32;
            screen.tintNavIcon(dark ? -14671840 : -1);
            screen.navIconDrawable.setIconColor(dark ? -14671840 : -1);
            screen.navIconDrawable.setColorFilter(!dark ? -1 : -14671840, PorterDuff.Mode.SRC_ATOP);
        }
        catch (NoSuchMethodError | Exception ex) {
        }
        LogbookState.getInstance().updateTitle();
        // A forced push on an unlocked screen ends in restoreView, which pushes the info page with
        // mode 1024 and locks the screen.
        if (forced && !isModeLocked()) {
            screen.animateFullscreenButton(true);
            restoreView();
        }
    }

    public void switchContent(int flags,boolean force) {
        switchContent(flags,force,modeFlags);
    }

    public void switchContent(int flags,boolean force,int newMode) {
        int fallback=1048576;
        // Code 4096 means the info page for what is shown: bit 8 or 0x8000000 wins, then the
        // list/info pairs 0x10100, 0x40400, 0x20200, 0x80800 map to 256, 1024, 512, 2048 with the
        // matching list start code as fallback. Other values pass through with fallback 0x100000.
        if (flags == 4096 && (screenContent & 8) != 0)
            flags = 8;
        else if (flags == 4096 && (screenContent & 0x8000000) != 0)
            flags = 134217728;
        else if (flags == 4096 && (screenContent & 0x10100) != 0) {
            flags = 256;
            fallback = -2147483647;
        }
        else if (flags == 4096 && (screenContent & 0x40400) != 0) {
            flags = 1024;
            fallback = -2147483641;
        }
        else if (flags == 4096 && (screenContent & 0x20200) != 0) {
            flags = 512;
            fallback = -2147483643;
        }
        else if (flags == 4096 && (screenContent & 0x80800) != 0) {
            flags = 2048;
            fallback = -2147483639;
        }
        boolean animate=true;
        // When not forced and the masked content already equals the target, the call acts as a
        // toggle off: e.g. content 0x100 with 4096 gives 256, which matches, so goBack runs, or
        // the fallback is pushed when history is empty.
        if (!force && (screenContent & 0xcffff0f) == flags) {
            if (!goBack())
                pushFlags(fallback,true);
            animate=false;
        } else {
            // Otherwise the target is combined with the preserved bits 0xf30000f0 of the current
            // content and pushed with the current state saved.
            pushFlagsMode(flags | screenContent & 0xf30000f0,true,newMode);
        }
        screen.animateFullscreenButton(animate);
    }

    //преобразуем служебные коды (со старшим битом) в флаги панелей с учетом макета и наличия данных
    public int adjustFlags(int flags) {
        // Five start codes map to a list with its info page on non-narrow landscape, or the list
        // alone: -2147483647 gives 0x10100 or 0x10000, -2147483641 0x40400 or 0x40000, -2147483645
        // 0x101000 or 0x100000, -2147483643 0x20200 or 0x20000, -2147483639 0x80800 or 0x80000.
        if (flags == -2147483647) {
            if (!narrowLayout && landscape)
                flags = 65792;
            else
                flags = 65536;
        }
        if (flags == -2147483641) {
            if (!narrowLayout && landscape)
                flags = 263168;
            else
                flags = 262144;
        }
        if (flags == -2147483645) {
            if (!narrowLayout && landscape)
                flags = 1052672;
            else
                flags = 1048576;
        }
        if (flags == -2147483643) {
            if (!narrowLayout && landscape)
                flags = 131584;
            else
                flags = 131072;
        }
        if (flags == -2147483639) {
            if (!narrowLayout && landscape)
                flags = 526336;
            else
                flags = 524288;
        }
        // The next five codes keep the current extra bits and swap in one list; on narrow or
        // portrait screens the mask 0xf30000f0 removes the list just added and only its info bit
        // is set, so 0x20200 in portrait becomes 0x100.
        if (flags == -2147483646) {
            int content = screenContent;
            flags = content & ~0xffff08 | 0x10000;
            if (!narrowLayout && landscape) {
                if (wideLayout || mediumLayout && (content & 0x8000000) == 0)
                    flags |= 0x100;
            } else
                flags = flags & 0xf30000f0 | 0x100;
        }
        if (flags == -2147483640) {
            int content = screenContent;
            flags = content & ~0xffff08 | 0x40000;
            if (!narrowLayout && landscape) {
                if (wideLayout || mediumLayout && (content & 0x8000000) == 0)
                    flags |= 0x400;
            } else
                flags = flags & 0xf30000f0 | 0x400;
        }
        if (flags == -2147483638) {
            int content = screenContent;
            flags = content & ~0xffff08 | 0x80000;
            if (!narrowLayout && landscape) {
                if (wideLayout || mediumLayout && (content & 0x8000000) == 0)
                    flags |= 0x800;
            } else
                flags = flags & 0xf30000f0 | 0x800;
        }
        // For the dive code bit 8 is kept from the current content, the 0x1000 info page is added
        // on wide layouts or when neither 8 nor 0x8000000 is set, and the static fullscreen flag
        // adds bit 8; on narrow or portrait screens the mask drops bit 8 and the list again.
        if (flags == -2147483644) {
            int content = screenContent;
            flags = content & ~0xffff00 | 0x100000;
            if (wideLayout || (content & 0x8000008) == 0)
                flags |= 0x1000;
            if (fullscreen)
                flags |= 8;
            if (narrowLayout || !landscape)
                flags = flags & 0xf30000f0 | 0x1000;
        }
        if (flags == -2147483642) {
            int content = screenContent;
            flags = content & ~0xffff08 | 0x20000;
            if (!narrowLayout && landscape) {
                if ((content & 0x8000000) == 0)
                    flags |= 0x200;
            } else
                flags = flags & 0xf30000f0 | 0x200;
        }
        // With bit 8 or 0x8000000 set, narrow screens drop list and info, and medium ones drop the
        // info group when a list is present or in landscape. Without them the list is copied down
        // as its info page (0x40000 gives 0x40400), and narrow or portrait screens then drop that
        // info page.
        if ((flags & 0x8000008) != 0) {
            if (narrowLayout)
                flags &= ~0xffff00;
            else if (mediumLayout && (flags & 0xff0000) != 0 || mediumLayout && landscape)
                flags &= ~0xff00;
        } else {
            flags |= (flags & 0xff0000) >> 8;
            if ((narrowLayout || !landscape) && (flags & 0xff0000) != 0)
                flags &= ~0xff00;
        }
        // An info page whose list is empty is replaced by that list: with no divers, 0x100 becomes
        // 0x10000. The 0x1000 case waits until firstRun is cleared unless the screen is narrow.
        if ((flags & 0x100) != 0 && LogbookState.getInstance().diverList.count() == 0)
            flags = flags & ~0x100 | 0x10000;
        if ((flags & 0x400) != 0 && LogbookState.getInstance().buddyList.count() == 0)
            flags = flags & ~0x400 | 0x40000;
        if ((flags & 0x800) != 0 && LogbookState.getInstance().equipmentList.count() == 0)
            flags = flags & ~0x800 | 0x80000;
        if ((flags & 0x1000) != 0 && screen.pageController.basicMode.getTotalCount() == 0 && (!firstRun || narrowLayout))
            flags = flags & ~0x1000 | 0x100000;
        return (flags & 0x200) != 0 && screen.pageController.tableMode.getTotalCount() == 0 ? flags & ~0x200 | 0x20000 : flags;
    }

    //возвращаемся по истории до состояния, содержащего один из битов маски
    public boolean goBackTo(int mask) {
        // Pops until an entry has a bit from mask; if history empties first it returns false and
        // the popped entries are gone.
        StackEntry entry;
        int content;
        do {
            if (history.empty())
                return false;
            entry = history.pop();
            while (consumeEntry(entry) && !history.empty()) {
                entry = history.pop();
            }
            content = entry.content;
        } while ((content & mask) == 0);
        modeFlags = entry.mode;
        // A placeholder content that differs from the target in the 0x1000/0x100 and list bits
        // makes applyFlags rebuild those panels: target 0x101000 gives placeholder 0x10100.
        screenContent = 0;
        if ((content & 0x1000) != 0)
            screenContent = 0x100;
        else
            screenContent = 0x1000;
        if ((entry.content & 0x100000) != 0)
            screenContent |= 0x10000;
        else
            screenContent |= 0x100000;
        getScreen().onHistoryRestore();
        pushFlags(entry.content, false);
        updateButtons();
        return true;
    }

    public void onDataChanged(final int type) {
        // Runs on the main activity's UI thread because it touches fragments and views whatever
        // thread reports the change.
        AppSettings.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getDiverPanel() != null)
                    getDiverPanel().reloadData();
                if (getInfoPanel() != null)
                    getInfoPanel().reloadData();
                if (getTopPanel() != null)
                    getTopPanel().reloadData();
                if (getSidePanel() != null)
                    getSidePanel().reloadData();
                if (getDataPanel() != null)
                    getDataPanel().reloadData();
                // Only when no info page is shown, a change of type 256, 1024, 512, 4096 or 2048
                // with nothing selected in the matching list pushes that list's start code.
                if (!hasSubContent()) {
                    if (type == 256 && LogbookState.getInstance().diverList.getSelected() == null)
                        pushFlags(-2147483646, true);
                    if (type == 1024 && LogbookState.getInstance().buddyList.getCurrent() == null)
                        pushFlags(-2147483640, true);
                    if (type == 512 && LogbookState.getInstance().getActiveSiteList().getSelectedPlace() == null)
                        pushFlags(-2147483642, true);
                    if (type == 4096 && LogbookState.getInstance().getActiveGalmeDex().getSelectedDive() == null)
                        pushFlags(-2147483644, true);
                    if (type == 2048 && LogbookState.getInstance().equipmentList.getSelected() == null)
                        pushFlags(-2147483638, true);
                }
                showTopIfNeeded();
                showListIfNeeded();
                showInfoIfNeeded();
                showDataIfNeeded();
                showSecondaryIfNeeded();
                refreshMenu();
                LogbookState.getInstance().updateTitle();
            }
        });
    }

    public void detach() {
        // The activity field is not cleared here; pendingWrite is set so the next attach requests
        // the storage permission again.
        screen.releaseRefs();
        screen = null;
        instance = null;
        pendingWrite = true;
    }

    public void refreshMenu() {
        ActivityCompat.invalidateOptionsMenu(activity);
    }

    public void hideKeyboard() {
        // Uses the content view of AppSettings.mainActivity, not the attached activity, for the
        // window token.
        InputMethodManager imm = (InputMethodManager) AppSettings.mainActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(AppSettings.mainActivity
                .getWindow().getDecorView().findViewById(android.R.id.content)
                .getWindowToken(), 0);
    }

    public void updatePrefs() {
        screen.refreshPrefs();
    }

    public void enterFullscreen() {
        // Clears the info group and toggles bit 8, so 0x10108 becomes 0x10000; fullscreen is then
        // read back because adjustFlags may change bit 8.
        pushFlags((screenContent&~0xff00)^8,true);
        fullscreen=(screenContent&8)!=0;
        try {
            ActivityCompat.invalidateOptionsMenu(activity);
        }
        catch (Exception ex) {
        }
    }

    public boolean enterMapFullscreen() {
        pushFlags(screenContent|8,true);
        return true;
    }

    public void toggleMapFullscreen() {
        MapFragment map = getScreen().getMapFragment();
        // showTitle is cleared first so that openItemFlag clears only the info group and keeps the
        // list.
        map.showTitle = false;
        // While editing with bit 8 clear, openItem toggles 0x8000000 off. Otherwise bit 8 is
        // flipped.
        if (isEditing() && !isMapShown()) {
            openItem(null, null);
            pushFlags(screenContent,true);
        } else
            pushFlags(screenContent^8,true);
        fullscreen=(screenContent&8)!=0;
        try {
            ActivityCompat.invalidateOptionsMenu(activity);
        }
        catch (Exception ex) {
        }
    }

    public synchronized void selectDive(final long diveId, final boolean show) {
        // Selection and equipment reload run on the calling thread; adapter refreshes are posted
        // to the UI thread.
        LogbookState.getInstance().selectDive(diveId);
        LogbookState.getInstance().equipmentList.reload();
        LogbookState.getInstance().onUpdate((RefreshListener) null);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getScreenOf(ScreenNavigator.this).getGalmeDexFragment() != null)
                    getScreenOf(ScreenNavigator.this).getGalmeDexFragment().notifyAdapterChanged();
                if (getScreenOf(ScreenNavigator.this).getEquipmentFragment() != null)
                    getScreenOf(ScreenNavigator.this).getEquipmentFragment().notifyAdapterChanged();
                if (getDiverPanel() != null)
                    getDiverPanel().notifyAdapterChanged();
            }
        });

        LogbookState.getInstance().updateTitle();
        screen.refreshContent();

        // Read once here for the map; showDiverName reads LogbookState again itself when the
        // Runnable runs.
        final DiveRecord2 selectedDiver = LogbookState.getInstance().selectedDiver;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //инициализация дайвера в инфо блоке
                showDiverName();
                getScreenOf(ScreenNavigator.this).setDiverPanelState(true,show);
            }
        });
        screen.showMapForPerson(selectedDiver);
        // After the first dive selection adjustFlags may replace an empty dive info page with its
        // list.
        firstRun=false;
    }

    public synchronized void selectSite(int position) {
        hideKeyboard();
        LogbookState.getInstance().diverList.setCurrent(LogbookState.getInstance().diverList.getAt(position));
        // An empty slot at a non-zero position falls back to the first entry; position 0 has no
        // fallback.
        if (LogbookState.getInstance().diverList.getSelected()==null && position>0) {
            LogbookState.getInstance().diverList.setCurrent(LogbookState.getInstance().diverList.getAt(0));
        }
        if (getDiverPanel()!=null) {
            getDiverPanel().notifyAdapterChanged();
        }
        // Without the 0x100 info page, and outside editing, the diver list start code is pushed;
        // otherwise only the shown panel is refreshed.
        if (!isListShown() && !isEditing())
            pushFlags(-2147483646, true);
        else
            screen.setDiverPanelState(true,true);

        DiveRecord2 selectedDiver=LogbookState.getInstance().diverList.getSelected();

        screen.showMapForPerson(selectedDiver);
    }

    public synchronized void selectTrip(int position) {
        hideKeyboard();
        LogbookState.getInstance().buddyList.setCurrent(LogbookState.getInstance().buddyList.getBuddy(position));
        if (getInfoPanel() != null) {
            getInfoPanel().notifyAdapterChanged();
        }
        // Same pattern for the buddy list with the 0x400 info page and code -2147483640, but
        // without the first-entry fallback.
        if (!isPlainView() && !isEditing())
            pushFlags(-2147483640, true);
        else
            screen.setBuddyPanelState(true,true);

        DiveRecord2 selectedDiver=LogbookState.getInstance().buddyList.getCurrent();

        screen.showMapForPerson(selectedDiver);
    }

    public void showDive(Dive dive) {
        hideKeyboard();
        if (dive != null) {
            // The dive code is pushed unless 0x1000, bit 8 or 0x8000000 is shown; otherwise the
            // panel refreshes, except when the content is exactly 134221824, i.e. 0x8000000 plus
            // 0x1000.
            if (!isMapView() && !isMapShown() && !isEditing())
                pushFlags(-2147483644, true);
            else if (screenContent != 134221824)
                screen.setDivePanelState(true, true);
            LogbookState.getInstance().updateTitle();
            screen.showMapForDive(dive);
        }
    }

    public void showPlace(Place place) {
        hideKeyboard();
        if (place != null) {
            // Same pattern for places with the 0x200 info page, followed by showing the place's
            // preferred map at its point.
            if (!isInfoShown())
                pushFlags(-2147483642, true);
            else
                screen.setSitePanelState(true, true);
            screen.showMap(place.preferredMap, place.tp);
        }
    }

    public void showEquipment(EquipmentItem item) {
        hideKeyboard();
        if (item != null) {
            if (!isTopShown())
                pushFlags(-2147483638, true);
            else
                screen.setEquipmentPanelState(true, true);
        }
    }

    public void openItem(String name,Object position) {
        openItemFlag(name,position,false);
    }

    public void openItemFlag(String name,Object position,boolean restore) {
        // With restore set bit 0x8000000 is forced on, otherwise toggled: content 0x10100 without
        // a map title gives (0x10100 & ~0xff00) ^ 0x8000000 = 0x8010000, which adjustFlags then
        // trims for the layout.
        fullscreen=false;
        // The map fragment exists only after the map was first shown.
        boolean showTitle=getScreen().getMapFragment()!=null && getScreen().getMapFragment().showTitle;
        int set;
        int clear=(showTitle) ? 0x00FFFF00 : 0x0000FF00;
        if (restore)
            set=0x8000000|(screenContent&(~clear));
        else
            set=(screenContent&(~clear))^0x8000000;

        pushFlags(set, true);

        // The map is moved by the type of position; null or other types leave it where it is.
        if (position instanceof Dive)
            screen.showMapForDive((Dive)position);
        else if (position instanceof GeoPoint)
            screen.showMap(name,(GeoPoint) position);
        else if (position instanceof Place) {
            screen.showMapForPlace(name,(Place)position);
        }
        try {
            ActivityCompat.invalidateOptionsMenu(activity);
        }
        catch (Exception ex) {
        }
    }

    public void setTopVisible(boolean visible) {
        screen.setInfoPagerLocked(visible);
    }

    public void setBusy(boolean visible) {
        screen.setTabsLocked(visible);
    }

    public boolean isEditing() {
        return (screenContent&0x8000000)!=0;
    }

    public boolean isHomeScreen() {
        // True only when 0x8000000 or 8 is the sole bit set.
        return screenContent==134217728 || screenContent==8;
    }

    public boolean isPlainView() {
        return (screenContent&0x400)!=0;
    }

    public boolean isMapView() {
        return (screenContent&0x1000) !=0;
    }

    public boolean isTopShown() {
        return (screenContent&0x800)!=0;
    }

    public boolean isMapShown() {
        return (screenContent&8)!=0;
    }

    public boolean isInfoShown() {
        return (screenContent&0x200)!=0;
    }

    public boolean isListShown() {
        return (screenContent&0x100)!=0;
    }

    public boolean isContentMode(int key) {
        // Compares the whole list group, so 0x100000 matches only when no other list bit is set.
        int contentType=screenContent&0xff0000;
        return contentType==key;
    }

    public boolean hasMainContent() {
        return (screenContent&0xff0000)!=0;
    }

    public boolean hasSubContent() {
        return (screenContent&0xff00)!=0;
    }

    public boolean isDataPanelOpen() {
        return (modeFlags&0x800)!=0;
    }

    public boolean isTopPanelOpen() {
        return (modeFlags&0x1000)!=0;
    }

    public boolean isPanelOpen() {
        return (modeFlags&0x1800)!=0;
    }

    public boolean isWaitingMode() {
        return (modeFlags&0x200)==512;
    }

    public void showSearchMode() {
        // Each mode start pushes a list code with a waiting mode; 515 is 0x203, so applyFlags
        // locks the tabs and shows the confirm snackbar.
        hideKeyboard();
        pushFlagsMode(-2147483641,true,515);
    }

    public void showRenameMode() {
        hideKeyboard();
        pushFlagsMode(-2147483647,true,516);
    }

    public void showDeleteMode() {
        hideKeyboard();
        pushFlagsMode(-2147483643,true,513);
    }

    public void showSaveMode() {
        hideKeyboard();
        pushFlagsMode(-2147483639,true,514);
    }

    public void showLeftPanel() {
        // These push an info page bit with modes 257 to 260; mode 257 also locks the info pager in
        // applyFlags.
        pushFlagsMode(1024,true,259);
    }

    public void showRightPanel() {
        pushFlagsMode(256,true,260);
    }

    public void showTopPanel() {
        pushFlagsMode(512,true,257);
    }

    public void showBottomPanel() {
        pushFlagsMode(2048,true,258);
    }

    public boolean isAnyPanelOpen() {
        return isTopPanelOpen() && isContentMode(1048576) || isDataPanelOpen() && isContentMode(131072);
    }

    public boolean isModeNone() {
        // Ignores the open side panel bits 0x1800, so a screen with only a side panel open still
        // counts as having no mode.
        return ((modeFlags&~0x1800)==0);
    }

    public boolean isModeLocked() {
        return ((modeFlags&0x400)==1024);
    }

    public boolean isSplitMode() {
        return screen != null && screen.isTwoPane();
    }

    public boolean isNarrowPortrait() {
        return narrowLayout && !landscape;
    }
}
