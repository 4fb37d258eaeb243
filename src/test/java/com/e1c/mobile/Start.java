package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import engine.EngineLog;
import engine.ShadowApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: does the host's part. Launches App as the launcher does, under a status bar, lets
 * startup finish, saves the window as target/screen.png and prints the view tree and the engine
 * log. Run by name (see README); it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        App app = launch();
        View window = app.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
        System.out.println("View tree:");
        print(window, "  ");
        System.out.println("Engine log:");
        System.out.print(EngineLog.dump());
    }

    /** Starts App from a launcher intent and runs the main looper until startup has finished. */
    static App launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The controller of the last launch, for tests that drive App's lifecycle. */
    static ActivityController<App> controller;

    /** The same, from the given intent (a deep link, a shared file). */
    static App launch(Intent intent) throws Exception {
        ShadowApp.reset();
        statusBar();
        controller = Robolectric.buildActivity(App.class, intent).setup();
        App app = controller.get();
        for (int i = 0; i < 100 && EngineLog.last("NativeAppInit") == null
                && (ShadowApp.libsLoaded || EngineLog.last("NativeLoadLibs") == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return app;
    }

    /**
     * The host's status bar, which Robolectric leaves out unless asked: its system UI then lays a
     * 24 dp bar over the window's top, as status_bar_height says, and the content comes below it.
     */
    private static void statusBar() throws ClassNotFoundException {
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Object display = ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay");
        ReflectionHelpers.callInstanceMethod(display, "setStatusBarBehavior",
                ClassParameter.from(Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")));
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
