/* Stand-in for the Flutter embedding (the engine is not served on Maven Central): only the members the app calls. */
package io.flutter.plugin.common;

/**
 * The real messenger moves encoded bytes; this one hands method calls on as objects: a channel
 * registers its handler, and native code's invokeMethod reaches the Dart side's record.
 */
public interface BinaryMessenger {
    interface TaskQueue {
    }

    default TaskQueue makeBackgroundTaskQueue() {
        return new TaskQueue() {};
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue);

    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);

    /** Tells the messenger that native code opened a channel of this name. */
    void channelOpened(String channel);
}
