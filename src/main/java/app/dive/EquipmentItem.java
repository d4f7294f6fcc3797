/*
 * Models one piece of diving equipment, or a set of pieces, with text fields, measured values,
 * three dated slots, optional child items and optional entries. Localized labels are cached in
 * static fields when the first instance is built, so AppSettings.appContext must be ready before
 * any instance is made. copyFrom and the copy constructor copy children and entries deeply, and
 * equalsContent compares the stored data field by field. compareTo orders items for lists, with
 * sets first. markDirty raises the dirty flag, and consumeDirty reads it and clears it in one
 * call.
 */
package app.dive;

import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import app.alvezo.Units;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;
import com.google.firebase.appindexing.builders.IndexableBuilder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Vector;

public class EquipmentItem implements Comparable<EquipmentItem> {
	public String title;
	public ArrayList<EquipmentItem> children;
	public int typeCode;
	public String type;
	public boolean selected;
	public boolean locked=false;
	public boolean expanded=false;
	public int level=0;
	public String displayName;
	public String manufacturer;
	public String model;
	public String notes;
	public String comment;
	public int count;
	public float weight;
	public float volume;
	public float pressure;
	public int gasType;
	/**
	 * Index i of purchaseDates, expiryDates and serviceDates together holds one date for slot i:
	 * year, zero-based month and day, in the way initDates fills them and updateTankText reads
	 * them. serviceTexts[i] holds that date formatted.
	 */
	public int[] purchaseDates = {0,0,0};
	public int[] expiryDates = {0,0,0};
	public int[] serviceDates = {0,0,0};
	public String[] serviceTexts = {"","",""};
	public Vector<Entry> entries=null;
	public Vector<Entry> items=null;
	public Entry detail = null;
	public String code;
	public int flags;
	/**
	 * Scratch buffer that getCountText and getWeightText reuse when they format.
	 */
	public StringBuilder buffer = new StringBuilder();
	/**
	 * setTypeSet stores this value in type to mark a set, in place of a localized type label.
	 */
	public static String SET_MARKER = "---SET";
	public boolean dirty;
	public long serverId;
	public long parentId;
	public String remark;
	// One-shot flag set when the list tick is toggled; the next bind animates the tick once.
	public int tickChanged;
	/** Bluetooth address of the dive computer this item stands for ("" = none chosen). */
	public String deviceAddress = "";

	/**
	 * Type labels are loaded first so that later setType calls find them filled. A null diver
	 * leaves parentId at 0, and with init false every date slot stays 0.
	 */
	public EquipmentItem(DiveRecord2 diver, boolean init) {
		loadTypeLabels();

		if (diver!=null) parentId=diver.timestamp;

		if (init) initDates();

		this.type = "";
		this.displayName ="";
		this.notes = "";
		this.comment = "";
		this.remark = "";
		loadLabels();
	}

	public String getUrl() {
		// serverId is formatted in decimal, so an id of 42 gives a URL ending in /equipment/42.
		return String.format("https://www.logbook.example/equipment/%d", serverId);
	}

	public boolean consumeDirty() {
		boolean flag = dirty;
		dirty = false;
		return flag;
	}

	public String getCountText() {
		// A count of zero gives an empty string. Any other value is formatted into the shared
		// buffer.
		return (count == 0) ? "" : Units.formatMonths(buffer, count);
	}

	public String getWeightText() {
		return (weight == 0) ? "" : Units.formatWeightInto(buffer, weight);
	}

	public String getPressureText(StringBuilder sb) {
		// A zero pressure is shown as a fixed default value, not as zero. Unlike the count and
		// weight getters, this one takes its buffer from the caller.
		return Units.formatPressureInto(sb, (pressure == 0) ? 206.844F : pressure);
	}

	public float getPressure() {
		return pressure;
	}

	public final void initDates() {
		// Only slot 0 is set, to the current local date. The loop body does nothing for slots 1
		// and 2, so they keep their values.
		int ts = TimeUtil.currentLocalTimestamp();
		DateTime dt = TimeUtil.splitTimestamp(ts);

		for (int i=0; i<=2; i++) {
			if (i==0) {
				purchaseDates[i] = dt.year;
				// The month is stored zero-based, so dt.month 3 is stored as 2.
				expiryDates[i] = dt.month-1;
				serviceDates[i] = dt.dayOfMonth;
			}
		}
	}

	public final void loadLabels() {
		// Each static label is fetched only while it is null, so later instances reuse the first
		// lookup.
		if (equipmentLabel == null) equipmentLabel = AppSettings.appContext.getString(R.string.equipment);
		if (lastRevisionHint == null) lastRevisionHint = AppSettings.appContext.getString(R.string.diveequipment_hint_lastrevisiondate);
		if (serialHint == null) serialHint = AppSettings.appContext.getString(R.string.diveequipment_hint_serial);
	}

	public boolean isComputer() {
		return typeCode==0x11;
	}

	public boolean isTank() {
		return typeCode==0x0b;
	}

