package com.e1c.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExFileProvider extends FileProvider
{
    /**
     * Set by attachInfo from the manifest; if getAuthority is called first, it builds the value as
     * the package name plus ".fileprovider".
     */
    public static String authority;
    /**
     * The synchronized wrapper puts reads and writes under one lock. Keys are Uri and values are
     * File, although the types are raw.
     */
    public static Map uriToFileMap = Collections.synchronizedMap(new HashMap());

    public static Uri toExternalUri(Context context, Uri originalUri)
    {
        String authority = getAuthority();

        String path = originalUri.getPath();
        String[] segments = path.split("/");
        String fileName = segments[segments.length - 1];

        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("external")
                .appendPath(fileName)
                .appendQueryParameter("o", originalUri.toString())
                .build();
    }

    public static Uri getShareableUri(Context context, String uriString)
    {
        Uri uri = Uri.parse(uriString);
        String lowerScheme = "";
        if (uri.isAbsolute())
        {
            String scheme = uri.getScheme();
            lowerScheme = scheme.toLowerCase(Locale.ROOT);
            if (!scheme.equals(lowerScheme))
                uri = uri.buildUpon().scheme(lowerScheme).build();
        }

        // Only file URIs and bare absolute paths are rewritten; every other URI is returned
        // unchanged.
        if ("file".compareToIgnoreCase(lowerScheme) == 0 ||
                uriString.startsWith("/"))
        {
            String path = uri.getPath();
            String authority = getAuthority();

            try
            {
                String filesDirPath = context.getFilesDir().getCanonicalPath();
                String cacheDirPath = context.getCacheDir().getCanonicalPath();
                String docsPath = Utils.getExchangeDirectory();

                File file = new File(path);
                // Canonical paths resolve ".." and symbolic links, so a path such as
                // <filesDir>/../x is compared by the location it really points to.
                String filePath = file.getCanonicalPath();

                String pathFragment = null;
                // This is a plain prefix test. For example, with filesDir at
                // /data/user/0/pkg/files, the file /data/user/0/pkg/files/a/b.txt gives
                // "files/a/b.txt". The exchange directory is checked only on Android N and later.
                if (filePath.startsWith(filesDirPath))
                    pathFragment = "files" + filePath.substring(filesDirPath.length());
                else if (filePath.startsWith(cacheDirPath))
                    pathFragment = "cache" + filePath.substring(cacheDirPath.length());
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        docsPath != null &&
                        filePath.startsWith(docsPath))
                    pathFragment = "docs" + filePath.substring(docsPath.length());

                // The URI is built by hand rather than through FileProvider's configured paths, so
                // it can be resolved only through the map entry added here.
                if (pathFragment != null)
                {
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("content")
                            .authority(authority)
                            .path(pathFragment);

                    Uri fileUri = builder.build();
                    uriToFileMap.put(fileUri, file);
                    return fileUri;
                }

                // A file outside the three roots goes through FileProvider, which throws
                // IllegalArgumentException when no configured root covers it. A path that is
                // neither a file nor a directory falls through and is returned unchanged.
                if (file.isFile() || file.isDirectory())
                    return FileProvider.getUriForFile(context, authority, file);
            }
            catch (IOException iE)
            {
                // A failure to resolve the canonical path is rethrown unchecked, with the path in
                // the message.
                throw new IllegalArgumentException(
                        "Failed to resolve canonical path for " + path);
            }
        }

        return uri;
    }

    public static String getAuthority()
    {
        if (authority == null)
        {
            String appPackage = App.sActivity.getApplicationContext().getPackageName();
            authority = appPackage + ".fileprovider";
        }

        return authority;
    }

    /**
     * Returns the text after the last dot in the name. For example, "a.tar.gz" gives "gz",
     * ".bashrc" gives "bashrc", and "README" gives null.
     */
    public static String getFileExtension(File file)
    {
        if (file == null)
            return null;

        int posPoint = file.getName().lastIndexOf('.');

        String result = null;
        if (posPoint >= 0)
            result = file.getName().substring(posPoint + 1);

        return result;
    }

    /**
     * Looks for the dot in the whole path, not only in the last segment, so "/d.x/file" gives
     * "x/file".
     */
    public static String getUriExtension(Uri uri)
    {
        String path = uri.getPath();

        String result = null;

        int posPoint = path.lastIndexOf('.');
        if (posPoint >= 0)
            result = path.substring(posPoint + 1);

        return result;
    }

    /**
     * The columns reported when query receives a null projection.
     */
    public final static String[] defaultProjection = new String[]
            {
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };

    /**
     * Copies a leading slice; newLength must not exceed original.length, or arraycopy throws.
     */
    public static String[] copyOf(String[] original, int newLength)
    {
        String[] dest = new String[newLength];
        System.arraycopy(original, 0, dest, 0, newLength);
        return dest;
    }

    public static Object[] copyOf(Object[] original, int newLength)
    {
        Object[] dest = new Object[newLength];
        System.arraycopy(original, 0, dest, 0, newLength);
        return dest;
    }

    @Override
    public boolean onCreate()
    {
        super.onCreate();
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);
        // The manifest authority is recorded before the checks and replaces any value built lazily
        // by getAuthority.
        authority = info.authority;

        if (info.exported)
            throw new SecurityException("Provider must not be exported");

        if (!info.grantUriPermissions)
            throw new SecurityException("Provider must grant uri permissions");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        // A wrapped URI is answered by its source provider, which receives the caller's arguments
        // unchanged.
        Uri originalUri = getOriginalUri(uri);
        if (originalUri != null)
        {
            return getContext().getContentResolver().query(
                    originalUri, projection, selection, selectionArgs, sortOrder);
        }

        // A URI that is neither wrapped nor in the map is handled by FileProvider itself.
        File file = getFileForUri(uri);
        if (file == null)
            return super.query(uri, projection, selection, selectionArgs, sortOrder);

        String[] cols;
        Object[] values;

        if (projection == null)
            projection = defaultProjection;

        String[] tempCols = new String[projection.length];
        Object[] tempValues = new Object[projection.length];

        int cur = 0;

        // Only DISPLAY_NAME and SIZE are filled, and other requested columns are dropped. For
        // example, the projection {_data, _display_name} yields one column, so cur is 1 and copyOf
        // trims the unused trailing slots.
        for (String col : projection)
        {
            if (OpenableColumns.DISPLAY_NAME.equals(col))
            {
                tempCols[cur] = OpenableColumns.DISPLAY_NAME;
                tempValues[cur++] = file.getName();
            }
            else if (OpenableColumns.SIZE.equals(col))
            {
                tempCols[cur] = OpenableColumns.SIZE;
                tempValues[cur++] = file.length();
            }
        }

        cols = copyOf(tempCols, cur);
        values = copyOf(tempValues, cur);

        // The cursor has exactly one row, describing the mapped file.
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // A wrapped URI is never deleted, and the call reports 0 rows.
        Uri originalUri = getOriginalUri(uri);
        if (originalUri != null)
            return 0;

        File file = getFileForUri(uri);
        if (file == null)
            return super.delete(uri, selection, selectionArgs);

        // Reports 1 if the file was removed and 0 otherwise; the map entry is left in place.
        return file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri)
    {
        Uri originalUri = getOriginalUri(uri);
        if (originalUri != null)
            return getContext().getContentResolver().getType(originalUri);

        String extension;
        File file = getFileForUri(uri);

        // A mapped URI takes its extension from the File's name; any other URI takes it from its
        // path.
        if (file != null)
            extension = getFileExtension(file);
        else
            extension = getUriExtension(uri);

        if (extension != null)
        {
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String type = map.getMimeTypeFromExtension(extension);
            if (type != null)
                return type;
        }

        // Used when there is no extension or MimeTypeMap does not know it.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs)
    {
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        Uri originalUri = getOriginalUri(uri);
        if (originalUri != null)
        {
            return getContext().getContentResolver().
                    openFileDescriptor(originalUri, mode);
        }

        File file = getFileForUri(uri);
        if (file == null)
            return super.openFile(uri, mode);

        int fileMode = 0;

        // Each mode string maps to ParcelFileDescriptor flags. For example, "wa" opens the file
        // write-only, creates it if needed, and appends. Any other string, such as "rwa", throws.
        if ("r".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        else if ("w".equals(mode) || "wt".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        }
        else if ("wa".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_APPEND;
        }
        else if ("rw".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE |
                    ParcelFileDescriptor.MODE_CREATE;
        }
        else if ("rwt".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        }
        else
        {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }

        return ParcelFileDescriptor.open(file, fileMode);
    }

    /**
     * Finds only URIs that getShareableUri registered, matched by Uri equality.
     */
    public final File getFileForUri(Uri uri)
    {
        return (File) uriToFileMap.get(uri);
    }

    public final Uri getOriginalUri(Uri uri)
    {
        // A wrapped URI must carry this provider's authority and have "external" as its first
        // segment; the original URI is read back from the "o" query parameter.
        if (!uri.getAuthority().equals(getAuthority()))
            return null;

        List<String> pathSegments = uri.getPathSegments();
        String firstSegment = pathSegments.get(0);
        if (!firstSegment.equals("external"))
            return null;

        return Uri.parse(uri.getQueryParameter("o"));
    }
}
