/*
 * Posts, groups and cancels the app's notifications, for remote pushes and for local notifications
 * set by the app. Incoming pushes and scheduled alarms go to handlePushIntent or
 * addLocalNotification. These either hand the message to the native side or build a notification
 * through showNotification. On Android O and later, showNotification picks a channel through
 * getChannel and createChannel. Those keep a map in the "notifications" preferences from a base
 * channel id to the id in use. The same preferences hold the channel version, the ECS flags and
 * the "lastid" alarm counter that cancelLocalNotifications later walks.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Keep;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService {

    /**
     * Chooses the channel family: Default channels vary with the sound name, while the two ECS
     * types each map to one fixed channel with a bundled sound.
     */
    public enum ChannelType {
        Default, EcsMessages, EcsCalls
    }

    /**
     * Gives a random positive id, at least 1, used both as a notification id and as a
     * PendingIntent request code. The float product is truncated to int, so with nextFloat() = 0.5
     * the result is 1073741824 + 1 = 1073741825.
     */
    public static int generateId(){
        return (int) (new Random().nextFloat() * Integer.MAX_VALUE) + 1;
    }

    // Create Android O notification channels.
    public static void ensureChannels(Context context, NotificationManager notificationManager) {
        // Channels exist only from API 26; on older devices sound and priority are set on each
        // builder in showNotification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }


        SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // A fresh install reads 0, so it always takes the rebuild branch once.
        float storeVersion = settings.getFloat("notificationchannelversion", 0);

        // Stored channel version is outdated - rebuild the notification channels.
        if (storeVersion < 18.0F) {
            for (ChannelType type : ChannelType.values()) {
                createChannel(context, notificationManager, type,"default");
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("notificationchannelversion", 18.0F);
            editor.commit();
        }
    }



    public static NotificationChannel getChannel(Context context, NotificationManager notificationManager, ChannelType type, String sound) {
        // The lookup uses the id resolved from preferences, so a channel rebuilt under a "_v_"
        // suffix is still found.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getChannelId(context, type, sound));
        if (notificationChannel == null) {
            notificationChannel = createChannel(context, notificationManager, type, sound);
        }

        return notificationChannel;
    }

    /**
     * Builds the wanted name, sound and vibration for the channel and compares them with any
     * existing channel under the resolved id. It creates the channel when none exists, reuses the
     * old one when nothing relevant changed, and otherwise deletes it and creates a replacement
     * under a new id.
     */
    public static NotificationChannel createChannel(Context context, NotificationManager notificationManager, ChannelType type, String sound) {

        SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        NotificationChannel prevChannel = notificationManager.getNotificationChannel(getChannelId(context, type, sound));

        Uri prevSoundUri = null;
        AudioAttributes prevAudioAttributes = null;
        long[] prevVibrationPattern = null;
        // With no previous channel, Default channels keep this generic name, since only the ECS
        // branches below rename.
        String prevName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
        if (prevChannel != null) {
            prevName = prevChannel.getName().toString();
            prevSoundUri = prevChannel.getSound();
            prevAudioAttributes = prevChannel.getAudioAttributes();
            prevVibrationPattern = prevChannel.getVibrationPattern();
        }

        Uri soundUri = getSoundUri(context, type, sound);
        AudioAttributes audioAttributes = null;
        // Default channels inherit the old vibration pattern, so for them only a sound or
        // attribute change can force recreation.
        long[] vibrationPattern = prevVibrationPattern;
        String name = prevName;
        if (soundUri != null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        if (type == ChannelType.EcsMessages) {
            name = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
        } else if (type == ChannelType.EcsCalls) {
            name = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
            // The first value is a 500 ms delay, then 1000 ms of vibration; five such pairs give
            // about 7.5 s in all.
            vibrationPattern = new long[] {500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
        }

        NotificationChannel notificationChannel;
        if (prevChannel == null) {
            notificationChannel = buildChannel(getChannelId(context, type, sound), name, soundUri, audioAttributes, vibrationPattern);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            boolean needToRecreate = !Objects.equals(prevName, name);
            // ECS channels are never recreated for a sound difference; their sound is fixed per
            // type by getSoundUri.
            if (type != ChannelType.EcsMessages && type != ChannelType.EcsCalls) {
                needToRecreate |= !Objects.equals(prevSoundUri, soundUri)
                    || !Objects.equals(prevAudioAttributes, audioAttributes);
            }
            needToRecreate |= !Arrays.equals(prevVibrationPattern, vibrationPattern);

            // An app cannot change the sound or vibration of an existing channel, and a deleted id
            // brought back would keep its old settings. So the replacement gets a new random
            // suffix, for example "<base id>_v_12345".
            if(needToRecreate) {
                notificationManager.deleteNotificationChannel(getChannelId(context, type, sound));

                String prefId = buildChannelId(type, sound);
                String newId = prefId + "_v_" + generateId();

                SharedPreferences.Editor editor = settings.edit();
                // Maps the base id to the new one so that getChannelId returns the replacement
                // from now on; apply writes asynchronously.
                editor.putString(prefId, newId);
                editor.apply();

                notificationChannel = buildChannel(newId, name, soundUri, audioAttributes, vibrationPattern);
                notificationManager.createNotificationChannel(notificationChannel);
            } else
                notificationChannel = prevChannel;
        }
        return notificationChannel;
    }

    public static NotificationChannel buildChannel(String id, String name, Uri soundUri, AudioAttributes audioAttributes, long[] vibrationPattern) {
        // All channels use high importance; a null soundUri makes the channel silent.
        NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);

        // Callers may pass a sound without attributes; usage-notification attributes are filled in
        // so the sound is not set with null attributes.
        if (soundUri != null && audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        notificationChannel.setSound(soundUri, audioAttributes);
        if (vibrationPattern != null)
            notificationChannel.setVibrationPattern(vibrationPattern);
        // Vibration is enabled on every channel, even when no pattern was given.
        notificationChannel.enableVibration(true);

        return notificationChannel;
    }

    /**
     * Sets the optional large icon and the small icon, looking both up by drawable name at
     * runtime.
     */
    public static void applyIcons(Context context, Notification.Builder builder) {
        // pushlargeicon (optional drawable in the app resources)
        int notificationIconResId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable of that name is in the package, so the large
        // icon is left unset.
        if (notificationIconResId != 0)
            builder.setLargeIcon( BitmapFactory.decodeResource(context.getResources(), notificationIconResId) );

        // pushsmallicon (optional drawable in the app resources)
        notificationIconResId = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        // The small icon falls back to the app's built-in icon, so a small icon is always set.
        if (notificationIconResId != 0)
            builder.setSmallIcon(notificationIconResId);
        else
            builder.setSmallIcon(R.drawable.icon);
    }

    /**
     * Resolves the sound for a channel or notification. ECS types always use bundled assets from
     * this package's ".soundasset" content provider. A null name means silence, "default" means
     * the system notification sound, and any other name is looked up under "sounds/".
     */
    public static Uri getSoundUri(Context context, ChannelType channelType, String contentSoundName) {
        if(channelType == ChannelType.EcsMessages)
            return Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/newMessage.wav.mp3");
        if(channelType == ChannelType.EcsCalls)
            return Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/ringin.wav.mp3");

        if(contentSoundName == null){
            return null;
        }
        else if(contentSoundName.compareTo("default")==0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }else
            return Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + contentSoundName);
    }


    /**
     * Returns the channel id in use for this type and sound: the stored replacement id if
     * createChannel made one, otherwise the base id itself.
     */
    public static String getChannelId(Context context, ChannelType type, String sound) {
        SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        String prefId = buildChannelId(type, sound);
        return settings.getString(prefId, prefId);
    }

    /**
     * Derives the stable base id that keys the preference map. Default with null sound gives
     * "1c_mobile_channel_silent"; Default with "default" gives "1c_mobile_channel_default";
     * Default with "ping" gives "1c_mobile_channel_default_ping". EcsCalls gives
     * "1c_mobile_channel_ecscalls" whatever the sound.
     */
    public static String buildChannelId(ChannelType type, String sound) {
        String defaultChannelId = "1c_mobile_channel_" + type.toString().toLowerCase();

        // ECS channels do not depend on the sound
        if (type == ChannelType.EcsMessages || type == ChannelType.EcsCalls)
            return defaultChannelId;
        else if(sound == null){
            return "1c_mobile_channel_silent";
        }else if(sound.compareTo("default") == 0) {
            return defaultChannelId;
        }else{
            return defaultChannelId + "_" + sound;
        }
    }

    /**
     * Builds and posts one notification with the given id. Text goes in both the collapsed and the
     * expanded (big text) form. On M and later, customData and base go into the extras, where
     * cancelNotifications and cancelNotificationsWithCheck later read them.
     */
    public static void showNotification(Context context, String text, String title, String sound, int count, String base, PendingIntent resultIntent, PendingIntent deleteIntent, int notifyId, ChannelType channelType, String customData, boolean local ) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;

        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The version check runs before the lookup, so an outdated channel set is rebuilt
            // before any channel is picked.
            ensureChannels(context, notificationManager);
            NotificationChannel notificationChannel = getChannel(context, notificationManager, channelType, sound);

            builder = new Notification.Builder(context, notificationChannel.getId());
        } else {
            builder = new Notification.Builder(context);

            // default sound
            if(sound != null && !sound.isEmpty()) {
                // Before O, "default" turns on sound, vibration and lights via DEFAULT_ALL; any
                // other non-empty name plays that sound.
                if(sound.compareTo("default")==0) {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }else{
                    Uri uri = getSoundUri(context, channelType, sound);
                    builder.setSound(uri);
                }
                // High priority only when some sound was asked for, so silent notifications keep
                // normal priority before O.
                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            // the default sound keeps DEFAULT_ALL
            if (sound == null || sound.compareTo("default") != 0)
                builder.setDefaults(local ? (Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE) : Notification.DEFAULT_LIGHTS);
        }
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        applyIcons(context, builder);

        // subject (if defined)
        if (title != null) {
            // Set the notification's bold title.
            bigTextStyle.setBigContentTitle(title);
            builder.setContentTitle(title); // used in 2 lines mode
        }

        // message
        bigTextStyle.bigText(text); // used in expanded mode
        builder.setContentText(text); // used in 1 line mode

        // if the user clicks the out pending intent is executed ie.
        if (resultIntent != null) {
            builder.setContentIntent(resultIntent);
        }

        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        // set number of items in the notification if set
        if (count > 0) {
            builder.setNumber(count);
        }

        // set expandable message
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true); // cancels the notification when clicked
        builder.setTicker(text);
        builder.setShowWhen(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Bundle extras = new Bundle();
            // The "data" key holds the JSON that the cancel methods parse; an empty customData is
            // left out so they skip this notification.
            if (customData != null && !customData.isEmpty())
                extras.putString("data", customData);
            if (base != null)
                extras.putString("base", base);
            builder.setExtras(extras);

            // keep at most 48 active notifications, dropping the oldest ones
            StatusBarNotification[] notifications;
            try {
                notifications = notificationManager.getActiveNotifications();
                // Cancels the first length-48 entries of the active array before posting, for
                // example 2 entries when 50 are active. Any exception from the manager is ignored
                // and the new notification is still posted.
                for (int i = 0; i < notifications.length-48; i++) {
                    notificationManager.cancel(notifications[i].getTag(), notifications[i].getId());
                }
            }catch (Exception e){}

        }


        // show notification - with the id of the insert (so the intent is updated)
        notificationManager.notify(notifyId, builder.build());

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock with a 5000 ms timeout keeps the CPU awake briefly after
            // posting; it lapses on its own, and failures are ignored.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            wl.acquire(5000);
        }catch (Exception e){}
    }

    public static native void NativeProcessNotification(String base, String text, String title, String customData, boolean local, boolean clicked);

    public static native void NativeStoreNotification(String base, String text, String title, String customData, boolean local);

    public static native boolean NativeCheckNotification(String data, String base);
    /**
     * Called only as a probe: handlePushIntent catches any Throwable it raises to learn whether
     * the native library is linked.
     */
    public static native void NativeFake();

    //check 'local' as key is not enough ;/
    public static void storeIntentNotification( Intent intent ){
        if(intent == null)
            return;

        Bundle bundle = intent.getExtras();
        if ((bundle == null)||bundle.isEmpty())
            return;

        String message = bundle.getString("text");
        if((message == null)||message.isEmpty())
            return;

        String title = bundle.getString("title", "");
        String base = bundle.getString("base", "");
        String data = bundle.getString("data", "");

        // getBoolean returns false when the key is absent, so the key itself is checked first to
        // tell "absent" from "false".
        if(bundle.get("local")==null)
            return;
        boolean isLocal = bundle.getBoolean("local");

        NativeStoreNotification(base, message, title, data, isLocal);
    }

    //check 'local' as key is not enough ;/
    public static void processIntentNotification( Intent intent ){
        if(intent == null)
            return;

        Bundle bundle = intent.getExtras();
        if (null == bundle)
            return;

        String message = bundle.getString("text");
        if((message == null)||message.isEmpty())
            return;

        String title = bundle.getString("title", "");
        String base = bundle.getString("base", "");
        String data = bundle.getString("data", "");

        if(bundle.get("local")==null)
            return;
        boolean isLocal = bundle.getBoolean("local");

        NativeProcessNotification(base, message, title, data, isLocal, true);
    }

    /**
     * Handles an incoming push. When an activity exists, the native side gets it first, and a
     * system notification is posted only when the app is in the background or native code is
     * unavailable. With no activity, the notification is posted with its payload copied into the
     * tap intent.
     */
    public static void handlePushIntent(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if ((bundle == null)||bundle.isEmpty())
            return;

        String message = bundle.getString("text");
        if((message == null)||message.isEmpty())
            return;

        String base = bundle.getString("base", "");

        String defaultAlert = Utils.getAppLabel(context);
        // The title defaults to the app label. If the title matches a string resource name, the
        // localized text of that resource replaces it.
        String title = bundle.getString("title", defaultAlert);
        String locTitleName = getStringResourceByName(context, title);
        if(locTitleName != null) {
            title = locTitleName;
        }

        String customData = bundle.getString("data", "");

        String soundName = bundle.getString("sound");
        int count = bundle.getInt("badge", 0);

        // The same random id serves as the notification id and the PendingIntent request code, so
        // each push keeps its own tap intent.
        int id = generateId();

        if(App.sActivity != null) {
            boolean isBackgroundState = !App.sActivity.foreground;

            // Probe whether the native library is available.
            boolean nativeAvailable = true;
            try {
                NativeFake();
            } catch (Throwable e){
                // Without native code nothing can process the message in-app, so it falls through
                // to a system notification.
                isBackgroundState = true;
                nativeAvailable = false;
            }

            if (nativeAvailable) {
                // The last argument is the clicked flag, true here only when the app is in the
                // background.
                NativeProcessNotification(base, message, title, customData, true, isBackgroundState);
            }

            if(!isBackgroundState){
                return;
            }

            Intent resultIntent = new Intent(context, App.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = 0;
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching intent; FLAG_IMMUTABLE is set
            // from API 23 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, flags);

            showNotification(context, message, title, soundName, count, base, resultPendingIntent, null, id, ChannelType.Default, customData, true);
        } else {
            Intent resultIntent = new Intent(context, App.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The activity is not running, so the payload travels in these extras; "local" is set
            // to true so that processIntentNotification and storeIntentNotification accept it.
            resultIntent.putExtra("text", message);
            resultIntent.putExtra("title", title);
            resultIntent.putExtra("base", base);
            resultIntent.putExtra("data", customData);
            resultIntent.putExtra("local", true);
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, flags);

            showNotification(context, message, title, soundName, count, base, resultPendingIntent, null, id, ChannelType.Default, customData, true);
        }
    }
    /**
     * Saves one of four ECS boolean flags selected by type 0 to 3; any other type writes nothing.
     * App.sActivity must be set, since the context comes from it.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void setECSSetting(int type, boolean value) {
        Context context = App.sActivity.getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(
                "notifications", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        switch (type) {
            case 0: // msg_sound
                editor.putBoolean("ecsntfsound", value);
                break;

            case 1: // msg_vibro
                editor.putBoolean("ecsntfvibro", value);
                break;

            case 2: // video_sound
                editor.putBoolean("ecsvideosound", value);
                break;

            case 3: // video_vibro
                editor.putBoolean("ecsvideovibro", value);
                break;
        }
        editor.commit();
    }

    /**
     * Schedules or posts a local notification. It returns null on success or on rejected input
     * (null context, empty message or empty base), and the exception's message on failure.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static String addLocalNotification(Context context, String message, String title, String customData, String base, long date, long repeat, String sound, int count) {

        if((context == null)||(message == null)||message.isEmpty()||(base == null)||base.isEmpty())
            return null;

        try {

            int id = generateId();

            long now = Calendar.getInstance().getTimeInMillis();
            SharedPreferences settings = context.getSharedPreferences(
                    "notifications", Context.MODE_PRIVATE);

            // The counter is incremented and committed before use. Each alarm gets a distinct
            // request code from it, 1, 2, 3 and so on, and cancelLocalNotifications walks the same
            // range.
            int lastId = settings.getInt("lastid", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("lastid", ++lastId);
            editor.commit();

            // A future date sets an alarm that delivers these extras to LocalNotificationReceiver;
            // a date now or past is handled at once.
            if (date > now) {
                Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
                notificationIntent.putExtra("text", message);
                notificationIntent.putExtra("base", base);

                if (customData != null && !customData.isEmpty())
                    notificationIntent.putExtra("data", customData);


                if (title != null && !title.isEmpty())
                    notificationIntent.putExtra("title", title);

                notificationIntent.putExtra("sound", sound);
                notificationIntent.putExtra("badge", count);

                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, lastId, notificationIntent, flags);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                assert alarmManager != null;

                if (repeat > 0) {
                    long multiplier = 1000; // in second
                    // repeat is in seconds; repeat = 60 gives a 60000 ms interval starting at
                    // date.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date, multiplier * repeat, pendingIntent);
                }else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, date, pendingIntent);
                }
            } else {
                // In the foreground the native side gets the message directly with clicked false,
                // and no system notification is shown.
                if(App.sActivity.foreground) {
                    NativeProcessNotification(base, message, title, customData, true, false);
                } else {
                    Intent resultIntent = new Intent(context, App.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    resultIntent.putExtra("local", true);
                    resultIntent.putExtra("text", message);
                    resultIntent.putExtra("base", base);

                    if (customData != null && !customData.isEmpty())
                        resultIntent.putExtra("data", customData);

                    if (title != null && !title.isEmpty())
                        resultIntent.putExtra("title", title);

                    resultIntent.putExtra("sound", sound);
                    resultIntent.putExtra("badge", count);

                    int flags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                            lastId, resultIntent, flags);

                    showNotification(context, message, title, sound, count, base, resultPendingIntent, null, id, ChannelType.Default, customData, true);
                }
            }

            return null;
        }
        catch(Exception e) {
            return e.getLocalizedMessage();
        }
    }

    /**
     * Cancels every alarm set by addLocalNotification, then removes "lastid" so the next one
     * starts again at 1.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelLocalNotifications(Context context)
    {
        if ( null == context )
            return;

        SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

        int lastId = settings.getInt("lastid", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("lastid");
        editor.commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert alarmManager != null;

        // PendingIntent matching ignores extras, so this bare intent plus a request code finds the
        // alarm made with the same code.
        Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);

        // Covers codes 0 through lastId inclusive, for example 0 to 3 when lastId is 3; codes with
        // no alarm are still cancelled without harm.
        for ( int i = 0; i <= lastId; i++) {
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, notificationIntent, flags);
            alarmManager.cancel( pendingIntent );
            pendingIntent.cancel();
        }
    }

    /**
     * Cancels active notifications whose "data" JSON has field name equal to value, which requires
     * API 23 for getActiveNotifications.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotifications(Context context, String name, String value)
    {
        if ( null == context )
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // get notification manager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // get all active notifications
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

            for (StatusBarNotification notification : notifications) {
                Notification data = notification.getNotification();

                // Only notifications posted with data extras are considered; text that is not
                // valid JSON is skipped through the ignored JSONException.
                String json = data.extras.getString("data");
                if (json != null) {
                    try {
                        JSONObject obj = new JSONObject(json);
                        if (obj.has(name)) {
                            // getString converts non-string values to text, so {"chat":42} matches
                            // value "42".
                            String fieldValue = obj.getString(name);
                            if (fieldValue.equals(value)) {
                                int id = notification.getId();
                                notificationManager.cancel(id);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Like cancelNotifications, but the native side decides per notification from the field's
     * value and the notification's "base" extra; a missing base is passed as an empty string.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotificationsWithCheck(Context context, String name)
    {
        if ( null == context )
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // get notification manager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // get all active notifications
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

            for (StatusBarNotification notification : notifications) {
                Notification data = notification.getNotification();

                String json = data.extras.getString("data");
                String base = data.extras.getString("base", "");

                if (json != null) {
                    try {
                        JSONObject obj = new JSONObject(json);
                        if (obj.has(name)) {
                            String fieldValue = obj.getString(name);
                            if (NativeCheckNotification(fieldValue, base)) {
                                int id = notification.getId();
                                notificationManager.cancel(id);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns the text of the string resource named by string, or null when either argument is
     * null or no such resource exists.
     */
    public static String getStringResourceByName(Context context, String string) {
        if((context == null)||(string == null))
            return null;
        int resId = context.getResources().getIdentifier(string, "string", context.getPackageName());
        if (resId == 0) {
            return null;
        } else {
            return context.getString(resId);
        }
    }
}
