/*
 * Adds selection visuals to an expandable adapter of dive group and dive rows. A selected row's
 * background runs a TransitionDrawable on API 21 and above, and uses the view's selected state
 * below that. A dive row's tick scales in or out, while a group's avatar shrinks and grows
 * horizontally with a listener from the subclass. bindBitmap loads a rounded image through Entry
 * and passes this adapter as its BitmapCallback.
 */
package app.galmedex;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpandableAdapter;
import app.dialogs.DiveGroupViewHolder;
import app.dialogs.DiveViewHolder;
import app.dive.BitmapCallback;
import app.dive.Entry;
import app.ui.expandable.EquipmentSet;

import com.brilalix.divemateusb.Dive;

import java.util.List;
import java.util.Vector;

public abstract class SelectableDiveAdapter  extends ExpandableAdapter<DiveGroupViewHolder, DiveViewHolder> implements BitmapCallback {
    public boolean isSelectionMode = false;

    public SelectableDiveAdapter(List<EquipmentSet> groups) {
        super(groups);
    }

    /**
     * On API 21 and above the background must be a TransitionDrawable, or the cast throws.
     * Selecting plays forward over animLength ms; an animLength of 1 resets the transition at
     * once, and any other value reverses it.
     */
    public void setSelectedBackground(View v, boolean selected, int animLength) {
        if(Build.VERSION.SDK_INT >= 21) {
            TransitionDrawable drawable = (TransitionDrawable) v.getBackground();
            if(selected)
                drawable.startTransition(animLength);
            else if(animLength==1) {
                drawable.resetTransition();
            }
            else
                drawable.reverseTransition(animLength);
        }else{
            // below API 21 the selected state is shown instead of a transition
            v.setSelected(selected);
        }
    }

    public abstract Animator.AnimatorListener createAnimatorListener();

    /**
     * An id of -1 is ignored. Dive rows animate their tick toward the given state, and group rows
     * run the horizontal flip whatever the state.
     */
    public void setItemSelected(int id, boolean selected) {
        if (id!= -1) {
            RecyclerView.ViewHolder holder = getViewHolder(id);
            if (holder instanceof DiveViewHolder) {
                DiveViewHolder h=(DiveViewHolder)holder;
                animateSelection( h, h.avatarNumTick, selected );
            }
            else
            if (holder instanceof DiveGroupViewHolder) {
                DiveGroupViewHolder h=(DiveGroupViewHolder)holder;
                animateScaleX(h, h.avatarTick);
            }
        }
    }

    public void animateScaleX(DiveGroupViewHolder vh, View v) {
        // A running flip is cancelled and the scale reset to 1, so the new one starts from full
        // width.
        if (vh.arrowAnimator!=null) {
            vh.arrowAnimator.cancel();
            v.setScaleX(1);
        }
        vh.arrowAnimator = ObjectAnimator.ofFloat(v, View.SCALE_X, 0f);
        // One reversed repeat shrinks the view to zero width and grows it back, 200 ms each way.
        vh.arrowAnimator.setRepeatCount(1);
        vh.arrowAnimator.setRepeatMode(ValueAnimator.REVERSE);
        vh.arrowAnimator.setDuration(200);
        vh.arrowAnimator.addListener(createAnimatorListener());
        vh.arrowAnimator.start();

    }

    public void animateSelection(DiveViewHolder vh, View v, boolean selected) {
		float scaleFrom;
		float scaleTo;
		if (!selected)  {
			scaleFrom = 1;
			scaleTo = 0;
		}
		else  {
			scaleFrom = 0;
			scaleTo = 1;
		}
        Log.i("anim", String.format("sel=%d",selected?1:0));
        // The old animation is cleared first (its end listener may hide the tick), then the tick is
        // made visible so a growing tick is drawn. A shrinking tick is hidden by the listener at the end.
		vh.tickImage.clearAnimation();
        vh.tickImage.setVisibility(View.VISIBLE);
        // Both pivot coordinates are half the tick's width.
        Animation anim = new ScaleHideAnimation(  vh.tickImage, scaleFrom, scaleTo, vh.tickImage.getWidth() / 2);
        anim.setDuration(200);
        // Fill-after holds the final scale until the end listener clears the animation.
        anim.setFillAfter(true);
		anim.setAnimationListener(animationListener);
		vh.tickImage.startAnimation(anim);		
	}

    /**
     * Sets the tick state at once with no animation, after clearing any animation still running on
     * it.
     */
    public void setSelectedVisible(DiveViewHolder vh, boolean selected) {
        vh.tickImage.clearAnimation();
        vh.tickImage.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    public Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation arg0) {
            ScaleHideAnimation anim = ((ScaleHideAnimation) arg0); //Apply state from animation and clean up
            // Clearing drops the fill-after scale, so a tick that shrank to zero would return to
            // full size unless it is hidden next.
            anim.targetView.clearAnimation();

            if(anim.hideOnEnd) {
                anim.targetView.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        public void onAnimationRepeat(Animation arg0) {
        }
        @Override
        public void onAnimationStart(Animation arg0) {
        }
    };

    public class ScaleHideAnimation extends ScaleAnimation {

        public View targetView;

        public boolean hideOnEnd;

        public ScaleHideAnimation(View targetView, float fromX, float toX, float pivot) {
            super(fromX, toX, fromX, toX, pivot , pivot);
            this.targetView = targetView;
            // Only an animation that ends at zero scale hides its view at the end.
            hideOnEnd = toX == 0;
        }

    }
    public class DiveHolderPair {
        public Dive dive;
        public RecyclerView.ViewHolder holder;
        public DiveHolderPair(Dive dive, RecyclerView.ViewHolder holder, int i) {
            this.dive = dive;
            this.holder = holder;
        }
    }
    /**
     * Returns true only when the list is non-empty, current is set and loadRounded returns a
     * bitmap at once. The bitmap then becomes the background and the text is cleared; otherwise
     * the view is left as it was.
     */
    public boolean bindBitmap(Vector<Entry> picUrlList, Entry current, RecyclerView.ViewHolder vh, TextView v) {
        if (picUrlList!=null && picUrlList.size()>0 && current!=null) {
            Bitmap mBmp = current.loadRounded(this, false, vh, null);
            if (mBmp!=null) {
                v.setBackground(new BitmapDrawable(mBmp));
                v.setText("");
                return true; //Bitmap is found
            }
        }
        return false; //no bitmap is found
    }

}
