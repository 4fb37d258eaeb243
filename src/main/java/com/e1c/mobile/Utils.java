/*
 * Static helpers for copying assets and native libraries, finding storage paths, reading display,
 * memory and CPU metrics, mapping orientation, and handling time zones, media content URIs,
 * bitmaps, preferences and intents; many are marked @Keep so code shrinking leaves them in place.
 * Many methods reach the platform through App.sActivity, so it must be set before they run, and
 * most of them return null, 0, false or an empty value when a lookup fails instead of throwing.
 * Display metrics are cached lazily in public static fields, with -1 meaning not yet read:
 * getStatusBarHeight and the navigation-bar getters call initNavParams, which uses getScreenSize
 * and smallestWidthDp, and getWorkArea combines their results with currentOrientation. Some
 * helpers return shared scratch objects, the rounded-rect path and the work-area rectangle, that
 * the next call overwrites. copyStream closes both streams it is given, and the copying helpers
 * build on that.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;
import androidx.exifinterface.media.ExifInterface;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All members are static, and the public fields act as process-wide caches shared by every caller.
 */
@SuppressWarnings("WeakerAccess")
public class Utils {

    /**
     * Exact, case-sensitive comparison with Build.BRAND, evaluated once at class load; when true,
     * getScreenDpi averages the measured dpi and isTablet measures the diagonal instead of using
     * the configuration bucket.
     */
    public static final boolean isAllwinner = "Allwinner".compareTo(Build.BRAND) == 0;

    /**
     * Scratch path reused by roundedRectPath; each call resets and refills it, so a returned path
     * is only valid until the next call.
     */
    public static final Path roundRectPath = new Path();
    /**
     * Scratch oval bounds for the four corner arcs in roundedRectPath.
     */
    public static final RectF tempRectF = new RectF();
    /**
     * Returned by getWorkArea and overwritten on every call, so a caller that needs the values
     * later must copy them.
     */
    public static final Rect workAreaRect = new Rect();
    /**
     * -1 means not read yet; getStatusBarHeight fills it from the system dimension and leaves -1
     * when the resource cannot be found, so a later call tries again.
     */
    public static int statusBarHeight = -1;
    /**
     * One-element pid array reused by getUsedMemory so each query does not allocate a new one.
     */
    public static final int[] memoryPids = {
            0
    };
    /**
     * Starts false. initNavParams decides it from the system config flag and then possibly
     * overrides it from the qemu.hw.mainkeys property.
     */
    public static boolean hasNavBar = false;
    /**
     * -1 marks the navigation values as not yet computed; the getters call initNavParams while
     * their value is still -1.
     */
    public static int navBarHeight = -1;
    public static int navBarLandscapeHeight = -1;
    public static int navBarWidth = -1;
    /**
     * Filled lazily by getCacheDirectory on first use.
     */
    public static String cacheDirectory;

    @Keep static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    @Keep static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
    @Keep static final String sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

    /**
     * Implemented in native code through JNI; the native library must already be loaded, or the
     * call throws UnsatisfiedLinkError.
     */
    public static native String NativeLoadString(String name);

