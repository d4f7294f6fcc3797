/*
 * Drives a RecyclerView of cards that show and edit one diver record: a diver card, address,
 * contact, dive, emergency and notes cards, one row per brevet and one row per picture.
 * rebuildRows expands one LAYOUT_ORDER variant into the inherited rows list, and onBindViewHolder
 * sends each row by view type to a bind method that copies diver fields into the holder and wires
 * the shared listeners. Edits come back through applyField, which chains the apply methods to
 * write changed values into diver, or into the brevet owning the edited view, and to report a
 * change level. clickListener routes taps by view tag. moveItems reorders brevets and pictures in
 * the diver's lists during drags. setDiver or setDiverAndRefresh must supply a record first,
 * because binding is skipped while diver is null.
 */
package app.dive.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.DateDialogFragment;
import app.dive.BitmapCallback;
import app.dive.DateFormatter;
import app.dive.DiveInfo;
import app.dive.DiveRecord2;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.SmsGateway;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.util.Vector;

/**
 * Implements BitmapCallback so picture loads started with this adapter report back through
 * onBitmapReady. The inherited rows list stores two ints per row: the layout at an even index and
 * that row's flags right after it. The stepping by two in getBrevetPosition and the 2i + 1 lookup
 * in bindAddButton depend on that layout.
 */
public class DiverInfoAdapter extends DiveInfoAdapter implements BitmapCallback {

    // -6 diver card, -5 brevet cards, -4 picture rows
    public static final int[][] LAYOUT_ORDER = new int[][]{
            {-6, R.layout.diverinfo_card_address, R.layout.diverinfo_card_contact,
                             R.layout.diverinfo_card_dive, R.layout.diverinfo_card_emergency,
                             R.layout.diveinfo_card_notes, -5, -4},

            {-6, R.layout.diverinfo_card_address, R.layout.diverinfo_card_contact,
                             R.layout.diverinfo_card_dive, R.layout.diverinfo_card_emergency,
             R.layout.diveinfo_card_notes, R.layout.diveinfo_separator, -5, R.layout.diveinfo_separator, -4},

            {-6, R.layout.diverinfo_card_address,
                             R.layout.diverinfo_card_emergency, R.layout.diverinfo_card_contact,
                             R.layout.diverinfo_card_dive,
             R.layout.diveinfo_card_notes, R.layout.diveinfo_separator, -5, R.layout.diveinfo_separator, -4},

            {-6, R.layout.diverinfo_card_address, R.layout.diverinfo_card_contact,
                             R.layout.diverinfo_card_emergency, R.layout.diverinfo_card_dive,
             R.layout.diveinfo_card_notes, R.layout.diveinfo_separator, -5, R.layout.diveinfo_separator, -4}
    };

    /**
     * Localized word placed after the dive count in the dive card, read once in the constructor.
     */
    public String divesLabel;

    /**
     * Record shown by every card. Brevets are kept in samples, pictures in tanks, and the
     * preferred picture in gas. It stays null until setDiver supplies a record, and while it is
     * null onBindViewHolder binds nothing.
     */
    public DiveRecord2 diver=null;

    public DiveRecord2 getDiverData() {return diver;}

    /**
     * Holds the brevet index for the picker or camera request started from a brevet card. It is
     * static, so every instance shares it, and -1 is its starting value.
     */
    public static int pendingIndex=-1;

