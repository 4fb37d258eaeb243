/*
 * Stand-in for Android's contacts provider (authority com.android.contacts): raw contacts, their
 * data rows and a raw contact's display photo. A raw contact joins an aggregate contact of its
 * own id unless its aggregation mode is disabled; deleting raw contacts drops their data rows.
 */
package provider;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, photo_id INTEGER");
        for (int i = 1; i <= 15; i++)
            data.append(", data").append(i);
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            data.append(")").toString()
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(uri, values);
        // Each raw contact's contact_id is simply its own _id: there is no contacts table and no
        // merging of matching raw contacts, as Android's aggregator does.
        if (table(uri).equals("raw_contacts") && !Integer.valueOf(RawContacts.AGGREGATION_MODE_DISABLED).equals(values.getAsInteger(RawContacts.AGGREGATION_MODE)))
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {row.getLastPathSegment()});
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = super.delete(uri, selection, selectionArgs);
        db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return count;
    }

    /** raw_contacts/<id>/display-photo: the photo stored in the raw contact's photo row. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = null;
        try (Cursor cursor = db.query("data", new String[] {"data15"}, "raw_contact_id = ? AND mimetype = ?",
                new String[] {uri.getPathSegments().get(1), "vnd.android.cursor.item/photo"}, null, null, null)) {
            if (cursor.moveToFirst())
                photo = cursor.getBlob(0);
        }
        // The photo comes from the photo row's data15 blob, which Android keeps as a thumbnail
        // while storing the full display photo separately.
        if (photo == null || !uri.getLastPathSegment().equals(RawContacts.DisplayPhoto.CONTENT_DIRECTORY))
            throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("display-photo", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, photo.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }
}
