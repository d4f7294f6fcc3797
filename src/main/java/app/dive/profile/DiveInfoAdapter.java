package app.dive.profile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.alvezo.Units;
import app.dialogs.ChangeCallback;
import app.dialogs.DateDialogFragment;
import app.dialogs.TimePickerFragment;
import app.dive.BitmapCallback;
import app.dive.DiveDataListener;
import app.dive.DiveRecord;
import app.dive.Entry;
import app.dive.LogbookState;
import app.dive.MediaIndex;
import app.dive.ScreenNavigator;
import app.dive.SuggestionCache;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Card list of one info page. The base class is the dive page itself (general data, depth and
 * time, conditions, people, gear, one card per tank, notes and pictures); the diver, site,
 * equipment and profile pages subclass it and replace the cards, the data hooks and the binding.
 * rows holds two ints per adapter row: the layout id (also the view type) at 2r and the row flags
 * at 2r+1.
 * Row flags: 0x1 end of a card group, 0x8 add a photo (camera), 0x10 add a picture (file), 0x20 add
 * a brevet, 0x40 add an equipment item, 0x80 notes empty (edit mode inserts the notes card),
 * 0x200 end of the pictures, 0x4000 tank card, 0x8000 picture card, 0x10000 brevet card. In edit
 * mode updateEditRows inserts the add and notes cards after the rows that carry these markers.
 */
public class DiveInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DiveDataListener, BitmapCallback {

    /**
     * Zero-based card-layout mode shared by every card adapter; mode + 1 is the column count of
     * the page (see nextMode) and the 1-based mode number passed to rebuildRows.
     */
    public static int mode = 0;

    public static final int FLAG_ROW_TYPES = 0x4000 | 0x8000 | 0x10000;

    // dive page cards; -3 is one card per tank, -4 the picture cards
    public static final int[][] diveCardLayouts = {
            {R.layout.diveinfo_card_dive, R.layout.diveinfo_card_depth, R.layout.diveinfo_card_conditions,
                    R.layout.diveinfo_card_people, R.layout.diveinfo_card_gear, -3, R.layout.diveinfo_card_notes, -4},
            {R.layout.diveinfo_card_dive, R.layout.diveinfo_card_depth, R.layout.diveinfo_card_conditions,
                    R.layout.diveinfo_card_people, R.layout.diveinfo_card_gear, -3, R.layout.diveinfo_card_notes,
                    R.layout.diveinfo_separator, -4},
            {R.layout.diveinfo_card_dive, R.layout.diveinfo_card_depth, R.layout.diveinfo_card_conditions,
                    R.layout.diveinfo_card_people, R.layout.diveinfo_card_gear, -3, R.layout.diveinfo_card_notes,
                    R.layout.diveinfo_separator, -4},
            {R.layout.diveinfo_card_dive, R.layout.diveinfo_card_depth, R.layout.diveinfo_card_conditions,
                    R.layout.diveinfo_card_people, R.layout.diveinfo_card_gear, -3, R.layout.diveinfo_card_notes,
                    R.layout.diveinfo_separator, -4}
    };

    public static final int[] starDrawables = {R.drawable.rating_stars_0, R.drawable.rating_stars_1,
            R.drawable.rating_stars_2, R.drawable.rating_stars_3, R.drawable.rating_stars_4, R.drawable.rating_stars_5};

    protected Context context;
    public ArrayList<Integer> rows = new ArrayList<Integer>();
    public boolean editable = false;
    public int pendingUpdate = 0;
    public StringBuilder textBuilder = new StringBuilder();
    public PopupMenu menu;
    public String addItemLabel;
    public int heightThreeLines;
    public int heightFourLines;
    public int editTextBackground;
    public ItemTouchHelper itemTouchHelper;

    /** Field that has the focus; a pending change callback waits for it to lose the focus. */
    public View focusedView = null;
    public ChangeCallback pendingCallback = null;

    public Dive dive = null;
    public ArrayAdapter<CharSequence> waterAdapter;
    public ArrayAdapter<CharSequence> entryAdapter;
    public ArrayAdapter<CharSequence> decoAdapter;
    public ArrayAdapter<CharSequence> tankTypeAdapter;

    /**
     * Collects the children of a card by type, in layout order: images (ImageView and
     * ImageButton), buttons, text fields (EditText), labels (other TextViews), spinners, the first
     * RatingBar, and as extraView the first other plain view. A missing index gives null.
     */
    public static class CardHolder extends RecyclerView.ViewHolder {
        public ArrayList<ImageView> images = new ArrayList<ImageView>();
        public ArrayList<Button> buttons = new ArrayList<Button>();
        public ArrayList<EditText> textFields = new ArrayList<EditText>();
        public ArrayList<TextView> labels = new ArrayList<TextView>();
        public ArrayList<Spinner> spinners = new ArrayList<Spinner>();
        public RatingBar ratingBar;
        public View extraView;

        public CardHolder(View view) {
            super(view);
            collect(view);
        }

        public final void collect(View view) {
            if (view instanceof ImageView)
                images.add((ImageView) view);
            else if (view instanceof Button)
                buttons.add((Button) view);
            else if (view instanceof EditText)
                textFields.add((EditText) view);
            else if (view instanceof TextView)
                labels.add((TextView) view);
            else if (view instanceof Spinner)
                spinners.add((Spinner) view);
            else if (view instanceof RatingBar) {
                if (ratingBar == null) ratingBar = (RatingBar) view;
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                    collect(group.getChildAt(i));
            } else if (extraView == null)
                extraView = view;
        }

        public ImageView getImage(int i) {
            return i < images.size() ? images.get(i) : null;
        }

        public Button getButton(int i) {
            return i < buttons.size() ? buttons.get(i) : null;
        }

        public EditText getTextField(int i) {
            return i < textFields.size() ? textFields.get(i) : null;
        }

        public TextView getLabel(int i) {
            return i < labels.size() ? labels.get(i) : null;
        }

