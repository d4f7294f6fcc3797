/*
 * Pops a set of icons and buttons in with a scale animation, shrinks them away 4000 ms after the
 * last scheduleHide call, and tests touches against them with a widened hit area. state runs 0
 * hidden, 1 growing, 2 shown, 3 shrinking. animateIn starts only from state 0 and animateOut only
 * from state 2, and the shared listener completes each transition. The constructor hides the
 * views, starts animateIn and arms the hide timer, so callers call scheduleHide on each
 * interaction to keep the views on screen.
 */
package app.map;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import app.dive.settings.AppSettings;

/**
 * Animator class for expanding/collapsing experience
 */
public class ButtonAnimator 
{
	/**
	 * Extra touch margin added on every side in hitTest; with dpiFactor 2.0 it is 56 pixels, so a
	 * 40-pixel icon accepts taps across 152 pixels.
	 */
	public static final int hitSlop = (int)(AppSettings.dpiFactor*28.0f);
	
	public Button[]		buttons;
	public ImageButton[]	icons;
	public View[]			labels;
	public int				state = 0;
	public boolean			animating = false;
	public View			container;
	public Runnable		hideRunnable;
	/**
	 * Scratch rectangle shared by all hitTest calls instead of allocating one per touch.
	 */
	public Rect			hitRect = new Rect();
	
	/**
	 * Added only to the SCALE_X animator of each view, so it gets one start and one end per
	 * animated view. Only the first end in state 1 or 3 changes state; later ends see state 2 or 0
	 * and do nothing.
	 */
	public Animator.AnimatorListener	animatorListener = new Animator.AnimatorListener()
	{	
			@Override
			public void onAnimationCancel(Animator arg0) 
			{
			}

			@Override
			public void onAnimationEnd(Animator arg0) 
			{
				if ( state==1 )
				{
					state = 2;
					animating = true;
				}
				else if ( state==3 )
				{
					// All views become invisible as soon as the first shrink ends, and animateIn
					// may then start again from state 0.
					state = 0;
					setButtonsVisible(false);
					animating = false;
				}
			}

			@Override
			public void onAnimationRepeat(Animator arg0) 
			{
			}

			@Override
			public void onAnimationStart(Animator arg0) 
			{
				// Views are shown when the grow starts, because the constructor left them
				// invisible.
				if ( state==1 ) setButtonsVisible(true);
			}	
	};