    /**
     * One listener serves every card. String tags belong to the controls inside a brevet card and
     * act on the brevet tagged on the control's parent. Integer tags come from the diver date
     * field and from the address and add buttons, so every view given this listener needs one of
     * the two tag types.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof String) {
                    String tag = (String) view.getTag();

                    // Brevet controls share a parent that bindBrevetHolder tags with the DiveInfo.
                    // n is that brevet's index in samples, and iBrevet + n is its adapter row.
                    // Example: with brevets starting at row 6, the third brevet is row 8.
                    DiveInfo brevet = (DiveInfo) ((View) view.getParent()).getTag();
                    int n = diver.samples.indexOf(brevet);
                    int iBrevet = getBrevetPosition();

                    if (tag.startsWith("remove_front")) {
                        // Clearing startPoint drops the front image; rebinding the row then shows
                        // the default front drawable.
                        brevet.startPoint = null;
                        notifyItemChanged(iBrevet + n);
                    } else if (tag.startsWith("add_front")) {
                        // The brevet index is recorded in pendingIndex before the picker opens.
                        // Request 264 is for the front image and 265 for the back.
                        pendingIndex = n;
                        DiveCommonActivity.openFilePicker(264,false);

                    } else if (tag.startsWith("take_photo_front")) {
                        pendingIndex = n;
                        // Camera requests use 520 for the front and 521 for the back.
                        startPhotoCapture(520);
                    } else if (tag.startsWith("remove_back")) {
                        brevet.endPoint = null;
                        notifyItemChanged(iBrevet + n);

                    } else if (tag.startsWith("add_back")) {
                        pendingIndex = n;
                        DiveCommonActivity.openFilePicker(265,false);

                    } else if (tag.startsWith("take_photo_back")) {
                        pendingIndex = n;
                        startPhotoCapture(521);
                    } else if (tag.startsWith("photo_takephoto")) {
                        pendingIndex = n;
                        // + binds tighter than |, so with getDefaultMode() returning 6 the code is
                        // (6 + 1) | 0x200 = 0x207, that is 519.
                        startPhotoCapture(getDefaultMode() + 1 | 0x200);
                    } else if (tag.startsWith("expand_collapse")) {
                        // validated acts as the expanded state. bindBrevetHolder shows the fields,
                        // large images and action buttons only while it is true, and turns image 2
                        // by 180 degrees.
                        brevet.validated = !brevet.validated;
                        notifyItemChanged(n + iBrevet);

                    } else if (tag.startsWith("deletebrevet")) {
                        //remove brevet
                        diver.events.add(brevet);
                        // The brevet is added to diver.events and then taken out of samples before
                        // the row goes. This order matters because getBrevetPosition and
                        // bindBrevetHolder map rows to samples by index.
                        diver.samples.remove(brevet);
                        removeRow(n + iBrevet);

                    } else if (tag.startsWith("certdate")) {
                        // Focus is cleared in the third ancestor of the tapped field, the same
                        // view whose tag findBrevetForView reads, and the keyboard is hidden
                        // before the dialog opens.
                        clearFocusIn((ViewGroup)view.getParent().getParent().getParent());
                        DiveInfo imminentBrevet = brevetOf(DiverInfoAdapter.this, view);
                        int iImBrevet = diver.samples.indexOf(imminentBrevet);
                        ScreenNavigator.getInstance().hideKeyboard();
                        // The dialog item is the brevet index plus one, because onEvent treats
                        // item 0 as the diver's own date and item k as samples entry k - 1. A
                        // brevet at index 2 opens item 3.
                        DateDialogFragment newFragment = DateDialogFragment.create(iImBrevet + 1,false);
                        newFragment.setListener(DiverInfoAdapter.this);
                        newFragment.show(((DiveCommonActivity) AppSettings.mainActivity).getSupportFragmentManager(), "DatePickerFragment");
                    }

                }
                else {
                    // Non-String tags are unboxed as Integer, so a view reaching this branch must
                    // carry an Integer tag.
                    int tag=(Integer)(view.getTag());

                    switch (tag) {
                        case -15:
                            // When the navigator reports a locked mode, the tap does nothing.
                            if (ScreenNavigator.getInstance().isModeLocked()) {
                                break;
                            }
                            ScreenNavigator.getInstance().openItem(null,diver.profile);
                            try {
                                // Any exception from the picker is swallowed, and the screen stays
                                // as it was.
                                SmsGateway.instance.startPicker((Activity) context);
                            }
                            catch (Exception e){
                            }
                            break;
                        case -13:
                            // The destination joins code, region, country and buddy, which
                            // applyAddressField fills from the street, zipCode, city and country
                            // fields. Uri.encode escapes the spaces and commas before they go into
                            // the navigation query.
                            Uri mapsLocation = Uri.parse("google.navigation:q=" + Uri.encode(diver.code+","+diver.region+" "+diver.country+","+diver.buddy));
                            Intent goMaps = new Intent(Intent.ACTION_VIEW, mapsLocation);
                            // Restricting the intent to one package makes startActivity throw
                            // ActivityNotFoundException when that app is absent, and the catch
                            // below absorbs it.
                            goMaps.setPackage("com.google.android.apps.maps");

                            try {
                                context.startActivity(goMaps);
                            }
                            catch (Exception e){
                                //no maps app
                            }
                            break;
                        case -4:
                            // The first brevet is always allowed. Further brevets need the
                            // MULTIPLE_BREVETS feature, and because of short-circuit evaluation
                            // checkFeature is not called while the list is empty.
                            if (diver.samples.size()==0 || PurchaseManager.getInstance().checkFeature("MULTIPLE_BREVETS",R.string.multiple_brevets_title,R.string.multiple_brevets_text,3)){
                                DiveInfo newBrevet=new DiveInfo(true);
                                // New brevets start expanded, so their fields are visible for
                                // entry.
                                newBrevet.validated=true;
                                diver.samples.add(newBrevet);
                                // The row is placed using flag 32, which rebuildRows sets at the
                                // end of the brevet block. It is given 65536, the same flags
                                // rebuildRows gives brevet rows.
                                insertRowAfterFlag(32, 65536, R.layout.diverinfo_card_brevet);
                            }
                            break;
                        case -9:
                            //react on date
                            clearFocusIn((ViewGroup)view.getParent().getParent().getParent());
                            ScreenNavigator.getInstance().hideKeyboard();
                            // Item 0 makes onEvent set the diver's own date.
                            DateDialogFragment newFragment = DateDialogFragment.newInstance(0);
                            newFragment.setListener(DiverInfoAdapter.this);
                            newFragment.show(((DiveCommonActivity) AppSettings.mainActivity).getSupportFragmentManager(), "DatePickerFragment");
                            break;
                        default:
                            break;
                    }
                }

            }
        };

    /**
     * Minimum card heights in pixels, read from dimension resources and truncated to int. The bind
     * methods pass them through scaledHeight.
     */
    public int height2Lines;
    public int height3Lines;
    public int height4Lines;

    public DiverInfoAdapter(Context context) {
        super(context);
        divesLabel = context.getString(R.string.dives);
        height2Lines = (int) context.getResources().getDimension(R.dimen.height_divercard_2lines);
        height3Lines = (int) context.getResources().getDimension(R.dimen.height_divercard_3lines);
        height4Lines = (int) context.getResources().getDimension(R.dimen.height_divercard_4lines);
    }


    /**
     * Always false here, so bindDiverHolder keeps field 3 visible.
     */
    public boolean isEditingLocked() {
        return false;
    }


