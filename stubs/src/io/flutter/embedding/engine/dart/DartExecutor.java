/* Stand-in for the Flutter embedding (the engine is not served on Maven Central): only the members the app calls. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The messenger between native code and the Dart side. With no Dart here, a caller plays that side:
 * {@link #callFromDart} calls a channel's handler, {@link #sent} lists what native code invoked.
 */
public class DartExecutor implements BinaryMessenger {
    /** What the Dart side got back from one call. */
    public static final class Reply implements MethodChannel.Result {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile String kind;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        private void answer(String kind) {
            if (this.kind == null) {
                this.kind = kind;
                done.countDown();
            }
        }

        @Override public void success(Object result) { value = result; answer("success"); }

        @Override public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            answer("error");
        }

        @Override public void notImplemented() { answer("notImplemented"); }

        /** Waits for the handler's answer; false when none came in time. */
        public boolean await(long millis) throws InterruptedException {
            return done.await(millis, TimeUnit.MILLISECONDS);
        }
    }

    private static final class Registered {
        final MethodChannel.MethodCallHandler handler;
        final TaskQueue queue;

        Registered(MethodChannel.MethodCallHandler handler, TaskQueue queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    private final Map<String, Registered> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> sent = new ConcurrentHashMap<>();
    private final Set<String> opened = ConcurrentHashMap.newKeySet();
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void channelOpened(String channel) {
        opened.add(channel);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, new Registered(handler, taskQueue));
        }
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        sent.computeIfAbsent(channel, c -> new ArrayList<>());
        synchronized (sent) {
            sent.get(channel).add(call);
        }
        // Every reply is notImplemented, given at once on the caller's thread, as if the Dart side
        // had no handler; in Flutter, the reply comes later from Dart.
        if (callback != null) {
            callback.notImplemented();
        }
    }

    /** The Dart side calls method on channel; a handler that throws answers an error, as the engine does. */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        Registered registered = handlers.get(channel);
        if (registered == null) {
            reply.notImplemented();
            return reply;
        }
        Runnable run = () -> {
            try {
                registered.handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                reply.error("error", e.getMessage(), trace.toString());
            }
        };
        // A handler with a task queue runs on one shared background thread here. One without a
        // queue runs on the calling thread, where Flutter would use the platform thread.
        if (registered.queue != null) {
            background.execute(run);
        } else {
            run.run();
        }
        return reply;
    }

    /** The calls that native code has sent to the Dart side on channel, oldest first. */
    public List<MethodCall> sent(String channel) {
        synchronized (sent) {
            return new ArrayList<>(sent.getOrDefault(channel, new ArrayList<>()));
        }
    }

    /** The channels that native code opened. */
    public Set<String> channels() {
        return new TreeSet<>(opened);
    }
}
