/*
 * Every method takes the peer id as its first argument. This lets one implementation route offers,
 * answers, ICE candidates, media streams, screen-sharing state, image holders, quality stats and
 * talking state to the matching peer.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.ImageHolder;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

/**
 * Per-peer stream callbacks, keyed by peer id.
 */
public interface StreamEventListener {
    public void setPeerOffer(int peerId, SessionDescription description);
    public void setPeerAnswer(int peerId, SessionDescription description);
    public void addPeerIceCandidate(int peerId, IceCandidate iceCandidate);
    public void addPeerStream(int peerId, MediaStream mediaStream);
    /**
     * Carries a width and height in addition to the stream passed to addPeerStream.
     */
    public void addPeerStreamWithSize(int peerId, MediaStream mediaStream, int width, int height);
    public void removePeer(int peerId);
    public void failPeerStream(int peerId);
    public void setPeerScreenSharing(int peerId, boolean sharing);
    public void setPeerStreamHolder(int peerId, ImageHolder streamHolder);
    public void closePeerScreen(int peerId);
    public void setPeerQuality(int peerId, CallInfo.StreamStats qualityLevel);
    public void setPeerTalking(int peerId, boolean talking);
}