	public void setTypeComputer() {
		// isComputer checks only typeCode, so type and typeCode must be set together, as they are
		// here.
		type = computersLabel;
		typeCode = 0x11;
	}

	public void setTypeSet() {
		// Any existing children list is replaced by an empty one, so calling this on a set drops
		// its children. copyFrom relies on this to start from an empty list.
		expanded=true;
		type = SET_MARKER;
		typeCode = 9;
		children = new ArrayList<EquipmentItem>();
	}

	public void setTypeTank() {
		type = tanksLabel;
		typeCode = 0x0b;
	}

	public void setTypeWeight() {
		type = weightsLabel;
		typeCode = 0x0c;
	}

	public void markDirty() {
		this.dirty = true;
	}

	/**
	 * Loads the localized type labels once.
	 */
	public final void loadTypeLabels() {
		if (computersLabel == null) computersLabel = AppSettings.appContext.getString(R.string.computers);
		if (tanksLabel == null) tanksLabel = AppSettings.appContext.getString(R.string.tanks);
		if (weightsLabel == null) weightsLabel = AppSettings.appContext.getString(R.string.weights);
		if (divesuitsLabel == null) divesuitsLabel = AppSettings.appContext.getString(R.string.divesuits);
	}

	@Override
	public String toString() {
		return (displayName != null) ? this.displayName : "";
	}

	public void setValues(int index, int purchase, int expiry, int service) {
		// index must be 0 to 2. A zero purchase value clears the slot's text and year but leaves
		// its expiry and service values as they were. Otherwise all three values are stored and
		// the text is formatted again.
		if (purchase == 0) {
			serviceTexts[index] = "";
			purchaseDates[index] = 0;
		}
		else {
			purchaseDates[index] = purchase;
			expiryDates[index] = expiry;
			serviceDates[index] = service;
			updateTankText(index);
		}
	}

	public void copyFrom(EquipmentItem item) {
		// A null source leaves this item unchanged. The fields dirty, selected, locked, level,
		// flags, items, tickChanged and deviceAddress are not copied, and detail is shared by
		// reference.
		if (item == null) return;
		this.serverId = item.serverId;
		this.parentId = item.parentId;
		this.expanded = item.expanded;
		this.type = item.type;
		this.displayName = item.displayName;
		this.notes = item.notes;
		this.comment = item.comment;
		this.code = item.code;
		this.manufacturer = item.manufacturer;
		this.model = item.model;
		this.remark = item.remark;
		this.title = item.title;
		this.detail = item.detail;
		this.typeCode = item.typeCode;
		this.count = item.count;
		this.weight = item.weight;
		this.volume = item.volume;
		this.pressure = item.pressure;
		this.gasType = item.gasType;
		for (int i=0; i<=2; i++) {
			this.purchaseDates[i] = item.purchaseDates[i];
			this.expiryDates[i] = item.expiryDates[i];
			this.serviceDates[i] = item.serviceDates[i];
			this.serviceTexts[i] = item.serviceTexts[i];
		}
		if (item.children!=null) {
			// setTypeSet overwrites the type and typeCode just copied with the set marker and code
			// 9, and supplies a fresh list. Each child goes through the copy constructor, so the
			// whole tree is copied deeply.
			this.setTypeSet();
			for (int i=0; i<item.children.size(); i++)
				children.add(new EquipmentItem(item.children.get(i)));
		}
		// Entries are copied one by one into this item's own vector, which is reused if it already
		// exists. A source without entries empties this item's list instead of leaving the old
		// entries in place.
		if (item.entries!=null) {
			if (this.entries==null) this.entries = new Vector<Entry>();
			this.entries.clear();
			for (int i=0; i<item.entries.size(); i++) {
				Entry entry = new Entry();
				entry.copyFrom(item.entries.get(i));
				this.entries.add(entry);
			}
		}
		else if (this.entries!=null) {
			this.entries.clear();
		}
	}

