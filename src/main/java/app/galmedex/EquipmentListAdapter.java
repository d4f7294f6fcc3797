/*
 * Binds an expandable list of equipment sets (group headers) and their equipment items to a
 * RecyclerView through SelectableDiveAdapter's group and child callbacks. A tap on a child avatar
 * toggles the item's selected flag, adjusts the ActionModeManager count and the snackbar, and sets
 * tickChanged so the next bind animates the avatar. A tap on a group tick pushes the group's
 * selection onto its children through updateCheckedState. A row tap outside selection makes the
 * item current and opens it, and in two-pane layout it refreshes old and new highlight rows using
 * the remembered selectedHolder and tickedHolder. Shared state lives in the LogbookState,
 * ActionModeManager and ScreenNavigator singletons.
 */
package app.galmedex;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dive.BitmapCallback;
import app.dive.ExpandableNode;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dialogs.ActionModeManager;
import app.dialogs.DiveGroupViewHolder;
import app.dialogs.DiveViewHolder;
import app.dialogs.MainScreenController;

import app.ui.expandable.EquipmentSet;

import com.brilalix.divemateusb.R;

import java.util.List;

public class EquipmentListAdapter extends SelectableDiveAdapter implements BitmapCallback
{
  /**
   * Built once from the constructor's context and reused for every group and child row.
   */
  public LayoutInflater inflater;

  /**
   * Holder most recently bound for the current equipment item. It can be recycled afterwards, so
   * its adapter position is checked for >= 0 before it is used.
   */
  public RecyclerView.ViewHolder selectedHolder;
  /**
   * Group header holder most recently bound whose set contains the current item. Binding only ever
   * assigns it, so it keeps the last match.
   */
  public RecyclerView.ViewHolder tickedHolder;

  private static final int color201 =  Color.rgb( 140, 140, 255 );

  /**
   * While true, every child bind re-runs animateSelection. The animator listener clears it when an
   * animation ends.
   */
  public boolean animating;

  public EquipmentListAdapter(Context context, List<EquipmentSet> list)
  {
    super( list );
    animating = false;
    selectedHolder = null;
    tickedHolder = null;

    inflater = LayoutInflater.from(context);
  }

  /**
   * One listener is shared by every avatar animator. The content swap happens in
   * onAnimationRepeat, and what is drawn depends on the target view's tag: an ItemTag for a child
   * avatar, or an EquipmentSet for a group tick.
   */
  public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
      // The listener assumes ObjectAnimators whose target is a View.
      View view = (View) (((ObjectAnimator)animation).getTarget());

