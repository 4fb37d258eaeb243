/*
 * Stand-in for the native engine's part in a video call (not available here): it owns the call
 * media bus of each participant (an RTCProcessImpl), sends it commands on its own thread, drains
 * its events with receiveMessage on another, relays offers, answers and ICE candidates to the
 * other participant as the signalling server would, sends updatePeersStats every 500 ms, and
 * shows each stream that a bus announces in a UIRTCVideoRendererView on the engine's screen
 * (ShadowApp.content), and each shared screen it opens in a UIRTCScreenRendererView. Every event
 * is recorded in the engine log as RTCProcessImpl.receiveMessage.
 */
package engine;

import android.os.Handler;
import android.os.Looper;

import com.e1c.mobile.UIRTCScreenRendererView;
import com.e1c.mobile.UIRTCVideoRendererView;
import com.e1c.mobile.videocalls.RTCProcessImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallEngine {
    /** One participant: its media bus and what the engine shows of it. */
    public static final class Side {
        public final String name;
        public final RTCProcessImpl process;
        public final List<JSONObject> events = new ArrayList<>();
        public final Map<Integer, UIRTCVideoRendererView> views = new HashMap<>();
        public final Map<Integer, UIRTCScreenRendererView> screens = new HashMap<>();
        public final Set<Integer> localStreams = new HashSet<>();
        /** Where the signalling of each of this side's connections goes: the other side's peer id. */
        public final Map<Integer, Integer> routes = new HashMap<>();
        public Side other;
        private final ExecutorService commands;
        private final Handler ui = new Handler(Looper.getMainLooper());

        Side(String name) {
            this.name = name;
            process = new RTCProcessImpl();
            commands = Executors.newSingleThreadExecutor(r -> daemon(r, name + "-commands"));
            daemon(this::drain, name + "-events").start();
        }

        /** Sends one command to the bus on the engine's command thread. */
        public void send(String json) {
            commands.execute(() -> {
                EngineLog.record(RTCProcessImpl.class, "sendMessage", name, json);
                process.sendMessage(json);
            });
        }

        public void send(JSONObject json) {
            send(json.toString());
        }

        private void drain() {
            while (true) {
                String json = process.receiveMessage();
                EngineLog.record(RTCProcessImpl.class, "receiveMessage", name, json);
                try {
                    JSONObject event = new JSONObject(json);
                    synchronized (events) {
                        events.add(event);
                    }
                    if (!handle(event))
                        return;
                } catch (JSONException e) {
                    throw new IllegalStateException(json, e);
                }
            }
        }

        private boolean handle(JSONObject event) throws JSONException {
            String type = event.getString("type");
            int peerId = event.optInt("peerId");
            Integer route = routes.get(peerId);
            switch (type) {
                case "onSDPOffer":
                case "onSDPAnswer":
                    if (route != null) {
                        other.send(new JSONObject().put("type", type.equals("onSDPOffer") ? "setSDPOffer" : "setSDPAnswer")
                                .put("peerId", route).put("sdp", event.getString("sdp")));
                    }
                    break;
                case "onIceCandidate":
                    if (route != null) {
                        other.send(new JSONObject().put("type", "setIceCandidate").put("peerId", route)
                                .put("sdp", event.getString("sdp")).put("sdpMid", event.getString("sdpMid"))
                                .put("sdpMLineIndex", event.getInt("sdpMLineIndex")));
                    }
                    break;
                case "onChangeMediaStream":
                    if (event.has("videoTrack"))
                        ui.post(() -> show(peerId, event.optInt("videoTrack")));
                    break;
                case "onCloseMediaStream":
                case "onMediaStreamFailure":
                    ui.post(() -> hide(peerId));
                    break;
                case "onOpenScreen":
                    ui.post(() -> showScreen(peerId, event.optInt("videoTrack")));
                    break;
                case "onCloseScreen":
                    ui.post(() -> hideScreen(peerId));
                    break;
                case "onShutdown":
                    commands.shutdown();
                    return false;
                default:
                    break;
            }
            return true;
        }

        private void show(int peerId, int videoTrack) {
            UIRTCVideoRendererView view = views.get(peerId);
            if (view == null) {
                view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(Handles.put(this));
                views.put(peerId, view);
                if (ShadowApp.content != null)
                    ShadowApp.content.addView(view);
                view.setBounds(0, 0, 320, 240);
            }
            view.addVideoTrack(videoTrack, localStreams.contains(peerId));
            view.setVisible(true);
        }

        private void hide(int peerId) {
            UIRTCVideoRendererView view = views.remove(peerId);
            if (view != null) {
                if (view.getParent() != null)
                    ((android.view.ViewGroup) view.getParent()).removeView(view);
                view.detachNative();
            }
        }

        private void showScreen(int peerId, int screenTrack) {
            UIRTCScreenRendererView view = screens.get(peerId);
            if (view == null) {
                view = (UIRTCScreenRendererView) UIRTCScreenRendererView.create(Handles.put(this));
                screens.put(peerId, view);
                if (ShadowApp.content != null)
                    ShadowApp.content.addView(view);
                view.setBounds(0, 0, 320, 240);
            }
            view.setScreenTrack(screenTrack);
            view.setVisible(true);
        }

        private void hideScreen(int peerId) {
            UIRTCScreenRendererView view = screens.remove(peerId);
            if (view != null) {
                if (view.getParent() != null)
                    ((android.view.ViewGroup) view.getParent()).removeView(view);
                view.detachNative();
            }
        }

        /** The events of a type received so far. */
        public List<JSONObject> events(String type) {
            List<JSONObject> found = new ArrayList<>();
            synchronized (events) {
                for (JSONObject event : events) {
                    if (type.equals(event.optString("type")))
                        found.add(event);
                }
            }
            return found;
        }
    }

    public final Side a = new Side("a");
    public final Side b = new Side("b");
    private final ScheduledExecutorService stats = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stats"));

    public CallEngine() {
        a.other = b;
        b.other = a;
        stats.scheduleAtFixedRate(() -> {
            a.send("{\"type\":\"updatePeersStats\"}");
            b.send("{\"type\":\"updatePeersStats\"}");
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    /** Pairs a's connection peerA with b's connection peerB for signalling. */
    public void route(int peerA, int peerB) {
        a.routes.put(peerA, peerB);
        b.routes.put(peerB, peerA);
    }

    /** Ends the call: both buses shut down. */
    public void shutdown() {
        stats.shutdown();
        a.send("{\"type\":\"shutdown\"}");
        b.send("{\"type\":\"shutdown\"}");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }
}
