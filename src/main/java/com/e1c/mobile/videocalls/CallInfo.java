/*
 * Holds the data carried by one call message: an event kind, SDP and ICE candidate text, peer ids,
 * media format, quality profiles, device status and flags. It also declares the enums and small
 * config classes that CallConnection uses. Each enum has an all() that returns its constants in
 * declaration order.
 */
package com.e1c.mobile.videocalls;

import java.util.List;

public class CallInfo {
    public enum ConnectionType
    {
        RTCCT_P2P,
        RTCCT_Server_Send,
        RTCCT_Server_Receive,
        RTCCT_P2P_ShareV1,
        ;

        public static ConnectionType[] all () {
            return new ConnectionType[] {RTCCT_P2P, RTCCT_Server_Send, RTCCT_Server_Receive, RTCCT_P2P_ShareV1};
        }
    };

    /**
     * CallConnection passes url, username and credential to the ICE server builder as URL,
     * username and password.
     */
    public static class IceServerConfig {
        public String url;
        public String username;
        public String credential;
    }

    /**
     * Zero values mean unknown; CallConnection.applyMediaConfig rejects a format whose width,
     * height or frame rate is zero.
     */
    public static class VideoFormat {
        public int width = 0;
        public int height = 0;
        public int frameRate = 0;
        public boolean mirrored = false;
        public boolean defaultProfile = false;
    }

    /**
     * Filled by CallConnection.updateStats: quality comes from the received size and frame rate
     * compared with the source, and stalled is set after eight polls in a row with no decoded
     * frames.
     */
    public static class StreamStats {
        public enum Quality { Good, Average, Bad;

            Quality() {
            }

            public static Quality[] all() {
                return new Quality[] { Good, Average, Bad };
            }
        }

        public Quality quality = Quality.Good;
        public boolean stalled = false;
    }

    public enum CameraType
    {
        None,
        FrontCamera,
        BackCamera,
        ;

        public static CameraType[] all () {
            return new CameraType[] {None, FrontCamera, BackCamera};
        }
    };

    public enum AcquireStatus
    {
        Unknown,
        NotFound,
        Error,
        Busy,
        Acquired
        ;

        public static AcquireStatus[] all () {
            return new AcquireStatus[] {Unknown, NotFound, Error, Busy, Acquired};
        }
    };

    /**
     * For sending, Mute deactivates the video encodings, while Low, Default and High cap the
     * bitrate at 130, 330 and 1000 kbps; a current quality of Mute also makes stats report a 0x0
     * frame size.
     */
    public enum VideoQuality
    {
        Mute,
        Low,
        Default,
        High
        ;

        public static VideoQuality[] all () {
            return new VideoQuality[] {Mute, Low, Default, High};
        }
    };

    /**
     * Commands to the call layer come first, followed by the On-prefixed notifications it sends
     * back.
     */
    public enum CallMessage
    {
        CreateLocalStream,
        CreateScreenStream,
        Connect,
        Receive,
        CloseStream,
        OpenScreen,
        CloseScreen,
        ShareScreen,
        UnshareScreen,
        Mute,
        SDPOffer,
        SDPAnswer,
        ICECandidate,
        SetMediaInfo,
        SetMediaProfile,
        Shutdown,
        SetCaptureDevice,
        SetProximityState,
        UpdatePeersStats,

        OnOpenStream,
        OnChangeStream,
        OnCloseStream,
        OnFailStream,
        OnLocalScreenSharing,
        OnRemoteScreenSharing,
        OnOpenScreen,
        OnCloseScreen,
        OnMute,
        OnSDPOffer,
        OnSDPAnswer,
        OnICECandidate,
        OnMediaInfo,
        OnQuality,
        OnShutdown,
        OnChangeCaptureDevice,
        OnPeerTalking
        ;

        public static CallMessage[] all () {
            return new CallMessage[] {
                    CreateLocalStream,
                    CreateScreenStream,
                    Connect,

                    Receive,
                    CloseStream,
                    OpenScreen,
                    CloseScreen,
                    ShareScreen,
                    UnshareScreen,
                    Mute,

                    SDPOffer,
                    SDPAnswer,
                    ICECandidate,

                    SetMediaInfo,
                    SetMediaProfile,
                    Shutdown,
                    SetCaptureDevice,
                    SetProximityState,
                    UpdatePeersStats,

                    OnOpenStream,
                    OnChangeStream,
                    OnCloseStream,
                    OnFailStream,
                    OnLocalScreenSharing,
                    OnRemoteScreenSharing,
                    OnOpenScreen,
                    OnCloseScreen,
                    OnMute,

                    OnSDPOffer,
                    OnSDPAnswer,
                    OnICECandidate,

                    OnMediaInfo,
                    OnQuality,
                    OnShutdown,
                    OnChangeCaptureDevice,
                    OnPeerTalking
            };
        }
    };

    /**
     * sdpMid and sdpMLineIndex go with sdp when the event carries an ICE candidate.
     */
    public String sdp;
    public String sdpMid;
    public CallMessage event;
    public int peerId = 0;
    public int localPeerId = 0;
    public int sdpMLineIndex = 0;
    public long videoTrack = 0;
    public List<IceServerConfig> iceServers;
    public CameraType cameraType = CameraType.None;

    public AcquireStatus micStatus = AcquireStatus.Unknown;
    public AcquireStatus webcamStatus = AcquireStatus.Unknown;
    /**
     * Carries quality and stall state when stats are reported.
     */
    public StreamStats stats = new StreamStats();

    public ConnectionType connectionType;
    public VideoFormat format = new VideoFormat();
    /**
     * The in and out profiles default to Default, which is 330 kbps on the send side.
     */
    public VideoQuality inVideoProfile = VideoQuality.Default;
    public VideoQuality inAudioProfile = VideoQuality.Default;
    public VideoQuality outVideoProfile = VideoQuality.Default;
    public VideoQuality outAudioProfile = VideoQuality.Default;
    public int dpi = 0;
    public boolean videoMuted = false;
    public boolean audioMuted = false;
    public boolean proximityState = false;
    public boolean enabled = false;
    public boolean useSimulcast = false;
    public boolean talking = false;

    /**
     * Sets P2P as the connection type; every other field keeps its initializer.
     */
    public CallInfo(){
        connectionType = ConnectionType.RTCCT_P2P;
    }
}
