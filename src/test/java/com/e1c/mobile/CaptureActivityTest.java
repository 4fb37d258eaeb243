/*
 * Exercises CaptureActivity's photo, video and audio capture on Robolectric, from static
 * capability queries through the started screen to the result reported to the engine. Each capture
 * test calls CaptureActivity.show, builds the activity from the intent that show started, drives
 * its buttons, and checks the single "NativeOnResult" call that EngineLog records when the screen
 * closes. Camera callbacks, surfaces and image frames that real hardware would supply are fed in
 * by hand, and two custom shadows make camera2 sessions and JPEG images work. The static
 * cameraImplClass, the multimedia tools shadow and App.sActivity are shared between tests, so
 * setUp and tearDown reset them.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.ReprocessFormatsMap;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import engine.EngineLog;
import engine.ShadowMultimediaToolsImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * Capture kinds passed as the second argument of show(); the tests use PHOTO 0, AUDIO 1 and
     * VIDEO 2.
     */
    private static final int PHOTO = 0;
    private static final int AUDIO = 1;
    private static final int VIDEO = 2;
    private App app;

    @Before
    public void setUp() {
        EngineLog.clear();
        app = Robolectric.buildActivity(App.class).get();
        App.sActivity = app;
        // getCameraClass keeps its choice in cameraImplClass, so the field is cleared before every
        // test. It is cleared again inside a test whenever a new camera setup must be probed
        // afresh.
        CaptureActivity.cameraImplClass = null;
        // Every media source reports 5000 ms. That is why the reviews in the video and audio tests
        // show "00:05" and a seek bar maximum of 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        CaptureActivity.cameraImplClass = null;
        ShadowMultimediaToolsImpl.current = null;
        ShadowMultimediaToolsImpl.recordPath = null;
        App.sActivity = null;
    }

    /**
     * Runs the tasks queued on the main looper, such as posted UI updates and callbacks given a
     * main-thread handler.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addOldCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Registers the camera with the old android.hardware.Camera API only; camera2 does not see
        // it.
        ShadowCamera.addCameraInfo(id, info);
    }

    private void setFeature(String feature) {
        // The old-API tests pair each camera with its feature flag;
        // cameraFailuresCloseWithTheCameraError registers neither and gets the opening error.
        shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
    }

    /** A camera2 camera with a JPEG and preview size, at a hardware level that picks the camera2 path. */
    private void addCamera2(String id, int facing) throws Exception {
        StreamConfiguration[] outputs = {
                new StreamConfiguration(0x21, 1280, 960, false), // BLOB: JPEG
                new StreamConfiguration(0x21, 640, 480, false),
                new StreamConfiguration(0x22, 640, 480, false)}; // implementation defined: preview, recorder
        StreamConfigurationDuration[] durations = {
                new StreamConfigurationDuration(0x21, 1280, 960, 33_000_000L),
                new StreamConfigurationDuration(0x21, 640, 480, 33_000_000L),
                new StreamConfigurationDuration(0x22, 640, 480, 33_000_000L)};
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        // Only the first group, the plain outputs and their minimum frame durations, is filled in.
        // Every other configuration kind is left empty, so the camera offers just the three
        // streams above.
        StreamConfigurationMap map = new StreamConfigurationMap(outputs, durations, noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations, none, noDurations, noDurations,
                none, noDurations, noDurations, new HighSpeedVideoConfiguration[0], (ReprocessFormatsMap) null, true);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        // Level 3 is above LEGACY, the level that
        // camerа2IsChosenUnlessTheDeviceIsLegacyOrTheProbeFails shows leading to the old API.
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, chars);
    }

    /** Android starts the screen that show() asked for. */
    private ActivityController<CaptureActivity> startedScreen() {
        // show() goes through the app, so the intent is taken from the app's started activities.
        // The screen is then built from that same intent so that it gets show()'s extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and idle() then runs what
        // those steps posted.
        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        idle();
        return screen;
    }

    /**
     * Only the handle and the facing vary. The other arguments match the mirrored-photo tests
     * except the seventeenth flag, which those tests set to true.
     */
    private static void showPhoto(long handle, int cameraType) {
        CaptureActivity.show(handle, PHOTO, cameraType, 0, 0, 90, false, 0, "", null, 0, false, 0, 0,
                false, false, false, false);
    }

    /** The screen closes as Android closes a finished activity; answers the result it reported. */
    private static EngineLog.Call closed(ActivityController<CaptureActivity> screen) {
        assertTrue(screen.get().isFinishing());
        // A finishing activity is not destroyed by Robolectric on its own, so the remaining
        // lifecycle steps are run here. The result is counted only after destroy, and it must have
        // been reported exactly once. Its arguments, as the tests read them, are the handle, the
        // file path, the MIME type, a status (0 saved, 1 cancelled, 2 camera error) and an error
        // message.
        screen.pause().stop().destroy();
        assertEquals(1, EngineLog.calls("NativeOnResult").size());
        return EngineLog.last("NativeOnResult");
    }

    /** A 64x48 JPEG as a camera makes it: left half red, right half blue. */
    private static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Two flat colour halves survive JPEG compression well enough for redOnTop to tell
                // which way the saved photo was turned and flipped.
                image.setRGB(x, y, x < 32 ? 0xFF0000 : 0x0000FF);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** The camera2 device opens and its preview gets its surface. */
    private static CameraNewImpl camera2Preview(CaptureActivity capture) throws Exception {
        CameraNewImpl impl = (CameraNewImpl) capture.cameraImpl;
        // The camera2 device opens off the test thread, so this waits for the field to be set
        // before touching the preview.
        MultimediaToolsImplTest.await(() -> ReflectionHelpers.getField(impl, "cameraDevice") != null);
        CameraTextureView preview = ReflectionHelpers.getField(impl, "previewView");
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // Robolectric gives a TextureView no surface, so the listener is called by hand with a
        // portrait 480x640 size. Idling then lets the preview session be configured, after which
        // canCapture must be true.
        preview.onSurfaceTextureAvailable(texture, 480, 640);
        idle();
        assertTrue(impl.canCapture());
        return impl;
    }

    @Test
    public void cameraCapabilitiesComeFromTheOldOrTheCamera2Api() throws Exception {
        // With neither a camera feature nor a camera registered, no camera is reported and no
        // resolution list exists.
        assertFalse(CaptureActivity.isCameraSupported());
        assertNull(CaptureActivity.getSupportedCameraResolutions(0));

        addOldCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        setFeature(PackageManager.FEATURE_CAMERA);
        assertTrue(CaptureActivity.isCameraSupported());
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
        assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The list starts with the number of width/height pairs that follow: 3 pairs here,
        // 320x240, 640x480 and 800x600.
        assertArrayEquals(new int[] {3, 320, 240, 640, 480, 800, 600}, CaptureActivity.getSupportedCameraResolutions(0));

        CaptureActivity.cameraImplClass = null;
        addCamera2("7", CameraMetadata.LENS_FACING_FRONT);
        assertEquals(CameraNewImpl.class, CaptureActivity.getCameraClass());
        // The argument selects by facing: the only camera2 camera has the id "7", yet it answers
        // for 1 (front), and the back-facing old camera no longer counts.
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(1));
        assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(0));
        // Two pairs, the JPEG (0x21) output sizes 1280x960 and 640x480 from addCamera2; the 0x22
        // stream adds no entry.
        assertArrayEquals(new int[] {2, 1280, 960, 640, 480}, CaptureActivity.getSupportedCameraResolutions(1));
    }

    @Test
    public void camera2IsChosenUnlessTheDeviceIsLegacyOrTheProbeFails() {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only the hardware level is set. This characteristics object is changed again below after
        // it has been added, and the new level is read on the next probe.
        shadowOf(chars).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);
        assertEquals(CameraOldImpl.class, CaptureActivity.getCameraClass());
        CaptureActivity.cameraImplClass = null;
        shadowOf(chars).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertEquals(CameraNewImpl.class, CaptureActivity.getCameraClass());

        // The probe itself throws: the old API is used.
        CaptureActivity.cameraImplClass = null;
        // Clearing App.sActivity makes the probe throw here, and the old API is the fallback.
        App.sActivity = null;
        assertEquals(CameraOldImpl.class, CaptureActivity.getCameraClass());
    }

    @Test
    public void photoAndPreviewSizesKeepTheRequestedAspect() {
        // 1200x900 is not offered: the 4:3 size nearest in width is taken, not the 16:9 one.
        CameraOldImpl old = new CameraOldImpl();
        old.mTargetWidth = 1200;
        old.mTargetHeight = 900;
        Camera camera = Shadow.newInstanceOf(Camera.class);
        // Traced: 1200x900 is 4:3; 1280x720 is nearer in width (80 off against 200) but 16:9, so
        // 1000x750 wins on aspect.
        assertEquals(1000, old.pickPictureSize(Arrays.asList(camera.new Size(1280, 720), camera.new Size(1000, 750))).width);
        CameraNewImpl camera2 = new CameraNewImpl();
        camera2.requestedWidth = 1200;
        camera2.requestedHeight = 900;
        // The camera2 chooser gets the same two sizes as an array and must give the same answer,
        // 1000.
        assertEquals(1000, camera2.chooseOptimalSize(new Size[] {new Size(1280, 720), new Size(1000, 750)}).getWidth());

        // A landscape view gets a landscape preview.
        Point preview = new CameraTextureView(app, camera2).computeViewSize(new Size(640, 480), 800, 480);
        assertEquals(640, preview.x);
        assertEquals(480, preview.y);
    }

    @Test
    public void photoOnTheOldApiIsSavedAsJpeg() throws Exception {
        addOldCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        setFeature(PackageManager.FEATURE_CAMERA);
        showPhoto(11, 0);
        ActivityController<CaptureActivity> screen = startedScreen();
        CaptureActivity capture = screen.get();
        assertTrue(capture.cameraImpl instanceof CameraOldImpl);
        Camera camera = ReflectionHelpers.getField(capture.cameraImpl, "mCamera");
        capture.captureButton.performClick();
        // Pressing capture on the old API starts an autofocus rather than taking the picture at
        // once.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // The camera focuses and hands over its JPEG.
        byte[] jpeg = jpeg();
        ((Camera.PictureCallback) capture.cameraImpl).onPictureTaken(jpeg, camera);
        idle();
        // The taken photo is shown for review at its own 64-pixel width before it is accepted.
        assertEquals(64, ((BitmapDrawable) capture.previewView.getDrawable()).getBitmap().getWidth());
        // Saving runs in the background; saveTask is cleared when it ends, and only then does OK
        // report a file.
        MultimediaToolsImplTest.await(() -> capture.saveTask == null);

        capture.okButton.performClick();
        EngineLog.Call result = closed(screen);
        assertEquals(11L, result.arg(0));
        assertEquals("image/jpeg", result.arg(2));
        assertEquals(0, result.arg(3));
        // The file holds exactly the camera's bytes: a back-camera photo on this path is written
        // as received, not re-encoded.
        assertArrayEquals(jpeg, Files.readAllBytes(new File((String) result.arg(1)).toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frontCameraPhotoIsSavedMirroredAsItsPreview() throws Exception {
        addOldCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        setFeature(PackageManager.FEATURE_CAMERA_FRONT);
        CaptureActivity.show(19, PHOTO, 1, 0, 0, 90, false, 0, "", null, 0, false, 0, 0, false, false, true, false);
        ActivityController<CaptureActivity> screen = startedScreen();
        CaptureActivity capture = screen.get();
        capture.captureButton.performClick();
        Camera camera = ReflectionHelpers.getField(capture.cameraImpl, "mCamera");
        ((Camera.PictureCallback) capture.cameraImpl).onPictureTaken(jpeg(), camera);
        idle();
        // The preview is flipped horizontally (scale -1) so that the review matches the mirrored
        // front-camera image.
        assertEquals(-1f, capture.previewView.getScaleX(), 0f);
        MultimediaToolsImplTest.await(() -> capture.saveTask == null);

        capture.okButton.performClick();
        // Mirrored, then turned by 270 degrees: the left (red) half on top.
        assertTrue(redOnTop((String) closed(screen).arg(1)));
    }

    /** Whether the saved photo, turned upright (48 wide), has the camera image's red half on top. */
    private static boolean redOnTop(String path) throws Exception {
        BufferedImage saved = ImageIO.read(new File(path));
        assertEquals(48, saved.getWidth());
        // The saved image is 48x64, so (24, 8) lies near the top and (24, 56) near the bottom. The
        // red channels are compared rather than matched exactly because JPEG is lossy.
        return (saved.getRGB(24, 8) >> 16 & 0xFF) > (saved.getRGB(24, 56) >> 16 & 0xFF);
    }

    @Test
    public void videoIsRecordedAndReviewedBeforeItIsReported() throws Exception {
        addOldCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        setFeature(PackageManager.FEATURE_CAMERA);
        // Gives camera 0 a 640x480 high-quality profile, which the recorder must take up, as the
        // video width check below shows.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, 0, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        4_000_000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CaptureActivity.show(12, VIDEO, 0, 0, 0, 0, false, 0, null, null, 0, false, 0, 0, false, false, false, false);
        ActivityController<CaptureActivity> screen = startedScreen();
        CaptureActivity capture = screen.get();
        // The first press starts recording with the profile's size; the second press stops it and
        // releases the recorder.
        capture.captureButton.performClick();
        ShadowMediaRecorder recorder = shadowOf(capture.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(640, recorder.getVideoWidth());
        assertTrue(capture.recording);

        capture.captureButton.performClick();
        assertNull(capture.recorder);
        // The review's video view gets its surface.
        CaptureActivity.AspectTextureView video = (CaptureActivity.AspectTextureView) capture.previewContainer.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        idle();
        // 5000 ms from the media info provider in setUp is shown as "00:05".
        assertEquals("00:05", capture.durationText.getText().toString());
        assertEquals(5000, capture.seekBar.getMax());
        capture.playButton.performClick();
        assertTrue(capture.player.isPlaying());

        capture.okButton.performClick();
        EngineLog.Call result = closed(screen);
        assertEquals("video/mp4", result.arg(2));
        assertEquals(0, result.arg(3));
        // The reported path is the one the recorder wrote to, so the review does not move or copy
        // the file.
        assertEquals(recorder.getOutputPath(), result.arg(1));
    }

    /** Android's camera device: a session callback with no handler runs on the caller's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CallerLooperCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, android.hardware.camera2.CameraCaptureSession.StateCallback callback,
                Handler handler) throws android.hardware.camera2.CameraAccessException {
            // Without a handler the session callback would have no looper to run on in
            // Robolectric. The calling thread's looper is used instead, so the test's idle()
            // delivers onConfigured.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Test
    @Config(shadows = CallerLooperCameraDevice.class)
    public void videoOnCamera2StartsWhenTheRecordingSessionIsReady() throws Exception {
        addCamera2("0", CameraMetadata.LENS_FACING_BACK);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, 0, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        4_000_000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CaptureActivity.show(17, VIDEO, 0, 0, 0, 0, false, 0, null, null, 0, false, 0, 0, false, false, false, false);
        ActivityController<CaptureActivity> screen = startedScreen();
        CaptureActivity capture = screen.get();
        camera2Preview(capture);

        capture.captureButton.performClick();
        // Recording begins only once the recording session is configured, which happens
        // asynchronously, so this waits rather than checking right after the click.
        MultimediaToolsImplTest.await(() -> capture.recording);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(capture.recorder).getState());
        // On camera2 the recorder takes its frames from a surface instead of the old camera
        // object.
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadowOf(capture.recorder).getVideoSource());
        capture.onBackPressed();
        // Back is treated as cancel: status 1, the same as the close button.
        assertEquals(1, closed(screen).arg(3));
    }

    /** The camera's JPEG: an image of Robolectric's image reader holds it in its one plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Set by the test before it posts a frame to the reader's surface; each image then exposes
         * these bytes.
         */
        static byte[] jpeg;

        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    // A JPEG plane is a packed byte stream, so neither stride has a meaning here
                    // and both are 0.
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    // Each call wraps the array afresh, so every reader starts at position 0 and
                    // sees the whole JPEG.
                    return ByteBuffer.wrap(jpeg);
                }
            }};
        }
    }

    @Test
    @Config(shadows = {CallerLooperCameraDevice.class, JpegSurfaceImage.class})
    public void photoOnCamera2IsSavedAsJpeg() throws Exception {
        addCamera2("0", CameraMetadata.LENS_FACING_BACK);
        showPhoto(18, 0);
        ActivityController<CaptureActivity> screen = startedScreen();
        CaptureActivity capture = screen.get();
        CameraNewImpl impl = camera2Preview(capture);
        // A cancelled focus returns to a preview whose frames start no new focus scan.
        impl.cancelAutoFocus();
        // After the cancel, the repeating request carries the IDLE trigger, so preview frames
        // start no new autofocus scan.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) impl.requestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER));
        capture.captureButton.performClick();

        // The focus locks, the still is taken, the camera writes its JPEG into the reader.
        TotalCaptureResult focused = ShadowTotalCaptureResult.newTotalCaptureResult();
        ((ShadowTotalCaptureResult) Shadow.extract(focused)).set(CaptureResult.CONTROL_AF_STATE,
                CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        // The capture callback is given a locked-focus result, as the session would deliver it.
        // That moves the state machine straight to STATE_PICTURE_TAKEN.
        impl.captureCallback.onCaptureCompleted(ReflectionHelpers.getField(impl, "captureSession"), null, focused);
        assertEquals(CameraNewImpl.STATE_PICTURE_TAKEN, impl.captureState);
        JpegSurfaceImage.jpeg = jpeg();
        Surface reader = impl.imageReader.getSurface();
        // Posting a canvas to the reader's surface makes Robolectric's image reader produce an
        // image, whose plane JpegSurfaceImage fills with the test JPEG.
        reader.unlockCanvasAndPost(reader.lockCanvas(null));
        // The review view appears and the background save ends at different times, so the wait
        // covers both.
        MultimediaToolsImplTest.await(() -> capture.previewView != null && capture.saveTask == null);

        capture.okButton.performClick();
        EngineLog.Call result = closed(screen);
        assertEquals(18L, result.arg(0));
        assertEquals("image/jpeg", result.arg(2));
        assertEquals(0, result.arg(3));
        // As on the old API, a back-camera photo is saved byte for byte as the camera produced it.
        assertArrayEquals(JpegSurfaceImage.jpeg, Files.readAllBytes(new File((String) result.arg(1)).toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frontCamera2PhotoIsSavedMirroredAsItsPreview() throws Exception {
        addCamera2("1", CameraMetadata.LENS_FACING_FRONT);
        CaptureActivity.show(20, PHOTO, 1, 0, 0, 90, false, 0, "", null, 0, false, 0, 0, false, false, true, false);
        ActivityController<CaptureActivity> screen = startedScreen();
        // Under native graphics the image reader takes no JPEG frames: the photo is processed as its listener does.
        CameraNewImpl impl = (CameraNewImpl) screen.get().cameraImpl;
        CaptureActivity.PhotoTransform ph = impl.buildPhotoTransform();
        // A front-facing camera2 camera with the mirror flag set yields a transform marked
        // mirrored.
        assertTrue(ph.mirrored);
        byte[] jpeg = jpeg();
        // processPhoto decodes nothing itself: it gets a bitmap and returns the path of the file
        // it saved.
        String saved = impl.processPhoto(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), ph, null);
        // Mirrored, then turned by 90 degrees: the left (red) half at the bottom.
        assertFalse(redOnTop(saved));
        // No OK is pressed, so the screen is torn down without any result being checked.
        screen.pause().stop().destroy();
    }

    @Test
    public void audioIsRecordedAsWavOnTheScreenAndReviewed() throws Exception {
        ShadowMultimediaToolsImpl.create();
        // Stands in for the microphone so the recorder receives samples; the 600 ms sleep below
        // lets some of them be written.
        MultimediaToolsImplTest.countingMicrophone(500);
        String wav = new File(app.getCacheDir(), "voice.wav").getPath();
        ShadowMultimediaToolsImpl.recordPath = wav;
        // Audio capture starts recording as soon as the screen opens, with no capture press, as
        // the assert below shows.
        CaptureActivity.show(13, AUDIO, 0, 0, 0, 0, false, 0, null, wav, 1, false, 8000, 0, true, false, false, false);
        ActivityController<CaptureActivity> screen = startedScreen();
        CaptureActivity capture = screen.get();
        assertTrue(capture.recording);
        Thread.sleep(600);

        capture.captureButton.performClick();
        // The review opens the file at once: it is whole by then, its header giving the data's size.
        byte[] file = Files.readAllBytes(new File(wav).toPath());
        assertEquals("RIFF", new String(file, 0, 4, "US-ASCII"));
        assertTrue(file.length > 44);
        // The data size in the header, read little-endian from bytes 40 to 42, must equal
        // everything after the 44-byte header. For a 1044-byte file that is 1000. Only the low
        // three bytes are read, which is enough for a short recording.
        assertEquals(file.length - 44, file[40] & 0xFF | (file[41] & 0xFF) << 8 | (file[42] & 0xFF) << 16);
        // The engine's stop notice arrives asynchronously after the press, so this waits for it
        // before checking the review.
        MultimediaToolsImplTest.await(() -> EngineLog.last("NativeOnStopAudioRecording") != null);
        assertEquals("00:05", capture.durationText.getText().toString());
        capture.playButton.performClick();
        assertTrue(capture.player.isPlaying());

        capture.okButton.performClick();
        EngineLog.Call result = closed(screen);
        assertEquals(13L, result.arg(0));
        assertEquals(wav, result.arg(1));
        assertEquals("audio/wav", result.arg(2));
        assertEquals(0, result.arg(3));
        // Resets the audio source that countingMicrophone installed, so later tests record nothing
        // from it.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void closingTheScreenCancels() {
        ShadowMultimediaToolsImpl.create();
        // The file name is never written: the screen is closed before anything is recorded.
        CaptureActivity.show(14, AUDIO, 0, 0, 0, 0, false, 0, null, "unused.m4a", 0, false, 44100, 64000,
                false, false, false, false);
        ActivityController<CaptureActivity> screen = startedScreen();
        screen.get().closeButton.performClick();
        EngineLog.Call result = closed(screen);
        assertEquals(1, result.arg(3));
        // A cancelled capture reports status 1 and no file.
        assertNull(result.arg(1));
    }

    @Test
    public void cameraFailuresCloseWithTheCameraError() throws Exception {
        // No camera at all on the old API.
        showPhoto(15, 0);
        ActivityController<CaptureActivity> screen = startedScreen();
        EngineLog.Call result = closed(screen);
        // Status 2 means a camera error, and the fifth argument carries the text shown to the
        // engine.
        assertEquals(2, result.arg(3));
        assertEquals("Camera opening error.", result.arg(4));

        // No camera implementation can be made.
        EngineLog.clear();
        // String cannot serve as a camera implementation, so creating the controller fails and the
        // screen closes with the same status 2.
        CaptureActivity.cameraImplClass = String.class;
        showPhoto(21, 0);
        assertEquals(2, closed(startedScreen()).arg(3));

        // A camera2 device that fails after opening.
        EngineLog.clear();
        CaptureActivity.cameraImplClass = null;
        addCamera2("0", CameraMetadata.LENS_FACING_BACK);
        showPhoto(16, 0);
        ActivityController<CaptureActivity> camera2 = startedScreen();
        CaptureActivity.CameraController impl = camera2.get().cameraImpl;
        assertTrue(impl instanceof CameraNewImpl);
        MultimediaToolsImplTest.await(() -> ReflectionHelpers.getField(impl, "cameraDevice") != null);
        // Robolectric's camera manager keeps the last state callback it was given; it is read here
        // so that a device error can be raised by hand.
        CameraDevice.StateCallback callback = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        CameraDevice device = ReflectionHelpers.getField(impl, "cameraDevice");
        callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        idle();
        result = closed(camera2);
        assertEquals(16L, result.arg(0));
        assertEquals(2, result.arg(3));
        // ERROR_CAMERA_DEVICE is 4 in Android, and the message reports the raw code.
        assertEquals("Error code: 4", result.arg(4));
    }
}