        public Spinner getSpinner(int i) {
            return i < spinners.size() ? spinners.get(i) : null;
        }
    }

    public DiveInfoAdapter(Context context) {
        this.context = context;
        heightThreeLines = (int) context.getResources().getDimension(R.dimen.height_divercard_3lines);
        heightFourLines = (int) context.getResources().getDimension(R.dimen.height_divercard_4lines);
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{android.R.attr.editTextBackground});
        editTextBackground = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();
        addItemLabel = context.getString(R.string.menu_add);
        waterAdapter = ArrayAdapter.createFromResource(context, R.array.diveinfo_hint_water, R.layout.dc_spinner_text);
        entryAdapter = ArrayAdapter.createFromResource(context, R.array.diveinfo_hint_entry, R.layout.dc_spinner_text);
        decoAdapter = ArrayAdapter.createFromResource(context, R.array.diveinfo_hint_deco, R.layout.dc_spinner_text);
        tankTypeAdapter = ArrayAdapter.createFromResource(context, R.array.diveinfo_hint_tanktype, R.layout.dc_spinner_text);
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only picture and brevet cards can be dragged, and only while editing.
                int position = viewHolder.getAdapterPosition();
                if (!editable || position < 0 || 2 * position + 1 >= rows.size()
                        || (rows.get(2 * position + 1) & (0x8000 | 0x10000)) == 0)
                    return 0;
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                if (from.getItemViewType() != to.getItemViewType())
                    return false;
                return moveItems(from, to);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
    }

    // --- text and field helpers ---

    public static String formatOrBlank(String text) {
        return text == null ? "" : text;
    }

    /**
     * Minimum card height, so that cards side by side line up. A single column needs none.
     */
    public int scaledHeight(int height) {
        return mode == 0 ? 0 : height;
    }

    /**
     * An enabled field shows the edit underline; a disabled one reads as plain text. The padding
     * is kept across the background change.
     */
    public void setFieldEnabled(View view, boolean enabled) {
        if (view == null)
            return;
        int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        if (enabled && editTextBackground != 0)
            view.setBackgroundResource(editTextBackground);
        else
            view.setBackground(null);
        view.setPadding(left, top, right, bottom);
    }

    public void setFieldVisible(TextView view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clearing the focus makes the focused field report its text through focusListener.
     */
    public void clearFocusIn(ViewGroup group) {
        if (group == null)
            return;
        View focused = group.findFocus();
        if (focused != null)
            focused.clearFocus();
    }

    public static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) < 0.01f;
    }

    public static int fiveStarsDrawable(int rating) {
        if (rating < 0) rating = 0;
        if (rating > 5) rating = 5;
        return starDrawables[rating];
    }

    public static int ratingStarsDrawable(int rating) {
        return fiveStarsDrawable(rating);
    }

    /**
     * Adapter row of a view inside a card: the card's root is tagged with its holder.
     */
    public int rowOf(View view) {
        View v = view;
        while (v != null) {
            if (v.getTag() instanceof RecyclerView.ViewHolder)
                return ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return -1;
    }

    /**
     * On focus loss a field with a String tag hands its text to applyField. The highest change
     * level reached is kept in pendingUpdate, and a waiting change callback is then told.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                focusedView = view;
                return;
            }
            if (editable && view.getTag() instanceof String && view instanceof TextView) {
                String text = ((TextView) view).getText().toString();
                int result = applyField(view, (String) view.getTag(), text, rowOf(view));
                if (result > pendingUpdate)
                    pendingUpdate = result;
            }
            if (focusedView == view)
                focusedView = null;
            if (pendingCallback != null) {
                ChangeCallback callback = pendingCallback;
                pendingCallback = null;
                callback.onItemChanged(pendingUpdate);
            }
        }
    };

    /**
     * A picture click opens the picture in a viewer app.
     */
    public final View.OnClickListener rowActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view.getTag() instanceof Entry))
                return;
            Entry picture = (Entry) view.getTag();
            if (picture.path == null || picture.path.equals(""))
                return;
            try {
                Uri uri = FileProvider.getUriForFile(context, "com.brilalix.divemateusb.fileprovider", new File(picture.path));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception e) {
                // no viewer app or a file outside the shared folders
            }
        }
    };

    /**
     * Add-card buttons: -2 picks a picture file, -3 opens the smart camera import (its camera apps),
     * -5 the signature pad (SignatureActivity; the activity adds the signature to the dive).
     * The request code carries the page type from getDefaultMode.
     */
    public final View.OnClickListener pickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view.getTag() instanceof Long))
                return;
            int code = (int) ((Long) view.getTag()).longValue();
            if (code == -2)
                DiveCommonActivity.openFilePicker(getDefaultMode() | 0x100, false);
            else if (code == -3)
                new app.dialogs.CameraImportFragment().show(((DiveCommonActivity) AppSettings.mainActivity).getSupportFragmentManager(), "CameraImportFragment");
            else if (code == -5)
                AppSettings.mainActivity.startActivityForResult(new Intent(context, com.brilalix.divemateusb.SignatureActivity.class), 39233);
        }
    };

    /**
     * Picture card controls: -8 removes the picture, -10 makes it the preferred one. The picture
     * is the tag of image 0 of the same card.
     */
    public final View.OnClickListener pictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int row = rowOf(view);
            Entry picture = row >= 0 ? getPicture(row - firstPictureRow()) : null;
            if (picture == null || !(view.getTag() instanceof Integer))
                return;
            int code = (Integer) view.getTag();
            if (code == -8) {
                removePicture(picture);
                if (pendingUpdate < 1) pendingUpdate = 1;
                refreshRows();
            } else if (code == -10) {
                setPrefPicture(picture);
                if (pendingUpdate < 1) pendingUpdate = 1;
                notifyDataSetChanged();
            }
        }
    };

    public View.OnClickListener getPickerListener() {
        return pickerListener;
    }

    /**
     * Starts the camera for a result with requestCode. The activity stores the returned picture
     * (DiveCommonActivity.onMediaResult).
     */
    public void startPhotoCapture(int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            AppSettings.mainActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // no camera app
        }
    }

    // --- rows ---

    public void addRow(int layout, int flags) {
        rows.add(layout);
        rows.add(flags);
    }

    /**
     * Inserts a row after the row that carries flag and moves the flag onto the new row, so the
     * add card stays behind the last card of its group.
     */
    public void insertRowAfterFlag(int flag, int newFlags, int layout) {
        for (int r = 0; r < rows.size() / 2; r++) {
            int flags = rows.get(2 * r + 1);
            int type = rows.get(2 * r);
            if ((flags & flag) != 0 && type != R.layout.diveinfo_card_add && type != R.layout.diveequipment_card_additem) {
                rows.set(2 * r + 1, flags & ~flag);
                rows.add(2 * r + 2, layout);
                rows.add(2 * r + 3, newFlags | flag);
                try {
                    notifyItemChanged(r);
                    notifyItemInserted(r + 1);
                } catch (Exception e) {
                    notifyDataSetChanged();
                }
                return;
            }
        }
    }

    /**
     * The markers of the removed row pass to the row before it.
     */
    public void removeRow(int row) {
        if (row < 0 || 2 * row + 1 >= rows.size())
            return;
        int markers = rows.get(2 * row + 1) & ~FLAG_ROW_TYPES;
        rows.remove(2 * row + 1);
        rows.remove(2 * row);
        if (row > 0 && markers != 0)
            rows.set(2 * row - 1, rows.get(2 * row - 1) | markers);
        try {
            notifyItemRemoved(row);
            if (row > 0) notifyItemChanged(row - 1);
        } catch (Exception e) {
            notifyDataSetChanged();
        }
    }

    public void refreshRows() {
        rebuildRows(mode + 1);
    }

    /**
     * Edit mode: the notes card comes back after a row marked 0x80, and the add cards follow the
     * rows marked for them.
     */
    public void updateEditRows() {
        for (int r = 0; r < rows.size() / 2; r++) {
            int type = rows.get(2 * r);
            int flags = rows.get(2 * r + 1);
            if (type == R.layout.diveinfo_card_add || type == R.layout.diveequipment_card_additem)
                continue;
            int insertAt = r + 1;
            if ((flags & 0x80) != 0) {
                rows.add(2 * insertAt, R.layout.diveinfo_card_notes);
                rows.add(2 * insertAt + 1, 0);
                insertAt++;
            }
            // brevets and pictures get one add card each
            if ((flags & 0x20) != 0) {
                rows.add(2 * insertAt, R.layout.diveinfo_card_add);
                rows.add(2 * insertAt + 1, 0x20);
                insertAt++;
            }
            if ((flags & (0x8 | 0x10)) != 0) {
                rows.add(2 * insertAt, R.layout.diveinfo_card_add);
                rows.add(2 * insertAt + 1, flags & (0x8 | 0x10 | 0x200));
                insertAt++;
            }
            if ((flags & 0x40) != 0) {
                rows.add(2 * insertAt, R.layout.diveequipment_card_additem);
                rows.add(2 * insertAt + 1, 0x40);
                insertAt++;
            }
            r = insertAt - 1;
        }
        notifyDataSetChanged();
    }

    public final int firstRowWithFlag(int flag) {
        for (int r = 0; r < rows.size() / 2; r++)
            if ((rows.get(2 * r + 1) & flag) != 0)
                return r;
        return -1;
    }

    public int firstPictureRow() {
        return firstRowWithFlag(0x8000);
    }

    public int lastPictureRow() {
        for (int r = rows.size() / 2 - 1; r >= 0; r--)
            if ((rows.get(2 * r + 1) & 0x8000) != 0)
                return r;
        return -1;
    }

    public int indexOfPictureRow(Entry picture) {
        int index = indexOfPicture(picture);
        int first = firstPictureRow();
        return (index < 0 || first < 0) ? -1 : first + index;
    }

    public void notifyRowChanged(int row) {
        try {
            notifyItemChanged(row);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the rows for a 1-based mode from getCardLayouts. Notes leave a 0x80 marker when
     * empty; pictures mark their last card (or the card before them) for the add card.
     */
    public void rebuildRows(int layoutNumber) {
        mode = Math.max(0, Math.min(layoutNumber - 1, getCardLayouts().length - 1));
        try {
            notifyItemRangeRemoved(0, rows.size() / 2);
        } catch (Exception e) {
        }
        rows.clear();
        int[] layouts = getCardLayouts()[mode];
        for (int j = 0; j < layouts.length; j++) {
            int layout = layouts[j];
            if (layout == -4) {
                for (int k = 0; k < pictureCount(); k++)
                    addRow(R.layout.diveinfo_card_imagetext, 0x8000);
                if (rows.size() > 0) {
                    int flags = rows.remove(rows.size() - 1);
                    rows.add(flags | 1 | 0x200 | 8 | 0x10);
                }
            } else if (layout == -3) {
                for (int k = 0; dive != null && dive.tanks != null && k < dive.tanks.size(); k++)
                    addRow(R.layout.diveinfo_card_tank, 0x4000);
            } else if (layout == R.layout.diveinfo_card_notes && rows.size() > 0) {
                int flags = rows.remove(rows.size() - 1);
                if (!isNotesEmpty()) {
                    rows.add(flags | 1);
                    addRow(layout, 0);
                } else {
                    rows.add(flags | 1 | 0x80);
                }
            } else {
                addRow(layout, 0);
            }
        }
        if (editable)
            updateEditRows();
        else
            notifyDataSetChanged();
    }

    // --- RecyclerView.Adapter ---

    @Override
    public int getItemCount() {
        return rows.size() / 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(2 * position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        viewHolder.itemView.setTag(viewHolder);
        if (dive == null)
            return;
        CardHolder holder = (CardHolder) viewHolder;
        switch (holder.getItemViewType()) {
            case R.layout.diveinfo_card_add:
                bindAddButton(holder, position);
                break;
            case R.layout.diveinfo_card_imagetext:
                bindPictureRow(holder, position);
                break;
            case R.layout.diveinfo_card_notes:
                bindNotesRow(holder);
                break;
            case R.layout.diveinfo_card_dive:
                bindDiveCard(holder);
                break;
            case R.layout.diveinfo_card_depth:
                bindDepthCard(holder);
                break;
            case R.layout.diveinfo_card_conditions:
                bindConditionsCard(holder);
                break;
            case R.layout.diveinfo_card_people:
                bindPeopleCard(holder);
                break;
            case R.layout.diveinfo_card_gear:
                bindGearCard(holder);
                break;
            case R.layout.diveinfo_card_tank:
                bindTankCard(holder, position);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBitmapReady(Entry picture, Bitmap bitmap, int tag, Bitmap fallback) {
        // A tag of -1 belongs to no row.
        if (tag != -1)
            notifyRowChanged(tag);
    }

    // --- common cards ---

    /**
     * Add card: a picture group gets "pick a picture" (button 0) and "take a photo" (button 1), on
     * the dive page also "signature" (button 2).
     */
    public void bindAddButton(CardHolder holder, int position) {
        int flags = rows.get(2 * position + 1);
        Button pick = holder.getButton(0);
        Button photo = holder.getButton(1);
        if (pick != null) {
            pick.setVisibility((flags & 0x10) != 0 ? View.VISIBLE : View.GONE);
            pick.setText(R.string.menu_add);
            pick.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_white_48dp, 0, 0, 0);
            pick.setTag(-2L);
            pick.setOnClickListener(getPickerListener());
        }
        if (photo != null) {
            photo.setVisibility((flags & 0x8) != 0 ? View.VISIBLE : View.GONE);
            photo.setText(R.string.smart_camera_import);
            photo.setTag(-3L);
            photo.setOnClickListener(getPickerListener());
        }
        Button sign = holder.getButton(2);
        if (sign != null) {
            // only the dive page takes signatures (Dive.signatures)
            sign.setVisibility(dive != null && (flags & 0x10) != 0 ? View.VISIBLE : View.GONE);
            sign.setText(R.string.menu_signature);
            sign.setTag(-5L);
            sign.setOnClickListener(getPickerListener());
        }
    }

    /**
     * Add-item card of an equipment set: button 0 (tag -7) opens the item menu of the picker
     * listener.
     */
    public void bindAddEquipment(CardHolder holder, int position) {
        Button add = holder.getButton(0);
        if (add != null) {
            add.setText(addItemLabel);
            add.setVisibility(editable ? View.VISIBLE : View.GONE);
            add.setTag(-7L);
            add.setOnClickListener(getPickerListener());
        }
    }

    /**
     * Picture card: image 0 the picture, image 1 the preferred mark, image 2 the drag handle,
     * field 0 the picture comment, button 0 removes the picture.
     */
    public void bindPictureRow(final CardHolder holder, int position) {
        Entry picture = getPicture(position - firstPictureRow());
        if (picture == null)
            return;
        ImageView image = holder.getImage(0);
        Bitmap bitmap = picture.load(this, false, holder, null);
        if (bitmap != null)
            image.setImageBitmap(bitmap);
        else if (MediaIndex.isPdf(formatOrBlank(picture.path)))
            image.setImageDrawable(ScreenNavigator.getInstance().getScreen().pdfDrawable);
        else
            image.setImageDrawable(ScreenNavigator.getInstance().getScreen().missingImageDrawable);
        image.setTag(picture);
        image.setOnClickListener(rowActionListener);

        ImageView preferred = holder.getImage(1);
        if (preferred != null) {
            preferred.setAlpha(picture == getPrefPicture() ? 1f : 0.3f);
            preferred.setTag(-10);
            preferred.setOnClickListener(editable ? pictureListener : null);
        }
        ImageView handle = holder.getImage(2);
        if (handle != null) {
            handle.setVisibility(editable ? View.VISIBLE : View.GONE);
            handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                        itemTouchHelper.startDrag(holder);
                    return false;
                }
            });
        }
        EditText comment = holder.getTextField(0);
        if (comment != null) {
            comment.setText(formatOrBlank(picture.userComment));
            comment.setFocusable(editable);
            comment.setFocusableInTouchMode(editable);
            comment.setOnFocusChangeListener(focusListener);
            setFieldEnabled(comment, editable);
            setFieldVisible(comment, editable || !formatOrBlank(picture.userComment).equals(""));
        }
        Button remove = holder.getButton(0);
        if (remove != null) {
            remove.setVisibility(editable ? View.VISIBLE : View.GONE);
            remove.setTag(-8);
            remove.setOnClickListener(pictureListener);
        }
    }

    public void bindNotesRow(CardHolder holder) {
        EditText notes = holder.getTextField(0);
        notes.setText(formatOrBlank(getNotes()));
        notes.setFocusable(editable);
        notes.setFocusableInTouchMode(editable);
        notes.setOnFocusChangeListener(focusListener);
        setFieldEnabled(notes, editable);
    }

    /**
     * Picture comment fields (tag "description").
     */
    public int applyDescriptionField(View view, String field, String value, int result) {
        if (field.startsWith("description")) {
            Entry picture = getPicture(rowOf(view) - firstPictureRow());
            if (picture != null && !value.equals(formatOrBlank(picture.userComment))) {
                picture.userComment = value;
                if (result < 1)
                    result = 1;
            }
        }
        return result;
    }

    // --- pager interface ---

    public ItemTouchHelper getItemTouchHelper() {
        return itemTouchHelper;
    }

    /** Column count of the page. */
    public int nextMode() {
        return mode + 1;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean edit) {
        if (edit && !editable)
            pendingUpdate = 0;
        editable = edit;
        refreshRows();
    }

    /**
     * With a field in edit, the callback waits until that field has lost the focus and applied
     * its text; the caller then clears the focus. Otherwise the caller reports at once.
     */
    public boolean acceptSuggestion(ChangeCallback callback) {
        if (focusedView != null && focusedView.hasFocus()) {
            pendingCallback = callback;
            return true;
        }
        return false;
    }

    public int getPendingUpdate() {
        return pendingUpdate;
    }

    /** Tanks or equipment of the dive changed: the tank and gear cards are rebuilt. */
    public void notifyTankEquipmentChanged() {
        if (dive != null)
            refreshRows();
    }

    public void setDive(Dive dive) {
        setDiveAt(dive, 0);
    }

    /**
     * A null dive keeps the current one. A mode of 0 or less rebuilds with the current mode.
     */
    public void setDiveAt(Dive dive, int mode) {
        synchronized (this) {
            if (dive != null)
                this.dive = dive;
            rebuildRows(mode <= 0 ? DiveInfoAdapter.mode + 1 : mode);
        }
    }

    public Dive getDive() {
        return dive;
    }

    public void setSelection(int position) {
        notifyRowChanged(position);
    }

    public int getSectionCount() {
        return getItemCount();
    }

    // --- overridable hooks ---

    public void setMode(int id) {
        // called when a date or time dialog closes
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Moves a dragged picture card onto the position of the other one.
     */
    public boolean moveItems(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        try {
            Entry pic1 = (Entry) ((CardHolder) from).getImage(0).getTag();
            Entry pic2 = (Entry) ((CardHolder) to).getImage(0).getTag();
            swapPictures(pic1, pic2);
            if (pendingUpdate < 1) pendingUpdate = 1;
            if (from.getAdapterPosition() == -1 || to.getAdapterPosition() == -1)
                return true;
            notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public int[][] getCardLayouts() {
        return diveCardLayouts;
    }

    /** Page type in the picker and camera request codes: 1 dive. */
    public int getDefaultMode() {
        return 1;
    }

    public boolean isEditingLocked() {
        return false;
    }

    public String getNotes() {
        return dive != null ? dive.notes : null;
    }

    public boolean isNotesEmpty() {
        return dive == null || dive.notes == null || dive.notes.equals("");
    }

    public Entry getPicture(int i) {
        if (dive == null || dive.pictures == null || i < 0 || i >= dive.pictures.size())
            return null;
        return dive.pictures.get(i);
    }

    public int pictureCount() {
        return dive != null && dive.pictures != null ? dive.pictures.size() : 0;
    }

    public int indexOfPicture(Entry picture) {
        return dive != null && dive.pictures != null ? dive.pictures.indexOf(picture) : -1;
    }

    public int prefPictureIndex() {
        return dive != null && dive.pictures != null ? dive.pictures.indexOf(dive.prefPic) : -1;
    }

    public Entry getPrefPicture() {
        return dive != null ? dive.prefPic : null;
    }

    public void setPrefPicture(Entry picture) {
        dive.prefPic = picture;
    }

    /**
     * Returns the adapter row of the removed picture. The preferred picture passes to the one
     * before it; the removed one is queued for deletion.
     */
    public int removePicture(Entry picture) {
        if (dive == null || dive.pictures == null)
            return -1;
        int index = dive.pictures.indexOf(picture);
        if (picture == dive.prefPic)
            dive.prefPic = index > 0 ? dive.pictures.get(index - 1) : null;
        int row = firstPictureRow();
        if (row > 0)
            index += row;
        dive.pictures.remove(picture);
        if (dive.picturesToDelete == null)
            dive.picturesToDelete = new Vector<Entry>();
        dive.picturesToDelete.add(picture);
        return index;
    }

    /** Moves pic1 to the index of pic2. */
    public void swapPictures(Entry pic1, Entry pic2) {
        int i = dive.pictures.indexOf(pic1);
        int j = dive.pictures.indexOf(pic2);
        if (i >= 0 && j >= 0) {
            dive.pictures.remove(pic1);
            dive.pictures.add(j, pic1);
        }
    }

    // --- DiveDataListener: date (item 0) and time of the dive ---

    @Override
    public void onSample(int item, int hour, int minute) {
        if (dive == null)
            return;
        if (dive.hour != hour || dive.minute != minute) {
            dive.hour = hour;
            dive.minute = minute;
            dive.updateDateTime();
            pendingUpdate = Math.max(pendingUpdate, 10);
        }
    }

    @Override
    public void onEvent(int item, int year, int month, int day) {
        // a cleared date (year 0) keeps the dive's date
        if (dive == null || year == 0)
            return;
        if (dive.year != year || dive.month != month || dive.day != day) {
            dive.year = year;
            dive.month = month;
            dive.day = day;
            dive.updateDateTime();
            pendingUpdate = Math.max(pendingUpdate, 10);
        }
    }

    @Override
    public int getTempAt(int n) {
        return dive != null ? dive.year : 0;
    }

    @Override
    public int getDepthAt(int n) {
        return dive != null ? dive.minute : 0;
    }

    @Override
    public int lookupCode(int id) {
        return dive != null ? dive.hour : 0;
    }

    @Override
    public int getValueAt(int n) {
        return dive != null ? dive.day : 1;
    }

    @Override
    public int getStatus(int n) {
        return dive != null ? dive.month : 0;
    }

    // --- dive cards ---

    /**
     * Date and time fields open their dialogs; the dive is reported back through the
     * DiveDataListener methods above.
     */
    public final View.OnClickListener dateTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!editable || !(view.getTag() instanceof String))
                return;
            ScreenNavigator.getInstance().hideKeyboard();
            if (((String) view.getTag()).startsWith("date")) {
                DateDialogFragment dialog = DateDialogFragment.create(0, false);
                dialog.setListener(DiveInfoAdapter.this);
                dialog.show(((DiveCommonActivity) AppSettings.mainActivity).getSupportFragmentManager(), "DatePickerFragment");
            } else {
                TimePickerFragment dialog = TimePickerFragment.newInstance(0);
                dialog.setListener(DiveInfoAdapter.this);
                dialog.show(((DiveCommonActivity) AppSettings.mainActivity).getSupportFragmentManager(), "TimePickerFragment");
            }
        }
    };

    /**
     * A dive site picked from the site suggestions becomes the dive's place. The default entries
     * (SuggestionCache.defaultSites, ids -4..-1): a new site in the sites editor, the sites list
     * to pick from (mode 513), the dive's site in the editor, and no site. A site saved in the
     * editor while busy is set becomes the dive's (PlacePager.saveCurrent).
     */
    public final AdapterView.OnItemClickListener siteListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getItemAtPosition(position);
            if (dive == null || !(item instanceof Place))
                return;
            Place place = (Place) item;
            if (place.id > 0) {
                dive.setPlace(place);
            } else if (place.id == -4) {
                ScreenNavigator.getInstance().showDeleteMode();
                ScreenNavigator.getInstance().busy = true;
                ScreenNavigator.getInstance().getScreen().getSiteListFragment().onAddDive(0);
                return;
            } else if (place.id == -3) {
                ScreenNavigator.getInstance().showDeleteMode();
                return;
            } else if (place.id == -2) {
                if (dive.cachedPlace != null) {
                    ScreenNavigator.getInstance().showDeleteMode();
                    ScreenNavigator.getInstance().busy = true;
                    LogbookState.getInstance().siteList.setCurrent(dive.cachedPlace);
                    ScreenNavigator.getInstance().showPlace(dive.cachedPlace);
                    ScreenNavigator.getInstance().restoreView();
                }
                return;
            } else {
                dive.cachedPlace = null;
                dive.placeID = 0;
                dive.site = dive.region = dive.country = "";
                if (focusedView instanceof TextView) // the site field, whose drop-down this is
                    ((TextView) focusedView).setText("");
            }
            pendingUpdate = Math.max(pendingUpdate, 10);
            notifyDataSetChanged();
        }
    };

    public final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (dive == null || !(parent.getTag() instanceof String))
                return;
            String field = (String) parent.getTag();
            int old;
            if (field.equals("water")) {
                old = dive.water;
                dive.water = position;
            } else if (field.equals("entry")) {
                old = dive.entry;
                dive.entry = position;
            } else if (field.equals("deco")) {
                old = dive.deco;
                dive.deco = position;
            } else if (field.startsWith("tankType")) {
                TankInfo tank = tankAt(rowOf(parent));
                if (tank == null)
                    return;
                old = tank.gasMixIndex;
                tank.gasMixIndex = position;
            } else
                return;
            if (old != position && pendingUpdate < 1)
                pendingUpdate = 1;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public final void bindField(EditText field, String text, boolean enabled) {
        if (field == null)
            return;
        field.setText(text);
        field.setFocusable(enabled);
        field.setFocusableInTouchMode(enabled);
        field.setOnFocusChangeListener(focusListener);
        setFieldEnabled(field, enabled);
    }

    /**
     * A suggestion field gets the adapter that SuggestionCache keeps for its hint, and the hint
     * as its id (ComboBox widens the drop-down of the location fields by id).
     */
    public final void bindSuggestions(EditText field, int hintId) {
        if (field instanceof AutoCompleteTextView) {
            field.setId(hintId);
            ((AutoCompleteTextView) field).setAdapter(SuggestionCache.getInstance().getAdapterForHint(context, hintId));
        }
    }

    public final void bindSpinner(Spinner spinner, ArrayAdapter<CharSequence> adapter, int value, String field) {
        if (spinner == null)
            return;
        spinner.setTag(field);
        spinner.setAdapter(adapter);
        spinner.setSelection(value >= 0 && value < adapter.getCount() ? value : 0, false);
        spinner.setOnItemSelectedListener(spinnerListener);
        spinner.setEnabled(editable);
    }

    /**
     * Number, date, time, site, region, country, dive type; the rating as stars or, while
     * editing, as a rating bar.
     */
    public void bindDiveCard(CardHolder holder) {
        holder.itemView.setMinimumHeight(scaledHeight(heightFourLines));
        TextView title = holder.getLabel(0);
        if (title != null)
            title.setText(dive.getNumber());
        bindField(holder.getTextField(0), dive.number > 0 ? Integer.toString(dive.number) : "", editable);
        bindField(holder.getTextField(1), dive.getDate(), false);
        bindField(holder.getTextField(2), dive.getTime(), false);
        for (int i = 1; i <= 2; i++) {
            holder.getTextField(i).setOnClickListener(editable ? dateTimeListener : null);
            holder.getTextField(i).setClickable(editable);
        }
        bindField(holder.getTextField(3), formatOrBlank(dive.site), editable);
        bindSuggestions(holder.getTextField(3), R.string.diveinfo_hint_site);
        if (holder.getTextField(3) instanceof AutoCompleteTextView)
            ((AutoCompleteTextView) holder.getTextField(3)).setOnItemClickListener(siteListener);
        bindField(holder.getTextField(4), formatOrBlank(dive.region), editable);
        bindSuggestions(holder.getTextField(4), R.string.diveinfo_hint_archipelago);
        bindField(holder.getTextField(5), formatOrBlank(dive.country), editable);
        bindSuggestions(holder.getTextField(5), R.string.diveinfo_hint_country);
        bindField(holder.getTextField(6), formatOrBlank(LogbookState.getInstance().getDiveTypeName(dive.diveType)), editable);
        bindSuggestions(holder.getTextField(6), R.string.diveinfo_hint_divetype);

        ImageView stars = holder.getImage(0);
        if (stars != null) {
            stars.setImageResource(fiveStarsDrawable(dive.rating));
            stars.setVisibility(editable ? View.GONE : View.VISIBLE);
        }
        if (holder.ratingBar != null) {
            holder.ratingBar.setOnRatingBarChangeListener(null);
            holder.ratingBar.setRating(dive.rating);
            holder.ratingBar.setVisibility(editable ? View.VISIBLE : View.GONE);
            holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // only user changes count, so binding does not mark the dive
                    if (fromUser && dive != null) {
                        dive.rating = (int) rating;
                        pendingUpdate = Math.max(pendingUpdate, 10);
                    }
                }
            });
        }
    }

    /**
     * Duration, maximum and average depth, bottom and surface temperature (editable for dives
     * entered by hand); surface interval, SAC and RMV are computed values.
     */
    public void bindDepthCard(CardHolder holder) {
        holder.itemView.setMinimumHeight(scaledHeight(heightFourLines));
        bindField(holder.getTextField(0), dive.duration == 0 ? "" : dive.getDuration(textBuilder), editable);
        bindField(holder.getTextField(1), dive.maxDepth == 0 ? "" : dive.getMaxDepth(), editable);
        bindField(holder.getTextField(2), dive.avgDepth == 0 ? "" : dive.getAvgDepth(), editable);
        bindField(holder.getTextField(3), dive.getTempBottom(), editable);
        bindField(holder.getTextField(4), dive.getTempSurface(), editable);
        bindField(holder.getTextField(5), dive.getSurfaceInt(textBuilder), false);
        bindField(holder.getTextField(6), dive.getMultiTankSAC(), false);
        bindField(holder.getTextField(7), dive.getMultiTankRMV(), false);
    }

    public void bindConditionsCard(CardHolder holder) {
        holder.itemView.setMinimumHeight(scaledHeight(heightFourLines));
        bindField(holder.getTextField(0), formatOrBlank(dive.visibility), editable);
        bindSuggestions(holder.getTextField(0), R.string.diveinfo_hint_visibility);
        bindField(holder.getTextField(1), formatOrBlank(dive.current), editable);
        bindSuggestions(holder.getTextField(1), R.string.diveinfo_hint_current);
        bindField(holder.getTextField(2), formatOrBlank(dive.weather), editable);
        bindSuggestions(holder.getTextField(2), R.string.diveinfo_hint_weather);
        bindField(holder.getTextField(3), formatOrBlank(dive.waves), editable);
        bindSuggestions(holder.getTextField(3), R.string.diveinfo_hint_waves);
        bindSpinner(holder.getSpinner(0), waterAdapter, dive.water, "water");
        bindSpinner(holder.getSpinner(1), entryAdapter, dive.entry, "entry");
        bindSpinner(holder.getSpinner(2), decoAdapter, dive.deco, "deco");
    }

    public void bindPeopleCard(CardHolder holder) {
        holder.itemView.setMinimumHeight(scaledHeight(heightFourLines));
        bindField(holder.getTextField(0), formatOrBlank(dive.buddy), editable);
        bindSuggestions(holder.getTextField(0), R.string.diveinfo_hint_buddies);
        bindField(holder.getTextField(1), formatOrBlank(dive.diveMaster), editable);
        bindField(holder.getTextField(2), formatOrBlank(dive.shopBase), editable);
        bindField(holder.getTextField(3), formatOrBlank(dive.boat), editable);
    }

    public void bindGearCard(CardHolder holder) {
        holder.itemView.setMinimumHeight(scaledHeight(heightFourLines));
        bindField(holder.getTextField(0), dive.getWeight(), editable);
        bindSuggestions(holder.getTextField(0), R.string.diveinfo_hint_weight);
        bindField(holder.getTextField(1), formatOrBlank(dive.divesuit), editable);
        bindSuggestions(holder.getTextField(1), R.string.diveinfo_hint_divesuit);
        bindField(holder.getTextField(2), formatOrBlank(dive.computer), editable);
        bindField(holder.getTextField(3), formatOrBlank(dive.altitude), editable);
        bindField(holder.getTextField(4), dive.getMaxPPO2(), editable);
    }

    public final TankInfo tankAt(int row) {
        int first = firstRowWithFlag(0x4000);
        int index = row - first;
        if (dive == null || dive.tanks == null || first < 0 || index < 0 || index >= dive.tanks.size())
            return null;
        return dive.tanks.get(index);
    }

    /**
     * Tank card: label 0 the tank name, fields O2, He, start and end pressure, volume and working
     * pressure, spinner 0 the tank type.
     */
    public void bindTankCard(CardHolder holder, int position) {
        TankInfo tank = tankAt(position);
        if (tank == null)
            return;
        TankLabelFormatter label = new TankLabelFormatter(tank);
        if (holder.getLabel(0) != null) {
            textBuilder.setLength(0);
            tank.writeLabel(textBuilder);
            holder.getLabel(0).setText(textBuilder.toString());
        }
        bindField(holder.getTextField(0), label.formatDryPercent(textBuilder), editable);
        bindField(holder.getTextField(1), label.formatWetPercent(textBuilder), editable);
        bindField(holder.getTextField(2), label.formatStartPressure(textBuilder), editable);
        bindField(holder.getTextField(3), label.formatEndPressure(textBuilder), editable);
        bindField(holder.getTextField(4), label.formatVolume(textBuilder), editable);
        bindSuggestions(holder.getTextField(4), R.string.diveinfo_hint_tanksize);
        bindField(holder.getTextField(5), label.formatWorkingPressure(textBuilder), editable);
        bindSpinner(holder.getSpinner(0), tankTypeAdapter, tank.gasMixIndex, "tankType");
    }

    /**
     * Writes one edited dive field back. A value that still reads as the shown text changes
     * nothing, so re-parsing rounded numbers does not alter the dive. Returns 0 for no change, 1
     * for a changed field and 10 for a change that the lists show (number, site, place, type).
     */
    public int applyField(View view, String field, String value, int row) {
        if (dive == null)
            return 0;
        int result = 0;
        if (field.startsWith("notes")) {
            if (!value.equals(formatOrBlank(dive.notes))) {
                dive.notes = value;
                result = 1;
            }
        }
        result = applyDiveField(field, value, result);
        result = applyDepthField(field, value, result);
        result = applyTankField(field, value, result, row);
        return applyDescriptionField(view, field, value, result);
    }

    public final int applyDiveField(String field, String value, int result) {
        int changed = 0;
        if (field.equals("number")) {
            int number = Units.parseIntLoose(value);
            if (number != dive.number) {
                dive.number = number;
                changed = 10;
            }
        } else if (field.equals("site")) {
            if (!DiveRecord.areStringsEqual(dive.site, value)) {
                dive.site = value;
                changed = 10;
            }
        } else if (field.equals("region")) {
            if (!DiveRecord.areStringsEqual(dive.region, value)) {
                dive.region = value;
                changed = 10;
            }
        } else if (field.equals("country")) {
            if (!DiveRecord.areStringsEqual(dive.country, value)) {
                dive.country = value;
                changed = 10;
            }
        } else if (field.equals("diveType")) {
            String[] types = LogbookState.getInstance().diveTypes;
            for (int i = 0; types != null && i < types.length; i++) {
                if (types[i].equalsIgnoreCase(value.trim()) && dive.diveType != i) {
                    dive.diveType = i;
                    changed = 10;
                }
            }
        } else if (field.equals("visibility")) {
            if (!DiveRecord.areStringsEqual(dive.visibility, value)) {
                dive.visibility = value;
                changed = 1;
            }
        } else if (field.equals("current")) {
            if (!DiveRecord.areStringsEqual(dive.current, value)) {
                dive.current = value;
                changed = 1;
            }
        } else if (field.equals("weather")) {
            if (!DiveRecord.areStringsEqual(dive.weather, value)) {
                dive.weather = value;
                changed = 1;
            }
        } else if (field.equals("waves")) {
            if (!DiveRecord.areStringsEqual(dive.waves, value)) {
                dive.waves = value;
                changed = 1;
            }
        } else if (field.equals("buddy")) {
            if (!DiveRecord.areStringsEqual(dive.buddy, value)) {
                dive.buddy = value;
                changed = 1;
            }
        } else if (field.equals("diveMaster")) {
            if (!DiveRecord.areStringsEqual(dive.diveMaster, value)) {
                dive.diveMaster = value;
                changed = 1;
            }
        } else if (field.equals("shopBase")) {
            if (!DiveRecord.areStringsEqual(dive.shopBase, value)) {
                dive.shopBase = value;
                changed = 1;
            }
        } else if (field.equals("boat")) {
            if (!DiveRecord.areStringsEqual(dive.boat, value)) {
                dive.boat = value;
                changed = 1;
            }
        } else if (field.equals("divesuit")) {
            if (!DiveRecord.areStringsEqual(dive.divesuit, value)) {
                dive.divesuit = value;
                changed = 1;
            }
        } else if (field.equals("computer")) {
            if (!DiveRecord.areStringsEqual(dive.computer, value)) {
                dive.computer = value;
                changed = 1;
            }
        } else if (field.equals("altitude")) {
            if (!DiveRecord.areStringsEqual(dive.altitude, value)) {
                dive.altitude = value;
                changed = 1;
            }
        }
        return Math.max(result, changed);
    }

    public final int applyDepthField(String field, String value, int result) {
        int changed = 0;
        if (field.equals("duration")) {
            if (!value.equals(dive.duration == 0 ? "" : dive.getDuration(textBuilder))) {
                dive.duration = Units.parseHoursMinutes(value);
                changed = 10;
            }
        } else if (field.equals("maxDepth")) {
            if (!value.equals(dive.maxDepth == 0 ? "" : dive.getMaxDepth())) {
                dive.maxDepth = Units.parseDepthInUnits(value);
                changed = 10;
            }
        } else if (field.equals("avgDepth")) {
            if (!value.equals(dive.avgDepth == 0 ? "" : dive.getAvgDepth())) {
                dive.avgDepth = Units.parseDepthInUnits(value);
                changed = 1;
            }
        } else if (field.equals("tempBottom")) {
            if (!value.equals(dive.getTempBottom())) {
                dive.tempBottom = Units.parseTemperature(value);
                changed = 1;
            }
        } else if (field.equals("tempSurface")) {
            if (!value.equals(dive.getTempSurface())) {
                dive.tempSurface = Units.parseTemperature(value);
                changed = 1;
            }
        } else if (field.equals("weight")) {
            if (!value.equals(dive.getWeight())) {
                dive.weight = Units.parseWeight(value);
                changed = 1;
            }
        } else if (field.equals("maxPPO2")) {
            if (!value.equals(dive.getMaxPPO2())) {
                dive.maxPPO2 = Units.parseNumber(value);
                changed = 1;
            }
        }
        return Math.max(result, changed);
    }

    public final int applyTankField(String field, String value, int result, int row) {
        if (!field.startsWith("tank"))
            return result;
        TankInfo tank = tankAt(row);
        if (tank == null)
            return result;
        TankLabelFormatter label = new TankLabelFormatter(tank);
        int changed = 0;
        if (field.equals("tankO2")) {
            if (!value.equals(label.formatDryPercent(textBuilder))) {
                tank.oxygenPercent2 = Units.parseNumber(value);
                changed = 1;
            }
        } else if (field.equals("tankHe")) {
            if (!value.equals(label.formatWetPercent(textBuilder))) {
                tank.heliumPercent = Units.parseNumber(value);
                changed = 1;
            }
        } else if (field.equals("tankStart")) {
            if (!value.equals(label.formatStartPressure(textBuilder))) {
                tank.startPressure = Units.parsePressure(value);
                changed = 1;
            }
        } else if (field.equals("tankEnd")) {
            if (!value.equals(label.formatEndPressure(textBuilder))) {
                tank.endPressure = Units.parsePressure(value);
                changed = 1;
            }
        } else if (field.equals("tankSize")) {
            if (!value.equals(label.formatVolume(textBuilder))) {
                tank.volume = Units.parseVolume(value, tank.getWorkingPressure());
                changed = 1;
            }
        } else if (field.equals("tankPressure")) {
            if (!value.equals(label.formatWorkingPressure(textBuilder))) {
                tank.setWorkingPressure(Units.parsePressure(value), true);
                changed = 1;
            }
        }
        if (changed > 0)
            notifyRowChanged(row);
        return Math.max(result, changed);
    }
}
