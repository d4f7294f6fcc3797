/*
 * Shows a flat list of person records in a RecyclerView, taken from LogbookState's buddyList or
 * diverList depending on buddyMode. An empty list is shown as a single placeholder row, chosen by
 * view type. A tap on an avatar flips the record's verified flag, adjusts the action-mode count
 * and snackbar, and scales the tick image in or out. A row tap opens the record when no selection
 * is active and toggles it otherwise. Rows are tagged with the bare record, while avatars carry an
 * ItemTag holding the holder and badge data that the animation callbacks use.
 */
package app.galmedex;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dive.BitmapCallback;
import app.dive.DiveRecord2;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.Entry;
import app.dialogs.ActionModeManager;
import app.dialogs.MainScreenController;

import com.brilalix.divemateusb.R;

public class PersonListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BitmapCallback
{
  /**
   * Recomputed by every getItemCount call. getItemViewType relies on the value from the latest
   * call.
   */
  public boolean emptyList = false;

  public boolean buddyMode = false;
  public Typeface boldTypeface;
  public Typeface regularTypeface;

  public PersonListAdapter( Context context, boolean buddy_mode ) {
    buddyMode = buddy_mode;
    // getItemId returns the position, so ids follow positions, not records.
    setHasStableIds( true );
    // The bold face marks the selectedDiver row, and every other row uses the regular face.
    boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/firasanscondensed_bold.ttf" );
    regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/firasanscondensed_regular.ttf" );
  }

  @Override
  public void onBitmapReady( Entry thumbnail, Bitmap bitmap, int position, Bitmap original) {
    if( position != -1 )
      notifyItemChanged( position );
  }

  public class PersonViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout layoutTop;
    public TextView tickView;
    public TextView nameView;
    public ImageView picView;
    public ImageView tickImage;
    public View selectorView;

