/*
 * Keeps one shared set of autocomplete adapters for the dive and place forms, built once by
 * getInstance through init from AppSettings.appContext. The site and dive-type adapters start with
 * fixed Place entries that carry negative ids. The country, archipelago, water, place-site and
 * buddy lists grow through the add methods, which skip duplicates and can re-sort. The other hint
 * lists come from string-array resources, and the set methods replace their first entry. Forms
 * look adapters up by hint string id through getAdapterForHint.
 */
package app.dive;

import android.content.Context;

import app.dialogs.BaseDropDownAdapter;
import app.dialogs.OptionArrayAdapter;
import app.dialogs.PlaceComparator;
import app.dialogs.WrappedListAdapter;
import app.dive.settings.AppSettings;
import app.alvezo.Units;

import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SuggestionCache {

	// filtered views on the site adapter
	public WrappedListAdapter<Place> countryFilter;
	/**
	 * Both this filter and countryFilter wrap siteAdapter, built with the values 256, 512 and
	 * 1024. getAdapterForHint returns them for the dive form's site, archipelago and country
	 * hints.
	 */
	public WrappedListAdapter<Place> siteFilter512;
	public WrappedListAdapter<Place> siteFilter256;

	// OptionArrayAdapter adapters
    public OptionArrayAdapter<Place> siteAdapter;
    public OptionArrayAdapter diveTypeAdapter;
    public OptionArrayAdapter weightAdapter;
    public OptionArrayAdapter visibilityAdapter;
    public OptionArrayAdapter divesuitAdapter;
    public OptionArrayAdapter tankSizeAdapter;
    public OptionArrayAdapter weatherAdapter;
    public OptionArrayAdapter wavesAdapter;
    public OptionArrayAdapter buddiesAdapter;
    public OptionArrayAdapter currentAdapter;

    public OptionArrayAdapter countryAdapter;
    public OptionArrayAdapter archipelagoAdapter;
    public OptionArrayAdapter stretchWaterAdapter;
    public OptionArrayAdapter placeSiteAdapter;

    // compare strings
    public Comparator ignoreCaseComparator;

    // compare sites
    public PlaceComparator clearListener;

    public static SuggestionCache instance = null;

    /**
     * Creates and initializes the shared instance on the first call; after release, the next call
     * builds a fresh one.
     */
    public static SuggestionCache getInstance() {
        if ( instance == null ) {
            instance = new SuggestionCache();
            instance.init();
        }
        return instance;
    }

    public final synchronized void init() {
        
        // AppSettings.appContext must be set before this runs, because every label and string
        // array is read through it.
        Context ctx = AppSettings.appContext;
        
        // compare strings
        ignoreCaseComparator = new Comparator<String>() {
            @Override
            public int compare(String item1, String item2) {
                // Case-insensitive ordering, used by every sort of a string list in this class;
                // siteAdapter is sorted with PlaceComparator instead.
                return item1.compareToIgnoreCase(item2);
            };
        };

        // compare sites
        clearListener = new PlaceComparator();

        // buddies
        buddiesAdapter = new OptionArrayAdapter<String>(ctx,
                R.layout.my_actv_item, R.string.diveinfo_hint_buddies, false,
                null);

        // sites
        for ( int n=0; n<defaultSites.length; n++ ) {
        	defaultSites[n] = new Place();
        	// Ids run from -length up to -1, so four labels give the ids -4, -3, -2 and -1.
        	// defaultSites is static, so each init replaces the shared entries.
        	defaultSites[n].id = -defaultSites.length + n;
        	defaultSites[n].site = ctx.getString(siteLabelIds[n]);
        }
        
        // The defaults are filled before this call because the array is passed to the constructor.
        siteAdapter = new OptionArrayAdapter<Place>(ctx,
                R.layout.my_actv_item, R.string.diveinfo_hint_site, true,
                defaultSites);

        siteFilter256 = new WrappedListAdapter<Place>(siteAdapter, 256 );
        siteFilter512 = new WrappedListAdapter<Place>(siteAdapter, 512 );
        countryFilter = new WrappedListAdapter<Place>(siteAdapter, 1024 );
        
        // add default sites
        for ( int n=0; n<defaultSites.length; n++ ) {
        	// The same Place objects are added again as items; reset repeats this step after
        	// clearing.
        	siteAdapter.addItem( defaultSites[n] );
        }
        
        placeSiteAdapter = new OptionArrayAdapter<String>(ctx,
                R.layout.my_actv_item, R.string.diveinfo_hint_site, false,
                null);

        // archipelagos, waters, countries
        archipelagoAdapter = new OptionArrayAdapter<String>(ctx,
                R.layout.my_actv_item, R.string.diveinfo_hint_archipelago, false,
                null);

        stretchWaterAdapter = new OptionArrayAdapter<String>(ctx,
                R.layout.my_actv_item, R.string.placeinfo_hint_stretchwater, false,
                null);

        countryAdapter = new OptionArrayAdapter<String>(ctx,
                R.layout.my_actv_item, R.string.diveinfo_hint_country, false,
                null);

        // dive types
        for ( int n=0; n<defaultDiveTypes.length; n++ ) {
        	defaultDiveTypes[n] = new Place();
        	// The dive types follow the same scheme as the sites: a single entry with id -1 and
        	// the text of its label.
        	defaultDiveTypes[n].id = -defaultDiveTypes.length + n;
        	defaultDiveTypes[n].site = ctx.getString(diveTypeLabelIds[n]);
        }
        
        diveTypeAdapter = new OptionArrayAdapter<Place>(ctx,
                R.layout.my_actv_item, R.string.diveinfo_hint_divetype, true,
                defaultDiveTypes);

        // add default diveTypes
        for ( int n=0; n<defaultDiveTypes.length; n++ ) {
        	// The label strings, not the Place objects, are added as items.
        	diveTypeAdapter.addItem(ctx.getString(diveTypeLabelIds[n]));
        }
        
        // weight
        weightAdapter = new OptionArrayAdapter<String>(ctx,
                R.layout.my_actv_item, R.string.diveinfo_hint_weight, true,
                null);

		// visiblity
		ArrayList<String> vi_stringlist = new ArrayList(Arrays.asList(ctx
				.getResources().getStringArray(
						R.array.diveinfo_hint_visibility)));
		// Each of the remaining hint lists is copied from its resource array into a resizable
		// ArrayList before it is handed to its adapter.
		visibilityAdapter = new OptionArrayAdapter<String>(ctx,
				R.layout.my_actv_item, vi_stringlist,
				R.string.diveinfo_hint_visibility, true);
		
		// divesuit
		String hint_array [] = ctx.getResources().getStringArray(
				R.array.diveinfo_hint_divesuit);
		ArrayList<String> ds_stringlist = new ArrayList(Arrays.asList(hint_array));
		divesuitAdapter = new OptionArrayAdapter<String>(ctx,
				R.layout.my_actv_item, ds_stringlist,
				R.string.diveinfo_hint_divesuit, true);
		
		// tank
		String hint_array_ts[] = ctx.getResources().getStringArray(
				(AppSettings.gpsMode & 0x10) == 0 ? R.array.diveinfo_hint_tanksize
						: R.array.diveinfo_hint_tanksize_imperial);
		// Bit 0x10 of AppSettings.gpsMode selects the imperial tank-size array instead of the
		// default one.
		ArrayList<String> ts_stringlist = new ArrayList(Arrays.asList(hint_array_ts));
		tankSizeAdapter = new OptionArrayAdapter<String>(ctx,
				R.layout.my_actv_item, ts_stringlist,
				R.string.diveinfo_hint_tanksize, true);
		
		// weather
		String hint_array_weather[] = ctx.getResources().getStringArray(
				R.array.diveinfo_hint_weather);
		ArrayList<String> weather_stringlist = new ArrayList(Arrays.asList(hint_array_weather));
		weatherAdapter = new OptionArrayAdapter<String>(ctx,
				R.layout.my_actv_item, weather_stringlist,
				R.string.diveinfo_hint_weather, true);
		
		String hint_array_waves[] = ctx.getResources().getStringArray(
				R.array.diveinfo_hint_waves);
		ArrayList<String> waves_stringlist = new ArrayList(Arrays.asList(hint_array_waves));
		wavesAdapter = new OptionArrayAdapter<String>(ctx,
				R.layout.my_actv_item, waves_stringlist,
				R.string.diveinfo_hint_waves, true);
		
		String hint_array_current[] = ctx.getResources().getStringArray(
				R.array.diveinfo_hint_current);
		ArrayList<String> current_stringlist = new ArrayList(Arrays.asList(hint_array_current));
		currentAdapter = new OptionArrayAdapter<String>(ctx,
                R.layout.my_actv_item, current_stringlist,
                R.string.diveinfo_hint_current, true);
    }

    /**
     * Single slot for the last formatted weight. setWeightText writes it even when it then returns
     * early.
     */
    public String weightValues[] = { " " };
     
    public synchronized void setWeightText(float weight) {

    	weightValues[0] = Units.formatWeight(weight);

    	// A weight of exactly 0 or a missing adapter leaves the list untouched.
    	if ( weightAdapter == null || weight == 0.0f ) {
    		return;
    	}
    	// Errors while fetching or removing the first item are ignored, so the new weight is still
    	// added afterwards with addItem.
    	try {
    		Object item = weightAdapter.getItem( 0 );
    		weightAdapter.removeItem( item );
    	}
    	catch ( Exception e) {
    	}
    	weightAdapter.addItem( weightValues[0] );
    }            

    public void setTankPressure(float tpr) {
    	
    	// Replaces the first tank-size entry with tpr formatted by Units.formatVolume against
    	// 3000. A value of 0 or a missing adapter changes nothing.
    	if ( tankSizeAdapter == null || tpr == 0.0f ) {
    		return;
    	}
    	try
    	{   		
    		// If getItem or removeItem throws, the insert is skipped.
    		Object item = tankSizeAdapter.getItem( 0 );
    		tankSizeAdapter.removeItem( item );
    		tankSizeAdapter.insertItem( Units.formatVolume(tpr, 3000.0f), 0 );
    	}
    	catch ( Exception e ) 
    	{
    	}
    }

    public void setVisibilityText(String value) {
    	
    	// Null or empty values are ignored.
    	if ( visibilityAdapter == null || value == null || value.equals("")) {
    		return;
    	}
    	try
    	{
    		// The value replaces the first entry, so the list a, b, c becomes value, b, c. If
    		// fetching or removing that entry throws, nothing is inserted.
    		Object item = visibilityAdapter.getItem( 0 );
    		visibilityAdapter.removeItem( item );
    		visibilityAdapter.insertItem( value, 0 );
    	}
    	catch ( Exception  e) {
    	}
    }

    public void setDivesuitText(String value) {
    	// Uses the same first-entry replacement as setVisibilityText, here on the dive suit list;
    	// the weather, waves and current setters below do the same on their own lists.
    	if ( divesuitAdapter == null || value == null || value.equals("")) {
    		return;
    	}
    	try
    	{
    		Object item = divesuitAdapter.getItem( 0 );
    		divesuitAdapter.removeItem( item );
    		divesuitAdapter.insertItem( value, 0 );
    	}
    	catch ( Exception e ) 
    	{
    	}
    }

    public void setWeatherText(String value) {
    	if ( weatherAdapter == null || value == null || value.equals("")) {
    		return;
    	}
    	try
    	{
    		Object item = weatherAdapter.getItem( 0 );
    		weatherAdapter.removeItem( item );
    		weatherAdapter.insertItem( value, 0 );
    	}
    	catch ( Exception e ) 
    	{
    	}
    }

    public void setWavesText(String value) {
    	if ( wavesAdapter == null || value == null || value.equals("")) {
    		return;
    	}
    	try
    	{
    		Object item = wavesAdapter.getItem( 0 );
    		wavesAdapter.removeItem( item );
    		wavesAdapter.insertItem( value, 0 );
    	}
    	catch ( Exception  e ) 
    	{
    	}
    }

    public void setCurrentText(String value) {
    	if ( currentAdapter == null || value == null || value.equals("")) {
    		return;
    	}
    	try
    	{
    		Object item = currentAdapter.getItem( 0 );
    		currentAdapter.removeItem( item );
    		currentAdapter.insertItem( value, 0 );
    	}
    	catch ( Exception e ) 
    	{
    	}
    }

    public synchronized void release() {
        // Clears only the static reference, so the next getInstance call builds a new cache and
        // runs init on it; this object's adapters are not emptied.
        instance = null;
    };

    public synchronized void addBuddy(String buddy) {
        // Adds the buddy and re-sorts the list.
        addBuddy(buddy, true);
    };

    public synchronized void addCountry(String country, boolean sort) {
        // Null and empty input is ignored.
        if (country == null || country.equals("") || countryAdapter == null) {
            return;
        }
        boolean fnd = false;
        int cnt = countryAdapter.getOriginalCount();
        // Looks for an exact, case-sensitive match among the adapter's original items, so "Malta"
        // and "malta" are both kept even though the optional sort ignores case.
        for (int n = 0; n < cnt && !fnd; n++) {
            fnd = country.equals((String) countryAdapter.getOriginalItem(n));
        };
        if (!fnd) {
            countryAdapter.addItem(country);
            if (sort)
                countryAdapter.sortItems(ignoreCaseComparator);
        };
    };

    public synchronized void addArchipelago(String archipelago, boolean sort) {
        if (archipelago == null || archipelago.equals("") || archipelagoAdapter == null) {
            return;
        };
        boolean fnd = false;
        // Same duplicate check as addCountry.
        int cnt = archipelagoAdapter.getOriginalCount();
        for (int n = 0; n < cnt && !fnd; n++) {
            fnd = archipelago.equals((String) archipelagoAdapter.getOriginalItem(n));
        };
        if (!fnd) {
            archipelagoAdapter.addItem(archipelago);
            if (sort)
                archipelagoAdapter.sortItems(ignoreCaseComparator);
        };
    }

    public synchronized void addSite(String site, boolean sort) {
        if (site == null || site.equals("") || placeSiteAdapter == null) {
            return;
        };
        boolean fnd = false;
        int cnt = placeSiteAdapter.getOriginalCount();
        for (int n = 0; n < cnt && !fnd; n++) {
            fnd = site.equals((String) placeSiteAdapter.getOriginalItem(n));
        };
        if (!fnd) {
            placeSiteAdapter.addItem(site);
            if (sort)
                sortPlaceSites();
        };
    };

    public synchronized void addStretchWater(String stretchWater, boolean sort) {
        if (stretchWater == null || stretchWater.equals("") || stretchWaterAdapter == null)
            return;
        boolean fnd = false;
        // Same duplicate check as addCountry.
        int cnt = stretchWaterAdapter.getOriginalCount();
        for (int n = 0; n < cnt && !fnd; n++) {
            fnd = stretchWater.equals((String) stretchWaterAdapter.getOriginalItem(n));
        };
        if (!fnd) {
            stretchWaterAdapter.addItem(stretchWater);
            if (sort)
                stretchWaterAdapter.sortItems(ignoreCaseComparator);
        };
    }

    public synchronized void setSelectedSite(Place site, boolean sort) {
        if (site == null || siteAdapter == null)
            return;
        siteAdapter.getOriginalCount();
        // Unlike the string lists, places are added with no duplicate check.
        siteAdapter.addItem( site );
        if (sort) {
            sortSites();
        }
    };

    public synchronized void sortLists() {
        // Sorts the four place-field lists case-insensitively; init must have run first, because
        // every adapter is used directly.
        countryAdapter.sortItems (ignoreCaseComparator);
        sortPlaceSites();
        archipelagoAdapter.sortItems (ignoreCaseComparator);
        stretchWaterAdapter.sortItems (ignoreCaseComparator);
    };

    public synchronized void sortSites() {
        siteAdapter.sortItems( clearListener );
    }; 
    
    public final void sortPlaceSites() {
        placeSiteAdapter.sortItems(ignoreCaseComparator);
    };
    
    public synchronized void sortAll() {
        // Sites are ordered with PlaceComparator first, then the string lists.
        sortSites();
        sortLists();
    };

    public synchronized void sortBuddies() {
        if (buddiesAdapter != null)
            buddiesAdapter.sortItems(ignoreCaseComparator);
    };

    public synchronized void addBuddy(String buddy, boolean sort) {
        if (buddy == null || buddy.equals("") || buddiesAdapter == null) {
            return;
        };
        boolean fnd = false;
        // Same exact, case-sensitive duplicate check as addCountry.
        int cnt = buddiesAdapter.getOriginalCount();
        for (int n = 0; n < cnt && !fnd; n++) {
            fnd = buddy.equals((String) buddiesAdapter.getOriginalItem(n));
        };
        if (!fnd) {
            buddiesAdapter.addItem( buddy );
            if (sort)
            	buddiesAdapter.sortItems(ignoreCaseComparator);
        };
    };

    public synchronized void reset() {
        // Restores siteAdapter to only the default sites and empties the place-site, country,
        // archipelago and stretch-water lists. Buddies, dive types, weight and the resource-based
        // lists keep their items.
        siteAdapter.clearItems();
        for ( int n=0; n<defaultSites.length; n++ ) {
        	siteAdapter.addItem( defaultSites[n] );
        }
        placeSiteAdapter.clearItems();
        countryAdapter.clearItems();
        archipelagoAdapter.clearItems();
        stretchWaterAdapter.clearItems();
    };

    /**
     * Labels for the default sites, matched by index; init reads one label per defaultSites slot,
     * so both arrays must have the same length.
     */
    public int siteLabelIds[] = { R.string.combo_new
                                  ,R.string.combo_select_list
                                  ,R.string.combo_edit
                                  ,R.string.combo_remove_dive_site
    };
    
    /**
     * Static, so it is shared by every instance and refilled with new Place objects on each init.
     */
    public static Place defaultSites[] = { null, null, null, null };

    /**
     * One label per slot of defaultDiveTypes, matched by index in init.
     */
    public int diveTypeLabelIds[] = { R.string.combo_delete };
    
    public static Place defaultDiveTypes[] = { null };
    
    public BaseDropDownAdapter getAdapterForHint( Context ctx, int hint_id ) {
    
    	// The dive form's site, archipelago and country hints get the wrapped views over
    	// siteAdapter, while the place form's hints get the plain string lists. Any unmatched id
    	// returns null.
    	switch ( hint_id ) {
    	
    	case R.string.diveinfo_hint_tanksize : 
    		return tankSizeAdapter; 

    	case R.string.diveinfo_hint_visibility :
    		return visibilityAdapter;

    	case R.string.diveinfo_hint_waves : 
    		return wavesAdapter; 

    	case R.string.diveinfo_hint_current : 
    		return currentAdapter; 

    	case R.string.diveinfo_hint_divesuit : 
    		return divesuitAdapter; 

    	case R.string.diveinfo_hint_weather : 
    		return weatherAdapter; 

    	case R.string.diveinfo_hint_buddies : 
    		return buddiesAdapter; 

    	case R.string.diveinfo_hint_site : 
    		return siteFilter256; 

    	case R.string.diveinfo_hint_archipelago : 
    		return siteFilter512; 

    	case R.string.diveinfo_hint_country : 
    		return countryFilter; 

    	case R.string.diveinfo_hint_divetype : 
    		return diveTypeAdapter; 

    	case R.string.diveinfo_hint_weight : 
    		return weightAdapter; 

    	case R.string.placeinfo_hint_site : 
    		return placeSiteAdapter; 

    	case R.string.placeinfo_hint_archipelago :
    		return archipelagoAdapter; 

    	case R.string.placeinfo_hint_country :
    		return countryAdapter; 

    	case R.string.placeinfo_hint_stretchwater :
    		return stretchWaterAdapter; 
    		
        default: return null; 	
    	}
    }
}