    /**
     * Pictures are the diver's tanks list. Returns -1 when there is no diver or no list, as
     * prefPictureIndex does.
     */
    @Override
    public int indexOfPicture(Entry picture) {
        if (diver==null || diver.tanks==null)
            return -1;
        else
           return diver.tanks.indexOf(picture);
     }


    @Override
    public Entry getPrefPicture() {
        // The preferred picture is diver.gas. Unlike the index lookups, this does not check for a
        // null diver.
        return diver.gas;
    }

    @Override
    public void setPrefPicture(Entry picture) {
        diver.gas = picture;
    }

    @Override
    public int getDepthAt(int i) { return 0; }

    @Override
    public int getDefaultMode() {
        // The value 6 also forms the photo request code built in clickListener, (6 + 1) | 0x200.
        return 6;
    }


    @Override
    public int lookupCode(int code) {return 0;}


    /**
     * This accessor and the next two share the indexing of onEvent: 0 means the diver record and i
     * > 0 means brevet i - 1. So i = 1 reads the first brevet's year.
     */
    @Override
    public int getTempAt(int i) {
        if (i>0)
            return diver.samples.get(i-1).year;
        else
           return diver.year;
    }

    @Override
    public int getStatus(int i) {
        if (i>0)
            return diver.samples.get(i-1).month;
        else
           return diver.month;
    }

    @Override
    public int getValueAt(int i) {
        if (i>0)
            return diver.samples.get(i-1).day;
        else
           return diver.day;
    }

    @Override
     public String getNotes() {return diver.notes;}

    @Override
    public boolean isNotesEmpty() {
        // A null diver, null notes and an empty string all count as empty, which makes rebuildRows
        // leave out the notes card.
        return (diver==null|| diver.notes==null|| diver.notes.equals(""));
    }

    @Override
    public Entry getPicture(int i) {
        // No bounds or null checks are made, so callers must keep i below pictureCount().
        return diver.tanks.get(i);
    }

    @Override
    public int pictureCount() {
        return ((diver==null||diver.tanks==null)?0:diver.tanks.size());
    }

    @Override
    public int prefPictureIndex() {
        if (diver==null || diver.tanks==null)
            return -1;
        else
            return diver.tanks.indexOf(diver.gas);
    }


    /**
     * p is removed and reinserted at q's former index, which moves it rather than exchanging the
     * two. Example: [A, B, C] with p = A and q = C gives i = 0 and j = 2, then [B, C] after
     * removal and [B, C, A] after the insert. Nothing changes if either picture is missing.
     */
    @Override
    public void swapPictures(Entry p, Entry q) {
        int i = diver.tanks.indexOf(p);
        int j = diver.tanks.indexOf(q);
        if (i >= 0 && j >= 0) {
            diver.tanks.remove(p);
            diver.tanks.add(j,p);
        }
    }

    @Override
    public int removePicture(Entry picture) {
        if (diver != null && diver.tanks != null) {
            int i = diver.tanks.indexOf(picture);
            // If the removed picture is the preferred one, the preference passes to the picture
            // before it, or is cleared when it was first. Example: removing preferred index 2
            // makes index 1 preferred.
            if (picture ==diver.gas) {
                if (i>0) {
                    diver.gas = diver.tanks.get(i-1);
                } else {
                    diver.gas = null;
                }
            }
            // The return value is the picture's adapter row: its list index, taken before removal,
            // plus firstPictureRow() when that is positive. Example: index 2 with pictures
            // starting at row 9 returns 11.
            int r = firstPictureRow();
            if (r > 0) {
                i += r;
            }
            diver.tanks.remove(picture);
            // Removed pictures are kept in extraTanks, created on first use, rather than dropped.
            if (diver.extraTanks == null) {
                diver.extraTanks = new Vector<Entry>();
            }
            diver.extraTanks.add(picture);
            return i;
        }
        return -1;
    }

    @Override
    public int applyField(View view, String field, String value, int result) {
        int changed = 0;
        // The change level starts at 1 if the notes changed and at 0 otherwise. The nested calls
        // then run innermost first: diver, address, phone, brevet, token, emergency and finally
        // description fields, each passing its level on.
        if (field.startsWith("notes")) {
            if (!value.equals(formatOrBlank(diver.notes))) {
                diver.notes = value;
                changed = 1;
            }
        }
        // Each apply step shown here only raises the level. A changed value lifts 0 or 1 to 1, and
        // a changed name or surname lifts it to 10, which later steps keep because they only touch
        // levels of 1 or less. Example: a new name yields 10 from applyDiverField, and 10 passes
        // through the rest.
        return applyDescriptionField(view, field, value, applyEmergencyField(field, value, applyDiviacToken(field, value,applyBrevetField(view, field, value, applyPhoneField(field, value, applyAddressField(field, value, applyDiverField(field, value, changed)))))));
    }

