/*
 * Stand-in for Android's MMS provider (authority mms): content://mms holds the messages,
 * content://mms/<id>/addr their addresses, content://mms/part their parts; a part whose _data names
 * a file is read through content://mms/part/<id>.
 */
package provider;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MmsProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, date_sent INTEGER NOT NULL DEFAULT 0, msg_box INTEGER, read INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, _data TEXT, text TEXT)"
        };
    }

    @Override
    protected String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty())
            return "pdu";
        return path.get(0).equals("part") ? "part" : "addr";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("part", new String[] {"_data"}, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.isNull(0))
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
