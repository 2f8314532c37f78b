/* Stand-in for the Flutter embedding (the engine is not served on Maven Central): only the members the app calls. */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