    /**
     * SUPPORTED_ABIS is ordered by preference, so index 0 is the device's primary ABI, e.g.
     * arm64-v8a; copyNativeLibFromApk builds both the split name and the entry path from it.
     */
    public static String primaryAbi() {
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * Copies the asset tempDir + sourceName to libPath + sourceName. The names are joined without
     * a separator, so both directory strings must end with a slash, or tempDir must be empty.
     * Returns false if the target folder cannot be made or any step of the copy throws.
     */
    @Keep
    public static boolean copyAssetToFile(String sourceName, String tempDir, String libPath) {
        Context ctx = App.sActivity;
        boolean result = false;
        // Backslashes become slashes and doubled slashes collapse, so "libs\x86//" becomes
        // "libs/x86/".
        String sourceDir = tempDir.replace('\\', '/').replaceAll("//", "/");
        String destinationDir = libPath.replace('\\', '/').replaceAll("//", "/");

        File destinationFolder = new File(destinationDir);
        if (!destinationFolder.exists()) {
            if (!destinationFolder.mkdirs())
                return false; // Problem creating folder
        }

        InputStream source = null;
        FileOutputStream destination = null;
        try {
            source = ctx.getAssets().open(sourceDir + sourceName);
            destination = new FileOutputStream(destinationDir + sourceName);
            // copyStream closes both streams itself; the closeQuietly calls below only matter when
            // opening the asset or creating the output throws before the copy starts.
            copyStream(source, destination, 1024);
            result = true;
        } catch (Exception e) {
            // Copy failed, result stays false
        } finally {
            closeQuietly(source);
            closeQuietly(destination);
        }
        return result;
    }

    /**
     * Extracts lib/<abi>/<libFileName> from the ABI split APK that sits beside the base APK and
     * writes it to tempDir + libFileName. For arm64-v8a the split is split_config.arm64_v8a.apk,
     * because dashes become underscores in the split name but not in the entry path. Returns false
     * when the split does not exist, the entry is missing or the write fails.
     */
    @Keep
    public static boolean copyNativeLibFromApk(String libFileName, String tempDir) {
        boolean result = false;
        String destinationDir = tempDir.replace('\\', '/').replaceAll("//", "/");

        File apkDir = new File(App.sActivity.getApplicationInfo().sourceDir).getParentFile();
        InputStream source = null;
        ZipInputStream zipInputStream = null;
        String entryPath = "lib/" + primaryAbi() + "/" + libFileName;
        try {
            String apkName = "split_config." + primaryAbi().replace('-', '_') + ".apk";
            File apk = new File(apkDir, apkName);
            source = new FileInputStream(apk);
            zipInputStream = new ZipInputStream(source);
            ZipEntry zipEntry;
            // ZipInputStream reads entries in sequence with no random access, so the first entry
            // whose name matches exactly wins.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory())
                    continue;
                String name = zipEntry.getName();
                if (entryPath.equals(name)) {
                    // copyStream closes zipInputStream as well as the output, so the loop must
                    // break right after the copy instead of reading another entry.
                    try (OutputStream output = new FileOutputStream(destinationDir + libFileName)) {
                        copyStream(zipInputStream, output, 1024);
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the ZipInputStream also closes the FileInputStream beneath it, so source
            // needs no separate close.
            closeQuietly(zipInputStream);
        }
        return result;
    }

    /**
     * Reads a whole asset into a buffer sized by available(); returns null when the asset cannot
     * be opened or read.
     */
    @Keep
    public static byte[] loadAsset(String fileName) {
        byte[] result = null;
        InputStream is = null;
        try {
            is = App.sActivity.getAssets().open(fileName);
            result = new byte[is.available()];
            is.read(result);
        } catch (Exception e) {
            result = null;
        } finally {
            closeQuietly(is);
        }
        return result;
    }

    @Keep
    public static String[] getAssetList(String path) {
        try {
            return App.sActivity.getAssets().list(path);
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Loads the dex or jar at libPath + fileName, so libPath must end with a separator; libPath is
     * also the native-library search path. Optimized output goes to code_cache in the app data
     * directory, which clearJavaCache empties, and the parent is the system class loader rather
     * than the app's own loader.
     */
    @Keep
    public static DexClassLoader loadJavaLibrary(String libPath, String fileName) {
        File filesDir = App.sActivity.getFilesDir().getParentFile();
        File codeCacheDir = new File(filesDir, "code_cache");
        if (!codeCacheDir.exists())
            codeCacheDir.mkdirs();

        String pathToDex = libPath + fileName;
        String optimizedDirectory = codeCacheDir.getAbsolutePath();
        String pathToNativeLibraries = libPath;
        ClassLoader parentLoader = ClassLoader.getSystemClassLoader();

        return new DexClassLoader(pathToDex, optimizedDirectory, pathToNativeLibraries,
                parentLoader);
    }

    /**
     * Unlike loadAsset, a missing asset propagates an IOException; otherwise the result is the
     * byte count that available() reports, used as the asset size.
     */
    @Keep
    public static int findAsset(String fileName) throws IOException {
        InputStream is = App.sActivity.getAssets().open(fileName);
        int result = is.available();
        is.close();
        return result;
    }

    /**
     * Clears the code_cache directory that loadJavaLibrary writes its optimized output to, so
     * later loads start from an empty cache.
     */
    @Keep
    public static void clearJavaCache() {
        File filesDir = App.sActivity.getFilesDir().getParentFile();
        File codeCacheDir = new File(filesDir, "code_cache");
        deleteRecursively(codeCacheDir);
    }

    /**
     * decodeStream returns null when the data is not a decodable image.
     */
    @Keep
    public static Bitmap createBitmap(InputStream source) {
        return BitmapFactory.decodeStream(source);
    }

    /**
     * Null when the file is missing or cannot be decoded.
     */
    @Keep
    public static Bitmap createBitmap(String pathName) {
        return BitmapFactory.decodeFile(pathName);
    }

    /**
     * Decodes an image asset through the given context; a missing asset gives null, and the stream
     * is closed in every case.
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            AssetManager assetManager = context.getAssets();
            is = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            logInfo("loadBitmap(), cannot load bitmap: '" + fileName + "'");
        } finally {
            closeQuietly(is);
        }
        return bitmap;
    }

    /**
     * One shared SecureRandom; generateGUID draws all its bytes from it.
     */
    public static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Fills the buffer with random bytes, then sets the version and variant bits of a version-4
     * random UUID. Byte 6 keeps its low nibble under a high nibble of 4, so 0xAB becomes 0x4B;
     * byte 8 keeps its low six bits under binary 10, so 0xFF becomes 0xBF. The buffer needs at
     * least 9 bytes, normally 16, or the indexing throws ArrayIndexOutOfBoundsException.
     */
    @Keep
    public static void generateGUID(byte[] resultBuffer) {
        secureRandom.nextBytes(resultBuffer);

        resultBuffer[6] &= 0x0F;
        resultBuffer[6] |= 0x40;

        resultBuffer[8] &= 0x3F;
        resultBuffer[8] |= 0x80;
    }

    @Keep
    public static String getAppDirectory() {
        String result;
        Context ctx = App.sActivity;

        // The parent of filesDir is the app's private data root, the same directory under which
        // loadJavaLibrary creates code_cache.
        result = ctx.getFilesDir().getParentFile().getAbsolutePath();

        return result;
    }

    @Keep
    public static String getCacheDirectory() {
        // The path string is cached on the first call; later calls return it without touching
        // App.sActivity.
        if (cacheDirectory == null)
            cacheDirectory = App.sActivity.getCacheDir().getAbsolutePath();
        return cacheDirectory;
    }

    @Keep
    public static String getDataDirectory() {
        String result;
        Context ctx = App.sActivity;

        // The files directory itself, one level below getAppDirectory.
        result = ctx.getFilesDir().getAbsolutePath();

        return result;
    }

    @Keep
    public static String getLibraryPath() {
        String result;
        Context ctx = App.sActivity;

        // Directory of the app's native libraries, as ApplicationInfo reports it.
        result = ctx.getApplicationInfo().nativeLibraryDir;

        return result;
    }

    /**
     * Prefers app-specific external storage and falls back to the internal filesDir when
     * getExternalFilesDir returns null; a null context gives null.
     */
    public static String externalFilesDir(Context ctx) {
        if (ctx == null)
            return null;
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null)
            dir = ctx.getFilesDir();
        return dir.getAbsolutePath();
    }

    @Keep
    public static String getExchangeDirectory() {
        Context ctx = App.sActivity;
        // Null when App.sActivity is null, because externalFilesDir returns null for a null
        // context.
        return externalFilesDir(ctx);
    }

    /**
     * Creates the public Downloads folder if it is absent and returns null when that fails,
     * whereas getDocumentsDirectory reports the same failure as an empty string, so callers must
     * check for each method's own sentinel.
     */
    @Keep
    public static String getDownloadsDirectory() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloads != null) {
            if (!downloads.exists()) {
                if (!downloads.mkdirs())
                    return null;
            }
            return downloads.getAbsolutePath();
        }
        return null;
    }

    @Keep
    public static String getDocumentsDirectory() {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (documents != null) {
            if (!documents.exists()) {
                if (!documents.mkdirs())
                    return "";
            }
            return documents.getAbsolutePath();
        }
        return "";
    }

    @Keep
    public static String getInternalStorageDirectory() {
        String internalStorage = null;
        // Returns the root of primary external storage only when it is built in; when it is
        // removable the result is null.
        if (!Environment.isExternalStorageRemovable()) {
            internalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return internalStorage;
    }

    /**
     * Finds a removable volume: the primary one if it is removable, otherwise the one named by the
     * SECONDARY_STORAGE environment variable. The path is returned only if it exists, else null.
     */
    @Keep
    public static String getExternalStorageDirectory() {
        String removableStorage;

        if (Environment.isExternalStorageRemovable()) {
            removableStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            removableStorage = System.getenv("SECONDARY_STORAGE");
        }
        if (removableStorage != null) {
            File storage = new File(removableStorage);
            if (storage.exists())
                return removableStorage;
        }
        return null;
    }

    @Keep
    public static boolean canUseExternalStorage() {
        // From Android 10 on, hasPermissions only checks that the manifest requests
        // MANAGE_EXTERNAL_STORAGE, not that the user granted it; isExternalStorageManager reports
        // the runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || hasPermissions(new String[] { "android.permission.MANAGE_EXTERNAL_STORAGE" });
    }

    @Keep
    public static boolean isExternalStorageManager() {
        // Before Android 11 there is no all-files-access grant, so the answer stays true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            result = Environment.isExternalStorageManager();
        return result;
    }

    /**
     * Opens the per-app all-files-access settings page; if starting it throws, the general list
     * page is opened instead. Does nothing below Android 11 or when no activity is set.
     */
    @Keep
    public static void askForManageExternalStoragePermission() {
        App ctx = App.sActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ctx != null) {
            try {
                Uri uri = Uri.parse("package:" + ctx.getPackageName());
                ctx.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", uri));
            } catch (Exception ex) {
                ctx.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
            }
        }
    }

    @Keep
    @SuppressLint("InlinedApi")
    public static String getRecentDirectory() {
        return MediaStore.Files.getContentUri("external").toString();
    }

    @Keep
    public static String getGalleryDirectory() {
        return "content://gallery";
    }

    /**
     * resultPath is relative to the cache directory; a folder path removes the files inside it.
     */
    public static void deleteCacheFile(String resultPath) {
        File rf = new File(getCacheDirectory() + "/" + resultPath);
        Utils.deleteRecursively(rf);
    }

    /**
     * Builds a local-time stamp: year, month, day, an underscore, then hour, minute and second in
     * 24-hour form, each zero-padded to at least two digits. Calendar months start at 0, so index
     * 2 becomes "03". Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static String timestamp() {
        Calendar cal = Calendar.getInstance();
        return new StringBuilder()
                .append(String.format(Locale.US, "%02d", cal.get(Calendar.YEAR)))
                .append(String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1))
                .append(String.format(Locale.US, "%02d", cal.get(Calendar.DATE)))
                .append("_")
                .append(String.format(Locale.US, "%02d", cal.get(Calendar.HOUR_OF_DAY)))
                .append(String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE)))
                .append(String.format(Locale.US, "%02d", cal.get(Calendar.SECOND)))
                .toString();
    }

    /**
     * Returns the file under dir whether it already existed or was just created, and returns null
     * only when createNewFile reports failure; an IOException from creation propagates. The
     * permission calls pass ownerOnly false, which applies the flags to all users.
     */
    public static File createWritableFile(File dir, String filename) throws IOException {
        File file = new File(dir, filename);
        file.setReadable(true, false);
        file.setExecutable(true, false);
        file.setWritable(true, false);
        if (!file.exists() && !file.createNewFile()) {
            return null;
        }
        return file;
    }

    /**
     * Makes cache/addPath if needed, opens its permissions to everyone, and creates a file named
     * timestamp() + pathEnd, so ".jpg" gives a name like yyyyMMdd_HHmmss.jpg. The stamp has
     * one-second resolution, so two calls in the same second with the same arguments return the
     * same file. Returns null when the folder or the file cannot be created.
     */
    public static File createCacheFile(String addPath, String pathEnd) {
        try {
            File rf = new File(getCacheDirectory() + "/" + addPath);
            if (!rf.exists()) {
                boolean result = rf.mkdirs();
                if (!result)
                    return null;
            }
            rf.setReadable(true, false);
            rf.setExecutable(true, false);
            rf.setWritable(true, false);
            String time = timestamp();
            return createWritableFile(rf, time + pathEnd);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Path form of createCacheFile; null under the same failures.
     */
    public static String cacheFilePath(String addPath, String pathEnd) {
        String result = null;
        File file = createCacheFile(addPath, pathEnd);
        if (file != null)
            result = file.getAbsolutePath();
        return result;
    }

    public static void logDebug(String message) {
        // Debug output is disabled
    }

    public static void logInfo(String message) {
        // Info output is disabled
    }

    public static void e(String message) {
        // Error-level logcat output under the package-name tag.
        android.util.Log.e("com.e1c.mobile", message);
    }

    public static int getDisplayRotation() {
        // Rotation of the default display as one of the Surface.ROTATION_* values;
        // toScreenOrientation maps it to an ActivityInfo orientation.
        return App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
    }

    @Keep
    public static String getDefaultLocale() {
        String result = Locale.getDefault().toString();
        if (result.compareTo("in_ID") == 0) // Android Indonesian locale "in"
            result = "id_ID"; // Indonesian language code (World Wide, non-Android)
        return result;
    }

    /**
     * Splits on underscore or dash: "pt_BR" or "pt-BR" gives language pt and country BR, and three
     * parts add a variant. Any other count, such as "en" or four parts, passes the whole string as
     * the language.
     */
    public static Locale localeFromString(String locale) {
        String[] parts = locale.split("[_-]");
        Locale result;
        if (parts.length == 3)
            result = new Locale(parts[0], parts[1], parts[2]);
        else if (parts.length == 2)
            result = new Locale(parts[0], parts[1]);
        else
            result = new Locale(locale);
        return result;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Keep
    public static int getScreenDpi() {
        Context ctx = App.sActivity;
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // The int cast applies to the sum before halving, so 240.5 + 239.6 becomes 480 and then
        // 240; other devices use the bucketed densityDpi.
        if (isAllwinner)
            return (int) (metrics.xdpi + metrics.ydpi) / 2;
        else
            return metrics.densityDpi;
    }

    /**
     * Traces a rounded rectangle anticlockwise on screen, starting on the top edge just after the
     * top-left corner. Each corner is a quarter arc with a -90 degree sweep inside a box of side 2
     * * radius, and straight edges join the arcs. It returns the shared roundRectPath, so the
     * caller must use it before the next call replaces its contents.
     */
    public static Path roundedRectPath(float left, float top, float right, float bottom, float radius) {
        float dia = 2 * radius;
        Path roundRect = Utils.roundRectPath;
        roundRect.reset();
        roundRect.moveTo(left + radius, top);
        RectF rect = Utils.tempRectF;
        rect.set(left, top, left + dia, top + dia);
        roundRect.arcTo(rect, 270, -90);
        roundRect.lineTo(left, bottom - radius);
        rect.set(left, bottom - dia, left + dia, bottom);
        roundRect.arcTo(rect, 180, -90);
        roundRect.lineTo(right - radius, bottom);
        rect.set(right - dia, bottom - dia, right, bottom);
        roundRect.arcTo(rect, 90, -90);
        roundRect.lineTo(right, top + radius);
        rect.set(right - dia, top, right, top + dia);
        roundRect.arcTo(rect, 0, -90);
        roundRect.close();
        return roundRect;
    }

    /**
     * Total proportional set size of this process; getTotalPss reports kilobytes, so multiplying
     * by 1024 gives bytes.
     */
    @Keep
    public static long getUsedMemory() {
        final Context ctx = App.sActivity;
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        // The shared pid slot is refreshed on each call before the query.
        memoryPids[0] = android.os.Process.myPid();
        assert activityManager != null;
        Debug.MemoryInfo mi = activityManager.getProcessMemoryInfo(memoryPids)[0];
        return mi.getTotalPss() * 1024L;
    }

    /**
     * Parses the first line of /proc/meminfo, e.g. "MemTotal:  3809224 kB". Splitting off " kB"
     * and taking the last space-separated token gives 3809224, and times 1024 that is 3900645376
     * bytes. Only an IOException falls back to the default value.
     */
    @Keep
    public static long getTotalMemory() {
        long totalMemory = 128L * 1000000L; // Default 128mb
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();

            String[] parts = load.split(" kB")[0].split(" ");
            String valueString = parts[parts.length - 1];
            totalMemory = Long.parseLong(valueString) * 1024L;
            reader.close();
        } catch (IOException e) {
            // Keep the default value
        }
        return totalMemory;
    }

    @Keep
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Looks up this package's label; a NameNotFoundException gives an empty string.
     */
    @Keep
    public static String getAppNameFromPkgName() {
        PackageManager manager = App.sActivity.getPackageManager();
            try {
                ApplicationInfo info = manager.getApplicationInfo(App.sActivity.getPackageName(),
                        PackageManager.GET_META_DATA);
                return (String)manager.getApplicationLabel(info);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        return "";
    }

    /**
     * Uses Settings.Secure.ANDROID_ID when it is present. Otherwise the 16 bytes of a random UUID
     * become 32 lowercase hex digits, with each 64-bit half written from its lowest byte up, so a
     * most-significant half ending in 0x1A starts the string with "1a". %02x prints a negative
     * byte as its unsigned value, so -1 becomes "ff".
     */
    public static String getAndroidIdOrRandom(Activity context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            StringBuilder rndId = new StringBuilder();
            UUID id = UUID.randomUUID();
            long hi = id.getMostSignificantBits();
            long lo = id.getLeastSignificantBits();
            int b = 0;
            while (b < 8) {
                byte hib = (byte)(hi & 0xFF);
                rndId.append(String.format("%02x", hib));
                hi >>= 8;
                b++;
            }
            while (b < 16) {
                byte lob = (byte)(lo & 0xFF);
                rndId.append(String.format("%02x", lob));
                lo >>= 8;
                b++;
            }
            deviceId = rndId.toString();
        }
        return deviceId;
    }

    /**
     * In-memory copy of the persisted device id, filled by getDeviceID.
     */
    public static String deviceId = null;

    /**
     * Keeps one id for the life of the install: the cached field if set, else the "deviceID" entry
     * in prefs.dat, else a new id made of Build.MODEL with spaces turned to underscores, an
     * underscore and getAndroidIdOrRandom. commit writes synchronously, so the new id is on disk
     * before it is returned.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static String getDeviceID() {
        if (deviceId == null) {
            App ctx = App.sActivity;
            SharedPreferences prefs = ctx.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
            deviceId = prefs.getString("deviceID", null);
            if (deviceId == null) {
                deviceId = Build.MODEL.replace(" ", "_") + "_" + getAndroidIdOrRandom(ctx);
                prefs.edit().putString("deviceID", deviceId).commit();
            }
        }
        return deviceId;
    }

    /**
     * The raw offset leaves out daylight saving, while getTimeZoneCurrentOffset includes it at the
     * current instant: a UTC+1 zone with one hour of DST gives 3600000 raw and 7200000 current in
     * summer.
     */
    @Keep
    public static int getTimeZoneRawOffset() {
        return TimeZone.getDefault().getRawOffset();
    }

    @Keep
    public static int getTimeZoneCurrentOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    @Keep
    public static int getTimeZoneDSTSavings() {
        return TimeZone.getDefault().getDSTSavings();
    }

    @Keep
    public static boolean isDaylightTime() {
        return TimeZone.getDefault().inDaylightTime(new Date());
    }

    @Keep
    public static String getDefaultTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Quality is 95 on Android 8.0 through 9 (API 26 to 28) and 100 on other versions; PNG is
     * lossless and ignores the quality value. Returns compress's success flag.
     */
    @Keep
    public static boolean compressBitmap(Bitmap bitmap, boolean toJPEG, OutputStream stream) {
        int quality = 100;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            quality = 95;
        return bitmap.compress(toJPEG ?
                Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, stream);
    }

    /**
     * Pixels are ARGB ints in row order, and the array needs at least width * height entries.
     */
    @Keep
    public static Bitmap createBitmap(int[] pixels, int width, int height) {
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Divides by the measured dpi of each axis, so the result is in inches: 1080 x 1920 px at 420
     * dpi gives 2.57 and 4.57, a diagonal near 5.25.
     */
    public static double screenDiagonalInches() {
        Activity activity = App.sActivity;

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        float widthInInches = metrics.widthPixels / metrics.xdpi;
        float heightInInches = metrics.heightPixels / metrics.ydpi;

        return Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));
    }

    /**
     * Stacks bitmap2 under bitmap1. The result takes bitmap1's width and config and the summed
     * height, and bitmap2 is scaled into a strip of bitmap1's width and its own height, so 100x50
     * over 200x30 gives 100x80 with the second image squeezed to 100 wide.
     */
    @Keep
    public static Bitmap concatBitmap(Bitmap bitmap1, Bitmap bitmap2) {
        Bitmap result = Bitmap.createBitmap(bitmap1.getWidth(),
                bitmap1.getHeight() + bitmap2.getHeight(), bitmap1.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap1, new Matrix(), null);
        Rect rect = new Rect(0, bitmap1.getHeight(), bitmap1.getWidth(),
                bitmap1.getHeight() + bitmap2.getHeight());
        canvas.drawBitmap(bitmap2, null, rect, null);
        return result;
    }

    @Keep
    public static boolean isTablet() {
        // On isAllwinner devices a diagonal of 7 inches or more counts as a tablet; elsewhere the
        // configuration's screen-size bucket must be large or xlarge.
        if (isAllwinner)
            return screenDiagonalInches() >= 7.0;
        else {
            int screenLayout = App.sActivity.getResources().getConfiguration().screenLayout;
            return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    public static int minScreenSide() {
        // 0 when no activity is set, because getScreenSize then leaves the point at 0,0.
        Point size = getScreenSize();
        return Math.min(size.x, size.y);
    }

    public static int smallestWidthDp() {
        // Converts the shorter side to dp with integer math: 1080 px at 420 dpi gives 1080 * 160 /
        // 420 = 411.
        return minScreenSide() * DisplayMetrics.DENSITY_DEFAULT / getScreenDpi();
    }

    @Keep
    public static Point getScreenSize() {
        // getRealSize includes the system bars, so this is the full panel size in the current
        // rotation; without an activity the point stays 0,0.
        Point size = new Point();
        Activity activity = App.sActivity;
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getRealSize(size);
        }
        logDebug("getRealSize() = " + size.x + ", " + size.y);
        return size;
    }

    @Keep
    @SuppressLint({"DiscouragedApi", "InternalInsetResource"})
    public static int getStatusBarHeight() {
        // Reads the system status_bar_height dimension once and caches it, running initNavParams
        // first if the navigation values are still unset. The value stays -1 without an activity
        // or when the resource cannot be found, and later calls then try again.
        if (statusBarHeight == -1) {
            Activity activity = App.sActivity;
            if (activity != null) {
                if (navBarHeight == -1)
                    initNavParams();
                Resources resources = activity.getResources();
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    try {
                        statusBarHeight = resources.getDimensionPixelSize(resourceId);
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
                logDebug("getStatusBarHeight() sStatusBarHeight = " + statusBarHeight);
            }
        }

        return statusBarHeight;
    }


    /**
     * Decides whether a navigation bar exists and reads its sizes into the shared fields. The
     * system config flag gives the first answer, and the qemu.hw.mainkeys property, read through
     * reflection on the hidden SystemProperties class, can override it. "1" means no bar; "0"
     * means a bar when the real height differs from the app display height; with neither value,
     * before Android 7.1, any real-versus-app size difference counts. Any reflection failure keeps
     * the config answer.
     */
    public static void initNavParams() {
        App activity = App.sActivity;
        if (activity != null) {
            Resources resources = activity.getResources();

            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                try {
                    hasNavBar = resources.getBoolean(id);
                    logDebug("initNavParams() config_showNavigationBar, sHasNavBar = " + hasNavBar);
                } catch (Resources.NotFoundException ignored) {
                }
            }
            try {
                @SuppressLint("PrivateApi")
                Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method get = systemPropertiesClass.getMethod("get", String.class);
                // A null target works because SystemProperties.get is a static method.
                String navBarOverride = (String) get.invoke(null, "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride))
                    hasNavBar = false;
                else if ("0".equals(navBarOverride)) {
                    Point displaySize = Utils.getScreenSize();
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    // getHeight excludes the area taken by system decorations, so an app height
                    // shorter than the real height shows space given to a bar.
                    if (displaySize.y != display.getHeight())
                        hasNavBar = true;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    Point surfaceSize = Utils.getScreenSize();
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    hasNavBar = (surfaceSize.x != display.getWidth() || surfaceSize.y != display.getHeight());
                }
                logDebug("initNavParams() qemu.hw.mainkeys, navBarOverride = " + navBarOverride + ", sHasNavBar = " + hasNavBar);
            } catch (Exception ignored) {
            }
            // Zeroed before the early return so that these two count as computed even when there
            // is no bar, which stops their getters from running this method again.
            navBarLandscapeHeight = 0;
            navBarWidth = 0;
            if (!hasNavBar)
                return;
            id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                try {
                    navBarHeight = resources.getDimensionPixelSize(id);
                    logDebug("initNavParams() navigation_bar_height, sNavBarHeight = " + navBarHeight);
                } catch (Resources.NotFoundException ignored) {
                }
            }
            // Below 570 dp of smallest width the side-bar width is read; at 570 dp or more the
            // width stays 0 and the landscape bar height is read instead. With 411 dp,
            // navigation_bar_width is read.
            if (smallestWidthDp() < 570) {
                id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
                if (id > 0) {
                    try {
                        navBarWidth = resources.getDimensionPixelSize(id);
                        logDebug("initNavParams() navigation_bar_width, sNavBarWidth = " + navBarWidth);
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            } else {
                navBarWidth = 0;
                id = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                if (id > 0) {
                    try {
                        navBarLandscapeHeight = resources.getDimensionPixelSize(id);
                        logDebug("initNavParams() navigation_bar_height_landscape, sNavBarLandscapeHeight = " + navBarLandscapeHeight);
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            }
        }
    }

    /**
     * All three navigation getters return 0 whenever hasNavBar is false, whatever size is cached.
     */
    @Keep
    public static int getNavigationBarHeight() {
        if (navBarHeight == -1)
            initNavParams();
        if (hasNavBar)
            return navBarHeight;
        else
            return 0;
    }

    @Keep
    public static int getNavigationBarHeightLandscape() {
        if (navBarLandscapeHeight == -1)
            initNavParams();
        if (hasNavBar)
            return navBarLandscapeHeight;
        else
            return 0;
    }

    @Keep
    public static int getNavigationBarWidth() {
        if (navBarWidth == -1)
            initNavParams();
        if (hasNavBar)
            return navBarWidth;
        else
            return 0;
    }

    /**
     * Usable area from the top-left corner: the real size minus the status bar and, depending on
     * orientation, either the portrait bar height or the landscape bar height plus the side-bar
     * width. Portrait 1080x2340 with a 63 px status bar and a 126 px bar gives right 1080 and
     * bottom 2151. Returns the shared workAreaRect, or null without an activity.
     */
    @Keep
    public static Rect getWorkArea() {
        if (App.sActivity != null) {
            Point screenSize = getScreenSize();

            int orientation = currentOrientation();
            // Only the two portrait constants count as portrait; landscape and unspecified results
            // use the landscape sizes.
            boolean isPortraitScreen = (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
                    (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            int navBarHeight = isPortraitScreen ? getNavigationBarHeight() : getNavigationBarHeightLandscape();
            int navBarWidth = isPortraitScreen ? 0 : getNavigationBarWidth();

            Rect rect = Utils.workAreaRect;
            rect.left = 0;
            rect.top = 0;
            rect.right = screenSize.x - navBarWidth;
            rect.bottom = screenSize.y - getStatusBarHeight() - navBarHeight;
            logDebug("getWorkArea() sRect = " + rect);
            return rect;
        }
        return null;
    }

    /**
     * Both are set together by the first toScreenOrientation call, and nothing in this class
     * resets them.
     */
    public static boolean orientationCached = false;
    public static boolean isPortrait = true;

    // Whether the device's natural (rotation 0) orientation is portrait
    public static boolean isPortraitOrientation() {
        return isPortrait;
    }

    /**
     * Maps a Surface rotation to an ActivityInfo orientation relative to the device's natural
     * orientation. The first call infers that orientation from the rotation and the real size:
     * width <= height at 0 or 180 degrees, or width >= height at 90 or 270, means portrait. A
     * 1920x1200 screen at ROTATION_0 is therefore naturally landscape and maps ROTATION_90 to
     * reverse portrait. Unknown rotation values give SCREEN_ORIENTATION_UNSPECIFIED.
     */
    public static int toScreenOrientation(int rotation) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // The inference runs only once; with a 0,0 screen size both comparisons hold, so portrait
        // is cached for any rotation.
        if (!orientationCached) {
            Point screenSize = getScreenSize();
            isPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                    screenSize.x <= screenSize.y) ||
                    ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                    screenSize.x >= screenSize.y);
            orientationCached = true;
        }
        if (isPortraitOrientation()) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    break;
            }
        }
        return orientation;
    }

    public static int currentOrientation() {
        return toScreenOrientation(getDisplayRotation());
    }

    /**
     * Picks the asset in logo/ named logo_<w>x<h>.png that best fits a pixelsX by pixelsY screen,
     * or returns null if no name parses.
     */
    @Keep
    public static String chooseSplash(double pixelsX, double pixelsY) {
        String result = null;
        String[] logos = getAssetList("logo");
        final int length = logos.length;
        if (length > 0) {
            int[] xs = new int[logos.length];
            int[] ys = new int[logos.length];
            for (int i = 0; i < length; i++) {
                String name = logos[i];
                if (name.startsWith("logo_") && name.endsWith(".png")) {
                    // Strips "logo_" and ".png", so "logo_1080x1920.png" gives "1080x1920"; names
                    // with missing or non-numeric parts keep 0,0 and are skipped below.
                    String dimensions = name.substring(5, name.length()-4);
                    String[] size = dimensions.split("x");
                    try {
                        xs[i] = Integer.parseInt(size[0]);
                        ys[i] = Integer.parseInt(size[1]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        xs[i] = 0;
                        ys[i] = 0;
                    }
                }
            }

            int bestIndex = -1;
            double bestFactor = pixelsX;
            for (int i = 0; i < length; i++) {
                if (xs[i] > 0 && ys[i] > 0) {
                    // delta is the scale at which the image covers the whole screen. The factor is
                    // the overflow, with the horizontal part at half weight, multiplied by 1 plus
                    // the distance of delta from 1, so scaling is penalised. On 1080x1920, a
                    // 1080x1080 logo gets delta 1.778, overflow max(840 / 2, 0) = 420 and factor
                    // about 747, while an exact 1080x1920 logo scores 0.
                    double delta = Math.max(pixelsX / xs[i], pixelsY / ys[i]);
                    double factor = Math.max((delta * xs[i] - pixelsX) / 2.0, delta * ys[i] - pixelsY);
                    factor *= (Math.abs(delta - 1.0) + 1.0);
                    // Strict less-than keeps the earlier asset on ties: a 720x1280 logo also
                    // scores 0 on 1080x1920, so list order decides. The starting bestFactor never
                    // matters because the first valid entry always passes the bestIndex == -1
                    // test.
                    if (bestIndex == -1 || factor < bestFactor) {
                        bestIndex = i;
                        bestFactor = factor;
                    }
                }
            }

            if (bestIndex != -1)
                result = "logo/" + logos[bestIndex];
        }
        return result;
    }

    /**
     * 0 means unset; the first printTime call records its time in both fields.
     */
    public static long startTimeMillis = 0;
    public static long prevTimeMillis = 0;

    /**
     * Logs the time of each call, the gap since the previous call and the gap since the first
     * call.
     */
    @Keep
    public static void printTime() {
        long timeMillis = System.currentTimeMillis();
        if (startTimeMillis == 0)
            startTimeMillis = timeMillis;
        if (prevTimeMillis == 0)
            Utils.logInfo("Start time: " + timeMillis);
        else {
            Utils.logInfo("Current time: " + timeMillis +
                    ", from prev = " + (timeMillis - prevTimeMillis) +
                    ", from start = " + (timeMillis - startTimeMillis));
        }
        prevTimeMillis = timeMillis;
    }

    @Keep
    public static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * cpuinfo_max_freq holds kHz, so 2016000 becomes 2016 MHz; any failure, including a missing
     * file, returns 0.
     */
    @Keep
    public static int getDeviceCpuMhzFrequency() {
        int result = 0;
        try (RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r")) {
            String cpuFreq = reader.readLine();
            result = Integer.parseInt(cpuFreq) / 1000;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Accepts null; an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            // Continue
        }
    }

    /**
     * Copies until read returns -1, flushes, and then closes both streams even on failure, so the
     * caller gives up both streams and must not use them afterwards. bufferSize must be positive.
     */
    public static void copyStream(InputStream source, OutputStream destination, int bufferSize) throws IOException {
        byte[] buf = new byte[bufferSize];
        try {
            for (int len; (len = source.read(buf, 0, bufferSize)) != -1; )
                destination.write(buf, 0, len);
            destination.flush();
        } finally {
            Utils.closeQuietly(source);
            Utils.closeQuietly(destination);
        }
    }

    public static byte[] readStreamBytes(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ByteArrayOutputStream.close has no effect, so toByteArray still works after copyStream
        // closes the output.
        copyStream(is, output, 1024);
        return output.toByteArray();
    }

    /**
     * Runs ps for this pid with only the %CPU column. Line one of the output is the header and
     * line two, e.g. " 3.5", is parsed; any failure leaves 0.
     */
    @Keep
    public static float appCpuTotalUsage() {
        float cpu_use = 0.f;
        int pid = android.os.Process.myPid();
        String command = "ps -p " + pid + " -o %cpu";
        Process process;
        try {
            process = Runtime.getRuntime().exec(command);
            InputStream is = process.getInputStream();
            String res = new String(readStreamBytes(is));
            if (!res.isEmpty()) {
                String[] results = res.split("\n");
                if (results.length >= 2) {
                    cpu_use = Float.parseFloat(results[1]);
                }
            }
        } catch (Exception e) {
            // Usage stays 0 when it cannot be read
        }
        return cpu_use;
    }

    @Keep
    public static Address createAddressData(String localityStr, String adminStr, String postalCodeStr,
                                            String countryStr, String thoroughfare, String subThoroughfare) {
        // Builds an Address in the default locale from the given fields, nulls included.
        Address result = new Address(Locale.getDefault());
        result.setLocality(localityStr);
        result.setAdminArea(adminStr);
        result.setPostalCode(postalCodeStr);
        result.setCountryName(countryStr);
        result.setThoroughfare(thoroughfare);
        result.setSubThoroughfare(subThoroughfare);
        return result;
    }

    /**
     * Compares the screen-size bucket (small 1 up to xlarge 4) with twice the core count: a large
     * screen (3) counts as slow with one core but not with two, since 3 >= 4 fails.
     */
    @Keep
    public static boolean isDeviceSlow() {
        Context ctx = App.sActivity;
        final int cpu = Runtime.getRuntime().availableProcessors();
        int screenLayout = ctx.getResources().getConfiguration().screenLayout;
        int size = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return size >= cpu * 2;
    }

    @Keep
    public static Location createLocation(long timestamp, double latitude, double longitude, double alt,
                                          float direction, float speed, float lockError) {
        // The passive provider name only tags the source; lockError becomes the accuracy in meters
        // and direction the bearing in degrees.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setTime(timestamp);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(alt);
        location.setBearing(direction);
        location.setSpeed(speed);
        location.setAccuracy(lockError);
        return location;
    }

    @Keep
    public static Uri createUri(String path) {
        return ExFileProvider.getShareableUri(App.sActivity, path);
    }

    // Deletes the files inside a directory tree; directories themselves are kept
    public static void deleteRecursively(File fileOrDirectory) {
        // A path that does not exist is ignored, and a null listFiles result, as on an I/O error,
        // is skipped.
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (File child : files)
                        deleteRecursively(child);
                }
            } else
                fileOrDirectory.delete();
        }
    }

    @Keep
    public static long getLocalTimeMillis() {
        // Shifts the current time by the zone offset at that instant, DST included, so UTC+3 adds
        // 10800000 ms; the result encodes local wall time rather than a true epoch value.
        long timeMillis = System.currentTimeMillis();
        return timeMillis + TimeZone.getDefault().getOffset(timeMillis);
    }

    public static String resolveFilePath(String content) {
        // From Android 10 on, the method returns null without any lookup; earlier versions parse
        // the string and ask getPathFromUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return null;
        Uri uri = Uri.parse(content);
        return getPathFromUri(App.sActivity, uri);
    }

    /**
     * Media-provider document ids look like "image:1234"; the part after the colon is matched
     * against _ID in the external images table and that row's DATA column is returned. Other
     * authorities, and any exception in that branch, fall through to queryDataPath on the original
     * URI.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        try {
            String authority = uri.getHost();
            if (authority != null && authority.contains("com.android.providers.media")) {
                String wholeID = DocumentsContract.getDocumentId(uri);
                String id = wholeID.split(":")[1];
                String[] column = {MediaStore.Images.Media.DATA};
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = context.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column,
                                sel,
                                new String[]{id}, null);
                String filePath = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(column[0]);
                        if (columnIndex != -1)
                            filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
                return filePath;
            }
        } catch (Exception e) {
            // Fall back to a plain data column query
        }
        return queryDataPath(context, uri);
    }

    /**
     * Asks the URI's own provider for the DATA column; returns null when the column is absent, no
     * row comes back or the query throws.
     */
    public static String queryDataPath(Context context, Uri contentUri) {
        String result = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(proj[0]);
                    if (columnIndex != -1)
                        result = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Path stays unknown
        }
        return result;
    }

    /**
     * Opens any URI the content resolver handles; on failure the trace is printed and null
     * returned, and a stream that opens belongs to the caller.
     */
    @Keep
    public static InputStream openFileInputStream(String content) {
        Uri uri = Uri.parse(content);
        InputStream inputStream = null;
        try {
            inputStream = App.sActivity.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Before Android 10 the backing file is deleted first, and the provider row is deleted only if
     * that worked or no file was found. The result is true only if the resolver reports at least
     * one deleted row.
     */
    @Keep
    public static boolean removeContent(String content) {
        Uri uri = Uri.parse(content);
        boolean removed = true;
        String resolvedPath = resolveFilePath(content);
        if (resolvedPath != null) {
            File resolvedFile = new File(resolvedPath);
            if (resolvedFile.exists())
                removed = resolvedFile.delete();
        }
        if (removed) {
            int count = App.sActivity.getContentResolver().delete(uri, null, null);
            removed = count > 0;
        }
        return removed;
    }

    @Keep
    public static void scanContent(String path) {
        logDebug("Utils.scanContent( " + path + " )");
        App activity = App.sActivity;
        // No callback is passed, so completion of the scan is not reported.
        MediaScannerConnection.scanFile(activity, new String[] { path }, null, null);
    }

    @Keep
    public static String getMimeType(String content) {
        String result;
        Uri uri = Uri.parse(content);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = App.sActivity.getContentResolver();
            result = cr.getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(content);
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return result;
    }

    /**
     * Decodes the image and rotates it upright. The angle comes from the MediaStore orientation
     * column when the query returns a cursor, otherwise from the EXIF tag, where only the three
     * plain rotations give a nonzero angle. Any exception yields null.
     */
    @Keep
    public static Bitmap loadBitmapWithRotation(String content) {
        Bitmap result = null;
        InputStream inputStream = null;
        try {
            Uri uri = Uri.parse(content);
            ContentResolver cr = App.sActivity.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            } catch (Exception ignored) {
            }
            int angle = 0;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    angle = cursor.getInt(0);
                }
                cursor.close();
            } else {
                // Reached only when the query threw or returned null. Reading EXIF consumes the
                // stream, so it is closed here and a fresh stream is opened for decoding.
                inputStream = cr.openInputStream(uri);
                assert inputStream != null;
                ExifInterface exifInterface = new ExifInterface(inputStream);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                inputStream.close();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        angle = 90;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        angle = 180;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        angle = 270;
                        break;
                    }
                }
            }
            // Cleared before reopening so that if openInputStream throws, the finally block does
            // not touch the already closed EXIF stream.
            inputStream = null;
            inputStream = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (angle != 0) {
                Matrix m = new Matrix();
                m.setRotate(angle);
                // A 90 or 270 degree rotation swaps the width and height of the result; filtering
                // is off.
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
            } else {
                result = bitmap;
            }

        } catch (Exception e) {
            result = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    public static String getAppLabel(Context context) {
        // Unlike getAppNameFromPkgName, this takes any context and converts the label with
        // toString instead of a cast.
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(packageManager).toString();
    }

    /**
     * Raw list of the permissions the manifest requests, filled once by hasPermissions; it stays
     * null when the app requests none, so that case is looked up again on every call.
     */
    public static List requestedPermissions = null;

    /**
     * True only if every given permission is declared in the manifest; runtime grants are not
     * checked. Null or empty input gives false.
     */
    public static boolean hasPermissions(String[] permissions) {
        App context = App.sActivity;
        if (context != null && Utils.requestedPermissions == null) {
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(
                        App.sActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException ignored) {}
            if (info != null && info.requestedPermissions != null) {
                String[] application_permissions = info.requestedPermissions;
                if (application_permissions.length > 0)
                    Utils.requestedPermissions = Arrays.asList(application_permissions);
            }
        }
        return permissions != null && permissions.length > 0 && Utils.requestedPermissions != null &&
                Utils.requestedPermissions.containsAll(Arrays.asList(permissions));
    }

    /**
     * True only if every key exists in prefs.dat and at least one key was given, so an empty array
     * gives false.
     */
    public static boolean hasPreferenceKeys(String[] keys) {
        SharedPreferences preferences = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
        for (String key : keys) {
            if (!preferences.contains(key))
                return false;
        }
        return keys.length > 0;
    }

    /**
     * Each key is stored with itself as the value, acting as a presence flag for
     * hasPreferenceKeys; commit writes synchronously.
     */
    public static void savePreferenceKeys(String[] keys) {
        SharedPreferences preferences = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys)
            editor.putString(key, key);
        editor.commit();
    }

