/*
 * Builds and refreshes the map screen's dialogs, keyed by integer ids. createDialog turns an id
 * into a new dialog, and prepareDialog refreshes some of those dialogs each time they are shown.
 * Most button handlers do not return a result; they write into the MapManager, AppSettings,
 * GeoService, GpxParser and DialogManager singletons, or send a Message to a waiting handler. The
 * point-of-interest dialog keeps its sound clip state in the instance fields filePath,
 * recordState, recorder and player, and shares them with refreshRecordButton and PoiNameWatcher.
 * The overwrite dialog reads title, and the web view dialog reads htmlData and baseUrl.
 */
package app.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialog.DialogManager;
import app.dialog.GpxParser;
import app.dialog.MapItem;
import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapoverlay.PlainList;

import java.io.File;

public class MapDialogs {

    /**
     * Shared instance, created on the first getInstance call; all dialogs built through it share
     * the state fields below.
     */
    public static MapDialogs instance;

    /**
     * Path of the point-of-interest sound clip: rootPath + "Sound/" + languageCode + "/" +
     * recordId + "_" + recordName, or empty when there is no name. It is rebuilt on every record
     * button press and in refreshRecordButton.
     */
    public String  filePath = "";
    /**
     * Base URL for the web view dialog, so that relative links in htmlData resolve against the
     * offline folder on external storage; it is computed once, when the instance is created.
     */
    public String  baseUrl = "file://" + Environment.getExternalStorageDirectory() + "/DiveMate/offline/";
    /**
     * HTML shown by dialog 55; it is read both when the dialog is created and in prepareDialog, so
     * it must be set before that dialog is shown.
     */
    public String  htmlData;
    /**
     * Last web view dialog built; either of its buttons sets it back to null.
     */
    public Dialog  webViewDialog;
    /**
     * Title of the overwrite dialog (57), applied at creation and again on each show through
     * setDialogTitle.
     */
    public String  title = "";
    /** Name proposed for a planned tour (dialog 50). */
    public String  recordName;
    public boolean flag;

    /**
     * Edit box that the folder browser (dialog 66) fills with the chosen path when Apply is
     * pressed; it must be assigned before that dialog is used.
     */
    public  EditText                folderEdit;

    /**
     * Record button state of the point-of-interest dialog: 0 ready to record, 1 recording, 2 ready
     * to play, 3 playing. Each press moves it one step forward, and the playback thread moves it
     * from 3 back to 2.
     */
    public int                      recordState = 0;
    /**
     * Created on first use and reused between takes; the Apply and Cancel handlers release it and
     * set it to null.
     */
    public MediaRecorder            recorder = null;
    public MediaPlayer              player = null;


