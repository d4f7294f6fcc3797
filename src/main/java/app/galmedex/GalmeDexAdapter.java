/*
 * Adapter for a grouped, selectable dive list, binding group header rows and dive rows and turning
 * taps into selection changes or dive display. Taps on a dive avatar or a long press toggle the
 * dive's selection and update a shared selection count. A plain row tap, with nothing selected,
 * makes that dive current and shows it. Group taps push their selection state down to every dive
 * in the group. Binding also reads and advances the shared tutorial step in MainScreenController,
 * so hint bubbles appear once at set rows.
 */
package app.galmedex;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dive.DiveGroup;
import app.dive.GalmeDex;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dive.profile.DiveInfoAdapter;
import app.dialogs.ActionModeManager;
import app.dialogs.DiveGroupViewHolder;
import app.dialogs.DiveViewHolder;
import app.dialogs.MainScreenController;
import app.alvezo.Units;

import app.ui.expandable.EquipmentSet;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import java.util.Formatter;
import java.util.List;

public class GalmeDexAdapter extends SelectableDiveAdapter {

  /**
   * Holder of the row showing the selected dive, recorded during binding so a later row tap in
   * two-pane mode can redraw the old highlight.
   */
  public RecyclerView.ViewHolder currentHolder = null;
  /**
   * Group header holder whose group contains the selected dive; set in onBindGroupViewHolder and
   * compared against the newly computed group position on row taps.
   */
  public RecyclerView.ViewHolder groupHolder = null;
  public Context context;
  public LayoutInflater inflater;
  /**
   * Scratch buffer reused for every bound row; the formatter below writes into it, so both must be
   * used together and cleared between texts.
   */
  public StringBuilder textBuilder;
  public Formatter formatter;
  public int count = 0;

  public GalmeDexAdapter(Context context, List<EquipmentSet> groups, int count) {
    super(groups);
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.count = count;

    textBuilder = new StringBuilder();
    formatter = new Formatter(textBuilder);

    int tapTargetColor = MainScreenController.colorPalette[10];
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    // Restores the tutorial progress so hints already shown are skipped; the step then moves
    // forward as rows bind and animations end.
    MainScreenController.tapTargetStep = sharedPref.getInt("pref_taptarget_main", MainScreenController.stepStart);

  }

