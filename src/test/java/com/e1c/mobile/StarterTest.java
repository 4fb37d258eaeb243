/*
 * Checks that Starter turns incoming intents into engine calls, read back from EngineLog after
 * handleIntent and dispatchPending.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import engine.EngineLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {
    @Before
    public void clearLog() {
        // Clearing before each test means last() and calls() see only that test's calls.
        EngineLog.clear();
    }

    @Test
    public void sharedFileAndTextReachTheEngine() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/photo.png"));
        intent.putExtra(Intent.EXTRA_TEXT, "look");
        // handleIntent only records the intent; the calls checked below appear after
        // dispatchPending.
        Starter.handleIntent(intent);
        Starter.dispatchPending(false);

        assertEquals("content://files/photo.png", EngineLog.last("addFileShareUri").arg(0));
        assertEquals("image/png", EngineLog.last("addFileShareUri").arg(1));
        assertEquals("look", EngineLog.last("addFileShareString").arg(0));
        assertEquals(false, EngineLog.last("startWithFileShare").arg(2));
    }

    @Test
    public void linkWithoutExtrasOrTypeReachesTheEngineAsADeepLink() {
        Starter.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://server/other")));
        Starter.dispatchPending(true);
        assertEquals("e1c://server/other", EngineLog.last("startWithDeepLink").arg(0));
        // A deep link must not also start a file share.
        assertTrue(EngineLog.calls("startWithFileShare").isEmpty());
    }
}