      if( view.getTag() instanceof ItemTag ) {
        ItemTag itemTag = (ItemTag) view.getTag();
        EquipmentItem equipmentItem = (EquipmentItem) itemTag.item;

        TextView textView = (TextView) view;
        // An unselected item gets its thumbnail back from bindBitmap. When that returns false, it
        // gets a round badge tinted with the stored letter colour and showing its initial. A
        // selected item gets the selected look instead.
        if( equipmentItem == null || !equipmentItem.selected ) {
          if( equipmentItem == null || !bindBitmap(equipmentItem.entries, equipmentItem.detail, itemTag.holder, textView) ) {
            // mutate() lets this one background be tinted without changing the drawable shared
            // with other rows.
            textView.setBackgroundResource(R.drawable._shape_round_color56dp);
            ((GradientDrawable) textView.getBackground().mutate()).setColor( itemTag.letterColor );
            textView.setText( itemTag.initial );
          }
        } else
          setSelectedVisible( (DiveViewHolder)itemTag.holder, equipmentItem.selected );
      } else if( view.getTag() instanceof EquipmentSet) {
        EquipmentSet equipment = (EquipmentSet) view.getTag();
        ImageView tickView = (ImageView) view;
        if( equipment.isSelected() )
          tickView.setImageResource(R.drawable.ic_action_accept_1);
        else
          tickView.setImageResource(R.drawable.ic_action_accept);
      }
    }
  };

  /**
   * Returns the same listener instance on every call, so the animating flag is shared by all
   * animations.
   */
  @Override
  public Animator.AnimatorListener createAnimatorListener() {
    return animatorListener;
  }

  @Override
  public DiveGroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
    // Header ticks go to groupTickListener, which locates the header through the holder stored on
    // its node.
    View view = inflater.inflate( R.layout.dl_list_group_icon_text_mat, parent, false );
    return new DiveGroupViewHolder( view, groupTickListener );
  }

  @Override
  public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((TextView) holder.itemView).setText(R.string.empty_equipment_list);
  }

  @Override
  public DiveViewHolder onCreateChildViewHolder(ViewGroup parent) {
    // Row click opens the item or toggles it. Long press toggles it. The avatar click goes to
    // tickClickListener through DiveViewHolder.
    View view = inflater.inflate( R.layout.dl_list_item_single_text_v4_mat, parent, false );
    view.setOnClickListener( rowClickListener );
    view.setOnLongClickListener( tickLongClickListener );
    return new DiveViewHolder( view, tickClickListener );
  }

  @Override
  public void onBindGroupViewHolder( DiveGroupViewHolder headHolder, int groupPosition, EquipmentSet equipments )
  {
    // Storing the holder on the node lets groupTickListener read the header's current adapter
    // position.
    ExpandableNode node = (ExpandableNode)equipments;
    node.viewHolder = headHolder;

    headHolder.groupLabel.setTextColor(Color.WHITE);
    headHolder.groupLabel.setText( node.title );

    Animation animation = headHolder.avatarTick.getAnimation();
    // While a view animation on the tick is running, the image is left alone so a rebind does not
    // cut the animation short.
    boolean animation_running = animation != null && headHolder.avatarTick.getAnimation().hasStarted() && !headHolder.avatarTick.getAnimation().hasEnded();

    if( !animation_running ) {
      if( equipments.isSelected() )
        headHolder.avatarTick.setImageResource(R.drawable.ic_action_accept_1);
      else
        headHolder.avatarTick.setImageResource(R.drawable.ic_action_accept);
    }

    // True when this set holds the current item. The selector bar is shown only in two-pane layout
    // and only for that group.
    boolean isSelectedGroup = equipments.getItems().contains( LogbookState.getInstance().equipmentList.getSelected() );
    headHolder.diveSelector.setVisibility( !ScreenNavigator.getInstance().getScreen().isTwoPane() || !isSelectedGroup ? View.GONE : View.VISIBLE );

    if( isSelectedGroup )
      tickedHolder = headHolder;

    headHolder.avatarTick.setTag( equipments );
  }

  @Override
  public void onBindChildViewHolder(  DiveViewHolder holder, int groupPosition, Object object )
  {
    EquipmentItem equipmentItem = (EquipmentItem) object;

    // Identity comparison, so only the exact current item instance gets the selector and becomes
    // selectedHolder.
    if( equipmentItem == LogbookState.getInstance().equipmentList.getSelected() ) {
      selectedHolder = holder;
      holder.itemSelector.setVisibility( ScreenNavigator.getInstance().getScreen().isTwoPane() ? View.VISIBLE : View.GONE );
    } else
      holder.itemSelector.setVisibility( View.GONE );

    holder.firstLine.setText( equipmentItem.displayName == null || !equipmentItem.displayName.equals("") ? equipmentItem.displayName : "" );
    holder.firstLine.setHint( R.string.equipment );

    // The initial and its colour are kept in the ItemTag so the animator listener can redraw the
    // badge without recomputing them.
    String initial = MainScreenController.getInitial( equipmentItem.displayName );
    int letterColor = MainScreenController.getLetterColor(initial);

    ItemTag tag = new ItemTag( equipmentItem, holder, initial, letterColor );
    // The same tag goes on the row and on the avatar: rowClickListener reads it from the row, and
    // tickClickListener reads it from the avatar.
    holder.itemView.setTag(tag);
    holder.avatarNumTick.setTag( tag );

    // tickChanged is a one-shot flag set by a tap. Clearing it here means only the first bind
    // after the tap animates, and later binds just set the state.
    if(equipmentItem.tickChanged == 1) {
      equipmentItem.tickChanged = 0;
      animateSelection(holder, holder.avatarNumTick, equipmentItem.selected);
    } else
      setSelectedVisible( holder, equipmentItem.selected );

    if( equipmentItem == null || !bindBitmap( equipmentItem.entries, equipmentItem.detail, holder, holder.avatarNumTick ) ) {
      holder.avatarNumTick.setBackgroundResource(R.drawable._shape_round_color56dp);
      ((GradientDrawable) holder.avatarNumTick.getBackground().mutate()).setColor( letterColor );
      holder.avatarNumTick.setText( initial );
    }

    // Bind passes 1 as the duration, while a tap passes 200 for a visible transition.
    setSelectedBackground( holder.layoutTop, equipmentItem.selected, 1 );
    // The separator is hidden for locked items.
    holder.childSeparator.setVisibility( equipmentItem.locked ? View.GONE : View.VISIBLE );

    // Re-applies the animation to rows bound while animations are still in progress.
    if( animating ) animateSelection( holder, holder.avatarNumTick, equipmentItem.selected );
  }

  public final View.OnClickListener tickClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      ItemTag itemTag = (ItemTag)view.getTag();

      EquipmentItem equipment = itemTag.item;

      // An item with typeCode 11 can be toggled only while the navigator is in no mode; other
      // items can always be toggled.
      if( equipment.typeCode != 11 || ScreenNavigator.getInstance().isModeNone() ) {

        equipment.selected = !equipment.selected;
        equipment.tickChanged = 1;

        // hasSelectedCount(0) is checked before addSelection raises the count. As a result, the
        // first item selected from an empty selection becomes LogbookState.selectedItem.
        if( equipment.selected && ActionModeManager.getInstance().hasSelectedCount(0) )
          LogbookState.getInstance().selectedItem = equipment;

        // Moves the action-mode count one up or one down under the same category that
        // updateCheckedState uses.
        ActionModeManager.getInstance().addSelection( 524288, equipment.selected ? 1 : -1 );

        // When the item was just deselected and was selectedItem, selectedItem moves to another
        // selected item.
        selectFallbackEquipment( equipment );
        ScreenNavigator.getInstance().getScreen().updateSnackbarAction( LogbookState.getInstance().equipmentList.hasSelectedCount( 1 ));

        setItemSelected( itemTag.holder.getAdapterPosition(), equipment.selected );

        ViewGroup viewGroup = (ViewGroup)view.getParent();
        // The avatar's parent is the row layout, whose background transition runs for 200 ms.
        setSelectedBackground( viewGroup, equipment.selected, 200 );
      }
    }
  };

  /**
   * A long press anywhere on the row acts as a tap on its avatar.
   */
  public final View.OnLongClickListener tickLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      TextView avatarNumTickView = (TextView)view.findViewById( R.id.dive_avatar_num_tick );
      tickClickListener.onClick( avatarNumTickView );
      return true;
    }
  };

  public final View.OnClickListener rowClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // When no selection is active, the tap opens the item. Otherwise it toggles the item like an
      // avatar tap.
      if( !ActionModeManager.getInstance().hasSelection() ) {
        ItemTag itemTag = (ItemTag)view.getTag();

        EquipmentItem equipment = itemTag.item;

        LogbookState.getInstance().equipmentList.setCurrent( equipment );

        if( ScreenNavigator.getInstance().getScreen().isSinglePane() ) {
          // In single-pane layout, the item opens after 250 ms. The current item is read again
          // when the delay ends.
          view.postDelayed(new Runnable() {
            @Override
            public void run() {
              EquipmentItem item = LogbookState.getInstance().equipmentList.getSelected();
              ScreenNavigator.getInstance().showEquipment( item );
            }
          }, 250);
        } else
          ScreenNavigator.getInstance().showEquipment( LogbookState.getInstance().equipmentList.getSelected() );

        // In two-pane layout, the new row, the previously highlighted row and, if the current
        // item's group header moved, both the old and new headers are rebound so their selector
        // bars update.
        if( !ScreenNavigator.getInstance().getScreen().isSinglePane() ) {
          int position = itemTag.holder.getAdapterPosition();
          if( position != -1 )
            notifyItemChanged( position );

          if( selectedHolder != null && selectedHolder.getAdapterPosition() >= 0 )
            notifyItemChanged( selectedHolder.getAdapterPosition() );

          int ticked_position = computeSelectedPosition();

          if( tickedHolder != null && ticked_position >= 0 && ticked_position != tickedHolder.getAdapterPosition() ) {

            if( tickedHolder.getAdapterPosition() >= 0 )
              notifyItemChanged(tickedHolder.getAdapterPosition());
            notifyItemChanged( ticked_position );   // ticked
          }
        }
      } else {
        TextView avatarNumTickView = (TextView)view.findViewById( R.id.dive_avatar_num_tick );
        tickClickListener.onClick( avatarNumTickView );
      }

    }
  };

  @Override
  public void onBitmapReady(Entry thumbnail, Bitmap bitmap, int position, Bitmap original) {
    // -1 means the row has no position, so nothing is refreshed.
    if( position != -1 )
      notifyItemChanged( position );
  }

  public final View.OnClickListener groupTickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      ExpandableNode node = (ExpandableNode)view.getTag();

      // The tanks group can be toggled only in no mode, the same rule the item tick applies to
      // typeCode 11.
      if( !node.title.equals( EquipmentItem.tanksLabel ) || ScreenNavigator.getInstance().isModeNone() ) {

        int position = node.viewHolder.getAdapterPosition();
        // -1 means the header is not laid out, so the tap does nothing.
        if( position != -1 ) {

          node.setSelected(!node.isSelected() );

          setItemSelected( position, node.isSelected() );

          updateCheckedState( node );

          // Children directly follow their header, so a header at position 4 with 3 items rebinds
          // positions 5 to 7, and their tickChanged flags make them animate.
          if( node.expanded ) {
            int itemCount = node.getItems().size();
            notifyItemRangeChanged(position + 1, itemCount);
          }
        }
      }
    }
  };

  // Adapter position of the group header that contains the current equipment item.
  public final int computeSelectedPosition() {
    // Every group passed adds its one header row, and groups reported by isGroupSelected add their
    // item count too. Example: starts 0, 3, 5, equipmentIndex 4, with group 0 selected.
    // groupIndex(1)=3 <= 4, so 3 is added. groupIndex(2)=5 > 4, so the loop stops. The result is
    // 1+3 = 4.
    int equipmentIndex = LogbookState.getInstance().equipmentList.getIndex();

    int sectionIndex = 0;
    int positionOffset = 0;

    for( ; LogbookState.getInstance().equipmentList.groupIndex( sectionIndex+1 ) <= equipmentIndex; sectionIndex++ ) {
      if( LogbookState.getInstance().equipmentList.isGroupSelected( sectionIndex ) )
        positionOffset += LogbookState.getInstance().equipmentList.groupIndex( sectionIndex+1 ) - LogbookState.getInstance().equipmentList.groupIndex( sectionIndex );
    }

    return sectionIndex + positionOffset;
  }

  /**
   * Copies the group's selection onto each child. Only children whose flag actually changes get
   * tickChanged and a count change, so repeating the call does not count twice. The snackbar is
   * updated once at the end, based on whether any selection remains.
   */
  public void updateCheckedState( EquipmentSet node )
  {
    for( int index = 0; index < node.getItems().size(); index++ ) {
      EquipmentItem item = (EquipmentItem)node.getItems().get(index);
      boolean changed = node.isSelected() != item.selected;
      item.selected = node.isSelected();
      if( changed )
        item.tickChanged = 1;

      if( changed ) {
        if( item.selected ) {
          // Checked before the increment, so the first item to become selected takes over
          // selectedItem.
          if( ActionModeManager.getInstance().hasSelectedCount(0) )
            LogbookState.getInstance().selectedItem = item;

          ActionModeManager.getInstance().addSelection( 524288, 1 );
        } else
          ActionModeManager.getInstance().addSelection( 524288, -1 );
      }

      selectFallbackEquipment( item );
    }

    ScreenNavigator.getInstance().getScreen().updateSnackbarAction( !ActionModeManager.getInstance().hasSelectedCount(0));
  }

  /**
   * Acts only when the item is unselected, the count is not zero and the item is selectedItem. It
   * then makes the first selected item in list order the new selectedItem. At zero count,
   * selectedItem is left unchanged.
   */
  public final void selectFallbackEquipment( EquipmentItem item ) {
    if( !item.selected )
      if( !ActionModeManager.getInstance().hasSelectedCount(0) && LogbookState.getInstance().selectedItem == item )
        for( int index = 0; index < LogbookState.getInstance().equipmentList.count(); index++ ) {
          EquipmentItem equipment = LogbookState.getInstance().equipmentList.getAt( index );
          if( equipment.selected ) {
            LogbookState.getInstance().selectedItem = equipment;
            break;
          }
        }
  }

  /**
   * Tag placed on a child row and on its avatar. It links the item to its holder and keeps the
   * badge initial and colour for redraws.
   */
  public class ItemTag
  {
    public EquipmentItem item;
    public RecyclerView.ViewHolder holder;
    public String initial;
    public int letterColor;


    public ItemTag(EquipmentItem item, RecyclerView.ViewHolder holder, String avatar_num, int letter_color)
    {
      this.item = item;
      this.holder = holder;
      initial = avatar_num;
      letterColor = letter_color;
    }
  }
}
