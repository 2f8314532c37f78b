/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.bridge

/** A map that JS hands to native code. */
interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun getInt(name: String): Int

    fun getString(name: String): String?

    val entryIterator: Iterator<Map.Entry<String, Any?>>
}

/** A map that native code hands to JS. */
interface WritableMap : ReadableMap {
    fun putInt(key: String, value: Int)
}

/** A map kept on the Java side only; JS numbers arrive as any Number. */
class JavaOnlyMap : WritableMap {
    private val backingMap = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String) = backingMap.containsKey(name)

    override fun getInt(name: String) = (backingMap[name] as Number).toInt()

    override fun getString(name: String) = backingMap[name] as String?

    override val entryIterator: Iterator<Map.Entry<String, Any?>>
        get() = backingMap.entries.iterator()

    override fun putInt(key: String, value: Int) {
        backingMap[key] = value
    }

    companion object {
        @JvmStatic
        fun of(vararg keysAndValues: Any?) = JavaOnlyMap().apply {
            for (i in keysAndValues.indices step 2) backingMap[keysAndValues[i] as String] = keysAndValues[i + 1]
        }
    }
}

object Arguments {
    /**
     * Returns a JavaOnlyMap here, while the library's createMap returns a native-backed
     * WritableNativeMap.
     */
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}
