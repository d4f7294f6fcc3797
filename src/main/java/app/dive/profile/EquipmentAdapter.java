/*
 * Shows one piece of dive equipment, or a set of equipment items, as RecyclerView cards and writes
 * edits back into the shared EquipmentItem. rebuildRows picks card layouts from cardLayouts for
 * the current mode and stores them in rows, and onBindViewHolder dispatches on the layout id to a
 * bind method that fills the views from equipment and attaches the shared listeners. Clicks go
 * through pickerListener, which reads the view's tag to open the file picker, camera, add-item
 * popup, calendar insert or date dialog. The date dialog gets this adapter as its listener, and
 * onEvent stores the picked date; typed text comes back through applyField. Each date slot is
 * split across purchaseDates (year), expiryDates (month) and serviceDates (day), and
 * recalcRevisionDue derives slot 2 from slot 1 plus the revision interval.
 */
package app.dive.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.dive.GalmeDexAdapter;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.SampleAdapter;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dialogs.DateDialogFragment;
import app.dive.settings.AppSettings;
import app.alvezo.TimeUtil;
import app.alvezo.Units;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.util.Calendar;
import java.util.Vector;

public class EquipmentAdapter extends DiveInfoAdapter {

    /**
     * Every bind method and listener reads and writes this item, so it must be set before rows are
     * bound; onBindViewHolder skips all binding while it is null.
     */
    public EquipmentItem equipment = null;         // equipment item shown in the cards
    /**
     * Built in the constructor from the diveinfo_hint_tanktype array; bindTankRow uses
     * equipment.gasType as the selected position in it.
     */
    public ArrayAdapter<CharSequence> hintAdapter; // tank type choices
    public GalmeDexAdapter manufacturerAdapter;
    /**
     * Models for the manufacturer at manufacturerIndex. It is created lazily in bindComputerRow
     * and replaced by manufacturerListener whenever the manufacturer position changes.
     */
    public SampleAdapter tankTypeAdapter;
    /**
     * Model spinner of the most recently bound computer card, kept so that manufacturerListener
     * can swap its adapter when the manufacturer changes.
     */
    public Spinner modelSpinner;

    /** Card layouts for each column mode; -7 is the header card, -4 the picture rows **/
    public static final int[][] cardLayouts = {
            {-7, R.layout.diveequipment_card_detail, R.layout.diveequipment_card_tank, R.layout.diveinfo_card_notes, -4},
            {-7, R.layout.diveequipment_card_detail, R.layout.diveequipment_card_tank, R.layout.diveinfo_card_notes, R.layout.diveinfo_separator, -4},
            {-7, R.layout.diveequipment_card_detail, R.layout.diveequipment_card_tank, R.layout.diveinfo_card_notes, R.layout.diveinfo_separator, -4},
            {-7, R.layout.diveequipment_card_detail, R.layout.diveequipment_card_tank, R.layout.diveinfo_card_notes, R.layout.diveinfo_separator, -4}
    };