    /**
     * Asks what to do with the route just drawn. Save opens the tour name dialog (50) in plan
     * mode, Continue only closes the dialog and leaves the route in place, and Close clears the
     * route from the centre tracking view.
     */
    public final Dialog createTourPlanDialog(Context cx) {

        return new AlertDialog.Builder(cx)
            .setIcon(2131231017)
            .setTitle(R.string.gm_start_actions_tourplan)
            .setMessage(R.string.dlg_track)
            .setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    GeoService  svc = AppSettings.geoService;

                    // Save resets the temporary fix index and distance only when no track is
                    // pending; otherwise it only closes the dialog.
                    if (svc.pendingTrack == null) {
                        svc.tempFix.index = -1;
                        svc.distanceMeters = 0;
                        // planMode 2 makes prepareDialog for id 50 show the plan-tour title and
                        // keep recordName unless it is a generated plan name.
                        MapManager.getInstance().planMode = 2;
                        AppSettings.mainActivity.showDialog(50);
                    }
                }
            })
            .setNeutralButton(R.string.continue_, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {


                }
            })
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    MapManager.getInstance().layoutCenter.trackingView.clearRoute();
                }
            })
            .create();
    }


    /**
     * Single number entry that is stored in AppSettings.mapScale when OK is pressed;
     * updateHeightDialog refills the field from that value on every show.
     */
    public final Dialog createHeightDiffDialog(Context cx) {

        //  const edit boxes

        LayoutInflater factory = LayoutInflater.from(cx);

        final View textEntryView = factory.inflate(R.layout.dialog_heightdiff, null);

        final EditText  heightEdit = (EditText) textEntryView.findViewById(R.id.id_dlg_edit_height);

        return new AlertDialog.Builder(cx)
        .setTitle(R.string.pref_title_heightdifference)
        .setView(textEntryView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Text that does not parse, such as an empty field or "abc", stores 0 instead of
                // keeping the old value.
                try {
                    AppSettings.mapScale = Float.parseFloat(heightEdit.getText().toString());
                } catch (Exception e) {
                    AppSettings.mapScale = 0;
                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // nothing to do
            }
        })
        .create();
    }
    /**
     * The %.0f format drops fractions when displayed, so a stored 12.6 shows as "13", and pressing
     * OK unchanged then stores 13.
     */
    public final void updateHeightDialog(Context cx, Dialog d) {             // used in preparedialog (every time when shown)

        //  const edit boxes

        final EditText  heightEdit = (EditText) d.findViewById(R.id.id_dlg_edit_height);

        //  written data

        heightEdit.setText(String.format("%.0f", AppSettings.mapScale));
    }

    /**
     * Builds the save-offline-map dialog for the tile map on the centre layout and makes that map
     * MapManager.onlineMap. If any step throws, for example when the centre target is not a
     * TileMapLayer, the method returns null instead of a dialog.
     */
    public final Dialog createSaveMapDialog(Context cx) {

        //  const edit boxes

        LayoutInflater factory = LayoutInflater.from(cx);

        final View textEntryView = factory.inflate(R.layout.dialog_savemap, null);

        final TextView  nameLabel = (TextView) textEntryView.findViewById(R.id.id_dlg_text_name);
        final EditText  nameEdit = (EditText) textEntryView.findViewById(R.id.id_dlg_edit_name);
        final EditText  zoomFromEdit = (EditText) textEntryView.findViewById(R.id.id_dlg_edit_zoomfrom);
        final EditText  zoomToEdit = (EditText) textEntryView.findViewById(R.id.id_dlg_edit_zoomto);

        try {
            MapManager.getInstance().onlineMap = (TileMapLayer) MapManager.getInstance().layoutCenter.trackingModel.getTarget();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cx);

            //  written data

            nameLabel.setText(String.format("%s (in %s)", cx.getString(R.string.dlg_name), AppSettings.mapPath));

            // The zoom bounds come from preferences, with 12 and 13 as defaults when none were
            // ever stored.
            zoomFromEdit.setText(Integer.valueOf(settings.getInt("data_savemap_zoomfrom", 12)).toString());
            zoomToEdit.setText(Integer.valueOf(settings.getInt("data_savemap_zoomto", 13)).toString());

            return new AlertDialog.Builder(cx)
            .setTitle(MapManager.getInstance().onlineMap != null ? MapManager.getInstance().onlineMap.name : "?")
            .setView(textEntryView)
            .setPositiveButton(R.string.menu_savemap, new DialogInterface.OnClickListener() {

                // The actual save is wired in prepareDialog for id 62, which replaces this
                // button's click handling.
                public void onClick(DialogInterface dialog, int whichButton) {

                    // handled by the listener set in prepareDialog
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    // nothing to do
                }
            })
            .create();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exports the active map, cast to TrackOverlay, in each checked format. The exports run one
     * after another inside the click handler, in the order GPX, KML, LOC, and progress dialog 59
     * on secondActivity is shown and removed around each of them.
     */
    public final Dialog createExportDialog(Context cx) {

        //  export formats

        LayoutInflater factory = LayoutInflater.from(cx);

        View  textEntryView = factory.inflate(R.layout.dialog_export, null);

        final CheckBox  gpxBox = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_gpx);
        final CheckBox  gpx11Box = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_gpx11);
        final CheckBox  gpxSpeedBox = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_gpxspeed);
        final CheckBox  kmlBox = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_kml);
        final CheckBox  locBox = (CheckBox) textEntryView.findViewById(R.id.id_dlg_check_loc);

        // decimalSeparator holds '1' when GPX 1.1 output was last chosen and '0' otherwise;
        // hasPendingDive holds the GPX speed option.
        gpx11Box.setChecked(AppSettings.decimalSeparator == '1');
        gpxSpeedBox.setChecked(AppSettings.hasPendingDive);

        return new AlertDialog.Builder(cx)
        .setTitle(MapManager.getInstance().activeMap.name)
        .setView(textEntryView)
        .setPositiveButton(R.string.dlg_export, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                if (gpxBox.isChecked()) {

                    // Both GPX options are written back before the writer is created, so the
                    // writer sees the current choice. They are written only when GPX export is
                    // checked.
                    AppSettings.decimalSeparator = (gpx11Box.isChecked() ? '1' : '0');
                    AppSettings.hasPendingDive = gpxSpeedBox.isChecked();

                    AppSettings.secondActivity.showDialog(59);

                    new GpxWriter((TrackOverlay) MapManager.getInstance().activeMap, null, false);

                    AppSettings.secondActivity.removeDialog(59);
                }

                if (kmlBox.isChecked()) {

                    AppSettings.secondActivity.showDialog(59);

                    new KmlWriter((TrackOverlay) MapManager.getInstance().activeMap, null, false);

                    AppSettings.secondActivity.removeDialog(59);
                }

                if (locBox.isChecked()) {

                    AppSettings.secondActivity.showDialog(59);

                    new LocExporter((TrackOverlay) MapManager.getInstance().activeMap, null, false);

                    AppSettings.secondActivity.removeDialog(59);
                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // nothing to do
            }
        })
        .create();
    }

    /**
     * Confirms and performs removal of the active map. Its title is set again on every show by
     * prepareDialog (id 56), because the active map can change between shows.
     */
    public final Dialog createDeleteDialog(Context cx) {

        LayoutInflater factory = LayoutInflater.from(cx);

        final View textEntryView = factory.inflate(R.layout.dialog_askfordelete, null);

        return new AlertDialog.Builder(cx)
        .setTitle(MapManager.getInstance().activeMap.name)
        .setView(textEntryView)
        .setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // The second entry of getAllMaps(0) becomes the replacement map, so that list must
                // have at least two entries.
                TileMapLayer    map = (TileMapLayer) MapManager.getInstance().getAllMaps(0).get(1);

                // Only a side layout that exists and currently shows the map being deleted is
                // refocused onto the replacement; it keeps its view rectangle and scale.
                if (MapManager.getInstance().layoutLeft != null && MapManager.getInstance().layoutLeft.trackingModel.getTarget() == MapManager.getInstance().activeMap)
                    map.focusRegion(MapManager.getInstance().layoutLeft.trackingModel, 0, MapManager.getInstance().layoutLeft.trackingModel.viewRect, MapManager.getInstance().layoutLeft.trackingModel.cameraState.scale);
                if (MapManager.getInstance().layoutRight != null && MapManager.getInstance().layoutRight.trackingModel.getTarget() == MapManager.getInstance().activeMap)
                    map.focusRegion(MapManager.getInstance().layoutRight.trackingModel, 0, MapManager.getInstance().layoutRight.trackingModel.viewRect, MapManager.getInstance().layoutRight.trackingModel.cameraState.scale);

                MapManager.getInstance().removeMap(MapManager.getInstance().activeMap);
                // activeMap is still referenced after removal; its typeId picks the group to
                // rebuild.
                MapManager.getInstance().rebuildGroups(MapManager.getInstance().activeMap.typeId);
                // the map chooser lists the maps left
                if (MapManager.getInstance().layoutCenter != null) MapManager.getInstance().layoutCenter.updateMapCount();

                // If cx is not an ExpandableListActivity, the cast fails and the exception is
                // swallowed, so the deletion still counts as done.
                try {
                    ((BaseExpandableListAdapter) ((ExpandableListActivity) cx).getExpandableListAdapter()).notifyDataSetChanged();
                } catch (Exception e) {

                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // nothing to do
            }
        })
        .create();
    }

    /**
     * Folder browser. FileBrowserAdapter holds the current path and updates folderText as the user
     * enters folders from the list or goes up one level. Apply copies the final path into
     * folderEdit.
     */
    public final Dialog createFindDirDialog(Context cx) {

        final Dialog    d = new Dialog(cx);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_finddir);
        final TextView  folderText = (TextView) d.findViewById(R.id.id_dlg_folder);
        final ListView  listView = (ListView) d.findViewById(android.R.id.list);

        final FileBrowserAdapter    adapter = new FileBrowserAdapter(cx, folderText);

        listView.setAdapter(adapter);
        folderText.setText(adapter.getCurrentPath());

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView parent, View view, int position, long id) {

                        // The clicked position is handed to the adapter, which decides which entry
                        // is entered.
                        adapter.enterDirectory(position);
                    }
                } );

        d.findViewById(R.id.id_dlg_up).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                adapter.navigateUp();
            }
        });
        d.findViewById(R.id.dlg_id_apply).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                folderEdit.setText(adapter.getCurrentPath());
                d.dismiss();
            }
        });
        d.findViewById(R.id.dlg_id_cancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                d.dismiss();
            }
        });
        return d;
    }

    /**
     * Builds the point-of-interest editor with name, comment and a sound clip button. The dialog
     * is built once; fillPoiDialog refreshes its contents on every show, and Apply writes the
     * labels according to MapManager.activeIndex.
     */
    public final Dialog createEditPoiDialog(final Context cx) {

        final Dialog    d = new Dialog(cx);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_editpoi);
        final ImageView iconView = (ImageView) d.findViewById(R.id.icon);
        final EditText  nameEdit = (EditText) d.findViewById(R.id.id_dlg_edit_name);
        final EditText  commentEdit = (EditText) d.findViewById(R.id.id_dlg_edit_comment);
        final TextView  tourNameText = (TextView) d.findViewById(R.id.id_dlg_text_tourname);

        tourNameText.setText(MapManager.getInstance().tourTitle);
        // The clip path contains the name, so every edit of the name recomputes filePath and the
        // button state.
        nameEdit.addTextChangedListener(new PoiNameWatcher(d));

        final ImageButton   recordButton = (ImageButton) d.findViewById(R.id.id_dlg_record);

        // Moves through record, stop, play and stop using recordState. For example, recordId 12
        // and name "Reef" with language "en" give rootPath + "Sound/en/12_Reef".
        class SharedOnClickListener implements View.OnClickListener {

            public void onClick(View v) {

                MapManager.getInstance().recordName = nameEdit.getText().toString();

                if (MapManager.getInstance().recordName == null || MapManager.getInstance().recordName.equals("")) {
                    filePath = "";
                } else {
                    filePath = AppSettings.rootPath + "Sound/" + AppSettings.languageCode + "/" + MapManager.getInstance().recordId + "_" + MapManager.getInstance().recordName;
                }

                // The state advances before the try block. If recording fails to start, the state
                // and icon go back to record mode and the recorder is released.
                if (recordState == 0) {     // record

                    recordState = 1;

                    try {

                        recordButton.setImageResource(R.drawable.btn_stop);

                        // The parent folder of the clip is created first, so that the recorder can
                        // open the output file.
                        new File(PathUtil.getDirectory(filePath)).mkdirs();

                        if (recorder == null)
                            recorder = new MediaRecorder();

                        // MediaRecorder needs this order: source, output format, encoder, output
                        // file, prepare, start. Changing the order makes the calls throw, which
                        // the catch below turns back into record mode.
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.setOutputFile(filePath);
                        recorder.prepare();
                        recorder.start(); // Recording is now started
                    } catch (Exception e) {

                        recordState = 0;
                        recordButton.setImageResource(R.drawable.buttonrecord);
                        if (recorder != null)
                            recorder.release();
                        recorder = null;
                    }

                } else if (recordState == 1) {      // stop record

                    try {

                        // The state changes before stop, so a stop that throws still leaves the
                        // button in play mode.
                        recordState = 2;
                        recordButton.setImageResource(R.drawable.btn_play);
                        recorder.stop();
                    } catch (Exception e) {

                    }

                } else if (recordState == 2) {      // play

                    recordState = 3;
                    recordButton.setImageResource(R.drawable.btn_stop);

                    try {

                        if (player == null)
                            player = new MediaPlayer();

                        player.reset();
                        player.setDataSource(filePath);
                        player.prepare();
                        player.start(); //Playback is now started

                        // wait for end
                        new Thread(new Runnable() {

                            public void run() {

                                try {
                                    while (player.isPlaying())
                                        Thread.sleep(100);

                                    recordState = 2;
                                    recordButton.post(new Runnable() {

                                        public void run() {

                                            recordButton.setImageResource(R.drawable.btn_play);
                                        }
                                    });
                                } catch (Exception e) {

                                }
                            }
                        }).start();
                    } catch (Exception e) {

                    }

                } else if (recordState == 3) {      // stop player

                    // Stopping makes isPlaying false, so the polling thread then restores state 2
                    // and the play icon.
                    player.stop();
                }
            }
        }

        recordButton.setOnClickListener(new SharedOnClickListener());
        ( (ImageButton) d.findViewById(R.id.id_dlg_clear_time)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Deletes the clip and returns the button to record mode, whatever state it was
                // in.
                recordState = 0;
                recordButton.setImageResource(R.drawable.buttonrecord);

                new File(filePath).delete();
            }
        });
        d.findViewById(R.id.dlg_id_apply).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Saves name and note, then writes them according to activeIndex: 2 creates a new
                // tour file holding one point, 0 labels the current tour or a pending file, and 3
                // attaches a label to a route segment.
                MapManager.getInstance().recordName = nameEdit.getText().toString();
                MapManager.getInstance().note = commentEdit.getText().toString();

                if (MapManager.getInstance().activeIndex == 2) {

                    TrackLogger     tour;

                    // An empty name gives a numbered file, for example poiSequence 7 gives
                    // "POI007.TUR" in tourPath.
                    if (MapManager.getInstance().recordName.equals(""))
                        tour = new TrackLogger(AppSettings.tourPath + "POI" + String.format("%03d", GeoServiceBase.poiSequence) + ".TUR", 2);
                    else
                        tour = new TrackLogger(AppSettings.tourPath + MapManager.getInstance().recordName + ".TUR", 2);

                    tour.reopenForAppend();

                    tour.addPoint(1, 1, 0, 0, true, 0, MapManager.getInstance().trackPoint);

                    tour.writeName(tour.getRecord(), MapManager.getInstance().recordId);

                    MapItem mapItem = new MapItem();
                    mapItem.flags = -1;
                    try {
                        // The flags value starts as the tour file length; if reading the length
                        // fails it stays -1.
                        mapItem.flags = (int) tour.getRecord().file.length();
                    } catch (Exception e) {

                    }
                    // The value moves back 48 bytes plus one point entry for the record's version;
                    // for example, a length of 1000 with an entry size of 20 gives 932.
                    mapItem.flags -= 16 + 32 + GeoPoint.entrySize(tour.getRecord().version);
                    mapItem.session = tour.getRecord();
                    mapItem.title = MapManager.getInstance().recordId;

                    PlacemarkStore.writeLabels(mapItem, MapManager.getInstance().recordName, MapManager.getInstance().note);

                    tour.finish();

                    // activeIndex is reset to 0, so the next show falls back to the current-tour
                    // branch unless the caller sets it again.
                    MapManager.getInstance().activeIndex = 0;

                } else if (MapManager.getInstance().activeIndex == 0) {

                    if (MapManager.getInstance().pendingFile == null) {

                        TrackLogger         tour;

                        // With no pending file, the label goes into the store of the running tour
                        // recorder, using pendingSize minus the same header and entry size.
                        tour = GeoService.currentTourRecorder.getTourStore();
                        tour.reopenForAppend();

                        MapItem mapItem = new MapItem();

                        mapItem.flags = MapManager.getInstance().pendingSize;
                        mapItem.flags -= 16 + 32 + GeoPoint.entrySize(tour.getRecord().version);
                        mapItem.session = tour.getRecord();
                        mapItem.title = MapManager.getInstance().recordId;

                        PlacemarkStore.writeLabels(mapItem, MapManager.getInstance().recordName, MapManager.getInstance().note);

                        tour.close();
                    } else {
                        PlacemarkStore.writeLabels(MapManager.getInstance().pendingFile, MapManager.getInstance().recordName, MapManager.getInstance().note);
                    }

                    // The pending file is consumed in both branches, so it cannot be labelled a
                    // second time.
                    MapManager.getInstance().pendingFile = null;

                } else if (MapManager.getInstance().activeIndex == 3) {

                    LocationInfo     label = new LocationInfo();

                    label.title = MapManager.getInstance().recordId;
                    label.description = MapManager.getInstance().recordName;

                    String  info;

                    info = MapManager.getInstance().note;

                    // The call returns an index into pendingMaps, or -1; with -1 a new segment is
                    // added at the current position with this label.
                    int n = MapManager.getInstance().layoutCenter.trackingView.drawRouteSegments(null, true);

                    if (n != -1) {
                        MapManager.getInstance().pendingMaps.get(n).route = label;
                    } else {
                        MapManager.getInstance().pendingMaps.add(new RouteSegment(MapManager.getInstance().layoutCenter.trackingModel.getCurrentPosition(), label));
                    }
                }

                // A waiting handler gets one message, with arg1 different for Apply and Cancel,
                // and is then cleared so that it is not notified again.
                if (DialogManager.getInstance().messageTarget != null) {
                    Message msg = new Message();
                    msg.arg1 = 20005;
                    DialogManager.getInstance().messageTarget.sendMessage(msg);
                    DialogManager.getInstance().messageTarget = null;
                }

                // The audio objects are released and cleared, so the next show creates fresh ones.
                if (recorder != null)
                    recorder.release();

                if (player != null)
                    player.release();

                recorder = null;
                player = null;

                d.dismiss();
            }
        });
        d.findViewById(R.id.dlg_id_cancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Cancel writes no labels; it drops the pending file and resets activeIndex. A
                // clip already recorded stays on disk.
                MapManager.getInstance().pendingFile = null;
                MapManager.getInstance().activeIndex = 0;

                if (DialogManager.getInstance().messageTarget != null) {
                    Message msg = new Message();
                    msg.arg1 = 20003;
                    DialogManager.getInstance().messageTarget.sendMessage(msg);
                    DialogManager.getInstance().messageTarget = null;
                }

                if (recorder != null)
                    recorder.release();

                if (player != null)
                    player.release();

                recorder = null;
                player = null;
                d.dismiss();
            }
        });
        return d;
    }

    /**
     * Offers tour import. Auto import scans four folders under rootPath on a new thread and then
     * sends a message with arg1 200 to DialogManager's progressHandler. Open file only acts when
     * rotationLock or localeCode is set; it then passes a "tourimport" action intent to
     * AppSettings.handleActivityResult.
     */
    public final Dialog createTourImportDialog(Context cx) {

        return new AlertDialog.Builder(cx)
        .setIcon(2131231017)
        .setTitle(R.string.gm_start_actions_tourimport)
        .setMessage(R.string.dlg_tourimport)
        .setPositiveButton(R.string.dlg_autoimport, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                new Thread(new Runnable() {

                    public void run() {

                        // Gives the worker thread a Looper, which Android needs before code on
                        // that thread can create a Handler.
                        Looper.prepare();

                        // create
                        MapManager.getInstance().scanDirectoryForSuffix(AppSettings.rootPath + "GPX", null);
                        MapManager.getInstance().scanDirectoryForSuffix(AppSettings.rootPath + "KML", null);
                        MapManager.getInstance().scanDirectoryForSuffix(AppSettings.rootPath + "NOB", null);
                        // NV-data is scanned only for ".mrk" files; the other three folders are
                        // scanned with a null suffix.
                        MapManager.getInstance().scanDirectoryForSuffix(AppSettings.rootPath + "NV-data", ".mrk");

                        Message message = new Message();
                        message.arg1 = 200;
                        message.arg2 = 0;
                        DialogManager.getInstance().progressHandler.sendMessage(message);
                    }
                }).start();
            }
        })
        .setNeutralButton(R.string.dlg_fileopen, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (AppSettings.rotationLock || AppSettings.localeCode) {

                    AppSettings.errorCount = 1;

                    Intent intent = new Intent();
                    intent.setData(Uri.parse("action"));
                    intent.putExtra("action", "tourimport");
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    AppSettings.handleActivityResult(Activity.RESULT_FIRST_USER, intent);
                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // nothing to do
            }
        })
        .create();
    }

    /**
     * Answers a question from GpxParser's loader thread. The answer is stored in downloadNeeded
     * before signal() wakes that thread, so the thread reads it after waking.
     */
    public final Dialog createOverwriteDialog(Context cx) {

        return new AlertDialog.Builder(cx)
        .setIcon(2131231017)
        .setTitle(title)
        .setMessage(R.string.dlg_overwrite)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                GpxParser.instance.downloadNeeded = true;
                GpxParser.instance.loaderThread.signal();
            }
        })
        .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                GpxParser.instance.downloadNeeded = false;
                GpxParser.instance.loaderThread.signal();
            }
        })
        .create();
    }

    /**
     * Place search. The region spinner starts at position 9 of dlg_regions. The Search button and
     * the Enter key both start GeoService2's searchAsync with the typed text, and Last results
     * opens PlainList for a result with request code 61.
     */
    public final Dialog createLocSearchDialog(Context cx) {

        LayoutInflater  factory = LayoutInflater.from(cx);

        final View  textEntryView = factory.inflate(R.layout.dialog_locsearch, null);

        Spinner spinner = (Spinner) textEntryView.findViewById(R.id.id_dlg_spinner_loc);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                cx, R.array.dlg_regions, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setSelection(9);

        return new AlertDialog.Builder(cx)
        .setView(textEntryView)
        .setPositiveButton(R.string.menu_search, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String  s = ( (EditText) textEntryView.findViewById(R.id.id_dlg_edit_location)).getText().toString();

                GeoService2.getInstance().searchAsync(s);
            }
        })
        .setNeutralButton(R.string.menu_lastresults, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                AppSettings.errorCount = 1;

                Intent intent = new Intent(AppSettings.mainActivity, PlainList.class);
                AppSettings.mainActivity.startActivityForResult(intent, 61);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Cancel writes a fixed value from CoordHasher.combine into mapStateB.longitude.
                MapManager.getInstance().mapStateB.longitude = CoordHasher.combine(190, 0, 0);
            }
        })
        .setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Only the key-down of Enter is consumed; all other keys return false, so Back
                // still closes the dialog.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        String  s = ( (EditText) textEntryView.findViewById(R.id.id_dlg_edit_location)).getText().toString();

                        GeoService2.getInstance().searchAsync(s);
                        return true;
                    }

                }
                return false;
            }
        })
        .create();
    }

    /**
     * Rename dialog. The field is filled once, from the active map's name when the dialog is
     * created, because prepareDialog has no case for id 52. Apply renames the map, rebuilds its
     * type group and refreshes the list, which requires cx to be an ExpandableListActivity.
     */
    public final Dialog createRenameDialog(final Context cx) {

        //  input fields

        LayoutInflater factory = LayoutInflater.from(cx);

        final View textEntryView = factory.inflate(R.layout.dialog_rename, null);

        final EditText  nameEdit = (EditText) textEntryView.findViewById(R.id.id_dlg_edit_name);

        nameEdit.setText(MapManager.getInstance().activeMap.name);

        return new AlertDialog.Builder(cx)
        .setTitle(R.string.dlg_title_rename)
        .setView(textEntryView)
        .setPositiveButton(R.string.dlg_apply, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                MapManager.getInstance().activeMap.setName(nameEdit.getText().toString());
                MapManager.getInstance().rebuildGroups(MapManager.getInstance().activeMap.typeId);

                ((BaseExpandableListAdapter) ((ExpandableListActivity) cx).getExpandableListAdapter()).notifyDataSetChanged();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // nothing to do
            }
        })
        .create();
    }

    /**
     * Keeps the clip button in step with the name field: after each edit it copies the text into
     * MapManager.recordName and re-evaluates the button through refreshRecordButton.
     */
    public class PoiNameWatcher implements TextWatcher {

        public EditText    nameEdit;
        public ImageButton recordButton;

        /**
         * Looks up the same name field and record button that createEditPoiDialog uses, so it must
         * be built after setContentView.
         */
        public PoiNameWatcher(Dialog d) {

            nameEdit = (EditText) d.findViewById(R.id.id_dlg_edit_name);
            recordButton = (ImageButton) d.findViewById(R.id.id_dlg_record);
        }

        public void afterTextChanged(Editable s) {

            MapManager.getInstance().recordName = nameEdit.getText().toString();
            refreshRecordButton(recordButton);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }

    /**
     * Shows the active map's file path, with its name as the title; both are fixed when the dialog
     * is created.
     */
    public final Dialog createInfoDialog(final Context cx) {

        //  input fields

        LayoutInflater factory = LayoutInflater.from(cx);

        final View textEntryView = factory.inflate(R.layout.dialog_info, null);

        final TextView  commentEdit = (TextView) textEntryView.findViewById(R.id.id_dlg_edit_comment);

        commentEdit.setText(MapManager.getInstance().activeMap.filePath);

        return new AlertDialog.Builder(cx)
        .setTitle(MapManager.getInstance().activeMap.name)
        .setView(textEntryView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

            }
        })
        .create();
    }

    /**
     * Shows the htmlData field with baseUrl as the base address. PageReloadClient receives the
     * page's WebView and this instance. Both buttons only clear webViewDialog, which lets the
     * dialog close.
     */
    public final Dialog createWebViewDialog(Context cx, String htmlData) {

        LayoutInflater  factory = LayoutInflater.from(cx);

        final View              textEntryView = factory.inflate(R.layout.dialog_webview, null);
        final WebView           webView = (WebView) textEntryView.findViewById(R.id.webview);

        webView.loadDataWithBaseURL(baseUrl, this.htmlData, "text/html", "utf-8", null);

        webView.setWebViewClient(new PageReloadClient(webView, this));

        webViewDialog = new AlertDialog.Builder(cx)

        .setView(textEntryView)
        .setPositiveButton(R.string.menu_download, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                webViewDialog = null;
            }
        })
        .setNeutralButton(R.string.menu_close, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                webViewDialog = null;
            }
        })
        .create();

        return webViewDialog;
    }


    /**
     * Returns a new dialog for the given id, or null for any id not listed. Ids 59 and 60 are
     * cancelable progress dialogs with no percentage, differing only in their message.
     */
    public Dialog createDialog(Activity activity, int id) {

        switch (id) {

            case 51:
                return createEditPoiDialog(activity);

            case 52:
                return createRenameDialog(activity);

            case 54:
                return createInfoDialog(activity);

            case 56:
                return createDeleteDialog(activity);

            case 53:
                return createExportDialog(activity);

            case 59: {

                    ProgressDialog  dialog;

                    dialog = new ProgressDialog(activity);
                    dialog.setMessage(activity.getString(R.string.dlg_exportwait));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);

                    return dialog;
                }

            case 61:
                return createLocSearchDialog(activity);

            case 60: {

                    ProgressDialog  dialog;

                    dialog = new ProgressDialog(activity);
                    dialog.setMessage(activity.getString(R.string.dlg_waitlocsearch));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);

                    return dialog;
                }

            case 57:
                return createOverwriteDialog(activity);

            case 65:
                return createTourImportDialog(activity);

            case 64:
                return createHeightDiffDialog(activity);

            case 62:
                return createSaveMapDialog(activity);

            case 58:
                return createTourPlanDialog(activity);

            case 66:
                return createFindDirDialog(activity);

            case 55:
                return createWebViewDialog(activity, htmlData);
        }

        return null;
    }

    /**
     * The dialog must be an AlertDialog; it is used for id 57, whose title comes from the title
     * field.
     */
    public final void setDialogTitle(Dialog d) {

        AlertDialog dialog = (AlertDialog) d;
        dialog.setTitle(title);
    }

    /**
     * Recomputes filePath from recordName and sets the button from what is on disk: an existing
     * clip gives the play icon and state 2, otherwise the record icon and state 0. With no name
     * the path is empty and the button is disabled. A clip recorded under an earlier name is not
     * found once the name changes.
     */
    public final void refreshRecordButton(ImageButton recordButton) {

        if (MapManager.getInstance().recordName != null && !MapManager.getInstance().recordName.equals("")) {
            filePath = AppSettings.rootPath + "Sound/" + AppSettings.languageCode + "/" + MapManager.getInstance().recordId + "_" + MapManager.getInstance().recordName;
        } else {
            filePath = "";
        }

        boolean isAudioFile = new File(filePath).exists();

        if (isAudioFile) {
            recordButton.setImageResource(R.drawable.btn_play);
            recordState = 2;
        } else {
            recordButton.setImageResource(R.drawable.buttonrecord);
            recordState = 0;
        }

        recordButton.setEnabled(!filePath.equals(""));
    }

    public final void fillPoiDialog(Context cx, Dialog d) {

        final TextView      tourNameText = (TextView) d.findViewById(R.id.id_dlg_text_tourname);

        tourNameText.setText(MapManager.getInstance().tourTitle);

        final ImageButton   recordButton = (ImageButton) d.findViewById(R.id.id_dlg_record);

        refreshRecordButton(recordButton);

        final ImageView     iconView = (ImageView) d.findViewById(R.id.icon);

        final EditText      nameEdit = (EditText) d.findViewById(R.id.id_dlg_edit_name);
        final EditText      commentEdit = (EditText) d.findViewById(R.id.id_dlg_edit_comment);

        ScrollView          commentScrollView=(ScrollView) d.findViewById(R.id.scrollview);
        FrameLayout         webviewContainer=(FrameLayout) d.findViewById(R.id.webview_container);

        Bitmap              bmp;
        bmp = PlacemarkStore.getInstance().getBitmap(MapManager.getInstance().recordId);
        if (bmp == null)
            bmp = PlacemarkStore.getInstance().getBitmap(PlacemarkStore.defaultValue);

        iconView.setImageBitmap(bmp);
        nameEdit.setText(MapManager.getInstance().recordName);

        // Removes the web view added on an earlier show, so at most one is ever present.
        webviewContainer.removeAllViews();

        // check for link

        if (MapManager.getInstance().note != null && MapManager.getInstance().note.startsWith("@@NV-link@@")) {

            WebView link=new WebView(cx);

            webviewContainer.addView(link);

            // substring(11) removes the 11-character marker, for example "@@NV-link@@a/b.html"
            // loads NV-data/a/b.html under rootPath.
            link.loadUrl("file://" + AppSettings.rootPath + "NV-data/" + MapManager.getInstance().note.substring(11));
            link.requestLayout();
            link.requestFocus();
            link.getSettings().setBuiltInZoomControls(true);

            // setDisplayZoomControls is missing on older API levels; the NoSuchMethodError is
            // caught, so pinch zoom still works without the on-screen buttons.
            try {
                link.getSettings().setDisplayZoomControls(false);
            } catch (NoSuchMethodError e) { }

            webviewContainer.setVisibility(View.VISIBLE);
            commentScrollView.setVisibility(View.GONE);

        } else {

            commentEdit.setText(MapManager.getInstance().note);

            webviewContainer.setVisibility(View.GONE);
            commentScrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes a dialog every time it is shown, since createDialog builds most of them only once.
     * Ids without a case here keep whatever they were given at creation.
     */
    public void prepareDialog(Activity activity, int id, Dialog dialog) {

        switch (id) {

            case 50: {

                    EditText        nameEdit = (EditText) dialog.findViewById(R.id.id_dlg_edit_name);
                    EditText        folderText = (EditText) dialog.findViewById(R.id.id_dlg_edit_folder);
                    TextView        infoEdit = (TextView) dialog.findViewById(R.id.id_dlg_info);

                    // The limits note is hidden unless AppSettings.localeCode is set.
                    if (!AppSettings.localeCode) {
                        infoEdit.setVisibility(View.GONE);
                    }

                    if (AppSettings.geoService != null) {

                        // planMode 0 names a tour to be recorded; any other value names a planned
                        // tour.
                        if (MapManager.getInstance().planMode == 0) {

                            dialog.setTitle(R.string.dlg_title_newtour);

                            infoEdit.setText(R.string.dlg_free_limitstour);

                            // A name the user already typed is kept across shows; a name is
                            // generated only when the field is empty.
                            if (nameEdit.getText().toString().equals(""))
                                nameEdit.setText(PathUtil.newTourName());

                            folderText.setText(AppSettings.statusRecorded);
                        } else {

                            dialog.setTitle(R.string.dlg_title_plantour);

                            infoEdit.setText(R.string.dlg_free_limitstourplan);

                            // keep a stored name unless it is a generated plan name ("P" followed by a digit)
                            if (MapManager.getInstance().planMode == 2 &&
                                recordName != null &&
                                (recordName.charAt(0) != 'P' ||
                                 recordName.charAt(1) < '0' || recordName.charAt(1) > '9')) {

                                nameEdit.setText(recordName);
                            } else {

                                // replaceFirst swaps only the first 'T'; if newTourName returns a
                                // name like "T0512", the result is "P0512", which the check above
                                // regenerates on the next show.
                                recordName = PathUtil.newTourName().replaceFirst("T", "P");
                                nameEdit.setText(recordName);
                            }

                            folderText.setText(AppSettings.statusPlanned);
                        }
                    }
                }
                break;

            case 62:
                {
                    // For id 62 the positive button gets a plain View click handler, which
                    // replaces the AlertDialog handling. The dialog therefore does not close on
                    // its own, and saving goes through TileMapLayer.saveMap with zoom bounds 11
                    // and 14.
                    TextView    infoText = (TextView) dialog.findViewById(R.id.id_dlg_info);

                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            TileMapLayer.saveMap((AlertDialog) dialog, 11, 14);
                        }
                    });

                    if (!AppSettings.localeCode) {
                        infoText.setVisibility(View.GONE);
                    }

                    try {
                        // The centre target is re-read on each show, so the title follows the map
                        // currently on screen; if the cast fails, the previous title stays.
                        MapManager.getInstance().onlineMap = (TileMapLayer) MapManager.getInstance().layoutCenter.trackingModel.getTarget();
                        dialog.setTitle(MapManager.getInstance().onlineMap.name);
                        ( (TextView) dialog.findViewById(R.id.id_dlg_text_name)).setText(String.format("%s (in %s)",
                                activity.getString(R.string.dlg_name),
                                AppSettings.mapPath));
                    } catch (Exception e) {

                    }
                }
                break;

            case 51:
                fillPoiDialog(activity, dialog);
                break;

            case 56:
                dialog.setTitle(MapManager.getInstance().activeMap.name);
                break;

            case 57:
                setDialogTitle(dialog);
                break;

            case 55:

                WebView webview = (WebView) dialog.findViewById(R.id.webview);
                // The web view exists only when the dialog's layout has one; the current htmlData
                // is reloaded on every show.
                if (webview != null)
                    webview.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "utf-8", null);
                break;

            case 64:
                updateHeightDialog(activity, dialog);
                break;

            default:
                break;
        }
    }

    /**
     * Creates the shared instance on the first call and returns the same one after that, so every
     * caller sees the same dialog state.
     */
    public static MapDialogs getInstance() {

        if (instance == null)
        instance = new MapDialogs();

        return instance;

    }
}
