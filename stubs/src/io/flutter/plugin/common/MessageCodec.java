/* Stand-in for the Flutter embedding (the engine is not served on Maven Central): only the members the app calls. */
package io.flutter.plugin.common;

/** Calls here pass objects as they are, so a codec is only the marker that channels take. */
public interface MessageCodec<T> {
}
