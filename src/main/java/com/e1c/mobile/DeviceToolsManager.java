/*
 * Switches the device flashlight on and off through a FlashController that is picked once and then
 * cached. On Android M and later it calls isCamera2ApiSupported on CameraNewImpl through
 * reflection and uses the camera2 torch if that returns true; otherwise it falls back to the old
 * Camera preview path. The constructor stores the object in the static instance, so
 * turnFlashlightOff does nothing until a manager has been built. Both controllers get their
 * context from App.sActivity, so that must be set before any support check or torch call.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.annotation.Keep;

import java.io.IOException;

public class DeviceToolsManager
{
    /**
     * Null until the first getFlashController call, then reused for every later call on this
     * object.
     */
    public FlashController flashController;
    /**
     * Holds the most recently constructed manager.
     */
    public static DeviceToolsManager instance;

    @Keep
    public DeviceToolsManager()
    {
        instance = this;
    }

    /**
     * Unlike turnFlashlightOn, this skips the isSupported check and asks the controller to turn
     * off directly.
     */
    public static void turnFlashlightOff()
    {
        if (instance != null)
            instance.getFlashController().setTorch(false);
    }

    @Keep
    public boolean flashlightSupported()
    {
        return getFlashController().isSupported();
    }

    @Keep
    public void turnFlashlightOn(boolean on)
    {
        FlashController controller = getFlashController();

        // On an unsupported device the call returns quietly, so the caller gets no sign that
        // nothing happened.
        if (!controller.isSupported())
            return;

        controller.setTorch(on);
    }

    public final FlashController getFlashController()
    {
        if (flashController != null)
            return (flashController);

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Class cl;
                // Any failure here, such as a missing class or method or a null result unboxed
                // into isCamera2, is caught below and leads to LegacyFlash.
                cl = Class.forName("com.e1c.mobile.CameraNewImpl");

                // The class object is passed as the receiver; for a static method, Method.invoke
                // ignores the receiver.
                Boolean isCamera2 = (Boolean) (cl.getDeclaredMethod("isCamera2ApiSupported").invoke(cl));
                if (isCamera2)
                    flashController = new Camera2Flash();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached when the SDK is below M, when camera2 is reported unsupported, or when the
        // reflective check threw.
        if (flashController == null)
            flashController = new LegacyFlash();

        return flashController;
    }

    public interface FlashController
    {
        boolean isSupported();
        void setTorch(boolean on);
    }

    public class LegacyFlash implements FlashController
    {
        /**
         * Non-null only while the torch is on; this object owns the open camera until
         * setTorch(false) releases it.
         */
        public Camera camera;

        @Override
        public boolean isSupported()
        {
            Context context = App.sActivity;
            return context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH);
        }

        @Override
        public void setTorch(boolean on)
        {
            if (on)
            {
                // A repeated on request returns early, so a second camera is never opened over the
                // first.
                if (camera != null)
                    return;

                camera = Camera.open();

                Camera.Parameters p = camera.getParameters();
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                camera.setParameters(p);

                try
                {
                    // The unused texture gives the preview a target surface, so startPreview can
                    // run without any view on screen.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                camera.startPreview();

                String manufacturerName = Build.MANUFACTURER;
                // Matches only these two spellings of the manufacturer name; the callback ignores
                // its result, so only the autoFocus call itself has an effect.
                if (manufacturerName.contains("samsung") ||
                        manufacturerName.contains("Samsung"))
                {
                    camera.autoFocus(new Camera.AutoFocusCallback()
                    {
                        @Override
                        public void onAutoFocus(boolean b, Camera camera)
                        {
                        }
                    });
                }
            }
            else
            {
                // Turning off when the torch was never on does nothing; clearing camera lets the
                // next on request open the camera again.
                if (camera != null)
                {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    public class Camera2Flash implements FlashController
    {
        @Override
        public boolean isSupported()
        {
            try
            {
                Context context = App.sActivity;

                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

                if (manager == null)
                    return false;

                // Support is judged from camera id "0", while setTorch uses the first id that
                // getCameraIdList returns.
                String cameraId = "0";
                CameraCharacteristics characteristics;
                characteristics = manager.getCameraCharacteristics(cameraId);
                // A null Boolean would throw on unboxing; the catch below turns that into false.
                return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void setTorch(boolean enabled)
        {
            Context context = App.sActivity;

            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            if (manager == null)
                return;

            try
            {
                // An empty id list throws ArrayIndexOutOfBoundsException, which is caught below,
                // so the torch stays as it was.
                String cameraId = manager.getCameraIdList()[0];
                manager.setTorchMode(cameraId, enabled);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