    /**
     * Rebuilds the row list for a 1-based mode, so mode 3 selects cardLayouts[2]. Judging by
     * rows.size() / 2 being used as the row count, each row takes two entries, with the row's
     * status as the second one. A single item gets the cards listed for the mode. A set (children
     * not null) gets a name card, a separator and one row per child.
     */
    @Override
    public void rebuildRows(int mode) {
        int rowCount;

        Log.i("equipinfo", "setNumColumns()");

        // Stored 0-based because it indexes cardLayouts directly; setEquipmentAndRefresh adds the
        // 1 back when it keeps the current mode.
        this.mode = mode-1;
        try {
            // Tells the view the old rows are gone before the list is cleared, using the old
            // count. Any exception thrown by the notification is ignored so that the rebuild still
            // runs.
            notifyItemRangeRemoved(0, rows.size() / 2);
        } catch (Exception exc) {
        }
        rows.clear();
        if (equipment==null || equipment.children==null) {
            rowCount = getCardLayouts()[this.mode].length;
            for (int r = 0; r < rowCount; r++) {
                int layout = (getCardLayouts()[this.mode][r]);
                switch (layout) {
                    case -7: // Equipment Header
                        boolean isComputer = (equipment != null && equipment.isComputer());
                        // The narrow-portrait single-column case uses the header variant without
                        // an image; every other case uses the image variant, whose bind code
                        // handles the picture.
                        if ((this.mode == 0) && (ScreenNavigator.getInstance().isNarrowPortrait())) {
                            addRow((isComputer?R.layout.diveequipment_card_info_computer:R.layout.diveequipment_card_info), 0);
                        } else {
                            addRow((isComputer?R.layout.diveequipment_card_info_image_computer:R.layout.diveequipment_card_info_image), 0);
                        }
                        break;
                    case -4: // Pictures Page
                        // With zero pictures no row is added, and the flags below are ORed into
                        // whatever row came before (the notes or separator row).
                        for (int c = 0; c < pictureCount(); c++) {
                            addRow(R.layout.diveinfo_card_imagetext, 32768);
                        }
                        // Pops the status of the last row and pushes it back with extra flag bits.
                        // Every card list puts the -7 header first, so rows is never empty at this
                        // point.
                        int stat = rows.remove(rows.size() - 1);
                        rows.add(stat | 1 | 0x200 | 8 | 0x10);
                        break;
                    case R.layout.diveequipment_card_detail: // Details Page
                        // typeCode 12 swaps in the weight-only detail layout, which
                        // onBindViewHolder binds with bindWeightRow2.
                        addRow(((equipment!=null && equipment.typeCode == 12)?R.layout.diveequipment_card_detail_weight:R.layout.diveequipment_card_detail), 0);
                        break;
                    case R.layout.diveequipment_card_tank: // Tank Info
                        boolean isTank = (equipment != null && equipment.isTank());
                        // The preceding row's status gets bit 1 whether or not a tank card
                        // follows. Only items whose isTank() is true get the tank card.
                        int lastStat = rows.remove(rows.size() - 1);
                        if (isTank) {
                            rows.add(lastStat | 1);
                            addRow(layout, 0);
                        } else {
                            rows.add(lastStat | 1);
                        }
                        break;
                    case R.layout.diveinfo_card_notes: // Notes Info
                        int lastStat1 = rows.remove(rows.size() - 1);
                        // Empty notes add no notes card; instead bit 0x80 goes into the preceding
                        // row's status. Otherwise the notes card is added with status 1.
                        if (isNotesEmpty()) {
                            rows.add(lastStat1 | 0x80);
                        } else {
                            rows.add(lastStat1);
                            addRow(getCardLayouts()[this.mode][r], 1);
                        }
                        break;
                    default:
                        addRow(getCardLayouts()[this.mode][r], 0);
                        break;
                }
            }
        } else {
            if ((this.mode ==0) && (ScreenNavigator.getInstance().isNarrowPortrait())) {
                addRow(R.layout.diveequipment_card_setname, 0);
            } else {
                addRow(R.layout.diveequipment_card_setname_image, 0);
            }
            addRow(R.layout.diveinfo_separator, 0);
            // Records how many rows come before the first child row, which is 2 here (name card
            // plus separator). bindItemRow subtracts it from the adapter position to find the
            // child.
            itemOffset = rows.size() / 2;
            for (int c=0; c < equipment.children.size(); c++) {
                addRow(R.layout.diveequipment_card_item, 0);
            }
            // Flags the last row with 0x40. With an empty children list that row is the separator.
            int lastStat = rows.remove(rows.size() - 1);
            rows.add(lastStat | 0x40);
        }
        // In edit mode updateEditRows takes over the change notification; otherwise the whole list
        // is refreshed at once.
        if (editable) {
            updateEditRows();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Lets code that only holds the item view get back to its holder.
        holder.itemView.setTag(holder);
        System.currentTimeMillis();
        // Rows may already exist while equipment is still null (rebuildRows handles that case), so
        // binding is skipped until an item is set.
        if (equipment != null) {
            CardHolder cardHolder = (CardHolder)holder;
            int viewType = cardHolder.getItemViewType();
            switch (viewType) {
                case R.layout.diveequipment_card_info_image:
                case R.layout.diveequipment_card_info: bindInfoRow(cardHolder); break;
                case R.layout.diveinfo_card_imagetext: bindPictureRow(cardHolder, position); break;
                case R.layout.diveequipment_card_detail: bindDetailRow(cardHolder); break;
                case R.layout.diveequipment_card_detail_weight: bindWeightRow2(cardHolder); break;
                case R.layout.diveequipment_card_item: bindItemRow(cardHolder, position); break;
                case R.layout.diveequipment_card_tank: bindTankRow(cardHolder); break;
                case R.layout.diveinfo_card_notes: bindNotesRow(cardHolder); break;
                // The generic add-button card is bound by the base class, while the add-item card
                // has its own bind method.
                case R.layout.diveinfo_card_add: super.bindAddButton(cardHolder, position); break;
                case R.layout.diveequipment_card_additem: bindAddEquipment(cardHolder, position); break;
                case R.layout.diveequipment_card_info_computer:
                case R.layout.diveequipment_card_info_image_computer: bindComputerRow(cardHolder); break;
                case R.layout.diveequipment_card_setname:
                case R.layout.diveequipment_card_setname_image: bindSetRow(cardHolder, position); break;
                case R.layout.diveinfo_separator: break; // no actions
            }
        }
    }

    /**
     * Fills the header card of a single item. The card has either an image (tapping it starts the
     * camera when editable) or a camera button in the same place. The thumbnail is
     * equipment.detail, but only when the item has a picture list; with no picture, or an empty
     * path, the shared equipment drawable is shown.
     */
    public final void bindInfoRow(CardHolder holder) {
        final int FIELDS = 4;
        ImageView imageView;

        if (holder.getImage(0) != null) {
            imageView = holder.getImage(0);
            imageView.setVisibility(View.VISIBLE);
            Entry thumbnail;
            if (equipment.entries!=null) {
                thumbnail = equipment.detail;
            } else {
                thumbnail = null;
            }
            if ((thumbnail == null) || (thumbnail.path.equals(""))) {
                imageView.setImageDrawable(ScreenNavigator.getInstance().getScreen().equipmentDrawable);
            } else {
                Bitmap bitmap = thumbnail.load(this, false, holder, null);
                imageView.setImageBitmap(bitmap);
            }
            // Tag -3 routes a click through pickerListener to startPhotoCapture. The listener is
            // removed when the card is read-only.
            imageView.setTag(-3L);
            imageView.setOnClickListener((editable ? pickerListener : null));
        } else {
            View button = holder.getButton(0);
            button.setVisibility(editable ? View.VISIBLE : View.GONE);
            button.setTag(-3L);
            button.setOnClickListener(pickerListener);
        }

        // Fields 0 to 3 show type, displayName, notes and comment, the same order used by the
        // equipmentCategory, equipmentName, equipmentManufacturer and equipmentModel captions in
        // applyCategoryField.
        holder.getTextField(0).setText(formatOrBlank(equipment.type));
        holder.getTextField(1).setText(formatOrBlank(equipment.displayName));
        holder.getTextField(2).setText(formatOrBlank(equipment.notes));
        holder.getTextField(3).setText(formatOrBlank(equipment.comment));

        for(int i=0; i<FIELDS; i++) {
            // the category can only be edited while no type is assigned
            boolean enabled = editable  && ((i > 0) || (equipment.typeCode <= 0));
            holder.getTextField(i).setFocusable(enabled);
            holder.getTextField(i).setFocusableInTouchMode(enabled);
            holder.getTextField(i).setOnFocusChangeListener(focusListener);
            setFieldEnabled(holder.getTextField(i), enabled);
        }

    }

    /**
     * Fills the detail card of a single item. Fields 7, 3 and 1 are date fields that open a date
     * dialog when tapped; fields 0, 2, 4, 5 and 6 are typed in. Button 0 adds a calendar reminder
     * for the next revision date.
     */
    public final void bindDetailRow(CardHolder holder) {
        final int FIELDS = 8;
        final int FIELD_ID_NR = 0;
        final int FIELD_ID_SHOP = 2;
        final int FIELD_ID_PRICE = 4;
        final int FIELD_ID_INTERVAL = 5;
        final int FIELD_ID_WEIGHT = 6;
        // Position i in this array shows serviceTexts[i], so date slot 0 goes to field 7, slot 1
        // to field 3 and slot 2 to field 1.
        final int FIELD_IDS[] = {7,3,1};
        int fieldId;

        // serial number
        holder.getTextField(FIELD_ID_NR).setText(formatOrBlank(equipment.code));
        holder.getTextField(FIELD_ID_NR).setOnFocusChangeListener(focusListener);

        // date fields, edited with the date picker
        for(int i=0; i<FIELD_IDS.length; i++) {
            fieldId = FIELD_IDS[i];
            holder.getTextField(fieldId).setText(formatOrBlank(equipment.serviceTexts[i]));
            // Tags are 0x10, 0x11 and 0x12. pickerListener's default case passes the tag to the
            // date dialog as its code, and onEvent masks it with 0xf to get the slot back.
            holder.getTextField(fieldId).setTag(Long.valueOf(i | 0x10));
            holder.getTextField(fieldId).setOnClickListener(editable?pickerListener:null);
        }
        // Field 2 shows equipment.manufacturer and field 4 shows equipment.model;
        // applyEquipmentField writes them back under the shop and price captions.
        holder.getTextField(FIELD_ID_SHOP).setText(formatOrBlank(equipment.manufacturer));
        holder.getTextField(FIELD_ID_SHOP).setOnFocusChangeListener(focusListener);

        holder.getTextField(FIELD_ID_PRICE).setText(formatOrBlank(equipment.model));
        holder.getTextField(FIELD_ID_PRICE).setOnFocusChangeListener(focusListener);

        holder.getTextField(FIELD_ID_INTERVAL).setText(formatOrBlank(equipment.getCountText()));
        holder.getTextField(FIELD_ID_INTERVAL).setOnFocusChangeListener(focusListener);

        holder.getTextField(FIELD_ID_WEIGHT).setText(formatOrBlank(equipment.getWeightText()));
        holder.getTextField(FIELD_ID_WEIGHT).setOnFocusChangeListener(focusListener);

        // Tag -12 makes pickerListener build the calendar insert intent from date slot 2. The
        // button stays clickable even when the card is read-only.
        holder.getButton(0).setTag(-12L);
        holder.getButton(0).setOnClickListener(pickerListener);

        for(int i=0; i<FIELDS; i++) {
            // The three date fields (1, 3, 7) are never focusable, so the keyboard cannot open on
            // them and they can only be changed through the date dialog.
            boolean enabled = ((i != 1) && (i != 3) && (i != 7));
            holder.getTextField(i).setFocusable(enabled && editable);
            holder.getTextField(i).setFocusableInTouchMode(enabled && editable);
            setFieldEnabled(holder.getTextField(i), enabled && editable);
        }
    }

    /**
     * Detail card for typeCode 12 items. Only date slot 0 is shown, in field 1 with tag 0x10, and
     * fields 0, 2 and 3 hold weight, manufacturer and model.
     */
    public final void bindWeightRow2(CardHolder holder) {
        final int FIELDS = 4;
        final int FIELD_ID_SHOP = 2;
        final int FIELD_ID_PRICE = 3;
        final int FIELD_ID_WEIGHT = 0;
        final int FIELD_IDS[] = {1};
        int fieldId;

        for(int i=0; i<FIELD_IDS.length; i++) {
            fieldId = FIELD_IDS[i];
            holder.getTextField(fieldId).setText(formatOrBlank(equipment.serviceTexts[i]));
            holder.getTextField(fieldId).setTag(Long.valueOf(i | 0x10));
            holder.getTextField(fieldId).setOnClickListener(editable?pickerListener:null);
        }

        holder.getTextField(FIELD_ID_SHOP).setText(formatOrBlank(equipment.manufacturer));
        holder.getTextField(FIELD_ID_SHOP).setOnFocusChangeListener(focusListener);

        holder.getTextField(FIELD_ID_PRICE).setText(formatOrBlank(equipment.model));
        holder.getTextField(FIELD_ID_PRICE).setOnFocusChangeListener(focusListener);

        holder.getTextField(FIELD_ID_WEIGHT).setText(formatOrBlank(equipment.getWeightText()));
        holder.getTextField(FIELD_ID_WEIGHT).setOnFocusChangeListener(focusListener);

        for(int i=0; i<FIELDS; i++) {
            // Field 1 is the date field and stays non-focusable so that a tap opens the date
            // dialog instead.
            boolean enabled = (i != 1);
            holder.getTextField(i).setFocusable(enabled && editable);
            holder.getTextField(i).setFocusableInTouchMode(enabled && editable);
            setFieldEnabled(holder.getTextField(i), enabled && editable);
        }

    }

    /**
     * Header card for dive computers. It shows the same image or camera button as the plain
     * header, but manufacturer and model are chosen from two spinners instead of typed. The
     * manufacturer name is kept in equipment.notes and the model in equipment.comment.
     */
    public final void bindComputerRow(CardHolder holder) {
        final int FIELDS = 2;
        ImageView imageView;

        if (holder.getImage(0) != null) {
            imageView = holder.getImage(0);
            imageView.setVisibility(View.VISIBLE);
            Entry thumbnail;
            if (equipment.entries!=null) {
                thumbnail = equipment.detail;
            } else {
                thumbnail = null;
            }
            if ((thumbnail == null) || (thumbnail.path.equals(""))) {
                imageView.setImageDrawable(ScreenNavigator.getInstance().getScreen().equipmentDrawable);
            } else {
                Bitmap bitmap = thumbnail.load(this, false, holder, null);
                imageView.setImageBitmap(bitmap);
            }
            // Tag -3 makes pickerListener start the camera, as on the plain header card.
            imageView.setTag(-3L);
            imageView.setOnClickListener((editable ? pickerListener : null));
        } else {
            View button = holder.getButton(0);
            button.setVisibility(editable ? View.VISIBLE : View.GONE);
            button.setTag(-3L);
            button.setOnClickListener(pickerListener);
        }

        holder.getTextField(0).setText(R.string.computers);
        holder.getTextField(1).setText(formatOrBlank(equipment.displayName));

        // Kept in a field so that manufacturerListener can give it a new model list later.
        modelSpinner = holder.getSpinner(1);

        holder.getSpinner(0).setEnabled(editable);
        modelSpinner.setEnabled(editable);

        holder.getSpinner(0).setAdapter(manufacturerAdapter);
        holder.getSpinner(0).setOnItemSelectedListener(manufacturerListener);

        // A name that is null or not in the list gives index 0, so the spinner then shows the
        // first manufacturer.
        int manufacturerIdx = indexOfManufacturer(equipment.notes);
        // keep the model list while the manufacturer is unchanged
        if ((tankTypeAdapter == null) || (manufacturerIndex != manufacturerIdx)) {
            manufacturerIndex = manufacturerIdx;
            tankTypeAdapter = new SampleAdapter(context, R.layout.dc_spinner_text, manufacturerIndex);
        }
        manufacturerIndex = manufacturerIdx;
        holder.getSpinner(0).setSelection(manufacturerIndex, true);
        // The model list is set before looking up the model's position, because indexOfModel
        // searches tankTypeAdapter.
        modelSpinner.setAdapter(tankTypeAdapter);
        int modelIdx = indexOfModel(equipment.comment);
        modelSpinner.setSelection(modelIdx, true);
        modelSpinner.setOnItemSelectedListener(modelListener);

        // Field 0 holds the fixed computers label and is never editable; only the name in field 1
        // is.
        for(int i=0; i<FIELDS; i++) {
            boolean enabled = editable  && (i > 0);
            holder.getTextField(i).setFocusable(enabled);
            holder.getTextField(i).setFocusableInTouchMode(enabled);
            holder.getTextField(i).setOnFocusChangeListener(focusListener);
            setFieldEnabled(holder.getTextField(i), enabled);
        }
    }

    /**
     * Header card for a set of items. When the card has an image view, button 0 removes the set's
     * picture (tag -8) and is shown only in edit mode with a picture present; the pick-file (-2)
     * and camera (-3) buttons then move up to positions 1 and 2. Without an image view they are
     * buttons 0 and 1.
     */
    public final void bindSetRow(CardHolder holder, int position) {
        final int FIELDS = 1;
        ImageView imageView;

        int imageOffset = 0;
        int buttonOffset = 0;
        if (holder.getImage(imageOffset) != null) {
            imageView = holder.getImage(imageOffset);
            imageView.setVisibility(View.VISIBLE);
            Entry thumbnail;
            if (equipment.entries!=null) {
                thumbnail = equipment.detail;
            } else {
                thumbnail = null;
            }
            boolean hasImage;
            if ((thumbnail == null) || (thumbnail.path.equals(""))) {
                imageView.setImageDrawable(ScreenNavigator.getInstance().getScreen().equipmentDrawable);
                hasImage = false;
            } else {
                Bitmap bitmap = thumbnail.load(this, false, holder, null);
                imageView.setImageBitmap(bitmap);
                hasImage = true;
            }
            holder.getButton(buttonOffset).setVisibility(editable && hasImage ? View.VISIBLE : View.GONE);
            holder.getButton(buttonOffset).setTag(Long.valueOf(-8L));
            holder.getButton(buttonOffset).setOnClickListener(pickerListener);
            buttonOffset++;
        }

        View button = holder.getButton(buttonOffset);
        button.setVisibility(editable ? View.VISIBLE : View.GONE);
        button.setTag(-2L);
        button.setOnClickListener(pickerListener);

        button = holder.getButton(buttonOffset+1);
        button.setVisibility(editable ? View.VISIBLE : View.GONE);
        button.setTag(-3L);
        button.setOnClickListener(pickerListener);

        holder.getTextField(0).setText(formatOrBlank(equipment.displayName));

        for(int i=0; i<FIELDS; i++) {
            holder.getTextField(i).setFocusable(editable);
            holder.getTextField(i).setFocusableInTouchMode(editable);
            holder.getTextField(i).setOnFocusChangeListener(focusListener);
            setFieldEnabled(holder.getTextField(i), editable);
        }
    }

    /**
     * Fills the tank card: volume in field 0 and working pressure in field 1, both formatted
     * through the shared textBuilder, and the tank type spinner.
     */
    public final void bindTankRow(CardHolder holder) {
        final int FIELDS = 2;
        final int FIELD_WP = 1;

        holder.getTextField(0).setText(equipment.getVolumeText(textBuilder));
        holder.getTextField(FIELD_WP).setText(formatOrBlank(equipment.getPressureText(textBuilder)));
        boolean depthDependent = ((AppSettings.optionFlags & 1) != 0);
        setFieldEnabled(holder.getTextField(FIELD_WP), depthDependent);
        holder.getSpinner(0).setAdapter(hintAdapter);
        // gasType is used directly as a position in hintAdapter; false skips the selection
        // animation.
        holder.getSpinner(0).setSelection(equipment.gasType, false);
        holder.getSpinner(0).setOnItemSelectedListener(selectionListener);
        holder.getSpinner(0).setEnabled(editable);
        // The item is passed through the spinner's tag, which is how selectionListener knows which
        // item to update.
        holder.getSpinner(0).setTag(equipment);
        for(int i=0; i<FIELDS; i++) {
            boolean enabled = editable;
            holder.getTextField(i).setFocusable(enabled);
            holder.getTextField(i).setFocusableInTouchMode(enabled);
            holder.getTextField(i).setOnFocusChangeListener(focusListener);
            setFieldEnabled(holder.getTextField(i), enabled);
        }

    }

    /**
     * Fills one child row of a set. The child is found by subtracting itemOffset from the adapter
     * position; for example, with itemOffset 2, position 4 shows children.get(2).
     */
    public final void bindItemRow(CardHolder holder, int position) {
        final int FIELDS = 2;

        ImageView imageView;
        EquipmentItem item = equipment.children.get(position - itemOffset);

        if (holder.getImage(0) != null) {
            imageView = holder.getImage(0);
            imageView.setVisibility(View.VISIBLE);
            Entry thumbnail;
            if (item.entries!=null) {
                thumbnail = item.detail;
            } else {
                thumbnail = null;
            }
            if ((thumbnail == null) || (thumbnail.path.equals(""))) {
                imageView.setImageDrawable(ScreenNavigator.getInstance().getScreen().equipItemDrawable);
            } else {
                Bitmap bitmap = thumbnail.load(this, false, holder, null);
                imageView.setImageBitmap(bitmap);
            }
        }

        holder.getTextField(0).setText(formatOrBlank(item.displayName));
        holder.getTextField(1).setText(formatOrBlank(item.type));

        // Tagging the button with the child itself sends the click into pickerListener's remove
        // branch rather than the action-code switch.
        holder.getButton(0).setTag(item);
        holder.getButton(0).setOnClickListener(pickerListener);
        holder.getButton(0).setVisibility(editable ? View.VISIBLE : View.GONE);

        // Child rows are read-only in every mode; their fields lose focusability and their
        // background drawable.
        for(int i=0; i<FIELDS; i++) {
            holder.getTextField(i).setFocusable(false);
            holder.getTextField(i).setFocusableInTouchMode(false);
            try {
                holder.getTextField(i).setBackground(null);
            } catch (NoSuchMethodError exc) {
                // Fehler wenn method gar nicht existiert.
            }
        }

    }

    // Picture handling

    @Override
    public void swapPictures(Entry pic1, Entry pic2) {
        int idx1 = equipment.entries.indexOf(pic1);
        int idx2 = equipment.entries.indexOf(pic2);
        if (idx1 >= 0 && idx2 >= 0) {
            equipment.entries.remove(pic1);
            equipment.entries.add(idx2, pic1);
        }
    }

    // Equipment selection

    public void setEquipment(EquipmentItem equipment)
    {
        setEquipmentAndRefresh(equipment, 0);
    }

    /**
     * A mode of 0 or less keeps the current mode: with this.mode 2 (third layout set) it passes 3,
     * and rebuildRows stores 2 again. A null equipment leaves the current item in place but still
     * rebuilds. Both steps are synchronized on the adapter.
     */
    public void setEquipmentAndRefresh(EquipmentItem equipment, int mode)
    {
        synchronized (this) {
            if (equipment != null) this.equipment = equipment;
            int newMode = (mode <= 0)? this.mode + 1 : mode;
            rebuildRows(newMode);
        }
    }

    public EquipmentItem getEquipment() {
        return equipment;
    }

    /**
     * The sample and lookup callbacks of the base adapter have no role for equipment, so they
     * return zero or do nothing.
     */
    @Override
    public int getDepthAt(int value) {
        return 0;
    }

    @Override
    public void onSample(int value, int average, int distance) {
    }

    @Override
    public int lookupCode(int value) {
        return 0;
    }

    @Override
    public int getDefaultMode() {
        // Used as the base of the picker and camera request codes: 3 | 0x100 gives 0x103 for the
        // file picker and 3 | 0x200 gives 0x203 for the camera.
        return 3;
    }

    @Override
    public int indexOfPicture(Entry picture) {
        int idx = -1;
        if (equipment!=null) {
            if (equipment.entries!=null) {
                idx = equipment.entries.indexOf(picture);
            }
        }
        return idx;
    }

    @Override
    public int pictureCount() {
        int count = 0;
        if (equipment != null) {
            if (equipment.entries != null) {
                count = equipment.entries.size();
            }
        }
        return count;
    }

    @Override
    public Entry getPicture(int position) {
        Entry picture = null;
        if (equipment != null) {
            if (equipment.entries != null) {
                picture = equipment.entries.get(position);
            }
        }
        return picture;
    }

    @Override
    public int prefPictureIndex() {
        int idx = -1;
        if (equipment!=null) {
            if (equipment.entries!=null) {
                Entry prefPic = equipment.detail;
                idx = equipment.entries.indexOf(prefPic);
            }
        }
        return idx;
    }

    @Override
    public Entry getPrefPicture() {
        // Unlike the lookups above, this getter and the next three members read equipment without
        // a null check, so they require an item to be set.
        return equipment.detail;
    }

    @Override
    public void setPrefPicture(Entry thumbnail) {
        equipment.detail = thumbnail;
    }

    @Override
    public String getNotes() {
        // The notes card text is stored in equipment.title; applyField writes it under the notes
        // caption, and isNotesEmpty decides from it whether rebuildRows adds a notes card.
        return equipment.title;
    }

    @Override
    public boolean isNotesEmpty() {
        if (equipment != null) {
            if ((equipment.title != null) && (!equipment.title.equals(""))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View.OnClickListener getPickerListener() {
        return pickerListener;
    }

    @Override
    public void notifyRowChanged(int row) {
        // Any exception from the refresh is ignored, so a failed notification does not interrupt
        // the edit that triggered it.
        try {
            notifyItemChanged(row);
        } catch (Exception exc) {
        }
    }


    /**
     * Number of rows before the first child row in the set layout; set by rebuildRows and read by
     * bindItemRow.
     */
    public int itemOffset = 0;

    /**
     * Removes a picture and returns its position, shifted by firstPictureRow() when that is
     * positive so it points at the adapter row. If the removed picture was the preferred one, the
     * preferred picture becomes the previous entry, or null when it was the first. The removed
     * picture is moved into equipment.items, which is created the first time it is needed.
     */
    @Override
    public int removePicture(Entry picture) {
        int idx = -1;
        if (equipment!=null) {
            if (equipment.entries!=null) {
                idx = equipment.entries.indexOf(picture);
                if (picture == equipment.detail) {
                    if (idx > 0) {
                        equipment.detail = equipment.entries.get(idx-1);
                    } else {
                        equipment.detail = null;
                    }
                }
                int rowOffset = firstPictureRow();
                if (rowOffset > 0) {
                    idx = idx + rowOffset;
                }

                equipment.entries.remove(picture);
                if (equipment.items == null) equipment.items = new Vector<Entry>();
                equipment.items.add(picture);
            }
        }
        return idx;
    }

    @Override
    public int getStatus(int aspect) {
        // Returns the month stored for the date slot in the low 4 bits; 0x11, for example, reads
        // slot 1.
        return equipment.expiryDates[aspect & 0xf];
    }

    @Override
    public void setMode(int aspect) {
        // Bits 4 to 7 give the adapter row to refresh: 16 gives row 1, the detail card in every
        // layout set, which is why the date code calls setMode(16) after changing a date.
        final int row = ((aspect & 0xf0) >> 4);
        try {
            notifyItemChanged(row);
        } catch (Exception exc) {
        }
    }

    @Override
    public int getValueAt(int row) {
        // Day of the slot in the low 4 bits; an unset day (0) is reported as 1 so the dialog
        // starts on a valid day.
        int val = equipment.serviceDates[row & 0xf];
        if (val == 0) {
            return 1;
        } else {
            return val;
        }
    }

    @Override
    public int getTempAt(int row) {
        // Year of the slot; an unset year (0) falls back to the current local year.
        int temp = equipment.purchaseDates[row & 0xf];
        if (temp == 0) {
            return TimeUtil.splitTimestamp(TimeUtil.currentLocalTimestamp()).year;
        } else {
            return temp;
        }
    }

    /**
     * Stores the date picked for the slot in the low 4 bits of the code. Slot 1 is the last
     * revision, so changing it also recomputes the due date in slot 2 and refreshes the detail
     * card at row 1.
     */
    @Override
    public void onEvent(int row, int year, int month, int day) {
        final int id = row & 0xf;

        equipment.setValues(id, year, month, day);
        if (id==1) {
            recalcRevisionDue();
            setMode(16);
        }
    }

    /**
     * Sets slot 2 to slot 1 plus count months, with months 0-based (0 to 11) and the day kept
     * unchanged. For example, month 10 of year Y with count 14: 10 + 2 = 12 carries to month 0 of
     * Y+1, and adding 14 / 12 = 1 gives month 0 of Y+2. Without an interval or a last-revision
     * year, slot 2 is cleared.
     */
    public final void recalcRevisionDue()
    {
        if ((equipment.count>0) && (equipment.purchaseDates[1]>0)) {
            // start from the last revision date
            equipment.setValues(2, equipment.purchaseDates[1], equipment.expiryDates[1], equipment.serviceDates[1]);
            // add the interval months
            equipment.expiryDates[2] += equipment.count%12;
            if (equipment.expiryDates[2] >= 12) {
                // carry into the next year
                equipment.expiryDates[2] %= 12;
                equipment.purchaseDates[2]++;
            }
            // add the interval years
            equipment.purchaseDates[2] += equipment.count/12;
        } else {
            // reset due date
            equipment.purchaseDates[2] = 0;
            equipment.expiryDates[2] = 0;
            equipment.serviceDates[2] = 0;
        }
        // Reformats the display text for slot 2, whichever branch ran, so that serviceTexts[2]
        // matches the new numbers.
        equipment.updateTankText(2);
    }

    // Field input handling

    @Override
    public int applyField(View child, String caption, String text, int row) {
        // Runs the text through every apply method in turn. Captions are matched by prefix, and
        // each method changes state only when its own field changes. State is 0 for no change, 1
        // for a changed field, and 10 for a changed name or category. The (state>1)?state:x
        // pattern keeps the larger of the current state and the new value, so 10 is never lowered
        // back to 1.
        int state;
        if (caption.startsWith("notes")) {
            // Unlike the other fields, notes take the caption's state directly, so the chain
            // starts at 1 or 0.
            if ((equipment.title == null) || (!text.equals(equipment.title))) {
                equipment.title = text;
                state = 1;
            } else {
                state = 0;
            }
        } else {
            state = 0;
        }
        state = applyNameField(caption, text, state);
        state = applyCategoryField(caption, text, state);
        state = applyEquipmentField(caption, text, state, row);
        state = applyPressureField(caption, text, state, row);
        return applyDescriptionField(child, caption, text, state);
    }

    public final int applyNameField(String caption, String text, int state) {
        if (caption.startsWith("setName")) {
            if ((equipment.displayName == null) || (!equipment.displayName.equals(text))) {
                equipment.displayName = text;
                // Captions are matched by prefix; both setName and equipmentName write
                // equipment.displayName.
                state = (state>1)?state:10;
            }
        }
        return state;
    }

    public final int applyEquipmentField(String caption, String text, int state, int row) {
        if (caption.startsWith("equipmentSerial")) {
            if ((equipment.code == null) || (!equipment.code.equals(text))) {
                equipment.code = text;
                state = (state>1)?state:1;
            }
        } else if (caption.startsWith("shop")) {
            if ((equipment.manufacturer == null) || (!equipment.manufacturer.equals(text))) {
                equipment.manufacturer = text;
                state = (state>1)?state:1;
            }
        } else if (caption.startsWith("price")) {
            if ((equipment.model == null) || (!equipment.model.equals(text))) {
                equipment.model = text;
                state = (state>1)?state:1;
            }
        } else if (caption.startsWith("weight")) {
            // Compared exactly as floats, so any parsed difference counts as a change and
            // refreshes the row.
            float val = Units.parseWeight(text);
            if (val != equipment.weight) {
                equipment.weight = val;
                state = (state>1)?state:1;
                notifyRowChanged(row);
            }
        } else if (caption.startsWith("revisionInterval")) {
            // The interval is in months, as recalcRevisionDue shows. A change recomputes the due
            // date and refreshes the detail card through setMode(16).
            final int val = Units.parseIntLoose(text);
            if (val != equipment.count) {
                equipment.count = val;
                state = (state>1)?state:1;
                notifyRowChanged(row);
                recalcRevisionDue();
                setMode(16);
            }
        }
        return state;
    }

    public final int applyPressureField(String caption, String text, int state, int row) {
        // These captions carry numeric prefixes and are matched exactly as written, prefix
        // included.
        if (caption.startsWith("04workingPressure")) {
            float val = Units.parsePressure(text);
            // Pressure uses nearlyEqual instead of exact equality, so a parsed value that differs
            // only slightly from the stored one does not count as an edit.
            if (!nearlyEqual(val, equipment.getPressure())) {
                equipment.setPressure(val, true);
                state = (state>1)?state:1;
                notifyRowChanged(row);
            }
        } else if (caption.startsWith("-1tankSize")) {
            // The volume text is parsed against the current working pressure, so the stored volume
            // depends on the pressure at the time of the edit.
            float val = Units.parseVolume(text, equipment.getPressure());
            if (val != equipment.volume) {
                equipment.volume = val;
                state = (state>1)?state:1;
                notifyRowChanged(row);
            }
        }
        return state;
    }

    public final int applyCategoryField(String caption, String text, int state) {
        if (caption.startsWith("equipmentCategory")) {
            if ((equipment.type == null) || (!equipment.type.equals(text))) {
                equipment.type = text;
                state = (state>1)?state:10;
            }
        }
        if (caption.startsWith("equipmentName")) {
            if ((equipment.displayName == null) || (!equipment.displayName.equals(text))) {
                equipment.displayName = text;
                state = (state>1)?state:10;
            }
        }
        if (caption.startsWith("equipmentManufacturer")) {
            if ((equipment.notes == null) || (!equipment.notes.equals(text))) {
                equipment.notes = text;
                state = (state>1)?state:1;
            }
        }
        if (caption.startsWith("equipmentModel")) {
            if ((equipment.comment == null) || (!equipment.comment.equals(text))) {
                equipment.comment = text;
                state = (state>1)?state:1;
            }
        }
        return state;
    }

    @Override
    public int[][] getCardLayouts() {
        return cardLayouts;
    }

    /**
     * Writes the chosen tank type position to the item found in the spinner's tag. A spinner
     * without a tag is ignored.
     */
    public final AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            final EquipmentItem device = (EquipmentItem)parent.getTag();

            if (device != null) {
                device.gasType = pos;
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Shared click handler for every card. An EquipmentItem tag removes that child from the set;
     * any other view must carry a Long tag, whose value selects the action. Tags from 0x10 upward
     * are date-slot codes and fall to the default case.
     */
    public final View.OnClickListener pickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int actCode;

            if (view.getTag() instanceof EquipmentItem) {
                // remove the item from the set
                EquipmentItem proxyItem = (EquipmentItem)view.getTag();
                equipment.children.remove(proxyItem);
                refreshRows();
            } else {
                actCode = (int) ((Long) view.getTag()).longValue();

                switch (actCode) {
                    case -2: // pick picture button clicked
                        DiveCommonActivity.openFilePicker(getDefaultMode() | 0x100, false);
                        break;
                    case -3: // take photo button clicked
                        startPhotoCapture(getDefaultMode() | 0x200);
                        break;
                    case -8: // remove picture button of the set card
                        removePicture(equipment.detail);
                        refreshRows();
                        break;
                    // Builds a popup with one add entry (id -1, group 0) followed by one checkable
                    // entry per visible equipment list label (ids 0 and up, group 1). The checked
                    // entries are added when the add entry is chosen or when the popup closes.
                    case -7: // add item button
                        menu = new PopupMenu(view.getContext(), view);
                        menu.getMenu().add(0, -1, 0, addItemLabel);

                        for(int i=0; i<LogbookState.getInstance().equipmentList.visibleCount(); i++ ) {
                            menu.getMenu().add(1, i, i, LogbookState.getInstance().equipmentList.labelAt(i));
                            menu.getMenu().getItem(menu.getMenu().size() - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            menu.getMenu().getItem(menu.getMenu().size() - 1).setActionView(new View(context));
                        }

                        menu.getMenu().setGroupCheckable(1, true, false);
                        menu.setOnMenuItemClickListener(menuItemListener);
                        menu.setOnDismissListener(menuDismissListener);
                        menu.show();
                        break;
                    case -12: // Calendar Reminder Button
                    {
                        // next revision date, 8:00
                        Calendar purchasetime = Calendar.getInstance();
                        // Calendar months are 0-based like expiryDates, so the stored month is
                        // passed straight through. The event runs from 8:00 to 8:30 on the due
                        // date in slot 2; the seconds and milliseconds of the current time are
                        // left in place.
                        purchasetime.set(equipment.purchaseDates[2], equipment.expiryDates[2], equipment.serviceDates[2], 8, 0);
                        // until 8:30
                        Calendar servicetime = Calendar.getInstance();
                        servicetime.set(equipment.purchaseDates[2], equipment.expiryDates[2], equipment.serviceDates[2], 8, 30);
                        // setup intent
                        String materialName = context.getString(R.string.next_equipment_revision);
                        // The description combines the selected diver's name, manufacturer
                        // (notes), model (comment), serial number (code) and the last revision
                        // date text from slot 1.
                        String header = LogbookState.getInstance().selectedDiver.name + "'s " + formatOrBlank(equipment.notes) + " " + formatOrBlank(equipment.comment) + ", S/N " + formatOrBlank(equipment.code) + "\n" + context.getString(R.string.last_equipment_revision) + ": " + equipment.serviceTexts[1];
                        Intent intent = new Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, purchasetime.getTimeInMillis())
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, servicetime.getTimeInMillis())
                                .putExtra(CalendarContract.Events.TITLE, materialName)
                                .putExtra(CalendarContract.Events.DESCRIPTION, header)
                                .putExtra(CalendarContract.Events.EVENT_LOCATION, formatOrBlank(equipment.manufacturer))
                                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                        context.startActivity(intent);
                    }
                    break;
                    default: // date fields
                        // Focus is cleared from the card three parent levels up, and the keyboard
                        // is hidden, before the dialog opens, so that no text field is left being
                        // edited under it.
                        clearFocusIn((ViewGroup) view.getParent().getParent().getParent());
                        ScreenNavigator.getInstance().hideKeyboard();
                        // The action code (0x10 plus the slot) is passed to the dialog and comes
                        // back to onEvent together with the picked date.
                        DateDialogFragment myDateDialog = DateDialogFragment.newInstance(actCode);
                        myDateDialog.setListener(EquipmentAdapter.this);
                        myDateDialog.show(((DiveCommonActivity) context).getSupportFragmentManager(), "DatePickerFragment");
                        break;
                }
            }
        }
    };

    public final PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem aItem) {
            // Tapping a list entry only toggles its check mark; only the add entry (id -1) adds
            // the checked entries at once.
            if (aItem.getItemId() >= 0) {
                aItem.setChecked(!aItem.isChecked());
                return false;
            }
            addSelectedItems(menu);
            return true;
        }

    };

