/*
 * Wires the profile screen together once its children are inflated: it looks up the zoom, lock and
 * forward buttons, the scroll view, the graph and the main view by id, points the main view's and
 * graphs' layout field back at this layout, then restores the stored horizontal scroll position.
 */
package com.brilalix.divemateusb.profile;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class ProfileViewLayout extends RelativeLayout {
	public ProfileViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * all the buttons
	 */
	public ImageButton zoomInButton, zoomOutButton, lockButton, forwardButton;

	/**
	 * the scroll view containing the profile
	 */
	public ProfileHorizontalScrollView scrollView;

	/**
	 * the profile graph
	 */
	public ProfileViewGraph graph;

	/**
	 * further graphs, linked to this layout when set
	 */
	public ProfileViewGraph auxGraph1, auxGraph2;

	public ProfileViewMain mainView;

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// Each id must resolve among this layout's descendants to the cast type.
		zoomInButton = (ImageButton) findViewById(R.id.imgbutzi);
		zoomOutButton = (ImageButton) findViewById(R.id.imgbutzo);
		lockButton = (ImageButton) findViewById(R.id.imgbutlock);
		forwardButton = (ImageButton) findViewById(R.id.imgbutforward);
		scrollView = (ProfileHorizontalScrollView) findViewById(R.id.profgraphscroll);
		graph = (ProfileViewGraph) findViewById(R.id.profgraph);
		mainView = (ProfileViewMain) findViewById(R.id.profmain);

		mainView.layout = this;
		graph.layout = this;
		// Nothing here assigns the extra graphs, so they are linked only if set before inflation
		// finishes.
		if (auxGraph1 != null)
			auxGraph1.layout = this;
		if (auxGraph2 != null)
			auxGraph2.layout = this;
		// Reads the saved offset from default shared preferences, using 0 when no value is stored.
		final int savedScroll = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity).getInt("data_profxpos", 0);
		scrollView.scrollTo(savedScroll, 0);
	}
}
