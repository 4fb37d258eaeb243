/*
 * Drives a UIEdit the way the native engine does, through doEditSync and a soft-keyboard
 * InputConnection, and checks through EngineLog which native callbacks it reports. shownEdit
 * launches the app, creates the edit, adds it to the content view and frames it before each test
 * touches it. editSync packs the few values these tests vary into doEditSync's long argument list.
 * ShadowUIEdit.accept and canCopy are static switches that the first test turns off, so the @After
 * hook turns them back on.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import engine.EngineLog;
import engine.ShadowApp;
import engine.ShadowUIEdit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIEditTest {
    @After
    public void engineAcceptsAgain() {
        // Runs after every test, including one that fails midway, so a refusal set below never
        // carries over into the next test.
        ShadowUIEdit.accept = true;
        ShadowUIEdit.canCopy = true;
    }

    /** doEditSync as the engine sends it: text (null = unchanged), max length (0 = none), focus (null = unchanged). */
    static void editSync(UIEdit edit, String text, int maxLength, Boolean focus) {
        // Only text, the length limit and focus vary: maxLength 3 sends the limit flag true with
        // 3, and 0 sends false with 0. A null focus sends the focus flag false, so the edit keeps
        // its current focus. Every other argument is the same fixed value on each call, with
        // 0xFF000000 as opaque black.
        edit.doEditSync(true, 0xFF000000, text, Typeface.DEFAULT, 40f, false, 0, false, 0, 0, maxLength > 0, maxLength,
                focus != null, focus != null && focus, false, false, false, false, "hint", false, false, false, false,
                -1, -1, -1, -1, -1, -1);
    }

    /**
     * For width 300 the call is frame(edit, 150, 30, 300, 60), so the x argument is always half
     * the width.
     */
    static UIEdit shownEdit(long handle, float width) throws Exception {
        Start.launch();
        UIEdit edit = Engine.edit(handle);
        ShadowApp.content.doSyncChildren(new IView[] {edit});
        Engine.frame(edit, width / 2, 30, width, 60);
        Engine.idle(50);
        return edit;
    }

    @Test
    public void typingIsFilteredByTheEngineAndTextCaretFocusAndKeysReported() throws Exception {
        UIEdit edit = shownEdit(91, 300);
        editSync(edit, "Hello", 0, true);
        assertEquals("Hello", edit.getText().toString());
        assertEquals(true, EngineLog.last("NativeOnFocusChanged").arg(1));

        // The InputConnection stands in for the soft keyboard, so commitText goes through the same
        // filter path as real typing.
        InputConnection ime = edit.onCreateInputConnection(new EditorInfo());
        ime.commitText(" world", 1);
        assertEquals("Hello world", edit.getText().toString());
        assertEquals(" world", EngineLog.last("NativeOnFilter").arg(1));
        assertEquals(" world", EngineLog.last("NativeOnTextChanged").arg(1));
        // The 5 is the length of "Hello", the text that was there before " world" was inserted.
        assertEquals(5, EngineLog.last("NativeOnTextChanged").arg(2));
        // Once the engine refuses, the committed "!" is dropped and the text stays "Hello world".
        ShadowUIEdit.accept = false;
        ime.commitText("!", 1);
        assertEquals("refused by the engine", "Hello world", edit.getText().toString());

        // The caret positions 0 and 6 come back to the engine as arguments 3 and 4 of
        // NativePostChanges.
        edit.setText("Engine text", 0, 6);
        Engine.idle(20);
        assertEquals("Engine text", edit.getText().toString());
        EngineLog.Call post = EngineLog.last("NativePostChanges");
        assertEquals(0, post.arg(3));
        assertEquals(6, post.arg(4));

        // The text is left unchanged and a limit of 3 is set. accept is turned back on so the
        // filter lets input through, and the limit alone cuts "abcdef" to "abc".
        editSync(edit, null, 3, null);
        ShadowUIEdit.accept = true;
        edit.getText().clear();
        ime.commitText("abcdef", 1);
        assertEquals("max length", "abc", edit.getText().toString());

        // Enter before the IME and the Done action each report one key press, which gives the two
        // calls asserted below.
        edit.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.onEditorAction(edit, EditorInfo.IME_ACTION_DONE, null);
        Engine.idle(20);
        assertEquals(2, EngineLog.calls("NativeOnKeyPressed").size());
        assertEquals(KeyEvent.KEYCODE_ENTER, EngineLog.last("NativeOnKeyPressed").arg(2));

        // A Ctrl+C key-down; with canCopy off, onKeyShortcut does not handle it.
        KeyEvent copy = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON);
        ShadowUIEdit.canCopy = false;
        assertFalse("engine forbids copying", edit.onKeyShortcut(KeyEvent.KEYCODE_C, copy));

        editSync(edit, null, 0, false);
        assertEquals(false, EngineLog.last("NativeOnFocusChanged").arg(1));
    }

    @Test
    public void flingTowardTheEndScrollsALongLine() throws Exception {
        UIEdit edit = shownEdit(92, 100);
        // Ten copies of the 19-character phrase, joined by single spaces, make 199 characters, far
        // wider than the 100-pixel field.
        editSync(edit, String.join(" ", java.util.Collections.nCopies(10, "The quick brown fox")), 0, null);
        Engine.idle(20);
        long t = SystemClock.uptimeMillis();
        // A leftward swipe of 60 pixels in 30 ms: down at 80, moves at 60 and 40, up at 20, with
        // events 10 ms apart.
        float[] xs = {80, 60, 40, 20};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i, action, xs[i], 30, 0);
            edit.dispatchTouchEvent(event);
            event.recycle();
        }
        assertFalse("fling started", edit.scroller.isFinished());
        // A final x beyond the current scroll means the fling moves toward the end of the line.
        assertTrue(edit.scroller.getFinalX() > edit.getScrollX());
    }

    @Test
    public void editsMadeAfterTheActivityIsRecreatedBelongToTheNewOne() throws Exception {
        Start.launch();
        Engine.edit(93);
        // Builds a second App activity after the first edit exists. Edit 94, created afterwards,
        // must take the new activity as its context.
        App recreated = Robolectric.buildActivity(App.class).setup().get();
        assertSame(recreated, App.sActivity);
        assertSame(recreated, Engine.edit(94).getContext());
    }
}
