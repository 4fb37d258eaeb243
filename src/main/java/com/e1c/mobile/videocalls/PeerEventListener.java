/*
 * Declares what can be pushed into a peer. The inputs are remote SDP offers and answers, ICE
 * candidates and WebRTC audio and video tracks. It also covers offer and answer creation, screen
 * sharing, media format, statistics, video quality and closing.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.FrameSource;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public interface PeerEventListener {
    public void setRemoteOffer(SessionDescription remoteDescription);
    public void setRemoteAnswer(SessionDescription remoteDescription);
    public void addIceCandidate(IceCandidate iceCandidate);
    public void addAudioTrack(AudioTrack audioTrack);
    public void addVideoTrack(VideoTrack videoTrack, boolean simulcast);
    public void openScreenSharing(FrameSource frameSource, boolean initiator);
    public void close();
    public void updateStats();
    public void applyMediaConfig(CallInfo.VideoFormat videoFormat);
    public void closeScreen();
    public void openScreen();
    /**
     * Receives both the current and the requested quality level in one call.
     */
    public void setVideoQuality(CallInfo.VideoQuality currentQuality, CallInfo.VideoQuality requestedQuality);
    public void createOffer();
    public void createAnswer();
}
