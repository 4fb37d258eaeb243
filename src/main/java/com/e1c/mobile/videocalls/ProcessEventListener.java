/*
 * Declares process-level operations, mostly taking a CallInfo message: media info, mute, SDP offer
 * and answer, ICE candidates, quality and opening a connection. It also has media and screen
 * stream lifecycle calls keyed by an int id, plus screen sharing and shutdown.
 */
package com.e1c.mobile.videocalls;

public interface ProcessEventListener {
    public void setMediaInfo(CallInfo callInfo);
    public void mute(CallInfo messageInfo);
    /**
     * The only member here that returns a value, a CallInfo, instead of taking one.
     */
    public CallInfo getCurrentMessage();
    public void setIceCandidate(CallInfo messageInfo);
    public void setSdpAnswer(CallInfo messageInfo);
    public void setSdpOffer(CallInfo messageInfo);
    public void updateQuality(CallInfo message);
    public void openConnection(CallInfo message);
    public void startScreenSharing();
    public void shutdown();
    public void stopScreenSharing();
    public void updatePeersStats();
    public void setCameraType(CallInfo.CameraType cameraType);
    public void makeLocalStream(int id);
    public void closeMediaStream(int id);
    public void makeScreenStream(int id);
    public void openScreenStream(int id);
    public void closeScreenStream(int id);
}
