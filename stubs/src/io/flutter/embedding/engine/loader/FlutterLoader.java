/* Stand-in for the Flutter embedding (the engine is not served on Maven Central): only the members the app calls. */
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Loads no Dart code: there is none here. It only records that initialization ran. */
public class FlutterLoader {
    private boolean initialized;

    public void startInitialization(Context applicationContext) {
        initialized = applicationContext != null;
    }

    public boolean initialized() {
        return initialized;
    }
}
