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

    public static class IceServerConfig {
        public String url;
        public String username;
        public String credential;
    }

    public static class VideoFormat {
        public int width = 0;
        public int height = 0;
        public int frameRate = 0;
        public boolean mirrored = false;
        public boolean defaultProfile = false;
    }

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

    public String peerId;
    public String mediaId;
    public CallMessage event;
    public int width = 0;
    public int height = 0;
    public int retryCount = 0;
    public long startTime = 0;
    public List<IceServerConfig> iceServers;
    public CameraType cameraType = CameraType.None;

    public AcquireStatus status = AcquireStatus.Unknown;
    public AcquireStatus previousStatus = AcquireStatus.Unknown;
    public StreamStats stats = new StreamStats();

    public ConnectionType connectionType;
    public VideoFormat format = new VideoFormat();
    public VideoQuality localQuality = VideoQuality.Default;
    public VideoQuality remoteQuality = VideoQuality.Default;
    public VideoQuality sendQuality = VideoQuality.Default;
    public VideoQuality receiveQuality = VideoQuality.Default;
    public int frameRate = 0;
    public boolean muted = false;
    public boolean sharing = false;
    public boolean connected = false;
    public boolean recording = false;
    public boolean active = false;
    public boolean closed = false;

    public CallInfo(){
        connectionType = ConnectionType.RTCCT_P2P;
    }
}
