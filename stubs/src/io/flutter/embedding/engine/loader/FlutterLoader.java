/* Stand-in for the Flutter embedding (the engine is not served on Maven Central): only the members the app calls. */
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Loads no Dart code: there is none here. */
public class FlutterLoader {
    /**
     * Empty here; Flutter's loader loads the native engine library.
     */
    public void startInitialization(Context applicationContext) {
    }
}
