/*
 * Drives CallEngine through JSON commands sent to engine.a and engine.b, and checks screen sharing
 * in three ways: as a WebRTC video track, as image tiles over a data channel, and as a direct
 * frame-to-bitmap conversion. Each test sends commands, then blocks in await() or until(). Both
 * helpers pump the Robolectric main looper and poll every 50 ms until an expected event or state
 * appears. The launched app window's size and rendered pixels serve as the reference. tearDown
 * shuts the engine down and waits for onShutdown on both sides before the next test builds a new
 * engine.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.e1c.mobile.videocalls.CallConnection;
import com.e1c.mobile.videocalls.VideoCallController;

import engine.CallEngine;
import engine.ShadowApp;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.DataChannel;
import org.webrtc.VideoFrame;

@RunWith(RtcRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSharingTest {
    /**
     * Recreated for every test in setUp and shut down in tearDown.
     */
    private CallEngine engine;
    /**
     * The launched app's decor view; shared images are compared with its width, height and freshly
     * rendered pixels.
     */
    private View window;

    @Before
    public void setUp() throws Exception {
        // Granted before the launch so the app starts with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // Start.launch pumps the main looper until startup has finished, so the window already has
        // its laid-out size here.
        window = Start.launch().getWindow().getDecorView();
        engine = new CallEngine();
    }

    @After
    public void tearDown() throws Exception {
        engine.shutdown();
        // Both sides must report onShutdown, so the next test's engine starts only after this
        // one's shutdown is seen on each.
        await(engine.a, "onShutdown");
        await(engine.b, "onShutdown");
    }

    @Test
    public void screenStreamSendsTheAppWindowAsAVideoTrack() throws Exception {
        engine.a.send("{\"type\":\"makeScreenStream\",\"peerId\":3}");
        // The connect below names 3 as its localPeerId, so the stream for peer 3 is awaited first.
        await(engine.a, "onNewMediaStream", e -> e.optInt("peerId") == 3);
        // The two ids given here are the peerIds used just below: the connect on engine.a and the
        // receive on engine.b.
        engine.route(30, 40);
        engine.a.send("{\"type\":\"connect\",\"peerId\":30,\"localPeerId\":3,\"connType\":1,\"iceServers\":[]}");
        engine.b.send("{\"type\":\"receive\",\"peerId\":40,\"localPeerId\":-1,\"connType\":2,\"iceServers\":[]}");
        engine.a.send("{\"type\":\"startScreenSharing\"}");
        await(engine.a, "onLocalScreenSharing", e -> e.optBoolean("enabled"));

        await(engine.b, "onChangeMediaStream", e -> e.optInt("peerId") == 40);
        // The renderer view can show up after the change event, so it is polled rather than read
        // once.
        assertTrue(until(() -> engine.b.views.get(40) != null));
        UIRTCVideoRendererView view = engine.b.views.get(40);
        // Width stays 0 until a frame has arrived; after that, both dimensions must equal the
        // window's, so the track carries the whole window at full size.
        assertTrue(until(() -> view.mVideo.getSize().width > 0));
        assertEquals(window.getWidth(), view.mVideo.getSize().width);
        assertEquals(window.getHeight(), view.mVideo.getSize().height);

        // Stopping and waiting for enabled=false leaves no sharing running when tearDown shuts the
        // engine down.
        engine.a.send("{\"type\":\"stopScreenSharing\"}");
        await(engine.a, "onLocalScreenSharing", e -> !e.optBoolean("enabled"));
    }

    @Test
    public void dataChannelSharesTheScreenAsTilesUntilUnsubscribedOrStopped() throws Exception {
        startSharingOverDataChannel();
        // await returns the matching event itself, so its fields can be checked: track 60 and the
        // window's width and height.
        JSONObject open = await(engine.b, "onOpenScreen", e -> e.optInt("peerId") == 60);
        assertEquals(60, open.getInt("videoTrack"));
        assertEquals(window.getWidth(), open.getInt("width"));
        assertEquals(window.getHeight(), open.getInt("height"));
        UIRTCScreenRendererView view = screen(60);
        // shown() answers null until the first image has been set on the view.
        assertTrue(until(() -> shown(view) != null));
        // The window is rendered afresh and compared at one point, allowing JPEG's per-channel
        // loss through assertColor.
        assertColor(pixel(window, 10, 300), shown(view).getPixel(10, 300));

        // a spot appears: the changed tile arrives and the rest stays
        UIView spot = (UIView) UIView.create(7);
        ShadowApp.content.addView(spot);
        spot.setBounds(0, 0, 60, 60);
        spot.setPosition(30, 30);
        spot.setBackgroundColor(0xFFFF0000);
        // The new tile arrives asynchronously, so the red pixel is polled for, for up to 400
        // rounds.
        assertTrue(until(() -> isRed(shown(view).getPixel(30, 54))));
        // A point away from the spot still matching the window shows that only the changed area
        // was replaced.
        assertColor(pixel(window, 200, 300), shown(view).getPixel(200, 300));

        // unsubscribe closes the image; the sharer stops sending
        engine.b.send("{\"type\":\"closeScreenStream\",\"peerId\":60}");
        await(engine.b, "onCloseScreen", e -> e.optInt("peerId") == 60);
        // The sharing connection is read from engine.a's session 50, the id used by
        // startSharingOverDataChannel.
        ScreenSharingConnection sender = connection(engine.a, 50);
        assertTrue(until(() -> !sender.subscribed));

        // open again, then the sharer stops: the other side is told it is gone
        engine.b.send("{\"type\":\"openScreenStream\",\"peerId\":60}");
        // Events are counted instead of awaited, because await would match the first onOpenScreen
        // already logged.
        assertTrue(until(() -> engine.b.events("onOpenScreen").size() == 2));
        engine.a.send("{\"type\":\"stopScreenSharing\"}");
        await(engine.a, "onLocalScreenSharing", e -> !e.optBoolean("enabled"));
        await(engine.b, "onRemoteScreenSharing", e -> !e.optBoolean("enabled"));
        // Counted for the same reason: a second close must be logged, not just the one from the
        // unsubscribe.
        assertTrue(until(() -> engine.b.events("onCloseScreen").size() == 2));
    }

    @Test
    public void badHeadersAndUnknownMessagesAreDroppedAndAClosedCallLeavesTheScreen() throws Exception {
        startSharingOverDataChannel();
        ScreenSharingConnection sender = connection(engine.a, 50);
        ScreenSharingConnection receiver = connection(engine.b, 60);
        // Every malformed or unexpected frame goes before the good announce, so once that announce
        // is seen, all of them have been handled.
        announce(sender.channel, 99, 0, 470);                    // announce of an empty screen
        send(sender.channel, 0, 0x1C01, 0x0777, 99);             // unknown message
        send(sender.channel, 0, 0x1C00, 0x0005, 0, 1);           // unknown handshake
        send(sender.channel, 0, 0x1C01);                         // shorter than a header
        send(sender.channel, 0, 0x1C01, 0x0001, 99);             // denounce of the empty screen
        announce(sender.channel, 97, 320, 470);                  // a good announce gets through
        // remoteHeader takes id 97 only from the last announce, so the frames before it changed no
        // visible state.
        assertTrue(until(() -> receiver.remoteHeader.id == 97));
        until(() -> false, 10); // let anything sent before the good announce show
        // None of the dropped frames may have closed the screen or reported sharing as off.
        assertTrue(engine.b.events("onCloseScreen").isEmpty());
        assertTrue(engine.b.events("onRemoteScreenSharing").stream().allMatch(e -> e.optBoolean("enabled")));

        // the call closes: its channel leaves the screen's sinks
        engine.a.send("{\"type\":\"closeMediaStream\",\"peerId\":50}");
        await(engine.a, "onCloseMediaStream", e -> e.optInt("peerId") == 50);
        VideoCallController a = (VideoCallController) engine.a.process.callController;
        // Closing media stream 50 must empty the display listener's sinks; this is polled because
        // the removal is asynchronous.
        assertTrue(until(() -> a.displayListener.sinks.isEmpty()));
        engine.a.send("{\"type\":\"stopScreenSharing\"}");
        await(engine.a, "onLocalScreenSharing", e -> !e.optBoolean("enabled"));
    }

    @Test
    public void aTurnedFrameWithPaddedRowsIsSharedUprightAndItsI420CopyReleased() {
        // 16x8, rows padded to 32: left half dark, the rest light; to be turned a quarter clockwise
        ByteBuffer y = ByteBuffer.allocateDirect(32 * 8), chroma = ByteBuffer.allocateDirect(8 * 4);
        // Bytes whose column (i % 32) is 0 to 7 get Y 16; the other columns, including the padding
        // 16 to 31, get Y 235.
        for (int i = 0; i < 32 * 8; i++)
            y.put((byte) (i % 32 < 8 ? 16 : 235));
        // U and V share one neutral plane of 8x4, half the luma size each way, so the output is
        // grey-scale.
        while (chroma.hasRemaining())
            chroma.put((byte) 128);
        y.rewind();
        chroma.rewind();
        int[] released = {0};
        VideoFrame.I420Buffer buffer = new VideoFrame.I420Buffer() {
            public int getWidth() { return 16; }
            public int getHeight() { return 8; }
            public VideoFrame.I420Buffer toI420() { return this; }
            public void retain() { }
            public void release() { released[0]++; }
            // Each getter hands out a duplicate so every reader starts at position 0 with its own
            // cursor.
            public ByteBuffer getDataY() { return y.duplicate(); }
            public ByteBuffer getDataU() { return chroma.duplicate(); }
            public ByteBuffer getDataV() { return chroma.duplicate(); }
            public int getStrideY() { return 32; }
            public int getStrideU() { return 8; }
            public int getStrideV() { return 8; }
        };
        // Rotation 90 on a 16x8 buffer should come out 8 wide and 16 tall.
        Bitmap upright = new ScreenFrameBroadcaster().toBitmap(new VideoFrame(buffer, 90, 0));
        assertEquals(8, upright.getWidth());
        assertEquals(16, upright.getHeight());
        // Output (4, 2) maps back to source column 2, row 3. With stride 32 that is byte 3*32+2 =
        // 98, column 2, which is dark. Reading rows as 16 wide would give byte 50, column 18,
        // which is light, and this check would fail.
        assertTrue(((upright.getPixel(4, 2) >> 8) & 0xFF) < 60);
        // Output (4, 13) maps back to source column 13, row 3: byte 109, column 13, which is
        // light.
        assertTrue(((upright.getPixel(4, 13) >> 8) & 0xFF) > 200);
        // The frame's buffer must be released exactly once after conversion.
        assertEquals(1, released[0]);
    }

    /** a shares its screen over connection 50 (type 3) to b's connection 60, which subscribes. */
    private void startSharingOverDataChannel() throws Exception {
        engine.a.send("{\"type\":\"makeScreenStream\",\"peerId\":3}");
        engine.route(50, 60);
        engine.a.send("{\"type\":\"connect\",\"peerId\":50,\"localPeerId\":3,\"connType\":3,\"iceServers\":[]}");
        engine.b.send("{\"type\":\"receive\",\"peerId\":60,\"localPeerId\":4,\"connType\":3,\"iceServers\":[]}");
        engine.a.send("{\"type\":\"startScreenSharing\"}");
        // Subscribing with openScreenStream waits until engine.b has reported sharing enabled on
        // 60.
        await(engine.b, "onRemoteScreenSharing", e -> e.optInt("peerId") == 60 && e.optBoolean("enabled"));
        engine.b.send("{\"type\":\"openScreenStream\",\"peerId\":60}");
        await(engine.b, "onOpenScreen", e -> e.optInt("peerId") == 60);
    }

    private static ScreenSharingConnection connection(CallEngine.Side side, int peerId) {
        VideoCallController controller = (VideoCallController) side.process.callController;
        // Throws ClassCastException if the session or its shareChannel is not of the expected
        // type.
        return (ScreenSharingConnection) ((CallConnection) controller.peerSessions.get(peerId)).shareChannel;
    }

    private static void announce(DataChannel channel, int id, int width, int height) {
        // Six shorts and one trailing zero byte, so 13 bytes in all.
        send(channel, 1, 0x1C01, 0x0000, id, width, height, 160);
    }

    /** Sends the shorts, then as many zero bytes as told. */
    private static void send(DataChannel channel, int zeros, int... shorts) {
        // Example: send(ch, 0, 0x1C01) allocates 2 bytes, and the announce above allocates 6*2+1 =
        // 13; any extra bytes stay zero.
        ByteBuffer data = ByteBuffer.allocateDirect(shorts.length * 2 + zeros);
        // putShort writes big-endian, ByteBuffer's default order.
        for (int s : shorts)
            data.putShort((short) s);
        // Rewinding makes the whole buffer, trailing zeros included, the payload; the true flag
        // marks it as binary.
        data.rewind();
        channel.send(new DataChannel.Buffer(data, true));
    }

    private UIRTCScreenRendererView screen(int peerId) {
        // Fails the test if no renderer for the peer appears within until's tries.
        assertTrue(until(() -> engine.b.screens.get(peerId) != null));
        return engine.b.screens.get(peerId);
    }

    private static Bitmap shown(UIView view) {
        // The content image's object is cast to Bitmap; no image gives null.
        return view.contentImage == null ? null : (Bitmap) view.contentImage.image;
    }

    private static int pixel(View window, int x, int y) {
        // Renders the whole window into a new ARGB bitmap on every call, so it reflects the
        // current view tree.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    private static boolean isRed(int color) {
        // Red above 200 with green and blue below 60; alpha is ignored.
        return ((color >> 16) & 0xFF) > 200 && ((color >> 8) & 0xFF) < 60 && (color & 0xFF) < 60;
    }

    /** Colours equal but for JPEG's losses. */
    private static void assertColor(int expected, int actual) {
        // Checks blue, green and red (shifts 0, 8, 16) but not alpha; 0xFF808080 against
        // 0xFF8A8080 passes with a red difference of 10.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) < 12);
    }

    /** Waits, running the main looper, until the condition holds; answers whether it did. */
    private static boolean until(BooleanSupplier condition) {
        // 400 tries of about 50 ms each bound the wait to roughly 20 seconds plus looper time.
        return until(condition, 400);
    }

    private static boolean until(BooleanSupplier condition, int tries) {
        for (int i = 0; i < tries; i++) {
            // Idling the main looper first lets posted work run before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of continuing to poll.
                return false;
            }
        }
        return false;
    }

    private static JSONObject await(CallEngine.Side side, String type, Predicate<JSONObject> check) {
        JSONObject[] found = new JSONObject[1];
        // Every try rescans all events of the type, so the first matching event ever logged is
        // returned, not a newer one.
        until(() -> {
            for (JSONObject event : side.events(type)) {
                if (check.test(event)) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        if (found[0] == null)
            throw new AssertionError(side.name + ": no " + type + " in " + side.events);
        return found[0];
    }

    private static JSONObject await(CallEngine.Side side, String type) {
        // Matches the first event of the type, whatever its content.
        return await(side, type, e -> true);
    }
}
