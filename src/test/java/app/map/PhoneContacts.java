package app.map;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stands in for the phone's contact book (the com.android.contacts provider) with one contact and
 * its phone number; tests register it with Robolectric.setupContentProvider.
 */
public class PhoneContacts extends ContentProvider {
    public static final String ID = "7";
    public static final String NAME = "Sylvia Earle";
    public static final String NUMBER = "+491701234567";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (projection == null) projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        MatrixCursor c = new MatrixCursor(projection);
        if (uri.getPath().startsWith("/data/phones")) {
            if (args != null && ID.equals(args[0])) c.addRow(new Object[] {NUMBER});
        } else if (uri.getLastPathSegment().equals(ID)) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = projection[i].equals(ContactsContract.Contacts._ID) ? ID : NAME;
            c.addRow(row);
        }
        return c;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