    public static void removePreferenceKeys(String[] keys) {
        SharedPreferences preferences = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys)
            editor.remove(key);
        editor.commit();
    }

    /**
     * Renders the full stack trace, causes included, as printStackTrace prints it.
     */
    static public String stackTraceToString(Exception exception) {
        StringWriter errors = new StringWriter();
        exception.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Parses each string as is, without the ExFileProvider.getShareableUri step that
     * createUriArrayList applies; null input gives null.
     */
    @Keep
    public static Uri[] createUriArray(String[] filePaths) {
        Uri[] result = null;
        if (filePaths != null) {
            result = new Uri[filePaths.length];
            for (int c = 0; c < filePaths.length; c++)
                result[c] = Uri.parse(filePaths[c]);
        }
        return result;
    }

    @Keep
    public static ArrayList<Uri> createUriArrayList(String[] filePaths) {
        ArrayList<Uri> result = null;
        if (filePaths != null) {
            result = new ArrayList<>(filePaths.length);
            for (String filepath : filePaths)
                result.add(ExFileProvider.getShareableUri(App.sActivity, filepath));
        }
        return result;
    }

    @Keep
    public static ArrayList<String> createStringArrayList(String[] strings) {
        ArrayList<String> result = null;
        // new ArrayList copies the array's elements, so later writes to the array do not change
        // the list; null in gives null out.
        if (strings != null)
            result = new ArrayList<>(Arrays.asList(strings));
        return result;
    }

    @Keep
    public static ArrayList<Parcelable> createParcelableArrayList(Parcelable[] parcelables) {
        ArrayList<Parcelable> result = null;
        if (parcelables != null)
            result = new ArrayList<>(Arrays.asList(parcelables));
        return result;
    }

    /**
     * action, appPackageName and className must be non-null because isEmpty is called on them; an
     * empty string means the field is unset. A package alone limits resolution to that package,
     * and a package plus a class names a single component.
     */
    @Keep
    public static Intent createIntent(String action, String path, String appPackageName, String className,
                                      String[] categories, String type, Bundle extras, Intent selector,
                                      ClipData clipData) {
        Intent intent = new Intent();

        if (!action.isEmpty())
            intent.setAction(action);

        if (!appPackageName.isEmpty()) {
            if (className.isEmpty())
                intent.setPackage(appPackageName);
            else
                intent.setClassName(appPackageName, className);
        }

        if (categories != null)
            for (String category : categories)
                intent.addCategory(category);

        boolean hasType = type != null && !type.isEmpty();
        boolean hasPath = path != null && !path.isEmpty();
        // setData and setType each clear the other field, so setDataAndType is needed when both
        // are present.
        if (hasType && hasPath) {
            Uri uri = ExFileProvider.getShareableUri(App.sActivity, path);
            intent.setDataAndType(uri, type);
        } else if (hasType)
            intent.setType(type);
        else if (hasPath) {
            Uri uri = ExFileProvider.getShareableUri(App.sActivity, path);
            intent.setData(uri);
        }

        if (clipData != null)
            intent.setClipData(clipData);

        if (selector != null)
            intent.setSelector(selector);

        // An empty bundle is skipped.
        if (extras != null && extras.size() > 0)
            intent.putExtras(extras);

        return intent;
    }

    public static String commonMimeType(ArrayList<String> extensions) {
        String commonType = null;
        String commonSubtype = null;
        for (String extension : extensions) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            String[] parts = (mimeType != null ? mimeType : "application/octet-stream").split("/");
            if (commonType == null)
                commonType = parts[0];
            else if (commonType.compareTo(parts[0]) != 0)
                commonType = "*";
            if (commonSubtype == null)
                commonSubtype = parts[1];
            else if (commonSubtype.compareTo(parts[1]) != 0)
                commonSubtype = "*";
        }
        return commonType + "/" + commonSubtype;
    }
}
