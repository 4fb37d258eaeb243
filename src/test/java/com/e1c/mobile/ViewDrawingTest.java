package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;

import engine.EngineLog;
import engine.Handles;
import engine.ShadowApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewDrawingTest {
    /** The content as the window draws it, on real pixels. */
    static Bitmap screen() {
        UIView content = ShadowApp.content;
        Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(shot));
        return shot;
    }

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
        GraphicsImpl g = GraphicsImpl.create(w, h);
        g.setBrush(Color.RED);
        g.fillRect(0, 0, w / 2, h);
        g.setBrush(Color.BLUE);
        g.fillRect(w / 2, 0, w, h);
        Bitmap bitmap = g.getBitmap();
        g.free();
        return bitmap;
    }

    @Test
    public void engineDrawsTheTextOfUITextThroughGraphicsImpl() throws Exception {
        Start.launch();
        long handle = Handles.put("Hello");
        IView text = UIText.create(handle);
        ShadowApp.content.doSyncChildren(new IView[] {text});
        Engine.frame(text, 100, 50, 200, 60);
        Engine.idle(50);
        Bitmap shot = screen();
        assertEquals(handle, EngineLog.last("NativeOnDraw").arg(0));
        assertEquals(200, EngineLog.last("NativeOnDraw").arg(1));
        assertTrue("text drawn in the view", dark(shot, 0, 20, 200, 80) > 50);
        assertEquals("nothing outside it", 0, dark(shot, 0, 80, 200, 200));
        for (Object g : GraphicsImpl.pool)
            assertFalse("graphics handed back", ((GraphicsImpl) g).inUse);
    }

    @Test
    public void imageOperationsAnswerTheEngine() {
        Bitmap image = redBlue(40, 20);
        assertEquals(Color.RED, image.getPixel(5, 5));
        int grey = GraphicsImpl.convertImageToGrayScale(image).getPixel(5, 5);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        Bitmap big = GraphicsImpl.changeImageSize(image, 80, 40);
        assertEquals(80, big.getWidth());
        assertEquals(Color.BLUE, big.getPixel(70, 20));
        assertEquals(10, GraphicsImpl.scaleImage(image, 0.5f).getHeight());
        Bitmap turned = GraphicsImpl.rotateImage(image, 90);
        assertEquals(20, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(10, 5));
        assertEquals(Color.BLUE, turned.getPixel(10, 35));
        assertEquals(Color.BLUE, GraphicsImpl.selectImageArea(image, 20, 0, 20, 20).getPixel(0, 0));
        assertNull(GraphicsImpl.selectImageArea(image, 30, 0, 20, 20));
        assertEquals(320, GraphicsImpl.setImageDensity(image, 320).getDensity());
        assertEquals(24, GraphicsImpl.getColorDepth(GraphicsImpl.setColorDepth(image, 24)));
        Path circle = GraphicsImpl.createPath();
        GraphicsImpl.addArcToPath(circle, 0, 0, 10, 10, 0, 360);
        assertTrue(GraphicsImpl.pathContainsPoint(circle, 5, 5));
        assertEquals(20f, GraphicsImpl.computeBounds(circle, 2, 0, 0, 2, 0, 0).right, 0.01f);
        assertEquals(10f, GraphicsImpl.computeBounds(circle).right, 0.01f);
    }
}
