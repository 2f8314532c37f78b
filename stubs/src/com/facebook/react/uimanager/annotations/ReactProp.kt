/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.uimanager.annotations

annotation class ReactProp(val name: String)
