/*
 * Shows logbook statistics in a ListView: LoadStatsTask computes totals, extremes and averages
 * over the dives of the active GalmeDex in the background, then copies the newly built statItems
 * into items, which the adapter renders. Each row is a StatItem that binds its own recycled view,
 * with view type 0 for headers and 1 for label/value rows. ValueStatItem chooses what to show from
 * its label resource and reads the adapter's fields, so those fields must be computed before rows
 * are bound. Until the task finishes, items holds only the headers added by resetItems.
 */
package app.dialogs;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dive.GalmeDex;
import app.dive.LogbookState;
import app.dive.p1.ProfileRenderer;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import app.alvezo.Units;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StatsAdapter extends BaseAdapter {
	/**
	 * The min fields start at -1, meaning no positive value seen yet; accumulateDive replaces -1
	 * with the first positive value it meets.
	 */
	public float totalDuration=0,maxDuration=0,minDuration=-1;
	public float totalDepth=0,maxDepth=0,minDepth=-1;
	public float totalRmv=0,maxRmv=0,minRmv=-1;
	public int rmvCount=0;
	/**
	 * minHeartRate starts at 300 as an upper bound and the bind code shows "---" while it is still
	 * 300 or more; totalHeartRate holds a sum during accumulation and the average once
	 * computeStats divides it.
	 */
	public int maxHeartRate=0,minHeartRate=300,heartRateCount=0,totalHeartRate=0;
	public int diveCount=1;
	public WeakReference<Activity> activityRef;
	public ProgressBar progressBar;
	public ListView listView;
	public LayoutInflater inflater;
	/**
	 * items is what the list displays; statItems is rebuilt by computeStats on the background
	 * thread and copied into items only in onPostExecute, so the displayed list does not change
	 * while the computation runs.
	 */
	public List<StatItem> items;
	public List<StatItem> statItems;

	public class LoadStatsTask extends AsyncTask<Boolean,Void,Void> 
	{
		@Override
		public Void doInBackground(Boolean... params) {			
			// params[0] is the onlySelectedItems flag passed to loadStatsAsync.
			refreshStats(StatsAdapter.this, params[0]);
			return null;
		}

		@Override
		public void onPreExecute() {
			getListView(StatsAdapter.this).setVisibility(View.GONE);
			getProgressBar(StatsAdapter.this).setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostExecute(Void v) {
			// If the activity has been collected or is finishing, the views are left untouched and
			// the new rows are not shown.
			if(getActivityRef(StatsAdapter.this).get() == null || ((Activity) getActivityRef(StatsAdapter.this).get()).isFinishing())
				return;
			getProgressBar(StatsAdapter.this).setVisibility(View.GONE);
			getListView(StatsAdapter.this).setVisibility(View.VISIBLE);
			getItems(StatsAdapter.this).clear();
			getItems(StatsAdapter.this).addAll(getStatItems(StatsAdapter.this));
			StatsAdapter.this.notifyDataSetChanged();
		}
	}


	public interface StatItem {
		View bindView(View view);
		int getViewType();
	}	

	public class HeaderStatItem implements StatItem {
		public final int iconRes;
		public final int labelRes;
		public final LayoutInflater inflater;
		public HeaderStatItem(LayoutInflater inflater,int iconRes,int labelRes) {
			this.iconRes = iconRes;
			this.labelRes = labelRes;
			this.inflater = inflater;
		}

		@Override
		public View bindView(View v) {
			View view;
			HeaderHolder holder;
			// A null view is inflated and its TextView cached in a holder kept as the view's tag;
			// a recycled view reuses that holder, which works because getItemViewType keeps header
			// and value rows from sharing views.
			if(v == null) {
				view = inflater.inflate(R.layout.stat_entry_header, null);	
				holder = new HeaderHolder();
				holder.labelView = (TextView)view.findViewById(R.id.stat_text);
				view.setTag(holder);
			}
			else {
				view = v;
				holder = (HeaderHolder)view.getTag();
			}
			holder.labelView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
			holder.labelView.setText(labelRes);
			return view;
		}
		@Override
		public int getViewType() {
			return 0;
		}

	}

	public class ValueStatItem implements StatItem {
		public final int labelRes;
		public final LayoutInflater inflater;
		public ValueStatItem(LayoutInflater inflater,int labelRes) {
			this.labelRes = labelRes;
			this.inflater = inflater;
		}

		@Override
		public View bindView(View v) {
			View view;
			ValueHolder holder;
			if(v == null) {
				view = inflater.inflate(R.layout.stat_entry, null);
				holder = new ValueHolder();
				holder.labelView = (TextView)view.findViewById(R.id.stat_text);
				holder.valueView = (TextView)view.findViewById(R.id.stat_value);
				view.setTag(holder);
			}
			else {
				view = v;
				holder = (ValueHolder)view.getTag();
			}
			holder.labelView.setText(labelRes);

			int minutes;
			int avgMinutes;
			float avgDuration;
			float avgDepth;
			float avgRmv;
			int days;
			DateTime dt;
			// Each case formats one statistic from the adapter's fields; a label with no case
			// leaves the value text as it was on the recycled view.
			switch (labelRes) {
			case R.string.stat_last_dive:
				// The date of the last dive is read from selectedDiver.endPressure as a timestamp
				// that TimeUtil splits; only year, month (one-based, hence minus one for Calendar)
				// and day are set.
				dt = TimeUtil.splitTimestamp(LogbookState.getInstance().selectedDiver.endPressure);
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR,dt.year);
				c.set(Calendar.MONTH,dt.month-1);
				c.set(Calendar.DAY_OF_MONTH,dt.dayOfMonth);
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(AppSettings.mainActivity);
				holder.valueView.setText(dateFormat.format(c.getTime()));									
				break;

			case R.string.stat_highest_dive_num:
				// The highest dive number is read from selectedDiver.startPressure.
				holder.valueView.setText(Integer.valueOf(LogbookState.getInstance().selectedDiver.startPressure).toString());									
				break;

			case R.string.stat_num_dives:
				holder.valueView.setText(Integer.valueOf(getDiveCount(StatsAdapter.this)).toString());									
				break;
			case R.string.stat_avg_dive_time:
				// The value is treated as minutes: an average below 10 is shown as minutes and
				// seconds, for example 7.5 gives 7 and (int)(450)%60 = 30, so "7:30min"; otherwise
				// 95.4 gives 95, so "1h 35min".
				avgDuration = getDiveCount(StatsAdapter.this)==0?0:(totalDuration/getDiveCount(StatsAdapter.this));
				avgMinutes =(int) avgDuration;
				if(getDiveCount(StatsAdapter.this) == 0) {
					holder.valueView.setText("---");									
				}
				else if((totalDuration/getDiveCount(StatsAdapter.this))<10) {
					holder.valueView.setText(String.format("%d:%02dmin",avgMinutes,((int)(totalDuration*60/getDiveCount(StatsAdapter.this)))%60));									
				}
				else {
					holder.valueView.setText(String.format("%dh %02dmin",avgMinutes/60,avgMinutes%60));									
				}				
				break;
			case R.string.stat_max_dive_time:
				// minutes holds the whole-number part of the duration, which the else branch splits
				// into h and min.
				minutes =(int)maxDuration; 
				// With no dives maxDuration stays 0, so minutes is 0 and "---" is shown.
				if(maxDuration>0 && maxDuration<10) {
					holder.valueView.setText(String.format("%d:%02dmin",minutes,((int)(maxDuration*60))%60));									
				}
				else if(minutes==0)
					holder.valueView.setText("---");
				else
					holder.valueView.setText(String.format("%dh %02dmin",minutes/60,minutes%60));				

				break;
			case R.string.stat_min_dive_time:
				minutes =(int)minDuration; 
				// minDuration is still -1 when no dive had a positive duration, which makes
				// minutes -1 and shows "---".
				if(minDuration>0 && minDuration<10) {
					holder.valueView.setText(String.format("%d:%02dmin",minutes,((int)(minDuration*60))%60));									
				}
				else if(minutes<=0)
					holder.valueView.setText("---");
				else
					holder.valueView.setText(String.format("%dh %02dmin",minutes/60,minutes%60));
				break;
			case R.string.stat_total_dive_time:
				minutes =(int)totalDuration;
				// Above 1440 minutes, days are shown with the remaining hours and also the total
				// hours, for example 1500 gives "1d 1h 00min" and "(25h 00min)".
				if(minutes > (60*24)) {
					days = (minutes/60)/24;
					holder.valueView.setText(String.format("%dd %dh %02dmin\n(%dh %02dmin)",days,(minutes/60)%24,minutes%60,minutes/60,minutes%60));									
				}
				else if(minutes==0)
					holder.valueView.setText("---");
				else if(totalDuration<10)
					holder.valueView.setText(String.format("%d:%02dmin",minutes,((int)(totalDuration*60))%60));
				else					
					holder.valueView.setText(String.format("%dh %02dmin",minutes/60,minutes%60));
				break;				
			case R.string.stat_max_depth:
				holder.valueView.setText(Units.formatLength(getMaxDepth(StatsAdapter.this)));									
				break;
			case R.string.stat_min_depth:
				if(getMinDepth(StatsAdapter.this) <= 0)
					holder.valueView.setText("---");
				else
					holder.valueView.setText(Units.formatLength(getMinDepth(StatsAdapter.this)));									
				break;
			case R.string.stat_avg_depth:
				// The average depth is the summed maximum depth of each dive divided by diveCount,
				// including dives whose depth is 0; a result of 0 shows "---".
				avgDepth = getDiveCount(StatsAdapter.this) == 0?0:(getTotalDepth(StatsAdapter.this)/getDiveCount(StatsAdapter.this));
				if(avgDepth == 0)
					holder.valueView.setText("---");									
				else
					holder.valueView.setText(Units.formatLength(avgDepth));									
				break;	
			case R.string.stat_max_rmv:
				if(getMaxRmv(StatsAdapter.this) == 0)
					holder.valueView.setText("---");									
				else
					holder.valueView.setText(Units.formatGasRate(getMaxRmv(StatsAdapter.this)));									
				break;
				
			case R.string.stat_min_rmv:
				if(getMinRmv(StatsAdapter.this) <= 0)
					holder.valueView.setText("---");
				else
					holder.valueView.setText(Units.formatGasRate(getMinRmv(StatsAdapter.this)));									
				break;
			case R.string.stat_avg_rmv:
				// After computeStats, totalRmv already holds the average over dives with a nonzero
				// RMV, not a sum.
				avgRmv = getTotalRmv(StatsAdapter.this);
				if(avgRmv == 0)
					holder.valueView.setText("---");									
				else								
					holder.valueView.setText(Units.formatGasRate(avgRmv));									
				break;	
			case R.string.diveinfo_hint_heartrate_avg:
				// After computeStats, totalHeartRate holds the integer average over dives that had
				// a positive maximum heart rate.
				float avgHeartRate = getTotalHeartRate(StatsAdapter.this);
				if(avgHeartRate == 0)
					holder.valueView.setText("---");									
				else								
					holder.valueView.setText(String.format("%dbpm",Integer.valueOf(getTotalHeartRate(StatsAdapter.this))));									
				break;	
			case R.string.diveinfo_hint_heartrate_max:
				if(getMaxHeartRate(StatsAdapter.this) == 0)
					holder.valueView.setText("---");									
				else
					holder.valueView.setText(String.format("%dbpm",Integer.valueOf(getMaxHeartRate(StatsAdapter.this))));									
				break;
			case R.string.diveinfo_hint_heartrate_min:
				// Both the initial 300 bound and a value that is not positive mean no usable
				// minimum was recorded.
				if(getMinHeartRate(StatsAdapter.this) <= 0 || getMinHeartRate(StatsAdapter.this) >= 300)
					holder.valueView.setText("---");
				else
					holder.valueView.setText(String.format("%dbpm",Integer.valueOf(getMinHeartRate(StatsAdapter.this))));									
				break;
			}
			return view;
		}

		@Override
		public int getViewType() {
			return 1;
		}			
	}	


	/**
	 * Counts dives for one calendar year; count starts at 1 because the item is created for the
	 * first dive of its year, and increment adds each further dive.
	 */
	public class YearStatItem implements StatItem {
		public final int year;
		public int count=0;
		public final LayoutInflater inflater;
		public YearStatItem(LayoutInflater inflater,int year) {
			this.year = year;
			this.inflater = inflater;
			this.count = 1;
		}

		@Override
		public View bindView(View v) {
			View view;
			ValueHolder holder;
			if(v == null) {
				view = inflater.inflate(R.layout.stat_entry, null);
				holder = new ValueHolder();
				holder.labelView = (TextView)view.findViewById(R.id.stat_text);
				holder.valueView = (TextView)view.findViewById(R.id.stat_value);
				view.setTag(holder);
			}
			else {
				view = v;
				holder = (ValueHolder)view.getTag();
			}
			holder.labelView.setText(Integer.valueOf(year).toString());
			holder.valueView.setText(Integer.valueOf(count).toString());
			return view;
		}
		public void increment() {
			count++;
		}
		@Override
		public int getViewType() {
			return 1;
		}			
	}	

	public static class ValueHolder {
		public TextView labelView;
		public TextView valueView;
	}

	public static class HeaderHolder {
		public TextView labelView;
	}

	/**
	 * resetItems runs at once so the list has header rows before any statistics are computed.
	 */
	public StatsAdapter(Activity activity,ListView listview, ProgressBar progressBar) {
		activityRef = new WeakReference<Activity>(activity);
		this.progressBar = progressBar;
		this.listView = listview;
		this.inflater = LayoutInflater.from(activity);
		this.items = new ArrayList<StatItem>();
		this.statItems = new ArrayList<StatItem>();
		resetItems();
	}
	@Override
	public int getCount() {
		// Rows are shown only when a diver is selected and its diveNumber is 0; otherwise the list
		// is empty whatever items holds.
		return LogbookState.getInstance().selectedDiver!=null&&
				LogbookState.getInstance().selectedDiver.diveNumber == 0 ? items.size():0;
	}
	@Override
	public Object getItem(int position) {
		// The position itself is returned, since rows are bound through items rather than fetched
		// by this method.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Types 0 and 1 match the count of 2 returned below, so the ListView only hands a row a
		// recycled view of its own kind.
		return items.get(position).getViewType();
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).bindView(convertView);
	}

	public static void refreshStats(StatsAdapter statsAdapter, boolean b) {
		statsAdapter.computeStats(b);
	}

	public static float getMaxDuration(StatsAdapter statsAdapter) {
		return statsAdapter.maxDuration;
	}
	public static float getMinDuration(StatsAdapter statsAdapter) {
		return statsAdapter.minDuration;
	}
	public static float getMaxDepth(StatsAdapter statsAdapter) {
		return statsAdapter.maxDepth;
	}
	public static float getMinDepth(StatsAdapter statsAdapter) {
		return statsAdapter.minDepth;
	}
	public static float getTotalDepth(StatsAdapter statsAdapter) {
		return statsAdapter.totalDepth;
	}
	public static float getMaxRmv(StatsAdapter statsAdapter) {
		return statsAdapter.maxRmv;
	}
	public static float getMinRmv(StatsAdapter statsAdapter) {
		return statsAdapter.minRmv;
	}
	public static float getTotalRmv(StatsAdapter statsAdapter) {
		return statsAdapter.totalRmv;
	}
	/**
	 * Resets every accumulator, walks every dive of the active GalmeDex, accumulates either all
	 * dives or only selected ones, turns the sums into averages and rebuilds statItems. It runs on
	 * the background thread and writes the fields that ValueStatItem later reads.
	 */
	public final void computeStats(boolean onlySelectedItems) {
		int year;
		totalDuration=0;
		maxDuration = 0;
		minDuration = -1.0f;
		totalDepth=0;
		maxDepth=0;	
		minDepth=-1.0f;	
		totalRmv=0;
		maxRmv=0;	
		minRmv=-1;	
		rmvCount = 0; 
		maxHeartRate = 0; 
		minHeartRate = 300;	
		heartRateCount = 0;	
		totalHeartRate=0;
		// TreeMap keeps the years sorted, so year rows appear in ascending order.
		Map<Integer,YearStatItem> yearStatItems = new TreeMap<Integer, YearStatItem>();
		diveCount = 0;

		//Get Dives
		GalmeDex activeGalmeDex = LogbookState.getInstance().getActiveGalmeDex();
		for (int i=0;i<activeGalmeDex.getDiveCount();i++){
			Dive d = activeGalmeDex.getDive(i);
			if(!onlySelectedItems || d.selected) {
				accumulateDive(d);
				diveCount++;
			}
			// Year counts include every dive, selected or not, although they are only displayed
			// when all dives are used.
			YearStatItem yearStatItem = yearStatItems.get(d.year);
			if(yearStatItem == null)
			{
				yearStatItem = new YearStatItem(inflater,d.year);								
				yearStatItems.put(d.year,yearStatItem);
			}
			else
				yearStatItem.increment();
		}
		// compute average
		if(heartRateCount == 0) {
			totalHeartRate = 0;
		}
		else {
			totalHeartRate/=heartRateCount;
		}
		if(rmvCount == 0) {
			totalRmv=0.0f;
		}
		else
			totalRmv/=rmvCount;
		

		
		statItems.clear(); 
		// The dive count, the per-year rows and the last dive date only appear for the whole
		// logbook; a selection starts with dive time.
		if(!onlySelectedItems) {
			statItems.add(new HeaderStatItem(inflater,R.drawable.info_number_dark,R.string.stat_dive_num));
			statItems.add(new ValueStatItem(inflater,R.string.stat_num_dives));
			if(yearStatItems.size() > 0) {
				statItems.add(new HeaderStatItem(inflater,R.drawable.info_number_dark,R.string.stat_dives_per_year));	
				// values() returns the items in key order, so index year is the year-th smallest
				// year.
				for(year=0;year<yearStatItems.size();year++)
					statItems.add((YearStatItem) yearStatItems.values().toArray()[year]);							
			}
			statItems.add(new HeaderStatItem(inflater,R.drawable.info_today_dark,R.string.stat_dive_date));
			statItems.add(new ValueStatItem(inflater,R.string.stat_last_dive));
		}
		statItems.add(new HeaderStatItem(inflater,R.drawable.info_clock_dark,R.string.stat_dive_time));
		statItems.add(new ValueStatItem(inflater,R.string.stat_total_dive_time));
		statItems.add(new ValueStatItem(inflater,R.string.stat_max_dive_time));
		statItems.add(new ValueStatItem(inflater,R.string.stat_min_dive_time));
		statItems.add(new ValueStatItem(inflater,R.string.stat_avg_dive_time));
		statItems.add(new HeaderStatItem(inflater,R.drawable.info_download_dark,R.string.stat_depth));
		statItems.add(new ValueStatItem(inflater,R.string.stat_max_depth));
		statItems.add(new ValueStatItem(inflater,R.string.stat_min_depth));
		statItems.add(new ValueStatItem(inflater,R.string.stat_avg_depth));
		statItems.add(new HeaderStatItem(inflater,R.drawable.info_rmv_dark,R.string.stat_rmv));
		statItems.add(new ValueStatItem(inflater,R.string.stat_max_rmv));
		statItems.add(new ValueStatItem(inflater,R.string.stat_min_rmv));
		statItems.add(new ValueStatItem(inflater,R.string.stat_avg_rmv));							
		// The heart rate section appears only when at least one dive had a positive maximum heart
		// rate.
		if(maxHeartRate>0) {
			statItems.add(new HeaderStatItem(inflater,R.drawable.info_hr_dark,R.string.stat_heartrate));
			statItems.add(new ValueStatItem(inflater,R.string.diveinfo_hint_heartrate_max));
			statItems.add(new ValueStatItem(inflater,R.string.diveinfo_hint_heartrate_min));
			statItems.add(new ValueStatItem(inflater,R.string.diveinfo_hint_heartrate_avg));
		}
	}
	/**
	 * Fills items with section headers only, as a placeholder shown before the first computation
	 * finishes.
	 */
	public final void resetItems() {
		items.clear();
		items.add(new HeaderStatItem(inflater,R.drawable.info_number_dark,R.string.stat_dive_num));
		items.add(new HeaderStatItem(inflater,R.drawable.info_number_dark,R.string.stat_dives_per_year));
		items.add(new HeaderStatItem(inflater,R.drawable.info_today_dark,R.string.stat_dive_date));
		items.add(new HeaderStatItem(inflater,R.drawable.info_clock_dark,R.string.stat_dive_time));
		items.add(new HeaderStatItem(inflater,R.drawable.info_download_dark,R.string.stat_depth));
		items.add(new HeaderStatItem(inflater,R.drawable.info_rmv_dark,R.string.stat_rmv));
		notifyDataSetChanged();
	}		

	public final void accumulateDive(Dive d)
	{
		float dtSeconds = d.duration; //einzelner Tauchgang
		totalDuration+=dtSeconds;
		if(dtSeconds>maxDuration)
			maxDuration=dtSeconds;
		// A dive with zero duration still adds to the total, which the average divides by
		// diveCount, but it can never become the minimum.
		if(d.duration > 0 && (minDuration == -1 || d.duration < minDuration))
			minDuration = d.duration;
		totalDepth+=d.maxDepth;
		if(d.maxDepth>maxDepth)
			maxDepth=d.maxDepth;
		// The same rule as for duration: a depth of 0 adds to the total but is skipped for the
		// minimum.
		if(d.maxDepth > 0 && (minDepth == -1 || d.maxDepth < minDepth))
			minDepth=d.maxDepth;
		if(d.maxHeartRate>maxHeartRate)
			maxHeartRate=d.maxHeartRate;
		// minHeartRate is lowered only by positive values, so a dive without heart data leaves it
		// untouched.
		if(d.minHeartRate>0 && d.minHeartRate<minHeartRate)
			minHeartRate=d.minHeartRate;
		// Only dives with a positive maximum heart rate count towards the average, and their
		// avgHeartRate values are summed.
		if(d.maxHeartRate>0)
		{
			heartRateCount++; //Zaehlt Tauchgaenge mit Pulsdatn
			totalHeartRate+=d.avgHeartRate;
		}
		if(d != null && d.mTPProfile==null)
		{
			// The renderer is built once and cached on the dive, so later computations reuse it.
			d.mTPProfile = new ProfileRenderer(null);
			d.mTPProfile.loadDive(d);
		}
		
		// reset() computes the statistics, multiTankRMV among them, before it is read below.
		d.mTPProfile.dataSource.reset();
		// An infinite RMV is ignored entirely; a zero RMV is left out of the average and the
		// minimum.
		if(d.multiTankRMV != Float.POSITIVE_INFINITY && d.multiTankRMV != Float.NEGATIVE_INFINITY)
		{
			if(d.multiTankRMV!=0)
			{
				totalRmv+=d.multiTankRMV;
				rmvCount++;
			}
			if(d.multiTankRMV>maxRmv)
				maxRmv=d.multiTankRMV;
			if(d.multiTankRMV>0 && (minRmv == -1 || d.multiTankRMV < minRmv))
				minRmv=d.multiTankRMV;
		}
	}
	/**
	 * Raw-typed accessors used by LoadStatsTask to reach the adapter's lists and views.
	 */
	public static List getItems(StatsAdapter statsAdapter) {
		return statsAdapter.items;
	}
	public static List getStatItems(StatsAdapter statsAdapter) {
		return statsAdapter.statItems;
	}
	public static WeakReference getActivityRef(StatsAdapter statsAdapter) {
		return statsAdapter.activityRef;
	}
	public static ProgressBar getProgressBar(StatsAdapter statsAdapter) {
		return statsAdapter.progressBar;
	}
	public static ListView getListView(StatsAdapter statsAdapter) {
		return statsAdapter.listView;
	}
	public static int getTotalHeartRate(StatsAdapter statsAdapter) {
		return statsAdapter.totalHeartRate;
	}
	public static int getMinHeartRate(StatsAdapter statsAdapter) {
		return statsAdapter.minHeartRate;
	}
	public static int getMaxHeartRate(StatsAdapter statsAdapter) {
		return statsAdapter.maxHeartRate;
	}
	public static int getDiveCount(StatsAdapter statsAdapter) {
		return statsAdapter.diveCount;
	}

	/**
	 * A fresh task is created each time because an AsyncTask instance can be executed only once.
	 */
	public void loadStatsAsync(boolean onlySelectedItems) {
		new LoadStatsTask().execute(onlySelectedItems);
	}
	public static float getTotalDuration(StatsAdapter statsAdapter) {
		return statsAdapter.totalDuration;
	}
}
