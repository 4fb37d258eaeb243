/*
 * Drives the device helpers under Robolectric. InternetConnectionInformationImpl reads the
 * connection type, expected speed and roaming value from the active network set on the shadow
 * ConnectivityManager. DeviceToolsManager turns the flashlight on and off, either through a
 * camera2 torch or through a legacy Camera. Each test starts the app through Start.launch, and
 * stop clears the DeviceToolsManager instance and the shadow app, so no flashlight or app state
 * carries over to the next test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import engine.ShadowApp;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {
    private App app;

    @Before
    public void start() throws Exception {
        app = Start.launch();
    }

    @After
    public void stop() {
        DeviceToolsManager.instance = null;
        ShadowApp.reset();
    }

    /**
     * Gathers the three readings into one list so each network setup is checked with a single
     * assertion; the same info object gives new readings after the active network changes.
     */
    private static List<Integer> read(InternetConnectionInformationImpl info) {
        return List.of(info.getInternetConnectionType(), info.getExpectedConnectionSpeed(), info.getRoamingUsage());
    }

    @Test
    public void connectionTypeSpeedAndRoaming() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        InternetConnectionInformationImpl info = new InternetConnectionInformationImpl();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi gives an expected speed of 2000 and a roaming value of 2.
        assertEquals(List.of(ConnectivityManager.TYPE_WIFI, 2000, 2), read(info));

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // A roaming LTE mobile network gives 15000 and a roaming value of 0, so the speed follows
        // the mobile subtype and the roaming flag changes the third reading.
        mobile.setRoaming(true);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        assertEquals(List.of(ConnectivityManager.TYPE_MOBILE, 15000, 0), read(info));

        // With no active network the type is -1 and the speed 0, while the roaming value stays 2,
        // as for Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(List.of(-1, 0, 2), read(info));
    }

    @Test
    public void flashlightThroughCamera2Torch() {
        // A camera with hardware level 3 and a flash unit, registered as "0" in the shadow
        // CameraManager, is what the torch path switches on and off.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", back);

        DeviceToolsManager tools = new DeviceToolsManager();
        assertTrue(tools.flashlightSupported());
        tools.turnFlashlightOn(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // turnFlashlightOff is static, so it turns the torch off without the instance that turned
        // it on.
        DeviceToolsManager.turnFlashlightOff();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void flashlightThroughTheLegacyCamera() {
        DeviceToolsManager tools = new DeviceToolsManager();
        // No camera is registered in CameraManager here, so support depends only on the
        // camera-flash system feature.
        assertFalse("no flash", tools.flashlightSupported());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        assertTrue(tools.flashlightSupported());
        tools.turnFlashlightOn(true);
        // The controller chosen here is a LegacyFlash that holds a Camera set to torch mode;
        // turning the flashlight off releases that camera.
        Camera camera = ((DeviceToolsManager.LegacyFlash) tools.flashController).camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        DeviceToolsManager.turnFlashlightOff();
        assertTrue(shadowOf(camera).isReleased());
    }
}
