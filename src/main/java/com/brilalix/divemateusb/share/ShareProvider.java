package com.brilalix.divemateusb.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Hands files from the app's files directory to other apps through content URIs under the
 * authority "com.brilalix.divemateusb.provider".
 */
public class ShareProvider extends ContentProvider {
	public UriMatcher uriMatcher;
	
	public boolean onCreate() {
		// onCreate runs before any other call on a provider, so the matcher exists by the time
		// openFile runs. Code 1 stands for img/ followed by one path segment.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.brilalix.divemateusb.provider", "img/*", 1);
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Log.i(" - openFile", "Called with uri: '" + uri + "'." + uri.getLastPathSegment());
		// Check incoming Uri against the matcher 
		switch (uriMatcher.match(uri)) {
			// If it returns 1 - then it matches the Uri defined in onCreate() 
			case 1: 
				String fileName = uri.getLastPathSegment();
				// only plain file names inside the files directory may be opened
				if (fileName.contains(File.separator) || fileName.equals(".."))
					throw new FileNotFoundException("Unsupported uri: " + uri.toString());
				String fileLocation = getContext().getFilesDir() + File.separator + fileName;
				// If the file is missing, ParcelFileDescriptor.open throws FileNotFoundException,
				// which reaches the caller unchanged.
				return ParcelFileDescriptor.open(new File(fileLocation), ParcelFileDescriptor.MODE_READ_ONLY);
			default: 
				Log.i(" - openFile", "Unsupported uri: '" + uri + "'.");
				// Otherwise unrecognized Uri 
				throw new FileNotFoundException("Unsupported uri: " + uri.toString()); 
		} 
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always reports zero rows affected; update does the same.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The requested projection is only logged, and the cursor always carries all six columns.
		Log.i(">>>> projection", Arrays.toString(projection));
		String fileLocation = getContext().getFilesDir() + File.separator + uri.getLastPathSegment();
		File file = new File(fileLocation);
		long current = System.currentTimeMillis();
		MatrixCursor cursor = new MatrixCursor(new String[] {
				Images.ImageColumns._ID,
				Images.ImageColumns.DATA,
				Images.ImageColumns.ORIENTATION,
				Images.ImageColumns.MIME_TYPE,
				Images.ImageColumns.DATE_TAKEN,
				Images.ImageColumns.DISPLAY_NAME});
		// The row holds id 0, the File object as DATA, orientation 0, MIME type image/png, the
		// current time as DATE_TAKEN and the last segment as display name. query consults neither
		// the matcher nor whether the file exists.
		cursor.addRow(new Object[] {0, file, Integer.valueOf(0), "image/png", current, uri.getLastPathSegment()});
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		return null;
	}
	
}
