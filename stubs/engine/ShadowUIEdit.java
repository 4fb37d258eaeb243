/*
 * Stand-in for the native engine: UIEdit's natives. The engine accepts typed text
 * (NativeOnFilter true unless accept is cleared), allows copying unless canCopy is cleared, and answers its edit menu
 * (Cut, Copy, Paste with ids 1-3); text, caret, focus, key and menu reports are recorded in the
 * engine log.
 */
package engine;

import com.e1c.mobile.UIEdit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

@Implements(UIEdit.class)
public class ShadowUIEdit extends ShadowTextView {
    public static boolean canCopy = true;
    /** What NativeOnFilter answers: a test may clear it to play an engine that refuses the input. */
    public static boolean accept = true;

    @Implementation
    protected static boolean NativeOnFilter(long view, String src, int dstart, int dend) {
        EngineLog.record(UIEdit.class, "NativeOnFilter", view, src, dstart, dend);
        return accept;
    }

    @Implementation
    protected static void NativeOnTextChanged(long view, String str, int start, int len) {
        EngineLog.record(UIEdit.class, "NativeOnTextChanged", view, str, start, len);
    }

    @Implementation
    protected static boolean NativeOnKeyPressed(long view, int action, int keyCode, int modifiers) {
        EngineLog.record(UIEdit.class, "NativeOnKeyPressed", view, action, keyCode, modifiers);
        return true;
    }

    @Implementation
    protected static void NativeOnFocusChanged(long view, boolean focused) {
        EngineLog.record(UIEdit.class, "NativeOnFocusChanged", view, focused);
    }

    @Implementation
    protected static String[] NativeGetContextMenuItemsText(long view) {
        EngineLog.record(UIEdit.class, "NativeGetContextMenuItemsText", view);
        return new String[] {"Cu&t", "&Copy", "&Paste"};
    }

    @Implementation
    protected static int[] NativeGetContextMenuItemsID(long view) {
        EngineLog.record(UIEdit.class, "NativeGetContextMenuItemsID", view);
        return new int[] {1, 2, 3};
    }

    @Implementation
    protected static void NativeActionItemClicked(long view, int itemId) {
        EngineLog.record(UIEdit.class, "NativeActionItemClicked", view, itemId);
    }

    @Implementation
    protected static boolean NativeCanCopy(long view) {
        EngineLog.record(UIEdit.class, "NativeCanCopy", view);
        return canCopy;
    }

    @Implementation
    protected static void NativePostChanges(long view, int scrollX, int scrollY, int selStart, int selEnd,
            int contentWidth, int contentHeight, float caretLeft, float caretTop, float caretRight, float caretBottom,
            int caretStartHeight, int caretEndHeight) {
        EngineLog.record(UIEdit.class, "NativePostChanges", view, scrollX, scrollY, selStart, selEnd, contentWidth,
                contentHeight, caretLeft, caretTop, caretRight, caretBottom, caretStartHeight, caretEndHeight);
    }
}
