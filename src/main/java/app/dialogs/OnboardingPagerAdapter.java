/*
 * Builds the tour pages for a ViewPager from a ListDataSource. Each position picks its own layout,
 * with a landscape variant: position 1 and position 2 each have a dedicated layout and any other
 * position uses the generic page. The page is filled with an image, a title and a text from the
 * source, and any logo views it holds start their animations. The inflated page is itself the key
 * object returned to the pager, which is why isViewFromObject compares by identity and destroyItem
 * removes the object as a view.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.DMLogoView;

import app.dive.ScreenNavigator;

public class OnboardingPagerAdapter extends PagerAdapter  {

		public Context context;
		public ListDataSource content;

		public OnboardingPagerAdapter(Context context, ListDataSource content) {
		this.context = context;
		this.content = content;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return content.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// An empty title keeps any tab strip bound to this pager from showing text.
		return "";
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutId = ScreenNavigator.getInstance().landscape ? R.layout.onboarding_page_landscape : R.layout.onboarding_page;

		if (position==1) {
			layoutId = ScreenNavigator.getInstance().landscape ? R.layout.onboarding_sync_landscape : R.layout.onboarding_sync;
		} else if (position==2) {
			layoutId = ScreenNavigator.getInstance().landscape ? R.layout.onboarding_advanced_landscape : R.layout.onboarding_advanced;
		}
		// Inflated without attaching; the page is added to the container by hand below.
		ViewGroup layout = (ViewGroup) inflater.inflate(layoutId, container, false);

		ImageView img = (ImageView)layout.findViewById(R.id.image);
		// Only some layouts hold an image view, hence the null check, while title and text must
		// exist in every page layout.
		if (img!=null) img.setImageResource(content.getItemColor(position));

		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(content.getItemLabel(position));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(content.getItemTitle(position));

		final DMLogoView logo = (DMLogoView) layout.findViewById(R.id.logo);
		// The first logo starts its reverse animation at once, while the second waits 1.5 seconds
		// before starting its forward animation.
		if (logo!=null)
			logo.startReverseAnimation();

		final DMLogoView logo2 = (DMLogoView) layout.findViewById(R.id.logo2);
		if (logo2!=null) {
			logo2.postDelayed( new Runnable() {
				@Override
				public void run() {
					logo2.startForwardAnimation();
				}

			}, 1500);
		}

		container.addView(layout);
		return layout;
	}


}
