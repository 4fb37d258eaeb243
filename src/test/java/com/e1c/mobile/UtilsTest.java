/*
 * Exercises Utils' static helpers on a freshly launched App: assets, splash selection, native
 * libraries in a split APK, the Java cache, storage permission, locale, device id, local time,
 * GUIDs, bitmaps with EXIF or MediaStore rotation, and media content. Each test gets the App from
 * Start.launch in @Before. @After resets the default locale, which one test changes, and calls
 * ShadowApp.reset.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import engine.ShadowApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import provider.Providers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private App app;

    @Before
    public void start() throws Exception {
        // The launched App supplies the cache directory, the asset manager and the application
        // info used below.
        app = Start.launch();
    }

    @After
    public void stop() {
        // storageAndSystemInformation switches the default locale to in_ID, and later tests must
        // not inherit it.
        Locale.setDefault(Locale.US);
        ShadowApp.reset();
    }

    @Test
    public void assetsAreListedLoadedAndCopied() throws Exception {
        assertTrue(Arrays.asList(Utils.getAssetList("platform_sounds")).contains("ringin.wav.mp3"));
        byte[] sound = Utils.loadAsset("platform_sounds/ringin.wav.mp3");
        // findAsset reports the asset's size, the same as the length of the bytes loadAsset
        // returns.
        assertEquals(sound.length, Utils.findAsset("platform_sounds/ringin.wav.mp3"));
        assertNull(Utils.loadAsset("platform_sounds/none.mp3"));
        assertNull("no logo images: the plain splash", Utils.chooseSplash(320, 480));
        File logos = new File(app.getCacheDir(), "logos.apk");
        // Both entries are empty. Adding this APK to the asset paths through the hidden
        // addAssetPath method puts them under "logo/" in the assets, yet chooseSplash still
        // returns null.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(logos))) {
            zip.putNextEntry(new ZipEntry("assets/logo/logo_12.png"));
            zip.putNextEntry(new ZipEntry("assets/logo/readme.txt"));
        }
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath", ClassParameter.from(String.class, logos.getPath()));
        assertNull("no logo of a valid name: the plain splash", Utils.chooseSplash(320, 480));

        String target = Utils.getCacheDirectory() + "/sounds/";
        // The doubled slash in the source folder still finds the asset. The copy lands in a
        // "sounds" folder under the cache directory.
        assertTrue(Utils.copyAssetToFile("ringin.wav.mp3", "platform_sounds//", target));
        assertArrayEquals(sound, Files.readAllBytes(new File(target, "ringin.wav.mp3").toPath()));
        assertFalse(Utils.copyAssetToFile("none.mp3", "platform_sounds/", target));

        // a library that an app bundle delivers in its split APK for the device's ABI
        File split = new File(new File(app.getApplicationInfo().sourceDir).getParentFile(),
                "split_config." + Utils.primaryAbi().replace('-', '_') + ".apk");
        // For the ABI "arm64-v8a" the split is "split_config.arm64_v8a.apk" and its entry is
        // "lib/arm64-v8a/libextra.so". The sound bytes serve as the library's content so the copy
        // can be compared byte for byte.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(split))) {
            zip.putNextEntry(new ZipEntry("lib/" + Utils.primaryAbi() + "/libextra.so"));
            zip.write(sound);
        }
        assertTrue(Utils.copyNativeLibFromApk("libextra.so", target));
        assertArrayEquals(sound, Files.readAllBytes(new File(target, "libextra.so").toPath()));

        // A file placed under code_cache in the app directory must be gone after clearJavaCache.
        File cached = new File(Utils.getAppDirectory(), "code_cache/lib.dex");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        Utils.clearJavaCache();
        assertFalse(cached.exists());
    }

    @Test
    public void storageAndSystemInformation() {
        assertTrue("all-files access is declared", Utils.canUseExternalStorage());
        Utils.askForManageExternalStoragePermission();
        // The permission request is seen as the next activity started: the all-files-access
        // settings screen for this package.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        assertEquals("package:com.e1c.mobile", settings.getDataString());
        assertTrue(new File(Utils.getDownloadsDirectory()).isDirectory());

        // "in" is the old ISO code that Java keeps for Indonesian, while getDefaultLocale reports
        // the current form "id_ID".
        Locale.setDefault(new Locale("in", "ID"));
        assertEquals("id_ID", Utils.getDefaultLocale());
        assertEquals("Mobile", Utils.getAppNameFromPkgName());
        String id = Utils.getDeviceID();
        // Clearing the cached value forces a fresh read, which must give the same id, so the id is
        // stored and not only held in memory.
        Utils.deviceId = null;
        assertEquals("kept across runs", id, Utils.getDeviceID());
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // GMT+03:00 is 3 × 3,600,000 = 10,800,000 ms ahead of UTC, allowed 1000 ms for the
            // time between the two reads.
            assertEquals(3 * 3600_000, Utils.getLocalTimeMillis() - ShadowSystem.currentTimeMillis(), 1000);
        } finally {
            TimeZone.setDefault(zone);
        }
        byte[] guid = new byte[16];
        Utils.generateGUID(guid);
        // RFC 4122 version-4 layout: the high nibble of byte 6 is 0100 and the top two bits of
        // byte 8 are 10.
        assertEquals(0x40, guid[6] & 0xF0);
        assertEquals(0x80, guid[8] & 0xC0);
        assertTrue(Utils.getTotalMemory() > 0);
    }

    @Test
    public void bitmapsAreMadeCompressedJoinedAndTurnedUpright() throws Exception {
        // A 6×4 bitmap of all-zero pixels. Its compressed bytes are decoded into a second 6×4
        // bitmap, and joining the two stacks them into 6×8.
        Bitmap top = Utils.createBitmap(new int[6 * 4], 6, 4);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        assertTrue(Utils.compressBitmap(top, false, png));
        Bitmap bottom = Utils.createBitmap(new ByteArrayInputStream(png.toByteArray()));
        Bitmap both = Utils.concatBitmap(top, bottom);
        assertEquals(6, both.getWidth());
        assertEquals(8, both.getHeight());

        // a photo whose EXIF says it was taken turned by 90 degrees
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // A 40×20 JPEG tagged as rotated 90 degrees comes back upright as 20×40.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap upright = Utils.loadBitmapWithRotation(Uri.fromFile(photo).toString());
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }

    @Test
    public void mediaContentIsReadTypedScannedAndRemoved() throws Exception {
        Providers.install();
        File photo = new File(app.getCacheDir(), "p.png");
        ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", photo);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getPath());
        // The MediaStore row gives orientation 270, so the 30×10 PNG loads as 10×30; the rotation
        // comes from the row here, not from EXIF.
        row.put(MediaStore.Images.ImageColumns.ORIENTATION, 270);
        String uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row).toString();

        Bitmap upright = Utils.loadBitmapWithRotation(uri);
        assertEquals(10, upright.getWidth());
        assertEquals(30, upright.getHeight());
        try (InputStream in = Utils.openFileInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
        assertEquals("image/png", Utils.getMimeType(photo.getPath()));
        Utils.scanContent(photo.getPath());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        assertTrue(Utils.removeContent(uri));
        // Once the row is removed, opening the same URI returns null.
        assertNull(Utils.openFileInputStream(uri));
    }
}
