/*
 * Robolectric tests, run in native graphics mode, check that GraphicsImpl paints real pixels and
 * that views built by the engine show text, stretched, cropped, tinted and nine-patch images,
 * animated frames, faded edges and a spinning activity indicator. Each view test first calls
 * Start.launch and puts views under ShadowApp.content. It then places them with Engine.frame and
 * lets Engine.idle run before taking a shot with screen(). redBlue makes a known two-colour
 * bitmap, and dark counts dark pixels to show where text landed.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import engine.EngineLog;
import engine.Handles;
import engine.ShadowApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode is needed so that getPixel returns the colours that were actually drawn;
 * every pixel assertion below depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewDrawingTest {
    /** The content as the window draws a frame, on real pixels. */
    static Bitmap screen() {
        return Engine.draw(ShadowApp.content);
    }

    /**
     * Counts pixels with a red channel below 100 in the half-open box [left, right) x [top,
     * bottom). Pure red fills do not count, while dark text does; for example, the box 0..200 x
     * 20..80 holds 12000 pixels.
     */
    static int dark(Bitmap shot, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (Color.red(shot.getPixel(x, y)) < 100)
                    count++;
        return count;
    }

    /** A w x h bitmap, left half red and right half blue, drawn through GraphicsImpl as the engine does. */
    static Bitmap redBlue(int w, int h) {
        // Red covers x < w/2 and blue the rest, so for w = 4 columns 0-1 are red and 2-3 are blue;
        // the tests read those exact columns.
        GraphicsImpl g = GraphicsImpl.create(w, h);
        g.setBrush(Color.RED);
        g.fillRect(0, 0, w / 2, h);
        g.setBrush(Color.BLUE);
        g.fillRect(w / 2, 0, w, h);
        // The bitmap is taken before free, and callers keep using it after the graphics object has
        // been freed.
        Bitmap bitmap = g.getBitmap();
        g.free();
        return bitmap;
    }

    @Test
    public void colourBrushAfterATextureBrushPaintsTheColour() {
        // The 4x4 texture brush is drawn at its own scale, so x=0 is red and x=2 is blue. Green at
        // x=15 shows that the colour brush replaced the texture and did not keep tiling it.
        GraphicsImpl g = GraphicsImpl.create(20, 10);
        g.setBrush(redBlue(4, 4));
        g.fillRect(0, 0, 10, 10);
        g.setBrush(Color.GREEN);
        g.fillRect(10, 0, 20, 10);
        Bitmap bitmap = g.getBitmap();
        assertEquals(Color.RED, bitmap.getPixel(0, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(2, 5));
        assertEquals(Color.GREEN, bitmap.getPixel(15, 5));
        g.free();
    }

    @Test
    public void alphaMaskDrawsTheImageAtTheGivenPlaceAndSize() {
        GraphicsImpl g = GraphicsImpl.create(20, 10);
        Bitmap mask = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.BLACK);
        // The image goes into the box x 10..20, y 0..10 under an opaque black mask. Pixel (2,2)
        // lies outside that box and stays transparent, while (18,8) lies inside and is opaque.
        g.applyAlphaMask(10, 0, 10, 10, redBlue(4, 4), mask);
        Bitmap bitmap = g.getBitmap();
        assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
        assertEquals(255, Color.alpha(bitmap.getPixel(18, 8)));
        g.free();
    }

    @Test
    public void engineDrawsTheTextOfUITextThroughGraphicsImpl() throws Exception {
        Start.launch();
        long handle = Handles.put("Hello");
        IView text = UIText.create(handle);
        ShadowApp.content.doSyncChildren(new IView[] {text});
        // Engine.frame takes centre x, centre y, width and height, so the text view covers x
        // 0..200 and y 20..80. The dark counts check exactly that band and the rows below it.
        Engine.frame(text, 100, 50, 200, 60);
        Engine.idle(50);
        Bitmap shot = screen();
        // NativeOnDraw reports the view's handle first and its width, 200, second.
        assertEquals(handle, EngineLog.last("NativeOnDraw").arg(0));
        assertEquals(200, EngineLog.last("NativeOnDraw").arg(1));
        assertTrue("text drawn in the view", dark(shot, 0, 20, 200, 80) > 50);
        assertEquals("nothing outside it", 0, dark(shot, 0, 80, 200, 200));
        // After a frame is drawn, every pooled GraphicsImpl must have been returned, so inUse is
        // false for each one.
        for (Object g : GraphicsImpl.pool)
            assertFalse("graphics handed back", ((GraphicsImpl) g).inUse);
    }

    @Test
    public void imageOperationsAnswerTheEngine() {
        Bitmap image = redBlue(40, 20);
        assertEquals(Color.RED, image.getPixel(5, 5));
        // A grey pixel has equal red, green and blue, which is all this assertion checks.
        int grey = GraphicsImpl.convertImageToGrayScale(image).getPixel(5, 5);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        // Doubling 40x20 to 80x40 moves the red/blue border to x=40, so (70,20) is blue.
        Bitmap big = GraphicsImpl.changeImageSize(image, 80, 40);
        assertEquals(80, big.getWidth());
        assertEquals(Color.BLUE, big.getPixel(70, 20));
        assertEquals(10, GraphicsImpl.scaleImage(image, 0.5f).getHeight());
        // After a 90° turn the 40x20 image becomes 20x40. The red half ends up on top (10,5) and
        // the blue half below (10,35).
        Bitmap turned = GraphicsImpl.rotateImage(image, 90);
        assertEquals(20, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(10, 5));
        assertEquals(Color.BLUE, turned.getPixel(10, 35));
        assertEquals(Color.BLUE, GraphicsImpl.selectImageArea(image, 20, 0, 20, 20).getPixel(0, 0));
        // The area x 30..50 runs past the 40-pixel width, so the result is null.
        assertNull(GraphicsImpl.selectImageArea(image, 30, 0, 20, 20));
        Path circle = GraphicsImpl.createPath();
        GraphicsImpl.addArcToPath(circle, 0, 0, 10, 10, 0, 360);
        assertTrue(GraphicsImpl.pathContainsPoint(circle, 5, 5));
        assertFalse("corner of the bounds, outside the circle", GraphicsImpl.pathContainsPoint(circle, 0.5f, 0.5f));
        // The circle's bounds end at x=10; the transform given here doubles x, so right becomes
        // 20.
        assertEquals(20f, GraphicsImpl.computeBounds(circle, 2, 0, 0, 2, 0, 0).right, 0.01f);
        assertEquals(10f, GraphicsImpl.computeBounds(circle).right, 0.01f);
        Paint italic = new Paint();
        italic.setTypeface(GraphicsImpl.createFont("monospace", false, true));
        // Only a monospace face gives "iiii" and "mmmm" the same width, so equal widths show that
        // the italic face stayed monospace.
        assertEquals("italic keeps its family", italic.measureText("iiii"), italic.measureText("mmmm"), 0.01f);
    }

    /** Shows an image in the view as doSync args 33-48 do: no crop, no nine-patch unless given. */
    static Bitmap show(IView view, Object image, int[] durations, int mode, Object... more) {
        // For an animation, the first frame's size supplies the width and height values.
        Bitmap first = image instanceof Bitmap ? (Bitmap) image : ((Bitmap[]) image)[0];
        Object[] pairs = new Object[] {33, true, 34, image, 35, durations, 40, first.getWidth(), 41, first.getHeight(),
                47, true, 48, mode};
        // Extra key/value pairs from the caller are appended after the fixed ones.
        Object[] all = java.util.Arrays.copyOf(pairs, pairs.length + more.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        Engine.sync(view, all);
        return screen();
    }

    @Test
    public void imagesInViewsStretchCropTintNinePatchAndAnimateFrames() throws Exception {
        Start.launch();
        IView view = UIView.create(41);
        ShadowApp.content.doSyncChildren(new IView[] {view});
        // The view covers 0..100 on both axes.
        Engine.frame(view, 50, 50, 100, 100);
        Engine.idle(50);
        Bitmap image = redBlue(20, 10);

        Bitmap shot = show(view, image, null, 0);
        assertEquals(Color.RED, shot.getPixel(10, 50));
        assertEquals(Color.BLUE, shot.getPixel(90, 95));
        // Mode 3 centres the 20x10 image at x 40..60 and y 45..55. (45,50) is red and (55,50)
        // blue, and (10,50) still shows the content's background.
        shot = show(view, image, null, 3);
        assertEquals(Color.RED, shot.getPixel(45, 50));
        assertEquals(Color.BLUE, shot.getPixel(55, 50));
        assertEquals("centred only", ShadowApp.content.getBackgroundColor(), shot.getPixel(10, 50));
        shot = show(view, image, null, 0, 38, 10, 39, 0);
        assertEquals("cropped to the blue half", Color.BLUE, shot.getPixel(10, 50));
        shot = show(view, image, null, 0, 36, true, 37, 0xFF808080);
        // Multiplying by 0x808080 takes red from 255 to about 0x80; the tolerance of 2 absorbs
        // rounding.
        assertEquals("tinted", 0x80, Color.red(shot.getPixel(10, 50)), 2);

        Bitmap framed = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        framed.eraseColor(Color.RED);
        Canvas inner = new Canvas(framed);
        inner.clipRect(10, 10, 20, 20);
        inner.drawColor(Color.BLUE);
        // The insets keep a 10-pixel red border unscaled. At y=50, x=5 falls in that border and
        // x=15 falls in the stretched blue centre.
        shot = show(view, framed, null, 0, 42, true, 43, 10, 44, 10, 45, 20, 46, 20);
        assertEquals("corner kept", Color.RED, shot.getPixel(5, 50));
        assertEquals("centre stretched", Color.BLUE, shot.getPixel(15, 50));
        BitmapDrawer drawer = new BitmapDrawer();
        drawer.setPatchInsets(10, 10, 20, 20);
        drawer.setBitmap(framed);
        Bitmap plain = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // The second draw passes no filter, and the red at (5,5) shows that the drawer does not
        // keep the earlier tint.
        drawer.draw(new Canvas(plain), 30, 30, 0, new PorterDuffColorFilter(0xFF808080, PorterDuff.Mode.MULTIPLY), 0);
        drawer.draw(new Canvas(plain), 30, 30, 0, null, 0);
        assertEquals("nine-patch untinted once the tint is gone", Color.RED, plain.getPixel(5, 5));

        Bitmap red = redBlue(2, 2).copy(Bitmap.Config.ARGB_8888, true);
        red.eraseColor(Color.RED);
        Bitmap blue = red.copy(Bitmap.Config.ARGB_8888, true);
        blue.eraseColor(Color.BLUE);
        // Each frame lasts 100 ms, so red shows first and blue shows after 150 ms of idle time.
        assertEquals(Color.RED, show(view, new Bitmap[] {red, blue}, new int[] {100, 100}, 0).getPixel(50, 50));
        Engine.idle(150);
        assertEquals("next frame", Color.BLUE, screen().getPixel(50, 50));
    }

    @Test
    public void edgeFadeSetBeforeLayoutFadesTheContentEdges() throws Exception {
        Start.launch();
        UIView faded = (UIView) UIView.create(51);
        UIView inside = (UIView) UIView.create(52);
        ShadowApp.content.doSyncChildren(new IView[] {faded});
        faded.doSyncChildren(new IView[] {inside});
        // Both views receive the same sync pairs, but only faded gets the edge-fade values (27 to
        // 31). Red has green 0, so a green above 150 at x=1 and x=98 shows the edges blending
        // toward what lies behind, while x=50 stays pure red.
        Engine.sync(faded, 12, true, 15, 100, 16, 50, 17, true, 18, 50, 19, 25, 27, true, 28, true, 29, 0.2f, 31, 0.8f);
        Engine.sync(inside, 10, true, 11, Color.RED, 12, true, 15, 100, 16, 50, 17, true, 18, 50, 19, 25);
        Engine.idle(50);
        Bitmap shot = screen();
        assertEquals("middle untouched", Color.RED, shot.getPixel(50, 25));
        assertTrue("left edge faded", Color.green(shot.getPixel(1, 25)) > 150);
        assertTrue("right edge faded", Color.green(shot.getPixel(98, 25)) > 150);
    }

    @Test
    public void activityIndicatorSpinsUntilStopped() throws Exception {
        Start.launch();
        UIActivityIndicator spinner = (UIActivityIndicator) UIActivityIndicator.create(61);
        ShadowApp.content.doSyncChildren(new IView[] {spinner});
        Engine.frame(spinner, 50, 50, 100, 100);
        spinner.doAISync(true, 6f, false, 0, 1, true, true, false, false, true, 0xFF0000FF);
        Engine.idle(50);
        Bitmap shot = screen();
        // The alpha bits are forced to 255, so a partly transparent spoke still compares equal to
        // opaque blue.
        assertEquals("spokes drawn", Color.BLUE, shot.getPixel(50, 28) | 0xFF000000);
        int head = spinner.headIndex;
        Engine.idle(50);
        // Each 50 ms of idle time moves the head one spoke on, wrapping modulo 12.
        assertEquals((head + 1) % 12, spinner.headIndex);
        spinner.syncHourglassAI(true, false);
        // Stopping clears the handler, so a further 100 ms of idle time leaves the index where it
        // was.
        assertNull(spinner.handler);
        Engine.idle(100);
        screen();
        assertEquals("stopped", (head + 1) % 12, spinner.headIndex);
    }
}
