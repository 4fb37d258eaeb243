package com.e1c.mobile.videocalls;

public interface ProcessEventListener {
    public void dispatchMessage(CallInfo callInfo);
    public void processMessage(CallInfo messageInfo);
    public CallInfo getCurrentMessage();
    public void deliverMessage(CallInfo messageInfo);
    public void queueMessage(CallInfo messageInfo);
    public void sendMessage(CallInfo messageInfo);
    public void updateQuality(CallInfo message);
    public void handleMessage(CallInfo message);
    public void pauseProcessing();
    public void flushMessages();
    public void startProcessing();
    public void stopProcessing();
    public void setCameraType(CallInfo.CameraType cameraType);
    public void onPeerConnected(int id);
    public void onPeerFailed(int id);
    public void onPeerDisconnected(int id);
    public void onPeerRestored(int id);
    public void onPeerRemoved(int id);
}
