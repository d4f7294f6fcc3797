/*
 * Content provider that serves files from the app's private files directory as read-only JPEG
 * images under the img/ path. query reports a single fixed row of image metadata for the requested
 * name, and openFile opens the file itself. Every write operation does nothing and returns 0 or
 * null. The URI matcher built in onCreate decides which URIs openFile accepts, and the platform
 * calls onCreate before any other provider method.
 */
package com.brilalix.divemateusb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

    public class ImageProvider extends ContentProvider {

        public UriMatcher uriMatcher;

        @Override
        public boolean onCreate() {
            // Create Uri matcher
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            // Any single segment under img/ maps to code 1, the only case that openFile serves.
            uriMatcher.addURI("com.brilalix.divemateusb", "img/*", 1);
            return true;
        }

        /**
         * Builds the metadata without checking that the file exists: one row with id 0, the File
         * object as DATA, orientation 0, JPEG type, the current time as date taken and the last
         * path segment as display name.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            Log.i(">>>> projection", Arrays.toString(projection));
            String fileLocation = getContext().getFilesDir() + File.separator
                    + uri.getLastPathSegment();
            File file = new File(fileLocation);
            long createDateInMillis = System.currentTimeMillis();
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { 0, file, 0, "image/jpeg",
                    createDateInMillis, uri.getLastPathSegment() });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws FileNotFoundException {
            Log.i(" - openFile", "Called with uri: '" + uri + "'."
                    + uri.getLastPathSegment());
            switch (uriMatcher.match(uri)) {
                case 1:
                    // only plain file names inside the files directory are served
                    String fileLocation = getContext().getFilesDir() + File.separator
                            + new File(uri.getLastPathSegment()).getName();
                    // The descriptor is read-only whatever mode the caller requested; a missing
                    // file throws FileNotFoundException.
                    return ParcelFileDescriptor.open(new File(fileLocation),
                            ParcelFileDescriptor.MODE_READ_ONLY);
                default:
                    Log.i(" - openFile", "Unsupported uri: '" + uri + "'.");
                    throw new FileNotFoundException("Unsupported uri: "
                            + uri.toString());
            }
        }

        /**
         * Writes are not supported: update and delete report zero rows, while insert, getType and
         * getStreamTypes return null.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            return 0;
        }

        @Override
        public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