    /**
     * Closing the popup also adds whatever is still checked. Because addSelectedItems clears each
     * check after adding it, a dismiss that follows the add entry finds nothing checked and adds
     * nothing twice.
     */
    public final PopupMenu.OnDismissListener menuDismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
            addSelectedItems(menu);
        }
    };

    /** Adds the checked menu entries as items of the set. */
    public final void addSelectedItems(PopupMenu popup) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getItemId() >= 0 && item.isChecked()) {
                // Menu ids count visible entries only, so the first-set size is added to reach the
                // item in the equipment list; for example, with firstSetSize 3, id 0 maps to
                // getAt(3).
                int index = item.getItemId() + LogbookState.getInstance().equipmentList.firstSetSize();
                equipment.children.add(LogbookState.getInstance().equipmentList.getAt(index));
                item.setChecked(false);
            }
        }
        refreshRows();
    }

    public final AdapterView.OnItemSelectedListener manufacturerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

            // Stores the manufacturer name in equipment.notes. The model list is rebuilt and reset
            // to its first model only when the position actually changes, so re-selecting the same
            // manufacturer keeps the model.
            equipment.notes = LogbookState.getInstance().cache.getModelName(pos);
            if (manufacturerIndex != pos) {
                tankTypeAdapter = new SampleAdapter(v.getContext(), R.layout.dc_spinner_text, pos);
                modelSpinner.setAdapter(tankTypeAdapter);
                modelSpinner.setSelection(0,  true);
                modelSpinner.setOnItemSelectedListener(modelListener);
            }
            manufacturerIndex = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}

    };
    public final AdapterView.OnItemSelectedListener modelListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

            // Reads the model name using the manufacturer position this listener shares with
            // manufacturerListener and bindComputerRow.
            equipment.comment = LogbookState.getInstance().cache.getModelNameAt(manufacturerIndex, pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}

    };
    /**
     * Manufacturer position that tankTypeAdapter was built for; it is compared on each bind and
     * selection to decide whether the model list must be replaced.
     */
    public int manufacturerIndex = 0;

    /**
     * Returns the position of an exact name match, or 0 when there is none.
     */
    public final int indexOfManufacturer(String manufacturerName) {
        for (int i = 0; i < manufacturerAdapter.getCount(); i++) {
            if (manufacturerAdapter.getItem(i).equals(manufacturerName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns 0 when no model list exists yet or when the name is not in it.
     */
    public final int indexOfModel(String modelName) {
        for (int i=0; (tankTypeAdapter != null) && (i<tankTypeAdapter.getCount()); i++) {
            if (tankTypeAdapter.getItem(i).equals(modelName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds the manufacturer and tank type adapters once per adapter; the model list waits until
     * a computer card is bound.
     */
    public EquipmentAdapter(Context context)
    {
        super(context);
        manufacturerAdapter = new GalmeDexAdapter(context, R.layout.dc_spinner_text);
        hintAdapter = ArrayAdapter.createFromResource(context, R.array.diveinfo_hint_tanktype, R.layout.dc_spinner_text);
    }

}
