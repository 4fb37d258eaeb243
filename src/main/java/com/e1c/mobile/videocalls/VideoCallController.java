/*
 * Connects a host call engine to WebRTC by turning its commands into peer connections and local
 * media, and turning every resulting callback into a CallInfo event. Commands arrive through the
 * overridden methods: openConnection, mute, makeLocalStream, setSdpOffer and others. They create
 * CallConnection sessions, kept in peerSessions by peer id, on a single PeerConnectionFactory, and
 * manage the shared microphone, camera and screen tracks. Sessions and the display helper call
 * back into the same object, and the queue* methods wrap each report in a CallInfo on eventQueue.
 * getCurrentMessage blocks until it can pop the oldest one. startMedia must run before
 * startCapture, because capture feeds videoSource, and localPeerId must be set before
 * openConnection can attach the local tracks.
 */
package com.e1c.mobile.videocalls;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.e1c.mobile.App;
import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.ScreenFrameBroadcaster;
import com.e1c.mobile.ImageHolder;
import com.e1c.mobile.VideoCapturerWrapper;
import com.e1c.mobile.FirstFrameListener;
import com.e1c.mobile.DisplayManager;
import com.e1c.mobile.CallEventListener;
import com.e1c.mobile.DisplayRotationHelper;
import com.e1c.mobile.RtcManager;
import com.e1c.mobile.videocalls.CallInfo.AcquireStatus;
import com.e1c.mobile.videocalls.CallInfo.CallMessage;
import com.e1c.mobile.videocalls.CallInfo.CameraType;
import com.e1c.mobile.videocalls.CallInfo.ConnectionType;
import com.e1c.mobile.videocalls.CallInfo.StreamStats;
import com.e1c.mobile.videocalls.CallInfo.VideoFormat;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One object serves as command target, peer-session callback sink and display listener:
 * openConnection passes this to each CallConnection, and makeScreenStream registers this with the
 * display helper, so every path ends in enqueueEvent.
 */
