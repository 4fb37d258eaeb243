/*
 * Stand-in for the native engine: UIText's drawing. The engine draws the text it holds for the
 * view (a String in Handles under the view's handle) in black at the top left, through the
 * GraphicsImpl it is given; the call is recorded in the engine log.
 */
package engine;

import android.graphics.Typeface;

import java.lang.reflect.Method;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIText")
public class ShadowUIText extends ShadowUIView {
    private static final Class<?> GRAPHICS = EngineObject.type("com.e1c.mobile.GraphicsImpl");

    @Implementation
    protected static void NativeOnDraw(long nativeView, @ClassName("com.e1c.mobile.GraphicsImpl") Object graphics,
            int width, int height) {
        EngineLog.record("UIText", "NativeOnDraw", nativeView, width, height);
        Object text = Handles.get(nativeView);
        if (text instanceof String)
            drawText(graphics, (String) text);
    }

    /** Draws a line of text 32 px high in black at (0, 0) through a GraphicsImpl, as the engine does. */
    static void drawText(Object graphics, String text) {
        Typeface font = (Typeface) call(null, "createFont", new Class<?>[] {String.class, boolean.class, boolean.class},
                "sans-serif", false, false);
        call(graphics, "setFont", new Class<?>[] {Typeface.class, float.class, int.class}, font, 32f, 0xFF000000);
        char[] chars = text.toCharArray();
        call(graphics, "drawText", new Class<?>[] {char[].class, int.class, float.class, float.class},
                chars, chars.length, 0f, 0f);
    }

    /** GraphicsImpl is package-private: the engine reaches its methods as JNI does, past access checks. */
    static Object call(Object graphics, String name, Class<?>[] types, Object... args) {
        try {
            Method method = GRAPHICS.getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(graphics, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
