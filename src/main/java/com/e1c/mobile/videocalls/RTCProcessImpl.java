/*
 * Translates between JSON text messages and a call controller. sendMessage parses incoming JSON
 * into a CallInfo, maps its "type" string to a CallMessage and calls the matching controller
 * method. receiveMessage takes the controller's current outgoing CallInfo and serializes it back
 * to JSON, writing only the keys that event needs. Parsing copies just the keys present in the
 * text, so other CallInfo fields keep whatever values a new CallInfo starts with. The one
 * controller made in the constructor is the only state, and both directions go through it.
 */
package com.e1c.mobile.videocalls;

import androidx.annotation.Keep;

import com.e1c.mobile.Utils;
import com.e1c.mobile.videocalls.CallInfo.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTCProcessImpl {
    /**
     * The only state of this class: incoming commands go to this controller and outgoing events
     * are read back from it, so both directions see the same call.
     */
    public final ProcessEventListener callController;

    @Keep
    public RTCProcessImpl() {
        callController = new VideoCallController();
    }

    @Keep
    public void sendMessage(String message) {
        // parseMessage never throws. If the text is not valid JSON, has no "type", or has an
        // unknown type, the event is never assigned and the check below decides whether anything
        // is dispatched.
        CallInfo info = parseMessage(message);
        Utils.logDebug(message);
        // A switch on a null enum throws NullPointerException, so messages whose type was not set
        // are dropped here.
        if (info.event == null)
            return;
        switch (info.event) {
            // Connect and Receive both call openConnection with the whole CallInfo, so its event
            // field still tells the two apart.
            case Connect:
                callController.openConnection(info);
                break;
            case SetMediaProfile:
                callController.updateQuality(info);
                break;
            // Screen sharing start and stop carry no arguments; peerId and other parsed fields are
            // ignored for these events.
            case ShareScreen:
                callController.startScreenSharing();
                break;
            case UnshareScreen:
                callController.stopScreenSharing();
                break;
            case Receive:
                callController.openConnection(info);
                break;
            // These stream events pass only peerId; if the message had no "peerId" key, the
            // CallInfo's starting value is passed.
            case CloseScreen:
                callController.closeScreenStream(info.peerId);
                break;
            case OpenScreen:
                callController.openScreenStream(info.peerId);
                break;
            case CloseStream:
                callController.closeMediaStream(info.peerId);
                break;
            case CreateLocalStream:
                callController.makeLocalStream(info.peerId);
                break;
            case CreateScreenStream:
                callController.makeScreenStream(info.peerId);
                break;
            case Mute:
                callController.mute(info);
                break;
            case SDPOffer:
                callController.setSdpOffer(info);
                break;
            case SDPAnswer:
                callController.setSdpAnswer(info);
                break;
            case ICECandidate:
                callController.setIceCandidate(info);
                break;
            case SetMediaInfo:
                callController.setMediaInfo(info);
                break;
            // If "captureDevice" was absent, the starting cameraType is passed; unknown device
            // names arrive here as CameraType.None.
            case SetCaptureDevice:
                callController.setCameraType(info.cameraType);
                break;
            case Shutdown:
                callController.shutdown();
                break;
            case UpdatePeersStats:
                callController.updatePeersStats();
                break;
            // Parsed types with no case here, such as SetProximityState, end up doing nothing, so
            // the proximityState read by parseMessage is not passed on.
            default:
                break;
        }
    }

    @Keep
    public String receiveMessage() {
        // serializeMessage switches on response.event, so the controller must return a non-null
        // message with a non-null event, or this call throws.
        final CallInfo response = callController.getCurrentMessage();
        final String result = serializeMessage(response);
        Utils.logDebug(result);
        return result;
    }

    public final String serializeMessage(CallInfo message) {
        // Events with no case below, such as the incoming command types, leave the object empty
        // and serialize as "{}".
        JSONObject info = new JSONObject();
        try {
            switch (message.event) {
                case OnSDPOffer:
                    info.put("type", "onSDPOffer");
                    info.put("peerId", message.peerId);
                    info.put("sdp", message.sdp);
                    break;
                case OnSDPAnswer:
                    info.put("type", "onSDPAnswer");
                    info.put("peerId", message.peerId);
                    info.put("sdp", message.sdp);
                    break;
                case OnICECandidate:
                    info.put("type", "onIceCandidate");
                    info.put("peerId", message.peerId);
                    info.put("sdp", message.sdp);
                    info.put("sdpMid", message.sdpMid);
                    // Unlike the other fields, sdpMLineIndex is written as a JSON number.
                    info.put("sdpMLineIndex", message.sdpMLineIndex);
                    break;
                case OnOpenStream:
                    info.put("type", "onNewMediaStream");
                    info.put("peerId", message.peerId);
                    break;
                case OnChangeStream:
                    info.put("type", "onChangeMediaStream");
                    info.put("peerId", message.peerId);
                    info.put("videoTrack", message.videoTrack);
                    info.put("micStatus", captureStatusToString(message.micStatus));
                    info.put("webcamStatus", captureStatusToString(message.webcamStatus));
                    // OnChangeStream, OnOpenScreen and OnMediaInfo read message.format, so format
                    // must be non-null for those events.
                    info.put("width", message.format.width);
                    info.put("height", message.format.height);
                    break;
                case OnCloseStream:
                    info.put("type", "onCloseMediaStream");
                    info.put("peerId", message.peerId);
                    break;
                case OnFailStream:
                    info.put("type", "onMediaStreamFailure");
                    info.put("peerId", message.peerId);
                    break;
                case OnLocalScreenSharing:
                    info.put("type", "onLocalScreenSharing");
                    info.put("peerId", message.peerId);
                    info.put("enabled", message.enabled);
                    break;
                case OnRemoteScreenSharing:
                    info.put("type", "onRemoteScreenSharing");
                    info.put("peerId", message.peerId);
                    info.put("enabled", message.enabled);
                    break;
                case OnOpenScreen:
                    info.put("type", "onOpenScreen");
                    info.put("peerId", message.peerId);
                    info.put("videoTrack", message.videoTrack);
                    info.put("width", message.format.width);
                    info.put("height", message.format.height);
                    info.put("dpi", message.dpi);
                    break;
                case OnCloseScreen:
                    info.put("type", "onCloseScreen");
                    info.put("peerId", message.peerId);
                    break;
                case OnMute:
                    info.put("type", "onMute");
                    info.put("peerId", message.peerId);
                    info.put("video", message.videoMuted);
                    info.put("audio", message.audioMuted);
                    break;
                case OnMediaInfo:
                    info.put("type", "onMediaInfoChanged");
                    info.put("peerId", message.peerId);
                    info.put("width", message.format.width);
                    info.put("height", message.format.height);
                    info.put("frameRate", message.format.frameRate);
                    info.put("defaultProfile", message.format.defaultProfile);
                    break;
                case OnQuality:
                    info.put("type", "onVideoQualityChanged");
                    info.put("peerId", message.peerId);
                    // A quality value with no case here leaves out the "quality" key, while
                    // "stalled" is still written.
                    switch (message.stats.quality) {
                        case Good:
                            info.put("quality", "good");
                            break;
                        case Average:
                            info.put("quality", "average");
                            break;
                        case Bad:
                            info.put("quality", "bad");
                            break;
                    }
                    info.put("stalled", message.stats.stalled);
                    break;
                case OnShutdown:
                    info.put("type", "onShutdown");
                    break;
                case OnChangeCaptureDevice:
                    info.put("type", "onChangeCaptureDevice");
                    info.put("peerId", message.peerId);
                    // As with quality, a cameraType with no case leaves out "captureDevice", and
                    // the message then carries only type and peerId.
                    switch (message.cameraType) {
                        case None:
                            info.put("captureDevice", "none");
                            break;
                        case FrontCamera:
                            info.put("captureDevice", "frontCamera");
                            break;
                        case BackCamera:
                            info.put("captureDevice", "backCamera");
                            break;
                    }
                    break;
                case OnPeerTalking:
                    info.put("type", "onPeerTalking");
                    info.put("peerId", message.peerId);
                    info.put("isTalking", message.talking);
                    break;
            }
        } catch (JSONException e) {
            // On a JSONException the keys written before it remain, and the partial object is
            // still returned below.
            e.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Only "type" is required. Every other key is read only if present, in the fixed order below,
     * and the first failure stops the rest. For example, {"type":"mute","peerId":"x","video":true}
     * sets event to Mute, then getInt fails on "x", so videoMuted is never read and the partial
     * info is still returned and dispatched.
     */
    public final CallInfo parseMessage(String data) {
        final CallInfo info = new CallInfo();
        try {
            final JSONObject message = new JSONObject(data);
            if (!message.has("type")) {
                // Throwing here sends control to the catch below, so a message without a type
                // returns an info whose event was never assigned.
                throw new Exception("deserialize");
            }
            info.event = parseMessageType(message.getString("type"));
            if (message.has("peerId")) {
                // Android's org.json getInt also accepts numeric strings, so "peerId":"5" parses
                // as 5.
                info.peerId = message.getInt("peerId");
            }
            if (message.has("localPeerId")) {
                info.localPeerId = message.getInt("localPeerId");
            }
            if (message.has("sdp")) {
                info.sdp = message.getString("sdp");
            }
            if (message.has("sdpMid")) {
                info.sdpMid = message.getString("sdpMid");
            }
            if (message.has("sdpMLineIndex")) {
                info.sdpMLineIndex = message.getInt("sdpMLineIndex");
            }
            if (message.has("video")) {
                info.videoMuted = message.getBoolean("video");
            }
            if (message.has("audio")) {
                info.audioMuted = message.getBoolean("audio");
            }
            if (message.has("width")) {
                // These write into info.format without creating it, so a new CallInfo must already
                // have a non-null format.
                info.format.width = message.getInt("width");
            }
            if (message.has("height")) {
                info.format.height = message.getInt("height");
            }
            if (message.has("frameRate")) {
                info.format.frameRate = message.getInt("frameRate");
            }
            if (message.has("defaultProfile")) {
                info.format.defaultProfile = message.getBoolean("defaultProfile");
            }
            if (message.has("inVideoProfile")) {
                info.inVideoProfile = parseVideoProfile(message.getString("inVideoProfile"));
            }
            if (message.has("outVideoProfile")) {
                info.outVideoProfile = parseVideoProfile(message.getString("outVideoProfile"));
            }
            // Audio profiles go through the video parser too, so "off" becomes VideoQuality.Mute
            // and any other string becomes Default.
            if (message.has("inAudioProfile")) {
                info.inAudioProfile = parseVideoProfile(message.getString("inAudioProfile"));
            }
            if (message.has("outAudioProfile")) {
                info.outAudioProfile = parseVideoProfile(message.getString("outAudioProfile"));
            }
            if (message.has("captureDevice")) {
                info.cameraType = parseCaptureDevice(message.getString("captureDevice"));
            }
            if (message.has("iceServers")) {
                info.iceServers = parseIceServers(message.getJSONArray("iceServers"));
            }
            if (message.has("proximityState")) {
                info.proximityState = message.getBoolean("proximityState");
            }
            if (message.has("connType")) {
                // An id outside 0 to 3 throws in parseConnectionType; that is caught below, and
                // "useSimulcast" is then never read.
                info.connectionType = parseConnectionType(message.getInt("connType"));
            }
            if (message.has("useSimulcast")) {
                info.useSimulcast = message.getBoolean("useSimulcast");
            }
        } catch (Exception e) {
            // Failures are printed to standard output rather than through Utils, and the exception
            // itself is not shown.
            System.out.println("Deserialize exception in " + data);
        }
        return info;
    }

    /**
     * Maps the capture status to its wire string; Error is written capitalized. Any status without
     * a case gives "notFound", and a null status throws NullPointerException from the switch.
     */
    public final String captureStatusToString(AcquireStatus status) {
        switch (status) {
            case Busy:
                return "busy";
            case Error:
                return "Error";
            case Unknown:
                return "unknown";
            case Acquired:
                return "acquired";
        }
        return "notFound";
    }

    /**
     * Matching is exact and case-sensitive, so "Connect" is rejected. An unknown type throws
     * IllegalStateException, which parseMessage catches, leaving the event unset.
     */
    public final CallMessage parseMessageType(String type) {
        switch (type) {
            case "connect":
                return CallMessage.Connect;
            case "receive":
                return CallMessage.Receive;
            case "setMediaProfile":
                return CallMessage.SetMediaProfile;
            case "makeLocalStream":
                return CallMessage.CreateLocalStream;
            case "makeScreenStream":
                return CallMessage.CreateScreenStream;
            case "startScreenSharing":
                return CallMessage.ShareScreen;
            case "stopScreenSharing":
                return CallMessage.UnshareScreen;
            case "openScreenStream":
                return CallMessage.OpenScreen;
            case "closeScreenStream":
                return CallMessage.CloseScreen;
            case "closeMediaStream":
                return CallMessage.CloseStream;
            case "mute":
                return CallMessage.Mute;
            case "setSDPOffer":
                return CallMessage.SDPOffer;
            case "setSDPAnswer":
                return CallMessage.SDPAnswer;
            case "setIceCandidate":
                return CallMessage.ICECandidate;
            case "setMediaInfo":
                return CallMessage.SetMediaInfo;
            case "setCaptureDevice":
                return CallMessage.SetCaptureDevice;
            case "shutdown":
                return CallMessage.Shutdown;
            case "updatePeersStats":
                return CallMessage.UpdatePeersStats;
            case "setProximityState":
                return CallMessage.SetProximityState;
        }
        throw new IllegalStateException("Deserialize message: Unexpected message type: message.type = " + type);
    }

    /**
     * Returns VideoQuality.Default for anything other than the three exact strings, so "HIGH" or
     * "" gives Default.
     */
    public final VideoQuality parseVideoProfile(String type) {
        switch (type) {
            case "high":
                return VideoQuality.High;
            case "low":
                return VideoQuality.Low;
            case "off":
                return VideoQuality.Mute;
        }
        return VideoQuality.Default;
    }

    /**
     * Any string other than the two exact names, including "none", maps to CameraType.None.
     */
    public final CameraType parseCaptureDevice(String type) {
        switch (type) {
            case "frontCamera":
                return CameraType.FrontCamera;
            case "backCamera":
                return CameraType.BackCamera;
        }
        return CameraType.None;
    }

    /**
     * Wire ids 0 to 3 map to the connection types in the order listed; any other id throws and
     * aborts the rest of parseMessage.
     */
    public final ConnectionType parseConnectionType(int id) {
        switch (id) {
            case 0:
                return ConnectionType.RTCCT_P2P;
            case 1:
                return ConnectionType.RTCCT_Server_Send;
            case 2:
                return ConnectionType.RTCCT_Server_Receive;
            case 3:
                return ConnectionType.RTCCT_P2P_ShareV1;
        }
        throw new IllegalStateException("Deserialize message: Unexpected connectionType = " + id);
    }

    /**
     * Returns a raw List of IceServerConfig in array order; an empty array gives an empty list.
     */
    public final List parseIceServers(JSONArray iceServers) {
        final List result = new ArrayList();
        for (int i = 0; i < iceServers.length(); ++i) {
            // optJSONObject gives null for elements that are not JSON objects, and the check below
            // skips them.
            JSONObject server = iceServers.optJSONObject(i);
            // Entries lacking any of the required attributes are skipped
            if (server == null || !server.has("url") || !server.has("username") || !server.has("password")) {
                continue;
            }
            final IceServerConfig config = new IceServerConfig();
            config.url = server.optString("url");
            config.username = server.optString("username");
            // The wire key "password" is stored as credential; optString also turns non-string
            // values, such as numbers, into text.
            config.credential = server.optString("password");
            result.add(config);
        }
        return result;
    }
}
