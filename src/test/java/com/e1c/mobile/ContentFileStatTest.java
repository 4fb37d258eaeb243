/*
 * Reads media and file rows from content providers through ContentFileStat, used as a cursor.
 * getFirst returns the first row's id and getNext each following one, ending in null. The data,
 * mime, size, date and thumbnail getters read the current row, and close ends the read. The first
 * argument of createContentLibrary selects the query. Kind 2 lists albums when the second argument
 * is empty, or the images of the album whose id it holds. Kind 4 lists documents newest first,
 * kind 5 finds one item by id across images and videos, and kind 6 reads one row from the table
 * URL given last.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import engine.ShadowApp;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import provider.Providers;

@RunWith(RobolectricTestRunner.class)
public class ContentFileStatTest {
    private App app;

    @Before
    public void start() throws Exception {
        app = Start.launch();
        Providers.install();
    }

    @After
    public void stop() {
        ShadowApp.reset();
    }

    /**
     * add writes a real 640×480 PNG into the cache dir and inserts a row pointing at it with a
     * bucket id and name. It returns the new row id, taken from the last path segment of the URI
     * that insert returns.
     */
    private String add(Uri table, String name, String mime, long bucket, String bucketName) throws Exception {
        File file = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put("bucket_id", bucket);
        row.put("bucket_display_name", bucketName);
        return app.getContentResolver().insert(table, row).getLastPathSegment();
    }

    @Test
    public void albumsThenTheirImagesWithThumbnails() throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String a = add(images, "a.png", "image/png", 10, "Camera");
        String b = add(images, "b.png", "image/png", 10, "Camera");
        add(images, "c.png", "image/png", 11, "Screenshots");

        ContentFileStat albums = ContentFileStat.createContentLibrary(2, "", "", false, "");
        // With an empty second argument, getFirst gives an album's bucket id and getData its name;
        // the two images of bucket 10 make a single album entry.
        assertEquals("10", albums.getFirst());
        assertEquals("Camera", albums.getData());
        assertEquals("11", albums.getNext());
        assertNull(albums.getNext());
        albums.close();

        // Passing bucket id "10" lists only that album's two images; the image in bucket 11 is not
        // returned.
        ContentFileStat camera = ContentFileStat.createContentLibrary(2, "10", "", false, "");
        assertEquals(a, camera.getFirst());
        assertEquals("image/png", camera.getMime());
        assertEquals(b, camera.getNext());
        // For an image, getData is the file path stored in the DATA column.
        assertEquals(new File(app.getCacheDir(), "b.png").getPath(), camera.getData());
        Bitmap thumbnail = camera.getThumbnail();
        // The thumbnail is half the stored 640×480 image: 320×240.
        assertEquals(320, thumbnail.getWidth());
        assertEquals(240, thumbnail.getHeight());
        assertNull(camera.getNext());
        camera.close();
    }

    @Test
    public void documentsNewestFirstAndOneFileByItsUrl() throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        // This image row is not among the documents listed below; only the two inserted into the
        // files table come back.
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "f.png", "image/png", 10, "Camera");
        ContentValues doc = new ContentValues();
        doc.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        doc.put(MediaStore.MediaColumns.DATE_ADDED, 100);
        String older = app.getContentResolver().insert(files, doc).getLastPathSegment();
        doc.put(MediaStore.MediaColumns.DATE_ADDED, 200);
        doc.put(MediaStore.MediaColumns.DISPLAY_NAME, "new.pdf");
        doc.put(MediaStore.MediaColumns.SIZE, 42);
        String newer = app.getContentResolver().insert(files, doc).getLastPathSegment();

        ContentFileStat documents = ContentFileStat.createContentLibrary(4, "", "", false, "");
        assertEquals(newer, documents.getFirst());
        // getCreatedDate returns the DATE_ADDED value of the current row, here 200.
        assertEquals(200, documents.getCreatedDate());
        assertEquals(older, documents.getNext());
        assertNull(documents.getNext());
        documents.close();

        // Kind 6 takes the row id and the table URL as a string; its single row reports "0" as id,
        // the display name as data and the stored SIZE.
        ContentFileStat one = ContentFileStat.createContentLibrary(6, "", newer, false, files.toString());
        assertEquals("0", one.getFirst());
        assertEquals("new.pdf", one.getData());
        assertEquals(42, one.getSize());
        assertNull(one.getNext());
        one.close();
    }

    @Test
    public void oneItemOfTheMixedLibraryIsFoundAmongTheVideos() throws Exception {
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "d.png", "image/png", 10, "Camera");
        String video = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "e.mp4", "video/mp4", 10, "Camera");
        // Kind 5 finds the video by its id even though an image shares its bucket.
        ContentFileStat item = ContentFileStat.createContentLibrary(5, "", video, false, "");
        assertEquals(video, item.getFirst());
        assertEquals("video/mp4", item.getMime());
        item.close();
    }
}