	public boolean equalsContent(EquipmentItem ei) {
		// Only stored data is compared: serviceTexts and the selection and display state are left
		// out, and float values must match exactly.
		if (ei == null) return false;

		if (this.serverId!=ei.serverId) return false;
		if (this.typeCode != ei.typeCode) return false;
		if (this.count != ei.count) return false;
		if (this.weight != ei.weight) return false;
		if (this.volume != ei.volume) return false;
		if (this.pressure != ei.pressure) return false;
		if (this.gasType != ei.gasType) return false;
		if (!(DiveRecord.areStringsEqual(this.type, ei.type))) return false;
		if (!(DiveRecord.areStringsEqual(this.displayName, ei.displayName))) return false;
		if (!(DiveRecord.areStringsEqual(this.notes, ei.notes))) return false;
		if (!(DiveRecord.areStringsEqual(this.comment, ei.comment))) return false;
		if (!(DiveRecord.areStringsEqual(this.code, ei.code))) return false;
		if (!(DiveRecord.areStringsEqual(this.manufacturer, ei.manufacturer))) return false;
		if (!(DiveRecord.areStringsEqual(this.model, ei.model))) return false;
		if (!(DiveRecord.areStringsEqual(this.remark, ei.remark))) return false;
		if (!(DiveRecord.areStringsEqual(this.title, ei.title))) return false;

		for (int i=0; i<=2; i++) {
			if (this.purchaseDates[i] != ei.purchaseDates[i]) return false;
			if (this.expiryDates[i] != ei.expiryDates[i]) return false;
			if (this.serviceDates[i] != ei.serviceDates[i]) return false;
		}
		// Children are compared pairwise in order, and only when both items have a list.
		if (children!=null&&ei.children!=null) {
			if (children.size()!=ei.children.size()) return false;
			for (int i=0; i<children.size(); i++) {
				if (!children.get(i).equalsContent(ei.children.get(i))) return false;
			}
		}
		// A null list and an empty list count as equal. The size check below is reached only when
		// both lists have items, so it never meets a null vector.
		if (hasItems(entries) || hasItems(ei.entries)) {
			if (hasItems(entries) && !hasItems(ei.entries)) return false;
			if (!hasItems(entries) && hasItems(ei.entries)) return false;
			if (entries.size()!=ei.entries.size()) return false;
			for (int i=0; i<entries.size(); i++) {
				if (!entries.get(i).isSameAs(ei.entries.get(i))) return false;
			}
		}
		// Two null details count as equal, and exactly one null counts as different. Otherwise
		// Entry.isSameAs decides.
		if (detail!=null||ei.detail!=null) {
			if (detail==null && ei.detail!=null) return false;
			if (detail!=null && ei.detail==null) return false;
			if (!detail.isSameAs(ei.detail)) return false;
		}
		return true;
	}

	public void updateTankText(int slot) {
		// A zero year marks the slot as empty and gives empty text.
		if (purchaseDates[slot]==0)
			serviceTexts[slot] = "";
		else {
			serviceTexts[slot] = DateFormatter.getInstance().formatDate(purchaseDates[slot], expiryDates[slot], serviceDates[slot]);
		}
	}

	public String getVolumeText(StringBuilder buffer) {
		// Volume is formatted together with the current pressure. A zero volume gives an empty
		// string.
		return (volume == 0f) ? "" : Units.formatVolumeInto(buffer, volume, pressure);
	}

	public void setPressure(float value, boolean adjustVolume) {
		// With adjustVolume, volume is scaled so that volume times pressure stays the same: volume
		// 10 at pressure 200, set to 100, becomes 20. A zero old or new pressure skips the
		// scaling, which avoids a division by zero and a volume forced to 0.
		if (adjustVolume && value != 0f && pressure != 0f)
			volume = volume * pressure / value;

		pressure = value;
	}

	/**
	 * @return true if list is non-empty
	 */
	public final boolean hasItems(Vector<Entry> list) {
		return (list != null) && (list.size()>0);
	}

	@Override
	public int compareTo(EquipmentItem another) {
		// Null type and displayName values on both items are replaced by empty strings in place,
		// so a comparison changes both items. Items with a children list sort before items without
		// one. Otherwise type decides first, then displayName.
		int cmp=0;
		if (collator == null) {
			// The collator is created once and shared by every item, so its locale is the default
			// locale at the first comparison. TERTIARY strength makes differences of case and
			// accents count.
			collator = Collator.getInstance();
			collator.setStrength(Collator.TERTIARY);
		}

		if (type == null) type = "";
		if (another.type == null) another.type= "";
		if (displayName==null) displayName = "";
		if (another.displayName==null) another.displayName= "";

		if (children==null && another.children!=null)
			cmp=1;
		else if (children!=null && another.children==null)
			cmp=-1;
		else {
			cmp = collator.compare(type, another.type);
			if (cmp == 0) cmp = collator.compare(displayName, another.displayName);
		}
		return cmp;
	}

	public static Collator collator = null;

	public static String serialHint;
	public static String tanksLabel;
	public static String weightsLabel;
	public static String divesuitsLabel;
	public static String computersLabel;
	public static String equipmentLabel;
	public static String lastRevisionHint;

	public EquipmentItem(EquipmentItem what) {
		// Unlike the other constructor, this one never initialises dates: all three slots come
		// from the source, or stay 0 when what is null.
		loadTypeLabels();
		copyFrom(what);
		loadLabels();
	}

	public void addSearchKeywords(IndexableBuilder builder) {
		// Fields are added as they are, null ones included, together with three localized labels
		// that loadLabels must already have fetched.
		ArrayList<String> keywords = new ArrayList<String>();
		keywords.add(equipmentLabel);
		keywords.add(title);
		keywords.add(displayName);
		keywords.add(type);
		keywords.add(notes);
		keywords.add(comment);
		keywords.add(manufacturer);
		keywords.add(lastRevisionHint);
		keywords.add(serialHint);
		builder.setKeywords(keywords.toArray(new String[0]));
	}
}
