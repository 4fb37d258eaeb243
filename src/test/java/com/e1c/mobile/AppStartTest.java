/*
 * Checks App start-up along three paths. The engine's content view replaces the splash and fills
 * the window. A library load failure shows a dialog whose negative button finishes the activity
 * without initialising the engine. An uncaught exception starts ErrorActivity, whose More button
 * shows the stack trace and whose Copy button puts the shown text on the clipboard.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import engine.EngineLog;
import engine.ShadowApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTheEngineContentSizedToTheWindow() throws Exception {
        App app = Start.launch();
        View root = app.findViewById(android.R.id.content);
        UIView content = ShadowApp.content;
        // The content view having no children means the splash was removed. Its size must equal
        // the window's content root, which must be non-zero.
        assertEquals("splash gone", 0, content.getChildCount());
        assertEquals(root.getWidth(), content.getWidth());
        assertEquals(root.getHeight(), content.getHeight());
        assertTrue(content.getWidth() > 0);
        assertEquals(true, EngineLog.last("NativeApplicationStateChanged").arg(0));
    }

    @Test
    public void engineThatCannotLoadGetsTheFailureDialog() throws Exception {
        // ShadowApp.libsLoaded is static, so it is set back to true straight after launch to keep
        // later tests loading normally.
        ShadowApp.libsLoaded = false;
        App app = Start.launch();
        ShadowApp.libsLoaded = true;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.err_libs), shadowOf(dialog).getMessage().toString());
        assertEquals(null, EngineLog.last("NativeAppInit"));
        // Idling after the click lets any work posted by it run before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void uncaughtErrorOpensTheErrorScreenWhoseMoreAndCopyShowTheStack() throws Exception {
        App app = Start.launch();
        // Calls the process-wide handler that App installed directly, the way the runtime would
        // for a thread that throws.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());

        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        TextView text = error.findViewById(R.id.error_text);
        assertEquals(error.getString(R.string.error_text), text.getText().toString());
        error.findViewById(R.id.error_btn_more).performClick();
        // Before More is clicked the text is the generic message; afterwards it must contain the
        // exception's class and message.
        assertTrue(text.getText().toString().contains("IllegalStateException: broken"));
        assertEquals(View.VISIBLE, error.findViewById(R.id.error_btn_copy).getVisibility());
        error.findViewById(R.id.error_btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) error.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
