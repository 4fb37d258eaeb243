/*
 * Stand-in for the native engine: App's natives. NativeLoadLibs answers true (a test may set
 * libsLoaded to false to play an engine that can't load); NativeAppInit shows a first screen
 * through the project's own calls, and the root's visible-area report sizes it, as the engine
 * does. Every call is recorded in the engine log.
 */
package engine;

import android.content.ClipData;
import android.graphics.Color;
import android.os.Bundle;

import com.e1c.mobile.App;
import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity {
    public static boolean libsLoaded = true;
    /** The first screen's content view, made by NativeAppInit. */
    public static UIView content;

    /** What a new process starts with: no App instance, no content, an empty engine log. */
    public static void reset() {
        content = null;
        App.sActivity = null;
        EngineLog.clear();
    }

    @Implementation
    protected static boolean NativeLoadLibs() {
        EngineLog.record(App.class, "NativeLoadLibs");
        return libsLoaded;
    }

    @Implementation
    protected static void NativeUnLoadLibs() {
        EngineLog.record(App.class, "NativeUnLoadLibs");
    }

    @Implementation
    protected static void NativeAppInit(String pendingAction) {
        EngineLog.record(App.class, "NativeAppInit", pendingAction);
        content = (UIView) UIView.create(Handles.put("content"));
        content.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xF4));
        App.show(content);
    }

    @Implementation
    protected static void NativeAppTerm() {
        EngineLog.record(App.class, "NativeAppTerm");
    }

    @Implementation
    protected static void NativeOnDesktopVisibleAreaChanged(int width, int height, int statusBarHeight) {
        EngineLog.record(App.class, "NativeOnDesktopVisibleAreaChanged", width, height, statusBarHeight);
        if (content == null)
            return;
        content.doSync(true, true, false, false, false, 0, 0, false, 0, false, 0,
                true, 0, 0, width, height, true, width / 2f, height / 2f,
                false, 0, false, 0, 0, false, 0, false, false, 0, 0, 0, 0,
                false, null, null, false, 0, 0, 0, 0, 0, false, 0, 0, 0, 0,
                false, 0, false, false, false, 0, 0, false, false);
        // The engine's own views stay; the splash, which has no engine handle, goes.
        List<IView> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof IView && ((IView) content.getChildAt(i)).getNativeView() != 0)
                views.add((IView) content.getChildAt(i));
        content.doSyncChildren(views.toArray(new IView[0]));
    }

    @Implementation
    protected static void NativeOnActivityResult(long token, boolean ok, int resultCode, String data, String type,
            String action, Bundle extras, ClipData clipData) {
        EngineLog.record(App.class, "NativeOnActivityResult", token, ok, resultCode, data, type, action, extras, clipData);
    }

    @Implementation
    protected static void NativeOnBack() {
        EngineLog.record(App.class, "NativeOnBack");
    }

    @Implementation
    protected static void NativeOnLowMemory() {
        EngineLog.record(App.class, "NativeOnLowMemory");
    }

    @Implementation
    protected static void NativeOnKeyEvent(int action, int keyCode, int metaState, int unicodeChar) {
        EngineLog.record(App.class, "NativeOnKeyEvent", action, keyCode, metaState, unicodeChar);
    }

    @Implementation
    protected static void NativeApplicationStateChanged(boolean foreground) {
        EngineLog.record(App.class, "NativeApplicationStateChanged", foreground);
    }

    @Implementation
    protected static void NativeOnOrientationChanged(int orientation) {
        EngineLog.record(App.class, "NativeOnOrientationChanged", orientation);
    }

    @Implementation
    protected static void NativeOnProximityStateChanged(boolean near) {
        EngineLog.record(App.class, "NativeOnProximityStateChanged", near);
    }

    @Implementation
    protected static void NativeSetProcessResult(long cookie, int resultCode) {
        EngineLog.record(App.class, "NativeSetProcessResult", cookie, resultCode);
    }

    @Implementation
    protected static void NativeOnLocaleChanged() {
        EngineLog.record(App.class, "NativeOnLocaleChanged");
    }

    @Implementation
    protected static void NativeOnMultimediaContentChanged(int type) {
        EngineLog.record(App.class, "NativeOnMultimediaContentChanged", type);
    }

    @Implementation
    protected static void NativeDownloadTaskComplete(long token) {
        EngineLog.record(App.class, "NativeDownloadTaskComplete", token);
    }

    @Implementation
    protected static void NativeApplicationDestroy() {
        EngineLog.record(App.class, "NativeApplicationDestroy");
    }

    @Implementation
    protected static void NativeOnPermission(long token, boolean granted) {
        EngineLog.record(App.class, "NativeOnPermission", token, granted);
    }
}
