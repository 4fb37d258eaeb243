/*
 * Runs two sides, a and b, of a CallEngine under RtcRunner and drives their VideoCallController
 * through JSON commands sent with side.send. Results are awaited as JSON events. setUp grants the
 * permissions and registers a back camera with id 0 and a front camera with id 1. It also fakes
 * the microphone with a square wave whose loudness is micLevel, launches the app and starts a
 * daemon thread that feeds frames to any previewing camera. The await helpers poll a side's events
 * while draining the main looper, because many results are posted there. tearDown stops the feeder
 * and clears ShadowMultimediaToolsImpl.busyDevices, which two tests fill to make a device busy.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.e1c.mobile.videocalls.CallConnection;
import com.e1c.mobile.videocalls.CallInfo;
import com.e1c.mobile.videocalls.VideoCallController;

import engine.CallEngine;
import engine.EngineLog;
import engine.ShadowMultimediaToolsImpl;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.Camera1Capturer;

@RunWith(RtcRunner.class)
public class VideoCallTest {
    private CallEngine engine;
    /**
     * volatile because the camera thread reads it in its loop, so clearing it in tearDown ends
     * that loop.
     */
    private volatile boolean feeding = true;
    /**
     * volatile because the audio source reads it on the recording thread while the test changes
     * it.
     */
    private volatile short micLevel = 0;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so no permission request interrupts the camera or microphone.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // the microphone: a square wave of the test's loudness
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples, low byte first. The sign flips every 24
                // samples, so samples 0–23 are +micLevel and 24–47 are -micLevel. The i + 1 < size
                // test leaves a trailing odd byte unwritten. Each call reports the full size as
                // read.
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (((i / 2) / 24) % 2 == 0 ? micLevel : -micLevel);
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        Start.launch();
        engine = new CallEngine();
        // Daemon, so a test that fails before tearDown cannot keep the JVM alive through this
        // thread.
        Thread camera = new Thread(this::feedCameras, "camera");
        camera.setDaemon(true);
        camera.start();
    }

    @After
    public void tearDown() {
        feeding = false;
        ShadowMultimediaToolsImpl.busyDevices.clear();
    }

    /** Plays the cameras: each open camera of either side delivers 720x720 NV21 frames at 10 fps. */
    private void feedCameras() {
        // An NV21 frame of 720×720 is 518,400 luma bytes followed by 259,200 chroma bytes, 777,600
        // in all.
        byte[] frame = new byte[720 * 720 * 3 / 2];
        for (int n = 0; feeding; n++) {
            // Each luma row holds its row number plus the frame count, so successive frames
            // differ.
            for (int i = 0; i < 720 * 720; i++)
                frame[i] = (byte) (i / 720 + n);
            // A chroma value of 128 means no colour, which gives a grey picture.
            java.util.Arrays.fill(frame, 720 * 720, frame.length, (byte) 128);
            for (CallEngine.Side side : new CallEngine.Side[] {engine.a, engine.b}) {
                VideoCallController controller = (VideoCallController) side.process.callController;
                Object capturer = controller.capturer;
                // A camera can only be reached through a Camera1Capturer; any other capturer, or
                // none, gets no frames.
                Camera camera = capturer instanceof Camera1Capturer ? ((Camera1Capturer) capturer).camera : null;
                if (camera != null && shadowOf(camera).isPreviewing())
                    shadowOf(camera).invokePreviewCallback(frame);
            }
            try {
                // 100 ms between frames gives the 10 fps the doc comment states; an interrupt ends
                // the feeder.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Waits, running the main looper, for an event of the type that passes the check. */
    private static JSONObject await(CallEngine.Side side, String type, Predicate<JSONObject> check) throws Exception {
        // Up to 1000 rounds of 50 ms, about 50 s. Each round rechecks every event of the type
        // received so far, so an older event that passes the check is returned at once. This is
        // why later waits on a repeated event type pass a narrower check.
        for (int i = 0; i < 1000; i++) {
            List<JSONObject> events = side.events(type);
            for (JSONObject event : events) {
                if (check.test(event))
                    return event;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // SDP bodies start with "v=0", so removing them up to the next quote keeps the failure
        // message readable.
        throw new AssertionError(side.name + ": no " + type + " in " + EngineLog.dump().replaceAll("v=0[^\"]*", ""));
    }

    private static JSONObject await(CallEngine.Side side, String type) throws Exception {
        return await(side, type, e -> true);
    }

    @Test
    public void directCallShowsEachSidesCameraToTheOtherUntilShutdown() throws Exception {
        // Peer id 1 belongs to a's local stream and 2 to b's, the ids the makeLocalStream commands
        // below use.
        engine.a.localStreams.add(1);
        engine.b.localStreams.add(2);
        engine.a.send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        engine.b.send("{\"type\":\"makeLocalStream\",\"peerId\":2}");
        JSONObject local = await(engine.a, "onChangeMediaStream", e -> e.optInt("peerId") == 1);
        assertEquals("acquired", local.getString("micStatus"));
        assertEquals("acquired", local.getString("webcamStatus"));
        assertEquals(720, local.getInt("width"));
        assertEquals("frontCamera", await(engine.a, "onChangeCaptureDevice").getString("captureDevice"));

        // a connects with peer id 10 and offers; b receives with peer id 20 and answers.
        engine.route(10, 20);
        engine.a.send("{\"type\":\"connect\",\"peerId\":10,\"localPeerId\":1,\"connType\":0,\"iceServers\":[]}");
        engine.b.send("{\"type\":\"receive\",\"peerId\":20,\"localPeerId\":2,\"connType\":0,\"iceServers\":[]}");
        await(engine.a, "onSDPOffer");
        await(engine.b, "onSDPAnswer");
        // Requiring width 720 skips stream events sent before video arrived.
        JSONObject remote = await(engine.b, "onChangeMediaStream", e -> e.optInt("peerId") == 20 && e.optInt("width") == 720);
        assertEquals(20, remote.getInt("videoTrack"));
        assertEquals("acquired", remote.getString("micStatus"));
        await(engine.a, "onChangeMediaStream", e -> e.optInt("peerId") == 10 && e.optInt("width") == 720);
        UIRTCVideoRendererView view = engine.b.views.get(20);
        assertNotNull(view);
        // Gives the renderer up to 100 × 50 ms to show a first frame and learn its size.
        for (int i = 0; i < 100 && view.mVideo.getSize().width == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(720, view.mVideo.getSize().width);
        assertTrue(view.mVideo.getFramesRendered() > 0);

        // A requested frame rate of 60 must rate quality as "bad" without reporting a stall.
        engine.b.send("{\"type\":\"setMediaInfo\",\"peerId\":20,\"width\":720,\"height\":720,\"frameRate\":60}");
        JSONObject quality = await(engine.b, "onVideoQualityChanged");
        assertEquals("bad", quality.getString("quality"));
        assertFalse(quality.getBoolean("stalled"));
        // Asking a to send low video must lower its request to Low. After a further 500 ms the
        // first encoding's bitrate cap is 130,000 bps.
        engine.a.send("{\"type\":\"setMediaProfile\",\"peerId\":10,\"inVideoProfile\":\"high\",\"outVideoProfile\":\"low\"}");
        CallConnection sending = (CallConnection) ((VideoCallController) engine.a.process.callController).peerSessions.get(10);
        for (int i = 0; i < 100 && sending.requestedQuality != CallInfo.VideoQuality.Low; i++)
            Thread.sleep(50);
        Thread.sleep(500);
        assertEquals(Integer.valueOf(130000), sending.videoSender.getParameters().encodings.get(0).maxBitrateBps);

        // A loud square wave on the shared fake microphone makes b see a talking peer, and silence
        // makes it see the peer stop.
        micLevel = 16000;
        await(engine.b, "onPeerTalking", e -> e.optBoolean("isTalking"));
        micLevel = 0;
        await(engine.b, "onPeerTalking", e -> !e.optBoolean("isTalking"));

        // Muting b's local stream disables its video track and stops the capture.
        engine.b.send("{\"type\":\"mute\",\"peerId\":2,\"video\":true,\"audio\":true}");
        JSONObject mute = await(engine.b, "onMute");
        assertTrue(mute.getBoolean("video"));
        VideoCallController b = (VideoCallController) engine.b.process.callController;
        assertFalse(b.videoTrack.enabled());
        assertFalse(b.capturing);

        engine.a.send("{\"type\":\"setCaptureDevice\",\"captureDevice\":\"backCamera\"}");
        await(engine.a, "onChangeCaptureDevice", e -> "backCamera".equals(e.optString("captureDevice")));

        // Closing one stream and then shutting down the engine must bring onShutdown to both
        // sides.
        engine.a.send("{\"type\":\"closeMediaStream\",\"peerId\":10}");
        await(engine.a, "onCloseMediaStream", e -> e.optInt("peerId") == 10);
        engine.shutdown();
        await(engine.a, "onShutdown");
        await(engine.b, "onShutdown");
    }

    @Test
    public void rendererViewShowsTheLocalCameraStretchedOrWithItsAspect() throws Exception {
        // Only side a is used here; its local stream with peer id 1 appears in its views once the
        // first frame sizes it.
        engine.a.localStreams.add(1);
        engine.a.send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        await(engine.a, "onChangeCaptureDevice");
        UIRTCVideoRendererView view = engine.a.views.get(1);
        for (int i = 0; i < 100 && (view == null || view.mVideo.getSize().width == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            view = engine.a.views.get(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(720, view.mVideo.getSize().height);
        // The stretched default fills the view's 320-pixel width.
        assertEquals(320, view.mVideo.getWidth());
        // In mode 0 the square 720×720 picture keeps its aspect: 240×240, centred at (320 − 240) /
        // 2 = 40.
        view.setVideoMode(0);
        assertEquals(40, view.mVideo.getLeft());
        assertEquals(240, view.mVideo.getWidth());
        assertEquals(240, view.mVideo.getHeight());
        view.setMirror(true);
        assertTrue(view.mVideo.isMirrored());

        // Hiding the view removes its video child, and the frame count must not grow during the
        // next 500 ms.
        view.setVisible(false);
        assertEquals(0, view.getChildCount());
        int shown = view.mVideo.getFramesRendered();
        Thread.sleep(500);
        assertEquals(shown, view.mVideo.getFramesRendered());
        view.setVisible(true);
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void busyCameraLeavesAnAudioOnlyStreamAndUnknownCommandsAreIgnored() throws Exception {
        // Device 2 is made busy before the stream is made, so the camera comes back "notFound" and
        // no capturer is created.
        ShadowMultimediaToolsImpl.busyDevices.add(2);
        // One command of an unknown type and one with no type at all must be ignored and leave the
        // later commands working.
        engine.a.send("{\"type\":\"proximity\"}");
        engine.a.send("{\"peerId\":1}");
        engine.a.send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        JSONObject local = await(engine.a, "onChangeMediaStream");
        assertEquals("acquired", local.getString("micStatus"));
        assertEquals("notFound", local.getString("webcamStatus"));
        VideoCallController a = (VideoCallController) engine.a.process.callController;
        assertEquals(null, a.capturer);
        // Muting only the audio disables the audio track even though there is no video.
        engine.a.send("{\"type\":\"mute\",\"peerId\":1,\"video\":false,\"audio\":true}");
        await(engine.a, "onMute");
        assertFalse(a.audioTrack.enabled());
        engine.a.send("{\"type\":\"closeMediaStream\",\"peerId\":1}");
        await(engine.a, "onCloseMediaStream");
        // Closing unlocks devices once, with 1 as the argument.
        assertEquals(1, EngineLog.calls("NativeUnlockDevices").size());
        assertEquals(1, EngineLog.last("NativeUnlockDevices").arg(0));
    }

    @Test
    public void busyMicrophoneAfterAClosedStreamLocksNothingAndMuteStillAnswers() throws Exception {
        // A first stream is opened and closed normally before device 1 is made busy.
        engine.a.send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        await(engine.a, "onChangeCaptureDevice");
        engine.a.send("{\"type\":\"closeMediaStream\",\"peerId\":1}");
        await(engine.a, "onCloseMediaStream");
        ShadowMultimediaToolsImpl.busyDevices.add(1);
        engine.a.send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        // The check skips the first stream's events, where the microphone was acquired.
        JSONObject local = await(engine.a, "onChangeMediaStream", e -> "notFound".equals(e.optString("micStatus")));
        assertEquals("notFound", local.getString("webcamStatus"));
        engine.a.send("{\"type\":\"mute\",\"peerId\":1,\"video\":true,\"audio\":true}");
        await(engine.a, "onMute");
        engine.a.send("{\"type\":\"closeMediaStream\",\"peerId\":1}");
        // The first close also produced onCloseMediaStream, so the wait passes only once there are
        // two. Each close unlocks devices, giving two calls.
        await(engine.a, "onCloseMediaStream", e -> engine.a.events("onCloseMediaStream").size() == 2);
        assertEquals(2, EngineLog.calls("NativeUnlockDevices").size());
    }

    @Test
    public void mediaServerConnectionsCarryTheStreamOneWayAndAVanishedPeerFails() throws Exception {
        engine.a.send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        await(engine.a, "onChangeCaptureDevice");
        engine.route(10, 20);
        // a sends with connType 1 through a STUN server; b receives with connType 2 and no local
        // stream (localPeerId -1).
        engine.a.send("{\"type\":\"connect\",\"peerId\":10,\"localPeerId\":1,\"connType\":1,\"iceServers\":[{\"url\":\"stun:127.0.0.1:3478\"}]}");
        engine.b.send("{\"type\":\"receive\",\"peerId\":20,\"localPeerId\":-1,\"connType\":2,\"iceServers\":[]}");
        await(engine.b, "onChangeMediaStream", e -> e.optInt("peerId") == 20 && e.optInt("width") == 720);
        VideoCallController b = (VideoCallController) engine.b.process.callController;
        // b gets a 720-wide video stream but no audio track, and a never gets video back on peer
        // 10.
        assertEquals(null, b.audioTrack);
        assertTrue(engine.a.events("onChangeMediaStream").stream().noneMatch(e -> e.optInt("peerId") == 10 && e.optInt("width") > 0));

        // Closing b's receiving stream must make a report a media stream failure for its peer 10.
        engine.b.send("{\"type\":\"closeMediaStream\",\"peerId\":20}");
        await(engine.b, "onCloseMediaStream", e -> e.optInt("peerId") == 20);
        await(engine.a, "onMediaStreamFailure", e -> e.optInt("peerId") == 10);
    }
}