    /**
     * Each id writes one diver member, and only when the value differs or the stored value is
     * null. A stored null therefore counts as a change even when the new value is empty.
     */
    public final int applyEmergencyField(String id, String value, int result) {
        if (id.startsWith("diveInsurance")) {
            if (diver.location == null || !diver.location.equals(value)) {
                diver.location = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        // This match uses equals rather than startsWith because emergencyContactNumber also begins
        // with emergencyContact and would otherwise overwrite boat too.
        if (id.equals("emergencyContact")) {
            if (diver.boat == null || !diver.boat.equals(value)) {
                diver.boat = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("emergencyContactNumber")) {
            if (diver.guide == null || !diver.guide.equals(value)) {
                diver.guide = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("emergencyEmail")) {
            if (diver.partner == null || !diver.partner.equals(value)) {
                diver.partner = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("emergencyMessage")) {
            if (diver.operator == null || !diver.operator.equals(value)) {
                diver.operator = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * phone, mobile, email and url are written to equipment, suit, weather and current, the
     * members bindContactHolder shows in fields 0 to 3.
     */
    public final int applyPhoneField(String id, String value, int result) {
        if (id.startsWith("phone")) {
            if (diver.equipment == null || !diver.equipment.equals(value)) {
                diver.equipment = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("mobile")) {
            if (diver.suit == null || !diver.suit.equals(value)) {
                diver.suit = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("email")) {
            if (diver.weather == null || !diver.weather.equals(value)) {
                diver.weather = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("url")) {
            if (diver.current == null || !diver.current.equals(value)) {
                diver.current = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * street, zipCode, city, state and country are written to code, region, country, area and
     * buddy, which bindAddressHolder shows in that order.
     */
    public final int applyAddressField(String id, String value, int result) {
        if (id.startsWith("street")) {
            if (diver.code == null || !diver.code.equals(value)) {
                diver.code = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("zipCode")) {
            if (diver.region == null || !diver.region.equals(value)) {
                diver.region = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("city")) {
            if (diver.country == null || !diver.country.equals(value)) {
                diver.country = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("state")) {
            if (diver.area == null || !diver.area.equals(value)) {
                diver.area = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("country")) {
            if (diver.buddy == null || !diver.buddy.equals(value)) {
                diver.buddy = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Values go to the DiveInfo found from the edited view, so that view must sit inside a brevet
     * card. brevet and organization set title and subtitle. certNumber, instructor and instrNo set
     * location, remarks and extraInfo, matching text fields 0, 1, 3, 4 and 5 of bindBrevetHolder.
     */
    public final int applyBrevetField(View view, String id, String value, int result) {
        if (id.startsWith("brevet")) {
            DiveInfo brevet = brevetOf(this, view);
            if (brevet.title == null || !brevet.title.equals(value)) {
                brevet.title= value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("organization")) {
            DiveInfo brevet = brevetOf(this, view);
            if (brevet.subtitle == null || !brevet.subtitle.equals(value)) {
                brevet.subtitle = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("certNumber")) {
            DiveInfo brevet = brevetOf(this, view);
            if (brevet.location == null || !brevet.location.equals(value)) {
                brevet.location = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("instructor")) {
            DiveInfo brevet = brevetOf(this, view);
            if (brevet.remarks == null || !brevet.remarks.equals(value)) {
                brevet.remarks = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        if (id.startsWith("instrNo")) {
            DiveInfo brevet = brevetOf(this, view);
            if (brevet.extraInfo == null || !brevet.extraInfo.equals(value)) {
                brevet.extraInfo = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        return result;
    }

    private int applyDiviacToken(String id, String value, int result) {
        // diviacToken writes visibility, the value in the dive card's one editable field.
        if (id.startsWith("diviacToken")) {
            if (diver.visibility == null || !diver.visibility.equals(value)) {
                diver.visibility = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        return result;
    }

    public static DiveInfo brevetOf(DiverInfoAdapter adapter, View view) {
        return adapter.findBrevetForView(view);
    }

    /**
     * The view's third ancestor must carry the DiveInfo as its tag; a tag of another type makes
     * the cast throw ClassCastException.
     */
    public final DiveInfo findBrevetForView(View view) {
        return (DiveInfo) ((View) view.getParent().getParent().getParent()).getTag();
    }

    public final int applyDiverField(String id, String value, int result) {
        // A change to name or surName raises the level to 10 instead of 1. bloodgroup writes
        // comment with the ordinary level 1.
        if (id.startsWith("name")) {
            if (diver.name == null || !diver.name.equals(value)) {
                diver.name = value;
                if (result <= 1) {
                    result = 10;
                }
            }
        }
        if (id.startsWith("surName")) {
            if (diver.subtitle == null || !diver.subtitle.equals(value)) {
                diver.subtitle = value;
                if (result <= 1) {
                    result = 10;
                }
            }
        }
        if (id.startsWith("bloodgroup")) {
            if (diver.comment == null || !diver.comment.equals(value)) {
                diver.comment = value;
                if (result <= 1) {
                    result = 1;
                }
            }
        }
        return result;
    }

    @Override
    public void onEvent(int item, int year, int month, int day) {
        // Item numbering matches the dialog items built in clickListener: 0 for the diver and k
        // for samples entry k - 1. No row is refreshed here.
        if (item >0)
            diver.samples.get(item-1).setDate(year, month, day);
        else
            diver.setDate(year, month, day);
    }

    @Override
    public void onSample(int item, int month, int day) {
    }


    @Override
    public int[][] getCardLayouts() {
        return LAYOUT_ORDER;
    }

    /**
     * Scans only the layout entries at even indexes and returns the first brevet row number, i /
     * 2. With no brevet row it returns 0, the diver card's row. Example for layout 1 with notes
     * present: diver, address, contact, dive, emergency and notes fill rows 0 to 5, so brevets
     * start at 6; with empty notes they start at 5.
     */
    public final int getBrevetPosition() {
        int n=0;

        for (int i=0;i<rows.size();i+=2)
            if (rows.get(i) == R.layout.diverinfo_card_brevet)
                return i/2;

        return n;
    }

    @Override
    public void rebuildRows(int layoutNumber) {
        // Checked once per rebuild. Without the feature, only the first brevet gets a row.
        boolean multipleBrevets = PurchaseManager.getInstance().checkFeature("MULTIPLE_BREVETS", 0, 0, 0);
        // mode counts from 0 while layoutNumber counts from 1.
        mode = layoutNumber - 1;
        try {
            // The old rows are announced as removed before clearing. The count is half the list
            // size because each row takes two entries, and any exception from the notification is
            // ignored.
            notifyItemRangeRemoved(0, rows.size() / 2);
        } catch (Exception e) {
        }
        rows.clear();
        int[][] layouts = getCardLayouts();
        for (int j = 0; j < layouts[mode].length; j++) {
            int layout = layouts[mode][j];
            if (layout == -6) {
                // Only layout 1 on a narrow portrait screen uses the diver card without an image.
                // bindDiverHolder detects that layout by its missing image 0 and gives it the
                // two-line height.
                if (mode == 0 && ScreenNavigator.getInstance().isNarrowPortrait()) {
                    addRow(R.layout.diverinfo_card_diver, 0);
                } else {
                    addRow(R.layout.diverinfo_card_diver_image, 0);
                }
            } else if (layout == -5) {
                // only the first brevet unless multiple brevets are unlocked
                for (int k = 0; diver != null && k < diver.samples.size() && (k == 0 || multipleBrevets); k++) {
                    addRow(R.layout.diverinfo_card_brevet, 65536);
                }
                // The last flags entry is popped and pushed back with 0x20 added, marking the end
                // of the brevet block for bindAddButton and insertRowAfterFlag. Example: a brevet
                // row's 65536 becomes 65568. When no brevet row was added, the bit lands on the
                // row before the block.
                int flags = rows.remove(rows.size() - 1);
                rows.add(flags | 0x20);
            } else if (layout == -4) {
                for (int k = 0; k < pictureCount(); k++) {
                    addRow(R.layout.diveinfo_card_imagetext, 32768);
                }
                // The last picture row, or the row before when there are no pictures, gets 1 |
                // 0x200 | 8 | 0x10 added. On a picture row, 32768 becomes 33305.
                int flags = rows.remove(rows.size() - 1);
                rows.add(flags | 1 | 0x200 | 8 | 0x10);
            } else if (layout == R.layout.diveinfo_card_notes) {
                // The notes step sets bit 1 on the preceding row. With empty notes, no notes row
                // is added and bit 0x80 is set there as well.
                int flags = rows.remove(rows.size() - 1);
                if (!isNotesEmpty()) {
                    rows.add(flags | 1);
                    addRow(layouts[mode][j], 0);
                } else {
                    rows.add(flags | 1 | 0x80);
                }
            } else {
                addRow(layout, 0);
            }
        }
        // In edit mode updateEditRows does the refresh; otherwise the whole list is redrawn.
        if (editable) {
            updateEditRows();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The item view carries its own holder as its tag.
        viewHolder.itemView.setTag(viewHolder);
        System.currentTimeMillis();
        // Nothing is bound while diver is null, so the views keep whatever they held.
        if (diver != null) {
            CardHolder holder = (CardHolder) viewHolder;
            int viewType = holder.getItemViewType();
            switch (viewType) {
                case R.layout.diveinfo_card_add:
                    bindAddButton(holder, position);
                    break;
                case R.layout.diveinfo_separator:
                    break;
                case R.layout.diveinfo_card_imagetext:
                    bindPictureRow(holder, position);
                    break;
                case R.layout.diveinfo_card_notes:
                    bindNotesRow(holder);
                    break;
                case R.layout.diverinfo_card_address:
                    bindAddressHolder(holder);
                    break;
                case R.layout.diverinfo_card_brevet:
                    bindBrevetHolder(holder, position);
                    break;
                case R.layout.diverinfo_card_contact:
                    bindContactHolder(holder);
                    break;
                case R.layout.diverinfo_card_dive:
                    bindDiveHolder(holder);
                    break;
                case R.layout.diverinfo_card_diver:
                case R.layout.diverinfo_card_diver_image:
                    bindDiverHolder(holder, position);
                    break;
                case R.layout.diverinfo_card_emergency:
                    bindEmergencyHolder(holder);
                    break;
                default:
                    break;
            }
        }
    }

    public final void bindBrevetHolder(CardHolder holder, int position ) {
        // n is the brevet's index in samples: its row minus the first brevet row.
        int n = position - getBrevetPosition();
        DiveInfo brevet = diver.samples.get(n);

        // Images 0 and 3 appear only in edit mode. Image 1, the small front thumbnail, shows only
        // when the card is neither edited nor expanded; otherwise it is INVISIBLE, which keeps its
        // space.
        holder.getImage(0).setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.getImage(1).setVisibility(editable || brevet.validated ? View.INVISIBLE : View.VISIBLE);
        holder.getImage(2).setRotation(brevet.validated ? 180f : 0f);
        holder.getImage(3).setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.getImage(4).setVisibility(brevet.validated ? View.VISIBLE : View.GONE);
        holder.getImage(5).setVisibility(brevet.validated ? View.VISIBLE : View.GONE);
        // The six action buttons appear only while an expanded brevet is being edited. All of them
        // use clickListener, which reads the brevet from the tag set on their parent below.
        for (int j = 0; j < 6; j++) {
            holder.getButton(j).setVisibility(editable && brevet.validated ? View.VISIBLE : View.GONE);
            holder.getButton(j).setOnClickListener(clickListener);
        }
        for (int j = 0; j < 6; j++) {
            // Field 2 is the date field. It is never focusable or enabled; while editing, a click
            // on it opens the date dialog instead.
            holder.getTextField(j).setFocusable(j != 2 && editable);
            holder.getTextField(j).setFocusableInTouchMode(j != 2 && editable);
            holder.getTextField(j).setOnFocusChangeListener(focusListener);
            setFieldVisible(holder.getTextField(j),brevet.validated);
            setFieldEnabled((View) holder.getTextField(j),j != 2 && editable);
        }
        String label="";

        // The header label joins subtitle and title with a space between them.
        label+=formatOrBlank(brevet.subtitle)+" "+formatOrBlank(brevet.title);
        holder.getLabel(0).setText(label);
        (((View) holder.getButton(0).getParent())).setTag(brevet);

        holder.getTextField(0).setText(formatOrBlank(brevet.title));
        holder.getTextField(1).setText(formatOrBlank(brevet.subtitle));

        holder.getTextField(2).setText(formatOrBlank(brevet.dateText));
        holder.getTextField(2).setOnClickListener(editable ? clickListener : null);

        holder.getTextField(3).setText(formatOrBlank(brevet.location));
        holder.getTextField(4).setText(formatOrBlank(brevet.remarks));
        holder.getTextField(5).setText(formatOrBlank(brevet.extraInfo));

        // load is given this adapter as its callback. A null result shows the default front
        // drawables, and onBitmapReady later rebinds the row named by its tag.
        Bitmap frontBitmap = brevet.startPoint != null ? brevet.startPoint.load(this, false,holder,null) : null;
        if (frontBitmap != null) {
            holder.getImage(1).setImageBitmap(frontBitmap);
            holder.getImage(4).setImageBitmap(frontBitmap);
            // The large images carry their Entry as a tag for rowActionListener and become
            // clickable only when a bitmap is shown.
            holder.getImage(4).setTag(brevet.startPoint);
            holder.getImage(4).setOnClickListener(rowActionListener);
            holder.getImage(4).setClickable(true);
        } else {
            holder.getImage(1).setImageResource(R.drawable.default_brevet_front_white);
            holder.getImage(4).setImageDrawable(ScreenNavigator.getInstance().getScreen().brevetFrontDrawable);
        }
        Bitmap backBitmap = brevet.endPoint != null ? brevet.endPoint.load(this, false,holder,null) : null;
        if (backBitmap != null) {
            holder.getImage(5).setImageBitmap(backBitmap);
            holder.getImage(5).setTag(brevet.endPoint);
            holder.getImage(5).setOnClickListener(rowActionListener);
            holder.getImage(5).setClickable(true);
        } else {
            holder.getImage(5).setImageDrawable(ScreenNavigator.getInstance().getScreen().brevetBackDrawable);
        }
        holder.extraView.setOnClickListener(clickListener);
        holder.getImage(0).setOnClickListener(clickListener);
        holder.getImage(2).setOnClickListener(clickListener);
        holder.getImage(3).setTag(brevet);
        // Touching image 3, the drag handle, starts a drag at ACTION_DOWN. Returning false leaves
        // the event to other handlers. moveItems reads the DiveInfo tag set on this image.
        holder.getImage(3).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(holder);
                }
                return false;
            }
        });
    }


    public final void bindDiverHolder(CardHolder holder, int i) {
        // Only the image layout has an image 0. That layout gets the four-line height and shows
        // the preferred picture, or the default diver drawable when there is none or its path is
        // empty. The plain layout gets two lines.
        if (holder.getImage(0) != null) {
            holder.itemView.setMinimumHeight(scaledHeight(height4Lines));
            holder.getImage(0).setVisibility(View.VISIBLE);
            Entry tn = diver.gas;
            if (tn != null && !tn.path.equals("")) {
                Bitmap b = diver.gas.loadWithFlag(this, false, holder, null,true);
                holder.getImage(0).setImageBitmap(b);
            } else {
                holder.getImage(0).setImageDrawable(ScreenNavigator.getInstance().getScreen().diverDrawable);
            }
            holder.getImage(0).setOnClickListener(editable ? clickListener : null);
        }
        else
            holder.itemView.setMinimumHeight(scaledHeight(height2Lines));


        holder.getTextField(0).setText(formatOrBlank(diver.name));
         holder.getTextField(1).setText(formatOrBlank(diver.subtitle));
         holder.getTextField(2).setText(formatOrBlank(diver.dateString));
          // Tag -9 sends clicks on the date field to the diver-date branch of clickListener, and
          // only while editing.
          holder.getTextField(2).setTag(-9);
          holder.getTextField(2).setOnClickListener(editable ? clickListener : null);
           holder.getTextField(3).setText(formatOrBlank(diver.comment));


        for (int j = 0; j < 4; j++) {
            holder.getTextField(j).setFocusable(j != 2 && editable);
            holder.getTextField(j).setFocusableInTouchMode(j != 2 && editable);
            holder.getTextField(j).setOnFocusChangeListener(focusListener);
            // Field 3 is hidden only when isEditingLocked returns true, which never happens in
            // this class.
            setFieldVisible(holder.getTextField(j),(j!=3||!isEditingLocked()));
            setFieldEnabled((View) holder.getTextField(j),j != 2 && editable);
        }

        // The loop runs at most once, and not at all when the layout has no button 0.
        for (int j = 0; holder.getButton(0) != null && j < 1; j++) {
            holder.getButton(j).setOnClickListener(clickListener);
            holder.getButton(j).setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }


    public final void bindDiveHolder(CardHolder holder) {
        holder.itemView.setMinimumHeight(scaledHeight(height3Lines));
        // A startPressure of 0 shows the not-activated text. Otherwise the count is followed by
        // divesLabel, so 42 gives "42 " plus the label.
        if (diver.startPressure == 0) {
            holder.getTextField(0).setText(R.string.diver_not_activated);
        } else {
            holder.getTextField(0).setText(String.format("%d %s", diver.startPressure, divesLabel));
        }
        // endPressure is read as a time value. A value of 0 shows a single space; any other value
        // is converted by TimeUtil and formatted with the month passed as month - 1.
        int lastDive = diver.endPressure;
        if (lastDive == 0) {
            holder.getTextField(1).setText(" ");
        } else {
            DateTime date = TimeUtil.toDateTime(lastDive);
            holder.getTextField(1).setText(formatOrBlank(DateFormatter.getInstance().formatDate(date.year, date.month - 1, date.dayOfMonth)));
        }
        // The agency is the organization of the diver's first brevet.
        DiveInfo agency = diver.samples.size() > 0 ? diver.samples.get(0) : null;
        holder.getTextField(2).setText(formatOrBlank(agency == null ? "" : agency.subtitle));
        // No agency logos are shipped with the app, so no icon is found for any agency.
        int icon = 0;
        if (icon > 0) {
            holder.getTextField(2).setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        } else {
            holder.getTextField(2).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        holder.getTextField(3).setText(formatOrBlank(diver.visibility));
        // only the token field can be edited
        for (int j = 0; j < 4; j++) {
            boolean editableField = editable && j == 3;
            holder.getTextField(j).setFocusable(editableField);
            holder.getTextField(j).setFocusableInTouchMode(editableField);
            holder.getTextField(j).setOnFocusChangeListener(focusListener);
            setFieldEnabled((View) holder.getTextField(j),editableField);
        }
    }


    public final void bindContactHolder(CardHolder holder) {
        // Layout variant 4 (mode 3) uses a separate height value; every other variant uses three
        // lines.
        int h = mode == 3 ? heightFourLines : height3Lines;
        holder.itemView.setMinimumHeight(scaledHeight(h));

        // Outside edit mode, phone numbers, email and web addresses become tappable links, while
        // edit mode clears the masks. The masks are set before setText because TextView applies
        // auto-linking when the text is set.
        if (!editable) {
             holder.getTextField(0).setAutoLinkMask(Linkify.PHONE_NUMBERS);
             holder.getTextField(0).setMovementMethod(LinkMovementMethod.getInstance());
             holder.getTextField(1).setAutoLinkMask(Linkify.PHONE_NUMBERS);
             holder.getTextField(1).setMovementMethod(LinkMovementMethod.getInstance());
             holder.getTextField(2).setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
             holder.getTextField(2).setMovementMethod(LinkMovementMethod.getInstance());
             holder.getTextField(3).setAutoLinkMask(Linkify.WEB_URLS);
             holder.getTextField(3).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
             holder.getTextField(0).setAutoLinkMask(0);
             holder.getTextField(1).setAutoLinkMask(0);
             holder.getTextField(2).setAutoLinkMask(0);
             holder.getTextField(3).setAutoLinkMask(0);
        }
         holder.getTextField(0).setText(formatOrBlank(diver.equipment));
         holder.getTextField(1).setText(formatOrBlank(diver.suit));
         holder.getTextField(2).setText(formatOrBlank(diver.weather));
         holder.getTextField(3).setText(formatOrBlank(diver.current));

        for (int j = 0; j < 4; j++) {
             holder.getTextField(j).setFocusable(editable);
             holder.getTextField(j).setFocusableInTouchMode(editable);
             holder.getTextField(j).setOnFocusChangeListener(focusListener);
             setFieldEnabled((View) holder.getTextField(j),editable);
        }
    }


    /**
     * The button tags -15 and -13 send taps to the picker branch and the navigation branch of
     * clickListener.
     */
    public final void bindAddressHolder(CardHolder holder) {
        holder.itemView.setMinimumHeight(scaledHeight(height4Lines));
         holder.getTextField(0).setText(formatOrBlank(diver.code));
         holder.getTextField(1).setText(formatOrBlank(diver.region));
         holder.getTextField(2).setText(formatOrBlank(diver.country));
         holder.getTextField(3).setText(formatOrBlank(diver.area));
         holder.getTextField(4).setText(formatOrBlank(diver.buddy));
        holder.getImage(0).setImageDrawable(ScreenNavigator.getInstance().getScreen().islandDrawable);
        holder.getButton(0).setText(R.string.button_map);
        holder.getButton(0).setTag(-15);
        holder.getButton(0).setOnClickListener(clickListener);
         holder.getButton(1).setTag(-13);
        holder.getButton(1).setOnClickListener(clickListener);
        for (int j = 0; j < 5; j++) {
            holder.getTextField(j).setFocusable(editable);
            holder.getTextField(j).setFocusableInTouchMode(editable);
            holder.getTextField(j).setOnFocusChangeListener(focusListener);
            setFieldEnabled((View) holder.getTextField(j),editable);
        }
    }

    public final void bindEmergencyHolder(CardHolder holder) {
        holder.itemView.setMinimumHeight(scaledHeight(height4Lines));

        // Only fields 2 and 3, holding guide and partner, get phone and email links outside edit
        // mode.
        if (!editable) {
             holder.getTextField(2).setAutoLinkMask(Linkify.PHONE_NUMBERS);
             holder.getTextField(2).setMovementMethod(LinkMovementMethod.getInstance());
             holder.getTextField(3).setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
             holder.getTextField(3).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
             holder.getTextField(2).setAutoLinkMask(0);
             holder.getTextField(3).setAutoLinkMask(0);
        }
         holder.getTextField(0).setText(formatOrBlank(diver.location));
         holder.getTextField(1).setText(formatOrBlank(diver.boat));
         holder.getTextField(2).setText(formatOrBlank(diver.guide));
         holder.getTextField(3).setText(formatOrBlank(diver.partner));
         holder.getTextField(4).setText(formatOrBlank(diver.operator));
        for (int j = 0; j < 5; j++) {
             holder.getTextField(j).setFocusable(editable);
             holder.getTextField(j).setFocusableInTouchMode(editable);
             holder.getTextField(j).setOnFocusChangeListener(focusListener);
             setFieldEnabled((View) holder.getTextField(j),editable);
        }
    }


    /**
     * Keeps the current layout variant: passing 0 makes setDiverAndRefresh call rebuildRows(mode +
     * 1), which turns back into the same mode.
     */
    public void setDiver(DiveRecord2 diver_) {
        setDiverAndRefresh(diver_,0);
    }

    /**
     * A null record keeps the current diver but still rebuilds the rows. A positive iBrevet is
     * used as the layout number, and 0 or less keeps the current one. Example: with mode 2 and
     * iBrevet 0, rebuildRows(3) sets mode back to 2. The rebuild runs while holding the adapter's
     * lock.
     */
    public void setDiverAndRefresh(DiveRecord2 diver_,int iBrevet) {

        synchronized(this) {
            if (diver_ != null) {
                diver = diver_;
            }
            rebuildRows(iBrevet<=0?(mode+1):iBrevet);
        }
    }

    @Override
    public void onBitmapReady(Entry object, Bitmap bitmap, int tag, Bitmap bitmapIcon) {
        // A tag of -1 means there is no row to refresh; any other tag is rebound as an adapter
        // row.
        if (tag!=-1)
           notifyItemChanged(tag);
    }


    @Override
    public void bindAddButton(CardHolder holder, int i) {
         // Position i becomes the index of its flags entry, 2i + 1. Rows flagged 32, the end of
         // the brevet block, show the add-brevet button with tag -4. Other rows go to the
         // inherited binding with (2i + 1) / 2, which integer division turns back into i. Example:
         // position 7 reads rows entry 15.
         i=i*2+1;

        //BREVETS
        if ((rows.get(i) & 32)!=0) {
            holder.getButton(0).setText(R.string.add_brevet);
            holder.getButton(0).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_white_36dp, 0, 0, 0);
            holder.getButton(0).setTag(-4);
            holder.getButton(0).setOnClickListener(clickListener);
        } else
          super.bindAddButton(holder, i/2);
    }


    @Override
    public void setMode(int i) {
        try {
            // An i above 0 is treated as brevet number i, counted from 1, and mapped to row i plus
            // the first brevet row minus one. An i of 0 or less is used as the row itself, 0 being
            // the diver card. Example: with brevets starting at row 6, i = 2 refreshes row 7.
            // Exceptions are ignored.
            if (i>0){
                i=i+(getBrevetPosition()-1);
            }

            notifyItemChanged(i);
        }
        catch (Exception e){
        }
    }

    @Override
    public boolean moveItems(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {

        // The holders are first treated as brevet rows, using the DiveInfo on image 3. If that
        // throws, for example because a row has no image 3 or its tag has another type, they are
        // treated as picture rows using the Entry on image 0. The method returns false only when
        // both attempts throw.
        try {
            DiveInfo brevet1 = (DiveInfo) ((CardHolder)from).getImage(3).getTag();
            DiveInfo brevet2 = (DiveInfo) ((CardHolder)to).getImage(3).getTag();

            swapBrevets(brevet1,brevet2);

            // The list is already reordered at this point. When either holder has no adapter
            // position, true is returned without a move notification.
            if (from.getAdapterPosition() == -1 || to.getAdapterPosition() == -1)
                return true;

            notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
        }
        catch (Exception e){
            try {
                Entry pic1 = (Entry) ((CardHolder)from).getImage(0).getTag();
                Entry pic2 = (Entry) ((CardHolder)to).getImage(0).getTag();
                swapPictures(pic1,pic2);

                if (from.getAdapterPosition() == -1 || to.getAdapterPosition() == -1)
                    return true;

                notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            }
            catch (Exception f){
                return false;
            }
        }
        return true;
    }

    public void swapBrevets(DiveInfo brevet1, DiveInfo brevet2) {
        // Like swapPictures, this moves brevet1 to brevet2's former index. Example: [A, B, C] with
        // A and B gives [B, A, C], so for neighbours the move equals a swap. Nothing changes if
        // either brevet is missing.
        int i = diver.samples.indexOf(brevet1);
        int j = diver.samples.indexOf(brevet2);
        if (i >= 0 && j >= 0) {
            diver.samples.remove(brevet1);
            diver.samples.add(j, brevet1);

        }

    }
}
