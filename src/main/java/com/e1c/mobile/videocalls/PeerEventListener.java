package com.e1c.mobile.videocalls;

import com.e1c.mobile.FrameSource;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public interface PeerEventListener {
    public void setRemoteDescription(SessionDescription remoteDescription);
    public void setLocalDescription(SessionDescription localDescription);
    public void addIceCandidate(IceCandidate iceCandidate);
    public void addAudioTrack(AudioTrack audioTrack);
    public void addVideoTrack(VideoTrack videoTrack, boolean isLocal);
    public void onHostStateChanged(FrameSource frameSource, boolean enabled);
    public void close();
    public void dispose();
    public void applyMediaConfig(CallInfo.VideoFormat videoFormat);
    public void reset();
    public void connect();
    public void linkPeers(CallInfo.VideoQuality bitrate, CallInfo.VideoQuality resolution);
    public void startCapture();
    public void stopCapture();
}
