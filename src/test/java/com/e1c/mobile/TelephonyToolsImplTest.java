/*
 * Checks TelephonyToolsImpl against Robolectric's telephony and SMS shadows: dialing, sending SMS
 * one number after another, parsing received PDUs, and turning phone-state broadcasts into
 * NativePhoneStateChanged calls. Broadcasts are delivered by idling the main looper, and the
 * engine calls are read back from EngineLog. tearDown unregisters all receivers and clears
 * instances, so listeners from one test do not log into the next.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import engine.EngineLog;

import java.io.File;
import java.util.List;

import org.junit.After;
import telephony.SmsService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class TelephonyToolsImplTest {
    /** An SMS-DELIVER PDU from +100 with the text "hi" (GSM 7-bit). */
    private static final byte[] PDU = {0x00, 0x04, 0x03, (byte) 0x91, 0x01, (byte) 0xF0, 0x00, 0x00,
            0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x02, (byte) 0xE8, 0x34};

    private App app;
    private TelephonyToolsImpl tools;

    @Before
    public void setUp() {
        // Installed before the activity is built, for the SMS calls below.
        SmsService.install();
        app = Robolectric.buildActivity(App.class).get();
        // The static activity is set because the tools send broadcasts and start activities
        // through it.
        App.sActivity = app;
        EngineLog.clear();
    }

    @After
    public void tearDown() {
        TelephonyToolsImpl.unregisterAll();
        TelephonyToolsImpl.instances.clear();
        App.sActivity = null;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to registered receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void callState(String state, String number) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private List<EngineLog.Call> states() {
        return EngineLog.calls("NativePhoneStateChanged");
    }

    @Test
    public void dialSendReceiveAndCallStates() throws Exception {
        TelephonyToolsImpl.dialNumber("+100", true);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel", dial.getScheme());
        // Only the ending is checked, so any prefix in the scheme-specific part is allowed.
        assertTrue(dial.getData().getSchemeSpecificPart().endsWith("+100"));

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Non-interactive sending with no attachments goes straight through SmsManager, one number
        // at a time.
        TelephonyToolsImpl.sendMessage(new String[] {"+200", "+300"}, "hello", null, false);
        ShadowSmsManager.TextMultipartParams first = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+200", first.getDestinationAddress());
        // The radio reports the first message sent; then the next number goes.
        PendingIntent sent = first.getSentIntents().get(0);
        sent.send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextMultipartParams second = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+300", second.getDestinationAddress());
        assertEquals("hello", second.getParts().get(0));
        // Only messages followed by another number carry a sent intent that triggers the next
        // send.
        assertNull("the last number reports nothing", second.getSentIntents());

        // The id given here comes back as the first argument of NativeOnSmsReceive, as a long.
        tools = new TelephonyToolsImpl(5);
        tools.registerSMSReceiveListener();
        // The pdus extra carries the raw PDUs as an Object array.
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {PDU}));
        EngineLog.Call received = EngineLog.last("NativeOnSmsReceive");
        assertEquals(5L, received.arg(0));
        assertEquals("+100", received.arg(1));
        assertEquals("hi", received.arg(2));

        tools.registerCallStateListeners();
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+400");
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+400");
        callState(TelephonyManager.EXTRA_STATE_IDLE, "+400");
        List<EngineLog.Call> states = states();
        // Ringing, off-hook and idle give 3 calls with states 0, 1 and 3, and the ended call is
        // marked incoming.
        assertEquals(3, states.size());
        assertEquals("+400", states.get(0).arg(1));
        assertEquals("ringing", 0, states.get(0).arg(3));
        assertEquals("talking", 1, states.get(1).arg(3));
        assertEquals("ended", 3, states.get(2).arg(3));
        assertEquals("incoming", 1, states.get(2).arg(4));
    }

    @Test
    public void missedAndOutgoingCallsEndAsSuch() {
        tools = new TelephonyToolsImpl(6);
        tools.registerCallStateListeners();
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+500");
        callState(TelephonyManager.EXTRA_STATE_IDLE, "+500");
        // An outgoing-call broadcast before idle turns the next idle into a finished outgoing call
        // rather than an ended incoming one.
        broadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "+600"));
        callState(TelephonyManager.EXTRA_STATE_IDLE, "+600");
        List<EngineLog.Call> states = states();
        // Four calls result: ringing, the missed call's end, dialing, and the outgoing call's end.
        assertEquals(4, states.size());
        assertEquals("missed call ended", 3, states.get(1).arg(3));
        assertEquals("missed", CallLogImpl.convertCallLogType(android.provider.CallLog.Calls.MISSED_TYPE), states.get(1).arg(4));
        assertEquals("dialing", 2, states.get(2).arg(3));
        assertEquals("+600", states.get(3).arg(1));
        assertEquals("finished", 4, states.get(3).arg(3));
    }

    @Test
    public void chooserForTheUserWithOrWithoutAttachmentsAndNothingWithoutTelephony() {
        // Interactive sending opens a chooser wrapping an SMS intent; the numbers are joined with
        // ';' in an smsto URI.
        TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2"}, "hey", null, true);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:+1;+2", sms.getDataString());
        assertEquals("hey", sms.getStringExtra("sms_body"));

        // An MMS: the engine's picture becomes a file, sent with the text through the user's app.
        String picture = TelephonyToolsImpl.createFileFromBinaryData(new byte[] {1, 2, 3}, "image/png");
        assertTrue(picture.contains("/attachments/") && picture.endsWith(".png"));
        // The attachment array is built here as the path followed by its MIME type.
        TelephonyToolsImpl.sendMessage(new String[] {"+1"}, "look", new String[] {picture, "image/png"}, true);
        Intent mms = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mms.getAction());
        assertEquals("+1", mms.getStringExtra("address"));
        assertEquals("image/png", mms.getType());
        assertEquals(Uri.fromFile(new File(picture)), mms.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, telephony counts as unsupported and dialing starts no activity.
        shadowOf(manager).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TelephonyToolsImpl.supportTelephony());
        TelephonyToolsImpl.dialNumber("+100", false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
