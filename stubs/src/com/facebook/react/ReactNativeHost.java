/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react;

import android.app.Application;
import androidx.annotation.Nullable;
import java.util.List;

/** The app's React Native setup: its packages, its bundle and whether developer support is on. */
public abstract class ReactNativeHost {
    private final Application mApplication;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected final Application getApplication() {
        return mApplication;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected @Nullable String getJSBundleFile() {
        return null;
    }
}
