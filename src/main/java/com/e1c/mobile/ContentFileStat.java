/*
 * Walks media-store rows and hands out their ids one at a time, while accessors read columns of
 * the current row. createContentLibrary maps a library type code to one or two content URIs,
 * queries them into up to two cursors, and caches column indices. getFirst starts at the first
 * non-empty cursor; getNext advances within it and then on to the next cursor. Both share
 * cursorIndex, id and groupId as position state. In group mode the ids returned are group ids,
 * deduplicated through seenGroups across both cursors. getThumbnail builds a bitmap for the
 * current item, and close releases the cursors.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class ContentFileStat {
    /**
     * Id of the current row, set by readId and by getNext in item mode; getThumbnail uses it for
     * the thumbnail lookup and its fallback URI.
     */
    public long id;
    /**
     * Group id (album_id or bucket_id) of the current row; readId updates it only in group mode.
     */
    public long groupId;
    /**
     * Column indices are taken from cursors[0] and used for both cursors, which works because both
     * queries share one projection. A value of -1 marks a column the cursor lacks.
     */
    public int idColumn;
    public int dateAddedColumn;
    public int dateModifiedColumn;
    public int groupColumn;
    public int groupNameColumn;
    public int nameColumn;
    public int dataColumn;
    public int sizeColumn;
    public int mimeColumn;
    /**
     * createContentLibrary always makes this two slots long; slot 1 is non-null only for type 5,
     * when both queries return cursors.
     */
    public Cursor[] cursors;
    /**
     * Index into cursors of the cursor holding the current row; every accessor reads from this
     * one.
     */
    public int cursorIndex;
    /**
     * True when whole groups are listed instead of single items; set only when both bucketId and
     * itemId are empty and sortBySize is false.
     */
    public boolean singleGroup;
    /**
     * Group ids already returned, boxed as Integer, so lookups must also pass int values; a Long
     * would never match.
     */
    public List seenGroups;
    /**
     * Set only when itemId is non-empty; otherwise getThumbnail builds a URI from id.
     */
    public Uri uri;
    public int libraryType;
    public String itemId;
    public String bucketId;

    public ContentFileStat() {}

    /**
     * Closes and nulls each cursor, so a second call does nothing. Afterwards the accessors return
     * 0 or null, because they check for a null cursor.
     */
    @Keep
    public void close() {
        for (int i = 0; i < cursors.length; ++i) {
            Cursor cursor = cursors[i];
            if (cursor != null) {
                cursor.close();
                cursors[i] = null;
            }
        }
    }

    /**
     * Clears seenGroups, then positions on the first row of the first non-empty cursor and returns
     * its id, or its group id in group mode. Type 6 returns the placeholder "0" whenever the
     * single-file cursor has a row, whatever its id. When every cursor is empty, it closes them
     * and returns null.
     */
    @Keep
    public String getFirst() {
        seenGroups.clear();
        if (libraryType == 6) {
            if (cursors[0].moveToFirst()) {
                return "0";
            }
            return null;
        }
        for (int i = 0; i < cursors.length; ++i) {
            String name = readId(cursors[i]);
            if (name != null) {
                // For type 5 the first group is recorded, so the second cursor cannot return it
                // again; within one cursor, sorting by group keeps repeats adjacent.
                if (libraryType == 5) /* mixed */
                {
                    seenGroups.add((int)groupId);
                }
                cursorIndex = i;
                return name;
            }
        }
        close();
        return null;
    }

    /**
     * A cursor not yet positioned (position below 0) restarts through getFirst. Otherwise item
     * mode moves one row and returns its id. Group mode skips rows until the group id changes to
     * one not in seenGroups. Example: bucket ids 7, 7, 9 sorted ascending give "7" from getFirst;
     * getNext skips the second 7 and returns "9"; the next call exhausts the cursor, finds no
     * further cursor with rows and returns null.
     */
    @Keep
    public String getNext() {
        Cursor cursor = cursors[cursorIndex];
        // A missing id column makes the whole walk yield nothing.
        if (cursor != null && idColumn != -1) {
            if (cursor.getPosition() < 0) {
                return getFirst();
            }
            if (libraryType == 6) {
                return null; // single file has one element
            }
            // The loop repeats only when a newly entered cursor starts in a group already
            // returned; continue then scans that cursor for the next new group.
            for (; ; ) {
                if (singleGroup) {
                    while (cursors[cursorIndex].moveToNext()) {
                        int newGroupId = cursors[cursorIndex].getInt(groupColumn);
                        if (groupId != newGroupId) {
                            groupId = newGroupId;
                            if (!seenGroups.contains(newGroupId)) {
                                seenGroups.add(newGroupId);
                                return Long.toString(groupId);
                            }
                        }
                    }
                } else if (cursors[cursorIndex].moveToNext()) {
                    id = cursors[cursorIndex].getLong(idColumn);
                    return Long.toString(id);
                }
                String name;
                // Skips null or empty cursors; readId moves the next one to its first row and sets
                // id, plus groupId in group mode. Once cursorIndex reaches cursors.length the walk
                // is over.
                do {
                    cursorIndex += 1;
                    if (cursorIndex == cursors.length) {
                        return null;
                    }
                } while ((name = readId(cursors[cursorIndex])) == null);
                if (singleGroup) {
                    if (seenGroups.contains((int)groupId)) {
                        continue;
                    }
                    seenGroups.add((int)groupId);
                    return Long.toString(groupId);
                }
                return name;
            }
        }
        return null;
    }

    /**
     * Raw SIZE value of the current row, or 0 once the cursors are closed.
     */
    @Keep
    public long getSize() {
        Cursor cursor = cursors[cursorIndex];
        if (cursor != null) {
            return cursor.getLong(sizeColumn);
        }
        return 0;
    }

    /**
     * Raw DATE_ADDED value of the current row; 0 when closed or when the column is absent, which
     * is always the case for type 6.
     */
    @Keep
    public long getCreatedDate() {
        Cursor cursor = cursors[cursorIndex];
        if (cursor != null && dateAddedColumn != -1) {
            return cursor.getLong(dateAddedColumn);
        }
        return 0;
    }
    @Keep
    public long getModifiedDate() {
        Cursor cursor = cursors[cursorIndex];
        if (cursor != null && dateModifiedColumn != -1) {
            return cursor.getLong(dateModifiedColumn);
        }
        return 0;
    }

    /**
     * Prefers the DATA column and falls back to DISPLAY_NAME. In group mode nameColumn points at
     * the group-name column and dataColumn is -1, so this returns the group's display name. For
     * type 6 it returns the display name.
     */
    @Keep
    public String getData() {
        Cursor cursor = cursors[cursorIndex];
        if (cursor == null) {
            return null;
        }
        if (dataColumn != -1)
            return cursor.getString(dataColumn);
        if (nameColumn != -1)
            return cursor.getString(nameColumn);
        return null;
    }

    /**
     * Returns null for type 6, whose projection has no MIME column; getThumbnail then takes the
     * image branch.
     */
    @Keep
    public String getMime() {
        Cursor cursor = cursors[cursorIndex];
        if (cursor != null && mimeColumn != -1) {
            return cursor.getString(mimeColumn);
        }
        return null;
    }

    /**
     * Chooses the query by type and ids. Type 6 queries uriString with itemId appended. Other
     * types, and type 4 with an itemId, query every row when both ids are empty, one group's rows
     * when only bucketId is set, and a single row when itemId is set. Type 4 without an itemId
     * lists files. sortBySize adds no sort clause; it only turns group mode off. bucketId and
     * itemId must be non-null. Returns null for an unknown type, when no query returns a cursor,
     * or on any exception.
     */
    @Keep
    static public ContentFileStat createContentLibrary(int libraryType, String bucketId, String itemId, boolean sortBySize, String uriString) {
        Uri contentUri;
        Uri contentUri2;
        switch (libraryType) {
            case 1: // music
                contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                contentUri2 = null;
                break;
            case 2: // photos
                contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                contentUri2 = null;
                break;
            case 3: // video
                contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                contentUri2 = null;
                break;
            case 4: // files
                contentUri = android.provider.MediaStore.Files.getContentUri("external");
                contentUri2 = null;
                break;
            case 5: // mixed (photos + video)
                contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                contentUri2 = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 6: // single file from content url
                contentUri = Uri.parse(uriString);
                contentUri2 = null;
                break;
            default:
                return null;
        }
        try
        {
            boolean singleGroup = false;
            // Audio groups by album; every other type groups by bucket.
            String bucketKey = libraryType == 1 ? "album_id" : "bucket_id";
            String[] projection = {
                BaseColumns._ID,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                libraryType == 1 ? "album_id" : "bucket_id", // GroupID
                libraryType == 1 ? "album" : "bucket_display_name", //GroupName
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE
            };
            Cursor cursor = null;
            Cursor cursor2 = null;

            if (libraryType == 6) /* single file */
            {
                String[] projection2 = { BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE };
                Uri itemUri = Uri.parse(Uri.withAppendedPath(contentUri, itemId).toString());
                cursor = App.sActivity.getContentResolver().query(itemUri, projection2, null, null, null);
            } else if (libraryType != 4 || !itemId.isEmpty()) {
                if (bucketId.isEmpty() && itemId.isEmpty()) {
                    String order = null;
                    // without sortBySize the groups are listed, ordered by group
                    if (!sortBySize) {
                        singleGroup = true;
                        // Ascending order by group keeps rows of one group adjacent, which
                        // getNext's change-of-groupId test depends on.
                        order = bucketKey + " ASC";
                    }
                    cursor = App.sActivity.getContentResolver().query(contentUri, projection, null, null, order);
                    if (contentUri2 != null) {
                        cursor2 = App.sActivity.getContentResolver().query(contentUri2, projection, null, null, order);
                    }
                } else {
                    String selection = null;
                    String[] selectionArgs = null;
                    String order = null;

                    if (itemId.isEmpty()) {
                        selection = bucketKey + "=?";
                        selectionArgs = new String[1];
                        selectionArgs[0] = bucketId;
                        cursor = App.sActivity.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                        if (contentUri2 != null) {
                            cursor2 = App.sActivity.getContentResolver().query(contentUri2, projection, selection, selectionArgs, null);
                        }
                    } else {
                        selection = BaseColumns._ID + "=?";
                        selectionArgs = new String[1];
                        selectionArgs[0] = itemId;
                        cursor = App.sActivity.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                        if (contentUri2 != null) {
                            cursor2 = App.sActivity.getContentResolver().query(contentUri2, projection, selection, selectionArgs, order);
                        }
                    }
                }
            } else {
                if (itemId.isEmpty()) {
                    // Keeps rows whose MIME type is non-empty and neither image/ nor video/,
                    // newest first. In SQL a NULL MIME type also fails the <> test, so those rows
                    // are excluded too.
                    cursor = App.sActivity.getContentResolver().query(contentUri,
                            projection,
                            MediaStore.MediaColumns.MIME_TYPE + "<>''" + " AND NOT " + MediaStore.MediaColumns.MIME_TYPE + " LIKE 'image/%'" + " AND NOT " + MediaStore.MediaColumns.MIME_TYPE + " LIKE 'video/%'",
                            null,
                            MediaStore.MediaColumns.DATE_ADDED + " DESC");
                } else {
                    String selection = BaseColumns._ID + "=?";
                    String[] selectionArgs = new String[1];
                    selectionArgs[0] = itemId;
                    cursor = App.sActivity.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                }
            }

            if (cursor == null && cursor2 == null)
                return null;

            // If only the second query returned a cursor, it moves to slot 0, where the column
            // indices are read and getFirst starts.
            if (cursor == null) {
                cursor = cursor2;
                cursor2 = null;
            }

            ContentFileStat stat = new ContentFileStat();

            stat.singleGroup = singleGroup;
            stat.libraryType = libraryType;
            stat.cursors = new Cursor[2];
            stat.cursors[0] = cursor;
            stat.cursors[1] = cursor2;
            stat.seenGroups = new ArrayList();
            stat.itemId = itemId;
            stat.bucketId = bucketId;
            if (libraryType != 6) {
                stat.idColumn = cursor.getColumnIndex(BaseColumns._ID);
                stat.dateAddedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                stat.dateModifiedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                stat.mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                stat.sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                if (libraryType == 1) {
                    stat.groupColumn = cursor.getColumnIndex("album_id");
                    stat.groupNameColumn = cursor.getColumnIndex("album");
                } else {
                    stat.groupColumn = cursor.getColumnIndex("bucket_id");
                    stat.groupNameColumn = cursor.getColumnIndex("bucket_display_name");
                }
                // In group mode the name column is the group's display name and there is no data
                // column, so getData reports the group name.
                if (!stat.singleGroup) {
                    stat.nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    stat.dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                } else {
                    stat.nameColumn = stat.groupNameColumn;
                    stat.dataColumn = -1;
                }
            } else {
                stat.idColumn = cursor.getColumnIndex(BaseColumns._ID);
                stat.dateAddedColumn = -1;
                stat.dateModifiedColumn = -1;
                stat.mimeColumn = -1;
                stat.sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                stat.groupColumn = -1;
                stat.groupNameColumn = -1;
                stat.nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                stat.dataColumn = -1;
            }
            // With an itemId, the thumbnail URI is the content URI plus that id.
            if (!itemId.isEmpty()) {
                stat.uri = Uri.withAppendedPath(contentUri, itemId);
            }
            return stat;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Video MIME types first try the media store's video thumbnail by id, then ThumbnailUtils on
     * the URI string. Everything else tries the image thumbnail by id, then decodeScaled to fit
     * 320 pixels. Each failure is swallowed, so the result is null when every route fails.
     * App.sActivity must be set.
     */
    @Keep
    public Bitmap getThumbnail() {
        Context context = App.sActivity;
        Bitmap result = null;
        ContentResolver cr = context.getContentResolver();
        // Without a stored uri, falls back to the external Files URI plus the current id; for
        // example, id 42 gives .../external/file/42.
        Uri uri = this.uri != null ? this.uri : Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), Long.toString(id));
        String mime = getMime();
        if (mime != null && mime.startsWith("video/")) {
            try {
                result = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } catch (Throwable e) {
            }
            if (result == null) {
                try {
                    result = ThumbnailUtils.createVideoThumbnail(uri.toString(), MediaStore.Images.Thumbnails.MINI_KIND);
                } catch (Throwable e) {
                }
            }
        } else {
            try {
                result = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (Throwable e) {
            }
            if (result == null) {
                result = decodeScaled(cr, uri, 320);
            }
        }

        return result;
    }

    /**
     * Moves the cursor to its first row, so calling this on the current cursor restarts it. Sets
     * id, plus groupId in group mode, and returns whichever of the two is being iterated. Returns
     * null for a null or empty cursor or a missing id column.
     */
    public final String readId(Cursor cursor) {
        if (cursor == null) return null;
        if (cursor.getCount() == 0) return null;
        if (!cursor.moveToFirst() || idColumn == -1) {
            return null;
        }
        id = cursor.getLong(idColumn);
        if (singleGroup) {
            groupId = cursor.getLong(groupColumn);
            return Long.toString(groupId);
        }
        return Long.toString(id);
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, reads only the dimensions, and
     * the stream is reopened because that pass consumed it. The result is then scaled so that it
     * fits inside side by side, keeping its aspect; smaller images are scaled up. Example:
     * 4000x3000 with side 320 gives ratios 12 and 9; the minimum 9 rounds down to even 8, so it
     * decodes at 500x375. Scale min(0.64, 0.853) = 0.64 then yields 320x240. Any failure closes
     * the stream and returns null.
     */
    public final Bitmap decodeScaled(ContentResolver cr, Uri uri, int side)
    {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            inputStream = cr.openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            assert(inputStream != null);
            inputStream.close();
            inputStream = null;
            inputStream = cr.openInputStream(uri);
            // Dimensions of -1 mean the bounds pass could not read the image; the stream is then
            // decoded plainly without sampling.
            if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
                final int sizeRatio = Math.min(options.outWidth / side, options.outHeight / side);

                int sample = 2;
                // Integer division rounds down to an even factor: 9 becomes 8, 3 becomes 2, and 1
                // becomes 0. Sampling applies only when the result is at least 2.
                int evenRatio = sizeRatio / 2 * 2;

                if (evenRatio >= sample) {
                    options.inSampleSize = evenRatio;
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } else {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            } else {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            assert(inputStream != null);
            inputStream.close();
            inputStream = null;

            if (bitmap != null) {
                float scaleX = (float) side / bitmap.getWidth();
                float scaleY = (float) side / bitmap.getHeight();
                float scaleRatio = Math.min(scaleX, scaleY);
                int dstWidth = Math.round(scaleRatio * bitmap.getWidth());
                int dstHeight = Math.round(scaleRatio * bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap,
                                                   dstWidth,
                                                   dstHeight,
                                                   true);
            }
        }
        catch (Throwable e) {
            bitmap = null;
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e2) {
                }
            }
        }
        return bitmap;
    }
}
