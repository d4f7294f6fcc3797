/*
 * Supplies ViewPager pages, one per entry of the ListDataSource, each inflated from pack_page and
 * filled by bindPage. Each page reads several ListDataSource getters as fields: an image resource,
 * a purchased subtitle, an HTML title, an HTML body for a WebView, and button label resources.
 * Button taps do no work here; they write flag 1 or 2 for the page back into the data source.
 */
package app.dialogs;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import app.dive.ScreenNavigator;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class PackPagerAdapter extends PagerAdapter
{
	public Context context;
	public ListDataSource packs;
	
	public PackPagerAdapter(Context context, ListDataSource packs)
	{
		this.context = context;
		this.packs = packs;
	}
	
	// number of pages
	@Override
	public int getCount()
	{
		return packs.getCount();
	}

	public int getPageCount()
	{
		return getCount();
	}

	public void reload()
	{
		notifyDataSetChanged();
	}
	
	// page title
	@Override
	public CharSequence getPageTitle(int position) 
	{
		return "";
	}
	
	public void bindPage(ViewGroup layout, int position)
	{
		if(layout!=null)
		{
			ImageView img = (ImageView)layout.findViewById(R.id.image);
			// getItemColor supplies the image resource id here; the image is hidden when the id is
			// 0 or less, or when the screen is both narrow and landscape.
			int image = packs.getItemColor(position);
			img.setVisibility(image>0 && !(ScreenNavigator.getInstance().getScreen().isNarrow && ScreenNavigator.getInstance().getScreen().isLandscape) ? View.VISIBLE : View.GONE);
			if(image>0)
				img.setImageResource(image);
			
			TextView tv = (TextView)layout.findViewById(R.id.purchased);
			String purchased = packs.getItemSubtitle(position);
			tv.setText(purchased);
			// A non-empty subtitle marks the pack as purchased; it also turns the start of the
			// title green and shows the tick.
			tv.setVisibility(purchased.equals("") ? View.GONE : View.VISIBLE);

			ImageView green_tick = (ImageView)layout.findViewById(R.id.green_tick);
			TextView tvTitle = (TextView)layout.findViewById(R.id.title);
			Spannable html;
			// Html.fromHtml with a mode flag exists from API 24, and older versions use the
			// one-argument form; the cast needs fromHtml to return a Spannable.
			if(Build.VERSION.SDK_INT >= 24)
				html = (Spannable)Html.fromHtml("" + packs.getItemLabel(position).toString(), Html.FROM_HTML_MODE_LEGACY);
			else 
				html = (Spannable)Html.fromHtml("" + packs.getItemLabel(position).toString());
			if(!purchased.equals(""))
			{
				// Colours the title from 0 up to getItemFlags(position) characters in 0xFF6AB344;
				// that length must not exceed the parsed label's length, or setSpan throws.
				html.setSpan(new ForegroundColorSpan(0xFF6AB344), 0, packs.getItemFlags(position), 0);
				green_tick.setVisibility(View.VISIBLE);
			}
			else
				green_tick.setVisibility(View.GONE);
			tvTitle.setText(html);
			
			ImageView star = (ImageView)layout.findViewById(R.id.new_pack);
			// The star shows only on the page at position 3.
			star.setVisibility(position==3 ? View.VISIBLE : View.GONE);
			
			final WebView webView = (WebView)layout.findViewById(R.id.webview);
			loadHtml(webView, packs.getItemTitle(position));
			
			final Button more = (Button)layout.findViewById(R.id.more);
			// getItemIcon supplies a string resource for the more button's label; 0 or less hides
			// the button.
			if(packs.getItemIcon(position)>0)
				more.setText(packs.getItemIcon(position));
			more.setVisibility(packs.getItemIcon(position)>0 ? View.VISIBLE : View.GONE);
			more.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					packs.setItemFlags(position, 1);
				}
			});

			final Button buy = (Button)layout.findViewById(R.id.buy);
			// The buy button is hidden on the first page only.
			buy.setVisibility(position>0 ? View.VISIBLE : View.GONE);
			buy.setText(packs.getItemText(position));
			buy.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					packs.setItemFlags(position, 2);
				}
			});
		}
	}
	
	// inflates and binds the page for the given position
	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pack_page, container, false);
		layout.setTag(String.valueOf(position));
		bindPage(layout, position);
		container.addView(layout);
		return layout;
	}
	
	public final void loadHtml(WebView webView, String page)
	{
	    // Links open inside the same WebView instead of handing the URL to another app.
	    webView.setWebViewClient(new WebViewClient() 
	    {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {
	            view.loadUrl(url);
	            return true;
	        }
	    });

	    // Wraps the page HTML in DiveCommonActivity.htmlPrefix in one of three ways: it replaces
	    // an existing body tag; it inserts the prefix after a CDATA start and closes the body
	    // before the CDATA end; or it wraps the whole text and appends the closing tags. The base
	    // URL makes relative image names resolve to drawable resources.
	    String html = MessageDialog.buildHtml(page);
	    webView.getSettings().setJavaScriptEnabled(true);
	    String baseURL = "file:///android_res/drawable/";
	    if(html.contains("<body>"))
	    	html = html.replace("<body>", DiveCommonActivity.htmlPrefix);
	    else
	    	if(html.contains("<![CDATA["))
	    		html = html.replace("<![CDATA[", "<![CDATA[" + DiveCommonActivity.htmlPrefix).replace("]]>", "</body>]]>");
	    	else
	    		html = DiveCommonActivity.htmlPrefix + html + "</body></html>";
	    webView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null);
	}

	// removes the page view
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	// whether the page view belongs to the given object
	@Override
	public boolean isViewFromObject(View view, Object arg1) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough.
		return view == arg1;
	}
}
