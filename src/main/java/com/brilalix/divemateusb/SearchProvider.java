/*
 * Answers search-suggestion queries by matching the lowercased last URI segment against dive
 * sites, dives and equipment, and returns one MatrixCursor row per match. Which lists are searched
 * depends on the screen the navigator reports as current. When no application context is set,
 * query sets up the app state itself, loads each list it needs, and releases that state before
 * returning, so a query made outside a running app leaves nothing loaded. insert, update, delete
 * and getType change nothing and return 0 or null.
 */
package com.brilalix.divemateusb;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import app.dive.AppInitializer;
import app.dive.DiveRecord2;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.galmedex.GalmeDexAdapter;
import app.galmedex.PlaceListAdapter;
import app.dive.settings.AppSettings;

import java.util.Formatter;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class SearchProvider extends ContentProvider
	{

	/** Returns dives, divesites and equipment filtered with the queried search string */
	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
		{
		String searchString = uri.getLastPathSegment();
		searchString = searchString.toLowerCase();

		// Row layout: a category string as intent data, the item id twice (as intent data id and
		// as row id), an icon resource id, a title and a subtitle.
		MatrixCursor cursor = new MatrixCursor( new String[]
			{ SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, BaseColumns._ID, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2 } );

		boolean isIntendedForDives = false;
		boolean isIntendedForPlaces = false;
		boolean isIntendedForEquipment = false;

		ScreenNavigator screenNavigator = ScreenNavigator.getInstance();

		// An open data panel limits the search to dives; a screen outside the content mode tested
		// next searches all three lists; otherwise only sites are searched.
		if ( screenNavigator.isDataPanelOpen() )
			{
			// dive data panel is open
			isIntendedForDives = true;
			}
		else if ( !screenNavigator.isContentMode(131072) )
			{
			isIntendedForDives = true;
			isIntendedForPlaces = true;
			isIntendedForEquipment = true;
			}
		else
			{
			// only divesites are searched
			isIntendedForPlaces = true;
			}

		// textArea and formatter are reused for every row, and each row's text is taken with
		// toString right after it is built.
		StringBuilder textArea = new StringBuilder();
		Formatter formatter = new Formatter( textArea );

		boolean noLoadingNecesaryBecauseAlreadyLoaded = true;

		// A null application context means app state is not loaded, so it is set up here with the
		// active diver id read from preferences, -1 when none is stored; clearing the flag makes
		// each branch load its list and the state be released at the end.
		if ( AppSettings.appContext == null )
			{
			AppSettings.appContext = getContext();

			AppInitializer.getInstance();
			LogbookState.getInstance().selectedDiver = new DiveRecord2();
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( AppSettings.appContext );
			LogbookState.getInstance().selectedDiver.timestamp = sharedPref.getLong( "pref_activediverId", -1 );

			noLoadingNecesaryBecauseAlreadyLoaded = false;
			}

		// get suggestions for places from local list
		if ( isIntendedForPlaces )
			{
			if ( noLoadingNecesaryBecauseAlreadyLoaded == false )
				{
				// force Sites to load if not in memory
				LogbookState.getInstance().siteList.restoreSelection();
				}

			// The TreeSet orders results by Place.compareTo under the current static sort settings
			// and keeps only one of any places that compare equal.
			TreeSet<Place> thisSiteList = new TreeSet<Place>();

			LogbookState.getInstance().siteList.searchPlaces( searchString, thisSiteList );

			for (Place place : thisSiteList)
				{
				PlaceListAdapter.appendLocation( place, textArea );
				String text = textArea.toString();

				// Site rows use 0 as the icon value, while dive and equipment rows pass a drawable
				// id.
				cursor.addRow( new Object []
					{ "divesites", Long.valueOf( place.id ), Long.valueOf( place.id ), Integer.valueOf( 0 ), PlaceListAdapter.getSiteName( place ), text } );
				}
			}

		// get suggestions for dives from local list
		if ( isIntendedForDives )
			{
			if ( noLoadingNecesaryBecauseAlreadyLoaded == false )
				{
				// force Galmedex to load if not in memory
				LogbookState.getInstance().galmeDex.restoreSelection();
				}

			// get search results from complete galmedex
			TreeSet<Dive> thisGalmeDex = new TreeSet<Dive>();
			LogbookState.getInstance().galmeDex.findDivesMatching( searchString, thisGalmeDex );

			for ( Dive record : thisGalmeDex )
				{
				// create display text from short location
				GalmeDexAdapter.buildLocationText( textArea, record );
				String displayName = textArea.toString();

				// create suggestion text from short dive summary
				GalmeDexAdapter.buildDiveSummary( textArea, formatter, record );
				String displayText = textArea.toString();

				// get correct icon and search result
				final int iconId = GalmeDexAdapter.getDiveIcon( record );

				cursor.addRow( new Object []
					{ "dives", Long.valueOf( record.id ), Long.valueOf( record.id ), Integer.valueOf( iconId ), displayName, displayText } );
				}
			}

		// get suggestions for equipment from local list
		if ( isIntendedForEquipment )
			{
			if ( noLoadingNecesaryBecauseAlreadyLoaded == false )
				{
				// force Equipmentlist to load if not in memory
				LogbookState.getInstance().equipmentList.reload();
				}

			Vector<EquipmentItem> equipment_vec = new Vector<EquipmentItem>();
			LogbookState.getInstance().equipmentList.search( searchString, equipment_vec );

			Iterator<EquipmentItem> iter = equipment_vec.iterator();
			while ( iter.hasNext() )
				{
				EquipmentItem equipment = iter.next();
				cursor.addRow( new Object []
					{ "equipment", Long.valueOf( equipment.serverId ), Long.valueOf( equipment.serverId ), Integer.valueOf( R.drawable.toolbar_default_equipment ), equipment.displayName, equipment.type } );
				}
			}

		// Undoes the setup made above for this query, so the next query with no context loads the
		// lists again.
		if ( noLoadingNecesaryBecauseAlreadyLoaded == false )
			{
			// end lazy loading logic: release the lists again
			AppSettings.appContext = null;
			LogbookState.getInstance().release();
			}

		return cursor;
		}

	@Override
	public int delete( Uri arg0, String arg1, String[] arg2 )
		{
		return 0;
		}

	@Override
	public String getType( Uri uri )
		{
		Log.i( ">>>> getType", "1" );
		return null;
		}

	@Override
	public Uri insert( Uri arg0, ContentValues arg1 )
		{
		return null;
		}

	@Override
	public boolean onCreate()
		{
		return true;
		}

	@Override
	public int update( Uri arg0, ContentValues arg1, String arg2, String[] arg3 )
		{
		return 0;
		}

	}
