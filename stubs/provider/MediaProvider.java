/*
 * Stand-in for Android's media store (authority media), which is the host's and which Robolectric
 * lacks: one files table whose rows carry their media type, and the images, audio and video tables
 * as views of it. content://media/external/file[/id] and content://media/external/<images|audio|
 * video>/media[/id] name them; openFile serves the file that a row's _data names.
 */
package provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaProvider extends SqlProvider {
    private static final List<String> TYPES = List.of("file", "images", "audio", "video");

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " bucket_id INTEGER, bucket_display_name TEXT, album_id INTEGER, album TEXT, orientation INTEGER)",
            "CREATE VIEW images AS SELECT * FROM files WHERE media_type=1",
            "CREATE VIEW audio AS SELECT * FROM files WHERE media_type=2",
            "CREATE VIEW video AS SELECT * FROM files WHERE media_type=3"
        };
    }

    @Override
    protected String table(Uri uri) {
        String type = uri.getPathSegments().get(1);
        return type.equals("file") ? "files" : type;
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last.matches("\\d+") ? last : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = id(uri);
        if (id != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The media type comes from the URI's collection segment (file 0, images 1, audio 2, video
        // 3), not from the file's MIME type as on Android.
        values.put("media_type", TYPES.indexOf(uri.getPathSegments().get(1)));
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = id(uri);
        // Selection and its arguments are ignored, so a collection URI deletes nothing here,
        // unlike Android's media store.
        return id == null ? 0 : db.delete("files", "_id=?", new String[] {id});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!row.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
