/*
 * Wraps one WebRTC PeerConnection for a single call id and passes its events to a
 * StreamEventListener. The constructor builds the ICE server list and a unified-plan configuration
 * with continual gathering. An anonymous observer forwards remote streams, local ICE candidates,
 * data channels and connection state changes. Offer and answer creation each chain two observers:
 * a successful create sets the local description, and a successful set hands that description to
 * the listener. updateStats polls getStats and derives a talking flag, a frame size and a quality
 * and stall rating, keeping earlier values in fields to compare against, while screen sharing is
 * delegated to a ShareChannel.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.Utils;
import com.e1c.mobile.CallSignaling;
import com.e1c.mobile.FrameSource;
import com.e1c.mobile.ImageHolder;
import com.e1c.mobile.ScreenSharingConnection;
import com.e1c.mobile.ShareChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class CallConnection implements PeerEventListener, CallSignaling {

    /**
     * Gives no-op defaults for the observer callbacks that the constructor's anonymous subclass
     * does not handle; it is abstract, so the callbacks left out here must come from a subclass.
     */
    public abstract static class EmptyPeerObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {

        }
    }

    /**
     * Success callbacks do nothing and failures are only logged; it is used as-is for remote
     * descriptions, so a failed remote set never reaches the listener.
     */
    public static class EmptySdpObserver implements SdpObserver {

           @Override
           public void onCreateSuccess(SessionDescription sdp) {

           }

           @Override
           public void onSetSuccess() {

           }

           @Override
           public void onCreateFailure(String error) {
               Utils.logDebug("onSdpCreateFailure " + error);
           }

           @Override
           public void onSetFailure(String error) {
               Utils.logDebug("onSdpSetFailure " + error);
           }

       };

    /**
     * Passed with every listener call so the listener can tell which peer an event belongs to.
     */
    public final int callId;
    public final PeerConnection peerConnection;
    /**
     * Set by onAddStream and cleared by onRemoveStream; updateStats passes it along with each size
     * change.
     */
    public MediaStream remoteStream;
    /**
     * Assigned only on the non-simulcast path of addVideoTrack; while it is null, applySendParams
     * does nothing.
     */
    public RtpSender videoSender;
    /**
     * When this is Mute, updateStats reports the frame size as 0x0; requestedQuality, the next
     * field, is what applySendParams applies to sending.
     */
    public CallInfo.VideoQuality currentQuality = CallInfo.VideoQuality.Default;
    public CallInfo.VideoQuality requestedQuality = CallInfo.VideoQuality.Default;
    /**
     * The all-zero default stops updateStats from rating quality until applyMediaConfig stores a
     * format with nonzero width, height and frame rate.
     */
    public CallInfo.VideoFormat sourceSize = new CallInfo.VideoFormat();
    /**
     * Last size given to addPeerStreamWithSize; a new report goes out only when the measured size
     * differs from it.
     */
    public final CallInfo.VideoFormat reportedSize = new CallInfo.VideoFormat();
    public boolean simulcast;
    public boolean speaking = false;
    /**
     * Lets one extra "talking" notice go out on the poll after speaking turns on, and then stops
     * further repeats.
     */
    public boolean speakingNotified = false;
    public final StreamEventListener listener;
    public long lastFramesDecoded = 0;
    /**
     * Grows by 0.5 on each poll that shows zero fps, up to 4, and resets on any nonzero fps, so a
     * stream counts as stalled after eight zero-fps polls in a row.
     */
    public double stallCounter = 0;
    /**
     * Last stats sent to setPeerQuality; a new object replaces it only when quality or the stalled
     * flag changes.
     */
    public CallInfo.StreamStats stats = new CallInfo.StreamStats();
    public ShareChannel shareChannel;

    public CallConnection(int callId,
                           StreamEventListener listener,
                           List<CallInfo.IceServerConfig> servers,
                           PeerConnectionFactory pcFactory)
    {
        this.callId = callId;
        this.listener = listener;

        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        // A null server list gives an empty ICE server list, so the connection is created with no
        // STUN or TURN servers.
        if (servers != null)
        {
            for (final CallInfo.IceServerConfig config : servers)
            {
                iceServers.add(PeerConnection.IceServer.builder(config.url)
                        .setUsername(config.username)
                        .setPassword(config.credential)
                        .createIceServer());
            }
        }

        final PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);

        // GATHER_CONTINUALLY keeps gathering candidates after the first set, so onIceCandidate can
        // keep firing during the call.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = pcFactory.createPeerConnection(rtcConfig, new EmptyPeerObserver(){
            @Override
            public void onAddStream(MediaStream stream) {
                remoteStream = stream;
                listener.addPeerStream(callId, stream);
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
                remoteStream = null;
                listener.removePeer(callId);
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                listener.addPeerIceCandidate(callId, candidate);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                // Once the connection reaches CONNECTED, requestedQuality is applied to the video
                // sender; CLOSED and FAILED are reported to the listener, and other states are
                // ignored.
                if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
                    applySendParams();
                } else if (newState.equals(PeerConnection.PeerConnectionState.CLOSED)) {
                    listener.removePeer(callId);
                } else if (newState.equals(PeerConnection.PeerConnectionState.FAILED)) {
                    listener.failPeerStream(callId);
                }
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                // A data channel that arrives before openScreenSharing has created shareChannel is
                // dropped.
                if (shareChannel != null)
                    shareChannel.setDataChannel(dataChannel);
            }
        });

        // A null result is only logged; the field stays null.
        if (peerConnection == null)
            Utils.logDebug("PeerConnection = NULL id = " + callId);
    }

    @Override
    public void close() {
        if (shareChannel != null)
            shareChannel.close();
        if (peerConnection != null)
            peerConnection.dispose();
        shareChannel = null;
    }

    @Override
    public void setRemoteOffer(SessionDescription sdp) {
        setRemoteDescription(sdp);
    }

    /**
     * Shared by setRemoteOffer and setRemoteAnswer; success is not reported anywhere, and failure
     * is only logged.
     */
    public final void setRemoteDescription(SessionDescription sdp) {
        peerConnection.setRemoteDescription(new EmptySdpObserver(), sdp);
    }

    @Override
    public void setRemoteAnswer(SessionDescription sdp) {
        setRemoteDescription(sdp);
    }

    @Override
    public void addIceCandidate(IceCandidate candidate) {
        peerConnection.addIceCandidate(candidate);
    }

    /**
     * The second step of the offer chain: the offer goes to the listener only after it has been
     * applied as the local description.
     */
    public static class LocalSetObserver extends EmptySdpObserver {
        public final OfferObserver offer;
        public final SessionDescription description;

        public LocalSetObserver(OfferObserver offer, SessionDescription description) {
            this.offer = offer;
            this.description = description;
        }

        @Override
        public void onSetSuccess() {
            offer.connection.listener.setPeerOffer(offer.connection.callId, description);
        }
    }

    /**
     * The first step of the offer chain: a created offer is set as the local description, and
     * LocalSetObserver takes over from there.
     */
    public static class OfferObserver extends EmptySdpObserver {
        public final CallConnection connection;

        public OfferObserver(CallConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            connection.peerConnection.setLocalDescription(new LocalSetObserver(this, description), description);
        }
    }

    @Override
    public void createOffer() {
        // Starts the asynchronous offer chain with empty constraints; the result reaches the
        // listener through setPeerOffer, not as a return value.
        peerConnection.createOffer(new OfferObserver(this), new MediaConstraints());
    }

    /**
     * The answer counterpart of LocalSetObserver: the answer reaches setPeerAnswer only after it
     * has been set locally.
     */
    public static class AnswerSetObserver extends EmptySdpObserver {
        public final AnswerObserver answer;
        public final SessionDescription description;

        public AnswerSetObserver(AnswerObserver answer, SessionDescription description) {
            this.answer = answer;
            this.description = description;
        }

        @Override
        public void onSetSuccess() {
            answer.connection.listener.setPeerAnswer(answer.connection.callId, description);
        }
    }

    public static class AnswerObserver extends EmptySdpObserver {
        public final CallConnection connection;

        public AnswerObserver(CallConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            connection.peerConnection.setLocalDescription(new AnswerSetObserver(this, description), description);
        }
    }

    @Override
    public void createAnswer() {
        // Expects a remote offer to be set already; the created answer travels through
        // AnswerObserver and then AnswerSetObserver to the listener.
        peerConnection.createAnswer(new AnswerObserver(this), new MediaConstraints());
    }

    @Override
    public void openScreenSharing(FrameSource source, boolean initiator) {

        // Replaces any earlier share channel without closing it.
        shareChannel = new ScreenSharingConnection(this, source);

        // Only the initiator opens the "desktop" data channel; the other side gets it through
        // onDataChannel, which needs shareChannel to exist already.
        if (initiator) {
            DataChannel.Init dcInit = new DataChannel.Init();
            DataChannel dc = peerConnection.createDataChannel("desktop", dcInit);
            shareChannel.setDataChannel(dc);
        }

    }

    @Override
    public void updateStats() {
        // The report arrives asynchronously; the audio part and the video part are handled on
        // their own, and each needs an inbound stream entry to be found.
        peerConnection.getStats(report -> {
            String inVideo = "";
            String inAudio = "";

            Map<String, RTCStats> statsMap = report.getStatsMap();

            // Entries are found by substring of the key; if several match, the last one seen in
            // iteration wins.
            for(String key : statsMap.keySet()) {
                if(key.contains("RTCInboundRTPVideoStream"))
                    inVideo = key;

                if(key.contains("RTCInboundRTPAudioStream"))
                    inAudio = key;
            }

            if(!inAudio.equals("")) {

                // set speaking flag

                Double audioLevel = null;

                // Follows the inbound entry's trackId to the track stats; a missing entry or
                // member throws NullPointerException, which is caught and leaves audioLevel null,
                // so nothing is reported.
                try {
                    RTCStats rtcStats = statsMap.get(inAudio);

                    Object trackId = rtcStats.getMembers().get("trackId");

                    rtcStats = statsMap.get(trackId.toString());

                    Map<String, Object> audioTrackStats = rtcStats.getMembers();

                    Object val = audioTrackStats.get("audioLevel");
                    audioLevel = Double.parseDouble(val.toString());
                }
                catch (NullPointerException e) {
                }

                if (audioLevel != null) {

                    // A level above 0.05 counts as talking; for example, 0.1 gives true and 0.02
                    // gives false.
                    boolean newState = audioLevel > 0.05d;

                    // For example, with levels 0.1, 0.1, 0.1: the first poll flips speaking and
                    // notifies true, the second notifies true again and sets speakingNotified, and
                    // the third sends nothing; a drop below the threshold notifies false once.
                    if (speaking != newState) {

                        speaking = newState;
                        speakingNotified = false;

                        listener.setPeerTalking(callId, speaking);
                    }
                    else if (speaking && !speakingNotified) {

                        speakingNotified = true;

                        listener.setPeerTalking(callId, true);
                    }

                }

            }

            if(!inVideo.equals("")) {

                // notify new stream size

                Integer width = null;
                Integer height = null;
                Long frames = null;

                try {
                    RTCStats rtcStats = statsMap.get(inVideo);

                    Object trackId = rtcStats.getMembers().get("trackId");

                    rtcStats = statsMap.get(trackId.toString());

                    Map<String, Object> videoTrackStats = rtcStats.getMembers();

                    Object val = videoTrackStats.get("frameWidth");
                    // requireNonNull turns a missing width into the same caught
                    // NullPointerException as a missing entry.
                    width = Integer.parseInt(Objects.requireNonNull(val).toString());
                    val = videoTrackStats.get("frameHeight");
                    height = Integer.parseInt(val.toString());
                    val = videoTrackStats.get("framesDecoded");
                    frames = Long.parseLong(val.toString());
                }
                catch (NullPointerException ignored) {
                }

                // If any of the three values is missing, the method returns without updating the
                // stall counter, the size or the quality.
                if (width == null || height == null || frames == null) {
                    return;
                }

                // Assumes polls come half a second apart: frames going from 1000 to 1015 give 15 /
                // 0.5 = 30 fps.
                double fps = (frames - lastFramesDecoded) / 0.5d;
                lastFramesDecoded = frames;

                if (fps == 0d) {
                    if (stallCounter < 4)
                        stallCounter = stallCounter + 0.5;
                } else {
                    stallCounter = 0d;
                }

                if (currentQuality == CallInfo.VideoQuality.Mute) {
                    width = 0;
                    height = 0;
                }

                // Size changes are reported only while frames are arriving, or when muted, so a
                // frozen stream keeps its last reported size.
                boolean notifyStats = currentQuality == CallInfo.VideoQuality.Mute || fps > 0d;

                boolean frameSizeChanged = reportedSize.width != width || reportedSize.height != height;

                if (frameSizeChanged && notifyStats) {
                    reportedSize.width = width;
                    reportedSize.height = height;

                    listener.addPeerStreamWithSize(callId, remoteStream, width, height);
                }

                // The previous quality carries over, so without a valid sourceSize only the
                // stalled flag can change.
                CallInfo.StreamStats newStats = new CallInfo.StreamStats();
                newStats.quality = stats.quality;
                newStats.stalled = stallCounter >= 4;

                Utils.logDebug("peerstats " + callId + " " + fps + " stalled=" + newStats.stalled);

                // For example, a 1280x720 source at 30 fps received as 640x360 at 15 fps gives 100
                // * 0.5 * 0.5 = 25, which is Bad; full size at 20 fps gives about 66.7, which is
                // Good.
                if (sourceSize.width != 0 && sourceSize.height != 0 && sourceSize.frameRate != 0) {

                    double factorWidth = (double) width / (double) sourceSize.width;
                    double factorHeight = (double) height / (double) sourceSize.height;
                    double factorFps = fps / sourceSize.frameRate;

                    double quality = 100 * Math.min(factorWidth, factorHeight) * factorFps;

                    newStats.quality = CallInfo.StreamStats.Quality.Good;

                    if (quality < 60)
                        newStats.quality = CallInfo.StreamStats.Quality.Average;

                    if (quality < 30)
                        newStats.quality = CallInfo.StreamStats.Quality.Bad;
                }

                // The listener is told only when quality or the stalled flag differs from the last
                // stats sent.
                if (stats.quality != newStats.quality || stats.stalled != newStats.stalled) {
                    stats = newStats;
                    listener.setPeerQuality(callId, newStats);
                }
            }
        });
    }

    @Override
    public void addAudioTrack(AudioTrack track) {
        // The audio track joins the same "stream" id that the video tracks use.
        peerConnection.addTrack(track, Collections.singletonList("stream"));
    }

    @Override
    public void addVideoTrack(VideoTrack track, boolean simulcastEnabled) {

        // The flag is recorded before the branch so that applySendParams skips simulcast senders.
        simulcast = simulcastEnabled;

        // Three send-only layers with ids l, m and h, scaled down by 8, 2 and 1 and capped at 130,
        // 330 and 1000 kbps; no sender is kept, so their parameters are never changed later.
        if (simulcastEnabled)
        {
            RtpParameters.Encoding lowStream =
                    new RtpParameters.Encoding("l", true, 8d);

            RtpParameters.Encoding mediumStream =
                    new RtpParameters.Encoding("m", true, 2d);

            RtpParameters.Encoding highStream =
                    new RtpParameters.Encoding("h", true, 1d);

            highStream.maxBitrateBps = 1000000;
            mediumStream.maxBitrateBps = 330000;
            lowStream.maxBitrateBps = 130000;

            ArrayList<RtpParameters.Encoding> encodings = new ArrayList<>();
            encodings.add(lowStream);
            encodings.add(mediumStream);
            encodings.add(highStream);

            RtpTransceiver.RtpTransceiverInit init =
                    new RtpTransceiver.RtpTransceiverInit(
                            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                            Collections.singletonList("stream"),
                            encodings
                    );

            peerConnection.addTransceiver(track, init);
        }
        else
        {
            videoSender = peerConnection.addTrack(track, Collections.singletonList("stream"));
        }
    }

    @Override
    public void closeScreen() {
        if (shareChannel != null)
            shareChannel.closeScreen();
    }

    @Override
    public void openScreen() {
        if (shareChannel != null)
            shareChannel.openScreen();
    }

    @Override
    public void setVideoQuality(CallInfo.VideoQuality currentQuality, CallInfo.VideoQuality requestedQuality) {
        this.currentQuality = currentQuality;
        this.requestedQuality = requestedQuality;
        applySendParams();
    }

    @Override
    public void applyMediaConfig(CallInfo.VideoFormat sourceSize) {

        // A format with any zero field is ignored, so updateStats never divides by a zero source
        // size or frame rate.
        if (sourceSize.width == 0 || sourceSize.height == 0 || sourceSize.frameRate == 0)
            return;

        this.sourceSize = sourceSize;
    }

    @Override
    public void onRemoteScreenAvailable(boolean available) {
        listener.setPeerScreenSharing(callId, available);
    }

    @Override
    public void onRemoteImage(ImageHolder holder) {
        listener.setPeerStreamHolder(callId, holder);
    }

    @Override
    public void onRemoteImageCleared() {
        listener.closePeerScreen(callId);
    }

    /**
     * Applies requestedQuality to every encoding of the single sender: Mute makes them inactive,
     * and Default gives 330 * 1000 = 330000 bps.
     */
    public final void applySendParams() {
        if (videoSender == null || simulcast)
            return;

        boolean active = requestedQuality != CallInfo.VideoQuality.Mute;

        int bitrateBits = bitrateFor(requestedQuality) * 1000;

        // With no track attached there is nothing to update, so the parameters are left as they
        // are.
        if (videoSender.track() != null) {
            RtpParameters parameters = videoSender.getParameters();

            for (RtpParameters.Encoding encoding : parameters.encodings) {
                encoding.active = active;
                encoding.maxBitrateBps = bitrateBits;
            }

            videoSender.setParameters(parameters);
        }
    }

    /**
     * Returns kilobits per second; Mute matches no case and gets 1, which goes with inactive
     * encodings.
     */
    public int bitrateFor(CallInfo.VideoQuality quality) {
        switch (quality) {
            case Low: return 130;
            case Default: return 330;
            case High: return 1000;
        }
        return 1;
    }
}
