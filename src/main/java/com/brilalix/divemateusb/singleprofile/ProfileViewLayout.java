/*
 * Container for the profile screen. After inflation it looks up its zoom, lock and forward
 * buttons, the scroll view, the graph and the main view by id, and exposes them as public fields.
 * Sibling views such as ProfileViewMain reach each other through these fields. It then scrolls the
 * scroll view to the stored "data_profxpos" offset.
 */
package com.brilalix.divemateusb.singleprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class ProfileViewLayout extends RelativeLayout {
	public ImageButton zoomInButton;
	public ImageButton zoomOutButton;
	public ImageButton lockButton;
	public ImageButton forwardButton;
	public ProfileHorizontalScrollView scrollView;
	public ProfileViewGraph graph;
	public ProfileViewMain mainView;
	
	/**
	 * Only calls super; the string and boolean arguments are unused and drawing stays off.
	 */
	public ProfileViewLayout(Context context, String attrs, String title, boolean useover) {
        super(context);
    }
	
	public ProfileViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default; this turns drawing on.
		setWillNotDraw(false);
	}
	
	@Override
	public void onFinishInflate() {  
		super.onFinishInflate();
		zoomInButton = (ImageButton) findViewById(R.id.imgbutzi);
		zoomOutButton = (ImageButton) findViewById(R.id.imgbutzo);
		lockButton = (ImageButton) findViewById(R.id.imgbutlock);
		forwardButton = (ImageButton) findViewById(R.id.imgbutforward);
		
		scrollView = (ProfileHorizontalScrollView) findViewById(R.id.profgraphscroll);
		graph = (ProfileViewGraph) findViewById(R.id.profgraph);
		mainView = (ProfileViewMain) findViewById(R.id.profmain);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
		int xpos = settings.getInt("data_profxpos",0);
		scrollView.scrollTo(xpos, 0);
	}
}