	public ButtonAnimator (Context context,Button[] btns,ImageButton[] icns,View []label,View cont)
	{
		buttons = btns;
		icons = icns;
		labels = label;
		container = cont;
		
		if ( hideRunnable==null )
		{
			hideRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// With autoCenter on, the hide is skipped and the views stay in state 2.
					if( !AppSettings.autoCenter ) animateOut();
				}			
			};
		}
		
		setButtonsVisible(false);
		animateIn();
		scheduleHide();
	}
	
	public void scheduleHide ()
	{
		// Removing the pending run first restarts the 4000 ms countdown instead of queueing a
		// second hide.
		container.removeCallbacks(hideRunnable);
		container.postDelayed(hideRunnable, 4000);
	}
	
	public final void setButtonsVisible (boolean visible)
	{
		// Both loops tolerate null arrays and null entries; INVISIBLE keeps each view's layout
		// space, unlike GONE.
		for ( int i=0;icons!=null && i<icons.length;i++ )
		{
			if ( icons[i]!=null ) icons[i].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		for ( int i=0;buttons!=null && i<buttons.length;i++ )
		{
			if ( buttons[i]!=null ) buttons[i].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public final void animateOut ()
	{
		// Ignored unless fully shown, so a hide during the grow, or a second hide, does nothing.
		if ( icons==null || state!=2 ) return;
		state = 3;
		for ( int i=0;icons!=null && i<icons.length;i++ )
		{
			if ( icons[i]!=null )
			{
				// Each view shrinks from full size to zero on both axes over 800 ms at a constant
				// rate.
				ObjectAnimator animator = ObjectAnimator.ofFloat(icons[i], View.SCALE_X, new float[] { 1.0f, 0.0f } );
				animator.addListener(animatorListener);
				animator.setInterpolator(new LinearInterpolator());
				animator.setDuration(800);
				animator.start();
				animator = ObjectAnimator.ofFloat(icons[i], View.SCALE_Y, new float[] { 1.0f, 0.0f } );
				animator.setInterpolator(new LinearInterpolator());
				animator.setDuration(800);
				animator.start();
			}
		}

		for ( int i=0;buttons!=null && i<buttons.length;i++ )
		{
			// Buttons set to GONE are skipped and get no listener events.
			if ( buttons[i]!=null && buttons[i].getVisibility()!=View.GONE )
			{
				ObjectAnimator animator = ObjectAnimator.ofFloat(buttons[i], View.SCALE_X, new float[] { 1.0f, 0.0f } );
				animator.addListener(animatorListener);
				animator.setInterpolator(new LinearInterpolator());
				animator.setDuration(800);
				animator.start();
				animator = ObjectAnimator.ofFloat(buttons[i], View.SCALE_Y, new float[] { 1.0f, 0.0f } );
				animator.setInterpolator(new LinearInterpolator());
				animator.setDuration(800);
				animator.start();
			}
		}
	}

	public void animateIn()
	{
		// Starts only from state 0; the OvershootInterpolator lets the scale pass 1.0 briefly
		// before settling.
		if ( icons==null || state!=0 ) return;
		state = 1;
		for ( int i=0;icons!=null && i<icons.length;i++ )
		{
			if ( icons[i]!=null )
			{
				ObjectAnimator animator = ObjectAnimator.ofFloat(icons[i], View.SCALE_X, new float[] { 0.0f, 1.0f } );
				animator.addListener(animatorListener);
				animator.setInterpolator(new OvershootInterpolator());
				animator.setDuration(800);
				animator.start();
				animator = ObjectAnimator.ofFloat(icons[i], View.SCALE_Y, new float[] { 0.0f, 1.0f } );
				animator.setInterpolator(new OvershootInterpolator());
				animator.setDuration(800);
				animator.start();
			}
		}

		for ( int i=0;buttons!=null && i<buttons.length;i++ )
		{
			if ( buttons[i]!=null && buttons[i].getVisibility()!=View.GONE  )
			{
				ObjectAnimator animator = ObjectAnimator.ofFloat(buttons[i], View.SCALE_X, new float[] { 0.0f, 1.0f } );
				animator.addListener(animatorListener);
				animator.setInterpolator(new OvershootInterpolator());
				animator.setDuration(800);
				animator.start();
				animator = ObjectAnimator.ofFloat(buttons[i], View.SCALE_Y, new float[] { 0.0f, 1.0f } );
				animator.setInterpolator(new OvershootInterpolator());
				animator.setDuration(800);
				animator.start();
			}
		}
	}
	
	public boolean hitTest (int x,int y)
	{
		// With no icons the result is false even if buttons exist.
		if ( icons==null ) return false;
		
		for ( int i=0;icons!=null && i<icons.length;i++ )
		{
			if ( icons[i]!=null )
			{
				icons[i].getHitRect(hitRect);
				// Negative insets grow the rectangle outward by hitSlop on each side. Views are
				// tested in order and visibility is not checked, so a hidden view still counts as
				// a hit.
				hitRect.inset(-hitSlop,-hitSlop);
				if ( hitRect.contains(x,y) ) return true;
			}
		}

		for ( int i=0;buttons!=null && i<buttons.length;i++ )
		{
			if ( buttons[i]!=null )
			{
				buttons[i].getHitRect(hitRect);
				hitRect.inset(-hitSlop,-hitSlop);
				if ( hitRect.contains(x,y) ) return true;
			}
		}
	
		return false;
	}
}