    public PersonViewHolder(View v) {
      super(v);
      layoutTop = (RelativeLayout) v.findViewById(R.id.layout_top);
      tickView = (TextView) v.findViewById(R.id.dive_avatar_num_tick);
      nameView = (TextView) v.findViewById(R.id.first_line);
      picView = (ImageView) v.findViewById(R.id.dive_pic);
      tickImage = (ImageView) v.findViewById(R.id.tick);
      selectorView = v.findViewById( R.id.item_selector );
    }
  }

  public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View v) {
      super(v);
    }
  }

  @Override
  public int getItemCount() {
    if( buddyMode ) {
      emptyList = LogbookState.getInstance().buddyList.count() == 0;
      // An empty list reports one row so the placeholder can be shown.
      return !emptyList ? LogbookState.getInstance().buddyList.count() : 1;

    } else {
      emptyList = LogbookState.getInstance().diverList.count() == 0;
      return !emptyList ? LogbookState.getInstance().diverList.count() : 1;
    }
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    // The layout resource id doubles as the view type, so onCreateViewHolder inflates it directly.
    return emptyList ? R.layout.dl_list_item_text_v3_mat
        : R.layout.dl_list_item_single_text_v4_mat;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

    // Only person rows get click handlers, and the placeholder row stays inert.
    if (viewType != R.layout.dl_list_item_text_v3_mat) {
      view.setOnClickListener(itemClickListener);
      view.setOnLongClickListener( longClickListener );
      return new PersonViewHolder(view);
    } else {
      return new EmptyViewHolder( view );
    }
  }

  @Override
  public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
  {
    if( holder.getItemViewType() != R.layout.dl_list_item_text_v3_mat ) {
      PersonViewHolder viewHolder = (PersonViewHolder) holder;

      DiveRecord2 diver = buddyMode ? LogbookState.getInstance().buddyList.getBuddy( position ) : LogbookState.getInstance().diverList.getAt( position );

      viewHolder.itemView.setTag(diver);

      viewHolder.tickView.setOnClickListener(tickClickListener);

      String first_name = diver.getLabel();
      viewHolder.nameView.setText(first_name);

      // Identity comparison against LogbookState.selectedDiver decides the typeface.
      if( diver == LogbookState.getInstance().selectedDiver )
        viewHolder.nameView.setTypeface(boldTypeface, Typeface.NORMAL);
      else
        viewHolder.nameView.setTypeface(regularTypeface, Typeface.NORMAL);

      // The selector bar appears only in two-pane layout, on the buddy list's current record or
      // the diver list's selected record.
      viewHolder.selectorView.setVisibility( ScreenNavigator.getInstance().getScreen().isTwoPane() && diver == ( buddyMode ? LogbookState.getInstance().buddyList.getCurrent() : LogbookState.getInstance().diverList.getSelected() ) ? View.VISIBLE : View.GONE );

      String initial = MainScreenController.getInitial( first_name );
      int letterColor = MainScreenController.getLetterColor(initial);

      ItemTag tag = new ItemTag( diver, holder, initial, letterColor );

      // One-shot flag set by a tap: the first bind after it animates the tick, and later binds
      // just show or hide it.
      if( diver.tickChanged == 1 ) {
        diver.tickChanged = 0;
        animateTick( tag, viewHolder.tickView );
      } else {
        // Clearing the animation drops any scale kept by fillAfter, so visibility alone decides
        // what shows.
        viewHolder.tickImage.clearAnimation();
        viewHolder.tickImage.setVisibility(diver.verified ? View.VISIBLE : View.INVISIBLE);
      }

      boolean bitmap_set = false;
      if( diver.gas != null ) {
        // This adapter is passed as the BitmapCallback. A null result falls back to the letter
        // badge below.
        Bitmap bitmap = diver.gas.loadRounded(this, false, holder, null);
        if( bitmap != null ) {
          bitmap_set = true;
          BitmapDrawable drawable = new BitmapDrawable( bitmap );
          viewHolder.tickView.setBackground( drawable );
          viewHolder.tickView.setText("");
        }
      }

      if( !bitmap_set ) {
        viewHolder.tickView.setBackgroundResource(R.drawable._shape_round_color56dp);
        ((GradientDrawable) viewHolder.tickView.getBackground().mutate()).setColor( letterColor );
        viewHolder.tickView.setText( initial );
      }

      // Bind passes a duration of 1, so an unverified row is reset at once rather than reversed.
      setSelectionAnimated( viewHolder.layoutTop, diver.verified, 1 );

      viewHolder.tickView.setTag( tag );
    } else
      ((TextView)holder.itemView).setText( buddyMode ? R.string.empty_buddy_list : R.string.empty_diver_list );
  }

  public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      TextView avatarNumTickView = (TextView)view.findViewById( R.id.dive_avatar_num_tick );
      tickClickListener.onClick( avatarNumTickView );
       return true;
    }
  };

  public final View.OnClickListener tickClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      ItemTag itemTag = (ItemTag)view.getTag();
      DiveRecord2 diverRecord = itemTag.item;

      diverRecord.verified = !diverRecord.verified;
      diverRecord.tickChanged = 1;

      // Buddy and diver selections are counted under different categories, each moving by one up
      // or down.
      if( buddyMode )
        ActionModeManager.getInstance().addSelection( 262144, diverRecord.verified ? 1 : -1 );
      else
        ActionModeManager.getInstance().addSelection( 65536, diverRecord.verified ? 1 : -1 );

      if( buddyMode )
        ScreenNavigator.getInstance().getScreen().updateSnackbarAction( LogbookState.getInstance().buddyList.hasSelectedCount( 1 ));
      else
        ScreenNavigator.getInstance().getScreen().updateSnackbarAction( LogbookState.getInstance().diverList.hasSelectedCount( 1 ));

      animateTick( itemTag, view );

      ViewGroup viewGroup = (ViewGroup)view.getParent();

      // The avatar's parent is the row layout, whose background transition runs for 200 ms.
      setSelectionAnimated( viewGroup, diverRecord.verified, 200 );
    }
  };

  public final View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view)
    {
      // With no selection active, a tap opens the record after 250 ms in single-pane layout, or at
      // once otherwise. During a selection, it toggles the record instead.
      if( !ActionModeManager.getInstance().hasSelection() )
        if( ScreenNavigator.getInstance().getScreen().isSinglePane() ) {
          view.postDelayed(new Runnable() {
            @Override
            public void run() {
              // The tag is read when the delay ends. The record's index in its list, not its
              // adapter position, is what gets passed on.
              DiveRecord2 diverRecord = (DiveRecord2) view.getTag();
              int position;
              if (buddyMode) {
                position = LogbookState.getInstance().buddyList.indexOfBuddy(diverRecord);
                ScreenNavigator.getInstance().selectTrip(position);
              } else {
                position = LogbookState.getInstance().diverList.indexOf(diverRecord);
                ScreenNavigator.getInstance().selectSite(position);
              }
            }
          }, 250);
        } else {
          DiveRecord2 diverRecord = (DiveRecord2) view.getTag();
          int position;
          if (buddyMode) {
            position = LogbookState.getInstance().buddyList.indexOfBuddy(diverRecord);
            ScreenNavigator.getInstance().selectTrip(position);
          } else {
            position = LogbookState.getInstance().diverList.indexOf(diverRecord);
            ScreenNavigator.getInstance().selectSite(position);
          }
        }
      else {
        TextView avatarNumTickView = (TextView) view.findViewById(R.id.dive_avatar_num_tick);
        tickClickListener.onClick(avatarNumTickView);
      }

    }
  };

  /**
   * Scales the tick image from 0 to 1 when the record is now verified, and from 1 to 0 when not.
   * The image is made visible first so the shrink can be seen. fillAfter keeps the final scale
   * after the 200 ms run. Both pivots use half the image width.
   */
  public final void animateTick( ItemTag itemTag, View v )
  {
    DiveRecord2 item = itemTag.item;
    ImageView tick = ((PersonViewHolder) itemTag.holder).tickImage;

    float startValue = item.verified ? 0 : 1.0f;
    float endValue = item.verified ? 1.0f : 0;

    tick.setVisibility( View.VISIBLE );

    Animation anim = new ScaleAnimation(startValue, endValue, startValue, endValue, tick.getWidth() /2, tick.getWidth() /2);
    anim.setDuration(200);

    anim.setFillAfter(true);
    tick.clearAnimation();
    tick.startAnimation(anim);
  }

  private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    // On each repeat, the target avatar is redrawn from its ItemTag.
    @Override
    public void onAnimationRepeat(Animator animation) {
      TextView tickView = (TextView) (((ObjectAnimator)animation).getTarget());
      refreshTextViewState( tickView );
    }
  };

  /**
   * An unverified record gets its thumbnail, loaded for the holder's current adapter position, or
   * else the tinted initial badge. A verified record instead has its tick image shown.
   */
  public final void refreshTextViewState( TextView tickView ) {
    ItemTag itemTag = (ItemTag)tickView.getTag();
    DiveRecord2 item = itemTag.item;

    boolean bitmap_set = false;

    if( item == null || !item.verified ) {

      if( item.gas != null ) {
        Bitmap bitmap = item.gas.loadAtPosition(this, false, itemTag.holder.getAdapterPosition(), null);
        if( bitmap != null ) {
          bitmap_set = true;
          BitmapDrawable drawable = new BitmapDrawable( bitmap );
          tickView.setBackground( drawable );
          tickView.setText("");
        }
      }

      if( !bitmap_set ) {
        tickView.setBackgroundResource(R.drawable._shape_round_color56dp);
        ((GradientDrawable)tickView.getBackground().mutate()).setColor( itemTag.letterColor );
        tickView.setText(itemTag.initial);
      }
    } else {
      ((PersonViewHolder) itemTag.holder).tickImage.setVisibility( item == null || !item.verified ? View.INVISIBLE : View.VISIBLE );
    }
  }

  /**
   * From API 21, the view's background must be a TransitionDrawable. Selecting runs the transition
   * forward. Deselecting with duration 1 resets it at once, as a bind does, and any other duration
   * reverses it. Earlier versions just set the view's selected state.
   */
  public void setSelectionAnimated(View view, boolean selected, int duration) {
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
      TransitionDrawable transition = (TransitionDrawable) view.getBackground();
      if( selected )
        transition.startTransition( duration );
      else
        if( duration == 1 )
          transition.resetTransition();
        else
          transition.reverseTransition( duration );
    } else
      view.setSelected( selected );
  }

  /**
   * Avatar tag linking a record to its holder, with the badge initial and colour kept for redraws.
   */
  public class ItemTag
  {
    public DiveRecord2 item;
    public RecyclerView.ViewHolder holder;
    public String initial;
    public int letterColor;


    public ItemTag( DiveRecord2 item, RecyclerView.ViewHolder holder, String avatar_num, int letter_color) {
      this.item = item;
      this.holder = holder;
      initial = avatar_num;
      letterColor = letter_color;
    }
  }

}   // PersonListAdapter
