/*
 * Connects native code to Android telephony: it dials numbers, sends SMS either through a chooser
 * or directly with SmsManager, forwards received SMS, and tracks call states. Native code is
 * reached through the static native methods, using the handle each object or CallRecord holds.
 * Calls are tracked in the static callRecords list, which every instance shares. A broadcast
 * receiver creates and advances the records, and a one-second poll of the call log ends any call
 * whose log entry has appeared. registerCallStateListeners must run before any state is tracked,
 * and unregisterReceivers stops the receivers and clears the shared state.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

class TelephonyToolsImpl {
    /**
     * A zero handle means nothing is forwarded to native code; unregisterReceivers sets it to
     * zero.
     */
    public long nativeHandle;
    // One for all tools: it only chains the static sends of the later numbers.
    public static BroadcastReceiver smsSentReceiver;
    /**
     * Per-instance receiver for incoming SMS; non-null while it is registered.
     */
    public BroadcastReceiver smsReceiver;
    public BroadcastReceiver callStateReceiver;
    /**
     * Main-looper handler that runs pollTask; it is non-null only while polling is active.
     */
    public Handler handler;
    /**
     * Delay in milliseconds between two runs of pollTask.
     */
    public final long pollIntervalMs = 1000;

    // Call states reported to native code.
    private static final int TapaTelephonyPhoneStateRinging = 0;
    private static final int TapaTelephonyPhoneStateTalking = 1;
    private static final int TapaTelephonyPhoneStateDialing = 2;
    private static final int TapaTelephonyPhoneStateEnded = 3;
    /**
     * finishCall turns Ringing and Talking into Ended, and Dialing into Finished.
     */
    private static final int TapaTelephonyPhoneStateFinished = 4;

    /**
     * One tracked call. startTime stays as the time the record was created, while endTime is moved
     * on answer and on end. nativeHandle is copied from the owner at creation and is zeroed once
     * the record leaves the list.
     */
    public class CallRecord {
        public String number;
        public long startTime;
        public long endTime;
        public int state;
        public int logType;
        public long nativeHandle;

        /**
         * Start and end both begin at the creation time, so the first notification reports that
         * moment.
         */
        public CallRecord(long nativeHandle, String number, long time, int state, int logType) {
            this.number = number;
            this.startTime = time;
            this.endTime = time;
            this.state = state;
            this.logType = logType;
            this.nativeHandle = nativeHandle;
        }

        /**
         * Reports endTime, not startTime, so native code receives the time of the latest
         * transition. Records created by an instance with a zero handle never notify.
         */
        public void notifyNative() {
            if (nativeHandle != 0)
                onPhoneStateChanged(nativeHandle, number, endTime, state, logType);
        }

        /**
         * Notifies before removal so that the final state reaches native code. Zeroing the handle
         * afterwards makes isActive false, so a pending StateChangeTask for this record does
         * nothing.
         */
        public void end(boolean removeFromList) {
            notifyNative();
            if (removeFromList) {
                getCallRecords().remove(this);
                nativeHandle = 0;
            }
        }

        /**
         * new Handler() binds to the calling thread's looper; the receiver calls this on the
         * thread it receives on.
         */
        public void scheduleStateChange(int delayMs) {
            Handler handler = new Handler();
            handler.postDelayed(new StateChangeTask(this), delayMs);
        }

        public boolean isActive() {
            return nativeHandle != 0;
        }
    }

    /**
     * Deferred switch to Talking. It is skipped if the record has already ended or is already
     * Talking.
     */
    public class StateChangeTask implements Runnable {
        public CallRecord record;

        public StateChangeTask(CallRecord record) {
            this.record = record;
        }

        @Override
        public void run() {
            if (record.isActive()) {
                if (record.state == TapaTelephonyPhoneStateTalking)
                    return;
                record.state = TapaTelephonyPhoneStateTalking;
                record.notifyNative();
            }
            // Drops the reference so that the finished task does not keep the record alive.
            record = null;
        }
    }

    /**
     * Shared by all instances and holds CallRecord objects; it is emptied by
     * unregisterCallStateListeners.
     */
    public static ArrayList callRecords = new ArrayList();
    private static ArrayList getCallRecords() {
        return callRecords;
    }

    /**
     * Every constructed instance is appended here, including those with a zero handle.
     */
    public static Vector instances = new Vector();
    public static void unregisterAll() {
        // Walks backwards because unregisterReceivers removes the instance from this vector during
        // the loop.
        for (int index = instances.size() - 1; index >= 0; --index) {
            TelephonyToolsImpl instance = (TelephonyToolsImpl)instances.get(index);
            instance.unregisterReceivers();
        }
    }

    @Keep
    public TelephonyToolsImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        instances.add(this);
    }

    @Keep
    public static boolean supportTelephony() {
        // Without an activity there is no context from which to reach the telephony service.
        if (App.sActivity == null)
            return false;
        TelephonyManager manager = (TelephonyManager)App.sActivity.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * ACTION_CALL places the call at once, while ACTION_DIAL only opens the dialer with the number
     * filled in. Nothing happens on devices without a phone radio.
     */
    @Keep
    public static void dialNumber(String number, boolean callImmediately) {
        if (!supportTelephony())
            return;
        String action = callImmediately ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        Intent intent = new Intent(action);
        // encodedPath puts the number into the URI unescaped.
        intent.setData(new Uri.Builder().scheme("tel").encodedPath(number).build());
        App.sActivity.startActivity(intent);
    }

    /**
     * attachments is a flat array of path and MIME type pairs, for example
     * {"/a.jpg","image/jpeg","/b.png","image/png"} gives two attachments, and an odd trailing
     * element is ignored. Returns whether the intent was started or the first direct send
     * succeeded.
     */
    @Keep
    public static boolean sendMessage(String[] numbers, String text, String[] attachments, boolean showIntent) {
        boolean hasAttachments = ((attachments != null) && (attachments.length != 0));
        if (showIntent) {
            // Joins the numbers with ';', so {"111","222"} becomes "111;222".
            String address = "";
            for (int index = 0; index < numbers.length; ++index) {
                address += numbers[index];
                if (index != numbers.length - 1)
                    address += ";";
            }
            // ACTION_SEND_MULTIPLE carries no data URI, so the addresses travel in the "address"
            // extra instead of an smsto: URI.
            Intent intent = hasAttachments ?
                new Intent(Intent.ACTION_SEND_MULTIPLE) :
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + address));
            if (hasAttachments)
                intent.putExtra("address", address);
            intent.putExtra("sms_body", text);

            if (hasAttachments) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int index = 0; index < attachments.length / 2; ++index) {
                    int attachmentIndex = index * 2;

                    String attachmentPath = attachments[attachmentIndex];
                    if (attachmentPath == null)
                        continue;

                    File attachmentFile = new File(attachmentPath);
                    if (attachmentFile.exists() && attachmentFile.canRead()) {
                        uris.add(Uri.fromFile(attachmentFile));
                        // The intent type ends up as the MIME type of the last readable
                        // attachment; missing or unreadable files are skipped.
                        intent.setType(attachments[attachmentIndex + 1]);
                    }
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            // The chooser lets the user pick the messaging app. true is returned even when no
            // activity handles it.
            Intent chooser = Intent.createChooser(intent, null);
            try {
                App.sActivity.startActivity(chooser);
            }
            catch(android.content.ActivityNotFoundException exception) {
                exception.printStackTrace();
            }
            return true;
        }
        else {
            // The later numbers are sent when the previous one is reported sent.
            if (numbers.length > 1)
                (instances.isEmpty() ? new TelephonyToolsImpl(0) : (TelephonyToolsImpl)instances.get(0)).registerSMSOutListener();
            // Only the first number is sent here; the result does not cover the numbers the
            // receiver sends later.
            return sendSmsPart(numbers, text, 0);
        }
    }

    /**
     * Sends the whole text, split into parts, to numbers[index]. Every number except the last
     * attaches an SMS_SENT broadcast carrying index + 1, which the sent receiver uses to send to
     * the next number. With three numbers: index 0 triggers 1, index 1 triggers 2, and index 2 is
     * sent without a callback. Any throwable makes it return false.
     */
    public static boolean sendSmsPart(String[] numbers, String text, int index) {
        try {
            SmsManager manager = SmsManager.getDefault();
            ArrayList<String> parts = manager.divideMessage(text);
            if (index == numbers.length - 1) {
                manager.sendMultipartTextMessage(numbers[index], null, parts, null, null);
            }
            else {
                Intent intent = new Intent("SMS_SENT");
                // Restricting the broadcast to this package matches the not-exported receiver
                // registered in registerSMSOutListener.
                intent.setPackage(App.sActivity.getPackageName());
                intent.putExtra("SMS_NUMBERS", numbers);
                intent.putExtra("SMS_TEXT", text);
                intent.putExtra("SMS_INDEX", index + 1);
                int flags = 0;
                // FLAG_UPDATE_CURRENT replaces the extras of the existing pending intent with
                // request code 0, so the broadcast carries the current index. Before M the flags
                // stay 0.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent broadcast = PendingIntent.getBroadcast(App.sActivity, 0, intent, flags);
                ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
                for (int partIndex = 0; partIndex < parts.size(); ++partIndex)
                    pendingIntents.add(partIndex == parts.size() - 1 ? broadcast : null);
                manager.sendMultipartTextMessage(numbers[index], null, parts, pendingIntents, null);
            }
            return true;
        }
        catch(java.lang.Throwable e) {
            return false;
        }
    }

    /**
     * Writes the bytes to the "attachments" folder under the exchange directory, named after the
     * current time in milliseconds plus an extension looked up from the MIME type, for example
     * "image/png" gives ".png". Returns the absolute path, or null after an I/O failure. An
     * unknown MIME type gives no extension.
     */
    @Keep
    public static String createFileFromBinaryData(byte[] bytes, String mimeType) {
        try {
            String dir = Utils.getExchangeDirectory() + "/attachments/";
            File filesDir = new File(dir);
            filesDir.mkdirs();
            String filePath = dir + new Date().getTime();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null && !extension.isEmpty())
                filePath += ("." + extension);
            File file = new File(filePath);
            if (!file.exists())
            file.createNewFile();
            FileOutputStream output = new FileOutputStream(file);
            output.write(bytes);
            output.close();
            return file.getAbsolutePath();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    @SuppressWarnings("EmptyMethod")
    private native static void NativeOnSmsReceive(long nativeHandle, String number, String text, long time);
    private native static void NativePhoneStateChanged(long nativeHandle, String number, long time, int state, int logType);

    /**
     * Stops all three listeners, including the static SMS-sent receiver shared by all instances,
     * which halts any pending multi-number send. The instance leaves the instances vector only
     * when its handle was non-zero.
     */
    @Keep
    public void unregisterReceivers() {
        unregisterSmsSentReceiver();
        unregisterSMSReceiveListener();
        unregisterCallStateListeners();
        if (nativeHandle != 0) {
            nativeHandle = 0;
            instances.remove(this);
        }
    }

    @Keep
    public void registerSMSOutListener() {
        if (smsSentReceiver == null) {
            smsSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only a successful send advances the chain; on any other result the remaining
                    // numbers are not sent.
                    switch(getResultCode()) {
                        case Activity.RESULT_OK: {
                            String action = intent.getAction();
                            if ("SMS_SENT".equals(action)) {
                                String[] numbers = intent.getStringArrayExtra("SMS_NUMBERS");
                                String text = intent.getStringExtra("SMS_TEXT");
                                int index = intent.getIntExtra("SMS_INDEX", 0);
                                sendSmsPart(numbers, text, index);
                            }
                            break;
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("SMS_SENT");
            intentFilter.setPriority(999);
            // From TIRAMISU on, runtime receivers must declare whether they are exported; this one
            // receives only the package's own SMS_SENT broadcasts.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                App.sActivity.registerReceiver(smsSentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                App.sActivity.registerReceiver(smsSentReceiver, intentFilter);
        }
    }

    public final void unregisterSmsSentReceiver() {
        BroadcastReceiver localReceiver = smsSentReceiver;
        if (localReceiver != null) {
            try {
                App.sActivity.unregisterReceiver(localReceiver);
            } catch (Exception e) {}
            smsSentReceiver = null;
        }
    }

    @Keep
    public void registerSMSReceiveListener() {
        // A long SMS arrives as several PDUs; their bodies are concatenated in order into one
        // text, and the sender is read from the first PDU.
        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!supportTelephony())
                        return;
                    Bundle bundle = intent.getExtras();
                    if (bundle == null)
                        return;

                    Object[] pdus = (Object[])bundle.get("pdus");
                    if (pdus == null || pdus.length == 0)
                        return;

                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    StringBuilder textBuilder = new StringBuilder();
                    for (int index = 0; index < pdus.length; ++index) {
                        messages[index] = SmsMessage.createFromPdu((byte[])pdus[index]);
                        textBuilder.append(messages[index].getMessageBody());
                    }

                    String number = messages[0].getOriginatingAddress();
                    String text = textBuilder.toString();

                    // The handle is read at delivery time because unregisterReceivers may have
                    // zeroed it.
                    if (getNativeHandle() != 0) {
                        // The time reported is the moment of reception on the device, not the
                        // timestamp inside the message.
                        long time = new Date().getTime();
                        onSmsReceived(getNativeHandle(), number, text, time);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            intentFilter.setPriority(999);
            App.sActivity.registerReceiver(smsReceiver, intentFilter);
        }
    }

    private long getNativeHandle() {
        return nativeHandle;
    }

    private static void onSmsReceived(long nativeHandle, String number, String text, long time) {
        NativeOnSmsReceive(nativeHandle, number, text, time);
    }

    @Keep
    public void unregisterSMSReceiveListener() {
        BroadcastReceiver localReceiver = smsReceiver;
        if (localReceiver != null) {
            try {
                App.sActivity.unregisterReceiver(localReceiver);
            }
            catch (Exception e) {}
            smsReceiver = null;
        }
    }

    /**
     * Registers one receiver for outgoing calls and phone-state changes, and starts the call-log
     * poll. Both steps are guarded, so repeated calls do not register twice.
     */
    @Keep
    public void registerCallStateListeners() {
        Context activity = App.sActivity;
        if (callStateReceiver == null) {
            callStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long time = new Date().getTime();

                    String action = intent.getAction();
                    Bundle extras = intent.getExtras();
                    if (action == null || extras == null)
                        return;

                    // Outgoing calls create a Dialing record; this branch does not check
                    // supportTelephony.
                    if(action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                        // 1. Outgoing call: capture dialing number
                        String number = extras.getString(Intent.EXTRA_PHONE_NUMBER);
                        TelephonyToolsImpl.CallRecord record = new TelephonyToolsImpl.CallRecord(getNativeHandle(), number, time, TapaTelephonyPhoneStateDialing, CallLogImpl.convertCallLogType(CallLog.Calls.OUTGOING_TYPE));
                        getCallRecords().add(record);
                        record.notifyNative();
                    }
                    else if (supportTelephony()) {
                        // 2. Incoming call: capture ringing, answered, ended
                        if (action.equals("android.intent.action.PHONE_STATE")) {
                            String phoneState = extras.getString(TelephonyManager.EXTRA_STATE);
                            String number = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                            if (phoneState == null)
                                return;

                            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                // 2.1 Incoming call: ringing (call not started yet)
                                if (number == null || number.isEmpty())
                                    return;

                                // PHONE_STATE can repeat RINGING for the same call, so a number
                                // that is already tracked is not added again.
                                for (Object recordIter : getCallRecords()) {
                                    TelephonyToolsImpl.CallRecord record = (TelephonyToolsImpl.CallRecord)recordIter;
                                    if (record.number.equals(number))
                                        return;
                                }
                                TelephonyToolsImpl.CallRecord record = new TelephonyToolsImpl.CallRecord(getNativeHandle(), number, time, TapaTelephonyPhoneStateRinging, CallLogImpl.convertCallLogType(CallLog.Calls.INCOMING_TYPE));
                                getCallRecords().add(record);
                                record.notifyNative();
                            }
                            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                // 2.2 Incoming call: answered
                                if (number == null || number.isEmpty()) {
                                    for (Object recordIter : getCallRecords()) {
                                        TelephonyToolsImpl.CallRecord record = (TelephonyToolsImpl.CallRecord)recordIter;
                                        if (record.state == TapaTelephonyPhoneStateRinging) {
                                            markAnswered(record, time);
                                            break;
                                        }
                                    }
                                }
                                else {
                                    for (Object recordIter : getCallRecords()) {
                                        TelephonyToolsImpl.CallRecord record = (TelephonyToolsImpl.CallRecord)recordIter;
                                        if (record.number.equals(number) && (record.state == TapaTelephonyPhoneStateRinging)) {
                                            markAnswered(record, time);
                                            break;
                                        }
                                    }
                                }
                            }
                            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                // 2.3 Incoming call: ended or outgoing call: ended
                                if (number == null || number.isEmpty())
                                    return;

                                for (Object recordIter : getCallRecords()) {
                                    TelephonyToolsImpl.CallRecord record = (TelephonyToolsImpl.CallRecord)recordIter;
                                    if (record.number.equals(number)) {
                                        record.endTime = time;
                                        finishCall(record);
                                        // finishCall removes the record from the list being
                                        // iterated, so the loop must stop at once to avoid
                                        // ConcurrentModificationException.
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
            intentFilter.addAction("android.intent.action.PHONE_STATE");
            intentFilter.setPriority(999);
            activity.registerReceiver(callStateReceiver, intentFilter);
        }

        // The poll starts only once and reposts itself until unregisterCallStateListeners removes
        // the callbacks.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(pollTask, pollIntervalMs);
        }

    }

    /**
     * Each tick looks in the call log for an entry with the record's number dated within 400 ms of
     * its startTime. The first record that has one is finished. Only one record ends per tick,
     * because finishCall changes the list.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            for (Object recordIter : getCallRecords()) {
                TelephonyToolsImpl.CallRecord record = (TelephonyToolsImpl.CallRecord)recordIter;
                int duration = TelephonyToolsImpl.this.callDurationOf(record.number, record.startTime);
                if (duration != -1) {
                    record.endTime = new Date().getTime();
                    finishCall(record);
                    break;
                }
            }
            getHandler().postDelayed(this, pollIntervalMs);
        }
    };

    @Keep
    public void unregisterCallStateListeners() {
        BroadcastReceiver localReceiver = callStateReceiver;
        if (localReceiver != null) {
            try {
                App.sActivity.unregisterReceiver(localReceiver);
            }
            catch (Exception e) {}
            callStateReceiver = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // The list is static, so this also drops calls tracked by other instances.
        callRecords.clear();
    }

    private Handler getHandler() {
        return handler;
    }

    public static void onPhoneStateChanged(long nativeHandle, String number, long time, int state, int logType) {
        NativePhoneStateChanged(nativeHandle, number, time, state, logType);
    }

    /**
     * endTime becomes the answer time, which is what native code receives with the Talking state.
     */
    public void markAnswered(CallRecord record, long time) {
        // If more than one call is in progress, switch to talking after a short delay
        record.endTime = time;
        if (callRecords.size() <= 1) {
            // This is one-and-only current call, switch it to talking immediately
            if (record.state == TapaTelephonyPhoneStateTalking)
                return;
            record.state = TapaTelephonyPhoneStateTalking;
            record.notifyNative();
        }
        else {
            // The 200 ms delay goes through StateChangeTask, which skips the change if the call
            // ends first.
            record.scheduleStateChange(200);
        }
    }

    /**
     * States other than the three handled keep their value; end(true) then notifies native code
     * and removes the record.
     */
    public void finishCall(CallRecord record) {
        if (record.state == TapaTelephonyPhoneStateRinging) {
            // Unanswered incoming call is logged as missed.
            record.state = TapaTelephonyPhoneStateEnded;
            record.logType = CallLogImpl.convertCallLogType(CallLog.Calls.MISSED_TYPE);
        }
        else if (record.state == TapaTelephonyPhoneStateTalking){
            record.state = TapaTelephonyPhoneStateEnded;
        }
        else if (record.state == TapaTelephonyPhoneStateDialing) {
            record.state = TapaTelephonyPhoneStateFinished;
        }
        record.end(true);
    }

    /**
     * Returns the logged duration of the newest call-log entry for the number when its date lies
     * within 400 ms of time, and -1 otherwise. -1 also comes back when there is no entry or the
     * cursor is null. For example, time 1000 with a logged date of 1300 differs by 300, so the
     * duration is returned; a date of 1500 gives -1. A zero duration still counts as found.
     */
    public final int callDurationOf(String phoneNumber, long time) {
        String[] projection = new String[] {
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION
        };
        Cursor currentCallCursor;
        // From R on, selection, sort and limit go in a query-args Bundle; older builds append
        // LIMIT to the sort clause.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, CallLog.Calls.NUMBER + "=?");
            String[] selectionArgs = { phoneNumber };
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            String[] sortingColumns = { CallLog.Calls.DATE };
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, sortingColumns);
            queryArgs.putInt( ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING );
            queryArgs.putInt( ContentResolver.QUERY_ARG_LIMIT, 1 );
            currentCallCursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, queryArgs, null);
        }
        else {
            String where = "(" + CallLog.Calls.NUMBER + "=?)";
            // On Samsung phones only entries with logtype 100 are taken into account.
            if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung"))
                where += " AND logtype='100'";
            String sort = CallLog.Calls.DATE + " DESC LIMIT 1";
            currentCallCursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, where, new String[] { phoneNumber }, sort);
        }

        int callDuration = -1;
        if (currentCallCursor != null) {
            if (currentCallCursor.moveToFirst()) {
                long callTime = currentCallCursor.getLong(currentCallCursor.getColumnIndex(CallLog.Calls.DATE));
                callDuration = currentCallCursor.getInt(currentCallCursor.getColumnIndex(CallLog.Calls.DURATION));
                // The logged call time and 'time' may differ a little, so allow some inaccuracy
                long accuracy = 400;
                if (Math.abs(callTime - time) > accuracy)
                    callDuration = -1;
            }
            currentCallCursor.close();
        }

        return callDuration;
    }
}