  public final View.OnClickListener groupClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View sender) {
      // The tag is the DiveGroup set in onBindGroupViewHolder; its viewHolder field gives the
      // current row position.
      DiveGroup group = (DiveGroup) sender.getTag();
      int pos = group.viewHolder.getAdapterPosition();
      if (pos != RecyclerView.NO_POSITION) {
        group.setSelected(!group.isSelected());
        setItemSelected(pos, group.isSelected());
        // Copies the new group state down to each dive and adjusts the shared selection count per
        // changed dive.
        selectAllInGroup(group);
        if (group.expandable) {
          // Child rows sit directly after the header, so this redraws exactly the group's dive
          // rows to show their new ticks.
          notifyItemRangeChanged(pos + 1, group.getItems().size());
        }
      }
    }
  };

  public void selectAllInGroup(EquipmentSet group) {
    // Visits every dive in the group, even those already in the target state, so
    // updateCurrentSelection still runs for each.
    for (int i = 0; i < group.getItems().size(); ++i) {
      Dive d = (Dive) group.getItems().get(i);
      boolean needsScanForSelection = false;
      needsScanForSelection = (group.isSelected() != d.selected);

      d.selected = group.isSelected();

      // The flag makes the next bind of this row play the selection animation once instead of
      // setting the tick directly.
      if (needsScanForSelection)
        d.uiChanged = 1;
      if (needsScanForSelection) {
        if (d.selected) {
          // The count is checked before it is raised below, so a zero count means this dive is the
          // first selection and becomes current.
          if (ActionModeManager.getInstance().hasSelectedCount(0))
            LogbookState.getInstance().currentDive = d;
          ActionModeManager.getInstance().addSelection(1048576, 1);
        } else {
          ActionModeManager.getInstance().addSelection(1048576, -1);
        }
      }

      updateCurrentSelection(d);
    }
  }

  public final View.OnClickListener diveClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View sender) {
      // Sender is the avatar tick view, whose tag bindDiveHolder set to the dive and its holder.
      DiveHolderPair holderPair = (DiveHolderPair) sender.getTag();
      Dive dive = holderPair.dive;
      dive.selected = !dive.selected;
      dive.uiChanged = 1;

      // As in selectAllInGroup, the zero-count test runs before addSelection, so only the first
      // selected dive becomes current.
      if (dive.selected && ActionModeManager.getInstance().hasSelectedCount(0))
        LogbookState.getInstance().currentDive = dive;

      ActionModeManager.getInstance().addSelection(1048576, dive.selected ? 1 : -1);

      // Runs after the count change so that, on deselection, a remaining selected dive can take
      // over as current.
      updateCurrentSelection(dive);

      setItemSelected(holderPair.holder.getAdapterPosition(), dive.selected);
      // Uses the tick's parent, so callers must pass the tick view and not the whole row.
      setSelectedBackground((ViewGroup) sender.getParent(), dive.selected, 200);
    }
  };

  public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View sender) {
      // Looks up the tick inside the row and forwards it, because diveClickListener reads the
      // tick's tag and parent.
      TextView view = (TextView) sender.findViewById(R.id.dive_avatar_num_tick);
      diveClickListener.onClick(view);
      return true;
    }
  };

  public final View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View sender) {

      // With no selection active a tap opens the dive; once anything is selected, taps toggle
      // selection instead.
      if (!ActionModeManager.getInstance().hasSelection()) {
        DiveHolderPair holderPair = (DiveHolderPair) sender.getTag();
        Dive dive = holderPair.dive;

        ScreenNavigator.getInstance().getScreen().pageController.getBasicData().setCurrent(dive);
        if (ScreenNavigator.getInstance().getScreen().isSinglePane()) {
          // In single-pane mode the dive opens after a 250 ms delay; the runnable rereads the
          // selected dive when it runs rather than using this dive.
          sender.postDelayed(new Runnable() {
            @Override
            public void run() {
              ScreenNavigator.getInstance().showDive(ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getSelectedDive());
            }
          }, 250L);
        } else
          ScreenNavigator.getInstance().showDive(ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getSelectedDive());

        // In two-pane mode the list stays visible, so both the newly selected row and the
        // previously selected row are redrawn to move the highlight.
        if (!ScreenNavigator.getInstance().getScreen().isSinglePane()) {
          // redrawing to update selected colors.
          if (holderPair.holder.getAdapterPosition() != RecyclerView.NO_POSITION)
            notifyItemChanged(holderPair.holder.getAdapterPosition());
          if (currentHolder != null && currentHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
            notifyItemChanged(currentHolder.getAdapterPosition());
          int selectedPosition = computeCurrentPosition();
          if (selectedPosition >= 0 && groupHolder != null) {
            // The group marker is only redrawn when the selected dive's group row differs from the
            // one that last showed it.
            if (selectedPosition != groupHolder.getAdapterPosition()) {
              if (groupHolder.getAdapterPosition() >= 0)
                notifyItemChanged(groupHolder.getAdapterPosition());
              notifyItemChanged(selectedPosition);
            }
          }
        }
      } else {
        TextView view = (TextView) sender.findViewById(R.id.dive_avatar_num_tick);
        diveClickListener.onClick(view);
      }
    }
  };

  // adapter position of the selected dive's group, counting the rows of expanded groups before it
  public final int computeCurrentPosition() {
    // Index of the selected dive within the whole list.
    int pos = ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getIndex();
    // Has no exit condition besides the return, so getGroupFirstIndex must eventually exceed pos.
    // Example: groups starting at 0, 3 and 7, selected index 5, group 0 checked: group 0 adds 3,
    // group 1 starts at 3 and group 2 at 7 > 5, so it returns 1 + 3 = 4.
    for (int groupPos = 0, posShift = 0; ; ++groupPos) {
      GalmeDex galmeDex = ScreenNavigator.getInstance().getScreen().pageController.getBasicData();
      if (galmeDex.getGroupFirstIndex(groupPos + 1) > pos)
        return groupPos + posShift;
      else {
        if (ScreenNavigator.getInstance().getScreen().pageController.getBasicData().isGroupChecked(groupPos))
          posShift += (ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getGroupFirstIndex(groupPos + 1) - ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getGroupFirstIndex(groupPos));
      }
    }
  }

  @Override
  public void onBindGroupViewHolder(final DiveGroupViewHolder holder, final int pos, EquipmentSet group) {
    DiveGroup diveGroup = (DiveGroup) group;
    diveGroup.viewHolder = holder;

    holder.groupLabel.setTextColor(Color.WHITE);
    holder.groupLabel.setText(diveGroup.title);

    // The tick image is only set when no animation is running on it, so a bind during an animation
    // does not cut the animation short.
    if ((holder.avatarTick.getAnimation() == null || !holder.avatarTick.getAnimation().hasStarted() || holder.avatarTick.getAnimation().hasEnded())) {
      if (group.isSelected()) {
        holder.avatarTick.setImageResource(R.drawable.ic_check_nc_darkgreen_24dp);
      } else {
        holder.avatarTick.setImageResource(R.drawable.ic_close_nc_darkred_24dp);
      }
    }

    // check if selected item is in this group.
    boolean isSelectedItemInGroup = group.getItems().contains(ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getSelectedDive());
    // The group marker appears only in two-pane mode and only on the group containing the selected
    // dive.
    holder.diveSelector.setVisibility((ScreenNavigator.getInstance().getScreen().isTwoPane() && isSelectedItemInGroup) ? View.VISIBLE : View.GONE);
    if (isSelectedItemInGroup) {
      groupHolder = holder;
    }

    // Tag lets groupClickListener and updateItemBackground get back to this group from the tick
    // view.
    holder.avatarTick.setTag(group);

    if (pos == 0 && MainScreenController.tapTargetStep == MainScreenController.stepThird) {
      // The step advances before the delayed hint is posted, so rebinding row 0 does not queue the
      // hint a second time.
      MainScreenController.tapTargetStep = MainScreenController.stepFourth;
      holder.expandArrow.postDelayed(new Runnable() {
        @Override
        public void run() {
          showTapTarget(holder.expandArrow, R.drawable.ic_expand_less_white_48dp, R.string.taptarget_expcollist, R.string.taptarget_expcollist_text);
        }
      }, 210);
    }
  }

  @Override
  public void onBindEmptyViewHolder(RecyclerView.ViewHolder holderBase, final int pos) {
    if (count > 0)
      ((TextView)(holderBase.itemView)).setText(count);
    else {
      ((TextView)(holderBase.itemView)).setText("");
    }
  }

  @Override
  public DiveGroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
    View view = inflater.inflate(R.layout.dl_list_group_icon_text_mat, parent, false);
    return new DiveGroupViewHolder(view, groupClickListener);
  }

  @Override
  public void onBindChildViewHolder(final DiveViewHolder holder, final int pos, Object item) {
    bindDiveHolder(holder, pos, item);
  }

  public final void bindDiveHolder(final DiveViewHolder holder, final int pos, Object item) {
    Dive dive = (Dive)item;
    DiveHolderPair holderPair = new DiveHolderPair(dive, holder, MainScreenController.colorPalette[11]);
    // The same pair is tagged on the row and on the tick so both the row and avatar listeners can
    // find the dive.
    holder.itemView.setTag(holderPair);

    // apply selector
    if (dive == ScreenNavigator.getInstance().getScreen().pageController.getBasicData().getSelectedDive()) {
      currentHolder = holder;
      holder.itemSelector.setVisibility(ScreenNavigator.getInstance().getScreen().isTwoPane() ? View.VISIBLE : View.INVISIBLE);
    } else {
      holder.itemSelector.setVisibility(View.INVISIBLE);
    }

    holder.diveRatingStars.setBackgroundResource(DiveInfoAdapter.ratingStarsDrawable(dive.rating));

    // The builder is cleared, filled and read into a view for each text in turn: number, summary,
    // then location.
    textBuilder.setLength(0);
    // A session number of zero gets a plain number; otherwise the number gets a second, smaller
    // line with the session number.
    if (dive.diveNumInSession == 0) {
      textBuilder.append(formatDiveNumber(dive));
      holder.diveNum.setText(textBuilder.toString());
    } else {
      Spannable spannable = buildSessionLabel(dive);
      holder.diveNum.setText(spannable);
    }

    buildDiveSummary(textBuilder, formatter, dive);

    holder.diveInfo.setText(textBuilder.toString());

    buildLocationText(textBuilder, dive);

    holder.firstLine.setText(textBuilder.toString());
    holder.avatarNumTick.setTag(holderPair);

    // Consumes the one-shot flag set by the click handlers, so the animation plays on this bind
    // only.
    if (dive.uiChanged == 1) {
      dive.uiChanged = 0;
      animateSelection(holder, holder.avatarNumTick, dive.selected);
    } else {
      setSelectedVisible(holder, dive.selected);
    }

    // When no picture bitmap is bound, the avatar falls back to an icon chosen from the dive type.
    if (dive == null || !bindBitmap(dive.pictures, dive.prefPic, holder, holder.avatarNumTick))
      holder.avatarNumTick.setBackgroundResource(getDiveIcon(dive));
    setSelectedBackground(holder.layoutTop, dive.selected, 1);

    holder.childSeparator.setVisibility(dive.lastInGroup ? View.GONE : View.VISIBLE);

    // In selection mode every bound dive animates its tick, and reaching the sixth step only moves
    // the tutorial to the seventh; the hint then shows when an animation ends.
    if (isSelectionMode) {
      animateSelection(holder, holder.avatarNumTick, dive.selected);
      if (pos == 1 && MainScreenController.tapTargetStep == MainScreenController.stepSixth) {
        MainScreenController.tapTargetStep = MainScreenController.stepSeventh;
      }
    } else if (pos == 1 && MainScreenController.tapTargetStep == MainScreenController.stepSixth) {
      MainScreenController.tapTargetStep = MainScreenController.stepEighth;
      holder.avatarNumTick.postDelayed(new Runnable() {
        @Override
        public void run() {
          showTapTarget(holder.avatarNumTick, R.drawable.ic_check_white_48dp, R.string.taptarget_selectitems, R.string.taptarget_selectitems_text);
        }
      }, 210);
    }
  }

  @Override
  public DiveViewHolder onCreateChildViewHolder(ViewGroup parent) {
    View view = inflater.inflate(R.layout.dl_list_item_icon_text_v4_mat, parent, false);
    view.setOnClickListener(itemClickListener);
    view.setOnLongClickListener(longClickListener);
    return new DiveViewHolder(view, diveClickListener);
  }

  public boolean isExpanded() {
    return hasExpandedGroup();
  }

  public static int getDiveIcon(Dive dive) {
    // Type 14 gets the freedive icon, type 3 the night icon, and any other value the scuba icon.
    switch (dive.diveType) {
      case 14:
        return R.drawable.ic_freedive_72dp;
      case 3:
        return R.drawable.ic_nightdive_72dp;
      default:
        return R.drawable.ic_scubadive_72dp;
    }
  }

  public final String formatDiveNumber(Dive dive) {
    String diveNum = "";
    // Numbers above 999 drop the hash sign: 1234 gives "1234", 12 gives "#12".
    if (dive.number > 999)
      diveNum = String.format("%d", dive.number);
    else
      diveNum = String.format("#%d", dive.number);
    return diveNum;
  }

  public final Spannable buildSessionLabel(Dive dive) {
    Spannable spannable = new SpannableString(String.format("%s\n%d", formatDiveNumber(dive), dive.diveNumInSession));
    // Char 10 is the newline, so only the session number after it is drawn at 70% size.
    // Example: "#12\n2" spans indices 4 to 5.
    spannable.setSpan(new RelativeSizeSpan(0.7f), spannable.toString().indexOf(10) + 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    return spannable;
  }

  /**
   * The formatter must write into the same builder passed here, or the duration would not land
   * between the other parts.
   */
  public static void buildDiveSummary(StringBuilder stringBuilder, Formatter formatter, Dive dive) {
    stringBuilder.setLength(0);
    stringBuilder.append(dive.getSimpleDate());
    stringBuilder.append("  ");
    stringBuilder.append(dive.getTime());
    stringBuilder.append("  ");

    // Durations under 10 get minutes and seconds: 7.5 gives "7:30min". Longer ones are rounded to
    // whole minutes: 12.6 gives "13min".
    if (dive.duration < 10) {
      formatter.format("%d:%02dmin", (int) dive.duration, (int) (dive.duration * 60) % 60);
    } else {
      formatter.format("%dmin", (int) (dive.duration + 0.5f));
    }
    stringBuilder.append("  ");
    // Depth text is appended last by Units, after two spaces.
    Units.formatDistanceFull(stringBuilder, formatter, dive.maxDepth, true, false);
  }

  public static void buildLocationText(StringBuilder stringBuilder, Dive dive) {
    // Each flag is true when that part is missing, whether the place is null or the field is null
    // or empty.
    boolean site = (dive.cachedPlace == null || dive.cachedPlace.site == null || dive.cachedPlace.site.equals(""));
    boolean country = (dive.cachedPlace == null || dive.cachedPlace.country == null || dive.cachedPlace.country.equals(""));
    boolean region = (dive.cachedPlace == null || dive.cachedPlace.region == null || dive.cachedPlace.region.equals(""));
    boolean waterName = (dive.cachedPlace == null || dive.cachedPlace.waterName == null || dive.cachedPlace.waterName.equals(""));

    // Present parts are joined with ", " in the order site, country, region, water: site "Reef",
    // no country, region "North" gives "Reef, North".
    stringBuilder.setLength(0);
    if (!site)
      stringBuilder.append(dive.cachedPlace.site);
    if (!country) {
      if (stringBuilder.length() > 0)
        stringBuilder.append(", ");
      stringBuilder.append(dive.cachedPlace.country);
    }
    if (!region) {
      if (stringBuilder.length() > 0)
        stringBuilder.append(", ");
      stringBuilder.append(dive.cachedPlace.region);
    }
    if (!waterName) {
      if (stringBuilder.length() > 0)
        stringBuilder.append(", ");
      stringBuilder.append(dive.cachedPlace.waterName);
    }
  }

  @Override
  public void onBitmapReady(Entry thumbnail, Bitmap t, int key, Bitmap bitmap) {
    // The key is used as an adapter position; only a real position triggers a redraw of that row
    // once its bitmap has loaded.
    if (key != RecyclerView.NO_POSITION) {
      notifyItemChanged(key);
    }
  }

  public void updateItemBackground(View view) {
    // The tag says which kind of tick this is: a dive avatar carries a DiveHolderPair, a group
    // header carries its EquipmentSet.
    if (view.getTag() instanceof DiveHolderPair) {
      DiveHolderPair holderPair = (DiveHolderPair) view.getTag();
      Dive dive = holderPair.dive;
      TextView txtItem = (TextView) view;
      // A selected dive shows its selected state; otherwise the picture or type icon is restored.
      if (dive != null && dive.selected) {
        setSelectedVisible((DiveViewHolder) holderPair.holder, true);
      } else {
        if (dive == null || !bindBitmap(dive.pictures, dive.prefPic, holderPair.holder, txtItem))
          txtItem.setBackgroundResource(getDiveIcon(dive));
      }
    } else if (view.getTag() instanceof EquipmentSet) {
      EquipmentSet group = (EquipmentSet) view.getTag();
      ImageView imgItem = (ImageView) view;
      if (group.isSelected()) {
        imgItem.setImageResource(R.drawable.ic_check_nc_darkgreen_24dp);
      } else {
        imgItem.setImageResource(R.drawable.ic_close_nc_darkred_24dp);
      }
    }
  }

  @Override
  public Animator.AnimatorListener createAnimatorListener() {
    return animatorListener;
  }

  public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
      // Any finished tick animation ends selection mode, so later binds stop animating every row.
      isSelectionMode = false;
      View view = (View)((ObjectAnimator) animator).getTarget();
      // Shows the selection hint on the animated view when binding in selection mode left the
      // tutorial at the seventh step.
      if (MainScreenController.tapTargetStep == MainScreenController.stepSeventh) {
        MainScreenController.tapTargetStep = MainScreenController.stepEighth;
        showTapTarget(view, R.drawable.ic_check_white_48dp, R.string.taptarget_selectitems, R.string.taptarget_selectitems_text);
      }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
      // Swaps the tick's image on each repeat, so a repeating flip animation shows the new state
      // partway through.
      View view2 = (View) ((ObjectAnimator) animator).getTarget();
      updateItemBackground(view2);
    }
  };

  // when the current dive gets deselected, the first selected dive of the active list becomes current
  public final void updateCurrentSelection(Dive dive) {
    // Only acts when this dive was just deselected, other dives remain selected, and it was the
    // current dive; the first selected dive of the active list replaces it.
    if (!dive.selected && !ActionModeManager.getInstance().hasSelectedCount(0) && LogbookState.getInstance().currentDive == dive) {
      for (int i = 0; i < LogbookState.getInstance().getActiveGalmeDex().getDiveCount(); ++i) {
        Dive d = LogbookState.getInstance().getActiveGalmeDex().getDive(i);
        if (d.selected) {
          LogbookState.getInstance().currentDive = d;
          break;
        }
      }
    }
  }

  public void showTapTarget(View target, int icon, int title, int desc) {
    // Skips the hint when no screen is attached, since the delayed runnables may fire after the
    // screen is gone.
    if (ScreenNavigator.getInstance().getScreen() != null)
      ScreenNavigator.getInstance().getScreen().showTapTarget(target, icon, title, desc);
  }
}