public class VideoCallController
        implements
        ProcessEventListener,
        StreamEventListener,
        CallEventListener {
    /*
       Call connection controller
    */

    public int localPeerId = -1;
    /**
     * Both this and localPeerId use -1 for no stream; closeMediaStream resets them to -1, and
     * queueCaptureDeviceChange sends nothing while localPeerId is -1.
     */
    public int screenPeerId = -1;
    /**
     * Camera that last started capturing, or None when createCapturer found no match; mute
     * restarts capture with this value when video is unmuted.
     */
    public CameraType cameraType = CameraType.None;
    public VideoCapturer capturer;
    public SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Assigned only in startCapture; queueChangeStream and deliverBlackFrame read its width and
     * height, so they rely on capture having been started at least once.
     */
    public Size captureSize;
    public int captureFps;
    /**
     * True between a successful startCapture and stopCapture; stopCapture does nothing while it is
     * false.
     */
    public boolean capturing = false;
    /**
     * Guard that makes startMedia and stopMedia run their bodies at most once per pairing.
     */
    public boolean devicesLocked = false;
    /**
     * True only while the second device lock is held; every camera operation and the local video
     * track depend on it.
     */
    public boolean videoLocked = false;
    /**
     * Counter of frames still to push while video is muted: -1 means none, mute sets 2, and each
     * deliverBlackFrame call subtracts one.
     */
    public int pendingFrames = -1;

    /**
     * FIFO of outgoing events; every access is synchronized on the queue itself.
     */
    public final Queue<CallInfo> eventQueue;
    /**
     * Starts with one permit and gains one per enqueued event, so getCurrentMessage can sleep on
     * it instead of polling.
     */
    public final Semaphore eventSemaphore;
    /**
     * Open sessions keyed by peer id; SDP, ICE, quality and screen commands look up sessions here
     * and silently ignore unknown ids.
     */
    public final SparseArray<PeerEventListener> peerSessions;
    public final EglBase eglBase;
    /**
     * Single factory for every connection, source and track this controller creates.
     */
    public final PeerConnectionFactory peerConnectionFactory;

    public AudioTrack audioTrack = null;
    public VideoTrack videoTrack = null;
    public VideoTrack screenTrack;
    public VideoSource videoSource;

    public DisplayManager displayManager;
    public ScreenFrameBroadcaster displayListener;
    public VideoCapturerWrapper screenSink;

    public VideoCallController() {
        peerSessions = new SparseArray<>();
        eventSemaphore = new Semaphore(1);
        eventQueue = new LinkedList<>();

        // Shares one EGL context between the encoder, decoder and capture helper, so frames can
        // stay as textures between them.
        eglBase = RtcManager.getInstance().getEglBase();
        // PeerConnectionFactory.initialize must run before the builder below creates the factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory
                .InitializationOptions
                .builder(App.sActivity.getApplicationContext())
                .createInitializationOptions());

        VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(),
                /* enableIntelVp8Encoder */ true,
                /* enableH264HighProfile */ true);
        VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(new PeerConnectionFactory.Options())
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        // Screen-sharing helpers exist only on Lollipop and later; otherwise displayManager stays
        // null, which makeScreenStream, detachListeners and updatePeersStats check for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            displayManager = new DisplayRotationHelper();
            displayListener = new ScreenFrameBroadcaster();
        }
    }

    public final void startMedia() {
        if (devicesLocked)
            return;
        // The flag is set before locking, so a nested or repeated call returns at once.
        devicesLocked = true;
        // Start microphone
        if (MultimediaToolsImpl.NativeTryLockDevices(1, 1)) {
            // Echo cancellation, gain control, high-pass filter and noise suppression are
            // requested as optional constraints, so an unsupported key does not fail source
            // creation.
            MediaConstraints audioConstraints = new MediaConstraints();
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));

            AudioSource audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            audioTrack = peerConnectionFactory.createAudioTrack("audio", audioSource);
        } else {
            // Without the first lock nothing is created and the flag is cleared, so a later call
            // can retry; video is never tried without audio.
            devicesLocked = false;
            return;
        }
        // Video is optional: when this lock fails the call continues audio-only, with videoTrack
        // left null.
        videoLocked = MultimediaToolsImpl.NativeTryLockDevices(2, 1);
        if (videoLocked) {
            // Start camera
            videoSource = peerConnectionFactory.createVideoSource(false);
            videoTrack = peerConnectionFactory.createVideoTrack("video", videoSource);
        }
        // When the Bluetooth connect permission check returns true, the active CallService, if
        // any, is asked to release audio.
        if (App.requestBluetoothConnectPermission()) {
            CallService service = CallService.activeCall;
            if (service != null) {
                service.releaseAudio();
            }
        }
    }

    /**
     * Undoes startMedia in reverse order: the camera capture and second lock are released before
     * the audio track and first lock.
     */
    public final void stopMedia() {
        if (!devicesLocked)
            return;
        devicesLocked = false;
        if (videoLocked) {
            stopCapture();
            videoSource = null;
            videoTrack = null;
            videoLocked = false;
            MultimediaToolsImpl.NativeUnlockDevices(2);
        }
        audioTrack = null;
        MultimediaToolsImpl.NativeUnlockDevices(1);
    }

    /**
     * Undoes makeScreenStream: stops display updates and unregisters the three listeners it added.
     * Clearing screenTrack stops openConnection and mute from using it.
     */
    public final void detachListeners() {
        if (displayManager == null) {
            return;
        }

        displayManager.stop();
        displayManager.removeListener(this);
        displayManager.removeListener(displayListener);
        screenTrack = null;
        displayManager.removeListener(screenSink);
        screenSink = null;
    }

    /**
     * Returns a capturer for the first enumerated camera facing the requested way, or null for
     * None or when no camera matches. Its first-frame callback queues a capture-device change, so
     * the consumer hears when the camera actually delivers.
     */
    public final VideoCapturer createCapturer(CameraType type) {
        Camera1Enumerator manager = new Camera1Enumerator(false);
        for (String name : manager.getDeviceNames()) {
            boolean front = manager.isFrontFacing(name);
            boolean back = manager.isBackFacing(name);
            if ((front && type == CameraType.FrontCamera) ||
                    (back && type == CameraType.BackCamera ))
                return manager.createCapturer(name, new FirstFrameListener() {
                    @Override
                    public void onFirstFrameAvailable() {
                        refreshCaptureDevice(VideoCallController.this);
                    }
                });
        }
        return null;
    }

    /**
     * Returns early only when already capturing with the same camera. Switching cameras needs
     * stopCapture first, as setCameraType does, or the old capturer stays running.
     */
    public final void startCapture(CameraType type) {
        if ((capturing) && (type == cameraType))
            return;
        captureSize = new Size(720, 720);
        captureFps = 30;

        // videoSource must exist here, so startMedia must have taken the video lock beforehand.
        capturer = createCapturer(type);
        if (capturer != null) {
            surfaceTextureHelper =
                    SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
            capturer.initialize(surfaceTextureHelper, App.sActivity.getApplicationContext(),
                    videoSource.getCapturerObserver());

            capturer.startCapture(
                    captureSize.width,
                    captureSize.height,
                    captureFps);
            // Keeps the source output at 720x720, 30 fps, whatever format the camera actually
            // delivers.
            videoSource.adaptOutputFormat(
                    captureSize.width,
                    captureSize.height,
                    captureFps);
            cameraType = type;
            capturing = true;
        } else {
            // No matching camera: the type is reset and the consumer is told at once, since no
            // first-frame callback will ever come.
            cameraType = CameraType.None;
            queueCaptureDeviceChange();
        }
    }

    public final void stopCapture() {
        if (!capturing)
            return;

        // The capturer is stopped and disposed before its SurfaceTextureHelper, because it
        // delivers frames through that helper.
        try {
            capturer.stopCapture();
            capturer.dispose();
            capturer = null;
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        } catch (InterruptedException e) {
            // Interruption is ignored; capturing is still marked as stopped
        }
        capturing = false;
    }

    /**
     * Pushes one newly allocated I420 frame of captureSize into the video source, with rotation 0
     * and timestamp 0, and counts it off pendingFrames.
     */
    public final void deliverBlackFrame() {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(captureSize.width, captureSize.height);

        VideoFrame frame = new VideoFrame(buffer, 0, 0);
        videoSource.getCapturerObserver().onFrameCaptured(frame);
        pendingFrames--;
    }

    /**
     * The permit is released under the same lock as the add, so each queued event adds exactly one
     * permit.
     */
    public final void enqueueEvent(CallInfo call) {
        synchronized (eventQueue) {
            eventQueue.add(call);
            eventSemaphore.release();
        }
    }

    public final void queueSessionDescription(int handle, SessionDescription description, boolean offer) {
        CallInfo call = new CallInfo();
        // The same event carries either SDP type; only the event code tells offer and answer
        // apart.
        call.event = offer ? CallMessage.OnSDPOffer : CallMessage.OnSDPAnswer;
        call.peerId = handle;
        call.sdp = description.description;
        enqueueEvent(call);
    }

    public final void queueOpenStream(int handle) {
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnOpenStream;
        call.peerId = handle;
        enqueueEvent(call);
    }

    /**
     * Reports the local stream. With video locked, the track is registered under the stream id and
     * the size comes from captureSize, e.g. 720x720; otherwise the webcam status is NotFound. The
     * mic status follows whether audioTrack exists.
     */
    public final void queueChangeStream(int handle) {
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnChangeStream;
        call.peerId = handle;
        if (videoLocked) {
            call.videoTrack = handle;
            RtcManager.getInstance().setLocalVideoTrack(handle, videoTrack);
            call.webcamStatus = AcquireStatus.Acquired;
            VideoFormat videoFormat = call.format;
            videoFormat.width = captureSize.width;
            videoFormat.height = captureSize.height;
        } else {
            call.webcamStatus = AcquireStatus.NotFound;
        }
        call.micStatus = (audioTrack == null) ?
                AcquireStatus.NotFound :
                AcquireStatus.Acquired;
        enqueueEvent(call);
    }

    /**
     * Reports a remote stream and registers its first video track under the peer id. addPeerStream
     * passes 0 for both width and height when no size is known.
     */
    public final void queueChangeStreamWithSize(int handle, MediaStream stream, int width, int height) {
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnChangeStream;
        call.peerId = handle;
        if ((stream.videoTracks != null) && (stream.videoTracks.size() > 0)) {
            call.videoTrack = handle;
            RtcManager.getInstance().setRemoteVideoTrack(handle, stream.videoTracks.get(0));
            call.webcamStatus = AcquireStatus.Acquired;
            VideoFormat format = call.format;
            format.width = width;
            format.height = height;
        } else {
            call.webcamStatus = AcquireStatus.NotFound;
        }
        call.micStatus = (stream.audioTracks.size() > 0) ?
                AcquireStatus.Acquired :
                AcquireStatus.NotFound;
        enqueueEvent(call);
    }

    /**
     * Drops the track and image holder registered for the handle before announcing the close, so
     * the consumer will not find them afterwards.
     */
    public final void queueCloseStream(int handle) {
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnCloseStream;
        call.peerId = handle;
        RtcManager.getInstance().removeVideoTrack(handle);
        RtcManager.getInstance().removeImageHolder(handle);
        enqueueEvent(call);
    }

    public final void queueFailStream(int peerId) {
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnFailStream;
        call.peerId = peerId;
        RtcManager.getInstance().removeVideoTrack(peerId);
        RtcManager.getInstance().removeImageHolder(peerId);
        enqueueEvent(call);
    }

    public final void queueMute(int handle, boolean audioMuted, boolean videoMuted) {
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnMute;
        call.peerId = handle;
        call.audioMuted = audioMuted;
        call.videoMuted = videoMuted;
        enqueueEvent(call);
    }

    public final void queueShutdown() {
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnShutdown;
        enqueueEvent(call);
    }

    /**
     * Only the local stream has a capture device, so nothing is queued until makeLocalStream has
     * set localPeerId.
     */
    public final void queueCaptureDeviceChange() {
        if (localPeerId == -1)
            return;
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnChangeCaptureDevice;
        call.peerId = localPeerId;
        call.cameraType = cameraType;

        enqueueEvent(call);
    }

    /**
     * Sent from the display callbacks onStart and onStop; it is tagged with the local stream id,
     * not screenPeerId.
     */
    public final void queueLocalScreenSharing(boolean enabled) {
        CallInfo call = new CallInfo();
        call.event = CallMessage.OnLocalScreenSharing;
        call.peerId = localPeerId;
        call.enabled = enabled;

        enqueueEvent(call);
    }

    /**
     * Server receive-only connections take no local media. For other types, streamId chooses
     * whether the session gets the microphone and camera tracks or the screen track.
     */
    @Override
    public void openConnection(CallInfo params) {
        int peerId = params.peerId;
        int streamId = params.localPeerId;
        ConnectionType type = params.connectionType;
        PeerEventListener peerSession = new CallConnection(peerId,
                this,
                params.iceServers,
                peerConnectionFactory);

        if (type != ConnectionType.RTCCT_Server_Receive) {
            startMedia();
            if (streamId == localPeerId) {
                if (audioTrack != null)
                    peerSession.addAudioTrack(audioTrack);
                if (videoTrack != null)
                    peerSession.addVideoTrack(videoTrack, params.useSimulcast);
            } else if ((streamId == screenPeerId) &&
                    (screenTrack != null)) {

                peerSession.addVideoTrack(screenTrack, params.useSimulcast);
            }
        }
        // Registered before any event goes out, so SDP and ICE commands that answer the open event
        // find the session.
        peerSessions.put(peerId, peerSession);
        queueOpenStream(peerId);
        // The offer is created last, after the tracks and screen sharing are attached, so it
        // describes them.
        boolean initiator = params.event == CallMessage.Connect;
        if (type == ConnectionType.RTCCT_P2P_ShareV1) {
            peerSession.openScreenSharing(displayListener, initiator);
        }
        if (initiator)
            peerSession.createOffer();
    }

    /**
     * For the local stream, muting video also stops the camera and sets pendingFrames to 2: one
     * frame goes out now and updatePeersStats sends the other, leaving 0. Unmuting restarts the
     * last camera type and sets the counter to -1.
     */
    @Override
    public void mute(CallInfo params) {
        if (params.peerId == localPeerId) {
            if (audioTrack != null)
                audioTrack.setEnabled(!params.audioMuted);
            if (videoLocked) {
                videoTrack.setEnabled(!params.videoMuted);
                if (params.videoMuted) {
                    stopCapture();
                    pendingFrames = 2;
                    deliverBlackFrame();
                } else if (cameraType != CameraType.None) {
                    pendingFrames = -1;
                    startCapture(cameraType);
                }
            }
        } else if ((params.peerId == screenPeerId) &&
                (screenTrack != null)) {
            screenTrack.setEnabled(!params.videoMuted);
        }
        // The mute event is queued for every peer id, including ids that matched neither local
        // stream.
        queueMute(params.peerId, params.audioMuted, params.videoMuted);
    }

    /**
     * Order matters: the media locks come first, capture then sets captureSize, and
     * queueChangeStream reads that size.
     */
    @Override
    public void makeLocalStream(int id) {
        localPeerId = id;
        startMedia();
        queueOpenStream(id);
        if (videoLocked)
            startCapture(CameraType.FrontCamera);
        queueChangeStream(id);
    }

    /**
     * The screen source is a screencast source fed by VideoCapturerWrapper from display frames.
     * Without a display helper, only the open event is sent.
     */
    @Override
    public void makeScreenStream(int id) {
        screenPeerId = id;
        if (displayManager != null) {
            displayManager.addListener(this);
            displayManager.addListener(displayListener);
            VideoSource source = peerConnectionFactory.createVideoSource(true);
            screenTrack = peerConnectionFactory.createVideoTrack("screen", source);
            screenSink = new VideoCapturerWrapper(source);
            displayManager.addListener(screenSink);
        }
        queueOpenStream(id);
    }

    /**
     * Local and screen ids release devices or display listeners; any other id closes and removes
     * its peer session. In every case the registered track and holder are dropped and a close
     * event is queued.
     */
    @Override
    public void closeMediaStream(int id) {
        if (id == localPeerId) {
            localPeerId = -1;
            stopMedia();
        } else if (id == screenPeerId) {
            screenPeerId = -1;
            detachListeners();
        } else {
            PeerEventListener peerSession = peerSessions.get(id);
            if (peerSession != null) {
                peerSession.close();
                peerSessions.remove(id);
            }
        }
        RtcManager.getInstance().removeVideoTrack(id);
        RtcManager.getInstance().removeImageHolder(id);
        queueCloseStream(id);
    }

    /**
     * Static entry used by the first-frame callback in createCapturer.
     */
    public static void refreshCaptureDevice(VideoCallController controller) {
        controller.queueCaptureDeviceChange();
    }

    @Override
    public void setPeerOffer(int id, SessionDescription description) {
        queueSessionDescription(id, description, true);
    }

    @Override
    public void setPeerAnswer(int id, SessionDescription description) {
        queueSessionDescription(id, description, false);
    }

    @Override
    public void addPeerIceCandidate(int id, IceCandidate candidate) {
        CallInfo params = new CallInfo();
        params.event = CallMessage.OnICECandidate;
        params.peerId = id;
        params.sdp = candidate.sdp;
        params.sdpMid = candidate.sdpMid;
        params.sdpMLineIndex = candidate.sdpMLineIndex;
        enqueueEvent(params);
    }

    @Override
    public void addPeerStream(int id, MediaStream stream) {
        queueChangeStreamWithSize(id, stream, 0, 0);
    }

    @Override
    public void removePeer(int id) {
        queueCloseStream(id);
    }

    @Override
    public void failPeerStream(int id) {
        queueFailStream(id);
    }

    /**
     * Ignored for unknown peers; the remote offer is applied before the answer is created, as
     * WebRTC requires.
     */
    @Override
    public void setSdpOffer(CallInfo params) {
        PeerEventListener peerSession = peerSessions.get(params.peerId);
        if (peerSession == null)
            return;

        peerSession.setRemoteOffer(new SessionDescription(SessionDescription.Type.OFFER, params.sdp));
        peerSession.createAnswer();
    }

    @Override
    public void setSdpAnswer(CallInfo params) {
        PeerEventListener peerSession = peerSessions.get(params.peerId);
        if (peerSession == null)
            return;
        peerSession.setRemoteAnswer(new SessionDescription(SessionDescription.Type.ANSWER, params.sdp));
    }

    @Override
    public void setIceCandidate(CallInfo params) {
        PeerEventListener peerSession = peerSessions.get(params.peerId);
        if (peerSession == null)
            return;
        // IceCandidate takes the mid, line index and candidate text in that order, the reverse of
        // how addPeerIceCandidate unpacks them.
        peerSession.addIceCandidate(new IceCandidate(params.sdpMid, params.sdpMLineIndex, params.sdp));
    }
    @Override
    public void updateQuality(CallInfo params) {
        PeerEventListener peerSession = peerSessions.get(params.peerId);
        if (peerSession == null)
            return;
        peerSession.setVideoQuality(params.inVideoProfile, params.outVideoProfile);
    }

    @Override
    public void setMediaInfo(CallInfo params) {
        PeerEventListener peerSession = peerSessions.get(params.peerId);
        if (peerSession == null)
            return;
        peerSession.applyMediaConfig(params.format);
    }

    @Override
    public void setPeerScreenSharing(int id, boolean sharing) {
        CallInfo params = new CallInfo();
        params.event = CallMessage.OnRemoteScreenSharing;
        params.peerId = id;
        params.enabled = sharing;
        enqueueEvent(params);
    }

    /**
     * Registers the holder, then reports its width, height and dpi. videoTrack is set to the peer
     * id, the same key the holder is stored under.
     */
    @Override
    public void setPeerStreamHolder(int id, ImageHolder holder) {
        RtcManager.getInstance().setImageHolder(id, holder);
        CallInfo params = new CallInfo();
        params.event = CallMessage.OnOpenScreen;
        params.peerId = id;
        params.videoTrack = id;
        VideoFormat format = params.format;
        format.width = holder.getInfo().width;
        format.height = holder.getInfo().height;
        params.dpi = holder.getInfo().dpi;
        enqueueEvent(params);
    }

    @Override
    public void closePeerScreen(int id) {
        RtcManager.getInstance().removeImageHolder(id);
        CallInfo params = new CallInfo();
        params.event = CallMessage.OnCloseScreen;
        params.peerId = id;
        enqueueEvent(params);
    }

    /**
     * With video locked, a different type restarts capture; for example front to back runs
     * stopCapture, then startCapture(BackCamera). Otherwise only the current cameraType is
     * re-announced.
     */
    @Override
    public void setCameraType(CameraType type) {
        if (videoLocked && cameraType != type) {
            stopCapture();
            startCapture(type);
        } else {
            queueCaptureDeviceChange();
        }
    }
    @Override
    public void setPeerQuality(int id, StreamStats stats) {
        CallInfo params = new CallInfo();
        params.event = CallMessage.OnQuality;
        params.peerId = id;
        params.stats = stats;
        enqueueEvent(params);
    }

    @Override
    public void setPeerTalking(int id, boolean talking) {
        CallInfo params = new CallInfo();
        params.event = CallMessage.OnPeerTalking;
        params.peerId = id;
        params.talking = talking;
        enqueueEvent(params);
    }

    @Override
    public void closeScreenStream(int id) {
        PeerEventListener peerSession = peerSessions.get(id);
        if (peerSession == null)
            return;
        peerSession.closeScreen();
    }

    @Override
    public void openScreenStream(int id) {
        PeerEventListener peerSession = peerSessions.get(id);
        if (peerSession == null)
            return;
        peerSession.openScreen();
    }

    /**
     * Intentionally empty: screen frames reach WebRTC through screenSink, not through this
     * listener.
     */
    @Override
    public void onFrame(VideoFrame frame) {

    }

    @Override
    public void onStart() {
        queueLocalScreenSharing(true);
    }

    @Override
    public void onStop() {
        queueLocalScreenSharing(false);
    }

    @Override
    public void addPeerStreamWithSize(int id, MediaStream stream, int width, int height) {
        queueChangeStreamWithSize(id, stream, width, height);
    }

    /**
     * Example: the queue is empty, so wait becomes true. The acquire consumes the initial permit,
     * the queue is found empty again, and the next acquire blocks until enqueueEvent adds a
     * permit. Leftover permits only cause extra checks of the queue.
     */
    @Override
    public CallInfo getCurrentMessage() {
        // Blocks until an event is queued
        boolean wait = false;
        while (true) {
            if (wait) {
                try {
                    eventSemaphore.acquire();
                } catch (InterruptedException e) {
                    // After an interrupt the loop simply checks the queue again, so this method
                    // returns only an event.
                    e.printStackTrace();
                }
            }

            synchronized (eventQueue) {
                if (eventQueue.isEmpty()) {
                    wait = true;
                } else {
                    return eventQueue.poll();
                }
            }
        }
    }

    /**
     * Every session is closed before the map is cleared, and the shutdown event is queued last, so
     * it follows any events those closes produce.
     */
    @Override
    public void shutdown() {
        RtcManager.getInstance().releaseAll();
        for (int i = 0; i < peerSessions.size(); i++) {
            int key = peerSessions.keyAt(i);
            PeerEventListener peerSession = peerSessions.get(key);
            peerSession.close();
        }
        peerSessions.clear();
        queueShutdown();
    }

    @Override
    public void startScreenSharing() {
        displayManager.start();
    }

    @Override
    public void stopScreenSharing() {
        displayManager.stop();
    }

    /**
     * Called repeatedly. Besides refreshing stats and display updates, it sends the remaining
     * frames while local video is muted, until pendingFrames reaches 0.
     */
    @Override
    public void updatePeersStats() {
        for (int i = 0; i < peerSessions.size(); i++) {
            int key = peerSessions.keyAt(i);
            PeerEventListener peerSession = peerSessions.get(key);
            peerSession.updateStats();
        }
        if (displayManager != null) {
            displayManager.update();
        }
        if (videoLocked && (videoTrack != null) && !videoTrack.enabled()) {
            if (pendingFrames > 0) {
                deliverBlackFrame();
            }
        }
    }
}
