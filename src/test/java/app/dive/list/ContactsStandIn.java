package app.dive.list;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stands in for the phone's address book (the contacts provider, authority com.android.contacts), which Robolectric
 * lacks: one contact per entry of {@link #names}, its row id the position + 1; a query on a contact's URI gives its
 * display name, in the columns asked for. Tests register it with Robolectric.setupContentProvider.
 */
public class ContactsStandIn extends ContentProvider {

    public static String[] names = {"Sylvia Earle"};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (projection == null) projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        MatrixCursor c = new MatrixCursor(projection);
        if (id >= 1 && id <= names.length) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) row[i] = ContactsContract.Contacts._ID.equals(projection[i]) ? (Object) id : names[id - 1];
            c.addRow(row);
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
