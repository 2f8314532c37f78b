/*
 * Drives the video kit plugin's camera player and RTC player through the "nr_video_kit" channel,
 * as Dart would, on a DartSide launched for each test instance. call returns a reply's value only
 * when the reply succeeded. events reads back the "video_kit#native#" calls the player has sent so
 * far. runFirstGLEvent reaches the plugin's current player by reflection and runs that player's
 * first queued GL event on the test thread. A player must be created with initPlayer or
 * initAgoraPlayer before the video_kit_ methods are called.
 */
package com.video.nr_video_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellanex.pita_global.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera player and the RTC player, from the Dart side. Without EGL the GL thread that
 * renders, captures and records frames does not start here, so no frame reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoKitPlayerTest {
    private static final String CHANNEL = "nr_video_kit";

    private final DartSide app = DartSide.launch();

    /**
     * Arguments alternate key, then value, so args("status", "2") gives {status=2}; an odd count
     * throws ArrayIndexOutOfBoundsException when the last key is read.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Answers what Dart gets back, failing on an error or no answer. */
    private Object call(String method, Object arguments) {
        DartExecutor.Reply reply = app.call(CHANNEL, method, arguments);
        // The message names the method and carries the error message, so a failed call shows which
        // one failed; an error reply or a notImplemented reply fails this check.
        assertEquals(method + ": " + reply.errorMessage, "success", reply.kind);
        return reply.value;
    }

    /** The arguments of the events of one name that the player sent to Dart so far. */
    private List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        // app.sent holds every call sent so far, in order, so the results accumulate over the
        // whole test; get(2) on playStatus is the third status sent.
        for (MethodCall call : app.sent(CHANNEL)) {
            if (call.method.equals("video_kit#native#" + name)) {
                found.add(call.arguments);
            }
        }
        return found;
    }

    /** Runs here, as the player's GL thread would, the first event that the player queued on it. */
    private void runFirstGLEvent() throws Exception {
        // The plugin keeps its current player in a private field; anything there that is not an
        // NRVideoPlayer is cast to SWVideoPlayer, so any third type throws ClassCastException.
        Field player = NRVideoKitPlugin.class.getDeclaredField("mVideoPlayer");
        player.setAccessible(true);
        Object current = player.get(app.engine.getPlugins().get(NRVideoKitPlugin.class));
        ExternalGLThread thread = current instanceof NRVideoPlayer
                ? ((NRVideoPlayer) current).renderGLThread : ((SWVideoPlayer) current).renderGLThread;
        // poll answers null on an empty queue, so the cast and onEvent throw NullPointerException
        // if the player queued nothing.
        Field queue = ExternalGLThread.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // Without EGL the thread stops before it takes an event, so the event is still queued.
        ((ExternalGLThread.Event) ((BlockingQueue<?>) queue.get(thread)).poll()).onEvent();
    }

    @Test
    public void eachPlayersFirstGLEventReadsTheDistortionMapsWhole() throws Exception {
        // Each init replaces the plugin's player, so the second runFirstGLEvent reaches the RTC
        // player's thread; the test passes when neither event throws.
        call("initPlayer", args("iotId", "cam1"));
        runFirstGLEvent();
        call("initAgoraPlayer", args("appId", "app1", "areaCode", 1));
        runFirstGLEvent();
    }

    @Test
    public void cameraPlayerFromDartSide() {
        // Destroying answers true even when no player exists yet.
        assertEquals(true, call("destoryPlayer", null));
        assertTrue(call("initPlayer", args("iotId", "cam1")) instanceof Long);

        assertNull(call("video_kit_start", null));
        // Starting sends status "2" and then "3", plus one renderedFirstFrame, before the call's
        // reply is read.
        assertEquals(List.of(args("status", "2"), args("status", "3")), events("playStatus"));
        assertEquals(1, events("renderedFirstFrame").size());
        assertNull(call("video_kit_stop", null));
        // Stopping adds a third playStatus event, "1".
        assertEquals(args("status", "1"), events("playStatus").get(2));

        assertNull(call("video_kit_startAudio", null));
        assertNull(call("video_kit_stopAudio", null));
        assertNull(call("video_kit_closeDistortionCorrection", null));

        assertEquals(true, call("video_kit_startVideoRecord", args("watermark", true)));
        // No frame was rendered, so there is no video to save.
        assertEquals(false, call("video_kit_stopVideoRecord", null));

        // The first capture waits for a rendered frame; the second is turned away at once.
        DartExecutor.Reply pending = app.engine.getDartExecutor().callFromDart(CHANNEL, "video_kit_capture", args("watermark", false));
        // The pending capture still holds no answer (kind is null) after the second capture
        // answered false.
        assertEquals(false, call("video_kit_capture", args("watermark", false)));
        assertNull(pending.kind);

        // app.call is used directly because call() would fail on a notImplemented reply.
        assertEquals("notImplemented", app.call(CHANNEL, "video_kit_zoom", null).kind);
        assertEquals(true, call("destoryPlayer", null));
    }

    @Test
    public void rtcPlayerFromDartSide() {
        assertTrue(call("initAgoraPlayer", args("appId", "app1", "areaCode", 1)) instanceof Long);
        Map<String, Object> size = new HashMap<>();
        size.put("width", 1280.0);
        size.put("height", 720.0);
        // The RTC player reports its frame size as doubles, 1280.0 by 720.0, as soon as it is
        // initialised.
        assertEquals(List.of(size), events("frameSizeUpdate"));

        // The salt is 32 zero bytes in Base64.
        String salt = Base64.getEncoder().encodeToString(new byte[32]);
        assertNull(call("video_kit_start", args("token", "t", "channel", "room1", "uid", 7, "salt", salt, "key", "secret")));
        // Starting sends state 2 with reason 0, then state 3 with reason 1.
        assertEquals(List.of(args("state", 2, "reason", 0), args("state", 3, "reason", 1)), events("connectionState"));

        @SuppressWarnings("unchecked")
        Map<String, Object> stats = (Map<String, Object>) call("video_kit_stop", null);
        assertEquals(1, stats.get("userCount"));
        assertEquals(0, stats.get("txBytes"));
        assertTrue(stats.containsKey("duration"));
        // The stop also sends a third connectionState, state 1 with reason 5.
        assertEquals(args("state", 1, "reason", 5), events("connectionState").get(2));
        assertNull(call("video_kit_setLensDistortionCorrection", args("turnOn", true)));

        assertEquals(true, call("destoryPlayer", null));
    }
}
