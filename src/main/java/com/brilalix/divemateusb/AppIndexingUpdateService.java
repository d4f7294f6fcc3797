/*
 * Rebuilds the Firebase App Indexing entries for the logbook's dives, dive sites and equipment in
 * a background job. onHandleWork walks the three lists held by LogbookState and turns each item
 * into a note-style document through the matching build method. It passes the growing list to
 * flushIndexBatch, which sends it to FirebaseAppIndex in batches and then empties it. The dive and
 * place builders share one StringBuilder, and dives also use a Formatter that writes into that
 * same buffer.
 */
package com.brilalix.divemateusb;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.galmedex.GalmeDexAdapter;
import app.galmedex.PlaceListAdapter;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.DigitalDocumentBuilder;
import com.google.firebase.appindexing.builders.Indexables;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.concurrent.ExecutionException;

public class AppIndexingUpdateService extends JobIntentService {

	
	/**
	 * The intent carries no extras because onHandleWork reads everything from LogbookState.
	 * JobIntentService needs one job id per service class, so any other enqueue of this class must
	 * also use 42.
	 */
	public static void scheduleUpdate(Context context) {
		Intent intent = new Intent();
		enqueueWork(context, AppIndexingUpdateService.class, 42, intent);
	}

	/**
	 * Returns null for a null dive. name and text are each read from the shared buffer right after
	 * a helper call, so their content depends on how those helpers fill and reset sb.
	 */
	public static Indexable buildDiveDocument(Dive dive, StringBuilder sb, Formatter fm) {
		Indexable ret = null;
		if (dive==null) return ret;

		// Build dive name
		GalmeDexAdapter.buildLocationText(sb, dive);
		String name =  sb.toString();

		// Build dive summary text
		GalmeDexAdapter.buildDiveSummary(sb,fm,dive);
		String text = sb.toString();

		// Build meta data
		Indexable.Metadata.Builder metadataBuilder = new Indexable.Metadata.Builder().setWorksOffline(true);

		// Build indexable document
		DigitalDocumentBuilder builder = Indexables.noteDigitalDocumentBuilder()
				.setName("\ud83d\udc20 "+name)
				.setText("#"+Integer.toString(dive.number)+" "+text)
				.setDescription(dive.getNotes())
				.setMetadata(metadataBuilder)
				.setUrl(dive.getDiveUrl());
		// Keywords must be added before build(), because the built Indexable does not pick up
		// later changes to the builder.
		dive.setKeywords(builder);
		ret = builder.build();
		
		return ret;
	}

	public static Indexable buildPlaceDocument(Place place, StringBuilder sb) {
		Indexable ret = null;
		if (place==null) return ret;

		// Build site text and name
		PlaceListAdapter.appendLocation(place,sb);
		String text = sb.toString();
		String name = PlaceListAdapter.getSiteName(place);

		// Build meta data
		Indexable.Metadata.Builder metadataBuilder = new Indexable.Metadata.Builder().setWorksOffline(true);

		// Build indexable document
		DigitalDocumentBuilder builder = Indexables.noteDigitalDocumentBuilder()
				.setName("\ud83c\udfdd "+name)
				.setText(text)
				.setDescription(place.notes == null?"":place.notes)
				.setMetadata(metadataBuilder)
				.setUrl(place.getDivesiteUrl());
		place.setKeywords(builder);
		ret = builder.build();

		return ret;
	}

	/**
	 * Unlike the other builders, this one needs no shared buffer, since every field comes straight
	 * from the item.
	 */
	public static Indexable buildEquipmentDocument(EquipmentItem equipment) {
		Indexable ret = null;
		if (equipment==null) return ret;


		// Build meta data
		Indexable.Metadata.Builder metadataBuilder = new Indexable.Metadata.Builder().setWorksOffline(true);

		// Build indexable document
		DigitalDocumentBuilder builder = Indexables.noteDigitalDocumentBuilder()
				.setName("\ud83d\udc55 "+equipment.notes+" "+equipment.displayName)
				.setText(equipment.type+" "+equipment.comment)
				.setDescription(equipment.title == null?"":equipment.title)
				.setMetadata(metadataBuilder)
				.setUrl(equipment.getUrl());
		equipment.addSearchKeywords(builder);
		ret = builder.build();

		return ret;
	}

	/**
	 * Flushes after every 500th index and at the last index, even when null items were skipped.
	 * For example, with 1200 dives it sends at i=499, 999 and 1199, and the last batch holds 200
	 * items.
	 */
	public final void flushIndexBatch(ArrayList<Indexable> indexList, int currentItem, int totalItemCount) {
		if (indexList.size()>0 && ((currentItem % 500 == 499)||currentItem==(totalItemCount-1))) {
			Log.i(">>>", "update index");
			Indexable[] batchList = new Indexable[indexList.size()];
			indexList.toArray(batchList);
			// Tasks.await blocks this worker thread until the update finishes. A failure is only
			// logged, and the list is still cleared below, so that batch is dropped and not
			// retried.
			try {
				Tasks.await(FirebaseAppIndex.getInstance().update(batchList));
			}  catch (ExecutionException ex) {
				Log.i(">>>", ex.getMessage());
			} catch (InterruptedException ex) {
				Log.i(">>>", ex.getMessage());
			}
			indexList.clear();
		}
	}

	@Override
	public void onHandleWork(Intent intent) {
		Log.i(">>>", "update index");

		// Build list of indexable objects
		ArrayList<Indexable> indexList = new ArrayList<>();
		// Name and text buffer
		StringBuilder sb = new StringBuilder();
		Formatter fm = new Formatter(sb);

		// Dives
		Log.i(">>>", "update dives");
		// The count is read again on every pass and on every flush check. A list that changes size
		// while the job runs can therefore move the final flush point.
		for (int i=0;i<LogbookState.getInstance().galmeDex.getDiveCount();i++) {
			Dive dive = LogbookState.getInstance().galmeDex.getDive(i);
			Indexable indexable = buildDiveDocument(dive,sb,fm);
			if (indexable!=null) {
				indexList.add(indexable);
			}
			flushIndexBatch(indexList,i,LogbookState.getInstance().galmeDex.getDiveCount());
		}

		// Places
		Log.i(">>>", "update divesites");
		// The dive loop's final flush normally leaves the list empty already. Clearing it here
		// keeps any leftover dive documents out of the site batches.
		indexList.clear();
		for (int i=0;i<LogbookState.getInstance().siteList.getPlaceCount();i++) {
			Place place = LogbookState.getInstance().siteList.getPlace(i);
			Indexable indexable = buildPlaceDocument(place,sb);
			if (indexable!=null) {
				indexList.add(indexable);
			}
			flushIndexBatch(indexList,i,LogbookState.getInstance().siteList.getPlaceCount());
		}

		// Equipment
		Log.i(">>>", "update equipment");
		indexList.clear();
		for (int i=0;i<LogbookState.getInstance().equipmentList.count();i++) {
			EquipmentItem item = LogbookState.getInstance().equipmentList.getAt(i);
			Indexable indexable = buildEquipmentDocument(item);
			if (indexable!=null) {
				indexList.add(indexable);
			}
			flushIndexBatch(indexList,i,LogbookState.getInstance().equipmentList.count());
		}
	}
}
