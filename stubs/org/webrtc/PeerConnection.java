/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java peer connection (real SDP, ICE, DTLS, RTP and SCTP);
 * its callbacks, which come on webrtc-java's signalling thread as on Android, reach the observer
 * in Android's types. ICE stays on the loopback: host candidates are announced as 127.0.0.1.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.PortAllocatorConfig;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        final RTCIceServer server = new RTCIceServer();

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final IceServer iceServer = new IceServer();

            Builder(String url) {
                iceServer.server.urls.add(url);
            }

            public Builder setUsername(String username) {
                iceServer.server.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                iceServer.server.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return iceServer;
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }

        /**
         * Only the ICE servers are passed on; continualGatheringPolicy and sdpSemantics are
         * ignored here, unlike Android, which applies both.
         */
        dev.onvoid.webrtc.RTCConfiguration toNative() {
            dev.onvoid.webrtc.RTCConfiguration config = new dev.onvoid.webrtc.RTCConfiguration();
            // the call stays on this machine: UDP sockets on the any-address, announced as loopback
            config.portAllocatorConfig = new PortAllocatorConfig();
            config.portAllocatorConfig.flags = PortAllocatorConfig.PORTALLOCATOR_DISABLE_ADAPTER_ENUMERATION
                    | PortAllocatorConfig.PORTALLOCATOR_DISABLE_TCP;
            for (IceServer server : iceServers)
                config.iceServers.add(server.server);
            return config;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);
    }

    RTCPeerConnection connection;
    private Observer observer;
    /** Remote streams by id; webrtc-java tells of tracks only, Android also of whole streams. */
    private final Map<String, MediaStream> streams = new HashMap<>();
    private final List<MediaStream> unannounced = new ArrayList<>();

    PeerConnectionObserver adapt(Observer observer) {
        this.observer = observer;
        return new PeerConnectionObserver() {
            @Override
            public void onSignalingChange(dev.onvoid.webrtc.RTCSignalingState state) {
                observer.onSignalingChange(SignalingState.values()[state.ordinal()]);
            }

            @Override
            public void onConnectionChange(dev.onvoid.webrtc.RTCPeerConnectionState state) {
                observer.onConnectionChange(PeerConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionChange(dev.onvoid.webrtc.RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }

            @Override
            public void onIceGatheringChange(dev.onvoid.webrtc.RTCIceGatheringState state) {
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
            }

            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                String[] fields = candidate.sdp.split(" ");
                if (fields.length > 7 && "host".equals(fields[7])) {
                    if (fields[4].contains(":"))
                        return;
                    fields[4] = "127.0.0.1";
                }
                observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, String.join(" ", fields)));
            }

            @Override
            public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                IceCandidate[] removed = new IceCandidate[candidates.length];
                for (int i = 0; i < candidates.length; i++)
                    removed[i] = new IceCandidate(candidates[i].sdpMid, candidates[i].sdpMLineIndex, candidates[i].sdp);
                observer.onIceCandidatesRemoved(removed);
            }

            @Override
            public void onDataChannel(dev.onvoid.webrtc.RTCDataChannel channel) {
                observer.onDataChannel(new DataChannel(channel));
            }

            @Override
            public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }

            @Override
            public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] streams) {
                MediaStream[] wrapped = new MediaStream[streams.length];
                MediaStreamTrack track = MediaStreamTrack.wrap(receiver.getTrack());
                for (int i = 0; i < streams.length; i++)
                    wrapped[i] = remoteStream(streams[i].id(), track);
                observer.onAddTrack(new RtpReceiver(receiver), wrapped);
            }
        };
    }

    /**
     * Android builds remote MediaStream objects natively; here the first track under an id creates
     * and keeps one, each later track under that id is added to it, and a new stream waits in the
     * unannounced list until announceStreams.
     */
    private MediaStream remoteStream(String id, MediaStreamTrack track) {
        MediaStream stream = streams.get(id);
        if (stream == null) {
            stream = new MediaStream(id);
            streams.put(id, stream);
            unannounced.add(stream);
        }
        if (track instanceof VideoTrack)
            stream.videoTracks.add((VideoTrack) track);
        else if (track instanceof AudioTrack)
            stream.audioTracks.add((AudioTrack) track);
        return stream;
    }

    /** New remote streams are announced once the remote description, with all their tracks, is set. */
    private void announceStreams() {
        for (MediaStream stream : unannounced)
            observer.onAddStream(stream);
        unannounced.clear();
    }

    private static CreateSessionDescriptionObserver created(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(new SessionDescription(
                        SessionDescription.Type.values()[description.sdpType.ordinal()], description.sdp));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    private static RTCSessionDescription toNative(SessionDescription sdp) {
        return new RTCSessionDescription(RTCSdpType.values()[sdp.type.ordinal()], sdp.description);
    }

    /**
     * The constraints are ignored here and webrtc-java's default offer or answer options are used,
     * while Android applies the given constraints.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        connection.createOffer(new RTCOfferOptions(), created(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        connection.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        connection.setLocalDescription(toNative(sdp), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        connection.setRemoteDescription(toNative(sdp), new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                announceStreams();
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        });
    }

    /**
     * Always true here, whereas Android returns whether the candidate was accepted.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        connection.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        return true;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(connection.createDataChannel(label, init.toNative()));
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return new RtpSender(connection.addTrack(track.track, new ArrayList<>(streamIds)), track);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        return new RtpTransceiver(connection.addTransceiver(track.track, init.init));
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        connection.getStats(report -> callback.onStatsDelivered(new RTCStatsReport(report)));
    }

    public void dispose() {
        connection.close();
    }
}
